// Stands in for the sendmail Jilter library (com.sendmail.jilter), which no registry here serves.
package com.sendmail.jilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The message modifications a handler sends at end of message, before its reply.
 */
public class JilterEOMActions {
    private static final int MAX_CHUNK = 65535;

    private final JilterProcessor processor;

    JilterEOMActions(JilterProcessor processor) {
        this.processor = processor;
    }

    public void addheader(String headerf, String headerv) throws IOException {
        processor.send('h', strings(null, headerf, headerv));
    }

    /** Changes the hdridx-th header of that name (from 1); an empty value deletes it. */
    public void chgheader(String headerf, int hdridx, String headerv) throws IOException {
        processor.send('m', strings(hdridx, headerf, headerv == null ? "" : headerv));
    }

    public void addrcpt(String rcpt) throws IOException {
        processor.send('+', strings(null, rcpt));
    }

    public void delrcpt(String rcpt) throws IOException {
        processor.send('-', strings(null, rcpt));
    }

    /** Replaces the body; may be called several times, the chunks are joined. */
    public void replacebody(ByteBuffer bodyp) throws IOException {
        while (bodyp.hasRemaining()) {
            byte[] chunk = new byte[Math.min(MAX_CHUNK, bodyp.remaining())];
            bodyp.get(chunk);
            processor.send('b', chunk);
        }
    }

    private static byte[] strings(Integer index, String... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (index != null)
            out.writeBytes(ByteBuffer.allocate(4).putInt(index).array());
        for (String value : values) {
            out.writeBytes(value.getBytes(StandardCharsets.UTF_8));
            out.write(0);
        }
        return out.toByteArray();
    }
}
