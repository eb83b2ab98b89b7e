/*
 * Tests that the forward, new-message and autoreply actions deliver mail through the SMTP send
 * service to an in-process GreenMail server. A shared helper fills one context with a stub
 * environment, a one-template collection, a processing trace, the SMTP service and a threshold
 * protector stored in the temp dir. It then runs the action through an ActionExecutor a given
 * number of times and returns what the server received. The server port is handed over as the
 * mail.smtp.port system property, so two tests clear it or point it at a closed port to see how
 * sending behaves with no server to reach.
 */
package msh.app.lib.action;

import static msh.app.lib.StubSupport.stub;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import msh.app.lib.MailAddress;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.StubSupport;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.log.MessageProcessingTrace;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.protector.ThresholdXmlFileStorage;
import msh.app.lib.req.desc.MessageRecipientReqDesc;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.sendmessage.SmtpSendMessageService;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.Template.TemplateBody;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IEnvContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class SendingActionsTest {
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    @TempDir
    Path dir;
    final ContextAdapter ctx = new ContextAdapter();
    final MessageProcessingTrace trace = new MessageProcessingTrace();

    /**
     * Passing times 0 only wires the context and sends nothing, which a test relies on to reuse
     * the context with its own executor call. The trace is checked before returning so that any
     * action error fails the test and its lines show up as the failure message.
     */
    private MimeMessage[] run(IActionDesc desc, int times) throws Exception {
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        var templates = new TemplateCollection();
        templates.add(Template.builder().id("t").html(new TemplateBody("h", "<p>Note {sender}</p>"))
                .text(new TemplateBody("x", "Note {sender}")).build());
        // Any stub method named "get" returns the temp dir path; every other method returns the
        // current time in epoch seconds.
        ctx.put(IEnvContext.class, stub(IEnvContext.class, (m, a) -> m.equals("get") ? dir.toString() : System.currentTimeMillis() / 1000));
        ctx.put(TemplateCollection.class, templates);
        ctx.put(IMessageProcessingTrace.class, trace);
        ctx.put(SendMessageService.class, new SmtpSendMessageService());
        // The autoreply test depends on this protector: both runs share the same threshold file,
        // so the second reply falls inside the interval.
        ctx.put(ThresholdProtector.class, new ThresholdProtector(ctx, new ThresholdXmlFileStorage(dir.resolve("threshold.xml").toFile())));
        for (int i = 0; i < times; i++) {
            var multi = new MultiRecipientsMapDesc();
            multi.put(MessageRecipientReqDesc.class, "b@example.com");
            ctx.put(MultiRecipientsMapDesc.class, multi);
            new ActionExecutor(ctx, StubSupport.message(), null).proceed(List.of(desc));
        }
        assertFalse(trace.hasErrors(), trace.getLines().toString());
        return smtp.getReceivedMessages();
    }

    @Test
    void forwardSendsAStampedCopyWithTheTemplate() throws Exception {
        MimeMessage[] sent = run(new ForwardMessageActionDesc("fwd@example.com", "copy@example.com", "FW: {subject}", "t"), 1);
        assertEquals(1, sent.length);
        assertEquals("copy@example.com", sent[0].getHeader("To", null));
        assertEquals("FW: Hello <you>", sent[0].getSubject());
        assertEquals("forward-message", sent[0].getHeader("X-MSH-Type", null));
        assertTrue(sent[0].isMimeType("multipart/mixed"));
        assertTrue(GreenMailUtil.getBody(sent[0]).contains("Note a@example.com"), GreenMailUtil.getBody(sent[0]));
    }

    @Test
    void newMessageIsBuiltFromTheTemplate() throws Exception {
        var desc = new NewMessageActionDesc();
        // Before To is set, the display value is just the "TO: " prefix with nothing after it.
        assertEquals("TO: ", desc.getDisplayValue(ctx));
        desc.setTo(MailAddress.from("new@example.com"));
        desc.setSubject("About {subject}");
        desc.setTemplateId("t");
        desc.setBodyFormat(ContentFormatType.TEXT);
        MimeMessage[] sent = run(desc, 1);
        assertEquals("About Hello <you>", sent[0].getSubject());
        assertEquals("new-message", sent[0].getHeader("X-MSH-Type", null));
        assertTrue(GreenMailUtil.getBody(sent[0]).contains("Note a@example.com"));
    }

    @Test
    void withoutThePortPropertyTheSendsGoToPort25() throws Exception {
        var desc = new NewMessageActionDesc();
        desc.setTo(MailAddress.from("new@example.com"));
        desc.setSubject("New");
        desc.setTemplateId("t");
        // Runs zero times only to fill the context and point the port at GreenMail; the property
        // is cleared right after.
        run(desc, 0);
        System.clearProperty("mail.smtp.port");
        new ActionExecutor(ctx, StubSupport.message(), null).proceed(List.of(desc,
                new ForwardMessageActionDesc("fwd@example.com", "copy@example.com", "FW", "t")));
        String lines = trace.getLines().toString();
        assertFalse(lines.contains("NullPointerException"), lines);
        // The test passes either when sending succeeds or when the error trace names localhost
        // port 25.
        assertTrue(!trace.hasErrors() || lines.contains("localhost, 25"), lines);
    }

    @Test
    void aFailedSendWithoutTraceReachesTheCaller() throws Exception {
        // A socket opened on port 0 and closed at once leaves a port number with nothing listening
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("mail.smtp.port", String.valueOf(socket.getLocalPort()));
        }
        // This call goes straight to the service with no executor or trace, so the failure must
        // come out as an exception.
        assertThrows(IllegalStateException.class, () -> new SmtpSendMessageService().send(StubSupport.message().getMimeMessage()));
    }

    @Test
    void autoreplyGoesToTheSenderOncePerInterval() throws Exception {
        var desc = new AutoreplyMessageActionDesc();
        desc.setTemplateId("t");
        desc.setFormat(ContentFormatType.TEXT);
        MimeMessage[] sent = run(desc, 2);
        assertEquals(1, sent.length);
        assertArrayEquals(new String[] {"b@example.com", "a@example.com", "auto-reply-message", "<1@example.com>"},
                new String[] {sent[0].getHeader("From", null), sent[0].getHeader("To", null),
                        sent[0].getHeader("X-MSH-Type", null), sent[0].getHeader("In-Reply-To", null)});
        assertTrue(GreenMailUtil.getBody(sent[0]).contains("Note a@example.com"));
    }
}
