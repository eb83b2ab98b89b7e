/*
 * Converts an attach-remove-type action description to and from an XML element that keeps its
 * types in one attribute.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.AttachRemoveTypeActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttachRemoveTypeActionDescXml implements IActionDescXml {

    private static final String NODE = "attach-remove-type";
    private static final String TYPES_ATTR = "types";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // The types text is passed on unchanged; a missing attribute yields an empty string.
        return new AttachRemoveTypeActionDesc(el.getAttribute(TYPES_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        // Any other description kind returns null.
        if (!(action instanceof AttachRemoveTypeActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // A null types value is written empty.
        node.setAttribute(TYPES_ATTR, Objects.toString(desc.getTypes(), ""));
        return node;
    }
}
