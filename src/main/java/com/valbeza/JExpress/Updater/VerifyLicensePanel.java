/*
 * Runs a license check as one step of the updater's panel sequence and routes the user according
 * to the outcome. The constructor and prepareToEnter set the progress label. enter starts a
 * VerifySwinger whose workInBackground calls CustomUpdater.okToRunUpdater and stores the result in
 * its ok and error fields, which swingAfter then reads to choose the next panel. On success the
 * credential, proxy and purchase panels are disabled and the sequence moves on. On failure it
 * aborts in silent mode, offers the purchase panel for seat or trial limits, or backs up to the
 * proxy or credential panel, while the shared property list carries flags such as updaterStarted
 * and fullUpdateOk.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.copycheq.CopyCheqAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.ui.Swinger;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;

/**
 * Make sure that this license is ok to use for updates
 */
public class VerifyLicensePanel extends StatusPanel implements UpdatePropertyNames, InstallPropertyNames, JExpressConstants {

    /**
     * Same text that CopyCheqAPI assigns as its error message when an HTTP request to the license
     * server fails; compared with the licenseError property to recognise an unreachable server.
     */
    private static final String ConnectError = CopyCheqAPI.getConnectionError();

    private String primaryContactEmail = null;
    private String idCode = null;
    private String endUserEmail = null;
    private String machine = null;
    private String proxyHost = "";
    private int proxyPort = -1;
    private String proxyUsername = "";
    private String proxyPassword = "";

    private int maxMinutesToWait = 0;
    private String progressLabel = "";

    private PropertyList licenseProperties = null;

    public VerifyLicensePanel(PropertyList properties) {
        super(properties);

        // Kept in progressLabel so prepareToEnter can reapply it on each entry; swingAfter
        // replaces it with the LicenseError text on failure.
        progressLabel = CustomUpdater.getLocalizedString("VerifyingLicense");
        progressBarLabel.setText(progressLabel);
    }

    public String getName() {
        return "VerifyLicensePanel";
    }

// -----------------------------------------------------
// Methods
// -----------------------------------------------------

    public synchronized void prepareToEnter() {
        super.prepareToEnter();
        updateProgressBarLabel(progressLabel);
    }

    public synchronized void enter() {

        // The check goes through a Swinger so the license request in workInBackground is kept
        // apart from the panel switching done in swingAfter.
        new VerifySwinger().execute();

    }

    public int getEstimatedTime() {
        return 300;
    }
    
// ----------------------------------------------------------------------
// Private
// ----------------------------------------------------------------------
    
    /**
     * Fails unless the marker string reads "false" and the
     * "failIfNoLicenseServer" property is turned off.
     */
    private boolean failIfNoServer() {
        boolean result = true;

        if ("QzxQzxFailIfNoServer".equals("false")) {
            // The property defaults to true, so a missing failIfNoLicenseServer setting keeps the
            // failing behaviour.
            if (!getPropertyList().getBooleanProperty("failIfNoLicenseServer", true)) {
                result = false;
            }
        }

        return result;
    }

    private  PropertyList getLicensePropertyList() {
        // Loaded lazily on first call; a failed load still leaves an empty PropertyList rather
        // than null, because loadLicensePropertyList creates it before reading.
        if (licenseProperties == null) {
            loadLicensePropertyList();
        }
        return licenseProperties;
    }

    private boolean loadLicensePropertyList() {
        boolean ok = true;

        licenseProperties = new PropertyList();
        try {

            // The file is read from programDir/JExpress/copycheq.control; any exception, including
            // a missing file, is caught below and shows up only as a false return and a log line.
            FileInputStream istream = new FileInputStream(licensePropertiesFilename());
            if (istream != null) {
                licenseProperties.load(istream);
                istream.close();
            }
            else {
                ok = false;
                CustomUpdater.log("unable to load license properties");
            }

        }
        catch (Exception exception) {
            ok = false;
            CustomUpdater.log("unable to load license properties");
        }

        return ok;
    }

    private String licensePropertiesFilename() {
        String programDir = getPropertyList().getProperty("programDir", "");
        File userLicenseDir = new File(programDir, "JExpress");
        File propsFile = new File(userLicenseDir, "copycheq.control");
        String propsFilename = propsFile.getPath();
        CustomUpdater.log("licensePropertiesName " + propsFilename);
        return propsFilename;
    }

// ----------------------------------------------------------------------
// Event Handling
// ----------------------------------------------------------------------

    private class VerifySwinger extends Swinger {

        /**
         * ok and error hand the outcome from workInBackground, which sets them, to swingAfter,
         * which reads ok to pick the next panel.
         */
        private boolean ok = true;
        private String error = null;

