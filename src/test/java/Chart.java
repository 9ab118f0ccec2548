import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes a song chart in the form Fret.setNotes reads (see shared/resources.md), with an empty MIDI part. */
final class Chart
{
	/**
	 * Events are buffered here because the header written by stream() needs their count first.
	 */
	private final ByteArrayOutputStream events = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(events);
	private final int songTime;
	private int count = 0;

	Chart(int songTime)
	{
		this.songTime = songTime;
	}

	/** one event: time, type (0 note, 1 star power), then per track: track, length, chord type */
	Chart event(int time, int type, int... entries) throws IOException
	{
		out.writeInt(time);
		out.writeByte(type);
		// Entries come in triples of track, length and chord type, so this is the number of tracks
		// in the event.
		out.writeByte(entries.length / 3);
		for (int i = 0; i < entries.length; i += 3)
		{
			out.writeByte(entries[i]);
			out.writeShort(entries[i + 1]);
			// A zero-length entry writes no chord byte. FretTest shows that such an entry adds no
			// note.
			if (entries[i + 1] > 0)
				out.writeByte(entries[i + 2]);
		}
		count++;
		return this;
	}

	DataInputStream stream() throws IOException
	{
		// Each call builds a fresh buffer, so stream() can be called again after more events are
		// added.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream chart = new DataOutputStream(bytes);
		chart.writeByte(1);
		chart.writeInt(songTime);
		chart.writeInt(1000);
		chart.writeShort(1);
		chart.writeInt(0);
		chart.writeInt(500000);
		// The count goes before the events, which is why they are collected in a separate buffer.
		chart.writeShort(count);
		chart.write(events.toByteArray());
		// The empty MIDI part is a length of zero with no bytes after it.
		chart.writeInt(0);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** a fret like the game's, with its three strings */
	static Fret fret(FretEventHandler handler)
	{
		return new Fret(handler, 16, 302, 421, new Point[] { Point.createPoint(91, 66), Point.createPoint(120, 120),
			Point.createPoint(149, 171) });
	}

	/** the English text, as BCanvas.bab_init leaves it */
	static void loadEnglish() throws IOException
	{
		DataInputStream in = new DataInputStream(Chart.class.getResourceAsStream("/language.en-GB"));
		// The text is a block prefixed by its length, read in full into BCanvas.babdata.
		BCanvas.babdata = new byte[in.readInt()];
		in.readFully(BCanvas.babdata);
		BCanvas.babdis = new DataInputStream(new ByteArrayInputStream(BCanvas.babdata));
	}
}
