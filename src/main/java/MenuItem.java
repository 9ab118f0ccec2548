/*
 * Single menu entry that takes its x from the menu's text area and alignment, wraps its text, and
 * derives its height from the line count and font metrics. render draws the text, adding an on/off
 * suffix for checkable items and swapping text with altText once the swap delay passes. It then
 * draws the animated pointer beside the selected item. The pointer image and its shake animation
 * live in static fields shared by all items.
 */
import javax.microedition.lcdui.Image;

class MenuItem
{
	public static final byte	SELECT		= 0;
	public static final byte	CHECK		= 1;
	public static final byte	TEXT		= 2;

	public int		index	 		= 0;
	public int		menuIndex 		= 0;
	public String	text 			= null;
	public String	altText 		= null;
	public String	tempText 		= null;
	private int 	textSwapDelay 	= 0;
	/**
	 * Time in milliseconds after which text and altText trade places; it starts at 0, so the first
	 * render swaps at once.
	 */
	private long 	nextSwap 		= 0;
	public boolean	selected 		= false;
	public boolean	selectable 		= true;
	public boolean	checked 		= false;
	public boolean	enabled 		= true;
	public byte		type 			= SELECT;
	public int		lines 			= 0;
	public int		x 				= 0;
	public int		height 			= 0;
	public int		align 			= BBuild.ANCH_H_CENTER;
	public int		tag 			= -1;
	public int		tag2 			= -1;
	public boolean	useShake 		= false;
	public int 		enabledIndex 	= -1;

	public static int pointerWidth = 0;

	// needed for animation
	private static Image 	pointer 	= null;
	/**
	 * Tick at which the shared shake next flips; 0 means the animation has not started.
	 */
	private static long 	tick 		= 0;
	private static boolean 	flip 		= false;
	/**
	 * Pixel offset that alternates between 0 and 1, applied to the pointer and to shaking selected
	 * text.
	 */
	private static int 		shake 		= 0;

	public MenuItem(Menu menu, String text, int index, int menuIndex, int type, int align, boolean enabled)
	{
		this(menu, text, index, menuIndex, type, align, enabled, true);
	}

	// make an item for a menu
	public MenuItem(Menu menu, String text, int index, int menuIndex, int type, int align, boolean enabled, boolean allowWrap)
	{
		this.index = index;
		this.menuIndex = menuIndex;
		this.type = (byte) type;
		this.align = align;
		this.enabled = enabled;

		if (align == BBuild.ANCH_H_LEFT)
		{
			x = menu.textArea.x;
		}
		else if (align == BBuild.ANCH_H_RIGHT)
		{
			x = menu.textArea.x + menu.textArea.w;
		}
		else
		// center is the default choice
		{
			x = menu.textArea.x + (menu.textArea.w / 2);
		}

		if (allowWrap)
		{
			wrapText(text, menu.can.font, menu.textArea);
		}
		else
		{
			this.text = text;
			lines = 1;
		}

		// Each line adds font height plus spacing, so 2 lines with height 12 and spacing 2 give
		// 28.
		height =
			(lines * menu.can.getFontHeight()) + (lines * menu.can.getFontVSpacing());
	}

	public void setAltText(String altText, int textSwapDelay)
	{
		this.altText = altText;
		this.textSwapDelay = textSwapDelay;
	}

	private void wrapText(String text, BFont font, BFrame area)
	{
		this.text = font.WrapText(text, area.w);
		this.lines = font.WrapLines;
	}

	public void render(BCanvas canvas, int y)
	{
		if (canvas == null)
		{
			return;
		}

		String state = "";

		// Are we checkable?
		if (type == CHECK)
		{
			// we are, what's our state
			if (checked)
			{
				state = " " + BCanvas.bab(BabbleDefs.TXT_ON);
			}
			else
			{
				state = " " + BCanvas.bab(BabbleDefs.TXT_OFF);
			}
		}
		
		if (useShake && selected)
		{
			canvas.drawText(text + state, x + shake, y, align);
		}
		else
		{
			// No swap happens while the item is shaking; after each swap the next is delayed by
			// textSwapDelay milliseconds.
			if (altText != null && nextSwap < System.currentTimeMillis())
			{
				nextSwap = System.currentTimeMillis() + textSwapDelay;
				tempText = text;
				text = altText;
				altText = tempText;
			}
			
			canvas.drawText(text + state, x, y, align);
		}

		renderPointer(canvas);
	}

	public void renderPointer(BCanvas canvas)
	{
		if (selectable)
		{
			if (selected)
			{
				int pY = 0;

				if (lines > 1)
				{
					// Wrapped items raise the pointer by half their height, so height 28 gives
					// -14.
					pY = -1 * (height / 2);
				}

				renderPointer(canvas, pY);
			}
		}
	}

	public void toggleCheck()
	{
		checked = !checked;
	}

	public int getHeight()
	{
		return height;
	}

	public static void initPointer(String file)
	{
		pointer = Use.loadImage(file);
	}

	private static void renderPointer(BCanvas can, int y)
	{
		if (pointer == null)
		{
			return;
		}

		if (tick == 0)
		{
			tick = BBuild.tickCount;
		}

		// The first call only records the current tick. After that, the shake flips at most once
		// per 300 ticks.
		if (BBuild.tickCount > tick)
		{
			tick = BBuild.tickCount + 300;
			flip = !flip;

			if (flip)
			{
				shake++;
			}
			else
			{
				shake--;
			}
		}

		// Placed 4 pixels left of BFont's last draw position and centred on it vertically.
		can.renderImage(pointer, BFont.lastPosX - pointer.getWidth() - 4 + shake, BFont.lastPosY
			- (pointer.getHeight() / 2) + y);
	}
	
	public void setEnabledIndex(int i)
	{
		enabledIndex = i;
	}
	
	public int getEnabledIndex()
	{
		return enabledIndex;
	}
}
