/*
 * Converts the move-all-recipients-to-bcc action to and from an XML element with no attributes,
 * since the description is built without arguments and nothing is written for it.
 */
package msh.app.lib.xml.actions;

import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MoveAllRecipientsToBccActionDescXml implements IActionDescXml {

    private static final String NODE = "move-all-recipients-to-bcc";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // The element's attributes and children are ignored; every parse gives a fresh
        // description.
        return new MoveAllRecipientsToBccActionDesc();
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof MoveAllRecipientsToBccActionDesc))
            return null;

        return doc.createElement(NODE);
    }
}
