/*
 * Action that passes its desc's template id to AddTemplateAction.addAtEnd, the same path the
 * disclaimer uses; it returns false when nothing was added.
 */
package msh.app.lib.action;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AddSignatureActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.iface.IContext;

/**
 * Adds the signature template at the end of the text and HTML bodies.
 */
public class AddSignatureAction extends ActionBase<AddSignatureActionDesc> {
    private final TemplateCollection templates;

    public AddSignatureAction(IContext ctx, Message message, TemplateCollection templates) {
        super(ctx, message);
        this.templates = templates;
    }

    @Override
    public boolean proceed(AddSignatureActionDesc desc) {
        // parser() supplies the VariablesParser that resolves the template's variables.
        return AddTemplateAction.addAtEnd(context, message, templates, desc.getTemplateId(), parser());
    }
}
