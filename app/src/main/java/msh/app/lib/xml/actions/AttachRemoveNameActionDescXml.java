/*
 * Converts an attach-remove-name action description to and from an XML element holding its names
 * in a single attribute.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.AttachRemoveNameActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttachRemoveNameActionDescXml implements IActionDescXml {

    private static final String NODE = "attach-remove-name";
    private static final String NAMES_ATTR = "names";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // The attribute text is handed over unchanged; an absent attribute gives an empty string.
        return new AttachRemoveNameActionDesc(el.getAttribute(NAMES_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof AttachRemoveNameActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // Null names are stored as an empty attribute, reading back as empty.
        node.setAttribute(NAMES_ATTR, Objects.toString(desc.getNames(), ""));
        return node;
    }
}
