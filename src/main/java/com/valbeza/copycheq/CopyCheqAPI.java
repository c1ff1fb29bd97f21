/*
 * Wraps a license server's REST API in a stateful client. Callers set account, product, license,
 * contact, id code and proxy fields, then call an action method, and each action method runs
 * queryServer for one action name. queryServer checks the Java version, sendAction posts the URL
 * from getBasicUrl through WebFile with the configured timeout and proxy, getBodyText takes the
 * JSON from the page body, and parseServerResults reads each entry's ok flag, date and message.
 * Results are kept in fields rather than thrown, and are read afterwards through the boolean
 * return and getters. Diagnostics go to ccapi.log, with the id code masked in logged URLs.
 */
package com.valbeza.copycheq;

import com.valbeza.io.Log;
import com.valbeza.net.WebFile;
import com.valbeza.runtime.OS;
import com.eaio.uuid.UUIDGen;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * CopyCheqAPI provides java methods for applications to use the CopyCheq
 * REST API.
 */
public class CopyCheqAPI {

    /**
     * Sent as the api_version parameter in every request URL and returned by getAPIVersion.
     */
    private static final String APIVersion = "1.1";
    /**
     * Action names are sent as the value of the actions parameter.
     */
    public static final String IsActiveAction = "is_active";
    public static final String StartAction = "start";
    public static final String StopAction = "stop";
    public static final String ExpirationAction = "get_expiration";

    private static final String Host = "https://vendor.example";
    private static final String APIUrl = "/copycheq/api/";

    /**
     * Query-parameter names that getBasicUrl and sendAction join with EqualsSign and NextKey to
     * build the request URL.
     */
    private static final String ActionsKey = "actions";
    private static final String APIVersionKey = "api_version";
    private static final String AccountNameKey = "account";
    private static final String ProductNameKey = "product_name";
    private static final String ProductVersionKey = "product_version";
    private static final String LicenseNameKey = "license_name";
    private static final String RightNameKey = "right_name";
    private static final String PrimaryContactKey = "primary_contact";
    private static final String IdCodeKey = "id_code";
    private static final String LoginNameKey = "login_name";
    private static final String MachineKey = "machine";
    private static final String OsKey = "os_name_and_version";
    private static final String ExtraKey = "extra";
    private static final String TimeKey = "time";

    private static final String ActionLabel = "action";
    /**
     * OkLabel, MessageLabel and DateLabel name the fields read from each entry of the server's
     * JSON reply.
     */
    private static final String OkLabel = "ok";
    private static final String MessageLabel = "message";
    private static final String DateLabel = "date";

    private static final String EqualsSign = "=";
    private static final String NextKey = "&";

    /**
     * Assigned as errorMessage whenever the HTTP request fails, whatever the actual status, and
     * exposed through getConnectionError so callers can recognise that case.
     */
    private static final String StandardizedWebError = "Error connecting to license server.";
    /**
     * Server message that parseServerResults replaces with a hint that the user ID must be an
     * email address.
     */
    private static final String InvalidForm = "Invalid form.";

    /**
     * Static, so every instance writes to the same ccapi.log.
     */
    private static final Log verifyLog = new Log("ccapi.log");

    private String accountName = null;
    private String productName = null;
    private String licenseName = null;
    private String rightName = null;
    private String productVersion = null;
    private String primaryContactEmail = null;
    private String idCode = null;
    private String loginName = null;
    private String machine = null;
    private String os = null;
    private JSONObject extraData = null;

    private String proxyType = null;
    private String proxyHost = null;
    private int proxyPort = -1;
    private String proxyUsername = "";
    private String proxyPassword = "";
    private boolean httpsProxy = false;
    private boolean socksProxy = false;

    private int maxMinutesToWait = 0;

    /**
     * Results of the last query; a new query does not clear them, except that getExpiration clears
     * expirationDateString first.
     */
    private String errorMessage = null;
    private String expirationDateString = null;
    private String webError = null;
    /**
     * Body text of the last successful HTTP reply, the JSON that parseServerResults reads.
     */
    private String rawServerResults = null;

