/*
 * Positioned image, drawn only when visible, with an optional label centred on it and kept on
 * screen.
 */
import javax.microedition.lcdui.Image;

class ItemSoftKey
{
	public int		x 			= 0;
	public int		y 			= 0;
	public Image	image 		= null;
	public int		menuIndex 	= 0;
	public boolean	visible 	= false;
	public String	text;

	// make a place for us
	public ItemSoftKey(Image img, int px, int py, String label)
	{
		image = img;
		x = px;
		y = py;
		visible = true;
		menuIndex = -1;
		text = label;
	}

	// draw the icon
	public void render(BCanvas canvas)
	{
		if (image != null && visible)
		{
			canvas.renderImage(image, x, y);
			if (text != null)
			{
				// Centre the label on the image, then shift it so half its width stays inside the
				// screen: WIDTH 176, xAdj 170, half width 20 gives 190, so xAdj becomes 156; xAdj
				// 10 with half width 20 becomes 20.
				int xAdj = x + (image.getWidth() >> 1);
				int yAdj = y + ((image.getHeight() - canvas.getFontHeight()) >> 1);
				int flags = canvas.ANCH_H_CENTER;
				int textWidth = canvas.getTextWidth(text) >> 1;

				if (xAdj + textWidth > BBuild.WIDTH)
				{
					xAdj -= ((xAdj + textWidth) - BBuild.WIDTH);
				}
				else if ((xAdj - textWidth) < 0)
				{
					xAdj -= (xAdj - textWidth);
				}
				
				canvas.drawText(text, xAdj, yAdj, flags);
			}
		}
	}
}
