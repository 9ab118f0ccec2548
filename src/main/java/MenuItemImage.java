/*
 * Menu entry that draws an image repeated side by side after its normal text, with an optional
 * label at the end of the row. Its height grows to fit the image.
 */
import javax.microedition.lcdui.Image;

final class MenuItemImage extends MenuItem
{
	public int		imgRepeat 	= 1;
	public int 		imgX 		= 0;
	public int 		imgY 		= 0;
	public int		imgW		= 0;
	public Image 	img 		= null;
	public String	imgLabel 	= null;

	public MenuItemImage(Menu menu, String text, Image image, int index, int menuIndex, int align, boolean enabled)
	{
		super(menu, text, index, menuIndex, MenuItem.TEXT, align, enabled);

		this.text = text;
		img = image;

		if (img != null)
		{
			if (img.getHeight() > height)
			{
				height = img.getHeight();
			}
		}
	}

	public void setImageAttributes(BCanvas can, int repeat, int anchorX, int imgAlign, String label)
	{
		if (img == null)
		{
			return;
		}

		imgRepeat = repeat;
		imgW = img.getWidth();
		imgX = anchorX;

		if (imgAlign == BBuild.ANCH_H_RIGHT)
		{
			// Right alignment ends the row at anchorX: repeat 3, width 10 and anchor 100 give imgX
			// 70, while centre alignment gives 85.
			imgX -= (imgRepeat * imgW);
		}
		else if (imgAlign == BBuild.ANCH_H_CENTER)
		{
			imgX -= ((imgRepeat * imgW) / 2);
		}

		// fix up the label
		text = can.font.WrapText(text, BBuild.CX - x);
		lines = can.font.WrapLines;
		imgLabel = label;
		height = (lines * can.font.fontHeight) + (lines * can.font.fontVSpacing);
		if (img.getHeight() > height)
		{
			height = img.getHeight();
		}
		useShake = true;
	}

	public void render(BCanvas canvas, int y)
	{
		super.render(canvas, y);

		if (img != null)
		{
			int xOffset = imgX;
			for (int n = 0; n < imgRepeat; n++)
			{
				canvas.blt(img, xOffset, y, imgW, height, 0, 0);
				xOffset += imgW;
			}
			
			canvas.clearClip();

			if (imgLabel != null)
			{
				canvas.clearClip();
				// xOffset now sits at the end of the image row, so the label is right-aligned
				// there, just below the image.
				canvas.drawText(imgLabel, xOffset, y + img.getHeight(), BCanvas.ANCH_H_RIGHT);
			}
		}
	}
}
