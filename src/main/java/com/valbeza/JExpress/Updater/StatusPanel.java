package com.valbeza.JExpress.Updater;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A wizard panel that shows the update's status: an upper status line, the progress bar's label,
 * the progress bar and a lower status line. The status lines and the bar are a Summary's.
 */
public class StatusPanel extends WizardPanel implements UpdatePropertyNames {

    protected JLabel progressBarLabel;
    protected String programName;

    private final Summary summary = new Summary();
    private JPanel progressPanel = null;

    public StatusPanel(PropertyList properties) {
        super(properties);
        this.programName = properties.getProperty(ProgramName, "");
        this.progressBarLabel = new JLabel(" ");
        setLayout(new BorderLayout());
    }

    /**
     * The progress panel is built, and its bar started, on the first entry, so that subclasses
     * have their fields by then.
     */
    public void prepareToEnter() {
        if (this.progressPanel == null) {
            this.progressPanel = getProgressPanel();
            add(this.progressPanel, BorderLayout.CENTER);
            revalidate();
            this.summary.startProgressBar();
        }
    }

    public void updateProgressBarLabel(String text) {
        UiLayoutUtilities.update(this.progressBarLabel, text);
    }

    public void updateUpperStatusLabel(String text) {
        this.summary.setStatus(text);
    }

    public void updateLowerStatusLabel(String text) {
        this.summary.setErrorLabel(text);
    }

    /** Draws the progress bar full. */
    public void maximize() {
        this.summary.maxProgressBar();
    }

    /** Fills the progress bar and stops it. */
    public void stopProgressBar() {
        this.summary.stopProgressBar();
    }

    /** Clears the status lines. */
    public void reset() {
        updateUpperStatusLabel(" ");
        updateLowerStatusLabel(" ");
    }

    protected JPanel getProgressPanel() {
        TransparentJPanel panel = new TransparentJPanel();
        panel.setBorder(UiLayoutUtilities.getMarginBorder());
        GridBagControl control = new GridBagControl(panel);
        GridBagConstraints text = GridBagControl.getTextConstraints();
        control.addVerticalSpace();
        control.endRow(text, this.summary.getStatusLabel());
        control.endRow(text, this.progressBarLabel);
        control.endRow(text, this.summary.getProgressBar());
        control.endRow(text, this.summary.getErrorLabel());
        return panel;
    }

}
