/**
 * Plain x, y pair; createPoint sets both on a new instance.
 */
public final class Point
{
    public int x = 0;
    public int y = 0;

    public static Point createPoint(int x, int y)
    {
        Point p = new Point();
        p.x = x;
        p.y = y;
        return p;
    }
}
