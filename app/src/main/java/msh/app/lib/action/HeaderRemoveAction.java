/*
 * Removes headers of the desc's name, with the name used as given and no variables resolved. The
 * action always counts as applied, even when the message had no such header, and nothing here
 * catches exceptions from removeHeader.
 */
package msh.app.lib.action;

import msh.app.lib.Message;
import msh.app.lib.action.desc.HeaderRemoveActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.lib.base.iface.IContext;

/**
 * Removes every header of the given name.
 */
public class HeaderRemoveAction extends ActionBase<HeaderRemoveActionDesc> {
    public HeaderRemoveAction(IContext ctx, Message message) {
        super(ctx, message);
    }

    @Override
    public boolean proceed(HeaderRemoveActionDesc desc) {
        info("Removing header '%s'.", desc.getName());
        message.removeHeader(desc.getName());
        return true;
    }
}
