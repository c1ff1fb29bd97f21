package com.valbeza.ui;

import com.valbeza.util.PropertyList;

import javax.swing.JPanel;

/**
 * One panel of a Wizard. The wizard enters a panel by setting its buttons from it, then calling
 * prepareToEnter() and enter(); Next asks isOk() before it moves on.
 */
public class WizardPanel extends JPanel {

    /** The wizard's Next button, for setDefaultButton. */
    public static final int NextButton = 0;

    private static final String InstallIcon = "install-valbeza.png";
    private static final String FinishedIcon = "finished-valbeza.png";

    private final PropertyList propertyList;
    private Wizard wizard = null;
    private boolean nextButtonEnabled = true;

    public WizardPanel(PropertyList propertyList) {
        this.propertyList = propertyList;
    }

    public PropertyList getPropertyList() {
        return this.propertyList;
    }

    /** Called on the event thread before enter(). */
    public void prepareToEnter() {
    }

    /** Called on the event thread when the panel is shown. */
    public void enter() {
    }

    /** Whether Next may leave this panel. */
    public boolean isOk() {
        return true;
    }

    public boolean isNextButtonEnabled() {
        return this.nextButtonEnabled;
    }

    public void setNextButtonEnabled(boolean enabled) {
        this.nextButtonEnabled = enabled;
        if (this.wizard != null) {
            this.wizard.updateNextButton(this);
        }
    }

    public boolean isPreviousButtonEnabled() {
        return true;
    }

    public boolean isCancelButtonEnabled() {
        return true;
    }

    /** "Finished" on the last enabled panel, else "Next". */
    public String getNextButtonLabel() {
        return this.wizard != null && this.wizard.isLastPanel(this) ? "Finished" : "Next";
    }

    /** No icon unless a panel names one. */
    public String getNextButtonIconName() {
        return null;
    }

    public String getDefaultInstallButtonIconName() {
        return InstallIcon;
    }

    public String getDefaultFinishedButtonIconName() {
        return FinishedIcon;
    }

    /** Shows the next enabled panel after this one; past the last, the wizard ends. */
    public void showNextPanel() {
        this.wizard.showNextPanel(this);
    }

    /** Shows the named panel now, enabled or not. */
    public void showPanel(String name) {
        this.wizard.showPanel(name);
    }

    public void setEnabledNamedPanel(String name, boolean enabled) {
        this.wizard.setEnabledNamedPanel(name, enabled);
    }

    /** Cancels the wizard. */
    public void cancel() {
        this.wizard.cancel();
    }

    /** Makes the wizard's button the root pane's default, for the Enter key. */
    public void setDefaultButton(int button) {
        if (this.wizard != null) {
            this.wizard.setDefaultButton(button);
        }
    }

    void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

}
