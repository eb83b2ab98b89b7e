/*
 * Each unit stores its length in seconds; HOUR.toSeconds(5) returns 5 × 3600 = 18000.
 */
package msh.lib.base;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum IntervalUnitType {
    SECOND(1L), MINUTE(60L), HOUR(3600L), DAY(86400L);

    private final long seconds;

    public long toSeconds(long amount) {
        return amount * seconds;
    }
}
