/*
 * Handles one command object and returns its result to the caller.
 */
package msh.lib.base.dispatcher.iface;

public interface ICmdHandler<T> {
    Object invoke(T command) throws Exception;
}
