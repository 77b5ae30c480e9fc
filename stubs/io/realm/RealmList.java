// Stand-in for io.realm.RealmList: a list of models held by another model (a todo list's rows).
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {

    public RealmList() {
    }
}
