/*
 * Moves a message's attachments out to files in a directory and then adds a template to the
 * message. A message with no attachments, or a template id that matches no template, stops the
 * action before anything is written. The directory path is resolved through the variables parser,
 * and then the MIME tree is changed in one of two ways: a single-part body is saved and emptied,
 * or the attachment parts of a multipart are saved and removed. Each removed attachment is
 * recorded in a shared collection. The template is added only when stripping reports success, and
 * any exception along this path turns the result into false.
 */
package msh.app.lib.action;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.EncodingConvertType;
import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.StripAttachTemplatePositionFinder;
import msh.app.lib.TemplateInserter;
import msh.app.lib.action.desc.AttachStripActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.helpers.MessageHelper;
import msh.app.lib.helpers.MimeHelper;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.ContextAdapter;
import msh.lib.base.helpers.FsUtils;
import msh.lib.base.helpers.GuidHelper;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

public class AttachStripAction extends ActionBase<AttachStripActionDesc> {

    /**
     * The message whose MIME content is changed in place and later handed to the template action.
     */
    private Message message;
    private IContext ctx;
    private String templatesDirPath;
    private TemplateCollection templates;
    /**
     * Suffix counter for attachments without a name. It is reset to 0 once before the parts are
     * walked, so nested multiparts go on counting and no two names are the same.
     */
    private int attachIndex = 0;

    public AttachStripAction(IContext ctx, Message message, String templatesDirPath,
                             TemplateCollection templates) {
        super(ctx);
        this.ctx = ctx;
        this.message = message;
        this.templatesDirPath = templatesDirPath;
        this.templates = templates;
    }

    @Override
    public boolean proceed(AttachStripActionDesc action) {
        return Optional.ofNullable(message.getAttachmentCollection())
                .filter(Predicate.not(Collection::isEmpty))
                .map(attachmentCollection -> proceedWithAttachmentsCollection(attachmentCollection, action))
                .orElseGet(this::stopWithoutAttachmentsCollection);
    }

    private boolean stopWithoutAttachmentsCollection() {
        info("No attachments to strip.");
        return false;
    }

    private boolean proceedWithAttachmentsCollection(AttachmentCollection attachmentCollection, AttachStripActionDesc action) {
        return templates.findById(action.getTemplateId())
                .map(template -> proceedWithTemplate(template, attachmentCollection, action))
                .orElseGet(this::stopWithoutTemplate);
    }

    private boolean stopWithoutTemplate() {
        info("Template does not exists.");
        return false;
    }

