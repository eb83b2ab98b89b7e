package msh.app.lib.helpers;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads a whole text file (UTF-8) into a string through a buffered reader.
 */
public class BufferedReadFileToString {
    public String read(Path file) throws IOException {
        StringBuilder content = new StringBuilder();
        char[] buffer = new char[8192];
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (int n; (n = reader.read(buffer)) > 0;)
                content.append(buffer, 0, n);
        }
        return content.toString();
    }
}
