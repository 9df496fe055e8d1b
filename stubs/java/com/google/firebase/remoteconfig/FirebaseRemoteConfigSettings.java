/*
 * Stand-in for the Remote Config client's settings (the client is not served by any registry
 * here). The app builds the default settings only, so they carry nothing.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
