/*
 * Plays short sound effects through MIDP Player objects: setupSound stores the resource path, MIME
 * type and extension, then addSounds builds and realizes one Player per entry in names, and
 * playSound starts a prefetched player only when none is already running. stopSound, isPlaying and
 * destroySound walk the shared clips array; destroySound releases every player but leaves an empty
 * array of the same length behind. setupSound must run before any loading, since each resource
 * name is built as path + name + extension.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class BSound {
    
    /**
     * One Player per entry of names, in the same order.
     */
    private static Player[] clips = null;
    private static String[] names = null;        // addSounds() loads sounds in this order
    
    private static String soundPath = null, soundType = null, soundExt = null;
    
    public static void setupSound(String path, String type, String ext) {
        soundPath = path;
        soundType = type;
        soundExt  = ext;
    }

    /**
     * Stops at the first player that cannot be created or realized and returns false, leaving that
     * slot and later ones null; true means every sound was realized.
     */
    public static boolean addSounds() {
        names = new String[] { "select" };

        // create clips
        if (names != null) clips = new Player[names.length];

        // load sounds
        if (clips != null) {
            InputStream clip = null;
            
            for (int i = 0; i < names.length; i++) {
                try {
                    clip = new Object().getClass().getResourceAsStream(soundPath + names[i] + soundExt);
                    clips[i] = Manager.createPlayer(clip, soundType);
                    clips[i].realize();                
                }
                catch (IOException e) { // do not keep trying to create!
                    try { clip.close(); clip = null; System.gc(); } catch (Exception ex) { }
                    return false;
                    }
                catch (MediaException me) {
                    try { clip.close(); clip = null; System.gc(); } catch (Exception me2) { }
                    return false;
                    }
                finally {
                    // The resource stream is closed after realize on every path.
                    try { clip.close(); clip = null; System.gc(); } catch (Exception e) { }
                    }
                }
            }
        return true;
        }
    
    /**
     * A player that is already realized or further along is reused; otherwise every sound is
     * stopped and this slot is rebuilt from its resource.
     */
    private static boolean loadSound(int index) {
        
        if (clips[index] != null) {
            if (clips[index].getState() >= Player.REALIZED) return true;
            }
        
        stopSound(); // stop if any are playing
        
        InputStream clip = null;
        Object o = new Object();
        try {
            clip = o.getClass().getResourceAsStream(soundPath + names[index] + soundExt);
            clips[index] = Manager.createPlayer(clip, soundType);
            clips[index].realize();
            return true;                
            }
        catch (Exception e) { return false; }
        finally { try { clip.close(); clip = null; System.gc(); } catch (Exception e) { } } 
    }
    
    private static void playSoundLoop(int sound, boolean loop) {
        if (clips == null) return;                              // invalid array    
        int index = 0;
        if (index < 0 || index > clips.length) return;          // invalid sound    
        if (!BBuild.HAS_SOUND) return;                          // sound off
        
        // try to play sound
        try {            
            // Nothing is queued: a request made while any player is STARTED is dropped.
            if (isPlaying()) return; // only one sound at a time    
            clips[index].prefetch();
            if (loop) clips[index].setLoopCount(-1); // play until stopSound() is called
            clips[index].start();
        }
        catch (Exception e) { } // do nothing on bad sound loads
    }
    
    public static void playSound(int sound) {
        if (clips == null) return;                              // invalid array    
        int index = 0;
        if (index < 0 || index > clips.length) return;           // invalid sound    
        if (!BBuild.HAS_SOUND) return;                          // sound off
        
        // try to play sound
        try {
            if (isPlaying()) return; // only one sound at a time
            clips[index].prefetch();
            clips[index].start();
            }
        catch (Exception e) { }
    }
    
    /**
     * Any exception while querying state is reported as not playing.
     */
    public static boolean isPlaying() {
        if (clips == null) return false;
        
        try {
            for (int i = 0; i < clips.length; i++) {
                if (clips[i] != null) {
                    if (clips[i].getState() == Player.STARTED) return true;
                    }
                }
            }
        catch (Exception e) { return false; }

        return false;
    }    
    
    public static void stopSound() {
        if (clips == null) return;
        
        try { 
            for (int i = 0; i < clips.length; i++) {
                if (clips[i] != null) clips[i].stop(); 
                }
            }
        catch (Exception e) { } // some may not be playing
    }
    
    public static void vibrate() {
        if (!BBuild.HAS_VIBRATION) return;
        // Vibrates for 300 ms when the build allows vibration.
        GHero.display.vibrate(300);
        }
    
    public static void destroySound() {
        stopSound();
        if (clips != null) {
            for (int i = 0; i < clips.length; i++) {
                if (clips[i] != null) {
                    // Each player is stopped, deallocated and closed; errors are ignored so the
                    // remaining players are still freed.
                    try { clips[i].stop(); clips[i].deallocate(); clips[i].close(); }
                    catch (Exception e) { }
                    }
                clips[i] = null;
                }
            
            // empty slots can be refilled by loadSound()
            clips = null;
            System.gc();
            if (names != null) clips = new Player[names.length];
            }
        }
}
