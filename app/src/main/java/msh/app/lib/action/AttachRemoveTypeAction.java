/*
 * Removes attachments whose content type matches one of the desc's patterns and reports whether
 * any went. The match is made on the type without its parameters. Counts go to the trace, and
 * exceptions are logged and counted as not applied.
 */
package msh.app.lib.action;

import jakarta.mail.internet.ContentType;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachRemoveTypeActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.MimeHelper;
import msh.lib.base.iface.IContext;

/**
 * Removes the attachments whose content type (without parameters) matches one of the desc's
 * patterns.
 */
public class AttachRemoveTypeAction extends ActionBase<AttachRemoveTypeActionDesc> {
    public AttachRemoveTypeAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @Override
    public boolean proceed(AttachRemoveTypeActionDesc desc) {
        try {
            var removed = MimeHelper.removeAttachments(message.getMimeMessage(),
                    p -> MimeHelper.matchesAny(new ContentType(p.getContentType()).getBaseType(), desc.getTypes()));
            info("Attachments removed by type [%s]: %d", desc.getTypes(), removed.size());
            return !removed.isEmpty();
        } catch (Exception e) {
            exception(e);
        }
        return false;
    }
}
