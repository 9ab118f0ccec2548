/*
 * Plays songs in the running game through Phone. Tests reach a song by Quick Play or Career, play
 * it note by note with playSong, miss with missOnce, and check the scores, meters and menus that
 * follow. In these flows 32 is the setlist, 98 the results and 82 the pause menu; gameMode is 6 in
 * Quick Play and 5 in Career.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class PlayTest
{
	/**
	 * Notes on Easy in the first song, Paper Engines, checked both as Scene.notesNeeded and on the
	 * results screen.
	 */
	static final int EASY_NOTES_SONG1 = 23;

	@Test
	public void quickPlayChoosesADifficultyThenAnUnlockedSongAndStartsIt() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.choose("Quick Play");
		assertEquals(6, phone.menu());
		phone.choose("Easy");
		assertEquals(32, phone.menu());
		List<String> setlist = phone.items();
		assertTrue(setlist.contains("1: Basement Club"));
		assertTrue(setlist.contains("Paper Engines (2006)"));
		// Only the first setlist tier is unlocked, so its header and Paper Engines appear but no
		// later song or tier.
		assertFalse(setlist.contains("Late Train Home (2004)"));
		assertFalse(setlist.contains("2: Harbor Hall"));
		phone.key(Phone.FIRE);
		phone.waitFor("GHero.can.gameMode", 6, 5000);
		assertEquals(EASY_NOTES_SONG1, phone.getInt("Scene.notesNeeded"));
	}

	@Test
	public void careerChoosesCharacterAndUnlockedGuitarBeforeTheSetlist() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.choose("Career");
		phone.choose("Easy");
		assertEquals(26, phone.menu());
		// RIGHT moves from character menu 26 to 27 and sets curPlayer to 1. FIRE then goes on to
		// guitar menu 28.
		phone.keyTo(Phone.RIGHT, 27);
		assertEquals(1, phone.getInt("GHero.can.songInfo.curPlayer"));
		phone.keyTo(Phone.FIRE, 28);
		phone.keyTo(Phone.RIGHT, 29);
		phone.key(Phone.FIRE); // the second guitar is locked: OK stays on it
		assertEquals(29, phone.menu());
		phone.keyTo(Phone.LEFT, 28);
		phone.keyTo(Phone.FIRE, 32);
		assertEquals("Career Score: 0", phone.items().get(0));
		assertEquals("Paper Engines (2006)", phone.selected());
		phone.key(Phone.FIRE);
		phone.waitFor("GHero.can.gameMode", 5, 5000);
		// Career starts the song in gameMode 5 with guitar 0, the unlocked one.
		assertEquals(0, phone.getInt("GHero.can.songInfo.curGuitar"));
		assertEquals(EASY_NOTES_SONG1, phone.getInt("Scene.notesNeeded"));
	}

	@Test
	public void aSongWithSoundCountsHitsMissesChordsHeldNotesAndStarPowerUntilItsResults() throws Exception
	{
		final Phone phone = Phone.toMainMenu("GHero.jad", false, true);
		phone.quickPlay("Medium");
		// One miss brings the rock meter to 45. The media player exists at this point but is not
		// playing yet.
		phone.missOnce();
		Object fret = phone.get("GHero.can.scene.fret");
		assertNotNull(Phone.get(fret, "control")); // the song plays through the media player
		assertEquals(45, phone.getInt("Scene.rockMeterPercent"));
		assertEquals(false, Phone.get(fret, "playing"));

		final String[] ready = { null };
		final int[] star = new int[4]; // frames since the meter passed half; score, hits, unleashed after '*'
		final int[] next = new int[5]; // the next hit: hits, streak, multiplier, score gained, its notes
		// playSong blocks until the song ends, so it runs on its own thread while this one waits
		// for the first hit and checks that the music plays.
		Thread player = new Thread(() -> {
			try { phone.playSong(() -> {
				// The step waits until the Star Power meter passes half, then counts frames. Frame
				// 1 reads the ready message and presses '*', frame 4 releases it, and frame 5
				// records the score, the hits and whether Star Power was unleashed. The first
				// later frame with a new hit records that hit and returns true, which ends the
				// step.
				if (star[0] == 0 && phone.getInt("Scene.starPowerPercent") <= 50)
					return false;
				if (++star[0] == 1)
				{
					ready[0] = (String) phone.get("Scene.msg");
					phone.press(Phone.KEY_STAR); // held over three frames, then let go: a click
				}
				else if (star[0] == 4)
					phone.release(Phone.KEY_STAR);
				else if (star[0] == 5)
				{
					star[1] = phone.getInt("Scene.score");
					star[2] = phone.getInt("Scene.notesComplete");
					star[3] = phone.get("Scene.starPowerUnleashed").equals(true) ? 1 : 0;
				}
				else if (star[0] > 5 && phone.getInt("Scene.notesComplete") > star[2])
				{
					next[0] = phone.getInt("Scene.notesComplete");
					next[1] = phone.getInt("Scene.hitStreak");
					next[2] = phone.getInt("Scene.multiplier");
					next[3] = phone.getInt("Scene.score") - star[1];
					next[4] = (Integer) Phone.call(Array.get(Phone.get(fret, "note"), next[0] - 1), "getNumNotes");
					return true;
				}
				return false;
			}); } catch (Exception e) { throw new RuntimeException(e); }
		});
		player.start();
		Phone.waitUntil("the first hit", 5000, () -> phone.getInt("Scene.notesComplete") == 1);
		assertEquals(true, Phone.get(fret, "playing"));
		player.join(60000);

		int notes = phone.getInt("Scene.notesNeeded");
		assertEquals(notes, phone.getInt("Scene.notesComplete"));
		assertEquals(notes, phone.getInt("Scene.maxStreak"));
		assertEquals(2, phone.getInt("Scene.starPowerComplete"));
		assertEquals("Star Power ready!\nPress * or OK", ready[0]);
		assertEquals(1, star[3]); // '*' unleashed Star Power
		assertEquals(star[2] + 1, next[0]);
		// The multiplier is twice the streak's. For example, a streak of 23 gives 1 + 23 / 10 = 3,
		// so 6, and a two-note chord then gains 100 x 2 x 6 = 1200 points.
		assertEquals(2 * Math.min(4, 1 + next[1] / 10), next[2]); // twice the streak's multiplier
		assertEquals(100 * next[4] * next[2], next[3]);
		// The meter ends at 45 plus one per note needed, capped at 100; with 40 notes it would
		// read 85.
		assertEquals(Math.min(100, 45 + notes), phone.getInt("Scene.rockMeterPercent"));
		assertEquals(98, phone.menu());
		assertTrue(phone.items().contains("Score: " + phone.get("Scene.score")));
	}

	@Test
	public void careerResultsKeepTheScoreListAchievementsAndAPassLeadsToTheDemoEnd() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.choose("Career");
		phone.choose("Easy");
		phone.keyTo(Phone.FIRE, 28);
		phone.keyTo(Phone.FIRE, 32);
		phone.key(Phone.FIRE);
		phone.playSong();
		// A full career pass first shows unlock screen 99. FIRE reaches results 98, whose score is
		// saved with five stars, and the next FIRE reaches demo end 102.
		assertEquals(99, phone.menu());
		assertTrue(String.join(" ", phone.items()).contains("You have unlocked the Perfectionist pick!"));
		phone.keyTo(Phone.FIRE, 98);
		int score = phone.getInt("Scene.score");
		assertEquals(score, Phone.call(phone.get("GHero.can.songInfo"), "getScore", 0, 0, 0));
		assertEquals(5, Phone.call(phone.get("GHero.can.songInfo"), "getStars", 0, 0, 0));
		List<String> results = phone.items();
		assertEquals("Paper Engines", results.get(0));
		assertTrue(results.contains("Notes hit: 100% (" + EASY_NOTES_SONG1 + "/" + EASY_NOTES_SONG1 + ")"));
		assertTrue(results.contains("Best streak: " + EASY_NOTES_SONG1 + " notes"));
		assertTrue(results.get(results.size() - 1).matches("Avg. multiplier: [1-4]\\.[0-9]X"));
		phone.keyTo(Phone.FIRE, 102);
	}

	@Test
	public void anEmptyRockMeterFailsTheSongAndItsResultsLeadBackToTheSetlist() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.quickPlay("Easy");
		// Ten misses empty the rock meter and fail the song with a score of 0. Its results lead
		// back to the setlist.
		for (int i = 0; i < 10; i++)
			phone.missOnce();
		phone.waitFor("GHero.can.menu.mId", 98, 5000);
		assertEquals(0, phone.getInt("Scene.score"));
		assertEquals("Song Failed", phone.get("GHero.can.menu.title"));
		phone.keyTo(Phone.FIRE, 32);
	}

	@Test
	public void theLeftSoftKeyPausesTheSongWhichCanRestartOrQuitWithConfirm() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.quickPlay("Easy");
		phone.keyTo(Phone.LSOFT, 82);
		assertEquals(0, phone.getInt("GHero.can.gameMode"));
		// Restart returns to gameMode 6 with Scene.started false. Quit asks on No, and Yes goes to
		// the setlist.
		phone.choose("Restart song");
		phone.waitFor("GHero.can.gameMode", 6, 5000);
		assertEquals(false, phone.get("Scene.started"));
		phone.keyTo(Phone.LSOFT, 82);
		phone.choose("Quit");
		assertEquals(84, phone.menu());
		assertEquals("No", phone.selected());
		phone.key(Phone.UP);
		phone.keyTo(Phone.FIRE, 32);
	}

	@Test
	public void aSongThatExitsIsTornDownAndItsResultsShown() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.quickPlay("Easy");
		phone.missOnce();
		// Setting levelExit directly tears the song down to gameMode 0 and shows its results.
		phone.set("Scene.levelExit", true);
		phone.waitFor("GHero.can.menu.mId", 98, 5000);
		assertEquals(0, phone.getInt("GHero.can.gameMode"));
	}

	@Test
	public void aSongWhoseChartCannotBeLoadedOpensTheErrorScreenWhoseBackLeadsToTheMainMenu() throws Exception
	{
		final Phone phone = Phone.toMainMenu();
		phone.choose("Quick Play");
		phone.choose("Easy");
		final DataInputStream chart = new DataInputStream(new ByteArrayInputStream(new byte[] { 1, 0, 0 })); // stops short
		// The chart holds the version byte 1 and only two of the four bytes of song time that
		// Chart.stream writes next, so reading fails. createLevel runs through callSerially on the
		// emulator's event thread, between frames.
		Display.getDisplay((MIDlet) phone.midlet).callSerially(() -> {
			try { Phone.call(phone.can(), "createLevel", chart); } catch (Exception e) { throw new RuntimeException(e); }
		});
		phone.waitFor("GHero.can.menu.mId", 100, 5000);
		// The failure opens error menu 100, and its left soft key leads to main menu 4.
		assertEquals("Song could not be loaded", ((String) phone.get("GHero.can.menu.title")).replace("\n", ""));
		phone.keyTo(Phone.LSOFT, 4);
	}
}
