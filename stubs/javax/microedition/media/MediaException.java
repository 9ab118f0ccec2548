// Stand-in for the phone's media engine (JSR-135), for MicroEmulator: a silent device.
package javax.microedition.media;

public class MediaException extends Exception
{
    /**
     * Lacks JSR-135's no-argument constructor.
     */
    public MediaException(String reason)
    {
        super(reason);
    }
}
