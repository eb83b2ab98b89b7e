package msh.app.lib.req.iface;

import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.lib.base.iface.IContext;

/**
 * A condition check over a desc of type T; writes its steps to the message trace.
 */
public abstract class ReqBase<T> {
	protected final IContext context;

	protected ReqBase(IContext context) {
		this.context = context;
	}

	public abstract boolean proceed(T desc);

	protected void info(String format, Object... arguments) {
		IMessageProcessingTrace trace = context.get(IMessageProcessingTrace.class);
		if (trace != null)
			trace.info(format, arguments);
	}
}
