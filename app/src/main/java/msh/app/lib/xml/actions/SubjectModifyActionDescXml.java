/*
 * Converts a subject-modify action description to and from an XML element that holds its text.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.SubjectModifyActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubjectModifyActionDescXml implements IActionDescXml {

    private static final String NODE = "subject-modify";
    private static final String TEXT_ATTR = "text";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // A missing text attribute reads as an empty string, not null.
        return new SubjectModifyActionDesc(el.getAttribute(TEXT_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        // Other description kinds get null.
        if (!(action instanceof SubjectModifyActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // Null text is written as an empty attribute.
        node.setAttribute(TEXT_ATTR, Objects.toString(desc.getText(), ""));
        return node;
    }
}
