package com.valbeza.JExpress.Updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the updater as the user does: a child process started in the program's folder.
 */
public class UpdaterRunTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The installed Java program of these runs: appends its arguments to app-runs.txt. */
    public static void main(String[] args) throws Exception {
        FileWriter out = new FileWriter("app-runs.txt", true);
        out.write("java " + String.join(" ", args) + " x=" + System.getProperty("x") + "\n");
        out.close();
    }

    /** A program folder with a silent updater's control file and these extra lines. */
    static File programFolder(TemporaryFolder folder, String... lines) throws Exception {
        File dir = folder.newFolder("program");
        new File(dir, "JExpress").mkdir();
        FileWriter out = new FileWriter(new File(dir, "JExpress/update.control"));
        out.write("programName=Test App\nsilentUpdater=true\nshowFrame=false\ncommandLineArgs=--from-updater\n");
        out.write("programDir=" + dir.getPath().replace("\\", "\\\\") + "\n");
        for (String line : lines) {
            out.write(line + "\n");
        }
        out.close();
        return dir;
    }

    /** Runs the updater in the folder and returns its exit code. */
    static int runUpdater(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), JExpressUpdater.class.getName()));
        command.addAll(Arrays.asList(args));
        Process updater = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "updater-output.txt")).start();
        assertTrue("the updater did not exit", updater.waitFor(60, TimeUnit.SECONDS));
        return updater.exitValue();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void startsTheJavaProgramWithItsArgumentsAndExitsWithZero() throws Exception {
        File dir = programFolder(folder, "programClass=" + UpdaterRunTest.class.getName(),
                "userClasspath=" + System.getProperty("java.class.path"), "jvmParameters=-Dx=1");

        assertEquals(0, runUpdater(dir, "one", "two words"));

        assertEquals("java --from-updater one two words x=1\n", read(new File(dir, "app-runs.txt")));
    }

    @Test
    public void startsTheNativeProgram() throws Exception {
        File dir = programFolder(folder, "startNonJavaApp=true", "autoUpdateExec=app.sh");
        FileWriter script = new FileWriter(new File(dir, "app.sh"));
        script.write("#!/bin/sh\ncd \"$(dirname \"$0\")\"\necho \"native $*\" >> app-runs.txt\n");
        script.close();

        assertEquals(0, runUpdater(dir, "one"));

        // The updater does not wait for the program, which may still be writing.
        Thread.sleep(500);
        assertEquals("native --from-updater one\n", read(new File(dir, "app-runs.txt")));
    }

    @Test
    public void aFailedUpdateExitsWithMinusOne() throws Exception {
        File dir = programFolder(folder, "fullUpdateOk=false");

        assertEquals(255, runUpdater(dir));
        assertFalse(new File(dir, "app-runs.txt").exists());
    }
}
