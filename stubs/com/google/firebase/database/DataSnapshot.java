// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database client): the
// node at one path of the in-process tree, as it was when the snapshot was taken.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final Object node;

    DataSnapshot(Object node) {
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    /**
     * The children in key order.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(entry.getValue()));
            }
        }
        return children;
    }

    /**
     * Builds a String, Boolean, Long, Integer, Double or bean (no-arg constructor and setters;
     * keys without a setter are ignored) from the node; null where nothing is stored.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(node, valueType);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (raw == Object.class) {
            return node;
        }
        if (raw == String.class) {
            // A number or boolean node becomes its text here, while the real client throws
            // DatabaseException for this mismatch.
            return node instanceof Map ? null : String.valueOf(node);
        }
        // For Boolean and number targets, a node of another type gives null here, while the real
        // client throws DatabaseException.
        if (raw == Boolean.class || raw == boolean.class) {
            return node instanceof Boolean ? node : null;
        }
        if (Number.class.isAssignableFrom(raw) || (raw.isPrimitive() && raw != char.class)) {
            return node instanceof Number ? toNumber((Number) node, raw) : null;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        try {
            if (Collection.class.isAssignableFrom(raw)) {
                Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
                Collection<Object> collection = raw.isInterface() || Modifier.isAbstract(raw.getModifiers())
                        ? new ArrayList<>() : (Collection<Object>) newInstance(raw);
                for (Object child : ((Map<?, ?>) node).values()) {
                    collection.add(convert(child, element));
                }
                return collection;
            }
            Object bean = newInstance(raw);
            // Only setters are filled here, while the real client also fills public fields.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                Method setter = setter(raw, (String) entry.getKey());
                if (setter != null) {
                    Object value = convert(entry.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, value);
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot build " + raw.getName() + ": " + e);
        }
    }

    private static Object newInstance(Class<?> raw) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> constructor = raw.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Method setter(Class<?> raw, String key) {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : raw.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Object toNumber(Number number, Class<?> raw) {
        if (raw == Integer.class || raw == int.class) {
            return number.intValue();
        }
        if (raw == Double.class || raw == double.class) {
            return number.doubleValue();
        }
        return number.longValue();
    }
}
