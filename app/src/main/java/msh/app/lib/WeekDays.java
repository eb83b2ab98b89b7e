/*
 * Seven constants for the days of the week, Monday through Sunday.
 */
package msh.app.lib;

public enum WeekDays {
	MONDAY,
	TUESDAY,
	WEDNESDAY,
	THURSDAY,
	FRIDAY,
	SATURDAY,
	SUNDAY
}
