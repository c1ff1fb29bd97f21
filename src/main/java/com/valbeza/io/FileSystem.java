package com.valbeza.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations the updater needs beyond java.io.File.
 */
public class FileSystem {

    private static final int BufferSize = 50000;

    /**
     * Creates the file with no content, and its folder when that is missing.
     */
    public static boolean createEmptyFile(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return file.createNewFile();
    }

    /**
     * Deletes the directory with everything in it. Returns whether it is gone.
     */
    public static boolean removeDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    removeDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * Copies a file byte for byte. When to is a directory, the copy keeps from's name in it.
     */
    public static void copyFile(File from, File to) throws IOException {
        if (to.isDirectory()) {
            to = new File(to, from.getName());
        }
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[BufferSize];
                int len = in.read(buffer);
                while (len > 0) {
                    out.write(buffer, 0, len);
                    len = in.read(buffer);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

}
