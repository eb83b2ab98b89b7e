/*
 * Takes every attachment out of the message through MimeHelper.removeAttachments and writes each
 * into an in-memory zip archive. One application/zip attachment is then added to the top-level
 * multipart, and the changes are saved. Any exception goes to exception() and yields false.
 */
package msh.app.lib.action;

import jakarta.activation.DataHandler;
import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachCompressActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.MimeHelper;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;

/**
 * Replaces the message's attachments by one zip archive that holds them.
 */
public class AttachCompressAction extends ActionBase<AttachCompressActionDesc> {
    public AttachCompressAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @Override
    public boolean proceed(AttachCompressActionDesc desc) {
        try {
            MimeMessage mimeMessage = message.getMimeMessage();
            // The always-true predicate takes every attachment the helper finds; an empty result
            // ends the action with false and adds nothing.
            List<BodyPart> removed = MimeHelper.removeAttachments(mimeMessage, p -> true);
            if (removed.isEmpty()) {
                info("No attachments to compress.");
                return false;
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            Set<String> names = new HashSet<>();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (BodyPart bp : removed) {
                    // Entry names are MIME-decoded file names; a part without a name takes the
                    // message's mshId.
                    String name = bp.getFileName() == null ? message.getMshId() : MimeUtility.decodeText(bp.getFileName());
                    String entry = name;
                    // Duplicate names get a counter prefix until unique: three parts named a.pdf
                    // become a.pdf, 1_a.pdf and 2_a.pdf.
                    for (int n = 1; !names.add(entry); n++)
                        entry = n + "_" + name;
                    out.putNextEntry(new ZipEntry(entry));
                    try (InputStream in = bp.getInputStream()) {
                        in.transferTo(out);
                    }
                }
            }
            // The default name applies when the desc gives none; otherwise the desc's name goes
            // through resolve().
            String fileName = StringHelper.isNullOrEmpty(desc.getFileName()) ? "attachments.zip" : resolve(desc.getFileName());
            MimeBodyPart zipPart = new MimeBodyPart();
            zipPart.setDataHandler(new DataHandler(new ByteArrayDataSource(zip.toByteArray(), "application/zip")));
            // Written as a UTF-8 base64 encoded-word, so non-ASCII names stay intact in the
            // header.
            zipPart.setFileName(MimeUtility.encodeText(fileName, "UTF-8", "B"));
            zipPart.setDisposition(BodyPart.ATTACHMENT);
            ((Multipart) mimeMessage.getContent()).addBodyPart(zipPart);
            // Updates the headers to match the new part structure before the count is logged.
            mimeMessage.saveChanges();
            info("%d attachments compressed into '%s'.", removed.size(), fileName);
            return true;
        } catch (Exception e) {
            exception(e);
        }
        return false;
    }
}
