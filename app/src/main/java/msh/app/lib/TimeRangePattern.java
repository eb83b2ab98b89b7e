package msh.app.lib;

/**
 * NO: every day; WEEKLY: only the chosen week days.
 */
public enum TimeRangePattern {
	NO,
	WEEKLY
}
