/*
 * Puts template text into a message's body parts. addAtEnd looks up the template and builds an
 * action with an inserter that places text at the body's end. proceed resolves the template's text
 * and HTML variables, walks the part tree with insert, and saves changes only when some part
 * changed. Failures are recorded in the optional trace and reported as false.
 */
package msh.app.lib.action;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;

import java.io.UnsupportedEncodingException;
import java.util.Objects;
import java.util.Optional;

import msh.app.lib.EncodingConvertType;
import msh.app.lib.Message;
import msh.app.lib.StripAttachTemplatePositionFinder;
import msh.app.lib.TemplateInserter;
import msh.app.lib.iface.ITemplateInserter;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.iface.IContext;

/**
 * Puts a template, its variables resolved, into every text and HTML body part of a message (not
 * into attachments), where its inserter says.
 */
public class AddTemplateAction {
    private final Message message;
    private final ITemplateInserter inserter;
    /**
     * Empty when the context has no trace; every log call goes through it.
     */
    private final Optional<IMessageProcessingTrace> trace;

    public AddTemplateAction(IContext ctx, Message message, String templatesDirPath, ITemplateInserter inserter) {
        this.message = message;
        this.inserter = inserter;
        this.trace = Optional.ofNullable(ctx.get(IMessageProcessingTrace.class));
    }

    /** Adds the template of a disclaimer or signature desc at the end of the bodies. */
    static boolean addAtEnd(IContext ctx, Message message, TemplateCollection templates, String templateId, VariablesParser parser) {
        // The finder places the template before the closing body tag in HTML and at the end of
        // plain text; ENCODING_FROM_TEMPLATE writes every changed part as UTF-8.
        AddTemplateAction action = new AddTemplateAction(ctx, message, null, new TemplateInserter(ctx, new StripAttachTemplatePositionFinder()));
        // An unknown id is logged and returns false; the message is not touched.
        return templates.findById(templateId)
                .map(t -> action.proceed(templateId, EncodingConvertType.ENCODING_FROM_TEMPLATE, t, parser))
                .orElseGet(() -> {
                    action.info("Template does not exist [%s]", templateId);
                    return false;
                });
    }

    private void info(String format, Object... args) {
        trace.ifPresent(t -> t.info(format, args));
    }

    /**
     * Variables are resolved once for each format, and then the same strings go into every
     * matching part. Any exception is traced and yields false, but parts changed before it keep
     * their new content.
     */
    public boolean proceed(String templateId, EncodingConvertType encoding, Template template, VariablesParser parser) {
        try {
            info("Adding template [%s].", templateId);
            MimeMessage mimeMessage = message.getMimeMessage();
            if (!insert(mimeMessage, parser.proceed(content(template.text()), ContentFormatType.TEXT),
                    parser.proceed(content(template.html()), ContentFormatType.HTML), encoding)) {
                info("No body part to add the template to.");
                return false;
            }
            mimeMessage.saveChanges();
            return true;
        } catch (Exception e) {
            trace.ifPresent(t -> t.exception(e));
        }
        return false;
    }

    /**
     * Null when the template has no body for that format.
     */
    private static String content(Template.TemplateBody body) {
        return body == null ? null : body.content();
    }

    /**
     * Depth-first walk that returns whether any leaf changed.
     */
    private boolean insert(Part part, String text, String html, EncodingConvertType encoding) throws Exception {
        // Attached files and signed or encrypted content are left as they are.
        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null
                || part.isMimeType("multipart/signed") || part.isMimeType("multipart/encrypted"))
            return false;
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            boolean inserted = false;
            for (int i = 0; i < mp.getCount(); i++)
                inserted |= insert(mp.getBodyPart(i), text, html, encoding);
            return inserted;
        }
        // Only text/html and text/plain leaves are edited; other types get a null format and are
        // skipped, as is a format whose template is null or empty.
        ContentFormatType format = part.isMimeType("text/html") ? ContentFormatType.HTML
                : part.isMimeType("text/plain") ? ContentFormatType.TEXT : null;
        String template = format == ContentFormatType.HTML ? html : text;
        if (format == null || template == null || template.isEmpty())
            return false;
        // With ENCODING_FROM_MESSAGE the part's own charset is kept, or utf-8 when it has none;
        // otherwise utf-8 is always used. A part with charset=iso-8859-1 stays iso-8859-1 only
        // under ENCODING_FROM_MESSAGE.
        ContentType type = new ContentType(part.getContentType());
        String charset = encoding == EncodingConvertType.ENCODING_FROM_MESSAGE
                ? Objects.requireNonNullElse(type.getParameter("charset"), "utf-8") : "utf-8";
        String content;
        try {
            // For text parts JavaMail decodes the content into a String using the declared
            // charset.
            content = (String) part.getContent();
        } catch (UnsupportedEncodingException e) {
            // a charset Java does not know: only this part is left as it is
            return false;
        }
        // The Content-Type is rebuilt from the base type and the chosen charset alone, so any
        // other parameters of the old value are not carried over.
        part.setContent(inserter.addTemplate(format, content, template), type.getBaseType() + "; charset=" + charset);
        return true;
    }
}
