/*
 * Downloads one URL at a time into a local file through a WebFile, configured from the custom
 * updater's property list. prepareConnection must run first: it creates the WebFile, registers
 * this object as its progress listener, and applies the wait limit, proxy settings and web-server
 * credentials. get then fetches a URL and records resultCode and a user-facing status, which
 * getFinalStatus and getResultCode report afterwards. WebFile calls setUrl, setTotalBytes,
 * setBytesReceived and setDone during a transfer, and those callbacks update an optional text
 * display and the finished flag.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.net.WebFile;
import com.valbeza.net.WebFileProgress;
import com.valbeza.ui.TextDisplayable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class GetWebFile 
    implements WebFileProgress, UpdatePropertyNames, InstallPropertyNames, JExpressConstants {

    private String webPageUsername;
    private String webPagePassword;
    
    private boolean httpsProxy = false;
    private String proxyHost = "";
    private int proxyPort = -1;
    private String proxyUsername;
    private String proxyPassword;

    private TextDisplayable textDisplay = null;
    
    private boolean showFileProgress = false;
    private long totalBytes;
    private int totalNewFiles = 0;
    private String filename;
    private String status = "";
    /**
     * Stays 0 until get reads WebFile's HTTP return code.
     */
    private int resultCode = 0;
    private boolean finished = false;
    
    /**
     * Null until prepareConnection succeeds; get depends on it.
     */
    private WebFile webFile = null;
    
    public GetWebFile(boolean showProgress) {
        this.showFileProgress = showProgress;
    }

    public GetWebFile(boolean showFileProgress, TextDisplayable textDisplay) {
        this(showFileProgress);
        this.textDisplay = textDisplay;
    }
  
    /**
     * Create and prepare WebFile to receive files.
     * @param maxDownloadWaitTime for each file
     * @return Did everything open up all right?
     */
    public boolean prepareConnection(int maxDownloadWaitTime) {
        boolean ok = true;
        try {
            webFile = new WebFile();
            webFile.setWebFileProgress(this);
            // Zero or negative leaves WebFile's own wait limit in place.
            if (maxDownloadWaitTime > 0) {
                // maxDownloadWaitTime is in minutes
                webFile.setMaxWait(((long)maxDownloadWaitTime) * 1000l * 60l);
                CustomUpdater.log("Max mins to wait for file to download: " + maxDownloadWaitTime);
            }
            setUpProxy(webFile);
            getWebPageNameAndPassword();
            // Web-server credentials are only passed on when both user name and password are
            // non-empty.
            if (webPageAuthenticating()) {
                webFile.setUsername(webPageUsername);
                webFile.setPassword(webPagePassword);
                CustomUpdater.log("set web server authorization: " + webPageUsername);
            }
        } catch (Exception e) {
            // Any setup failure is reported through a generic localized status rather than the
            // exception text.
            ok = false;
            status = CustomUpdater.getLocalizedString("UnknownError");
            CustomUpdater.logError(e);
        }
        return ok;
    }

    public boolean get(String urlName, File file) {
        boolean ok = true;
        try {
            Updater.log("getting web file: " + urlName);
            URL url = new URL(urlName);
            CustomUpdater.log("getting " + url.toString());
            CustomUpdater.log("     in " + file.getParent());
            webFile.getFile(url.toString(), file);
            CustomUpdater.log("requested file");
            resultCode = webFile.getHttpReturnCode();
            CustomUpdater.log("http result code: " + resultCode);
            ok = webFile.isOk();
            CustomUpdater.log("web status ok: " + ok);
            long fileSize = file.length();
            CustomUpdater.log("file length: " + fileSize);
            if (!ok) {
                status = webFile.getStatus();
                // A failed transfer can still carry an "Ok" status; it is replaced by a localized
                // error when no HTTP code came back, or by the code itself, such as "404".
                if (status.startsWith("Ok")) {
                    if (resultCode == 0) {
                        status = CustomUpdater.getLocalizedString("ErrorGettingData");
                    } else {
                        status = String.valueOf(resultCode);
                    }
                }
                CustomUpdater.logError(status);
                // Just tell the user what happened
                int index = status.indexOf(": ");
                // Keeps only the text after the first ": ", so "Error: timed out" becomes "timed
                // out", while "Error: " is left whole because nothing follows the separator.
                if ((index >= 0) && (status.substring(index + ": ".length()).length() > 0)) {
                    status = status.substring(index + ": ".length());
                }
            }

        } catch (MalformedURLException e) {
            ok = false;
            // A URL the URL class cannot parse gets the NoProtocol message plus the URL; every
            // other exception is reported as BadNewManifest.
            status = CustomUpdater.getLocalizedString("NoProtocol") + " " + urlName;
            CustomUpdater.logError(e);
        } catch (Exception e) {
            ok = false;
            status = CustomUpdater.getLocalizedString("BadNewManifest") +
                " " + urlName;
            CustomUpdater.logError(e);
        }
        return ok;
    }
    
    public String getFinalStatus() {
        // Success is reported as an empty string; the stored status is overwritten, so later calls
        // return "" as well.
        if ("Ok".equals(status)) {
            status = "";
        }
        return status;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean fileFinished() {
        return finished;
    }

    private void setUpProxy(WebFile webFile) {
    
        httpsProxy = CustomUpdater.getPropertyList().getBooleanProperty("proxyHttps", false);
        
        proxyHost = CustomUpdater.getPropertyList().getProperty("proxyHost", "");
        // -1 means no port
        proxyPort = CustomUpdater.getPropertyList().getIntProperty("proxyPort", -1);
        proxyUsername = CustomUpdater.getPropertyList().getProperty("proxyUserName", "");
        proxyPassword = CustomUpdater.getPropertyList().getProperty("proxyPassword", "");

        // Proxy type and host are only set when a host is stored, and a host with no port defaults
        // to port 80.
        if ((proxyHost != null) && (proxyHost.length() > 0)) {
            webFile.setHttpProxy(httpsProxy);
            webFile.setProxyHost(proxyHost);
            CustomUpdater.log("proxy host: " + proxyHost);
            if (proxyPort == -1) {
                proxyPort = 80;
            }
        }
        // A stored port is still passed on without a host; with neither, the port stays -1 and
        // nothing is set.
        if (proxyPort != -1) {
            webFile.setProxyPort(proxyPort);
            CustomUpdater.log("proxy port: " + proxyPort);
        }
        // Proxy credentials are applied one by one, each only when non-empty, and the log records
        // only that a value exists, not the value.
        if ((proxyUsername != null) && (proxyUsername.length() > 0)) {
            webFile.setProxyUsername(proxyUsername);
            CustomUpdater.log("proxyUsername has content");
        }
        if ((proxyPassword != null) && (proxyPassword.length() > 0)) {
            webFile.setProxyPassword(proxyPassword);
            CustomUpdater.log("proxyPassword has content");
        }
    }

    private void getWebPageNameAndPassword() {
        webPageUsername = CustomUpdater.getPropertyList().getProperty("userName");
        webPagePassword = CustomUpdater.getPropertyList().getProperty("password");
        // The null checks here and in webPageAuthenticating treat an absent property like an empty
        // one.
        boolean hasContent = (webPageUsername != null) && (webPageUsername.length() > 0);
        CustomUpdater.log("webPageUsername has content: " + hasContent);
        hasContent = (webPagePassword != null) && (webPagePassword.length() > 0);
        CustomUpdater.log("webPagePassword has content: " + hasContent);
    }

    private boolean webPageAuthenticating() {
        return (webPageUsername != null) && (webPageUsername.length() > 0)
                && (webPagePassword != null) && (webPagePassword.length() > 0);
    }

    private boolean proxyAuthenticating() {
        return (proxyUsername != null) && (proxyUsername.length() > 0)
                && (proxyPassword != null) && (proxyPassword.length() > 0);
    }

    @Override
    public void setUrl(URL url) {
        filename = url.toString();
        int i = filename.lastIndexOf("/");
        if (i >= 0) {
            filename = filename.substring(i + 1);
        }
    }
    
    /**
     * Set the current file byte count.
     *
     * @param bytes The current byte count.
     */
    @Override
    public void setBytesReceived(long bytes) {
        if (showFileProgress && textDisplay != null) {
            textDisplay.displayProgress((int)bytes);
        }
    }
    
    /**
     * Set the file's total size in bytes.
     *
     * @param bytes The file's size in bytes.
     */
    @Override
    public void setTotalBytes(long bytes) {
        totalBytes = bytes;
        CustomUpdater.log("total bytes: " + totalBytes);
        // The heading uses the filename from setUrl, so it relies on WebFile calling setUrl first.
        if (showFileProgress && textDisplay != null) {
            textDisplay.displayText(CustomUpdater.getLocalizedString("Updating") + " " + filename);
        }
    }
    
    /**
     * Tell the display we're done downloading this file.
     */
    @Override
    public void setDone(boolean finished) {
        this.finished = finished;
        if (showFileProgress && textDisplay != null) {
            // Reports the full total so the display shows the file as complete.
            textDisplay.displayProgress((int)totalBytes);
        }
    }
    
}
