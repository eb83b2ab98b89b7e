/*
 * Maps the attach-add action to and from an XML element whose single file attribute carries the
 * attachment path.
 */
package msh.app.lib.xml.actions;

import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.xml.iface.IActionDescXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttachAddActionDescXml implements IActionDescXml {

    private static final String ATTACH_ADD_NODE = "attach-add";
    private static final String ATTACH_ADD_FILE_ATTR = "file";

    @Override
    public String getNodeName() {
        return ATTACH_ADD_NODE;
    }

    /**
     * An absent file attribute yields an empty path, because DOM getAttribute returns an empty
     * string for attributes that are not present.
     */
    @Override
    public IActionDesc parse(Element el) {
        var path = el.getAttribute(ATTACH_ADD_FILE_ATTR);

        return new AttachAddActionDesc(path);
    }

    /**
     * Returns null for any other action type, which tells the caller that this mapper does not
     * handle that action.
     */
    @Override
    public Element createElement(Document doc, IActionDesc action) {
        if (!(action instanceof AttachAddActionDesc desc))
            return null;

        var node = doc.createElement(ATTACH_ADD_NODE);
        node.setAttribute(ATTACH_ADD_FILE_ATTR, desc.getFilePath());

        return node;
    }
}
