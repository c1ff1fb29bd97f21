/*
 * Holds the fixed values shared across the program's build, install, update and uninstall code,
 * and has no methods or state. The values are directory and file names, file extensions, bracketed
 * tokens for command templates, property keys, command-line arguments, uninstall instruction words
 * and space-padded placeholders. Several names are built here from other constants, such as file
 * names that append an extension constant, so changing one extension changes every name built on
 * it. Each String and the boolean is a compile-time constant, so classes that use one keep its
 * value and must be recompiled after it changes.
 */
package com.valbeza.JExpress;

import java.awt.Color;

/**
 * A class can implement this interface to use every constant without qualification; with no
 * methods to implement, doing so adds no other obligations.
 */
public interface JExpressConstants {

    /**
     * Starts with a space so it can follow a name directly; the © character means the source must
     * be read with an encoding that keeps it intact.
     */
    public static final String CopyrightSuffix = " © 1997-2013 Vendorsoft.example";
    public static final String Copyright = "Copyright  © 1997-2013 Vendorsoft.example";
    /**
     * Absolute Unix-style path, used as given with no token expansion.
     */
    public static final String DefaultParentAppDir = "/usr/local/bin";

    // These are used for building
    public static final String InstallerDirectory = "JExpressInstaller";// subdir
    public static final String UpdaterDirectory = "JExpressUpdater";// subdir
    public static final String UninstallerDirectory = "JExpressUninstaller";// subdirs
    public static final String BuilderDirectory = "JExpressBuilder";// subdir
    /**
     * Bare directory names with no separators, so callers join them to a parent path themselves.
     */
    public static final String UserJExpressDirectory = "JExpress";
    public static final String WebPagesDirectory = "webpages";
    public static final String UpdatesDirectory = "updates";
    public static final String PlatformsDirectory = "platforms";
    public static final String PureJavaDirectory = "PureJava";
    public static final String WindowsDirectory = "Windows";
    public static final String StandaloneDirectory = "Standalone";
    public static final String WebDirectory = "Web";
    public static final String TempDirectory = "temp";
    public static final String UserInstallerDirectory = "install";// subdir
    public static final String UpdateManifestDirectory = "JEX-INF";
    public static final String CustomUninstallDir = "CustomUninstaller";
    public static final String UninstallerSubdir = "uninstaller";
    public static final String InstallersSubdir = "installers";
    public static final String ConfigDirectory = "config";
    public static final String CopyCheqDirectory = "copycheq";
    public static final String ThemesDirectory = "themes";
    public static final String SynthSubdir = "synth";
    public static final String NimRODSubdir = "nimrod";
    public static final String NimbusSubdir = "nimbus";
    public static final String ServicesDirectory = "services";
    public static final String WinAppDirectory = "winapp";
    public static final String JavaMenusDirectory = "javamenus";
    /**
     * Package and class names written as plain strings are not checked by the compiler, so
     * renaming a package leaves these stale until they are edited by hand.
     */
    public static final String BuilderPackage = "com.valbeza.JExpress.Builder";
    public static final String InstallerPackage = "com.valbeza.JExpress.Installer";
    public static final String UpdaterPackage = "com.valbeza.JExpress.Updater";
    public static final String UninstallerPackage = "com.valbeza.JExpress.Uninstaller";

    // File extensions
    public static final String ClassFileExtension = "class";
    /**
     * Extensions are stored without a leading dot, so callers add the "." themselves, as the
     * derived names below do.
     */
    public static final String HtmlFileExtension = "html";
    public static final String WindowsIconExtension = "ico";
    public static final String MacOsXIconExtension ="icns";
    public static final String KdePngIconExtension ="png";
    public static final String KdeXpmIconExtension ="xpm";
    public static final String JarFileExtension = "jar";
    public static final String ZipFileExtension = "zip";
    public static final String GzipFileExtension = "gz";
    /**
     * Contains a dot itself, so code that splits a file name at its last dot sees only "gz" for a
     * name ending in this.
     */
    public static final String TarGzipFileExtension = "tar.gz";
    public static final String BatchFileExtension = "bat";
    /**
     * Differs from ProjectFileSuffix only in case; on case-sensitive file systems the two produce
     * different names.
     */
    public static final String JarFileSuffix = "Jex";
    public static final String ProjectFileSuffix = "jex";
    /**
     * Unlike the other extensions, this one includes the dot, giving ".jex", while
     * ProjectFileSuffix is the same text without it.
     */
    public static final String ProjectFileExtension = ".jex";

