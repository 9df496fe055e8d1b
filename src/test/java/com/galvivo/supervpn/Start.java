/*
 * Each step acts on the current host.screen. show then waits 1.5 s for follow-up activities and
 * prints the visible texts under a "== step -> Activity" header, adding "(finished)" when finish
 * was called.
 */
package com.galvivo.supervpn;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: launches the manifest's launcher activity in Robolectric with the back-end
 * stand-in running, then plays the user's steps from the system property "steps" (separated by
 * ';': "type ID TEXT", "select ID POSITION", "click ID", "allow", "deny", "back", "open CLASS",
 * "wait SECONDS"), printing what the screen shows after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final Host host = new Host();

    @Test
    public void run() throws Exception {
        host.launch();
        show("start");
        // An unset property yields one empty step, which the blank check skips.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                // Splitting into at most three parts keeps spaces in TEXT: "type edUsername demo
                // user" gives the text "demo user".
                play(step.trim().split(" ", 3));
                show(step.trim());
            }
        }
    }

    private void play(String[] step) throws Exception {
        switch (step[0]) {
            // A type step without TEXT clears the field.
            case "type":
                ((EditText) view(step[1])).setText(step.length > 2 ? step[2] : "");
                break;
            case "select":
                ((Spinner) view(step[1])).setSelection(Integer.parseInt(step[2]));
                break;
            case "click":
                view(step[1]).performClick();
                break;
            case "allow":
            case "deny":
                host.answer(step[0].equals("allow"));
                break;
            case "back":
                host.screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                break;
            case "open":
                // CLASS is relative to the app package, so "open gui.MainActivity" opens
                // com.galvivo.supervpn.gui.MainActivity.
                host.screen = host.start(new Intent().setClassName(host.screen, "com.galvivo.supervpn." + step[1]));
                break;
            case "wait":
                // "wait 1.5" becomes 1500 ms of idling with services run; the condition is never
                // true.
                host.idleUntil(() -> false, (long) (Double.parseDouble(step[1]) * 1000));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + String.join(" ", step));
        }
    }

    private View view(String id) {
        // IDs are looked up by resource name in the app package, so steps use names such as
        // btnConnect.
        return host.screen.findViewById(host.screen.getResources().getIdentifier(id, "id", host.screen.getPackageName()));
    }

    private void show(String step) throws Exception {
        Activity screen = host.follow(1500);
        System.out.println("== " + step + " -> " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (finished)" : ""));
        System.out.print(Host.screen(screen));
    }
}
