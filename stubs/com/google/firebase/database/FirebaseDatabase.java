/*
 * Stand-in for the Firebase Realtime Database, which can't be had here: one in-memory tree per app
 * process, written through DatabaseReference, with value listeners that fire on the main looper
 * after every write that touches their path. It is the only server: a second player is whoever
 * writes the other side into it.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.StandInScope;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private static Object process;

    final TreeMap<String, Object> root = new TreeMap<>(DataSnapshot.KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        Object current = StandInScope.currentProcess();
        if (instance == null || process != current) {
            instance = new FirebaseDatabase();
            process = current;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        final boolean once;

        Registration(String path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** The value at path, or null; the tree's own objects, not a copy. */
    synchronized Object read(String path) {
        Object node = root;
        for (String key : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    synchronized void write(String path, Object tree) {
        update(Collections.singletonMap(path, tree));
    }

    /** Writes every path and then fires each listener that one of them touches once, as one change. */
    synchronized void update(Map<String, Object> trees) {
        for (Map.Entry<String, Object> entry : trees.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            if (trees.keySet().stream().anyMatch(path -> overlaps(registration.path, path))) {
                fire(registration);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object tree) {
        String[] keys = segments(path);
        if (keys.length == 0) {
            root.clear();
            // A value that is not a map, written at the root, leaves the tree empty in this stub,
            // unlike Firebase, where the root can hold a single leaf value.
            if (tree instanceof Map) {
                root.putAll((Map<String, Object>) tree);
            }
        } else {
            TreeMap<String, Object> node = root;
            List<TreeMap<String, Object>> parents = new ArrayList<>();
            for (int i = 0; i < keys.length - 1; i++) {
                parents.add(node);
                Object next = node.get(keys[i]);
                if (!(next instanceof TreeMap)) {
                    if (tree == null) {
                        return;
                    }
                    next = new TreeMap<String, Object>(DataSnapshot.KEY_ORDER);
                    node.put(keys[i], next);
                }
                node = (TreeMap<String, Object>) next;
            }
            if (tree == null) {
                node.remove(keys[keys.length - 1]);
                // Empty parents disappear, as in the real database.
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    parents.get(i).remove(keys[i]);
                    node = parents.get(i);
                }
            } else {
                // An empty map is stored here as an empty node that reads back as a map, unlike
                // Firebase, which treats an empty object like null and removes the key.
                node.put(keys[keys.length - 1], tree);
            }
        }
    }

    private static boolean overlaps(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private void fire(Registration registration) {
        DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, registration.path),
                CustomClassMapper.copy(read(registration.path)));
        if (registration.once) {
            registrations.remove(registration);
        }
        main.post(() -> {
            if (registration.once || registrations.contains(registration)) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    synchronized void listen(String path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener, once);
        registrations.add(registration);
        fire(registration);
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && (path.isEmpty() || r.path.equals(path)));
    }
}
