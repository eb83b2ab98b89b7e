package msh.app.lib.protector;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import msh.app.lib.ComparisonType;
import msh.lib.base.IntervalUnitType;

/**
 * At most maxValue entries per intervalValue per; entries holds the times (seconds) counted so far.
 * A bean, so that ThresholdXmlFileStorage can write it.
 */
@Data
@NoArgsConstructor
public class Threshold {
    private int maxValue;
    private ComparisonType comparison;
    private int intervalValue;
    private IntervalUnitType per;
    private List<Long> entries = new ArrayList<>();

    public Threshold(int maxValue, ComparisonType comparison, int intervalValue, IntervalUnitType per) {
        this.maxValue = maxValue;
        this.comparison = comparison;
        this.intervalValue = intervalValue;
        this.per = per;
    }

    /** Drops the entries older than the interval before now. */
    public void removeExpired(long now) {
        long from = now - per.toSeconds(intervalValue);
        entries.removeIf(at -> at <= from);
    }
}
