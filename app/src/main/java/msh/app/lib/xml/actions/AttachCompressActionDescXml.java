/*
 * Converts an attach-compress action description to and from an XML element that carries its file
 * name.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.AttachCompressActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttachCompressActionDescXml implements IActionDescXml {

    private static final String NODE = "attach-compress";
    private static final String FILE_NAME_ATTR = "file-name";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // A missing file-name attribute gives an empty name rather than null.
        return new AttachCompressActionDesc(el.getAttribute(FILE_NAME_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        // Returns null for descriptions of any other kind.
        if (!(action instanceof AttachCompressActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // Null names are written as empty attributes.
        node.setAttribute(FILE_NAME_ATTR, Objects.toString(desc.getFileName(), ""));
        return node;
    }
}
