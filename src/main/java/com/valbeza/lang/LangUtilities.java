package com.valbeza.lang;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Class-path lookups.
 */
public class LangUtilities {

    private static Exception lastException = null;

    /**
     * The resource of that name on the class path, or null when it is absent; then
     * getLastException() says why.
     */
    public static InputStream getResourceAsStream(String name) {
        InputStream stream = null;
        try {
            String path = name.startsWith("/") ? name.substring(1) : name;
            stream = LangUtilities.class.getClassLoader().getResourceAsStream(path);
            if (stream == null) {
                lastException = new FileNotFoundException("Resource not found: " + name);
            }
        } catch (Exception ex) {
            lastException = ex;
        }
        return stream;
    }

    /**
     * Why the last lookup failed.
     */
    public static Exception getLastException() {
        return lastException;
    }

}
