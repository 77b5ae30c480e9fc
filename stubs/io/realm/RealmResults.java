// Stand-in for io.realm.RealmResults (old Realm Java API): a live view of a query's matches.
// Every access runs the query again, so later writes and removals show.
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    private List<E> current() {
        return query.select(sortField, sortOrder);
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return current().iterator();
    }
}
