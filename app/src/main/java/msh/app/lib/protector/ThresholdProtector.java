package msh.app.lib.protector;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;

import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * Counts events per key within a threshold's interval, shared by all milter threads and saved to
 * the storage on every check.
 */
public class ThresholdProtector {
    private final IContext context;
    private final ThresholdXmlFileStorage storage;
    private final Map<String, Threshold> thresholds;

    public ThresholdProtector(IContext context, ThresholdXmlFileStorage storage) {
        this.context = context;
        this.storage = storage;
        this.thresholds = storage.load();
    }

    /**
     * Exceeded when one more event would pass the threshold; otherwise the event is counted.
     */
    public synchronized Result isExceeded(String key, Threshold threshold) {
        long now = context.getAs(IEnvContext.class).getCurrentTimeInSeconds();
        threshold.setEntries(Optional.ofNullable(thresholds.get(key)).map(Threshold::getEntries).orElseGet(ArrayList::new));
        threshold.removeExpired(now);
        boolean exceeded = threshold.getComparison().compare(threshold.getEntries().size() + 1L, threshold.getMaxValue());
        if (!exceeded) {
            threshold.getEntries().add(now);
        }
        thresholds.put(key, threshold);
        storage.save(thresholds);
        return new Result(exceeded, threshold.getEntries().size());
    }

    public record Result(boolean isExceeded, int numberOfEntries) {
    }
}
