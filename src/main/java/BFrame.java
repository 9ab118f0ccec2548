//Rectangle on the screen or in an image: a menu's text area or an animation frame
public final class BFrame
{
    public int x = 0;
    public int y = 0;
    public int w = 0;
    public int h = 0;

    public BFrame(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
