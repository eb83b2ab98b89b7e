/*
 * Checks that a message dump writes the whole mail to a file in the environment's directory, once
 * before and once after a header change, and returns that file's path.
 */
package msh.app.lib;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IEnvContext;

class MessageDumpTest {

    @TempDir
    Path dir;

    @Test
    void dumpsBeforeAndAfterUpdate() throws Exception {
        String raw = "From: a@example.com\r\nTo: b@example.com\r\nSubject: MSH\r\nMessage-ID: <1@example.com>\r\n\r\nHello\r\n";
        Message message = new Message("Q1", new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(raw.getBytes())), new ParticipantCollection());
        ContextAdapter context = new ContextAdapter();
        // The proxy answers every IEnvContext call with the temporary directory path, so any
        // directory getter the dump uses resolves there.
        context.put(IEnvContext.class, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IEnvContext.class}, (proxy, method, args) -> dir.toString()));
        MessageDump dump = new MessageDump(context);

        String before = dump.proceed(MessageDump.Type.BEFORE_UPDATE, message);
        message.setHeader("X-Rule", "applied");
        String after = dump.proceed(MessageDump.Type.AFTER_UPDATE, message);

        // The file name is built from the message's MSH id and the lowercased type name. The
        // before-update file must hold the raw input unchanged, while the after-update file must
        // show the header that was set between the two dumps.
        assertEquals(dir.resolve("msg-" + message.getMshId() + "-before_update.eml").toString(), before);
        assertEquals(raw, Files.readString(Path.of(before)));
        String changed = Files.readString(Path.of(after));
        assertTrue(changed.contains("X-Rule: applied") && changed.contains("Hello"));
    }
}
