// Stand-in for io.realm.RealmObject, the base class of Realm models (the app uses the old Realm
// Java API). Models keep their data in their own private fields; a stored model belongs to one
// in-memory Realm store until it is removed.
package io.realm;

public abstract class RealmObject {

    Realm storedIn;
    boolean removed;

    public RealmObject() {
    }

    /**
     * False once the object has been removed from its realm.
     */
    public final boolean isValid() {
        return !removed;
    }

    /**
     * Removes the object from the realm that holds it; isValid is false afterwards.
     */
    public final void removeFromRealm() {
        if (storedIn != null) {
            storedIn.remove(this);
        }
        removed = true;
    }
}
