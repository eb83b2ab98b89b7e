/*
 * Keeps running counters of milter connections and messages in atomic longs, which the handler
 * factory's worker threads update concurrently. A background scheduler periodically overwrites a
 * small key=value text file with them. The constructor starts the schedule at once, so the file is
 * written immediately and then every given number of seconds for the life of the process.
 */
package msh.app.milter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import msh.app.milter.iface.IMilterStats;

/**
 * Counts connections and messages and writes the figures to milter-stats.txt in the given
 * directory every given number of seconds.
 */
@Slf4j
public class MilterStats implements IMilterStats {
    public static final String FILENAME = "milter-stats.txt";

    private final LocalDateTime started = LocalDateTime.now();
    private final AtomicLong connections = new AtomicLong();
    /**
     * Raised on open and lowered on close, so it is the number of connections being served;
     * refused connections never touch it.
     */
    private final AtomicLong active = new AtomicLong();
    private final AtomicLong refused = new AtomicLong();
    private final AtomicLong messages = new AtomicLong();
    private final Path file;

    public MilterStats(String dirPath, int seconds) {
        file = Path.of(dirPath, FILENAME);
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "milter-stats");
            // A daemon thread, so the scheduler does not keep the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        });
        // seconds must be positive, otherwise scheduleAtFixedRate throws IllegalArgumentException
        // and construction fails.
        scheduler.scheduleAtFixedRate(this::write, 0, seconds, TimeUnit.SECONDS);
    }

    @Override
    public void connectionOpened() {
        connections.incrementAndGet();
        active.incrementAndGet();
    }

    @Override
    public void connectionClosed() {
        active.decrementAndGet();
    }

    @Override
    public void connectionRefused() {
        refused.incrementAndGet();
    }

    @Override
    public void messageProcessed() {
        messages.incrementAndGet();
    }

    private void write() {
        try {
            // The directory is created on every write, so the write works even when it does not
            // exist yet; writeString truncates, so the file always holds only the latest figures.
            Files.createDirectories(file.getParent());
            Files.writeString(file, String.format("started=%s%nupdated=%s%nconnections=%d%nactive=%d%nrefused=%d%nmessages=%d%n",
                    started, LocalDateTime.now(), connections.get(), active.get(), refused.get(), messages.get()));
        } catch (IOException e) {
            // Catching the failure keeps the schedule alive, since an exception escaping a
            // fixed-rate task stops all its later runs; the next tick simply tries again.
            log.error(e.getMessage(), e);
        }
    }
}
