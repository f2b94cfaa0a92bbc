package com.evrizo.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;

import com.evrizo.mobile.android.MobileConfig.Keys;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private MobileConfig config;

    @Before
    public void setUp() {
        Host.resetSingletons();
        config = MobileConfig.get();
        config.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void linkStoresTicketAndServer() {
        String text = "ticket=T1;hostname=http://127.0.0.1:8080";
        assertTrue(config.parseSchemeConfig("x://" + android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP)));
        assertEquals("T1", config.getValue(Keys.Ticket, null));
        assertEquals("http://127.0.0.1:8080", config.getValue(Keys.ServerAddress, null));
        assertTrue(config.hasInitialConfig());
    }

    @Test
    public void ticketEndingInEqualsSignsIsKeptWhole() {
        String text = "ticket=VDE=;hostname=http://127.0.0.1:8080";
        assertTrue(config.parseSchemeConfig("x://" + android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP)));
        assertEquals("VDE=", config.getValue(Keys.Ticket, null));
    }

    @Test
    public void textWithoutSchemeStoresNothing() {
        assertFalse(config.parseSchemeConfig("ticket=T1;hostname=127.0.0.1"));
        assertNull(config.getValue(Keys.Ticket, null));
        assertNull(config.getValue(Keys.ServerAddress, null));
    }
}
