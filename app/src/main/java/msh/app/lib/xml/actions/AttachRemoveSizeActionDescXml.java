/*
 * Converts an attach-remove-size action description to and from an XML element holding its size
 * limit as a decimal number.
 */
package msh.app.lib.xml.actions;

import msh.app.lib.action.desc.AttachRemoveSizeActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttachRemoveSizeActionDescXml implements IActionDescXml {

    private static final String NODE = "attach-remove-size";
    private static final String MAX_SIZE_ATTR = "max-size";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // Long.parseLong throws NumberFormatException when max-size is missing (an empty string)
        // or not a plain integer, such as "10MB".
        return new AttachRemoveSizeActionDesc(Long.parseLong(el.getAttribute(MAX_SIZE_ATTR)));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof AttachRemoveSizeActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // String.valueOf writes the limit in decimal, e.g. 1048576, which parse reads back
        // unchanged.
        node.setAttribute(MAX_SIZE_ATTR, String.valueOf(desc.getMaxSize()));
        return node;
    }
}
