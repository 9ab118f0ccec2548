import static org.junit.Assert.*;

import org.junit.Test;

public class MenusTest
{
	@Test
	public void splashScreensAdvanceAfterThreeSecondsOrOnOkAndTheLastWaitsForOk() throws Exception
	{
		Phone phone = Phone.start();
		Object splash = phone.get("GHero.can.splash");
		phone.key(Phone.FIRE);
		assertEquals(1, Phone.get(splash, "curImg"));
		Thread.sleep(3300);
		assertEquals(2, Phone.get(splash, "curImg"));
		phone.key(Phone.FIRE);
		assertEquals(101, phone.menu());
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

		phone = Phone.start();
		phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		phone.waitFor("GHero.can.menu.mId", 101, 3000);
		assertEquals(java.util.Arrays.asList("ENGLISH", "FRAN\u00c7AIS"), phone.items());
		phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertEquals("Activer le son ?", phone.items().get(0));
		phone.keyTo(Phone.FIRE, 4);
		assertEquals("Carri\u00e8re", phone.items().get(0));
	}
}
