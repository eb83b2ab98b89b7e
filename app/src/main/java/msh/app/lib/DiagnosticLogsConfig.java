package msh.app.lib;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

/**
 * Diagnostic logs section of the server config: message logs, their filters and message dumps.
 */
@Builder
@Data
public class DiagnosticLogsConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean diagnosticsEnabled;
    /** How many message log files are kept. */
    @Builder.Default
    private int logsOld = 1000;
    private boolean storeOnlyErrors;
    private boolean filterBySenderEmail;
    @Builder.Default
    private String filterSenderEmail = "";
    private boolean filterBySubjectWord;
    @Builder.Default
    private String filterSubjectWord = "";
    private boolean dumpMessagesEnabled;
}
