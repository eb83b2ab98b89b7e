package msh.app.lib.templates;

import java.util.Arrays;

/**
 * Written as its lower-case name; fromString reads that back, an unknown text gives HTML.
 */
public enum ContentFormatType {
	TEXT,
	HTML;

	public static ContentFormatType fromString(String value) {
		return Arrays.stream(values()).filter(v -> v.name().equalsIgnoreCase(value)).findFirst().orElse(HTML);
	}

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
