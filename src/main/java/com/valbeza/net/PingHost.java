package com.valbeza.net;

import com.valbeza.io.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Ping a URL for OK or not.
 *
 * A URL is considered a good url if the JVM can find the host,
 * and any of the various "file not found"-type errors don't occur.
 */
public class PingHost {
               
    /**
     * This is static but replaced by init() in every constructor, so all instances write to the
     * newest log.
     */
    private static Log log;

    //
    // The results of the ping.
    //
    private boolean ok;       // did ping succeed? true or false
    private String status = null;   // status message
    private int resultCode;

    //
    // How we ping a host.
    //
    private static String proxyHost = null;
    /**
     * These settings are static, so setProxy and setProxyCredentials apply to every later ping. A
     * port of -1 disables the proxy.
     */
    private static int proxyPort = -1;
    private static String proxyUsername = null;
    private static String proxyPassword = null;
    
    public static void main(String[] argv) {
        try {
            new PingHost(argv[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // main
                                                                       
    /**
     * Ping a URL given as a String.
     */
    public PingHost(String urlstring) {
        // Resets ok first, so any exception below leaves the ping reported as failed.
        init();

        try {
            log.write("starting to ping: " + urlstring);
        
            URL url = new URL(urlstring);
        
            WebFile pageGetter = new WebFile();
            pageGetter.setLogErrors(false);
            if (usingProxy()) {
                pageGetter.setProxyHost(proxyHost);
                pageGetter.setProxyPort(proxyPort);
                log.write("set proxy with " + proxyHost + " : " + proxyPort);
            }
            // Credentials are checked independently of usingProxy and need both a non-empty name
            // and a non-empty password.
            if (proxyAuthenticating()) {
                pageGetter.setProxyUsername(proxyUsername);
                pageGetter.setProxyPassword(proxyPassword);
                log.write("set proxy authorization with " + proxyUsername);
            }
        
            // The real damn work to ping the host.
            pageGetter.getPage(url.toString());
        
            resultCode = pageGetter.getHttpReturnCode();
            ok = pageGetter.isOk();
            log.write("got ok: " + ok);
            // On success status stays null. Only failures set it.
            if (!ok) {
                String error = pageGetter.getStatus();
                setErrorStatus(error);
            }

        } catch (MalformedURLException e) {
            ok = false;
            status = "No protocol for " + urlstring;
            log.write(status);
            log.write(e);

        } catch (Exception e) {
            // Failures other than a bad URL leave status null.
            ok = false;
            log.write(e);

        }
    } // constructor
    
    public boolean isOk() {
        return ok;
    } // isOk()

    /**
     * Maps "Ok" to an empty string. A null status is returned as null.
     */
    public String getFinalStatus() {
        if ("Ok".equals(status)) {
            status = "";
        }
        return status;
    } // getFinalStatus()
    
    public int getResultCode() {
        return resultCode;
    } // getResultCode()
    
    public static void setProxy(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    } // setProxy()

    public static void setProxyCredentials(String username, String password) {
        proxyUsername = username;
        proxyPassword = password;
    } // setProxyCredentials()

    private boolean usingProxy() {
        return (proxyHost != null && proxyHost.length() > 0 && proxyPort != -1);
    } // usingProxy()
        
    private boolean proxyAuthenticating() {
        return (proxyUsername != null && proxyUsername.length() > 0 &&
            proxyPassword != null && proxyPassword.length() > 0);
    } // proxyAuthenticating()

    // assume 'status' holds any error message from whatever
    // ping mechanism was used
    private void setErrorStatus(String status) {
        this.status = status;
        
        log.write(this.status);
        // remove unnecessary stuff
        int index = this.status.indexOf(": ");
        if (index >= 0) {
            if ((this.status.substring(index + ": ".length()).length() > 0)) {
                this.status = this.status.substring(index + ": ".length());
            }
        }
    } // setErrorStatus

    private void init() {
        ok = false;

        log = new Log("ping");
    } // init
    
} // class PingHost
