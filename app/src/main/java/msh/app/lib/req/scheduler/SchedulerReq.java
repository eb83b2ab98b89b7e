/*
 * Decides whether a scheduler requirement holds at the instant a message was sent. proceed returns
 * true at once for an always-on description. Otherwise every custom entry must match, and each
 * entry must pass a date range, a daily time window and a weekday pattern, all judged in the
 * description's time zone. The sentDate given at construction is the only state, and every check
 * reads it.
 */
package msh.app.lib.req.scheduler;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;

import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.app.lib.req.desc.SchedulerReqDesc;
import msh.app.lib.req.desc.TimeRangeReqDesc;
import msh.app.lib.req.iface.ReqBase;
import msh.lib.base.iface.IContext;

public class SchedulerReq extends ReqBase<SchedulerReqDesc> {

	/**
	 * The instant being tested. Comparisons use the instant itself, but the log output formats it
	 * in its own zone.
	 */
	private final ZonedDateTime sentDate;

	public SchedulerReq(IContext context, ZonedDateTime sentDate) {
		super(context);
		this.sentDate = sentDate;
	}

	@Override
	public boolean proceed(SchedulerReqDesc desc) {
		info("> Checking scheduler.");
		if (desc.alwaysOn()) {
			info("Always on.");
			return true;
		}
		info("Timezone: '%s'", desc.timeZone());
		// Entries are combined with AND, so an empty entry list yields true. allMatch stops at the
		// first failing entry, so later entries are neither checked nor logged.
		return desc.customEntries().stream().allMatch(e -> match(e, desc.timeZone()));
	}

	private boolean match(TimeRangeReqDesc timeRangeDesc, String timezone) {
		boolean dateMatch = dateCheck(timeRangeDesc.isTimeRangeEnabled(), timeRangeDesc.getDateFrom(),
				timeRangeDesc.getDateTo(), timezone);
		// All three checks run before they are combined, so each one logs its outcome even when an
		// earlier one already failed.
		boolean timeMatch = timeCheck(timeRangeDesc.isAllDay(), timeRangeDesc.getTimeFrom(), timeRangeDesc.getTimeTo(), timezone);
		boolean patternMatch = patternCheck(timeRangeDesc.getPattern(), timeRangeDesc.getWeekDays(), timezone);

		boolean result = dateMatch && timeMatch && patternMatch;

		info(result ? "Scheduler match." : "Scheduler not match.");

		return result;
	}

	private boolean patternCheck(TimeRangePattern pattern, EnumSet<WeekDays> weekDays, String timezone) {
		if (pattern.equals(TimeRangePattern.NO)) {
			info("No pattern selected.");
			return true;
		}

		info("Checking daily pattern...");

		// Converting to the configured zone gives that zone's weekday. For example, Monday 23:30
		// UTC is Tuesday in Europe/Berlin. An unknown zone id makes ZoneId.of throw.
		ZonedDateTime targetDateTime = sentDate.withZoneSameInstant(ZoneId.of(timezone));

		DayOfWeek currentDayOfTheWeek = targetDateTime.getDayOfWeek();
		info("Current day of week: '%s'", currentDayOfTheWeek);

		info("Pattern: '%s'", weekDays);

		// Maps java.time days onto the application's WeekDays. It covers all seven values, so the
		// switch needs no default.
		boolean result = switch (currentDayOfTheWeek) {
			case MONDAY -> weekDays.contains(WeekDays.MONDAY);
			case TUESDAY -> weekDays.contains(WeekDays.TUESDAY);
			case WEDNESDAY -> weekDays.contains(WeekDays.WEDNESDAY);
			case THURSDAY -> weekDays.contains(WeekDays.THURSDAY);
			case FRIDAY -> weekDays.contains(WeekDays.FRIDAY);
			case SATURDAY -> weekDays.contains(WeekDays.SATURDAY);
			case SUNDAY -> weekDays.contains(WeekDays.SUNDAY);
		};

		String haveNotHave = result ? "Have" : "Not have";

		info("%s '%s' in pattern.", haveNotHave, currentDayOfTheWeek);

		return result;
	}

	private boolean timeCheck(boolean allDay, LocalTime timeFrom, LocalTime timeTo, String timezone) {
		if (allDay) {
			info("All day.");
			return true;
		}

		info("Checking time range...");

		// Used only for the log line. sentDate is printed in its own zone, which may differ from
		// the configured zone used for the bounds.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");

		ZoneId zoneId = ZoneId.of(timezone);
		// Both bounds are placed on sentDate's local date in the configured zone.
		LocalDate day = sentDate.withZoneSameInstant(zoneId).toLocalDate();
		ZonedDateTime fromAtZone = timeFrom.atDate(day).atZone(zoneId);
		ZonedDateTime toAtZone = timeTo.atDate(day).atZone(zoneId);

		// Both bounds are exclusive. With 09:00 to 17:00, a message sent at 12:00 local matches,
		// but one sent at exactly 09:00 does not. If timeTo is earlier than timeFrom, both bounds
		// sit on the same day and no instant matches.
		boolean result = sentDate.isAfter(fromAtZone) && sentDate.isBefore(toAtZone);

		String resultString = "from '%s' to '%s', sent date '%s'"
				.formatted(fromAtZone.format(formatter), toAtZone.format(formatter), sentDate.format(formatter));
		info((result ? "In time range (%s)." : "Not in time range (%s).").formatted(resultString));

		return result;
	}

	private boolean dateCheck(boolean enabled, LocalDate dateFrom, LocalDate dateTo, String timezone) {
		if (!enabled) {
			info("Date range not enabled.");
			return true;
		}

		info("Checking date range...");

		// The range runs from midnight of dateFrom to the midnight that ends dateTo, in the
		// configured zone, and the comparison is exclusive. With a range from day 1 to day 5,
		// day 1 matches after 00:00, and day 5 matches to its end.
		ZonedDateTime dateFromWithTimeZone = dateFrom.atStartOfDay(ZoneId.of(timezone));
		ZonedDateTime dateToWithTimeZone = dateTo.plusDays(1).atStartOfDay(ZoneId.of(timezone));

		boolean result = sentDate.isAfter(dateFromWithTimeZone) && sentDate.isBefore(dateToWithTimeZone);

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
		// The logged upper date is the day after dateTo, because the range ends at that exclusive
		// midnight.
		String resultString = "from '%s' to '%s', sent date '%s'"
				.formatted(dateFromWithTimeZone.format(formatter), dateToWithTimeZone.format(formatter), sentDate.format(formatter));
		info((result ? "In date range (%s)." : "Not in date range (%s).").formatted(resultString));

		return result;
	}

}
