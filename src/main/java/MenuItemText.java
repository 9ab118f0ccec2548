// text area
final class MenuItemText extends MenuItem
{
	public ScrollBar scrollbar = null;

	public MenuItemText(Menu menu, String text, int index, int menuIndex, int align, boolean enabled)
	{
		this(menu, text, index, menuIndex, align, enabled, true);
	}

	public MenuItemText(Menu menu, String text, int index, int menuIndex, int align, boolean enabled, boolean wrap)
	{
		super(menu, text, index, menuIndex, MenuItem.TEXT, align, enabled, wrap);
		// Text items are not selectable, so renderPointer draws no pointer for them.
		selectable = false;
	}

	public void render(BCanvas canvas, int y)
	{
		if (canvas == null)
		{
			return;
		}

		if (scrollbar == null)
		{
			canvas.drawText(text, x, y, align, 1);
		}
		else
		{
			canvas.drawText(text, x, y, BBuild.WIDTH, scrollbar.getHeight(), align, 1, scrollbar
				.getValue());
			scrollbar.render(canvas);
		}
	}

	public int getHeight()
	{
		// With a scrollbar, the item takes up only the scrollbar's visible height.
		if (scrollbar == null)
		{
			return height;
		}
		else
		{
			return scrollbar.getHeight();
		}
	}

	public void addScrollbar(BCanvas can, BFrame textArea)
	{
		int yPos = textArea.y;
		int viewAreaHeight = textArea.h;

		// The view is always at least one line tall.
		if (viewAreaHeight < can.getFontLineHeight())
		{
			viewAreaHeight = can.getFontLineHeight();
		}

		// A scrollbar is added only when the text is taller than the view. Its range is the number
		// of lines beyond one page: 20 lines with 5 per page gives 15, while 21 lines gives 16,
		// raised to 17.
		if (height > viewAreaHeight)
		{
			int numPatches = can.getFontLinesPerPage(viewAreaHeight);
			int areaMult = lines - numPatches;

			// long texts get one extra scroll step
			if (areaMult > 15)
			{
				areaMult++;
			}

			scrollbar = new ScrollBar((BBuild.WIDTH - 4), yPos, 3, viewAreaHeight, areaMult);
		}
	}

	public void scroll(int xDir)
	{
		if (scrollbar != null)
		{
			if (xDir > 0)
			{
				scrollbar.scrollDown();
			}
			else if (xDir < 0)
			{
				scrollbar.scrollUp();
			}
		}
	}
}
