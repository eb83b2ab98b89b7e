package msh.app.lib;

import msh.app.lib.iface.ITemplatePositionFinder;
import msh.app.lib.templates.ContentFormatType;

/**
 * End of the body: before the closing body tag in HTML, the end in text.
 */
public class StripAttachTemplatePositionFinder implements ITemplatePositionFinder {
	@Override
	public int find(ContentFormatType format, String content) {
		int i = content.toLowerCase().lastIndexOf("</body>");
		return format == ContentFormatType.HTML && i >= 0 ? i : content.length();
	}
}
