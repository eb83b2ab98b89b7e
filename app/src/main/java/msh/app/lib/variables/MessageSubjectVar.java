/*
 * Expands the "subject" placeholder to the message subject and never returns null. A missing
 * subject becomes "", and because AbstractVariable treats any non-null value as a hit, the search
 * for a match stops there.
 */
package msh.app.lib.variables;

import java.util.Objects;

import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.iface.AbstractVariable;

/**
 * Expands {subject}: the message's subject, empty when it has none.
 */
public class MessageSubjectVar extends AbstractVariable
{
    public static final String PLACEHOLDER = "subject";

    @Override
    public String getName()
    {
        return PLACEHOLDER;
    }

    @Override
    public String proceed(Message message, ContentFormatType format, String variable)
    {
        return Objects.toString(message.getSubject(), "");
    }
}
