/*
 * Drives a full tunnel from MainActivity, reached through Host.login: connect with VPN consent,
 * check the status and counters shown, then disconnect and watch the local stunnel port close. A
 * second test feeds stunnel an invalid certificate.
 */
package com.galvivo.supervpn.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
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
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public final Host host = new Host();
    private Activity main;

    @Before
    public void setUp() throws Exception {
        main = host.login();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectThenDisconnect() throws Exception {
        main.findViewById(R.id.btnConnect).performClick();
        // The first click ends in the system VPN consent request, which follow puts in
        // systemDialog.
        assertTrue(host.idleUntil(() -> host.follow() != null && host.systemDialog != null, 10000));
        host.answer(true);
        // "Connected" alone is not enough; a non-empty byte counter shows that onByteCount reached
        // the screen.
        assertTrue(host.idleUntil(() -> text(R.id.txtVpnStatus).equals("Connected") && !text(R.id.byteInTv).isEmpty(), 10000));
        assertTrue(shown(R.id.btnDisconnect) && shown(R.id.connectionStatus) && !shown(R.id.btnConnect));
        assertTrue(text(R.id.byteOutTv).endsWith("B"));
        // This line comes from stunnel's own output, through StunnelIntentService's log.
        assertTrue(text(R.id.logtext).contains("Configuration successful"));

        main.findViewById(R.id.btnDisconnect).performClick();
        assertTrue(host.idleUntil(() -> text(R.id.txtVpnStatus).equals("Disconnected"), 10000));
        assertEquals("Connect", ((Button) main.findViewById(R.id.btnConnect)).getText().toString());
        assertTrue(shown(R.id.btnConnect) && !shown(R.id.btnDisconnect));
        assertTrue(host.idleUntil(() -> {
            try (Socket ignored = new Socket("127.0.0.1", 1194)) {
                return false;
            } catch (IOException stunnelEnded) {
                return true;
            }
        }, 5000));
    }

    @Test
    public void failingTunnelShowsStopped() throws Exception {
        // Clearing the flag skips the download, so stunnel reads the invalid file written below
        // and exits; the service reports that as state 0.
        Pref.getShareIns().setCustomBool("HaveToDownloadPEM", false);
        try (FileWriter pem = new FileWriter(new File(main.getFilesDir(), "stunnel.pem"))) {
            pem.write("not a certificate\n");
        }
        main.findViewById(R.id.btnConnect).performClick();
        assertTrue(host.idleUntil(() -> text(R.id.txtVpnStatus).equals("Tunnel is stopped!"), 10000));
        assertTrue(shown(R.id.btnConnect));
    }
}
