/*
 * Serializes server settings to an indented XML file. RootNode builds a DOM document and writes
 * template bodies and CSV files as it goes, then a Transformer writes the document to the file.
 */
package msh.app.lib.settings;

import java.io.File;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import msh.app.lib.settings.xml.RootNode;

import org.w3c.dom.Document;

/**
 * Writes settings in the format RootNode reads, with the template bodies and CSV files beside it.
 */
public class ServerSettingsWriter {
	private final File file;

	public ServerSettingsWriter(File file) {
		this.file = file;
	}

	public void proceed(IServerSettings settings, String version, String templatesDirPath, Path usersDirPath)
			throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// The settings must be IPostfixMilterSettings, or this cast throws ClassCastException.
		RootNode.create(doc, (IPostfixMilterSettings) settings, version, templatesDirPath, usersDirPath);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Two spaces per nesting level; INDENT alone only turns line breaks on.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}
}
