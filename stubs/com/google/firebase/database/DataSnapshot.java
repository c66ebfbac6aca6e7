/* Stand-in for the Firebase Realtime Database: see FirebaseDatabase. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    /** Children sort as in the real database: integer keys first, by value, then the rest. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a);
        Long y = asIndex(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    static Long asIndex(String key) {
        // Unlike Firebase, where only keys that fit a 32-bit integer sort as numbers, keys of up
        // to 18 digits count as indexes here.
        if (key.isEmpty() || key.length() > 18 || !key.matches("-?\\d+")) {
            return null;
        }
        return Long.parseLong(key);
    }

    private final DatabaseReference ref;
    private final Object tree;

    DataSnapshot(DatabaseReference ref, Object tree) {
        this.ref = ref;
        this.tree = tree;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return tree != null;
    }

    public Object getValue() {
        return CustomClassMapper.toPlain(tree);
    }

    public <T> T getValue(Class<T> valueType) {
        return CustomClassMapper.fromTree(tree, valueType);
    }

    public DataSnapshot child(String path) {
        Object node = tree;
        for (String key : FirebaseDatabase.segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(ref.child(path), node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return tree instanceof Map ? ((Map<?, ?>) tree).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (tree instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) tree).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }
}
