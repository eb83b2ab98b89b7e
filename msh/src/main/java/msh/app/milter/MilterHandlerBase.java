/*
 * Collects the envelope sender, recipients, headers, body bytes and MTA macros that the jilter
 * library delivers through its callbacks into one MilterDataCollector, and turns handler statuses
 * into JilterStatus replies. envfrom replaces the collector so that each message starts fresh.
 * envrcpt, header, body and addMacros append to whichever collector is current, and
 * getMilterDataCollector creates one if none exists yet. Every callback answers through the status
 * overloads. Only when a caller asks for deinit and canDeinit is set does status log a one-line
 * summary, flush the message log and reset the collector and the flag. The collecting callbacks
 * catch and log their exceptions and still answer CONTINUE.
 */
package msh.app.milter;

import com.sendmail.jilter.JilterHandlerAdapter;
import com.sendmail.jilter.JilterStatus;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeUtility;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.DiagnosticLogsConfig;
import msh.app.lib.MailAddress;
import msh.app.lib.Message;
import msh.app.lib.MessageDump;
import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.MimeHeader;
import msh.app.lib.MtaMacro;
import msh.app.lib.Participant;
import msh.app.lib.ParticipantType;
import msh.app.lib.log.MessageLogDto;
import msh.app.lib.log.iface.IMessageLogger;
import msh.lib.base.SearchPatternType;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

@Slf4j
public class MilterHandlerBase extends JilterHandlerAdapter {

    /**
     * Registry of shared services; status reads the message logger from it and
     * persistMessageContentIfNeeded hands it to MessageDump, which is why the constructor rejects
     * null.
     */
    protected final IContext context;

    /**
     * Gate for the deinit branch of status: it starts false, a subclass sets it at end of message,
     * and status clears it after resetting, so a second deinit request (e.g. close after eom) does
     * nothing.
     */
    protected boolean canDeinit = false;

    /**
     * Set by a subclass; status passes it to the message logger only when it is non-null.
     */
    protected MessageLogDto messageLogDto;

    /**
     * Null until first use; read through getMilterDataCollector, which creates it on demand.
     */
    private MilterDataCollector milterDataCollector;

    public MilterHandlerBase(IContext context) {
        if (context == null)
            throw new UnsupportedOperationException("PROVIDE VALIDE ICONTEXT!");
        this.context = context;
    }

    /**
     * Both methods return fixed masks to the jilter library for its negotiation with the MTA.
     */
    @Override
    public int getSupportedProcesses() {
        return 63;
    }

    @Override
    public int getRequiredModifications() {
        return 31;
    }

    @Override
    public JilterStatus helo(String helohost, Properties properties) {
        addMacros(properties);
        return status(MilterHandlerStatus.CONTINUE);
    }

    @Override
    public JilterStatus close() {
        // If eom kept state (deinit false), canDeinit is still true here, so closing the
        // connection resets the collector and flag; no summary is logged because no message is
        // passed.
        return status(MilterHandlerStatus.CONTINUE, true);
    }

    @Override
    public JilterStatus connect(String hostname, InetAddress hostaddr, Properties properties) {
        addMacros(properties);
        return status(MilterHandlerStatus.CONTINUE);
    }

