import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the real GHero MIDlet in MicroEmulator's headless mode, in this JVM, and drives it as a
 * player would: keys go in through Can.keyPressed/keyReleased. The game's classes live in the
 * MIDlet's class loader, so they are reached by name: "Scene.score" is a static field,
 * "GHero.can.menu" a path of fields from one.
 */
public final class Phone
{
	/**
	 * Game keys use negative codes. Digit keys are passed as their characters, and 42 and 35 are
	 * '*' and '#'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
	public static final int KEY_STAR = 42, KEY_POUND = 35;

	/** the URL the game last handed to platformRequest */
	public static String platformRequest = null;

	public final Object midlet;
	private static Phone current = null;

	private Phone(Object midlet)
	{
		this.midlet = midlet;
	}

	/** starts GHero from the given JAD and waits for its canvas */
	public static Phone start(String jad, String... options) throws Exception
	{
		if (current != null && current.get("GHero.can") != null)
			current.stop(); // one game at a time: the emulator shares its event thread
		// The earlier MIDlet is kept so that a MIDlet left over from a previous start is not taken
		// for a new one.
		Object old = MIDletBridge.getCurrentMIDlet();
		List<String> line = new ArrayList<String>(java.util.Arrays.asList(options));
		line.addAll(java.util.Arrays.asList("--resizableDevice", "240", "432", "--propertiesjad", jad, "GHero"));
		Headless.main(line.toArray(new String[0]));
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		// The emulator is wrapped so platformRequest is recorded and answered false instead of
		// being carried out. Every other call is forwarded unchanged.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
			new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
				if (method.getName().equals("platformRequest"))
				{
					platformRequest = (String) args[0];
					return false;
				}
				return method.invoke(emulator, args);
			}));
		Object midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || midlet == old)
			throw new IllegalStateException("GHero did not start");
		Phone phone = current = new Phone(midlet);
		final Phone started = phone;
		// A non-zero splash tick shows that the first splash screen is already running frames.
		waitUntil("the first splash screen", 10000, () -> started.get("GHero.can") != null
			&& ((Number) started.get("GHero.can.splash.tick")).longValue() != 0);
		return phone;
	}

	/** ends the game as its own exit does: the game loop stops and the MIDlet is destroyed */
	public void stop() throws Exception
	{
		set("GHero.can.started", false);
		// This waits until GHero.can is cleared, so the next start() sees no running game.
		waitUntil("the end of the MIDlet", 5000, () -> get("GHero.can") == null);
	}

	public static Phone start() throws Exception
	{
		return start("GHero.jad");
	}

	/** from the first splash screen to the main menu, in English or French, with sound on or off */
	public static Phone toMainMenu(String jad, boolean french, boolean sound) throws Exception
	{
		Phone phone = start(jad);
		// Two OKs pass the first two splashes, and the third reaches the language menu.
		phone.keys(FIRE, FIRE, FIRE);
		phone.waitFor("GHero.can.menu.mId", 101, 3000);
		if (french)
			phone.key(DOWN);
		// The first OK chooses the language and the second passes the last splash, which opens the
		// sound prompt (1).
		phone.keys(FIRE, FIRE);
		phone.waitFor("GHero.can.menu.mId", 1, 3000);
		if (!sound)
			phone.key(DOWN);
		phone.key(FIRE);
		phone.waitFor("GHero.can.menu.mId", 4, 3000);
		return phone;
	}

	public static Phone toMainMenu() throws Exception
	{
		return toMainMenu("GHero.jad", false, false);
	}

	// ------------------------------------------------------------------ keys

	/** a click: the key is held down over a few frames, then let go */
	public void key(int code) throws Exception
	{
		// The key is held over three frames so the game sees it down in at least one frame. The
		// frames after the release let the game act before the next key.
		press(code);
		frames(3);
		release(code);
		frames(3);
	}

	/** waits for the game to paint the given number of frames */
	public void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			// The value is compared with equals because the field comes back boxed.
			final Object tick = get("BBuild.tickCount");
			waitUntil("a frame", 10000, () -> !tick.equals(get("BBuild.tickCount")));
		}
	}

	/** a click that leads to the given menu */
	public void keyTo(int code, int menu) throws Exception
	{
		key(code);
		waitFor("GHero.can.menu.mId", menu, 3000);
	}

	public void keys(int... codes) throws Exception
	{
		for (int code : codes)
			key(code);
	}

	public void press(int code) throws Exception
	{
		call(can(), "keyPressed", code);
	}

	public void release(int code) throws Exception
	{
		call(can(), "keyReleased", code);
	}

	// ------------------------------------------------------------------ game state

	public Object can() throws Exception
	{
		return get("GHero.can");
	}

	public Class<?> type(String name) throws Exception
	{
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	/** a static field and then a path of fields: "Scene.score", "GHero.can.menu.curItem" */
	public Object get(String path) throws Exception
	{
		String[] p = path.split("\\.");
		// The first part is a class name resolved in the MIDlet's loader. A null partway along the
		// path returns null instead of throwing.
		Object o = field(type(p[0]), p[1]).get(null);
		for (int i = 2; i < p.length && o != null; i++)
			o = field(o.getClass(), p[i]).get(o);
		return o;
	}

	public void set(String path, Object value) throws Exception
	{
		// The path needs at least one dot. A single-part owner means a static field, and a longer
		// one is walked with get() first.
		int dot = path.lastIndexOf('.');
		String owner = path.substring(0, dot);
		if (owner.indexOf('.') < 0)
			field(type(owner), path.substring(dot + 1)).set(null, value);
		else
			set(get(owner), path.substring(dot + 1), value);
	}

	public static Object get(Object target, String name) throws Exception
	{
		return field(target.getClass(), name).get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception
	{
		field(target.getClass(), name).set(target, value);
	}

	public int getInt(String path) throws Exception
	{
		return ((Number) get(path)).intValue();
	}

	/** calls the first method of that name that takes as many arguments */
	public static Object call(Object target, String name, Object... args) throws Exception
	{
		// A Class target means a static call. Only the name and argument count are matched, so
		// overloads with the same count resolve to whichever is found first.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException
	{
		// Superclasses are searched so that inherited private fields are found.
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			try
			{
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		throw new NoSuchFieldException(name);
	}

	// ------------------------------------------------------------------ menus

	public int menu() throws Exception
	{
		return getInt("GHero.can.menu.mId");
	}

	/** the texts of the current menu's items, line breaks removed */
	public List<String> items() throws Exception
	{
		Object menu = get("GHero.can.menu");
		// A menu that has just opened may have a short or partly null item array. This waits until
		// the first numItems entries are set.
		waitUntil("the menu's items", 3000, () -> {
			Object items = get(menu, "item");
			for (int i = 0; i < (Integer) get(menu, "numItems"); i++)
				if (items == null || i >= Array.getLength(items) || Array.get(items, i) == null)
					return false;
			return true;
		});
		List<String> texts = new ArrayList<String>();
		Object items = get(menu, "item");
		for (int i = 0; i < (Integer) get(menu, "numItems"); i++)
			texts.add(((String) get(Array.get(items, i), "text")).replace("\n", ""));
		return texts;
	}

	public String selected() throws Exception
	{
		return items().get(getInt("GHero.can.menu.curItem"));
	}

	/** moves down the current menu to the item whose text starts with the given text, and chooses it */
	public void choose(String text) throws Exception
	{
		// At most 20 DOWNs are pressed. Menus wrap, so items above the current one are reached
		// too.
		for (int i = 0; i < 20 && !selected().startsWith(text); i++)
			key(DOWN);
		if (!selected().startsWith(text))
			throw new AssertionError("no item " + text + " in " + items());
		key(FIRE);
	}

	// ------------------------------------------------------------------ waiting

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static void waitUntil(String what, long millis, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			// The condition is always tried at least once before the time limit is checked.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	public void waitFor(final String path, final Object value, long millis) throws Exception
	{
		try
		{
			// The value must be boxed as the field's own type. An Integer never equals a Byte or
			// Long field.
			waitUntil(path + " == " + value, millis, () -> value == null ? get(path) == null : value.equals(get(path)));
		}
		catch (AssertionError e)
		{
			// The message reports the value the field held when the wait timed out.
			throw new AssertionError(e.getMessage() + ", is " + get(path));
		}
		frames(1); // the frame that met the condition has finished
	}

	// ------------------------------------------------------------------ playing a song

	/** quick play on the given difficulty: the first song of the setlist, until its level is made */
	public void quickPlay(String level) throws Exception
	{
		choose("Quick Play");
		choose(level);
		key(FIRE);
		waitFor("GHero.can.gameMode", 6, 5000);
	}

	/** presses the key of the next note while it is still far from the target: a miss */
	public void missOnce() throws Exception
	{
		// This is an array so the lambda can record the string it found.
		final int[] string = { -1 };
		waitUntil("a note far from the target", 15000, () -> {
			Object[] notes = (Object[]) get("GHero.can.scene.fret.note");
			for (int i = 0; notes != null && i < notes.length; i++)
				if ((Integer) get(notes[i], "status") == 1)
				{
					byte[] pos = (byte[]) get(notes[i], "pos");
					// The key used is that of the first string in the note's chord, sent as '1'
					// plus the index.
					string[0] = pos[0] > 0 ? 0 : pos[1] > 0 ? 1 : 2;
					// The first note with status 1 is checked. Returning false keeps waiting until
					// it is more than 40 above Fret.bottom.
					return (Integer) get(notes[i], "y") < getInt("Fret.bottom") - 40;
				}
			return false;
		});
		key('1' + string[0]);
	}

	/**
	 * Plays the current song: each note's keys go down while it is in the hit range and come up
	 * once it is hit (held notes once they are over), until the game leaves the song. The player
	 * runs on the emulator's event thread, between two frames of the game, as key events do.
	 */
	public void playSong() throws Exception
	{
		playSong(null);
	}

	/** plays the current song; in each frame, before the player's keys, the given step runs until it holds */
	public void playSong(final Condition step) throws Exception
	{
		waitFor("Scene.started", true, 15000);
		final Display display = Display.getDisplay((MIDlet) midlet);
		final Exception[] failed = { null };
		final boolean[] over = { false };
		display.callSerially(new Runnable()
		{
			final boolean[] down = new boolean[3];
			boolean stepped = step == null;

			public void run()
			{
				try
				{
					// The loop re-posts itself while gameMode is positive, so it runs once per
					// event-thread turn until the song is left.
					if (getInt("GHero.can.gameMode") > 0)
					{
						// Once the step has held, it is no longer called.
						stepped = stepped || step.holds();
						playFrame(down);
						display.callSerially(this);
						return;
					}
				}
				catch (Exception e)
				{
					// A failure ends the loop and is rethrown on the waiting thread.
					failed[0] = e;
				}
				over[0] = true;
			}
		});
		waitUntil("the end of the song", 120000, () -> over[0]);
		if (failed[0] != null)
			throw failed[0];
	}

	private void playFrame(boolean[] down) throws Exception
	{
		int[] keys = { '1', '2', '3' };
		Object fret = get("GHero.can.scene.fret");
		Object notes = fret == null ? null : get(fret, "note");
		Object next = null;
		for (int i = 0; notes != null && i < Array.getLength(notes); i++)
		{
			Object note = Array.get(notes, i);
			if (note == null)
				break; // the song is over
			int status = (Integer) get(note, "status");
			// A held note that has been hit keeps its keys down until it is over.
			if (status == 2 && !(Boolean) get(note, "single"))
			{
				next = note; // a held note keeps its keys down
				break;
			}
			int y = (Integer) get(note, "y");
			// Notes at or past CY2 are skipped. Between CY1 and CY2 the first unhit note is the
			// target, and above CY1 nothing is pressed yet.
			if (status <= 1 && y < (Integer) get(fret, "CY2"))
			{
				if (y > (Integer) get(fret, "CY1"))
					next = note; // the next frame checks the keys against this position
				break;
			}
		}
		byte[] pos = next == null ? new byte[3] : (byte[]) get(next, "pos");
		// For an unhit target, every key that is down is released and pressed again in the same
		// frame, so each note gets fresh presses.
		boolean hitting = next != null && (Integer) get(next, "status") <= 1;
		for (int s = 0; s < 3; s++)
			if (down[s] && (pos[s] == 0 || hitting))
			{
				release(keys[s]);
				down[s] = false;
			}
		for (int s = 0; s < 3; s++)
			if (pos[s] > 0 && !down[s])
			{
				press(keys[s]);
				down[s] = true;
			}
	}
}
