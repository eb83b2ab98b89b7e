/*
 * Runs a list of action descriptors against one message. The constructor registers a handler per
 * descriptor class, and every handler shares the same Message instance. proceed() then dispatches
 * each descriptor in list order, so later actions see earlier changes. postProcessing() finishes
 * the message: it shuffles the subject under a demo or missing license, then applies pending body
 * changes. Logging goes through the optional IMessageProcessingTrace taken from the context.
 */
package msh.app.lib.action;

import jakarta.mail.internet.MimeUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;

import msh.app.lib.Header;
import msh.app.lib.IO;
import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.action.desc.AddDisclaimerActionDesc;
import msh.app.lib.action.desc.AddSignatureActionDesc;
import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.desc.AttachCompressActionDesc;
import msh.app.lib.action.desc.AttachRemoveNameActionDesc;
import msh.app.lib.action.desc.AttachRemoveSizeActionDesc;
import msh.app.lib.action.desc.AttachRemoveTypeActionDesc;
import msh.app.lib.action.desc.AttachSaveActionDesc;
import msh.app.lib.action.desc.AttachStripActionDesc;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.action.desc.BlockMessageActionDesc;
import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.action.desc.HeaderAddActionDesc;
import msh.app.lib.action.desc.HeaderRemoveActionDesc;
import msh.app.lib.action.desc.HeaderReplaceActionDesc;
import msh.app.lib.action.desc.MoveAllRecipientsToBccActionDesc;
import msh.app.lib.action.desc.NewMessageActionDesc;
import msh.app.lib.action.desc.RecipientAddActionDesc;
import msh.app.lib.action.desc.RecipientRemoveActionDesc;
import msh.app.lib.action.desc.SubjectModifyActionDesc;
import msh.app.lib.action.desc.SubjectRewriteActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.dispatcher.MultiCommands;
import msh.lib.base.dispatcher.iface.ICmdHandler;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

public class ActionExecutor {
    private final ILicense license;
    /**
     * Maps descriptor classes to the handlers registered in the constructor. proceed() dispatches
     * through it.
     */
    private final MultiCommands<IActionDesc> commands = new MultiCommands<>();
    private Message message = null;
    private IMessageProcessingTrace messageProcessingTrace;

    /**
     * Needs an IEnvContext and a TemplateCollection in the context and throws
     * UnsupportedOperationException when either is missing. The trace may be absent.
     */
    public ActionExecutor(IContext context, Message original, ILicense license) {
        message = original;
        this.license = license;
        this.messageProcessingTrace = context.get(IMessageProcessingTrace.class);

        IEnvContext env = context.get(IEnvContext.class);
        if (Objects.isNull(env)) {
            throw new UnsupportedOperationException("PROVIDE VALID IENVCONTEXT!");
        }

        TemplateCollection templates = context.get(TemplateCollection.class);
        if (templates == null) {
            throw new UnsupportedOperationException("PROVIDE VALID TEMPLATES!");
        }

        // fill commands
        add(AttachAddActionDesc.class, new AttachAddAction(context, getMessage()));
        add(AttachCompressActionDesc.class, new AttachCompressAction(context, getMessage()));
        add(AttachRemoveNameActionDesc.class, new AttachRemoveNameAction(context, getMessage()));
        add(AttachRemoveSizeActionDesc.class, new AttachRemoveSizeAction(context, getMessage()));
        add(AttachRemoveTypeActionDesc.class, new AttachRemoveTypeAction(context, getMessage()));
        add(AttachSaveActionDesc.class, new AttachSaveAction(context, getMessage()));
        add(AttachStripActionDesc.class, new AttachStripAction(context, getMessage(), env.get(IO.DIRPATH_TEMPLATES), templates));

        add(BlockMessageActionDesc.class, new BlockMessageAction(context, getMessage()));

        add(RecipientAddActionDesc.class, new RecipientAddAction(context, getMessage()));
        add(RecipientRemoveActionDesc.class, new RecipientRemoveAction(context, getMessage()));

        add(HeaderAddActionDesc.class, new HeaderAddAction(context, getMessage()));
        add(HeaderReplaceActionDesc.class, new HeaderReplaceAction(context, getMessage()));
        add(HeaderRemoveActionDesc.class, new HeaderRemoveAction(context, getMessage()));

        add(SubjectModifyActionDesc.class, new SubjectModifyAction(context, getMessage()));
        add(SubjectRewriteActionDesc.class, new SubjectRewriteAction(context, getMessage()));

        {
            // The forward action alone receives a header collection, preloaded with the
            // FORWARD_MESSAGE header. New messages get MimeHeader.NEW_MESSAGE directly instead.
            MimeHeaderCollection mimeHeaders = new MimeHeaderCollection();
            mimeHeaders.add(MimeHeader.FORWARD_MESSAGE);

            add(ForwardMessageActionDesc.class, new ForwardMessageAction(context, getMessage(), mimeHeaders, templates, env.get(IO.DIRPATH_TEMPLATES)));
        }

        add(NewMessageActionDesc.class, new NewMessageAction(context, getMessage(), env.get(IO.DIRPATH_TEMPLATES), templates, MimeHeader.NEW_MESSAGE));
        add(MoveAllRecipientsToBccActionDesc.class, new MoveAllRecipientsToBccAction(context, getMessage()));

        add(AddDisclaimerActionDesc.class, new AddDisclaimerAction(context, getMessage(), templates));
        add(AddSignatureActionDesc.class, new AddSignatureAction(context, getMessage(), templates));

        add(AutoreplyMessageActionDesc.class, new AutoreplyMessageAction(context, getMessage(), env.get(IO.DIRPATH_TEMPLATES), templates));
    }

