package msh.lib.base.helpers;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import msh.lib.base.SearchPatternType;

@UtilityClass
public class RegexHelper {
    /**
     * EXACT: the text equals the pattern. WILDCARD: the pattern, with '*' for any run of
     * characters, is found anywhere in the text. Case counts.
     */
    public boolean match(SearchPatternType type, String text, String pattern) {
        return match(type, text, pattern, false);
    }

    public boolean match(SearchPatternType type, String text, String pattern, boolean ignoreCase) {
        if (text == null || pattern == null)
            return false;
        if (type == SearchPatternType.EXACT)
            return ignoreCase ? text.equalsIgnoreCase(pattern) : text.equals(pattern);
        return wildcard(pattern, ignoreCase).matcher(text).find();
    }

    /**
     * Like match, but the pattern must cover the whole text, and case is ignored (addresses).
     */
    public boolean matchWithStartEnd(SearchPatternType type, String text, String pattern) {
        if (type == SearchPatternType.EXACT)
            return match(type, text, pattern, true);
        return text != null && pattern != null && wildcard(pattern, true).matcher(text).matches();
    }

    /**
     * The whole text against a pattern whose only special character is '*', case ignored:
     * "image/*" matches "image/png".
     */
    public boolean matchOnlyWithAsterisk(String text, String pattern) {
        return matchWithStartEnd(SearchPatternType.WILDCARD, text, pattern.trim());
    }

    private Pattern wildcard(String pattern, boolean ignoreCase) {
        String regex = Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
    }
}
