package msh.lib.base.helpers;

import java.nio.file.Paths;

import lombok.experimental.UtilityClass;

@UtilityClass
public class FsUtils {
    private static final String INVALID_CHARACTERS = "<>:\"|?*";
    private static final String SEPARATORS = "/\\";

    /**
     * combinePath("/opt", "etc", "a.xml") gives "/opt/etc/a.xml".
     */
    public String combinePath(String first, String... more) {
        return Paths.get(first, more).toString();
    }

    /**
     * Replaces the characters a file name may not hold, and control characters, with the
     * replacement; with withSeparators also '/' and '\', so the name cannot leave its directory.
     */
    public String escapeInvalidCharacters(String name, String replacement, boolean withSeparators) {
        StringBuilder result = new StringBuilder();
        name.codePoints().forEach(c -> {
            boolean invalid = c < 0x20 || INVALID_CHARACTERS.indexOf(c) >= 0 || withSeparators && SEPARATORS.indexOf(c) >= 0;
            if (invalid)
                result.append(replacement);
            else
                result.appendCodePoint(c);
        });
        return result.toString();
    }

    /**
     * Escapes a directory path: its separators are kept.
     */
    public String escapeInvalidCharactersDir(String path, String replacement) {
        return escapeInvalidCharacters(path, replacement, false);
    }
}
