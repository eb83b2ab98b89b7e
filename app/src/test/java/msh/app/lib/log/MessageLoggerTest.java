/*
 * Tests the message logger, which writes one msg-<id>.log file per processed message. Each file
 * holds the message summary and its processing trace. The tests show that the file is skipped when
 * logging is off, when only errors are wanted and none occurred, or when the sender or subject
 * filters do not match. The rotator and the throttler read one shared clock, counted in seconds,
 * that the test moves by hand. Rotation keeps the newest files up to the limit and runs at most
 * once every five minutes.
 */
package msh.app.lib.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import msh.app.lib.MilterHandlerStatus;
import msh.lib.base.IntervalUnitType;
import msh.lib.base.Throttler;
import msh.lib.base.fs.DeleteFilesRotator;
import msh.lib.base.fs.DiagnosticLogsSupplier;
import msh.lib.base.fs.FilenameFilterRegex;

class MessageLoggerTest {

    @TempDir
    Path dir;
    /**
     * The clock is in epoch seconds, and it moves only when a test advances it.
     */
    final AtomicLong now = new AtomicLong(1_000_000);
    MessageLogger logger;

    @BeforeEach
    void setUp() {
        DiagnosticLogsSupplier supplier = new DiagnosticLogsSupplier(dir.toString(), new FilenameFilterRegex(MessageLogger.REGEX_TO_MATCH_FILES));
        // The file rotator and the five-minute throttler share the now clock, so advancing it
        // opens the next rotation window.
        logger = new MessageLogger(new MessageTextLogCreator(dir.toString()), new DeleteFilesRotator(supplier, now::get),
                new Throttler(now::get, 5L, IntervalUnitType.MINUTE));
        logger.setEnabled(true);
        logger.setMaxLogsCount(100);
    }

    private boolean flush(String id, String sender, String subject, boolean error) {
        MessageProcessingTrace trace = new MessageProcessingTrace();
        trace.info("Rules: %d, active: %d", 2, 1);
        if (error)
            trace.exception(new IllegalStateException("action failed"));
        logger.flush(null, MilterHandlerStatus.CONTINUE, new MessageLogDto(id, "Q1", sender, "b@example.com", subject), trace);
        // The return value tells whether this flush wrote the message's log file.
        return Files.exists(dir.resolve("msg-" + id + ".log"));
    }

    @Test
    void writesSummaryAndTrace() throws Exception {
        assertTrue(flush("m1", "a@example.com", "Hello", true));
        String text = Files.readString(dir.resolve("msg-m1.log"));
        assertTrue(text.contains("sender: a@example.com") && text.contains("subject: Hello") && text.contains("queueId: Q1"));
        assertTrue(text.contains("Rules: 2, active: 1") && text.contains("action failed"));
        logger.setEnabled(false);
        // Once logging is disabled, flush writes no file.
        assertFalse(flush("m2", "a@example.com", "Hello", true));
    }

    @Test
    void onlyErrorsKeepsCleanMessagesOut() {
        logger.setOnlyErrors(true);
        assertFalse(flush("clean", "a@example.com", "Hello", false));
        assertTrue(flush("failed", "a@example.com", "Hello", true));
    }

    @Test
    void senderAndSubjectFilters() {
        logger.setFilterBySenderEmailEnabled(true);
        logger.setFilterSenderEmail("a@example.com");
        assertFalse(flush("other", "c@example.com", "Hello", false));
        assertTrue(flush("sender", "a@example.com", "Hello", false));
        logger.setFilterBySubjectWordEnabled(true);
        logger.setFilterSubjectWord("invoice");
        assertFalse(flush("noword", "a@example.com", "Hello", false));
        // "INVOICE" matches the filter word "invoice", so the subject match ignores case.
        assertTrue(flush("word", "a@example.com", "Your INVOICE 42", false));
    }

    @Test
    void rotationKeepsNewestAtMostEveryFiveMinutes() throws Exception {
        // stats.log does not match the message-log pattern, so rotation never removes it.
        Files.writeString(dir.resolve("stats.log"), "other");
        for (int i = 0; i < 4; i++) {
            Path log = Files.writeString(dir.resolve("msg-old" + i + ".log"), "x");
            // Sets the file times to now-1000+i seconds, converted to milliseconds, so old3 is the
            // newest of the old files.
            log.toFile().setLastModified((now.get() - 1000 + i) * 1000);
        }
        logger.setMaxLogsCount(3);
        flush("new1", "a@example.com", "s", false);
        // With a limit of 3, the first rotation keeps new1, old3 and old2 and deletes old0 and
        // old1.
        assertEquals("[msg-new1.log, msg-old2.log, msg-old3.log, stats.log]", names());
        now.addAndGet(60);
        // Only 60 seconds after the first rotation, the throttler skips rotation, so four message
        // logs plus stats.log remain.
        flush("new2", "a@example.com", "s", false);
        assertEquals(5, names().split(",").length);
        now.addAndGet(240);
        // At 300 seconds after the first rotation, rotation runs again and deletes old2 and old3,
        // leaving the three newest message logs.
        flush("new3", "a@example.com", "s", false);
        assertEquals("[msg-new1.log, msg-new2.log, msg-new3.log, stats.log]", names());
    }

    private String names() {
        // Sorting the names makes the result independent of the order the file system lists them
        // in.
        String[] names = dir.toFile().list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
