/*
 * Immutable answer value. Five shared constants cover the fixed answers, with null codes and text.
 * custom() is the only way to build a CUSTOM answer, since the constructor is private. No equals
 * is declared, so two instances are equal only when they are the same object.
 */
package msh.app.lib;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The answer given to the MTA for a message; CUSTOM carries its own reply code, extended code and
 * text.
 */
@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MilterHandlerStatus {
    public enum Type { CONTINUE, ACCEPT, REJECT, DISCARD, TEMPFAIL, CUSTOM }

    public static final MilterHandlerStatus CONTINUE = new MilterHandlerStatus(Type.CONTINUE, null, null, null);
    public static final MilterHandlerStatus ACCEPT = new MilterHandlerStatus(Type.ACCEPT, null, null, null);
    public static final MilterHandlerStatus REJECT = new MilterHandlerStatus(Type.REJECT, null, null, null);
    public static final MilterHandlerStatus DISCARD = new MilterHandlerStatus(Type.DISCARD, null, null, null);
    public static final MilterHandlerStatus TEMPFAIL = new MilterHandlerStatus(Type.TEMPFAIL, null, null, null);

    private final Type type;
    private final String rCode;
    private final String xCode;
    private final String message;

    /**
     * The arguments are not checked; nulls pass through to the getters unchanged.
     */
    public static MilterHandlerStatus custom(String rCode, String xCode, String message) {
        return new MilterHandlerStatus(Type.CUSTOM, rCode, xCode, message);
    }
}
