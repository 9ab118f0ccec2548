/*
 * Runs the game from optional.jad, whose settings switch on cheat keys, a buy link, a media timing
 * overlay and a watchdog, and checks each one through Phone.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The jobs that a deployment switches on in the JAD: src/test/resources/optional.jad. */
public class OptionalJobsTest
{
	static final String JAD = "src/test/resources/optional.jad";

	@Test
	public void cheatKeysUnlockEverythingInTheMenusAndEndASongWithThreePounds() throws Exception
	{
		Phone phone = Phone.toMainMenu(JAD, false, false);
		// Typed in the main menu, the seven-digit cheat sets a score of 9999 for every level and
		// unlocks all 15 achievements. Three pounds during a song then end it with the "You Rock!"
		// results.
		phone.keys('8', '6', '7', '5', '3', '0', '9');
		Object songInfo = phone.get("GHero.can.songInfo");
		for (int level = 0; level < 3; level++)
			assertEquals(9999, Phone.call(songInfo, "getScore", 1, 1, level));
		for (int i = 0; i < 15; i++)
			assertEquals(true, Phone.call(songInfo, "hasAchievement", i));

		phone.quickPlay("Easy");
		phone.keys(Phone.KEY_POUND, Phone.KEY_POUND, Phone.KEY_POUND);
		phone.waitFor("GHero.can.menu.mId", 98, 5000);
		assertEquals("You Rock!", phone.get("GHero.can.menu.title"));
	}

	@Test
	public void theBuyLinkAsksToConfirmAndHandsItsUrlToThePhoneOnExit() throws Exception
	{
		Phone phone = Phone.toMainMenu(JAD, false, false);
		phone.choose("Buy Full Game");
		assertEquals(80, phone.menu());
		phone.key(Phone.UP);
		// The key is pressed and released by hand so that no frames are awaited after the release
		// that ends the game. Phone's emulator proxy records the platform request.
		phone.press(Phone.FIRE);
		phone.frames(3);
		phone.release(Phone.FIRE); // the game ends on this click
		Phone.waitUntil("the platform request on exit", 5000, () -> Phone.platformRequest != null);
		assertEquals("http://localhost/ghero-full", Phone.platformRequest);
		assertNull(phone.get("GHero.can"));
	}

	@Test
	public void keyZeroShowsTheMediaTimingOverlayWhoseStarAndPoundTuneIt() throws Exception
	{
		Phone phone = Phone.toMainMenu(JAD, false, false);
		// Each '0' moves the overlay on, from mMediaType 1 through the next state and back to 0.
		// '*' sets soundRateFix to 1, and '#' sets MASTER_TIME_OFFSET to -100.
		phone.key('0');
		assertEquals(1, phone.getInt("Can.mMediaType"));
		phone.key(Phone.KEY_STAR);
		assertEquals(1, phone.getInt("BBuild.soundRateFix"));
		phone.key('0');
		phone.key(Phone.KEY_POUND);
		assertEquals(-100, phone.getInt("Scene.MASTER_TIME_OFFSET"));
		phone.key('0');
		assertEquals(0, phone.getInt("Can.mMediaType"));
	}

	@Test
	public void theWatchdogPausesASongWhoseFramesStalled() throws Exception
	{
		Phone phone = Phone.toMainMenu(JAD, false, false);
		phone.quickPlay("Easy");
		// A watchdog value two seconds old makes the game pause into menu 82 with gameMode 0.
		phone.set("BBuild.watchdogVal", System.currentTimeMillis() - 2000); // the last frame, two seconds ago
		phone.waitFor("GHero.can.menu.mId", 82, 3000);
		assertEquals(0, phone.getInt("GHero.can.gameMode"));
	}
}
