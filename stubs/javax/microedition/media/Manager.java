// Stand-in for the phone's media engine (JSR-135), for MicroEmulator: a silent device.
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

public final class Manager
{
    private Manager()
    {
    }

    // Only MIDI is played: any other content type, or a stream that is not MIDI, is refused.
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        if (!"audio/midi".equals(type))
            throw new MediaException("unsupported content type: " + type);
        try
        {
            return new MidiPlayer(MidiSystem.getSequence(new BufferedInputStream(stream)));
        }
        catch (InvalidMidiDataException e)
        {
            throw new MediaException("not a MIDI stream: " + e.getMessage());
        }
    }
}
