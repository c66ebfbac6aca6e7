/*
 * Stand-in for Firebase Remote Config, which can't be had here. The console's values are what
 * setServerValue put there (the start command's config); each fetch activates them, and a key
 * with no value has the default 0. A new app process starts with none.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInScope;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private static Object process;

    private final Map<String, Long> server = new HashMap<>();
    private final Map<String, Long> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        Object current = StandInScope.currentProcess();
        if (instance == null || process != current) {
            instance = new FirebaseRemoteConfig();
            process = current;
        }
        return instance;
    }

    /** Not a Firebase method: the console's side, a value that the next fetch returns. */
    public synchronized void setServerValue(String key, long value) {
        server.put(key, value);
    }

    /**
     * The settings are ignored here. The real client applies them, the minimum fetch interval
     * among them.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Task.completed(null, null);
    }

    /** True when fetched values were activated. */
    public synchronized Task<Boolean> fetchAndActivate() {
        boolean changed = !active.equals(server);
        active.clear();
        active.putAll(server);
        return Task.completed(changed, null);
    }

    /** A key with no activated value has the default 0. */
    public synchronized long getLong(String key) {
        return active.getOrDefault(key, 0L);
    }
}
