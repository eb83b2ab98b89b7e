package msh.app.lib.iface;

/**
 * Changes of a message that go back to the MTA at end of message. Header indexes count from 1
 * among the headers of that name; an empty value deletes.
 */
public interface IMilterMessageActions {
    void addHeader(String name, String value);

    void changeHeader(String name, int index, String value);

    void addRecipient(String recipient);

    void deleteRecipient(String recipient);

    void replaceBody(byte[] body);
}
