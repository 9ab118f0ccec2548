/*
 * Full-screen MIDP canvas base that runs a frame loop and holds, as statics, the clock and layout
 * values the rest of the game reads. run is a callSerially loop: each unpaused pass refreshes
 * tickCount, derives per-pass and song-relative elapsed times, applies the MIDI offset and
 * sound-rate drift, then repaints and queues itself again while started. Once stopThread clears
 * started, the next pass sets unLoaded and notifies BH. The static song-time calls share songStart
 * and the offset fields with run. setCanvasDimensions replaces the layout defaults, so it has to
 * run before WIDTH, HEIGHT, the centre point, the frames or the fret geometry are read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Canvas Base :-)
public class BBuild extends Canvas implements Runnable, BabbleDefs, hoglobals
{

	/**
	 * Starts true, so run computes no song time until startSongTime clears it.
	 */
	public static boolean pauseTime = true;
	public boolean exitFlag = false;
	static public long watchdogVal = -1;
	
	// controlling objects
	public Can can;
	
    // Major events handler
    public BuildEventHandler BH = null;
    public boolean unLoaded = false;

    
    public void resetWatchdog() { watchdogVal = -1; }

	protected void paint(Graphics g)
	{
		
	}
	void bufferPaint(Graphics g)
	{
		
	}

	// list of timing/moving objects
	private static long mLastSongTime = 0; // last time songStart was corrected by soundRateFix
	/**
	 * Milliseconds added to songStart for each full second of wall time; 0 turns the correction
	 * off.
	 */
	public static long soundRateFix = 0;
	public static int gTimeElapsed = 0;
	
	
	static final int FRAMES_PER_SECOND = 15;
    static final int MILLIS_PER_TICK = 1000 / FRAMES_PER_SECOND;
    static long lastTime = 0;
	public int backColor = 0;
	private MIDlet app = null;
	public Graphics graphics = null;
	public static long lastTick = 0;
	public static long tickCount = 0;
	public static int timeElapsed = 0;
	public static int songTimeElapsed = 0;
	public static int songTimeOffset = 0; // difference between the running timer and the MIDI time
	private static int songTimeTick = 0;
	public static long songStart = 0;
	public static int timeLen = 0;
	public static int TE = 0;
	
	public Thread thread = null;
	public boolean started = false;
	public boolean paused = true;
	
    // device features
    public static boolean HAS_SOUND = false;
    public static boolean HAS_VIBRATION = true;
    public static int EXIT_TIME = 5000;
    
    // features
    public static boolean CHEAT_JENNY = true;
    public static boolean CHEAT_LEVEL = true;
    public static boolean SINGLE_NOTE_PLAY = false;
    
    // constants that need to be per device
    public static int WIDTH;
	public static int HEIGHT;
    /**
     * These are computed at class load while WIDTH and HEIGHT are still 0, so they stay 0 until
     * setDim recomputes them.
     */
    public static int CX = WIDTH / 2; 
    public static int CY = HEIGHT / 2;
    
    public static byte TITLE_FONT_POS_X = 30;
    public static byte TITLE_FONT_POS_Y = 2;

    public static int NOTE_SPEED = 16;
    
	// coordinate sets
	public static BFrame MAIN_FRAME = null;
	public static BFrame GENERIC_FRAME = null;
	public static BFrame BASIC_FRAME = null;

    // fret positions
    public static int[] FRET_0 = { 64, 47 };
    public static int[] FRET_1 = { 88, 88 };
    public static int[] FRET_2 = { 112, 128 };
	
    public static int FRET_TOP = 0;
	public static int FRET_BOTTOM = 0;
	public static byte HITBOX_WIDTH = 34;
	public static byte HITBOX_HEIGHT = 16;
	public static byte LEFT_RIGHT_WIDTH = 51;
	public static byte LEFT_RIGHT_HEIGHT = 15;
	public static int LEFT_RIGHT_X = 90;
	public static int LEFT_RIGHT_Y = 193;
    
    // sprites
	public static int CHAR_SPRITE_WIDTH = 96;
	public static int CHAR_SPRITE_HEIGHT = 80;
	public static byte CHAR_NUM_SPRITESHEETS = 4;
    
	// additional positions
	public static final int SOFTKEY_WIDTH = 28;
	public static int FRET_BOTTOM_MARGIN = 0;
	public static final byte PICK_SIZE = 25;
	
	// fonts
	public static String TITLE_FONT_FILE = "f20.fdat";
	public static String BASE_FONT_FILE = "f13.fdat";
	public static byte BASE_FONT_SPACING = 4;
	
	// theme
	public static boolean SINGLE_BACKGROUND = false;
	
    public BBuild(BuildEventHandler BHIn)
    {
    	BH = BHIn;
		enableFullScreen();
    }
    
    
    
    public void enableFullScreen()
    {
    	// full screen canvas mode
		this.setFullScreenMode(true);        
    }
    
    
    
    /**
     * Only sets the flags; the loop advances only once run has been invoked and starts
     * rescheduling itself.
     */
    public void startThread()
    {
        started = true;
        paused = false;
    }
    
    
    
    /**
     * The overload called with 0 reassigns every field set above, so the result is the same as
     * calling startSongTime(0).
     */
    public static void startSongTime()
    {
    	songStart = tickCount;
	    songTimeElapsed = 0;
		pauseTime = false;
    	
    	startSongTime(0);
    }
    
	
	/**
	 * A positive timePoint pushes songStart into the future. With 2000, the first pass of run
	 * reports a song time of about -2000.
	 */
	public static void startSongTime(int timePoint)
	{
		songStart = tickCount + timePoint;
		lastTick = tickCount;
	    songTimeTick = 0;
	    songTimeElapsed = 0;
	    songTimeOffset = 0;
		pauseTime = false;
		mLastSongTime = tickCount;
	}
	
    
	
	public static void pauseSongTime()
	{
		// Only freezes the values run computes; nothing but startSongTime clears the flag again.
		pauseTime = true;
	}
	
	

	public static void stopSongTime()
	{
	    songTimeTick = 0;
		songTimeElapsed = 0;
		songTimeOffset = 0;
	    pauseTime = true;
	}
	
	
	
	public static int getSongTime()
	{
		return songTimeElapsed;
	}
	
	
	
	public static void updateMIDITime(long MIDITick)
	{
		// A zero tick is ignored, so the previous offset stays in force.
		if (MIDITick == 0) return;// the midi isnt started yet
		// Song time becomes the MIDI time and then advances with the wall clock. If the timer
		// reads 5000 while MIDI is at 4900, the offset is 100 and run reports 4900 at that moment.
		songTimeOffset = songTimeTick - (int)MIDITick; 
	}
	
	
	
	public static void resetSongTimeOffset()
	{
		songTimeOffset = 0;
	}
		
	
	
	public void run()
	{
    	// A paused pass does no timing or painting but still reschedules itself below while
    	// started.
    	if ( paused )
    	{
    		Thread.yield();
    	}
    	else
    	{
    		// grab time for this run
    		 long mileTime = tickCount; 
    		 
 			// grab new time
 			tickCount = System.currentTimeMillis();
 			// Measured whether or not song time is paused, so it is the gap between unpaused
 			// passes.
 			gTimeElapsed = (int)(tickCount - mileTime);
			
			if (!pauseTime)
			{
	 			timeElapsed = (int)(tickCount - lastTick);
	 			lastTick = tickCount;
	 			TE = (1<<16) - Use.DIV(timeElapsed, 1000);
				// Uses the tickCount just read, so song time and timeElapsed come from the same
				// clock sample.
				songTimeTick = (int)(tickCount - songStart); // now based on fresh tickCount
				songTimeElapsed = songTimeTick - songTimeOffset;// added tick offset based on midi time movements
				
		 		// Each whole second past mLastSongTime moves songStart forward by soundRateFix,
		 		// which slows song time relative to the wall clock. With a value of 5, song time
		 		// lags by 15 ms after just over three seconds.
		 		if (soundRateFix != 0) 
		 		{
		 			// if copy of last sound run not started, start counter
		 			if (mLastSongTime == 0) mLastSongTime = tickCount; 
		 			// shift songStart by soundRateFix for every full second that has elapsed
		 			while (tickCount - mLastSongTime > 1000)
		 			{
		 				mLastSongTime += 1000;
		 				songStart += soundRateFix;
		 			}
		 		}
			}
			
 			// paint graphics
			repaint();
	
			// buffer painting
			serviceRepaints();
			
			// The 1 ms sleep and the yield give other threads a turn before the next pass is
			// queued.
			try
			{
				Thread.sleep(1);
				Thread.yield();
			} 
			catch (Exception _ex) { }
    	}
    	
    	// run again
        if (started) 
        {
        	// callSerially runs this again after pending paint events are serviced, which gives
        	// one pass per serial event.
        	Display.getDisplay(GHero.app).callSerially(this);
        }
        
        // destroyer!
        if(!started) 
        {
        	// unLoaded is set before onExit, so the handler already sees the canvas as unloaded.
        	unLoaded = true;
        	if (BH != null) BH.onExit();
        }
	}
	
    

    private static void frameLock()
	{
	    // deduct from time allotted
	    long remaining = MILLIS_PER_TICK - (System.currentTimeMillis() - lastTime);
	    if (remaining < 0) remaining = 10;
	    else if (remaining > MILLIS_PER_TICK) remaining = MILLIS_PER_TICK;
	    
		// give resting thread time
	    try { Thread.sleep(remaining); } catch (Exception _ex) { }
	    
	    // store last time
	    lastTime = System.currentTimeMillis();
	}
    
    
    
    public void pause()
    {
        paused = true;
    }
    
    
    
    public void resume()
    {
        paused = false;
    }
    
    
    
	
	public void stopThread()
	{
		paused = true;
	    started = false;
	}
	
	
	
	public void setBackColor(int backColor)
	{
		this.backColor = backColor;
	}
	
	
	
	protected void clear(Graphics g)
	{
		clear(g, backColor);
	}
	
	
	
	protected void clear(Graphics g, int backColor)
	{
		// Stores g for setColor and clearClip, which do nothing until clear has been given a
		// non-null Graphics.
		graphics = g;
		if (graphics == null) return;
		graphics.setColor(backColor);
		
		// unclip
		graphics.setClip(0, 0, WIDTH, HEIGHT);
		
		graphics.fillRect(0, 0, WIDTH, HEIGHT);
	}
	
	
	public void setColor(int color)
	{
		if (graphics == null) return;
		graphics.setColor(color);
	}
	
	
	
	public void clearClip()
	{
		if (graphics != null)
			graphics.setClip(0, 0, WIDTH, HEIGHT);
	}
	
	/**
	 * Only the upper edge is tested, so negative values return true.
	 */
	public boolean wBound(int x)
	{
		return (x < WIDTH);
	}
	
	
	public boolean hBound(int y)
	{
		return (y < HEIGHT);
	}
	
	
	public static void setNoteSpeed(int scale)
	{   	
    	// The value is inverted and then passed through Use.clamp with bounds 1 and 100, so a
    	// scale of 30 gives 70.
    	NOTE_SPEED = 100 - scale;
		NOTE_SPEED = Use.clamp(NOTE_SPEED, 1, 100);
	}
	
	
	
	public static boolean approxEquals(int num1, int num2, int range)
	{
		// The test is inclusive: 10 and 13 with a range of 3 count as equal.
		if (Math.abs(num1 - num2) <= range) return true;
		return false;
	}
	
	
	
	public void setCanvasDimensions(int width, int height)
	{
		// setDim must come first because setFrames and the fret formulas read WIDTH and HEIGHT.
		setDim(width, height);
		
		setFrames(24, 192, 190, 60, 80);
		// HEIGHT equals height at this point, so this always evaluates to 302. FRET_BOTTOM on a
		// 320-high screen with the margin still 0 is 309. The fret arrays below are overwritten in
		// place.
		FRET_TOP = HEIGHT - 130 - height + 432;
	    FRET_BOTTOM = HEIGHT - FRET_BOTTOM_MARGIN - 11;
		TITLE_FONT_POS_X = 30;
		TITLE_FONT_POS_Y = 8;

		// fret positions
		FRET_0[0] = 91;
		FRET_0[1] = 66;
		
		FRET_1[0] = 120;
		FRET_1[1] = 120;
		
		FRET_2[0] = 149;
		FRET_2[1] = 171;
		
		// CAN VIEW CONSTANTS
		// auto-strum
		HITBOX_WIDTH = 40;
		HITBOX_HEIGHT = 19;
		LEFT_RIGHT_WIDTH = 70;
		LEFT_RIGHT_HEIGHT = 22;
		LEFT_RIGHT_X = 124;
		LEFT_RIGHT_Y = 281;
		
		BASE_FONT_FILE = "f16.fdat";
		BASE_FONT_SPACING = 8;
	}
	
	
	
	private void setDefaults(int width, int height)
	{
		setDim(width, height);
		
		FRET_TOP = HEIGHT - 89 - height + 220;
	    FRET_BOTTOM = HEIGHT - 8;
		setFrames(24, 128, 95, 60, 40);
	}
		
	
	
	private static void setDim(int width, int height)
	{
		WIDTH = width;
		HEIGHT = height;
		CX = WIDTH / 2; 
	    CY = HEIGHT / 2;
	    Use.print("CANVAS DIMS: " + WIDTH + ", " + HEIGHT + ", " + CX + ", " + CY);
	}
	
	
	
	private static void setFrames(int x, int mainWidth, int mainY, int genericY, int basicY)
	{
		// For a 240x320 canvas this call gives MAIN_FRAME (24, 190, 192, 130) and GENERIC_FRAME
		// (24, 60, 192, 260). BASIC_FRAME keeps the fixed width of 192 at (24, 80) with a height
		// of 240.
		MAIN_FRAME = new BFrame(x, mainY, WIDTH - (x*2), (HEIGHT - mainY));
		GENERIC_FRAME = new BFrame(x, genericY, WIDTH - (x*2), (HEIGHT - genericY));
		BASIC_FRAME = new BFrame(x, basicY, mainWidth, (HEIGHT - basicY));
	}
}//=======================END====================//
