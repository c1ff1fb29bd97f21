package com.valbeza.ui;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Changes Swing components from any thread: at once on the event thread, else queued to it.
 */
public class UiLayoutUtilities {

    private static final int Margin = 10;

    public static void update(final JLabel label, final String text) {
        run(new Runnable() {
            public void run() {
                label.setText(text);
            }
        });
    }

    public static void update(final JTextComponent component, final String text) {
        run(new Runnable() {
            public void run() {
                component.setText(text);
            }
        });
    }

    public static void update(final JProgressBar progressBar, final int value) {
        run(new Runnable() {
            public void run() {
                progressBar.setValue(value);
            }
        });
    }

    public static void update(final AbstractButton button, final boolean selected) {
        run(new Runnable() {
            public void run() {
                button.setSelected(selected);
            }
        });
    }

    /**
     * Puts the keyboard focus into the component once the event thread gets to it.
     */
    public static void setFocus(final JComponent component) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                component.requestFocusInWindow();
            }
        });
    }

    /**
     * The empty border that keeps a panel's content off its edges.
     */
    public static Border getMarginBorder() {
        return new EmptyBorder(Margin, Margin, Margin, Margin);
    }

    private static void run(Runnable change) {
        if (SwingUtilities.isEventDispatchThread()) {
            change.run();
        } else {
            SwingUtilities.invokeLater(change);
        }
    }

}
