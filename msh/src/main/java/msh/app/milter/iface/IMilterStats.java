package msh.app.milter.iface;

/**
 * Figures of the milter's work, reported by the handler factory.
 */
public interface IMilterStats {
    void connectionOpened();

    void connectionClosed();

    /** A connection closed unserved because the queue was full. */
    void connectionRefused();

    void messageProcessed();
}
