/*
 * Blocks the message by setting its milter handler status, choosing the reply from the desc's
 * text. The action is always reported as applied.
 */
package msh.app.lib.action;

import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;

/**
 * Rejects the message: a 550 5.7.1 reply with the desc's text, or the MTA's own reject without one.
 */
public class BlockMessageAction extends ActionBase<BlockMessageActionDesc> {
    public BlockMessageAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @Override
    public boolean proceed(BlockMessageActionDesc desc) {
        info("Blocking message.");
        // A null or empty text gives the plain REJECT status. Otherwise the text is resolved for
        // variables and sent with reply code 550 and enhanced status 5.7.1.
        message.setMilterHandlerStatus(StringHelper.isNullOrEmpty(desc.getText())
                ? MilterHandlerStatus.REJECT
                : MilterHandlerStatus.custom("550", "5.7.1", resolve(desc.getText())));
        return true;
    }
}
