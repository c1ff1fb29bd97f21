/*
 * Tests the proxy, credentials and buy-licence panels, each placed in a Wizard after a plain panel
 * named "VerifyLicensePanel" and then shown directly on the event thread. Text goes into fields
 * found by their tooltips, Next is clicked on the event thread while a second thread closes and
 * records any NoteDialog that appears, and the test then checks the recorded notes, the current
 * panel and the properties the panel stored. Landing on the panel named VerifyLicensePanel is what
 * the tests count as leaving the panel under test.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbeza.ui.JWordWrapLabel;
import com.valbeza.ui.NoteDialog;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The licence panels, in a wizard as the updater's window holds them. The check itself can't
 * reach its server, so a stand-in panel takes VerifyLicensePanel's place here.
 */
public class LicencePanelsTest {

    /**
     * Set by each test through newProperties; the panel under test reads and writes this same
     * list.
     */
    private PropertyList properties;
    private Wizard wizard;
    /**
     * Only its name differs from a default WizardPanel, so isOk is always true and it holds no
     * components; the wizard and the panels reach it by that name.
     */
    private final WizardPanel verify = new WizardPanel(new PropertyList()) {
        public String getName() {
            return "VerifyLicensePanel";
        }
    };
    /** The lines of the notes that the panels showed, each closed by this test. */
    private final List<String> notes = new ArrayList<String>();

