/*
 * Hides the recipients by deleting the To and Cc headers, while the envelope recipients stay as
 * they are. The message therefore still goes to the same addresses, but readers no longer see them
 * listed. It always reports the action as applied.
 */
package msh.app.lib.action;

import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * Hides the recipients: the To and Cc headers go, the envelope recipients stay.
 */
public class MoveAllRecipientsToBccAction extends ActionBase<MoveAllRecipientsToBccActionDesc> {
    public MoveAllRecipientsToBccAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @Override
    public boolean proceed(MoveAllRecipientsToBccActionDesc desc) {
        info("Removing To and Cc headers.");
        message.removeHeader(Header.TO);
        message.removeHeader(Header.CC);
        return true;
    }
}
