/*
 * Adapts the application's IMilterMessageActions to the Jilter end-of-message actions, forwarding
 * each call one to one. @SneakyThrows lets the IOException that the Jilter calls declare escape
 * without a throws clause, so a failed write to the MTA reaches the caller unchecked.
 */
package msh.app.milter.actions;

import com.sendmail.jilter.JilterEOMActions;

import java.nio.ByteBuffer;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import msh.app.lib.iface.IMilterMessageActions;

/**
 * Hands a message's changes to the MTA through the end-of-message actions.
 */
@RequiredArgsConstructor
public class MilterMessageActionsImpl implements IMilterMessageActions {
    private final JilterEOMActions eomActions;

    @Override
    @SneakyThrows
    public void addHeader(String name, String value) {
        eomActions.addheader(name, value);
    }

    @Override
    @SneakyThrows
    public void changeHeader(String name, int index, String value) {
        // index counts headers of that name from 1, as the milter change-header command expects.
        eomActions.chgheader(name, index, value);
    }

    @Override
    @SneakyThrows
    public void addRecipient(String recipient) {
        eomActions.addrcpt(recipient);
    }

    @Override
    @SneakyThrows
    public void deleteRecipient(String recipient) {
        eomActions.delrcpt(recipient);
    }

    @Override
    @SneakyThrows
    public void replaceBody(byte[] body) {
        // The array is wrapped, not copied, so it must not change until the call returns.
        eomActions.replacebody(ByteBuffer.wrap(body));
    }
}
