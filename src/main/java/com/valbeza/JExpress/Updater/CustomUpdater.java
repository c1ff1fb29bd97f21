/*
 * Exposes the running updater's settings, resources, logging and lifecycle calls as static
 * methods, so custom update code can use them without holding an updater reference. Nearly every
 * method fetches the instance from Updater.getUpdater() on each call and forwards its arguments
 * and result unchanged. The three localized-string lookups go to Localize.strings() instead.
 * Nothing is cached, so each call acts on whatever instance getUpdater() returns at that moment.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.InputStream;
import java.util.List;

import javax.swing.JPanel;

public class CustomUpdater {
    
    static Log updateLog;
    static PropertyList properties;

    /**
     * The list is returned as a raw List exactly as the updater hands it over, so callers must
     * cast its elements themselves.
     */
    public static List getFilesToUpdateList() {
        return Updater.getUpdater().getFilesToUpdate();
    }
    
    public static List getFilesToRemoveList() {
        return Updater.getUpdater().getFilesToRemove();
    }
    
    public static List getNewJarFiles() {
        return Updater.getUpdater().getNewJarFiles();
    }
    
    public static JPanel getLogoPanel() {
        return Updater.getUpdater().getLogoPanel();
    }
    
    public static Color getBackgroundColor() {
        return Updater.getUpdater().getBackgroundColor();
    }
    
    public static Color getProgressBarColor() {
        return Updater.getUpdater().getProgressBarColor();
    }
    
    public static Color getTextColor() {
        return Updater.getUpdater().getTextColor();
    }
    
    public static boolean isOpaque() {
        return Updater.getUpdater().isOpaque();
    }
    
    public static boolean autoUpdater() {
        return Updater.getUpdater().autoUpdater();
    }
    
    public static boolean startProgram() {
        return Updater.getUpdater().startProgram();
    }
    
    /**
     * The flag goes straight to the updater, which alone decides what a true or false outcome
     * leads to.
     */
    public static void setUpdaterStatus(boolean isUpdateSucceeded) {
        Updater.getUpdater().setUpdaterStatus(isUpdateSucceeded);
    }
    
    public static String getTempDirectory() {
        return Updater.getUpdater().getTempDirectory();
    }
    
    /**
     * The boolean result is whatever the updater's method of the same name returns, passed back
     * unchanged.
     */
    public static boolean extractFile(String fileToExtractName) {
        return Updater.getUpdater().extractFile(fileToExtractName);
    }
    
    public static boolean getResourceAsFile(String filename) {
        return Updater.getUpdater().getResourceAsFile(filename);
    }
    
    public static boolean getResourceAsFile(String filename, String targetFilename) {
        return Updater.getUpdater().getResourceAsFile(filename, targetFilename);
    }
    
    public static InputStream getResourceAsStream(String filename) {
        return Updater.getUpdater().getResourceAsStream(filename);
    }
    
    public static void log(String msg) {
        Updater.getUpdater().log(msg);
    }
    
    public static void log(Exception ex) {
        Updater.getUpdater().log(ex);
    }
    
    public static void logError(String msg) {
        Updater.getUpdater().logError(msg);
    }
    
    public static void logError(Exception ex) {
        Updater.getUpdater().logError(ex);
    }
    
    public static void logError(Throwable th) {
        Updater.getUpdater().logError(th);
    }
    
    /**
     * Message and exception travel together in one call rather than as two separate log entries.
     */
    public static void logError(String message,Exception ex) {
        Updater.getUpdater().logError(message,ex);
    }
    
    public static PropertyList getPropertyList() {
        return Updater.getUpdater().getPropertyList();
    }
    
    public static String getLanguage() {
        return Updater.getUpdater().getLanguage();
    }

    /**
     * These three overloads differ only in how many arguments reach the string table's getString:
     * none, one string, or an array.
     */
    public static String getLocalizedString(String key) {
        return Localize.strings().getString(key);
    }
    
    public static String getLocalizedString(String key, String arg) {
        return Localize.strings().getString(key, arg);
    }
    
    public static String getLocalizedString(String key, String[] args) {
        return Localize.strings().getString(key, args);
    }
    
    public static String extendUrl(String url, String suffix) {
        return Updater.getUpdater().extendUrl(url, suffix);
    }
    
    public static void cleanUpManifestFiles() {
        Updater.getUpdater().cleanUpManifestFiles();
    }
    
    public static void removeUpdateDir() {
        Updater.getUpdater().removeUpdateDir();
    }
    
    public static void exitUpdater() {
        Updater.getUpdater().exitUpdater();
    }
    
    public static void abortUpdater() {
        Updater.getUpdater().abortUpdater();
    }
    
    /**
     * Protected, so only this package and subclasses can ask whether the updater's copy check
     * allows the "start" action.
     */
    protected static boolean okToRunUpdater() {
        return Updater.getUpdater().copyCheqUpdateActionOk("start");
    }
    
    /**
     * Runs the same "start" check as okToRunUpdater, but through the application-side check method
     * instead of the updater-side one.
     */
    protected static boolean okToRunApp() {
        return Updater.getUpdater().copyCheqAppActionOk("start");
    }
    
}
