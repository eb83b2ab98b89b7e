/*
 * Converts a recipient-remove action description to and from an XML element with a single address
 * attribute.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.RecipientRemoveActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RecipientRemoveActionDescXml implements IActionDescXml {

    private static final String NODE = "recipient-remove";
    private static final String ADDRESS_ATTR = "address";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // The address is passed on as written; a missing attribute gives an empty string.
        return new RecipientRemoveActionDesc(el.getAttribute(ADDRESS_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof RecipientRemoveActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // Null becomes an empty attribute and reads back as an empty address.
        node.setAttribute(ADDRESS_ATTR, Objects.toString(desc.getAddress(), ""));
        return node;
    }
}
