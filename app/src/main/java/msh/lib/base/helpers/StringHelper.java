package msh.lib.base.helpers;

import lombok.experimental.UtilityClass;

import org.slf4j.helpers.MessageFormatter;

@UtilityClass
public class StringHelper {
    public String empty() {
        return "";
    }

    public boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Null-safe: two nulls are equal.
     */
    public boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Fills each "{}" with the next argument, as log messages do.
     */
    public String format(String pattern, Object... args) {
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }

    /**
     * Removes every trailing occurrence of the suffix: trimRight("a, b, ", ", ") gives "a, b".
     */
    public String trimRight(String s, String suffix) {
        if (isNullOrEmpty(s) || isNullOrEmpty(suffix))
            return s;
        while (s.endsWith(suffix))
            s = s.substring(0, s.length() - suffix.length());
        return s;
    }
}
