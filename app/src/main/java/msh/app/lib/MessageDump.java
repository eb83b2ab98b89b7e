package msh.app.lib;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * Writes the message's content at one stage of processing to {@code msg-<mshId>-<type>.eml} in
 * the diagnostic logs directory.
 */
@RequiredArgsConstructor
public class MessageDump {

    public enum Type { BEFORE_UPDATE, AFTER_UPDATE }

    private final IContext context;

    /** Returns the path of the written file. */
    public String proceed(Type type, Message message) throws Exception {
        Path path = Path.of(context.getAs(IEnvContext.class).getAppDiagnosticLogsDirPath(),
                String.format("msg-%s-%s.eml", message.getMshId(), type.name().toLowerCase()));
        try (OutputStream out = Files.newOutputStream(path)) {
            message.getMimeMessage().writeTo(out);
        }
        return path.toString();
    }
}
