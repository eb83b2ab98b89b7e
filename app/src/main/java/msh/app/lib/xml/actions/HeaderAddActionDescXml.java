/*
 * Converts a header-add action description to and from an XML element with the header's name and
 * value as attributes.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HeaderAddActionDescXml implements IActionDescXml {

    private static final String NODE = "header-add";
    private static final String NAME_ATTR = "name";
    private static final String VALUE_ATTR = "value";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // Name comes first and value second; either attribute, if absent, arrives as an empty
        // string.
        return new HeaderAddActionDesc(el.getAttribute(NAME_ATTR), el.getAttribute(VALUE_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof HeaderAddActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // A null name or value is written empty, so it round-trips as an empty string.
        node.setAttribute(NAME_ATTR, Objects.toString(desc.getName(), ""));
        node.setAttribute(VALUE_ATTR, Objects.toString(desc.getValue(), ""));
        return node;
    }
}
