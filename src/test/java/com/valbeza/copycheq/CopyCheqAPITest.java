package com.valbeza.copycheq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Test;

public class CopyCheqAPITest {

    /** No request goes towards the licence server: its proxy is a closed local port. */
    @Test
    public void aServerThatCannotBeReachedRefusesEveryAction() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        CopyCheqAPI api = new CopyCheqAPI();
        api.setProxyHost("127.0.0.1");
        api.setProxyPort(port);

        assertFalse(api.startRunning());
        assertFalse(api.stopRunning());
        assertFalse(api.isLicenseActive());
        assertEquals("Error connecting to license server.", api.getLastErrorMessage());
    }
}
