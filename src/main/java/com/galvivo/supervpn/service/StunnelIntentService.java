/*
 * Runs the stunnel binary from the native library directory on the IntentService worker thread,
 * copies its merged output into a shared log, and reports state through a static field and a
 * broadcast. onHandleIntent lasts until the process output ends, and onDestroy kills the process,
 * which ends that loop. StunnelProcessManager.setupConfig must have written the config first,
 * because only its path is passed.
 */
package com.galvivo.supervpn.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs stunnel (the app's libstunnel.so) with the config that StunnelProcessManager wrote, and
 * tells the app its state by broadcast: 1 when stunnel is up, 0 when it stops or fails.
 */
public class StunnelIntentService extends IntentService {
    public static final String EVENT = "com.galvivo.supervpn.service.EVENT_FROM_STUNNEL_SERVICES";

    /**
     * All instances share this log, and each line posts the whole text so far, so observers get
     * the full history.
     */
    private static final MutableLiveData<String> log = new MutableLiveData<>("");
    public static final LiveData<String> logData = log;
    private static final StringBuilder logText = new StringBuilder();

    /**
     * Static so that checkStatus can resend the last value with no service running; volatile
     * because the worker thread writes it.
     */
    private static volatile int state = 0;
    private volatile Process process;

    public StunnelIntentService() {
        super("StunnelIntentService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, StunnelIntentService.class));
    }

    /** Sends the current state again by the same broadcast. */
    public static void checkStatus(Context context) {
        broadcast(context, state);
    }

    private static void broadcast(Context context, int newState) {
        state = newState;
        context.sendBroadcast(new Intent(EVENT).putExtra("state", newState));
    }

    private static void appendLog(String line) {
        synchronized (logText) {
            logText.append(line).append('\n');
            log.postValue(logText.toString());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File stunnel = new File(getApplicationInfo().nativeLibraryDir, "libstunnel.so");
        try {
            // redirectErrorStream merges stderr into the stream read below, so errors reach the
            // log too.
            process = new ProcessBuilder(stunnel.getPath(), StunnelProcessManager.configFile(this).getPath())
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                appendLog(line);
                if (line.contains("Configuration successful")) {
                    broadcast(this, 1);
                }
            }
            process.waitFor();
        } catch (IOException e) {
            appendLog(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reached after a normal exit, after an IOException such as a missing binary, or after
        // interruption, so every run ends by broadcasting 0.
        broadcast(this, 0);
    }

    @Override
    public void onDestroy() {
        if (process != null) {
            process.destroy();
        }
        super.onDestroy();
    }
}
