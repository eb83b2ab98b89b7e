/*
 * Reads and writes the autoreply action as one element: scalar settings become attributes, headers
 * become header children under a headers wrapper, and loop protection becomes one protection
 * child. parse and createElement use the same constants, so renaming one changes both what is
 * written and what is read back.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.AutoreplySendSeveralType;
import msh.app.lib.AutoreplySenderIsFromType;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.protector.MessageCountProtectionReqDesc;
import msh.app.lib.req.desc.iface.IMessageCountProtectionReqDesc;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.app.lib.xml.iface.IActionDescXml;
import msh.lib.base.IntervalUnitType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The autoreply element: enum values by name, the headers as in new-message, the loop protection
 * as a child element.
 */
public class AutoreplyMessageActionDescXml implements IActionDescXml {

    /**
     * Attribute and element names of the XML form; changing any of them leaves elements written
     * with the old names unreadable by parse.
     */
    private static final String NODE = "autoreply";
    private static final String SUBJECT_USE_ATTR = "subject-use";
    private static final String SUBJECT_PREPEND_ATTR = "subject-prepend";
    private static final String SUBJECT_THIS_ATTR = "subject-this";
    private static final String TEMPLATE_ATTR = "template";
    private static final String FORMAT_ATTR = "format";
    private static final String ORIGINAL_ATTACH_ATTR = "original-attach";
    private static final String SENDER_IS_FROM_ATTR = "sender-is-from";
    private static final String SENDER_ADDRESS_ATTR = "sender-address";
    private static final String SEND_SEVERAL_ATTR = "send-several";
    private static final String SEND_ONE_ADDRESS_ATTR = "send-one-address";
    private static final String HEADERS_NODE = "headers";
    private static final String HEADER_NODE = "header";
    private static final String HEADER_NAME_ATTR = "name";
    private static final String HEADER_VALUE_ATTR = "value";
    private static final String PROTECTION_NODE = "protection";
    private static final String ACTIVE_ATTR = "active";
    private static final String MAX_ATTR = "max";
    private static final String INTERVAL_ATTR = "interval";
    private static final String PER_ATTR = "per";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        var desc = new AutoreplyMessageActionDesc();
        // Enum attributes are read with valueOf, so a missing attribute (an empty string) or an
        // unknown name throws IllegalArgumentException and aborts the whole parse.
        desc.setSubjectUseType(AutoreplySubjectUseType.valueOf(el.getAttribute(SUBJECT_USE_ATTR)));
        // Text attributes come back as empty strings when absent, never null.
        desc.setSubjectPrepend(el.getAttribute(SUBJECT_PREPEND_ATTR));
        desc.setSubjectThis(el.getAttribute(SUBJECT_THIS_ATTR));
        desc.setTemplateId(el.getAttribute(TEMPLATE_ATTR));
        desc.setFormat(ContentFormatType.fromString(el.getAttribute(FORMAT_ATTR)));
        desc.setOriginalMessageAttach(OriginalMessageAttachType.valueOf(el.getAttribute(ORIGINAL_ATTACH_ATTR)));
        desc.setAutoreplySenderIsFrom(AutoreplySenderIsFromType.valueOf(el.getAttribute(SENDER_IS_FROM_ATTR)));
        desc.setAutoreplySenderFromEmailAddress(el.getAttribute(SENDER_ADDRESS_ATTR));
        desc.setAutoreplySendSeveral(AutoreplySendSeveralType.valueOf(el.getAttribute(SEND_SEVERAL_ATTR)));
        desc.setAutoreplySendOneEmailAddress(el.getAttribute(SEND_ONE_ADDRESS_ATTR));

