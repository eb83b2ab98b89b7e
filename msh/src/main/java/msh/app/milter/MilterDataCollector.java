/*
 * Gathers the pieces of one message as the MTA delivers them (participants, headers, raw body
 * bytes and macros) and rebuilds them into one byte stream of header lines, a blank line and the
 * body for a Message. The add methods may be called in any order and any number of times.
 * toMessage reads the current state without clearing it, so a second call still carries everything
 * added before.
 */
package msh.app.milter;

import jakarta.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.MtaMacro;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantCollection;
import msh.app.lib.iface.IMilterMessageActions;

/**
 * What the MTA sent of one message: participants, headers, body chunks and macros.
 */
public class MilterDataCollector {
    private final ParticipantCollection participants = new ParticipantCollection();
    private final MimeHeaderCollection headers = new MimeHeaderCollection();
    /**
     * Body chunks are appended in arrival order, so the body is their plain concatenation.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final List<MtaMacro> macros = new ArrayList<>();

    public void addParticipant(Participant participant) {
        participants.add(participant);
    }

    public void addHeader(MimeHeader header) {
        headers.add(header);
    }

    /**
     * A null chunk adds nothing.
     */
    public void addBodyBytes(byte[] bytes) {
        if (bytes != null)
            body.writeBytes(bytes);
    }

    public void addMacro(MtaMacro macro) {
        macros.add(macro);
    }

    /**
     * The collected message; its changes go to the MTA through actions.
     */
    public Message toMessage(IMilterMessageActions actions) throws MessagingException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each header becomes one "Name: value" line ended by CRLF and encoded as UTF-8. A null
        // value gives an empty value. Any run of CR or LF inside a value becomes one space so the
        // header stays on one line, e.g. "a\r\n b" becomes "a  b".
        for (MimeHeader header : headers)
            raw.writeBytes(String.format("%s: %s\r\n", header.getName(), header.getValue() == null ? "" : header.getValue().replaceAll("[\r\n]+", " "))
                    .getBytes(StandardCharsets.UTF_8));
        // The blank line that separates headers from body is written even when there are no
        // headers or no body.
        raw.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
        raw.writeBytes(body.toByteArray());
        // The macros are handed over as an unmodifiable List.copyOf snapshot; the participants go
        // into a new ParticipantCollection built from this one.
        return new Message(raw.toByteArray(), new ParticipantCollection(participants), List.copyOf(macros), actions);
    }
}
