/* Stand-in for Firebase Remote Config: see FirebaseRemoteConfig. */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {
        /** Short name of setMinimumFetchIntervalInSeconds: every fetch here reads the console, so nothing is spaced out. */
        public Builder a(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
