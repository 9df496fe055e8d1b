/*
 * Tests MainActivity with settings from the Backend or written straight into Pref. It covers the
 * server spinner and account expiry, exit, the 24-hour logout checks, a connect with no servers,
 * cleanup on destroy, and the back key.
 */
package com.galvivo.supervpn.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvivo.supervpn.Host;
import com.galvivo.supervpn.Pref;
import com.galvivo.supervpn.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Host host = new Host();

    private String expiry(Activity main) {
        return ((TextView) main.findViewById(R.id.tvExpired)).getText().toString();
    }

    @Test
    public void listsServersAndShowsExpiry() throws Exception {
        Activity main = host.login();
        // The server spinner has the id tweak; its items print as serverList locations.
        Spinner servers = main.findViewById(R.id.tweak);
        assertEquals(2, servers.getCount());
        assertEquals("Local A", servers.getItemAtPosition(0).toString());
        assertEquals("Local B", servers.getItemAtPosition(1).toString());
        // Expiry comes from the account URL after the screen opens, so the test waits for it.
        assertTrue(host.idleUntil(() -> expiry(main).equals("2027-12-31"), 5000));
    }

    @Test
    public void emptyExpiryAnswerShowsUndefined() throws Exception {
        Pref.getShareIns().setaccountURL(host.backend.url("/expire"));
        // The Backend returns an empty expiry for this unknown user, and the screen shows that as
        // Undefined.
        Pref.getShareIns().setCustomString("username", "nobody");
        Activity main = host.start(new Intent(Host.application(), MainActivity.class));
        assertTrue(host.idleUntil(() -> expiry(main).equals("Undefined"), 5000));
    }

    @Test
    public void exitReturnsToLogin() throws Exception {
        Activity main = host.login();
        main.findViewById(R.id.exitApp).performClick();
        assertTrue(host.follow(0) instanceof LoginActivity);
        assertTrue(main.isFinishing());
    }

    @Test
    public void logsOutAfter24Hours() throws Exception {
        Activity main = host.login();
        // 86401 s ago is one second past 24 hours (86400 s); two seconds of looper time let the
        // periodic check see it.
        Pref.getShareIns().setCustomLong("LoggedTime", System.currentTimeMillis() / 1000 - 86401);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(host.follow(0) instanceof LoginActivity);
        assertTrue(main.isFinishing());

        Activity again = host.start(new Intent(Host.application(), MainActivity.class));
        // startTime triggers the same logout; the wait allows up to 12 s of real time for it.
        Pref.getShareIns().setCustomLong("startTime", System.currentTimeMillis() / 1000 - 86401);
        assertTrue(host.idleUntil(again::isFinishing, 12000));
        assertTrue(host.follow(0) instanceof LoginActivity);
    }

    @Test
    public void connectWithoutServersDoesNothing() {
        // An empty servers array leaves nothing to connect to, so vpnConnected stays false.
        Pref.getShareIns().setCustomString("vpnData", "{\"servers\":[]}");
        Activity main = host.start(new Intent(Host.application(), MainActivity.class));
        main.findViewById(R.id.btnConnect).performClick();
        assertFalse(Pref.getShareIns().getCustomBool("vpnConnected", false));
    }

    @Test
    public void destroyStopsTheLogoutCheckAndTheReceiver() {
        // One server is enough for the click to go ahead, so the connect path runs before destroy.
        Pref.getShareIns().setCustomString("vpnData", "{\"servers\":[{\"id\":\"1\",\"location\":\"A\",\"ip\":\"127.0.0.1\",\"icon\":\"\"}]}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnConnect).performClick();
        main.pause().stop().destroy();
        assertTrue(shadowOf(Host.application()).getRegisteredReceivers().isEmpty());
        // LoggedTime 0 is long past, so a logout check still running would start LoginActivity
        // within these two seconds.
        Pref.getShareIns().setCustomLong("LoggedTime", 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(Host.application()).getNextStartedActivity());
    }

    @Test
    public void backAtTaskRootGoesHome() throws Exception {
        Activity main = host.login();
        // true means the key was handled; the activity sends the home intent and stays alive
        // instead of finishing.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(Host.application()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(!main.isFinishing());
    }
}
