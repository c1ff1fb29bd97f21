/*
 * Runs a sequence of WizardPanels in a CardLayout keyed by panel name. find() walks the list in
 * either direction, skipping disabled names, and enter() alone switches the card, sets current and
 * updates the buttons. The moves counter rises on each switch and on finishing, which lets next()
 * tell whether isOk() moved the wizard itself.
 */
package com.valbeza.ui;

import com.valbeza.io.ErrorLog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Holds WizardPanels in order and shows one at a time, with Previous, Next and Cancel buttons.
 * Its owner is told when the wizard ends past its last panel (Finished) and when it is cancelled
 * (Cancelled).
 */
public class Wizard extends JPanel {

    public static final String Finished = "finished";
    public static final String Cancelled = "cancelled";

    private final ActionListener owner;
    private final List panels = new Vector();
    /**
     * This holds names, not panels: a name can be disabled before its panel is added, and
     * disabling it hides every panel with that name.
     */
    private final Set disabled = new HashSet();
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(this.cards);
    private final JButton previousButton = new JButton("Previous");
    private final JButton nextButton = new JButton("Next");
    private final JButton cancelButton = new JButton("Cancel");
    private WizardPanel current = null;
    /**
     * next() compares this before and after isOk(); its value matters only in that it changes.
     */
    private volatile int moves = 0;

    public Wizard(ActionListener owner) {
        super(new BorderLayout());
        this.owner = owner;
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setOpaque(false);
        this.cardPanel.setOpaque(false);
        buttons.add(this.previousButton);
        buttons.add(this.nextButton);
        buttons.add(this.cancelButton);
        add(this.cardPanel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        this.previousButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                WizardPanel previous = find(Wizard.this.panels.indexOf(Wizard.this.current), -1);
                if (previous != null) {
                    enter(previous);
                }
            }
        });
        this.nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                next();
            }
        });
        this.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
    }

    /** Adds the panel after the others, under its name. */
    public void addPanel(WizardPanel panel) {
        panel.setWizard(this);
        this.panels.add(panel);
        this.cardPanel.add(panel, panel.getName());
    }

    /** Enters the first enabled panel. */
    public void start() {
        // indexOf(null) is -1, so the search starts at index 0; with no enabled panel, the owner
        // is told Finished at once.
        showNextPanel(null);
    }

    public WizardPanel getCurrentPanel() {
        return this.current;
    }

    /** What the Next button does: the panel's isOk(), then the next panel unless it moved. */
    public void next() {
        WizardPanel panel = this.current;
        int movesBefore = this.moves;
        // The last test runs after isOk(). Example: moves is 3 before; isOk() calls showPanel, and
        // enter() raises moves to 4. Since 4 != 3, Next moves no further.
        if (panel != null && panel.isOk() && this.moves == movesBefore) {
            showNextPanel(panel);
        }
    }

    void showNextPanel(WizardPanel from) {
        WizardPanel next = find(this.panels.indexOf(from), 1);
        if (next == null) {
            // Finishing counts as a move, so an isOk() that finishes the wizard itself is not
            // followed by a second step.
            this.moves++;
            this.owner.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Finished));
        } else {
            enter(next);
        }
    }

    void showPanel(String name) {
        for (int i = 0; i < this.panels.size(); i++) {
            WizardPanel panel = (WizardPanel) this.panels.get(i);
            if (panel.getName().equals(name)) {
                enter(panel);
            }
        }
    }

    void setEnabledNamedPanel(String name, boolean enabled) {
        if (enabled) {
            // This takes effect at the next find(); the shown panel and the button states stay as
            // they are until a panel is entered.
            this.disabled.remove(name);
        } else {
            this.disabled.add(name);
        }
    }

    void cancel() {
        // This only notifies the owner; the wizard stays on its current panel.
        this.owner.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Cancelled));
    }

    void setDefaultButton(int button) {
        JRootPane rootPane = getRootPane();
        // Only the Next button is handled, and nothing happens before the wizard sits in a window
        // with a root pane.
        if (rootPane != null && button == WizardPanel.NextButton) {
            rootPane.setDefaultButton(this.nextButton);
        }
    }

    void updateNextButton(final WizardPanel panel) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The update is queued, so another panel may be shown by the time it runs; a stale
                // update is dropped instead of overwriting that panel's state.
                if (panel == Wizard.this.current) {
                    Wizard.this.nextButton.setEnabled(panel.isNextButtonEnabled());
                }
            }
        });
    }

    boolean isLastPanel(WizardPanel panel) {
        return find(this.panels.indexOf(panel), 1) == null;
    }

    /** The first enabled panel from the index in the direction (1 or -1), or null. */
    private WizardPanel find(int index, int direction) {
        // For panels A, B, C with B disabled, find(0, 1) skips B and returns C; find(2, 1) runs
        // off the end and returns null.
        for (int i = index + direction; i >= 0 && i < this.panels.size(); i += direction) {
            WizardPanel panel = (WizardPanel) this.panels.get(i);
            if (!this.disabled.contains(panel.getName())) {
                return panel;
            }
        }
        return null;
    }

    private void enter(final WizardPanel panel) {
        // The count rises before the thread check, so a move requested off the event thread is
        // visible to next() at once; the queued call counts again.
        this.moves++;
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    enter(panel);
                }
            });
            return;
        }
        this.current = panel;
        this.cards.show(this.cardPanel, panel.getName());
        this.nextButton.setText(panel.getNextButtonLabel());
        this.nextButton.setIcon(new ButtonsIcons().getIconTextButton("", panel.getNextButtonIconName()).getIcon());
        this.nextButton.setEnabled(panel.isNextButtonEnabled());
        this.previousButton.setEnabled(panel.isPreviousButtonEnabled() && find(this.panels.indexOf(panel), -1) != null);
        this.cancelButton.setEnabled(panel.isCancelButtonEnabled());
        try {
            // prepareToEnter runs before enter; a RuntimeException from either is logged, and the
            // panel stays shown.
            panel.prepareToEnter();
            panel.enter();
        } catch (RuntimeException ex) {
            ErrorLog.getLog().write(ex);
        }
    }

}
