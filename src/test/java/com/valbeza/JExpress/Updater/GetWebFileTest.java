/*
 * Serves a 5000-byte body for one path and a 404 for every other path from an in-process HTTP
 * server, then drives one GetWebFile through a successful download and a failed one. A
 * TextDisplayable records each text and each progress value in a single list, in order, so the
 * test can check the first message and the last progress figure. Updater.setUp runs first, with
 * empty properties, so the updater is set up before the getter is used.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valbeza.ui.TextDisplayable;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GetWebFile as custom update code uses it, with the updater's properties.
 */
public class GetWebFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadsWithProgressAndReportsAMissingFile() throws Exception {
        // Port 0 lets the system choose a free port; the request URL is built from
        // server.getAddress once the server runs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                if (exchange.getRequestURI().getPath().equals("/updates/app.jar")) {
                    // The declared length equals the 5000 bytes written, so the client receives a
                    // complete body of known size.
                    exchange.sendResponseHeaders(200, 5000);
                    OutputStream out = exchange.getResponseBody();
                    out.write(new byte[5000]);
                    out.close();
                } else {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
        try {
            PropertyList properties = new PropertyList();
            new Updater().setUp(properties, new String[0]);
            final List<String> shown = new ArrayList<String>();
            GetWebFile getter = new GetWebFile(true, new TextDisplayable() {
                public void displayProgress(int progress) {
                    shown.add(String.valueOf(progress));
                }
                public void displayText(String text) {
                    shown.add(text);
                }
            });
            // The connection is prepared before any get call, and the test stops here if that
            // fails.
            assertTrue(getter.prepareConnection(1));
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/updates";
            File file = new File(folder.getRoot(), "app.jar");

            // extendUrl joins the base and the file name into the request URL.
            assertTrue(getter.get(CustomUpdater.extendUrl(base, "app.jar"), file));
            assertEquals(5000, file.length());
            assertTrue(getter.fileFinished());
            // The first entry names the file being updated; the last is the progress figure at the
            // full 5000 bytes.
            assertEquals("Updating app.jar", shown.get(0));
            assertEquals("5000", shown.get(shown.size() - 1));

            // The same getter is reused for the second download; the 404 makes get return false,
            // and both the result code and the final status carry it.
            assertFalse(getter.get(CustomUpdater.extendUrl(base, "missing.jar"), new File(folder.getRoot(), "missing.jar")));
            assertEquals(404, getter.getResultCode());
            assertTrue(getter.getFinalStatus(), getter.getFinalStatus().contains("404"));
        } finally {
            // In finally, so the server stops with no delay even when an assertion fails.
            server.stop(0);
        }
    }
}
