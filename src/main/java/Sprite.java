/**
 * Animates a sprite through the frames of one of a BImage's animations. init places it, picks
 * speed 4 to 6 and a random start frame. play advances one frame each time BBuild.tickCount passes
 * tick, then schedules the next step speed*16 scaled by BBuild.TE in 16.16 math; looping wraps
 * past the last frame to 0, non-looping stops there, and it returns true on the last frame.
 * Switching animation restarts at frame 0. render plays in a loop and draws, renderCurrentAnim
 * plays once and stops drawing at the last frame, and the toggled render shows frame 1 until the
 * scheduled time, then frame 0.
 */
public class Sprite
{
    public int x = 0;
    public int y = 0;
    public BImage image = null;
    public int maxFrame = 0;
    public int frame = 0;
    public int anim = 0;          
    public long tick = 0L;
    public int speed = 0;
    public boolean enabled = true;
	
    public int tag = 0;

	public Sprite (){
		
	}
	
    public Sprite (BImage image)
    {
        init(image,0,0);
    }

    public Sprite (BImage image, int x, int y)
    {
        init(image,x,y);
    }

    public Sprite (BImage image, int x, int y, int speed)
    {
        init(image,x,y);
        this.speed = speed;
    }

    public void init (BImage image, int x, int y){
        this.image = image;
        this.x = x;
        this.y = y;
        speed = 4+Use.rnd(2);
        anim = 0;
        tick = 0;
        frame = Use.rnd(image.maxFrame(anim));
        enabled = true;
    }
    public void setFrame (int frame){
    	this.frame = frame;
    }
    
    public boolean play (boolean loop)
    { return (play(anim,loop)); }

    public boolean play (int anim, boolean loop)
    {
        if (image == null) { return false; }
        if (this.anim != anim)
        {
            this.anim = anim;
            this.frame = 0;
        }
        int max = image.maxFrame(this.anim);
        if (BBuild.tickCount > tick)
        {
            tick = BBuild.tickCount + Use.MUL(speed*16,BBuild.TE);

            if (loop)
            { frame = Use.croll(frame+1,0,max); }
            else
            { frame = Use.clamp(frame+1,0,max); }
        }
        if (frame == max) return true;
        return false;
    }

    public void playCurrentAnim (int x, int y)
    {
        this.x = x; this.y = y;
        this.frame = 0;
    }

    public void renderCurrentAnim (BCanvas canvas)
    { renderCurrentAnim(canvas, image); }
    
    public void renderCurrentAnim (BCanvas canvas, BImage img)
    {
        if (img == null || !enabled) { return; }
        int max = img.maxFrame(anim);
        if (frame == max) return;
        if (BBuild.tickCount > tick)
        {
            tick = BBuild.tickCount + Use.MUL(speed*16,BBuild.TE);
            frame = Use.clamp(frame+1,0,max);
        }
        img.renderSprite(canvas,x,y,anim,frame);
    }

    public void renderCurrentFrameToggledTime (BCanvas canvas)
    { 
        if (image == null || !enabled) { return; }
        if (BBuild.tickCount > tick) frame = 0;
        else frame = 1;
        image.renderSprite(canvas,x,y,anim,frame);
    }
    public void scheduleToggleTime (int milli)
    { tick = BBuild.tickCount + milli; }
    
    public void renderCurrentFrame (BCanvas canvas)
    { 
    	if (image != null && enabled)
    		image.renderSprite(canvas,x,y,anim,frame); 
    }

    public void renderFrame (BCanvas canvas, int frame, int x, int y)
    { 
    	if (image != null && enabled)
    		image.renderSprite(canvas,x,y,anim,frame); 
    }
    public void render (BCanvas canvas)
    {
        if (image == null || !enabled) { return; }
        play(true);
        image.renderSprite(canvas,x,y,anim,frame);
    }
    
    public void render (BCanvas canvas, int x, int y)
    {
        if (image == null || !enabled) { return; }
        this.x = x;
        this.y = y;
        play(true);
        image.renderSprite(canvas,x,y,anim,frame);
    }
    public void setPos (int x, int y){
    	this.x = x;
    	this.y = y;
    }
    
}
