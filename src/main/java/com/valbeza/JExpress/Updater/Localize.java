/*
 * Loads the updater's texts once, from a class-path resource beside this class, and shares one
 * English translator built from them.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.util.LocaleTranslator;
import com.valbeza.util.PropertyList;

import java.io.InputStream;

/**
 * The updater's texts, from Localize.properties beside this class.
 */
public class Localize {

    private static final String StringsFilename = "Localize.properties";
    private static final String Language = "en";

    private static LocaleTranslator strings = null;

    /**
     * Synchronized, so concurrent first calls build only one translator.
     */
    public static synchronized LocaleTranslator strings() {
        if (strings == null) {
            PropertyList list = new PropertyList();
            try {
                InputStream in = Localize.class.getResourceAsStream(StringsFilename);
                list.load(in);
                in.close();
            } catch (Exception ex) {
                // A failed load is only logged. The translator is still built from whatever the
                // list holds and is cached, so later calls never retry the load.
                Updater.logError("Unable to load " + StringsFilename, ex);
            }
            strings = new LocaleTranslator(list, Language);
        }
        return strings;
    }

}
