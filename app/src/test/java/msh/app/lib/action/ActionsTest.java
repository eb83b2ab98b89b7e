/*
 * Runs one action description at a time through ActionExecutor on a freshly parsed mail. The
 * changed message is then written out and parsed again, so each check sees what would leave the
 * program rather than objects in memory. All cases share one temporary directory holding f.txt, a
 * template d whose text and HTML bodies end with the subject, and a template s that lists removed
 * file names. A case fails first if the trace recorded an error; otherwise its Check receives the
 * Message, the reparsed copy and the raw text.
 */
package msh.app.lib.action;

import static java.nio.charset.StandardCharsets.UTF_8;
import static msh.app.lib.StubSupport.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantCollection;
import msh.app.lib.ParticipantType;
import msh.app.lib.action.desc.*;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.log.MessageProcessingTrace;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.Template.TemplateBody;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IEnvContext;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Each action through ActionExecutor on a real mail: HTML with two attachments (H) or plain text (T). */
class ActionsTest {
    /**
     * Headers shared by every mail. To and Cc each hold one recipient, and X-Old exists so that
     * the replace and remove cases have something to act on.
     */
    static final String HEAD = "From: a@example.com\r\nTo: b@example.com\r\nCc: c@example.com\r\nSubject: Hello\r\nX-Old: 1\r\n";
    /**
     * A mixed mail whose first part is a text/HTML alternative, followed by a 12-byte PDF and a
     * 2-byte text attachment. With a limit of 5 bytes, only the PDF is over the size.
     */
    static final String H = HEAD + "Content-Type: multipart/mixed; boundary=m\r\n\r\n--m\r\n"
            + "Content-Type: multipart/alternative; boundary=a\r\n\r\n--a\r\nContent-Type: text/plain\r\n\r\nBody text\r\n"
            + "--a\r\nContent-Type: text/html\r\n\r\n<html><body><p>Body</p></body></html>\r\n--a--\r\n"
            + "--m\r\nContent-Type: application/pdf\r\nContent-Disposition: attachment; filename=a.pdf\r\n\r\npdfpdfpdfpdf\r\n"
            + "--m\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=b.txt\r\n\r\nbb\r\n--m--\r\n";
    static final String T = HEAD + "\r\nBody text\r\n";
    /**
     * The same mail with b.txt marked inline instead of as an attachment. Removal by name must
     * still catch it, and the disclaimer must leave its content alone.
     */
    static final String INLINE_FILE = H.replace("attachment; filename=b.txt", "inline; filename=b.txt");
    /**
     * A mixed mail with no body text, holding a single attachment.
     */
    static final String ONLY_ATTACHMENTS = HEAD + "Content-Type: multipart/mixed; boundary=m\r\n\r\n--m\r\n"
            + "Content-Type: application/pdf\r\nContent-Disposition: attachment; filename=a.pdf\r\n\r\npdf\r\n--m--\r\n";
    /**
     * Static so that the method-source factory can build paths inside it, and so that every case
     * shares the one directory.
     */
    @TempDir
    static Path dir;

    /**
     * Per-case assertion that receives the processed Message, the reparsed output and its raw
     * text.
     */
    interface Check {
        void check(Message m, MimeMessage out, String raw) throws Exception;
    }