        var headers = new MimeHeaderCollection();
        // getElementsByTagName searches all descendants in document order, so header elements are
        // found with or without the headers wrapper; two header children give a two-entry
        // collection in the same order.
        NodeList headerNodes = el.getElementsByTagName(HEADER_NODE);
        for (int i = 0; i < headerNodes.getLength(); i++) {
            var header = (Element) headerNodes.item(i);
            headers.add(new MimeHeader(header.getAttribute(HEADER_NAME_ATTR), header.getAttribute(HEADER_VALUE_ATTR)));
        }
        desc.setHeaders(headers);

        // Only the first protection element is used; without one, setProtection is never called
        // and the description keeps whatever protection it was constructed with.
        NodeList protection = el.getElementsByTagName(PROTECTION_NODE);
        if (protection.getLength() > 0) {
            var p = (Element) protection.item(0);
            // parseBoolean yields true only for "true" in any letter case, so a missing active
            // attribute means inactive; max and interval must be decimal integers or parseInt
            // throws NumberFormatException, and per must be a unit name such as HOUR.
            desc.setProtection(new MessageCountProtectionReqDesc(Boolean.parseBoolean(p.getAttribute(ACTIVE_ATTR)),
                    Integer.parseInt(p.getAttribute(MAX_ATTR)), Integer.parseInt(p.getAttribute(INTERVAL_ATTR)),
                    IntervalUnitType.valueOf(p.getAttribute(PER_ATTR))));
        }
        return desc;
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof AutoreplyMessageActionDesc desc))
            return null;

        var el = doc.createElement(NODE);
        // Enums are written by name(), the exact form valueOf expects on reading; format alone
        // goes through toString and is read back with fromString.
        el.setAttribute(SUBJECT_USE_ATTR, desc.getSubjectUseType().name());
        // Null texts become empty attributes, so they round-trip as empty strings.
        el.setAttribute(SUBJECT_PREPEND_ATTR, Objects.toString(desc.getSubjectPrepend(), ""));
        el.setAttribute(SUBJECT_THIS_ATTR, Objects.toString(desc.getSubjectThis(), ""));
        el.setAttribute(TEMPLATE_ATTR, Objects.toString(desc.getTemplateId(), ""));
        el.setAttribute(FORMAT_ATTR, desc.getFormat().toString());
        el.setAttribute(ORIGINAL_ATTACH_ATTR, desc.getOriginalMessageAttach().name());
        el.setAttribute(SENDER_IS_FROM_ATTR, desc.getAutoreplySenderIsFrom().name());
        el.setAttribute(SENDER_ADDRESS_ATTR, Objects.toString(desc.getAutoreplySenderFromEmailAddress(), ""));
        el.setAttribute(SEND_SEVERAL_ATTR, desc.getAutoreplySendSeveral().name());
        el.setAttribute(SEND_ONE_ADDRESS_ATTR, Objects.toString(desc.getAutoreplySendOneEmailAddress(), ""));

        // The headers wrapper is always written, even with no headers, giving an empty headers
        // element.
        var elHeaders = doc.createElement(HEADERS_NODE);
        for (MimeHeader header : desc.getHeaders()) {
            var elHeader = doc.createElement(HEADER_NODE);
            elHeader.setAttribute(HEADER_NAME_ATTR, header.getName());
            elHeader.setAttribute(HEADER_VALUE_ATTR, header.getValue());
            elHeaders.appendChild(elHeader);
        }
        el.appendChild(elHeaders);

        IMessageCountProtectionReqDesc protection = desc.getProtection();
        // Protection is always written, so an element produced here always has a protection child
        // for parse to read.
        var elProtection = doc.createElement(PROTECTION_NODE);
        elProtection.setAttribute(ACTIVE_ATTR, String.valueOf(protection.isActive()));
        elProtection.setAttribute(MAX_ATTR, String.valueOf(protection.getMaxValue()));
        elProtection.setAttribute(INTERVAL_ATTR, String.valueOf(protection.getIntervalValue()));
        elProtection.setAttribute(PER_ATTR, protection.getPer().name());
        el.appendChild(elProtection);
        return el;
    }
}
