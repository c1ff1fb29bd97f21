package com.valbeza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties, in the java.util.Properties file format, with typed getters and setters.
 */
public class PropertyList extends Properties {

    /**
     * True only for "true", ignoring case and blanks around it. An absent name gives the default.
     */
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * 0 when the name is absent or its value is not a number.
     */
    public int getIntProperty(String name) {
        return getIntProperty(name, 0);
    }

    public int getIntProperty(String name, int defaultValue) {
        int number = defaultValue;
        String value = getProperty(name);
        if (value != null) {
            try {
                number = Integer.parseInt(value.trim());
            } catch (NumberFormatException ignore) {
            }
        }
        return number;
    }

    public void setBooleanProperty(String name, boolean value) {
        setProperty(name, String.valueOf(value));
    }

    public void setIntProperty(String name, int value) {
        setProperty(name, String.valueOf(value));
    }

    public void load(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            load(in);
        } finally {
            in.close();
        }
    }

}