    static Stream<Arguments> actions() {
        Check onlyB = (m, out, raw) -> assertEquals(List.of("b.txt"), names(out));
        // Name patterns such as "x; *.PDF" hold several names separated by semicolons and match
        // regardless of case. Recipient removal also ignores case, and replacing a header that is
        // absent adds nothing.
        return Stream.of(
                Arguments.of(H, new AttachCompressActionDesc(""), (Check) (m, out, raw) -> {
                    // With an empty name, the archive is called attachments.zip and replaces both
                    // attachments.
                    assertEquals(List.of("attachments.zip"), names(out));
                    assertEquals(List.of("a.pdf", "b.txt"), zipEntries(out));
                }),
                Arguments.of(H.replace("b.txt", "a.pdf"), new AttachCompressActionDesc("{subject}.zip"), (Check) (m, out, raw) -> {
                    // The name template is filled with the subject. A second file with the same
                    // name gets a 1_ prefix inside the archive.
                    assertEquals(List.of("Hello.zip"), names(out));
                    assertEquals(List.of("a.pdf", "1_a.pdf"), zipEntries(out));
                }),
                Arguments.of(H, new AttachRemoveNameActionDesc("x; *.PDF"), onlyB),
                Arguments.of(H, new AttachRemoveSizeActionDesc(5), onlyB),
                Arguments.of(H, new AttachRemoveTypeActionDesc("text/*"), (Check) (m, out, raw) -> {
                    assertEquals(List.of("a.pdf"), names(out));
                    assertTrue(raw.contains("Body text"), raw);
                }),
                Arguments.of(INLINE_FILE, new AttachRemoveNameActionDesc("b.txt"), (Check) (m, out, raw) -> assertEquals(List.of("a.pdf"), names(out))),
                Arguments.of(INLINE_FILE, new AddDisclaimerActionDesc("d"), (Check) (m, out, raw) -> assertTrue(raw.contains("\r\n\r\nbb\r\n--m--"), raw)),
                Arguments.of(ONLY_ATTACHMENTS, new AttachRemoveNameActionDesc("a.pdf"), (Check) (m, out, raw) -> assertEquals(List.of(), names(out))),
                Arguments.of(T, new BlockMessageActionDesc("No {subject}"), (Check) (m, out, raw) -> {
                    MilterHandlerStatus s = m.getMilterHandlerStatus();
                    // Blocking sets a custom milter reply with SMTP code 550 and enhanced code
                    // 5.7.1, and the {subject} placeholder in the text is filled.
                    assertEquals(List.of(MilterHandlerStatus.Type.CUSTOM, "550", "5.7.1", "No Hello"), List.of(s.getType(), s.getRCode(), s.getXCode(), s.getMessage()));
                }),
                Arguments.of(T, new RecipientAddActionDesc("x@example.com"), (Check) (m, out, raw) -> assertEquals(List.of("b@example.com", "x@example.com"), to(m))),
                Arguments.of(T, new RecipientRemoveActionDesc("B@example.com"), (Check) (m, out, raw) -> assertEquals(List.of(), to(m))),
                Arguments.of(T, new HeaderAddActionDesc("X-Tag", "{subject} ä"), (Check) (m, out, raw) -> assertEquals("Hello ä", out.getHeader("X-Tag", null).transform(ActionsTest::decode))),
                Arguments.of(T, new HeaderReplaceActionDesc("X-Old", "2"), (Check) (m, out, raw) -> assertEquals("2", out.getHeader("X-Old", null))),
                Arguments.of(T, new HeaderReplaceActionDesc("X-None", "2"), (Check) (m, out, raw) -> assertNull(out.getHeader("X-None"))),
                Arguments.of(T, new HeaderRemoveActionDesc("x-old"), (Check) (m, out, raw) -> assertNull(out.getHeader("X-Old"))),
                Arguments.of(T, new SubjectModifyActionDesc("[EXT]"), (Check) (m, out, raw) -> assertEquals("[EXT] Hello", out.getSubject())),
                Arguments.of(T, new SubjectRewriteActionDesc("{subject} (ü)"), (Check) (m, out, raw) -> assertEquals("Hello (ü)", out.getSubject())),
                Arguments.of(H, new MoveAllRecipientsToBccActionDesc(), (Check) (m, out, raw) -> {
                    // Moving recipients to Bcc deletes the To and Cc headers, but the Message's To
                    // participant list is unchanged.
                    assertNull(out.getHeader("To"));
                    assertNull(out.getHeader("Cc"));
                    assertEquals(List.of("b@example.com"), to(m));
                }),
                Arguments.of(H, new AddDisclaimerActionDesc("d"), (Check) (m, out, raw) -> {
                    // The disclaimer is appended after the plain body and inside the HTML before
                    // </body>, while the b.txt attachment stays byte for byte.
                    assertTrue(raw.contains("Body text\r\nEnd Hello\r\n--"), raw);
                    assertTrue(raw.contains("<p>Body</p>\r\n<p>End Hello</p>\r\n</body>"), raw);
                    assertTrue(raw.contains("\r\n\r\nbb\r\n--m--"), raw);
                }),
                Arguments.of(HEAD + "Content-Type: text/plain; charset=iso-8859-1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\nGr=FC=DFe\r\n",
                        new AddDisclaimerActionDesc("d"), (Check) (m, out, raw) -> assertEquals("Gr\u00fc\u00dfe\r\n\r\nEnd Hello", out.getContent())),
                Arguments.of(T, new AddSignatureActionDesc("d"), (Check) (m, out, raw) -> assertTrue(raw.endsWith("Body text\r\n\r\nEnd Hello"), raw)),
                Arguments.of(T, new AttachAddActionDesc(dir.resolve("f.txt").toString()), (Check) (m, out, raw) -> {
                    // Adding a file to a plain mail turns it into a multipart that holds both the
                    // original text and the file.
                    assertEquals(List.of("f.txt"), names(out));
                    assertTrue(raw.contains("Body text") && raw.contains("file"), raw);
                }),
                Arguments.of(H, new AttachAddActionDesc(dir.resolve("f.txt").toString()), (Check) (m, out, raw) -> assertEquals(List.of("a.pdf", "b.txt", "f.txt"), names(out))),
                Arguments.of(H, new AttachSaveActionDesc(dir.resolve("save").toString()), (Check) (m, out, raw) -> {
                    // Saving writes each attachment's decoded content under its own file name in
                    // the target directory.
                    assertEquals("pdfpdfpdfpdf", Files.readString(dir.resolve("save/a.pdf")));
                    assertEquals("bb", Files.readString(dir.resolve("save/b.txt")));
                }),
                Arguments.of(H, new AttachStripActionDesc(dir.resolve("strip").toString(), "s", ""), (Check) (m, out, raw) -> {
                    // Stripping removes every attachment from the mail and saves each one to the
                    // directory. It then adds template s with the removed file names filled in.
                    assertEquals(List.of(), names(out));
                    assertTrue(Files.exists(dir.resolve("strip/a.pdf")) && Files.exists(dir.resolve("strip/b.txt")));
                    assertTrue(raw.contains("Removed: a.pdf") && raw.contains("b.txt"), raw);
                }),
                Arguments.of(HEAD + "Content-Type: multipart/mixed; boundary=m\r\n\r\n--m\r\nContent-Type: text/plain\r\n\r\nBody text\r\n"
                        + "--m\r\nContent-Disposition: attachment\r\n\r\nouter\r\n--m\r\nContent-Type: multipart/mixed; boundary=n\r\n\r\n"
                        + "--n\r\n\r\nNested text\r\n--n\r\nContent-Disposition: attachment\r\n\r\nnested\r\n--n--\r\n--m--\r\n",
                        new AttachStripActionDesc(dir.resolve("unnamed").toString(), "s", ""), (Check) (m, out, raw) -> {
                    // Parts without a file name, including one nested in an inner multipart, are
                    // saved as the MSH id plus a counter. The counter follows document order and
                    // starts at 0.
                    assertEquals("outer", Files.readString(dir.resolve("unnamed/" + m.getMshId() + ".0")));
                    assertEquals("nested", Files.readString(dir.resolve("unnamed/" + m.getMshId() + ".1")));
                }));
    }

