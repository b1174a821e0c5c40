/*
 * Holds the version parts as constants and joins them once into one string, which getVersion
 * returns.
 */
package org.snmp4j.version;

public class VersionInfo {

    public static final int MAJOR = 2;
    public static final int MINOR = 8;
    public static final int UPDATE = 4;
    public static final String PATCH = "";

    /**
     * The patch text is appended directly after the update number, with no dot before it.
     */
    public static final String VERSION = MAJOR+"."+MINOR+"."+UPDATE+PATCH;

    private VersionInfo() {}

    /**
     * Gets the version.
     *
     * @return
     *    a version String major.minor.update[patch].
     */
    public static String getVersion() {
        return VERSION;
    }

}
