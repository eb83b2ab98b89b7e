/*
 * Adds a file from disk as an attachment to the message. The path pattern is first resolved with
 * message variables. The body is then rebuilt as multipart/mixed, the file is appended as a new
 * part, and the result is stored back into the original MimeMessage. It returns true only when the
 * attachment was added. Missing files, directories and unsupported multipart types return false.
 */
package msh.app.lib.action;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.iface.IContext;

import org.apache.commons.io.IOUtils;

public class AttachAddAction extends ActionBase<AttachAddActionDesc> {
    private Message message;
    private IContext ctx;

    public AttachAddAction(IContext ctx, Message message) {
        super(ctx);
        this.ctx = ctx;
        this.message = message;
    }

    @SuppressWarnings("DuplicatedCode")
    @Override
    public boolean proceed(AttachAddActionDesc desc) {
        try {
            final String UTF8 = "UTF-8";
            final String MULTIPART_ALTERNATIVE = "multipart/alternative";
            final String MULTIPART_MIXED = "multipart/mixed";

            String attachmentFilePath = desc.getFilePath();
            info(String.format("Resolving attachment file path pattern '%s'.", attachmentFilePath));

            // Resolves message, subject and misc variables in the configured path as plain text
            // before it is used as a file name.
            VariablesParser parser = new VariablesParser(ctx, message);
            parser.add(new MessageVar(ctx));
            parser.add(new MessageSubjectVar());
            parser.add(new MiscVar());

            attachmentFilePath = parser.proceed(attachmentFilePath, ContentFormatType.TEXT);

            info(String.format("Add attachment '%s'", attachmentFilePath));

            File file = new File(attachmentFilePath);
            // A missing path or a directory path skips the action with false instead of throwing.
            if (!file.exists()) {
                info(String.format("File '%s' not exists. Skipping.", attachmentFilePath));
                return false;
            }

            if (file.isDirectory()) {
                info(String.format("'%s' is directory. Skipping.", attachmentFilePath));
                return false;
            }

            MimeMessage mimeMessage = message.getMimeMessage();
            // Starts empty for the alternative and single-part cases. For an existing mixed body
            // it is replaced by that body, so the attachment is appended after the existing parts.
            MimeMultipart mpMixed = new MimeMultipart();

            if (mimeMessage.isMimeType("multipart/*")) {
                MimeMultipart mp = (MimeMultipart) mimeMessage.getContent();

                // A text/html alternative pair is nested as one part inside the new mixed
                // container, keeping both versions together. Other multipart types, such as
                // multipart/related, are rejected.
                if (mp.getContentType().indexOf(MULTIPART_ALTERNATIVE) != -1) {
                    MimeBodyPart bpAlternative = new MimeBodyPart();
                    bpAlternative.setContent(mp);
                    mpMixed.addBodyPart(bpAlternative);
                } else if (mp.getContentType().indexOf(MULTIPART_MIXED) != -1) {
                    mpMixed = mp;
                } else {
                    info(String.format("Cannot add attachment this content type is not supported '%s'.", mp.getContentType()));
                    return false;
                }
            } else {
                // A non-multipart body is copied, with its original content type, into the first
                // part of the new mixed container.
                MimeBodyPart bpPlain = new MimeBodyPart();
                bpPlain.setDataHandler(new DataHandler(new ByteArrayDataSource(mimeMessage.getInputStream(), mimeMessage.getContentType())));
                mpMixed.addBodyPart(bpPlain);
            }

            MimeBodyPart bpAttach = new MimeBodyPart();
            bpAttach.setDataHandler(new DataHandler(new FileDataSource(file)));
            // The file name is B-encoded in UTF-8 only when it contains non-ASCII characters;
            // ASCII names are left unchanged.
            bpAttach.setFileName(MimeUtility.encodeText(file.getName(), UTF8, "B"));
            mpMixed.addBodyPart(bpAttach);

            // A throwaway session is needed only to build msgNew. saveChanges() there fills in the
            // multipart headers, including the boundary.
            Properties sessionProps = new Properties();
            sessionProps.setProperty("mail.host", "localhost");

            Session session = Session.getInstance(sessionProps);
            MimeMessage msgNew = new MimeMessage(session);

            msgNew.setContent(mpMixed);
            msgNew.saveChanges();

            Object content = msgNew.getContent();
            if (!(content instanceof MimeMultipart mimeMultipart)) {
                throw new UnsupportedOperationException("[INTERNAL ERROR] new message content should be mimemultipart.");
            }

            ByteArrayOutputStream ostream = new ByteArrayOutputStream();

            try {
                mimeMultipart.writeTo(ostream);
            } finally {
                IOUtils.closeQuietly(ostream);
            }
            // The rebuilt multipart replaces the original message body. saveChanges() updates its
            // MIME headers to match.
            mimeMessage.setContent(mimeMultipart);
            mimeMessage.saveChanges();

            return true;
        } catch (Exception e) {
            // Any failure is logged and the method returns false, leaving earlier changes to the
            // message as they were.
            exception(e);
        }

        return false;
    }
}
