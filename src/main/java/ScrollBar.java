/**
 * Keeps a position among m_max items and draws a vertical bar whose thumb shows that position.
 * setMax sizes the thumb as height divided by item count, clamped between 10 and the full height,
 * then re-clamps the value; a max of 0 leaves the old thumb height. scrollUp and scrollDown wrap
 * at the ends, while setVal clamps. render places the thumb by the 16.16 ratio value/(max-1), so
 * height 100, thumb 20 and value 2 of 5 give 40 below the top. The bar is drawn only when the
 * thumb is shorter than the bar.
 */
class ScrollBar
{
    int m_top;
    int m_height;
    int m_xPos;
    int m_width;
    int m_max;
    int m_curVal;
    int thumbHeight;

    private final int MIN_THUMB_HEIGHT = 10;

    ScrollBar (int xPos, int top, int width, int height, int size)
    {
        setup(xPos,top,width,height,size);
    }

    public void setup (int xPos, int top, int width, int height, int size)
    {
        m_top = top;
        m_height = height;
        m_xPos = xPos;
        m_width = width;
        m_curVal = 0;
        setMax(size);
    }

    public void scrollUp()
    {
        m_curVal = Use.croll(m_curVal-1,0,m_max-1);
    }

    public void scrollDown()
    {
        m_curVal = Use.croll(m_curVal+1,0,m_max-1);
    }

    public void setVal (int val)
    {
        m_curVal = Use.clamp(val,0,Math.max(m_max-1,0));
    }
    public int getValue ()
    {
        return m_curVal;
    }
    public int getHeight ()
    {
        return m_height;
    }
    public void setMax (int val)
    {
        m_max = val;
        if (m_max == 0) return;
        thumbHeight = Use.clamp(m_height/m_max,MIN_THUMB_HEIGHT,m_height);
        setVal(m_curVal);
    }
    public int getMax ()
    {
        return m_max;
    }

    public void render (BCanvas canvas)
    {
        int y = m_top + Use.clamp(Use.MUL(m_height-thumbHeight, Use.DIV(m_curVal,m_max-1)),0,m_height-thumbHeight);

        if (thumbHeight < m_height)
        {    
            canvas.renderFillRect(0x404040,m_xPos,m_top,m_width,m_height);
            canvas.renderFillRect(0xFBF5D3,m_xPos+1,m_top+1,m_width-2,m_height-2);
            canvas.renderFillRect(0x404040,m_xPos-1,y,m_width+2,thumbHeight);
            canvas.renderFillRect(0xFBF5D3,m_xPos,y+1,m_width,thumbHeight-2);
        }
    }
}
