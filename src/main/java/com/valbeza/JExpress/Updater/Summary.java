package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.UiLayoutUtilities;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Holds the updater's status label, error label and progress bar. Calls may come from worker
 * threads, so off-thread changes go through UiLayoutUtilities.update or are queued to the event
 * thread.
 */
public class Summary implements UpdatePropertyNames, InstallPropertyNames, Runnable {

	/**
	 * Longer messages are cut to this many characters plus "...", so a 50-character message shows
	 * as 43 characters.
	 */
	private static final int MaxMessageWidth = 40;

	private JLabel errorLabel;
	private JLabel status;
	private AutoProgressBar progressBar;

	// Whether displayProgress also moves the progress bar
	private boolean updateCount;
	private int progressCount;
	private int maxProgressCount;
	private String statusMessage;
	private boolean pendingUpdate;

	protected JLabel getErrorLabel() {
		return this.errorLabel;
	}

	protected JLabel getStatusLabel() {
		return this.status;
	}

	protected AutoProgressBar getProgressBar() {
		return this.progressBar;
	}

	protected void setUpdateCount(boolean flag) {
		this.updateCount = flag;
		CustomUpdater.log("set updateCount: " + this.updateCount);
	}

	/**
	 * This counts the number of updates that are finished.
	 **/
	protected int getCount() {
		return this.progressCount;
	}

	/**
	 * This counts the number of updates that are finished.
	 **/
	protected void setCount(int count) {
		this.progressCount = count;
		// progressBar is only assigned in the constructor, so it is never null here.
		this.progressBar.setValueNow(this.progressCount);
		CustomUpdater.log("Progress count: " + this.progressCount);
	}

	/**
	 * This counts the number of updates that are finished.
	 **/
	protected void incrementCount() {
		setCount(this.progressCount + 1);
	}

	/**
	 * Set the maximum of the progress bar.
	 **/
	protected void setMaximum(int max) {
		this.maxProgressCount = max;
		this.progressBar.setMaximum(this.maxProgressCount);
		CustomUpdater.log("Max progress bar: " + this.maxProgressCount);
	}

	/**
	 * Once started, the progress bar jumps about until stopProgressBar is called.
	 **/
	protected void startProgressBar() {
		this.progressBar.start();
	}

	/**
	 * Draw the progress bar as a full, unmoving bar.
	 **/
	protected void maxProgressBar() {
		// Unlike stopProgressBar, this fills the bar without calling stop.
		int max = this.progressBar.getMaximum();
		UiLayoutUtilities.update(this.progressBar, max);
		CustomUpdater.log("Maximize progress bar");
	}

	/**
	 * Fill the progress bar and stop it.
	 **/
	protected void stopProgressBar() {
		this.progressBar.maximize();
		this.progressBar.stop();
	}

	/**
	 * Show the status text with the current count.
	 **/
	protected void displayProgress(String text) {
		displayProgress(text, this.progressCount);
	}

	/**
	 * Show the status text and, if counting is on, move the progress bar.
	 **/
	protected void displayProgress(String text, int count) {
		// The count and text are stored even when the bar is not moved, so displayProgress(text)
		// reuses this count later.
		this.progressCount = count;
		this.statusMessage = text;
		if (this.progressBar != null && this.updateCount) {
			this.progressBar.setValueNow(this.progressCount);
			CustomUpdater.log("displaying progress: " + this.progressCount);
		}
		setStatus(this.statusMessage);
	}

	/**
	 * Update the status text, count and maximum on the event thread.
	 **/
	protected void displayProgress(String text, int count, int max) {
		// Unlike the two-argument form, this moves the bar whether or not updateCount is set.
		this.maxProgressCount = max;
		this.progressCount = count;
		this.statusMessage = text;
		updateProgress();
	}

	// Update the status text, perhaps on another thread.
	protected void setStatus(String text) {
		if (this.status != null && text != null) {
			if (text.length() > MaxMessageWidth)
				text = text.substring(0, MaxMessageWidth) + "...";
			UiLayoutUtilities.update(this.status, text);
			CustomUpdater.log("status: " + text);
		}
	}

	// Update the error text, perhaps on another thread.
	protected void setErrorLabel(String text) {
		if (this.errorLabel != null && text != null) {
			if (text.length() > MaxMessageWidth)
				text = text.substring(0, MaxMessageWidth) + "...";
			UiLayoutUtilities.update(this.errorLabel, text);
			CustomUpdater.log("errorLabel: " + text);
		}
	}

	// Only call this from the event thread.
	private synchronized final void updateNow() {
		// Setting the max before the value seems to keep the value from getting
		// knocked back because it is beyond the max.
		CustomUpdater.log("max count: " + this.maxProgressCount);
		// A negative max or count leaves that bar value as it was, and a null message leaves the
		// label text as it was.
		if (this.maxProgressCount >= 0) {
			this.progressBar.setMaximum(this.maxProgressCount);
		}
		CustomUpdater.log("progress count: " + this.progressCount);
		if (this.progressCount >= 0) {
			this.progressBar.setValueNow(this.progressCount);
		}
		CustomUpdater.log("status message: " + this.statusMessage);
		if (this.statusMessage != null) {
			this.status.setText(this.statusMessage);
		}
		// Cleared here so the next off-thread updateProgress call schedules a fresh run.
		this.pendingUpdate = false;
	}

	// Update now on the event thread, otherwise schedule a single pending update.
	private synchronized final void updateProgress() {
		// Off the event thread, repeated calls before the queued run collapse into one. That run
		// reads whatever count, max and text are current at that moment.
		if (SwingUtilities.isEventDispatchThread()) {
			updateNow();
		} else {
			if (!this.pendingUpdate) {
				this.pendingUpdate = true;
				SwingUtilities.invokeLater(this);
			}
		}
	}

	public void run() {
		try {
			updateNow();
		} catch (Exception e) {
			CustomUpdater.log(e.getMessage());
		}
	}

	private final void initialize() {
		this.updateCount = false;
		this.progressCount = 0;
		// The maximum stays 100 until setMaximum or the three-argument displayProgress changes it.
		this.maxProgressCount = 100;
		this.statusMessage = "";
		this.pendingUpdate = false;
	}

	public Summary() {
		initialize();
		this.progressBar = new AutoProgressBar();
		this.progressBar.setName("update progress bar");
		this.status = new JLabel();
		this.errorLabel = new JLabel();
	}

}