    // Variables for tokenized command strings
    public static final String AppNameVariable = "[$AppName]";
    public static final String AuthorVariable = "[$Author]";
    public static final String WebsiteVariable = "[$Website]";
    public static final String VersionVariable = "[$Version]";
    public static final String ArchitectureVariable = "[$Arch]";
    public static final String InstallerExecVariable = "[$InstallerExec]";
    public static final String DownloadUrlVariable = "[$DownloadUrl]";
    public static final String WebStartJarVariable = "[$WebStartJar]";
    public static final String CrossPlatformJarVariable = "[$CrossPlatformJar]";
    public static final String PlatformVariable = "[$Platform]";
    public static final String CrossPlatformName = "cross-platform";
    /**
     * Expands to "[$AppName]-[$Platform]-installer-[$Version].jar"; with AppName "Demo", Platform
     * "cross-platform" and Version "1.0" substituted, it reads
     * "Demo-cross-platform-installer-1.0.jar".
     */
    public static final String CrossPlatformExecName = AppNameVariable + "-" + PlatformVariable + "-installer-" + VersionVariable + "." + JarFileExtension;
    public static final String WebStartPlatformName = "Java Web Start";
    /**
     * Concatenation of literals, giving "jexpresswebstart.jar".
     */
    public static final String WebStartWrapperJar = "jexpresswebstart." + JarFileExtension;

    // Constants used in project and options
    public static final String SelfExtratorJvmInstaller = "selfExtratorJvmInstaller";
    public static final String ThirdPartyJvmInstaller = "thirdPartyJvmInstaller";
    public static final String SelfExtratorJvmVersion = "selfExtratorJvmVersion";
    public static final String ThirdPartyJvmVersion = "thirdPartyJvmVersion";

    // constants used in install and uninstall
    public static final String JexOptionsFilename = "options." + JExpressConstants.ProjectFileSuffix;
    /**
     * Same text as JexControlPropertiesFilename below, so both constants name the file
     * "jex.control".
     */
    public static final String InstallOptionsFilename = "jex.control";
    public static final String PlatformOptionsFilename = "platform.properties";
    public static final String CustomPlatformOptionsFilename = "custom.platform.properties";
    public static final String DefaultOptionsFilename = "jex.developer";
    public static final String JexDataFilename = "jex.data";
    public static final String DefaultProjectFilename = "default";
    public static final String DefaultJpegUpdaterImage = "jexupd.jpg";
    public static final String DefaultUpdaterIcon = "jexupd";
    public static final String DefaultUninstallerIcon = "jexuninstall";
    public static final String DefaultJpegInstallerImage = "jexinst.jpg";
    /**
     * Its "load" stem matches CustomLoaderPrefix on the next line.
     */
    public static final String RawLoaderFilename = "load.class";
    public static final String CustomLoaderPrefix = "load";
    public static final String StandalonePureJavaPrefix = "install";
    public static final String RegistrationFilename = "JExpressRegistration.class";
    public static final String JExpressCopyCheqClassname = "JExpressCopyCheq.class";
    public static final String SystemChangesFilename = "changes.txt";
    public static final String VersionFilename = "version.txt";
    public static final String CreatedFilename = "created.txt";
    public static final String UpdateControlPropertiesFilename = "update.control";
    public static final String JexControlPropertiesFilename = "jex.control";
    public static final String UninstallOptionsFilename = "uninstall.control";
    public static final String UninstallPathFilename = "uninstall.path";
    public static final String NativeStartDirFilename = "startdir.txt";
    public static final String NativePropertiesFilename = "native.properties";
    /**
     * Concatenation gives "jexlogo-West.png", which ends in .png.
     */
    public static final String JExpressJpegLogoFilename = "jexlogo-" + "West" + ".png";
    public static final String AutoRunInfFilename = "AUTORUN.INF";
    public static final String NativeInstallerLog = "jinstall.log";
    public static final String UpdateManifestFilename = "JEX-MANIFEST.MF";
    public static final String MacInstallerCommandFilename = "jinstall.command";
    public static final String GzipListFilename = "gzipList.txt";
    public static final String BuilderWaitFilename = "jexwait.sem";
    public static final String AutoStartupUninstallerFile = "autostartupuinstall";
    public static final String UserInterfacesFile = "interfaces.txt";
    public static final String CopyCheqApiJar = "copycheqapi." + JarFileExtension;
    public static final String LicenseOptionsFilename = "copycheq.control";
    /**
     * Built from the batch extension, giving "install-service.bat".
     */
    public static final String WindowsInstallServiceTemplate = "install-service." + BatchFileExtension;
    public static final String WindowsServiceApp = "winservice";
    public static final String WindowsServiceIa64Directory = "ia64";
    public static final String WindowsServiceAmd64Directory = "amd64";

