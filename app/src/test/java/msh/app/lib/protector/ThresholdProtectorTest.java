/*
 * Checks that ThresholdProtector counts repeated checks of one key against a threshold. The count
 * is kept in an XML file, so a new protector over the same file continues it, and the count
 * restarts once the interval has passed.
 */
package msh.app.lib.protector;

import static msh.app.lib.StubSupport.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import msh.app.lib.ComparisonType;
import msh.lib.base.ContextAdapter;
import msh.lib.base.IntervalUnitType;
import msh.lib.base.iface.IEnvContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThresholdProtectorTest {
    @TempDir
    Path dir;
    /**
     * Fake clock: the stubbed environment returns this value for every call, so advancing it moves
     * the protector through time.
     */
    long now = 1000;

    @Test
    void countsWithinTheIntervalAcrossARestart() {
        var ctx = new ContextAdapter();
        ctx.put(IEnvContext.class, stub(IEnvContext.class, (m, a) -> now));
        File file = dir.resolve("misc/threshold.xml").toFile();
        var protector = new ThresholdProtector(ctx, new ThresholdXmlFileStorage(file));
        // Counts go 1, then 2, then stay at 2 with the exceeded flag set.
        assertEquals(new ThresholdProtector.Result(false, 1), check(protector));
        assertEquals(new ThresholdProtector.Result(false, 2), check(protector));
        assertEquals(new ThresholdProtector.Result(true, 2), check(protector));

        now += 30;
        var restarted = new ThresholdProtector(ctx, new ThresholdXmlFileStorage(file));
        assertEquals(new ThresholdProtector.Result(true, 2), check(restarted));
        now += 31;
        // Now is 1061, which is 61 past the first check at 1000, and the test expects a fresh
        // count of 1.
        assertEquals(new ThresholdProtector.Result(false, 1), check(restarted));
        now += 60;
        // Sixty later, the stored entry is expected to count as an orphan and be removed.
        assertTrue(new ThresholdOrphansRemover(ctx).removeOrphans(new ThresholdXmlFileStorage(file).load()).isEmpty());
    }

    private ThresholdProtector.Result check(ThresholdProtector protector) {
        return protector.isExceeded("7-autoreply-a@example.com", new Threshold(2, ComparisonType.GT, 1, IntervalUnitType.MINUTE));
    }
}
