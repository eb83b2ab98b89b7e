package msh.app.lib;

/**
 * With several matched recipients: one reply from each, or one reply from a fixed address.
 */
public enum AutoreplySendSeveralType {
    SEND_SEVERAL,
    SEND_ONE
}
