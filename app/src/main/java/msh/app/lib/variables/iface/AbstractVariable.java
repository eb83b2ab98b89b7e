package msh.app.lib.variables.iface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;

/**
 * A variable with children. The text between braces, "name" or "name:argument", goes to the first
 * child named name (the argument, or the name when there is none); a group child gets the whole
 * text. Null when no child knows the name.
 */
public abstract class AbstractVariable implements IVariable
{
    private final List<IVariable> children = new ArrayList<>();

    /**
     * A child named name whose value is value(message, argument or name).
     */
    public static IVariable of(String name, BiFunction<Message, String, String> value)
    {
        return new IVariable()
        {
            @Override
            public String getName()
            {
                return name;
            }

            @Override
            public String proceed(Message message, ContentFormatType format, String variable)
            {
                return value.apply(message, variable);
            }
        };
    }

    public void add(IVariable variable)
    {
        children.add(variable);
    }

    public void addAll(Collection<? extends IVariable> variables)
    {
        children.addAll(variables);
    }

    @Override
    public String proceed(Message message, ContentFormatType format, String variable)
    {
        String[] parts = variable.split(":", 2);
        String name = parts[0].trim();
        for (IVariable child : children)
        {
            String result = child.getName() == null ? child.proceed(message, format, variable)
                    : name.equalsIgnoreCase(child.getName()) ? child.proceed(message, format, parts.length > 1 ? parts[1] : name)
                    : null;
            if (result != null)
            {
                return result;
            }
        }
        return null;
    }
}
