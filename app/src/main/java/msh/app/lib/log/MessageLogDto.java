/*
 * Snapshots a message's identifiers, sender, To recipients and subject as plain strings for its
 * diagnostic log.
 */
package msh.app.lib.log;

import jakarta.mail.internet.InternetAddress;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Value;

import msh.app.lib.Message;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantType;

/**
 * The message's summary as it came in, written at the head of its log.
 */
@Value
public class MessageLogDto {
    String mshId;
    String queueId;
    String sender;
    String recipients;
    String subject;

    public static MessageLogDto from(Message message) {
        return new MessageLogDto(message.getMshId(), message.getQueueId(),
                Optional.ofNullable(message.getSender()).map(InternetAddress::getAddress).orElse(""),
                message.getRecipients(List.of(ParticipantType.TO)).stream().map(Participant::mailAddress)
                        .map(InternetAddress::getAddress).collect(Collectors.joining(",")),
                message.getSubject());
    }
}
