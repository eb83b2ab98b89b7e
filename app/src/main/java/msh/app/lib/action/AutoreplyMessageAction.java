/*
 * Sends automatic replies to the sender of the current message. The multi-recipients map and the
 * matcher pick the addresses to reply from. For each of them, an optional loop-protection
 * threshold keyed by rule id and original sender is checked before a reply is built and sent. A
 * reply gets an optionally shuffled subject, reply headers, a body from a template with variables
 * expanded, and optionally the original message as an attachment or below the reply text. proceed
 * always returns false, and an exception stops the remaining replies for the message.
 */
package msh.app.lib.action;

import java.io.ByteArrayOutputStream;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;
import msh.app.lib.Attachment;
import msh.app.lib.AttachmentCollection;
import msh.app.lib.ComparisonType;
import msh.app.lib.DisclaimerTopPositionFinder;
import msh.app.lib.Header;
import msh.app.lib.Message;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.MultiRecipientsMatcher;
import msh.app.lib.TemplateInserter;
import msh.app.lib.action.desc.AutoreplyMessageActionDesc;
import msh.app.lib.action.iface.ActionBase;
import msh.app.lib.helpers.MessageHelper;
import msh.app.lib.helpers.MimeMessageHelper;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.protector.Threshold;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.req.desc.iface.IMessageCountProtectionReqDesc;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.templates.AutoreplySubjectUseType;
import msh.app.lib.templates.ContentFormatType;
import msh.app.lib.templates.OriginalMessageAttachType;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.variables.MessageSubjectVar;
import msh.app.lib.variables.MessageVar;
import msh.app.lib.variables.MiscVar;
import msh.app.lib.variables.VariablesParser;
import msh.lib.base.iface.IContext;

public class AutoreplyMessageAction extends ActionBase<AutoreplyMessageActionDesc> {
    /**
     * Filled with the rule id and the original sender's address. The reply-from address is not
     * part of the key, so every reply sent for one rule to one sender shares the same threshold.
     */
    public static final String THRESHOLD_KEY = "%s-autoreply-%s";

    private IContext context;
    private Message message;
    private String templatesDirPath;
    private TemplateCollection templates;

    public AutoreplyMessageAction(IContext ctx, Message message, String templatesDirPath, TemplateCollection templates) {
        super(ctx);
        this.context = ctx;
        this.message = message;
        this.templatesDirPath = templatesDirPath;
        this.templates = templates;
    }

    /**
     * The loop over senders is inside the try, so an exception while replying from one address is
     * logged and the later addresses get no reply.
     */
    @Override
    public boolean proceed(AutoreplyMessageActionDesc desc) {
        try {
            var multiDesc = context.get(MultiRecipientsMapDesc.class);
            // Without a map, or with an empty one, there is nobody to reply as, so nothing is
            // sent.
            if (multiDesc == null || multiDesc.getCollection().isEmpty()) {
                info("Multi recipients map is empty.");
                return false;
            }

            var matcher = new MultiRecipientsMatcher(context, desc, message);
            matcher.proceed(multiDesc.getCollection());
            var autoreplySendersList = matcher.getAutoreplySendersList();
            autoreplySendersList.forEach(sender -> sendAutoreplyIfProtectionNotExceeded(desc, sender));
        } catch (Exception e) {
            exception(e);
        }
        return false;
    }

