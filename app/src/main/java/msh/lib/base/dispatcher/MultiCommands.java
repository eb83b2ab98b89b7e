package msh.lib.base.dispatcher;

import java.util.HashMap;
import java.util.Map;

import msh.lib.base.dispatcher.iface.ICmdHandler;

/**
 * Dispatches a command to the handler registered for the command's class.
 */
public class MultiCommands<T> {
    private final Map<Class<?>, ICmdHandler<T>> handlers = new HashMap<>();

    public void add(Class<?> commandClass, ICmdHandler<T> handler) {
        handlers.put(commandClass, handler);
    }

    /**
     * A command whose class has no handler throws UnsupportedOperationException.
     */
    public Object invokeWithReturn(T command) throws Exception {
        ICmdHandler<T> handler = handlers.get(command.getClass());
        if (handler == null)
            throw new UnsupportedOperationException("No handler for " + command.getClass().getSimpleName());
        return handler.invoke(command);
    }
}
