// Stands in for the sendmail Jilter library (com.sendmail.jilter), which no registry here serves.
package com.sendmail.jilter;

import java.nio.charset.StandardCharsets;

/**
 * A reply to the MTA: its milter reply command and data.
 */
public class JilterStatus {
    public static final JilterStatus SMFIS_CONTINUE = new JilterStatus('c', new byte[0]);
    public static final JilterStatus SMFIS_ACCEPT = new JilterStatus('a', new byte[0]);
    public static final JilterStatus SMFIS_REJECT = new JilterStatus('r', new byte[0]);
    public static final JilterStatus SMFIS_DISCARD = new JilterStatus('d', new byte[0]);
    public static final JilterStatus SMFIS_TEMPFAIL = new JilterStatus('t', new byte[0]);

    final char command;
    final byte[] data;

    private JilterStatus(char command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    /**
     * A reply with its own SMTP code (4xx or 5xx), optional extended code and text lines, e.g.
     * ("550", "5.7.1", {"Blocked"}) gives "550 5.7.1 Blocked".
     */
    public static JilterStatus makeCustomStatus(String rcode, String xcode, String[] messageLines) {
        if (rcode == null || !rcode.matches("[45]\\d\\d"))
            throw new IllegalArgumentException("Reply code must be 4xx or 5xx: " + rcode);
        String[] lines = messageLines == null || messageLines.length == 0 ? new String[] {null} : messageLines;
        StringBuilder reply = new StringBuilder();
        for (int index = 0; index < lines.length; index++) {
            reply.append(rcode).append(index < lines.length - 1 ? '-' : ' ');
            if (xcode != null)
                reply.append(xcode).append(' ');
            // the MTA reads a single '%' in the text as a format character
            reply.append(lines[index] == null ? "" : lines[index].replace("%", "%%")).append(index < lines.length - 1 ? "\r\n" : "");
        }
        return new JilterStatus('y', (reply.toString().trim() + "\0").getBytes(StandardCharsets.UTF_8));
    }
}
