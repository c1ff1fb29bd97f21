package com.valbeza.runtime;

/**
 * Which operating system this is.
 */
public class OS {

    public static String getOsName() {
        return System.getProperty("os.name", "");
    }

    public static String getVersion() {
        return System.getProperty("os.version", "");
    }

    public static boolean isWindows() {
        return getOsName().toLowerCase().startsWith("windows");
    }

    public static boolean isMacOsX() {
        String name = getOsName().toLowerCase();
        return name.startsWith("mac os x") || name.startsWith("macos");
    }

    /**
     * Linux, Solaris, macOS and the other systems that are not Windows.
     */
    public static boolean isUnix() {
        return !isWindows() && getOsName().length() > 0;
    }

}
