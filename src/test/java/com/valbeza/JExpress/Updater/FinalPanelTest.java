/*
 * Builds an updater's properties from name=value lines, runs Updater.setUp on them and places a
 * FinalPanel alone in a Wizard started on the event thread. The panel's report can appear after
 * the wizard has started, so each test polls the progress label until it shows the expected text,
 * then checks it and, in some tests, whether Next is enabled. The tests vary only the properties
 * and, once, a leftover file in the program folder.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeza.ui.Wizard;
import com.valbeza.util.PropertyList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The final panel's report, entered in a wizard as the updater's window does.
 */
public class FinalPanelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static FinalPanel enter(String... lines) throws Exception {
        // The common case: the new updater is not saved before the panel is built.
        return enter(false, lines);
    }

    private static FinalPanel enter(boolean saveNewUpdater, String... lines) throws Exception {
        PropertyList properties = new PropertyList();
        properties.setProperty("programName", "Test App");
        for (String line : lines) {
            // The limit of 2 splits only at the first '=', so a value may hold '=' itself;
            // "lastError=a=b" gives name "lastError" and value "a=b". Every line must contain an
            // '='.
            String[] nameValue = line.split("=", 2);
            properties.setProperty(nameValue[0], nameValue[1]);
        }
        // setUp runs before the panel is built, so the panel reads the properties as setUp and,
        // when asked, saveNewUpdater left them; the leftover-semaphore test reads filesUpdatedOk
        // from them afterwards.
        Updater updater = new Updater();
        updater.setUp(properties, new String[0]);
        if (saveNewUpdater) {
            updater.saveNewUpdater();
        }
        FinalPanel panel = new FinalPanel(properties);
        // The listener ignores the wizard's events, so nothing here reacts when the wizard ends.
        final Wizard wizard = new Wizard(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        wizard.addPanel(panel);
        // invokeAndWait blocks until start has run on the event thread, so the panel has been
        // entered by the time this returns.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                wizard.start();
            }
        });
        return panel;
    }

    private static void assertLabelBecomes(String expected, FinalPanel panel) throws Exception {
        // Up to 100 checks 100 ms apart, about ten seconds, stopping as soon as the label matches;
        // on timeout the assertion below reports the text actually shown.
        for (int i = 0; i < 100 && !expected.equals(panel.progressBarLabel.getText()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, panel.progressBarLabel.getText());
    }

    @Test
    public void aPlainUpdateReportsItsNewFilesAndEnablesNext() throws Exception {
        FinalPanel panel = enter("totalNewFiles=3");
        assertLabelBecomes("New files: 3", panel);
        assertTrue(panel.isNextButtonEnabled());
    }

    @Test
    public void aFailedUpdateShowsTheLastError() throws Exception {
        FinalPanel panel = enter("fullUpdateOk=false", "lastError=Disk full");
        assertLabelBecomes("Disk full", panel);
    }

    @Test
    public void aLeftoverSemaphoreMarksTheUpdateFailed() throws Exception {
        // The semaphore file goes in a JExpress folder under the folder that is passed as
        // programDir.
        File dir = folder.newFolder("JExpress");
        new File(dir, "updating.updater").createNewFile();
        FinalPanel panel = enter(true, "programDir=" + folder.getRoot().getPath());
        assertEquals("false", panel.getPropertyList().getProperty("filesUpdatedOk"));
        // The expected text is looked up in the localized strings rather than written as a
        // literal.
        assertLabelBecomes(Localize.strings().getString("UnknownError"), panel);
    }

    @Test
    public void aStartThatFailsSaysSoAndEnablesNext() throws Exception {
        FinalPanel panel = enter("startNonJavaApp=true");
        assertLabelBecomes("Unable to start program", panel);
        assertTrue(panel.isNextButtonEnabled());
    }
}
