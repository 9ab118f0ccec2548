/*
 * Checks chart loading, string and Star Power rules, spark lighting and MIDI reading on the game's
 * classes directly, with no emulator. Chart builds each chart in memory and Chart.fret gives a
 * Fret with three strings, so each test reads back the notes that Fret.loadNotesFromStream made
 * from that chart.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

public class FretTest
{
	@Test
	public void aChartGivesEachDifficultyItsOwnTrackAndSkipsEmptyEntries() throws Exception
	{
		int[] counts = new int[3];
		for (int track = 0; track < 3; track++)
		{
			// Track 0 gets only the 2000 ms entry, because its 2250 ms entry has length 0 and
			// Chart writes no chord byte for it. Track 1 gets 2000 and 2500, and track 2 gets all
			// three, which gives the counts 1, 2, 3.
			Chart chart = new Chart(5000)
				.event(2000, 0, 0, 100, 0, 1, 100, 0, 2, 100, 0)
				.event(2250, 0, 2, 100, 1, 0, 0, 0)
				.event(2500, 0, 1, 100, 2, 2, 100, 2);
			counts[track] = Chart.fret(new Scene()).loadNotesFromStream(chart.stream(), track, 0, 0);
		}
		assertArrayEquals(new int[] { 1, 2, 3 }, counts);
	}

	@Test
	public void chordTypesSetTheStringsAndLongNotesAreHeld() throws Exception
	{
		Chart chart = new Chart(9000);
		for (int chord = 0; chord < 7; chord++)
			chart.event(1000 * (chord + 1), 0, 2, chord == 6 ? 151 : 150, chord);
		Fret fret = Chart.fret(new Scene());
		assertEquals(7, fret.loadNotesFromStream(chart.stream(), 2, 0, 0));
		byte[][] strings = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { 1, 1, 0 }, { 0, 1, 1 }, { 1, 0, 1 }, { 1, 1, 1 } };
		for (int chord = 0; chord < 7; chord++)
			assertArrayEquals(strings[chord], fret.note[chord].pos);
		assertEquals(3, fret.note[6].getNumNotes());
		assertTrue(fret.note[5].single);
		assertFalse(fret.note[6].single);
	}

	@Test
	public void theSongEndsOneSecondAfterItsLastNoteUnlessTheChartRunsLonger() throws Exception
	{
		Fret fret = Chart.fret(new Scene());
		// The chart's own time of 2000 ends before the note does, so the song ends
		// SONG_END_PADDING after the note's end.
		fret.loadNotesFromStream(new Chart(2000).event(3000, 0, 0, 500, 0).stream(), 0, 0, 0);
		int end = fret.note[0].time + fret.note[0].len;
		assertEquals(end + Fret.SONG_END_PADDING, Fret.songTime);
		// A chart running 400 past the note gets the padding added to its own time, while one
		// running 5000 past keeps its own time unchanged.
		fret.loadNotesFromStream(new Chart(end + 400).event(3000, 0, 0, 500, 0).stream(), 0, 0, 0);
		assertEquals(end + 400 + Fret.SONG_END_PADDING, Fret.songTime);
		fret.loadNotesFromStream(new Chart(end + 5000).event(3000, 0, 0, 500, 0).stream(), 0, 0, 0);
		assertEquals(end + 5000, Fret.songTime);
	}

	@Test
	public void runsOfStarPowerNotesArePhrasesWithAStartAndAnEnd() throws Exception
	{
		Chart chart = new Chart(9000);
		// The Star Power runs are notes 1 to 3 and notes 5 to 6, which makes two phrases of five
		// notes. Note 5 starts the second run and is not its end.
		int[] types = { 0, 1, 1, 1, 0, 1, 1, 0 };
		for (int i = 0; i < types.length; i++)
			chart.event(1000 + 250 * i, types[i], 0, 100, 0);
		Fret fret = Chart.fret(new Scene());
		fret.loadNotesFromStream(chart.stream(), 0, 0, 0);
		assertEquals(2, fret.numStarPower);
		assertEquals(5, fret.numStarPowerNotes);
		assertTrue(fret.starPowerStart(fret.note[1]));
		assertFalse(fret.starPowerStart(fret.note[2]));
		assertTrue(fret.starPowerEnd(fret.note[3]));
		assertFalse(fret.starPowerEnd(fret.note[5]));
		assertFalse(fret.starPowerStart(fret.note[0]));
	}

	@Test
	public void aHeldNoteLightsTheSparksOfItsStringsWhetherOrNotFlamesWereSetUp() throws Exception
	{
		BCollisionBox box = new BCollisionBox();
		box.hit = new Sprite[] { new Sprite(new BImage()), new Sprite(new BImage()), new Sprite(new BImage()) };
		box.addSpark(new BImage(), 3);
		// The note uses CHORD_011, and only sparks 1 and 2 come on while spark 0 stays off.
		box.playSpark(new NoteEvent(0, 1000, (byte) 0, 400, Fret.CHORD_011));
		assertFalse(box.spark[0].enabled);
		assertTrue(box.spark[1].enabled);
		assertTrue(box.spark[2].enabled);
	}

	@Test
	public void theMidiPartOfAChartIsReadInFullFromAStreamThatHandsOutAFewBytesAtATime() throws Exception
	{
		byte[] midi = { 1, 2, 3, 4, 5, 6 };
		// The first four bytes hold the length 6 as a big-endian int, the same slot that
		// Chart.stream fills with 0 for an empty MIDI part.
		InputStream trickle = new ByteArrayInputStream(new byte[] { 0, 0, 0, 6, 1, 2, 3, 4, 5, 6 })
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 2)); // a stream that hands out two bytes at a time
			}
		};
		assertArrayEquals(midi, Use.getData(new DataInputStream(trickle)));
	}
}
