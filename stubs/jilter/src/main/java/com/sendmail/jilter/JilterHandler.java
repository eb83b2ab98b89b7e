// Stands in for the sendmail Jilter library (com.sendmail.jilter), which no registry here serves.
package com.sendmail.jilter;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Milter callbacks of one MTA connection. Properties hold the macros the MTA sent with the command.
 */
public interface JilterHandler {
    /** Callbacks wanted: 1 connect, 2 helo, 4 envfrom, 8 envrcpt, 16 header, 32 body. */
    int getSupportedProcesses();

    /** Modifications asked for: 1 add headers, 2 change body, 4 add rcpt, 8 delete rcpt, 16 change headers. */
    int getRequiredModifications();

    JilterStatus connect(String hostname, InetAddress hostaddr, Properties properties);

    JilterStatus helo(String helohost, Properties properties);

    JilterStatus envfrom(String[] argv, Properties properties);

    JilterStatus envrcpt(String[] argv, Properties properties);

    JilterStatus header(String headerf, String headerv);

    JilterStatus eoh();

    JilterStatus body(ByteBuffer bodyp);

    JilterStatus eom(JilterEOMActions eomActions, Properties properties);

    JilterStatus abort();

    JilterStatus close();
}
