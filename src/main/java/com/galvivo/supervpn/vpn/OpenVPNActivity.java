/*
 * Meant to be extended: subclasses fill the host and credential fields, call Init to become the
 * engine's listener, then call AppStartVPN. Once consent is given, the profile asset is read whole
 * and passed to VpnEngine with those fields. Engine callbacks come back through the status and
 * updateConnectionStatus hooks, which subclasses override.
 */
package com.galvivo.supervpn.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.galvivo.supervpn.Pref;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import vpnengine.VpnEngine;

/**
 * Starts and stops the VPN engine with the profile from the app's assets, and turns its reports
 * into status() and updateConnectionStatus() calls.
 */
public class OpenVPNActivity extends AppCompatActivity implements VpnEngine.Listener {
    protected static final String TAG = "OpenVPNActivity";
    /**
     * Request code that ties the consent result back to onActivityResult; the direct call in
     * AppStartVPN reuses it.
     */
    private static final int START_VPN_PROFILE = 70;

    protected String mHostname = "";
    protected String mUsername = "";
    protected String mPassword = "";

    protected void Init() {
        VpnEngine.getInstance().setListener(this);
    }

    /** Asks the user's consent for the VPN first; the engine starts in onActivityResult. */
    protected void AppStartVPN() {
        // prepare returns null when consent was already given, and the engine then starts at once
        // through the same onActivityResult path.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            try (InputStream in = getAssets().open(Pref.getShareIns().getVPNProfileName())) {
                // The \\A delimiter matches only at the start of input, so next() returns the
                // whole asset as one string.
                String profile = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                VpnEngine.getInstance().start(profile, mHostname, mUsername, mPassword);
            } catch (IOException e) {
                Log.e(TAG, "No VPN profile", e);
            }
        }
    }

    protected void stopVpn() {
        VpnEngine.getInstance().stop();
    }

    protected boolean isRunning() {
        return VpnEngine.getInstance().isRunning();
    }

    public void status(String s) {
        Log.i(TAG, s);
    }

    public void updateConnectionStatus(String duration, String lastPacketReceive, String in, String out) {
    }

    @Override
    public void onState(VpnEngine.State state) {
        // Any state other than the two named ones maps to "connect".
        status(state == VpnEngine.State.CONNECTING ? "Connecting ..."
                : state == VpnEngine.State.CONNECTED ? "connected" : "connect");
    }

    @Override
    public void onByteCount(long seconds, long secondsSinceLastPacket, long bytesIn, long bytesOut) {
        // Counters may arrive off the main thread, so the formatted strings are posted to the UI
        // thread; formatElapsedTime(75) gives "01:15".
        runOnUiThread(() -> updateConnectionStatus(DateUtils.formatElapsedTime(seconds),
                DateUtils.formatElapsedTime(secondsSinceLastPacket),
                Formatter.formatShortFileSize(this, bytesIn), Formatter.formatShortFileSize(this, bytesOut)));
    }
}
