package msh.lib.base.iface;

public interface IVersionInfo {
    int getMajor();

    int getMinor();

    int getBuild();

    /**
     * The first parts of the version joined by dots: toString(2) of 1.2.3 is "1.2".
     */
    String toString(int parts);
}
