/*
 * String constants for bin, templates and misc directories and for settings, license and threshold
 * files. Each is set once, when the class loads, from GuidHelper.random(). ActionExecutor passes
 * DIRPATH_TEMPLATES as the key to IEnvContext.get.
 */
package msh.app.lib;

import msh.lib.base.helpers.GuidHelper;

public class IO {
    // SERVICE PART

    public final static String DIRPATH_BIN = GuidHelper.random();

    // FILES NAMES

    public final static String FILENAME_SETTINGS = GuidHelper.random();
    public final static String FILENAME_LICENSE = GuidHelper.random();

    // DIRS PATHS

    public final static String DIRPATH_TEMPLATES = GuidHelper.random();
    public final static String DIRPATH_MISC = GuidHelper.random();

    // FILES NAMES

    public final static String FILENAME_THRESHOLD = GuidHelper.random();
}
