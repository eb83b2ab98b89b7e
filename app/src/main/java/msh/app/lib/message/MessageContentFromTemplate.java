package msh.app.lib.message;

import lombok.Builder;

import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.iface.IContext;

/**
 * The raw text of a template's body in the given format; null when the template is missing.
 */
@Builder
public class MessageContentFromTemplate {
    private final IContext context;
    private final TemplateCollection templatesDescCollection;
    private final String templateId;
    private final ContentFormatType contentFormatType;
    private final String templatesDirPath;

    public String get() {
        return templatesDescCollection.findById(templateId)
                .map(t -> ContentFormatType.HTML.equals(contentFormatType) ? t.html() : t.text())
                .map(Template.TemplateBody::content)
                .orElse(null);
    }
}
