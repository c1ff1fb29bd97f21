package com.valbeza.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A program for execApp: writes its arguments, one a line, to the file named first. */
    public static void main(String[] args) throws Exception {
        FileWriter out = new FileWriter(args[0]);
        for (int i = 1; i < args.length; i++) {
            out.write(args[i] + "\n");
        }
        out.close();
    }

    @Test
    public void quotedPathWithSpacesStaysOneWord() throws Exception {
        Assume.assumeTrue(OS.isUnix());
        File dir = folder.newFolder("my program");
        File script = new File(dir, "run me.sh");
        File result = new File(dir, "result.txt");
        FileWriter out = new FileWriter(script);
        out.write("#!/bin/sh\necho \"$#:$1\" > \"" + result.getPath() + "\"\n");
        out.close();
        UnixCommands.chmod("0754", script.getPath());

        Exec.startAppWithoutWaiting("\"" + script.getPath() + "\" \"two words\"").waitFor();

        assertEquals("1:two words", new String(Files.readAllBytes(result.toPath())).trim());
    }

    @Test
    public void execAppRunsAClassInANewJvmAndWaitsForIt() throws Exception {
        File result = new File(folder.getRoot(), "args.txt");

        JRE.execApp("Test", "", RuntimeTest.class.getName() + " " + result.getPath() + " -x y",
                System.getProperty("java.class.path"), "-Xmx64m", folder.getRoot(), false);

        assertEquals("-x\ny\n", new String(Files.readAllBytes(result.toPath())));
    }
}
