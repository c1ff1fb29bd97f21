package com.valbeza.util;

/**
 * Looks up the texts of one language by key. A text may hold arguments as {0}, {1}...
 */
public class LocaleTranslator {

    private final PropertyList strings;
    private final String language;

    public LocaleTranslator(PropertyList strings, String language) {
        this.strings = strings;
        this.language = language;
    }

    /**
     * The text of the key, or the key itself when it is absent.
     */
    public String getString(String key) {
        return getString(key, new String[0], key);
    }

    /**
     * The text of the key with the argument as {0}. When the key is absent the given string is
     * returned, so callers use it both as an argument and as a default.
     */
    public String getString(String key, String arg) {
        return getString(key, new String[] { arg }, arg);
    }

    /**
     * The text of the key with the arguments as {0}, {1}..., or the key when it is absent.
     */
    public String getString(String key, String[] args) {
        return getString(key, args, key);
    }

    public String getLanguage() {
        return this.language;
    }

    private String getString(String key, String[] args, String absent) {
        String text = this.strings.getProperty(key);
        if (text == null) {
            text = absent;
        } else {
            for (int i = 0; i < args.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return text;
    }

}
