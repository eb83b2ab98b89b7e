package msh.app.lib.req.desc;

import java.io.Serializable;
import java.util.List;

/**
 * When a rule runs: always, or inside every one of the custom time ranges, in the given time zone.
 */
public record SchedulerReqDesc(boolean alwaysOn, String timeZone, List<TimeRangeReqDesc> customEntries)
		implements Serializable {
}
