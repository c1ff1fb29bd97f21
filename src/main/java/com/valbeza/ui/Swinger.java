package com.valbeza.ui;

import com.valbeza.io.ErrorLog;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Work in three steps: swingBefore on the event thread, then workInBackground on a thread of its
 * own, then swingAfter on the event thread.
 */
public abstract class Swinger {

    public abstract void swingBefore();

    public abstract void workInBackground();

    public abstract void swingAfter();

    /**
     * Starts the three steps and returns at once.
     */
    public void execute() {
        new Thread(getClass().getName()) {
            public void run() {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            swingBefore();
                        }
                    });
                    workInBackground();
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            swingAfter();
                        }
                    });
                } catch (InvocationTargetException ex) {
                    ErrorLog.getLog().write(ex.getCause());
                } catch (Exception ex) {
                    ErrorLog.getLog().write(ex);
                }
            }
        }.start();
    }

}
