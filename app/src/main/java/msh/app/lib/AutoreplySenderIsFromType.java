package msh.app.lib;

/**
 * Where the autoreply's sender address comes from: the matched recipient or a fixed address.
 */
public enum AutoreplySenderIsFromType {
    SENDER_IS_MESSAGE_RECIPIENT,
    SENDER_IS_FIXED
}
