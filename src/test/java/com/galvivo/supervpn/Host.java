/*
 * Wraps each Robolectric test as a JUnit rule. before() resets Pref's shared instance, starts a
 * Backend, points remoteconfig.url at it and links the host's stunnel4 as libstunnel.so. after()
 * destroys the services and stops the back end. launch, login and follow keep screen and
 * systemDialog current, and answer feeds a result back. idleUntil drives the main looper and runs
 * services from the shadow application's start and stop queues.
 */
package com.galvivo.supervpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Does the phone's part for runs and tests: the back end stand-in, the package installer's
 * libstunnel.so, the system's start and stop of services, and the main looper's idling.
 */
public class Host extends ExternalResource {
    public Backend backend;
    /**
     * Live service controllers keyed by class name, so a repeated start reaches the same instance
     * until a stop destroys it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The activity in front, and the system's open question to the user (a permission, the VPN consent). */
    public Activity screen;
    public Intent systemDialog;

    @Override
    protected void before() throws Exception {
        // Settings and singletons of an earlier run in this JVM belong to another application.
        Field shareIns = Pref.class.getDeclaredField("ShareIns");
        shareIns.setAccessible(true);
        shareIns.set(null, null);
        backend = new Backend();
        // The LoginActivity tests overwrite this property so that the settings fetch fails.
        System.setProperty("remoteconfig.url", backend.url("/remoteconfig"));
        File lib = Files.createTempDirectory("nativeLib").toFile();
        lib.deleteOnExit();
        // StunnelIntentService builds its binary path from nativeLibraryDir, so this link makes it
        // run the host's stunnel4. deleteOnExit deletes in reverse order, so the link goes before
        // its directory.
        Files.createSymbolicLink(new File(lib, "libstunnel.so").toPath(), new File("/usr/bin/stunnel4").toPath()).toFile().deleteOnExit();
        application().getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity launch() throws Exception {
        screen = start(application().getPackageManager().getLaunchIntentForPackage(application().getPackageName()));
        // The 500 ms give the launcher time to open its next activity or ask for a permission.
        follow(500);
        return screen;
    }

    /** Logs the account of accounts.txt in, with the phone-state permission allowed; gives MainActivity. */
    public Activity login() throws Exception {
        launch();
        // answer needs launch to have left the phone-state request in systemDialog.
        answer(true);
        ((TextView) screen.findViewById(R.id.edUsername)).setText("demo");
        ((TextView) screen.findViewById(R.id.edPassword)).setText("demo123");
        Activity login = screen;
        // Waits for the settings fetch, whose message contains "fetched", before clicking. login
        // holds the login activity because screen changes once the next one opens.
        idleUntil(() -> ((TextView) login.findViewById(R.id.tvError)).getText().toString().contains("fetched"), 5000);
        screen.findViewById(R.id.btnConnect).performClick();
        idleUntil(() -> follow() != login, 5000);
        return screen;
    }

    /** Idles for the given time, then brings the activities that the app started to the front. */
    public Activity follow(long millis) throws Exception {
        idleUntil(() -> false, millis);
        return follow();
    }

    public Activity follow() {
        // Robolectric gives the newest first.
        Deque<Intent> started = new ArrayDeque<>();
        // Example: if A then B started, the queue yields B then A; push makes the deque A, B, so
        // they open in order and screen ends on B.
        for (Intent next; (next = shadowOf(application()).getNextStartedActivity()) != null; ) {
            started.push(next);
        }
        for (Intent next : started) {
            // Only this app's activities are built. Other intents are just reported, and the last
            // outside one is kept for answer.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(application().getPackageName())) {
                screen = start(next);
            } else if (next.hasCategory(Intent.CATEGORY_HOME)) {
                System.out.println("(the home screen is shown)");
            } else {
                systemDialog = next;
                System.out.println("(the system asks: " + next + ")");
            }
        }
        return screen;
    }

    /** The user's answer to the system's question: a permission request or the VPN consent. */
    public void answer(boolean yes) {
        Intent result = null;
        String[] permissions = systemDialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (permissions != null) {
            if (yes) {
                shadowOf(application()).grantPermissions(permissions);
            }
            int[] results = new int[permissions.length];
            Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        }
        // A permission answer is always RESULT_OK, with GRANTED or DENIED for each name; a consent
        // answer is RESULT_OK for yes and RESULT_CANCELED for no.
        shadowOf(screen).receiveResult(systemDialog, yes || result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        systemDialog = null;
    }

    public Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs the full create-to-resume sequence; the intent needs an explicit
            // component.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper, starting and stopping services, until the condition holds. */
    public boolean idleUntil(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The do-while checks at least once, so millis 0 still gives one idle pass, which
        // follow(0) relies on; each round waits 20 ms of real time.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @SuppressWarnings("unchecked")
    private void runServices() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(application());
        // Stops are handled before starts, so a stopped service is destroyed before any new start
        // builds a fresh instance.
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(i.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<Service>) Class.forName(name), i).create();
                services.put(name, service);
            }
            service.withIntent(i).startCommand(0, 1);
        }
    }

    @Override
    protected void after() {
        // Destroying StunnelIntentService here kills any stunnel still running, so no process
        // outlives the test.
        services.values().forEach(ServiceController::destroy);
        backend.stop();
    }

    /** The texts that the screen shows, one visible view a line. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        describe(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        // A hidden view cuts off its whole subtree, since its children cannot show either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons and EditTexts are TextView subclasses, so their text is listed under their
            // own class name.
            text.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
