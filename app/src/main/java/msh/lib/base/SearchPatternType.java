package msh.lib.base;

/**
 * How a pattern is compared with a text: EXACT compares whole strings, WILDCARD lets '*' stand for
 * any run of characters.
 */
public enum SearchPatternType {
    EXACT,
    WILDCARD
}
