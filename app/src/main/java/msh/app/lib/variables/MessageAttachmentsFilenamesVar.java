/*
 * Fills the filenames placeholder with the attachments' cleaned file names joined by commas.
 * Attachments come from the context if it holds a collection, otherwise from the message. The
 * third argument of proceed is not used, and no HTML escaping is done here.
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

public class MessageAttachmentsFilenamesVar extends AbstractVariable
{
    public static final String PLACEHOLDER = "filenames";

    private IContext context;

    public MessageAttachmentsFilenamesVar(IContext context)
    {
        this.context = context;
    }

    @Override
    public String getName()
    {
        return PLACEHOLDER;
    }

    @Override
    public String proceed(Message message, ContentFormatType format, String variable)
    {
        StringBuilder builder = new StringBuilder();
        final String SEPARATOR = ",";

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

                if (attach.contentType() != null && attach.contentType().equalsIgnoreCase("message/rfc822")
                        && !attachName.endsWith(".eml"))
                {
                    // An attached message (message/rfc822) gets an .eml extension unless it
                    // already ends with one; the check is case-sensitive.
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

                // A comma inside a name is not escaped here, so it stays in the result and reads
                // the same as the separator.
                String normalizedFileName = FsUtils.escapeInvalidCharacters(attachName, "_", true);
                builder.append(normalizedFileName);
                builder.append(SEPARATOR);
            }
        }

        // Every name, the last included, was followed by a comma; trimRight is given the comma to
        // deal with the trailing one.
        return StringHelper.trimRight(builder.toString(), SEPARATOR);
    }
}
