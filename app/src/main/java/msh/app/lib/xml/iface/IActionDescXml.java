package msh.app.lib.xml.iface;

import msh.app.lib.action.iface.IActionDesc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes one action kind as the XML element named by getNodeName.
 */
public interface IActionDescXml {
    String getNodeName();

    IActionDesc parse(Element el) throws Exception;

    /**
     * Returns null for a description of another kind.
     */
    Element createElement(Document doc, IActionDesc action) throws Exception;
}
