package msh.app.lib.iface;

import msh.app.lib.templates.ContentFormatType;

public interface ITemplatePositionFinder {
	/** Index in content where a template is inserted. */
	int find(ContentFormatType format, String content);
}
