package msh.app.lib.directoryservice;

import java.io.Serializable;

import lombok.Value;

/**
 * Whether a directory could be read, with a message for the user.
 */
@Value
public class DirectoryConnectionResult implements Serializable {
    boolean success;
    String message;

    public static DirectoryConnectionResult success(String message) {
        return new DirectoryConnectionResult(true, message);
    }

    public static DirectoryConnectionResult failure(String message) {
        return new DirectoryConnectionResult(false, message);
    }
}
