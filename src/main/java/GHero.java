/*
 * MIDlet entry point that publishes itself, its Display and one Can canvas through static fields
 * for other code to use. The first startApp builds and shows the canvas and then reads descriptor
 * flags. Later calls resume the canvas only when canvas notification is off. Every call queues the
 * canvas with callSerially. destroyApp tears the canvas down, may open the more-games URL, and
 * then notifies the platform; onExit routes exit requests into it. The property helpers wrap
 * getAppProperty and swallow its exceptions.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GHero extends MIDlet implements BuildEventHandler
{
	public boolean		started 			= false;
	public static boolean 	launchBuyLink 		= false;
	public static int	ENUNCIATOR_OFFSET 	= 0;
	public static Display 	display 			= null;
	public static GHero		app 				= null;
	public static Can		can 				= null;
	public static BDate		date 				= null;
	
	private Alert alert = null;

	public GHero()
	{
		// Set in the constructor so the static handles exist before the platform calls startApp.
		GHero.app = this;
		GHero.display = Display.getDisplay(this);
	}

	public void destroyApp(boolean unconditional)
	{
		try
		{
			if (can != null)
			{
				can.destroy(true);
			}
			
			can = null;
			System.gc();
		}
		catch (Exception e)
		{
			Use.print("-*-*-*-*-*-* E2 -*-*-*-*-*-*: " + e);
		}
		
		try
		{
			// Opens the link only when asked and a URL is set; a failure is logged and does not
			// stop notifyDestroyed.
			if (GHero.launchBuyLink && ST.MORE_GAMES_URL != null)
			{
				this.platformRequest(ST.MORE_GAMES_URL);
			}
		}
		catch (Exception e)
		{
			Use.print("E: " + e);
		}
		
		Use.print("**************** CALL notifyDestroyed()(1) *******************");
		notifyDestroyed();
	}

	public void onExit()
	{
		destroyApp(true);
	}

	public void pauseApp()
	{
		if (can != null && !ST.USE_CANVAS_NOTIFY)
		{
			can.pause();
		}
	}

	public void startApp()
	{
		Use.print("startApp() - here(1)");
		if (!started)
		{
			Use.print("startApp() - here(2)");
			GHero.ENUNCIATOR_OFFSET = ST.appPropertyInt("HO-VOFFSET");
			can = new Can(this);
			display.setCurrent(can);

			// These flags are read after the canvas is built and shown, so Can's constructor still
			// sees their earlier values.
			ST.USE_CANVAS_NOTIFY = !getJadPropertyBool("Disable-Canvas-Notify");
			ST.INFO_ON_MAIN_MENU = getJadPropertyBool("Use-MainMenu-Info");
			BBuild.CHEAT_LEVEL = BBuild.CHEAT_JENNY = getJadPropertyBool("HO-CHEAT");
			Can.setupWatchdog();
			started = true;
		}
		else if (can != null && !ST.USE_CANVAS_NOTIFY)
		{
			can.resume();
		}

		if (can != null)
		{
			Display.getDisplay(this).callSerially(can);
		}
	}

	public String getJadProperty(String key)
	{
		String value = null;
		try
		{
			value = this.getAppProperty(key);
		}
		catch (Exception e)
		{
		}

		return value;
	}

	public boolean getJadPropertyBool(String key)
	{
		String value = null;
		try
		{
			value = this.getAppProperty(key);
			// Only the exact string "true" counts; null, "TRUE" or "1" all give false.
			if (!"true".equals(value))
			{
				return false;
			}

			return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}

	public boolean jadPropertyExists(String key)
	{
		String value = null;
		try
		{
			value = this.getAppProperty(key);
			if (value == null)
			{
				return false;
			}

			return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}
}
