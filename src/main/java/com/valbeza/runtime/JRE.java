package com.valbeza.runtime;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Starts Java programs in a new JVM, the same java that runs this one.
 */
public class JRE {

    /**
     * Starts the main class with its arguments in dir and returns at once. The JVM parameters
     * come first, then -cp classpath when one is set. programName and programIcon name the
     * program in the macOS dock.
     */
    public static Process execJRE(String programName, String programIcon, String mainClassAndArgs, String classpath, String jvmParameters, File dir, boolean showJavaConsole) throws IOException {
        List command = new Vector();
        command.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
        if (OS.isMacOsX()) {
            if (programName != null && programName.length() > 0) {
                command.add("-Xdock:name=" + programName);
            }
            if (programIcon != null && programIcon.length() > 0) {
                command.add("-Xdock:icon=" + programIcon);
            }
        }
        if (jvmParameters != null) {
            command.addAll(Exec.split(jvmParameters));
        }
        if (classpath != null && classpath.trim().length() > 0) {
            command.add("-cp");
            command.add(classpath.trim());
        }
        command.addAll(Exec.split(mainClassAndArgs));

        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        if (dir != null && dir.getPath().length() > 0) {
            builder.directory(dir);
        }
        return builder.start();
    }

    /**
     * Like execJRE, but returns when the program has ended, with its exit code.
     */
    public static int execApp(String programName, String programIcon, String mainClassAndArgs, String classpath, String jvmParameters, File dir, boolean showJavaConsole) throws IOException, InterruptedException {
        return execJRE(programName, programIcon, mainClassAndArgs, classpath, jvmParameters, dir, showJavaConsole).waitFor();
    }

}
