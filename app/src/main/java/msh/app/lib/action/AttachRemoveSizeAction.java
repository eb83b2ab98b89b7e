/*
 * Removes attachments whose decoded content is larger than the desc's byte limit, measuring each
 * part by reading it to the end. The result is true only when something was removed, and
 * exceptions are logged and yield false.
 */
package msh.app.lib.action;

import java.io.InputStream;
import java.io.OutputStream;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AttachRemoveSizeActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.MimeHelper;
import msh.lib.base.iface.IContext;

/**
 * Removes the attachments whose decoded size in bytes is over the desc's limit.
 */
public class AttachRemoveSizeAction extends ActionBase<AttachRemoveSizeActionDesc> {
    public AttachRemoveSizeAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @Override
    public boolean proceed(AttachRemoveSizeActionDesc desc) {
        try {
            var removed = MimeHelper.removeAttachments(message.getMimeMessage(), p -> {
                // The size counted is the decoded byte count, not the encoded length in the
                // message. The stream is closed after each part.
                try (InputStream in = p.getInputStream()) {
                    // The test is strictly greater. With maxSize 1000, a 1000-byte part stays and
                    // a 1001-byte part is removed.
                    return in.transferTo(OutputStream.nullOutputStream()) > desc.getMaxSize();
                }
            });
            info("Attachments removed over %d bytes: %d", desc.getMaxSize(), removed.size());
            return !removed.isEmpty();
        } catch (Exception e) {
            exception(e);
        }
        return false;
    }
}
