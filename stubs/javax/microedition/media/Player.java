// Stand-in for the phone's media engine (JSR-135), for MicroEmulator: a silent device.
package javax.microedition.media;

/**
 * Lacks getContentType, getTimeBase and setTimeBase, which the JSR-135 Player declares.
 */
public interface Player extends Controllable
{
    int CLOSED = 0;
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    long TIME_UNKNOWN = -1;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    int getState();

    long getDuration();

    long getMediaTime();

    long setMediaTime(long now) throws MediaException;

    void setLoopCount(int count);

    void addPlayerListener(PlayerListener playerListener);

    void removePlayerListener(PlayerListener playerListener);
}
