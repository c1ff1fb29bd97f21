/*
 * Collects a license primary contact and ID code through a GetCredentials helper before license
 * verification. The constructor builds the form and the optional OK and Cancel buttons. enter()
 * sets the header from any earlier licenseError and, on the first entry only, prefills saved
 * values. isOk() copies the entered values into the property list and switches to
 * VerifyLicensePanel. A silent updater skips the panel, and a click-free updater uses its own OK
 * and Cancel buttons instead of Next.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.security.GetCredentials;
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

/**
 * User fills in license credentials.
 */
public class GetCredentialsPanel extends WizardPanel implements UpdatePropertyNames, InstallPropertyNames, JExpressConstants {

    private JButton updateButton;
    private JButton cancelButton;
    /**
     * Set on the first enter() so that presetLicenseInfo() runs once and does not overwrite text
     * the user typed before coming back.
     */
    private boolean inited = false;
    private boolean silentUpdate = false;
    /**
     * Set from the property list in getExtraButtons() during construction, so later changes to
     * "clickFreeUpdater" are not seen.
     */
    private boolean clickFreeUpdater = false;

    private GetCredentials credentials = null;

    public GetCredentialsPanel(PropertyList properties) {
        super(properties);
        credentials = new GetCredentials(Localize.strings());
        addPanel();
    }

    public synchronized void enter() {

        // We're not using a proxy
        setEnabledNamedPanel("GetProxyPanel", false);

        silentUpdate = getPropertyList().getBooleanProperty("silentUpdater", false);

        if (silentUpdate) {
            // pass them through automatically
            showNextPanel();
        } else {

            String header;
            String subhead;

            if (inited) {

                // has the user tried to install but just couldn't verify what they typed?
                String lastError = getPropertyList().getProperty("licenseError", "");

                // A non-empty licenseError means an earlier verification failed. The header then
                // shows that error translated by getLocalizedErrorMessage(), and the subhead is
                // made visible.
                if (lastError.length() > 0) {

                    String author = getPropertyList().getProperty("author");
                    if (author == null || author.trim().length() <= 0) {
                        // Falls back to the localized "Manufacturer" string, with "the
                        // manufacturer" as its default, when author is missing or blank.
                        author = Localize.strings().getString("Manufacturer", "the manufacturer");
                    }

                    header = getLocalizedErrorMessage(lastError);

                    subhead = Localize.strings().getString("CheckInbox");

                    String wrongLicenseMsg = Localize.strings().getString("WrongLicenseEmail", author);

                    credentials.setHeader(header);
                    credentials.setSubhead(subhead);
                    credentials.setWrongLicenseEmail(wrongLicenseMsg);
                    credentials.setSubheadVisible(true);

                } else {
                    header = Localize.strings().getString("CheckInbox");
                    credentials.setHeader(header);
                    credentials.setSubheadVisible(false);
                }
            } else {
                // default customer info panel
                header = Localize.strings().getString("CheckInbox");
                credentials.setHeader(header);
                credentials.setSubheadVisible(false);
                // preset any saved license info
                inited = true; // don't erase typed info
                presetLicenseInfo();
            }

            // cancelButton and updateButton always exist, since getExtraButtons() creates them
            // even when they are not placed on the panel.
            if (clickFreeUpdater) {
                cancelButton.setVisible(true);
                getRootPane().setDefaultButton(updateButton); // for RETURN/ENTER key
            } else {
                setNextButtonEnabled(true);
            }

            // put the cursor in the primary contact field
            credentials.setPrimaryContactFocus();
        }
    }

    /**
     * Maps the fixed English license-check messages to localized strings, and returns any other
     * message unchanged. For "Your license expired on " followed by a date, the text after the
     * prefix is passed as the argument of "LicenseExpired".
     */
    private String getLocalizedErrorMessage(String message) {

        if (message.equals("You do not have a matching license.")
                || message.equals("Unable to verify your license. Bad email or PIN?")) {
            message = Localize.strings().getString("CheckCredentials");
        } else if (message.startsWith("Your license expired on ")) {
            String expiry = message.substring("Your license expired on ".length(), message.length());
            message = Localize.strings().getString("LicenseExpired", expiry);
        } else if (message.equals("Error connecting to license server.")) {
            message = Localize.strings().getString("LicenseConnectionError");
        } else if (message.equals("Invalid format") || message.equals("Data missing.")) {
            message = Localize.strings().getString("BadLicenseData");
        } else if (message.equals("Unknown error.") || message.equals("Unexpected error verifying your license.")) {
            message = Localize.strings().getString("UnknownLicenseError");
        }

        return message;
    }

