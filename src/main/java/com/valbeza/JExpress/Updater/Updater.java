/*
 * Runs one auto-update session from start to exit, using a single static PropertyList as the state
 * shared by every method and inner class. setUp must run first: it stores the properties, the
 * arguments and this instance before any static accessor or log call is used. After the update,
 * saveNewUpdater stages a downloaded updater jar under a temporary name. updateUpdater later
 * copies that jar over the updater jar on a worker thread, guarded by a semaphore file.
 * closeUpdater or exitUpdater starts ExitThread, which may notify the license server, launch the
 * Java or native program, and leave timers to hide the window and end the process. The process
 * exit code comes from the fullUpdateOk property.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.JExpressConvertAPI;
import com.valbeza.copycheq.CopyCheqAPI;
import com.valbeza.io.ErrorLog;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.ThreadManager;
import com.valbeza.runtime.UnixCommands;
import com.valbeza.ui.NoteDialog;
import com.valbeza.ui.UserNotices;
import com.valbeza.util.DataFinder;
import com.valbeza.util.PropertyList;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The jexpress auto updater.
 */
public class Updater implements UpdatePropertyNames, InstallPropertyNames, JExpressConstants {

    /**
     * Name of a leftover manifest file; deleteNewManifest looks for it in the manifest directory
     * under programDir/JExpress.
     */
    protected static final String NewManifestName = "new.mf";

    /**
     * If this file exists in programDir/JExpress, an updater-jar replacement started and never
     * finished. saveNewUpdater then reports failure, and updateUpdater will not start another
     * replacement.
     */
    protected static final String UpdatingUpdaterSemaphore = "updating.updater";

    /**
     * In updateDir/JExpress, a file with this name is the updater that arrived with the update. In
     * programDir/JExpress, it is the jar that UpdateUpdater overwrites.
     */
    protected static final String UpdaterJarFilename = "JExpressUpdater.jar";

    /**
     * Staging name for the arriving updater jar, so that it sits beside the active jar until
     * UpdateUpdater copies it into place.
     */
    private static final String NewUpdaterJarFilename = "NewJExpressUpdater.jar";

    private static final boolean debugging = false;

    /**
     * Multiplied by OneSecond, this gives the 5000 ms delay of the single-shot exit timer.
     */
    private static final double SecsToExit = 5.00;

    /**
     * Gives a 2000 ms delay before the updater window is hidden after a launch.
     */
    private static final double SecsToHide = 2.00;

    /**
     * Gives 1000 ms, used as both the first delay and the period of ProgramTimer's checks.
     */
    private static final double SecsToCheckProgram = 1.00;

    private static final int OneSecond = 1000;

    /**
     * Shared by all static accessors and set only in setUp. Calling any getProperty-style method
     * before setUp dereferences null.
     */
    private static PropertyList properties = null;

    /**
     * Holds the instance registered by setUp; getUpdater returns it.
     */
    private static Updater updater = null;

    /**
     * Created on the first log call by startLog, and written to updater.log from then on.
     */
    private static Log updateLog;

    private String programDir;

    /**
     * Filled lazily from the updateDir property by saveNewUpdater and removeUpdateDir. It stays
     * null if that property is missing.
     */
    private String updateDir;

    /**
     * Passed to JExpressConvertAPI as the address for start and stop notices when conversions are
     * tracked.
     */
    private String updateUrl;

    private String hostName;

    private String filename;

    /**
     * Arguments that are appended to the launched program's command line. The run methods loop
     * over this array, so setUp must have stored it.
     */
    private String[] programArgs;

    private boolean webUpdate = true;

    /**
     * True from updateUpdater until the UpdateUpdater thread finishes. It stops a second
     * replacement from starting, and exit polls it before ending the process.
     */
    private boolean updatingUpdater = false;

    /**
     * Set when a launch begins and cleared on every failure path. exit frees GUI resources only
     * while this is false.
     */
    private boolean runningProgram = false;

    /**
     * In silent mode, problems are printed or logged instead of shown in dialogs, and cancelUpdate
     * stops without asking.
     */
    private boolean silentUpdate = false;

    private UpdaterGUI gui = null;

    private String updateControlPropertiesName = null;

    private JPanel updaterPanel;

    private JPanel logoPanel;

    /**
     * Created on first request by getFilesToUpdate, and shared by every caller from then on.
     */
    private List filesToUpdate = null;

    private List filesToRemove = null;

    private List newJarFiles = null;

    /**
     * A non-null exitTimer or programTimer means an exit is already scheduled. abortUpdater and
     * ExitThread then leave the call to exit to that timer.
     */
    private Timer exitTimer = null;

    private Timer hideTimer = null;

    /**
     * Polls javaProgramThread every second and, once that thread ends, schedules the exit.
     */
    private Timer programTimer = null;

    /**
     * Only set on the launch path used when conversions are tracked or a license session is
     * active. ProgramTimer watches whether it is still alive.
     */
    private Thread javaProgramThread = null;

    /**
     * Built lazily as programDir/JExpress/updating.updater, by whichever of saveNewUpdater and
     * updateUpdater runs first.
     */
    private File semaphoreFile = null;

    /**
     * Cached base name of the install image, filled by the first successful call to
     * getImageFilename().
     */
    private String updateImageFilename = null;

    /**
     * Only creates the GUI object. setUp must follow to wire the GUI to this instance and load the
     * properties.
     */
    public Updater() {
        this.gui = new UpdaterGUI();
    }

    /**
     * Load up the config properties.
     */
    protected boolean setUp(PropertyList props, String[] argv) {
        boolean ok = true;

        try {
            // Stored in the static field so that the static helpers and the inner classes all read
            // the same list. A later setUp call replaces it for everyone.
            Updater.properties = props;
            this.programArgs = argv;

            // Read first so the catch block knows whether a failure may show a dialog.
            this.silentUpdate = properties.getBooleanProperty("silentUpdater", false);
            this.programDir = properties.getProperty("programDir", System.getProperty("user.dir"));
            this.updateUrl = properties.getProperty("updateUrl");

            // Registered before gui.setUp, which receives this instance through the static field.
            Updater.updater = this;
            gui.setUp(updater);

            log("Configured the updater");

        } catch (Throwable ex) {
            ok = false;
            // A missing class prints to standard output in silent mode and shows a dialog
            // otherwise. Any other failure shows a dialog only when not silent, and is otherwise
            // only logged.
            if (ex instanceof NoClassDefFoundError) {
                String msg = "Missing class. See errors.log for more details";
                if (this.silentUpdate) {
                    System.out.println(msg);
                } else {
                    UserNotices notices = new UserNotices();
                    notices.awtNoteError(msg);
                }
                logError(ex);
            } else {
                String msg = "Unable to start updater. See errors.log for more details";
                if (this.silentUpdate == false) {
                    UserNotices notices = new UserNotices();
                    notices.awtNoteError(msg);
                }
                logError(ex);
            }
        }

        return ok;
    }

