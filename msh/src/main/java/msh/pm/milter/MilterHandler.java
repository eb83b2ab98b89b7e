/*
 * Handles end of message for the milter: eom marks the collected state as resettable, turns the
 * collector's data into a Message, and builds a MessageProcessor from services in the shared
 * context and the data receiver. The processor's status and deinit choice are then returned
 * through the base class's status method. The processor receives a callback that unpacks its
 * request record into the base class's message-dump method.
 */
package msh.pm.milter;

import com.sendmail.jilter.JilterEOMActions;
import com.sendmail.jilter.JilterStatus;

import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.Message;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.helpers.BufferedReadFileToString;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.log.MessageLogDto;
import msh.app.lib.log.MessageLogger;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.processor.MessageProcessor;
import msh.app.lib.protector.ThresholdProtector;
import msh.app.lib.sendmessage.SendMessageService;
import msh.app.lib.settings.IPostfixMilterSettings;
import msh.app.milter.MilterHandlerBase;
import msh.app.milter.actions.MilterMessageActionsImpl;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;
import msh.pm.milter.iface.IDataReceiver;

@Slf4j
public class MilterHandler extends MilterHandlerBase {

    /**
     * Source of the license and settings, both fetched again on each eom.
     */
    private final IDataReceiver dataReceiver;

    public MilterHandler(IContext context, IDataReceiver dataReceiver) {
        super(context);
        this.dataReceiver = dataReceiver;
    }

    @Override
    public JilterStatus eom(JilterEOMActions eomActions, Properties properties) {
        // Defaults used when anything below throws: CONTINUE with deinit, so state is still reset
        // and, if the message was built, its summary is logged.
        MilterHandlerStatus handlerStatus = MilterHandlerStatus.CONTINUE;
        boolean deinit = true;
        Message message = null;

        try {
            // Set first so that even a failing eom can reset the collected state.
            canDeinit = true;
            addMacros(properties);

            message = getMilterDataCollector().toMessage(new MilterMessageActionsImpl(eomActions));

            // Stored on the instance because status reads it when flushing the message log.
            messageLogDto = MessageLogDto.from(message);

            IEnvContext envContext = context.get(IEnvContext.class);
            ILicense license = dataReceiver.getLicense();
            // The cast requires the settings object to implement IPostfixMilterSettings; otherwise
            // the catch applies the defaults.
            IPostfixMilterSettings postfixMilterSettings = (IPostfixMilterSettings) dataReceiver.getSettings();
            MessageLogger messageLogger = (MessageLogger) context.get(IMessageLogger.class);
            ThresholdProtector thresholdProtector = context.get(ThresholdProtector.class);
            BufferedReadFileToString bufferedReadFileToString = context.get(BufferedReadFileToString.class);
            DirectoryServiceCacheQueryService userAttributesQueryService = context.get(DirectoryServiceCacheQueryService.class);

            // A new processor is built for each message, so it holds no state between messages.
            MessageProcessor messageProcessor = new MessageProcessor(
                    envContext,
                    license,
                    postfixMilterSettings,
                    messageLogger,
                    thresholdProtector,
                    bufferedReadFileToString,
                    userAttributesQueryService,
                    context.getAs(SendMessageService.class),
                    MessageLogDto::from,
                    this::persistMessageContentIfNeeded
                ) {};

            MessageProcessor.MilterHandlerStatusResponse statusResponse = messageProcessor.proceed(message);

            handlerStatus = statusResponse.milterHandlerStatus();
            // A false deinit keeps canDeinit true, so a later close performs the reset.
            deinit = statusResponse.deinit();
        } catch (Exception exc) {
            log.error(exc.getMessage(), exc);
        }

        return status(handlerStatus, deinit, message);
    }

    /**
     * Adapts the processor's request record to the base class's parameter list.
     */
    private void persistMessageContentIfNeeded(MessageProcessor.PersistMessageContentRequest persistMessageContentRequest) {
        super.persistMessageContentIfNeeded(
                persistMessageContentRequest.diagnosticLogsConfig(),
                persistMessageContentRequest.type(),
                persistMessageContentRequest.originalFrom(),
                persistMessageContentRequest.originalSubject(),
                persistMessageContentRequest.message()
        );
    }
}
