/*
 * Converts an attach-save action description to and from an XML element whose dir attribute holds
 * the directory path.
 */
package msh.app.lib.xml.actions;

import java.util.Objects;

import msh.app.lib.action.desc.AttachSaveActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttachSaveActionDescXml implements IActionDescXml {

    private static final String NODE = "attach-save";
    private static final String DIR_ATTR = "dir";

    @Override
    public String getNodeName() {
        return NODE;
    }

    @Override
    public IActionDesc parse(Element el) {
        // A missing dir attribute reads as an empty path, not null.
        return new AttachSaveActionDesc(el.getAttribute(DIR_ATTR));
    }

    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof AttachSaveActionDesc desc))
            return null;

        var node = doc.createElement(NODE);
        // A null path is written as an empty attribute, so it reads back as empty.
        node.setAttribute(DIR_ATTR, Objects.toString(desc.getDirPath(), ""));
        return node;
    }
}
