package msh.app.lib.variables;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import msh.app.lib.variables.iface.AbstractVariable;

/**
 * Expands {date} and {time} to the current date and time; an argument, such as {date:dd.MM.yyyy},
 * is the DateTimeFormatter pattern.
 */
public class MiscVar extends AbstractVariable
{
    public MiscVar()
    {
        add(of("date", (message, arg) -> format(arg, "date", "yyyy-MM-dd")));
        add(of("time", (message, arg) -> format(arg, "time", "HH:mm")));
    }

    private static String format(String arg, String name, String defaultPattern)
    {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(name.equalsIgnoreCase(arg) ? defaultPattern : arg));
    }

    @Override
    public String getName()
    {
        return null;
    }
}
