/*
 * Adds an envelope recipient whose address is first resolved for variables and then parsed with
 * MailAddress.from. It always returns true. There is no try block, unlike the attachment actions,
 * so anything MailAddress.from or addRecipient throws reaches the caller.
 */
package msh.app.lib.action;

import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.action.desc.RecipientAddActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * Adds an envelope recipient.
 */
public class RecipientAddAction extends ActionBase<RecipientAddActionDesc> {
    public RecipientAddAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @Override
    public boolean proceed(RecipientAddActionDesc desc) {
        String address = resolve(desc.getAddress());
        info("Adding recipient '%s'.", address);
        message.addRecipient(MailAddress.from(address));
        return true;
    }
}
