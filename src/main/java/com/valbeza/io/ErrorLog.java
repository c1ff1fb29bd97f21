package com.valbeza.io;

/**
 * The one log, errors.log, that every class writes its errors to.
 */
public class ErrorLog extends Log {

    private static ErrorLog errorLog = null;

    private ErrorLog() {
        super("errors.log");
    }

    public static synchronized ErrorLog getLog() {
        if (errorLog == null) {
            errorLog = new ErrorLog();
        }
        return errorLog;
    }

}
