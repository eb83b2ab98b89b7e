/*
 * Runs one mail message through license checks, a skip for messages the application generated
 * itself, diagnostic logger setup, four rule sets and one action execution pass, then returns a
 * status response. Everything happens in proceed, which calls the two injected handlers: one to
 * prepare the log DTO, and one to persist message content before and after the rule phase. A
 * ContextAdapter built for each message carries the trace, services and settings into
 * proceedWithRules and ActionExecutor. The deinit flag is false for the license early returns and
 * true for every return after the log DTO is prepared.
 */
package msh.app.lib.processor;

import java.util.LinkedList;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import msh.app.lib.AttachmentCollection;
import msh.app.lib.DEFS;
import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.Header;
import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.MessageDump;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.MimeHeader;
import msh.app.lib.MimeHeaderCollection;
import msh.app.lib.MultiRecipientsMapDesc;
import msh.app.lib.ServerConfig;
import msh.app.lib.action.ActionCollector;
import msh.app.lib.action.ActionExecutor;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.IActionDescCollection;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.iface.ISignatureSettings;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.lib.log.MessageLogger;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.ContextAdapter;
import msh.lib.base.helpers.StringHelper;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

@AllArgsConstructor
public abstract class MessageProcessor {

    private final IEnvContext envContext;
    private final ILicense license;
    private final IPostfixMilterSettings postfixMilterSettings;
    private final MessageLogger messageLogger;
    private final ThresholdProtector thresholdProtector;
    private final BufferedReadFileToString bufferedReadFileToString;
    private final DirectoryServiceCacheQueryService directoryServiceCacheQueryService;
    private final SendMessageService sendMessageService;

    /**
     * Called once per licensed message, before the own-message check, so messages skipped by that
     * check still have their DTO prepared.
     */
    private final Consumer<Message> prepareMessageLogDtoHandler;
    /**
     * Called twice per fully processed message: with BEFORE_UPDATE before any rule runs and with
     * AFTER_UPDATE after post-processing.
     */
    private final Consumer<PersistMessageContentRequest> persistMessageContentHandler;

    public MilterHandlerStatusResponse proceed(Message message) {
        IMessageProcessingTrace messageProcessingTrace = message.getProcessingTrace();

        // The id header is set before any early return, so unlicensed or skipped messages still
        // carry it.
        message.setHeader(Header.X_MSH_ID, message.getMshId());

        // Each of the three license gates returns ACCEPT with deinit false and a null message, so
        // no rules, dumps or DTO preparation happen.
        if (license == null) {
            messageProcessingTrace.info("Skipping processing message: No license.");
            return new MilterHandlerStatusResponse(MilterHandlerStatus.ACCEPT, false);
        }

        ILicenseValid licenseValid = license.getLicenseValid();
        if (licenseValid == null) {
            messageProcessingTrace.info("Skipping processing message: Cannot validate license.");
            return new MilterHandlerStatusResponse(MilterHandlerStatus.ACCEPT, false);
        }
        if (!licenseValid.getValue()) {
            messageProcessingTrace.info("Skipping processing message: License is not valid: %s", licenseValid.getReason());
            return new MilterHandlerStatusResponse(MilterHandlerStatus.ACCEPT, false);
        }

        messageProcessingTrace.info("-- Preprocessing --");

        AttachmentCollection attachmentCollection = message.getAttachmentCollection();

        messageProcessingTrace.info(StringHelper.format("Found {} attachments.", attachmentCollection.size()));

        prepareMessageLogDtoHandler.accept(message);

        // This skip returns deinit true because the log DTO has already been prepared by this
        // point.
        if (shouldSkipOwnGeneratedMessages(message.getHeaderCollection(), messageProcessingTrace)) {
            return new MilterHandlerStatusResponse(MilterHandlerStatus.ACCEPT, true);
        }

        ServerConfig serverConfig = postfixMilterSettings.getServerConfig();
        // Sender and subject are captured once, before any action runs, and both persist requests
        // report these values even if actions later alter the message.
        MailAddress originalFrom = message.getSender();
        String originalSubject = message.getSubject();

        persistMessageContentHandler.accept(
                new PersistMessageContentRequest(serverConfig.getDiagnosticLogsConfig(), MessageDump.Type.BEFORE_UPDATE, originalFrom, originalSubject, message));

        // The logger is reconfigured from the diagnostics settings on every message. A null logger
        // throws only after the BEFORE_UPDATE content has already been persisted.
        if (Objects.nonNull(messageLogger)) {

            DiagnosticLogsConfig diagnosticLogsConfig = serverConfig.getDiagnosticLogsConfig();

            messageLogger.setEnabled(diagnosticLogsConfig.isDiagnosticsEnabled());
            messageLogger.setMaxLogsCount(diagnosticLogsConfig.getLogsOld());
            messageLogger.setOnlyErrors(diagnosticLogsConfig.isStoreOnlyErrors());
            messageLogger.setFilterBySenderEmailEnabled(diagnosticLogsConfig.isFilterBySenderEmail());
            messageLogger.setFilterSenderEmail(diagnosticLogsConfig.getFilterSenderEmail());
            messageLogger.setFilterBySubjectWordEnabled(diagnosticLogsConfig.isFilterBySubjectWord());
            messageLogger.setFilterSubjectWord(diagnosticLogsConfig.getFilterSubjectWord());

        }
        else {
            throw new UnsupportedOperationException("PROVIDE VALID IMESSAGELOGGER");
        }

        // The context is keyed by class. It gets a fresh MultiRecipientsMapDesc per message, which
        // recipient requirements fill with the addresses they matched.
        ContextAdapter messageContext = new ContextAdapter();
        messageContext.put(IMessageProcessingTrace.class, messageProcessingTrace);
        messageContext.put(IEnvContext.class, envContext);
        messageContext.put(ThresholdProtector.class, thresholdProtector);
        messageContext.put(BufferedReadFileToString.class, bufferedReadFileToString);
        messageContext.put(TemplateCollection.class, postfixMilterSettings.getTemplateDescCollection());
        messageContext.put(ISignatureSettings.class, postfixMilterSettings.getSignatureSettings());
        messageContext.put(MultiRecipientsMapDesc.class, new MultiRecipientsMapDesc());
        messageContext.put(ILicense.class, license);
        messageContext.put(DirectoryServiceCacheQueryService.class, directoryServiceCacheQueryService);
        messageContext.put(SendMessageService.class, sendMessageService);

        messageProcessingTrace.info("-- Policy rules --");
        // All four rule phases share the same context instance, so anything written into it during
        // collection accumulates across policy, autoresponder, signature and disclaimer rules.
        IActionDescCollection policyRulesActions = proceedWithRules(messageContext, message, license, postfixMilterSettings.getPolicyRules());

        messageProcessingTrace.info("-- Autoresponder rules --");
        IActionDescCollection autoresponderRulesActions = proceedWithRules(messageContext, message, license, postfixMilterSettings.getAutoresponderRules());

        messageProcessingTrace.info("-- Signature rules --");
        IActionDescCollection signatureRulesActions = proceedWithRules(messageContext, message, license, postfixMilterSettings.getSignatureRules());

        messageProcessingTrace.info("-- Disclaimer rules --");
        IActionDescCollection disclaimerRulesActions = proceedWithRules(messageContext, message, license, postfixMilterSettings.getDisclaimerRules());

        messageProcessingTrace.info("-- Executing --");
        ActionExecutor actionExecutor = new ActionExecutor(messageContext, message, license);

        // The order of the addAll calls sets the execution order: policy actions first, then
        // autoresponder, signature and disclaimer.
        LinkedList<IActionDesc> allActionsLinked = new LinkedList<>();
        allActionsLinked.addAll(policyRulesActions);
        allActionsLinked.addAll(autoresponderRulesActions);
        allActionsLinked.addAll(signatureRulesActions);
        allActionsLinked.addAll(disclaimerRulesActions);

        // The returned status is decided here, before post-processing, and is what the response
        // finally carries.
        MilterHandlerStatus handlerStatus = actionExecutor.proceed(allActionsLinked);

        messageProcessingTrace.info("-- Postprocessing --");
        actionExecutor.postProcessing();

        persistMessageContentHandler.accept(
                new PersistMessageContentRequest(serverConfig.getDiagnosticLogsConfig(), MessageDump.Type.AFTER_UPDATE, originalFrom, originalSubject, message));

        messageProcessingTrace.info("Done.");

        return new MilterHandlerStatusResponse(handlerStatus, true, message);
    }

