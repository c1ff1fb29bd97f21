/*
 * Shows the last step of an update and then either starts the updated program, waits for the user,
 * or leaves after a timed delay. enter() runs a FinalSwinger, which calls prepareFinalPanel() to
 * read the update results from the shared property list into fields, reports success or failure,
 * and may start the program. Its afterwards step decides whether to show the next panel at once,
 * report a failed start, or schedule the four-second exit timer. The Exit button and the timer
 * both lead to showNextPanel(), and clicking Exit cancels the pending timer. isOk() disables the
 * Exit button and can trigger replacing the updater.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.ErrorLog;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.Swinger;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.PropertyList;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FinalPanel extends StatusPanel implements UpdatePropertyNames {

    /**
     * Both results start as true and are overwritten in prepareFinalPanel(), which reads the
     * property list with true as the default, so a missing result counts as success.
     */
    protected boolean filesUpdatedOk = true;
    protected boolean fullUpdateOk = true;
    protected int totalNewFiles = 0;

    /**
     * Set from Updater.needToUpdateUpdater() in prepareFinalPanel(). It decides whether the
     * program is started and which success message is shown.
     */
    protected boolean newUpdater = false;

    /**
     * Reported by isNextButtonEnabled(). It stays false unless FinalSwinger enables Next, which
     * happens either when the app will not be started and the updater is not click-free, or when
     * the program fails to start.
     */
    protected boolean nextButtonEnabled = false;

    private JButton exitButton = null;
    /**
     * Held so that a click on Exit can cancel the pending timed exit, and so that the timer task
     * can end its own thread.
     */
    private Timer exitTimer = null;

    public FinalPanel(PropertyList properties) {
        super(properties);
        // progressBarLabel and programName come from StatusPanel.
        progressBarLabel.setText(programName + " " + CustomUpdater.getLocalizedString("Done"));
        CustomUpdater.log("  for " + getName());
    }

    public synchronized void prepareToEnter() {
        super.prepareToEnter();
    }

    public synchronized void enter() {
        FinalSwinger swinger = new FinalSwinger();
        swinger.execute();
    }

    public int getEstimatedTime() {
        return 0;
    }

    /**
     * Always returns true, because ok is never changed. The Exit button is disabled so it cannot
     * trigger a second panel change.
     */
    public boolean isOk() {
        boolean ok = true;

        if (exitButton != null) {
            exitButton.setEnabled(false);
            Updater.log("exit button disabled");
        } else {
            Updater.log("exit button is null");
        }

        // Reads the "newUpdater" property rather than the newUpdater field that
        // prepareFinalPanel() sets.
        if (getPropertyList().getBooleanProperty("newUpdater", false)) {
            Updater.getUpdater().updateUpdater();
        }

        Updater.log("final panel is ok: " + ok);

        return ok;
    }

    public String getName() {
        return "FinalPanel";
    }

    public boolean isNextButtonEnabled() {
        return nextButtonEnabled;
    }

    public String getNextButtonIconName() {
        return getDefaultFinishedButtonIconName();
    }

    protected JPanel getProgressPanel() {
        JPanel panel = super.getProgressPanel();

        // The button is always created, so exitButton is non-null once this has run. It is only
        // added to the panel and wired to a listener in click-free mode.
        exitButton = new ButtonsIcons().getIconTextButton(CustomUpdater.getLocalizedString("Exit"),
                "exit-valbeza.png");
        CustomUpdater.log("exit button: " + exitButton);
        if (getPropertyList().getBooleanProperty("clickFreeUpdater", false)) {
            GridBagControl panelControl = new GridBagControl(panel);
            panelControl.addBlankRow();
            panelControl.endRow(exitButton);
            FinalPanel.ActionListener listener = new FinalPanel.ActionListener();
            exitButton.addActionListener(listener);
            CustomUpdater.log("added exit button and listener");
        }

        return panel;
    }

    protected void prepareFinalPanel() {
        boolean autoUpdater = CustomUpdater.autoUpdater();

        // Whether to start the app depends on this value: finishedUpdate below and readyToStartApp
        // in FinalSwinger are both derived from it.
        newUpdater = Updater.getUpdater().needToUpdateUpdater();

        filesUpdatedOk = getPropertyList().getBooleanProperty("filesUpdatedOk", true);
        fullUpdateOk = getPropertyList().getBooleanProperty("fullUpdateOk", true);
        // Unlike the other two reads, this one passes no default.
        totalNewFiles = getPropertyList().getIntProperty("totalNewFiles");

        // Start app and exit unless new updater
        getPropertyList().setBooleanProperty("finishedUpdate", !newUpdater);

        // If we're finished and the exit button showing, give the exit button the focus
        if (exitButton != null && getPropertyList().getBooleanProperty("clickFreeUpdater", false)
                && getRootPane() != null) {
            // Makes ENTER act as Exit. This needs the button from getProgressPanel(), click-free
            // mode and a root pane, which exists only once the panel is inside a window.
            getRootPane().setDefaultButton(exitButton);
            CustomUpdater.log("highlighted exit button");
        } else {
            CustomUpdater.log("exit button: " + exitButton);
            CustomUpdater.log("click free: " + getPropertyList().getBooleanProperty("clickFreeUpdater", false));
            CustomUpdater.log("root pane: " + getRootPane());
        }

        CustomUpdater.log(getName() + " active");
        CustomUpdater.log("finished button icon: " + getDefaultFinishedButtonIconName());
        CustomUpdater.log("next button icon: " + getNextButtonIconName());
        CustomUpdater.log("fullUpdateOk: " + fullUpdateOk);
        CustomUpdater.log("filesUpdatedOk: " + filesUpdatedOk);
        CustomUpdater.log("totalNewFiles: " + totalNewFiles);
        CustomUpdater.log("newUpdater: " + newUpdater);
        CustomUpdater.log("autoUpdater: " + autoUpdater);
    }

    private void startExitTimer() {
        // One-shot task on its own java.util.Timer thread. ExitTimer cancels that timer when it
        // fires, and the Exit listener cancels it if the user is first.
        int delay = 4000; // delay for 4 seconds
        exitTimer = new Timer();
        exitTimer.schedule(new ExitTimer(), delay);
        CustomUpdater.log("set timer to exit");
    }

    private class ActionListener implements java.awt.event.ActionListener {

        /**
         * Invoked when an action occurs.
         */
        public void actionPerformed(ActionEvent e) {
            // Stops a pending timed exit, so a click followed by the timer firing does not advance
            // the panel twice.
            if (exitTimer != null) {
                exitTimer.cancel();
            }

            showNextPanel();
        }

    }

    /**
     * Runs on the Timer thread, which it ends, since this is the timer's only task; the button
     * and the panel switch are left to the Swing thread.
     */
    private class ExitTimer extends TimerTask {

        /**
         * exitTimer is assigned before schedule() is called, so it is set by the time this runs.
         */
        public synchronized void run() {
            exitTimer.cancel();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    CustomUpdater.log("exiting final panel");
                    if (exitButton != null) {
                        exitButton.setEnabled(false);
                        CustomUpdater.log("exit button disabled");
                    }
                    showNextPanel();
                }
            });
        }

    }

    /**
     * Carries state between its three steps. swingBefore sets readyToStartApp, which decides
     * whether workInBackground starts the program. The ok result of that start then decides
     * whether swingAfter reports an error or schedules the exit timer.
     */
    public class FinalSwinger extends Swinger {

        boolean ok = true;
        boolean readyToStartApp = true;
        boolean silentUpdater = false;
        /**
         * Hides the panel's own programName; it is read from the property list with "" as the
         * default.
         */
        String programName = null;

        public void swingBefore() {
            silentUpdater = getPropertyList().getBooleanProperty("silentUpdater", false);
            programName = getPropertyList().getProperty("programName", "");

            prepareFinalPanel(); // sets newUpdater and the update results

            // Only an auto-updater that will not replace the updater starts the app. For example,
            // autoUpdater true and newUpdater false gives true; any other combination gives false.
            if (CustomUpdater.autoUpdater()) {
                if (!newUpdater) { // don't start app if we're going to update the updater
                    // get ready to start program
                    readyToStartApp = true;
                } else {
                    readyToStartApp = false;
                }
            } else {
                readyToStartApp = false;
            }
            CustomUpdater.log("Ready to start app: " + readyToStartApp);

            // short final message
            if (fullUpdateOk && filesUpdatedOk) {
                reportUpdateOk();
            } else {
                reportUpdateFailed();
            }

            // start program or enable next button
            if (readyToStartApp) {
                updateProgressBarLabel(CustomUpdater.getLocalizedString("StartingProgram") + " " + programName);

                // don't enable next button
            } else if (getPropertyList().getBooleanProperty("clickFreeUpdater", false)) {

                // don't enable next button; user must click EXIT
                CustomUpdater.log("user must click EXIT");
            } else {
                // Reached only when the app will not be started and the updater is not click-free,
                // so Next is the only way forward.
                nextButtonEnabled = true;
                setNextButtonEnabled(nextButtonEnabled);
                CustomUpdater.log("enabled next button");
            }
        }

        public void workInBackground() {

            if (readyToStartApp) {
                CustomUpdater.log("starting " + programName);

                // Runs only when swingBefore decided to start the app. Otherwise ok keeps its
                // initial true.
                ok = Updater.getUpdater().startProgram();
            }
        }

        public void swingAfter() {

            // A silent updater moves on at once, whatever the outcome below, and so needs no exit
            // timer.
            if (silentUpdater) {
                showNextPanel();
            }

            // Because ok can only become false through startProgram(), this branch covers just a
            // failed start. It enables Next so the user can leave.
            if (!ok && readyToStartApp) {

                String error = "Unable to start program. Is the program executable? Is there enough memory? Try to make more memory available and try update again.";
                Updater.log(error);
                ErrorLog.getLog().write(error);
                updateLowerStatusLabel(CustomUpdater.getLocalizedString("UnableToStartProgram"));
                updateProgressBarLabel(CustomUpdater.getLocalizedString("UnableToStartProgram"));

                nextButtonEnabled = true;
                setNextButtonEnabled(nextButtonEnabled);

            // start exit timer if needed
            } else if (!silentUpdater && getPropertyList().getBooleanProperty("clickFreeUpdater", false)
                    && !getPropertyList().getBooleanProperty("newUpdater", false)) {

                // The timed exit is used only for a click-free updater that is not silent and not
                // about to replace the updater.
                Updater.log("preparing to exit the click free updater");
                startExitTimer();
            }
        }

        /**
         * Shows one of three label sets: auto-updater with a new updater (restart manually),
         * auto-updater without one (starting the program), or a plain updater (done, plus a
         * count). For example, totalNewFiles 3 is passed to "NewFiles" as "3".
         */
        private void reportUpdateOk() {
            CustomUpdater.log("Total files updated: " + totalNewFiles);
            CustomUpdater.log("Program updated ok");

            maximize();

            if (CustomUpdater.autoUpdater()) {
                if (newUpdater) {

                    // Auto updaters temporarily disable their program class and
                    // startNonJavaApp, so the Final Panel doesn't start the app.
                    // User must manually restart.

                    getPropertyList().setProperty("programClass", "");
                    // Clearing programClass and startNonJavaApp in the shared property list keeps
                    // later panels from launching the program with the old updater.
                    getPropertyList().setBooleanProperty("startNonJavaApp", false);
                    CustomUpdater.log("temporarily disabled auto-updater");

                    updateUpperStatusLabel(CustomUpdater.getLocalizedString("ClickFinished"));
                    updateLowerStatusLabel(CustomUpdater.getLocalizedString("Restart"));
                    updateProgressBarLabel(CustomUpdater.getLocalizedString("Restart"));
                    CustomUpdater.log("new updater; user must start app manually");
                } else {
                    updateUpperStatusLabel(CustomUpdater.getLocalizedString("StartingProgram"));
                    updateLowerStatusLabel(programName);
                    updateProgressBarLabel(CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles)));
                    CustomUpdater.log("no need to update updater");
                }
            } else {
                updateUpperStatusLabel(programName + " " + CustomUpdater.getLocalizedString("Done"));
                updateLowerStatusLabel(CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles)));
                updateProgressBarLabel(CustomUpdater.getLocalizedString("NewFiles", String.valueOf(totalNewFiles)));
            }
        }

        private void reportUpdateFailed() {
            // Stops the progress bar, then writes the failure to the labels and the error log.
            stopProgressBar();
            String unableToUpdate = CustomUpdater.getLocalizedString("UnableToUpdate");
            updateUpperStatusLabel(unableToUpdate);
            updateLowerStatusLabel(programName);
            CustomUpdater.log(unableToUpdate + " " + programName);
            ErrorLog.getLog().write(unableToUpdate + " " + programName);

            // Uses the lastError property if present; otherwise it uses the generic
            // "UnableToUpdate" text.
            String error = getPropertyList().getProperty("lastError", unableToUpdate);
            updateProgressBarLabel(error);
            ErrorLog.getLog().write(error);

            // The dialog is shown only when the app would have been started and the updater is not
            // silent.
            if (readyToStartApp && !silentUpdater) {
                String title = unableToUpdate;
                String message = unableToUpdate + " " + programName;
                String errorLabel = CustomUpdater.getLocalizedString("Error");
                List list = new Vector();
                // The check ignores case, so with the label "Error", "error: disk full" is kept as
                // it is, while "disk full" becomes "Error: disk full".
                if (error.toLowerCase().startsWith(errorLabel.toLowerCase())) {
                    list.add(error); // error already begins with 'Error:' or its equivalent
                } else {
                    list.add(errorLabel + ": " + error); // add 'Error:' or its equivalent
                }
                String okButton = CustomUpdater.getLocalizedString("Ok");
                UserNotices userNotices = new UserNotices();
                userNotices.noteError(title, message, list, okButton);
            }
        }
    }

}
