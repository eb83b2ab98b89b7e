/*
 * Parses raw mails into Message together with a fake of the milter actions, which appends one
 * short line to mta for each call. This lets the assertions compare the exact order of changes
 * handed to the MTA: h for an added header, m for a changed header with its index, + and - for
 * recipients, and b for a replaced body. Header and recipient changes reach mta as they are made,
 * while body changes reach it only when applyBodyChanges runs.
 */
package msh.app.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import msh.app.lib.iface.IMilterMessageActions;

/**
 * The message model's rules: envelope address parsing, header and recipient changes handed to
 * the MTA, and the body replaced with its MIME headers.
 */
class MessageTest {
    private final List<String> mta = new ArrayList<>();
    private final IMilterMessageActions actions = new IMilterMessageActions() {
        public void addHeader(String name, String value) { mta.add("h " + name + "=" + value); }
        public void changeHeader(String name, int index, String value) { mta.add("m " + name + "[" + index + "]=" + value); }
        public void addRecipient(String recipient) { mta.add("+ " + recipient); }
        public void deleteRecipient(String recipient) { mta.add("- " + recipient); }
        public void replaceBody(byte[] body) { mta.add("b " + new String(body, StandardCharsets.UTF_8)); }
    };

    private Message message(String raw, Participant... participants) throws Exception {
        // The macro named i carries the queue id that getQueueId returns.
        return new Message(raw.getBytes(StandardCharsets.UTF_8), new ParticipantCollection(List.of(participants)),
                List.of(new MtaMacro("i", "Q1")), actions);
    }

    @Test
    void envelopeArgumentsAndAddresses() {
        assertTrue(MailAddress.isValid("<alice@example.com>"));
        // Envelope parameters such as SIZE= or ORCPT= are not addresses, and neither is the empty
        // reverse path. A display name in front of the angle brackets is dropped, and an empty
        // input yields an empty domain instead of an error.
        assertFalse(MailAddress.isValid("SIZE=100"));
        assertFalse(MailAddress.isValid("ORCPT=rfc822;bob@example.com"));
        assertFalse(MailAddress.isValid("<>"));
        assertEquals("alice@example.com", MailAddress.from("<alice@example.com>").getAddress());
        assertEquals("example.com", MailAddress.from("Alice <alice@example.com>").getDomain());
        assertEquals("", MailAddress.from("").getDomain());
    }

    @Test
    void headerAndRecipientChangesReachTheMta() throws Exception {
        Message m = message("Received: a\r\nReceived: b\r\nSubject: =?UTF-8?Q?Gr=C3=BC=C3=9Fe?=\r\nFrom: Bob <bob@example.com>\r\n\r\nHi\r\n",
                new Participant(ParticipantType.TO, MailAddress.from("<carol@example.com>")));
        assertEquals("Grüße", m.getSubject());
        assertEquals("bob@example.com", m.getSender().getAddress(), "From header when the envelope has no sender");
        assertEquals("Q1", m.getQueueId());

        m.setHeader("Received", "c");
        m.setHeader(Header.X_MSH_ID, "id1");
        m.removeHeader(Header.SUBJECT);
        m.addRecipient(MailAddress.from("dave@example.com"));
        m.removeRecipient(MailAddress.from("CAROL@example.com"));
        m.applyBodyChanges();

        // The header present twice is emptied at index 2 first and then rewritten at index 1, so
        // one copy remains. A new header is added, and a removal is sent as a change to an empty
        // value. Recipients go out in angle brackets, and the removal matched the stored recipient
        // despite the different case of its local part.
        assertEquals(List.of("m Received[2]=", "m Received[1]=c", "h X-MSH-ID=id1", "m Subject[1]=",
                "+ <dave@example.com>", "- <carol@example.com>"), mta);
        assertEquals("[c]", List.of(m.getMimeMessage().getHeader("Received")).toString());
        assertEquals(List.of("dave@example.com"), m.getRecipients(List.of(ParticipantType.TO)).stream()
                .map(p -> p.mailAddress().getAddress()).toList());
    }

    @Test
    void changedBodyIsReplacedOnceWithItsMimeHeaders() throws Exception {
        Message m = message("Subject: s\r\nContent-Type: multipart/mixed; boundary=B\r\n\r\n--B\r\nContent-Type: text/plain\r\n\r\nHi\r\n"
                + "--B\r\nContent-Type: application/pdf\r\nContent-Disposition: attachment; filename=a.pdf\r\n\r\nPDF\r\n--B--\r\n");
        assertEquals("a.pdf", m.getAttachmentCollection().get(0).fileName());

        // Replacing the multipart content with plain text drops the attachments. applyBodyChanges
        // then sends the new body once, followed by exactly three MIME headers, which makes four
        // calls in all.
        m.getMimeMessage().setText("Plain now", "UTF-8");
        m.getMimeMessage().saveChanges();
        m.applyBodyChanges();

        assertTrue(m.getAttachmentCollection().isEmpty());
        assertEquals("b Plain now", mta.get(0));
        assertTrue(mta.contains("h MIME-Version=1.0"));
        assertTrue(mta.contains("m Content-Type[1]=text/plain; charset=UTF-8"));
        assertTrue(mta.contains("h Content-Transfer-Encoding=7bit"));
        assertEquals(4, mta.size());
    }

    @Test
    void untouchedBodyIsNotReplaced() throws Exception {
        Message m = message("Subject: s\r\nContent-Type: multipart/mixed; boundary=B\r\n\r\n--B\r\n\r\nHi\r\n--B--\r\n");
        // Only reading the attachment list is not a body change, so nothing reaches the MTA.
        m.getAttachmentCollection();
        m.applyBodyChanges();
        assertTrue(mta.isEmpty());
    }
}
