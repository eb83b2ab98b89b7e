/*
 * Round-trips a full settings document through ServerSettingsReader and ServerSettingsWriter. The
 * XML is assembled from placeholder-filled fragments, read from one temp directory and written to
 * another. The written file must be the same DOM once whitespace between tags is dropped. Template
 * files and the users CSV must travel with the settings, and an unknown action element makes
 * reading fail.
 */
package msh.app.lib.settings;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import msh.app.lib.helpers.BufferedReadFileToString;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class SettingsFileTest {
    /**
     * One recipient element per match kind; the same block fills both conditions and exceptions.
     */
    private static final String RECIPIENTS = """
            <recipient match="email" fields="to,cc" type="all" pattern="exact" address="a@x.org;b@x.org"/>
            <recipient match="user" fields="bcc" type="any" pattern="wildcard" user="u1"/>
            <recipient match="group" fields="to" type="any" pattern="wildcard" group="g1" group-name="Sales"/>
            <recipient match="domain" fields="to" type="any" pattern="wildcard" domain="x.org"/>""";
    /**
     * A broad set of action elements with attributes and nested children filled in, so the round
     * trip covers many element readers and writers.
     */
    private static final String ACTIONS = """
            <attach-add file="/tmp/a.pdf"/><attach-compress file-name="all.zip"/><attach-remove-name names="*.exe;*.bat"/>
            <attach-remove-size max-size="1000"/><attach-remove-type types="image/*"/><attach-save dir="/tmp/{sender}"/>
            <attach-strip dir="/tmp/s" skip-inline="image/*" template="t1"/><block-message active="false" text="No"/>
            <recipient-add address="c@x.org"/><recipient-remove address="d@x.org"/><header-add name="X-A" value="1"/>
            <header-replace name="X-B" value="2"/><header-remove name="X-C"/><subject-modify text="[EXT]"/>
            <subject-rewrite pattern="[EXT] {subject}"/><send-copy from="a@x.org" subject="Copy" template="t1" to="e@x.org"/>
            <new-message format="text" subject="New" template="t1" to="f@x.org"><attachments><file path="/tmp/b.pdf"/></attachments>
            <headers><header name="X-N" value="3"/></headers></new-message><move-all-recipients-to-bcc/>
            <add-disclaimer template="t1"/><add-signature template="t1"/>
            <autoreply format="html" original-attach="ATTACH_ORIGINAL_UNDER_REPLY" send-one-address="g@x.org" send-several="SEND_ONE"
              sender-address="h@x.org" sender-is-from="SENDER_IS_FIXED" subject-prepend="Re:" subject-this="Away" subject-use="USE_THIS_SUBJECT"
              template="t1"><headers><header name="X-R" value="4"/></headers><protection active="true" interval="2" max="3" per="HOUR"/></autoreply>""";
    /**
     * Two rules. The first has conditions, exceptions, a scheduler holding two time ranges and all
     * the actions; the second is minimal, with an always-on scheduler and no actions.
     */
    private static final String RULES = """
            <rule active="false" continue-if-applied="false" continue-if-not-applied="true" id="r1" name="All">
              <conditions type="any">RECIPIENTS</conditions>
              <exceptions type="all">RECIPIENTS</exceptions>
              <scheduler always-on="false" timezone="Europe/Berlin">
                <time-range all-day="false" date-from="2026-01-01" date-range="true" date-to="2026-12-31" pattern="weekly"
                  time-from="08:00" time-to="17:30" week-days="monday,friday"/>
                <time-range all-day="true" date-range="false" pattern="no" week-days=""/>
              </scheduler>
              <actions>ACTIONS</actions>
            </rule>
            <rule active="true" continue-if-applied="true" continue-if-not-applied="false" id="r2" name="Plain">
              <scheduler always-on="true" timezone="UTC"/><actions/>
            </rule>""".replace("RECIPIENTS", RECIPIENTS).replace("ACTIONS", ACTIONS);
    /**
     * RULES is inserted into all four rule sections. DIRECTORY is left for each test to fill, and
     * the version must equal the one passed to the writer.
     */
    private static final String XML = """
            <settings version="1.2.3">
              <server-config><diagnostic-logs dump-messages="true" enabled="true" filter-by-sender="true" filter-by-subject="true"
                logs-old="7" only-errors="true" sender="a@x.org" subject-word="x"/></server-config>
              <templates><template embed-images="dont_embed" html="t1.html" id="t1" name="T" text="t1.txt" type="imported"/>
                <template embed-images="attach_images" id="t2" type="designer"/></templates>
              DIRECTORY
              <policy-rules>RULES</policy-rules><autoresponder-rules>RULES</autoresponder-rules>
              <signature-rules>RULES</signature-rules><disclaimer-rules>RULES</disclaimer-rules>
            </settings>""".replace("RULES", RULES);

    @TempDir
    Path dir;

    /**
     * Creates the templates directory and settings.xml under in, then reads them. The third
     * argument also points at in, where users.csv lies.
     */
    private IPostfixMilterSettings read(Path in, String xml) throws Exception {
        Files.createDirectories(in.resolve("templates"));
        Files.writeString(in.resolve("settings.xml"), xml);
        ServerSettingsReader reader = new ServerSettingsReader(in.resolve("settings.xml").toFile());
        reader.proceed(new BufferedReadFileToString(), in.resolve("templates").toString(), in);
        return reader.getResult();
    }

    /**
     * Whitespace between tags is removed so indentation differences do not break isEqualNode;
     * attribute order does not matter to DOM equality.
     */
    private static Element dom(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml.replaceAll(">\\s+<", "><")))).getDocumentElement();
    }

    /**
     * Four directory variants: none, csv, OpenLDAP with a bind account, and Active Directory over
     * SSL.
     */
    @ParameterizedTest
    @ValueSource(strings = { "<directory type=\"none\"/>", "<directory type=\"csv\"/>",
            "<directory base-dn=\"dc=x\" bind-dn=\"cn=a\" group-search-base=\"ou=g\" host=\"localhost\" password=\"p\" port=\"389\" ssl=\"false\" type=\"openldap\" user-search-base=\"ou=u\"/>",
            "<directory base-dn=\"dc=x\" group-search-base=\"\" host=\"localhost\" password=\"p\" port=\"636\" ssl=\"true\" type=\"active-directory\" user-search-base=\"\" username=\"a@x.org\"/>" })
    void writtenSettingsReadBackEqual(String directory) throws Exception {
        Path in = dir.resolve("in"), out = dir.resolve("out");
        Files.createDirectories(in.resolve("templates"));
        // Template t1 names these html and text files, and the reader resolves them against the
        // templates directory.
        Files.writeString(in.resolve("templates/t1.html"), "<p>{subject}</p>");
        Files.writeString(in.resolve("templates/t1.txt"), "{subject}\n");
        Files.writeString(in.resolve("users.csv"), "id,mail\nu1,a@x.org\n");
        String xml = XML.replace("DIRECTORY", directory);

        IPostfixMilterSettings settings = read(in, xml);
        Files.createDirectories(out);
        // The version string equals the one in the XML; otherwise the settings attribute would
        // differ after writing.
        new ServerSettingsWriter(out.resolve("settings.xml").toFile()).proceed(settings, "1.2.3",
                out.resolve("templates").toString(), out);

        String written = Files.readString(out.resolve("settings.xml"));
        // The written XML is the failure message, which shows what differed.
        assertTrue(dom(xml).isEqualNode(dom(written)), written);
        assertEquals("<p>{subject}</p>", Files.readString(out.resolve("templates/t1.html")));
        // Reading the written output back gives the same text template content, so the text file
        // was written too.
        assertEquals("{subject}\n", read(out, written).getTemplateDescCollection().findById("t1").orElseThrow().text().content());
        // users.csv is expected in out only when the directory type is csv.
        assertEquals(directory.contains("csv"), Files.exists(out.resolve("users.csv")));
    }

    @Test
    void unknownActionElementRejectsTheFile() {
        // DIRECTORY is emptied, and add-signature is swapped for an element the reader is expected
        // to refuse.
        String xml = XML.replace("DIRECTORY", "").replace("<add-signature template=\"t1\"/>", "<add-stamp/>");
        assertThrows(IllegalArgumentException.class, () -> read(dir, xml));
    }
}
