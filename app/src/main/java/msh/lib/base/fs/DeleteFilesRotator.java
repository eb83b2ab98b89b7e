package msh.lib.base.fs;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Keeps the newest files of the supplier and deletes the rest.
 */
@Slf4j
@RequiredArgsConstructor
public class DeleteFilesRotator {

    private final Supplier<List<File>> filesSupplier;
    private final LongSupplier currentTimeInSeconds;

    /** Deletes all but the maxCount youngest files; returns how many were deleted. */
    public int rotate(int maxCount) {
        long now = currentTimeInSeconds.getAsLong() * 1000L;
        List<File> oldestFirst = filesSupplier.get().stream()
                .sorted(Comparator.comparingLong((File f) -> now - f.lastModified()).reversed())
                .toList();
        int deleted = 0;
        for (File file : oldestFirst.subList(0, Math.max(0, oldestFirst.size() - maxCount))) {
            if (file.delete())
                deleted++;
            else
                log.warn("Cannot delete {}", file);
        }
        return deleted;
    }
}
