/*
 * Test helpers: a reflective stub for any interface, and a fixed two-part mail wrapped in Message
 * with an envelope sender and one recipient.
 */
package msh.app.lib;

import static java.nio.charset.StandardCharsets.UTF_8;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;

public final class StubSupport {

    /** An implementation of type whose methods answer answer(method name, arguments). */
    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // Every call, including the proxy's toString, equals and hashCode, hands the method name
        // and arguments to answer and returns its value. An answer of the wrong type for the
        // method's return type throws at that call.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> answer.apply(m.getName(), a));
    }

    /** A mail from a@example.com to b@example.com, subject "Hello <you>", with a text body and r.pdf. */
    public static Message message() throws Exception {
        String raw = "From: a@example.com\r\nTo: b@example.com\r\nSubject: Hello <you>\r\nMessage-ID: <1@example.com>\r\n"
                + "Date: Thu, 17 Dec 2026 09:00:00 +0000\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n"
                + "--b\r\nContent-Type: text/plain\r\n\r\nhi\r\n--b\r\nContent-Type: application/pdf\r\n"
                + "Content-Disposition: attachment; filename=r.pdf\r\n\r\nx\r\n--b--\r\n";
        // The participants are given separately from the From and To headers and carry the same
        // addresses; the queue id is q.
        return new Message("q", new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes(UTF_8))),
                new ParticipantCollection(List.of(new Participant(ParticipantType.FROM, MailAddress.from("a@example.com")),
                        new Participant(ParticipantType.TO, MailAddress.from("b@example.com")))));
    }
}
