package com.galvivo.supervpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.galvivo.supervpn.Host;
import com.galvivo.supervpn.Pref;
import com.galvivo.supervpn.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StunnelTest {
    @Rule
    public final Host host = new Host();
    private Context app;
    private final List<Integer> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = Host.application();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra("state", -1));
            }
        }, new IntentFilter(StunnelIntentService.EVENT));
        Pref pref = Pref.getShareIns();
        pref.setServerHostname("127.0.0.1");
        pref.setStunnelPort("4443");
        pref.setStunnelPEMUrl(host.backend.url("/pem"));
        pref.setCustomBool("HaveToDownloadPEM", true);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
    }

    @Test
    public void setupConfigWritesPrefsValuesAndDownloadsPem() throws Exception {
        Pref.getShareIns().setStunnelCiphers("HIGH");
        StunnelProcessManager.setupConfig(app);
        String conf = read("stunnel.conf");
        assertTrue(conf.contains("client = yes\n"));
        assertTrue(conf.contains("accept = 127.0.0.1:1194\n"));
        assertTrue(conf.contains("connect = 127.0.0.1:4443\n"));
        assertTrue(conf.contains("cert = " + new File(app.getFilesDir(), "stunnel.pem").getPath() + "\n"));
        assertTrue(conf.contains("ciphers = HIGH\n"));
        assertFalse(conf.contains("ciphersuites"));
        assertTrue(read("stunnel.pem").startsWith("-----BEGIN CERTIFICATE-----"));
        assertFalse(Pref.getShareIns().getCustomBool("HaveToDownloadPEM", true));
    }

    @Test
    public void stunnelUpThenStoppedWithLogAndStatus() throws Exception {
        StunnelProcessManager.setupConfig(app);
        StunnelIntentService.start(app);
        assertTrue(host.idleUntil(() -> states.contains(1), 10000));
        Activity log = host.start(new Intent(app, com.galvivo.supervpn.log.class));
        TextView text = log.findViewById(R.id.logtext);
        assertTrue(host.idleUntil(() -> text.getText().toString().contains("Configuration successful"), 5000));

        states.clear();
        StunnelIntentService.checkStatus(app);
        assertTrue(host.idleUntil(() -> states.equals(List.of(1)), 5000));

        app.stopService(new Intent(app, StunnelIntentService.class));
        assertTrue(host.idleUntil(() -> states.contains(0), 10000));
        states.clear();
        StunnelIntentService.checkStatus(app);
        assertTrue(host.idleUntil(() -> states.equals(List.of(0)), 5000));
    }

    @Test
    public void badPemGivesStateZero() throws Exception {
        Pref.getShareIns().setStunnelPEMUrl(host.backend.url("/missing"));
        StunnelProcessManager.setupConfig(app);
        assertTrue(Pref.getShareIns().getCustomBool("HaveToDownloadPEM", false));
        StunnelIntentService.start(app);
        assertTrue(host.idleUntil(() -> states.contains(0), 10000));
        assertEquals(List.of(0), states);
    }
}
