/*
 * Converts an attach-strip action description to and from an XML element with three attributes:
 * directory, template id and skip-inline flag.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.AttachStripActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttachStripActionDescXml implements IActionDescXml {

    private static final String NODE = "attach-strip";
    private static final String DIR_ATTR = "dir";
    private static final String TEMPLATE_ATTR = "template";
    private static final String SKIP_INLINE_ATTR = "skip-inline";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // All three attributes are passed as strings in the order dir, template, skip-inline;
        // missing ones arrive as empty strings, including the flag.
        return new AttachStripActionDesc(el.getAttribute(DIR_ATTR), el.getAttribute(TEMPLATE_ATTR), el.getAttribute(SKIP_INLINE_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof AttachStripActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        node.setAttribute(DIR_ATTR, Objects.toString(desc.getDirPath(), ""));
        node.setAttribute(TEMPLATE_ATTR, Objects.toString(desc.getTemplateId(), ""));
        // Each null value becomes an empty attribute; the flag is written with toString, so it
        // reads back as that text.
        node.setAttribute(SKIP_INLINE_ATTR, Objects.toString(desc.getSkipInline(), ""));
        return node;
    }
}
