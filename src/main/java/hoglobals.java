/**
 * Implementing classes can use these constants without qualification.
 */
public interface hoglobals
{
	// horizontal text alignment, as BFont.LEFT, CENTER and RIGHT
	public static final int ANCH_H_LEFT = 0;
	public static final int ANCH_H_CENTER = 1;
	public static final int ANCH_H_RIGHT = 2;
}
