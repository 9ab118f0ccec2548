/*
 * Wraps one loaded image as a sprite sheet that holds named animations, each a list of frame
 * rectangles cut from that sheet. The static CreateColumnByRow loads a file and lays a grid of c
 * columns by r rows into one animation. addAnimation grows the animation array by one slot, or
 * returns the existing index when the title is already present. Render and size calls take an
 * animation index, and any index outside 0..num-1 falls back to the whole image.
 */
import javax.microedition.lcdui.Image;

public final class BImage
	{
	private Image image = null;					//picture containing all frames from all animations
	private BAnim []anim = null; // array containing all animations for this image
	/**
	 * After each addAnimation this matches anim.length, and every index check in this class
	 * compares against it.
	 */
	private int num = 0;							// number of animations

	////////////////////////////////////////////////////////////////////////////////////////////////
	public static BImage CreateColumnByRow (String filename, String title, int c, int r, int x, int y, int w, int h) 
{
	return CreateColumnByRow (filename, title, c, r, x, y, w, h, 1);
}
////////////////////////////////////////////////////////////////////////////////////////////////
public static BImage CreateColumnByRow (String filename, String title, int c, int r, int x, int y, int w, int h, int loops) 
{
	BImage ni = new BImage (filename);
	ni.createColumnByRow (title, c, r, x, y, w, h, loops);
	return ni;
}
////////////////////////////////////////////////////////////////////////////////////////////////
public BImage () 
	{

	}
////////////////////////////////////////////////////////////////////////////////////////////////
public BImage (String file) 
	{
	createImage (file);
	}
////////////////////////////////////////////////////////////////////////////////////////////////
public boolean createImage (String filename)
{
	if (!Use.validObject (filename))
		return false;
	
	image = Use.loadImage (filename);

	return true;
}
////////////////////////////////////////////////////////////////////////////////////////////////
public int numAnims () 
{
	return num;
}
////////////////////////////////////////////////////////////////////////////////////////////////
public int addAnimation (String title) 
{
	// A title that is already present returns its old index and adds nothing, so a second
	// createColumnByRow with the same title reuses that animation and adds no frames.
	for (int i = 0; i < num; i++)
		if(!title.equals (anim [i].title))
			continue;
		else	
			return i;
	
	int animIndex = num;
	num++;
	
	BAnim [] temp = null;
	
	// The array grows by exactly one through a temporary copy. With 2 animations, temp holds 2,
	// anim is rebuilt with 3, and slot 2 gets the new BAnim.
	if (anim != null) 
	{
		temp = new BAnim [anim.length];
		System.arraycopy (anim, 0, temp, 0, anim.length);
	}
	
	anim = new BAnim [num];
	
	if (temp != null)
		System.arraycopy (temp, 0, anim, 0, temp.length);

	temp = null;
	anim [animIndex] = new BAnim (title);
	System.gc (); 

	return animIndex;
}
////////////////////////////////////////////////////////////////////////////////////////////////
public int createColumnByRow (String animTitle,int c, int r, int x0, int y0, int w, int h) 
	{
	return (createColumnByRow (animTitle, c, r, x0, y0, w, h, 1));
	}
////////////////////////////////////////////////////////////////////////////////////////////////
public int createColumnByRow (String animTitle, int c, int r, int x0, int y0, int w, int h, int loops) 
	{
	int i, j, k;
	// With fewer than one column, -1 is returned and no animation is added. A row count of zero or
	// less still adds an empty animation.
	if (c < 1)
		return -1;
	
	for (i = 0; i < num; i++)
	{
		if(!animTitle.equals (anim [i].title))
			continue;
		else	
			return i;
	}

	i = addAnimation (animTitle);
	
	// Frames are added row by row, and the whole grid repeats loops times. With c=3, r=2, x0=y0=0
	// and w=h=16, the frames are (0,0) (16,0) (32,0) (0,16) (16,16) (32,16), and loops=2 appends
	// the same six again.
	for (k = 0; k < loops; k++) 
		{
		for (j = 0; j < r; j++) 
			{
			int y = y0 + j * h;
			for (int n = 0; n < c; n++) 
				addFrame (i, x0 + n * w, y, w, h);
			}
		}
	return i;
	}
////////////////////////////////////////////////////////////////////////////////////////////////
public void adjustAllFrameDimensions (int wOff, int hOff) 
{
	int h, i;
	
	for (h = 0; h < num; h++)
	{
		// Every frame of every animation is resized by the offsets, while its x,y origin stays the
		// same.
		for (i = 0; i < anim [h].num; i++) 
			{
			(anim [h].frames [i]).w += wOff;
			(anim [h].frames [i]).h += hOff;
			}
	}
}
////////////////////////////////////////////////////////////////////////////////////////////////
public int addFrame (int animIndex, int x, int y, int w, int h) 
{
	if (animIndex < 0 || animIndex >= num)
		return -1;
	// add it to an animation
	return anim [animIndex].addFrame (x, y, w, h);
}
////////////////////////////////////////////////////////////////////////////////////////////////
public int maxFrame (int animIndex) 
		{
		if (animIndex < 0 || animIndex >= num)
			return 0;
		// Returns the last frame index, so an empty animation gives -1, while an invalid index
		// gives 0.
		return anim [animIndex].numFrames () - 1;
		}
////////////////////////////////////////////////////////////////////////////////////////////////
public void render (BCanvas canvas, int x, int y, int animIndex, int frame) 
	{
	if (animIndex < 0 || animIndex >= num) // not registered
		{
		// With no valid animation the whole sheet is drawn with its top-left corner at x,y.
		canvas.renderImage (image, x, y);
		return;
		}
	anim [animIndex].render (canvas, image, x, y, frame);
	}
////////////////////////////////////////////////////////////////////////////////////////////////
public void renderSprite (BCanvas canvas, int cx, int cy, int animIndex, int frame) 
	{
	if (animIndex < 0 || animIndex >= num) // not registered
		{
		// Here cx,cy is the centre. A 32x20 image at (100,50) is drawn from (84,40).
		int x = cx - getImageWidth () / 2;
		int y = cy - getImageHeight () / 2;
		canvas.renderImage (image, x, y);
		return;
		}
	anim [animIndex].renderSprite (canvas, image, cx, cy, frame);
	}
////////////////////////////////////////////////////////////////////////////////////////////////
public int getWidth (int animIndex, int frame) 
	{
	if (animIndex >= 0 && animIndex < num)
		return anim [animIndex].getWidth (frame);
	// Falls back to the whole image width, which is 0 when no image loaded.
	return getImageWidth ();
	}
////////////////////////////////////////////////////////////////////////////////////////////////
public int getHeight (int animIndex, int frame) 
	{
	if (animIndex >= 0 && animIndex < num)
		return anim [animIndex].getHeight (frame);
	return getImageHeight ();
	}
////////////////////////////////////////////////////////////////////////////////////////////////
public void destroy () 
	{
	int i;
	if (anim != null)
		{
		// Each animation releases its own frames before its slot is cleared.
		for (i = 0; i < num; i++)
			{
			anim [i].destroy ();
			anim [i] = null;
			System.gc ();
			}
		anim = null;
		System.gc ();		
		}

		if (image != null)
			{
			image = null;
			System.gc ();
			}
	}
////////////////////////////////////////////////////////////////////////////////////////////////
public int getImageWidth () 
	{
	if (image != null)
		return image.getWidth ();
	
	return 0;
	}
////////////////////////////////////////////////////////////////////////////////////////////////
public int getImageHeight ()
	{
	if (image != null)
		return image.getHeight ();
	
	return 0;
	}
	}
