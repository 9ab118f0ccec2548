import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Menu
implements BabbleDefs
{
/************************************************************************
	Globals
*/
public static final boolean gNeedRefresh = true;
public static void needRefresh() 
{ 
	
}

/***
 * sound effect handling
 ***/
public static void enableSound(boolean enable)
{
	soundEnabled = enable;
}
public static void playSound(int id)
{
	if (soundEnabled)
		BSound.playSound(id);
}
// softkey images
public static ItemSoftKey softBack = null;
public static ItemSoftKey softOkay = null;
public static ItemSoftKey softConfirm = null;

public static void setSoftKeyBack(String fileName, int x, int y, String text)
{
	if (fileName != null) 
		softBack = new ItemSoftKey(Use.loadImage(fileName),x,y,text);
}

public static void setSoftKeyOkay(String fileName, int x, int y, String text)
{
	if (fileName != null) 
		softOkay = new ItemSoftKey(Use.loadImage(fileName),x,y,text);
}

public static void setSoftKeyConfirm(String fileName, int x, int y, String text)
{
	if (fileName != null) 
		softConfirm = new ItemSoftKey(Use.loadImage(fileName),x,y,text);
}

public static void showBack(int menu)
{
	if (softBack != null)
	{
		softBack.menuIndex = menu;
		softBack.visible = true;
	}		
}
public static void showOK(boolean show)
{
	if (softOkay != null)
	{
		softOkay.visible = show;
	}		
}
public static void showConfirm(int menu)
{
	if (softConfirm != null)
	{
		softConfirm.menuIndex = menu;
		softConfirm.visible = true;
	}		
}
public static void showSoftKeys(boolean show)
{
	if (softBack != null)
		softBack.visible = show;
	if (softOkay != null)
		softOkay.visible = show;
	if (softConfirm != null)
		softConfirm.visible = show;
}
// standard display area
public int maxTextAreaHeight = 0;
public void setMaxTextAreaHeight(int h) 
{ 
	maxTextAreaHeight = h; 
}
// the following are for expert use only...
private int mId = -1;								// set from creation info
public BCanvas can = null; 					// canvas - from constructor
public MenuEventHandler EH = null;			// event handler - from constructor
public MenuItem [] item = null; 			//Each menu item
public ScrollBar scrollbar = null;			// used to show position in list
public Image back = null;					// main background image
public Sprite sprLeftRight = null;			// left & right for simple menu
public static Sprite sprArrows = null;		// leftarrow & rightarrow for simple menu
private int startItem = 0;
public int numItems = 0;					// number of items in the menu
public int curItem = 0;						// selected item
public int menuTop = 0;						// y world coord of menu texts
public int itemTop = 0;						// top item
public int height = 0;						// height of the menu
public int width = 0;						// width of any item
public BFrame textArea;						// defines position on screen & size to show text items
public int numEnabledItems = 0;				// numEnabledItems items vs skipping darkened items
public String title = null;					// title of menu, if any
private int titleX = 10;
public int mMenuTop = 0;
public BFont titleFont = null;				// title font set here
public int titleTop = 0;					// top location of title text
//Flag to tell if this is a simple text input menu
public boolean textMenu = false;
public boolean simpleMenu = false;
public int ITEM_V_SPACING = 2;				// space between items
public static int soundSelect = 0;			// sound to play for selecting an item
public static int soundScroll = 1;			// sound to play for scrolling
public static int soundBack = 2;
public static int soundCheck = 3;
public static boolean soundEnabled = false;

public void setTitlePosition(int x, int y)
{
	titleTop = y;
	titleX = x;
}

public void setTitleFont(String font, int size)
{
	titleFont = BFont.loadFont(font, size);
}

/**
 * Returns at once when no canvas is given, leaving every field null; render, checkInput and the
 * file loaders test for a null canvas for this reason.
 */
public Menu(BCanvas b, MenuEventHandler eh, BFrame area)
{
	// check for proper initialization
	if (b == null)
		return;
	can = b;
	EH = eh;

	// text area where description or list items wrap to if enabled
	textArea = new BFrame(area.x, area.y, area.w, area.h);

	// collapsed space for title
	mMenuTop = textArea.y;

	// The scrollbar is built here with menuTop still 0, so it spans the full screen height until
	// setTextArea or clampTextArea sets it up again.
	titleX = 0;

	// define scrollbar coords
	scrollbar =
		new ScrollBar(BBuild.WIDTH - 4, menuTop, 3, BBuild.HEIGHT - menuTop,
			0);

	// defaults here
	createMenu(-1, null, null);
}

public void setTextArea(BFrame area, boolean maxHeight)
{
	setTextArea(area);
	
	if (maxHeight) 
		clampTextArea();
}

public void setTextArea(BFrame area)
{
	textArea.x = area.x;
	textArea.y = area.y;
	textArea.w = area.w;
	textArea.h = area.h;
	// Keeps the text area's bottom edge no lower than 10 pixels above the screen bottom. With a
	// screen height of 320, y 200 and h 150, the bottom is 350, so h shrinks by 40 to 110.
	if (textArea.y + textArea.h > BBuild.HEIGHT - 10)
	{
		textArea.h += (BBuild.HEIGHT - 10) - (textArea.y + textArea.h);
	}
	// Leaves room on the left for the selection pointer plus a 4 pixel gap.
	if (textArea.x < MenuItem.pointerWidth + 4)
		textArea.x = MenuItem.pointerWidth + 4;
	// sizing hack for softKeys
	if (softOkay != null && softOkay.visible && textArea.y + textArea.h >= BBuild.HEIGHT - 28)
	{
		scrollbar.setup(BBuild.WIDTH - 5, textArea.y, 4, textArea.h - (textArea.y + textArea.h - (BBuild.HEIGHT - 28)), 0);
	} else
	{
		scrollbar.setup(BBuild.WIDTH - 5, textArea.y, 4, textArea.h, 0);
	}
}

/**
 * Cuts the text area so its bottom edge is at maxTextAreaHeight. That value starts at 0, so call
 * setMaxTextAreaHeight first or the height can become zero or negative.
 */
public void clampTextArea()
{
	if (textArea != null && scrollbar != null)
	{
	if (textArea.y + textArea.h > maxTextAreaHeight)
	{
		textArea.h = maxTextAreaHeight - textArea.y;
	}
	scrollbar.setup(BBuild.WIDTH - 5, textArea.y, 4, textArea.h, 0);
	}
}

public void createMenu(int id, String title, String bg)
{
	// The background is loaded after createMenu because destroy, called inside it, passes the old
	// background to Use.deleteObject.
	createMenu(id, title);
	
	back = Use.loadImage(bg);
}

public void createMenu(int id, String title)
{
	mId = id;
	this.title = title;
	// The title is wrapped only when a title font is already set, so set the font before creating
	// the menu.
	if (titleFont != null)
		this.title = titleFont.WrapText(this.title, BBuild.WIDTH);
	destroy();

	//Reset to default start
	simpleMenu = textMenu = false;
	menuTop = mMenuTop;
	// Items start one font line below menuTop, leaving a line for the title.
	itemTop = menuTop + can.getFontHeight();
	height = getMenuHeight(itemTop);

	//Reset item data
	startItem = 0;
	numEnabledItems = 0;
}


// routines only for simple menus
public void createSimpleMenu(int id, String title, Image background, Sprite lr, int up, int down, int back, int fire)
{
	createMenu(id, title);
	this.back = background;
	this.sprLeftRight = lr;
	// These four items must stay at indices 0 to 3 and in this order. render skips them, and
	// updateStartItem, getItemsPerScreen and the scrollbar maximum all assume exactly four.
	// checkInput finds them by their text.
	addItem(BCanvas.bab(TXT_LAST), up);
	addItem(BCanvas.bab(TXT_NEXT), down);
	addItem(BCanvas.bab(TXT_BACK), back);
	addItem(BCanvas.bab(TXT_OK), fire);
	// Set after the items are added, so updateMenu computed the scrollbar maximum for these four
	// as a normal menu.
	simpleMenu = true;
}

public void createSimpleMenu(int id, Image background, Sprite lr, int up, int down, int back, int fire)
{
	createSimpleMenu(id, null, background,lr,up,down,back,fire);
}

/*****************************************************************************
 * Method: getMenuId
 * Description: Returns the menu id.
 *****************************************************************************/
public int getMenuId()
{
	return mId;
}

/*****************************************************************************
 * Method: getMenuHeight
 * Description: Returns the pixel height of the menu.
 *****************************************************************************/
private int getMenuHeight(int y)
{
	// Rounds the space below y down to whole font lines. With a screen height of 320, y 20 and a
	// font height of 14: 300 / 14 = 21 lines, so 294 pixels.
	return ((BBuild.HEIGHT - y) / can.getFontHeight()) * can.getFontHeight();
}

public int getMenuHeight()
{
	int h = 0;
	for (int i = 0; i < numItems; i++)
	{
		if (item[i] != null)
		{
			h += item[i].getHeight();
			// Spacing is added only between items, not after the last one. Three 14 pixel items
			// give 14 * 3 + 2 * 2 = 46.
			if (i < numItems-1)
				h += ITEM_V_SPACING;
		}
	}
	return h;
}

public int getMenuLines()
{
	int lines = 0;
	for (int i = 0; i < numItems; i++)
	{
		lines += item[i].lines;
	}
	return lines;
}

/*****************************************************************************
 * Method: centerVertical
 * Description: Move the menu to the center of the screen vertically.
 *****************************************************************************/
public void centerVertical()
{
	//Check for error
	if (item == null)
		return;

	//Get the top y location of the menu
	itemTop = BBuild.CX - ((numItems + 1) * can.getFontHeight()) / 2;

	//Make sure the itemTop doesn't go too far up
	if (itemTop < can.getFontHeight())
	{
		menuTop = can.getFontHeight();
		itemTop = menuTop + can.getFontHeight();
	} else
		menuTop = itemTop - can.getFontHeight();

	//Reset the height
	height = getMenuHeight(itemTop);
}

/*****************************************************************************
 * Method: destroy
 * Description: called when menu is about to be destroyed because it is no longer visible
 *****************************************************************************/
public void destroy()
{
	//Reset item data
	numItems = 0;
	curItem = 0;
	if (item != null)
	{
		for (int i = 0; i < numItems; i++)
		{		
			item[i] = null;
			System.gc();
		}
		item = null;
		System.gc();

	}
	Use.deleteObject(back);
}

/*****************************************************************************
 * Method: addBlankItemsEx
 * Description: Fills the text area with blank labels, leaving room for the
 *				given number of lines
 *****************************************************************************/
public void addBlankItemsEx(int screens)
{
	if (can == null)
		return;	// error!!
	// Estimates the used height as one font line per existing item, whatever each item's real
	// height is.
	int y = textArea.y + (numItems * can.getFontHeight()) + ITEM_V_SPACING;
	// Blank labels are added until `screens` lines of font height plus spacing remain free at the
	// bottom of the text area.
	int max = (textArea.y + textArea.h) - (((can.getFontHeight() + ITEM_V_SPACING) * screens));
	while (y < max)
	{
		addLabel();
		y += can.getFontHeight() + ITEM_V_SPACING;
	}
}

/*****************************************************************************
 * Method: addLabel
 * Description: Adds a non-selectable label no y offset
 *****************************************************************************/
public int addLabel()
{
	return addLabel("");
}

public int addLabelLeft(String text, int menuIndex)
{
	return addLabelLeft(text, menuIndex, false);
}

public int addLabelLeft(String text, int menuIndex, boolean enabled)
{
	return addLabel(text, 0, menuIndex, enabled);
}

public int addLabel(String text)
{
	return addLabel(text, 1);
}

public int addLabel(String text, int justify)
{
	return addLabel(text, justify, -1);
}

public int addLabel(String text, int justify, int menuIndex)
{
	return addLabel(text, justify, menuIndex, false);
}

public int addLabel(String text, int justify, int menuIndex, boolean enabled)
{
	return addItem(text, menuIndex, 0, justify, enabled, false);
}

public int addLabelWraped(String text, int justify, int menuIndex, boolean enabled)
{
	String string = can.font.WrapText(text, textArea.w);
	
	// Each wrapped line becomes its own item. Empty lines, where '\n' is at index 0, are skipped.
	// The final piece is always added, even when empty. The return value is the index of that last
	// item.
	int index = string.indexOf('\n');
	//while there are more "\n" keep looking
	int added = 0;
	while (index != -1)
	{
		if (index > 0) 
			added = addItem(string.substring(0, index), menuIndex, 0, justify, enabled, false);
		
		string = string.substring(index+1);
		index = string.indexOf('\n');
	}
	
	added = addItem(string, menuIndex, 0, justify, enabled, false);

	return added;
}

public void addLabels(int lines)
{
	for (int i = 0; i < lines; i++)
		addLabel();
}

/*****************************************************************************
 * Method: addCheckItem
 * Description: Adds a selectable item with an optional check mark
 *****************************************************************************/
public int addCheckItem(String item, int id, boolean checked)
{
	// Classification 1 marks this as a check item; selectCurrentItem toggles such items instead of
	// selecting them.
	int index = addItem(item, id, 1, 1, true, true);
	if (index == -1)
		return index;
	this.item[index].checked = checked;
	return index;
}

public int addItem(String item, int menuIndex)
{
	return addItem(item, menuIndex, 0, 1, true, true);
}

/*****************************************************************************
 * Method: addItem
 * Description: Add a selectable item to the menu.
 *****************************************************************************/
public int addItem(String item, int menuIndex, int classification, int justify,
	boolean enabled, boolean selectable)
{
	//Create a new item
	int cindex = createItem();

	//Check for error
	if (cindex == -1)
		return cindex;

	//Create the new item
	this.item[cindex] =
		new MenuItem(this, item, cindex, menuIndex, classification, justify,
			enabled);
	this.item[cindex].selectable = selectable;
	updateMenu(cindex);

	return cindex;
}

public int addTextItem(String text, int menuIndex)
{
	return addTextItem(text, menuIndex, 0);
}

public int addTextItem(String text, int menuIndex, int justify)
{
	return addTextItem(text, menuIndex, justify, true);
}

public int addTextItem(String text, int menuIndex, int justify,
	boolean wrap)
{
	//Create a new item
	int index = createItem();

	//Check for error
	if (index == -1)
		return index;

	//Create the new item
	item[index] =
		new MenuItemText(this, text, index, menuIndex, justify,
			true, wrap);
	updateMenu(index);

	return index;
}

public int addImageItem(String item, Image image, int repeat, int menuIndex,
	boolean needEnabled, boolean selectable, String altText)
{
	return addImageItem(item, image, repeat, menuIndex, needEnabled, selectable, altText, BBuild.WIDTH - textArea.x, 2);
}

public int addImageItem(String item, Image image, int repeat, int menuIndex,
	boolean needEnabled, boolean selectable, String altText, int anchorX, int imgAlign)
{
	//Create a new item
	int mindex = createItem();

	//Check for error
	if (mindex == -1)
		return mindex;

	//Create the new item
	this.item[mindex] =
		new MenuItemImage(this, item, image, mindex, menuIndex, 0,
			needEnabled);
	((MenuItemImage) this.item[mindex]).setImageAttributes(can, repeat, anchorX, imgAlign, altText);
	this.item[mindex].selectable = selectable;
	updateMenu(mindex);

	return mindex;
}

/*****************************************************************************
 * Method: createItem
 * Description: Create a new item and make room for the new item in the menu.
 *****************************************************************************/
private int createItem()
{
	//Create a new item
	int index = numItems;

	//Increase the number of items
	this.numItems++;

	//Copy the old items to a temporary spot
	MenuItem[] m = null;
	if (item != null)
	{
		// copy
		m = new MenuItem[item.length];
		System.arraycopy(item, 0, m, 0, item.length);
	}

	// re-create
	item = new MenuItem[numItems];

	// copydown
	if (m != null)
	{
		System.arraycopy(m, 0, item, 0, m.length);
		m = null;
		System.gc();
	}
	
	return index;
}

/*****************************************************************************
 * Method: getEnabledItemCount
 * Description: Returns the number of enabled items.
 *****************************************************************************/
private int getEnabledItemCount()
{
	//Check for error
	if (numItems <= 0)
		return 0;

	//Loop through and check each item
	int total = 0;
	for (int i = 0; i < numItems; i++)
	{
		if (item[i].enabled)
			total++;
	}

	//If there's no enabled item, then there's at least one item,
	//the total item count.
	if (total == 0)
		total = getItemsOffscreen() + 1;

	return total;
}

/*****************************************************************************
 * Method: getItemsOffscreen
 * Description: Returns the number of items that don't fit in the text area.
 *****************************************************************************/
private int getItemsOffscreen()
{
	//Loop through and check each item
	int total = 0;
	int ytrack = 0;
	int ty = textArea.y;
	int th = textArea.y + textArea.h;
	for (int i = 0; i < numItems; i++)
	{
		ytrack = item[i].getHeight();
		// The first item whose bottom would pass the text area's bottom edge, and every item after
		// it, counts as off screen.
		if (ty > th - ytrack)
			return (numItems - i);
		ty += ytrack + ITEM_V_SPACING;
	}

	return 0;
}

/*****************************************************************************
 * Method: updateMenu
 * Description: Update the enabled index of the given item and the
 *				maximum of the scroll bar.
 *****************************************************************************/
private void updateMenu(int index)
{
	//Check to update the enabled index
	if (this.item[index].enabled)
	{
		// Enabled indices follow the order items are added, skip disabled items, and drive the
		// scrollbar position.
		this.item[index].setEnabledIndex(numEnabledItems);
		numEnabledItems++;
	}

	//Reset the maxmimum for the scroll bar
	if (simpleMenu)
		scrollbar.setMax(getEnabledItemCount() - 4 -
		getItemsPerScreen(simpleMenu) + 1);
	else
		scrollbar.setMax(getEnabledItemCount());
}

/*****************************************************************************
 * Method: selectLastItem
 * Description: Select the last item in the menu.
 *****************************************************************************/
public void selectLastItem()
{
	//Check for error
	if (numItems <= 0)
		return;

	//Set the new item selection
	curItem = numItems - 1;
	item[curItem].selected = true;

	//Update the enabled item and scroll bar
	scrollbar.setVal(item[curItem].getEnabledIndex());
}

/*****************************************************************************
 * Method: selectFirstSelectableItem
 * Description: Select the first selectable item in the menu.
 *****************************************************************************/
public void selectFirstSelectableItem()
{
	//Loop through each item to find an selectable or enabled itme.
	for (int i = 0; i < numItems; i++)
	{
		//Check for a non enabled item
		if (!item[i].enabled)
			continue;

		//Reset the current item.
		curItem = i;

		//Enable the menu and allow it to be selectable
		item[curItem].selected = true;

		//Update the enabled item and the scroll bar
		scrollbar.setVal(item[curItem].getEnabledIndex());

		//The menu has to be updated once selected
		updateStartItem();
		break;
	}
}

/*****************************************************************************
 * Method: selectItem
 * Description: Select the given item if it is valid.
 *****************************************************************************/
public void selectItem(int index)
{
	selectItem(index, 1);
}

public void selectItem(int index, int dir)
{
	//Check for error
	if (index < 0 || index > numItems - 1)
	{
		selectFirstSelectableItem();
		return;
	}

	//Reset any currently selected item
	unSelectAll();

	//Loop through the items to make sure there is a valid items to select.
	int i = index;
	int stop = -1;
	// Walks at most numItems steps in direction dir. At the ends the index stays clamped, so a run
	// of disabled items at the edge gives stop == -1. In that case everything is left unselected.
	for (int j = 0; j < numItems; j++)
	{
		//Check for an item
		if (!item[i].enabled)
		{
			i = Use.clamp(i + dir, 0, numItems - 1);
			continue;
		}
		stop = i;
		break;
	}

	//Check for a stop
	if (stop == -1)
		return;

	//Select the current item.
	curItem = stop;
	if (curItem >= 0 && curItem < numItems)
	{
		item[curItem].selected = true;

		//Update the enabled item and the scroll bar
		scrollbar.setVal(item[curItem].getEnabledIndex());
	}
	//The menu has to be updated once selected
	updateStartItem();
}

/*****************************************************************************
 * Method: scrollUp
 * Description: Scroll up to the next item in the menu.
 *****************************************************************************/
public void scrollUp()
{
	//Loop through the items to make sure there is a valid items to select.
	int tempitem = this.curItem;
	int max = numItems;
	// In a simple menu the count is reduced by the four key-binding items.
	if (simpleMenu)
	max -= 4;
	
	int i = Use.croll(curItem - 1, 0, max - 1);
	for (int j = 0; j < max; j++)
	{
		//Check for a non enabled item
		if (!item[i].enabled)
		{
			i = Use.croll(i - 1, 0, max - 1);
			continue;
		}
		this.curItem = i;
		item[tempitem].selected = false;
		item[curItem].selected = true;

		//Update the enabled item and the scroll bar
		scrollbar.setVal(item[curItem].getEnabledIndex());

		//The menu has to be updated once selected
		updateStartItem();
		return;
	}
	// Reached only when no enabled item was found. The scrollbar moves on its own and curItem is
	// set from its maximum, or to the last index when the bar is at its last step.
	int barMax = scrollbar.getMax();
	if (barMax > 0)
	{
		scrollbar.scrollUp();
		curItem = max / barMax;
		if (scrollbar.getValue() == barMax - 1)
			curItem = max - 1;

		//The menu has to be updated once selected
		updateStartItem();
	}
}

/*****************************************************************************
 * Method: scrollDown
 * Description: Scroll down to the next item in the menu.
 *****************************************************************************/
public void scrollDown()
{
	//Loop through the items to make sure there is a valid items to select.
	int tempitem = this.curItem;
	int max = numItems;
	if (simpleMenu)
	max -= 4;

	int i = Use.croll(curItem + 1, 0, max - 1);
	for (int j = 0; j < max; j++)
	{
		//Check for a non enabled item
		if (!item[i].enabled)
		{
			i = Use.croll(i + 1, 0, max - 1);
			continue;
		}
		this.curItem = i;
		item[tempitem].selected = false;
		item[curItem].selected = true;

		//Update the enabled item and the scroll bar
		scrollbar.setVal(item[curItem].getEnabledIndex());

		//The menu has to be updated
		updateStartItem();
		return;
	}
	int barMax = scrollbar.getMax();
	if (barMax > 0)
	{
		scrollbar.scrollDown();
		curItem = (max / barMax);
		if (scrollbar.getValue() == barMax - 1)
			curItem = max - 1;
		updateStartItem();
	}
}

/*****************************************************************************
 * Method: selectItemByID
 * Description: Select the item with the given menu index.
 *****************************************************************************/
public void selectItemByID(int index)
{
	int i;
	for (i = 0; i < numItems; i++)
	{
		if (item[i].menuIndex == index)
		{
			selectItem(i);
			break;
		}
	}
}

/*****************************************************************************
 * Method: selectedText
 * Description: Returns the unwrapped text of the current item.
 *****************************************************************************/
public String selectedText()
{
	if (curItem >= 0 && curItem < numItems)
	{
		return can.UnWrap(item[curItem].text);
	}
	return null;
}

/*****************************************************************************
 * Method: getItem
 * Description: Returns the item at the given index.
 *****************************************************************************/
public MenuItem getItem(int index)
{
	if (index >= 0 && index < numItems)
		return (item[index]);
	return null;
}

/*****************************************************************************
 * Method: getItemsPerScreen
 * Description: Returns the number of items that can be displayed on the menu
 * 				screen.
 *****************************************************************************/
private int getItemsPerScreen(boolean pNonScroll)
{
	//Loop through and check each item
	int total = 0;
	int ytrack = 0;
	int ty = textArea.y;
	int th = textArea.y + textArea.h;
	int startItem = 0;
	if (pNonScroll)
		startItem = 4;

	for (int i = startItem; i < numItems; i++)
	{
		ytrack = item[i].getHeight();
		if (ty > th - ytrack)
			return (i - startItem);
		ty += ytrack + ITEM_V_SPACING;
	}

	return numItems - startItem;
}

/*****************************************************************************
 * Method: updateStartItem
 * Description: Update the menu so that the start of the display is matched
 *				with the currently selected item.
 *****************************************************************************/
private void updateStartItem()
{
	if (simpleMenu)
	{
		// A simple menu's first shown item is kept between 4 (past the key bindings) and the last
		// start that still fills one screen.
		startItem = Use.clamp(curItem + 4, 4, numItems - getItemsPerScreen(simpleMenu));
		return;
	}
	// When everything fits, the list is never scrolled.
	if (getMenuHeight() <= textArea.h)
	{
		startItem = 0;
		return;
	}
	if (curItem == 0)
	{
		startItem = 0;
	} else
	{
		int totalHeight = 0;
		// Walks back from the current item, adding heights, and keeps the earliest start whose
		// items still fit in textArea.h. The loop leaves on the first item that would overflow.
		for (int i = Use.clamp(curItem, 0, numItems - 1); i >= 0; i--)
		{
			totalHeight += item[i].getHeight() + ITEM_V_SPACING;
			if (totalHeight > textArea.h)
				return;
			startItem = i;
		}
	}
}

/*****************************************************************************
 * Method: render
 * Description: Render the menu based on where it has been positioned.
 *****************************************************************************/
public void render()
{
	MNU_DBG("menu render");
	
	//Check for error
	if (can == null)
		return;

	//Draw the background
	if (back != null)
	{
		// A background taller than the screen is drawn from the top-left corner. Otherwise the
		// canvas's own placement is used.
		if (back.getHeight() > BBuild.HEIGHT)
			can.renderImage(back, 0, 0);
		else
			can.renderImage(back);
	}

	//Check to see if there is a title to be drawn
	if (titleFont != null)
		can.drawText(titleFont, title, titleTop);
	//Loop through and draw all the items
	int ytrack = 0;
	int ty = textArea.y;
	int th = textArea.y + textArea.h;
	int i = 0;
	if (simpleMenu)
	{
		// handle input before drawing
		checkInput();
		// the first four items are the hidden key bindings
		for (i = startItem; i < numItems; i++)
		{
			if (i > 3)
			{
				ytrack = item[i].getHeight();
				// Only items that fit completely are drawn. The text menu below checks only the
				// top edge, so its last item may be cut off.
				if (ty <= th - ytrack)
				{
					item[i].render(can, ty);
					ty += ytrack + ITEM_V_SPACING;
				} else
					break;
			}
		}
		// draw simple menu extras
		if (sprLeftRight != null)
		{
			int lx = BBuild.CX - (sprLeftRight.image.getWidth(0, 0) >> 1);
			int rx = BBuild.CX + (sprLeftRight.image.getWidth(0, 0) >> 1);
			// The arrows sit two sprite heights above the screen bottom, using the arrow sprite's
			// height when there is one.
			int ay = BBuild.HEIGHT - (((sprArrows != null ? sprArrows : sprLeftRight).image.getHeight(0, 0) << 1));
			if (sprArrows != null)
			{
				sprArrows.renderFrame(can, 0, lx, ay);
				sprArrows.renderFrame(can, 1, rx, ay);
			}
			if (can.Left()) 
			{
				sprLeftRight.renderFrame(can, 0, lx, ay);
			} 
			else if (can.Right()) 
			{
				sprLeftRight.renderFrame(can, 1, rx, ay);
			}
		}
		can.clearClip();
		// render any soft keys
		renderSoftKeys();
		// draw scroller
		if (getMenuHeight() > textArea.h && numItems > 6) 
			scrollbar.render(can);
	} else
	{
		// default to scroller
		if (textMenu)
		{
			for (i = startItem; i < numItems; i++)
			{
				ytrack = item[i].getHeight();
				if (ty <= th)
				{
					item[i].render(can, ty);
					ty += ytrack + ITEM_V_SPACING;
				} else
					break;
			}
		} else
		{
			// scroll in constrained space
			for (i = startItem; i < numItems; i++)
			{
				ytrack = item[i].getHeight();
				if (ty <= th - ytrack)
				{
					item[i].render(can, ty);
					ty += ytrack + ITEM_V_SPACING;
				} else
					break;
			}
			//Update the scroll bar scroll knob
			if (getMenuHeight() > textArea.h) 
				scrollbar.render(can);
		}
		// see if any soft keys need drawing
		renderSoftKeys();
		// tool tip
		if (mId == 4)
			if (BBuild.tickCount % 2000L < 800L) 
			{
				can.drawText(BCanvas.bab(TXT_DEMO), 1, 1, 0);
				needRefresh();
			}
		// act upon any input
		checkInput();
	}
}

public void renderSoftKeys()
{
	// back
	if (softBack != null) 
		softBack.render(can);
	// OK
	if (softOkay != null) 
		softOkay.render(can);
	// confirm
	if (softConfirm != null) 
		softConfirm.render(can);
}

public int getSoftkeyHeight()
{
	int result=0;
	// Zero when no OK soft key is set.
	if (softOkay != null) result = softOkay.image.getHeight();
	return result;
}

/*****************************************************************************
 * Method: renderItem
 * Description: Render the passed in item at the given y location.
 *****************************************************************************/
public void renderItem(MenuItem item, int y)
{
	//Check for error
	if (can != null)
		item.render(can, y);
}

/*****************************************************************************
 * Method: selectedItem
 * Description: Returns the index of the selected item.
 *****************************************************************************/
public int selectedItem()
{
	//Check to see which item is selected
	for (int i = 0; i < numItems; i++)
	{
		// NOTE: Do not skip the item if its not enabled!!
		// Check for a currently selected item
		if (item[i].selected)
			return i;
	}
	return -1;
}

/*****************************************************************************
 * Method: backItemExists
 * Description: Returns the index of the first back-like item.
 *****************************************************************************/
public int backItemExists()
{
	for (int i = 0; i < numItems; i++)
	{
		// Only SELECT items whose text equals one of the localized back, cancel, no, exit or quit
		// labels count.
		if (item[i].type != MenuItem.SELECT)
			continue;
		if ((item[i].text.equals(BCanvas.bab(TXT_BACK)))
			|| item[i].text.equals(BCanvas.bab(TXT_CANCEL)) 
			|| item[i].text.equals(BCanvas.bab(TXT_NO)) 
			|| item[i].text.equals(BCanvas.bab(TXT_EXIT)) 
			|| item[i].text.equals(BCanvas.bab(TXT_QUIT)))
			return i;
	}
	return -1;
}
public int itemExists(String t)
{
	for (int i = 0; i < numItems; i++)
	{
		// Matches the text exactly and returns the first match, so duplicate labels always resolve
		// to the earliest item.
		if (item[i].text.equals(t))
			return i;
	}
	return -1;
}

private void checkInput()
{
	if (EH == null || item == null || can == null) return;
	int i = 0;
	int j = 0;
	// handle simple menu input
	if (simpleMenu)
	{
		if (softBack != null && softBack.visible && can.leftSoftClick()) 
		{
			// Pressing back always turns sound on before the back sound is played.
			enableSound(true);
			playSound(soundBack);
			EH.itemSelected(softBack.menuIndex);
			needRefresh();
	        return;
		}	
		i = -1;
		// capture all inputs
		String c = null;
		if (can.leftClick()) 
			c = BCanvas.bab(TXT_LAST);
		else if (can.rightClick()) 
			c = BCanvas.bab(TXT_NEXT);
		else if (can.leftSoftClick()) 
			c = BCanvas.bab(TXT_BACK);
		else if (can.rightSoftClick()) 
			c = BCanvas.bab(TXT_OK);
		else if (can.fireClick()) 
			c = BCanvas.bab(TXT_OK);

		if (c != null) 
				i = itemExists(c);
		if (i != -1) 
		{
			// Previous and back use the back sound; next and OK use the select sound.
			if (!(c.equals(BCanvas.bab(TXT_LAST)) 
					|| c.equals(BCanvas.bab(TXT_BACK)))) 
				playSound(soundSelect);
			else 
				playSound(soundBack);

			EH.itemSelected(item[i]);
			needRefresh();
		}
		// scrolling
		j = curItem;
		if (can.upClick()) 
		{
			scrollUp();
			needRefresh();
		} else if (can.downClick()) 
		{
			scrollDown();
			needRefresh();
		}
		return;
	}
	// non simpleMenu mode...
	// create locals
	boolean newCommit = false;
	boolean commited = false;
	boolean back = false;
	
	// any okay clicks?
	if (can.fireClick()) 
		commited = true;
	else if (softOkay != null && softOkay.visible && can.rightSoftClick()) 
		commited = true;
	// any back clicks?
	if (softBack != null && softBack.visible && can.leftSoftClick()) 
		back = true;
	// any confirmButton?
	if (softConfirm != null && softConfirm.visible) 
	{
		// The confirm key takes priority: while it is visible, fire or the right soft key goes to
		// the confirm handler and never selects the current item.
		if (can.rightSoftClick() ) 
			newCommit = true;
		else if (commited) 
			newCommit = true;
		if (newCommit) 
		{
			playSound(soundSelect);
			EH.itemSelected(softConfirm.menuIndex);
			needRefresh();
			return;
		}
		
	}
	// any commited select?
	if (commited) 
	{
		selectCurrentItem();
		needRefresh();
		return;
	} else if (back) 
	{
		playSound(soundBack);
		EH.itemSelected(softBack.menuIndex);
		needRefresh();
		return;
	}
	// act on clicks
	if (!textMenu)
	{
		i = -1;
		j = curItem;
		//Check for the up click
		if (can.upClick()) 
		{
			scrollUp();
			needRefresh();
		} else if (can.downClick()) 
		{
			scrollDown();
			needRefresh();
		}
	} else
	{
		// arrows are for manipulating the scroller position
		if (can.upClick()) 
		{
			((MenuItemText) item[0]).scroll(-1);
			needRefresh();
		} else if (can.downClick()) 
		{
			((MenuItemText) item[0]).scroll(1);
			needRefresh();
		}
	}
}

public void selectCurrentItem()
{
	//Check items toggle instead of being selected
	if (item[curItem].type == MenuItem.CHECK)
	{
		item[curItem].toggleCheck();
		EH.itemChecked(item[curItem]);
		playSound(soundCheck);
	} else
	{
		// Items with menu index -1, such as plain labels, are still reported but make no sound.
		if (item[curItem].menuIndex != -1) 
			playSound(soundSelect);
		EH.itemSelected(item[curItem]);
	}
	needRefresh();
}

/*****************************************************************************
 * Method: unSelectAll
 * Description: UnSelect all items in the menu.
 *****************************************************************************/
public void unSelectAll()
{
	for (int i = 0; i < numItems; i++)
		item[i].selected = false;
}

public void createMenuFromFile(int id, String t, String file, String image, int menuIndex)
{
	createMenuFromFile(id, t, file, image, menuIndex, null);
}

public void createMenuFromFile(int id, String t, String file, String image, int menuIndex, String initialTag)
{
	//Check for error
	if (can == null)
		return;

	//Create the menu
	createMenu(id, t, image);
	textMenu = true;

	//Localized data
	byte[] z = new byte[1];
	String str = "";
	InputStream is = null;
	int x = 0, y = 0, k = 0, j = 0;

	//Open the file
	try
	{
		is = getClass().getResourceAsStream(file);
		// read until end of stream or a zero byte
		while ((is.read(z)) != -1)
		{
			k = (char) z[0];
			// A zero byte ends the text early, like the end of the stream. Carriage returns are
			// dropped, so CRLF files give the same text as LF files.
			if (k == 0)
				break;
			if (k == '\r')
				continue;
			str += (char) k;
			j++;
		}
		// The tag goes in front of the file text, after reading.
		if (initialTag != null)
			str = initialTag + str;

		//Set the coded string encoded to the text item
		x = addTextItem(str, menuIndex);

		//See if there is a valid text box
		if (x != -1)
			((MenuItemText) item[x]).addScrollbar(can, textArea);
	} catch (Exception exc)
	{
	} finally
	{
		try
		{
			if (is != null)
				is.close();
			is = null;
			System.gc();
		} catch (IOException e2)
		{
		}
	}
}

public void createTextMenu(int id, String t, String text, String image, int menuIndex)
{
	//Check for error
	if (can == null)
		return;

	//Create the menu
	createMenu(id, t, image);
	textMenu = true;

	//Make an item of the string
	int index = addTextItem(text, menuIndex);

	//See if there is a valid text box
	if (index != -1)
		((MenuItemText) item[index]).addScrollbar(can, textArea);
}


public void addTextItems(String text, int menuIndex)
{
	String string = can.font.WrapText(text, textArea.w);
	
	int index = string.indexOf('\n');
	//while there are more "\n" keep looking
	while (index != -1)
	{
		if (index > 0) 
		addTextItem(string.substring(0, index), menuIndex, 0, false);
		
		string = string.substring(index+1);
		index = string.indexOf('\n');
	}
		
	addTextItem(string, menuIndex, 0, false);
}

private static void MNU_DBG(String s) 
{
	
}

void lshowMem() 
{
	System.gc();
}
} // class Menu
