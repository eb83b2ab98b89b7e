package msh.app.lib.log.iface;

import java.util.List;

/**
 * Per-message trace every part of the processing writes to. Arguments are printf-style.
 */
public interface IMessageProcessingTrace {

    void info(String format, Object... arguments);

    void warn(String format, Object... arguments);

    void exception(Throwable throwable);

    /** True once an exception was written. */
    boolean hasErrors();

    List<String> getLines();
}
