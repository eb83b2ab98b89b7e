/*
 * Supplies the ActionProcessor base with an evaluator that checks every requirement of a group
 * against the message through one shared MessageRecipientReq and counts the matches.
 */
package msh.app.lib.action;

import msh.app.lib.Message;
import msh.app.lib.action.processor.ActionProcessor;
import msh.app.lib.req.MessageRecipientReq;
import msh.app.lib.req.iface.IReqDescCollection;
import msh.app.lib.req.iface.IReqProcessor;
import msh.lib.base.iface.IContext;

/**
 * Collects the actions of a rules group for one message; each condition or exception runs through
 * MessageRecipientReq.
 */
public class ActionCollector extends ActionProcessor {

	public ActionCollector(IContext context, Message message) {
		super(context, message);
	}

	@Override
	protected IReqProcessor getReqProcessorInstance() {
		MessageRecipientReq req = new MessageRecipientReq(context, message);
		return new IReqProcessor() {
			private int count;
			private int matched;

			@Override
			public void proceed(IReqDescCollection reqs) {
				count = reqs.size();
				// Each call overwrites both counts, and every requirement is evaluated without
				// stopping early. With an empty collection both are 0, so isAllMatched is true and
				// isAnyMatched false.
				matched = (int) reqs.stream().filter(req::proceed).count();
			}

			@Override
			public boolean isAnyMatched() {
				return matched > 0;
			}

			@Override
			public boolean isAllMatched() {
				return matched == count;
			}
		};
	}
}
