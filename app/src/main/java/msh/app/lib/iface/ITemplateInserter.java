/*
 * Declares one method that takes a format, content and template and returns text.
 */
package msh.app.lib.iface;

import msh.app.lib.templates.ContentFormatType;

public interface ITemplateInserter {
	String addTemplate(ContentFormatType format, String content, String template);
}
