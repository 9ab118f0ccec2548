/*
 * Runs a mobile rhythm game's main canvas. The constructor reads application properties, loads
 * images, sounds, the font, the saved record and the language list, then shows the first menu and
 * starts the thread. In landscape, each paint only draws a rotate-screen notice. Otherwise, while
 * started and not paused, each paint runs a flag-driven sequence: preCreateNotify turns into
 * createNotify on one paint and createLevel runs on a later one, while exitLevelNotify,
 * destroyNotify and exitNotify tear the level down. Menu picks arrive through itemSelected and
 * itemChecked, and showMenu builds the next screen by menu id; setData and getData write and read
 * the saved fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Can extends BCanvas implements MenuEventHandler, BabbleDefs, DataEventHandler
{
	
	/**
	 * Counts consecutive landscape paints, capped at 2, and is reset to 0 by the first portrait
	 * paint; the value 1 makes the second landscape paint pause and resume once.
	 */
	int mScreenFliped = 0;
	public static void addDebugInfo( String info ){
	}
	
	public Image ghImage = null;
	public Sprite sprLeftRight = null;
	public boolean jciCheckRegistration = false;
	public long exitTimer = 0;
	public boolean newScoreSaved = false;
	
	public BDate date = null;	
	public BSongInfo songInfo = null;
	public BDataStore data = null;

	public Scene scene = null;
	public Menu menu = null;
		
	public int gameMode = 0;
	
	protected boolean preCreateNotify = false;
	private boolean created = false;
	private boolean createNotify = false;
	private boolean destroyed = false;
	private boolean destroyNotify = false;	
	protected boolean exitNotify = false;
	private boolean exitLevelNotify = false;
	
	private boolean oneTimeMenuCheer = true;
	
	private Image imgStar = null;
	
	public int cheatInt = 0;
	
	public int lastHelpMenu = 0;
    
	public boolean updateCompleted = false;
	public int lastSongMenuIndex = 0;
    
	static boolean isSprint = false;
	
	boolean isGuest = true;
	
	String nickname;
	
	int lb_curLevel = 0;
	int lb_curScore = 0;
	
	/**
	 * Set only by setupWatchdog when HO-WATCHDOG is positive; the limit is in milliseconds and
	 * tick compares it against the gap between currentTimeMillis readings.
	 */
	public static boolean watchdogEnabled = false;
	public static int watchdogLimit = 15000; // Default to 15 seconds.
	
	/**
	 * Read from the Cleanup-Threshold property in the constructor.
	 */
	public static int CLEANUP_THRESHOLD = 0;
	public static boolean IGNORE_BLANK_MIDI_TIME = false;
	
	public boolean lcheat = false;
	public static String current_locale;
	
	public static int languages_available[];
	
	public static boolean bLangSwap = false;
	
	static long mLastMem = 0;
	
	/**
	 * Debug overlay mode, cycled 0, 1, 2, 0 by the 0 key in keyPressed; mMediaTime[0] holds the
	 * shown value, [1] the song time and [2] a code, 10 or 20, that selects the caption in
	 * showMediaTime.
	 */
	public static int mMediaType = 0;
	public static int mMediaTypeMax = 2;
	public static long[] mMediaTime = new long[ 4 ];
	public static long[] mProfiler = new long[ 3 ]; 
	public static String[] mMsg = new String[ 3 ];
	
	/**
	 * Every id below is passed to showMenu as a screen id and comes back through itemSelected as
	 * an item's menuIndex, so each one must stay unique among the ids that switch statements
	 * compare.
	 */
	public static final byte NONE = -1;

	// Menu index constants.
	public static final byte PLAY = 0; // Play
	public static final byte START = 1; // Start
	public static final byte SOUND_ON = 2; // Sound On
	public static final byte SOUND_OFF = 3; // Sound Off
	public static final byte MAIN = 4; // Main 
	public static final byte PLAY_CAREER = 5; // Career
	public static final byte PLAY_QUICK = 6; // Quick Play
	public static final byte DIFFICULTY = 7; // Difficulty
	public static final byte EASY = 9; // Easy
	public static final byte MEDIUM = 10; // Medium
	public static final byte EXPERT = 11; // Expert
	public static final byte OPTIONS = 12; // Options
	public static final byte SOUND = 13; // Sound
	public static final byte VIBRATION = 14; // Vibration
	public static final byte RESET = 15; // Reset
	public static final byte HELP = 16; // Help
	public static final byte HELP_CONTROLS = 52; // Controls
	public static final byte HELP_GENERAL = 53; // General
	public static final byte HELP_MENUS = 54; // Menus
	public static final byte HELP_MORE = 55; // More Help
	public static final byte CREDITS = 17; // Credits
	public static final byte BACK = 18; // Back
	public static final byte QUIT = 19; // Quit
	public static final byte QUIT_GAME_OK = 21; // Quit OK
	public static final byte RETURN_TO_LEVEL = 23; // Yes, Return to game!
	public static final byte RESET_OK = 24; // Reset
	public static final int PLAYER1 = 26;
	public static final int PLAYER2 = 27;
	public static final int GUITAR1 = 28;
	public static final int GUITAR2 = 29;
	public static final int GUITAR3 = 30;
	public static final int GUITAR4 = 31;
	public static final int VENUE = 32;
	public static final int SONGLIST = 36;
	public static final byte LB_STARTUP = 4;
	public static final byte OUTRO = 79;
	public static final byte BUY_LABEL = 80;
	public static final byte QUIT_GAME_BUY = 81;
	public static final byte QUIT_NO_PAUSE = 82;
	public static final byte HELP_IN_GAME = 83;
	public static final byte QUIT_PAUSE_OK = 84;
	public static final byte PRE_CREATE_LEVEL = 86;
	public static final byte RESULTS = 98;
	public static final byte ACHIEVE_RESULTS = 99;
	public static final byte MIDI_ERROR = 100;
	public static final byte LANGUAGE = 101;
	public static final byte DEMO_END = 102;
	public static final byte LANGUAGE_SELECT_START = 103;
	/**
	 * Reserves one consecutive id per babble_languages entry; itemSelected subtracts
	 * LANGUAGE_SELECT_START to get a position in languages_available.
	 */
	public static final byte LANGUAGE_SELECT_END = (byte)(LANGUAGE_SELECT_START + BCanvas.babble_languages.length);
	/**
	 * Ids at or above this go to setAchievementMenu, where ACHIEVEMENTS + k shows achievement k.
	 */
	public static final int ACHIEVEMENTS = 1000;
	
	/**
	 * myMode holds PLAY_CAREER or PLAY_QUICK, myPlayer holds PLAYER1 or PLAYER2, and myGuitar
	 * holds one of GUITAR1 to GUITAR4; all three also serve as back targets between the selection
	 * screens.
	 */
	public static int myMode = 0;
	public static int myPlayer = 0;
	public static int myGuitar = 0;
	public static int postCreateUserTarget = MAIN;

	/**
	 * Frames of the pick strip: awarded picks use frames 0 to 6 (index modulo 7), frame 7 is not
	 * awarded, frame 8 is drawn over the selected pick, and the image holds 9 frames.
	 */
	public static final byte PICK_NOT_AWARDED = 7;
	public static final byte PICK_HIGHLIGHT_FRAME = 8;
	public static final byte PICK_IMAGE_COUNT = 9;
	public Sprite sprAchievement = null;
	/**
	 * -1 means no achievement screen is showing; renderPicks draws only when the value is 0 or
	 * more.
	 */
	public int achievementIndex = 0;
	public boolean hasAchievement = false;
	/**
	 * Pixel offset of the pick strip during its slide; renderPicks moves it one pixel toward zero
	 * on each paint.
	 */
	public int xPick = 0;

	public Can(BuildEventHandler caller)
	{
		super(caller);
		
		// HO-WIDTH and HO-HEIGHT override the canvas size; zero or a missing value falls back to
		// the real size.
		int w = ST.appPropertyInt("HO-WIDTH");
		int h = ST.appPropertyInt("HO-HEIGHT");

		lcheat = ST.appPropertyBool("HO-CHEAT");
		
		if (w <= 0) w = getWidth();
		if (h <= 0) h = getHeight();
		
		setCanvasDimensions(w, h);
		
		// Configure properties here
		if (ST.jadPropertyExists("Note-Speed"))
			BBuild.setNoteSpeed(ST.appPropertyInt("Note-Speed"));

		// Reads Use-Single-Notes into the build setting.
		BBuild.SINGLE_NOTE_PLAY = ST.appPropertyBool("Use-Single-Notes");

		CLEANUP_THRESHOLD = ST.appPropertyInt("Cleanup-Threshold");
		Scene.CHECK_MIDI_TIME = ST.appPropertyInt("MIDI-Check-Time");
		IGNORE_BLANK_MIDI_TIME = ST.appPropertyBool("Ignore-Blank-MIDI-Time");
		
		ST.INFO_ON_MAIN_MENU = ST.appPropertyBool("Use-MainMenu-Info");

		// Like Note-Speed above, this setting and both soft-key codes change only when their key
		// exists, so a missing key keeps the built-in default.
		if (ST.jadPropertyExists("Master-Mute"))
			Fret.setMasterMute(ST.appPropertyBool("Master-Mute"));
		
		if (ST.jadPropertyExists("HO-LSK"))
			BCanvas.KEY_LSOFT = (byte)ST.appPropertyInt("HO-LSK");
		
		if (ST.jadPropertyExists("HO-RSK"))
			BCanvas.KEY_RSOFT = (byte)ST.appPropertyInt("HO-RSK");
		
		Menu.setSoftKeyOkay("btn_ok", 
			BBuild.WIDTH - (26+2), BBuild.HEIGHT - (26+2), "OK"); // Load a temporary okay button while loading in our language.
		
		// Has to run before onBabInit or showMenu(LANGUAGE), because both index into
		// languages_available.
		languages_available = setupLangs();
		
		date = BDate.createDate();
		Use.print("Meh. The date is: " + date.year + "-" + date.month + "-" + date.day);
		
		imgStar = Use.loadImage("star");
		
		ghImage = Use.loadImage("logo_gh");
		
		initSounds();
		
		Menu.enableSound(false);
		
		// Splits left_right.png into two half-width frames, frame 0 the left half and frame 1 the
		// right half; renderPicks draws them as the slide arrows.
		BImage image = new BImage("left_right.png");
		int animID = image.addAnimation( "LFT-RGT" );
		image.addFrame( animID, 0, 0, image.getImageWidth() / 2, image.getImageHeight() );
		image.addFrame( animID, image.getImageWidth() / 2, 0, image.getImageWidth() / 2, image.getImageHeight() );
		sprLeftRight = new Sprite( image, BBuild.CX, BBuild.HEIGHT - (image.getImageHeight()) );
		
		image = new BImage();
		// Menu.sprArrows is set only when arrows.png loads, which is why renderPicks checks it for
		// null.
		if( image.createImage( "arrows.png" ) ){

			animID = image.addAnimation( "A" );
			image.addFrame( animID, 0, 0, image.getImageWidth() / 2, image.getImageHeight() );
			image.addFrame( animID, image.getImageWidth() / 2, 0, image.getImageWidth() / 2, image.getImageHeight() );
			
			Menu.sprArrows = new Sprite( image );
		}
		
		songInfo = new BSongInfo();
		
		setFont(BBuild.BASE_FONT_FILE, BBuild.BASE_FONT_SPACING);
		
		// Splash images and background colours pair up by position: the first image goes with the
		// first colour, and so on.
		String[] imgs = { "handsonlogo", "logo_av", "logo_mw", "bg_intro" };
		int[] clrs = { 0x000000, 0xFFFFFF, 0xFFFFFF, 0x000000 };
		createSplash(imgs, clrs);
		
		MenuItem.initPointer("arrow");
		
    	// Created before the record is read, because getData calls menu.enableSound.
    	initMenu();
    	
		String dataName = "GHERORECS";
		data = new BDataStore(dataName, this);
		if (data.storeExists()) {
			data.get();
		} else { // Load from local.txt instead
			try {
				if (songInfo.load("/local.txt", null)) {
					data.save(); // Save immediately for next time.
				}
			} catch (Exception e) {
				System.out.println("Exception e: " + e);
			}
		}

		// With a single language, it is applied at once and the language screen is skipped, going
		// straight to the sound prompt.
		if (languages_available.length == 1){
			onBabInit(0);
			showMenu(START);
		}else{
			showMenu(LANGUAGE);
		}
		
		// Leaves achievementIndex at -1, so the pick strip stays hidden until an achievement
		// screen opens.
		initAchievements();
		
		startThread();
	}
	
	// languages that the engine is intended to operate
	private static int[] setupLangs(){

		// Returns indices into babble_languages. For example, if babble_languages were
		// {"en-GB","fr-FR"}, then "fr-FR,en-US" would become {"fr-FR","en-GB"} and give {1, 0}.
		String s = GHero.app.getAppProperty("HO-LangList");
		
		// special case, no HO-LangList, so put all languages
		if (s == null){
			// Without HO-LangList, every language is offered, in babble_languages order.
			int[] langs = 
				new int[BCanvas.babble_languages.length];
			for (int i = 0; i < langs.length; i++) langs[i] = i;
			return langs;
		}
		
		String[] av_lang = split(s, ",");
		
		// special case, convert en-US to en-GB
		for (int i = 0; i < av_lang.length; i++) {
			// Any entry containing en-US is replaced by en-GB, and bLangSwap records that the swap
			// happened.
			if (av_lang[i].indexOf("en-US") >= 0) { 
				Use.print("found EN-US");
				Use.print("babble_languages.length:" + BCanvas.babble_languages.length);
				av_lang[i] = "en-GB";
				bLangSwap = true;
			}			
		}
		
		// Matching is by substring. Results follow list order and then babble order, are stored as
		// decimal strings and parsed back below, and a language listed twice appears twice.
		Vector kvecs = new Vector();		
		for (int x = 0; x < av_lang.length; x++){
			for (int y = 0; y < BCanvas.babble_languages.length; y++) {
				if (av_lang[x].indexOf(BCanvas.babble_languages[y]) >= 0) {
					kvecs.addElement(Integer.toString(y));
				}
			}			
		}		
		// If no entry matches any known language, the code falls back to offering all of them.
		if (kvecs.size() == 0){
			int[] langs = 
				new int[BCanvas.babble_languages.length];
			for (int i = 0; i < langs.length; i++) langs[i] = i;
			return langs;
		}		
		int[] langs = new int[kvecs.size()];
		for (int i = 0; i < langs.length; i++)
			langs[i] = Integer.parseInt((String)kvecs.elementAt(i));
		return langs;
	}	
	
	/**
	 * Splits on the literal token and keeps empty pieces: "a,,b" gives {"a","","b"}, "a," gives
	 * {"a",""}, and a string without the token gives a one-element array.
	 */
	private static String[] split(String s, String token) {
		
		Vector strings = new Vector();
		
		int i = s.indexOf(token);
		while (i >= 0) {
			strings.addElement(s.substring(0, i));
			s = s.substring(i+token.length());
			i = s.indexOf(token);
		}
		strings.addElement(s);
		
		String[] string = new String[strings.size()];
		if (strings.size() > 0) {
			for (int j = 0; j < strings.size(); j++)
				string[j] = (String)strings.elementAt(j);
		}
		return string;
	}
		
	/**
	 * n is a position in languages_available, not a babble_languages index; current_locale keeps
	 * the first two characters of the chosen language code.
	 */
	public static void onBabInit(int n) {
		
		current_locale = 
			BCanvas.babble_languages[languages_available[n]].substring(0, 2);
		
		BCanvas.bab_init("/language", 
			BCanvas.babble_languages[languages_available[n]], -1);
		
		// Reassign Menu Labels.
		Menu.setSoftKeyBack("btn_ok", 0, BBuild.HEIGHT - (26+2), 
				BCanvas.bab(TXT_BACK));
		// The OK and confirm soft keys share one image and the bottom-right position and differ
		// only in label source.
		Menu.setSoftKeyOkay("btn_ok", 
				BBuild.WIDTH - (26+2), BBuild.HEIGHT - (26+2), 
					BCanvas.bab(TXT_OK));
		Menu.setSoftKeyConfirm("btn_ok", 
				BBuild.WIDTH - (26+2), BBuild.HEIGHT - (26+2), 
					BCanvas.bab(TXT_OK));
		
		// These four reads depend on the current babdialect, so they are refreshed whenever a
		// language is applied.
		ST.MORE_GAMES = getBuyLabel();
		ST.MORE_GAMES_URL = getBuyURL();	
		ST.HAS_BUY_LINK_MENU = showBuyButton(true);
		ST.HAS_BUY_LINK_EXIT = showBuyButton(false);
		
	}
	public static String getBuyLabel(){
		
		// Uses HO-Label- plus the dialect's code, falls back to the built-in buy text when that is
		// missing or empty, and caps the result at 16 characters.
		String s = ST.appProperty("HO-Label-" + BCanvas.babble_languages[BCanvas.babdialect]);
		
		// default in case label not in the jad
		if ((s == null) || (s.length() == 0)) return BCanvas.bab(TXT_BUY_FULL_1);
		
		// decode \\uXXXX escapes in the label
		if (s.indexOf("\\u") >= 0) {
			StringBuffer sb = new StringBuffer(s);
			char code[] = new char[4];
			int i = 0;
			while (true) {
				if (sb.charAt(i++) == '\\') {
					if (sb.charAt(i) == 'u') {
						sb.getChars(i+1, i+5, code, 0);
						sb.setCharAt(i-1, (char)Integer.parseInt(new String(code), 16));
						sb.delete(i, i+5);
					}
				}
				if (i >= sb.length()) break;
			}
			
			String results = sb.toString();
			
			int length = results.length();
			// Truncation happens after decoding, so escapes count as one character each.
			return results.substring(0, length<16? length: 16);
		}
		
		// return truncated string if large
		int length = s.length();
		return s.substring(0, length<16? length: 16);
	}	
	
	public static String getBuyURL(){
		
		// Returns null for a missing or empty URL; QUIT_GAME_BUY tests ST.MORE_GAMES_URL against
		// null before it requests the buy link.
		String s = ST.appProperty("HO-URL-" + BCanvas.babble_languages[BCanvas.babdialect]);
		
		// default in case URL not in the jad
		if ((s == null) || (s.length() == 0)){
			return null;
		}
		
		return s;
	}
	
	private static boolean showBuyButton(boolean menu){
		
		// Both HO-BuySetup and the dialect's URL must be non-empty; after that, the substring
		// "menu" or "exit" decides, so "menu,exit" enables both.
		String setup = ST.appProperty("HO-BuySetup");
		String URL = ST.appProperty("HO-URL-" + BCanvas.babble_languages[BCanvas.babdialect]);
		
		if ((setup == null) || (setup.length() == 0)){
			return false;
		} else if ((URL == null) || (URL.length() == 0)){
			return false;
		}
		
		if (menu) {
			return setup.indexOf("menu") > -1;
		}
		else {
			return setup.indexOf("exit") > -1;
		}
	}
	
	/**
	 * Appends the current language code to s, or returns the code alone when s is null.
	 */
	public static String getLanguage(String s) {
		if (s != null)
			return (s + BCanvas.babble_languages[BCanvas.babdialect]);
		
		return BCanvas.babble_languages[BCanvas.babdialect]; 
	}
	

	
	/**
	 * Makes a fresh Menu. It runs at startup and after each level teardown, because createLevel
	 * drops the menu and showMenu does nothing while menu is null.
	 */
	public void initMenu() {		
		menu = new Menu(this, this, BBuild.MAIN_FRAME);
		menu.setTitleFont(BBuild.TITLE_FONT_FILE, 8);
		menu.setTitlePosition(BBuild.TITLE_FONT_POS_X, BBuild.TITLE_FONT_POS_Y);
		menu.setMaxTextAreaHeight(BBuild.HEIGHT - (26+2));
	}

	/**
	 * After this, showMenu, itemSelected, itemChecked and renderMenu all return early until
	 * initMenu runs again.
	 */
	public void destroyMenu() {
		if (menu != null) {
			menu.destroy();
			menu = null;
			System.gc();
		}
	}	

	public static void initSounds()
	{
		BSound.setupSound( "/", "audio/midi", ".mid" );
		
		// When the sounds cannot be added, the menu's select, scroll, back and check sound ids are
		// set to -1.
		if( !BSound.addSounds() )
		{
			Menu.soundSelect = -1;
			Menu.soundScroll = -1;
			Menu.soundBack = -1;
			Menu.soundCheck = -1;
		}
	}
	
	public static void setupWatchdog()
	{
		int val = ST.appPropertyInt("HO-WATCHDOG");
		
		if( val > 0 )
		{
			watchdogEnabled = true;
			watchdogLimit = val;
		}
	}
	
	/**
	 * Runs once per portrait paint. In a level, a gap of at least watchdogLimit since the last
	 * stamp shows a wait message and pauses; for example, a limit of 15000 with stamps at 1000 and
	 * 17000 triggers. The stamp is refreshed either way.
	 */
	public void tick() {
		
		if( !watchdogEnabled )
			return;
		
		long now = System.currentTimeMillis();
		
		if( BBuild.watchdogVal >= 0 && gameMode > 0 )
		{
			if( (now - BBuild.watchdogVal) >= watchdogLimit && gameMode > 0 ) {
				
				scene.setMsgText(BCanvas.bab(TXT_PLEASE_WAIT));
				
				// Because gameMode is positive here, pause leads through exitLevel to the in-game
				// pause menu.
				pause();
				resume();
			}
			BBuild.watchdogVal = now;
		}
		else
			BBuild.watchdogVal = now;
	}
	
	public void paint(Graphics g) 
	{
		// A landscape canvas shows only the rotate notice and skips the rest of paint.
		if (getHeight() < getWidth()) // Wide Screen
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			
			// Lines start 40 pixels above centre and step down 20 per listed language; languages
			// {0,2} put English at centre-40 and German at centre-20.
			int textY = -40;
			int[] langs = Can.languages_available;
			// An empty language list is treated as the first five languages.
			if (langs.length == 0) {
				langs = new int[5];
				for (int i = 0; i < langs.length; i++) langs[i] = i;
			}
			for (int i = 0; i < langs.length; i++) {
				
				// English
				if (langs[i] == 0)
				{
					g.drawString("Please Reorientate Handset Screen", 7, (getHeight() >> 1) + textY, g.LEFT | g.TOP);
				}
				
				// French
				if (langs[i] == 1)
				{
					g.drawString("R\u00e9orientez l\u2019\u00e9cran s\u2019il vous pla\u00eet", 7, (getHeight() >> 1) + textY, g.LEFT | g.TOP);
				}
				
				// German
				if (langs[i] == 2)
				{
					g.drawString("Bitte richte Display neu aus", 7, (getHeight() >> 1) + textY, g.LEFT | g.TOP);
				}
				
				// Italian
				if (langs[i] == 3)
				{
					g.drawString("Riposiziona Schermo", 7, (getHeight() >> 1) + textY, g.LEFT | g.TOP);
				}
				
				// Spanish
				if (langs[i] == 4)
				{
					g.drawString("Reorienta la pantalla del m\u00f3vil", 7, (getHeight() >> 1) + textY, g.LEFT | g.TOP);
				}
				textY += 20;
			}
			
			// Pause and resume once on the second wide-screen paint.
			if( mScreenFliped == 1 ){
				// Runs only when the counter is 1, and the counter then caps at 2, so one
				// landscape spell triggers a single pause/resume.
				pause();
				resume();
			}
			
			++mScreenFliped;
			if( mScreenFliped > 2 )
				mScreenFliped = 2;
			
			return;
		} else {
			// The first portrait paint after landscape blanks the screen to clear the rotate text.
			if( mScreenFliped != 0 ) {
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			
			mScreenFliped = 0;
		}
		
		tick();
		
		if (started && !paused)
		{
			// Set by exitLevel(false) after it draws the wait message, so the teardown happens at
			// the start of the next paint.
			if (exitLevelNotify) {
				exitLevelNotify = false;
				
				exitLevel(true);
			}
			
			clear(g);
	
			// BCanvas renderSplash
			if ( renderSplash(babdata!=null) ) {
				return;
			}
	
			if (gameMode > 0) {
				
				// Requests from notifyDestroyed and notifyExited both end the level with the
				// results flow. Returning lets the next paint draw the new menu.
				if (destroyNotify) {

					resetWatchdog();
					
					Use.print("**************** CALL destroyLevel (1) *******************");
					destroyLevel(true);
					destroyNotify = false;
					
					System.gc();
					
					return;
				} else if (exitNotify) {
					Use.print("**************** CALL destroyLevel (2) *******************");
					destroyLevel(true);
					exitNotify = false;
					
					return;
				}
				
				renderLevel();

				checkCheat();
			} else {
				checkCheat();

				renderMenu();
				renderPicks();

				// Two-paint handoff: the PRE_CREATE_LEVEL screen sets preCreateNotify, the next
				// paint draws the wait menu and arms createNotify, and the paint after that draws
				// it again and builds the level, so the wait text is on screen first.
				if (createNotify) {
					
					resetWatchdog();

					createLevel();
					createNotify = false;
					
					return;
					
				} else if (preCreateNotify) {
					
					resetWatchdog();
					
					createNotify = true;
					preCreateNotify = false;
					
					return;
				}
			}
			
			showMediaTime( g );
			
			return;
		}
	}
	
	/**
	 * Debug overlay drawn in a 100 by 100 black box while a media mode is active; code 10 captions
	 * the rate adjustment and 20 the offset adjustment.
	 */
	void showMediaTime( Graphics g ){	
		if( mMediaType != 0 ){
			g.setColor( 0 );
			g.fillRect( 0, 0, 100, 100 );
			g.setColor( 0xFFFFFF );
			g.drawString( "    " + mMediaTime[ 0 ], 0, 0, 0 );
			g.drawString( "PRESS */#", 0, 20, 0 );
			switch( (int)mMediaTime[ 2 ] ){
			case 10: g.drawString( "MIDI-Master-Rate", 0, 40, 0 ); break;
			case 20: g.drawString( "MIDI-Master-Offset", 0, 40, 0 ); break;	
			}
		}
	}
	
	
	/**
	 * On menus, cheatInt tracks the position in the key sequence 8, 6, 7, 5, 3, 0, 9. A key out of
	 * order is ignored rather than resetting the sequence, cheats 0 and 1 fire at the second and
	 * fourth keys, and the last key fires cheat 2, resets and saves.
	 */
	public void checkCheat() {
		
		if (gameMode == 0)
		{
			if (BBuild.CHEAT_JENNY) {
				if (click(K_8)) {
					if (cheatInt == 0)
						cheatInt++;
				} else if (click(K_6)) {
					if (cheatInt == 1) {
						cheatInt++;
						
						songInfo.cheat(0);
					}
				} else if (click(K_7)) {
					if (cheatInt == 2)
						cheatInt++;
				} else if (click(K_5)) {
					if (cheatInt == 3) {
						cheatInt++;
						
						songInfo.cheat(1);
					}
				} else if (click(K_3)) {
					if (cheatInt == 4)
						cheatInt++;
				} else if (click(K_0)) {
					if (cheatInt == 5)
						cheatInt++;
				} else if (click(K_9)) {
					if (cheatInt == 6) {
						songInfo.cheat(2);
						
						cheatInt = 0;

						data.save();
					}
				}
			} // CHEAT END
		} 
		else {
			// In a level, the third # press finishes the level. cheatInt is shared with the menu
			// sequence, so a partial menu sequence counts toward it.
			if (BBuild.CHEAT_LEVEL) if (click(K_POUND)) {
				cheatInt++;
				if (cheatInt > 2) {
					scene.cheatLevel(); // Finish the level.
					cheatInt = 0;
				}
			}
		}
		
	}	

	/**
	 * Marks the menu for redraw on every key, then handles the debug keys, then passes the key on;
	 * the 0, * and # keys therefore also reach normal handling.
	 */
	public void keyPressed(int keyCode) 
	{	
		Menu.needRefresh();
		
		if( keyCode == Canvas.KEY_NUM0 ){
			mMediaType++;
			if( mMediaType > mMediaTypeMax )
				mMediaType = 0;
		}
		
		// Mode 1 moves soundRateFix by 1 per * or # press and records the song time, taken from
		// Fret while a scene with a fret exists.
		if( mMediaType == 1 ){
			if( keyCode == Canvas.KEY_STAR )
				BBuild.soundRateFix += 1;
			if( keyCode == Canvas.KEY_POUND )
				BBuild.soundRateFix -= 1;
			
			mMediaTime[ 2 ] = 10;
			mMediaTime[ 1 ] = BBuild.getSongTime();
			mMediaTime[ 0 ] = BBuild.soundRateFix;
			
			if( scene != null && scene.fret != null )
				mMediaTime[ 1 ] = Fret.songTime;
		}
		
		// Mode 2 moves the master time offset by 100 per * or # press.
		if( mMediaType == 2 ){
			mMediaTime[ 2 ] = 20;
			if( keyCode == Canvas.KEY_STAR ) {
				Scene.MASTER_TIME_OFFSET += 100;
				mMediaTime[ 0 ] = Scene.MASTER_TIME_OFFSET;
			}
			
			if( keyCode == Canvas.KEY_POUND ) {
				Scene.MASTER_TIME_OFFSET -= 100;
				mMediaTime[ 0 ] = Scene.MASTER_TIME_OFFSET;
			}
		}
		
		super.keyPressed(keyCode);
	}
	
	public void keyReleased(int keyCode) 
	{
		Menu.needRefresh();
		
		super.keyReleased(keyCode);
	}	
	
	/**
	 * Only updates and draws when a scene exists. The left soft key defers the exit through
	 * exitLevel(false), so the wait message is shown first.
	 */
	public void renderLevel() {
		if (scene != null) 
		{
			scene.change(this); 
			scene.render(this);   

			if (leftSoftClick()) {
				exitLevel(false);
			}		
		}
	}

	public void createLevel() {
		
		createLevel(null);
		
	}	

	/**
	 * Acts only in career or quick play. The menu is released before the scene is built, and
	 * gameMode becomes nonzero only after initScene succeeds.
	 */
	public void createLevel(DataInputStream inStream) {
		switch (myMode) {
		case PLAY_CAREER:
		case PLAY_QUICK:
			
			destroyMenu();
			
			scene = new Scene();
			createNotify = false;
						
			if (scene.initScene(songInfo, inStream) == 0)
			{
				// On a 0 result, destroyLevel(false) makes a new menu without the results screen,
				// so the MIDI error screen can be shown.
				Use.print("**************** CALL destroyLevel (3) *******************");
				destroyLevel(false);
				
				showMenu(MIDI_ERROR);
				
				return;
			}
			gameMode = myMode;
		}
	}	
	
	/**
	 * Both notifications only set flags; paint does the teardown on its next pass.
	 */
	public void notifyExited() { exitNotify = true; }

	public void notifyDestroyed() { destroyNotify = true; }
	
	
	public void exitLevel() {
		exitLevel(true);
	}
	/**
	 * true tears down at once: pending teardown flags are dropped, the scene exits and is
	 * released, a new menu shows the pause screen, and gameMode returns to 0.
	 */
	public void exitLevel(boolean quitMenu) {
		if (quitMenu) {
			exitLevelNotify = false;
			destroyNotify = false;
			destroy(true);
			destroyScene();
			
			initMenu();
			
			showMenu(QUIT_NO_PAUSE);
			
			gameMode = 0;
		} else {
			// false only draws the wait message and asks the next paint to call this method with
			// true.
			showPleaseWait();
			exitLevelNotify = true;
		}
	}
	
	// Draws a please wait message directly; the level is torn down on the next paint.
	public void showPleaseWait() {
		// Drawn only once language text is loaded.
		if (babdata != null) {
			
			renderFillRect(0, 0,
				BBuild.CY-(getFontHeight()>>1), BBuild.WIDTH, getFontHeight() << 1);
			
			drawText(bab(TXT_PLEASE_WAIT), BBuild.CY);
			
		}
	}
	
	/**
	 * The scene reference stays set, because ACHIEVE_RESULTS reads its score and stars; the
	 * RESULTS screen drops it afterwards.
	 */
	public void destroyLevel(boolean quitMessage) 
	{
		Use.print("**************** destroyLevel CALLED (1) *******************");
		
		destroy(true);
		
		initMenu();
		
		if (quitMessage) {
			showMenu(ACHIEVE_RESULTS);
		}
	}	
	
	/**
	 * Does nothing when no scene exists; otherwise it calls exitScene before destroy, with garbage
	 * collection requested around them.
	 */
	public void destroy(boolean showResults)
	{
		if (scene != null) {			
			
			System.gc();
			
			scene.exitScene(showResults);
			
			scene.destroy();
			
			System.gc();
		}
	}	

	private void destroyScene() {
		scene = null;
		System.gc();
	}
	
	public static void playEndLevelSound(boolean playerLost) {
	}

	public void hideNotify() 
	{					
		// Hiding the canvas pauses it only when canvas notifications are enabled and no
		// registration check is active; during a level, that pause ends the level.
		if (ST.USE_CANVAS_NOTIFY && !jciCheckRegistration) {
			pause();
		}
	}
	
	public void showNotify()
	{
		// resume runs only when the canvas was paused.
		if (paused) {
			resume();
		}
	}

	/**
	 * Setting paused stops paint's main path. Key states are cleared so a held key does not carry
	 * over, and a running level is exited to the pause menu.
	 */
	public void pause() 
	{
		resetWatchdog();
		
		paused = true;
		
		resetAllKeys();

		if (gameMode > 0) {
			exitLevel();
			return;
		}
	}
	
	public void resume() 
	{
		Menu.needRefresh();
		
		paused = false;
	}
	
	/**
	 * Sound and vibration toggles are saved at once; turning vibration on gives a vibration as
	 * feedback.
	 */
	public void itemChecked(MenuItem mi) {
		if (menu == null || mi == null) {
			return;
		}

		switch (mi.menuIndex) {
			
			case SOUND: // SOUND
				BBuild.HAS_SOUND = mi.checked;
				data.save();
				menu.enableSound(BBuild.HAS_SOUND);
				break;
			
			case VIBRATION: // VIBRATION
				BBuild.HAS_VIBRATION = mi.checked;
				data.save();
				if (BBuild.HAS_VIBRATION) BSound.vibrate();
				break;
		}
	}
	
	public void itemSelected(MenuItem mi) 
	{
		if (menu == null || mi == null) {
			return;
		}

		// Language items map back to a position in languages_available and lead to the sound
		// prompt.
		if (mi.menuIndex >= LANGUAGE_SELECT_START && mi.menuIndex < LANGUAGE_SELECT_END) {
			onBabInit(mi.menuIndex-LANGUAGE_SELECT_START);
			showMenu(START);
			return;
		}
		
		switch (mi.menuIndex) {
			// Song items carry the venue in tag and the song in tag2, set by menuAddSongTitle; a
			// venue tag of -1 returns to MAIN. The item's position is kept so the list can
			// reselect it later.
			case PLAY: // Song chosen from the list
				int venueIndex = mi.tag;
				if (venueIndex == -1) 
				{
					showMenu(MAIN);
				} else {
					songInfo.curVenue = venueIndex;
					songInfo.curSongIndex = mi.tag2;
					lastSongMenuIndex = mi.index;
					
					preCreateLevel();
				}
				break;

			default:
				itemSelected(mi.menuIndex);
				break;
		}
	}

	/**
	 * showIndex starts as the chosen id, so an id not handled below simply opens the screen with
	 * that id; cases that return skip the final showMenu.
	 */
	public void itemSelected(int miindex) 
	{
		if (menu == null) {
			return;
		}
		
		int showIndex = miindex;

		switch (miindex) {

		case -1:
			return;
			
		case SOUND_ON: // SOUND ON
			
			BBuild.HAS_SOUND = true;
			showIndex = MAIN;
			menu.enableSound(BBuild.HAS_SOUND);
			
			break;
			
		case SOUND_OFF: // SOUND OFF
			
			BBuild.HAS_SOUND = false;
			showIndex = MAIN;
			menu.enableSound(BBuild.HAS_SOUND);
			
			break;

		case PLAY_CAREER:
			
			myMode = PLAY_CAREER; // CAREER
			
			break;

		case PLAY_QUICK:
			
			myMode = PLAY_QUICK; // QUICK PLAY
			
			break;


		// Restarting goes through the same please-wait handoff as choosing a song, then sleeps 200
		// ms.
		case RETURN_TO_LEVEL: // Start Game!

			preCreateLevel();
			
			try { Thread.sleep(200); } 
			catch (Exception e) { }

			return;

		case RESET_OK: // RELOAD DEFAULTS
			
			// Reinitialize and save file and show base menu.
			boolean curSound = BBuild.HAS_SOUND;
			// Resetting the store keeps the current sound setting and shows Options again.
			data.reset();
			BBuild.HAS_SOUND = curSound;
			menu.enableSound(BBuild.HAS_SOUND);
			
			showIndex = OPTIONS;
			
			break;

		// Clearing started stops paint's main path; launchBuyLink records whether the buy link was
		// requested on the way out.
		case QUIT_GAME_OK:
			
			GHero.launchBuyLink = false;
	
			started = false;
			
			return;
		case QUIT_GAME_BUY:
			
			if (ST.MORE_GAMES_URL != null)
				GHero.launchBuyLink = true;
			
			started = false;
			
			return;
		case EASY:
		case MEDIUM:
		case EXPERT:
			if (miindex == EXPERT) {
				songInfo.curLevel = BSongData.EXPERT;
			} else if (miindex == MEDIUM) {
				songInfo.curLevel = BSongData.MEDIUM;
			} else { // NORMAL
				songInfo.curLevel = BSongData.EASY;
			}

			// Career continues to character selection, while quick play goes straight to the song
			// list, skipping character and guitar.
			if (myMode == PLAY_CAREER) { // CAREER
				showIndex = PLAYER1; // Next
			} else if (myMode == PLAY_QUICK) { // QUICK PLAY
				showIndex = VENUE; // Next
			}
			
			break;
			
		case VENUE:
			
			// Maps the guitar screen to 0 to 3: GUITAR2 gives 1, GUITAR3 gives 2, GUITAR4 gives 3,
			// and anything else gives 0.
			if (myGuitar == GUITAR4)
			{
				songInfo.curGuitar = 3;
			}
			else if (myGuitar == GUITAR3)
			{
				songInfo.curGuitar = 2;
			}
			else if (myGuitar == GUITAR2)
			{
				songInfo.curGuitar = 1;
			}
			else
			{
				songInfo.curGuitar = 0;
			}
			
			break;
		}

		showMenu(showIndex);
	}
	
	private void preCreateLevel() {
		
		Use.print("ITEM SELECTED (PLAY): " + songInfo.curVenue + ", " + songInfo.curSongIndex);

		// Only a base venue (index below NUM_BASE_VENUES) opens the please-wait screen that sets
		// preCreateNotify.
		if (songInfo.curVenue < BSongInfo.NUM_BASE_VENUES) {
			showMenu(PRE_CREATE_LEVEL);
		}

		Menu.needRefresh();
		// Draws the current menu at once instead of waiting for the next paint.
		renderMenu();
	}	

	public void showMenu(int menuIndex) 
	{
		Menu.needRefresh();
		
		if (menu == null) 
		{
			return;
		}
		
		int backMenu = 0;
		
        menu.showSoftKeys(false);
        menu.showOK(true);
		
        // Achievement ids skip the generic text area and always use MAIN as their back target.
        if (menuIndex >= ACHIEVEMENTS) {
        	menu.enableSound(false);
        	setAchievementMenu(menuIndex, MAIN);
        	return;
        }

        // Any other screen hides the pick strip.
        achievementIndex = -1;
		menu.setTextArea(BBuild.GENERIC_FRAME, true);
        
		switch (menuIndex) {			
		
			case START:
				
				menu.enableSound(false);
				menu.setTextArea(BBuild.MAIN_FRAME);
				menu.createMenu(menuIndex, null, "bg_main");
				
				menu.addLabel(bab(TXT_ENABLE_SOUND));
				menu.addLabel();
				
				// Both answers lead to MAIN after setting the sound flag in itemSelected.
				menu.addItem(bab(TXT_YES), SOUND_ON);
				menu.addItem(bab(TXT_NO), SOUND_OFF);
				
				break;

			case MAIN:

				menu.setTextArea(BBuild.MAIN_FRAME, ST.INFO_ON_MAIN_MENU);
				menu.createMenu(menuIndex, null, "bg_main");
					 
				menu.addItem(BCanvas.bab(TXT_CAREER_MODE), PLAY_CAREER);
				menu.addItem(BCanvas.bab(TXT_QUICK_PLAY), PLAY_QUICK);
				
				menu.addItem(BCanvas.bab(TXT_ACHIEVEMENTS), ACHIEVEMENTS);
				
				menu.addItem(BCanvas.bab(TXT_OPTIONS), OPTIONS);
				
				// Help and About sit on the main menu or in Options, depending on
				// Use-MainMenu-Info; the Options case places them the other way round.
				if (ST.INFO_ON_MAIN_MENU)
				{
					menu.addItem(BCanvas.bab(TXT_HELP), HELP);
					menu.addItem(BCanvas.bab(TXT_ABOUT), CREDITS);
				}
				
				if (ST.HAS_BUY_LINK_MENU) menu.addItem(ST.MORE_GAMES, BUY_LABEL);
				
				menu.addItem(BCanvas.bab(TXT_EXIT), QUIT);

				break;

			case PLAY_CAREER:
			case PLAY_QUICK:
				
				menu.createMenu(menuIndex, bab(TXT_CHOOSE_DIFFICULTY), "bg_generic");
					
				menu.addItem(bab(TXT_EASY), EASY);
				
				menu.addItem(bab(TXT_MEDIUM), MEDIUM);
				
				menu.addItem(bab(TXT_EXPERT), EXPERT);
				
				menu.addLabel();
				
				menu.showBack(MAIN);
				
				break;

			case OPTIONS: // OPTIONS
				
				menu.createMenu(menuIndex, bab(TXT_OPTIONS), "bg_generic");

				menu.addCheckItem(bab(TXT_SOUND), SOUND, BBuild.HAS_SOUND);
				menu.addCheckItem(bab(TXT_VIBRATION), VIBRATION, BBuild.HAS_VIBRATION);
				
				menu.addItem(bab(TXT_RESET), RESET);
				
				if (!ST.INFO_ON_MAIN_MENU)
				{
					menu.addItem(bab(TXT_HELP), HELP);
					menu.addItem(bab(TXT_ABOUT), CREDITS);
				}
				
				menu.showBack(MAIN);
				
				break;

			case RESET: // RESET ALL

				menu.createMenu(menuIndex, bab(TXT_RESET));

				menu.addLabel(bab(TXT_THIS_WILL_ERASE_ALL_DATA));

				menu.addLabel();

				menu.addItem(bab(TXT_YES), RESET_OK);
				
				menu.addItem(bab(TXT_NO), OPTIONS);

				// Confirmation screens select their last item, No, and return early so
				// selectFirstSelectableItem does not override that choice.
				menu.selectLastItem();
				
				menu.showBack(OPTIONS);
				
				return;

			case HELP:
			case HELP_IN_GAME:
				
				// Remembered so the help pages return to whichever help list opened them.
				lastHelpMenu = menuIndex;
				
				backMenu = OPTIONS;
				if (ST.INFO_ON_MAIN_MENU)
				{
					backMenu = MAIN;
				}
				// In-game help overrides both other back targets and returns to the pause menu.
				if (menuIndex == HELP_IN_GAME)
				{
					backMenu = QUIT_NO_PAUSE;
				}
				
				menu.createMenu(menuIndex, bab(TXT_HELP), "bg_generic");
				
				menu.addItem(bab(TXT_HELP_CONTROLS), HELP_CONTROLS);
				menu.addItem(bab(TXT_HELP_GENERAL), HELP_GENERAL);
				menu.addItem(bab(TXT_HELP_MENUS), HELP_MENUS);
				
				if (ST.HAS_BUY_LINK_MENU || ST.HAS_BUY_LINK_EXIT)
				{
					menu.addItem(ST.MORE_GAMES, HELP_MORE);
				}
				
				menu.showBack(backMenu);
				
				break;
				
			case CREDITS: // CREDITS

				backMenu = OPTIONS;
				
				if (ST.INFO_ON_MAIN_MENU)
				{
					backMenu = MAIN;
				}
				// The version line is the MIDlet-Version property followed by a space and the demo
				// text.
				String version = " ";
				version += bab(TXT_DEMO);

				menu.setTextArea(BBuild.BASIC_FRAME, true);
				menu.createTextMenu(menuIndex, bab(TXT_ABOUT), 
					ST.appProperty("MIDlet-Name") + "\n" +
					ST.appProperty("MIDlet-Version") + version + "\n\n" +
					bab(TXT_LEGALS_ACTIVISION) + 
					bab(TXT_ABOUT_CREDITS), "bg_generic", backMenu);
				
				menu.showBack(backMenu);
		        menu.showOK(false);
				
				break;

			case QUIT: // EXIT GAME

				menu.setTextArea(BBuild.MAIN_FRAME);
				menu.createMenu(menuIndex, null, "bg_main");

				menu.addLabel(bab(TXT_EXIT_GAME));

				menu.addLabel();
                
				menu.addItem(bab(TXT_YES), DEMO_END);
				
				menu.addItem(bab(TXT_NO), MAIN);

				menu.selectLastItem();
				
				return;

			case PLAYER1:
				
				// Left and right both lead to the other character, OK leads to GUITAR1, and the
				// back target is the chosen mode's difficulty screen.
				menu.createSimpleMenu(menuIndex, Use.loadImage("char1_bg"), sprLeftRight, PLAYER2, PLAYER2, myMode, GUITAR1);
				myPlayer = menuIndex;
				songInfo.curPlayer = 0;
				
				menu.showSoftKeys(false);
				menu.showOK(true);
				menu.showBack(myMode);
				
				break;

			case PLAYER2:
				
				menu.createSimpleMenu(menuIndex, Use.loadImage("char2_bg"), sprLeftRight, PLAYER1, PLAYER1, myMode, GUITAR1);
				myPlayer = menuIndex;
				songInfo.curPlayer = 1;
				
				menu.showSoftKeys(false);
				menu.showOK(true);
				menu.showBack(myMode);
				
				break;

			case GUITAR1:
			case GUITAR2:
			case GUITAR3:
			case GUITAR4:
				
				showGuitarMenu(menuIndex);
				
				break;

			case VENUE: // SONG LIST
				
				menu.showOK(true);
				
				int level = -1;
				
				menu.setTextArea(BBuild.BASIC_FRAME, true);
				menu.createMenu(VENUE, bab(TXT_SETLIST), "bg_generic");
				
				// Career lists only songs for the chosen level and shows the career score; quick
				// play passes -1.
				if (myMode == PLAY_CAREER) {
					int careerScore = songInfo.getCareerScore();
					menu.addLabel(bab(TXT_CAREER_SCORE) + ": " + careerScore, 0);
					level = songInfo.curLevel;
				}
				
				showSongs(level);
				
				return;

			case HELP_CONTROLS:
				
				showHelp(menuIndex, bab(TXT_HELP_CONTROLS), bab(TXT_CONTROLS));
				
				break;

			case HELP_GENERAL:
				
				showHelp(menuIndex, bab(TXT_HELP_GENERAL), bab(TXT_GENERAL));
				
				break;

			case HELP_MENUS:
				
				String help = bab(TXT_MENUS_CAREER) + "\n\n";
				help = help + bab(TXT_MENUS_QUICK) + "\n\n";
				help = help + bab(TXT_MENUS_ACHIEVEMENTS) + "\n\n";
				help = help + bab(TXT_MENUS_OPTIONS) + "\n\n";
				help = help + bab(TXT_MENUS_ABOUT) + "\n\n";
				
				showHelp(menuIndex, bab(TXT_HELP_MENUS), help);
				
				break;

			case HELP_MORE:
				
				showHelp(menuIndex, ST.MORE_GAMES, bab(TXT_HELP_DEMO) + "\n");
				
				break;

			case OUTRO:
				
				setBackColor(0);
				menu.enableSound(false);
				menu.setTextArea(new BFrame(0, 5, BBuild.WIDTH, BBuild.HEIGHT - 5));
				menu.createMenu(menuIndex, null, "handsonlogo");
				menu.addLabel(bab(TXT_COPYRIGHT_HANDS_ON), 1, -1);
				menu.selectLastItem();
				menu.showOK(false);
				
				// Sets the exit countdown; renderMenu stops the app once tickCount passes
				// exitTimer.
				exitFlag = true;
				exitTimer = BBuild.tickCount + BBuild.EXIT_TIME;
				
				break;

			case BUY_LABEL:
				
				menu.setTextArea(BBuild.MAIN_FRAME);
				menu.createMenu(menuIndex, null, "bg_main");
				
				menu.addLabel(bab(TXT_THIS_WILL_EXIT_APP) + " " + bab(TXT_ARE_YOU_SURE));
				menu.addLabel();
				
				menu.addItem(bab(TXT_YES), QUIT_GAME_BUY);
				menu.addItem(bab(TXT_NO), MAIN);
				
				menu.selectLastItem();
				
				return;
				
			case QUIT_NO_PAUSE: // Return to menu with no option pause.
                
				menu.createMenu(menuIndex, bab(TXT_PAUSED), "bg_generic");

				menu.addItem(bab(TXT_RESTART_SONG), RETURN_TO_LEVEL);
				menu.addLabel("(" + bab(TXT_RESTART_MSG) + ")");
				
				menu.addCheckItem(bab(TXT_SOUND), SOUND, BBuild.HAS_SOUND);
				menu.addCheckItem(bab(TXT_VIBRATION), VIBRATION, BBuild.HAS_VIBRATION);
				
				menu.addItem(bab(TXT_HELP), HELP_IN_GAME);
                
				menu.addItem(bab(TXT_QUIT), QUIT_PAUSE_OK);
				
				break;
			
			case QUIT_PAUSE_OK:
                
				menu.setTextArea(BBuild.MAIN_FRAME);
				menu.createMenu(menuIndex, null, "bg_main");

				menu.addLabel(bab(TXT_QUIT_LEVEL));

				menu.addLabel();
				
				// Quitting a paused song returns to the song list.
				menu.addItem(bab(TXT_YES), VENUE);
				
				menu.addItem(bab(TXT_NO), QUIT_NO_PAUSE);
				
				menu.selectLastItem();
				
				return;

			case PRE_CREATE_LEVEL:
				
				menu.setTextArea(BBuild.MAIN_FRAME);
				// Keeps the current menu id, so the menu id stays that of the screen that started
				// the level.
				menu.createMenu(menu.getMenuId(), null, "bg_main");
				menu.addLabel(bab(TXT_PLEASE_WAIT));
				menu.showOK(false);
				menu.selectLastItem();
				
				// The level itself is created at the end of a later paint.
				preCreateNotify = true;
				
				return;
					
			case RESULTS: // Show Results Screen.
              
				menu.setTextArea(BBuild.BASIC_FRAME, true);
                
				// A song with no stars leads back to the song list, while a song with stars leads
				// to DEMO_END; the scene reference is dropped after the score display is built.
				if( scene.getStars() == 0 )
				{
					Use.print("**************** CALLING displayScoreInfo (2) *******************");
					scene.displayScoreInfo(menu, "bg_generic", imgStar, menuIndex, VENUE);
				}
				else
				{
					Use.print("**************** CALLING displayScoreInfo (3) *******************");
					scene.displayScoreInfo(menu, "bg_generic", imgStar, menuIndex, DEMO_END);
				}
                
                destroyScene();

				return;
                
            case ACHIEVE_RESULTS:
                
                // Findout if we have a new score
                boolean lost = false;
            	// Zero stars counts as a loss.
            	if (scene.getStars() == 0)
            	{
            		lost = true;
            	}
            	
            	// Check that we didn't fail and are in career mode.
                if (!lost && myMode == PLAY_CAREER) {

                	// Set new score, returns true if a new score
                	newScoreSaved = songInfo.setCurrentScore(scene.score, scene.getStars());
                	
                	// Check if any achievements have been won.
                	String achiInfo = songInfo.updateAchievements(scene.score, scene.maxStreak, scene.getPercentComplete());
                	
                	// save data
                	data.save();
                	
                	// When no achievement text comes back, the results follow at once; otherwise a
                	// text screen shows the achievement text first and then leads to RESULTS.
                	if( achiInfo == null )
					{
						Use.print("**************** CALLING showMenu(RESULTS) (2) *******************");
						showMenu(RESULTS);
					}
					else
					{
		                menu.setTextArea(BBuild.BASIC_FRAME, true);
		                menu.createTextMenu(menuIndex, bab(TXT_ACHIEVEMENTS), achiInfo + "\n", "bg_generic", RESULTS);
					}
				}
                else if (lost) {
                	newScoreSaved = false;
                	Use.print("**************** CALLING showMenu(RESULTS) (1) *******************");
                	showMenu(RESULTS);
                }
                else {
                	newScoreSaved = false; // Just to be sure.
                	Use.print("**************** CALLING showMenu(RESULTS) (3) *******************");
                	showMenu(RESULTS);
                }

                // The level counts as finished only after the results screens are built from the
                // scene.
                gameMode = 0;
                
                playEndLevelSound(lost);
                
                return;

			case MIDI_ERROR: // MIDI Error.
                
				menu.createMenu(menuIndex, bab(TXT_MIDI_ERROR), "bg_generic");
				menu.addLabel();
				
				menu.showOK(false);
				menu.showBack(MAIN);
				
				break;
			
			case LANGUAGE:
				
				// Sound is switched off while choosing a language.
				menu.enableSound(BBuild.HAS_SOUND = false);
				menu.createMenu(menuIndex, "", "bg_generic");
				menu.setTextArea(BBuild.BASIC_FRAME, true);
				
				for (int i = 0; i < languages_available.length; i++) {
					// Each item is labelled in its own language by pointing babdialect at that
					// language while its name is fetched; afterwards babdialect is set back to the
					// first language offered.
					babdialect = (byte)languages_available[i];
					
					menu.addItem(BCanvas.bab(TXT_LANGNAME), LANGUAGE_SELECT_START + i);
				}
				babdialect = (byte)languages_available[0];
				
				menu.showSoftKeys(false);
		        menu.showOK(true);
				
				break;
				
			case DEMO_END:
				
				menu.setTextArea(BBuild.BASIC_FRAME, true);
				
				if (ST.HAS_BUY_LINK_MENU) {
					menu.createTextMenu(menuIndex, null, bab(TXT_BUY_NOW) + "\n", "bg_generic", -1);
				} else {
					menu.createTextMenu(menuIndex, null, bab(TXT_BUY_LATER) + "\n", "bg_generic", -1);
				}
				
				// On the end screen, the back key is relabelled Exit and leads to OUTRO; a Buy
				// confirm key is added only when the menu buy link is enabled.
				Menu.setSoftKeyBack("btn_ok", 0, BBuild.HEIGHT - (26+2), bab(TXT_EXIT));
				menu.showBack(OUTRO);
				menu.showOK(false);
				
				if (ST.HAS_BUY_LINK_MENU) {
					Menu.setSoftKeyConfirm("btn_ok", BBuild.WIDTH - (26+2), BBuild.HEIGHT - (26+2), bab(TXT_BUY));
					menu.showConfirm(QUIT_GAME_BUY);
				}
				
				return;
		} 
		
		menu.selectFirstSelectableItem();
	}

	private void showHelp(int menuIndex, String label, String info)
	{
		int y = 0;
		// Moves the text area down by however much a two-line title would overlap titleTop. For
		// example, a frame y of 60, a line height of 20 and a titleTop of 30 give 60-40=20, so
		// y=10 and the frame starts at 70, 10 pixels shorter.
		if( menu.titleFont != null && (BBuild.BASIC_FRAME.y - (menu.titleFont.getLineHeight() << 1)) < menu.titleTop )
			y = menu.titleTop - (BBuild.BASIC_FRAME.y - (menu.titleFont.getLineHeight() << 1));
		
		BFrame frame = new BFrame(BBuild.BASIC_FRAME.x,
				BBuild.BASIC_FRAME.y + y,
				BBuild.BASIC_FRAME.w,
				BBuild.BASIC_FRAME.h - y);
		
		menu.setTextArea(frame, true);
		menu.createTextMenu(menuIndex, label, info, "bg_generic", -1);

		menu.showBack(lastHelpMenu);
		menu.showOK(false);
	}
	
	private void showPleaseWaitMenu(int menuIndex)
	{
		menu.setTextArea(BBuild.MAIN_FRAME);
		menu.createMenu(menuIndex, null, "bg_main");
		menu.addLabel(bab(TXT_PLEASE_WAIT));
		menu.showOK(false);

		menu.selectFirstSelectableItem();
	}
	
	private void showSongs(int completedLevel)
	{
		int i;

		boolean show;
		
		// For base venues, index i is listed only if i is at most this value: a value of 1 shows
		// venues 0 and 1. Other venues are always listed, and a venue title appears only when the
		// venue has songs.
		int allSongsCompleted = songInfo.venuesCompleted(completedLevel);
		for (i = 0; i < songInfo.numVenues; i++) { // Total number of venues available...
			show = false;
			if (i < BSongInfo.NUM_BASE_VENUES) {
				if (i <= allSongsCompleted) {
					
					show = true;
					
				}
			} else {
				show = true;
				
			}
			
			if (show) {

				int numSongs;
				if (i < BSongInfo.NUM_BASE_VENUES) {
					numSongs = songInfo.getNumSongs(i, completedLevel);
				} else {
					numSongs = songInfo.getNumSongs(i);
				}

				if (numSongs > 0) {
					menuAddVenueTitle(i);
				}
				
				for (int j = 0; j < numSongs; j++) { // Total number of songs available in venue...
					menuAddSongTitle(songInfo.getScore(i, j, completedLevel), i, j, PLAY);
				}
			}
		}
		
		// Quick play returns to the difficulty screen and selects the first song. Career returns
		// to the guitar screen and reselects the last song chosen.
		if (myMode == PLAY_QUICK) {
			menu.showBack(PLAY_QUICK);
			menu.selectFirstSelectableItem();
		} else {
			menu.showBack(myGuitar);
			menu.selectItem(lastSongMenuIndex);
		}
	}
	
	private void menuAddVenueTitle(int venueIndex)
	{
		// Blank spacer labels are added only on screens at least 220 pixels tall.
		if (BBuild.HEIGHT >= 220) menu.addLabel();
		
		// Regular venues are numbered, the others show their own title.
		if (venueIndex < BSongInfo.NUM_BASE_VENUES) {
			// Base venues are numbered from 1: venue 0 shows "1: " followed by text
			// TXT_GAME_VENUE_TITLE_START.
			menu.addLabel((venueIndex+1) + ": " + bab(TXT_GAME_VENUE_TITLE_START + venueIndex), 0);
		} else {
			menu.addLabel(songInfo.getVenueTitle(venueIndex), 0);
		}
		
		if (BBuild.HEIGHT >= 220) menu.addLabel();
	}
	
	private void menuAddSongTitle(int score, int tag, int tag2, int menuIndex)
	{
		int i = 0;
		
		boolean addItem = true;
		
		// True only for song 0 of venue 0, and passed to the menu add calls.
		boolean checkedSongs = (tag == 0 && tag2 == 0);
		
		// In career, a song with a positive score becomes an image item with its star count and
		// score text; all other songs are plain items.
		if (myMode == PLAY_CAREER) {
			if (score > 0) {
			
				i = menu.addImageItem(songInfo.getTitleDate(tag, tag2), imgStar, songInfo.getStars(tag, tag2, songInfo.curLevel), 
						menuIndex, checkedSongs, true, 
						Integer.toString(score));
				
				addItem = false;
			}
		}
		
		if (addItem) {
			i = menu.addItem(songInfo.getTitleDate(tag, tag2), menuIndex, 0, 0, checkedSongs, true);
		}
		
		// A result of -1 means no item was added; otherwise the venue and song are stored on the
		// item for itemSelected to read.
		if (i != -1)
		{
			menu.item[i].tag = tag;
			menu.item[i].tag2 = tag2;
		}
	}

	/**
	 * Lists venues fromVenue to toVenue inclusive for songInfo.curLevel, setting only the venue
	 * tag. It returns true when any listed song has a positive score, in either mode.
	 */
	private boolean showVenues(int fromVenue, int toVenue, int menuIndex)
	{
		if(menu == null) return false;
		int i, j;
		
		boolean hasFoundStars = false;
		
		for (i = fromVenue; i <= toVenue; i++) {
				
			int numSongs;
			if (i < BSongInfo.NUM_BASE_VENUES) {
				numSongs = songInfo.getNumSongs(i, songInfo.curLevel);
			} else {
				numSongs = songInfo.getNumSongs(i);
			}
			
			if (numSongs > 0)
			{					
				menu.addLabel();
				
				// Regular venues are numbered, the others show their own title.
				if (i < BSongInfo.NUM_BASE_VENUES) {
					menu.addLabel((i+1) + ": " + bab(TXT_GAME_VENUE_TITLE_START + i), 0);
				} else {
					menu.addLabel(songInfo.getVenueTitle(i), 0);
				}
				
				menu.addLabel();
				
				for (j = 0; j < numSongs; j++) {
					int addItem = -1;
					boolean addItemDefault = true;
					
					int score = songInfo.getScore(i, j, songInfo.curLevel);
					
					if (score > 0)
					{
						hasFoundStars = true;
						
						if (myMode == PLAY_CAREER) {
							addItem = menu.addImageItem(songInfo.getTitleDate(i, j), imgStar, 
								songInfo.getStars(i, j, songInfo.curLevel), menuIndex, true, true, Integer.toString(score));
							
							addItemDefault = false;
						}
					}
					
					if (addItemDefault) {
						addItem = menu.addItem(songInfo.getTitleDate(i, j), menuIndex, 0, 0, true, true);
					}
					
					if (addItem != -1)
					{
						menu.item[addItem].tag = i;
					}
				}
			}
		}
		
		menu.selectItem(lastSongMenuIndex);
		
		return hasFoundStars;
	}

	private void showGuitarMenu(int menuIndex) {
		
		String overlay = null;
		String msg = null;
		
		Image background = null;
		int index = -1;
		// The guitar screens form a ring: GUITAR1 goes left to GUITAR4 and right to GUITAR2, and
		// GUITAR4 goes right back to GUITAR1.
		int newLeftIndex = GUITAR4;
		int newRightIndex = GUITAR2;
		int okIndex = VENUE;
		
		switch (menuIndex)
		{
			case GUITAR2:
				overlay = "guitar2_bg";
				newLeftIndex = GUITAR1;
				newRightIndex = GUITAR3;
				index = 0;
				
				break;

			case GUITAR3:
				overlay = "guitar3_bg";
				newLeftIndex = GUITAR2;
				newRightIndex = GUITAR4;
				index = 1;
				
				break;
				
			case GUITAR4:
				overlay = "guitar4_bg";
				newLeftIndex = GUITAR3;
				newRightIndex = GUITAR1;
				index = 2;
				
				break;
				
			default:
				overlay = "guitar1_bg";				
				
				break;
		}

		// A guitar stays locked until all songs of the matching level are completed.
		if (index != -1 && !songInfo.completedAllSongs(index))
		{
			// GUITAR1 has index -1 and is never locked. For GUITAR2 to GUITAR4, indices 0 to 2 are
			// checked; a locked guitar gets the locked overlay and an OK target that stays on the
			// same screen.
			msg = "locked";
			
			okIndex = menuIndex;
		}
		
		if (msg != null) {
			background = Use.combineImages(new String[] { "bg_guitar", overlay, msg }, this);
		} else {
			background = Use.combineImages(new String[] { "bg_guitar", overlay }, this);
		}
		
		// Recorded for the guitar number chosen at VENUE and as the song list's back target.
		myGuitar = menuIndex;

		// Menu sound is on only when OK leads on to the song list.
		if (okIndex == VENUE)
		{
			menu.enableSound(true);
		}
		else
		{
			menu.enableSound(false);
		}
		
		menu.createSimpleMenu(menuIndex, background, sprLeftRight, newLeftIndex, newRightIndex, myPlayer, okIndex);
		menu.showSoftKeys(false);
        menu.showOK(true);
		menu.showBack(myPlayer);
	}

	// Key events are also actually handled in the menu.itemAccessed call back.
	public void renderMenu()
	{
		if(menu == null) return;
		menu.render();
		
		// During the outro, the text TXT_GHMOBILE_URL is drawn near the bottom; once the timer
		// expires, the app stops without the buy link.
		if (exitFlag) {
			drawText(bab(TXT_GHMOBILE_URL), BBuild.CX, BBuild.HEIGHT - Use.MUL(getFontHeight(), 163840), 1);
			
			if (BBuild.tickCount > exitTimer) {
				
				GHero.launchBuyLink = false;
				
				started = false;
			}
		}
	}
	
	/**
	 * Writes year as a short, month and day as bytes, the sound and vibration flags, then the song
	 * info. getData reads in the same order, so a change here must be mirrored there. An
	 * IOException is ignored, which can leave a partial record.
	 */
	public void setData(DataOutputStream dos, boolean resetSettings)
	{
		if( dos == null ) return;
		try
		{
			dos.writeShort(date.year);
			dos.writeByte(date.month);
			dos.writeByte(date.day);
		
			// A reset turns sound and vibration off before they are written.
			if (resetSettings) {
				BBuild.HAS_SOUND = false;
				BBuild.HAS_VIBRATION = false;
			}
			
			dos.writeBoolean(BBuild.HAS_SOUND);
			dos.writeBoolean(BBuild.HAS_VIBRATION);
		
			
			songInfo.setData( dos, resetSettings );
		} catch( IOException e ){}
	}
	
	public void getData(DataInputStream dis)
	{
		if( dis == null ) return;
		try
		{
			date.year = dis.readShort();
			date. month = dis.readByte();
			date.day = dis.readByte();
		
			BBuild.HAS_SOUND = dis.readBoolean();
			BBuild.HAS_VIBRATION = dis.readBoolean();
		
			songInfo.getData( dis );
			
			// Needs menu to be non-null, which the constructor's order ensures for the startup
			// read.
			menu.enableSound(BBuild.HAS_SOUND);
		} catch( IOException e ){}
	}
	
	private void initAchievements() {
		
		// Cuts the picks image into PICK_IMAGE_COUNT square frames of PICK_SIZE laid out in one
		// row.
		sprAchievement = new Sprite(BImage.CreateColumnByRow("picks", "GPICKS", PICK_IMAGE_COUNT, 1, 0, 0, PICK_SIZE, PICK_SIZE));
		
		achievementIndex = -1;
		
	}
	
	private void setAchievementMenu(int menuIndex, int backTarget) {
		menu.setTextArea(BBuild.BASIC_FRAME, true);
		
		// The previous index chooses the slide direction. Moving 0 to 2 places forward, or landing
		// on 0 from anywhere but 1, slides in from the right (xPick positive); otherwise it slides
		// from the left. Entering at 0 from -1 counts as forward, while 3 to 2 counts as backward.
		int lastIndex = achievementIndex;
		
		achievementIndex = menuIndex - ACHIEVEMENTS;
		
		// The neighbour ids for left and right come from Use.croll, bounded to the achievement id
		// range.
		int leftIndex = Use.croll(menuIndex-1, ACHIEVEMENTS, ACHIEVEMENTS + BSongInfo.ACHIEVE_NUM - 1);
		int rightIndex = Use.croll(menuIndex+1, ACHIEVEMENTS, ACHIEVEMENTS + BSongInfo.ACHIEVE_NUM - 1);

		menu.createSimpleMenu(ACHIEVEMENTS, BCanvas.bab(TXT_ACHIEVEMENTS), Use.loadImage("bg_generic"), 
				null, leftIndex, rightIndex, -1, -1);
		
		String info1 = songInfo.getAchievementInfo(achievementIndex, true);
		String info2 = songInfo.getAchievementInfo(achievementIndex, false);
		hasAchievement = songInfo.hasAchievement(achievementIndex);

		// A locked achievement gets a locked prefix; the A_PERFECTIONIST entry also replaces its
		// title with the secret title. Screens narrower than 128 pixels add a space after the
		// prefix.
		if (!hasAchievement) {
			if (achievementIndex == BSongInfo.A_PERFECTIONIST) {
				if (BBuild.WIDTH < 128) {
					info2 = bab(TXT_LOCKED) + " " + bab(TXT_ACHIEVEMENT_SECRET);
				} else {
					info2 = bab(TXT_LOCKED) + bab(TXT_ACHIEVEMENT_SECRET);
				}
				
				info1 = bab(TXT_ACHIEVEMENT_SECRET_TITLE);
			} else {
				// Prefix a locked message to the informational details.
				if (BBuild.WIDTH < 128) {
					info2 = bab(TXT_LOCKED) + " " + info2;
				} else {
					info2 = bab(TXT_LOCKED) + info2;
				}
			}
		}
		
		if( info1 != null )
		{
			menu.addTextItems(info1, 4);
			menu.addTextItem( " ", 4, 0, false );
		}
		if( info2 != null )
			menu.addTextItems(info2, 4);
		
		// Direction the pick strip slides in from.
		if( (achievementIndex >= lastIndex && achievementIndex <= lastIndex + 2 ) ||
			( achievementIndex == 0 && lastIndex != 1 ) )
			xPick = PICK_SIZE;
		else
			xPick = -PICK_SIZE;

		menu.showBack(backTarget);
		menu.showOK(false);
	}

	private void renderPicks()
	{
		if( achievementIndex >= 0 )
		{
			// The strip sits 12 + 3 pixels plus the soft-key height above the bottom edge.
			int h = BBuild.HEIGHT - (12 + menu.getSoftkeyHeight() + 3);
			
			// Starts the strip so the selected pick's left edge lands at CX: with index 2,
			// PICK_SIZE 16 and CX 88, the strip starts at 56 and pick 2 at 88.
			int x = BBuild.CX - (achievementIndex * PICK_SIZE);

			int i = 0;
			
			// Each paint moves xPick one pixel toward zero and requests another redraw, which
			// animates the slide.
			if( xPick < 0 ){
				xPick++;
				Menu.needRefresh();
			}
			else if( xPick > 0 ){
				Menu.needRefresh();
				xPick--;
			}
			
			for( ; i < BSongInfo.ACHIEVE_NUM; i++ )
			{
				int frame = PICK_NOT_AWARDED;
				if( songInfo.hasAchievement(i) )
					frame = (i % PICK_NOT_AWARDED);
				
				sprAchievement.renderFrame(this, frame, x + xPick, h);
				
				if (i == achievementIndex)
				{
					sprAchievement.renderFrame(this, PICK_HIGHLIGHT_FRAME, x + xPick, h);
				}
				
				x += PICK_SIZE;
			}
			
			clearClip();
			
			if( Menu.sprArrows != null && sprLeftRight != null )
			{

				// The arrow pair is centred half the Back label's width to the right of CX.
				int x1 = (getTextWidth(bab(TXT_BACK)) >> 1);
				
				int x4 = BBuild.CX + x1 - (Menu.sprArrows.image.getWidth(0, 0) >> 1);
				int x5 = BBuild.CX + x1 + (Menu.sprArrows.image.getWidth(0, 0) >> 1);
				int h1 = (BBuild.HEIGHT - (menu.getSoftkeyHeight() >> 1));
				
				// While sliding, the side the strip moves toward shows a left_right frame in place
				// of the plain arrow.
				if (xPick < 0) 
				{
					sprLeftRight.renderFrame(this, 0, x4, h1);
				}
				else 
				{
					Menu.sprArrows.renderFrame(this, 0, x4, h1);
				}
				
				if (xPick > 0) 
				{
					sprLeftRight.renderFrame(this,  1, x5, h1);
				}
				else 
				{
					Menu.sprArrows.renderFrame(this, 1, x5, h1);
				}
			}
		}
	}
}