    // constants used only in project
    public static final String Classpath = "classpath";
    public static final String FilesList = "filesList";
    public static final String SingleFileGroup = "singleFileGroup";
    public static final String TellUserHowToStart = "tellUserHowToStart";
    public static final String SelectedNativePlatformsWithJvm = "selectedNativePlatformsWithJvm";
    public static final String SelectedNativePlatformsNoJvm = "selectedNativePlatformsNoJvm";
    public static final String SelectedSpecialPlatforms = "selectedSpecialPlatforms";
    public static final String CustomInstallClassesDir = "customInstallClassesDir";
    public static final String CustomUninstallClassesDir = "customUninstallClassesDir";
    public static final String CustomUpdateClassesDir = "customUpdateClassesDir";
    public static final String PlatformsParentDir = "platformsParentDir";
    public static final String CurrentProjectFilename = "currentProjectFilename";
    public static final String CurrentProjectDirectory = "currentProjectDirectory";

    // constants used in project, options, and defaults
    public static final String RecentJexProjects = "recentJexProjects";
    public static final String UserInterface = "userInterface";
    public static final String LastTab = "lastTab";

    // constants used only in options and defaults
    public static final String JexDataDir = "jexDataDir";

    // constants used only in defaults
    public static final String DefaultBrowser = "browser";
    public static final String DefaultLookAndFeel = "lookAndFeel";
    public static final String DefaultUseTooltips = "useTooltips";
    public static final String DefaultShowIcons = "showIcons";
    public static final String DefaultShowLaunchDialog = "showLaunchDialog";
    public static final String DefaultTempDirectory= "tempDirectory";
    public static final String UpdateScriptName = "update";
    /**
     * The trailing space lets a name be appended directly, so "Update " followed by "Demo" gives
     * "Update Demo".
     */
    public static final String UpdateMenuPrefix = "Update ";

