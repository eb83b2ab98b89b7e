/*
 * Fills the filenames_perline placeholder with one line per attachment. Each line is the third
 * argument to proceed followed by a cleaned file name, joined by a separator chosen by format.
 * Attachments come from the context if it holds a collection, otherwise from the message. In HTML,
 * each entry is escaped here.
 */
package msh.app.lib.variables;

import jakarta.mail.internet.MimeUtility;

import java.io.UnsupportedEncodingException;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.iface.AbstractVariable;
import msh.lib.base.helpers.FsUtils;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;

import org.apache.commons.text.StringEscapeUtils;

public class MessageAttachmentsFilenamesPerLinesVar extends AbstractVariable
{
    public static final String PLACEHOLDER = "filenames_perline";

    private IContext context;

    public MessageAttachmentsFilenamesPerLinesVar(IContext context)
    {
        this.context = context;
    }

    @Override
    public String getName()
    {
        return PLACEHOLDER;
    }

    @Override
    public String proceed(Message message, ContentFormatType format, String uri)
    {
        StringBuilder builder = new StringBuilder();
        // A space is kept as the separator for any format other than HTML and TEXT.
        String separator = " ";
        switch (format)
        {
            case HTML:
                separator = "<br>";
                break;

            case TEXT:
                separator = "\n";
                break;
        }

        // A collection placed in the context takes precedence over the message's own attachments.
        AttachmentCollection attachmentCollection = this.context.get(AttachmentCollection.class);
        if (attachmentCollection == null)
        {
            attachmentCollection = message.getAttachmentCollection();
        }

        if (attachmentCollection != null)
        {
            int attachIndex = 0;
            for (Attachment attach : attachmentCollection)
            {
                String attachName = attach.fileName();
                if (attachName == null || attachName.trim().isEmpty())
                {
                    // Unnamed attachments get the message id plus a counter that counts only
                    // unnamed ones, e.g. id m1 with two unnamed parts gives m1.0 and m1.1.
                    attachName = String.format("%s.%d", message.getMshId(), attachIndex++);
                }

                // An attached message (message/rfc822) gets an .eml extension unless it already
                // ends with one; the check is case-sensitive.
                if (attach.contentType() != null && attach.contentType().equalsIgnoreCase("message/rfc822")
                        && !attachName.endsWith(".eml"))
                {
                    attachName += ".eml";
                }

                try
                {
                    // Decodes MIME encoded-word names into plain text; on an unsupported charset
                    // the name stays in its encoded form.
                    attachName = MimeUtility.decodeText(attachName);
                }
                catch (UnsupportedEncodingException e)
                {
                    //ignore;
                }

                // The third argument is prefixed to each name. In HTML the whole entry is escaped
                // before it is appended, while the <br> separator is not.
                String entry = uri + FsUtils.escapeInvalidCharacters(attachName, "_", true);
                builder.append(format == ContentFormatType.HTML ? StringEscapeUtils.escapeHtml4(entry) : entry);
                builder.append(separator);
            }
        }

        // Every entry, the last included, was followed by the separator; trimRight is given that
        // separator to deal with the trailing one.
        return StringHelper.trimRight(builder.toString(), separator);
    }
}
