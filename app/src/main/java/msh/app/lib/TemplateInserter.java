/*
 * Splices template text into a body. The finder picks the offset, the trace logs it (none is
 * written with a null context), and the result joins the two halves around the template.
 */
package msh.app.lib;

import msh.app.lib.iface.ITemplateInserter;
import msh.app.lib.iface.ITemplatePositionFinder;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.lib.base.iface.IContext;

/**
 * Puts a template into a body at the position its finder gives, a line break between them.
 */
public class TemplateInserter implements ITemplateInserter {
	private final IContext ctx;
	private final ITemplatePositionFinder finder;

	public TemplateInserter(IContext ctx, ITemplatePositionFinder finder) {
		this.ctx = ctx;
		this.finder = finder;
	}

	@Override
	public String addTemplate(ContentFormatType format, String content, String template) {
		int i = finder.find(format, content);
		IMessageProcessingTrace trace = ctx == null ? null : ctx.get(IMessageProcessingTrace.class);
		if (trace != null)
			trace.info("Inserting %s template at %d of %d.", format, i, content.length());
		// A CRLF goes before the template only when text precedes it, and after only when text
		// follows. Inserting at 0 into "abc" gives the template, CRLF, then "abc"; inserting at 3
		// gives "abc", CRLF, then the template.
		return content.substring(0, i) + (i > 0 ? "\r\n" : "") + template + (i < content.length() ? "\r\n" : "") + content.substring(i);
	}
}
