/*
 * Test helper that builds users CSV text for the manual directory import.
 */
package msh.app.lib.directoryservice;

import java.util.Arrays;
import java.util.stream.Collectors;

import msh.app.lib.directoryservice.service.ManualImportDirectoryService.AttributeType;

/** Builds users CSV text with every column the import requires. */
final class CsvImport {
    static String users(char sep, String... rows) {
        String head = Arrays.stream(AttributeType.values()).map(AttributeType::getValue)
                .collect(Collectors.joining(String.valueOf(sep)));
        return head + "\n" + Arrays.stream(rows).map(r -> r.replace(',', sep) + String.valueOf(sep).repeat(14))
                .collect(Collectors.joining("\n")) + "\n";
    }
}