    // constants used only in install and uninstall
    public static final String BuildX32Installer = "buildX32Installer";
    public static final String BuildX64Installer = "buildX64Installer";
    public static final String BackgroundImageLayout = "Background";
    public static final String DefaultSynthTheme = "defaultSynthTheme";
    public static final String TestDesktopIcons = "testDesktopIcons";
    public static final String JavaAppProgramName = "programName";
    public static final String JavaAppExecutable = "execFilename";
    public static final String JavaAppArguments = "args";
    /**
     * Ends with a space, so text appended directly after stays a separate argument.
     */
    public static final String JavaAppStandardArguments = "-Dswing.aatext=true ";
    public static final String JavaAppStartDir = "startDir";
    /**
     * Like UpdateMenuPrefix, the trailing space separates the prefix from the name that follows
     * it.
     */
    public static final String TestDesktopIconPrefix = "Test ";
    /**
     * The long runs of trailing spaces belong to the value, so any equality test or search against
     * these strings needs the exact padded text, and changing the padding changes the value.
     */
    public static final String JavaAppPropertiesFilename    = "QzjQzjJavaAppPropertiesFilename                                                                                                                                                                                                                                                                             ";
    public static final String JavaAppPropertiesAltDir      = "QzyQzyJavaAppPropertiesAltDir                                                                                                                                                                                                                                                                               ";
    public static final String LicenseAccountTemplate       = "QzxQzxLicenseAccount                                                                                                  ";
    public static final String LicenseProductTemplate       = "QzxQzxLicenseProduct                                                                                                                                                                                                       ";
    public static final String LicenseNameTemplate          = "QzxQzxLicenseName                                                                                                                                                                                                             ";
    public static final String LicenseRightTemplate         = "QzxQzxLicenseRight                                                                                                  ";
    public static final String LicenseEmailTemplate         = "QzxQzxLicenseEmail                                                                                                  ";
    public static final String LicenseIDTemplate            = "QzxQzxLicenseID                                                                                                                                                                                                       ";
    public static final String LicenseAppRightTemplate      = "QzxQzxLicenseAppRight                                                                                                  ";
    /**
     * These four have no padding, unlike the templates above them.
     */
    public static final String LicenseCheckInstallTemplate  = "QzxQzxCheckInstall";
    public static final String LicenseCheckUpdateTemplate   = "QzxQzxCheckUpdate";
    public static final String LicenseCheckAppTemplate      = "QzxQzxCheckApp";
    public static final String LicenseServerFailTemplate    = "QzxQzxFailIfNoServer";
    /**
     * Fixed texts shown for the trial and usage-limit cases; they are plain literals with no token
     * substitution.
     */
    public static final String TrialAccount                 = "CopyCheq Guest";
    public static final String TrialProduct                 = "CopyCheq Guest Product";
    public static final String TrialLicense                 = "Trial";
    public static final String TooManyUsers                 = "Too many other users using license.";
    public static final String TooManyComputers             = "Too many other computers using license.";
    public static final String TrialExpired                 = "Your trial license has expired.";
    /**
     * Both values carry trailing spaces ". " and " " rather than being empty, so joining them with
     * other parameters leaves a separator in place.
     */
    public static final String StandardUserClasspath        = ". ";
    public static final String StandardJvmExtraParameters   = " ";
    /**
     * A literal "[...]" marker, written in a different form from the [$Name] tokens, so code that
     * replaces those tokens does not match it.
     */
    public static final String BasedirPlaceHolder           = "[...]";
    public static final String LocalBuildProperty           = "localBuildDirectory";
    /**
     * These three values pick where to search for a JVM: everywhere, the path only, or nowhere.
     */
    public static final String SearchEverywhereForJvm       = "all";
    public static final String SearchPathForJvm             = "path";
    public static final String SearchNowhereForJvm          = "no";
    /**
     * A file name with the .class extension ("JExpressInstaller.class"), while the next four
     * constants are fully qualified class names.
     */
    public static final String InstallerMainClass           = "JExpressInstaller." + ClassFileExtension;
    public static final String JExpressInstallerClassName   = "com.valbeza.JExpress.Installer.JExpressInstaller";
    public static final String JExpressUpdaterClassName     = "com.valbeza.JExpress.Updater.JExpressUpdater";
    public static final String JExpressUninstallerClassName = "com.valbeza.JExpress.Uninstaller.JExpressUninstaller";
    public static final String JExpressCustomClassName      = "com.valbeza.JExpress.Installer.JExpressCustomClass";

