/*
 * Checks the song-info class: parsing the song list, keeping scores and stars, unlock rules,
 * achievements and the saved record. Each test starts from the bundled list of three venues and
 * six songs. The parse helper builds a list from literal text with an optional cutoff date, and
 * the score helper sets a 1000-point result for a venue, song and level.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class SongInfoTest
{
	private BSongInfo info;

	@Before
	public void loadTheSongList() throws Exception
	{
		Chart.loadEnglish();
		info = new BSongInfo();
		assertTrue(info.load(new DataInputStream(getClass().getResourceAsStream("/local.txt")), null));
	}

	private static BSongInfo parse(String text, BDate date)
	{
		BSongInfo parsed = new BSongInfo();
		parsed.load(new DataInputStream(new ByteArrayInputStream(text.getBytes())), date);
		return parsed;
	}

	private void score(int venue, int song, int level, int stars)
	{
		info.setScore(venue, song, level, 1000, stars);
	}

	@Test
	public void theSongListHasVenuesWithTheirSongsAndSkipsCommentsAndOddLines() throws Exception
	{
		assertEquals(3, info.numVenues);
		assertEquals(6, info.num);
		assertEquals("Harbor Hall", info.getVenueTitle(1));
		assertEquals("Copper Sky", info.getTitle(1, 1));
		assertEquals("Mira and the Bells", info.getArtist(1, 1));
		assertEquals("song4.dat", info.getFile(1, 1));
		assertEquals("Copper Sky\n (2005)", info.getTitleDate(1, 1));

		// The comment line and the three-field line with no year are skipped, and the comment
		// after the last song is cut off, leaving one venue with two songs; the file name gains
		// .dat.
		BSongInfo parsed = parse("// a comment|with,four,fields,1\n20080101|Club\nA,B,f,2001\nno year,x,y\nC,D,g,2002 // late\n", null);
		assertEquals(1, parsed.numVenues);
		assertEquals(2, parsed.num);
		assertEquals("g.dat", parsed.getFile(0, 1));
	}

	@Test
	public void aDateKeepsOnlyTheVenuesWhoseDateHasNotPassed() throws Exception
	{
		// With a date of 1 June 2008, the venue dated 1 January 2008 has passed and is dropped
		// with its song, while the 2009 venue stays.
		BSongInfo parsed = parse("20080101|Old\nA,B,f,2001\n20090101|New\nC,D,g,2002\n", new BDate(2008, 6, 1));
		assertEquals(1, parsed.numVenues);
		assertEquals("New", parsed.getVenueTitle(0));
		assertEquals("D", parsed.getTitle(0, 0));
		assertEquals(1, parsed.num);
	}

	@Test
	public void theLastSongOfAVenueStaysHiddenUntilTheOthersHaveAScore() throws Exception
	{
		// Level -1 acts here as any level: once song 0 has a score on level 1, both level 1 and -1
		// reveal the second song, while level 0 still shows one.
		assertEquals(1, info.getNumSongs(0, 0));
		assertEquals(1, info.getNumSongs(0, -1));
		score(0, 0, 1, 3);
		assertEquals(1, info.getNumSongs(0, 0));
		assertEquals(2, info.getNumSongs(0, 1));
		assertEquals(2, info.getNumSongs(0, -1));
	}

	@Test
	public void aVenueIsCompletedWhenEverySongHasThreeStars() throws Exception
	{
		assertEquals(0, info.venuesCompleted(0));
		score(0, 0, 0, 3);
		// One song at three stars is not enough; the venue counts once the second song has five,
		// since three is the minimum.
		assertEquals(0, info.venuesCompleted(0));
		score(0, 1, 0, 5);
		assertEquals(1, info.venuesCompleted(0));
		assertEquals(0, info.venuesCompleted(2));
		assertEquals(1, info.venuesCompleted());
	}

	@Test
	public void aGuitarUnlocksWhenEverySongOfItsLevelHasAScore() throws Exception
	{
		for (int venue = 0; venue < 3; venue++)
			score(venue, 0, 0, 3);
		score(0, 1, 0, 3);
		score(1, 1, 0, 3);
		// Five of the six level-0 songs have a score, so the guitar stays locked until the last
		// one does; level 1 has no scores at all.
		assertFalse(info.completedAllSongs(0));
		score(2, 1, 0, 4);
		assertTrue(info.completedAllSongs(0));
		assertFalse(info.completedAllSongs(1));
	}

	@Test
	public void onlyABetterScoreIsKept() throws Exception
	{
		info.curVenue = 1;
		info.curSongIndex = 1;
		info.curLevel = 2;
		assertTrue(info.setCurrentScore(500, 4));
		// A lower score is refused even with more stars, and the stars stay at 4; a higher score
		// with fewer stars then replaces both.
		assertFalse(info.setCurrentScore(400, 5));
		assertEquals(500, info.getScore(1, 1, 2));
		assertEquals(4, info.getStars(1, 1, 2));
		assertTrue(info.setCurrentScore(600, 3));
		assertEquals(600, info.getScore(1, 1, 2));
		assertEquals(600, info.getCareerScore());
	}

	@Test
	public void achievementsAreEarnedPastTheirThresholdsAndListedOnce() throws Exception
	{
		BBuild.HAS_SOUND = true;
		// Each value sits one below a threshold that the later calls cross: 100000 points, a
		// streak of 50, and 100 for the third argument.
		assertNull(info.updateAchievements(99999, 49, 99));
		assertEquals("You have unlocked the Bronze Streaker pick!\n\n"
			+ "See all your picks in the Achievements menu.", info.updateAchievements(0, 50, 0));
		info.updateAchievements(100000, 100, 0);
		assertTrue(info.hasAchievement(BSongInfo.A_SILVER_STREAKER));
		assertTrue(info.hasAchievement(BSongInfo.A_FIRST_BIG_SCORE));
		assertFalse(info.hasAchievement(BSongInfo.A_THATS_IMPRESSIVE));
		info.updateAchievements(150000, 200, 100);
		assertTrue(info.hasAchievement(BSongInfo.A_THATS_IMPRESSIVE));
		assertTrue(info.hasAchievement(BSongInfo.A_GOLD_STREAKER));
		assertTrue(info.hasAchievement(BSongInfo.A_PERFECTIONIST));
		// The same values again give null, so an achievement already earned is not announced
		// twice.
		assertNull(info.updateAchievements(150000, 200, 100));

		info.curLevel = 2;
		assertNull(info.updateAchievements(0, 0, 0));
		// With sound on, no achievement comes; with sound off, current venue 3 still gives none,
		// while venue 0 earns Tone Deaf.
		BBuild.HAS_SOUND = false;
		info.curVenue = 3;
		assertNull(info.updateAchievements(0, 0, 0));
		info.curVenue = 0;
		assertNotNull(info.updateAchievements(0, 0, 0));
		assertTrue(info.hasAchievement(BSongInfo.A_TONE_DEAF));
	}

	@Test
	public void theRecordSavesAndLoadsScoresAchievementsAndTheSongListAndAResetClearsThem() throws Exception
	{
		score(1, 0, 2, 4);
		info.achievement[BSongInfo.A_AXE_COLLECTOR] = 1;
		BSongInfo loaded = new BSongInfo();
		loaded.getData(record(info, false));
		assertEquals(3, loaded.numVenues);
		assertEquals(6, loaded.num);
		assertEquals("Neon Arena", loaded.getVenueTitle(2));
		assertEquals("song6.dat", loaded.getFile(2, 1));
		assertEquals(1000, loaded.getScore(1, 0, 2));
		assertEquals(4, loaded.getStars(1, 0, 2));
		assertTrue(loaded.hasAchievement(BSongInfo.A_AXE_COLLECTOR));

		// A record written with reset on still carries the song list but brings back no scores or
		// achievements.
		loaded.getData(record(info, true));
		assertEquals(6, loaded.num);
		assertEquals(0, loaded.getScore(1, 0, 2));
		assertFalse(loaded.hasAchievement(BSongInfo.A_AXE_COLLECTOR));
	}

	@Test
	public void aRecordThatEndsEarlyKeepsOnlyTheVenuesAndSongsReadInFull() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		info.setData(new DataOutputStream(bytes), false);
		byte[] whole = bytes.toByteArray();
		// The first cut keeps the first venue's title but none of its songs; the second drops the
		// last three bytes and loses only the final song.
		int[][] cutVenuesSongs = { { 15 + 4 + 2 + "Basement Club".length(), 1, 0 }, { whole.length - 3, 3, 5 } };
		for (int[] cut : cutVenuesSongs)
		{
			BSongInfo loaded = new BSongInfo();
			loaded.getData(new DataInputStream(new ByteArrayInputStream(java.util.Arrays.copyOf(whole, cut[0]))));
			assertEquals(cut[1], loaded.numVenues);
			assertEquals(cut[2], loaded.num);
			assertNotNull(loaded.getVenueTitle(cut[1] - 1));
		}
	}

	private static DataInputStream record(BSongInfo info, boolean reset) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		info.setData(new DataOutputStream(bytes), reset);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}
}
