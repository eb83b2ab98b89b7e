/*
 * Checks the command-line parser, RegexHelper's exact, wildcard and asterisk matching, and how
 * FsUtils replaces characters invalid in file names.
 */
package msh.lib.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import msh.lib.base.cmdline.CommandLineParser;
import msh.lib.base.helpers.FsUtils;
import msh.lib.base.helpers.RegexHelper;

class BaseHelpersTest {
    @Test
    void parserTakesOnlyNamedArgumentsWithTheirValues() {
        var args = new CommandLineParser(new String[] { "-milter-port", "9000", "-verbose", "-pool-size", "4", "-queue-size" },
                new String[] { "milter-port", "pool-size", "queue-size" }).proceed();
        // -verbose is not a known name and -queue-size has no value after it, so neither appears.
        assertEquals(Map.of("milter-port", "9000", "pool-size", "4"), args);
    }

    @Test
    void exactAndWildcardMatches() {
        // The true flag ignores case; without it matching is case-sensitive, and exact matching
        // needs the whole text.
        assertTrue(RegexHelper.match(SearchPatternType.EXACT, "MSH", "msh", true));
        assertFalse(RegexHelper.match(SearchPatternType.EXACT, "MSH", "msh"));
        assertFalse(RegexHelper.match(SearchPatternType.EXACT, "MSH test", "MSH", true));
        // Plain matching is unanchored, so the pattern may start mid-address.
        assertTrue(RegexHelper.match(SearchPatternType.WILDCARD, "a.b@example.com", "b@*.com"));

        assertTrue(RegexHelper.matchWithStartEnd(SearchPatternType.EXACT, "Bob@Example.com", "bob@example.com"));
        assertTrue(RegexHelper.matchWithStartEnd(SearchPatternType.WILDCARD, "blocktest1@example.org", "blocktest*@*"));
        // The start-end variant anchors both ends, and a dot in the pattern is literal.
        assertFalse(RegexHelper.matchWithStartEnd(SearchPatternType.WILDCARD, "x.blocktest1@example.org", "blocktest*@*"));
        assertFalse(RegexHelper.matchWithStartEnd(SearchPatternType.WILDCARD, "bobXexample.com", "bob.example.com"));

        // The pattern is trimmed and matching ignores case.
        assertTrue(RegexHelper.matchOnlyWithAsterisk("image/PNG", " image/* "));
        assertFalse(RegexHelper.matchOnlyWithAsterisk("text/plain", "image/*"));
    }

    @Test
    void escapingKeepsDirectorySeparatorsOnlyInPaths() {
        // With true, slashes become _ as well; the Dir variant keeps / as a separator.
        assertEquals("a_b_c_.txt", FsUtils.escapeInvalidCharacters("a/b\\c?.txt", "_", true));
        assertEquals("/var/save/a_b/c", FsUtils.escapeInvalidCharactersDir("/var/save/a*b/c", "_"));
        assertEquals("tab_name", FsUtils.escapeInvalidCharacters("tab\tname", "_", true));
    }
}
