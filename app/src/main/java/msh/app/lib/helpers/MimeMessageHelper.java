/*
 * Builds an outgoing MIME message from plain values through a Lombok-generated builder, and turns
 * a message into its wire bytes as a stream. create sets the sender, To recipients, subject,
 * optional sent date and extra headers. It then builds a multipart/mixed body holding one text
 * part followed by each attachment, and finalizes the headers.
 */
package msh.app.lib.helpers;

import jakarta.activation.DataHandler;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

import lombok.Builder;
import lombok.SneakyThrows;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;

/**
 * Builds a mail the program sends itself: MimeMessageHelper.builder().from(..).to(..)...build().
 */
public class MimeMessageHelper {

    /**
     * A multipart/mixed message: the HTML body when html is set, else the text body, then the
     * attachments.
     */
    @Builder
    @SneakyThrows
    private static MimeMessage create(String from, String to, String subject, MimeHeaderCollection headers,
            AttachmentCollection attachments, String html, String text, LocalDateTime sentDate) {
        // A session with empty properties is enough, since building and writing a message need no
        // transport settings.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        // The string is parsed as a comma-separated address list.
        message.setRecipients(RecipientType.TO, to);
        message.setSubject(subject, "UTF-8");
        if (sentDate != null) {
            // The local date-time is read in the JVM's default time zone.
            message.setSentDate(Date.from(sentDate.atZone(ZoneId.systemDefault()).toInstant()));
        }
        // A null collection adds nothing; addHeader appends, so a repeated name gives several
        // headers.
        for (MimeHeader header : Objects.requireNonNullElse(headers, new MimeHeaderCollection())) {
            message.addHeader(header.getName(), header.getValue());
        }

        MimeBodyPart body = new MimeBodyPart();
        // HTML takes priority over text; with neither, the body is an empty plain-text part.
        body.setText(html != null ? html : Objects.toString(text, ""), "UTF-8", html != null ? "html" : "plain");
        MimeMultipart multipart = new MimeMultipart(body);
        for (Attachment attachment : Objects.requireNonNullElse(attachments, new AttachmentCollection())) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.content(), attachment.contentType())));
            part.setFileName(attachment.fileName());
            // Set after the file name because setDisposition keeps the filename parameter already
            // on the header.
            part.setDisposition(attachment.disposition());
            multipart.addBodyPart(part);
        }
        message.setContent(multipart);
        // Fills in Content-Type and the other derived headers before the message is written.
        message.saveChanges();
        return message;
    }

    /** The whole message, headers and body, as it goes over the wire. */
    public static InputStream toInputStream(MimeMessage message) throws IOException, MessagingException {
        // The whole message is buffered in memory before the stream is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
