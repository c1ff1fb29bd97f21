package com.valbeza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbeza.net.GetProxySettings;
import com.valbeza.security.GetCredentials;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FormsTest {

    /** Runs the check on the event thread, where the forms' setters change their fields at once. */
    private static void onEventThread(final Runnable check) throws Exception {
        final Throwable[] failure = { null };
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    check.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    private static JTextField findField(Container container, String toolTip) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextField && toolTip.equals(((JTextField) component).getToolTipText())) {
                return (JTextField) component;
            }
            if (component instanceof Container) {
                JTextField field = findField((Container) component, toolTip);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    @Test
    public void credentialsNeedAnEmailAndAPinOfEightOrMore() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                GetCredentials credentials = new GetCredentials(null);
                credentials.createMainPanel();
                String[][] cases = {
                    { "a@b", " 12345678 ", "true" },
                    { "@b", "12345678", "false" },
                    { "ab", "12345678", "false" },
                    { "a@b", "1234567", "false" },
                    { "", "12345678", "false" },
                };
                for (String[] c : cases) {
                    credentials.setPrimaryContact(c[0]);
                    credentials.setIdCode(c[1]);
                    assertEquals(c[0] + "/" + c[1], Boolean.valueOf(c[2]), credentials.isOk());
                }
            }
        });
    }

    @Test
    public void proxyPortMayBeBlankOrANumberOnly() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                GetProxySettings settings = new GetProxySettings(null);
                JTextField port = findField(settings.createMainPanel(), "Port number for the proxy.");

                assertTrue(settings.isOk());
                assertEquals(-1, settings.getPort());
                port.setText(" 8080 ");
                assertTrue(settings.isOk());
                assertEquals(8080, settings.getPort());
                port.setText("80a");
                assertFalse(settings.isOk());
                assertEquals(-1, settings.getPort());
            }
        });
    }

    @Test
    public void progressBarNeverMovesBackAndStopsAtItsMaximum() {
        AutoProgressBar bar = new AutoProgressBar();
        bar.setMaximum(100);
        bar.setValueNow(50);
        bar.setValueNow(30);
        bar.setValue(20);
        assertEquals(50, bar.getValue());
        bar.setValueNow(100);
        assertTrue(bar.isMaximized());
        bar.setValueNow(120);
        bar.setValue(150);
        assertEquals(100, bar.getValue());
    }

    @Test
    public void wrapLabelRowsGrowWithTextAndLineBreaks() throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                String words = "Unable to update the program because the server did not answer. ";
                JWordWrapLabel label = new JWordWrapLabel("short");
                int shortRows = label.getRows();
                label.setText(words + words + words + words + words + words + words + words);
                int longRows = label.getRows();
                label.setText("short\n\n");
                assertTrue(longRows > shortRows);
                assertEquals(shortRows + 2, label.getRows());
            }
        });
    }
}
