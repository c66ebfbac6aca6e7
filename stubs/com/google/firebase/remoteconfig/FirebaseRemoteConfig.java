/*
 * Stand-in for Firebase Remote Config, which can't be had here. There is no server, so a fetch
 * completes with nothing new and every value is its default: 0 for a number.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Short name of setConfigSettingsAsync, as the callers use it. */
    public Task<Void> a(FirebaseRemoteConfigSettings settings) {
        return Task.completed(null, null);
    }

    /** Short name of fetchAndActivate: true would mean that fetched values were activated. */
    public Task<Boolean> c() {
        return Task.completed(false, null);
    }

    /** Short name of getLong: with nothing fetched, every key has the default 0. */
    public long a(String key) {
        return 0;
    }
}
