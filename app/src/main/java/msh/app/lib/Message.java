/*
 * Wraps one message being processed: the parsed MimeMessage, its envelope participants, the MTA
 * macros and a per-message trace, under a random id. A message from the milter is parsed from raw
 * bytes, and its body bytes and four MIME header values are snapshotted at construction. Header
 * and recipient methods change the MimeMessage and, when an actions object is present, repeat the
 * same change to the MTA. Body edits by actions are not mirrored one by one. applyBodyChanges()
 * must run after them, comparing the rewritten body with the snapshot.
 */
package msh.app.lib;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import msh.app.lib.helpers.MimeHelper;
import msh.app.lib.iface.IMilterMessageActions;
import msh.app.lib.log.MessageProcessingTrace;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.lib.base.helpers.GuidHelper;

/**
 * One message being processed: its MimeMessage, envelope participants and MTA macros. For a
 * message that came through the milter, every header and recipient change is also handed to the
 * MTA, and the body once, in applyBodyChanges().
 */
@Getter
public class Message {
    /**
     * These headers describe the body's structure, so rewriting the body can change them; they are
     * snapshotted on receipt and compared in applyBodyChanges().
     */
    private static final String[] MIME_HEADERS = {Header.MIME_VERSION, Header.CONTENT_TYPE,
            Header.CONTENT_TRANSFER_ENCODING, Header.CONTENT_DISPOSITION};

    /**
     * A new random id for each instance; dump file names and unnamed zip entries use it.
     */
    private final String mshId = GuidHelper.random12();
    private final String queueId;
    private final MimeMessage mimeMessage;
    private final ParticipantCollection participantCollection;
    private final List<MtaMacro> macros;
    private final IMessageProcessingTrace processingTrace = new MessageProcessingTrace();
    /**
     * The answer for the MTA; it starts as CONTINUE and processing code may replace it.
     */
    @Setter
    private MilterHandlerStatus milterHandlerStatus = MilterHandlerStatus.CONTINUE;
    /**
     * Null for messages built without the milter; every method that mirrors changes to the MTA
     * checks it first and otherwise only changes the MimeMessage.
     */
    @Getter(AccessLevel.NONE)
    private final IMilterMessageActions actions;
    /**
     * Body bytes exactly as received, after the first blank line; applyBodyChanges() compares
     * against them to skip an unchanged body.
     */
    @Getter(AccessLevel.NONE)
    private final byte[] receivedBody;
    /**
     * Unfolded MIME header values at receipt, with null for absent ones; only the milter
     * constructor fills it.
     */
    @Getter(AccessLevel.NONE)
    private final Map<String, String> receivedMimeHeaders = new HashMap<>();

    /**
     * For messages that did not come through the milter: no macros, no MTA actions and no body
     * snapshot, so applyBodyChanges() returns at once.
     */
    public Message(String queueId, MimeMessage mimeMessage, ParticipantCollection participants) {
        this(queueId, mimeMessage, participants, List.of(), null, null);
    }

    /**
     * A message received by the milter: raw holds the headers as collected (UTF-8), an empty line
     * and the body as the MTA sent it.
     */
    public Message(byte[] raw, ParticipantCollection participants, List<MtaMacro> macros, IMilterMessageActions actions) throws MessagingException {
        // The queue id is the value of the last "i" macro, or null when none was sent; the body
        // snapshot is cut from the raw bytes, not from the parsed message.
        this(macros.stream().filter(m -> "i".equals(m.name())).map(MtaMacro::value).reduce((a, b) -> b).orElse(null),
                parse(raw), participants, macros, actions, Arrays.copyOfRange(raw, bodyStart(raw), raw.length));
        // Stored unfolded, the same form applyBodyChanges() reads later, so a value that was only
        // wrapped differently does not count as changed.
        for (String name : MIME_HEADERS) {
            receivedMimeHeaders.put(name, unfold(mimeMessage.getHeader(name, null)));
        }
    }

    private Message(String queueId, MimeMessage mimeMessage, ParticipantCollection participants, List<MtaMacro> macros,
                    IMilterMessageActions actions, byte[] receivedBody) {
        this.queueId = queueId;
        this.mimeMessage = mimeMessage;
        this.participantCollection = participants;
        this.macros = macros;
        this.actions = actions;
        this.receivedBody = receivedBody;
    }

