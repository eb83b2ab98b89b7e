/*
 * Holds at most one object per exact Class key, with no subtype matching.
 */
package msh.lib.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import msh.lib.base.iface.IContext;

public class ContextAdapter implements IContext {
    private final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type) {
        return (T) objects.get(type);
    }

    @Override
    public <T> T getAs(Class<T> type) {
        // Unlike get, Class.cast throws ClassCastException here if the stored object is not of the
        // type.
        return type.cast(objects.get(type));
    }

    /**
     * A null value removes the entry.
     */
    @Override
    public void put(Class<?> type, Object value) {
        // ConcurrentHashMap rejects null values, hence removal instead.
        if (value == null)
            objects.remove(type);
        else
            objects.put(type, value);
    }
}
