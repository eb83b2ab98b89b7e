package msh.app.lib;

import msh.app.lib.iface.ITemplatePositionFinder;
import msh.app.lib.templates.ContentFormatType;

/**
 * End of the body: before the closing body tag in HTML, the end in text.
 */
public class StripAttachTemplatePositionFinder implements ITemplatePositionFinder {
	@Override
	public int find(ContentFormatType format, String content) {
		int i = content.length() - 7;
		while (i >= 0 && !content.regionMatches(true, i, "</body>", 0, 7))
			i--;
		return format == ContentFormatType.HTML && i >= 0 ? i : content.length();
	}
}