    /**
     * Counts the active entries of rules.getActions(). If none is active, it returns an empty
     * collection and no ActionCollector is built. Otherwise the whole rules object is passed to
     * the collector. For example, 3 rules with 1 active logs "Rules: 3, active: 1" and then
     * collects.
     */
    private IActionDescCollection proceedWithRules(IContext context, Message message, ILicense license, IActionDesc rules) {
        IMessageProcessingTrace messageTrace = context.get(IMessageProcessingTrace.class);

        int numberOfRules = rules.getActions().size();

        int numberOfActive = 0;
        for (int index = 0; index < numberOfRules; index++) {
            IActionDesc rule = rules.getActions().getAt(index);
            numberOfActive += rule.isActive() ? 1 : 0;
        }
        messageTrace.info("Rules: %d, active: %d", numberOfRules, numberOfActive);

        if (numberOfActive == 0) {
            return new ActionDescCollection();
        }

        messageTrace.info("-- Collecting --");
        ActionCollector actionCollector = new ActionCollector(context, message);
        return actionCollector.proceed(rules);
    }

    /**
     * Only the presence of the X_MSH_TYPE header decides the skip. Its value is just logged, so
     * even an empty value causes the message to be skipped.
     */
    private boolean shouldSkipOwnGeneratedMessages(MimeHeaderCollection headers, IMessageProcessingTrace messageTrace) {
        MimeHeader mshTypeHeader = headers.getHeader(Header.X_MSH_TYPE);
        if (Objects.isNull(mshTypeHeader)) {
            return false;
        }

        String messageTypeHeaderValue = mshTypeHeader.getValue();
        messageTrace.info("Message sent by %s '%s', skipping.", DEFS.APP_NAME, messageTypeHeaderValue);
        return true;
    }

    public record MilterHandlerStatusResponse(MilterHandlerStatus milterHandlerStatus, boolean deinit, Message message) {

        /**
         * Used by the early-return paths; the message component is left null.
         */
        MilterHandlerStatusResponse(MilterHandlerStatus milterHandlerStatus, boolean deinit) {
            this(milterHandlerStatus, deinit, null);
        }
    }

    /**
     * Carries the diagnostics config, the dump type and the pre-rule sender and subject alongside
     * the possibly modified message.
     */
    public record PersistMessageContentRequest(DiagnosticLogsConfig diagnosticLogsConfig, MessageDump.Type type,
            MailAddress originalFrom, String originalSubject, Message message) {
    }
}
