/*
 * Sets a header the message already has to a new value, resolved for variables and MIME-encoded.
 * When the header is absent, it logs that and returns false, so the action counts as not applied
 * and no header is added.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import lombok.SneakyThrows;

import msh.app.lib.Message;
import msh.app.lib.action.desc.HeaderReplaceActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * Replaces the value of a header the message has; its value may hold variables.
 */
public class HeaderReplaceAction extends ActionBase<HeaderReplaceActionDesc> {
    public HeaderReplaceAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @SneakyThrows
    @Override
    public boolean proceed(HeaderReplaceActionDesc desc) {
        // The presence check comes before resolving, so an absent header costs no variable
        // resolution. It is also the only thing that keeps a replace from creating the header.
        if (message.getOneHeader(desc.getName()).isEmpty()) {
            info("No header '%s' to replace.", desc.getName());
            return false;
        }
        String value = resolve(desc.getValue());
        info("Replacing header '%s' with '%s'.", desc.getName(), value);
        message.setHeader(desc.getName(), MimeUtility.encodeText(value));
        return true;
    }
}
