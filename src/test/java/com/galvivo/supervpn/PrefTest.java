/*
 * Checks Pref's defaults, and that the generic custom getters and setters read and write the same
 * keys as the named ones.
 */
package com.galvivo.supervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {
    private final Pref pref = new Pref(RuntimeEnvironment.getApplication());

    @Test
    public void defaults() {
        assertEquals("443", pref.getStunnelPort());
        assertTrue(pref.getNetChangeReconnect());
        assertFalse(pref.getScreenOff());
        assertEquals(0, pref.getTweak());
        assertEquals("", pref.getServerHostname());
        // An absent key returns the caller's default, here 9.
        assertEquals(Long.valueOf(9), pref.getCustomLong("none", 9L));
    }

    @Test
    public void customKeysShareTheFileWithNamedOnesAndRemovalRestoresDefaults() {
        // server_host backs getServerHostname and stunnel_port backs the port, so removing that
        // key makes getStunnelPort fall back to "443".
        pref.setCustomString("server_host", "vpn.local");
        assertEquals("vpn.local", pref.getServerHostname());
        pref.setStunnelPort("8443");
        assertEquals("8443", pref.getCustomString("stunnel_port", ""));
        pref.removeAKey("stunnel_port");
        assertEquals("443", pref.getStunnelPort());
    }
}
