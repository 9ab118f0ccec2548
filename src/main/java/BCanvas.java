/*
 * Draws clipped images, rectangles, darkening line bands and text onto the shared graphics object,
 * tracks keypad input, and looks up localized strings. Key events flow through keyAction, which
 * fills three play-lane arrays and per-key held and one-shot arrays; polling methods such as
 * click, keyPress and playKeyPressed then read or consume those flags. Text drawing delegates to
 * the current BFont set by setFont. The string table is loaded once by bab_init into a static byte
 * array, and bab then seeks inside it for each lookup, using the dialect chosen at load time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BCanvas extends BBuild implements BabbleDefs {
	/**
	 * Allocates one slot per mapped key index and three play lanes; the input methods below index
	 * these arrays without allocating them.
	 */
	public BCanvas(BuildEventHandler eventHandler) {
		super(eventHandler);
		keyState = new boolean[K_NUM];
		keyPressFlag = new boolean[K_NUM];
		clickState = new byte[K_NUM];
		PLAY_KEY_PRESS = new boolean[3];
		PLAY_KEY_PRESS_ALT = new boolean[3];
		PLAY_KEY_DOWN = new boolean[3];
	}

	/**
	 * Copies the w by h region that starts at (x, y) in img to (dx, dy): the clip limits drawing
	 * to the destination box, and the image is shifted so the source corner lands on it. For
	 * example x 32 and dx 100 draw the image at 68, so source columns 32 to 32+w show. The clip
	 * stays set afterwards, so resetClip is needed before full-screen drawing.
	 */
	public void blt(Image img, int dx, int dy, int w, int h, int x, int y) {
		if (img == null || graphics == null)
			return;
		if( renderable(dx, dy, w, h))
		{
			graphics.setClip(dx, dy, w, h);
			graphics.drawImage(img, dx - x, dy - y, 0);
		}
	}

	/**
	 * Same as blt, but the anchor passed to drawImage decides which point of the image sits at dx
	 * - x, dy - y.
	 */
	public void bltUseAnchor(Image img, int dx, int dy, int w, int h, int x, int y, int anchor) {
		if (img == null || graphics == null)
			return;
		if( renderable(dx, dy, w, h))
		{
			graphics.setClip(dx, dy, w, h);
			graphics.drawImage(img, dx - x, dy - y, anchor);
		}
	}

	public void renderImage(Image img, int x, int y, int sx, int sy) {
		if (img == null || graphics == null)
			return;
		// sx and sy act only as margins for renderable, so the image is skipped only when (x, y)
		// lies more than that far outside the screen.
		if( renderable(x, y, sx, sy))
			graphics.drawImage(img, x, y, 0);
	}

	public void renderImage(Image img, int x, int y) {
		if (img == null || graphics == null)
			return;
		graphics.drawImage(img, x, y, 0);
	}

	public void renderImage(Image img) {
		if (img == null || graphics == null)
			return;
		// Centres the image on CX, CY; a 40-pixel-wide image with CX 120 is drawn from x 100.
		graphics.drawImage(img, (CX - (img.getWidth() / 2)), (CY - (img.getHeight() / 2)), 0);
	}

	public void renderImage(Image img, int y) {
		if (img == null || graphics == null)
			return;
		graphics.drawImage(img, (CX - (img.getWidth() / 2)), y, 0);
	}

	public void renderRect(int c, int x1, int y1, int x2, int y2) {
		if (graphics == null)
			return;
		graphics.setColor(c);
		// x2 and y2 reach drawRect as width and height, not as a second corner; renderFillRect
		// passes them to fillRect the same way.
		graphics.drawRect(x1, y1, x2, y2);
	}

	public void renderFillRect(int c) {
		if (graphics == null)
			return;
		renderFillRect(c, 0, 0, WIDTH, HEIGHT);
	}

	public void renderFillRect(int c, int x1, int y1, int x2, int y2) {
		if (graphics == null)
			return;
		graphics.setColor(c);
		graphics.fillRect(x1, y1, x2, y2);
	}

	public void drawGradLine(Line l, int color, int width) {
		if (l == null)
			return;
		drawGradLine(l.x1, l.y1, l.x2, l.y2, color, width);
	}

	public void drawGradLine(int x1, int y1, int x2, int y2, int color, int width) {
		drawGradLine(x1, y1, x2, y2, color, width, 255);
	}

	/**
	 * Draws a band of parallel lines around the segment, darkening from the centre outwards, and
	 * skips short segments: a vertical span under 16 pixels when NOTE_SPEED is at least 84,
	 * otherwise under 8.
	 */
	public void drawGradLine(int x1, int y1, int x2, int y2, int color, int width, int maxAlpha) {
		// Don't bother drawing if the distance is too small
		int d = Math.abs(y1 - y2);
		if(NOTE_SPEED >= 84)
		{
			if(d < 16)
				return;
		}
		else if(d < 8)
			return;

		//Parse the color for RGB components
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = color & 0xFF;
		
		//Calculate the amount this gradient should change per line
		int mid = width / 2;
		// With width 10 and maxAlpha 255, mid is 5 and step 51, so a white channel goes 255, 204,
		// 153, 102, 51 from the centre out; maxAlpha only sets this falloff and no alpha reaches
		// graphics.
		int step = maxAlpha / mid;

		// draw each line starting from the midline going outwards
		clearClip();

		for(int i = 0; i < mid; i++)
		{
			//set the line color, then darken it for the next pair
			graphics.setColor(red, green, blue);
			red = Use.clamp(red - step, 0, 255);
			green = Use.clamp(green - step, 0, 255);
			blue = Use.clamp(blue - step, 0, 255);
			// At i 0 both calls draw the centre line, and each later i adds one line on each side,
			// so the band spans 2*mid - 1 pixels.
			graphics.drawLine(x1 - i, y1, x2 - i, y2);	//Left side
			graphics.drawLine(x1 + i, y1, x2 + i, y2);	//Right side
		}
	}

	public void setClip(int x1, int y1, int x2, int y2) {
		// Arguments go straight to Graphics.setClip, so x2 and y2 are width and height.
		graphics.setClip(x1, y1, x2, y2);
	}

	public void resetClip() {
		// Restores the clip to the full canvas after blt or setClip narrowed it.
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	/*===================================/ Splash Screen /===================================*/
	private BSplash splash = null;

	public void createSplash(String[] image_list, int[] times) {
		splash = new BSplash(this, image_list, times);
	}

	/**
	 * Returns false when createSplash has not been called, otherwise whatever the splash reports.
	 */
	public boolean renderSplash(boolean clear) {
		if (splash == null)
			return false;

		return splash.renderSplash(clear);
	}

	/*===================================/ CLICK /===================================*/
	public static int KEY_LSOFT = -6;
	public static int KEY_RSOFT = -7;
	public static byte KEY_BACK = -8;
	/**
	 * Each of the three lanes has three flags: the PRESS entry is consumed by playKeyPressed, the
	 * ALT entry by anyPlayKeyPressed, and the DOWN entry holds the held state, so the two
	 * consumers each see the same press once.
	 */
	private boolean PLAY_KEY_PRESS[] = null;
	private boolean PLAY_KEY_PRESS_ALT[] = null;
	public boolean PLAY_KEY_DOWN[] = null;
	/**
	 * keyState holds whether each key is down, keyPressFlag is a one-shot flag consumed by
	 * keyPress, and clickState is the stage used by click.
	 */
	private boolean keyState[] = null;
	private boolean keyPressFlag[] = null;
	private byte clickState[] = null;
	/**
	 * Indices into the key arrays; K_NONE is a real slot that collects unmapped codes, so
	 * keyAction can store without a range check.
	 */
	public static final byte K_0 = 0;
	public static final byte K_1 = 1;
	public static final byte K_2 = 2;
	public static final byte K_3 = 3;
	public static final byte K_4 = 4;
	public static final byte K_5 = 5;
	public static final byte K_6 = 6;
	public static final byte K_7 = 7;
	public static final byte K_8 = 8;
	public static final byte K_9 = 9;
	public static final byte K_STAR = 10;
	public static final byte K_POUND = 11;
	public static final byte K_NONE = 12;
	public static final byte K_FIRE = 13;
	public static final byte K_UP = 14;
	public static final byte K_DOWN = 15;
	public static final byte K_LEFT = 16;
	public static final byte K_RIGHT = 17;
	public static final byte K_BACK = 18;
	public static final byte K_LSOFT = 19;
	public static final byte K_RSOFT = 20;
	private static final byte K_NUM = 21;
	private static final byte K_MAX = K_NUM - 1;

	/**
	 * Clears held states, one-shot flags and click stages for every key and lane, so no earlier
	 * press is reported after the call.
	 */
	public void resetAllKeys() {
		for (int i = 0; i < K_NUM; i++) {
			keyState[i] = false;
			keyPressFlag[i] = false;
			clickState[i] = 0;
		}
		for (int i = 0; i < 3; i++) {
			PLAY_KEY_PRESS[i] = false;
			PLAY_KEY_PRESS_ALT[i] = false;
			PLAY_KEY_DOWN[i] = false;
		}
	}

	/**
	 * Order matters: digits 1 to 9, back and the soft keys are tested before game actions, so on a
	 * handset where 2 is also UP, pressing 2 yields K_2. 0, star and pound are tested after the
	 * game actions, so when one of them doubles as an action, the action wins.
	 */
	protected int mapKey(int keyCode) {
		if (keyState == null)
			return K_NONE;
		int i = getGameAction(keyCode);
		if (keyCode == Canvas.KEY_NUM1)
			return K_1;
		else if (keyCode == Canvas.KEY_NUM2)
			return K_2;
		else if (keyCode == Canvas.KEY_NUM3)
			return K_3;
		else if (keyCode == Canvas.KEY_NUM4)
			return K_4;
		else if (keyCode == Canvas.KEY_NUM5)
			return K_5;
		else if (keyCode == Canvas.KEY_NUM6)
			return K_6;
		else if (keyCode == Canvas.KEY_NUM7)
			return K_7;
		else if (keyCode == Canvas.KEY_NUM8)
			return K_8;
		else if (keyCode == Canvas.KEY_NUM9)
			return K_9;
		else if (keyCode == KEY_BACK)
			return K_BACK;
		else if (keyCode == KEY_LSOFT || keyCode == -KEY_LSOFT)
			return K_LSOFT;
		else if (keyCode == KEY_RSOFT || keyCode == -KEY_RSOFT)
			return K_RSOFT;
		else if (i == Canvas.FIRE)
			return K_FIRE;
		else if (i == LEFT)
			return K_LEFT;
		else if (i == RIGHT)
			return K_RIGHT;
		else if (i == UP)
			return K_UP;
		else if (i == DOWN)
			return K_DOWN;
		else if (keyCode == Canvas.KEY_NUM0)
			return K_0;
		else if (keyCode == Canvas.KEY_STAR)
			return K_STAR;
		else if (keyCode == Canvas.KEY_POUND)
			return K_POUND;
		else
			return K_NONE;
	}

	public void keyPressed(int keyCode) {
		keyAction(keyCode, true);
	}

	public void keyReleased(int keyCode) {
		keyAction(keyCode, false);
	}

	public void keyAction(int keyCode, boolean b) {
		// Lanes are set from the raw code before mapping. A release also clears the one-shot flag,
		// so a press released before keyPress polls it is lost.
		setPlayKey(keyCode, b);
		int k = mapKey(keyCode);
		keyState[k] = b;
		keyPressFlag[k] = b;
	}

	/**
	 * Must be polled each frame. A key goes 0 to 1 when first seen down, 1 to 2 when seen down
	 * again, stays 2 while held, and returns true once on release. A key seen down on only one
	 * poll stays at 1, so its release is not reported until it is seen down again.
	 */
	public boolean click(int k) {
		if (keyState == null || k < 0 || k > K_MAX)
			return false;
		switch (clickState[k]) {
		case 0:
			if (keyState[k])
				clickState[k] = 1;
			break;
		case 1:
			if (keyState[k])
				clickState[k] = 2;
			break;
		case 2:
			if (keyState[k]) {
				break;
			} else {
				clickState[k] = 0;
				return true;
			}
		}

		return false;
	}

	public void setPlayKey(int key, boolean state) {
		// Keypad columns map to lanes: 1, 4 and 7 to lane 0, 2, 5 and 8 to lane 1, and 3, 6 and 9
		// to lane 2. Other codes leave the lanes unchanged, and a release clears all three flags
		// of its lane.
		if (key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM7) {
			PLAY_KEY_PRESS[0] = state;
			PLAY_KEY_DOWN[0] = state;
			PLAY_KEY_PRESS_ALT[0] = state;
		}
		if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM8) {
			PLAY_KEY_PRESS[1] = state;
			PLAY_KEY_DOWN[1] = state;
			PLAY_KEY_PRESS_ALT[1] = state;
		}
		if (key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM9) {
			PLAY_KEY_PRESS[2] = state;
			PLAY_KEY_DOWN[2] = state;
			PLAY_KEY_PRESS_ALT[2] = state;
		}

	}

	public boolean playKeyPressed(int k) {
		// k must be 0 to 2, since there is no range check here.
		if (PLAY_KEY_PRESS[k]) {
			PLAY_KEY_PRESS[k] = false;
			return true;
		}
		return false;
	}

	/**
	 * Consumes at most one lane per call, checking lanes 0, 1, 2 in order; any other set lanes
	 * stay set for later calls.
	 */
	public boolean anyPlayKeyPressed() {
		if (PLAY_KEY_PRESS_ALT[0]) {
			PLAY_KEY_PRESS_ALT[0] = false;
			return true;
		}
		if (PLAY_KEY_PRESS_ALT[1]) {
			PLAY_KEY_PRESS_ALT[1] = false;
			return true;
		}
		if (PLAY_KEY_PRESS_ALT[2]) {
			PLAY_KEY_PRESS_ALT[2] = false;
			return true;
		}

		return false;
	}

	public boolean[] playKeysDown() {
		// Returns the live array itself, so later key events show through it.
		return PLAY_KEY_DOWN;
	}

	public boolean playKeyDown(int k) {
		return PLAY_KEY_DOWN[k];
	}

	public boolean keyPress(int k) {
		// Unlike keyDown, there is no range check, so k must be a valid key index.
		if (keyPressFlag[k]) {
			keyPressFlag[k] = false;
			return true;
		}
		return false;
	}

	public boolean keyDown(int k) {
		if (keyState == null || k < 0 || k > K_MAX)
			return false;
		return keyState[k];
	}

	public boolean keyUp(int k) {
		// An out-of-range index counts as up.
		if (keyState == null || k < 0 || k > K_MAX)
			return true;
		return !keyState[k];
	}

	public boolean Fire() {
		return keyDown(K_FIRE);
	}

	public boolean Left() {
		return keyDown(K_LEFT);
	}

	public boolean Right() {
		return keyDown(K_RIGHT);
	}

	public boolean Up() {
		return keyDown(K_UP);
	}

	public boolean Down() {
		return keyDown(K_DOWN);
	}

	public boolean Back() {
		return keyDown(K_BACK);
	}

	public boolean LeftSoft() {
		return keyDown(K_LSOFT);
	}

	public boolean RightSoft() {
		return keyDown(K_RSOFT);
	}

	public boolean starClick() {
		return click(K_STAR);
	}

	public boolean fireClick() {
		return click(K_FIRE);
	}

	public boolean leftClick() {
		return click(K_LEFT);
	}

	public boolean rightClick() {
		return click(K_RIGHT);
	}

	public boolean upClick() {
		return click(K_UP);
	}

	public boolean downClick() {
		return click(K_DOWN);
	}

	public boolean backClick() {
		return click(K_BACK);
	}

	public boolean leftSoftClick() {
		return click(K_LSOFT);
	}

	public boolean rightSoftClick() {
		return click(K_RSOFT);
	}

	/*=======================================/ FONT /=====================================*/
	protected void paint(Graphics g) {
	}

	public BFont font = null;

	public void setFont(String name, int style) {
		font = BFont.loadFont(name, style);
	}

	public void drawText(String str, int y) {
		drawText(font, str, y);
	}

	public String WrapText(String str, int maxWidth) {
		return font.WrapText(str, maxWidth);
	}

	/**
	 * Drops every \n and \r without inserting anything, so "a\r\nb" becomes "ab" and words on
	 * either side of a break join; null gives null.
	 */
	public static String UnWrap(String str) {
		if (str == null)
			return null; 

		
		int length = str.length();
		
		String returnTxt = "";

		// Remove newlines
		for (int i = 0; i < length; ++i) {
			char c = str.charAt(i);
			if (c == '\n' || c == '\r'){
				continue;
			}
			else{
				returnTxt = returnTxt + c;
			
			}
		}

		return returnTxt;
	}

	public void drawText(String str, int x, int y, int alignment) {
		// Does nothing until setFont has loaded a font.
		if (font == null)
			return;

		font.drawText(this, str, x, y, alignment, 1);
	}

	public void drawText(String str, int x, int y, int ledge, int redge, int maxY, int charSpace, int lineSpace) {
		if (font == null)
			return;

		font.drawText(this, str, x, y, ledge, redge, maxY, charSpace, lineSpace);
	}

	public void drawText(String str, int x, int y, int alignment, int anchor) {
		if (font == null)
			return;

		font.drawText(this, str, x, y, alignment, anchor);
	}

	public void drawTextBottom(String str) {
		drawTextBottom(font, str);
	}

	public void drawTextLeft(String str, int x, int y) {
		drawTextLeft(font, str, x, y);
	}

	public int getFontHeight() {
		// Gives 0 when no font is loaded, through the BFont overload.
		return getFontHeight(font);
	}

	public int getFontLinesPerPage(int height) {
		// Unlike the drawText methods, these read font directly, so setFont must have been called
		// first.
		return font.getLinesPerPage(height);
	}

	public int getFontLineHeight() {
		return font.getLineHeight();
	}

	public int getTextWidth(String str) {
		return font.textWidth(this, str);
	}

	public int getFontVSpacing() {
		return font.fontVSpacing;
	}

	/*----------------------------------| Specified Font Rendering |----------------------------------*/
	public void drawText(BFont bFont, String str, int y) {
		if (bFont == null)
			return;

		bFont.drawText(this, str, y, 1);
	}

	public void drawTextBottom(BFont bFont, String str) {
		if (bFont == null)
			return;

		bFont.drawTextBottom(this, str);
	}

	public void drawTextLeft(BFont bFont, String str, int x, int y) {
		if (bFont == null)
			return;

		bFont.drawText(this, str, x, y, 0, 1);
	}

	public int getFontHeight(BFont bFont) {
		if (bFont == null)
			return 0;

		return bFont.fontHeight;
	}

	/*=======================================/ Implementation /=====================================*/
	public static boolean renderable(int x1, int y1, int x2, int y2, Image img) {
		// Never renderable without an image.
		if (img == null)
			return false;
		return renderable(x1, y1, x2, y2);
	}

	public static boolean renderable(int y1) {
		// Both 0 and HEIGHT count as on screen.
		if (y1 >= 0 && y1 <= HEIGHT)
			return true;

		return false;
	}

	public static boolean renderable(int x1, int y1, int x2, int y2) {
		// x2 and y2 act as margins: with WIDTH 240 and x2 16, any x1 from -16 to 256 passes.
		if (x1 >= -x2 && x1 <= WIDTH + x2 && y1 >= -y2 && y1 <= HEIGHT + y2)
			return true;

		return false;
	}

	/*=======================================/ BABBLER /=====================================*/
	static byte[] babdata;
	static byte babdialect = 0;
	protected static DataInputStream babdis;

	/**
	 * The order sets each dialect's index, its resource suffix and its column in babble_szSource.
	 */
	public static final String[] babble_languages = { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };

	/**
	 * Strings for ids 0 and 1, returned by bab unchanged for every dialect.
	 */
	static String babble_szUntranslated[] = { "(c) 2007 Sample Publishing, Inc. Sample and Guitar Hero are\n" + 
		"registered trademarks of Sample Publishing, Inc. All rights\n" +
		"reserved. Covered by one or more of the following patents:\n" +
		"U.S. Patent Nos. 5,739,457, 6,018,121, 6,369,313 and 6,835,887.\n" +
		"All Gibson marks, logos, trade dress, guitar models, controller\n" +
		"shapes and related rights provided pursuant to exclusive license\n" +
		"from Gibson Guitar Corp. All rights reserved.\n\n" +
		"TM & (c) 2008 Pocket Play Mobile, Inc. All rights reserved.",
		
		"Developed By Cobalt Forge Studio LLC\n\nwww.pocketplay.example\n" +
		"help@pocketplay.example\n\nProducer for Pocket Play:\nAlex Morgan\n" +
		" \nProduced by\nCobalt Forge Studio\n\nwww.cobaltforge\n" + 
		"studio.example\n \nProgramming:\nSam Carter\nChris Dalton\n\n" +
		"Additional Production:\nSam Carter\n \nAnimation and Sprites:\n" + 
		"Pat Hughes\n \nArt Lead\n& Interface Design:\nJordan Reed\n \n" +
		"Creative Director\n& 3d Modeling:\nCasey Lane\n \nLead Animator:\n" +
		"Taylor Brooks\n \nAnimators:\nDrew Collins\nMorgan Ellis\n \n" +
		"Character Texture\nArtists:\nJamie Foster\nRiley Grant\n \n" +
		"Guitar Texture\nArtist:\nAvery Hayes\n \nArt Management:\nQuinn Jensen\n \n" +
		"Producer:\nAlex Morgan\n\nQA Managers:\nRowan King\nBlake Lewis\n\n" +
		"QA Leads:\nCameron Miles\nDana Nolan\n\nSr. QA:\nEmerson Ortiz\n\n" +
		"QA Engineers:\nFinley Parker\nHarper Ross\nHayden Stone\n" +
		"Jesse Turner\nKendall Upton\nLogan Vance\nMarley Wade\n" +
		"Noel Young\nPerry Zane\n \nSpecial Thanks:\nReese Abbott\n" +
		"Sage Bennett\nSidney Clark\nSkyler Dunn\n \nSpecial Thanks \n" +
		"from Cobalt Forge:\nTatum Evans\nAlex Morgan\nToby Fields\nVal Gibbs\nWren Holt\n"

	};

	/**
	 * One row per id 2 and 3, one column per dialect.
	 */
	static final String[][] babble_szSource = { { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" },
			{ "Language", "Langue", "Sprache", "Lingua", "Idioma" } };

	/**
	 * Id ranges used by bab; ids above babble_source_end come from the loaded table.
	 */
	public static final int babble_untranslated_start = 0;
	public static final int babble_untranslated_end = 1;
	public static final int babble_source_start = 2;
	public static final int babble_source_end = 3;

	/**
	 * An exact case-insensitive match returns the index, so "fr-FR" gives 1. Otherwise a match on
	 * the first two letters sets bit 0x8000, so "fr-CA" gives 0x8001. Returns -1 when nothing
	 * matches or the locale cannot be read.
	 */
	public static int bab_locale(String locale) {
		int result = -1;

		try {
			if (locale == null)
				locale = System.getProperty("microedition.locale");
		} catch (Exception e) {
			locale = null;
		}

		if (locale != null) {
			int i;

			for (i = 0; i < babble_languages.length; ++i) {
				if (babble_languages[i].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
					result = i;
					break;
				}
			}

			if (result == -1) {
				for (i = 0; i < babble_languages.length; ++i) {
					if (babble_languages[i].toLowerCase().substring(0, 2)
							.compareTo(locale.toLowerCase().substring(0, 2)) == 0) {
						result = i | 0x8000;
						break;
					}
				}
			}
		}

		return result;
	}

	public static void bab_init(String fileName, String language, int dialect) {
		try {
			// A negative dialect means derive it from the locale, falling back to 0 when nothing
			// matches.
			if (dialect < 0) {
				dialect = bab_locale(language);

				if (dialect == -1)
					dialect = 0;
			}

			// Strips the partial-match bit so the value indexes babble_languages.
			babdialect = (byte) (dialect & ~0x8000);

			// fileName "t" with dialect 2 gives "t.de-DE".
			String filename = fileName + "." + babble_languages[babdialect];
			InputStream fis = Runtime.getRuntime().getClass().getResourceAsStream(filename);
			DataInputStream dis = new DataInputStream(fis);
			// The resource starts with its size as a 4-byte int; the loop repeats because read may
			// return fewer bytes than asked.
			int size = dis.readInt();
			babdata = new byte[size];

			int offset = 0;
			do {
				offset += dis.read(babdata, offset, size - offset);
			} while (offset < size);
			dis.close();
		} catch (IOException e) {
		}

		// Built even when loading failed, over whatever babdata then holds.
		babdis = new DataInputStream(new ByteArrayInputStream(babdata));

		System.gc();
	}

	/**
	 * Ids 0 and 1 come from the untranslated array, and ids 2 and 3 from babble_szSource at the
	 * current dialect column.
	 */
	public static String bab(int id) {
		try {
			if (id <= babble_untranslated_end)
				return babble_szUntranslated[id - babble_untranslated_start];
			else if (id <= babble_source_end)
				return babble_szSource[id - babble_source_start][babdialect];

			// Id 5 becomes 1, so the lookup skips 4 bytes, reads the offset at bytes 4 to 7 and is
			// then at byte 8 before skipping offset bytes; offsets therefore count from the end of
			// their own table entry.
			id -= babble_source_end + 1;
			// A ByteArrayInputStream without a mark resets to its start, so every lookup seeks
			// from byte 0.
			babdis.reset();
			babdis.skip(id << 2);

			int offset = babdis.readInt();
			babdis.skip(offset);
			// Two more bytes are skipped before readUTF, which then reads its own length prefix.
			babdis.skip(2);

			return babdis.readUTF();
		} catch (IOException e) {
			// Read failures yield null rather than an exception.
			return null;
		}
	}
}
