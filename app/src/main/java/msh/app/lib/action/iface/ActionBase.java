/*
 * Base for action handlers, each built with the context and the message it acts on. The dispatcher
 * calls invoke, which casts the descriptor to the subclass's type and calls proceed; its boolean
 * says whether the action applied. resolve fills variables in a pattern from the message and
 * context. info, warn and exception send lines to the processing trace held in the context, and
 * drop them silently when there is none.
 */
package msh.app.lib.action.iface;

import java.util.Optional;

import msh.app.lib.Message;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.dispatcher.iface.ICmdHandler;
import msh.lib.base.iface.IContext;

/**
 * Handler of one action kind: the executor dispatches each desc to proceed, and the messages go to
 * the context's trace.
 */
public abstract class ActionBase<T extends IActionDesc> implements ICmdHandler<IActionDesc> {
    protected final IContext context;
    protected final Message message;

    /**
     * Leaves message null, so getMessage returns null and the parser built by resolve has no
     * message to read from.
     */
    protected ActionBase(IContext context) {
        this(context, null);
    }

    protected ActionBase(IContext context, Message message) {
        this.context = context;
        this.message = message;
    }

    public abstract boolean proceed(T desc);

    @SuppressWarnings("unchecked")
    @Override
    public Object invoke(IActionDesc desc) {
        // The cast is unchecked and erased here. A descriptor of the wrong kind surfaces as a
        // ClassCastException once the subclass's proceed is entered, not at this line.
        return proceed((T) desc);
    }

    protected Message getMessage() {
        return message;
    }

    /** Parser of the message, subject and misc variables of this action's message. */
    protected VariablesParser parser() {
        // A new parser with these three variables is built on every call, so repeated resolve
        // calls share no parser state.
        VariablesParser parser = new VariablesParser(context, message);
        parser.add(new MessageVar(context));
        parser.add(new MessageSubjectVar());
        parser.add(new MiscVar());
        return parser;
    }

    protected String resolve(String pattern) {
        // Each pattern is resolved in TEXT format. A null or variable-free pattern goes to the
        // parser the same way.
        return parser().proceed(pattern, ContentFormatType.TEXT);
    }

    private Optional<IMessageProcessingTrace> trace() {
        // A null context, or a context without a trace, gives an empty Optional, so logging then
        // does nothing instead of failing.
        return Optional.ofNullable(context).map(c -> c.get(IMessageProcessingTrace.class));
    }

    public void info(String format, Object... args) {
        trace().ifPresent(t -> t.info(format, args));
    }

    public void warn(String format, Object... args) {
        trace().ifPresent(t -> t.warn(format, args));
    }

    public void exception(Exception e) {
        trace().ifPresent(t -> t.exception(e));
    }
}
