package msh.app.lib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import msh.app.lib.iface.ITemplatePositionFinder;
import msh.app.lib.templates.ContentFormatType;

/**
 * Start of the body: right after the body tag in HTML, the first character in text.
 */
public class DisclaimerTopPositionFinder implements ITemplatePositionFinder {
	private static final Pattern BODY = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);

	@Override
	public int find(ContentFormatType format, String content) {
		Matcher m = BODY.matcher(content);
		return format == ContentFormatType.HTML && m.find() ? m.end() : 0;
	}
}
