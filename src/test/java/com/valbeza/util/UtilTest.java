/*
 * Tests that PropertyList reads string, int and boolean values with fallbacks, and that
 * LocaleTranslator fills placeholders or falls back when a key is absent.
 */
package com.valbeza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class UtilTest {

    @Test
    public void propertyListReadsTypedValuesWithDefaults() throws Exception {
        PropertyList list = new PropertyList();
        // The input mixes a non-numeric port, a count padded with spaces, and booleans written as
        // TRUE and no.
        list.load(new ByteArrayInputStream("port=80a\ncount= 12 \nsilent=TRUE\nshow=no\n".getBytes()));

        assertNull(list.getProperty("absent"));
        assertEquals("x", list.getProperty("absent", "x"));
        // "80a" does not parse, so the getter without a default gives 0 and the one with a default
        // gives -1.
        assertEquals(0, list.getIntProperty("port"));
        assertEquals(-1, list.getIntProperty("port", -1));
        assertEquals(0, list.getIntProperty("absent"));
        // Expects the spaces around 12 to be ignored.
        assertEquals(12, list.getIntProperty("count", -1));
        assertTrue(list.getBooleanProperty("silent", false));
        assertFalse(list.getBooleanProperty("show", true));
        assertTrue(list.getBooleanProperty("absent", true));
    }

    @Test
    public void localeTranslatorFormatsPresentKeysAndPassesAbsentOnes() {
        PropertyList strings = new PropertyList();
        strings.setProperty("NewFiles", "New files: {0}");
        LocaleTranslator translator = new LocaleTranslator(strings, "en");

        assertEquals("New files: 3", translator.getString("NewFiles", "3"));
        // With the key absent, the argument is expected back.
        assertEquals("the manufacturer", translator.getString("Manufacturer", "the manufacturer"));
        // With no argument, the key itself is expected back.
        assertEquals("Missing", translator.getString("Missing"));
    }
}
