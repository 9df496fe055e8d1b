/*
 * Builds stunnel's client config from Pref values and writes it to a fixed file in app storage,
 * first fetching the certificate when a Pref flag asks for it. StunnelIntentService reads
 * configFile, so setupConfig must run before that service starts.
 */
package com.galvivo.supervpn.service;

import android.content.Context;

import com.galvivo.supervpn.Pref;
import com.galvivo.supervpn.network.HttpApi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes stunnel's client configuration into the app's files.
 */
public class StunnelProcessManager {
    /** The local end of the tunnel; the OpenVPN profile's remote names it. */
    public static final String LOCAL_ACCEPT = "127.0.0.1:1194";

    public static File configFile(Context context) {
        return new File(context.getFilesDir(), "stunnel.conf");
    }

    public static void setupConfig(Context context) {
        Pref pref = Pref.getShareIns();
        File pem = new File(context.getFilesDir(), "stunnel.pem");
        // The flag is cleared only when the download returns true, so a failed download is tried
        // again on the next call.
        if (pref.getCustomBool("HaveToDownloadPEM", false)) {
            // Android refuses network calls on the main thread, so the download runs on its own.
            Thread download = new Thread(() -> {
                if (HttpApi.downloadFileByPost(pref.getStunnelPEMUrl(), null, pem.getPath(), null)) {
                    pref.setCustomBool("HaveToDownloadPEM", false);
                }
            });
            download.start();
            try {
                download.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // With hostname vpn.local and port 443 the connect line reads "connect = vpn.local:443".
        // foreground keeps stunnel attached, so the service's read loop lasts as long as the
        // tunnel.
        StringBuilder conf = new StringBuilder()
                .append("foreground = yes\n")
                .append("pid =\n")
                .append("[openvpn]\n")
                .append("client = yes\n")
                .append("accept = ").append(LOCAL_ACCEPT).append('\n')
                .append("connect = ").append(pref.getServerHostname()).append(':').append(pref.getStunnelPort()).append('\n')
                .append("cert = ").append(pem.getPath()).append('\n');
        if (!pref.getStunnelCiphers().isEmpty()) {
            conf.append("ciphers = ").append(pref.getStunnelCiphers()).append('\n');
        }
        if (!pref.getStunnelCiphersuites().isEmpty()) {
            conf.append("ciphersuites = ").append(pref.getStunnelCiphersuites()).append('\n');
        }
        // FileWriter replaces the whole file on each call. On failure the error is only printed,
        // and the service then reads whatever file was there before.
        try (FileWriter writer = new FileWriter(configFile(context))) {
            writer.write(conf.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
