/*
 * One immutable scheduler time range, built with its builder: an optional date span, a time of day
 * or all day, a repeat pattern and week days.
 */
package msh.app.lib.req.desc;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.EnumSet;

import lombok.Builder;
import lombok.Value;

import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;

@Value
@Builder
public class TimeRangeReqDesc implements Serializable {
	private static final long serialVersionUID = 1L;

	boolean timeRangeEnabled;
	LocalDate dateFrom;
	LocalDate dateTo;
	boolean allDay;
	LocalTime timeFrom;
	LocalTime timeTo;
	TimeRangePattern pattern;
	EnumSet<WeekDays> weekDays;
}
