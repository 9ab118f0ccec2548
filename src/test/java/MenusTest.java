/*
 * Drives the running game through Phone, from the splash screens into the menus, and checks where
 * each key leads. Menu ids are read from GHero.can.menu.mId and texts from the items' text fields.
 * Each test starts its own game, and toMainMenu passes through the language menu and the sound
 * prompt before the main menu, id 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenusTest
{
	@Test
	public void splashScreensAdvanceAfterThreeSecondsOrOnOkAndTheLastWaitsForOk() throws Exception
	{
		Phone phone = Phone.start();
		Object splash = phone.get("GHero.can.splash");
		// OK skips the first splash at once. The second splash then advances on its own after the
		// three-second wait, and OK on it opens the language menu, 101.
		phone.key(Phone.FIRE);
		assertEquals(1, Phone.get(splash, "curImg"));
		Thread.sleep(3300);
		assertEquals(2, Phone.get(splash, "curImg"));
		phone.key(Phone.FIRE);
		assertEquals(101, phone.menu());
		// Choosing the language leads to the third splash, which is still up after three seconds.
		// It drops its image only on OK, which reaches the sound prompt, menu 1.
		phone.key(Phone.FIRE);
		Thread.sleep(3300);
		assertEquals(3, Phone.get(splash, "curImg"));
		assertNotNull(Phone.get(splash, "img"));
		phone.key(Phone.FIRE);
		assertNull(Phone.get(splash, "img"));
		assertEquals(1, phone.menu());
	}

	@Test
	public void theLanguageMenuListsBothLanguagesAndEachLoadsItsOwnText() throws Exception
	{
		Phone phone = Phone.toMainMenu("GHero.jad", false, false);
		assertEquals("Career", phone.items().get(0));
		phone.stop();

		// After stop ends the English game, a fresh one goes past two splashes to the language
		// menu. DOWN and FIRE pick French, and the next FIRE leaves the last splash, so the sound
		// prompt and then the main menu come up in French.
		phone = Phone.start();
		phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		phone.waitFor("GHero.can.menu.mId", 101, 3000);
		assertEquals(java.util.Arrays.asList("ENGLISH", "FRAN\u00c7AIS"), phone.items());
		phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertEquals("Activer le son ?", phone.items().get(0));
		phone.keyTo(Phone.FIRE, 4);
		assertEquals("Carri\u00e8re", phone.items().get(0));
	}

	@Test
	public void theSoundPromptSetsSoundOnOrOffAndOpensTheMainMenu() throws Exception
	{
		Phone phone = Phone.toMainMenu("GHero.jad", false, true);
		assertEquals(true, phone.get("BBuild.HAS_SOUND"));
		phone = Phone.toMainMenu("GHero.jad", false, false);
		assertEquals(false, phone.get("BBuild.HAS_SOUND"));
	}

	@Test
	public void upAndDownSkipTheLabelsAndWrapAround() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		// FIRE on the main menu's first item opens menu 5, whose cursor starts on Easy.
		phone.keyTo(Phone.FIRE, 5);
		assertEquals("Easy", phone.selected());
		phone.key(Phone.UP); // past the empty label at the end to the last item
		assertEquals("Expert", phone.selected());
		phone.key(Phone.DOWN);
		assertEquals("Easy", phone.selected());
	}

	@Test
	public void achievementsGoLeftAndRightThroughAllFifteenWithLockedAndUnlockedTexts() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		((byte[]) phone.get("GHero.can.songInfo.achievement"))[5] = 1;
		// Achievement 5 was marked earned just above, so its screen shows the unlocked text while
		// the others read Locked.
		phone.choose("Achievements");
		assertEquals(1000, phone.menu());
		assertEquals(0, phone.getInt("GHero.can.achievementIndex"));
		assertEquals("Tone Deaf Locked: Pass a song on Expert with the sound off.", text(phone));
		// Fifteen RIGHT presses go through indices 1 to 14 and then wrap to 0. One LEFT from 0
		// wraps back to 14.
		for (int i = 1; i <= 15; i++)
		{
			phone.key(Phone.RIGHT);
			assertEquals(i % 15, phone.getInt("GHero.can.achievementIndex"));
			if (i == 5)
				assertEquals("Bronze Streaker Hit a streak of 50 notes.", text(phone));
			if (i == 13)
				assertEquals("Secret Locked: This achievement is a secret.", text(phone));
		}
		phone.key(Phone.LEFT);
		assertEquals(14, phone.getInt("GHero.can.achievementIndex"));
		phone.keyTo(Phone.LSOFT, 4);
	}

	// the text lines of an achievement screen, after its four key bindings
	private static String text(Phone phone) throws Exception
	{
		java.util.List<String> items = phone.items();
		// Joining the lines and collapsing whitespace makes the comparison ignore how the game
		// wrapped the text into lines.
		return String.join(" ", items.subList(4, items.size())).replaceAll("\\s+", " ").trim();
	}

	@Test
	public void optionsSaveTheSoundAndVibrationTogglesAndResetErasesScoresAfterItsConfirm() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		Object songInfo = phone.get("GHero.can.songInfo");
		// Stores a score and achievement 3 so that the reset below has something to erase.
		Phone.call(songInfo, "setCurrentScore", 5000, 4);
		((byte[]) Phone.get(songInfo, "achievement"))[3] = 1;
		phone.choose("Options");
		phone.choose("Sound");
		phone.choose("Vibration");
		// Sound started off and vibration on, so one toggle of each gives on and off.
		assertEquals(true, phone.get("BBuild.HAS_SOUND"));
		assertEquals(false, phone.get("BBuild.HAS_VIBRATION"));
		// The fields are flipped and the saved data is then reloaded. Getting on and off back
		// shows that the toggles were written to storage.
		phone.set("BBuild.HAS_SOUND", false);
		phone.set("BBuild.HAS_VIBRATION", true);
		Phone.call(phone.get("GHero.can.data"), "get"); // what was saved
		assertEquals(true, phone.get("BBuild.HAS_SOUND"));
		assertEquals(false, phone.get("BBuild.HAS_VIBRATION"));

		phone.choose("Reset");
		assertEquals(15, phone.menu());
		// The confirm opens on No, so FIRE there returns to menu 12 and the score of 5000 stays.
		// UP then selects Yes, and the reset clears the score and achievement 3 but leaves sound
		// on.
		assertEquals("No", phone.selected());
		phone.keyTo(Phone.FIRE, 12);
		assertEquals(5000, Phone.call(songInfo = phone.get("GHero.can.songInfo"), "getScore", 0, 0, 0));
		phone.choose("Reset");
		phone.key(Phone.UP);
		phone.keyTo(Phone.FIRE, 12);
		// songInfo is read again from GHero.can so the checks see the object the game holds after
		// the reset.
		songInfo = phone.get("GHero.can.songInfo");
		assertEquals(0, Phone.call(songInfo, "getScore", 0, 0, 0));
		assertEquals(false, Phone.call(songInfo, "hasAchievement", 3));
		assertEquals(true, phone.get("BBuild.HAS_SOUND"));
	}

	@Test
	public void helpShowsControlsGeneralAndMenusAndAboutShowsNameAndVersion() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		phone.choose("Options");
		phone.choose("Help");
		phone.choose("Controls");
		// Each help page returns to menu 16 with the left soft key, and one more step back reaches
		// menu 12 for About.
		assertTrue(phone.items().get(0).contains("1, 4 or 7: green string"));
		phone.keyTo(Phone.LSOFT, 16);
		phone.choose("General");
		assertTrue(phone.items().get(0).contains("Star Power meter"));
		phone.keyTo(Phone.LSOFT, 16);
		phone.choose("Menus");
		String menus = phone.items().get(0);
		assertTrue(menus.contains("Career: choose") && menus.contains("About: the version"));
		phone.keyTo(Phone.LSOFT, 16);
		phone.keyTo(Phone.LSOFT, 12);
		phone.choose("About");
		assertTrue(phone.items().get(0).startsWith("GHero1.0.0 Demo"));
		phone.keyTo(Phone.LSOFT, 12);
	}

	@Test
	public void aScrollBarStopsAtItsLastItem() throws Exception
	{
		ScrollBar bar = new ScrollBar(0, 0, 3, 100, 5);
		// Setting 9 stops at 4, the last of five items. After setMax(3) the value drops to 2, and
		// scrolling down from that last item wraps to 0.
		bar.setVal(9);
		assertEquals(4, bar.getValue());
		bar.setMax(3);
		assertEquals(2, bar.getValue());
		bar.scrollDown();
		assertEquals(0, bar.getValue());
	}

	@Test
	public void exitAsksToConfirmThenShowsTheDemoEndAndTheOutroAndEndsTheMIDlet() throws Exception
	{
		Phone phone = Phone.toMainMenu();
		// Exit opens confirm menu 19 on No. UP picks Yes, which leads to the demo end, 102, and
		// then the outro, 79. The canvas outlives the outro screen, and the MIDlet ends within
		// eight seconds after it.
		phone.choose("Exit");
		assertEquals(19, phone.menu());
		assertEquals("No", phone.selected());
		phone.key(Phone.UP);
		phone.keyTo(Phone.FIRE, 102);
		assertTrue(phone.items().get(0).startsWith("Thanks for playing"));
		phone.keyTo(Phone.LSOFT, 79);
		assertNotNull(phone.get("GHero.can"));
		Phone.waitUntil("the end of the MIDlet", 8000, () -> phone.get("GHero.can") == null);
	}
}
