/*
 * Parses a settings XML file into an IPostfixMilterSettings. proceed builds a DOM with external
 * entities and external DTD loading turned off. It then passes the root element and the template
 * and users paths to RootNode.parse. getResult returns null until proceed has finished.
 */
package msh.app.lib.settings;

import java.io.File;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.settings.xml.RootNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ServerSettingsReader {
	private final File file;
	private IPostfixMilterSettings settings;

	public ServerSettingsReader(File file) {
		this.file = file;
	}

	/**
	 * Checked parser and I/O exceptions escape undeclared. SettingsManager.load catches them.
	 */
	@SneakyThrows
	public void proceed(BufferedReadFileToString bufferedRead,
			String templatesDirPath, Path usersDirPath) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs are resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		// Warnings and recoverable errors are rethrown as well as fatal ones. Any parser
		// diagnostic therefore aborts the parse, and the document is never half read.
		builder.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException e)
					throws SAXException {
				throw new SAXException(e);
			}

			@Override
			public void fatalError(SAXParseException e)
					throws SAXException {
				throw new SAXException(e);
			}

			@Override
			public void error(SAXParseException e) throws SAXException {
				throw new SAXException(e);
			}

		});

		Document doc = builder.parse(this.file);
		Element root = doc.getDocumentElement();
		this.settings = RootNode.parse(bufferedRead, templatesDirPath,
				root, doc, usersDirPath);
	}

	public IPostfixMilterSettings getResult() {
		return settings;
	}
}
