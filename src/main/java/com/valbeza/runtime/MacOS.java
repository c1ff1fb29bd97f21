/*
 * Builds macOS launchers for an installed program: either a .app bundle (Contents with MacOS,
 * Resources and language folders, plus PkgInfo and an Info.plist filled in from a template) or a
 * .command launch script whose writing is handed to UnixMenu. Callers fill the settings through
 * the setters first, then call addMacLauncher, addLaunchScript or createAppLauncher; these record
 * the launchable path in CommandMap and can link it onto the Desktop and into /Applications.
 * Templates and stub binaries are extracted from resources into the temp directory and reused from
 * there. The log and UnixMenu are static and shared by every instance, and most steps report
 * failure through a null or false result after logging it.
 */
package com.valbeza.runtime;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.io.MakeDirs;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Launcher settings live in instance fields that the setters fill and the add/create methods read,
 * so every setter needed by a launcher must be called before the add/create call; addMacLauncher
 * also trims shortName in place.
 */
public class MacOS {

    private static final boolean debugging = false;
   
    /**
     * Install paths that begin with this text count as already inside /Applications, so
     * addDesktopLink makes no second link there.
     */
    public static final String MacAppDir = "/Applications";
    /**
     * Log file name used only by the no-argument constructor.
     */
    public static final String MacOSLogFilename = "maccmds";
    /**
     * addLaunchScript appends this suffix when it is missing and addMacLauncher strips it from
     * shortName, e.g. "Foo" becomes "Foo.command" for a script and "Foo.command" becomes "Foo" for
     * a bundle.
     */
    public static final String LaunchScriptExtension = ".command";
    public static final String MacAppDirExtension = ".app";
    /**
     * Classpath entries that already start with this prefix are written unchanged by
     * getClasspathComponent.
     */
    public static final String MacAppPackage = "$APP_PACKAGE/";
    /**
     * Prefix written in place of the directory that holds the .app bundle, used for the Info.plist
     * working directory and for relative classpath entries.
     */
    public static final String MacAppVariable = "$APP_PACKAGE/..";

    /**
     * Relative name; getDesktopDirectory returns it alone when the home directory cannot be found.
     */
    private static final String DesktopSubidrectory = "Desktop";
    private static final String BlankString = "";

    /**
     * Bundle layout built by buildAppDirTree: Name.app/Contents/MacOS for executables and
     * Name.app/Contents/Resources for icons, language folders and, for Java apps, the Java
     * subfolder.
     */
    public static final String ContentsDirName = "Contents";
    public static final String MacOsDirName = "MacOS";
    public static final String ResourcesDirName = "Resources";
    public static final String JavaDirName = "Java";

	/**
	 * Stays null until createSubfolders makes at least one folder; then holds the path strings of
	 * every folder it created, in creation order.
	 */
	private List createdDirs = null;

	/**
	 * Static, so each constructor replaces the UnixMenu and log seen by every instance and by the
	 * static methods; getDesktopDirectory writes through log, so a constructor must have run
	 * before it is called.
	 */
	private static UnixMenu unixMenu;
	private static Log log;

    /**
     * Opens a new log named by MacOSLogFilename and gives it to a fresh UnixMenu, replacing the
     * shared pair.
     */
    public MacOS() {
        log = new Log(MacOSLogFilename);
		unixMenu = new UnixMenu(log);
    }
    
    /**
     * Shares the caller's log with a fresh UnixMenu; both become the static pair for all
     * instances.
     */
    public MacOS(Log log) {
        MacOS.log = log;
		unixMenu = new UnixMenu(log);
    }

    /**
     * Returns "<user.home>/Desktop" when the home directory exists, otherwise the bare relative
     * name "Desktop" after logging why.
     */
    public static String getDesktopDirectory() {
        String deskTopDir = DesktopSubidrectory;
        File userHomeDir = new File(System.getProperty("user.home"));
        // A File object built with new is never null here, so only the exists() test decides; e.g.
        // a home of "/Users/sam" gives "/Users/sam/Desktop".
        if (userHomeDir == null || !userHomeDir.exists()) {
            log.write("Unable to get the user's home directory");
            log.write("and therefore unable to get the desktop dir");
        } else {
            deskTopDir = new File(userHomeDir, DesktopSubidrectory).getPath();
        }
        return deskTopDir;
    }

    public static boolean isError() {
        return LangUtilities.isError();
    }

    public static Exception getLastException() {
        return LangUtilities.getLastException();
    }

    public static String getLastError() {
        return LangUtilities.getLastError();
    }

    public static void clearError() {
        LangUtilities.clearError();
    }

    private String submenu = BlankString;
    /**
     * The separator swap leaves the text unchanged where the separator is already '/', as on
     * macOS; a null argument throws when replace is called.
     */
    public void setSubmenu(String subMenu) {
        this.submenu = subMenu.replace('/', File.separatorChar);
    }
    
    private String installDir = BlankString;
    /**
     * Each of the two directory setters fills the other when it is still blank, e.g.
     * setInstallDir("/opt/Foo") on a fresh object also sets workingDir to "/opt/Foo"; a later
     * setWorkingDir("/opt/Foo/data") changes only workingDir.
     */
    public void setInstallDir(String installDir) {
        this.installDir = installDir;
        if (workingDir == null || workingDir.length() <= 0) {
            workingDir = this.installDir;
        }
    }

