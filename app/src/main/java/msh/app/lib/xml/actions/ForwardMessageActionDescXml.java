/*
 * Serializes the forward-copy action as a send-copy XML element and reads it back. The sender,
 * recipient, subject and template id are each mapped one to one between string attributes and the
 * action description's constructor and getters.
 */
package msh.app.lib.xml.actions;

import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ForwardMessageActionDescXml implements IActionDescXml {

    private static final String FORWARD_NODE = "send-copy";

    private static final String FORWARD_FROM_ATTR = "from";
    private static final String FORWARD_TO_ATTR = "to";
    private static final String FORWARD_SUBJECT_ATTR = "subject";
    private static final String FORWARD_TEMPLATE_ATTR = "template";

    @Override
    public String getNodeName() {
        return FORWARD_NODE;
    }

    /**
     * Each attribute is read independently, and an absent one becomes an empty string under DOM
     * rules. Parsing therefore does not fail on a sparse element, and the constructor receives all
     * four values in from, to, subject, template order.
     */
    @Override
    public IActionDesc parse(Element el) {
        String from = el.getAttribute(FORWARD_FROM_ATTR);
        String to = el.getAttribute(FORWARD_TO_ATTR);
        String subject = el.getAttribute(FORWARD_SUBJECT_ATTR);
        String template = el.getAttribute(FORWARD_TEMPLATE_ATTR);

        return new ForwardMessageActionDesc(from, to, subject, template);
    }

    /**
     * Returns null for non-matching actions. The template attribute is written from the template
     * id getter, so parsing the element again restores the same id.
     */
    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof ForwardMessageActionDesc desc))
            return null;

        var node = doc.createElement(FORWARD_NODE);
        node.setAttribute(FORWARD_FROM_ATTR, desc.getFrom());
        node.setAttribute(FORWARD_TO_ATTR, desc.getTo());
        node.setAttribute(FORWARD_SUBJECT_ATTR, desc.getSubject());
        node.setAttribute(FORWARD_TEMPLATE_ATTR, desc.getTemplateId());

        return node;
    }
}
