import static org.junit.Assert.*;

import org.junit.Test;

public class TextTest
{
	@Test
	public void aCodeDateIsVerifiedUntilTheEndOfItsDay() throws Exception
	{
		BDate date = new BDate(2008, 6, 15);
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
		int width = font.mHFont.stringWidth("Each note hit adds to");
		String wrapped = font.WrapText(text, width);
		String[] lines = wrapped.split("\n");
		assertEquals(lines.length, font.WrapLines);
		for (String line : lines)
			if (!line.contains("unbelievably"))
				assertTrue(line, font.mHFont.stringWidth(line.trim()) < width);
		assertTrue(wrapped.contains("streak\nA miss"));
		assertTrue(wrapped.contains("\nunbelievably-long-word-here"));
		assertEquals(text.replace("\n", " ").replace(" ", ""), wrapped.replace("\n", "").replace(" ", ""));
	}
}
