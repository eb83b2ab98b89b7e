/*
 * Immutable name and value pair with value equality from Lombok; of() is shorthand for the
 * constructor. The three constants share the X-MSH-Type name and differ only in their value.
 */
package msh.app.lib;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * One header: name and value. The X-MSH-Type stamps mark mail the program sends itself.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class MimeHeader implements Serializable {
    public static final MimeHeader FORWARD_MESSAGE = of(Header.X_MSH_TYPE, "forward-message");
    public static final MimeHeader NEW_MESSAGE = of(Header.X_MSH_TYPE, "new-message");
    public static final MimeHeader AUTO_REPLY_MESSAGE = of(Header.X_MSH_TYPE, "auto-reply-message");

    private final String name;
    private final String value;

    public static MimeHeader of(String name, String value) {
        return new MimeHeader(name, value);
    }
}
