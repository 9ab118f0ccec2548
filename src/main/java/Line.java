//A fret string, from (x1, y1) at the top to (x2, y2) at the bottom
public final class Line
{
    public int x1 = 0;
    public int y1 = 0;
    public int x2 = 0;
    public int y2 = 0;
    
    // horizontal run of the line
    public int w = 0;

    public Line(int x1, int y1, int x2, int y2)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        w = x2 - x1;
    }
}