    /**
     * Each message gets its own Session built from these properties.
     */
    private static MimeMessage parse(byte[] raw) throws MessagingException {
        Properties properties = new Properties();
        // Header values arrive decoded, so non-ASCII text is kept as UTF-8.
        properties.setProperty("mail.mime.allowutf8", "true");
        // Anonymous subclass, so that saveChanges() generates a Message-ID only when the message
        // has none.
        return new MimeMessage(Session.getInstance(properties), new ByteArrayInputStream(raw)) {
            @Override
            protected void updateMessageID() throws MessagingException {
                // saveChanges keeps the received Message-ID.
                if (getHeader(Header.MESSAGE_ID) == null)
                    super.updateMessageID();
            }
        };
    }

    /**
     * Decodes as ISO-8859-1, which maps each byte to one char, so string indexes equal byte
     * offsets. A message that starts with CRLF has no headers, and its body starts at 2. Otherwise
     * the body starts after the first CRLFCRLF: a blank line found at index 40 gives 44. With no
     * blank line the result is the length, so the body is empty.
     */
    private static int bodyStart(byte[] message) {
        String text = new String(message, StandardCharsets.ISO_8859_1);
        if (text.startsWith("\r\n"))
            return 2;
        int end = text.indexOf("\r\n\r\n");
        return end < 0 ? message.length : end + 4;
    }

    /**
     * Tolerates null, so absent headers stay null and folded values compare equal however they
     * were wrapped.
     */
    private static String unfold(String value) {
        return value == null ? null : MimeUtility.unfold(value);
    }

    /**
     * The envelope sender, else the From header's address, else an empty address.
     */
    public MailAddress getSender() {
        // Takes the first FROM participant. The From fallback goes through MailAddress.from, which
        // never throws, so an unparsable header yields its trimmed text.
        return getRecipients(List.of(ParticipantType.FROM)).stream().findFirst().map(Participant::mailAddress)
                .orElseGet(() -> MailAddress.from(getOneHeader(Header.FROM).map(MimeHeader::getValue).orElse("")));
    }

    @SneakyThrows
    public String getSubject() {
        return Optional.ofNullable(mimeMessage.getSubject()).orElse("");
    }

    @SneakyThrows
    public String getMessageID() {
        return mimeMessage.getMessageID();
    }

