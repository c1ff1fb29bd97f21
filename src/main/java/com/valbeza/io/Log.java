package com.valbeza.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends time-stamped lines to a log file in the system temp directory. A name without an
 * extension gets ".log", so "ping" writes ping.log and "updater.log" writes updater.log.
 */
public class Log {

    private static final String Extension = ".log";

    private final File file;

    public Log(String name) {
        if (name.indexOf('.') < 0) {
            name = name + Extension;
        }
        this.file = new File(System.getProperty("java.io.tmpdir"), name);
    }

    /**
     * Writes one line with the time in front of it. A log that cannot be written is skipped, so
     * logging never stops the caller.
     */
    public synchronized void write(String message) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        try {
            PrintWriter out = new PrintWriter(new FileWriter(this.file, true));
            out.println(stamp + " " + message);
            out.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Writes the throwable with its stack trace.
     */
    public void write(Throwable throwable) {
        if (throwable == null) {
            write("null exception");
        } else {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            write(trace.toString());
        }
    }

    /**
     * Every write is closed at once, so there is nothing left to flush.
     */
    public void flush() {
    }

}