    @Override
    public JilterStatus envfrom(String[] argv, Properties properties) {
        try {
            // A new message starts empty, also after an aborted one or one whose state was kept.
            initNewMilterDataCollector();
            addMacros(properties);

            // A null argv gives an empty stream; each entry that MailAddress.isValid accepts
            // becomes a FROM participant, and the rest are skipped.
            Optional.ofNullable(argv)
                    .stream()
                    .flatMap(Arrays::stream)
                    .filter(MailAddress::isValid)
                    .map(MailAddress::from)
                    .forEach(mailAddress -> getMilterDataCollector()
                            .addParticipant(new Participant(ParticipantType.FROM, mailAddress)));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // Errors above are only logged; the reply is CONTINUE without deinit either way.
        return status(MilterHandlerStatus.CONTINUE);
    }

    @Override
    public JilterStatus envrcpt(String[] recipients, Properties properties) {
        try {
            addMacros(properties);
            // Same filtering as envfrom, but each accepted address is added as a TO participant.
            Optional.ofNullable(recipients)
                    .stream()
                    .flatMap(Arrays::stream)
                    .filter(MailAddress::isValid)
                    .map(MailAddress::from)
                    .forEach(mailAddress -> getMilterDataCollector()
                            .addParticipant(new Participant(ParticipantType.TO, mailAddress)));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return status(MilterHandlerStatus.CONTINUE);
    }

    @Override
    public JilterStatus header(String name, String rawValue) {
        try {
            // Unfolding joins folded continuation lines before decodeText decodes encoded words;
            // for an unsupported charset the unfolded text is kept, and a null raw value stays
            // null.
            String value = Optional.ofNullable(rawValue)
                                   .map(MimeUtility::unfold)
                                   .map(v -> {
                                       try {
                                           return MimeUtility.decodeText(v);
                                       } catch (UnsupportedEncodingException ignore) {
                                           return v;
                                       }
                                   })
                                   .orElse(null);

            // A header with a null name is dropped, while a non-null name with a null value is
            // still recorded.
            Optional.ofNullable(name)
                    .ifPresent(n -> getMilterDataCollector()
                            .addHeader(new MimeHeader(n, value)));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return status(MilterHandlerStatus.CONTINUE);
    }

    @Override
    public JilterStatus body(ByteBuffer bodyp) {
        try {
            // ByteBuffer.array() hands over the whole backing array regardless of position and
            // limit; a buffer without an accessible array throws, and the catch logs it.
            getMilterDataCollector().addBodyBytes(Optional.ofNullable(bodyp)
                                                          .map(ByteBuffer::array)
                                                          .orElse(null));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return status(MilterHandlerStatus.CONTINUE);
    }

    /**
     * The one-argument form never deinits, so collected state is kept.
     */
    protected JilterStatus status(MilterHandlerStatus status) {
        return status(status, false, null);
    }

    protected JilterStatus status(MilterHandlerStatus status, boolean deinit) {
        return status(status, deinit, null);
    }

    /**
     * Worked path: status(ACCEPT, true, msg) with canDeinit true logs the summary, flushes the
     * log, resets the collector and returns SMFIS_ACCEPT; with canDeinit false it only returns
     * SMFIS_ACCEPT.
     */
    protected JilterStatus status(MilterHandlerStatus status, boolean deinit, Message message) {
        try {
            if (deinit && canDeinit) {
                // A null message (as from close) skips the summary and log flush, but the reset
                // below still runs.
                if (Objects.nonNull(message)) {
                    message.setMilterHandlerStatus(status);

                    MailAddress sender = message.getSender();
                    String subject = message.getSubject();
                    // The regex replaces line feeds with spaces so the summary stays on one log
                    // line.
                    subject = subject.replaceAll("\\n", " ");
                    String recipients = message.getRecipients(List.of(ParticipantType.TO)).stream().map(Participant::mailAddress).map(InternetAddress::getAddress).collect(Collectors.joining(","));
                    String queueID = message.getQueueId();

                    finalInfo(status.getType().toString(), sender.getAddress(), subject, recipients, queueID, message.getMshId());

                    IMessageLogger messageLogger = context.get(IMessageLogger.class);
                    if (Objects.nonNull(messageLogger) && Objects.nonNull(messageLogDto)) {
                        messageLogger.flush(context, message.getMilterHandlerStatus(), messageLogDto, message.getProcessingTrace());
                    }
                }

                // Replacing the collector and clearing the flag makes the next message start empty
                // and blocks a repeated flush.
                initNewMilterDataCollector();
                canDeinit = false;
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }

        // The reply is derived from the status even when the deinit work above failed.
        return toJilterStatus(status);
    }

    protected void finalInfo(String status, String sender, String subject, String recipients, String queueId, String mshId) {
        log.info(String.format("mid(%s) qid(%s) f(%s) t(%s) s(%s) st(%s)", mshId, queueId, sender, recipients, subject, status));
    }

    /**
     * CUSTOM builds a reply from the reply code, extended code and a single message line; any
     * other type, including CONTINUE, falls through to SMFIS_CONTINUE.
     */
    private JilterStatus toJilterStatus(MilterHandlerStatus status) {
        switch (status.getType()) {
            case ACCEPT : return JilterStatus.SMFIS_ACCEPT;
            case DISCARD: return JilterStatus.SMFIS_DISCARD;
            case REJECT : return JilterStatus.SMFIS_REJECT;
            case TEMPFAIL : return JilterStatus.SMFIS_TEMPFAIL;
            case CUSTOM:
                return JilterStatus.makeCustomStatus(status.getRCode(), status.getXCode(), new String[] {status.getMessage()});
        }

        return JilterStatus.SMFIS_CONTINUE;
    }

    protected void addMacros(Properties properties) {
        // A null macro set is ignored.
        if (Objects.isNull(properties)) return;

        for (Object key : properties.keySet()) {
            // Keys must be Strings; any other key type throws ClassCastException.
            String strKey = (String) key;
            String strValue = properties.getProperty(strKey);

            getMilterDataCollector().addMacro(new MtaMacro(strKey, strValue));
        }
    }

    protected void persistMessageContentIfNeeded(DiagnosticLogsConfig diagnosticLogsConfig, MessageDump.Type type, MailAddress from, String subject, Message message) {
        try {
            // All gating lives in isPersistMessageBodyEnabled; the returned dump path is then
            // noted in the processing trace.
            if (!isPersistMessageBodyEnabled(diagnosticLogsConfig, from, subject)) return;

            String path = new MessageDump(context).proceed(type, message);
            message.getProcessingTrace().info("Message content: %s", path);

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    private boolean isPersistMessageBodyEnabled(DiagnosticLogsConfig diagnosticLogsConfig, MailAddress from, String subject) {
        if (!(diagnosticLogsConfig.isDiagnosticsEnabled())) return false;

        // With sender filtering switched off, this returns false, so nothing is dumped.
        if (!(diagnosticLogsConfig.isFilterBySenderEmail()
                && RegexHelper.match(SearchPatternType.EXACT,
                                        from.getAddress(),
                                        diagnosticLogsConfig.getFilterSenderEmail())))
            return false;

        if (!(diagnosticLogsConfig.isDumpMessagesEnabled()))
            return false;

        return RegexHelper.match(SearchPatternType.EXACT, subject, "MSH", true);
    }

    /**
     * The previous collector and all that it gathered are dropped.
     */
    protected void initNewMilterDataCollector() {
        milterDataCollector = new MilterDataCollector();
    }

    /**
     * Returns the current collector, creating it first if it is null, so callers never get null.
     */
    protected MilterDataCollector getMilterDataCollector() {
        return Optional.ofNullable(milterDataCollector)
                .orElseGet(() -> {
           initNewMilterDataCollector();
           return milterDataCollector;
        });
    }
}
