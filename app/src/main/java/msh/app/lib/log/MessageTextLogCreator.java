/*
 * Writes one log file per message: a fixed header with the message summary and handler status, a
 * separator line, then the trace lines.
 */
package msh.app.lib.log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import msh.app.lib.MilterHandlerStatus;

/**
 * Writes one message's log, {@code msg-<mshId>.log}, into the diagnostic logs directory.
 */
@RequiredArgsConstructor
public class MessageTextLogCreator {

    private final String dirPath;

    public Path create(MessageLogDto dto, MilterHandlerStatus status, List<String> traceLines) throws IOException {
        List<String> lines = new ArrayList<>(List.of(
                "mshId: " + dto.getMshId(),
                "queueId: " + dto.getQueueId(),
                "sender: " + dto.getSender(),
                "recipients: " + dto.getRecipients(),
                "subject: " + dto.getSubject(),
                "status: " + status.getType(),
                "-- Trace --"));
        lines.addAll(traceLines);
        // Creates the file or truncates an existing one, so the same mshId overwrites its earlier
        // log; the directory must already exist.
        return Files.write(Path.of(dirPath, "msg-" + dto.getMshId() + ".log"), lines);
    }
}