        public void swingBefore() {
            CustomUpdater.log("checking if license right ok");
            // Resets the label because a previous failed attempt leaves it showing the
            // LicenseError text.
            progressLabel = CustomUpdater.getLocalizedString("VerifyingLicense");
            updateProgressBarLabel(progressLabel);
        }

        public void workInBackground() {
            CustomUpdater.log("working in background verifying license");
            ok = CustomUpdater.okToRunUpdater();
            CustomUpdater.log("ok to run: " + ok);
            if (ok) {
                getPropertyList().setBooleanProperty("updaterStarted", true);
            } else {
                error = getPropertyList().getProperty("licenseError", "");
                // Only this connection-failure case can be turned into success; every other
                // license error leaves ok false.
                if (ConnectError.equals(error)) {
                    // An unreachable server is accepted unless it must fail
                    if (!failIfNoServer()) {
                        ok = true;
                    }
                }
            }
        }

        public void swingAfter() {

            // The panel disables itself in every outcome before any of the navigation below.
            setEnabledNamedPanel("VerifyLicensePanel", false);

            // updaterStarted is set again on success because the forgiven connection-error path in
            // workInBackground turns ok true without setting that flag.
            if (ok) {
                // advance to next page
                getPropertyList().setBooleanProperty("updaterStarted", true);
                setEnabledNamedPanel("GetCredentialsPanel", false);
                setEnabledNamedPanel("GetProxyPanel", false);
                setEnabledNamedPanel("BuyLicensePanel", false);
                showNextPanel();
            } else {

                // Failure sets both flags false, undoing an updaterStarted value that an earlier
                // successful attempt may have left.
                getPropertyList().setBooleanProperty("fullUpdateOk", false);
                getPropertyList().setBooleanProperty("updaterStarted", false);

                progressLabel = CustomUpdater.getLocalizedString("LicenseError");
                updateProgressBarLabel(progressLabel);

                // debugging
                String license_error = getPropertyList().getProperty("licenseError", "");
                CustomUpdater.log("unable to verify license");
                CustomUpdater.log("Email: " + getPropertyList().getProperty("licensePrimaryContact", ""));
                // Records only whether a PIN is present, so the id code itself is not written to
                // this log.
                CustomUpdater.log("PIN: " + (getPropertyList().getProperty("licenseIdCode", "").length() > 0 ? "set" : "not set"));
                CustomUpdater.log(license_error);
                // Silent mode ends the run: the credential details and the error go to ErrorLog
                // and abortUpdater is called instead of showing another panel.
                if (getPropertyList().getBooleanProperty("silentUpdater", false)) {
                    ErrorLog.getLog().write("Unable to verify license with these credentials:");
                    ErrorLog.getLog().write("  Email: " + getPropertyList().getProperty("licensePrimaryContact", ""));
                    ErrorLog.getLog().write("  PIN: " + getPropertyList().getProperty("licenseIdCode", ""));
                    ErrorLog.getLog().write(license_error);
                    ErrorLog.getLog().write("Please contact support@vendor.example if you need further assistance.");
                    CustomUpdater.abortUpdater();
                } else {
                    // Seat-limit and expired-trial messages are matched by prefix and send the
                    // user forward to BuyLicensePanel instead of back to a retry panel.
                    if (license_error.startsWith("Too many other users using license.")
                            || license_error.startsWith("Too many other computers using license.")
                            || license_error.startsWith("Your trial license has expired.")) {
                        setEnabledNamedPanel("BuyLicensePanel", true);
                        setEnabledNamedPanel("GetCredentialsPanel", false);
                        setEnabledNamedPanel("GetProxyPanel", false);
                        showNextPanel();
                    } else {

                        // back up to let the user try different authentication info
                        reset();

                        // Same connection-error test as in workInBackground; here it only picks
                        // the retry panel, proxy settings for an unreachable server and
                        // credentials for anything else.
                        if (ConnectError.equals(license_error)) {
                            // let the user try correcting proxy details
                            CustomUpdater.log("backing up to let the user enter proxy details");
                            setEnabledNamedPanel("GetCredentialsPanel", false);
                            setEnabledNamedPanel("GetProxyPanel", true);
                            showPanel("GetProxyPanel");
                        } else {
                            // back up and let the user correct email or id code
                            CustomUpdater.log("backing up to let the user correct license details");
                            setEnabledNamedPanel("GetProxyPanel", false);
                            setEnabledNamedPanel("GetCredentialsPanel", true);
                            showPanel("GetCredentialsPanel");
                        }
                    }
                }
            }
        }
    } // end of class VerifySwinger

} // end of class VerifyLicensePanel
