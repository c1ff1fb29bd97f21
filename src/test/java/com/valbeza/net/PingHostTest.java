package com.valbeza.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

public class PingHostTest {

    @Test
    public void pingsAPageAMissingPageAndAUrlWithoutProtocol() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
                exchange.sendResponseHeaders(missing ? 404 : 200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            PingHost page = new PingHost(base + "/index.html");
            assertTrue(page.isOk());
            assertEquals(200, page.getResultCode());

            PingHost missing = new PingHost(base + "/missing.html");
            assertFalse(missing.isOk());
            assertEquals(404, missing.getResultCode());
            assertEquals("HTTP/1.1 404 Not Found", missing.getFinalStatus());

            PingHost noProtocol = new PingHost("127.0.0.1/index.html");
            assertFalse(noProtocol.isOk());
            assertEquals("No protocol for 127.0.0.1/index.html", noProtocol.getFinalStatus());
        } finally {
            server.stop(0);
        }
    }
}
