/*
 * Expands brace-delimited placeholders in a string for one message. Each name between braces is
 * resolved through the inherited three-argument proceed. The replacement is logged to the message
 * processing trace when the context provides one. In HTML it is escaped, except for the photo and
 * per-line filenames placeholders. A name that resolves to null is written back in braces.
 * proceedWithSplit then cuts the expanded text on spaces into arguments, keeping double-quoted
 * runs together.
 */
package msh.app.lib.variables;

import java.util.ArrayList;
import java.util.Optional;

import msh.app.lib.Message;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.userattributes.UserAttributeType;
import msh.app.lib.variables.iface.AbstractVariable;
import msh.lib.base.iface.IContext;

import org.apache.commons.text.StringEscapeUtils;

public class VariablesParser extends AbstractVariable
{
    /**
     * NORMAL and VARIABLE are reused by split to mean outside and inside double quotes.
     */
    private enum State
    {
        NORMAL, VARIABLE;
    }

    private final Message message;
    private final IContext context;

    /**
     * Index of the most recent closing brace seen by proceedInternal; it lives on the instance and
     * is carried across calls without being reset.
     */
    private int lastClosingBraceIndex = 0;

    public VariablesParser(IContext context, Message message)
    {
        this.context = context;
        this.message = message;
    }

    /**
     * Expands every placeholder in the input, in the given format.
     */
    public String proceed(String value, ContentFormatType format)
    {
        return proceedInternal(value, format, false);
    }

    /**
     * Null or empty input is returned as is. Braces do not nest. An unterminated variable is
     * written back literally, so "a{b" stays "a{b". With firstOnly set, returns right after the first
     * replacement and drops the rest of the input.
     */
    private String proceedInternal(String value, ContentFormatType format, boolean firstOnly)
    {
        if (value == null || value.isEmpty())
        {
            return value;
        }

        State state = State.NORMAL;
        StringBuilder builder = new StringBuilder();
        StringBuilder variable = new StringBuilder();

        for (int index = 0; index < value.length(); index++)
        {
            char at = value.charAt(index);

            switch (state)
            {
                case NORMAL:
                    if (at == '{')
                    {
                        state = State.VARIABLE;
                        // Each opening brace starts a fresh name buffer, so a name never carries
                        // text from an earlier placeholder.
                        variable = new StringBuilder();
                    }
                    else
                    {
                        builder.append(at);
                    }

                    break;

                case VARIABLE:
                    if (at == '}')
                    {
                        state = State.NORMAL;
                        lastClosingBraceIndex = index;
                        // E.g. "Hi {name}!" whose lookup returns Bob becomes "Hi Bob!".
                        String valueToPut = proceed(format, variable.toString());
                        builder.append(valueToPut);

                        String variableToReplace = variable.toString();
                        // Logging is optional: a null context or a context without a trace skips
                        // it, and the expansion result is unchanged.
                        Optional.ofNullable(this.context)
                                .map(c -> c.get(IMessageProcessingTrace.class))
                                .ifPresent(trace -> trace.info("Replaced variable '%s' with '%s'",
                                        variableToReplace, valueToPut));

                        if (firstOnly)
                        {
                            return builder.toString();
                        }
                    }
                    else if (at == '{')
                    {
                        // A second opening brace inside a name abandons it; the first brace and
                        // the collected characters are written back as plain text.
                        state = State.NORMAL;
                        builder.append("{");
                        builder.append(variable);
                    }
                    else
                    {
                        variable.append(at);
                    }
                    break;
            }
        }

        // Input that ends inside a name gets its brace and collected characters written back, so
        // nothing is lost.
        if (state != State.NORMAL)
        {
            builder.append("{");
            builder.append(variable);
        }

        return builder.toString();
    }

    private String proceed(ContentFormatType format, String variable)
    {
        String result = proceed(this.message, format, variable);
        // An unresolved name is kept as written, e.g. {unknown} stays {unknown}, and this literal
        // is not HTML-escaped.
        if (result == null) return "{" + variable + "}";
        switch (format)
        {
            case TEXT:
                return result;

            case HTML:
                // The photo, an image tag around base64 data, and the per-line file names, which
                // escape their own entries, are inserted unescaped. Every other value is
                // HTML-escaped.
                return isSpecialVariable(variable)
                        ? result
                        : StringEscapeUtils.escapeHtml4(result);

            default:
                // Reached only for a format constant other than TEXT and HTML.
                throw new IncompatibleClassChangeError();
        }
    }

    private boolean isSpecialVariable(String variable)
    {
        // The photo name must match exactly, ignoring case. The per-line filenames name is
        // compared only on its trimmed part before the first colon, so filenames_perline:prefix
        // also counts.
        return UserAttributeType.PHOTO.getPlaceholder().equalsIgnoreCase(variable)
                || MessageAttachmentsFilenamesPerLinesVar.PLACEHOLDER.equalsIgnoreCase(variable.split(":", 2)[0].trim());
    }

    public String[] proceedWithSplit(String value, ContentFormatType format)
    {
        // Expansion runs before splitting, so spaces inside substituted values also split
        // arguments unless those values were quoted.
        String args = proceed(value, format);
        return split(args);
    }

    private String[] split(String args)
    {
        State state = State.NORMAL;

        // Leading and trailing whitespace is dropped; only inner spaces split.
        args = args.trim();
        ArrayList<String> array = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();

        for (int index = 0; index < args.length(); index++)
        {
            char c = args.charAt(index);
            switch (state)
            {
                case NORMAL:
                    // Each space outside quotes ends a token, and repeated spaces yield empty
                    // tokens, e.g. "a  b" gives a, an empty string, and b.
                    if (c == ' ')
                    {
                        array.add(builder.toString());
                        builder = new StringBuilder();
                        continue;
                    }
                    else if (c == '"')
                    {
                        // Quote characters are kept in the token, e.g. say "hi there" gives say
                        // and "hi there" with its quotes.
                        state = State.VARIABLE;
                    }
                    break;

                case VARIABLE:
                    if (c == '"')
                    {
                        state = State.NORMAL;
                    }
                    break;
            }

            // Reached for every character except a splitting space, which continue skips.
            builder.append(c);
        }

        // The last token is always added, so empty input gives one empty string.
        array.add(builder.toString());
        return array.toArray(new String[array.size()]);
    }

    @Override
    public String getName()
    {
        // The parser answers to no placeholder name of its own.
        return null;
    }
}
