// Stands in for the sendmail Jilter library (com.sendmail.jilter), which no registry here serves.
package com.sendmail.jilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Serves one MTA connection with one handler, speaking the milter protocol (version 6) as Postfix
 * does: packets of a 4-byte big-endian length, a command byte and data.
 */
public class JilterProcessor {
    /** Pairs of handler process bit and the protocol flag that tells the MTA not to send it. */
    private static final int[] NO_STEP = {1, 0x1, 2, 0x2, 4, 0x4, 8, 0x8, 16, 0x20, 32, 0x10};
    private static final int NO_UNKNOWN_NO_DATA = 0x100 | 0x200;

    private final JilterHandler handler;
    /**
     * This end-of-message callback is the stub's own. The Jilter library's processor is built from
     * the handler alone and is fed buffers read from a channel rather than reading a socket
     * itself.
     */
    private final Runnable onMessage;
    private final Map<Character, Properties> macros = new HashMap<>();
    private DataOutputStream out;

    /**
     * @param onMessage run after each end of message
     */
    public JilterProcessor(JilterHandler handler, Runnable onMessage) {
        this.handler = handler;
        this.onMessage = onMessage;
    }

    /**
     * Answers the MTA's commands until it quits or closes the connection, then closes the handler
     * and the socket.
     */
    public void process(Socket socket) throws IOException {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                char command = (char) in.readUnsignedByte();
                byte[] data = new byte[length - 1];
                in.readFully(data);
                if (command == 'Q')
                    break;
                JilterStatus status = command(command, data);
                if (status != null) {
                    send(status.command, status.data);
                    out.flush();
                }
            }
        } finally {
            handler.close();
        }
    }

    private JilterStatus command(char command, byte[] data) throws IOException {
        Properties properties = macros.getOrDefault(command, new Properties());
        List<String> strings = "CHMRL".indexOf(command) >= 0 ? strings(data, 0) : List.of();
        switch (command) {
            case 'O': {
                ByteBuffer offer = ByteBuffer.wrap(data);
                int version = offer.getInt(), actions = offer.getInt(), protocol = offer.getInt();
                int skip = NO_UNKNOWN_NO_DATA;
                for (int index = 0; index < NO_STEP.length; index += 2)
                    if ((handler.getSupportedProcesses() & NO_STEP[index]) == 0)
                        skip |= NO_STEP[index + 1];
                ByteBuffer reply = ByteBuffer.allocate(12).putInt(Math.min(version, 6))
                        .putInt(actions & handler.getRequiredModifications()).putInt(protocol & skip);
                send('O', reply.array());
                out.flush();
                return null;
            }
            case 'D': {
                Properties received = new Properties();
                List<String> pairs = strings(data, 1);
                for (int index = 0; index + 1 < pairs.size(); index += 2)
                    received.setProperty(pairs.get(index), pairs.get(index + 1));
                macros.put((char) data[0], received);
                return null;
            }
            case 'C':
                return handler.connect(strings.get(0), address(data, strings.get(0)), properties);
            case 'H':
                return handler.helo(strings.isEmpty() ? "" : strings.get(0), properties);
            case 'M':
                return handler.envfrom(strings.toArray(new String[0]), properties);
            case 'R':
                return handler.envrcpt(strings.toArray(new String[0]), properties);
            case 'L':
                return handler.header(strings.get(0), strings.size() > 1 ? strings.get(1) : "");
            case 'N':
                return handler.eoh();
            case 'B':
                return handler.body(ByteBuffer.wrap(data));
            case 'E': {
                if (data.length > 0)
                    handler.body(ByteBuffer.wrap(data));
                JilterStatus status = handler.eom(new JilterEOMActions(this), properties);
                onMessage.run();
                return status == null ? JilterStatus.SMFIS_CONTINUE : status;
            }
            case 'A':
                handler.abort();
                return null;
            default:
                return JilterStatus.SMFIS_CONTINUE;
        }
    }

    void send(char command, byte[] data) throws IOException {
        out.writeInt(data.length + 1);
        out.writeByte(command);
        out.write(data);
    }

    /** The client address of a connect command: after the host name, family, port and address. */
    private static InetAddress address(byte[] data, String hostname) throws IOException {
        int family = hostname.getBytes(StandardCharsets.UTF_8).length + 1;
        if (data.length <= family + 3 || (data[family] != '4' && data[family] != '6'))
            return null;
        return InetAddress.getByName(strings(data, family + 3).get(0).replaceFirst("^IPv6:", ""));
    }

    /** The NUL-terminated strings of data from offset on. */
    private static List<String> strings(byte[] data, int offset) {
        List<String> strings = new ArrayList<>();
        for (int start = offset, index = offset; index <= data.length; index++) {
            if (index == data.length || data[index] == 0) {
                if (index > start || index < data.length)
                    strings.add(new String(Arrays.copyOfRange(data, start, index), StandardCharsets.UTF_8));
                start = index + 1;
            }
        }
        return strings;
    }
}
