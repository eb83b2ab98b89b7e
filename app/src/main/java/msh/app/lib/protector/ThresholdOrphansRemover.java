/*
 * Prunes a thresholds map in place against the environment's current time in seconds, and returns
 * the same map.
 */
package msh.app.lib.protector;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * Drops the entries whose interval has passed, and the thresholds left with none.
 */
@RequiredArgsConstructor
public class ThresholdOrphansRemover {
    private final IContext context;

    public Map<String, Threshold> removeOrphans(Map<String, Threshold> thresholds) {
        long now = context.getAs(IEnvContext.class).getCurrentTimeInSeconds();
        thresholds.values().forEach(threshold -> threshold.removeExpired(now));
        // Runs after expiry, so a threshold whose last entry has just expired is dropped too.
        thresholds.values().removeIf(threshold -> threshold.getEntries().isEmpty());
        return thresholds;
    }
}
