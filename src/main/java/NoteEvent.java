/*
 * Models one note on a scrolling note track, with its timing, the lanes it covers and its play
 * state. The constructor starts the note ATTACK_BUFFER earlier, stretches its length by
 * DECAY_BUFFER, and treats short notes as single taps. Each frame, render maps time to screen y
 * through Fret, updates the status, reports hits, misses and holds back to Fret, and then draws
 * each occupied lane. The static colour and image tables are shared by all notes and must be
 * filled before render runs. onKeys and collide test key arrays against the lanes, and in
 * BBuild.SINGLE_NOTE_PLAY mode only the first occupied lane counts.
 */
import javax.microedition.lcdui.Image;

public final class NoteEvent {
    /**
     * Subtracted from the start time, so a note at time 1000 is stored as 990.
     */
    public static final int ATTACK_BUFFER = 10; 
/**
 * Added to the length, so a length of 100 is stored as 120.
 */
public static final int DECAY_BUFFER = 20; 
/**
 * The raw length before DECAY_BUFFER is compared, so 150 gives a single note and 151 gives a held
 * note.
 */
public static final int SINGLE_PRESS_MAX = 150;
public static final byte TYPE_NOTE = 0;
public static final byte TYPE_STAR_POWER = 1;
public int type = TYPE_NOTE;            
public static final byte INACTIVE = 0;
public static final byte ACTIVE = 1;
public static final byte HIT = 2;
public static final byte DEAD = 3;
public static final byte OUT = 4;
/**
 * render overwrites this from Fret.noteStatus only while the note is not HIT.
 */
public int status = INACTIVE;

/**
 * Indexed by lane, or by the last sprStarPower index in star power mode; render indexes these
 * tables without checking them for null.
 */
public static int[] color = null;
public static Image[] imgNoteSM = null;
public static Image[] imgNoteMD = null;
public static Image[] imgNoteLG = null;
public static Sprite[] sprStarPower = null;

public int time = 0;
/**
 * One entry per lane, where a value above zero means the note occupies that lane.
 */
public byte[] pos = null; 
public int len = 0;
/**
 * Screen y of the note head from the latest render, which inRange and collide read.
 */
public int y = 0;
public boolean single = false;
public int index = 0;

public NoteEvent ()
{
}

public void destroy ()
{
}

public NoteEvent (int index, int time, byte type, int len, byte[] pos)
{
    this.index = index;
    this.time = time - ATTACK_BUFFER;
    this.type = type;
    this.len = len + DECAY_BUFFER;
    this.pos = pos;
    
    if (len > SINGLE_PRESS_MAX)
    { single = false; }
    else
    { single = true; }
}

public boolean inPlay ()
{
    if (status == ACTIVE || status == HIT)
    { return true; }
    else
    { return false; }
}

public boolean active ()
{
    if (status == ACTIVE)
    { return true; }
    else
    { return false; }
}

/**
 * With pos {0,1,1} and keys {false,true,false}, single mode returns true because only lane 1 is
 * checked, while chord mode returns false because lane 2 is up; with no occupied lanes, single
 * mode returns false and chord mode returns true.
 */
public boolean onKeys (boolean[] keys)
{
    if (BBuild.SINGLE_NOTE_PLAY)
    {
        for (int i = 0; i < pos.length; i++)
        {
            if (pos[i] > 0)
            {
                if (keys[i]) return true;
                else break; 
            }
        }
        return false;
    }
    else
    {
        for (int i = 0; i < pos.length; i++)
        {
            if (pos[i] > 0)
            {
                if (!keys[i])
                {
                    return false;
                }
            }
        }
        return true;
    }
}

/**
 * Bounds are strict, so y equal to top or bottom never collides.
 */
public boolean collide (boolean[] keys, int top, int bottom)
{
    if (BBuild.SINGLE_NOTE_PLAY)
    {
        if (y > top && y < bottom)
        {
            for (int i = 0; i < pos.length; i++)
            {
                if (pos[i] > 0)
                {
                    if (keys[i]) return true;
                    else return false;
                }
            }
        }
        return false;
    }
    else
    {
        for (int i = 0; i < pos.length; i++)
        {
            if (pos[i] > 0)
            {
                if (!keys[i])
                {
                    return false;
                }
            }
        }
        if (y > top && y < bottom) return true;
        else return false;
    }
}

public int getNumNotes ()
{
    int col = 0;
    for (int i = 0; i < pos.length; i++)
    {
        if (pos[i] > 0)
        {
            col++;
        }
    }
    return col;
}

public boolean inRange (int top, int bottom)
{
    if (y > top && y < bottom) return true;
    else return false;
}

public void render (BCanvas canvas, Fret area, boolean starPower)
{
    if (canvas == null || area == null || status == DEAD)
    {
        return;
    }

    y = area.transform(time);
    int endY = area.transformClipped(time+len);

    // Shade value for the tail line: 8 normally and 12 while a held note is being sustained.
    byte roll = 8;
    if (status == HIT)
    {
        if (single)
        {
            if (area.noteStatus(y) == OUT)
            {
                area.killNote(this);
                return;
            }
        }
        else
        {
            boolean kill = false;
            // The hold continues only while the clipped tail is still above Fret.bottom; once the
            // tail reaches it, the note is ended.
            if (endY < Fret.bottom)
            {
                for (int i = 0; i < pos.length; i++)
                {
                    if (pos[i] > 0)
                    {
                        if (!canvas.playKeyDown(i))
                        {
                            kill = true;
                            break;
                        }
                        if (BBuild.SINGLE_NOTE_PLAY) break;
                    }
                }
            }
            else
            {
                kill = true;
            }

            if (kill)
            {
                // Passes the tail's remaining distance, for example bottom 200 and endY 150 gives
                // 50, or zero or less once the tail has arrived.
                area.noteLostHold(this, Fret.bottom-endY);
                area.killNote(this);
                return;
            }
            else
            {
                area.noteHeld(this);
                roll = 12;
            }
        }
    }
    else
    {
        // Only ACTIVE goes on to draw; OUT counts a miss and removes the note, and any other
        // status returns without drawing.
        status = area.noteStatus(y);
        if (status == ACTIVE)
        { }
        else
        {
            if (status == OUT)
            {
                area.noteMissed(false);
                area.killNote(this);
            }
            return;
        }
    }

    for (int i = 0; i < pos.length; i++)
    {
        if (pos[i] > 0)
        {
            int x1 = area.interpolate(i,y);
            int x2 = area.interpolate(i,endY);
            int ci = i;
            // Star power draws every lane with the last colour and sprite entry.
            if (starPower) ci = sprStarPower.length-1;
            renderNote(ci,x1,y,x2,endY,roll,canvas,area);
            if (BBuild.SINGLE_NOTE_PLAY) return;
        }
    }
}

private void renderNote (int index, int x1, int y1, int x2, int y2, int roll, BCanvas canvas, Fret area)
{
    // Only held notes get a gradient tail from head to end.
    if (!single)
    { canvas.drawGradLine(x1,y1,x2,y2,color[index],roll,164); }


    if (type == TYPE_STAR_POWER)
    {
        if (sprStarPower != null)
        {
            sprStarPower[index].render(canvas,x1,y1); 
            canvas.clearClip();
        }
    }
    else
    {
        // Size follows depth: large below twoThird, medium below oneThird, otherwise small, with
        // the image centred on the head.
        if (y1 > Fret.twoThird)
        { canvas.renderImage(imgNoteLG[index],x1-(imgNoteLG[index].getWidth()/2),y1-(imgNoteLG[index].getHeight()/2)); }
        else if (y1 > Fret.oneThird)
        { canvas.renderImage(imgNoteMD[index],x1-(imgNoteMD[index].getWidth()/2),y1-(imgNoteMD[index].getHeight()/2)); }
        else 
        { canvas.renderImage(imgNoteSM[index],x1-(imgNoteSM[index].getWidth()/2),y1-(imgNoteSM[index].getHeight()/2)); }
    }
}
}
