/*
 * Immutable description of one MIME attachment. The five-argument constructor leaves content null.
 * of() builds one from bytes, taking the size from the array length and using the attachment
 * disposition.
 */
package msh.app.lib;

import jakarta.mail.Part;

/**
 * An attachment's description; content only when the attachment is built from bytes.
 */
public record Attachment(String contentTransferEncoding, int size, String contentType, String fileName,
                         String disposition, byte[] content) {

    public Attachment(String contentTransferEncoding, int size, String contentType, String fileName, String disposition) {
        this(contentTransferEncoding, size, contentType, fileName, disposition, null);
    }

    public static Attachment of(String fileName, byte[] content, String contentType) {
        return new Attachment(null, content.length, contentType, fileName, Part.ATTACHMENT, content);
    }
}
