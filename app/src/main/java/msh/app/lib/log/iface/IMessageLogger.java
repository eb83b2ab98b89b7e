/*
 * Declares one flush operation that takes a context, the milter handler status, a message log DTO
 * and the processing trace together.
 */
package msh.app.lib.log.iface;

import msh.app.lib.MilterHandlerStatus;
import msh.app.lib.log.MessageLogDto;
import msh.lib.base.iface.IContext;

public interface IMessageLogger {

    void flush(
            IContext context,
            MilterHandlerStatus milterHandlerStatus,
            MessageLogDto messageLogDto,
            IMessageProcessingTrace messageProcessingTrace
    );

}
