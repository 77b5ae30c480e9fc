// Stand-in for io.realm.Realm, the object store (old Realm Java API). It keeps its objects in
// memory, one store per realm file (realm name in the app's files directory), so every
// getInstance with the same configuration sees the same data and a fresh app starts empty.
// Queries return the very instances that were stored.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<String, Realm> STORES = new HashMap<>();

    private final List<RealmObject> objects = new ArrayList<>();

    private Realm() {
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Realm realm = STORES.get(configuration.path);
        if (realm == null) {
            realm = new Realm();
            STORES.put(configuration.path, realm);
        }
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Makes a new model with its no-arg constructor and stores it.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            return copyToRealm(clazz.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /**
     * Stores the object itself and returns it.
     */
    public synchronized <E extends RealmObject> E copyToRealm(E object) {
        if (object.storedIn != this || object.removed) {
            object.storedIn = this;
            object.removed = false;
            objects.add(object);
        }
        return object;
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void close() {
    }

    synchronized void remove(RealmObject object) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                objects.remove(i);
                return;
            }
        }
    }

    /**
     * The stored objects of the class, in the order they were stored.
     */
    synchronized <E extends RealmObject> List<E> all(Class<E> clazz) {
        List<E> list = new ArrayList<>();
        for (RealmObject object : objects) {
            if (object.getClass() == clazz) {
                list.add(clazz.cast(object));
            }
        }
        return list;
    }
}