    /** A wizard with the stand-in and the panel, entered on the panel. */
    private void setUp(final WizardPanel panel) throws Exception {
        // Each call builds a new wizard; the buy-licence test calls setUp twice and the second
        // wizard replaces the first.
        wizard = new Wizard(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        // Added first, so start enters it; the panel under test is then shown by name, and the
        // tests expect a Next that passes to land back on it.
        wizard.addPanel(verify);
        wizard.addPanel(panel);
        onEventThread(new Runnable() {
            public void run() {
                wizard.start();
                // showPanel shows the named panel at once, whether or not it is enabled.
                verify.showPanel(panel.getName());
            }
        });
    }

    private static PropertyList newProperties(String... lines) {
        PropertyList properties = new PropertyList();
        properties.setProperty("programName", "Test App");
        for (String line : lines) {
            String[] nameValue = line.split("=", 2);
            properties.setProperty(nameValue[0], nameValue[1]);
        }
        // setUp runs after the lines are set, so it sees them.
        new Updater().setUp(properties, new String[0]);
        return properties;
    }

    private static void onEventThread(Runnable runnable) throws Exception {
        // Blocks the test thread until the task has run on the event thread; an exception thrown
        // inside comes back wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(runnable);
    }

    /** Clicks Next, closing and recording any note that it shows. */
    private void clickNext() throws Exception {
        // The closer has its own thread because the test thread waits inside invokeAndWait until
        // next has returned.
        Thread closer = new Thread() {
            public void run() {
                // Checks every 100 ms for about five seconds and closes at most one note per
                // click, then returns.
                for (int i = 0; i < 50; i++) {
                    for (Window window : Window.getWindows()) {
                        // Window.getWindows also lists windows already disposed, such as a note
                        // closed by an earlier click, so only a note still showing is taken.
                        if (window instanceof NoteDialog && window.isShowing()) {
                            collectNotes(window);
                            window.dispose();
                            return;
                        }
                    }
                    // An interrupt ends the wait at once, and the thread ends.
                    try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                }
            }
        };
        closer.start();
        onEventThread(new Runnable() {
            public void run() {
                wizard.next();
            }
        });
        // Once next has returned, the interrupt stops a closer that found no note from polling for
        // five more seconds; join ensures notes is complete before the test reads it.
        closer.interrupt();
        closer.join();
    }

    /**
     * Depth-first, in component order, records the text of every JWordWrapLabel in the note; a
     * label's own children are not searched.
     */
    private void collectNotes(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JWordWrapLabel) {
                notes.add(((JWordWrapLabel) component).getText());
            } else if (component instanceof Container) {
                collectNotes((Container) component);
            }
        }
    }

    /**
     * Depth-first list of every component of the given type, matches nested inside other matches
     * included, since a match is searched as well.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Returns null when no field has that tooltip.
     */
    private static JTextField field(Container panel, String toolTip) {
        for (JTextField field : find(panel, JTextField.class)) {
            if (toolTip.equals(field.getToolTipText())) {
                return field;
            }
        }
        return null;
    }

    /**
     * The arguments alternate tooltip and text, so there must be an even count; type(panel, port,
     * "80a") sets the port field to "80a". All fields are set in one event-thread task.
     */
    private void type(final Container panel, final String... toolTipsAndTexts) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                for (int i = 0; i < toolTipsAndTexts.length; i += 2) {
                    field(panel, toolTipsAndTexts[i]).setText(toolTipsAndTexts[i + 1]);
                }
            }
        });
    }

    @Test
    public void theProxyPanelRefusesABadPortAndStoresGoodSettings() throws Exception {
        properties = newProperties();
        GetProxyPanel panel = new GetProxyPanel(properties);
        setUp(panel);
        String host = "Name of the proxy's host.";
        String port = "Port number for the proxy.";

        // "80a" holds a letter, so Next is refused: one note, the panel stays current and not even
        // the valid host is stored.
        type(panel, host, "127.0.0.1", port, "80a");
        clickNext();
        assertEquals("[The port must only contain digits.]", notes.toString());
        assertSame(panel, wizard.getCurrentPanel());
        assertNull(properties.getProperty("proxyHost"));

        // The password field is named by the tooltip here and the host keeps the value typed
        // before.
        type(panel, port, "3128", "User's name for the proxy, if required by proxy.", "ann",
                "Password for the proxy, if required by proxy.", "pw");
        clickNext();
        // notes still holds the first message, so a size of 1 shows the second click raised no
        // note.
        assertEquals(1, notes.size());
        assertSame(verify, wizard.getCurrentPanel());
        assertEquals("127.0.0.1", properties.getProperty("proxyHost"));
        assertEquals(3128, properties.getIntProperty("proxyPort"));
        assertEquals("ann", properties.getProperty("proxyUserName"));
        assertEquals("pw", properties.getProperty("proxyPassword"));
    }

    @Test
    public void theProxyPanelShowsTheStoredSettings() throws Exception {
        // Values set before setUp are expected in the fields as soon as the panel is entered.
        properties = newProperties("proxyHost=proxy.example", "proxyPort=3128", "proxyUserName=ann");
        GetProxyPanel panel = new GetProxyPanel(properties);
        setUp(panel);

        assertEquals("proxy.example", field(panel, "Name of the proxy's host.").getText());
        assertEquals("3128", field(panel, "Port number for the proxy.").getText());
        assertEquals("ann", field(panel, "User's name for the proxy, if required by proxy.").getText());
    }

    @Test
    public void theCredentialsPanelShowsTheRefusalAndStoresGoodCredentials() throws Exception {
        // A licenseError in the properties puts the panel in the state reached after a refused
        // check.
        properties = newProperties("licenseError=You do not have a matching license.");
        final GetCredentialsPanel panel = new GetCredentialsPanel(properties);
        setUp(panel);
        // Back after a refusal: the localized error is the header.
        onEventThread(new Runnable() {
            public void run() {
                verify.showPanel("GetCredentialsPanel");
            }
        });
        // The label texts are gathered so the assertion can show all of them if the localized
        // CheckCredentials text is missing.
        List<String> labels = new ArrayList<String>();
        for (JLabel label : find(panel, JLabel.class)) {
            labels.add(label.getText());
        }
        assertTrue(labels.toString(), labels.contains(Localize.strings().getString("CheckCredentials")));
        String email = "Email you supplied when you obtained the license.";
        String pin = "PIN supplied to you when you obtained the license.";

        // "ann" is not an email address, so Next is refused with a note and the panel stays
        // current.
        type(panel, email, "ann", pin, "12345678");
        clickNext();
        assertEquals("[You've entered an invalid email address.]", notes.toString());
        assertSame(panel, wizard.getCurrentPanel());

        // The PIN is typed with blanks around it and is expected to be stored trimmed as
        // "12345678".
        type(panel, email, "ann@example.com", pin, " 12345678 ");
        clickNext();
        assertSame(verify, wizard.getCurrentPanel());
        assertEquals("ann@example.com", properties.getProperty("licensePrimaryContact"));
        assertEquals("12345678", properties.getProperty("licenseIdCode"));
    }

    /** Swing loads the panel's page in the background: waits a few seconds for the pane to hold the message. */
    private static String paneText(BuyLicensePanel panel, String expected) throws Exception {
        // The first JEditorPane found in the panel, searched depth-first.
        JEditorPane pane = find(panel, JEditorPane.class).get(0);
        String text = pane.getText();
        // Up to about ten seconds; the latest text is returned even when the message never
        // appears, so the caller's assertion shows what the pane held.
        for (int i = 0; i < 100 && !text.contains(expected); i++) {
            Thread.sleep(100);
            text = pane.getText();
        }
        return text;
    }

    @Test
    public void theBuyLicensePanelNamesWhoIsTooManyAndWhereToBuy() throws Exception {
        // A refusal naming other computers and carrying a buy link is expected to show the
        // computers message with that link; the later refusal naming users carries no link, and
        // the webSite link is expected instead.
        properties = newProperties("licenseError=Too many other computers using license. Buy at http://shop.example/buy",
                "packageName=Test App", "webSite=http://vendor.example/shop");
        BuyLicensePanel panel = new BuyLicensePanel(properties);
        setUp(panel);
        String text = paneText(panel, "Too many computers are using this license right now.");
        assertTrue(text, text.contains("Too many computers are using this license right now."));
        assertTrue(text, text.contains("http://shop.example/buy"));

        // The properties change before a second panel is built, and that panel reads them when it
        // is entered in its new wizard.
        properties.setProperty("licenseError", "Too many other users using license.");
        setUp(panel = new BuyLicensePanel(properties));
        text = paneText(panel, "Too many users are using this license right now.");
        assertTrue(text, text.contains("Too many users are using this license right now."));
        assertTrue(text, text.contains("http://vendor.example/shop"));
    }
}
