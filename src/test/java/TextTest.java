/*
 * Checks text helpers: the code-date test of the date class, splitting, word wrapping with a
 * bitmap font, and the game font drawn inside the phone emulator. The last test also builds a font
 * whose glyph image follows its metrics in one stream, with a palette to recolour it.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest
{
	@Test
	public void aCodeDateIsVerifiedUntilTheEndOfItsDay() throws Exception
	{
		BDate date = new BDate(2008, 6, 15);
		// With a date of 15 June 2008, codes dated that day or later pass and earlier ones fail; a
		// prefix before the eight digits is allowed, while seven digits or null fail.
		assertTrue(date.verified("20080615"));
		assertTrue(date.verified("CODE20080616"));
		assertTrue(date.verified("20080701"));
		assertTrue(date.verified("20090101"));
		assertFalse(date.verified("20080614"));
		assertFalse(date.verified("20080531"));
		assertFalse(date.verified("20071231"));
		assertFalse(date.verified("2008061"));
		assertFalse(date.verified(null));
	}

	@Test
	public void splitCutsAtTheDelimiterAndLineBreaksDroppingEmptyTokensAndComments() throws Exception
	{
		assertArrayEquals(new String[] { "a", "b c", "d" }, ST.split(" a | b c ||d", '|'));
		assertArrayEquals(new String[] { "x", "y", "z" }, ST.split("x,y // y, not\nz", ','));
		assertArrayEquals(new String[] { "one", "two" }, ST.split("one\r\ntwo\n", '\n'));
		assertArrayEquals(new String[] { "ab" }, ST.split("a\tb,", ','));
		assertNull(ST.split("no delimiter", '|'));
		assertNull(ST.split("   ", '|'));
		assertNull(ST.split(null, '|'));
	}

	@Test
	public void wrapTextBreaksAtSpacesWithinTheWidthAndKeepsLongWordsAndLineBreaks() throws Exception
	{
		BFont font = new BFont();
		font.mHFont = new HFont(getClass().getResourceAsStream("/f16.hf"));
		font.mHFont.setCharSpacing(-1);
		String text = "Each note hit adds to your score and your streak\nA miss ends it unbelievably-long-word-here ok";
		// The wrap width is that of the first five words, so every wrapped line must stay narrower
		// than it, except the line holding the word too long to break.
		int width = font.mHFont.stringWidth("Each note hit adds to");
		String wrapped = font.WrapText(text, width);
		String[] lines = wrapped.split("\n");
		assertEquals(lines.length, font.WrapLines);
		for (String line : lines)
			if (!line.contains("unbelievably"))
				assertTrue(line, font.mHFont.stringWidth(line.trim()) < width);
		assertTrue(wrapped.contains("streak\nA miss"));
		assertTrue(wrapped.contains("\nunbelievably-long-word-here"));
		// Wrapping only moves line breaks and spaces, so with both removed the text is unchanged.
		assertEquals(text.replace("\n", " ").replace(" ", ""), wrapped.replace("\n", "").replace(" ", ""));
	}

	@Test
	public void theGameFontsDrawWithTheirGlyphsReturnTheWidthAndKeepTheCallersClip() throws Exception
	{
		Phone phone = Phone.start();
		Class<?> hfont = phone.type("HFont");
		Graphics g = Image.createImage(240, 60).getGraphics();
		Object font = hfont.getConstructor(String.class, int.class).newInstance("/f16", 0);
		int width = (Integer) Phone.call(font, "stringWidth", "Paper Engines");
		int drawn = (Integer) Phone.call(font, "drawString", g, "Paper Engines", 0, 0, 0);
		assertEquals(width + (Integer) Phone.get(font, "char_spacing"), drawn); // the advance after the last glyph too

		g.setClip(10, 10, 200, 40);
		Phone.call(font, "drawStringWrapped", g, "Paper Engines by Nova Static", 20, 12, 60, 0);
		// The wrapped drawing may narrow the clip, but it must hand the caller's clip back
		// unchanged.
		assertArrayEquals(new int[] { 10, 10, 200, 40 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });

		// A substring from 0 to 0 yields an empty glyph string, and joining it with a five-letter
		// one gives length 5.
		byte[] empty = (byte[]) Phone.call(font, "substring", Phone.call(font, "getFromString", "Paper"), 0, 0);
		assertEquals(0, Phone.call(font, "length", empty));
		assertEquals(5, Phone.call(font, "length", Phone.call(font, "concat", empty, Phone.call(font, "getFromString", "Paper"))));

		// a font whose glyphs come in the same stream, with a palette to recolour
		BufferedImage glyphs = new BufferedImage(256, 48, BufferedImage.TYPE_BYTE_INDEXED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(glyphs, "png", png);
		Object recoloured = hfont.getConstructor(java.io.InputStream.class, int[][].class).newInstance(
			new SequenceInputStream(TextTest.class.getResourceAsStream("/f16.hf"), new ByteArrayInputStream(png.toByteArray())),
			new int[][] { { 0x000000, 0xFF0000 } });
		// The palette and blank image change no advance: drawing returns the same width as the
		// plain font.
		assertEquals(drawn, Phone.call(recoloured, "drawString", g, "Paper Engines", 0, 0, 0));
	}
}
