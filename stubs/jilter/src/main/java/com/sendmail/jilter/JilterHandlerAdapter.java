// Stands in for the sendmail Jilter library (com.sendmail.jilter), which no registry here serves.
package com.sendmail.jilter;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * A handler that wants every callback, asks for no modification and lets everything continue.
 */
public class JilterHandlerAdapter implements JilterHandler {
    @Override
    public int getSupportedProcesses() {
        return 63;
    }

    @Override
    public int getRequiredModifications() {
        return 0;
    }

    @Override
    public JilterStatus connect(String hostname, InetAddress hostaddr, Properties properties) {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus helo(String helohost, Properties properties) {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus envfrom(String[] argv, Properties properties) {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus envrcpt(String[] argv, Properties properties) {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus header(String headerf, String headerv) {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus eoh() {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus body(ByteBuffer bodyp) {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus eom(JilterEOMActions eomActions, Properties properties) {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus abort() {
        return JilterStatus.SMFIS_CONTINUE;
    }

    @Override
    public JilterStatus close() {
        return JilterStatus.SMFIS_CONTINUE;
    }
}
