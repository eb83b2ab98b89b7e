/*
 * Removes an envelope recipient whose address is first resolved for variables and parsed with
 * MailAddress.from. It returns true whether or not that address was among the recipients. Nothing
 * here catches exceptions, so a failure to parse or remove reaches the caller.
 */
package msh.app.lib.action;

import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.action.desc.RecipientRemoveActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * Removes an envelope recipient.
 */
public class RecipientRemoveAction extends ActionBase<RecipientRemoveActionDesc> {
    public RecipientRemoveAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @Override
    public boolean proceed(RecipientRemoveActionDesc desc) {
        String address = resolve(desc.getAddress());
        info("Removing recipient '%s'.", address);
        message.removeRecipient(MailAddress.from(address));
        return true;
    }
}