    /**
     * True when the request succeeds, the body is non-empty and no entry of the reply has ok
     * false; an empty JSON object therefore counts as active.
     */
    public boolean isLicenseActive() {
        return queryServer(IsActiveAction);
    }

    public String getExpiration() {
        // Cleared first so a failed query returns null instead of a date from an earlier call; the
        // date is set only when a reply entry carries a date field.
        expirationDateString = null;
        queryServer(ExpirationAction);
        log("expiration date: " + expirationDateString);
        return expirationDateString;
    }

    public boolean startRunning() {
        return queryServer(StartAction);
    }

    public boolean stopRunning() {
        return queryServer(StopAction);
    }

    public String getLastErrorMessage() {
        return errorMessage;
    }

    public String getLastWebError() {
        return webError;
    }

    public String getAPIVersion() {
        return APIVersion;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public void setLicenseRight(String rightName) {
        this.rightName = rightName;
    }

    public void setProductVersion(String productVersion) {
        // Null or empty values are ignored, so an earlier non-empty version stays in place.
        if (productVersion != null && productVersion.length() > 0) {
            this.productVersion = productVersion;
        }
    }

    public void setExtraData(String key, String value) {
        // Created on first use; all extra pairs are sent together as one JSON text in the extra
        // parameter.
        if (extraData == null) {
            extraData = new JSONObject();
        }
        try {
            extraData.put(key, value);
        } catch (Exception e) {
            log(e);
        }
    }
    
    public void setPrimaryContact(String primaryContactEmail) {
        this.primaryContactEmail = primaryContactEmail;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setMaxMinutesToWait(int maxMinutesToWait) {
        this.maxMinutesToWait = maxMinutesToWait;
    }

    /**
     * Returns the standard message used when the license server
     * can't be reached.
     */
    public static String getConnectionError() {
        // VerifyLicensePanel compares stored error text against this to tell an unreachable server
        // from a rejected license.
        return StandardizedWebError;
    }

// ----------------------------------------------------------------------
// Private
// ----------------------------------------------------------------------

    private boolean queryServer(String action) {
        boolean ok = true;
       
        try {
            
           log("accountName: " + accountName);
           log("productName: " + productName);
           log("licenseName: " + licenseName);
           log("rightName: " + rightName);
           log("primaryContactEmail: " + primaryContactEmail);

           // Proxy details are logged only when a proxy host is set, the same condition setUpProxy
           // uses.
           if (proxyHost != null && proxyHost.length() > 0) {
               log("proxy host: " + proxyHost);
               log("proxy port: " + proxyPort);
               log("set proxy user name " + proxyUsername);
           }
           
           if (isJavaVersionOk()) {
    
                ok = sendAction(action);
                if (ok) {
                    // A successful HTTP status with no body text, for example a page without body
                    // tags, is treated as failure.
                    if (rawServerResults != null && rawServerResults.length() > 0) {
                        ok = parseServerResults(action);
                    } else {
                        ok = false;
                        if (webError != null && webError.equals("Request redirected")) {
                            // if redirected, there is no API interface to answer
                            errorMessage = webError;
                        }
                    }
                }
               
           } // end of try to verify
    
        } catch (Exception exception) {
            // Any exception from the steps above ends the query as failed, with a generic message
            // that names the action.
            ok = false;
            errorMessage = "Unexpected error while conneting to server about "+action;
            log(exception);
        }
        
        return ok;
    }

    private boolean sendAction(String action) {
        boolean ok = true;
        // The action is appended after the shared parameters, e.g. ...&actions=is_active.
        String actionUrl = getBasicUrl() + NextKey + ActionsKey + EqualsSign + action;
       
        // hideIdCode masks the id code before the URL reaches the log.
        log("url: " + hideIdCode(actionUrl));
        
        try {

            URL url = new URL(actionUrl);
            WebFile webFile = new WebFile();

            webFile.setLogErrors(false);

            // Set the time out
            setTimeOut(webFile);

            // Set the proxy as needed
            setUpProxy(webFile);

            log("getting " + hideIdCode(url.toString()));

            webFile.setHttpMethod("POST");
            log("set http method: POST");

            // Now go get the file
            webFile.getPage(url.toString());
            log("got page");

            // Log the http return code
            int result_code = webFile.getHttpReturnCode();
            log("result code: " + result_code);

            // Convert the http code to a simple true or false
            ok = webFile.isOk();
            log("web page ok: " + ok);

            if (ok) {

                // At this point, rawServerResults should now be JSON text
                rawServerResults = getBodyText(webFile.getHtmlPage());
                log("raw server results: " + rawServerResults);

            } else {

                // Pass along the error as needed.  Note: The status may
                // have leading information like:
                //   HTTP/1.1 500 Internal Server Error OR
                //   HTTP/1.1 504 Gateway Timeout: proxy.example
                webError = getWebError(webFile.getStatus());

                // We don't know what the actual error is, so playing it safe
               errorMessage = StandardizedWebError;

               log("error message: " + webError);
            }

        } catch (MalformedURLException exception) {
            
            ok = false;
            errorMessage = "Malformed url" + actionUrl;
            log(exception);
            
        } catch (Exception exception) {

            ok = false;
            errorMessage = "Unexpected error while connecting to server.";
            log(exception);
            
        } // end of web try-catch

        return ok;
    }

    /**
     * Returns the trimmed text between the first <body> tag and the last </body> tag, matched
     * without regard to case, or an empty string if either tag is missing or the page is null.
     * Example: "<HTML><BODY> {"start":{"ok":true}} </BODY></HTML>" yields {"start":{"ok":true}}.
     */
    private String getBodyText(String htmlPage) {
        String bodyText = "";
        String bodyLabel = "body";
        String startTag = "<"+bodyLabel+">";
        String endTag = "</"+bodyLabel+">";

        if (htmlPage == null) {

            log("no body text");

        } else {

            // look for body label, ignoring case
            int ix = htmlPage.toLowerCase().indexOf(startTag);
            if (ix >= 0) {

                String afterStartTag = htmlPage.substring(ix+startTag.length());
                // lastIndexOf keeps any inner </body> text that appears inside the content.
                ix = afterStartTag.toLowerCase().lastIndexOf(endTag);
                if (ix >= 0) {
                    bodyText = afterStartTag.substring(0, ix);
                    bodyText = bodyText.trim();
                }
            }
        }

        return bodyText;
    }

    /**
     * Expects a JSON object whose values are objects with a boolean ok field, an optional date and
     * an optional message. The loop stops at the first entry whose ok is false or that cannot be
     * read, so errorMessage describes that entry. Example:
     * {"is_active":{"ok":false,"message":"Invalid form."}} returns false with errorMessage set to
     * the email-address hint.
     */
    private boolean parseServerResults(String action) {
        boolean ok = true;

        try {
            JSONObject results = new JSONObject(rawServerResults);

            String key = null;
            for (Iterator<String> iterator = results.keys(); iterator.hasNext() && ok;) {
                key = iterator.next();
                log("parsing " + key + " results");
                
                try {
                
                    // A value that is not a JSON object, or that lacks ok, throws here and counts
                    // as a failure without setting a new message.
                    JSONObject result = (JSONObject)results.get(key);
                    ok = result.getBoolean(OkLabel);
                    if (ok) {

                        log(key + " " + OkLabel + ": " + ok);

                        if (result.has(DateLabel)) {

                            // Store the expiration date for later processing
                            expirationDateString = result.getString(DateLabel);
                            log(key + " expiration date: " + expirationDateString);
                        }

                    } else {

                        if (result.has(MessageLabel)) {
                            errorMessage = (String)result.get(MessageLabel);
                            log(key + " error message: " + errorMessage);
                        } else {
                            errorMessage = "Unknown error";
                            log(key + " " + errorMessage);
                        }
                    }
                    
                } catch (Exception exception) {

                    ok = false;
                    log(exception);
                }
            }

        } catch (Exception exception) {
            ok = false;
            log(exception);
        }

        // Ensures a failed parse leaves errorMessage non-empty, falling back to "Unknown error".
        if (!ok) {
            if (errorMessage != null && errorMessage.length() > 0) {
                if (errorMessage.equals(InvalidForm)) {
                    // Replace the server's message with a more understandable one
                    errorMessage = "The User ID must be an email address.";
                }
            } else {
                errorMessage = "Unknown error";
            }
        }

        return ok;
    }
    
    /**
     * Strips the text up to the first ": " unless nothing follows it. Example: "HTTP/1.1 407 Proxy
     * Error: auth required" becomes "auth required", while a status ending in ": " is returned
     * whole.
     */
    private String getWebError(String status) {
        String message = status;
        
        log("full status: " + message);
        
        // Remove everything up to and including the first colon and white space
        int ix = message.indexOf(": ");
        if (ix >= 0) {
            if (message.substring(ix+": ".length()).length() > 0) {
                message = message.substring(ix+": ".length());
            }
        }
        
        log("final error message: " + message);

        return message;
    }

    /**
     * Builds the URL from the fixed host and API path, the required parameters and the current
     * time in milliseconds, then appends machine, os_name_and_version, login_name and
     * product_version only when non-empty and extra only when present. Values are joined by plain
     * concatenation without URL encoding. The machine, os and loginName fields are refreshed on
     * every call.
     */
    private String getBasicUrl() {
        String s = "";
        try {

            String time = String.valueOf(new Date().getTime());

            // Start with all required fields and interm data
            String tmp = Host
                    + APIUrl
                    + "?"+  APIVersionKey   + EqualsSign + APIVersion
                    + NextKey + AccountNameKey  + EqualsSign + accountName
                    + NextKey + ProductNameKey  + EqualsSign + productName
                    + NextKey + LicenseNameKey  + EqualsSign + licenseName
                    + NextKey + RightNameKey    + EqualsSign + rightName
                    + NextKey + PrimaryContactKey + EqualsSign + primaryContactEmail
                    + NextKey + IdCodeKey       + EqualsSign   + idCode
                    + EqualsSign + NextKey + TimeKey + EqualsSign + time
                    ;

            // Add some optional fields with interm data
            s = tmp;
            machine = getMachineId();
            if (machine != null && machine.length() > 0) {
                s += NextKey;
                s += MachineKey;
                s += EqualsSign;
                s += machine;
            }

            // Add some optional fields with interm data
            tmp = s;
            // tmp and s take turns as the working string; each block first copies the latest one,
            // so parameters appended earlier carry forward.
            os = getOs();
            if (os != null && os.length() > 0) {
                tmp += NextKey;
                tmp += OsKey;
                tmp += EqualsSign;
                tmp += os;
            }

            s = tmp;
            loginName = getEndUserLoginName();
            if (loginName != null && loginName.length() > 0) {
                s += NextKey;
                s += LoginNameKey;
                s += EqualsSign;
                s += loginName;
            }

             tmp = s;
            if (productVersion != null && productVersion.length() > 0) {
                tmp += NextKey;
                tmp += ProductVersionKey;
                tmp += EqualsSign;
                tmp += productVersion;
            }

             s = tmp;
            if (extraData != null) {
                s += NextKey;
                s += ExtraKey;
                s += EqualsSign;
                s += extraData.toString();
            }

            log("basic url string: " + hideIdCode(s));

        } catch (Exception e) {
           log(e);
        }

        return s;
    }

    /**
     * Keeps the license id code out of the log.
     */
    private String hideIdCode(String url) {
        // Replaces only the exact id_code=<id> text; any other occurrence of the id code is left
        // as it is.
        if (idCode != null && idCode.length() > 0) {
            url = url.replace(IdCodeKey + EqualsSign + idCode, IdCodeKey + EqualsSign + "****");
        }
        return url;
    }

    private void setTimeOut(WebFile webFile) {
        if (maxMinutesToWait > 0) {
            // Minutes become milliseconds in long arithmetic; 2 minutes gives 2 * 1000 * 60 =
            // 120000. With zero or a negative value no wait limit is set on the WebFile.
            long waitMS = ((long)maxMinutesToWait) * (long)1000 * (long)60;
            webFile.setMaxWait(waitMS);
            log("Max mins to wait for file to download: " + maxMinutesToWait);
        } else {
            log("Max mins to wait not set");
        }
    }

    private void setUpProxy(WebFile webFile) {
        if (proxyHost != null && proxyHost.length() > 0) {
            // Any proxyType other than socks, ignoring case and including null, configures an HTTP
            // proxy.
            if ("socks".equalsIgnoreCase(proxyType)) {
                socksProxy = true;
                webFile.setSocksProxy();
                log("socks proxy: " + socksProxy);
            } else {
                socksProxy = false;
                webFile.setHttpProxy(httpsProxy);
                log("https proxy: " + httpsProxy);
            }

            webFile.setProxyHost(proxyHost);
            log("proxy host: " + proxyHost);

            // A port of -1 is replaced by a default for the proxy kind and written back to the
            // field, so later queries reuse it: 1080 for a SOCKS proxy, otherwise 80 unless
            // httpsProxy is set.
            if (proxyPort == -1) {
                if (httpsProxy) {
                    proxyPort = 443; // https default
                } else if (socksProxy) {
                    proxyPort = 1080; // socks default
                } else {
                    proxyPort = 80; // http default
                }
            }
            webFile.setProxyPort(proxyPort);
            log("proxy port: " + proxyPort);

            // Proxy credentials are passed to WebFile only when non-empty.
            if (proxyUsername != null && proxyUsername.length() > 0) {
                webFile.setProxyUsername(proxyUsername);
                log("set proxy user name: " + proxyUsername);
            }
            if (proxyPassword != null && proxyPassword.length() > 0) {
                webFile.setProxyPassword(proxyPassword);
                log("set proxy password");
            }
        }
    }

    /**
     * Uses the MAC address to identify this machine.
     */
    private String getMachineId() {
        String ethernetAddress = null;

        try {
            // Any failure is logged and leaves null, which getBasicUrl treats as no machine
            // parameter.
            ethernetAddress = UUIDGen.getMACAddress();
            log("got machine");
        } catch (Exception exception) {
            log(exception);
        }

        return ethernetAddress;
    }

    private String getOs() {
        String os_info = null;

        try {
            os_info = OS.getOsName();
            // The version is appended only when the name is non-empty; a null name throws here, is
            // logged, and null is returned, which drops the parameter.
            if (os_info.length() > 0) {
                os_info += " ";
                os_info += OS.getVersion();
            }
            log("got os: " + os_info);
        } catch (Exception exception) {
            log(exception);
        }

        return os_info;
    }

    private String getEndUserLoginName() {
        String endUserLoginName = null;
        try {
            // The login name is sent as login_name when non-empty.
            endUserLoginName = System.getProperty("user.name");
            log("got end user");
        } catch (Exception exception) {
            log(exception);
        }
        return endUserLoginName;
    }

    private boolean isJavaVersionOk() {
        boolean ok = true;
        String javaVersion = System.getProperty("java.version", "");
        // Only the first three characters are compared, as text, with "1.5". Example: "1.8.0_292"
        // becomes "1.8", which sorts after "1.5"; "17.0.2" becomes "17.", also later because '7'
        // sorts after '.'.
        if (javaVersion.length() > "1.5".length())
            javaVersion = javaVersion.substring(0, "1.5".length());
        ok = ((javaVersion.compareTo("1.5") >= 0));
        log("java version ok: " + ok);
        return ok;
    }


    private static void log(String message) {
       if (verifyLog != null) {
            verifyLog.write(message);
       }
    }

    private static void log(Exception exception) {
       if (verifyLog != null) {
            verifyLog.write(exception);
       }
    }

}
