/*
 * Drives the scene's hit and miss handlers and checks the static counters they change: multiplier
 * and score, star power, the rock meter, star ratings and the average multiplier. The setup reset
 * matters because these counters are static and would otherwise carry over from test to test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SceneTest
{
	private Scene scene;

	@Before
	public void newScene() throws Exception
	{
		Chart.loadEnglish();
		scene = new Scene();
		scene.initScene(new BSongInfo(), null); // resets the song's counts; no art here
		scene.sprMulti = new Sprite(new BImage());
	}

	private static NoteEvent note(int type, byte[] strings)
	{
		return new NoteEvent(0, 1000, (byte) type, 100, strings);
	}

	@Test
	public void theMultiplierStepsUpAtStreaksOfTenTwentyAndThirtyAndAMissResetsIt() throws Exception
	{
		int[] multipliers = new int[31];
		for (int hit = 1; hit <= 30; hit++)
		{
			scene.onHit(note(0, Fret.CHORD_100));
			multipliers[hit] = Scene.multiplier;
		}
		assertEquals(1, multipliers[9]);
		assertEquals(2, multipliers[10]);
		assertEquals(3, multipliers[20]);
		assertEquals(4, multipliers[30]);
		// 9 hits at 1X, 10 at 2X, 10 at 3X and the thirtieth at 4X give 900 + 2000 + 3000 + 400 =
		// 6300, so a new multiplier already counts on the hit that reaches its streak.
		assertEquals(9 * 100 + 10 * 200 + 10 * 300 + 400, Scene.score);
		scene.onHit(note(0, Fret.CHORD_110));
		// A two-string chord at 4X adds 2 × 100 × 4 = 800.
		assertEquals(6300 + 2 * 100 * 4, Scene.score);
		scene.onMiss();
		assertEquals(1, Scene.multiplier);
		assertEquals(0, Scene.hitStreak);
		assertEquals(31, Scene.maxStreak);
	}

	@Test
	public void starPowerIsReadyOnceTheMeterIsAboveHalf() throws Exception
	{
		Chart chart = new Chart(9000);
		int[] types = { 1, 1, 0, 1, 1, 0 };
		for (int i = 0; i < types.length; i++)
			chart.event(1000 + 250 * i, types[i], 0, 100, 0);
		scene.fret = Chart.fret(scene); // the scene's own fret has no strings without the art
		scene.fret.loadNotesFromStream(chart.stream(), 0, 0, 0);
		for (int i = 0; i < 3; i++)
			scene.onHit(scene.fret.note[i]);
		assertEquals(1, Scene.starPowerComplete);
		assertEquals(30, Scene.starPowerPercent);
		assertNotEquals(BCanvas.bab(BabbleDefs.TXT_STAR_POWER_READY), Scene.msg);
		for (int i = 3; i < 6; i++)
			scene.onHit(scene.fret.note[i]);
		// Six notes give 60 percent, which is above half, so the ready message now appears; at 30
		// percent it did not.
		assertEquals(60, Scene.starPowerPercent);
		assertEquals("Star Power ready!\nPress * or OK", Scene.msg);
	}

	@Test
	public void theRockMeterNeedleFollowsHitsAndMisses() throws Exception
	{
		assertEquals(3, Scene.rockMeterFrame);
		int[] frames = new int[101];
		for (int hit = 1; hit <= 50; hit++)
		{
			scene.onHit(note(0, Fret.CHORD_010));
			// Indexing by 50 plus the hit count reads as the meter percent, at one point per hit
			// from 50; the misses below then take 5 each, so 100 − 13 × 5 = 35.
			frames[50 + hit] = Scene.rockMeterFrame;
		}
		assertEquals(3, frames[55]);
		assertEquals(4, frames[56]);
		assertEquals(5, frames[71]);
		assertEquals(6, frames[86]);
		int[] afterMiss = new int[21];
		for (int miss = 1; miss <= 20; miss++)
		{
			scene.onMiss();
			afterMiss[miss] = Scene.rockMeterFrame;
		}
		assertEquals(3, afterMiss[13]); // 35 %
		assertEquals(2, afterMiss[14]); // 30 %
		assertEquals(1, afterMiss[17]); // 15 %
		assertEquals(0, afterMiss[20]); // empty
		assertEquals(0, Scene.rockMeterPercent);
	}

	@Test
	public void starsAreThreeBelowEightyPercentFourBelowNinetyFiveAndFiveAbove() throws Exception
	{
		Scene.notesNeeded = 200;
		Scene.score = 1000;
		int[][] completedStars = { { 159, 3 }, { 161, 4 }, { 189, 4 }, { 191, 5 }, { 200, 5 } };
		for (int[] cs : completedStars)
		{
			Scene.notesComplete = cs[0];
			// With 200 notes needed, 159 is 79.5 % and gives three stars, 161 and 189 give four,
			// and 191 at 95.5 % gives five; the score of 0 below gives none.
			assertEquals("notes " + cs[0], cs[1], scene.getStars());
		}
		Scene.score = 0;
		assertEquals(0, scene.getStars());
	}

	@Test
	public void theAverageMultiplierIsShownWithOneDecimal() throws Exception
	{
		assertEquals("1.0X", scene.getAverageMultiplier());
		Scene.sumMultiplier = 15000;
		Scene.lastTAtMultiplier = 10000;
		assertEquals("1.5X", scene.getAverageMultiplier());
		Scene.sumMultiplier = 32500;
		// 32500 / 10000 is 3.25 but shows as 3.2, so the second decimal is dropped, not rounded
		// up.
		assertEquals("3.2X", scene.getAverageMultiplier());

		newScene();
		for (int hit = 1; hit <= 10; hit++)
			scene.onHit(note(0, Fret.CHORD_100)); // 2X from the tenth hit, at 0 s
		BBuild.songTimeElapsed = 1000;
		scene.onMiss(); // a second at 2X
		assertEquals("2.0X", scene.getAverageMultiplier());
	}
}
