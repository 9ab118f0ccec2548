/*
 * Starts the game in the phone emulator with file-backed record storage under a fresh temporary
 * home, then changes a venue title, a score and the vibration flag. It saves, stops and starts
 * again, and checks that all three come back from the saved record rather than from the bundled
 * song list.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class SavedDataTest
{
	@Test
	public void scoresSettingsAndSongListComeBackOnTheNextStartInsteadOfTheSongList() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("ghero").toString());
		Phone phone = Phone.start("GHero.jad", "--rms", "file");
		Object songInfo = phone.get("GHero.can.songInfo");
		((String[]) Phone.get(songInfo, "venues"))[0] = "Saved Venue";
		Phone.call(songInfo, "setCurrentScore", 1234, 4);
		phone.set("BBuild.HAS_VIBRATION", false);
		Phone.call(phone.get("GHero.can.data"), "save");
		phone.stop();

		phone = Phone.start("GHero.jad", "--rms", "file");
		songInfo = phone.get("GHero.can.songInfo");
		assertEquals("Saved Venue", ((String[]) Phone.get(songInfo, "venues"))[0]);
		assertEquals(1234, Phone.call(songInfo, "getScore", 0, 0, 0));
		assertEquals(false, phone.get("BBuild.HAS_VIBRATION"));
	}
}