    /**
     * Builds a fresh context holding only the trace, the environment, the file reader and the list
     * of removed attachments. That list is registered under AttachmentCollection while still empty
     * and is filled by the stripping steps. Because the parser and the template action share the
     * same instance, they see the stripped attachments by the time the template is processed.
     */
    private boolean proceedWithTemplate(Template template, AttachmentCollection attachmentCollection, AttachStripActionDesc action) {
        ContextAdapter attachStripContext = new ContextAdapter();
        attachStripContext.put(IMessageProcessingTrace.class, ctx.get(IMessageProcessingTrace.class));
        attachStripContext.put(IEnvContext.class, ctx.get(IEnvContext.class));
        attachStripContext.put(BufferedReadFileToString.class, ctx.get(BufferedReadFileToString.class));
        AttachmentCollection removedAttachments = new AttachmentCollection();
        attachStripContext.put(AttachmentCollection.class, removedAttachments);

        VariablesParser parser = new VariablesParser(attachStripContext, message);
        parser.add(new MessageVar(attachStripContext));
        parser.add(new MessageSubjectVar());
        parser.add(new MiscVar());

        info(String.format("Resolving directory '%s'.", action.getDirPath()));
        // Variables in the configured path are expanded as plain text, and characters that cannot
        // appear in a directory name are then replaced with underscores.
        String dirPath = parser.proceed(action.getDirPath(), ContentFormatType.TEXT);
        dirPath = FsUtils.escapeInvalidCharactersDir(dirPath, "_");
        info(String.format("Creating directory '%s'.", dirPath));
        File dir = new File(dirPath);
        // The result of mkdirs is not checked, so an existing directory is reused without
        // complaint.
        dir.mkdirs();
        MimeMessage mimeMessage = message.getMimeMessage();

        try {

            //message results, if false, message is not processed
            if (mimeMessage.isMimeType("multipart/*")) {
                info("Mime multipart.");
                if (!proceedWithMultipart(mimeMessage, attachmentCollection.size(), dir, action, removedAttachments)) {
                    return false;
                }
            } else {
                info("Mime singlepart.");
                if (!proceedWithSinglePart(mimeMessage, dir, removedAttachments)) {
                    return false;
                }
            }

            // This point is reached only when stripping returned true, so the template is never
            // added to a message that lost no attachments.
            StripAttachTemplatePositionFinder finder = new StripAttachTemplatePositionFinder();
            TemplateInserter inserter = new TemplateInserter(attachStripContext, finder);
            AddTemplateAction addTemplateAction = new AddTemplateAction(attachStripContext, this.message, templatesDirPath, inserter);
            return addTemplateAction.proceed(action.getTemplateId(),
                    EncodingConvertType.ENCODING_FROM_TEMPLATE,
                    template,
                    parser);
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }

    /**
     * Treats the whole body of a non-multipart message as one attachment. The file name is the
     * filename from Content-Disposition, or a random 12-character id when that header is missing.
     * The body must come back from getContent as an InputStream, otherwise the cast throws.
     */
    private boolean proceedWithSinglePart(MimeMessage mimeMessage, File dir, AttachmentCollection removedAttachments) throws Exception {
        String attachName = message.getOneHeader(Header.CONTENT_DISPOSITION)
                .map(MimeHeader::getValue)
                .map(MessageHelper::getFileNameFromDisposition)
                .orElse(GuidHelper.random12());

        // Passes false for embedded message, so a generated name here never gets the .eml suffix.
        attachName = normalizeAttachFileName(attachName, false);
        String fullAttachPath = FsUtils.combinePath(dir.getAbsolutePath(), attachName);
        info("Writing attachment to [%s]", fullAttachPath);
        final InputStream inputStream = (InputStream) mimeMessage.getContent();
        MimeHelper.saveStreamToFile(new File(fullAttachPath), inputStream);

        // The attachment is described by the body as it was, before it is cleared.
        String contentType = mimeMessage.getContentType();
        String contentTransferEncoding = mimeMessage.getEncoding();
        int size = mimeMessage.getSize();

        // Replacing the content with empty text leaves a body of nothing; saveChanges then brings
        // the headers in line with it.
        mimeMessage.setText(StringHelper.empty());
        mimeMessage.saveChanges();

        Attachment attachment = new Attachment(contentTransferEncoding,
                size,
                contentType,
                attachName,
                mimeMessage.getDisposition());

        removedAttachments.add(attachment);
        return true;
    }

    /**
     * Returns false for signed or encrypted messages before any content is read, when the content
     * is null, when a save fails, and when nothing was removed. The message is changed and saved
     * only when at least one attachment came out.
     */
    private boolean proceedWithMultipart(MimeMessage mimeMessage, 
                                         int attachmentsCount, 
                                         File dir, 
                                         AttachStripActionDesc attachStripActionDesc, 
                                         AttachmentCollection removedAttachments) throws Exception {

        if (mimeMessage.isMimeType("multipart/signed")) {
            info("Cannot strip attachments from signed message.");
            return false;
        }

        if (mimeMessage.isMimeType("multipart/encrypted")) {
            info("Cannot strip attachments from encrypted message.");
            return false;
        }

        Multipart mp = (Multipart) mimeMessage.getContent();

        if (mp == null) {
            info("Mime multipart is null.");
            return false;
        }

        info("Message is mime multipart. Going through all parts...");
        // Reset here rather than in goMultipart, so numbering runs on across nested multiparts
        // within one message.
        attachIndex = 0;
        int attachmentsRemovedCount = goMultipart(mimeMessage, mp, attachmentsCount, dir, attachStripActionDesc, removedAttachments);

        // -1 means a file could not be written. Parts removed earlier in the scan are not put
        // back, but the message is not saved.
        if (attachmentsRemovedCount == -1) {
            return false;
        }

        info("Total attachments removed: %d", attachmentsRemovedCount);
        if (attachmentsRemovedCount == 0) {
            return false;
        }

        info("Refreshing recursively content.");
        this.refreshMultipart(mp);
        info("Message saving changes.");
        // The edited multipart is set back as the message content before saveChanges, so the saved
        // message is built from the changed part tree.
        mimeMessage.setContent((Multipart) mimeMessage.getContent());
        mimeMessage.saveChanges();
        return true;
    }

    /**
     * Walks the part tree depth first and sets each part's content back with its own content type,
     * after handling any nested multipart. Image parts hit continue and are left exactly as they
     * are; nested message parts are only logged and then re-set like the rest.
     */
    private void refreshMultipart(Multipart mp) throws MessagingException, IOException {
        
        for (int index = 0; index < mp.getCount(); index++) {
            MimeBodyPart body = (MimeBodyPart) mp.getBodyPart(index);

            if (body.isMimeType("message/rfc822")) {
                info("Bodypart is a nested/embeded message. Do nothing.");
            } else if (body.isMimeType("image/*")) {
                info("Bodypart is an image, skipping.");
                continue;
            } else if (body.isMimeType("multipart/*")) {
                Multipart mpart = (Multipart) body.getContent();
                this.refreshMultipart(mpart);
            }
            body.setContent(body.getContent(), body.getContentType());
        }
    }

    /**
     * Scans one multipart and returns how many attachments it removed, counting nested multiparts,
     * or -1 as soon as any save fails at any depth. Only parts that are not multipart and have a
     * readable Content-Disposition count as attachments. Inline parts whose content type matches a
     * skip pattern are left in place.
     */
    private int goMultipart(MimeMessage msg, 
                            Multipart mp, 
                            int attachmentsCount, 
                            File dir, 
                            AttachStripActionDesc action, 
                            AttachmentCollection removedAttachments) throws MessagingException, IOException {
        
        info("Scanning multipart content...");
        int attachmentsRemovedCount = 0;
        String mpContentType = mp.getContentType();
        
        if (mpContentType == null) {
            mpContentType = "";
        }
        
        // The cleaned content type is used only for the log line below.
        mpContentType = mpContentType.replaceAll("[\r\n\t]", "");
        int mpCount = mp.getCount();
        info("Multipart content type '%s', count: %d", mpContentType, mpCount);

        for (int index = 0; index < mpCount; index++) {
            info("Analyzing bodypart...");
            BodyPart bp = mp.getBodyPart(index);

            if (bp == null) {
                info("Bodypart is null: %d", index);
            } else if (bp.isMimeType("multipart/*")) {
                Multipart mPart = (Multipart) bp.getContent();
                info("Bodypart is multipart, going through all parts...");
                // Nested removals do not restart the outer loop, because the outer list itself did
                // not change.
                int nestedRemovedCount = goMultipart(msg, mPart, attachmentsCount, dir, action, removedAttachments);
                if (nestedRemovedCount == -1) {
                    return -1;
                }
                attachmentsRemovedCount += nestedRemovedCount;
            } else {

                String bpContentType = bp.getContentType();
                if (bpContentType != null) {
                    bpContentType = bpContentType.replaceAll("\r\n\t", " ");
                }

                info("Bodypart content type: %s", bpContentType);

                String disposition = StringHelper.empty();

                try {
                    disposition = bp.getDisposition();

                    // A part with no Content-Disposition header at all is treated as body content,
                    // not an attachment.
                    if (disposition == null) {
                        info("It's not an attachment, going to the next...");
                        continue;
                    }
                } catch (jakarta.mail.MessagingException ex) {
                    warn("BodyPart is probably not an attachment. Cannot parse Content-Disposition header.");
                    warn("%s", ex.getMessage());
                    continue;
                }

                if (shouldSkipInlineAttachment(disposition, bpContentType, action.getSkipInline())) {
                    info("Inline attachment matched pattern, skipping...");
                    continue;
                }

                info("Bodypart is an attachment.");
                String attachName = bp.getFileName();
                info("Stripping attachment [%s]", attachName);
                // The count and the record below are taken before the file is written.
                attachmentsRemovedCount++;

                Attachment attachment = new Attachment(
                        "",
                        bp.getSize(),
                        bpContentType,
                        attachName,
                        disposition);
                removedAttachments.add(attachment);

                try {

                    // Only parts of type message/rfc822 are flagged as embedded messages, which
                    // adds .eml to a generated name.
                    attachName = normalizeAttachFileName(attachName, bp.isMimeType("message/rfc822"));

                    String fullAttachPath = FsUtils.combinePath(dir.getAbsolutePath(), attachName);

                    info("Writing attachment to [%s]", fullAttachPath);
                    MimeHelper.savePartToFile(new File(fullAttachPath), bp);
                } catch (Exception ex) {
                    info("Cannot write attachment to file. Skipping processing all attachments.");
                    info(ex.getMessage());
                    return -1;
                }

                info("Removing this bodypart (attachment)...");
                // Example with parts [text, A, B]: at index 1, A is saved and removed, leaving
                // [text, B], and the scan restarts at 0. The text part is skipped, B at index 1 is
                // removed, leaving [text], and the last pass finds nothing more. Kept inline parts
                // are checked again on each restart but skipped again, and the loop ends because
                // every restart follows a removal.
                mp.removeBodyPart(bp);
                mpCount = mp.getCount();
                info("Current message bodyparts count: %d", mpCount);
                // the part list has changed, so scanning restarts from the first part
                index = -1;
            }
        }

        return attachmentsRemovedCount;
    }
    
    /**
     * Returns true only for a part whose disposition is "inline" in any letter case and whose
     * content type matches one of the semicolon-separated patterns. Patterns are tried in order
     * and the first match wins. An empty or null pattern list means nothing is skipped.
     */
    private boolean shouldSkipInlineAttachment(final String disposition, final String bpContentType, final String skipInline) {
        if (!disposition.equalsIgnoreCase("inline")) {
            return false;
        }

        if (StringHelper.isNullOrEmpty(skipInline)) {
            return false;
        }
        
        info("This is inline attachment and skipping is active [%s]...", skipInline);
        String[] skipPatterns = skipInline.split(";");
        
        // split drops trailing empty strings, so a value made only of semicolons, such as ";;",
        // gives an empty array.
        if (skipPatterns.length == 0) {
            info("No elements in skip in inline attachments.");
            return false;
        }

        for (String skip : skipPatterns) {
            info("Trying to match [%s] with [%s]...", bpContentType, skip);
            if (RegexHelper.matchOnlyWithAsterisk(bpContentType, skip)) {
                info("Match.");
                return true;
            }
        }
        
        return false;
    }

    /**
     * A missing or empty name becomes the message id, a dot and the next counter value, so the
     * first unnamed part gets suffix .0 and the second .1. The name is then decoded from MIME
     * encoded-word form; an unsupported charset leaves it undecoded. Finally characters not
     * allowed in file names become underscores.
     */
    private String normalizeAttachFileName(String attachName, boolean embeddedMessage) {
        
        if (StringHelper.isNullOrEmpty(attachName)) {
            info("Attachment doesn't have a name. Using message id and counter as filename.");
            attachName = String.format("%s.%d", message.getMshId(), attachIndex++);

            if (embeddedMessage && !attachName.endsWith(".eml")) {
                info("Attachment is an embedded message. Appending .eml extension to filename.");
                attachName += ".eml";
            }
        }
        
        //try decode
        try {
            attachName = MimeUtility.decodeText(attachName);
        } catch (UnsupportedEncodingException e) {
        }

        attachName = FsUtils.escapeInvalidCharacters(attachName, "_", true);
        return attachName;

    }
}
