/*
 * Keeps a growable list of source rectangles on one sprite sheet and draws one of them through
 * BCanvas.blt. addFrame appends a rectangle and returns its index. Callers pass that index to
 * render, renderSprite, getWidth or getHeight: the draw methods pin an out-of-range index to the
 * nearest valid frame, while the size queries return 0 instead. destroy drops the list and resets
 * the count, so frames must be added again before anything is drawn.
 */
import javax.microedition.lcdui.Image;

public final class BAnim
{
    public int num = 0;
    public BFrame[] frames = null;
    public String title = null;

    
    public BAnim(String animTitle)
    {
        title = animTitle;
    }
    
    

    /**
     * Each call allocates a new array exactly one slot longer and copies the old entries into it.
     * The returned index is the count before the call, so the third call returns 2 and leaves num
     * at 3.
     */
    public int addFrame(int x, int y, int w, int h)
    {     
        int index = num;
        
        // back up previous frames
        BFrame[] backup = null;
        num++;
        if (frames != null)
        {
            backup = new BFrame[frames.length];
            System.arraycopy(frames, 0, backup, 0, frames.length);
        }
        
        // set up
        frames = new BFrame[num];
    
        // restore and add
        if (backup != null)
        {
            System.arraycopy(backup, 0, frames, 0, backup.length);
        }
        frames[index] = new BFrame(x, y, w, h);
        
        // garbage collect
        if (backup != null)
        {
            backup = null;
            System.gc();
        }
    
        return index;
    }
    
    
    
    /**
     * Places the frame's top-left corner at (x, y) and passes the frame's size and sheet position
     * to blt. An index past the end draws the last frame, so frame 7 on a 5-frame list draws frame
     * 4.
     */
    public void render(BCanvas gfx, Image sprites, int x, int y, int frame)
    {
        if (frame < 0)
            frame = 0;
        else if (frame > (num - 1))
            frame = (num - 1);
            
        gfx.blt(sprites, x, y, frames[frame].w, frames[frame].h, frames[frame].x, frames[frame].y);
    }
    
    
    
    public void renderSprite(BCanvas gfx, Image sprites, int x, int y, int frame)
    {
        if (frame < 0)
            frame = 0;
        else if (frame > (num - 1))
            frame = (num - 1);
        
        int w = frames[frame].w;
        int h = frames[frame].h;
        
        // Subtracting half the size makes (x, y) the centre of the frame. A 20x10 frame drawn at
        // (50, 40) starts at (40, 35), and integer division drops the odd half pixel.
        gfx.blt(sprites, x - (w / 2), y - (h / 2), w, h, frames[frame].x, frames[frame].y);
    }
    
    
    
    public int getWidth(int frame)
    {
        // Unlike the draw methods, an out-of-range index is not clamped here and yields 0.
        if (frame < 0 || frame >= num)
            return 0;
        return frames[frame].w;
    }
    
    
    
    public int getHeight(int frame)
    {
        if (frame < 0 || frame >= num)
            return 0;
        return frames[frame].h;
    }
    

    public int numFrames()
    {
        return num;
    }
    
    
    
    public void destroy()
    {
        // Nothing happens when frames is already null, so a second call is a no-op; title is
        // cleared along with the frames.
        if (frames != null)
        {
            for (int i = 0; i < num; i++)
            {
                frames[i] = null;
                System.gc();
            }
            frames = null;
            num = 0;
            title = null;
            System.gc();
        }
    }
}
