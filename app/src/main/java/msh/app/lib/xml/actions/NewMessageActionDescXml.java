/*
 * Converts a new-message action description to and from XML. Scalar settings are stored as
 * attributes on the new-message element, while attachments and extra MIME headers are stored in
 * nested attachments/file and headers/header child lists. parse walks the child elements to
 * rebuild those collections, and createElement writes the same shape back out.
 */
package msh.app.lib.xml.actions;

import msh.app.lib.FileCollection;
import msh.app.lib.FilePath;
import msh.app.lib.MailAddress;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.iface.IFile;
import msh.app.lib.iface.IFilePath;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.xml.iface.IActionDescXml;
import msh.lib.base.helpers.StringHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewMessageActionDescXml implements IActionDescXml {

    private static final String HEADER_VALUE_ATTR = "value";

    private static final String HEADER_NAME_ATTR = "name";

    private static final String HEADER_NODE = "header";

    private static final String HEADERS_NODE = "headers";

    private static final String ATTACH_PATH_ATTR = "path";

    private static final String ATTACH_NODE = "file";

    private static final String ATTACHMENTS_NODE = "attachments";

    private static final String FORMAT_ATTR = "format";

    private static final String TEMPLATE_ATTR = "template";

    private static final String SUBJECT_ATTR = "subject";

    private static final String TO_ATTR = "to";

    private static final String NODE = "new-message";

    @Override
    public String getNodeName() {
        return NODE;
    }

    /**
     * Builds the description field by field. The recipient is parsed from the to attribute by
     * MailAddress.from and the body format by ContentFormatType.fromString, so what an absent
     * attribute produces depends on how those methods handle an empty string.
     */
    @Override
    public IActionDesc parse(Element el) {
        NewMessageActionDesc desc = new NewMessageActionDesc();

        var to = el.getAttribute(TO_ATTR);
        desc.setTo(MailAddress.from(to));

        desc.setSubject(el.getAttribute(SUBJECT_ATTR));

        desc.setTemplateId(el.getAttribute(TEMPLATE_ATTR));

        var format = ContentFormatType.fromString(el.getAttribute(FORMAT_ATTR));
        desc.setBodyFormat(format);

        FileCollection attachments = new FileCollection();
        MimeHeaderCollection headers = new MimeHeaderCollection();

        // Only direct element children are examined; text and comment nodes, such as whitespace
        // between tags, are skipped. Tag names compare case-insensitively and unknown child
        // elements are ignored. If several attachments or headers blocks appear, their entries
        // accumulate into the same collections.
        NodeList children = el.getChildNodes();
        for (int index = 0; index < children.getLength(); ++index) {
            Node child = children.item(index);

            if (!(child instanceof Element)) continue;
            var nodeName = child.getNodeName();

            if (StringHelper.equalsIgnoreCase(nodeName, ATTACHMENTS_NODE)) {
                var attachNodes = child.getChildNodes();

                for (var i = 0; i < attachNodes.getLength(); i++) {
                    var attachNode = attachNodes.item(i);

                    if (!(attachNode instanceof Element attachElement)) continue;
                    if (!StringHelper.equalsIgnoreCase(attachElement.getNodeName(), ATTACH_NODE)) continue;

                    // Each file element becomes one FilePath, so a file element without a path
                    // attribute still adds an entry, with an empty path.
                    attachments.add(new FilePath(attachElement.getAttribute(ATTACH_PATH_ATTR)));
                }

            } else if (StringHelper.equalsIgnoreCase(nodeName, HEADERS_NODE)) {
                var headerNodes = child.getChildNodes();

                for (var i = 0; i < headerNodes.getLength(); i++) {
                    var headerNode = headerNodes.item(i);

                    if (!(headerNode instanceof Element headerElement)) continue;
                    if (!StringHelper.equalsIgnoreCase(headerElement.getNodeName(), HEADER_NODE)) continue;

                    var name = headerElement.getAttribute(HEADER_NAME_ATTR);
                    var value = headerElement.getAttribute(HEADER_VALUE_ATTR);

                    // Headers are added in document order, one MimeHeader per header element,
                    // built from its name and value attributes.
                    headers.add(new MimeHeader(name, value));
                }
            }
        }

        // Both collections are always set, even when empty, so a parsed description never lacks
        // them.
        desc.setAttachments(attachments);
        desc.setHeaders(headers);

        return desc;
    }

    /**
     * Returns null for other action types. The attributes mirror parse: the recipient is written
     * as its plain address and the format through toString, so a round trip depends on fromString
     * accepting that text.
     */
    @Override
    public Element createElement(Document doc, IActionDesc action) throws Exception {
        if (!(action instanceof NewMessageActionDesc desc)) 
            return null;

        var el = doc.createElement(NODE);
        el.setAttribute(TO_ATTR, desc.getTo().getAddress());
        el.setAttribute(SUBJECT_ATTR, desc.getSubject());
        el.setAttribute(TEMPLATE_ATTR, desc.getTemplateId());
        el.setAttribute(FORMAT_ATTR, desc.getBodyFormat().toString());

        var elAttachments = doc.createElement(ATTACHMENTS_NODE);
        for (IFile file : desc.getAttachments()) {
            // Only attachments that expose a file path can be written; any other file kind is
            // skipped, so such attachments are not present after a save and reload.
            if (!(file instanceof IFilePath fp))
                continue;

            var elAttach = doc.createElement(ATTACH_NODE);
            elAttach.setAttribute(ATTACH_PATH_ATTR, fp.getPath());
            elAttachments.appendChild(elAttach);
        }
        // The attachments and headers containers are appended even when empty. For example, a
        // message with no files produces an empty attachments element.
        el.appendChild(elAttachments);

        var elHeaders = doc.createElement(HEADERS_NODE);
        for (MimeHeader header : desc.getHeaders()) {
            var elHeader = doc.createElement(HEADER_NODE);
            elHeader.setAttribute(HEADER_NAME_ATTR, header.getName());
            elHeader.setAttribute(HEADER_VALUE_ATTR, header.getValue());
            elHeaders.appendChild(elHeader);
        }
        el.appendChild(elHeaders);

        return el;
    }
}
