package msh.app.lib.variables.iface;

import msh.app.lib.Message;
import msh.app.lib.templates.ContentFormatType;

/**
 * A template variable. A null name marks a group that looks the variable up in its children.
 */
public interface IVariable
{
    String getName();

    String proceed(Message message, ContentFormatType format, String variable);
}
