package msh.lib.base;

import java.util.function.LongSupplier;

import lombok.RequiredArgsConstructor;

/**
 * Lets a job run at most once per interval.
 */
@RequiredArgsConstructor
public class Throttler {

    private final LongSupplier currentTimeInSeconds;
    private final long interval;
    private final IntervalUnitType unit;
    private Long lastRun;

    /** True when the interval has passed since the last true (always the first time). */
    public synchronized boolean tryAcquire() {
        long now = currentTimeInSeconds.getAsLong();
        if (lastRun != null && now - lastRun < unit.toSeconds(interval))
            return false;
        lastRun = now;
        return true;
    }
}
