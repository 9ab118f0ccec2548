// Stand-in for the phone's media engine (JSR-135), for MicroEmulator: a silent device.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control
{
    /**
     * JSR-135 also has setLevel, getLevel, isMuted.
     */
    void setMute(boolean mute);
}
