/*
 * Checks Entry's start-up guards by calling main directly and capturing what it prints. The first
 * call runs without the install-directory property, the second with a minimal install tree but no
 * milter port. System.out and the installdir property are process-wide, so they are restored after
 * each test.
 */
package msh.pm.milter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start-up stops with a message when a prerequisite is missing.
 */
class EntryTest {
    private final PrintStream stdout = System.out;

    @AfterEach
    void restore() {
        System.setOut(stdout);
        System.clearProperty("installdir");
    }

    @Test
    void missingInstallDirOrMilterPortEndsStartUp(@TempDir Path installDir) throws Exception {
        // A property left by another test in the same JVM would otherwise hide the
        // missing-property message.
        System.clearProperty("installdir");
        assertEquals("-Dinstalldir property missing.", run("-milter-port", "0"));

        // The settings file and the users and groups CSVs let start-up get past the
        // install-directory checks to the milter-port check, as the expected message shows.
        Files.createDirectories(installDir.resolve("etc"));
        Files.copy(Path.of("install/etc/settings.xml"), installDir.resolve("etc/settings.xml"));
        Files.createDirectories(installDir.resolve("var/users"));
        for (String csv : new String[] { "users.csv", "groups.csv" })
            Files.copy(Path.of("install/var/users", csv), installDir.resolve("var/users").resolve(csv));
        System.setProperty("installdir", installDir.toString());
        // The non-numeric pool size does not change the outcome: the missing milter port is what
        // is reported.
        assertEquals("-milter-port argument missing.", run("-settings-port-in", "0", "-pool-size", "ten"));
    }

    private static String run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        Entry.main(args);
        // trim removes the trailing line break so the printed message compares exactly.
        return out.toString().trim();
    }
}
