/* Stand-in for the Firebase Realtime Database: see FirebaseDatabase. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference {

    private static long lastPushTime;
    private static int pushCounter;

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(key);
            }
        }
        return new DatabaseReference(database, joined.toString());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(database, path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "");
    }

    /** A new child with a unique key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        synchronized (DatabaseReference.class) {
            pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
            lastPushTime = now;
            // Unlike Firebase's 20-character push IDs with a random part, keys here are "-t", the
            // 13-digit millisecond time and a 4-digit per-millisecond counter.
            return child(String.format("-t%013d%04d", now, pushCounter));
        }
    }

    public Task<Void> setValue(Object value) {
        database.write(path, CustomClassMapper.toTree(value));
        return Task.completed(null, null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> trees = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            trees.put(child(entry.getKey()).path, CustomClassMapper.toTree(entry.getValue()));
        }
        database.update(trees);
        return Task.completed(null, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    @Override
    public String toString() {
        // Unlike Firebase, which gives the reference's full URL, only the path with a leading
        // slash is returned here.
        return "/" + path;
    }
}
