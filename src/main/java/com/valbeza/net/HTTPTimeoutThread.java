package com.valbeza.net;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
 * Closes the socket once the clock passes timeOutTime, in Date.getTime() milliseconds. It checks
 * once a second, so the close may lag by up to a second.
 */
class HTTPTimeoutThread extends Thread {

	static final long OneSecond = 1000;

	// The constructor sets the remote socket,
	// then the thread will ensure that the socket
	// gets closed after the time out time.
	Socket socket;
	long timeOutTime;
	boolean timedOut;


	public void run() {
		this.timedOut = false;

		while (!this.timedOut) {
			// An interrupt only cuts one sleep short and does not stop the countdown.
			try { sleep(OneSecond); } catch (InterruptedException e) {}
			long currentTime = (new Date().getTime());
			this.timedOut = currentTime > this.timeOutTime;
			yield();
		}

		// Close the socket to break any blocking i/o.
		if (this.timedOut) {
			try {
				socket.close();
			} catch (IOException e) {}
		}
	}

	public boolean isTimedOut() {
		return this.timedOut;
	}

	HTTPTimeoutThread(Socket socket, long timeOutTime) {
		this.socket = socket;
		this.timeOutTime = timeOutTime;
		// The countdown starts as soon as the thread is constructed.
		this.start();
	}

}
