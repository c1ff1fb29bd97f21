package com.valbeza.JExpress;

import com.valbeza.io.Log;
import com.valbeza.net.UrlEnDecoder;
import com.valbeza.net.WebFile;

/**
 * Sends the program's "start" or "stop" notice, on a thread of its own, to the update URL, with
 * the program's name and the action as query values.
 */
public class JExpressConvertAPI implements Runnable {

    private static final long MaxWait = 60000;

    private static final Log log = new Log("convert");

    private final String noticeUrl;
    private volatile boolean finished = false;
    private volatile boolean sentOk = false;

    public JExpressConvertAPI(String programName, String url, String action) {
        if (url == null || url.length() == 0) {
            this.noticeUrl = null;
        } else {
            this.noticeUrl = url + (url.indexOf('?') < 0 ? "?" : "&")
                    + "program=" + UrlEnDecoder.encode(programName)
                    + "&action=" + UrlEnDecoder.encode(action);
        }
        new Thread(this, "conversion notice").start();
    }

    public void run() {
        try {
            if (this.noticeUrl == null) {
                log.write("no update url for the notice");
            } else {
                WebFile webFile = new WebFile();
                webFile.setLogErrors(false);
                webFile.setMaxWait(MaxWait);
                this.sentOk = webFile.getPage(this.noticeUrl);
                log.write(this.noticeUrl + ": " + webFile.getStatus());
            }
        } finally {
            this.finished = true;
        }
    }

    /** True once the notice's request has ended. */
    public boolean finishedNotice() {
        return this.finished;
    }

    /** Whether the server took the notice. */
    public boolean noticeSentOk() {
        return this.sentOk;
    }

}
