package msh.lib.base.cmdline;

import java.util.HashMap;

/**
 * Argument values by name, without the leading '-'.
 */
public class CommandLineArgs extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
