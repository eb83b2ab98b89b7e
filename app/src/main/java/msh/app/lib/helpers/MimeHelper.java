package msh.app.lib.helpers;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import msh.lib.base.helpers.RegexHelper;

import org.apache.commons.lang3.function.FailablePredicate;

public final class MimeHelper {
	private MimeHelper() {
	}

	/** Writes the part's decoded content to the file, replacing it. */
	public static void savePartToFile(File file, Part part) throws IOException, MessagingException {
		try (InputStream in = part.getInputStream()) {
			saveStreamToFile(file, in);
		}
	}

	public static void saveStreamToFile(File file, InputStream in) throws IOException {
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** A leaf part with an attachment disposition, or with a file name (also when inline). */
	public static boolean isAttachment(Part part) throws MessagingException {
		String disposition = part.getDisposition();
		return !part.isMimeType("multipart/*")
				&& (Part.ATTACHMENT.equalsIgnoreCase(disposition) || part.getFileName() != null);
	}

	/** True when text matches one of the ';'-separated patterns ('*' as wildcard, case ignored). */
	public static boolean matchesAny(String text, String patterns) {
		return text != null && patterns != null && Arrays.stream(patterns.split(";")).map(String::trim)
				.anyMatch(p -> !p.isEmpty() && RegexHelper.matchOnlyWithAsterisk(text, p));
	}

	/**
	 * Removes the attachments that the predicate selects from every multipart of the message and
	 * saves the changes when any was removed. Returns the removed parts.
	 */
	public static List<BodyPart> removeAttachments(MimeMessage mimeMessage, FailablePredicate<Part, Exception> which) throws Exception {
		List<BodyPart> removed = new ArrayList<>();
		if (mimeMessage.isMimeType("multipart/*")) {
			removeAttachments((Multipart) mimeMessage.getContent(), which, removed);
			if (!removed.isEmpty())
				mimeMessage.saveChanges();
		}
		return removed;
	}

	private static void removeAttachments(Multipart mp, FailablePredicate<Part, Exception> which, List<BodyPart> removed) throws Exception {
		for (int i = mp.getCount() - 1; i >= 0; i--) {
			BodyPart bp = mp.getBodyPart(i);
			if (bp.isMimeType("multipart/*")) {
				removeAttachments((Multipart) bp.getContent(), which, removed);
			} else if (isAttachment(bp) && which.test(bp)) {
				mp.removeBodyPart(i);
				removed.add(0, bp);
			}
		}
		// an empty multipart cannot be written
		if (mp.getCount() == 0) {
			MimeBodyPart text = new MimeBodyPart();
			text.setText("");
			mp.addBodyPart(text);
		}
	}
}
