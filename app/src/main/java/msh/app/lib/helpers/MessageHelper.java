/*
 * Finds a message's readable body by searching its MIME tree depth-first, and reads file names
 * from Content-Disposition values. getBodyContent calls findBody up to twice, preferred type
 * first.
 */
package msh.app.lib.helpers;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.ParseException;

import java.io.IOException;

import msh.app.lib.templates.ContentFormatType;

public final class MessageHelper {
	private MessageHelper() {
	}

	/** The filename parameter of a Content-Disposition value, or null. */
	public static String getFileNameFromDisposition(String disposition) {
		try {
			return new ContentDisposition(disposition).getParameter("filename");
		} catch (ParseException e) {
			// A malformed header value counts as having no file name instead of raising an error.
			return null;
		}
	}

	/**
	 * The body in the given format when there is one, else the body in the other, else "".
	 * Attachments are skipped.
	 */
	public static String getBodyContent(Part part, ContentFormatType format) throws MessagingException, IOException {
		boolean html = format == ContentFormatType.HTML;
		// For TEXT, text/plain is tried first and text/html second; HTML reverses that order.
		String text = findBody(part, html ? "text/html" : "text/plain");
		if (text == null)
			text = findBody(part, html ? "text/plain" : "text/html");
		return text == null ? "" : text;
	}

	private static String findBody(Part part, String type) throws MessagingException, IOException {
		// An attachment ends the search for its whole subtree, even when it is a multipart.
		if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
			return null;
		if (part.isMimeType(type))
			return (String) part.getContent();
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			// The first match in part order wins, so an earlier alternative part is preferred over
			// a later one.
			for (int i = 0; i < mp.getCount(); i++) {
				String s = findBody(mp.getBodyPart(i), type);
				if (s != null)
					return s;
			}
		}
		return null;
	}
}
