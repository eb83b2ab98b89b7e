package msh.lib.base.iface;

/**
 * The address and port of a server to connect to.
 */
public interface IServerDesc {
    String getAddress();

    int getPort();
}
