package msh.lib.base.fs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * The files of the diagnostic logs directory that the filter accepts.
 */
@RequiredArgsConstructor
public class DiagnosticLogsSupplier implements Supplier<List<File>> {

    private final String dirPath;
    private final FilenameFilter filter;

    @Override
    public List<File> get() {
        File[] files = new File(dirPath).listFiles(filter);
        return files == null ? List.of() : List.of(files);
    }
}
