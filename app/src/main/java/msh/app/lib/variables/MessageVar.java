/*
 * Groups the placeholders that come from the message under one unnamed variable. A parent passes
 * it each full placeholder text, and AbstractVariable dispatches that text to the child with the
 * matching name. On the first proceed call, the sender's directory attributes are added as further
 * children, found by comparing the sender's address case-insensitively against the cached users.
 */
package msh.app.lib.variables;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import msh.app.lib.Message;
import msh.app.lib.ParticipantType;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.variables.iface.AbstractVariable;
import msh.app.lib.variables.userattributes.UserAttributeVariablesBuilder;
import msh.lib.base.iface.IContext;

/**
 * The message's own values: {sender}, {recipients}, {filenames}, {filenames_perline:URI} and the
 * sender's directory attributes, looked up in the cache on first use.
 */
public class MessageVar extends AbstractVariable
{
    private final IContext context;
    /**
     * This flag is set before the lookup, so the lookup runs at most once per instance, even when
     * there is no cache service or no matching user.
     */
    private boolean attributesAdded = false;

    public MessageVar(IContext context)
    {
        this.context = context;
        add(of("sender", (message, arg) -> message.getSender().getAddress()));
        // Lists only TO recipients, joined by a comma and a space, for example "a@x, b@y".
        add(of("recipients", (message, arg) -> message.getRecipients(List.of(ParticipantType.TO)).stream()
                .map(p -> p.mailAddress().getAddress()).collect(Collectors.joining(", "))));
        add(new MessageAttachmentsFilenamesVar(context));
        add(new MessageAttachmentsFilenamesPerLinesVar(context));
    }

    @Override
    public String getName()
    {
        // A null name makes AbstractVariable hand this variable the whole placeholder text instead
        // of matching it by name.
        return null;
    }

    @Override
    public String proceed(Message message, ContentFormatType format, String variable)
    {
        if (!attributesAdded)
        {
            attributesAdded = true;
            String sender = message.getSender().getAddress();
            Optional.ofNullable(context.get(DirectoryServiceCacheQueryService.class))
                    .flatMap(s -> s.getUsersAttributesList().stream().filter(a -> sender.equalsIgnoreCase(a.email())).findFirst())
                    .ifPresent(a -> addAll(UserAttributeVariablesBuilder.from(a)));
        }
        return super.proceed(message, format, variable);
    }
}
