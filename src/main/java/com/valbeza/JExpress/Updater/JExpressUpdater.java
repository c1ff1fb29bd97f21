/*
 * Entry point of the updater: loads the update control properties from the user's JExpress folder,
 * then hands them and the program's arguments to an Updater, which saves a new updater and
 * configures its window. If the load fails, a separate path ends in a fatal error.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.util.PropertyList;

import java.io.File;

/**
 * The updater's start. Run it from the installed program's folder; its arguments are the
 * program's arguments.
 */
public class JExpressUpdater implements UpdatePropertyNames, JExpressConstants {

    public static void main(String[] argv) {
        File controlFile = new File(UserJExpressDirectory, UpdateControlPropertiesFilename);
        PropertyList properties = new PropertyList();
        Updater updater = new Updater();
        try {
            properties.load(controlFile);
        } catch (Exception ex) {
            Updater.logError(ex);
            // On this path setUp still runs before fatalError, with FullUpdateOk forced to false
            // in the properties it gets.
            properties.setBooleanProperty(FullUpdateOk, false);
            updater.setUp(properties, argv);
            updater.fatalError("Unable to read " + controlFile.getAbsolutePath());
            return;
        }
        updater.setUp(properties, argv);
        updater.saveNewUpdater();
        updater.configFrame();
    }

}
