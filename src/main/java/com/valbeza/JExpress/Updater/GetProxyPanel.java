/*
 * Shows a wizard page that asks for proxy host, port, user name and password when the updater
 * needs a connection, using a GetProxySettings form for the fields. The constructor builds the
 * layout once; getExtraButtons also reads the clickFreeUpdater flag that enter later relies on.
 * Each enter reloads stored proxy values into the form, or skips the page straight away in silent
 * mode. isOk validates the form, writes the values back to the property list under the keys
 * presetProxyInfo reads, and moves to VerifyLicensePanel.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.net.GetProxySettings;
import com.valbeza.ui.ButtonsIcons;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JButton;

public class GetProxyPanel
    extends WizardPanel
    implements UpdatePropertyNames, InstallPropertyNames, JExpressConstants {

    /**
     * Both buttons are created in getExtraButtons and only placed on the page when
     * clickFreeUpdater is set, though listeners are attached either way.
     */
    private JButton updateButton;
    private JButton cancelButton;
    
    private boolean inited = false;
    /**
     * Re-read on every enter; while true, isOk always rejects the page.
     */
    private boolean silentUpdate = false;
    /**
     * Set during construction by getExtraButtons, so it is already known when enter chooses the
     * default button.
     */
    private boolean clickFreeUpdater = false;

    private GetProxySettings proxySettings = null;

    public GetProxyPanel(PropertyList propertyList) {
        super(propertyList);
        // Must exist before addPanel runs, because getDataFields configures and lays out this
        // form.
        proxySettings = new GetProxySettings(Localize.strings());
        addPanel();
    }

    @Override
    public synchronized void enter() {
        // The credentials page is switched off each time this page is entered.
        setEnabledNamedPanel("GetCredentialsPanel", false);
        silentUpdate = getPropertyList().getBooleanProperty("silentUpdater", false);
        // Silent mode moves on without showing anything.
        if (silentUpdate) {
            showNextPanel();
        } else if (!inited) {
            // The stored proxy values are shown on every entry; inited stays false, since the
            // branch below would skip the page.
            presetProxyInfo();
            // In click-free mode Enter triggers the page's own OK button; otherwise the overridden
            // setNextButtonEnabled makes the wizard's Next button the default.
            if (clickFreeUpdater) {
                getRootPane().setDefaultButton(updateButton);
            } else {
                setNextButtonEnabled(true);
            }
            proxySettings.setHostAsFocus();
        } else {
            inited = true;
            presetProxyInfo();
            showNextPanel();
        }
    }

    @Override
    public boolean isOk() {
        // Only a valid, non-silent form counts as accepted; an invalid form reports its own error
        // through showError and keeps the page.
        boolean ok;
        if (silentUpdate) {
            ok = false;
        } else {
            ok = proxySettings.isOk();
            if (ok) {
                // Stored under the same keys presetProxyInfo reads, so re-entering the page shows
                // what was accepted last time.
                getPropertyList().setProperty("proxyHost", proxySettings.getHost());
                getPropertyList().setProperty("proxyUserName", proxySettings.getUserName());
                getPropertyList().setProperty("proxyPassword", proxySettings.getPassword());
                getPropertyList().setIntProperty("proxyPort", proxySettings.getPort());
            } else {
                proxySettings.showError();
            }
        }
        if (ok) {
            // On success the wizard jumps to the license check page rather than the next page in
            // order.
            showPanel("VerifyLicensePanel");
        }
        return ok;
    }

    @Override
    public boolean isNextButtonEnabled() {
        // Next stays clickable regardless of form content; validation happens in isOk.
        return true;
    }

    @Override
    public void setNextButtonEnabled(boolean enabled) {
        super.setNextButtonEnabled(enabled);
        // Enabling or disabling Next also makes it the root pane's default button.
        setDefaultButton(NextButton);
    }

    @Override
    public String getNextButtonLabel() {
        return Localize.strings().getString("InstallButton");
    }

    @Override
    public String getNextButtonIconName() {
        return getDefaultInstallButtonIconName();
    }
    
    @Override
    public String getName() {
        // Fixed name that identifies this page to calls such as setEnabledNamedPanel, which enter
        // uses to address another page by name.
        return "GetProxyPanel";
    }
    
    private void addPanel() {
        setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder());
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        TransparentJPanel panel = new TransparentJPanel();
        GridBagControl gbc = new GridBagControl(panel);
        // Adds a spacer at the top only when the custom updater is opaque.
        if (CustomUpdater.isOpaque()) {
            gbc.addVerticalSpace();
        }
        gbc.addCentered(getDataFields());
        gbc.addCentered(getExtraButtons());
        // Listeners can only be attached here, after getExtraButtons has created both buttons;
        // reordering these steps would leave the buttons null.
        ActionListener listener = new ActionListener();
        updateButton.addActionListener(listener);
        cancelButton.addActionListener(listener);
        add(panel);
    }

    private TransparentJPanel getDataFields() {
        // The header names the program from the programName property, falling back to "this
        // program".
        proxySettings.setHeader(Localize.strings().getString("ConnectionRequired", getPropertyList().getProperty("programName", "this program")));
        proxySettings.setSubhead(Localize.strings().getString("MissingProxySettings"));
        return proxySettings.createMainPanel();
    }

    private TransparentJPanel getExtraButtons() {
        ButtonsIcons buttonsIcons = new ButtonsIcons();
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints buttonConstraint = GridBagControl.getDefaultConstraints();
        buttonConstraint.weightx = 1.0;
        buttonConstraint.fill = GridBagConstraints.HORIZONTAL;
        TransparentJPanel panel = new TransparentJPanel();
        GridBagControl gbc = new GridBagControl(panel);
        // Read here, during construction, because the button row below depends on it.
        clickFreeUpdater = getPropertyList().getBooleanProperty("clickFreeUpdater", false);
        updateButton = buttonsIcons.getIconTextButton(Localize.strings().getString("Ok"), "yes-valbeza.png");
        cancelButton = buttonsIcons.getIconTextButton(Localize.strings().getString("CancelButton"), "no-valbeza.png");
        // In click-free mode the row is cancel, two blank cells, then OK; otherwise the row is
        // ended empty.
        if (clickFreeUpdater) {
            gbc.add(buttonConstraint, cancelButton);
            gbc.addBlankCell();
        }
        if (clickFreeUpdater) {
            gbc.addBlankCell();
            gbc.add(buttonConstraint, updateButton);
            gbc.endRow();
        } else {
            gbc.endRow();
        }
        return panel;
    }

    /**
     * Copies stored proxy values into the form, skipping empty strings so existing form content is
     * not blanked.
     */
    private void presetProxyInfo() {
        String proxyHost = getPropertyList().getProperty("proxyHost", "");
        if (proxyHost.length() > 0) {
            proxySettings.setHost(proxyHost);
        }
        String proxyUserName = getPropertyList().getProperty("proxyUserName", "");
        if (proxyUserName.length() > 0) {
            proxySettings.setUserName(proxyUserName);
        }
        String proxyPassword = getPropertyList().getProperty("proxyPassword", "");
        if (proxyPassword.length() > 0) {
            proxySettings.setPassword(proxyPassword);
        }
        int proxyPort = getPropertyList().getIntProperty("proxyPort", -1);
        // The default -1 marks an unset port, so a stored 0 or 8080 is copied but an absent port
        // leaves the field untouched.
        if (proxyPort > -1) {
            proxySettings.setPort(proxyPort);
        }
    }

    /**
     * Routes clicks from the two extra buttons: OK advances the wizard, Cancel cancels it; other
     * sources are ignored.
     */
    private class ActionListener implements java.awt.event.ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (source == updateButton) {
                GetProxyPanel.this.showNextPanel();
            } else if (source == cancelButton) {
                GetProxyPanel.this.cancel();
            }
        }
    }
}
