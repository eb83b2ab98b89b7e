package msh.pm.milter.context;

import msh.lib.base.ContextAdapter;

/**
 * The process-wide context that Entry fills at start and every handler shares.
 */
public class Context extends ContextAdapter {
    private static final Context INSTANCE = new Context();

    private Context() {
    }

    public static Context getInstance() {
        return INSTANCE;
    }
}