    private void sendAutoreplyIfProtectionNotExceeded(AutoreplyMessageActionDesc desc, String sender) {
        var ruleId = desc.getActionRuleId();
        var messageSenderAddress = message.getSender().getAddress();
        var thresholdKey = THRESHOLD_KEY.formatted(ruleId, messageSenderAddress);

        // A missing ThresholdProtector throws NoSuchElementException, which proceed catches and
        // logs.
        var thresholdProtector = Optional.ofNullable(context.get(ThresholdProtector.class))
                .orElseThrow();

        var messageCountProtectionReqDesc = desc.getProtection();
        var loopProtectionIsActive = messageCountProtectionReqDesc.isActive();
        var detailsAboutLoopProtectionString = "No more than %d times per %d %s.".formatted(
                messageCountProtectionReqDesc.getMaxValue(),
                messageCountProtectionReqDesc.getIntervalValue(),
                messageCountProtectionReqDesc.getPer());

        info("Checking loop protection. %s".formatted(loopProtectionIsActive
                ? detailsAboutLoopProtectionString
                : "Not active."));

        // When protection is inactive, the threshold is not consulted at all and the reply is
        // always sent.
        if (loopProtectionIsActive) {
            var thresholdProtectorResult = thresholdProtector.isExceeded(
                    thresholdKey,
                    mapThreshold(messageCountProtectionReqDesc));
            info("Loop protection %s: %d".formatted(
                    thresholdProtectorResult.isExceeded() ? "exceeded" : "not exceeded",
                    thresholdProtectorResult.numberOfEntries()
            ));
            if (thresholdProtectorResult.isExceeded()) {
                return;
            }
        }

        info("Preparing autoreply...");
        prepareAndSendAutoreply(desc, sender);
    }

    /**
     * The configured maximum is compared with GT over the configured interval value and unit.
     */
    private Threshold mapThreshold(IMessageCountProtectionReqDesc protection) {
        return new Threshold(protection.getMaxValue(),
                ComparisonType.GT,
                protection.getIntervalValue(),
                protection.getPer());
    }

    /**
     * The reply goes from the matched sender address to the original sender. The subject is built
     * first and shuffled afterwards, so a prepended text can end up anywhere in a shuffled
     * subject. The format decides whether the body is set as HTML or as plain text.
     */
    private void prepareAndSendAutoreply(AutoreplyMessageActionDesc desc, String sender) {
        var autoreplyMessageBuilder = MimeMessageHelper.builder()
                .from(sender)
                .to(message.getSender().getAddress())
                .subject(shuffleSubjectIfNeeded(buildSubject(
                        message.getSubject(),
                        desc.getSubjectUseType(),
                        desc.getSubjectPrepend(),
                        desc.getSubjectThis())));

        autoreplyMessageBuilder.headers(buildHeaderCollection(desc.getHeaders()));
        buildAttachment(desc.getOriginalMessageAttach())
                .ifPresent(attachment -> autoreplyMessageBuilder.attachments(AttachmentCollection.of(attachment)));

        if (desc.getFormat().equals(ContentFormatType.HTML)) {
            autoreplyMessageBuilder.html(buildBody(desc));
        } else {
            autoreplyMessageBuilder.text(buildBody(desc));
        }

        ZonedDateTime sentDate = this.message.getSentDate();
        // The reply is dated one second after the original's sent date, not the current time. The
        // sent date is in the system zone, in which the builder places the local date and time.
        autoreplyMessageBuilder.sentDate(sentDate.plusSeconds(1).toLocalDateTime());

        var sendMessageService = context.getAs(SendMessageService.class);
        // The trace is set on the shared service instance just before each send, so the send is
        // logged to this message's trace.
        sendMessageService.setMessageProcessingTrace(context.getAs(IMessageProcessingTrace.class));
        sendMessageService.send(autoreplyMessageBuilder.build());
    }

    /**
     * Copies the configured headers and adds the auto-reply marker, In-Reply-To with the original
     * id, and References. For example, existing References "<a> <b>" and id "<c>" give "<a> <b>
     * <c>". With no References header the joined value starts with a space, which trim removes,
     * leaving "<c>".
     */
    private MimeHeaderCollection buildHeaderCollection(MimeHeaderCollection headers) {
        var newHeaders = new MimeHeaderCollection(headers);
        newHeaders.add(MimeHeader.AUTO_REPLY_MESSAGE);
        newHeaders.add(MimeHeader.of(Header.IN_REPLY_TO, message.getMessageID()));

        var references = "%s %s".formatted(
                message.getOneHeader(Header.REFERENCES)
                        .map(MimeHeader::getValue)
                        .orElse(""),
                message.getMessageID());

        newHeaders.add(MimeHeader.of(Header.REFERENCES, references.trim()));
        return newHeaders;
    }

