/*
 * Converts a subject-rewrite action description to and from an XML element carrying its pattern in
 * one attribute.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.SubjectRewriteActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubjectRewriteActionDescXml implements IActionDescXml {

    private static final String NODE = "subject-rewrite";
    private static final String PATTERN_ATTR = "pattern";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // The pattern text is handed over unchanged; an absent attribute becomes an empty pattern.
        return new SubjectRewriteActionDesc(el.getAttribute(PATTERN_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof SubjectRewriteActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // A null pattern is written empty, so it round-trips as an empty string.
        node.setAttribute(PATTERN_ATTR, Objects.toString(desc.getPattern(), ""));
        return node;
    }
}