    public boolean isOk() {

        CustomUpdater.log("Checking if customer info ok");

        int errorCount = 0;
        boolean ok;

        // A silent update returns false without checking the credentials.
        if (silentUpdate) {
            ok = false;
        } else {

            ok = credentials.isOk();
            if (ok) {
                // The values are stored under the same keys that presetLicenseInfo() reads, so a
                // later entry prefills them.
                getPropertyList().setProperty("licensePrimaryContact",
                        credentials.getPrimaryContact());
                getPropertyList().setProperty("licenseIdCode",
                        credentials.getIdCode());
            } else {
                credentials.showError();
            }
        }

        if (ok) {
            // The switch to VerifyLicensePanel happens before true is returned.
            showPanel("VerifyLicensePanel");
        }

        CustomUpdater.log("isOk: " + ok);

        return ok;
    }

    public boolean isNextButtonEnabled() {
        return true;
    }

    public void setNextButtonEnabled(boolean enabled) {
        super.setNextButtonEnabled(enabled);
        // Also makes Next the root pane's default button, so RETURN or ENTER advances.
        setDefaultButton(NextButton);
    }

    public String getNextButtonLabel() {
        return Localize.strings().getString("InstallButton");
    }

    public String getNextButtonIconName() {
        return getDefaultInstallButtonIconName();
    }

    public String getName() {
        return "GetCredentialsPanel";
    }

    private void addPanel() {

        setLayout(new BorderLayout());

        setBorder(UiLayoutUtilities.getMarginBorder());

        // The anchor is set on the result of one getDefaultConstraints() call, and the other
        // settings on the result of a second call.
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints c = GridBagControl.getDefaultConstraints();
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        TransparentJPanel panel = new TransparentJPanel();
        GridBagControl control = new GridBagControl(panel);

        if (CustomUpdater.isOpaque()) {
            control.addVerticalSpace();
        }
        // getExtraButtons() must run before the listener lines below, because it is what creates
        // updateButton and cancelButton.
        control.addCentered(getMainPanel());
        control.addCentered(getExtraButtons());

        // listen to the update and cancel buttons
        ActionListener listener = new ActionListener();
        updateButton.addActionListener(listener);
        cancelButton.addActionListener(listener);

        add(panel);
    }

    private TransparentJPanel getMainPanel() {

        String author = getPropertyList().getProperty("author");
        if (author == null || author.trim().length() <= 0) {
            author = Localize.strings().getString("Manufacturer", "the manufacturer");
        }

        // Initial texts only; enter() replaces the header and may hide the subhead before the
        // panel is seen.
        String header = Localize.strings().getString("BadLicenseData");
        String subhead = Localize.strings().getString("CheckInbox");
        String wrongLicenseMsg = Localize.strings().getString("WrongLicenseEmail", author);

        credentials.setHeader(header);
        credentials.setSubhead(subhead);
        credentials.setWrongLicenseEmail(wrongLicenseMsg);

        return credentials.createMainPanel();
    }

    private TransparentJPanel getExtraButtons() {

        ButtonsIcons bi = new ButtonsIcons();

        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints c = GridBagControl.getDefaultConstraints();
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        TransparentJPanel panel = new TransparentJPanel();
        GridBagControl control = new GridBagControl(panel);

        clickFreeUpdater = getPropertyList().getBooleanProperty("clickFreeUpdater", false);

        updateButton = bi.getIconTextButton(Localize.strings().getString("Ok"), "yes-valbeza.png");
        cancelButton = bi.getIconTextButton(Localize.strings().getString("CancelButton"), "no-valbeza.png");

        // In click-free mode the row is Cancel, two blank cells, then Update. Otherwise both
        // buttons are left off the panel.
        if (clickFreeUpdater) {
            // [						] [ cancel ] [update]
            control.add(c, cancelButton);
            control.addBlankCell();
        }
        if (clickFreeUpdater) {
            control.addBlankCell();
            control.add(c, updateButton);
            control.endRow();
        } else { // we never show it
            control.endRow();
        }

        return panel;
    }

    /**
     * Trims the saved contact and ID code and sets each one that is non-empty. If neither was
     * saved, both fields are cleared. The return value says whether any value was set.
     */
    private boolean presetLicenseInfo() {

        boolean presetMade = false;

        String primaryContact = getPropertyList().getProperty("licensePrimaryContact", "").trim();
        if (primaryContact.length() > 0) {
            credentials.setPrimaryContact(primaryContact);
            presetMade = true;
        }

        String idCode = getPropertyList().getProperty("licenseIdCode", "").trim();
        if (idCode.length() > 0) {
            credentials.setIdCode(idCode);
            presetMade = true;
        }

        if (!presetMade) {
            credentials.setPrimaryContact("");
            credentials.setIdCode("");
        }

        return presetMade;
    }

    private class ActionListener implements java.awt.event.ActionListener {

        /**
         * Invoked when an action occurs.
         */
        public void actionPerformed(ActionEvent e) {
            // The Update button advances like Next, and Cancel calls the wizard's cancel(). Other
            // sources are ignored.
            Object source = e.getSource();
            if (source == updateButton) {
                showNextPanel();
            } else if (source == cancelButton) {
                cancel();
            }
        }

    }

}
