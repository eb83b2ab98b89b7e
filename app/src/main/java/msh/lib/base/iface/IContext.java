package msh.lib.base.iface;

/**
 * A map from a class to the one object registered for it.
 */
public interface IContext {
    <T> T get(Class<T> type);

    /**
     * Like get, but the value is checked against the type: a value of another type throws
     * ClassCastException.
     */
    <T> T getAs(Class<T> type);

    void put(Class<?> type, Object value);
}
