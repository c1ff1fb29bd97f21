package com.valbeza.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valbeza.JExpress.Updater.UpdaterRunTest;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final List<String> requests = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " " + exchange.getRequestHeaders().getFirst("Authorization")
                        + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
                if (path.startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    if (path.startsWith("/slow")) {
                        try { Thread.sleep(4000); } catch (InterruptedException ignore) { }
                    }
                    byte[] body = new byte[path.startsWith("/big") ? 100000 : 0];
                    if (body.length == 0) {
                        body = "hello page".getBytes();
                    }
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void readsAPage() {
        WebFile webFile = new WebFile();
        assertTrue(webFile.getPage(base() + "/index.html"));
        assertEquals("Ok", webFile.getStatus());
        assertEquals(200, webFile.getHttpReturnCode());
        assertEquals("hello page", webFile.getHtmlPage());
        assertEquals("GET /index.html null null", requests.get(0));
    }

    @Test
    public void writesAFileAndReportsProgress() throws Exception {
        final List<String> events = new ArrayList<String>();
        final long[] last = { 0 };
        WebFile webFile = new WebFile();
        webFile.setWebFileProgress(new WebFileProgress() {
            public void setUrl(URL url) { events.add("url " + url.getPath()); }
            public void setBytesReceived(long bytes) { last[0] = bytes; }
            public void setTotalBytes(long bytes) { events.add("total " + bytes); }
            public void setDone(boolean finished) { events.add("done " + finished); }
        });
        File file = new File(folder.getRoot(), "big.jar");

        assertTrue(webFile.getFile(base() + "/big.jar", file));

        assertEquals(100000, file.length());
        assertEquals(100000, last[0]);
        assertEquals("[url /big.jar, total 100000, done true]", events.toString());
    }

    @Test
    public void aMissingPageIsNotOk() {
        WebFile webFile = new WebFile();
        webFile.setLogErrors(false);
        assertFalse(webFile.getPage(base() + "/missing.html"));
        assertEquals(404, webFile.getHttpReturnCode());
        assertEquals("HTTP/1.1 404 Not Found", webFile.getStatus());
    }

    @Test
    public void sendsPostAndTheWebServerLogin() {
        WebFile webFile = new WebFile();
        webFile.setHttpMethod("POST");
        webFile.setUsername("ann");
        webFile.setPassword("secret");
        assertTrue(webFile.getPage(base() + "/api/?a=1"));
        String login = Base64.getEncoder().encodeToString("ann:secret".getBytes());
        assertEquals("POST /api/?a=1 Basic " + login + " null", requests.get(0));
    }

    @Test
    public void goesThroughAnHttpProxyWithItsLogin() {
        WebFile webFile = new WebFile();
        webFile.setHttpProxy(false);
        webFile.setProxyHost("127.0.0.1");
        webFile.setProxyPort(server.getAddress().getPort());
        webFile.setProxyUsername("proxyuser");
        webFile.setProxyPassword("pw");
        // The target is never looked up here: the proxy does that.
        assertTrue(webFile.getPage("http://target.invalid:8080/page.html"));
        String login = Base64.getEncoder().encodeToString("proxyuser:pw".getBytes());
        assertEquals("GET http://target.invalid:8080/page.html null Basic " + login, requests.get(0));
    }

    @Test
    public void aStalledAnswerIsCutOffByTheMaxWait() {
        WebFile webFile = new WebFile();
        webFile.setLogErrors(false);
        webFile.setMaxWait(1000);
        long start = System.currentTimeMillis();
        assertFalse(webFile.getPage(base() + "/slow"));
        assertTrue(System.currentTimeMillis() - start < 3500);
        assertTrue(webFile.getStatus(), webFile.getStatus().startsWith("Timed out"));
    }

    @Test
    public void aRefusedConnectionSaysWhy() throws Exception {
        WebFile webFile = new WebFile();
        webFile.setLogErrors(false);
        assertFalse(webFile.getPage("http://127.0.0.1:" + UpdaterRunTest.closedPort() + "/"));
        assertEquals(0, webFile.getHttpReturnCode());
        assertTrue(webFile.getStatus(), webFile.getStatus().contains("Connection refused"));
    }

    @Test
    public void htmlTagUnparsesAndFindsAttributesIgnoringCase() {
        List<HtmlAvPair> attributes = new ArrayList<HtmlAvPair>();
        attributes.add(new HtmlAvPair("action", "/go"));
        attributes.add(new HtmlAvPair("METHOD", "post"));
        HtmlTag tag = new HtmlTag("FORM", attributes);
        assertEquals("<FORM action=\"/go\" METHOD=\"post\">", tag.toString());
        assertEquals("METHOD", tag.getAvPair("method").getName());
        assertEquals(null, tag.getAvPair("target"));
    }

    @Test
    public void urlDecoderTurnsEscapesAndPlusBack() {
        assertEquals("aAb c", UrlEnDecoder.decode("a%41b+c"));
        assertEquals("my app", UrlEnDecoder.decode(UrlEnDecoder.encode("my app")));
    }

    @Test
    public void urlDecoderKeepsAPercentThatStartsNoEscape() {
        assertEquals("a@", UrlEnDecoder.decode("a%4"));
        assertEquals("a%+b 100%", UrlEnDecoder.decode("a%+b+100%"));
    }
}
