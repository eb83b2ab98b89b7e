/*
 * End-to-end test: copies the example install tree into a temporary directory, starts the real
 * Entry point on a free port in a daemon thread, and speaks milter protocol to it through
 * MilterTestClient as an MTA would. The single test sends one message that the configured rules
 * modify, aborts a second and sends a third that is rejected. It then checks the replies and that
 * the statistics file counted the two finished messages.
 */
package msh.app.milter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import msh.pm.milter.Entry;

/**
 * The milter as Entry starts it with the example install directory, driven through its port.
 */
class MilterPortTest {
    @TempDir
    static Path installDir;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        Path example = Path.of("install").toAbsolutePath();
        try (Stream<Path> files = Files.walk(example)) {
            // Files.walk lists each directory before its contents, so directories are created,
            // empty, before files are copied into them; the root maps to installDir itself, which
            // already exists, hence REPLACE_EXISTING.
            for (Path file : files.toList())
                Files.copy(file, installDir.resolve(example.relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Entry takes the install directory from this property, as EntryTest's missing-property
        // case shows.
        System.setProperty("installdir", installDir.toString());
        // Port 0 makes the OS pick a free port, which is released at once so the milter can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Entry.main blocks in the accept loop, so it runs on a daemon thread that ends with the
        // test JVM; the stats update time of 1 keeps the statistics file fresh for the final
        // check.
        Thread milter = new Thread(() -> Entry.main(new String[] {"-settings-port-in", "0", "-milter-port", String.valueOf(port),
                "-mail-smtp-port", "2525", "-stats-update-time", "1"}));
        milter.setDaemon(true);
        milter.start();
        // Polls until the port accepts a connection: up to 302 tries 100 ms apart, about 30
        // seconds, then the last IOException is rethrown.
        for (int attempt = 0; ; attempt++) {
            try (Socket probe = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (attempt > 300)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    void changesOfTheRulesReachTheMtaAndEachMessageStartsEmpty() throws Exception {
        try (MilterTestClient mta = new MilterTestClient(port)) {
            // The Subject is an RFC 2047 encoded word; the modifications expected below come from
            // the rules in the copied example settings for the partner recipient.
            List<MilterTestClient.Reply> replies = mta.message("<alice@example.com>", "<bob@partner.example>", "Hello Bob\r\n",
                    "From: alice@example.com", "To: bob@partner.example", "Subject: =?UTF-8?Q?Gr=C3=BC=C3=9Fe?= from Alice");
            assertTrue(has(replies, 'h', "X-MSH-ID\0"));
            assertTrue(has(replies, 'h', "X-Partner-Mail\0yes\0"));
            assertTrue(has(replies, 'm', "Subject\0") && has(replies, 'm', "[Partner]"));
            assertTrue(has(replies, 'b', "Hello Bob"));
            assertEquals('c', replies.get(replies.size() - 1).command());

            // An aborted message must leave nothing behind. The next message must yield a change
            // of Subject number 1 only and no X-Partner-Mail header, which would fail if the
            // aborted headers had been kept.
            mta.abort("<alice@example.com>", "<bob@partner.example>", "Subject: Aborted");
            replies = mta.message("<alice@example.com>", "<blocktest1@example.org>", "Hi\r\n",
                    "From: alice@example.com", "To: blocktest1@example.org", "Subject: Second");
            // A rejection arrives as the last reply and carries the SMTP text.
            assertTrue(replies.get(replies.size() - 1).text().startsWith("550 5.7.1 Message rejected"));
            assertTrue(has(replies, 'm', "\0\0\0\1Subject\0") && !has(replies, 'm', "\0\0\0\2Subject\0"), "one Subject header only");
            assertTrue(replies.stream().noneMatch(r -> r.text().contains("X-Partner-Mail")));
        }
        Path stats = installDir.resolve("var/log/" + MilterStats.FILENAME);
        // Waits up to 5 seconds, 50 checks 100 ms apart, for the stats writer, which runs on its
        // own schedule; the aborted message is not counted, hence 2.
        for (int attempt = 0; attempt < 50 && !(Files.exists(stats) && Files.readString(stats).contains("messages=2")); attempt++)
            Thread.sleep(100);
        assertTrue(Files.readString(stats).contains("messages=2"));
    }

    private static boolean has(List<MilterTestClient.Reply> replies, char command, String text) {
        return replies.stream().anyMatch(r -> r.command() == command && r.text().contains(text));
    }
}