    /**
     * SneakyThrows lets checked I/O and messaging errors pass up unchecked to the catch in
     * proceed.
     */
    @SneakyThrows
    private Optional<Attachment> buildAttachment(OriginalMessageAttachType originalMessageAttach) {
        if (!originalMessageAttach.equals(OriginalMessageAttachType.ATTACH_ORIGINAL_AS_ATTACHMENT)) {
            return Optional.empty();
        }

        // The whole raw original, attachments included, is serialized into memory and attached as
        // message/rfc822.
        try (var outputStream = new ByteArrayOutputStream()) {
            message.getMimeMessage().writeTo(outputStream);
            return Optional.of(Attachment.of("original-message.eml",
                    outputStream.toByteArray(),
                    "message/rfc822"));
        }
    }

    /**
     * A missing template only logs a warning and yields an empty body, and variable expansion
     * still runs on it. The finished text is returned as it is, or placed together with the
     * original body when the original is to go under the reply.
     */
    private String buildBody(AutoreplyMessageActionDesc desc) {
        var templateContent = templates.findById(desc.getTemplateId()).map(template -> {
            if (desc.getFormat().equals(ContentFormatType.HTML)) {
                return template.html();
            }
            return template.text();
        }).map(Template.TemplateBody::content).orElseGet(() -> {
            warn("Template with id %s not found.".formatted(desc.getTemplateId()));
            return "";
        });

        var variablesParser = new VariablesParser(context, message);
        variablesParser.add(new MessageVar(context));
        variablesParser.add(new MessageSubjectVar());
        variablesParser.add(new MiscVar());
        templateContent = variablesParser.proceed(templateContent, desc.getFormat());
        return switch (desc.getOriginalMessageAttach()) {
            case ATTACH_ORIGINAL_AS_ATTACHMENT, DO_NOT_ATTACH_ORIGINAL -> templateContent;
            case ATTACH_ORIGINAL_UNDER_REPLY -> buildOriginalUnderReply(desc, templateContent);
        };
    }

    @SneakyThrows
    private String buildOriginalUnderReply(AutoreplyMessageActionDesc desc, String templateContent) {
        var finder = new DisclaimerTopPositionFinder();
        var inserter = new TemplateInserter(context, finder);
        var currentBody = MessageHelper.getBodyContent(message.getMimeMessage(), desc.getFormat());
        return inserter.addTemplate(desc.getFormat(), currentBody, templateContent);
    }

    private String buildSubject(String subject,
                                AutoreplySubjectUseType useType,
                                String subjectPrepend,
                                String subjectThis) {
        // The switch covers every use type, so a null use type throws NullPointerException. For
        // example, prepend "Re:" and subject "Hello" give "Re: Hello", joined by a single space.
        return switch (useType) {
            case USE_ORIGINAL_SUBJECT -> subject;
            case USE_ORIGINAL_WITH_PREPEND -> "%s %s".formatted(subjectPrepend, subject);
            case USE_THIS_SUBJECT -> subjectThis;
        };
    }

    /**
     * Shuffling is on for a DEMO license and also when no license is in the context at all.
     */
    private boolean shouldShuffleSubject() {
        return Optional.ofNullable(context.get(ILicense.class))
                .map(ILicense.class::cast)
                .map(ILicense::getLicenseType)
                .map(type -> type.equals(LicenseType.DEMO))
                .orElse(true);
    }

    private String shuffleSubjectIfNeeded(String subject) {
        if (!shouldShuffleSubject()) {
            return subject;
        }

        info("DEMO MODE: shuffle the subject...");

        // Splits on each single whitespace character, so two spaces in a row yield an empty token,
        // which shows up as an extra space after joining. The list from Arrays.asList allows set,
        // so shuffling it in place works; for example "Out of office" may come back as "office Out
        // of".
        List<String> subjectTokens = Arrays.asList(subject.split("\\s"));
        Collections.shuffle(subjectTokens);

        String shuffledSubject = String.join(" ", subjectTokens);
        info("Shuffled subject: %s".formatted(shuffledSubject));
        return shuffledSubject;
    }
}
