/*
 * Action that passes its desc's template id to AddTemplateAction.addAtEnd; the result is false
 * when the template is missing or no body part changed.
 */
package msh.app.lib.action;

import msh.app.lib.Message;
import msh.app.lib.action.desc.AddDisclaimerActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.iface.IContext;

/**
 * Adds the disclaimer template at the end of the text and HTML bodies.
 */
public class AddDisclaimerAction extends ActionBase<AddDisclaimerActionDesc> {
    private final TemplateCollection templates;

    public AddDisclaimerAction(IContext ctx, Message message, TemplateCollection templates) {
        super(ctx, message);
        this.templates = templates;
    }

    @Override
    public boolean proceed(AddDisclaimerActionDesc desc) {
        // parser() supplies the VariablesParser applied to the template before insertion.
        return AddTemplateAction.addAtEnd(context, message, templates, desc.getTemplateId(), parser());
    }
}
