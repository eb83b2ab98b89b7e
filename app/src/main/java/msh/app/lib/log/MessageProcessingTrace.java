/*
 * Collects a message's trace lines in memory, each stamped with the local time and level, and
 * records whether any exception was written. Every access to the shared list goes through a
 * synchronized method.
 */
package msh.app.lib.log;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

import msh.app.lib.log.iface.IMessageProcessingTrace;

public class MessageProcessingTrace implements IMessageProcessingTrace {

    private final List<String> lines = new ArrayList<>();
    private boolean errors;

    @Override
    public void info(String format, Object... arguments) {
        add("INFO", format, arguments);
    }

    @Override
    public void warn(String format, Object... arguments) {
        add("WARN", format, arguments);
    }

    @Override
    public synchronized void exception(Throwable throwable) {
        errors = true;
        // The stack trace is passed as an argument, so a '%' in it is not read as a format.
        add("ERROR", "%s", ExceptionUtils.getStackTrace(throwable));
    }

    @Override
    public synchronized boolean hasErrors() {
        return errors;
    }

    @Override
    public synchronized List<String> getLines() {
        return List.copyOf(lines);
    }

    private synchronized void add(String level, String format, Object... arguments) {
        // Without arguments the text is used as is, so "50% done" stays literal instead of failing
        // in String.format.
        String text = arguments.length == 0 ? format : String.format(format, arguments);
        // The level is padded to five characters so INFO, WARN and ERROR lines align.
        lines.add(String.format("%s %-5s %s", LocalTime.now(), level, text));
    }
}
