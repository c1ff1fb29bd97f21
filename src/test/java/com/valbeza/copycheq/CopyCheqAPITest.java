package com.valbeza.copycheq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valbeza.JExpress.Updater.UpdaterRunTest;

import org.junit.Test;

public class CopyCheqAPITest {

    /** No request goes towards the licence server: its proxy is a closed local port. */
    @Test
    public void aServerThatCannotBeReachedRefusesEveryAction() throws Exception {
        CopyCheqAPI api = new CopyCheqAPI();
        api.setProxyHost("127.0.0.1");
        api.setProxyPort(UpdaterRunTest.closedPort());

        assertFalse(api.startRunning());
        assertFalse(api.stopRunning());
        assertFalse(api.isLicenseActive());
        assertEquals("Error connecting to license server.", api.getLastErrorMessage());
    }
}
