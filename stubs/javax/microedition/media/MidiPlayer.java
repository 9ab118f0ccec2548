// Stand-in for the phone's media engine (JSR-135), for MicroEmulator: a silent device.
// Plays a MIDI sequence on the JDK's sequencer with no synthesizer attached: real timing, no sound.
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

final class MidiPlayer implements Player, MetaEventListener
{
    private static final int END_OF_TRACK = 0x2F;

    private final Sequence sequence;
    private final Vector listeners = new Vector();
    private Sequencer sequencer = null;
    private int state = UNREALIZED;
    private int loopCount = 1;
    private long mediaTime = 0;

    // what the controls were told; the silent device keeps it
    private final int[] channelVolume = new int[16];
    private boolean muted = false;

    private final MIDIControl midiControl = new MIDIControl()
    {
        public void setChannelVolume(int channel, int volume)
        {
            channelVolume[channel] = volume;
        }
    };

    private final VolumeControl volumeControl = new VolumeControl()
    {
        public void setMute(boolean mute)
        {
            muted = mute;
        }
    };

    MidiPlayer(Sequence sequence)
    {
        this.sequence = sequence;
        for (int i = 0; i < channelVolume.length; i++)
            channelVolume[i] = 127;
    }

    /**
     * Only the bare names match, in any state but closed; JSR-135 also accepts full class names
     * and throws IllegalStateException while the player is unrealized or closed.
     */
    public Control getControl(String controlType)
    {
        if ("MIDIControl".equals(controlType))
            return midiControl;
        if ("VolumeControl".equals(controlType))
            return volumeControl;
        return null;
    }

    public synchronized void realize()
    {
        checkOpen();
        if (state == UNREALIZED)
            state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException
    {
        realize();
        if (state != REALIZED)
            return;
        try
        {
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            sequencer.setSequence(sequence);
            sequencer.addMetaEventListener(this);
            sequencer.setLoopCount(loopCount == -1 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
            sequencer.setMicrosecondPosition(mediaTime);
        }
        catch (Exception e)
        {
            if (sequencer != null)
                sequencer.close();
            sequencer = null;
            throw new MediaException("no MIDI sequencer: " + e);
        }
        state = PREFETCHED;
    }

    public void start() throws MediaException
    {
        synchronized (this)
        {
            prefetch();
            if (state == STARTED)
                return;
            sequencer.start();
            state = STARTED;
        }
        notifyListeners(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
    }

    /**
     * No STOPPED event is posted here, unlike JSR-135, which posts one after a successful stop.
     */
    public synchronized void stop()
    {
        checkOpen();
        if (state != STARTED)
            return;
        sequencer.stop();
        mediaTime = sequencer.getMicrosecondPosition();
        state = PREFETCHED;
    }

    public synchronized void deallocate()
    {
        checkOpen();
        if (state < PREFETCHED)
            return;
        stop();
        sequencer.removeMetaEventListener(this);
        sequencer.close();
        sequencer = null;
        state = REALIZED;
    }

    /**
     * Listeners are dropped without the CLOSED event that JSR-135 delivers on close.
     */
    public synchronized void close()
    {
        if (state == CLOSED)
            return;
        deallocate();
        state = CLOSED;
        listeners.removeAllElements();
    }

    public synchronized int getState()
    {
        return state;
    }

    public long getDuration()
    {
        return sequence.getMicrosecondLength();
    }

    public synchronized long getMediaTime()
    {
        if (sequencer != null)
            return sequencer.getMicrosecondPosition();
        return mediaTime;
    }

    /**
     * An unrealized player is accepted here; JSR-135 throws IllegalStateException for it.
     */
    public synchronized long setMediaTime(long now)
    {
        checkOpen();
        mediaTime = Math.max(0, Math.min(now, getDuration()));
        if (sequencer != null)
            sequencer.setMicrosecondPosition(mediaTime);
        return mediaTime;
    }

    /**
     * Any count is stored in any state; JSR-135 throws IllegalArgumentException for zero and
     * IllegalStateException while started or closed.
     */
    public synchronized void setLoopCount(int count)
    {
        loopCount = count;
        if (sequencer != null)
            sequencer.setLoopCount(count == -1 ? Sequencer.LOOP_CONTINUOUSLY : count - 1);
    }

    /**
     * A closed player still takes listeners here; JSR-135 throws IllegalStateException.
     */
    public void addPlayerListener(PlayerListener playerListener)
    {
        if (playerListener != null && !listeners.contains(playerListener))
            listeners.addElement(playerListener);
    }

    public void removePlayerListener(PlayerListener playerListener)
    {
        listeners.removeElement(playerListener);
    }

    // the sequencer reached the end of the song: back to PREFETCHED, ready to play from the start
    public void meta(MetaMessage message)
    {
        if (message.getType() != END_OF_TRACK)
            return;
        long duration;
        synchronized (this)
        {
            if (state != STARTED)
                return;
            sequencer.stop();
            duration = getDuration();
            mediaTime = 0;
            sequencer.setMicrosecondPosition(0);
            state = PREFETCHED;
        }
        notifyListeners(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
    }

    private void notifyListeners(String event, Object eventData)
    {
        Vector copy;
        synchronized (listeners)
        {
            copy = (Vector) listeners.clone();
        }
        for (int i = 0; i < copy.size(); i++)
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, eventData);
    }

    private void checkOpen()
    {
        if (state == CLOSED)
            throw new IllegalStateException("player is closed");
    }
}
