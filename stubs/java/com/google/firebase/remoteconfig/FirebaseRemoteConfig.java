/*
 * Stand-in for the Remote Config client (not served by any registry here), with the members that
 * the app calls. Defaults come from an XML resource in Remote Config's defaults format;
 * fetchAndActivate() fetches the values as one JSON object from the back end at the URL that the
 * system property "remoteconfig.url" gives (this machine by default) and fails when it can't.
 */
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Executor FETCHER = Executors.newCachedThreadPool();

    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private final Map<String, String> active = new ConcurrentHashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = application().getResources().getXml(resourceId)) {
            String key = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    defaults.put(key, parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Clears the defaults and the active values. */
    public Task<Void> reset() {
        defaults.clear();
        active.clear();
        return Tasks.forResult(null);
    }

    /** The values are fetched on a worker thread and activated on the main thread. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.call(FETCHER, () -> {
            String url = System.getProperty("remoteconfig.url", "http://127.0.0.1:8765/remoteconfig");
            try (InputStream in = new URL(url).openStream()) {
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        }).continueWith(TaskExecutors.MAIN_THREAD, task -> {
            JSONObject values = task.getResult();
            active.clear();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                active.put(key, values.getString(key));
            }
            return true;
        });
    }

    public String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    private static Application application() throws ReflectiveOperationException {
        // The real client gets the application from its own start-up; this one asks the framework.
        return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
