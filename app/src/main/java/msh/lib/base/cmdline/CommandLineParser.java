package msh.lib.base.cmdline;

import java.util.Set;

/**
 * Reads "-name value" pairs for the named arguments it is given; any other token is skipped.
 */
public class CommandLineParser {
    private final String[] args;
    private final Set<String> namedArguments;

    public CommandLineParser(String[] args, String[] namedArguments) {
        this.args = args;
        this.namedArguments = Set.of(namedArguments);
    }

    public CommandLineArgs proceed() {
        CommandLineArgs result = new CommandLineArgs();
        for (int i = 0; i < args.length - 1; i++) {
            String name = args[i].startsWith("-") ? args[i].substring(1) : null;
            if (name != null && namedArguments.contains(name))
                result.put(name, args[++i]);
        }
        return result;
    }
}
