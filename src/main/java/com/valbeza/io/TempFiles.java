package com.valbeza.io;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Temporary files: a folder of their own under the system temp directory, and a list of files
 * to delete later.
 */
public class TempFiles {

    private static final String DirectoryName = "jexpress";

    private static final List registered = new Vector();

    /**
     * The folder for temporary files, created when it is missing.
     */
    public static File getDefaultDirectory() {
        File dir = new File(System.getProperty("java.io.tmpdir"), DirectoryName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The file of that name in the default directory.
     */
    public static File getFile(String name) {
        return new File(getDefaultDirectory(), name);
    }

    /**
     * Registers a file for the next delete().
     */
    public static void add(String path) {
        registered.add(path);
    }

    /**
     * Deletes the registered files and forgets them.
     */
    public static void delete() {
        synchronized (registered) {
            for (int i = 0; i < registered.size(); i++) {
                new File((String) registered.get(i)).delete();
            }
            registered.clear();
        }
    }

}
