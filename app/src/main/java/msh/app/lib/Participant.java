/*
 * Pairs a participant role with its address; record equality compares both.
 */
package msh.app.lib;

public record Participant(ParticipantType type, MailAddress mailAddress) {
}
