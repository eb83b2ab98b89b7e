/*
 * Accepts a file only when its whole name, not just part of it, matches the regular expression;
 * the directory is ignored.
 */
package msh.lib.base.fs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class FilenameFilterRegex implements FilenameFilter {

    private final Pattern pattern;

    public FilenameFilterRegex(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
    }
}
