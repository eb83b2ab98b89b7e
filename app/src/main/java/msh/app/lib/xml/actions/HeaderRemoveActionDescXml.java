/*
 * Converts a header-remove action description to and from an XML element holding only the header
 * name.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.HeaderRemoveActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HeaderRemoveActionDescXml implements IActionDescXml {

    private static final String NODE = "header-remove";
    private static final String NAME_ATTR = "name";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // A missing name attribute gives an empty name, never null.
        return new HeaderRemoveActionDesc(el.getAttribute(NAME_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        // Returns null for any other description kind.
        if (!(action instanceof HeaderRemoveActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // A null name is written as an empty attribute.
        node.setAttribute(NAME_ATTR, Objects.toString(desc.getName(), ""));
        return node;
    }
}
