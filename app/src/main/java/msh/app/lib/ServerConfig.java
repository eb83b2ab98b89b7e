/*
 * Serializable server settings built through Lombok's builder. diagnosticLogsConfig defaults to a
 * builder-built DiagnosticLogsConfig when the builder does not set it.
 */
package msh.app.lib;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

@SuppressWarnings("ClassCanBeRecord")
@Builder
@Data
public class ServerConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    @lombok.Builder.Default
    private DiagnosticLogsConfig diagnosticLogsConfig = DiagnosticLogsConfig.builder().build();
}
