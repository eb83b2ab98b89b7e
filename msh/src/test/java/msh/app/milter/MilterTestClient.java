/*
 * Test double for an MTA. It opens one socket to the milter and performs option negotiation,
 * connect and HELO on construction. It then drives whole or aborted messages through milter
 * packets: a 4-byte big-endian length that counts the command byte, one command byte, then data.
 * send reads one reply per command except macro packets, while message collects end-of-message
 * replies up to a final one.
 */
package msh.app.milter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the MTA on one milter connection, as Postfix does, and collects the replies.
 */
class MilterTestClient implements AutoCloseable {
    /**
     * command is the reply's command byte and text its data decoded as UTF-8, binary parts such as
     * a header index included.
     */
    record Reply(char command, String text) {
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    MilterTestClient(int port) throws IOException {
        socket = new Socket("localhost", port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        // Option negotiation: version 6, action flags and protocol flags as three big-endian ints;
        // the milter answers with the subset it accepts.
        send('O', ByteBuffer.allocate(12).putInt(6).putInt(0x1ff).putInt(0x1fffff).array());
        // Connect: host name, family '4', port 25 as two big-endian bytes (0, 25), then the
        // address, with the strings NUL-terminated.
        send('C', concat(nulTerminated("client.example"), new byte[] {'4', 0, 25}, nulTerminated("127.0.0.1")));
        send('H', nulTerminated("client.example"));
    }

    /**
     * One message: envelope, headers ("Name: value"), body; the end-of-message replies, the
     * modifications first and the final reply last.
     */
    List<Reply> message(String from, String rcpt, String body, String... headers) throws IOException {
        envelopeAndHeaders(from, rcpt, headers);
        // 'N' ends the headers; 'B' sends the whole body as one chunk.
        send('N', new byte[0]);
        send('B', body.getBytes(StandardCharsets.UTF_8));
        // 'E' is written rather than sent because the milter may answer it with several
        // modification packets before the final reply.
        write('E', new byte[0]);
        List<Reply> replies = new ArrayList<>();
        do {
            replies.add(read());
        } while ("hmi+-bp".indexOf(replies.get(replies.size() - 1).command()) >= 0);
        return replies;
    }

    /** A message the MTA aborts after its headers, as at RSET. */
    void abort(String from, String rcpt, String... headers) throws IOException {
        envelopeAndHeaders(from, rcpt, headers);
        // Abort gets no reply, so it is only written; reading here would block.
        write('A', new byte[0]);
    }

    private void envelopeAndHeaders(String from, String rcpt, String... headers) throws IOException {
        // Macros for the MAIL command, here i=QID1; macro packets get no reply, see send.
        send('D', concat(new byte[] {'M'}, nulTerminated("i", "QID1")));
        send('M', nulTerminated(from, "SIZE=100"));
        send('R', nulTerminated(rcpt));
        for (String header : headers)
            send('L', nulTerminated(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 2)));
    }

    private void send(char command, byte[] data) throws IOException {
        write(command, data);
        // Every command but 'D' is answered with one packet, read and dropped here so replies stay
        // in step with commands.
        if (command != 'D')
            read();
    }

    private void write(char command, byte[] data) throws IOException {
        out.writeInt(data.length + 1);
        out.writeByte(command);
        out.write(data);
        out.flush();
    }

    private Reply read() throws IOException {
        // The length counts the command byte, hence the minus 1.
        byte[] data = new byte[in.readInt() - 1];
        char command = (char) in.readUnsignedByte();
        in.readFully(data);
        return new Reply(command, new String(data, StandardCharsets.UTF_8));
    }

    private static byte[] nulTerminated(String... strings) {
        return (String.join("\0", strings) + "\0").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[]... parts) {
        // Sizes the buffer from the first two or three parts, which is as many as the callers here
        // pass.
        ByteBuffer buffer = ByteBuffer.allocate(parts[0].length + parts[1].length + (parts.length > 2 ? parts[2].length : 0));
        for (byte[] part : parts)
            buffer.put(part);
        return buffer.array();
    }

    @Override
    public void close() throws IOException {
        // 'Q' ends the session and gets no reply, so nothing is read before the socket closes.
        write('Q', new byte[0]);
        socket.close();
    }
}
