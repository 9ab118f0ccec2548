/*
 * Renders bitmap-font text on MIDP graphics. A metrics table (spacing, glyph counts, atlas
 * positions, heights, widths, vertical offsets and an extension map) and a PNG glyph atlas are
 * loaded from resources or a stream. Recolour tables yield extra atlas images, each made by
 * rewriting the PNG palette chunk and its CRC. Text is held as byte arrays: a 4-byte header whose
 * first three bytes cache the wrap width and line count, then one byte per character.
 * getFromString and getFromRes build these arrays, doLinebreaks turns spaces into CR bytes, and
 * drawText walks the bytes and blits atlas regions inside a clip it saves and restores. The
 * resource stream and first resource number are static, so setInputStream must run before
 * getFromRes can return data.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HFont {

    /**
     * When true, debugout writes its message to System.out; while false, every debugout call does
     * nothing.
     */
    public static final boolean HFONT_DEBUG = false;
    public static final boolean HFONT_DEBUG_FULL = false;
    public static final boolean HFONT_COLORS = false;

    private static final boolean HF_PACKED = true;
    private static final boolean HF_STRIPS = false;
    private static final boolean HF_HOMAGE = false;
    private static final boolean HF_RECTS = false;

    private static final boolean noColourLookup = false;

    /**
     * Atlas that drawGlyph copies from; set by a constructor or, when shades exist, by
     * setCurrentColor to one entry of fntImage.
     */
    private Image glyphs;
    private Image[] glyphStrips;
    private int numStrips;
    /**
     * glyphs_std glyphs serve byte codes 32 upward, glyphs_extra glyphs serve bytes 0x80 upward,
     * and every per-glyph table is indexed 0..glyphs_all-1 with the extra glyphs after the
     * standard ones.
     */
    private int glyphs_std, glyphs_extra, glyphs_all;
    /**
     * gwidth has chars_extend more slots than glyphs, holding the widths of composed extension
     * characters; cwidth is indexed by encoded byte value and already includes char_spacing.
     */
    private byte[] gwidth, cwidth, heights, offsets, xpos, ypos, rects;
    private byte[][] rectdata;
    /**
     * Pairs per extension entry: the even slot holds a two-byte character code, the odd slot holds
     * the byte codes of its two component glyphs, high byte first.
     */
    private char[] extend_map = null;
    /**
     * Read from the metrics data; extra_horiz and extra_vert are caller adjustments added per
     * character and per line.
     */
    private int line_spacing, char_spacing;
    private int chars_extend, extra_horiz, extra_vert;
    private int color = 0xFFFFFF;
    /**
     * Shared by every HFont instance, so getFromRes on any font reads from the stream most
     * recently passed to setInputStream.
     */
    private static DataInputStream stream = null;
    private static int first_res = 0;
    /**
     * Maps stream.toString() plus the resource number to the decoded byte array, so repeated
     * lookups return the same array object.
     */
    private Hashtable getFromCache = new Hashtable();

    
    /**
     * Does nothing unless recolouring built fntImage; an index outside 0..numShades-1 falls back
     * to shade 0, the unmodified palette.
     */
    public void setCurrentColor(int colourIndex) {
        if (fntImage == null) {
            return;
        }

        if ((colourIndex < 0) || (colourIndex >= fntImage.length)) { 
            colourIndex = 0;
        }

        curShade = colourIndex;
        glyphs = fntImage[curShade];
    }


    /**
     * Copies the PNG chunk by chunk into bos, remembering where the PLTE chunk starts and keeping
     * a copy of its entries. Shade 0 is decoded from the copy as is; each further shade is made by
     * recolourPalette rewriting the palette and CRC inside the same buffer and decoding again.
     * Because recolourPalette reads from bPalette, each shade derives from the unmodified palette,
     * not from the shade before it.
     */
    private void generateColors(java.io.InputStream fip1,int[][] recolour) throws Exception {
        int iPos=0;
        int iLen=0;

        byte[] pngOriginal=null;

        byte bPalette[] = null;

        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
      
        java.io.DataOutputStream dos = new java.io.DataOutputStream(bos);
        java.io.DataInputStream dis = new java.io.DataInputStream(fip1);

      
        int _len=0,_tag=0;

        // Read and write the standard PNG magic number.
        for (int i = 0; i < 8; i++) { dos.writeByte(dis.readByte()); }

        // Copy every chunk up to and including IEND, noting where the palette sits.
        boolean eof_found = false;

        // Each chunk is a big-endian length, a four-byte type, the data and a CRC; the loop stops
        // after the IEND chunk, which still goes through the generic copy below.
        while (eof_found == false) {

            boolean pass_through = true;

            _len = dis.readInt();
            _tag = dis.readInt();

            switch (_tag) {
                        case PNG_IEND: {
                        eof_found = true;
                        break;
                    }
                case PNG_PLTE:
                {
                // iPos is the buffer offset of the PLTE length field, so the palette data starts
                // at iPos + 8 and its CRC at iPos + 8 + iLen.
                iPos=bos.size(); iLen=_len;

                /* take a copy of the palette */
                dos.writeInt(_len);
                dos.writeInt(_tag);
                bPalette = new byte[_len];
                dis.readFully(bPalette, 0, _len);
                dos.write(bPalette, 0, _len);
                // The CRC is copied unchanged here; recolourPalette recomputes it whenever it
                // alters the palette.
                dos.writeInt(dis.readInt());

                // already copied, skip the generic pass-through
                pass_through = false;
                break;
                }

            }

            // Every chunk other than PLTE, including IEND, is copied byte for byte.
            if (pass_through ) {
                dos.writeInt(_len); dos.writeInt(_tag);
                byte tmp[] = new byte[_len];
                dis.readFully(tmp, 0, _len);
                dos.write(tmp, 0, _len);
                dos.writeInt(dis.readInt());
            }
        } pngOriginal = bos.toByteArray();

        // Create the output PNG image
        numShades = recolour.length + 1;
        fntImage = new Image[numShades];
        // Decoded before any palette change, so shade 0 keeps the file's colours.
        fntImage[0] = Image.createImage(pngOriginal, 0, pngOriginal.length);
        for (int i = 0; i < numShades - 1; i++) {
            // recolour[i][0] and recolour[i][1] are 0xRRGGBB colours giving the two ends of the
            // gradient for shade i + 1.
            recolourPalette(pngOriginal, bPalette, iPos, iLen, recolour[i][0], recolour[i][1]);
            fntImage[i + 1] = Image.createImage(pngOriginal, 0, pngOriginal.length);
        }

        // Selects shade 0 so glyphs points at the unaltered atlas after loading.
        setCurrentColor(0);
    }
  
    /**
     * Maps each palette entry onto a gradient from fromColor to toColor, using the entry's red
     * byte c as the position: channel = from + (c * (to - from) >> 8). Example with fromColor
     * 0x000000, toColor 0xFF8000 and c = 128: red 0 + (128 * 255 >> 8) = 127, green (128 * 128 >>
     * 8) = 64, blue 0. The chunk CRC is then recomputed so the decoder accepts the altered chunk.
     */
    private void recolourPalette(byte[] pngOriginal, byte[] bPalette, int iPos, int iLen, int fromColor, int toColor) {
        int[] tmpFrom = new int[3];
        int[] tmpTo = new int[3];

        tmpFrom[0] = (fromColor >> 16) & 0xFF;
        tmpFrom[1] = (fromColor >> 8) & 0xFF;
        tmpFrom[2] = (fromColor     ) & 0xFF;

        tmpTo[0] = ((toColor >> 16) & 0xFF) - tmpFrom[0];
        tmpTo[1] = ((toColor >> 8) & 0xFF) - tmpFrom[1];
        tmpTo[2] = ((toColor     ) & 0xFF) - tmpFrom[2];

        int p, c;
        // Starts at entry 1, so palette entry 0 keeps its colour; iLen / 3 is the number of RGB
        // entries.
        for (p = 1; p < (iLen / 3); p++) {
            c = bPalette[p * 3];
            // Java bytes are signed; this lifts the red byte into 0..255 before it scales the
            // gradient.
            if (c < 0) { c = (0x100 + c); }
            for (int i = 0; i < 3; i++) {
                pngOriginal[iPos + 8 + p * 3 + i] = (byte)(tmpFrom[i] + ((c * tmpTo[i]) >> 8));
            }
        }
        // CRC-32 runs over the chunk type and data (from iPos + 4 up to iPos + 8 + iLen), not the
        // length field, seeded and finished with 0xFFFFFFFF.
        png_crc = png_crc_reset;
        int crc_end = 8 + iLen; 
        for (int i = 4; i < crc_end; i++) {
            png_crc = png_laCRC[(int)(png_crc ^ pngOriginal[iPos + i]) & 0xff] ^ (png_crc >> 8);
        }
        png_crc = png_crc ^ png_crc_reset;
        // The CRC is stored big-endian straight after the palette data.
        pngOriginal[iPos + 8 + iLen] = (byte) (png_crc >> 24);
        pngOriginal[iPos + 9 + iLen] = (byte) (png_crc >> 16);
        pngOriginal[iPos + 10 + iLen] = (byte) (png_crc >> 8);
        pngOriginal[iPos + 11 + iLen] = (byte) png_crc;
    }

    public HFont(InputStream in) {
        this(in,null);
    } // constructor

    /**
     * The stream must hold the metrics data immediately followed by the PNG: readBin consumes
     * exactly the metrics bytes, so the image decode starts where it stopped. Any exception is
     * swallowed, leaving a partly loaded font.
     */
    public HFont(InputStream in,int[][] recolour) {
        try {
            this.readBin(in);
            if (recolour == null) {
                this.glyphs = Image.createImage(in);
            } else {
                this.generateColors(in, recolour);
            }
        }
        catch ( Exception x) {
        }
    } // constructor

    /**
     * Loads name + ".hf" for metrics and name + ".png" for the atlas as resources; failures are
     * only reported through debugout.
     */
    public HFont(String name) {
        this.readBin(name);  
        this.createGlyphs(name);
        this.debugout("Loading Font: " + name);
    } // constructor

    private void createGlyphs(String name) {
        try {
            this.glyphs = Image.createImage(name + ".png"); 
        }
        catch ( Exception x) {
            this.debugout("createImage " + name + " Exception " + x);
        }
    } // createGlyphs

    public HFont(String name,int[][] recolour) {
        this.readBin(name);  
        try {
            // The PNG is opened as a stream here because generateColors needs its raw bytes, not a
            // decoded image.
            InputStream bin1 = "".getClass().getResourceAsStream(name + ".png");
            if (recolour == null) { this.glyphs = Image.createImage(bin1); }
            else { this.generateColors(bin1, recolour); }
            bin1.close();
        }
        catch ( Exception x) {
            this.debugout("createImage " + name + " Exception " + x);
        }
        this.debugout("Loading Font: " + name);
    } // constructor

    
    /**
     * Uses fg for both colours, full alpha and no explicit inversion.
     */
    void applyColour(int fg) {
        applyColour(fg, fg, 255, false);
    }

    void applyColour(int fg, int mg) {
        applyColour(fg, mg, 255, false);
    }

    /**
     * Non-negative values pass through as 0xRRGGBB. Negative values name fixed colours from the
     * COLOUR_ constants, and the _INVERSE ones also get SHADING_INVERT_FLAG added. A negative
     * value outside the switch keeps its own low 24 bits: -100 is 0xFFFFFF9C, giving red 0xFF,
     * green 0xFF, blue 0x9C.
     */
    int decodeColour(int c) {
        if (c < 0) {
            int red = (c >> 16) & 0xFF;
            int green = (c >> 8) & 0xFF;
            int blue = c & 0xFF;
            boolean invert = false;

            switch (c) {
                case COLOUR_CYAN: {
                    red = 0x20;
                    green = 0xF0;
                    blue = 0xFF;
                    break;
                }  
                case COLOUR_YELLOW: {
                    red = 0xFF;
                    green = 0xF0;
                    blue = 0x20;
                    break;
                }  
                case COLOUR_MAGENTA: {
                    red = 0xFF;
                    green = 0x20;
                    blue = 0xFF;
                    break;
                }  
                case COLOUR_LIGHT_GREY: {
                    red = blue = green = 0x00B0;
                    break;
                }  
                case COLOUR_MID_GREY: {
                    red = blue = green = 0x0080;
                    break;
                }  
                case COLOUR_MID_GREY_INVERSE: {
                    red = blue = green = 0x0080;
                    invert = true;
                    break;
                }  
                case COLOUR_DARK_GREY: {
                    red = blue = green = 0x0050;
                    invert = false;
                    break;
                }  
                case COLOUR_DARK_GREY_INVERSE: {
                    red = blue = green = 0x00b0;
                    invert = true;
                    break;
                }  
                case COLOUR_BLACK: {
                    red = blue = green = 0x0000;
                    invert = false;
                    break;
                }  

                case COLOUR_BLACK_INVERSE: {
                    red = blue = green = 0x00FF;
                    invert = true;
                    break;
                }  

                case COLOUR_WHITE: {
                    red = 0xFF;
                    green = 0xFF;
                    blue = 0xFF;
                    break;
                }  
                case COLOUR_RED: {
                    red = 0xFF;
                    green = 0x30;
                    blue = 0x30;
                    break;
                }  
                case COLOUR_GREEN: {
                    red = 0x30;
                    green = 0xFF;
                    blue = 0x30;
                    break;
                }  
                case COLOUR_BLUE: {
                    red = 0x40;
                    green = 0x40;
                    blue = 0xFF;
                    break;
                }  

            }



            // Recombine the channels, with the inversion flag on top
            c = (invert ? SHADING_INVERT_FLAG : 0) + 
                (red << 16) +
                (green << 8) + blue;
        }
        return c;
    } // decodeColour

    /**
     * Both colours are decoded first, so COLOUR_ constants are accepted. The foreground channels
     * are inverted when the decoded value carries SHADING_INVERT_FLAG, then packed with ma as the
     * top byte into rectColour. Example: COLOUR_BLACK_INVERSE decodes to grey 0xFF with the flag,
     * inverts to 0x00 per channel, and with ma 255 yields 0xFF000000.
     */
    void applyColour(int fg, int mg, int ma, boolean invert) {
        fg = decodeColour(fg);
        mg = decodeColour(mg);


        int fred = (fg >> 16) & 0xFF;
        int fgreen = (fg >> 8) & 0xFF;
        int fblue = fg & 0xFF;
        boolean finvert = ((fg & SHADING_INVERT_FLAG) > 0);

        int mred = (mg >> 16) & 0xFF;
        int mgreen = (mg >> 8) & 0xFF;
        int mblue = mg & 0xFF;

        // For fonts whose header type is TYPE_OF_FONT_HOMAGE, rectColour is left as it was.
        if (typeOfFont == TYPE_OF_FONT_HOMAGE) {
        }
        else {
            if (finvert) {
                fred = 255 - fred;
                fgreen = 255 - fgreen;
                fblue = 255 - fblue;
            }

            rectColour = (ma << 24) + (fred << 16) + (fgreen << 8) + (fblue);
        }
    } // applyColour


    public HFont(String name,int imgidx) {
        this.setupHFont(name, imgidx, -1, 32, null);
    } // constructor

    public HFont(String name, int imgidx,int color) {
        this.setupHFont(name, imgidx, color, 32, null);
    } // constructor

    /**
     * canScroll true passes -1 as the buffer size, otherwise 32; setupHFont receives them
     * unchanged.
     */
    public HFont(String name, int imgidx,int color,boolean canScroll) {
        if (canScroll) {
            this.setupHFont(name, imgidx, color, -1, null);
        }
        else
        {
            this.setupHFont(name, imgidx, color, 32, null);
        }
    } // constructor

    /** Homage blocksize constructor */
    public HFont(String name, int imgidx,int bufferSize,HFont sharedBuffer) {
        int color = 0;
        this.setupHFont(name, imgidx, color, bufferSize, sharedBuffer);
    } // constructor

    /** Homage blocksize constructor */
    public HFont(String name, int imgidx,int color,int bufferSize) {
        this.setupHFont(name, imgidx, color, bufferSize, null);
    } // constructor

    // common template for blocksize/colour 
    public HFont(String name, int imgidx,int color,int bufferSize,HFont sharedBuffer) {
        this.setupHFont(name, imgidx, color, bufferSize, sharedBuffer);
    } // constructor

    /**
     * Logs its arguments through debugout, then loads name + ".hf" and name + ".png" just as
     * HFont(String) does.
     */
    void setupHFont(String name, int imgidx,int color,int bufferSize,HFont sharedBuffer) {
                debugout("setupHFont(String file, int imageNum, int colour,int bufferSize,HFont sharedBuffer)");
		if (name == null) {
                        debugout("(file==null)");
		}
		else {
                        debugout("file=" +name );
		}

                debugout("imageNum=" +imgidx );
                debugout("colour=" +color);
                debugout("bufferSize=" +bufferSize );


		if (sharedBuffer == null) {
                        debugout("(sharedBuffer==null)");
		}
		else {
                        debugout("sharedBuffer!=null");
		}


                this.readBin(name); 
                debugout("done readBin");
                this.createGlyphs(name);
    } // setupHFont


    /**
     * Expects two skipped bytes, a type byte, then one unsigned byte each for char spacing, line
     * spacing, standard glyph count, extra glyph count and extension count. After those come the
     * extension table at 4 bytes per entry and then the xpos, ypos, heights, gwidth and offsets
     * tables of glyphs_all bytes each. Composite widths and the cwidth lookup are derived
     * afterwards, so this must complete before any width or drawing call.
     */
    private void readBin(InputStream bin) throws Exception {
        int i, j, k;
        DataInputStream din = new DataInputStream(bin); // reads each table in full

        bin.read();
        debugout("HFONT - readBin1");
        bin.read();

        // The top three bits give the font type: a byte of 0x40 becomes 0x40 >> 5 = 2,
        // TYPE_OF_FONT_PACKED.
        typeOfFont = ((bin.read() & 0xFF) >> 5);

        char_spacing = bin.read();
        line_spacing = bin.read();
        glyphs_std = bin.read();
        glyphs_extra = bin.read();
        this.glyphs_all = glyphs_std + glyphs_extra;
        chars_extend = bin.read();

        // Two chars per extension entry: its code and its packed component pair.
        extend_map = new char[chars_extend << 1];


        debugout("HFONT - readBin2");
        // extension table
        byte[] extmap = new byte[chars_extend << 2];
        din.readFully(extmap);

        debugout("HFONT - readBin3");
        // xpos
        xpos = new byte[this.glyphs_all];
        din.readFully(xpos, 0, this.glyphs_all);

        // ypos
        ypos = new byte[this.glyphs_all];
        din.readFully(ypos, 0, this.glyphs_all);

        // heights
        heights = new byte[this.glyphs_all];
        din.readFully(heights, 0, this.glyphs_all);

        // Sized beyond the glyph count so the loop below can store composite widths at glyphs_all
        // + k.
        gwidth = new byte[this.glyphs_all + chars_extend];
        din.readFully(gwidth, 0, this.glyphs_all);

        offsets = new byte[this.glyphs_all];
        din.readFully(offsets, 0, this.glyphs_all);

        debugout("HFONT - readBin4");

        debugout("HFONT - readBin5");
        // i starts at glyphs_all so each composite width lands after the per-glyph widths; j steps
        // 4 table bytes and k two map slots per entry.
        for (k = 0, i = this.glyphs_all, j = 0; k < (chars_extend << 1); i++) {

            // Java evaluates the j++ operands left to right, so the first table byte becomes the
            // high byte of the code.
            char char_num = (char) (((extmap[j++] & 0xFF) << 8 | (extmap[j++] & 0xFF)) & 0xFFFF);
            byte byte1 = extmap[j++];
            byte byte2 = extmap[j++];

            // width of the wider of the two component glyphs
            gwidth[i] = (byte) (Math.max(getWidth(byte1), getWidth(byte2)) - char_spacing & 0xff);
            extend_map[k++] = char_num;
            extend_map[k++] = (char) (((byte1 & 0xFF) << 8 | (byte2 & 0xFF)) & 0xFFFF);
        } // for

        debugout("HFONT - readBin6");

        debugout("HFONT - readBin7");
        // Indexed by encoded byte, covering 32 up to 127 + glyphs_extra + chars_extend; other
        // slots stay 0. For bytes from 128, getWidth reads gwidth[glyphs_std + (byte - 128)],
        // which runs through the extra glyphs and then the composite widths stored at glyphs_all +
        // k. Example: glyphs_extra 10 and chars_extend 5 fill entries 32..142.
        cwidth = new byte[255];
        for (i = 32; i < 128 + glyphs_extra + chars_extend; i++) {
            cwidth[i] = (byte) (getWidth((byte) i) & 0xff);
        } // for

    } // readBin()




    private static final void debugout(String s) {
        if (HFONT_DEBUG) {
                System.out.println(s);
        } // if
    } // debugout


    /**
     * Any exception is only logged, so a missing or short file leaves the tables as far as they
     * were read; the stream is closed in every case.
     */
    private void readBin(String name) {
        InputStream bin = null;
        try {
            bin = "".getClass().getResourceAsStream(name + ".hf");
            this.readBin(bin);
        } catch (Exception x) {
            debugout("!" + x.toString());
        } finally { 
            try { if (null != bin){bin.close();} } catch (IOException ce){}
        }
    } // readBin

    /**
     * resver is the number of the first resource, subtracted from every id. getFromRes calls
     * reset() before each seek, so reset must return the stream to the start of the resource
     * table.
     */
    public static void setInputStream(DataInputStream in, int resver) {
        stream = in;
        HFont.first_res = resver;
    } // setInputStream

    public void setColor(int color) {
        this.color = color;
    } // setColor

    /**
     * Returns the cached array itself, so changes made by callers stay in the cache.
     * drawTxtResWrapped relies on this: the width and line count that doLinebreaks writes into the
     * header let a repeat call with the same width skip re-breaking.
     */
    public byte[] getFromRes(int res) {
        byte[] bData = null;

        bData = (null == stream ? null :
        (byte[])getFromCache.get(stream.toString() + res));

        if ((null == bData) && (null != stream)) {
            bData = getFromRes(new int[]{res}, (byte[][])null);
            if (null != bData) {
                getFromCache.put(stream.toString() + res, bData);
            }
        }
        
        return bData;
    } // getFromRes

    /**
     * Each string is encoded and appended to the body of the resource at the same index.
     */
    public byte[] getFromRes(int[] resIDs, String[] strings) {
        byte[][] bytes = new byte[strings.length][];
        for (int i = 0;  i < strings.length; i++) {
            bytes[i] = getFromString(strings[i]);
        }
        return getFromRes(resIDs, bytes);
    }

    // NOT REENTRANT
    public byte[] getFromRes(int[] resIDs, byte[][] bytes) {
        if (stream == null) {
            return null;
        }

        try {
            byte[] data = null;
            // Starts at 4 to leave room for the header; appended strings contribute their bodies
            // only.
            int length = 4;
            int pos = 4;

            int[] len = new int[resIDs.length];
            int[] off = new int[resIDs.length];

            if ((null != bytes) && (bytes.length > 0)) {
                for (int i = 0;  (i < bytes.length) && (i < resIDs.length); i++) {
                    if (null != bytes[i]) {
                        length += (bytes[i].length - 4);
                    }
                }
            }

            {
                for (int i = 0; i < resIDs.length; i++) {
                    resIDs[i] -= first_res;

                    // Seek to position
                    stream.reset();
                    stream.skip(resIDs[i] << 2);
                    off[i] = stream.readInt() + 2;

                    // Read the length
                    stream.skip(off[i]);
                    len[i] = stream.readChar();

                    // Turns off[i] from a relative skip into the absolute offset of the first text
                    // byte.
                    off[i] += ((resIDs[i] << 2) + 2 + 4);
                    length += len[i];
                }
                data = new byte[length];

                for (int i = 0; i < resIDs.length; i++) {
                    // Seek to position
                    stream.reset();
                    stream.skip(off[i]);

                    // Read the data
                    int posTmp = 0;
                    // read may deliver fewer bytes than asked, so it repeats until the whole text
                    // is in place.
                    while (posTmp < len[i]) {
                        posTmp += stream.read(data, posTmp + pos, len[i] - posTmp);
                    }
                    pos += posTmp;

                // copy string fast
                if ((null != bytes) &&
                    (i < bytes.length)) {
                        if ((null != bytes[i]) &&
                            (bytes[i].length > 0)) { 
                            System.arraycopy(bytes[i], 4, data, pos, bytes[i].length - 4);
                            pos += bytes[i].length - 4;
                        }
                    }
                }
            }

            // Fewer bytes placed than counted means a read or append fell short, so no text is
            // returned.
            if ((pos < length) || (null == data)) {
                return null;
            }

            byte[] data2 = null;
            int posOriginal = 4;
            int posData2 = 4;

            // Replace two-byte extended characters by their one-byte map index
            while (posOriginal < length) {
                if ((data[posOriginal] & 0x80) == 0) {
                    data[posData2++] = data[posOriginal++];
                }
                else {
                    char oneChar = (char) (((data[posOriginal++] << 8) & 0xFF00) | (data[posOriginal++] & 0xFF));
                    for (int i = 0; i < (chars_extend << 1); i += 2) {
                        if (oneChar == extend_map[i]) {
                            data[posData2++] = (byte)(0x80 + (i >> 1) + glyphs_extra);
                            break;
                        }
                    }
                }
            }

            // Each two-byte character shrank by one, so the array is trimmed to the bytes actually
            // written.
            if (posData2 < length) {
                data2 = new byte[posData2];
                System.arraycopy(data, 0, data2, 0, posData2);
                return data2;
            }

            return data;
        } catch (IOException x) {
            return null;
        }
    } // getFromRes

    /**
     * Characters from 0x80 are packed into a two-byte code and matched against extend_map.
     * Example: U+00E9: (0xE9 << 2) & 0x1F00 = 0x0300, 0xE9 & 0x3F = 0x29, giving 0xC3A9, the UTF-8
     * form. ASCII below 32 + glyphs_std, including LF and CR, is kept. Anything else stays 0,
     * which has no width and is skipped when drawing. The four header bytes are left zero.
     */
    public byte[] getFromString(String text) {
        byte[] bytes = null;
        char[] buff = null;

        if (text == null) {
            return null;
        }

        int buff_length = text.length();
        buff = new char[buff_length];
        bytes = new byte[buff_length + 4];

        text.getChars(0, buff_length, buff, 0);

        for (int k = 0; k < buff_length; k++) {

            if (buff[k] >= 0x80) {

                buff[k] = (char) (0xC080
                                | ((buff[k] << 2) & 0x1F00)
                                | (buff[k] & 0x3F));

                // Find and store extended map position
                for (int i = 0; i < (chars_extend << 1); i += 2) {
                    if (buff[k] == extend_map[i]) {
                        bytes[k + 4] = (byte)(0x80 + (i >> 1) + glyphs_extra);
                        break;
                    }
                }
            }
            else if (buff[k] < (32 + glyphs_std)) {
                bytes[k + 4] = (byte) (buff[k] & 0x7F);
            }
        }

        return bytes;
    } // getFromString

    /**
     * Reverses the encoding: bytes below 0x80 are ASCII. Other bytes become an extend_map index
     * via (b ^ 0xFFFFFF80) - glyphs_extra, where the XOR clears the sign extension and the top bit
     * (0x8C gives 12). The packed code is then unpacked: 0xC3A9 gives (0x0300 >> 2) | 0x29 = 0xE9.
     */
    public String toString(byte[] data) {
        return toString(data, 4, data.length - 4);
    } // toString

    private String toString(byte[] data, int ofs, int len) {
        char[] ctxt = new char[len];

        for (int i = 0; i < len; i++) {
            if ((data[ofs + i] & 0xFF) < 0x80) {
                ctxt[i] = (char) (data[ofs + i] & 0x7F);
            }
            else {
                ctxt[i] = extend_map[((data[ofs + i] ^ 0xFFFFFF80) 
                                - glyphs_extra) << 1];
                ctxt[i] = (char) ((ctxt[i] & 0x1F00) >> 2 | (ctxt[i] & 0x3F));
            }
        }

        return new String(ctxt);
    } // toString

    /**
     * Codes 0..31 and ASCII past the standard glyph set are 0 wide. Bytes from 0x80 read gwidth at
     * glyphs_std plus their low seven bits. Every other result includes char_spacing: 'A' (65)
     * gives gwidth[33] + char_spacing.
     */
    int getWidth(byte c) {
        if ((0 <= c) && (c < 32)) {
            return 0;
        }
        if ((c & 0x80) == 0) {
            if (c - 32 >= this.glyphs_std) {
                return 0;
            }
            return gwidth[c - 32] + char_spacing;
        }
        return gwidth[(c ^ 0xFFFFFF80) + this.glyphs_std] + char_spacing;
    } // getWidth

    /**
     * Measures only the first line, stopping at the first LF or CR, and removes the trailing gap
     * after the last character. Example: glyph widths 5, 6, 5 with spacing 1 and extra_horiz 0 sum
     * to 6 + 7 + 6 = 19, then 18 is returned. A text starting with a line break gives
     * -(char_spacing + extra_horiz).
     */
    public int getWidth(byte[] data) {
        int pos = 4;
        int width = 0;
        int dlen = data.length;

        if (pos >= dlen) {
            return 0;
        }

        for (int i = pos; (i < dlen) && 
            ((data[i] != bLF) && (data[i] != bCR)); i++) {
            width += (cwidth[data[i] & 0xFF] + extra_horiz);
        } // for
        return width - (char_spacing + extra_horiz);
    } // getWidth

    /**
     * Encodes one character the same way getFromString does, returning 0 when the font has no
     * glyph or map entry for it.
     */
    byte toByte(char c) {
        byte b = 0;

        if (c >= 128) {
            c = (char) (0xc080 | ((c << 2) & 0x1f00) | (c & 0x3f));
            for (int i = 0; i < (chars_extend << 1); i += 2) {
                if (c == extend_map[i]) {
                    b = (byte) (0x80 + (i >> 1) + glyphs_extra);
                    break;
                }
            }
        } else if (c < (32 + glyphs_std)) {
            b = (byte) (c & 0x7f);
        }
        return b;
    } // toByte

    int charWidth(char c) {
        return getWidth(toByte(c)) + extra_horiz;
    }


    /** getWidth(String) */
    public int stringWidth(String text) {
        return getWidth(getFromString(text));
    } // stringWidth

    public int getHeight() {
        return line_spacing + extra_vert;
    } // getHeight

    int lineHeight() {
        return line_spacing + extra_vert;
    }

    /**
     * One line plus a line for every LF or CR byte, minus the final extra_vert gap. Example:
     * line_spacing 10, extra_vert 2 and one CR give 12 + 12 - 2 = 22. A CR LF pair counts as two
     * breaks.
     */
    public int getHeight(byte[] data) {
        int pos = 4;
        
        int line = line_spacing + extra_vert;
        int dlen = data.length;

        if (pos >= dlen) {
            return 0;
        } // if

        for (int i = pos; i < dlen; i++) {
            if ((data[i] == bLF) || (data[i] == bCR)) {
                line += (line_spacing + extra_vert);
            } // if
        } // for
        return line - (0 + extra_vert);
    } // getHeight()

    /**
     * Returns the resulting line height that drawText and getHeight will use.
     */
    public int setLineSpacing(int space) {
        extra_vert = space;
        return line_spacing + space;
    } // setLineSpacing

    public void setCharSpacing(int space) {
        extra_horiz = space;
    } // setCharSpacing

    private final static boolean nbspBeforePunctuation=true;
    /**
     * doLinebreaks never breaks at a space followed by one of these, keeping the mark on the same
     * line as the preceding word.
     */
    private final static String nbspPunctuationMarks = "!?;:@/-";
    private final static int BYTEMASK=0x00FF;
    /**
     * Applied to char values so bytes and chars compare as 16-bit codes against 0x80.
     */
    private final static int  CHARMASK=0x0000FFFF;
    private final static int INTERLINESPACE = 0;
    private final static int META = 4;
    private final static int META_WIDE_HI = 0;
    private final static int META_WIDE_LO = 1;
    private final static int META_LINES = 2;
    
    /**
     * Linebreaks
     */
    public int doLinebreaks(byte[] text, int width) {
        // Greedy word wrap that writes CR over the chosen spaces and stores the width in header
        // bytes 0-1 and the line count (mod 256) in byte 2. A second call with the same width
        // returns the stored count without rescanning. Header bytes of 0xFF, as the string helpers
        // leave, read as width 0x7FFF, so the text is broken again. LF bytes stay hard breaks.
        if ((null == text) || (text.length <= 4))  {
            return 0;
        }

        int lines = 0;
        int pos = 4;
        int last_word = 0;
        int line_pix = 0;
        int lbrk_pos = 0;

        int mtext;

        // validate...
        int lwidth = (int)((char)(((char) (text[0] & 0x7F)) << 8) | (text[1] & 0xFF));

        // Byte 0 is masked to seven bits, so stored widths round-trip only below 32768.
        if (lwidth == width) { return text[2] & 0xFF; }

        mtext = text.length;

        if (lwidth != 0) {
            // A different earlier width means CR bytes are breaks from that pass; they all turn
            // back into spaces before breaking again, including any CR that came with the text.
            for (int i = pos; i < mtext; i++) if (text[i] == bCR) { text[i] = bSPACE; }
            pos = 4;
        }

        // Each pass of this loop builds one line: the inner loop adds character widths until the
        // width is reached, a line break occurs, or the text ends.
        for (int i = pos; i < mtext; i++) {
            line_pix = 0;
            while ((line_pix < width) &&
                (i < mtext) && (text[i] != bLF)) {

                line_pix += cwidth[text[i] & BYTEMASK];
                line_pix += extra_horiz;

                // End of this word
                if (text[i] == bSPACE) {
                    // A space reached at or past the limit ends the line there, unless the next
                    // byte is one of the punctuation marks.
                    if (line_pix >= width) {
                        if ((i + 1 < mtext) && -1 != nbspPunctuationMarks
                                       .indexOf(text[i + 1])) {
                            // Keep ' -' or ' ;' or ' !' together on a line
                            i++;
                            continue;
                        }
                        lbrk_pos = i;
                        break;
                    }
                    i++;
                    if (i < mtext) {
                        // Not punctuation: possible linebreak here.
                        if (-1 == nbspPunctuationMarks.indexOf(text[i])) {
                            // Remembers the latest space not followed by punctuation as the
                            // candidate break; continue skips the i++ below because i already
                            // moved.
                            lbrk_pos = i - 1;
                        }
                        continue;
                    }
                } // if
                i++;
            } // while

            if (line_pix >= width) {
                // The candidate must lie after the previous line's end; otherwise the word is
                // wider than the line and is left to overflow.
                if (lbrk_pos > last_word) {
                    // space to add line break at...
                    text[lbrk_pos] = bCR;
                    // The loop's i++ then moves past the new CR, so the next line starts after it.
                    i = lbrk_pos;
                } else {
                    debugout("Word is too long: '" + toString(text, last_word + 1, Math.min(i - last_word, mtext - last_word - 1)) + "'");
                    // Do nothing - lack of room
                }

            }

            last_word = i;
            lines++;
        }
        // store the width and line count in the header
        lwidth = width;
        text[0] = (byte)(lwidth >> 8 & 0xFF);
        text[1] = (byte)(lwidth & 0xFF);
        text[2] = (byte)(lines & 0xFF);
        
        return lines;
    } // doLinebreaks

    public int drawString(Graphics g, String text, int x, int y, int anchor, boolean canRecolor) {
        return drawString(g, text, x, y, anchor);
    }

    /**
     * Returns bits 10-19 of the drawText result, the widest line width. Example: width 15 and
     * height 12 pack as 15 << 10 | 12 = 0x3C0C, and 0x3C0C >> 10 & 0x3FF = 15.
     */
    public int drawString(Graphics g, String text, int x, int y, int anchor) {
        byte[] data = getFromString(text);
        return drawText(g, data, x, y, -1, -1, 0, anchor) >> 10 & 0x3FF;
    } // drawString

    public int drawTxtRes(Graphics g, int res, int x, int y, int anchor) {
        byte[] data = getFromRes(res);

        if ((data == null) || (data.length < 4)) { return 0; }

        // Same width field as drawString, but using the cached resource text.
        return drawText(g, data, x, y, -1, -1, 0, anchor) >> 10 & 0x3FF;
    } // drawTxtRes

    public int drawStringWrapped(Graphics g, String text, int x, int y, int wrap, int anchor, boolean canRecolor) {
        return drawStringWrapped(g, text, x, y, wrap, anchor);
    }

    /**
     * A fresh array from getFromString always has a zero header, so it is always broken for wrap;
     * the full packed drawText result is returned.
     */
    public int drawStringWrapped(Graphics g, String text, int x, int y, int wrap, int anchor) {
        byte[] data = null;

        if ((text == null) || (text.length() == 0)) {
            return 0;
        }

        data = getFromString(text);
        doLinebreaks(data, wrap);
        return drawText(g, data, x, y, wrap, -1, 0, anchor);
    } // drawStringWrapped

    public int drawTxtResWrapped(Graphics g, int res, int x, int y, int wrap, int anchor) {
        byte[] data;
        
        data = getFromRes(res);

        if ((data == null) || (data.length < 4)) {
            return 0;
        }
        
        // The cached array is broken in place, so later calls with the same wrap reuse its breaks.
        doLinebreaks(data, wrap);
        return drawText(g, data, x, y, wrap, -1, 0, anchor);
    } // drawTxtResWrapped

    /**
     * Keeps the caller's clip around the private version, which narrows it to the text box.
     */
    public int drawText(Graphics g, byte[] data, int x, int y, int wrap, int height, int yText, int anchor) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int ret = drawText(g, data, x, y, wrap, height, yText, anchor, false);
        g.setClip(cx, cy, cw, ch); // the caller's clip, which the wrap and height limits narrowed
        return ret;
    } // drawText

    /**
     * wrap > 0 sets the box width and horizontal clip; height > 0 clips vertically and enables
     * scrolling by yText pixels. The result packs the drawn height (or height when text overflows)
     * in the low bits, the widest line from bit 10, and HFONT_CANSCROLLUP and HFONT_CANSCROLLDOWN
     * above.
     */
    private final int drawText(Graphics g, byte[] data, int x, int y, int wrap, int height, int yText, int anchor, boolean measureOnly) {
        final boolean hTrim = wrap > 0;
        final boolean vTrim = height > 0;
        int pos = 4;
        int topEdge;
        int c;
        int retVal = 0;
        int maxW = 0;
        int dlen = data.length;
        int x1 = x;
        int y1 = y;
        int word_pix;
        // 9 is Graphics.HCENTER | Graphics.RIGHT: for these anchors the first line must be
        // measured before anything is drawn.
        boolean forceWidthCalc = (anchor & 9) != 0;
        int charHeight = line_spacing + extra_vert;

        if (pos >= dlen) {
            // String was empty
            return 0;
        } // if

        // Anchor 0 is treated as top-left.
        if (anchor == 0) {
            anchor = (Graphics.TOP | Graphics.LEFT);
        }

        // Shift the drawing position to accomodate the anchor setting.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // BASELINE is handled like BOTTOM: the whole text block is placed above y.
            y1 -= getHeight(data);
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y1 -= getHeight(data) >> 1;
        } // if

        // Record the top
        topEdge = y1;

        // Adjust the draw position for yText
        y1 -= yText;

        // Set up the clipping region
        saveClip(g);
        // With a wrap width the box is wrap pixels wide, placed left of or centred on x for right
        // or centre anchors, and clipped against the caller's clip.
        if (hTrim) {
            // Store the top-left position
            if ((anchor & Graphics.RIGHT) != 0) {
                x1 = x - wrap;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x1 = x - (wrap >> 1);
            }
            // Calculate the horizontal bounds
            if (vTrim) {
                mergeClip(g, x1, topEdge, wrap, height);
            } // if
            else {
                // No height limit: use the full clip height
                mergeClip(g, x1, topEdge, wrap, this.clipH);
            }
        } else {
            // No wrap value: use the clip width
            if ((anchor & Graphics.RIGHT) != 0) {
                // Without wrap these offsets only shape the clip box; the measuring pass below
                // still sets x1 from each line's width.
                x1 = x - clipW;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x1 = x - (this.clipW >> 1);
            }
            if (vTrim) {
                mergeClip(g, x1, topEdge, this.clipW, height);
            } // if
        } // if

        // Records the narrowed clip, so restoreClip after each glyph returns to the text box and
        // not to the caller's clip.
        saveClip(g);

        // Skip the number of lines that can't be seen...
        if (vTrim) {

            // With charHeight - extra_vert equal to line_spacing, this holds when -yText >= height
            // - line_spacing, meaning the text is scrolled down so far that its first line would
            // start below the last visible line.
            if (y1 >= (topEdge + height - (charHeight - extra_vert))) {
                // Text off the top.
                return HFONT_CANSCROLLUP;
            } // if

            // Skip the number of lines that can't be seen...
            while (y1 <= topEdge - charHeight) {
                // Each pass drops one whole line lying above the box. Example: charHeight 12,
                // yText 30: y1 goes from top - 30 to top - 18 to top - 6, so two lines are skipped
                // and the third is drawn partly clipped.
                retVal |= HFONT_CANSCROLLUP;

                // Consumes bytes through the next CR or LF; hitting the end means no line is
                // visible at all.
                for (c = 0;;) {
                    c = data[pos++] & 0xff;
                    if (pos >= dlen) {
                        break;
                    }
                    if (c == bCR || c == bLF) {
                        break;
                    }
                } // for

                if (pos >= dlen) {
                    return HFONT_CANSCROLLUP;
                } // if
                y1 += charHeight;
            } // while

            if (y1 < topEdge) {
                retVal |= HFONT_CANSCROLLUP;
            }
        } // if


        // Right-aligned or centred text needs the first line's width before drawing
        measureOnly = forceWidthCalc;

        // Start drawing
        while (pos < dlen) {
            // Space advances by gwidth[0] without drawing; bytes below 128 are standard glyphs;
            // bytes from 128 are extra glyphs, or composites once past glyphs_extra.
            c = data[pos] & 0xff;
            if ((!measureOnly) && (c >= 32)) {
                if (c == 32) {
                    x1 += gwidth[0] + (char_spacing + extra_horiz);
                } else if (c < 128) {
                    word_pix = drawGlyph(g, c - 32, x1, y1);
                    x1 += word_pix + (char_spacing + extra_horiz);
                } else {
                    c -= 128;
                    if (c < glyphs_extra) {
                        word_pix = drawGlyph(g, c + glyphs_std, x1, y1);
                        x1 += word_pix + (char_spacing + extra_horiz);
                    } else {

                        int i;
                        int off;
                        int b;
                        int map;

                        i = c - glyphs_extra;

                        // support multiple-image character builds
                        for (off = ((8)); off >= 0; off -= 8) {
                            map = extend_map[(i << 1) + 1] >> off & 0xff;
                            if (map >= 32) {
                                if (map < 128) {
                                    // ASCII component bytes map to glyph index byte - 32; bytes
                                    // from 128 map to glyphs_std + (byte - 128).
                                    b = map - 32;
                                } else {
                                    b = map - (128 - glyphs_std);
                                } // if


                                // support special characters table
                                if (b < glyphs_all) {
                                    // Each component is centred within the composite width:
                                    // composite width 7 with a 3-pixel accent gives an offset of
                                    // (7 - 3) >> 1 = 2.
                                    drawGlyph(g, b, x1 + ((gwidth[glyphs_all + i] - gwidth[b]) >> 1), y1);
                                }
                            } // if
                        } // for


                        // endof drawing multi-char block
                        word_pix = gwidth[glyphs_all + i];
                        x1 += (word_pix +
                               (char_spacing + extra_horiz));
                    } // if
                } // if
            } // if
            else if (measureOnly || ((c == bLF) || (c == bCR))) {
                // Runs on the first measuring step and at each line break. For anchors other than
                // left, it measures the coming line, including the current byte only if it is
                // printable, then sets x1 so that line ends at x or centres on it.
                if ((anchor & Graphics.LEFT) == 0) {
                    word_pix = 0;
                    int pos1 = pos;

                    if (c >= 32) {
                        word_pix = cwidth[data[pos1] & 0xff] + extra_horiz;
                    }
                    for (;;) {
                        pos1++;
                        if (!(pos1 < dlen) || (data[pos1] == bLF) ||
                            (data[pos1] == bCR)) {
                            break;
                        } // if
                        word_pix += cwidth[data[pos1] & 0xff] + extra_horiz;
                    }
                    word_pix -= char_spacing + extra_horiz;
                    if (word_pix > maxW) {
                        maxW = word_pix;
                    }
                    if ((anchor & Graphics.RIGHT) != 0) {
                        x1 = x - word_pix;
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        x1 = x - (word_pix >> 1);
                    } else {
                        x1 = x;
                    } // if
                } // if
                else {
                    // Left-anchored lines are measured after drawing as the distance advanced,
                    // which still includes the last character's gap.
                    word_pix = x1 - x;

                    if (word_pix > maxW) {
                        maxW = word_pix;
                    }
                    x1 = x;
                }

                // pos is not advanced, so the same byte is drawn on the next pass now that x1 is
                // placed.
                if (measureOnly) {
                    // width known: draw the current character on the next pass
                    measureOnly = false;
                    continue;
                }

                // Stops at the first line that would start at or below the box bottom, reporting
                // wrap in the width field.
                y1 += charHeight;

                if (vTrim) {

                    if (y1 >= (topEdge + height)) {
                        return retVal | HFONT_CANSCROLLDOWN | height | (wrap << 10);
                    }
                }
            } // if
            pos++;
        } // while

        // The last left-anchored line has no break after it, so its width is taken here.
        if ((anchor & Graphics.LEFT) != 0) {
            word_pix = x1 - x;

            if (word_pix > maxW) {
                maxW = word_pix;
            }
        } // if

        // Text runs off the bottom of the box
        if (vTrim && (y1 + charHeight) > (topEdge + height)) {
            retVal = retVal | HFONT_CANSCROLLDOWN | height | (maxW << 10);
        } else {
            // Without overflow the low field is the drawn block height: three lines of 12 with no
            // scrolling end with y1 at topEdge + 24, giving 36.
            retVal = retVal | (y1 + charHeight - topEdge) | (maxW << 10);
        } // if
        return retVal;
    } // drawText


    /**
     * Copies the glyph's width-by-height rectangle from atlas position (xpos, ypos) to x1 and y1
     * plus the glyph's vertical offset. Anchor 20 is TOP | LEFT and transform 0 leaves the region
     * untransformed. Returns the glyph width for the caller's advance.
     */
    private int drawGlyph(Graphics g, int char_num, int x1, int y1) {
        byte glyph_sx = gwidth[char_num];
        byte glyph_sy = heights[char_num];
        int x2 = x1;
        int y2 = y1 + offsets[char_num];

        // Masked to unsigned, so atlas positions run 0..255 on each axis.
        int srcX = xpos[char_num] & 0xFF;
        int srcY = ypos[char_num] & 0xFF;


        g.drawRegion(glyphs, srcX, srcY, glyph_sx, glyph_sy, 0, x2, y2, 20);

        // Sets the clip back to the text box recorded by the last saveClip.
        this.restoreClip(g);

        return glyph_sx;
    } // drawGlyph

    /**
     * Also derives the right and bottom edges that mergeClip clamps against.
     */
    private void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        clipR = clipX + clipW;
        clipB = clipY + clipH;
    } // saveClip

    private void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    } // restoreClip

    /**
     * Intersects the rectangle with the saved clip and sets the result. Example: saved clip
     * 0,0,240,320 and a request at x 200 with width 100 clamps the right edge to 240, giving width
     * 40. An empty intersection returns false and leaves the graphics clip as it was.
     */
    private boolean mergeClip(Graphics g, int x, int y, int w, int h) {
        int clipL = x;
        int clipR = x + w;
        if (clipL < this.clipX) {
            clipL = this.clipX;
        }
        if (clipR > this.clipR) {
            clipR = this.clipR;
        }
        if (clipR <= clipL) {
            return false; // Empty intersection
        }

        int clipT = y;
        int clipB = y + h;
        if (clipT < this.clipY) {
            clipT = this.clipY;
        }
        if (clipB > this.clipB) {
            clipB = this.clipB;
        }
        if (clipB <= clipT) {
            return false; // Empty intersection
        }

        g.setClip(clipL, clipT, clipR - clipL, clipB - clipT);
        return true;
    }

    // And finally, functions for complete replacement of java.lang.String

    /** length */
    public int length(byte[] strdata) {
        // Counts encoded bytes, so a two-byte extended character counts as one.
        return strdata.length - 4;
    } // length

    /** concatenation */
    public byte[] concat(byte[] data, byte[] tail) {
        // The 0xFF header reads as width 0x7FFF in doLinebreaks, so the joined text is always
        // broken afresh.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length + tail.length - 4);
        for (int i = 0; i < 4; i++) //Placeholder header bytes.
        {
            bos.write(0xff);
        }
        bos.write(data, 4, data.length - 4);
        bos.write(tail, 4, tail.length - 4);
        return bos.toByteArray();
    } // concat

    /** set character at location */
    public byte[] setCharAt(byte[] data, int pos, int c) {
        // 0xFF stands for "no encoding found"; when c has no map entry, the array is returned
        // untouched.
        byte b = (byte) (0xff);
        // pos counts from the body, past the header; positions at or beyond the end change
        // nothing.
        pos += 4;
        if (pos < data.length) {
            if ((c & CHARMASK) >= 0x80) {
                c = (char)(0xC080 | ((c << 2) & 0x1F00) | (c & 0x3F));
                for (int i = 0; i < (chars_extend << 1); i += 2) {
                    if (c == extend_map[i]) {
                        b = (byte) (0x80 + (i >> 1) + glyphs_extra);
                        break;
                    }
                }
            } else {
                b = (byte) (c & 0x7F);
            }
            if (b != (byte) 0xff) {
                data[pos] = b;
                //Reset the header bytes.
                for (int i = 0; i < 4; ++i)
                {
                    // Clearing the cached width makes doLinebreaks recompute breaks for the
                    // changed text.
                    data[i] = (byte)0xff;
                }
            }
        }
        return data;
    } // setCharAt

    /** substring() 1 */
    public byte[] substring(byte[] strdata, int beg) {
        return substring(strdata, beg, strdata.length - (beg + 4));
    } // substring

    /** substring() 2 */
    public byte[] substring(byte[] strdata, int beg, int len) {
        byte[] str = null;

        if (len == 0)
            return new byte[4];
        else if (beg == 0 && len == strdata.length - 4)
        {
            return strdata;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream(4 + len);

        for (int i = 0; i < 4; i++) {
            //Placeholder header bytes.
            bos.write(0xff);
        }

        // A length running past the end is cut to what remains: 10 characters, beg 3 and len 20
        // give 7.
        if (len > (strdata.length - (beg + 4))) {
            len = strdata.length - (beg + 4);
        }

        bos.write(strdata, 4 + beg, len);
        str = bos.toByteArray();
        return str;
    } // substring


    /**
     * Works in place on strdata. chrX is encoded as getFromString would; if it cannot be encoded,
     * the text is returned unchanged. Each hit of chr is overwritten and the search resumes one
     * byte later, until _indexOf returns 3.
     */
    public byte[] replace(byte[] strdata, char chr, char chrX) {
        int co = 4;
        byte byChar = (byte) (0xff);

        if ((chrX & CHARMASK) >= 0x80) {
            chrX = (char) (0xC080 | ((chrX << 2) & 0x1F00) | (chrX & 0x3F));

            for (int i = 0; i < (chars_extend << 1); i += 2) {
                if (chrX == extend_map[i]) {
                    byChar = (byte) (0x80 + (i >> 1) + glyphs_extra);
                    break;
                }
            }
        }
        else {
            byChar = (byte) (chrX & 0x7F);
        }


        if (byChar == (byte) (0xff)) {
            return strdata;
        }


        // run through...replacing 
        while ((co = _indexOf(strdata, chr, co, true)) >= 4) {
            strdata[co++] = byChar;
        }

        //Reset the header bytes.
        for (int i = 0; i < 4; ++i) {
            strdata[i] = (byte)0xff;
        }
        return strdata;
    } // replace

    public byte[] replaceX(byte[] workData, String matchData, String newData) {
        return replaceX(workData, getFromString(matchData), getFromString(newData));
    }

    /**
     * A greedy replacement of a compressed string with a compressed replacement.
     * Should be circumvented whenever possible, obviously.
     * @param workData The string to have the data replaced within it.
     * @param matchTemp The string to replace.
     * @param replaceTemp The replacement string.
     * @return The new string, with the old data replaced.
     */
    public byte[] replaceX(byte[] workData, byte[] matchTemp, byte[] replaceTemp) {
        // Scans the body, growing a match byte by byte; a full match writes the replacement body
        // and skips the matched bytes, otherwise one byte is copied and matching restarts at the
        // next position. A result is only built when something was replaced; otherwise workData
        // itself comes back with its header unchanged.
        int workIndex;
        int matchIndex;
        int workLength;
        int matchLength;
        byte[] resultData;
        boolean replaced;

        if ( (workData==null) || (workData.length==0) || 
             (matchTemp==null) || (matchTemp.length<=4)) {
            return workData;
        }

        workIndex=4;
        matchIndex=0;
        workLength=workData.length;
        matchLength=matchTemp.length-4;
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream(workLength);
        replaced = false;
        for (int i=0;i<4;i++) {
            //Placeholder header bytes.
            bos.write(0xff);
        }
        while (workIndex<workLength) {
            while ( (workIndex+matchIndex<workLength) &&
                    (workData[workIndex+matchIndex]==matchTemp[matchIndex+4]) ) {
                matchIndex++;
                if (matchIndex==matchLength) {
                    replaced = true;
                    bos.write(replaceTemp, 4, replaceTemp.length - 4);
                    workIndex+=matchIndex;
                    matchIndex=0;
                }
            }
            matchIndex=0;
            if (workIndex<workLength) {
                bos.write(workData[workIndex++]);
            }
        }
        if (replaced) { resultData = bos.toByteArray(); }
        else { resultData = workData; }
        return resultData;
    }

    /** charAt() */
    public char charAt(byte[] workData, int loc) {
        // Returns char 0 for positions past the end.
        char chrX = (char) 0;
        loc += 4;
        if (loc < workData.length) {
            // Masking a sign-extended byte with 0xFFFF turns 0x8C into 0xFF8C, so any byte from
            // 0x80 takes the extend_map branch.
            chrX = (char) (workData[loc] & CHARMASK);
            if (chrX < 0x0080) {
                return chrX;
            }
            else {
                // Shift binds looser than minus, so this is ((b ^ 0xFFFFFF80) - glyphs_extra) <<
                // 1, the even map slot holding the code that the next line unpacks.
                chrX = extend_map[(workData[loc] ^ 0xFFFFFF80) -
                                            glyphs_extra<<1];
                chrX = (char) ((chrX&0x1F00)>>2 | (chrX&0x3F));
            }
        }
        return chrX;
    }

    public int indexOf(byte[] strdata, int chr) {
        // Returns the body index, or -1 when _indexOf's not-found value 3 has 4 taken off.
        return _indexOf(strdata, chr, 4, true) - 4;
    } // indexOf

    public int indexOf(byte[] strdata, int chr, int start) {
        return _indexOf(strdata, chr, start + 4, true) - 4;
    } // indexOf

    public int lastIndexOf(byte[] strdata, int chr) {
        // Searches backwards from the last byte down to the first body byte.
        return _indexOf(strdata, chr, strdata.length - 1, false) - 4;
    } // lastIndexOf

    public int lastIndexOf(byte[] strdata, int chr, int start) {
        return _indexOf(strdata, chr, start + 4, false) - 4;
    } // lastIndexOf

    /**
     * Encodes chr as getFromString does and compares bytes, returning an absolute index or 3 when
     * nothing matches. An extended character with no map entry encodes as 0, the same byte
     * getFromString stores for such characters, so those are what it finds.
     */
    private int _indexOf(byte[] strdata, int chr, int start, boolean forward) {
        byte byChar = 0;

        if ((chr & CHARMASK) >= 0x80) {
            chr = (char) (0xC080 | ((chr << 2) & 0x1F00) | (chr & 0x3F));

            for (int i = 0; i < (chars_extend << 1); i += 2) {
                if (chr == extend_map[i]) {
                    byChar = (byte)(0x80 + (i >> 1) + glyphs_extra);
                    break;
                }
            }
        }
        else {
            byChar = (byte) (chr & 0x7F);
        }

        // run through... 
        int inc = (forward ? 1 : -1);
        // Backward scans stop before index 3, so header bytes are never matched.
        int end = (forward ? strdata.length : 4 - 1);

        for (int i = start;
                ((forward && i < end) ||
                (!forward && i > end)); i += inc) {
            if (byChar == strdata[i]) {
                return i;
            }
        }

        return 4 - 1;
    } // _indexOf


    static final int PNG_foNt=0x666f4e74; // "foNt"
    /**
     * Chunk types are their four ASCII letters read as a big-endian int, matching the tag that
     * generateColors reads.
     */
    static final int PNG_PLTE=0x504c5445; // "PLTE"
    static final int PNG_tRNS=0x74524e53; // "tRNS"
    static final int PNG_IEND=0x49454e44; // "IEND"



    /**
     * Working register for the CRC that recolourPalette computes and writes into the palette
     * chunk.
     */
    protected long png_crc;
    protected static final long png_crc_reset = 0xFFFFFFFFL;
    private static long[] png_laCRC = new long[256];

    // CRC-32 lookup table for PNG chunks
    static {
        int crc_top = 256;
        int n = 0;
        for (int i = 0; i < crc_top; i++) {
            long c = i;
            for (int k = 0; k < 8; k++) {
                // Eight shift steps per table entry, XORing in the reflected CRC-32 polynomial
                // whenever the low bit is set.
                c = (c & 0x00000001L) == 0x1L ? 0xEDB88320L ^ (c >> 1) : c >> 1;
            }
            png_laCRC[n++] = c;
        }
    }

    /**
     * Bits 21 and 22, above the width field at bits 10-19 and the height in the low bits of
     * drawText's result.
     */
    public static final int HFONT_CANSCROLLUP = 0x0200000;
    public static final int HFONT_CANSCROLLDOWN = 0x0400000;
    public static final int HFONT_HEIGHT = 767;

    /**
     * One atlas per shade, built by generateColors; null when no recolour table was given.
     */
    private Image[] fntImage = null;
    private int numShades = 0;
    private int curShade = 0;
    /**
     * ARGB colour built by applyColour: alpha in the top byte, then red, green, blue.
     */
    int rectColour=0xFFFFFF;


    /**
     * These equal the buffer sizes the canScroll constructor passes: 32 when it is false, -1 when
     * true.
     */
    static final int DEFAULT_HOMAGE_BUFFERSIZE = 32;
    static final int FLAG_HOMAGE_NO_RT_DEPACK = -1;

    /**
     * COLOUR_NO_CHANGE and COLOUR_WHITE share -1, and decodeColour turns -1 into white.
     */
    static final int COLOUR_NO_CHANGE = -1;
    static final int COLOUR_WHITE = -1;
    static final int COLOUR_RED = -2;
    static final int COLOUR_GREEN = -3;
    static final int COLOUR_BLUE = -4;
    static final int COLOUR_YELLOW = -5;
    static final int COLOUR_MAGENTA = -6;
    static final int COLOUR_CYAN = -7;

    static final int COLOUR_LIGHT_GREY = -8;
    static final int COLOUR_MID_GREY = -9;
    static final int COLOUR_MID_GREY_INVERSE = -10;
    static final int COLOUR_DARK_GREY = -11;
    static final int COLOUR_BLACK = -12;
    static final int COLOUR_DARK_GREY_INVERSE = -13;
    static final int COLOUR_BLACK_INVERSE = -14;

    // Inversion flag carried alongside a decoded colour.
    static final int SHADING_INVERT_FLAG = 0x1000000;

    /**
     * Stays -1 until readBin stores the header's top three bits, a value from 0 to 7.
     */
    int typeOfFont = -1;

    static final int TYPE_OF_FONT_HOMAGE = 1;
    static final int TYPE_OF_FONT_PACKED = 2;
    static final int TYPE_OF_FONT_STRIPPED = 3;
    static final int TYPE_OF_FONT_RECTS = 4;




    private static final byte bLF = (byte)10; //Line Feed character.
    private static final byte bCR = (byte)13; //Carriage Return character.
    private static final byte bSPACE = (byte)32; //Space character.
    private static final byte bXTEND = (byte)0x80; //Extended character marker.


    /**
     * Overwritten by every saveClip, so they describe the clip of the latest drawText call on this
     * instance.
     */
    private int clipX; // saves the current clip region
    private int clipY;
    private int clipW;
    private int clipH;
    private int clipR;
    private int clipB;
} // HFont
