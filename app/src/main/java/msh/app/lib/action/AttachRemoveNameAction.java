/*
 * Removes from the message every attachment whose file name matches one of the desc's name
 * patterns, and reports whether any was removed. MimeHelper.removeAttachments applies the
 * predicate to the parts. The number removed goes to the trace, and an exception is logged and
 * counts as not applied.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachRemoveNameActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.MimeHelper;
import msh.lib.base.iface.IContext;

/**
 * Removes the attachments whose file name matches one of the desc's patterns.
 */
public class AttachRemoveNameAction extends ActionBase<AttachRemoveNameActionDesc> {
    public AttachRemoveNameAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @Override
    public boolean proceed(AttachRemoveNameActionDesc desc) {
        try {
            // A part without a file name is never removed. Encoded-word names are decoded by
            // MimeUtility before matching, so patterns are written against the readable name.
            var removed = MimeHelper.removeAttachments(message.getMimeMessage(), p -> p.getFileName() != null
                    && MimeHelper.matchesAny(MimeUtility.decodeText(p.getFileName()), desc.getNames()));
            info("Attachments removed by name [%s]: %d", desc.getNames(), removed.size());
            // The result is true only when at least one part was removed, so a message with no
            // matching attachments counts as not applied.
            return !removed.isEmpty();
        } catch (Exception e) {
            exception(e);
        }
        return false;
    }
}
