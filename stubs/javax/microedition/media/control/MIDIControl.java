// Stand-in for the phone's media engine (JSR-135), for MicroEmulator: a silent device.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control
{
    /**
     * Only one of JSR-135's MIDIControl methods.
     */
    void setChannelVolume(int channel, int volume);
}
