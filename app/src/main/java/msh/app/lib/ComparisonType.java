package msh.app.lib;

/**
 * How a count is compared with its limit.
 */
public enum ComparisonType {
    GT;

    public boolean compare(long value, long limit) {
        return value > limit;
    }
}