    private String workingDir = BlankString;
    /**
     * If this runs first, installDir takes the working directory until setInstallDir is called;
     * the Info.plist working-dir rewrite compares the two values, so their final pair matters.
     */
    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
        if (installDir == null || installDir.length() <= 0) {
            installDir = this.workingDir;
        }
    }
    
    private String launchDirName = BlankString;
    /**
     * Forwarded at once, but addLaunchScript later sets UnixMenu's launch dir name to installDir,
     * so this value only lasts until a launch script is made.
     */
    public void setLaunchDirName(String launchDirName) {
        this.launchDirName = launchDirName;
		unixMenu.setLaunchDirName(launchDirName);
    }

    private String longName = BlankString;
    public void setLongName(String longName) {
        this.longName = longName;
    }

    private String shortName = BlankString;
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    private String executableFile = BlankString;
    public void setExecutableFile(String executable) {
        this.executableFile = executable;
    }

    private String commandLineArguments = BlankString;
    public void setCommandLineArguments(String arguments) {
        this.commandLineArguments = arguments;
    }

    private boolean runAsAdmin = false;
    public void setRunAsAdmin(boolean state) {
        runAsAdmin = state;
    }

    private boolean allUsers = false;
    public void setAllUsers(boolean state) {
        allUsers = state;
    }

    private String iconFilename = BlankString;
    public void setIconFilename(String filename) {
        iconFilename = filename;
    }

    private String splashFile = BlankString;
    public void setSplashFile(String filename) {
        splashFile = filename;
    }

    /**
     * Default script: not for all users, not run at login, no custom scripts and no desktop link.
     */
    public String addLaunchScript() {
        return addLaunchScript(false, false, BlankString, false);
    }

    /**
     * Writes a .command launch script through the shared UnixMenu and returns the script's file
     * name with its extension; the script itself is written by UnixMenu from the settings copied
     * below.
     */
    public String addLaunchScript(boolean allUsers, boolean runAtLogin, String customLaunchScripts, boolean createDesktopIcon) {
        String launchScript = shortName;
        // E.g. shortName "Foo" gives "Foo.command", while "Foo.command" is kept as is.
        if (!launchScript.endsWith(LaunchScriptExtension)) {
            launchScript = shortName + LaunchScriptExtension;
        }
        log.write("unix launch script name: " + launchScript);

		// Every setting is copied into the shared UnixMenu right before the call because another
		// instance may have reconfigured it; it receives installDir as its launch dir name and the
		// script name with extension as its short name.
		unixMenu.setSubmenu(this.submenu);
		unixMenu.setInstallDir(this.installDir);
		unixMenu.setWorkingDir(this.workingDir);
		unixMenu.setLaunchDirName(this.installDir);
		unixMenu.setLongName(this.longName);
		unixMenu.setShortName(launchScript);
		unixMenu.setExecutableFile(this.executableFile);
		unixMenu.setCommandLineArguments(this.commandLineArguments);
		unixMenu.setIconFilename(this.iconFilename);
		unixMenu.setRunAsAdmin(this.runAsAdmin);
		unixMenu.setAllUsers(this.allUsers);

		// These three UnixMenu options are always off for macOS scripts.
		boolean focusedOnly = false;
		boolean lastExecutedOnly = false;
		boolean exactLocation = false;
		unixMenu.addLaunchScript(
				allUsers, runAtLogin, customLaunchScripts,
				focusedOnly, lastExecutedOnly, exactLocation);

        // The desktop link is named longName and points at installDir/launchScript.
        if (createDesktopIcon) {
            addDesktopLink(installDir, launchScript, longName);
        } else {
            log.write("No desktop icon created for "+launchScript);
        }

        // CommandMap gets longName mapped to the script's full path, e.g. "/opt/Foo/Foo.command".
        File launcher = new File(installDir, launchScript);
        CommandMap.put(longName, launcher.getPath());

        return launchScript;
    }

    /**
     * Same as the full form with a desktop link made and testing off.
     */
    public String addMacLauncher(boolean isJava, boolean allUsers, String customLaunchScripts, String version, String classpath, String jvmParameters, String javaVersion, String copyright, String whoInstalledIt) {
        return addMacLauncher(isJava, allUsers, customLaunchScripts, version, classpath, jvmParameters, javaVersion, copyright, whoInstalledIt, true);
    }

    /**
     * Same as the full form with testing off.
     */
    public String addMacLauncher(boolean isJava, boolean allUsers, String customLaunchScripts, String version, String classpath, String jvmParameters, String javaVersion, String copyright, String whoInstalledIt, boolean createDesktopIcon) {
        return addMacLauncher(isJava, allUsers, customLaunchScripts, version, classpath, jvmParameters, javaVersion, copyright, whoInstalledIt, createDesktopIcon, false);
    }

    /**
     * Chooses the launcher kind: a Java app bundle when isJava is set, otherwise the existing
     * executable under installDir, otherwise a new launch script; returns the bundle name,
     * executable path or script name, or null when the bundle could not be built.
     */
    public String addMacLauncher(boolean isJava, boolean allUsers, String customLaunchScripts, String version, String classpath, String jvmParameters, String javaVersion, String copyright, String whoInstalledIt, boolean createDesktopIcon, boolean testing) {
        String appBundleName = null;

        // Strips the script suffix so bundle file names use the bare name, e.g. "Foo.command"
        // becomes "Foo"; j > 0 keeps a name that is only ".command" untouched.
        if (shortName.endsWith(LaunchScriptExtension)) {
            int j = shortName.lastIndexOf('.');
            if (j > 0) {
                shortName = shortName.substring(0, j);
            }
        }

        // The Java branch builds the whole bundle; shortName, now without the suffix, becomes the
        // script name inside Contents/MacOS.
        if (isJava) {
            // create app bundle
            appBundleName = createJavaAppLauncher(version, classpath, jvmParameters, javaVersion, copyright, whoInstalledIt, createDesktopIcon);
            
            // add the new application to the command map
            //
            // app = installdir/longname.app/Contents/MacOS/java_app_script_name
            //
            File installDir = new File(this.installDir, longName+".app");
            // E.g. installDir "/opt/Foo" and longName "Foo App" map "Foo App" to "/opt/Foo/Foo
            // App.app/Contents/MacOS/Foo".
            File contentsDir = new File(installDir, "Contents");
            File macOsDir = new File(contentsDir, "MacOS");
            File app = new File(macOsDir, shortName);
            CommandMap.put(longName, app.getPath());
            
        } else {
            // Non-Java branch: executableFile is resolved under installDir, and an existing one is
            // made executable rather than wrapped in a bundle.
            File appFile = new File(installDir, executableFile);
            if (appFile.exists()) {
                appBundleName = appFile.getPath();
                // A directory, such as an already built .app, needs the mode applied recursively
                // so the binaries inside stay runnable.
                if (appFile.isDirectory()) {
                    // the directory and the files in it need to be executable
                    UnixCommands.chmod("-R 0755", appBundleName);
                    log.write("set executable bit on: " + appBundleName);
                } else {
                    // the file needs to be executable
                    UnixCommands.chmod("0755", appFile.getPath());
                    log.write("set executable bit on: " + appBundleName);
                }
                if (createDesktopIcon) {
                    addDesktopLink(installDir, executableFile);
                }
                CommandMap.put(longName, appBundleName);
            } else {
                // No such file exists yet, so a launch script is written instead and its name is
                // returned.
                appBundleName = addLaunchScript(allUsers, false, customLaunchScripts, createDesktopIcon);
            }
        }
        return appBundleName;
    }

    /**
     * Builds Name.app under installDir for a Java program and returns "Name.app", or null after
     * deleting the partial bundle when any step fails.
     */
    public String createJavaAppLauncher(String version, String classpath, String jvmParameters, String javaVersion, String copyright, String whoInstalledIt, boolean createDesktopIcon) {
        boolean ok = false;
        String appName;
        // longName wins; shortName is used only when longName is empty, e.g. longName "" and
        // shortName "Foo" give "Foo.app".
        if (this.longName.length() > 0) {
            appName = this.longName;
        } else {
            appName = shortName;
        }
        String appDirName = appName + MacAppDirExtension;
        log.write("creating Java app launcher: " + appDirName);
        // The returned File is the Contents folder, not the .app folder, so every helper below
        // places its files relative to Contents.
        File appDir = buildJavaAppDirTree(appDirName);
        if (appDir != null) {
            String iconFilename = copyIconToResources(appDir);

            // setupJavaApp copies the stub and the launch script into Contents/MacOS under
            // shortName and returns that name, which Info.plist then names as the executable.
            String launchScript = setupJavaApp(appDir, shortName);
            ok = (launchScript != null);

            // Each later step runs only when all earlier ones succeeded, so one failure skips the
            // rest and falls through to the cleanup below.
            if (ok) {
                ok = copyPackageInfo(appDir);
            }
            if (ok) {
                ok = buildJavaInfoProperty(appDir, launchScript, appName, iconFilename, version, classpath, jvmParameters, javaVersion, copyright, whoInstalledIt);
            }
            if (ok) {
                if (createDesktopIcon) {
                    addDesktopLink(installDir, appDirName);
                } else {
                    log.write("No desktop icon created for "+appDirName);
                }
            } else {
                log.write("not ok after buildInfoProperty");
            }
        }
        // On any failure the whole bundle folder is removed so no half-built app is left for the
        // Finder to show.
        if (!ok) {
            File appDir1 = new File(installDir, appDirName);
            if (appDir1.exists()) {
                FileSystem.removeDirectory(appDir1);
            }
            appDirName = null;
        }
        return appDirName;
    }

    /**
     * Wraps an existing executable from installDir into Name.app with the plain (non-Java)
     * Info.plist template; returns "Name.app", or null after deleting the partial bundle.
     */
    public String createAppLauncher(String finalExecutableFilename, String version, String copyright, boolean createDesktopIcon) {

        boolean ok = false;
        String appName;
        if (this.longName.length() > 0) {
            appName = this.longName;
        } else {
            appName = shortName;
        }
        String appDirName = appName + MacAppDirExtension;
        log.write("creating app launcher: " + appDirName);
        File appDir = buildAppDirTree(appDirName);
        if (appDir != null) {
            String iconFilename = copyIconToResources(appDir);

            // The executable keeps its name inside Contents/MacOS and is made mode 0755 by
            // copyFileToMacOS.
            ok = copyFileToMacOS(appDir, new File(installDir, finalExecutableFilename), finalExecutableFilename);

            // copy PkgInfo
            if (ok) {
                ok = copyPackageInfo(appDir);
            }

            // create Info.plist
            if (ok) {
                // The Info.plist executable entry is filled from the executableFile field, not
                // from finalExecutableFilename.
                ok = buildInfoProperty(appDir, appName, iconFilename, version, copyright);
            }

            if (ok) {
                if (createDesktopIcon) {
                    addDesktopLink(installDir, appDirName);
                } else {
                    log.write("No desktop icon created for "+appDirName);
                }
            } else {
                log.write("not ok after buildInfoProperty");
            }
        }
        if (!ok) {
            File appDir1 = new File(installDir, appDirName);
            if (appDir1.exists()) {
                FileSystem.removeDirectory(appDir1);
            }
            appDirName = null;
        }
        return appDirName;
    }

    /**
     * Creates a fresh Name.app/Contents tree under installDir and returns the Contents folder, or
     * null when the app, Contents or Resources folder cannot be made.
     */
    public File buildAppDirTree(
            String macAppDirName) {
        boolean ok = false;
        File contentsDir = null;

        // The suffix is added only when missing, so "Foo" and "Foo.app" both give "Foo.app".
        if (!macAppDirName.endsWith(MacAppDirExtension)) {
            macAppDirName = macAppDirName + MacAppDirExtension;
        }
        File appDir = new File(installDir, macAppDirName);
        // Any earlier bundle of the same name is removed first so leftover files from a previous
        // install do not survive.
        if (appDir.exists()) {
            FileSystem.removeDirectory(appDir);
        }
        ok = makeDir(installDir, macAppDirName);
        if (ok) {
            ok = makeDir(appDir, ContentsDirName);
            if (ok) {
                contentsDir = new File(appDir, ContentsDirName);
                ok = makeDir(contentsDir, MacOsDirName);
                if (!ok) {
                    log.write("unable to create Mac OS directory");
                }
                ok = makeDir(contentsDir, ResourcesDirName);
                if (ok) {
                    File resourcesDir = new File(contentsDir, ResourcesDirName);
                    // Results of the language folder calls are ignored, so a missing folder does
                    // not fail the tree; both Chinese locales give "zh", so the second of those
                    // calls finds "zh.lproj" already there.
                    makeDir(resourcesDir, Locale.ENGLISH.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, "es.lproj");              //Locale.SPANISH
                    makeDir(resourcesDir, Locale.GERMAN.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.FRENCH.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, "pl.lproj");              //Locale.POLISH
                    makeDir(resourcesDir, Locale.JAPANESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.SIMPLIFIED_CHINESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.TRADITIONAL_CHINESE.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, Locale.ITALIAN.getLanguage() + LanguageProjectExtension);
                    makeDir(resourcesDir, "pt.lproj");              //Locale.PORTUGUESE
                    makeDir(resourcesDir, "nl.lproj");              //Locale.DUTCH
                } else {
                    log.write("unable to create Mac resources directory");
                }
            } else {
                log.write("unable to create Mac contents directory");
            }
        } else {
            log.write("unable to create Mac app directory");
        }
        // Success hands back Contents, which every caller then treats as its bundle root.
        return (ok ? contentsDir : null);
    }

    /**
     * Deletes the file if present; a missing file is a no-op and a failed delete is not reported.
     */
    public void deleteLaunchScript(String filename) {
        File script = new File(filename);
        if (script.exists()) {
            script.delete();
        }
    }

    /**
     * Returns the live list, which is null until a desktop or /Applications link needed a new
     * folder.
     */
    public List getCreatedDirs() {
        return createdDirs;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // utilities
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Builds the JVM version string for the Info.plist from the
     * starter, min and max version strings.
     */
    public static String getJvmVersion(String starter, String min, String max) {
        // strip after the _ (e.g. 1.6.0_45 becomes 1.6.0)
        min = stripSubversion(min);
        // starter and min must not be null, since both are read with length() below; max is read
        // only when min is non-empty.
        max = stripSubversion(max);
        starter = stripSubversion(starter);
        
        String version;
        // A starter with a dot comes back stripped but otherwise unchanged, e.g. "1.6.0_45" gives
        // "1.6.0"; one with no dot gets "*", e.g. "9" gives "9*".
        if (starter.length() > 0) {
            version = starter;
            int i = version.indexOf(".");
            if (i != -1 && version.length() > i) {
                int j = version.substring(i).indexOf(".");
                if (j == -1) {
                    version += "*";
                }
            } else {
                version += "*";
            }
        } else if (min.length() > 0) {
            // minimum major.minor
            version = min;
            
            // With min "1.6.1" and max "1.6.1_03", max becomes "1.6.1", then "1.6"; min starts
            // with it, so the result is "1.6.1*".
            if (max.length() > 0) {
                // maximum major.minor
                int i = max.indexOf(".");
                int j = max.lastIndexOf(".");
                if (i != -1) {
                    if (i != j) {
                        max = max.substring(0, j);
                    }

                    // the minimum string should be contained in the maximum string: min=1.6.1 max=1.6.1_03
                    if (min.startsWith(max)) {
                        version += "*";
                    } else {
                        // E.g. min "1.5" and max "1.6.0": max is cut to "1.6", min does not start
                        // with it, so the result is "1.5+".
                        version += "+";
                    }
                } else {
                    version += "+";
                }
            } else {
                version += "+";
            }
        } else {
            // With neither starter nor min, the running JVM's version is used, e.g. "1.8.0_292"
            // gives "1.8.0+"; "1.5" stands in when the property is missing.
            version = stripSubversion(System.getProperty("java.version", "1.5")) +"+";
        }
        
        return version;
    }

    /**
     * Writes one indented <string> line per classpath component, mapped through
     * getClasspathComponent, e.g. "lib/a.jar:/opt/b.jar" gives "$APP_PACKAGE/../lib/a.jar" and
     * "/opt/b.jar".
     */
    public static void insertClasspath(String classpath, BufferedReader reader, PrintWriter writer) {
        String pathSeparator = File.pathSeparator;
        int i = classpath.indexOf(pathSeparator);
        while (i != -1) {
            String onePath = getClasspathComponent(classpath, i);
            writer.println(StringIndent + StringTemplate + onePath + EndStringTemplate);
            // File.pathSeparator is one character, so i + 1 skips exactly the separator.
            classpath = classpath.substring(i + 1);
            i = classpath.indexOf(pathSeparator);
        }
        // The text after the last separator, or the whole string when there is none, is always
        // written as a final entry.
        String onePath = getClasspathComponent(classpath, classpath.length());
        writer.println(StringIndent + StringTemplate + onePath + EndStringTemplate);
    }

    /**
     * Cuts at the first underscore, e.g. "1.6.0_45" gives "1.6.0"; a string with no underscore is
     * returned unchanged and null comes back as null.
     */
    private static String stripSubversion(String version) {
        String fixedVersion = version;
        if (version != null) {
            int i = version.indexOf("_");
            if (i != -1) {
                fixedVersion = version.substring(0, i);
            }
        }
        return fixedVersion;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // utilities
    ///////////////////////////////////////////////////////////////////////////////

    private void adjustLaunchScript(String launchScript, String appDirName) {
        // Rewrites a bundle's launch script so its dir= line points at the install directory;
        // installDir/appDirName/Contents/MacOS/launchScript is the file edited.
        boolean ok = true;
        File appDir = new File(installDir, appDirName);
        File contentsDir = new File(appDir, ContentsDirName);
        File macOsDir = new File(contentsDir, MacOsDirName);
        File oldFile = new File(macOsDir, launchScript);
        String oldFilename = oldFile.getPath();
        // Output goes to a sibling ".new" file so the original stays intact until the rewrite has
        // fully succeeded.
        File newFile = new File(macOsDir, launchScript + ".new");
        log.write("adjusting launch script: " + oldFilename);
        try {
            // read input file
            FileReader fr = new FileReader(oldFile);
            BufferedReader buf = new BufferedReader(fr);

            // open the output file
            FileOutputStream fos = new FileOutputStream(newFile);
            try {
                PrintWriter out = new PrintWriter(fos);
                // read the first line
                String iBuf = buf.readLine();

                // scan for templates and replace them
                while (iBuf != null) {
                    if (iBuf.startsWith("dir=")) {
                        iBuf = "dir=\"${0%/*}/../../..\"";
                    }

                    // write out the current line
                    if (iBuf != null) {
                        out.println(iBuf);
                        // read the next line whether or not we changed the current line
                        iBuf = buf.readLine();
                    }
                }
                out.close();
                fos.close();
            } catch (Exception e) {
                ok = false;
                logException("Unable to save the command " + newFile.getPath(), e);
            }

            buf.close();
            fr.close();

        } catch (IOException e1) {
            ok = false;
            log.write("Unexpected error: " + e1.getMessage());
        }
        // Only a complete rewrite replaces the original, which then gets mode 0755 back since the
        // new file was created without it.
        if (ok) {
            oldFile.delete();
            newFile.renameTo(oldFile);
            UnixCommands.chmod("0755", oldFile.getPath());
            log.write("finished adjusting script");
        }
    }

    /**
     * These three names form ~/Library/Preferences/loginwindow.plist, the file addLoginItem looks
     * for.
     */
    private static final String LibrarySubdirectory = "Library";
    private static final String PreferencesSubdirectory = "Preferences";
    private static final String LoginWindowFilename = "loginwindow.plist";

    /**
     * Returns true only when ~/Library/Preferences/loginwindow.plist exists, logging which level
     * of that path is missing otherwise; no file is written here.
     */
    private boolean addLoginItem(String launchScript, boolean hideDockIcon) {
        boolean ok = false;
        File prefsDir = null;

        File userHomeDir = new File(System.getProperty("user.home"));
        if (userHomeDir != null && userHomeDir.exists()) {
            File userLibraryDir = new File(userHomeDir, LibrarySubdirectory);
            if (userLibraryDir != null && userLibraryDir.exists()) {
                prefsDir = new File(userLibraryDir, PreferencesSubdirectory);
                if (prefsDir != null && prefsDir.exists()) {
                    File loginWindowPlist = new File(prefsDir, LoginWindowFilename);
                    if (loginWindowPlist == null || !loginWindowPlist.exists()) {
                        log.write("Unable to add login item; no loginwindow.plist");
                    } else {
                        ok = true;
                    }
                } else {
                    log.write("Unable to get the user's Preferences directory");
                }
            } else {
                log.write("Unable to get the user's Library directory");
            }
        } else {
            log.write("Unable to get the user's home directory");
        }
        return ok;
    }
    
    //
    // util
    //
    
    void rememberError(Exception e) {
        // These three overloads store the error in LangUtilities, where the static isError,
        // getLastError and getLastException read it back until clearError.
        LangUtilities.rememberError(e);
    }
    
    void rememberError(String error) {
        LangUtilities.rememberError(error);
    }
    
    void rememberError(String error, Exception e) {
        LangUtilities.rememberError(error, e);
    }
    
    /**
     * Logs the context line and the exception message, then records both as the last error.
     */
    void logException(String where, Exception e) {
        log.write(where);
        log.write("Exception: " + e.getMessage());
        rememberError(where, e);
    }
    
    void debug(String debugMessage) {
    }

    ///////////////////////////////////////////////////////////////////////////////
    // templates
    ///////////////////////////////////////////////////////////////////////////////

    private static final String DefaultJavaIconFilename = "JavaApp.icns";
    /**
     * Name of the system Java stub, looked up under DefaultFrameworkDir.
     */
    private static final String JavaApplicationStubFilename = "JavaApplicationStub";
    /**
     * Name of the stub bundled with the installer, used when the system stub is missing or empty.
     */
    private static final String JavaAppStubFilename = "JavaAppStub";
    /**
     * Name that whichever stub is found gets inside Contents/MacOS.
     */
    private static final String StartJavaAppExec = "JavaApp.bin";
    /**
     * Launch script template copied into Contents/MacOS under shortName; the admin variant below
     * replaces it when runAsAdmin is set.
     */
    private static final String JavaAppScript = "JavaApp.command";
    private static final String JavaAdminAppScript = "JavaAdminApp.command";
    private static final String JavaAdminBin = "JavaAdmin.bin";
    /**
     * Suffix of the language folders made in Resources, e.g. "en" plus this gives "en.lproj".
     */
    private static final String LanguageProjectExtension = ".lproj";

    /**
     * Folder searched first for the system JavaApplicationStub.
     */
    private static final String DefaultFrameworkDir = "/System/Library/Frameworks/JavaVM.framework/Resources/MacOS";

    public static final String PackageIconFilename = "mac-installer.icns";
    /**
     * Final name in Contents; the template copy is filled line by line into it and then deleted.
     */
    public static final String InfoPropertyFilename = "Info.plist";
    public static final String InfoJavaTemplateFilename = "InfoJavaTemplate.plist";
    public static final String InfoAppTemplateFilename = "InfoAppTemplate.plist";
    public static final String PackageInfoFilename = "PkgInfo";

    /**
     * A template line holding this key starts the classpath array that addClasspath fills.
     */
    public static final String ClasspathTemplate = "<key>ClassPath</key>";
    public static final String SplashFileTemplate = "<key>SplashFile</key>";
    public static final String KeyTemplate = "<key>";
    public static final String EndKeyTemplate = "</key>";
    public static final String ArrayTemplate = "<array>";
    public static final String EndArrayTemplate = "</array>";
    public static final String StringTemplate = "<string>";
    public static final String EndStringTemplate = "</string>";
    public static final String DictTemplate = "<dict>";
    public static final String EndDictTemplate = "</dict>";

    /**
     * Twelve spaces put in front of each classpath <string> line.
     */
    public static final String StringIndent = "            ";
    
    /**
     * Each JEX_ placeholder below is replaced where it occurs in an Info.plist template line.
     */
    private static final String JavaAppStubTemplate = "JEX_JavaAppStub";
    
    private static final String LaunchScriptTemplate = "JEX_LaunchScript";
    private static final String MenuIconNameTemplate = "JEX_MenuIconName";
    private static final String MenuLongNameTemplate = "JEX_MenuLongName";
    private static final String PackageVersionTemplate = "JEX_PackageVersion";
    private static final String PackageCopyrightTemplate = "JEX_PackageCopyright";

    // java app build info
    private static final String InstalledByTemplate = "JEX_InstalledBy";
    private static final String JvmVersionTemplate = "JEX_JvmVersion";
    private static final String WorkingDirTemplate = "JEX_WorkingDir";
    private static final String MenuExecutableFileTemplate = "JEX_MenuExecutableFile";
    private static final String MenuCommandLineArgumentsTemplate = "JEX_MenuCommandLineArguments";
    private static final String MenuSplashFileTemplate = "JEX_SplashFile";

    private static final String InstallJvmParametersTemplate = "JEX_InstallJvmParameters";

    public static final String PlatformName = "MacOsX";
    public static final String JavaVersionsDir = "/System/Library/Frameworks/JavaVM.framework/Versions";
    
    /**
     * Same tree as buildAppDirTree plus Contents/Resources/Java; the Java folder's result is
     * ignored and the Contents folder or null is returned as is.
     */
    private File buildJavaAppDirTree(String macAppDirName) {
        File appDir = buildAppDirTree(macAppDirName);
        if (appDir != null && appDir.exists() && appDir.isDirectory()) {
            File macOsDir = new File(appDir, MacOsDirName);
            makeDir(new File(appDir, ResourcesDirName), JavaDirName);
        }
        return appDir;
    }

    /**
     * Puts an icon into Contents/Resources and returns its file name for Info.plist: the
     * configured iconFilename when it copies, else the bundled default JavaApp.icns, else null.
     */
    private String copyIconToResources(File appDir) {
        boolean ok = false;
        File iconFile = null;
        String fileName = null;

        // set the javaapp bundle's icon
        if (this.iconFilename != null && this.iconFilename.length() > 0) {
            iconFile = new File(this.iconFilename);
            ok = copyIconFile(iconFile, appDir);
        } else {
            ok = false;
            // The field is set to "" so the failure message below prints an empty name rather than
            // null.
            this.iconFilename = "";
        }

        if (ok) {
            fileName = iconFile.getName();
            log.write("installed " + fileName + " to " + appDir.getPath());
        } else {
            log.write("unable to copy " + this.iconFilename + " to " + appDir.getPath());
            // The default icon is extracted once into the temp folder and reused while it exists
            // there; an extracted copy is deleted when the JVM exits.
            File appDir1 = new File(TempFiles.getDefaultDirectory(), DefaultJavaIconFilename);
            if (appDir1 != null && !appDir1.exists()) {
                ok = LangUtilities.getResourceAsFile(appDir1.getPath());
                if (ok) {
                    appDir1.deleteOnExit();
                    log.write("got " + appDir1.getPath() + " as resource");
                } else {
                    log.write("Unable to extract " + appDir1.getPath());
                    appDir1 = null;
                }
            }
            if (appDir1 != null) {
                ok = copyIconFile(appDir1, appDir);
            }
            if (ok) {
                fileName = appDir1.getName();
                log.write("installed default icon file to resources " + fileName);
            } else {
                fileName = null;
                log.write("unable to install any icon to resources");
            }
        }

        return fileName;
    }

    /**
     * Hands the Resources folder to FileSystem.copyFile as the target; returns false when the
     * source is null or missing or the copy throws.
     */
    private boolean copyIconFile(File srcIconFile, File appDir) {
        boolean ok = false;
        if (srcIconFile != null && srcIconFile.exists()) {
            File resourcesDir = new File(appDir, ResourcesDirName);
            try {
                FileSystem.copyFile(srcIconFile, resourcesDir);
                ok = true;
            } catch (Exception e) {
                ok = false;
                logException("Unable to copy icon file ("+srcIconFile.getPath()+") to " + resourcesDir.getPath(), e);
            }
        }
        return ok;
    }

    /**
     * Copies PkgInfo into the given folder (Contents), extracting it into the temp folder first
     * unless a copy is already there; false when it cannot be extracted or copied.
     */
    private boolean copyPackageInfo(File appDir) {
        boolean ok = false;
        File arguments = new File(TempFiles.getDefaultDirectory(), PackageInfoFilename);
        if (arguments != null && !arguments.exists()) {
            ok = LangUtilities.getResourceAsFile(arguments.getPath());
            if (ok) {
                arguments.deleteOnExit();
            } else {
                log.write("Unable to extract " + arguments.getPath());
                arguments = null;
            }
        }
        if (arguments == null) {
            ok = false;
            log.write("Unable to extract " + PackageInfoFilename);
        } else {
            try {
                FileSystem.copyFile(arguments, appDir);
                ok = true;
            } catch (Exception e) {
                ok = false;
                logException("Unable to copy " + arguments.getPath() + " to " + appDir.getPath(), e);
            }
        }
        return ok;
    }

    // return the new app name
    private String setupJavaApp(File appDir, String launchScript) {
        // Returns launchScript once the stub and the script are in Contents/MacOS, or null; a stub
        // failure skips both copies.
        String newLaunchScript = null;
        if (copyJavaStub(appDir)) {
            String sourceFilename = JavaAppScript;
            // An admin launch needs JavaAdmin.bin beside the stub and uses the admin script
            // template; a failed JavaAdmin.bin copy is only logged, since the result below depends
            // on the script copy alone.
            if (runAsAdmin) {
                File sourceFile = getFile(JavaAdminBin);
                if (sourceFile != null && copyFileToMacOS(appDir, sourceFile, JavaAdminBin)) {
                    newLaunchScript = launchScript;
                } else {
                    log.write("Unable to copy " + JavaAdminBin);
                }
                sourceFilename = JavaAdminAppScript;
            }
            File sourceFile = getFile(sourceFilename);
            // The script is stored under launchScript (shortName), the name Info.plist names as
            // the Java stub.
            if (sourceFile != null && copyFileToMacOS(appDir, sourceFile, launchScript)) {
                newLaunchScript = launchScript;
            } else {
                log.write("Unable to copy " + sourceFilename);
            }
        }
        return newLaunchScript;
    }

    private boolean copyJavaStub(File appDir) {
        boolean ok = false;
        // The system stub is used only when it exists and is non-empty; otherwise the bundled one
        // is fetched through getFile.
        File file = new File(DefaultFrameworkDir, JavaApplicationStubFilename);
        if (file == null || !file.exists() || file.length() == 0) {
            // fall back to the stub distributed with the installer
            log.write("getting distributed java stub");
            file = getFile(JavaAppStubFilename);
        }
        if (file != null) {
            ok = copyFileToMacOS(appDir, file, StartJavaAppExec);
        } else {
            log.write("Unable to get " + JavaAppStubFilename);
        }
        return ok;
    }

    /**
     * Finds a support file: an existing copy in the temp folder first, then one extracted from
     * resources, then "macapp/<filename>" under the current directory; null when none exists.
     */
    private File getFile(String filename) {
        File resourceFile = new File(TempFiles.getDefaultDirectory(), filename);
        // An already present temp copy is reused without extracting again.
        if (resourceFile != null && !resourceFile.exists()) {
            boolean ok = LangUtilities.getResourceAsFile(resourceFile.getPath());
            if (ok) {
                resourceFile.deleteOnExit();
            } else {
                // fall back to the macapp directory under the current directory
                File macappDir = new File(System.getProperty("user.dir", ""), "macapp");
                resourceFile = new File(macappDir, filename);
                if (!resourceFile.exists()) {
                    resourceFile = null;
                }
            }
        }
        return resourceFile;
    }

    /**
     * Copies sourceFile to Contents/MacOS/fileName, making MacOS first when missing, and sets mode
     * 0755 on the result; false when the source is null or missing or the copy throws.
     */
    private boolean copyFileToMacOS(File appDir, File sourceFile, String fileName) {
        boolean ok = false;
        if (sourceFile != null && sourceFile.exists()) {
            File macossDir = new File(appDir, MacOsDirName);
            File destFile = new File(macossDir, fileName);
            try {
                if (!macossDir.exists()) {
                    log.write("Creating " + macossDir.getPath());
                    makeDir(appDir, MacOsDirName);
                }
                log.write("Copying " + sourceFile.getPath());
                log.write("     to " + destFile.getPath());
                FileSystem.copyFile(sourceFile, destFile);
                if (destFile != null && destFile.exists()) {
                    UnixCommands.chmod("0755", destFile.getPath());
                    log.write("configured: " + destFile.getPath());
                } else {
                    log.write("File doesn't exist: " + destFile.getPath());
                }
                // Success here means only that the copy did not throw; a destination missing
                // afterwards is logged but still counts as ok.
                ok = true;
            } catch (Exception e) {
                ok = false;
                logException("Unable to copy file", e);
            }
        }
        return ok;
    }

    /**
     * Fills the plain app template into Contents/Info.plist: extracts it to temp if needed, copies
     * it into Contents, rewrites it, then deletes the copy; returns the rewrite result.
     */
    private boolean buildInfoProperty(File appDir, String dockDisplayName, String iconFilename, String version, String copyright) {
        boolean ok = false;
        File infoTemplateFile = new File(TempFiles.getDefaultDirectory(), InfoAppTemplateFilename);
        if (infoTemplateFile != null && !infoTemplateFile.exists()) {
            ok = LangUtilities.getResourceAsFile(infoTemplateFile.getPath());
            if (ok) {
                infoTemplateFile.deleteOnExit();
            } else {
                log.write("Unable to extract " + infoTemplateFile.getPath());
                infoTemplateFile = null;
            }
        }
        if (infoTemplateFile == null) {
            ok = false;
            log.write("Unable to extract " + InfoAppTemplateFilename);
        } else {
            try {
                FileSystem.copyFile(infoTemplateFile, appDir);
                ok = modifyInfoProperties(appDir, dockDisplayName, iconFilename, version, copyright);
                // The copied template is deleted whether or not the rewrite succeeded.
                File infoTemplate = new File(appDir, InfoAppTemplateFilename);
                infoTemplate.delete();
            } catch (Exception e) {
                ok = false;
                logException("Unable to copy " + infoTemplateFile.getPath() + " to " + appDir.getPath(), e);
            }
        }
        return ok;
    }

    /**
     * Reads Contents/InfoAppTemplate.plist and writes Contents/Info.plist, replacing placeholders
     * with raw, unescaped values.
     */
    private boolean modifyInfoProperties(File appDir, String dockDisplayName, String iconFilename, String version, String copyright) {
        boolean ok = true;
        try {
            File infoPropertyTemplateFile = new File(appDir, InfoAppTemplateFilename);
            // read input file
            FileReader fr = new FileReader(infoPropertyTemplateFile);
            BufferedReader buf = new BufferedReader(fr);
            
            // open the output file
            File patchedInfoFile = new File(appDir, InfoPropertyFilename);
            FileOutputStream fos = new FileOutputStream(patchedInfoFile);
            try {
                PrintWriter out = new PrintWriter(fos);
                int i;
                // read the first line
                String iBuf = buf.readLine();
                
                // scan for templates and replace them
                while (iBuf != null) {
                    // Only the first placeholder found on a line, checked in this order, is
                    // replaced, and only its first occurrence; e.g. a line with both
                    // JEX_LaunchScript and JEX_MenuIconName keeps the icon placeholder.
                    i = iBuf.indexOf(LaunchScriptTemplate);
                    if (i != -1) {
                        iBuf = iBuf.substring(0, i) + this.executableFile + iBuf.substring(i + LaunchScriptTemplate.length());
                        log.write("Executable file: " + this.executableFile);
                    } else {
                        i = iBuf.indexOf(MenuIconNameTemplate);
                        if (i != -1) {
                            iBuf = iBuf.substring(0, i) + iconFilename + iBuf.substring(i + MenuIconNameTemplate.length());
                            log.write("icon filename: " + iconFilename);
                        } else {
                            i = iBuf.indexOf(MenuLongNameTemplate);
                            if (i != -1) {
                                iBuf = iBuf.substring(0, i) + dockDisplayName + iBuf.substring(i + MenuLongNameTemplate.length());
                                log.write("bundle name: " + dockDisplayName);
                            } else {
                                i = iBuf.indexOf(PackageVersionTemplate);
                                if (i != -1) {
                                    iBuf = iBuf.substring(0, i) + version + iBuf.substring(i + PackageVersionTemplate.length());
                                    log.write("app version: " + version);
                                } else {
                                    i = iBuf.indexOf(PackageCopyrightTemplate);
                                    if (i != -1) {
                                        iBuf = iBuf.substring(0, i) + copyright + iBuf.substring(i + PackageCopyrightTemplate.length());
                                        log.write("info about app: " + copyright);
                                    }
                                }
                            }
                        }
                    }
                    
                    // write out the current line
                    if (iBuf != null) {
                        // Every line, changed or not, is written and the next one read, so the
                        // output has as many lines as the template.
                        out.println(iBuf);
                        // read the next line whether or not we changed the current line
                        iBuf = buf.readLine();
                    }
                }
                out.close();
                fos.close();
            } catch (Exception e) {
                ok = false;
                logException("Unable to save the updated properties " + patchedInfoFile.getPath(), e);
            }
            
            buf.close();
            fr.close();
            
        } catch (IOException e1) {
            // Failure to open the template or create Info.plist returns false without a log entry.
            ok = false;
        }
        return ok;
    }

    /**
     * Java twin of buildInfoProperty using InfoJavaTemplate.plist; the copied template is deleted
     * after the rewrite.
     */
    private boolean buildJavaInfoProperty(
            File appDir,
            String launchScript, String dockDisplayName,
            String iconFilename, String version,
            String classpath, String jvmParameters,
            String javaVersion, String copyright,
            String whoInstalledIt) {
        boolean ok = false;
        File infoTemplateFile = new File(TempFiles.getDefaultDirectory(), InfoJavaTemplateFilename);
        if (infoTemplateFile != null && !infoTemplateFile.exists()) {
            ok = LangUtilities.getResourceAsFile(infoTemplateFile.getPath());
            if (ok) {
                infoTemplateFile.deleteOnExit();
            } else {
                log.write("Unable to extract " + infoTemplateFile.getPath());
                infoTemplateFile = null;
            }
        }
        if (infoTemplateFile == null) {
            ok = false;
            log.write("Unable to extract " + InfoJavaTemplateFilename);
        } else {
            try {
                FileSystem.copyFile(infoTemplateFile, appDir);
                ok = modifyJavaInfoProperties(
                        appDir,
                        launchScript, dockDisplayName,
                        iconFilename, version,
                        classpath, jvmParameters,
                        javaVersion, copyright,
                        whoInstalledIt);
                new File(appDir, InfoJavaTemplateFilename).delete();
            } catch (Exception e) {
                ok = false;
                logException("Unable to copy " + infoTemplateFile.getPath() + " to " + appDir.getPath(), e);
            }
        }
        return ok;
    }

    /**
     * Reads Contents/InfoJavaTemplate.plist and writes Contents/Info.plist, passing each value
     * through escapeString, so every value used must be non-null.
     */
    private boolean modifyJavaInfoProperties(
            File appDir,
            String launchScript, String menuLongName,
            String iconFilename, String version,
            String classpath, String jvmParameters,
            String javaVersion, String copyright,
            String whoInstalledIt) {
        boolean ok = true;
        try {
            int i;
            // if the working directory is the same as the install dir,
            // the path value will be "$APP_PACKAGE/.."
            // if the working directory is under the install dir,
            // it is made relative to "$APP_PACKAGE/.."
            String workingDir = this.workingDir;
            // E.g. installDir "/Applications/Foo": a working dir equal to it becomes
            // "$APP_PACKAGE/..", "/Applications/Foo/data" becomes "$APP_PACKAGE/../data", and
            // "/var/foo" stays absolute.
            if (this.workingDir.equals(this.installDir)) {
                workingDir = MacAppVariable;
            } else {
                if (this.workingDir.startsWith(this.installDir)) {
                    String subdir = this.workingDir.substring(this.installDir.length());
                    if (!subdir.startsWith("/")) {
                        subdir = "/" + subdir;
                    }
                    workingDir = MacAppVariable + subdir;
                }
            }
            log.write("mac working dir: " + workingDir);
            
            File infoPropertyTemplateFile = new File(appDir, InfoJavaTemplateFilename);
            // read input file
            FileReader fr = new FileReader(infoPropertyTemplateFile);
            BufferedReader buf = new BufferedReader(fr);
            
            // open the output file
            File infoPropertyFile = new File(appDir, InfoPropertyFilename);
            FileOutputStream fos = new FileOutputStream(infoPropertyFile);
            try {
                PrintWriter out = new PrintWriter(fos);
                
                // read the first line
                String iBuf = buf.readLine();
                
                // scan for templates and replace them
                while (iBuf != null) {
                    // As in the plain template, only the first matching placeholder on a line is
                    // handled, in the order listed here.
                    if ((i = iBuf.indexOf(JavaAppStubTemplate)) != -1) {
                        String js = escapeString(launchScript);
                        iBuf = iBuf.substring(0, i) + js + iBuf.substring(i + JavaAppStubTemplate.length());
                        log.write("Java stub app: " + js);
                    } else if ((i = iBuf.indexOf(MenuIconNameTemplate)) != -1) {
                        String ffs = escapeString(iconFilename);
                        iBuf = iBuf.substring(0, i) + ffs + iBuf.substring(i + MenuIconNameTemplate.length());
                        log.write("icon filename: " + ffs);
                    } else if ((i = iBuf.indexOf(MenuLongNameTemplate)) != -1) {
                        String mlm = escapeString(menuLongName);
                        iBuf = iBuf.substring(0, i) + mlm + iBuf.substring(i + MenuLongNameTemplate.length());
                        log.write("bundle name: " + mlm);
                    } else if ((i = iBuf.indexOf(PackageVersionTemplate)) != -1) {
                        String vvv = escapeString(version);
                        iBuf = iBuf.substring(0, i) + vvv + iBuf.substring(i + PackageVersionTemplate.length());
                        log.write("app version: " + vvv);
                    } else if ((i = iBuf.indexOf(JvmVersionTemplate)) != -1) {
                        String jv = escapeString(javaVersion);
                        iBuf = iBuf.substring(0, i) + jv + iBuf.substring(i + JvmVersionTemplate.length());
                        log.write("jvm version: " + jv);
                    } else if ((i = iBuf.indexOf(WorkingDirTemplate)) != -1) {
                        String wd = escapeString(workingDir);
                        iBuf = iBuf.substring(0, i) + wd + iBuf.substring(i + WorkingDirTemplate.length());
                        log.write("working dir: " + wd);
                    } else if ((i = iBuf.indexOf(MenuExecutableFileTemplate)) != -1) {
                        String ef = escapeString(this.executableFile);
                        iBuf = iBuf.substring(0, i) + ef + iBuf.substring(i + MenuExecutableFileTemplate.length());
                        log.write("main class filename: " + ef);
                    } else if ((i = iBuf.indexOf(MenuCommandLineArgumentsTemplate)) != -1) {
                        String commandLineArguements = escapeString(this.commandLineArguments);
                        iBuf = iBuf.substring(0, i) + commandLineArguements + iBuf.substring(i + MenuCommandLineArgumentsTemplate.length());
                        log.write("command line arguments: " + commandLineArguements);
                    } else if ((i = iBuf.indexOf(MenuSplashFileTemplate)) != -1) {
                        // With no splash file the placeholder is left in the line as written in
                        // the template.
                        String splashFile = "";
                        if (this.splashFile != null && this.splashFile.length() > 0) {
                            splashFile = escapeString(this.splashFile);
                            iBuf = iBuf.substring(0, i) + splashFile + iBuf.substring(i + MenuSplashFileTemplate.length());
                        }
                        log.write("splash file: " + splashFile);
                    } else if ((i = iBuf.indexOf(InstallJvmParametersTemplate)) != -1) {
                        String jvmParms = escapeString(jvmParameters);
                        iBuf = iBuf.substring(0, i) + jvmParms + iBuf.substring(i + InstallJvmParametersTemplate.length());
                        log.write("jvm parameters: " + jvmParms);
                    } else if ((i = iBuf.indexOf(PackageCopyrightTemplate)) != -1) {
                        String c = escapeString(copyright);
                        iBuf = iBuf.substring(0, i) + c + iBuf.substring(i + PackageCopyrightTemplate.length());
                        log.write("info about app: " + c);
                    } else if ((i = iBuf.indexOf(InstalledByTemplate)) != -1) {
                        String iiby = escapeString(whoInstalledIt);
                        iBuf = iBuf.substring(0, i) + iiby + iBuf.substring(i + InstalledByTemplate.length());
                        log.write("installed by: " + iiby);
                    } else if ((i = iBuf.indexOf(ClasspathTemplate)) != -1) {
                        // With a classpath, the key line is written here and addClasspath writes
                        // the array lines that follow; its return is the line that ended the
                        // array, written by the common step below.
                        if (classpath != null && classpath.length() > 0) {
                            out.println(iBuf);
                            iBuf = addClasspath(escapeString(classpath), buf, out);
                        } else {
                            log.write("no classpath defined");
                        }
                    }
                    
                    // write out the current line
                    if (iBuf != null) {
                        // The null check matters after addClasspath, which returns null when the
                        // template ended or a read failed; the loop then stops.
                        out.println(iBuf);
                        // read the next line whether or not we changed the current line
                        iBuf = buf.readLine();
                    }
                }
                out.close();
                fos.close();
            } catch (Exception e) {
                ok = false;
                logException("Unable to save the updated properties " + infoPropertyFile.getPath(), e);
            }
            
            buf.close();
            fr.close();
            
        } catch (IOException e1) {
            ok = false;
        }
        return ok;
    }

    /**
     * Copies template lines after the ClassPath key until the first line holding </array>, <key>,
     * </key> or </dict>, or the end; returns that stopping line unwritten so the caller writes it.
     */
    private String addClasspath(String classpath, BufferedReader buf, PrintWriter out) {
        String iBuf = null;
        boolean endOfPlist = false;
        boolean openArray = false;
        while (!endOfPlist) {
            try {
                // read the next line
                iBuf = buf.readLine();
                
                // <array> and </array> must sit on separate lines: a single line with both counts
                // as a stopping line before the array is seen as open.
                if (
                        iBuf == null ||
                        iBuf.indexOf(EndArrayTemplate) >= 0 ||
                        iBuf.indexOf(KeyTemplate) >= 0 ||
                        iBuf.indexOf(EndKeyTemplate) >= 0 ||
                        iBuf.indexOf(EndDictTemplate) >= 0) {
                    endOfPlist = true;
                } else {
                    out.println(iBuf);
                    if (iBuf.indexOf(ArrayTemplate) >= 0) {
                        openArray = true;
                    }
                }
            } catch (Exception e) {
                endOfPlist = true;
                iBuf = null;
                logException("Unable to readLine of " + InfoPropertyFilename, e);
            }
        }
        
        // add the classpath
        if (!openArray || iBuf.indexOf(EndArrayTemplate) < 0) {
            if (openArray) {
                log.write("start of classpath's array found");
            }
            log.write("unable to set the classpath: " + iBuf);
        } else {
            insertClasspath(classpath, buf, out);
        }
        return iBuf;
    }

    /**
     * Maps one component to a bundle path: "." gives "$APP_PACKAGE/..", "./lib" gives
     * "$APP_PACKAGE/../lib", "../x" gives "$APP_PACKAGE/../../x", "lib/a.jar" gives
     * "$APP_PACKAGE/../lib/a.jar", and absolute or $APP_PACKAGE/ paths stay as they are.
     */
    private static String getClasspathComponent(String classpath, int i) {
        String onePath = classpath.substring(0, i);
        if (onePath.startsWith(".")) {
            if (onePath.length() > 1) {
                if (onePath.startsWith("." + File.separator)) {
                    // classpath.substring(1, i) drops only the dot and keeps the separator that
                    // follows it.
                    onePath = MacAppVariable + classpath.substring(1, i);
                } else {
                    onePath = MacAppVariable + File.separator + onePath;
                }
            } else {
                onePath = MacAppVariable;
            }
        } else if (onePath.startsWith(MacAppPackage) || onePath.startsWith(File.separator)) {
            // leave it be
        } else {
            onePath = MacAppVariable + File.separator + onePath;
        }
        return onePath;
    }

    /**
     * The link is named after the target itself, e.g. "Foo.app" pointing at installDir/Foo.app.
     */
    private void addDesktopLink(String installDir, String menuShortName) {
        addDesktopLink(installDir, menuShortName, menuShortName);
    }

    /**
     * Links installDir/menuShortName into the Desktop under menuLongName, and also into
     * /Applications unless installDir already starts with "/Applications".
     */
    private void addDesktopLink(String installDir, String menuShortName, String menuLongName) {

        // add link for user's deskop
        String deskTopDir = getDesktopDirectory();
        if (deskTopDir != null && deskTopDir.length() > 0) {
            addDesktopLink(installDir, menuShortName, deskTopDir, menuLongName);
        } else {
            log.write("Unable to get the user's desktop directory ");
        }
        
        // maybe add link for Applications directory;
        // apps already installed in /Applications are excluded
        if (installDir.startsWith(MacAppDir)) {
            log.write("app dir is in " + MacAppDir + " so no need for special icon");
        } else {
            addDesktopLink(installDir, menuShortName, MacAppDir, menuLongName);
        }
    }

    /**
     * Makes desktopDir, recording any new folders, then calls UnixCommands.ln from
     * linkDir/installFile to desktopDir/menuLongName; when the folder still does not exist no link
     * is made.
     */
    private void addDesktopLink(String linkDir, String installFile, String desktopDir, String menuLongName) {
        File desktopDirFile = new File(desktopDir);
        if (!desktopDirFile.exists()) {
            createSubfolders(desktopDirFile);
        }

        if (desktopDirFile.exists()) {
            File fromLinkFile = new File(linkDir, installFile);
            File toLinkFile = new File(desktopDirFile, menuLongName);
            UnixCommands.ln(fromLinkFile.getPath(), toLinkFile.getPath());
            log.write("Linked " + fromLinkFile.getPath() + " to " + toLinkFile.getPath());
        }
    }

    /**
     * String form of makeDir; the parent path is wrapped in a File.
     */
    private boolean makeDir(String parent, String subdir) {
        return makeDir(new File(parent), subdir);
    }

    /**
     * Creates parent/subdir with any missing parents and sets mode 0755; true when the folder
     * exists afterwards, so an existing folder counts as success even though mkdirs returns false
     * for it.
     */
    private boolean makeDir(File parent, String subdir) {
        boolean created = false;
        boolean ok = true;
        File dir = new File(parent, subdir);
        try {
            created = dir.mkdirs();
            log.write("created " + dir.getPath() + " ok: " + created);
            dir = new File(parent, subdir);
            // Existence is checked again because mkdirs returning false does not mean failure when
            // the folder was already there.
            if (!dir.exists() || !dir.isDirectory()) {
                ok = false;
                log.write(dir.getPath() + " doesn't exist or isn't a directory");
            } else {
                log.write(subdir + " exists");
                // add leading 0 for Octal.
                UnixCommands.chmod("0755", dir.getPath());
            }
        } catch (Exception e) {
            ok = false;
            logException("unable to make dir: " + dir.getPath(), e);
        }
        return ok;
    }

    /**
     * Creates dir through MakeDirs and appends each folder path it reports as new to createdDirs,
     * creating that list on first use.
     */
    private void createSubfolders(File dir) {
        MakeDirs folders = new MakeDirs();
        folders.mkdirs(dir);
        List newFolders = folders.getCreatedDirs();
        if (newFolders == null || newFolders.isEmpty()) {
            log.write("no newly created subdirectories");
        } else {
            if (createdDirs == null) {
                createdDirs = new Vector();
            }
            int size = newFolders.size();
            int i = 0;
            while (i < size) {
                // Entries from MakeDirs are cast to String, so its list must hold path strings.
                String path = (String) newFolders.get(i++);
                createdDirs.add(path);
                log.write("created dir: " + path);
            }
        }
    }

    /**
     * Prepares a value for a plist text node. An & is left alone only when the character four
     * places after it is ';', so an existing &amp; is not doubled; any other & becomes &amp;, e.g.
     * "A & B" becomes "A &amp; B". Every "//" then becomes "&#47;&#47;", e.g. "a//b" becomes
     * "a&#47;&#47;b". theString must not be null.
     */
    public static String escapeString(String theString) {
        String newString = theString;
        
        // escape ampersands
        int i = newString.indexOf("&");
        while (i >= 0) {
            // Only an & with ';' exactly four places on is kept, so "&amp;" and "&#47;" stay,
            // while "&lt;" becomes "&amp;lt;" and a trailing "&" becomes "&amp;".
            if (newString.substring(i).length() < 4 ||
                    !newString.substring(i+4).startsWith(";"))
            {
                newString = newString.substring(0, i) + "&amp;" + newString.substring(i+1);
            }
            // The next search starts one past the current &, which skips the &amp; just written.
            if (newString.substring(i).length() > 1) {
                int start = i + 1;
                i = newString.substring(start).indexOf("&");
                if (i >= 0) {
                    i += start;
                }
            } else {
                i = -1;
            }
        }
        
        // comment out "//"
        i = newString.indexOf("//");
        // The ampersand pass runs first so the & in each inserted "&#47;" is not escaped again;
        // each pass removes one "//" and the replacement holds no '/', so the loop ends, e.g.
        // "///" gives "&#47;&#47;/".
        while (i >= 0) {
            newString = newString.substring(0, i) + "&#47;&#47;" + newString.substring(i+2);
            i = newString.indexOf("//");
        }
        
        return newString;
    }
}
