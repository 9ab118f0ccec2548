// Stand-in for the phone's media engine (JSR-135), for MicroEmulator: a silent device.
package javax.microedition.media;

public interface PlayerListener
{
    /**
     * Only two of JSR-135's event constants.
     */
    String STARTED = "started";
    String END_OF_MEDIA = "endOfMedia";

    void playerUpdate(Player player, String event, Object eventData);
}
