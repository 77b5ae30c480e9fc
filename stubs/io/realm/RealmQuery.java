// Stand-in for io.realm.RealmQuery (old Realm Java API). Conditions add up on the same query and
// match the model's private fields by name (fields of superclasses too).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Field names are checked only when the query runs, against each stored object in turn, so an
 * unknown field throws IllegalArgumentException from findFirst or from reading the results, and
 * never when no object of the class is stored; Realm itself rejects an unknown field as soon as
 * the condition is added.
 */
public class RealmQuery<E extends RealmObject> {

    private static final int EQUAL = 0;
    private static final int NOT_EQUAL = 1;
    private static final int CONTAINS = 2;

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Object[]> conditions;

    RealmQuery(Realm realm, Class<E> clazz) {
        this(realm, clazz, new ArrayList<Object[]>());
    }

    private RealmQuery(Realm realm, Class<E> clazz, List<Object[]> conditions) {
        this.realm = realm;
        this.clazz = clazz;
        this.conditions = conditions;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new Object[]{EQUAL, fieldName, value});
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        conditions.add(new Object[]{EQUAL, fieldName, value});
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        conditions.add(new Object[]{NOT_EQUAL, fieldName, value});
        return this;
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        conditions.add(new Object[]{CONTAINS, fieldName, value});
        return this;
    }

    public E findFirst() {
        List<E> found = select(null, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(copy(), null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(copy(), fieldName, sortOrder);
    }

    /**
     * A query with the conditions as they are now, so later conditions on this one do not
     * change results already found.
     */
    private RealmQuery<E> copy() {
        return new RealmQuery<>(realm, clazz, new ArrayList<>(conditions));
    }

    /**
     * Runs the query over the store as it is now.
     */
    List<E> select(final String sortField, final Sort sortOrder) {
        List<E> found = new ArrayList<>();
        for (E object : realm.all(clazz)) {
            if (matches(object)) {
                found.add(object);
            }
        }
        if (sortField != null) {
            Collections.sort(found, new Comparator<E>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(E a, E b) {
                    Comparable<Object> x = (Comparable<Object>) valueOf(a, sortField);
                    Object y = valueOf(b, sortField);
                    int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                    return sortOrder == Sort.DESCENDING ? -order : order;
                }
            });
        }
        return found;
    }

    private boolean matches(E object) {
        for (Object[] condition : conditions) {
            Object value = valueOf(object, (String) condition[1]);
            Object wanted = condition[2];
            int kind = (Integer) condition[0];
            if (kind == EQUAL && !(value == null ? wanted == null : value.equals(wanted))) {
                return false;
            }
            if (kind == NOT_EQUAL && (value == null ? wanted == null : value.equals(wanted))) {
                return false;
            }
            // Any field matches through its toString here, whereas Realm accepts contains only on
            // String fields.
            if (kind == CONTAINS && (value == null || !value.toString().contains((String) wanted))) {
                return false;
            }
        }
        return true;
    }

    private static Object valueOf(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName());
    }
}
