/*
 * Adds a header whose value is resolved for variables and then MIME-encoded, and always reports
 * the action as applied.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import lombok.SneakyThrows;

import msh.app.lib.Message;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * Adds a header; its value may hold variables.
 */
public class HeaderAddAction extends ActionBase<HeaderAddActionDesc> {
    public HeaderAddAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    /**
     * SneakyThrows lets a checked exception from encodeText escape unchecked. Unlike the
     * attachment actions, such a failure is not caught and logged here.
     */
    @SneakyThrows
    @Override
    public boolean proceed(HeaderAddActionDesc desc) {
        String value = resolve(desc.getValue());
        info("Adding header '%s: %s'.", desc.getName(), value);
        // encodeText leaves plain ASCII as it is and turns other text into an encoded word, while
        // the log line above shows the readable value.
        message.addHeader(desc.getName(), MimeUtility.encodeText(value));
        return true;
    }
}
