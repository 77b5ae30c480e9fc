// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database client).
// One tree for the whole process plays the server, so what one account writes another reads.
// Nodes are Strings, Booleans, Longs, Doubles or sorted maps of child nodes; a write replaces
// the maps along its path, so a node once made never changes and snapshots keep their data.
// Value listeners belong to the app that added them; callbacks run on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    /**
     * Keys that are whole numbers come first in numeric order ("0", "1", ..., "10"), then the
     * others in string order.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = asNumber(a);
            Long y = asNumber(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();
    private static Object root;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    static synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * Puts the value (already a node, or null to remove) at the path and tells the listeners at,
     * above and below it.
     */
    static void write(List<String> path, Object value) {
        List<Registration> touched = new ArrayList<>();
        synchronized (FirebaseDatabase.class) {
            root = replace(root, path, 0, value);
            for (Registration registration : REGISTRATIONS) {
                if (startsWith(path, registration.path) || startsWith(registration.path, path)) {
                    touched.add(registration);
                }
            }
        }
        for (Registration registration : touched) {
            post(registration);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        String key = path.get(depth);
        Object child = replace(copy.get(key), path, depth + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * A listener for one read (once) is delivered once and never registered.
     */
    static void addListener(List<String> path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener);
        if (!once) {
            synchronized (FirebaseDatabase.class) {
                REGISTRATIONS.add(registration);
            }
        }
        post(registration);
    }

    static synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(REGISTRATIONS)) {
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.removed = true;
                REGISTRATIONS.remove(registration);
            }
        }
    }

    /**
     * Delivers the node as it is when the main thread gets to it. A listener that stays hears
     * again only when its node has changed since its last delivery, and only while the app that
     * added it is the running one.
     */
    private static void post(final Registration registration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object value = read(registration.path);
                if (registration.removed) {
                    return;
                }
                if (registration.app != currentApp()) {
                    removeListener(registration.path, registration.listener);
                    return;
                }
                if (registration.delivered && (value == null ? registration.last == null : value.equals(registration.last))) {
                    return;
                }
                registration.delivered = true;
                registration.last = value;
                registration.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    static Object currentApp() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static Long asNumber(String key) {
        if (key.isEmpty() || key.length() > 18) {
            return null;
        }
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i)) && !(i == 0 && key.charAt(i) == '-' && key.length() > 1)) {
                return null;
            }
        }
        return Long.valueOf(key);
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final Object app = currentApp();
        boolean removed;
        boolean delivered;
        Object last;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