    // generic constants
    public static final String LoaderPrefixControl = "control";
    public static final String PropertiesFlag = "s";
    public static final String ExtraParametersFlag = "p";
    public static final String DownloadUrlFlag = "d";
    public static final String TestFlag = "t";
    public static final String SilentFlag = "q";
    public static final String SilentArgument = "-" + SilentFlag;
    /**
     * Whole arguments that include their leading dash, unlike the single-letter flags above.
     */
    public static final String LookAndFeelArgument = "-lf";
    public static final String VersionArgument = "-version";
    public static final String BasePathArgument = "-basedir";
    /**
     * Each of the build and upload directory options is defined in two spellings, one with a
     * doubled letter and one without, so both forms can be recognised.
     */
    public static final String BuildDirArgumentOld = "-buildir";
    public static final String BuildDirArgumentNew = "-builddir";
    public static final String UploadDirArgumentOld = "-uploadir";
    public static final String UploadDirArgumentNew = "-uploaddir";
    public static final String UpdateUrlArgument = "-updateurl";
    /**
     * Not a compile-time constant: the Color objects are created when the interface is initialized
     * and then shared by every user, which works because Color instances are immutable.
     */
    public static final Color DefaultBackgroundColor = new Color(238,238,238);
    public static final Color DefaultTextColor = Color.black;
    public static final Color DefaultProgressBarColor = Color.blue;
    /**
     * Both values name layout positions ("Background", "South"), the same kind of word as
     * BackgroundImageLayout.
     */
    public static final String DefaultImagePosition = "Background";
    public static final String DefaultButtonPosition = "South";
    public static final String KeystoreDbFilename = "identitydb.obj";

    // placeholders padded with spaces so they can be patched in place
    public static final String InstallerUrlPatchableString = "QzInstallerFileListUrl                                                                     .";
    public static final String ControlUrlPatchableString = "QzControlUrl                                                                               .";
    public static final String ZipSkipPatchableString = "QzZipSkip                                                                                  .";

    // uninstall instruction commands
    public static final String UninstallInstructions = "uninstall";
    public static final String DelManifestCommand                = "delmanifest";
    public static final String DelPropertyStorageCommand         = "delpropstorage";
    public static final String DelTreeCommand                    = "deltree";
    public static final String DelDirIfEmptyCommand              = "deldirifempty";
    public static final String DelFileCommand                    = "delfile";
    public static final String RenFileCommand                    = "renfile";
    public static final String CopyFileCommand                   = "copyfile";
    public static final String OverwriteFileCommand              = "overwritefile";
    public static final String UninstallWinServiceCommand        = "delwinservice";
    public static final String UninstallLinuxServiceCommand      = "dellinuxservice";
    public static final String TrackUninstallCommand             = "trackUninstall";
    public static final String TitleCommand                      = "title";
    public static final String CustomClassesCommand              = "customclasses";

    /**
     * Long and short display names; each short name is the part after "JExpress " in the matching
     * long name.
     */
    public static final String JExpressWizardApp = "JExpress Wizard";
    public static final String JExpressAdvancedApp = "JExpress Advanced";
    public static final String JExpressApp = "JExpress";
    public static final String WizardApp = "Wizard";
    public static final String AdvancedApp = "Advanced";
    /**
     * Distinct int codes for the two editions, each paired with the Wizard and Advanced names
     * above.
     */
    public static final int WizardEdition = 2;
    public static final int AdvancedEdition = 3;
    /**
     * Paired opening and closing markers: "(**" and "**)" for the edition, "(* " and " *)" for the
     * version.
     */
    public static final String EditionStarts = "(**";
    public static final String EditionEnds   = "**)";
    public static final String VersionStarts = "(* ";
    public static final String VersionEnds   = " *)";
    /**
     * A compile-time boolean, so the branch taken by any code that tests it is fixed when that
     * code is compiled.
     */
    public static final boolean LoaderIsInPackage = false;

    public static final String ExitLabel = "Exit";
    public static final String ExitIconName = "exit-valbeza.png";
    public static final String SearchIconName = "search-jexpress.png";

    /**
     * More tokens in the same [$Name] form as the template variables above, these standing for
     * directory locations.
     */
    public static final String AppDirVariable = "[$AppDir]";
    public static final String JavaHomeVariable = "[$JavaHomeDir]";
    public static final String UserHomeVariable = "[$UserHomeDir]";
    public static final String ProgFilesDirVariable = "[$ProgFilesDir]";
    public static final String WindowsDirVariable = "[$WinDir]";
    public static final String WorkingDirVariable = "[$WorkingDir]";

    /**
     * Plain display names for the two example projects.
     */
    public static final String ExampleProject = "Hello World";
    public static final String ExampleServiceProject = "Hello Service";

    // constants used only in repository and related tools
    public static final String ProjectsSubdir = "projects";
}
