/*
 * Holds a three-part version number, set directly or parsed from a dotted string, and prints its
 * first parts joined by dots. The no-argument toString delegates to toString(3), so a full version
 * string round-trips through the string constructor.
 */
package msh.lib.base;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import msh.lib.base.iface.IVersionInfo;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VersionInfo implements IVersionInfo, Serializable {
    private static final long serialVersionUID = 1L;

    private int major;
    private int minor;
    private int build;

    /**
     * Reads "major.minor.build"; missing parts are 0.
     */
    public VersionInfo(String version) {
        // An empty part, as in "1..2" or an empty string, makes parseInt throw
        // NumberFormatException; parts after the third are parsed but dropped.
        int[] parts = Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
        major = parts.length > 0 ? parts[0] : 0;
        minor = parts.length > 1 ? parts[1] : 0;
        build = parts.length > 2 ? parts[2] : 0;
    }

    @Override
    public String toString(int parts) {
        int[] all = { major, minor, build };
        // limit(0) gives an empty string, any count above 3 gives all three parts, and a negative
        // count throws IllegalArgumentException.
        return IntStream.of(all).limit(parts).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }

    @Override
    public String toString() {
        return toString(3);
    }
}
