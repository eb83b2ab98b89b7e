/*
 * Holds the header names used when reading and writing messages, and the private constructor
 * prevents instances. Most are standard mail header names. The two X-MSH names are the program's
 * own headers, and MimeHeader uses X-MSH-Type to stamp the mail the program creates.
 */
package msh.app.lib;

/**
 * Header names the program reads and writes.
 */
public final class Header {
    public static final String FROM = "From";
    public static final String TO = "To";
    public static final String CC = "Cc";
    public static final String SUBJECT = "Subject";
    public static final String REPLY_TO = "Reply-To";
    public static final String RETURN_PATH = "Return-Path";
    public static final String IN_REPLY_TO = "In-Reply-To";
    public static final String REFERENCES = "References";
    public static final String AUTO_SUBMITTED = "Auto-Submitted";
    public static final String MESSAGE_ID = "Message-ID";
    public static final String MIME_VERSION = "MIME-Version";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String X_MSH_ID = "X-MSH-ID";
    public static final String X_MSH_TYPE = "X-MSH-Type";

    private Header() {
    }
}
