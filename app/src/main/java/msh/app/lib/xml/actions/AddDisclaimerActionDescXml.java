/*
 * Maps an add-disclaimer action description to an XML element with one template attribute and back
 * again.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.AddDisclaimerActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddDisclaimerActionDescXml implements IActionDescXml {

    private static final String NODE = "add-disclaimer";
    private static final String TEMPLATE_ATTR = "template";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // getAttribute returns an empty string for a missing attribute, so the id is never null
        // here.
        return new AddDisclaimerActionDesc(el.getAttribute(TEMPLATE_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof AddDisclaimerActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // Null becomes an empty attribute, so a null id round-trips as an empty string.
        node.setAttribute(TEMPLATE_ATTR, Objects.toString(desc.getTemplateId(), ""));
        return node;
    }
}
