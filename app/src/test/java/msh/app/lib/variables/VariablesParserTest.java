/*
 * Runs VariablesParser with message, subject and miscellaneous variables over a stub message and
 * one directory user. It checks substitution, arguments after a colon and HTML escaping, and that
 * text not forming a known variable is left as is.
 */
package msh.app.lib.variables;

import static msh.app.lib.StubSupport.stub;
import static msh.app.lib.templates.ContentFormatType.HTML;
import static msh.app.lib.templates.ContentFormatType.TEXT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Year;

import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.StubSupport;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.ContextAdapter;

import org.junit.jupiter.api.Test;

class VariablesParserTest {

    @Test
    void replacesKnownNamesWithArgumentsAndKeepsTheRest() throws Exception {
        var users = new UsersAttributesList();
        users.add(UserAttributes.builder().id("1").email("A@example.com").firstName("Ann").photo("QUJD").build());
        var ctx = new ContextAdapter();
        // Every stub method returns the one user, whose e-mail differs in case from the sender in
        // the expected output, yet first_name still resolves.
        ctx.put(DirectoryServiceCacheQueryService.class, stub(DirectoryServiceCacheQueryService.class, (m, a) -> users));
        var parser = new VariablesParser(ctx, StubSupport.message());
        parser.add(new MessageVar(ctx));
        parser.add(new MessageSubjectVar());
        parser.add(new MiscVar());

        assertEquals("a@example.com to b@example.com: Hello <you> r.pdf",
                parser.proceed("{sender} to {Recipients}: {subject} {filenames}", TEXT));
        assertEquals("https://f/r.pdf " + Year.now(), parser.proceed("{filenames_perline:https://f/} {date:yyyy}", TEXT));
        // In HTML the subject is escaped and the photo becomes an inline base64 image tag.
        assertEquals("Hello &lt;you&gt; Ann <img src=\"data:image/jpeg;base64,QUJD\" />",
                parser.proceed("{subject} {first_name} {photo}", HTML));
        // CSS braces, unknown names and an unclosed brace stay as they are; last_name resolves to
        // empty since the user has none.
        assertEquals("p { color: red } [] {nothing} a{b", parser.proceed("p { color: red } [{last_name}] {nothing} a{b", HTML));
        var attachments = new AttachmentCollection();
        attachments.add(new Attachment("base64", 1, "text/plain", "a&b.txt", "attachment"));
        attachments.add(new Attachment("base64", 1, "text/plain", "c.txt", "attachment"));
        // The attachments in the context are expected to replace r.pdf; names are HTML-escaped and
        // joined with br.
        ctx.put(AttachmentCollection.class, attachments);
        assertEquals("<p>https://f/a&amp;b.txt<br>https://f/c.txt</p>", parser.proceed("<p>{filenames_perline:https://f/}</p>", HTML));
    }
}
