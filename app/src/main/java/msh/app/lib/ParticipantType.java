/*
 * Participant roles; Message treats FROM as the sender and TO as recipients.
 */
package msh.app.lib;

public enum ParticipantType {
    FROM, TO, CC, BCC
}