    protected void configFrame() {
        // showFrame defaults to true when the property is absent; the value is passed straight to
        // the GUI.
        boolean showFrame = getBooleanProperty("showFrame", true);
        gui.configFrame(showFrame);
        log("updater gui thread launched");
    }

    /**
     * Remove any tmp manifests that may still be hanging around.
     */
    protected void cleanUpManifestFiles() {
        File mfFile;
        // Cleanup happens only when newManifestFilename is set and not empty. In that case, both
        // the named file and the fixed new.mf are removed.
        String mfFilename = getProperty("newManifestFilename", "");
        if (mfFilename != null && mfFilename.length() > 0) {
            mfFile = new File(mfFilename);
            if (mfFile.exists()) {
                mfFile.delete();
            }
            deleteNewManifest();
        }
    }

    /**
     * Delete the latest version of the jar manifest file, which might
     * be hanging around from a previous application run.
     */
    protected void deleteNewManifest() {
        File mfDir;
        File newMfFile;
        // Resolves programDir/JExpress/<manifest directory from JarManifest>/new.mf and deletes it
        // if present.
        File dir = new File(this.programDir, "JExpress");
        mfDir = new File(dir, JarManifest.getManifestDirname());
        newMfFile = new File(mfDir, NewManifestName);
        if (newMfFile.exists()) {
            newMfFile.delete();
        }
    }

    /**
     * Check if a new auto updater jar was sent.
     * Status gets sent along like normal property values.
     */
    protected boolean saveNewUpdater() {
        boolean ok = true;
        File updaterJarFile;
        File newUpdaterJarFile;
        File dir;

        // Built lazily here, or in updateUpdater, from programDir, so both methods check the same
        // file.
        if (this.semaphoreFile == null) {
            dir = new File(this.programDir, "JExpress");
            this.semaphoreFile = new File(dir, UpdatingUpdaterSemaphore);
        }

        // A leftover semaphore marks the update as failed. lastError is filled with the localized
        // UnknownError text only if empty, so an earlier, more specific message is kept.
        if (this.semaphoreFile.exists()) {
            ok = false;
            getPropertyList().setBooleanProperty("filesUpdatedOk", ok);
            String lastError = getPropertyList().getProperty("lastError", "");
            if (lastError == null || lastError.length() <= 0) {
                getPropertyList().setProperty("lastError", CustomUpdater.getLocalizedString("UnknownError"));
            }
            logError("Unable to copy new updater jar because last update stopped unexpected. Remove " + this.semaphoreFile.getPath());
        } else {
            // Cached from the updateDir property on first use.
            if (this.updateDir == null) {
                this.updateDir = getProperty("updateDir", null);
            }
            dir = new File(this.updateDir, "JExpress");
            updaterJarFile = new File(dir, UpdaterJarFilename);
            newUpdaterJarFile = new File(dir, NewUpdaterJarFilename);

            log("update dir: " + this.updateDir);
            log("updated updater jar filename: " + updaterJarFile.getPath());
            log("new updater jar filename: " + newUpdaterJarFile.getPath());

            // When this jar exists in the update directory, a new updater came with this update.
            if (updaterJarFile.exists()) {
                log("new updater found");
                try {
                    /**
                     * Rename to a temp name.
                     * This prevents the updater running the new updater as the updater jar.
                     * The actual rename to the real name occurs when the program exits.
                     */
                    if (newUpdaterJarFile.exists()) {
                        newUpdaterJarFile.delete();
                    }
                    // The result of renameTo is not checked here. The two exists() logs that
                    // follow record which names are on disk afterwards.
                    updaterJarFile.renameTo(newUpdaterJarFile);
                    if (newUpdaterJarFile.exists()) {
                        log(newUpdaterJarFile.getPath() + " exists");
                    }
                    if (updaterJarFile.exists()) {
                        log(updaterJarFile.getPath() + " exists");
                    }
                    // This flag is read later by needToUpdateUpdater to decide whether
                    // updateUpdater must run.
                    getPropertyList().setBooleanProperty("newUpdater", true);
                    log("new updater updated");
                } catch (Exception ex) {
                    ok = false;
                    getPropertyList().setBooleanProperty("filesUpdatedOk", ok);
                    getPropertyList().setBooleanProperty("newUpdater", false);
                    String lastError = getPropertyList().getProperty("lastError", "");
                    if (lastError == null || lastError.length() <= 0) {
                        getPropertyList().setProperty("lastError", CustomUpdater.getLocalizedString("DiskFull"));
                    }
                    logError(ex);
                    newUpdaterJarFile.delete();
                }
            } else {
                // No new updater came: any stale staged jar from an earlier run is removed, and
                // the flag is cleared.
                newUpdaterJarFile.delete();
                log("updater is not new");
                getPropertyList().setBooleanProperty("newUpdater", false);
            }
        }

        return ok;
    }

    /**
     * Replace the current auto updater jar with the new one.
     */
    protected void updateUpdater() {
        File dir;
        // Repeat calls while a replacement is running do nothing.
        if (this.updatingUpdater == false) {
            try {
                if (this.semaphoreFile == null) {
                    dir = new File(this.programDir, "JExpress");
                    this.semaphoreFile = new File(dir, UpdatingUpdaterSemaphore);
                }
                // The semaphore is created before the worker starts, so an interrupted replacement
                // leaves it behind and blocks later attempts. It is also registered with
                // TempFiles, so TempFiles.delete() can remove it.
                if (this.semaphoreFile.exists() == false) {
                    /**
                     * Indicate that we are updating the auto updater.
                     * If something bad happens then we don't want to keep trying to update.
                     */
                    FileSystem.createEmptyFile(this.semaphoreFile);
                    TempFiles.add(this.semaphoreFile.getPath());

                    // Set here as well as in the thread, so that exit sees the flag even if the
                    // worker has not been scheduled yet.
                    this.updatingUpdater = true;
                    new UpdateUpdater().start();
                } // else, trying to update the updater, but updated already started!
            } catch (Exception ex) {
                logError(ex);
            }
        }
    }

    /**
     * Vector gives synchronized access. The list is created once and returned on every call, so
     * callers all share and change the same instance.
     */
    protected List getFilesToUpdate() {
        if (this.filesToUpdate == null) {
            this.filesToUpdate = new Vector();
        }
        return this.filesToUpdate;
    }

    protected List getFilesToRemove() {
        if (this.filesToRemove == null) {
            this.filesToRemove = new Vector();
        }
        return this.filesToRemove;
    }

    protected List getNewJarFiles() {
        if (this.newJarFiles == null) {
            this.newJarFiles = new Vector();
        }
        return this.newJarFiles;
    }

    protected static String getProperty(String name) {
        return getProperty(name, "");
    }

    /**
     * Static delegate to the shared list; setUp must already have run.
     */
    protected static String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    protected static boolean getBooleanProperty(String name, boolean defaultValue) {
        return properties.getBooleanProperty(name, defaultValue);
    }