    @ParameterizedTest
    @MethodSource("actions")
    void actionGivesItsResult(String mail, IActionDesc desc, Check check) throws Exception {
        // Rewritten for every case, since the factory only builds paths; the attach-add cases read
        // this file.
        Files.writeString(dir.resolve("f.txt"), "file");
        var templates = new TemplateCollection();
        // Template d renders as "End Hello" for the subject Hello, which is the text the
        // disclaimer and signature checks look for.
        templates.add(Template.builder().id("d").text(new TemplateBody("t", "End {subject}")).html(new TemplateBody("h", "<p>End {subject}</p>")).build());
        templates.add(Template.builder().id("s").text(new TemplateBody("t2", "Removed: {filenames}")).html(new TemplateBody("h2", "")).build());
        var trace = new MessageProcessingTrace();
        var ctx = new ContextAdapter();
        ctx.put(IMessageProcessingTrace.class, trace);
        ctx.put(TemplateCollection.class, templates);
        ctx.put(IEnvContext.class, stub(IEnvContext.class, (n, a) -> dir.toString()));
        var message = new Message("q", new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mail.getBytes(UTF_8))),
                new ParticipantCollection(List.of(new Participant(ParticipantType.FROM, MailAddress.from("a@example.com")),
                        new Participant(ParticipantType.TO, MailAddress.from("b@example.com")))));

        new ActionExecutor(ctx, message, null).proceed(List.of(desc));

        // The trace lines serve as the failure message, so a failing case shows what the executor
        // logged.
        assertFalse(trace.hasErrors(), trace.getLines().toString());
        // Serializing and reparsing makes the checks see encoded headers and the final multipart
        // layout.
        var bytes = new ByteArrayOutputStream();
        message.getMimeMessage().writeTo(bytes);
        var out = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes.toByteArray()));
        check.check(message, out, bytes.toString(UTF_8));
    }

    /**
     * Decodes RFC 2047 encoded words, such as the non-ASCII header value. The checked exception is
     * wrapped so that the method can be used inside String.transform.
     */
    static String decode(String s) {
        try {
            return jakarta.mail.internet.MimeUtility.decodeText(s);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> to(Message m) {
        return m.getRecipients(List.of(ParticipantType.TO)).stream().map(p -> p.mailAddress().getAddress()).toList();
    }

    /**
     * Collects file names depth-first in part order, descending into nested multiparts. Parts
     * without a file name, such as body text, are left out.
     */
    static List<String> names(Part part) throws Exception {
        List<String> names = new ArrayList<>();
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++)
                names.addAll(names(mp.getBodyPart(i)));
        } else if (part.getFileName() != null) {
            names.add(part.getFileName());
        }
        return names;
    }

    /**
     * Lists the entries of the zip in the last body part, where the compress cases expect the
     * archive to be.
     */
    static List<String> zipEntries(MimeMessage out) throws Exception {
        Multipart mp = (Multipart) out.getContent();
        List<String> entries = new ArrayList<>();
        try (var zip = new ZipInputStream(mp.getBodyPart(mp.getCount() - 1).getInputStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                entries.add(e.getName());
        }
        return entries;
    }
}
