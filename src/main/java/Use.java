/*
 * Static helpers for classpath resources, PNG images, length-prefixed strings and byte blocks,
 * little-endian numbers, clamping and wrapping, random integers and 16.16 fixed-point arithmetic.
 * Image paths gain a leading slash and a .png suffix when missing. One shared Random is created on
 * first use.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Use{
	public static Random random = null; 
	public static final boolean ON = true;

    public static DataInputStream loadDataFile (String path)
    throws IOException
    {
        Object x = new Object();
        // A leading slash makes the path absolute from the classpath root; a missing resource
        // gives a null stream, so the error appears on the first read.
        InputStream is = x.getClass().getResourceAsStream(path);
        return new DataInputStream(is);
    }



    public static Image combineImages (String[] imageFiles, BCanvas canvas)
    {
        if (imageFiles == null) { return null; }
        // One file is returned as loaded; with more, each image is drawn centred on a screen-sized
        // canvas over the earlier ones, and files that fail to load are skipped.
        if (imageFiles.length == 1)
        {
            return (loadImage(imageFiles[0]));
        }

        Image finalImg = Image.createImage(BBuild.WIDTH, BBuild.HEIGHT);
        Graphics g = finalImg.getGraphics();

        Image[] images = new Image[imageFiles.length];
        Image img = null;
        for (int i = 0; i < images.length; i++)
        {
            img = loadImage(imageFiles[i]);
            if (img != null)
            { g.drawImage(img,BBuild.CX-(img.getWidth()/2),BBuild.CY-(img.getHeight()/2),0); }
            
        }
        Use.deleteObject(img);
        images = null;

        return finalImg;
    }
    
    public static Image loadImage (String fileName)
    {
        Image img = null;
        if (fileName == null) return null;

        fileName = fixFilePath(fileName);
        // A name of four characters or fewer always gets the suffix, so "/a" becomes "/a.png".
        if (fileName.length() > 4)
        {
            if (!fileName.substring(fileName.length()-4,fileName.length()).equals(".png"))
            {
                fileName += ".png";
            }
        }
        else
        {
            fileName += ".png";
        }

        // Any load failure yields null.
        try {
            img = Use.createImage(fileName);
        }
        catch (Exception e) {
        }
        return img;
    }

    public static String PNG(String fileName)
    {
        if (fileName == null) return null;
        
        String s = fixFilePath(fileName);
        if (s.length() > 4)
        {
            if (!s.substring(s.length()-4,s.length()).equals(".png"))
            {
                s += ".png";
            }
        }
        else
        {
            s += ".png";
        }
        return s;
    }
    
    public static String getString (DataInputStream din)
    throws IOException
    {
        String s = "";

        // A signed big-endian short count, then one byte per character read as 0 to 255 with no
        // UTF decoding; bytes 00 02 41 42 give "AB".
        int slen = din.readShort();
        
        for (int j = 0; j < slen; j++)
        {
            byte b1 = din.readByte();
            s += (char)(b1 & 0xFF);
        }
        return s;
    }

    public static byte[] getData (DataInputStream din)
    throws IOException
    {
        byte[] data = null;

        int len = din.readInt();

        data = new byte[len];
        // Throws EOFException if the stream ends before len bytes.
        din.readFully(data,0,data.length);
        
        return data;
    }

    public static String fixFilePath (String fileName)
    {
        if (fileName == null)
        { return "/"; }

        if (!fileName.startsWith("/"))
        {
            fileName = "/" + fileName;
        }

        return fileName;
    }

    public static String fixFilePathBothEnds (String fileName)
    {
        if (fileName == null)
        { return "/"; }
        String path = fileName;
        
        // "data" becomes "/data/".
        if (!path.substring(path.length()-1,path.length()).equals("/"))
        { path += "/"; }
        if (!path.startsWith("/"))
        { path = "/" + path; }
        
        return path;
    }
    
    public static String getFilePath (String fileName)
    {
        if (fileName == null)
        { return "/"; }
        
        fileName = Use.fixFilePath(fileName);
        int slash = 0;
        // Keeps everything up to the last slash: "/img/a.png" gives "/img/", and "a.png" gives
        // "/".
        for (int i = fileName.length()-1; i >= 0; i--)
        {
            if (fileName.charAt(i) == '/')
            {
                slash = i; break; 
            }
        }
        return fileName.substring(0,slash)+"/";
    }


    public static boolean checkValue (int value, int min, int max)
    {
        if (value < min || value > max) return false;
        return true;
    }

    public static int clamp (int value, int min, int max)
    {
        if (value < min) value = min;
        else if (value > max) value = max;
        return value;
    }

    /**
     * Wraps one step to the opposite bound: croll(-1,0,4) is 4 and croll(5,0,4) is 0.
     */
    public static int croll (int value, int min, int max)
    {
        if (value < min) value = max;
        else if (value > max) value = min;
        return value;
    }

    public static int rnd (int max){
        if (random == null){random = new Random();}
        // Clearing the sign bit keeps the value non-negative; the result runs from 0 to max
        // inclusive.
        return (random.nextInt() & Integer.MAX_VALUE) % (max + 1);
    }

    public static int rnd (int min, int max){
        if (random == null){random = new Random();}
        return (min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1));
    }

    public static boolean validObject (Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static boolean validObject (Object[] obj)
    {
        if (obj == null)
        {
            return false;
        }
        else if (obj.length <= 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static void deleteObject (Object obj)
    {
        if (obj == null)
        {
            return;
        }
        else
        {
            obj = null;
            System.gc();
        }
    }

    public static void deleteObject (Object[] obj)
    {
        if (obj == null)
        {
            return;
        }
        else
        {
            if (obj.length > 0)
            {
                for (int i = 0; i < obj.length; i++)
                {
                    obj[i] = null;
                    System.gc();
                }
            }
            obj = null;
            System.gc();
        }
    }


    /**
     * DIV of two plain ints gives a 16.16 ratio, and MUL by a plain range gives a plain int:
     * PERCENT(1,4) is 16384 times 100, shifted right 16, which gives 25.
     */
    public static int PERCENT (int val, int max, int range)
    { return Use.MUL(Use.DIV(val,max),range ); }
    
    public static int PERCENT (int val, int max)
    { return PERCENT(val,max,100); }

    /**
     * Converts between 16.16 fixed point and plain ints.
     */
    public static int INT (int x){
        return (x >> 0x10);
    }

    public static int FIX (int i){
        return (i << 0x10);
    }

    public static int MUL (int a, int b){
    	// The 64-bit product keeps large operands from overflowing before the shift.
    	return (int)(((long) a * (long) b) >> 0x10); 
    }

    
    public static int DIV (int a, int b){
    	// A zero divisor returns 0 instead of throwing; otherwise the result is a/b in 16.16, so
    	// DIV(1,4) is 16384.
    	if (b == 0) return 0;
    	return (int)((((long) a << 0x20) / (long) b) >> 0x10);    	
    }
    
    public static void print (String str)
    {
        System.out.println("     "+str);
    }
    
    public static void print (int val)
    {
        System.out.println("     "+val);
    }

    public static void print (byte val)
    {
        System.out.println("     "+val);
    }

    public static void print (boolean val){
        System.out.println("     "+val);
    }

    public static void print (String str, Image img)
    {
        if (img != null)
        {
            print(str+" : "+img.getWidth()+"x"+img.getHeight());
        }
    }


    // Reads a little-endian short
    public static short readShort (DataInputStream din)
    throws IOException
    {
        short n = din.readShort();
        // Swaps the two bytes, so stream bytes 34 12 give 0x1234.
        n = (short)( ((n>>8)&0xFF) + ((n<<8) & 0xFF00) );
        return n;
    }
    

    // Reads a little-endian int
    public static int readInt (DataInputStream din)
    throws IOException
    {
        int n = din.readInt();
        // Reverses the byte order, so stream bytes 78 56 34 12 give 0x12345678.
        n = ((n & 0xFF) << 24) + ((n & 0xFF00) << 8) + ((n & 0xFF0000) >> 8) + ((n >> 24) & 0xFF);
        return n;
    }


    public static Image createImage(String fileName)
    throws IOException
    {
        return Image.createImage(fileName);
    }

}