    /**
     * The Date header, or now when the message has none.
     */
    @SneakyThrows
    public ZonedDateTime getSentDate() {
        // The Date value is converted into the system default zone.
        return Optional.ofNullable(mimeMessage.getSentDate())
                .map(d -> ZonedDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault()))
                .orElseGet(ZonedDateTime::now);
    }

    public List<Participant> getRecipients(List<ParticipantType> types) {
        // Keeps participants in list order; an empty types list gives an empty result.
        return participantCollection.stream().filter(p -> types.contains(p.type())).toList();
    }

    @SneakyThrows
    public MimeHeaderCollection getHeaderCollection() {
        MimeHeaderCollection headers = new MimeHeaderCollection();
        Collections.list(mimeMessage.getAllHeaders()).forEach(h -> headers.add(new MimeHeader(h.getName(), unfold(h.getValue()))));
        return headers;
    }

    public Optional<MimeHeader> getOneHeader(String name) {
        // Matches the name ignoring case, through MimeHeaderCollection.getHeader, and rebuilds the
        // whole header list on each call.
        return Optional.ofNullable(getHeaderCollection().getHeader(name));
    }

    /**
     * Replaces every header of that name with one holding the raw value, or adds it.
     */
    @SneakyThrows
    public void setHeader(String name, String value) {
        // The count is taken before replacing, because the MTA addresses headers by a 1-based
        // index. With none, the header is added. Otherwise indexes run from the highest down: each
        // extra occurrence is cleared with an empty value, and the first gets the new value. With
        // two Subject headers the calls are changeHeader(Subject, 2, "") and then
        // changeHeader(Subject, 1, value).
        int count = count(name);
        mimeMessage.setHeader(name, value);
        if (actions == null)
            return;
        if (count == 0)
            actions.addHeader(name, value);
        for (int index = count; index >= 1; index--)
            actions.changeHeader(name, index, index == 1 ? value : "");
    }

    @SneakyThrows
    public void addHeader(String name, String value) {
        mimeMessage.addHeader(name, value);
        if (actions != null)
            actions.addHeader(name, value);
    }

    @SneakyThrows
    public void removeHeader(String name) {
        // The count is taken first, since afterwards the MimeMessage has none; each occurrence is
        // then cleared at the MTA with an empty value, from the last index to the first.
        int count = count(name);
        mimeMessage.removeHeader(name);
        for (int index = count; actions != null && index >= 1; index--)
            actions.changeHeader(name, index, "");
    }

    /**
     * getHeader gives null when the header is absent, which counts as 0.
     */
    private int count(String name) throws MessagingException {
        return Optional.ofNullable(mimeMessage.getHeader(name)).map(values -> values.length).orElse(0);
    }

    public void addRecipient(MailAddress address) {
        // Added to the local participants as TO; the MTA gets the address wrapped in angle
        // brackets, as SMTP envelope addresses are written.
        participantCollection.add(new Participant(ParticipantType.TO, address));
        if (actions != null)
            actions.addRecipient("<" + address.getAddress() + ">");
    }

    /**
     * Removes the recipients with that address (case ignored), named to the MTA as it sent them.
     */
    public void removeRecipient(MailAddress address) {
        // Only TO participants are candidates. Every duplicate with that address is removed, and
        // each is reported to the MTA separately.
        List<Participant> removed = getRecipients(List.of(ParticipantType.TO)).stream()
                .filter(p -> p.mailAddress().getAddress().equalsIgnoreCase(address.getAddress())).toList();
        participantCollection.removeAll(removed);
        for (Participant participant : removed)
            if (actions != null)
                actions.deleteRecipient("<" + participant.mailAddress().getAddress() + ">");
    }

    /**
     * Every part, nested ones too, with an attachment disposition or a file name.
     */
    @SneakyThrows
    public AttachmentCollection getAttachmentCollection() {
        AttachmentCollection attachments = new AttachmentCollection();
        collectAttachments(mimeMessage, attachments);
        return attachments;
    }

    /**
     * Recurses depth-first into multiparts, whose containers are never added themselves. Leaf
     * parts accepted by MimeHelper.isAttachment are described without content, so content is null
     * in every result.
     */
    private void collectAttachments(Part part, AttachmentCollection attachments) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int index = 0; index < multipart.getCount(); index++)
                collectAttachments(multipart.getBodyPart(index), attachments);
        } else if (MimeHelper.isAttachment(part)) {
            attachments.add(new Attachment(((MimePart) part).getEncoding(), part.getSize(), part.getContentType(),
                    part.getFileName(), part.getDisposition()));
        }
    }

    /**
     * Hands the MTA the body as the actions left it, with the MIME headers that changed with it;
     * nothing when the body is the one received.
     */
    public void applyBodyChanges() throws MessagingException, IOException {
        // Without MTA actions there is nobody to send the body to.
        if (actions == null)
            return;
        // Serialises the whole current message and cuts out the body with the same bodyStart rule
        // used at receipt, so both slices start at the same point.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mimeMessage.writeTo(out);
        byte[] message = out.toByteArray();
        byte[] body = Arrays.copyOfRange(message, bodyStart(message), message.length);
        if (Arrays.equals(body, receivedBody))
            return;
        // The body is replaced first; then the MIME headers that describe it are reconciled.
        actions.replaceBody(body);
        // Only headers whose unfolded value changed are sent. A header absent at receipt is added;
        // otherwise index 1 is changed, with an empty value when the header is now gone.
        // Content-Type going from text/plain to a multipart type yields changeHeader(Content-Type,
        // 1, new value).
        for (String name : MIME_HEADERS) {
            String value = unfold(mimeMessage.getHeader(name, null));
            String received = receivedMimeHeaders.get(name);
            if (Objects.equals(value, received))
                continue;
            if (received == null)
                actions.addHeader(name, value);
            else
                actions.changeHeader(name, 1, value == null ? "" : value);
        }
    }
}
