/*
 * Makes a program folder holding a JExpress/update.control file, runs the updater in a child JVM
 * whose working directory is that folder and whose temp directory lies inside it, and checks the
 * exit code and the files left behind. The test class also serves as the installed Java program:
 * its main appends a line to app-runs.txt, so whether and how the program started is read back
 * from that file. The nested classes are other entry points for the child: one sets the updater up
 * with no screen, one clicks Finished on the final panel.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valbeza.ui.Wizard;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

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
        // Opened for appending, so every start adds a line; the relative name resolves against the
        // child's working directory, the program folder.
        FileWriter out = new FileWriter("app-runs.txt", true);
        // The arguments are joined by single spaces, and an unset x shows as "x=null".
        out.write("java " + String.join(" ", args) + " x=" + System.getProperty("x") + "\n");
        out.close();
    }

    /** A program folder with a silent updater's control file and these extra lines. */
    static File programFolder(TemporaryFolder folder, String... lines) throws Exception {
        // Each test calls this once, since a second "program" folder in the same TemporaryFolder
        // fails.
        File dir = folder.newFolder("program");
        new File(dir, "JExpress").mkdir();
        FileWriter out = new FileWriter(new File(dir, "JExpress/update.control"));
        // The settings every test starts from; an extra line with the same name overrides one of
        // them, as Properties.load keeps the last value of a name, so "silentUpdater=false" turns
        // the silent updater off.
        out.write("programName=Test App\nsilentUpdater=true\nshowFrame=false\ncommandLineArgs=--from-updater\n");
        // Backslashes are doubled because the properties format treats a backslash as an escape; a
        // path such as C:\tmp\program would otherwise lose its separators when loaded.
        out.write("programDir=" + dir.getPath().replace("\\", "\\\\") + "\n");
        for (String line : lines) {
            out.write(line + "\n");
        }
        out.close();
        return dir;
    }

    /** Runs the updater in the folder, with its logs in the folder's tmp, and returns its exit code. */
    static int runUpdater(File dir, String... args) throws Exception {
        return runUpdater(dir, JExpressUpdater.class, args);
    }

    static int runUpdater(File dir, Class<?> start, String... args) throws Exception {
        // java.io.tmpdir points inside the folder, so the updater's logs, tmp/updater.log and
        // tmp/errors.log, land where the tests read them.
        File tmp = new File(dir, "tmp");
        tmp.mkdir();
        // The child uses the same java binary and class path as the test JVM, so it finds both the
        // updater and these test classes, and starts the given class's main.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.io.tmpdir=" + tmp.getPath(),
                "-cp", System.getProperty("java.class.path"), start.getName()));
        command.addAll(Arrays.asList(args));
        // directory(dir) makes relative paths resolve in the program folder; stderr is merged into
        // stdout and both go to updater-output.txt, so no output pipe is left for the child to
        // fill.
        Process updater = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "updater-output.txt")).start();
        // waitFor with a timeout returns false if the child is still running after 60 seconds,
        // failing the test.
        assertTrue("the updater did not exit", updater.waitFor(60, TimeUnit.SECONDS));
        // The exit status is kept in 8 bits, so System.exit(-1) reads back as 255 on common
        // platforms.
        return updater.exitValue();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void startsTheJavaProgramWithItsArgumentsAndExitsWithZero() throws Exception {
        File dir = programFolder(folder, "programClass=" + UpdaterRunTest.class.getName(),
                "userClasspath=" + System.getProperty("java.class.path"), "jvmParameters=-Dx=1");

        // "two words" is one argument; the expected line shows commandLineArgs comes before the
        // user's arguments and that jvmParameters sets x=1 in the program's JVM.
        assertEquals(0, runUpdater(dir, "one", "two words"));

        assertEquals("java --from-updater one two words x=1\n", read(new File(dir, "app-runs.txt")));
    }

    @Test
    public void aSilentClickFreeUpdaterLeavesItsFinalPanelOnce() throws Exception {
        File dir = programFolder(folder, "programClass=" + UpdaterRunTest.class.getName(),
                "userClasspath=" + System.getProperty("java.class.path"), "clickFreeUpdater=true");

        assertEquals(0, runUpdater(dir));

        assertTrue(new File(dir, "app-runs.txt").exists());
        // With no frame, the click-free run is expected never to log the final panel's timed exit,
        // in contrast with the framed run below.
        assertFalse(read(new File(dir, "tmp/updater.log")).contains("exiting final panel"));
    }

    /** Sets the updater up as its start does, where there is no screen; exits with 1 when setUp fails. */
    public static class SetUpWithoutScreen {
        public static void main(String[] args) throws Exception {
            // Set before any AWT window is built, so setUp can't build its window and is expected
            // to return false, giving exit code 1.
            System.setProperty("java.awt.headless", "true");
            PropertyList properties = new PropertyList();
            // The relative path resolves against the working directory, the program folder.
            properties.load(new File("JExpress/update.control"));
            System.exit(new Updater().setUp(properties, args) ? 0 : 1);
        }
    }

    @Test
    public void setUpReportsThatItsWindowCouldNotBeBuilt() throws Exception {
        // The folder has only the base settings.
        assertEquals(1, runUpdater(programFolder(folder), SetUpWithoutScreen.class));
    }

    @Test
    public void startsTheNativeProgram() throws Exception {
        // autoUpdateExec names the script that is started in place of a Java program.
        File dir = programFolder(folder, "startNonJavaApp=true", "autoUpdateExec=app.sh");
        FileWriter script = new FileWriter(new File(dir, "app.sh"));
        // The script changes to its own folder, so app-runs.txt lands in the program folder, and
        // "$*" joins its arguments with spaces.
        script.write("#!/bin/sh\ncd \"$(dirname \"$0\")\"\necho \"native $*\" >> app-runs.txt\n");
        script.close();

        assertEquals(0, runUpdater(dir, "one"));

        // The updater does not wait for the program, which may still be writing.
        File runs = new File(dir, "app-runs.txt");
        String expected = "native --from-updater one\n";
        // Up to about ten seconds, until the file exists with exactly the expected line.
        for (int i = 0; i < 100 && !(runs.exists() && expected.equals(read(runs))); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, read(runs));
    }

    /** A local port that nothing listens on. */
    public static int closedPort() throws Exception {
        // Binding port 0 takes a free port, and closing the socket leaves that port with nothing
        // listening, so a connection to it is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    @Test
    public void aSilentLicenceFailureExitsWithMinusOneWithoutStartingTheProgram() throws Exception {
        // The licence check goes through a proxy on the closed port, so it can't connect.
        File dir = programFolder(folder, "programClass=" + UpdaterRunTest.class.getName(),
                "userClasspath=" + System.getProperty("java.class.path"),
                "checkLicenseDuringUpdate=true", "proxyHost=127.0.0.1", "proxyPort=" + closedPort());

        // 255 is the exit code -1 kept in 8 bits.
        assertEquals(255, runUpdater(dir));

        String errors = read(new File(dir, "tmp/errors.log"));
        assertTrue(errors, errors.contains("Unable to verify license with these credentials:"));
        assertTrue(errors, errors.contains("Error connecting to license server."));
        assertFalse(new File(dir, "app-runs.txt").exists());
    }

    /** Starts the updater as a user does, then clicks Finished once the final panel allows it. */
    public static class ClickFinished {
        public static void main(String[] args) throws Exception {
            // Returns while the window keeps running, so the loop below can watch the wizard from
            // this thread.
            JExpressUpdater.main(args);
            final Wizard wizard = (Wizard) Updater.getUpdater().getUpdaterPanel();
            // Waits up to about 20 seconds for the final panel with Next enabled; Next is clicked
            // either way.
            for (int i = 0; i < 200 && !(wizard.getCurrentPanel() instanceof FinalPanel
                    && wizard.getCurrentPanel().isNextButtonEnabled()); i++) {
                Thread.sleep(100);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // next runs on the event thread, as a click would.
                    wizard.next();
                }
            });
        }
    }

    @Test
    public void aReceivedUpdaterReplacesTheUpdaterJarWhenFinishedIsClicked() throws Exception {
        // silentUpdater=false overrides the base setting, so the window with its final panel is
        // shown.
        File dir = programFolder(folder, "programClass=" + UpdaterRunTest.class.getName(),
                "silentUpdater=false", "updateDir=update");
        // Three jars with distinct contents, so each move can be traced by content.
        File received = new File(dir, "update/JExpress/JExpressUpdater.jar");
        received.getParentFile().mkdirs();
        Files.write(received.toPath(), "received".getBytes());
        Files.write(new File(dir, "JExpress/JExpressUpdater.jar").toPath(), "old".getBytes());
        Files.write(new File(dir, "JExpress/NewJExpressUpdater.jar").toPath(), "new".getBytes());

        assertEquals(0, runUpdater(dir, ClickFinished.class));

        // Expected: the received jar is renamed to NewJExpressUpdater.jar in the update folder,
        // the old jar becomes OldJExpressUpdater.jar, the new jar takes the JExpressUpdater.jar
        // name, and the semaphore is gone.
        assertEquals("received", read(new File(dir, "update/JExpress/NewJExpressUpdater.jar")));
        assertEquals("old", read(new File(dir, "JExpress/OldJExpressUpdater.jar")));
        assertEquals("new", read(new File(dir, "JExpress/JExpressUpdater.jar")));
        assertFalse(new File(dir, "JExpress/NewJExpressUpdater.jar").exists());
        assertFalse(new File(dir, "JExpress/updating.updater").exists());
        // No userClasspath is given, and the program is expected not to have started.
        assertFalse(new File(dir, "app-runs.txt").exists());
    }

    @Test
    public void conversionNoticesAreSentWhenTheProgramStartsAndStops() throws Exception {
        final List<String> notices = new ArrayList<String>();
        // Records the query string of each request and answers 200 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                notices.add(exchange.getRequestURI().getQuery());
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            // trackConversions with updateUrl makes the updater send its notices to this server.
            File dir = programFolder(folder, "programClass=" + UpdaterRunTest.class.getName(),
                    "userClasspath=" + System.getProperty("java.class.path"), "trackConversions=true",
                    "updateUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/notice");

            assertEquals(0, runUpdater(dir));

            assertTrue(new File(dir, "app-runs.txt").exists());
            // Start then stop, in that order, with the space in "Test App" encoded as '+'.
            assertEquals(Arrays.asList("program=Test+App&action=start", "program=Test+App&action=stop"), notices);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aClickFreeUpdaterWithAFrameExitsByItselfWhenItsTimerFires() throws Exception {
        // A frame is shown but no program is named, and no click is made.
        File dir = programFolder(folder, "silentUpdater=false", "showFrame=true", "clickFreeUpdater=true");

        assertEquals(0, runUpdater(dir));

        // The log line shows the final panel was left by its timer.
        assertTrue(read(new File(dir, "tmp/updater.log")).contains("exiting final panel"));
    }

    @Test
    public void aFailedUpdateExitsWithMinusOne() throws Exception {
        // A failed full update is expected to exit with -1 and never start the program.
        File dir = programFolder(folder, "fullUpdateOk=false");

        assertEquals(255, runUpdater(dir));
        assertFalse(new File(dir, "app-runs.txt").exists());
    }
}
