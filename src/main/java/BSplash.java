/*
 * Shows a sequence of full-screen splash images, each over its own background colour. renderSplash
 * is called every frame: it draws the current image and moves on after 3000 ticks or a click. On
 * the last image it waits for a click, then destroySplash drops the images, after which
 * renderSplash returns false.
 */
import javax.microedition.lcdui.Image;

public final class BSplash {
    
    private Image [] img = null;
    private int [] col = null;
    private int curImg = 0;
    private long tick = 0;
    private BCanvas can = null;
    
    /**
     * A null name array leaves can and img null, so renderSplash draws nothing and returns false;
     * without colors every background is 0.
     */
    public BSplash(BCanvas gcan, String [] imgNames, int[] colors) {
        if (imgNames == null) return;
        can = gcan;
        img = new Image[imgNames.length];
        if (colors == null) col = new int[imgNames.length];
        else col = new int[colors.length];
        
        for (int i = 0; i < imgNames.length; i++) {
            img[i] = Use.loadImage(imgNames[i]);
            if (colors != null && colors.length <= col.length) col[i] = colors[i];
            }
        tick = 0;
        }
    
    public boolean renderSplash(boolean render) {
        if (can == null || img == null) return false;
        
        int max = img.length, last = max - 1;
        
        // With render false the last image is not drawn and false is returned.
        if (!render && curImg == last) return false;
        
        can.renderFillRect(col[curImg]);
        can.renderImage(img[curImg]);
        
        // The first frame only arms the timer, and only once tickCount is nonzero, so the
        // 3000-tick wait starts from a real tick.
        if (tick == 0) {
            if (BBuild.tickCount != 0) tick = BBuild.tickCount + 3000;
            return true;
            }
        
        // if at least 3 seconds since last image -- or clicked -- then proceed to next immediately        
        if (curImg < last) {            
            if (BBuild.tickCount > tick || can.fireClick()) {
                tick = BBuild.tickCount + 3000;
                curImg++;
                }
            }
        else {
            can.drawTextBottom(BCanvas.bab(BabbleDefs.TXT_PRESS_OK));
            if (can.fireClick()) destroySplash();
            }
        
        return true;
        }
    
    public void destroySplash() {
        if (img == null) return;
        for (int i = 0; i < img.length; i++) {
            img[i] = null;
            System.gc();
            }
        img = null;
        System.gc();
        }
}
