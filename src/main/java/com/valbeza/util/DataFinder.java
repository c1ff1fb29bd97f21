package com.valbeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds data files on disk.
 */
public class DataFinder {

    /**
     * The file of that name, resolved against the working directory, when it exists; else null.
     */
    public static InputStream getStream(String name) {
        InputStream stream = null;
        if (name != null) {
            File file = new File(name);
            if (file.isFile()) {
                try {
                    stream = new FileInputStream(file);
                } catch (IOException ignore) {
                }
            }
        }
        return stream;
    }

}
