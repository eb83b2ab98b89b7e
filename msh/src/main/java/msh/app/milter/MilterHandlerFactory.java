/*
 * Runs the milter's accept loop. run() blocks accepting MTA connections and hands each socket to a
 * fixed thread pool. There serve() takes a handler from the subclass's getHandler() and lets a
 * JilterProcessor answer the connection until it ends. The optional statistics sink is looked up
 * once from the context and told of each opened, closed and refused connection and each finished
 * message.
 */
package msh.app.milter;

import com.sendmail.jilter.JilterHandler;
import com.sendmail.jilter.JilterProcessor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import msh.app.milter.iface.IMilterStats;
import msh.lib.base.iface.IContext;

/**
 * Listens on the milter port and serves each MTA connection with a new handler on a pool of
 * poolSize workers; a connection that finds the queue of queueSize full is closed.
 */
@Slf4j
public abstract class MilterHandlerFactory {
    private final int port;
    private final ThreadPoolExecutor executor;
    private final Optional<IMilterStats> stats;

    public MilterHandlerFactory(IContext context, int port, int poolSize, int queueSize) {
        this.port = port;
        // Core and maximum size are equal, so the pool never grows past poolSize threads; waiting
        // connections sit in the bounded queue, and once queueSize are waiting execute throws
        // RejectedExecutionException. ArrayBlockingQueue needs queueSize of at least 1 and the
        // pool a positive poolSize, or the constructor throws IllegalArgumentException.
        this.executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(queueSize));
        this.stats = Optional.ofNullable(context.get(IMilterStats.class));
    }

    /**
     * Called once per served connection, on the worker thread that serves it.
     */
    protected abstract JilterHandler getHandler();

    /**
     * Accepts connections until the server socket fails.
     */
    public void run() throws IOException {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            log.info(String.format("Listening on milter port %d", port));
            while (true) {
                Socket socket = serverSocket.accept();
                try {
                    executor.execute(() -> serve(socket));
                } catch (RejectedExecutionException e) {
                    log.error(String.format("Queue full, connection from %s closed.", socket.getRemoteSocketAddress()));
                    stats.ifPresent(IMilterStats::connectionRefused);
                    // The rejected socket is closed here because no task will take it over; the
                    // loop then goes on accepting.
                    socket.close();
                }
            }
        } finally {
            // Reached only when accept or the server socket fails; shutdown lets queued and
            // running connections finish but accepts no new tasks.
            executor.shutdown();
        }
    }

    private void serve(Socket socket) {
        stats.ifPresent(IMilterStats::connectionOpened);
        try {
            // process returns once the MTA quits or disconnects; the lambda counts each end of
            // message, and any exception is only logged while the finally block still counts the
            // close.
            new JilterProcessor(getHandler(), () -> stats.ifPresent(IMilterStats::messageProcessed)).process(socket);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            stats.ifPresent(IMilterStats::connectionClosed);
        }
    }
}
