/*
 * Decides whether a finished message's trace goes to disk, writes it through
 * MessageTextLogCreator, and keeps the log directory trimmed through DeleteFilesRotator. The
 * settings fields are set through Lombok setters and read by flush for each message. The three
 * collaborators are fixed at construction.
 */
package msh.app.lib.log;

import org.apache.commons.lang3.Strings;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.log.iface.IMessageLogger;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.lib.base.SearchPatternType;
import msh.lib.base.Throttler;
import msh.lib.base.fs.DeleteFilesRotator;
import msh.lib.base.helpers.RegexHelper;
import msh.lib.base.iface.IContext;

/**
 * Writes a message's log when diagnostics are on and the filters pass, then rotates the logs
 * (at most once per throttler interval).
 */
@Slf4j
@Setter
@RequiredArgsConstructor
public class MessageLogger implements IMessageLogger {

    /**
     * Matches the names MessageTextLogCreator gives its files, such as msg-42.log.
     */
    public static final String REGEX_TO_MATCH_FILES = "^msg-.+\\.log$";

    private final MessageTextLogCreator textLogCreator;
    private final DeleteFilesRotator deleteFilesRotator;
    private final Throttler throttler;

    /**
     * Volatile, so that a settings change made on one thread is seen by threads calling flush.
     */
    private volatile boolean enabled;
    private volatile int maxLogsCount;
    private volatile boolean onlyErrors;
    private volatile boolean filterBySenderEmailEnabled;
    private volatile String filterSenderEmail;
    private volatile boolean filterBySubjectWordEnabled;
    private volatile String filterSubjectWord;

    @Override
    public void flush(IContext context, MilterHandlerStatus milterHandlerStatus, MessageLogDto messageLogDto,
            IMessageProcessingTrace messageProcessingTrace) {
        if (!enabled || (onlyErrors && !messageProcessingTrace.hasErrors()))
            return;
        // The sender address is compared with the filter using the EXACT pattern type.
        if (filterBySenderEmailEnabled
                && !RegexHelper.match(SearchPatternType.EXACT, messageLogDto.getSender(), filterSenderEmail))
            return;
        // Case-insensitive substring test; a null subject never passes an enabled filter.
        if (filterBySubjectWordEnabled && !Strings.CI.contains(messageLogDto.getSubject(), filterSubjectWord))
            return;
        try {
            textLogCreator.create(messageLogDto, milterHandlerStatus, messageProcessingTrace.getLines());
            // Rotation runs only when the throttler grants a permit, not after every log.
            if (throttler.tryAcquire())
                deleteFilesRotator.rotate(maxLogsCount);
        } catch (Exception e) {
            // Failures are logged rather than thrown, so flush returns normally.
            log.error(e.getMessage(), e);
        }
    }
}