    @SuppressWarnings("SameParameterValue")
    protected void add(Class<?> c, ICmdHandler<IActionDesc> h) {
        commands.add(c, h);
    }

    /**
     * The returned status is read from the message after all actions ran, so it reflects whatever
     * the actions set on it.
     */
    public MilterHandlerStatus proceed(List<IActionDesc> actions) {
        // An empty list leaves the message untouched and returns its current status.
        if (actions.isEmpty()) {
            info("No actions to execute.");
            return message.getMilterHandlerStatus();
        }

        for (IActionDesc actionDesc : actions) {
            try {
                info(String.format("Action --> %s", actionDesc.getActionName()));
                // The handler's return value is ignored. A thrown exception is logged and the loop
                // moves on to the next action instead of aborting.
                commands.invokeWithReturn(actionDesc);
                info("Done.");
            } catch (Exception e) {
                if (messageProcessingTrace != null)
                    messageProcessingTrace.exception(e);
            }
        }

        return message.getMilterHandlerStatus();
    }

    protected Message getMessage() {
        return message;
    }

    public void info(String info) {
        if (messageProcessingTrace == null)
            return;
        messageProcessingTrace.info(info);
    }

    public void exception(Exception ex) {
        if (messageProcessingTrace == null)
            return;
        messageProcessingTrace.exception(ex);
    }

    @SneakyThrows
    public void postProcessing() {
        // demo version: shuffle the subject
        if (Objects.isNull(license.getLicenseType()) || LicenseType.DEMO.equals(license.getLicenseType())) {
            info("DEMO MODE: shuffle the subject...");

            // A null subject becomes an empty array. Splitting on single whitespace characters
            // keeps empty tokens from runs of spaces, and those are shuffled too. Example:
            // "Quarterly report draft" may become "draft Quarterly report".
            String[] subject = Optional.ofNullable(getMessage().getSubject())
                    .map(s -> s.split("\\s"))
                    .orElse(new String[0]);

            // Arrays.asList is backed by the array, so the shuffle reorders it in place.
            List<String> subjectTokens = Arrays.asList(subject);
            Collections.shuffle(subjectTokens);

            // encodeText returns ASCII text unchanged and RFC 2047-encodes text with non-ASCII
            // characters before it is stored as the header.
            String shuffledSubject = MimeUtility.encodeText(String.join(" ", subjectTokens));

            info("Shuffled subject: %s".formatted(shuffledSubject));

            getMessage().setHeader(Header.SUBJECT, shuffledSubject);
        }

        // Runs for every license type, after the demo shuffle.
        getMessage().applyBodyChanges();
    }
}
