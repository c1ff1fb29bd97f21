/*
 * Shows notes and yes/no questions as modal dialogs from any thread. The note methods all end in
 * show(), which builds a NoteDialog, while ask() uses a JOptionPane; both go through
 * onEventThread, so the caller waits until the user answers. awtNoteError uses AWT alone, for when
 * Swing cannot be used.
 */
package com.valbeza.ui;

import com.valbeza.io.ErrorLog;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Notes and questions for the user, each in a modal dialog.
 */
public class UserNotices {

    private static final String ErrorTitle = "Error";
    private static final String OkLabel = "OK";
    private static final String ErrorIcon = "error-valbeza.png";

    /**
     * An error note in plain AWT, for when the Swing user interface itself could not start.
     * Without a screen the message goes to standard error.
     */
    public void awtNoteError(String message) {
        try {
            // A null owner frame and true make the dialog modal, so setVisible below blocks until
            // dispose.
            final Dialog dialog = new Dialog((Frame) null, ErrorTitle, true);
            dialog.setLayout(new FlowLayout());
            dialog.add(new Label(message));
            Button ok = new Button(OkLabel);
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
            // AWT dialogs ignore the close box unless a listener disposes them.
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dialog.dispose();
                }
            });
            dialog.add(ok);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        } catch (Throwable ex) {
            System.err.println(message);
        }
    }

    public void noteError(String message) {
        List lines = new Vector();
        lines.add(message);
        show(ErrorTitle, null, lines, OkLabel, ErrorIcon);
    }

    public void noteError(String title, String message, List lines, String okLabel) {
        // Here message becomes the dialog's header, with lines shown below it.
        show(title, message, lines, okLabel, ErrorIcon);
    }

    public void note(String message) {
        note(message, OkLabel);
    }

    public void note(String message, String okLabel) {
        List lines = new Vector();
        lines.add(message);
        note(lines, okLabel);
    }

    public void note(List lines, String okLabel) {
        show(null, null, lines, okLabel, null);
    }

    /**
     * Asks the question with a yes and a no button. Returns true when yes is chosen; closing the
     * dialog counts as no.
     */
    public boolean ask(final String title, final String question, final List message, final String yesLabel, final String noLabel, final String defaultLabel) {
        // An array lets the inner Runnable hand back the choice; it stays -1, meaning no, if the
        // dialog never ran because an exception was logged.
        final int[] choice = { -1 };
        onEventThread(new Runnable() {
            public void run() {
                // JOptionPane shows each element of an Object array as its own row: the question
                // first, then every line of message, which must not be null.
                Object[] text = new Object[message.size() + 1];
                text[0] = question;
                for (int i = 0; i < message.size(); i++) {
                    text[i + 1] = message.get(i);
                }
                choice[0] = JOptionPane.showOptionDialog(null, text, title, JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE, null, new Object[] { yesLabel, noLabel }, defaultLabel);
            }
        });
        // showOptionDialog returns the chosen option's index: 0 for yesLabel, 1 for noLabel, or -1
        // when the dialog is closed. Only 0 counts as yes.
        return choice[0] == 0;
    }

    private void show(final String title, final String header, final List lines, final String okLabel, final String iconName) {
        onEventThread(new Runnable() {
            public void run() {
                NoteDialog dialog = new NoteDialog();
                if (title != null) {
                    dialog.setTitle(title);
                }
                dialog.setHeader(header);
                dialog.setNote(lines);
                dialog.setIconName(iconName);
                dialog.setOkLabel(okLabel);
                dialog.createPanel();
                dialog.setVisible(true);
            }
        });
    }

    private static void onEventThread(Runnable runnable) {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                // On the event thread, invokeAndWait cannot be used, so the work runs directly.
                runnable.run();
            } else {
                // Blocks the calling thread until the Runnable, including any modal dialog it
                // shows, has finished.
                SwingUtilities.invokeAndWait(runnable);
            }
        } catch (Exception ex) {
            // Failures, including an interrupt while waiting, are logged and not thrown, so
            // callers get no dialog or false from ask.
            ErrorLog.getLog().write(ex);
        }
    }

}
