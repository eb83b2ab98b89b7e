/*
 * Writes the message's attachments to a directory whose path is resolved from message variables.
 * It walks the top-level parts of a multipart message and saves every part whose disposition is
 * attachment. Unnamed parts get a generated name, and names are cleaned of characters invalid in
 * file names. A failure on one part is logged and does not stop the others.
 */
package msh.app.lib.action;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.UnsupportedEncodingException;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachSaveActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.MimeHelper;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.helpers.FsUtils;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;

public class AttachSaveAction extends ActionBase<AttachSaveActionDesc> {
    private Message message;
    private IContext ctx;

    public AttachSaveAction(IContext ctx, Message message) {
        super(ctx);
        this.ctx = ctx;
        this.message = message;
    }

    @SuppressWarnings("DuplicatedCode")
    @Override
    public boolean proceed(AttachSaveActionDesc action) {
        try {
            AttachmentCollection attachmentCollection = message.getAttachmentCollection();

            // A null or empty attachment collection, or a non-multipart body, ends the action
            // before any directory is created.
            if (attachmentCollection == null || attachmentCollection.isEmpty()) {
                info("No attachments to save.");
                return false;
            }

            MimeMessage mimeMessage = message.getMimeMessage();

            if (!mimeMessage.isMimeType("multipart/*")) {
                info("Not mime multipart.");
                return false;
            }

            VariablesParser parser = new VariablesParser(ctx, message);
            parser.add(new MessageVar(ctx));
            parser.add(new MessageSubjectVar());
            parser.add(new MiscVar());

            info(String.format("Resolving directory '%s'.", action.getDirPath()));

            // Variables are resolved first, then characters invalid in a directory path are
            // replaced with "_".
            String dirPath = parser.proceed(action.getDirPath(), ContentFormatType.TEXT);
            dirPath = FsUtils.escapeInvalidCharactersDir(dirPath, "_");

            info(String.format("Creating directory '%s'.", dirPath));
            File dir = new File(dirPath);
            // Creates the whole directory chain if it is missing.
            dir.mkdirs();

            MimeMultipart mp = (MimeMultipart) mimeMessage.getContent();
            int mpCount = mp.getCount();
            int attachIndex = 0;

            // Only direct children of the top-level multipart are examined, so attachments nested
            // in inner multiparts are not visited.
            for (int index = 0; index < mpCount; index++) {
                try {
                    BodyPart bp = mp.getBodyPart(index);
                    String disposition = bp.getDisposition();

                    // The comparison ignores case. Inline parts and parts without a disposition
                    // are skipped.
                    if (disposition != null && StringHelper.equalsIgnoreCase(disposition, "attachment")) {
                        String attachName = bp.getFileName();

                        if (attachName == null || attachName.trim().isEmpty()) {
                            info("Attachment doesn't have a name. Using message id and counter as filename.");
                            // The counter advances only for unnamed parts. Example: with Msh id
                            // "abc", the first two unnamed parts become "abc.0" and "abc.1", and
                            // an embedded message becomes "abc.0.eml".
                            attachName = String.format("%s.%d", message.getMshId(), attachIndex++);

                            // Check if the body part is an embedded message, and add .eml extension
                            if (bp.isMimeType("message/rfc822") && !attachName.endsWith(".eml")) {
                                info("Attachment is an embedded message. Appending .eml extension to filename.");
                                attachName = attachName + ".eml";
                            }
                        }

                        try {
                            // Decodes RFC 2047-encoded names. An unsupported charset keeps the raw
                            // name.
                            attachName = MimeUtility.decodeText(attachName);
                        } catch (UnsupportedEncodingException ignored) {
                            // Failed to decode attachment name, use original
                        }

                        // Escaping runs after decoding, so characters revealed by decoding are
                        // replaced too.
                        attachName = FsUtils.escapeInvalidCharacters(attachName, "_", true);
                        String fullAttachPath = FsUtils.combinePath(dir.getAbsolutePath(), attachName);

                        info(String.format("Writing attachment to [%s]", fullAttachPath));
                        MimeHelper.savePartToFile(new File(fullAttachPath), bp);
                    }
                } catch (MessagingException ex) {
                    warn("BodyPart is probably not an attachment. Cannot parse Content-Disposition header.");
                    warn(ex.getMessage());
                } catch (Exception ex) {
                    info("Cannot write attachment to file. Skipping.");
                    info(ex.getMessage());
                }
            }
        } catch (Exception e) {
            exception(e);
        }

        // Returns false on every path, including after parts were written.
        return false;
    }
}