    protected static int getIntProperty(String name) {
        return properties.getIntProperty(name);
    }

    protected static void setBooleanProperty(String name, boolean value) {
        properties.setBooleanProperty(name, value);
    }

    protected static Updater getUpdater() {
        return Updater.updater;
    }

    /**
     * Returns the parent folder of TempFiles' default directory, or an empty string when TempFiles
     * has none.
     */
    protected String getTempDirectory() {
        File tmp;
        String tmpDir = "";
        tmp = TempFiles.getDefaultDirectory();
        if (tmp != null) {
            tmpDir = tmp.getParent();
        }
        return tmpDir;
    }

    protected boolean extractFile(String resourceFile) {
        // An existing temp copy is reused as it is. The resource is written out only when that
        // file is missing, so an older extracted copy is never refreshed.
        File tmpFile = TempFiles.getFile(resourceFile);
        boolean ok = tmpFile.exists();
        if (ok == false) {
            ok = getResourceAsFile(resourceFile, tmpFile.getPath());
        }
        return ok;
    }

    protected boolean getResourceAsFile(String filename) {
        return getResourceAsFile(filename, null);
    }

    protected boolean getResourceAsFile(String resourceName, String filename) {
        boolean ok = false;
        InputStream inStream;

        // With no target name, the resource is written to a path equal to its resource name.
        if (filename == null) {
            filename = resourceName;
        }
        inStream = getResourceAsStream(resourceName);
        if (inStream != null) {
            ok = getFile(filename, inStream);
        }
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException ex) {
                logError(ex);
            }
        }
        return ok;
    }

    protected static InputStream getResourceAsStream(String filename) {
        // Looks in DataFinder first and then on the class path. When both miss, the last exception
        // recorded by LangUtilities goes to the update log and null is returned.
        InputStream inputStream = DataFinder.getStream(filename);
        if (inputStream == null) {
            inputStream = LangUtilities.getResourceAsStream(filename);
        }
        if (inputStream == null) {
            log(LangUtilities.getLastException());
        }
        return inputStream;
    }

    /**
     * Text-mode copy: the resource passes through LineEndingInputFilter and is written to a file
     * path equal to its resource name. A missing resource gives false.
     */
    protected boolean getFile(String filename) {
        boolean ok = false;
        InputStream inStream;
        try {
            inStream = getFileStream(filename);
            if (inStream != null) {
                ok = getFile(filename, inStream);
                inStream.close();
            }
        } catch (Exception ex) {
            logError(ex);
            ok = false;
        }
        return ok;
    }

    protected boolean getFile(String filename, InputStream inStream) {
        boolean ok = false;
        if (inStream != null) {
            FileOutputStream out = null;
            try {
                // Copies in 50000-byte chunks until read returns 0 or -1, yielding the thread
                // every 10 chunks, which is about 500 KB. For example, a 1.2 MB file takes 25
                // reads and yields twice.
                byte[] buffer = new byte[50000];
                out = new FileOutputStream(filename);

                int breakpoint = 10;
                int counter = 0;
                int len = inStream.read(buffer);
                while (len > 0) {
                    out.write(buffer, 0, len);
                    len = inStream.read(buffer);
                    /* processing too much without yielding locks up updater */
                    counter++;
                    if ((counter % breakpoint) == 0) {
                        Thread.yield();
                    }
                }
                // Both streams are closed only on success. On an exception only the output is
                // closed, any partial file stays, and the method returns false.
                out.close();
                inStream.close();
                ok = true;
            } catch (Exception ex) {
                logError(ex);
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException closeEx) {
                }
            }
            if (ok == false) {
                log("Unable to load " + filename);
            }
        } else {
            // A null stream is a precondition failure and throws, rather than returning false like
            // the other failures.
            throw new NullPointerException();
        }
        return ok;
    }

    /**
     * The filename goes to the filter along with the stream. A missing resource or a failure while
     * wrapping gives null rather than an exception.
     */
    protected InputStream getFileStream(String filename) throws Exception {
        InputStream inputStream = null;

        try {
            InputStream inStream = getResourceAsStream(filename);
            if (inStream != null) {
                inputStream = new LineEndingInputFilter(filename, inStream);
            }
        } catch (Exception ex) {
            logError(ex);
        }
        return inputStream;
    }

    protected void setUpdaterStatus(boolean ok) {
        // This property later decides the exit code in exit: true gives 0 and false gives -1.
        setBooleanProperty("fullUpdateOk", ok);
        log("fullUpdateOk " + ok);
    }

    protected boolean autoUpdater() {
        // There is something to launch after the update when programClass is non-empty or
        // startNonJavaApp is true.
        boolean autoUpdater = false;
        String programClass = getProperty("programClass", "");
        boolean startNonJavaApp = getBooleanProperty("startNonJavaApp", false);

        if (programClass != null && programClass.length() > 0) {
            autoUpdater = true;
        } else if (startNonJavaApp) {
            autoUpdater = true;
        }
        log("auto updater: " + autoUpdater);
        return autoUpdater;
    }

    protected String getLanguage() {
        return Localize.strings().getLanguage();
    }

    protected PropertyList getPropertyList() {
        return properties;
    }

    public void fatalError(final String errorMessage) {
        // The dialog is built and shown on the Swing event thread. exitUpdater is called only
        // after setVisible returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                List noteText = new Vector();
                noteText.add(errorMessage);

                NoteDialog note = new NoteDialog();
                note.setNote(noteText);
                note.setIconName("error-valbeza.png");
                note.setOkLabel("OK");
                note.createPanel();
                note.setColors(getTextColor(), getBackgroundColor());
                note.setVisible(true);

                exitUpdater();
            }
        });
    }

    /*
     * Remove the temporary update directory, which is created to store the downloaded jar files.
     */
    protected void removeUpdateDir() {
        // Does nothing when the updateDir property is missing. Otherwise the whole directory tree
        // is removed through FileSystem.removeDirectory.
        if (this.updateDir == null) {
            this.updateDir = getProperty("updateDir", null);
        }
        if (this.updateDir != null) {
            log("deleting temporary directory " + this.updateDir);
            FileSystem.removeDirectory(new File(this.updateDir));
            log("temporary directory deleted");
        }
    }

    /**
     * Make the full URL to reach the installer type.
     */
    protected String extendUrl(String base, String type) {
        String url = base;

        if (url.startsWith("http://") == false && url.startsWith("https://") == false) {
            url = "http://" + url;
        }
        if (url.endsWith("/") == false) {
            url = url + "/";
        }
        url += type;
        // Each space, one at a time, is replaced with %20, so a type of "my app" ends as
        // "my%20app". No other characters are encoded.
        int space = url.indexOf(' ');
        while (space != -1) {
            String part1 = url.substring(0, space);
            String part2 = url.substring(space + 1);
            url = part1 + "%20" + part2;
            space = url.indexOf(' ');
        }

        return url;
    }

    protected static void startLog() {
        // The log file is opened on first use, so logging works even before setUp.
        if (updateLog == null) {
            updateLog = new Log("updater.log");
        }
    }

    protected static void log(String msg) {
        startLog();
        updateLog.write(msg);
    }

    protected static void log(Exception ex) {
        startLog();
        updateLog.write(ex);
    }

    protected static void log(String msg, Exception ex) {
        log(msg);
        log(ex);
    }

    /**
     * Error overloads write to both the update log and the shared ErrorLog, while plain log writes
     * only to the update log.
     */
    protected static void logError(String errMsg) {
        log(errMsg);
        ErrorLog error = ErrorLog.getLog();
        error.write(errMsg);
    }

    protected static void logError(Exception ex) {
        startLog();
        updateLog.write(ex);
        ErrorLog error = ErrorLog.getLog();
        error.write(ex);
    }

    protected static void logError(Throwable ex) {
        startLog();
        updateLog.write(ex);
        ErrorLog error = ErrorLog.getLog();
        error.write(ex);
    }

    protected static void logError(String errMsg, Throwable ex) {
        startLog();
        updateLog.write(errMsg);
        updateLog.write(ex);
        ErrorLog error = ErrorLog.getLog();
        error.write(errMsg);
        error.write(ex);
    }

    protected boolean getFullUpdateOk() {
        // If the property is absent the run counts as successful, so exit returns code 0.
        boolean fullUpdateOk = getBooleanProperty("fullUpdateOk", true);
        log("fullUpdateOk: " + fullUpdateOk);
        return fullUpdateOk;
    }

    protected boolean updateDone() {
        // Set true by UpdateUpdater. closeUpdater asks the user before exiting while this is
        // false.
        boolean finishedUpdate = getBooleanProperty("finishedUpdate", false);
        log("finishedUpdate: " + finishedUpdate);
        return finishedUpdate;
    }

    protected boolean needToUpdateUpdater() {
        boolean newUpdater = getBooleanProperty("newUpdater", false);
        log("needToUpdateUpdater: " + newUpdater);
        return newUpdater;
    }

    protected JPanel getLogoPanel() {
        return gui.getLogoPanel();
    }

    protected JPanel getUpdaterPanel() {
        return gui.getUpdaterPanel();
    }

    protected String getImageFilename() {
        // Caches the first non-null result. If the property is empty the cache stays null, and the
        // lookup runs again on each call.
        if (updateImageFilename == null) {
            updateImageFilename = getImageFilename("installImageFilename");
        }
        return updateImageFilename;
    }

    protected String getImageFilename(String filenameKeyword) {
        String filename = null;
        String path = getProperty(filenameKeyword);
        if (path != null && path.length() > 0) {
            // Both separator styles are mapped to the platform separator before the name is taken,
            // so "img\logo.png" and "img/logo.png" both give "logo.png" on any OS.
            path = path.trim().replace('\\', File.separatorChar).replace('/', File.separatorChar);
            File file = new File(path);
            filename = file.getName();
            log(filenameKeyword + ": " + filename);
        }
        return filename;
    }

    protected Color getTextColor() {
        Color textColor = null;
        // Null means the property is absent, and callers keep their own defaults. When the
        // property is present it is read as an int RGB value, with the default color's RGB as a
        // fallback.
        if (this.getPropertyList().getProperty("textColor") != null) {
            textColor = new Color(this.getPropertyList().getIntProperty("textColor", DefaultTextColor.getRGB()));
        }
        return textColor;
    }

    protected Color getBackgroundColor() {
        Color bgroundColor = null;
        if (this.getPropertyList().getProperty("backgroundColor") != null) {
            bgroundColor = new Color(this.getPropertyList().getIntProperty("backgroundColor", DefaultBackgroundColor.getRGB()));
        }
        return bgroundColor;
    }

    protected Color getProgressBarColor() {
        Color progressBarColor = null;
        if (this.getPropertyList().getProperty("progressBarColor") != null) {
            progressBarColor = new Color(this.getPropertyList().getIntProperty("progressBarColor", DefaultProgressBarColor.getRGB()));
        }
        return progressBarColor;
    }

    protected boolean cancelUpdate() {
        // A true result means stop. Silent mode always stops. Otherwise the localized StopNow or
        // Continue choice made in the UserNotices dialog decides.
        boolean ok = false;
        if (getBooleanProperty("silentUpdater", false)) {
            ok = true;
        } else {
            String continueString;
            String exitString;
            List message = new Vector();
            message.add(CustomUpdater.getLocalizedString("IncompleteUpdate"));
            exitString = CustomUpdater.getLocalizedString("StopNow");
            continueString = CustomUpdater.getLocalizedString("Continue");
            String title = CustomUpdater.getLocalizedString("Warning");
            String question = CustomUpdater.getLocalizedString("WantToStopUpdate");
            UserNotices notices = new UserNotices();
            ok = notices.ask(title, question, message, exitString, continueString, exitString);
        }
        return ok;
    }

    protected void abortUpdater() {
        // Never launches the program, even for an auto updater; it only logs that fact.
        if (autoUpdater()) {
            log("aborting without starting program");
        }

        // A pending exit or program timer will call exit itself, so exiting here is skipped.
        if (this.exitTimer != null || this.programTimer != null) {
            log("waiting to exit");
        } else {
            log("starting to exit");
            exit();
        }
    }

    protected void exitUpdater() {
        // Shutdown runs on its own thread, so the caller is not blocked by license calls, the
        // program launch or exit's wait.
        new ExitThread().start();
    }

    protected void exit() {
        int resultCode;
        int count = 0;

        if (gui != null) {
            // The window is hidden first, then exit waits for an updater replacement: up to 20
            // calls to ThreadManager.sleep(1) while updatingUpdater is still true.
            gui.hide();
        }
        while (this.updatingUpdater && count < 20) {
            ThreadManager.sleep(1);
            count++;
        }
        if (this.updatingUpdater) {
            log("updating updater not finished");
        }
        TempFiles.delete();
        // GUI resources are freed only when no program was started.
        if (this.runningProgram == false && this.gui != null) {
            log("disposing of resources");
            gui.freeResources();
        }

        resultCode = 0;
        if (getFullUpdateOk() == false) {
            resultCode = -1;
        }

        log("exiting with result code: " + resultCode);
        // Ends the JVM with 0 when fullUpdateOk is true or absent, and with -1 otherwise.
        System.exit(resultCode);
    }

    protected boolean startProgram() {
        return startProgram(false);
    }

    /**
     * hideWindow is passed to okToStartProgram, which then starts the 2-second hide timer on the
     * licensed path. startNonJavaApp picks the native launch through autoUpdateExec, or else the
     * Java launch through programClass. A missing name, a refusal or an exception resets
     * runningProgram and returns false.
     */
    protected boolean startProgram(boolean hideWindow) {
        boolean ok = true;
        if (okToStartProgram(hideWindow)) {
            try {
                this.runningProgram = true;
                boolean isJavaApp = getBooleanProperty("startNonJavaApp", false) == false;
                String className = getMainClassName();
                String execName = getPropertyList().getProperty("autoUpdateExec");

                log("start java app: " + isJavaApp);
                log("non java app exec: " + getPropertyList().getProperty("autoUpdateExec"));

                if (isJavaApp) {
                    if (className != null && className.length() > 0) {
                        runJavaProgram(className);
                    } else {
                        this.runningProgram = false;
                        ok = false;
                        logError("Main Class not defined");
                    }
                } else {
                    if (execName != null && execName.length() > 0) {
                        runNonJavaProgram(execName);
                    } else {
                        this.runningProgram = false;
                        ok = false;
                        logError("Non java app executable not defined");
                    }
                }
            } catch (Exception ex) {
                this.runningProgram = false;
                ok = false;
                logError(ex);
            }
        } else {
            this.runningProgram = false;
            ok = false;
        }

        return ok;
    }

    protected boolean okToStartProgram(boolean hideWindow) {
        boolean ok = true;

        // With checkLicenseDuringUpdate off, launching is always allowed. With it on, a
        // server-registered updater session (updaterStarted) is required.
        if (getBooleanProperty("checkLicenseDuringUpdate", false) == true) {
            if (getBooleanProperty("updaterStarted", false) == false) {
                ok = false;
            } else {
                // When the app right equals the update right, the session already granted is
                // reused and no server calls are made. Otherwise the updater session is stopped
                // and a separate app session is requested.
                if (getAppRight().equals("QzxQzxLicenseRight                                                                                                  ".trim()) == false) {
                    if (hideWindow) {
                        startHideTimer();
                    }
                    if (copyCheqUpdateActionOk("stop")) {
                        setBooleanProperty("updaterStarted", false);
                        log("notified server updater finished");
                    }
                    // Success marks programStarted, so that ExitTimer later sends the matching
                    // stop for the app right.
                    ok = copyCheqAppActionOk("start");
                    if (ok) {
                        setBooleanProperty("programStarted", true);
                    } else if (this.silentUpdate) {
                        log("copycheq does not authorize starting app");
                    } else {
                        warnAboutLicense(CustomUpdater.getLocalizedString("LicenseError"));
                    }
                }
            }
        }
        log("ok to start app: " + ok);

        return ok;
    }

    protected boolean copyCheqUpdateActionOk(String action) {
        // Uses the constant update right, while copyCheqAppActionOk uses getAppRight, which may
        // differ.
        return copyCheqActionOk(action, "QzxQzxLicenseRight                                                                                                  ".trim());
    }

    protected boolean copyCheqAppActionOk(String action) {
        return copyCheqActionOk(action, getAppRight());
    }

    /**
     * Each call records the license values in the shared properties and configures a new
     * CopyCheqAPI with proxy settings and the installed version. It then runs startRunning or
     * stopRunning. Actions are matched ignoring case, and any other action returns false.
     */
    protected boolean copyCheqActionOk(String action, String productRight) {
        boolean ok = false;
        String license;
        String licenseProduct;
        String licenseName;
        String licenseAppRight;

        try {
            license = "QzxQzxLicenseAccount                                                                                                  ".trim();
            licenseProduct = "QzxQzxLicenseProduct                                                                                                                                                                                                       ".trim();
            licenseName = "QzxQzxLicenseName                                                                                                                                                                                                             ".trim();
            licenseAppRight = "QzxQzxLicenseAppRight                                                                                                  ".trim();

            getPropertyList().setProperty("icenseAccount", license);
            getPropertyList().setProperty("licenseProduct", licenseProduct);
            getPropertyList().setProperty("licenseName", licenseName);
            getPropertyList().setProperty("licenseRight", productRight);
            getPropertyList().setProperty("licenseAppRight", licenseAppRight);

            CopyCheqAPI copyCheq = new CopyCheqAPI();
            copyCheq.setAccountName(license);
            copyCheq.setProductName(licenseProduct);
            copyCheq.setLicenseName(licenseName);
            copyCheq.setLicenseRight(productRight);
            copyCheq.setPrimaryContact(this.getProperty("licensePrimaryContact", ""));
            copyCheq.setIdCode(this.getProperty("licenseIdCode", ""));
            copyCheq.setProxyHost(this.getProperty("proxyHost", ""));
            copyCheq.setProxyPort(this.getPropertyList().getIntProperty("proxyPort", -1));
            copyCheq.setProxyUsername(this.getProperty("proxyUserName", ""));
            copyCheq.setProxyPassword(this.getProperty("proxyPassword", ""));
            copyCheq.setProductVersion(getCurrentVersion());
            if (action.equalsIgnoreCase("start")) {
                log("checking if ok to run");
                ok = copyCheq.startRunning();
                log("ok to start: " + ok);
            } else if (action.equalsIgnoreCase("stop")) {
                log("stopping updater");
                ok = copyCheq.stopRunning();
                log("updater stopped: " + ok);
            } else {
                log("unknown action: " + action);
            }
            // On any refusal or unknown action, the server's last message is stored as
            // licenseError for the license dialog.
            if (!ok) {
                setLastCopyCheqError(copyCheq.getLastErrorMessage());
            }
        } catch (Exception ex) {
            ok = false;
            logError(ex);
        }

        return ok;
    }

    protected boolean isOpaque() {
        return gui.isOpaque();
    }

    protected File getNewUpdaterFile() {
        // Resolves programDir/JExpress/NewJExpressUpdater.jar. UpdateUpdater copies this file over
        // the updater jar when it exists.
        File dir = new File(programDir, "JExpress");
        return new File(dir, NewUpdaterJarFilename);
    }

    private void warnAboutLicense(final String title) {
        try {
            List message = new Vector();
            // The dialog shows two lines: the stored licenseError or a localized fallback, then a
            // suggestion that names the author when the author property is set.
            message.add(getErrorMessage());
            message.add(getSuggestion());

            CustomUpdater.log("popping up warning about error");
            NoteDialog note = new NoteDialog();

            note.setTitle(title);
            note.setHeader(title);
            note.setNote(message);
            note.setIconName("error-valbeza.png");
            note.setOkLabel(CustomUpdater.getLocalizedString("Ok"));
            note.setColors(getTextColor(), getBackgroundColor());
            note.createPanel();

            note.setVisible(true);
        } catch (Exception ex) {
            CustomUpdater.log(ex);
        }
    }

    private String getCurrentVersion() {
        String version = null;
        File versionFile;
        PropertyList versionProperties;
        try {
            // The path is relative to the working directory, not programDir. Any read failure
            // leaves the version null.
            versionFile = new File("JExpress", "version.txt");
            versionProperties = new PropertyList();
            versionProperties.load(versionFile);
            version = versionProperties.getProperty("packageVersion");
        } catch (Exception ex) {
        }
        return version;
    }

    private String getErrorMessage() {
        String error = getProperty("licenseError", "");
        if (error.length() <= 0) {
            error = CustomUpdater.getLocalizedString("LicenseErrorSuggestion1");
        }
        return error;
    }

    private String getSuggestion() {
        String suggestion = "";
        String author = getProperty("author", "");
        if (author.length() > 0) {
            suggestion = CustomUpdater.getLocalizedString("LicenseErrorSuggestion3", author);
        } else {
            suggestion = CustomUpdater.getLocalizedString("LicenseErrorSuggestion2");
        }
        return suggestion;
    }

    /**
     * Store the most recent copycheq error message.
     */
    private void setLastCopyCheqError(String errorMessage) {
        // A null or empty message is stored as an empty string, so getErrorMessage falls back to
        // its localized text.
        if (errorMessage != null && errorMessage.length() > 0) {
            log(errorMessage);
        } else {
            errorMessage = "";
            log("unknown error");
        }
        getPropertyList().setProperty("licenseError", errorMessage);
    }

    private String getAppRight() {
        // When the trimmed app right is empty, the update right is used for the app.
        String licenseAppRight = "QzxQzxLicenseAppRight                                                                                                  ".trim();
        if (licenseAppRight.length() <= 0) {
            licenseAppRight = "QzxQzxLicenseRight                                                                                                  ".trim();
        }
        return licenseAppRight;
    }

    /**
     * Run a non java program application in a separate process.
     * Used to start a non java application.
     */
    private synchronized void runNonJavaProgram(String execName) {
        try {
            String cmd;
            boolean useFullPath = false;

            // This local value, taken from the property with an empty default, shadows the
            // programDir field.
            String programDir = getProperty("programDir", "");

            String exec = execName;

            log("non java executable: " + execName);

            // On Windows a path counts as absolute when it contains a drive separator such as ":\"
            // or starts with the separator. Elsewhere it must start with the separator. Any other
            // path is prefixed with programDir, so "bin\app.exe" under "C:\prog" becomes
            // "C:\prog\bin\app.exe".
            if (OS.isWindows()) {
                if (exec.indexOf(":" + File.separator) < 0 && exec.startsWith(File.separator) == false) {
                    useFullPath = true;
                }
            } else {
                if (exec.startsWith(File.separator) == false) {
                    useFullPath = true;
                }
            }

            if (useFullPath) {
                if (programDir.endsWith(File.separator) == false) {
                    programDir += File.separator;
                }
                exec = programDir + execName;
                log("full non java executable: " + exec);
            }

            /**
             * Set executable permission on the program.
             */
            if (OS.isUnix()) {
                // Gives owner rwx, group r-x and others r--, so the resolved file can be executed
                // on Unix.
                UnixCommands.chmod("0754", exec);
                log("set executable permissions for " + exec);
            }

            cmd = exec;
            // A path containing spaces and not already quoted is wrapped in quotes, so "/opt/my
            // app/run" becomes "\"/opt/my app/run\"".
            if (cmd.indexOf(" ") != -1 && cmd.startsWith("\"") == false) {
                cmd = "\"" + cmd + "\"";
            }

            // Configured commandLineArgs come first, then each runtime argument, trimmed, quoted
            // if it has a space, and skipped if empty.
            String arg = this.getProperty("commandLineArgs", "");
            if (arg.length() > 0) {
                cmd += " " + arg.trim();
            }

            for (int i = 0; i < this.programArgs.length; i++) {
                arg = this.programArgs[i].trim();
                if (arg.indexOf(" ") != -1 && arg.startsWith("\"") == false) {
                    arg = "\"" + arg + "\"";
                }
                if (arg != null && arg.length() > 0) {
                    cmd += " " + arg;
                }
            }

            /**
             * Clear out old temp files before starting the program.
             */
            TempFiles.delete();

            // The window hides 2000 ms from here and the exit timer fires 5000 ms after launch.
            // The launch does not wait, so the updater process ends after that delay.
            startHideTimer();
            log("Starting: \"" + cmd + "\"");

            Exec.startAppWithoutWaiting(cmd);
            log("Program launched: " + cmd);

            startExitTimer();

        } catch (Exception ex) {
            this.runningProgram = false;
            logError(ex);
            log(ex.getMessage());
        }

        // Only logged; no further logic depends on it.
        boolean readyToExit = this.exitTimer == null;
        log("ready to exit: " + readyToExit);
    }

    private synchronized void runNonJavaProgram(String programName, String programIcon, String exec, String localClasspath, String jvmParameters, File runningDir, boolean showJavaConsole) {
        this.runningProgram = true;
        try {
            boolean trackConversions = getBooleanProperty("trackConversions", false);
            boolean checkLicense = getBooleanProperty("checkLicenseDuringUpdate", false);
            // True only when license checking is on and either the updater session or the program
            // session is marked started on the license server.
            boolean ok = checkLicense == true && (getBooleanProperty("updaterStarted", false) || getBooleanProperty("programStarted", false));
            // Tracked or licensed runs launch on JavaProgramThread and are polled, so the stop
            // notices are sent after the program ends. Other runs go through JRE.execJRE and exit
            // after the fixed 5000 ms timer.
            if (trackConversions == true || ok == true) {
                if (trackConversions == true) {
                    new JExpressConvertAPI(programName, this.updateUrl, "start");
                }
                log("Starting program");

                javaProgramThread = new JavaProgramThread(programName, programIcon, exec, localClasspath, jvmParameters, runningDir, showJavaConsole);
                javaProgramThread.start();
                startProgramTimer(programName, this.updateUrl);
            } else {
                startHideTimer();
                JRE.execJRE(programName, programIcon, exec, localClasspath, jvmParameters, runningDir, showJavaConsole);
                log("Program launched: " + this.runningProgram);
                startExitTimer();
            }
        } catch (Exception ex) {
            this.runningProgram = false;
            logError(ex);
            log(ex.getMessage());
        }
    }

    /**
     * Run a program application in a separate process.
     * Only used to start a java program.
     *
     */
    private synchronized void runJavaProgram(String execName) {
        this.runningProgram = true;

        try {
            String cmd;

            // The command starts with the main class name, followed by the configured
            // commandLineArgs and the runtime arguments, quoted the same way as for the native
            // launch.
            cmd = execName;
            String arg = this.getProperty("commandLineArgs", "");
            if (arg.length() > 0) {
                cmd += " " + arg.trim();
            }
            for (int i = 0; i < programArgs.length; i++) {
                arg = programArgs[i].trim();
                if (arg.indexOf(" ") != -1 && arg.startsWith("\"") == false) {
                    arg = "\"" + arg + "\"";
                }
                if (arg != null && arg.length() > 0) {
                    cmd += " " + arg;
                }
            }
            String programName = this.getProperty("programName", "");
            String programIcon = this.getProperty("programIcon", "");
            String localClasspath = this.getProperty("userClasspath");
            String jvmParameters = this.getProperty("jvmParameters");
            String programDir = this.getProperty("programDir", "");
            boolean showJavaConsole = this.getBooleanProperty("useJavaConsole", false);

            log("Running: \"" + cmd + "\" in directory \"" + programDir
                    + "\" with classpath of \"" + localClasspath
                    + "\" using jvm parameters \"" + jvmParameters + "\"");

            if (programName != null && programName.length() > 0) {
                log("program name: " + programName);
            }
            if (programIcon != null && programIcon.length() > 0) {
                // A relative icon name is replaced by its path under programDir only if that file
                // exists; otherwise the name is passed on unchanged.
                File iconFile = new File(programDir, programIcon);
                if (iconFile.exists()) {
                    programIcon = iconFile.getPath();
                }
                log("program icon: " + programIcon);
            }

            /**
             * Clear out old temp files before starting the program.
             */
            TempFiles.delete();

            File dir = new File(programDir);

            log("Classname: " + cmd);
            if (localClasspath != null) {
                log("Local classpath: " + localClasspath);
            }

            // The seven-argument overload chooses between a polled thread launch and a
            // fire-and-exit launch.
            runJavaProgram(programName, programIcon, cmd, localClasspath, jvmParameters, dir, showJavaConsole);

        } catch (Exception ex) {
            this.runningProgram = false;
            logError(ex);
            log(ex.getMessage());
        }

        boolean readyToExit = this.exitTimer == null;
        log("ready to exit: " + readyToExit);
    }

    private synchronized void runJavaProgram(String programName, String programIcon, String exec, String localClasspath, String jvmParameters, File runningDir, boolean showJavaConsole) {
        this.runningProgram = true;

        try {
            boolean trackConversions = getBooleanProperty("trackConversions", false);
            boolean checkLicense = getBooleanProperty("checkLicenseDuringUpdate", false);
            boolean ok = checkLicense == true && (getBooleanProperty("updaterStarted", false) || getBooleanProperty("programStarted", false));

            // With tracking or an active license session, the program runs on a thread that
            // ProgramTimer polls each second, and the exit waits for it. Otherwise the window
            // hides at 2000 ms and the updater exits at 5000 ms.
            if (trackConversions == true || ok == true) {
                if (trackConversions == true) {
                    new JExpressConvertAPI(programName, this.updateUrl, "start");
                }
                log("Starting program");

                javaProgramThread = new JavaProgramThread(programName, programIcon, exec, localClasspath, jvmParameters, runningDir, showJavaConsole);
                javaProgramThread.start();
                startProgramTimer(programName, this.updateUrl);
            } else {
                startHideTimer();
                JRE.execJRE(programName, programIcon, exec, localClasspath, jvmParameters, runningDir, showJavaConsole);
                log("Program launched: " + this.runningProgram);
                startExitTimer();
            }
        } catch (Exception ex) {
            this.runningProgram = false;
            logError(ex);
            log(ex.getMessage());
        }
    }

    /**
     * After the program is started the tiny updater window must disappear, and then some time later
     * the updater must shut down.
     */
    private void startHideTimer() {
        // 2.00 × 1000 gives 2000 ms. Each call creates a new Timer and replaces the field's
        // reference.
        int delay = (int) (SecsToHide * OneSecond);
        this.hideTimer = new Timer();
        this.hideTimer.schedule(new HideTimer(), delay);
    }

    private void startProgramTimer(String programName, String jExpressConvertUrl) {
        int delay = (int) (SecsToCheckProgram * OneSecond);
        this.programTimer = new Timer();
        // Repeats every 1000 ms, after a first delay of 1000 ms, until ProgramTimer cancels
        // itself.
        this.programTimer.schedule(new ProgramTimer(programName, jExpressConvertUrl), delay, delay);
    }

    private void startExitTimer() {
        int delay = (int) (SecsToExit * OneSecond);
        this.exitTimer = new Timer();
        this.exitTimer.schedule(new ExitTimer(), delay);
    }

    private void startExitTimer(JExpressConvertAPI api) {
        // Repeats every 1000 ms, because ExitTimer with an API exits only once the stop notice has
        // finished.
        int delay = OneSecond;
        this.exitTimer = new Timer();
        this.exitTimer.schedule(new ExitTimer(api), delay, delay);
    }

    private String getMainClassName() {
        String mainClassName;

        mainClassName = getProperty("programClass");

        log("main classname: " + mainClassName);

        /* remove the .class ending if it happens to be there */
        if (mainClassName != null && mainClassName.endsWith(".class")) {
            mainClassName = mainClassName.substring(0, mainClassName.lastIndexOf('.'));
            log("stripped main classname: " + mainClassName);
        }

        return mainClassName;
    }

    protected void closeUpdater() {
        boolean close = true;

        // An unfinished update needs confirmation through cancelUpdate. Silent mode confirms
        // automatically.
        if (updateDone() == false) {
            close = cancelUpdate();
        }
        if (close) {
            exitUpdater();
        }
    }

    /**
     * Thread to replace the current auto updater jar with the new one.
     */
    private class UpdateUpdater extends Thread {

        /**
         * Backs up the active jar as OldJExpressUpdater.jar, copies the staged jar over it, then
         * deletes the staged copy. Whatever the outcome, it sets finishedUpdate, removes the
         * semaphore, clears the flag and exits the process.
         */
        @Override
        public synchronized void run() {
            updatingUpdater = true;

            File newUpdaterFile = getNewUpdaterFile();
            if (newUpdaterFile.exists()) {
                try {
                    log("starting to update updater");
                    String dir = newUpdaterFile.getParent();
                    File tempUpdaterFile = new File(dir, "OldJExpressUpdater.jar");
                    File updaterJarFile = new File(dir, UpdaterJarFilename);
                    log("temp updater jar filename: " + tempUpdaterFile.getPath());
                    log("updater jar filename: " + updaterJarFile.getPath());
                    log("new updater jar filename: " + newUpdaterFile.getPath());
                    TempFiles.delete();
                    tempUpdaterFile.delete();
                    log("temp updater jar file exists: " + tempUpdaterFile.exists());
                    FileSystem.copyFile(updaterJarFile, tempUpdaterFile);
                    log("copied updater jar file to temp updater jar file exists: " + tempUpdaterFile.exists());
                    FileSystem.copyFile(newUpdaterFile, updaterJarFile);
                    log("copied new updater jar file to updater jar file exists: " + updaterJarFile.exists());
                    newUpdaterFile.delete();
                    log("finished updating updater");
                } catch (Exception ex) {
                    logError(ex);
                }
            } else {
                log("new updater jar does not exist");
                getPropertyList().setBooleanProperty("newUpdater", false);
            }
            // Set on every path, including copy failures, so closeUpdater no longer asks before
            // exiting.
            setBooleanProperty("finishedUpdate", true);

            // The semaphore is removed only after the copy step, so a crash during copying leaves
            // it behind for saveNewUpdater to detect.
            if (semaphoreFile != null && semaphoreFile.exists()) {
                semaphoreFile.delete();
            }
            // Cleared before exit, so exit's wait loop ends at once.
            updatingUpdater = false;

            log("exiting after updater updated");
            exit();
        }
    }

    private class HideTimer extends TimerTask {

        @Override
        public synchronized void run() {
            // TimerTask runs on the timer's own thread, so hiding is handed to the Swing event
            // thread.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    gui.hide();
                }
            });
        }
    }

    private class ExitThread extends Thread {

        @Override
        public void run() {
            try {
                shutDownUpdater();
            } catch (Exception ex) {
                logError(ex);
                log(ex.getMessage());
            }
        }

        /**
         * For an auto updater, the updater's license session is stopped and the program is
         * launched with the window-hiding option. Otherwise only the stop notice is sent, with a
         * hide timer first. Exit is then left to any scheduled timer, or called directly.
         */
        private void shutDownUpdater() {
            if (autoUpdater()) {
                if (getBooleanProperty("checkLicenseDuringUpdate", false)
                        && getBooleanProperty("updaterStarted", false)) {
                    copyCheqUpdateActionOk("stop");
                }
                startProgram(true);
            } else {
                if (getBooleanProperty("checkLicenseDuringUpdate", false)
                        && getBooleanProperty("updaterStarted", false)) {
                    startHideTimer();
                    copyCheqUpdateActionOk("stop");
                }
            }

            if (exitTimer != null || programTimer != null) {
                log("waiting to exit");
            } else {
                log("starting to exit");
                exit();
            }
        }

        /**
         * Same dialog as the outer warnAboutLicense, except that the updater window is hidden
         * first.
         */
        private void warnAboutLicense(final String title) {
            try {
                List message = new Vector();
                message.add(getErrorMessage());
                message.add(getSuggestion());

                gui.hide();

                CustomUpdater.log("popping up warning about error");
                NoteDialog note = new NoteDialog();

                note.setTitle(title);
                note.setHeader(title);
                note.setNote(message);
                note.setIconName("error-valbeza.png");
                note.setOkLabel(CustomUpdater.getLocalizedString("Ok"));
                note.setColors(getTextColor(), getBackgroundColor());
                note.createPanel();

                note.setVisible(true);
            } catch (Exception ex) {
                CustomUpdater.log(ex);
            }
        }

        private String getErrorMessage() {
            String error = getProperty("licenseError", "");
            if (error.length() <= 0) {
                error = CustomUpdater.getLocalizedString("LicenseErrorSuggestion1");
            }
            return error;
        }

        private String getSuggestion() {
            String suggestion = "";
            String author = getProperty("author", "");
            if (author.length() > 0) {
                suggestion = CustomUpdater.getLocalizedString("LicenseErrorSuggestion3", author);
            } else {
                suggestion = CustomUpdater.getLocalizedString("LicenseErrorSuggestion2");
            }
            return suggestion;
        }
    }

    private class ExitTimer extends TimerTask {

        JExpressConvertAPI jcAPI = null;

        public ExitTimer() {
            log("exit timer started");
        }

        public ExitTimer(JExpressConvertAPI jcAPI) {
            this.jcAPI = jcAPI;
            log("exit timer started");
        }

        @Override
        public synchronized void run() {

            // Stop notices are sent only for sessions marked started. Each flag is cleared on
            // success, so later runs of a repeating timer do not send the notice again.
            if (getBooleanProperty("checkLicenseDuringUpdate", false)) {
                if (getBooleanProperty("updaterStarted", false) && copyCheqUpdateActionOk("stop")) {
                    setBooleanProperty("updaterStarted", false);
                    log("sent notice that updater stopped");
                }

                if (getBooleanProperty("programStarted", false) && copyCheqAppActionOk("stop")) {
                    setBooleanProperty("programStarted", false);
                    log("sent notice that app stopped");
                }
            }

            // Without a conversion API the first run exits. With one, each 1000 ms run exits only
            // once finishedNotice is true.
            if (this.jcAPI == null) {
                exit();
            } else if (this.jcAPI.finishedNotice()) {
                log("sent notice ok: " + this.jcAPI.noticeSentOk());
                exit();
            } else {
                log("not finished");
            }
        }
    }

    private class ProgramTimer extends TimerTask {

        String programName;

        String updateUrl;

        public ProgramTimer(String name, String url) {
            programName = name;
            updateUrl = url;
        }

        /**
         * Fires every 1000 ms. It acts once, when the program thread has ended or was never
         * created, and then cancels itself. With conversion tracking, the repeating ExitTimer
         * waits for the stop notice to finish before exiting; without it, a single 5000 ms exit
         * timer is scheduled.
         */
        @Override
        public synchronized void run() {
            JExpressConvertAPI jcAPI;

            // A null thread counts as finished, so the exit is scheduled on the first check.
            if (javaProgramThread == null || javaProgramThread.isAlive() == false) {
                // Cancelled first, so the check does not fire again while the exit timer runs.
                cancel();
                if (getBooleanProperty("checkLicenseDuringUpdate", false)) {
                    if (getBooleanProperty("updaterStarted", false) && copyCheqUpdateActionOk("stop")) {
                        setBooleanProperty("updaterStarted", false);
                    }
                }

                if (getBooleanProperty("trackConversions", false)) {
                    jcAPI = new JExpressConvertAPI(programName, updateUrl, "stop");
                    // Only this branch clears runningProgram, which lets exit free GUI resources.
                    runningProgram = false;
                    log("Program finshed");
                    startExitTimer(jcAPI);
                } else {
                    startExitTimer();
                }
            }
        }
    }

    /**
     * Run the java program in a new thread.
     */
    private class JavaProgramThread extends Thread {

        String programName;

        String programIcon;

        String cmd;

        String classpath;

        String jvmParameters;

        File dir;

        boolean useJavaConsole;

        public JavaProgramThread(String programName, String programIcon, String execName, String localClasspath, String jvmParameters, File runningDir, boolean showJavaConsole) {
            this.programName = programName;
            this.programIcon = programIcon;
            this.cmd = execName;
            this.classpath = localClasspath;
            this.jvmParameters = jvmParameters;
            this.dir = runningDir;
            this.useJavaConsole = showJavaConsole;
        }

        @Override
        public void run() {
            try {
                // ProgramTimer treats the end of this thread as the end of the program. A failure
                // here also clears runningProgram.
                JRE.execApp(this.programName, this.programIcon, cmd, classpath, this.jvmParameters, dir, this.useJavaConsole);
            } catch (Exception ex) {
                runningProgram = false;
                logError(ex);
                log(ex.getMessage());
            }
        }
    }
}
