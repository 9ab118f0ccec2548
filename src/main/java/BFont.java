public final class BFont 
	{
	public static final byte UP		= -1;
	public static final byte DOWN	= 1;

	public static final byte LEFT	= 0;
	public static final byte CENTER	= 1;
	public static final byte RIGHT	= 2;

	public static final int NUM_CHR	= 256;
	
	public int fontHeight		= 0;
	public int fontVSpacing		= 1;
	public HFont mHFont			= null;
	int WrapLines;
	public static int lastPosX=0; //x of the first line drawn
	public static int lastPosY=0; //vertical centre of the last line drawn

	////////////////////////////////////////////////////////////////////////////////////////////////
	public BFont () 
		{
		}
	public BFont (String inFile) 
		{
		mHFont = new HFont (inFile);
		// The font's own character gap is tightened by one pixel, and no extra line gap is added.
		mHFont.setCharSpacing (-1);
		fontHeight = mHFont.getHeight ();
		fontVSpacing = 0;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public static BFont loadFont (String aFile, int size) 
		{
		//get font name
		//example "GEORGIA20.fdat"
		int textStart = 0;
		// The name must contain ".fdat", or indexOf returns -1 and substring throws. For example,
		// "GEORGIA20.fdat" loads "/GEORGIA20".
		int textEnd = aFile.indexOf (".fdat");
		aFile = aFile.substring (textStart, textEnd);
		System.out.println ("font= " + aFile+" test");
		BFont f = new BFont ("/" + aFile);
		return f;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//used for score in game rendering
	public void drawTextBottom (BCanvas canvas, String inStr) 
		{
		// The text is centred two font heights above the screen bottom.
		drawText (canvas, inStr, BBuild.CX, BBuild.HEIGHT - fontHeight * 2, CENTER, -1);
		}
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void drawText (BCanvas canvas, String inStr, int inY, int inVertFlip) 
		{
		drawText (canvas, inStr, BBuild.CX, inY, CENTER, inVertFlip);
		}
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void drawText (BCanvas canvas,String inStr, int inVertFlip) 
		{
		drawText (canvas, inStr, BBuild.CX, BBuild.HEIGHT - fontHeight, CENTER, inVertFlip);
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void drawText (BCanvas canvas, String inStr, int inX, int inY, int inHoriFlip, int inVertFlip) 
		{
		// Uses the whole screen as the box and skips no lines.
		drawText (canvas, inStr, inX, inY, BBuild.WIDTH, BBuild.HEIGHT, inHoriFlip, inVertFlip, 0);
		}
	////////////////////////////////////////////////////////////////////////////////////////////////
	//removes all line break characters
	public static String UnWrap (String inStr) 
			{
			if (inStr == null)
				return null;
			
			int len = inStr.length ();
			String result = "";
			
			for (int i=0; i<len; i++) 
				{
				char ch = inStr.charAt (i);
				if (ch != '\n' && ch !='\r')
					{
					result = result + ch;
					}
				}
			return result;
			}

	/**
	 * MaxLen is in pixels, summed from charWidth. It returns the text with '\n' inserted and
	 * stores the line count in WrapLines.
	 */
	public String WrapText (String inStr, int MaxLen) 
		{
		if (inStr == null)
			return null;
		
		int len = inStr.length ();
		char ch;
		
		int wordLen = 0;
		boolean CanBreak = true;
		String currentWord = "";
		String writeWord = "";
		String ResultText = "";
		int wrappedlen = 0;
		int lines = 1;
		
        try
		{
		for (int i = 0; i < len; i++) 
			{
			ch = inStr.charAt (i);
			
			CanBreak = true;
			// check look ahead for hyphen in "-- words"
			if (ch == ' ' && i + 1 < len && inStr.charAt (i + 1) == '-')
				{
				// A space before '-' is glued into the current word, so a dash never starts a new
				// line.
				CanBreak = false;
				}
			
			// On a forced break the pending word joins the line if it fits, or else goes on a line
			// of its own after it.
			if (ch == '\n' || ch == '\r') // forced line break
				{
				if (wordLen + wrappedlen < MaxLen) // just fits on this line
					{
					writeWord = writeWord + currentWord;
					wrappedlen = wrappedlen + wordLen;
					
					//reset word & wordLen
					currentWord = "";
					wordLen = 0;
					}
				
				ResultText = ResultText + writeWord;
				ResultText = ResultText + '\n';
				lines++;

				// word that didn't fit goes on its own line
				if(currentWord.length()!=0)
					{
						ResultText = ResultText + currentWord;
						ResultText = ResultText + '\n';
						lines++;
					}


				writeWord = "";
				wrappedlen = 0;
				currentWord = "";
				wordLen = 0;
				}
			else if (ch == ' ' && CanBreak) // ok to split at spaces
				{
				
				if (wordLen + wrappedlen < MaxLen) // just fits on this line
					{
					writeWord = writeWord + currentWord; // add word
					wrappedlen = wrappedlen + wordLen;
					}
				else
					{
					// A word wider than MaxLen on an empty line is kept whole and never split.
					if (writeWord.length () == 0) // no words written yet
						{
						writeWord = writeWord + currentWord;
						wrappedlen = wrappedlen + wordLen;
						}
					else 
						{
						ResultText = ResultText + writeWord; // write words
						ResultText = ResultText + '\n'; // add wrap char
						lines++;
						
						writeWord = ""; // reset write word
						writeWord = writeWord + currentWord; // add word
						wrappedlen = 0; // reset wrap length
						wrappedlen = wrappedlen + wordLen;
						}
					}
				
				// reset word
				currentWord = "";
				wordLen = 0;
				
				//if the space still fits on this line
				if (wrappedlen + charWidth (ch) < MaxLen)
					{
					// The space is kept only while the line stays under MaxLen. Otherwise the line
					// is flushed and the space dropped.
					writeWord = writeWord + ch; // add whitespace
					wrappedlen = wrappedlen + charWidth (ch);
					}
				else 
					{
					ResultText = ResultText + writeWord; // write words
					ResultText = ResultText + '\n'; // add wrap char
					lines++;
					
					writeWord = ""; // reset write word
					wrappedlen = 0; // reset wrap length
					}
				}
			else 
				{
				currentWord = currentWord + ch;
				wordLen = wordLen + charWidth (ch);
				}
			} // for
			// finish writing at end of text

			if (wordLen > 0 || wrappedlen > 0) 
				{
				// Flushes the last line and the word still pending when the text ends.
				if (wordLen + wrappedlen < MaxLen) // just fits on this line
					{
					ResultText = ResultText + writeWord;
					
					ResultText = ResultText + currentWord; // add word and whitespace
					}
				else
					{
					ResultText = ResultText + writeWord;
					ResultText = ResultText + '\n'; // add wrap char
					lines++;
					
					ResultText = ResultText + currentWord; // add word and whitespace
					}
				}
			WrapLines = lines;
			return ResultText;
		}catch (Exception e)
			{
			// On any failure the text built so far is returned.
			WrapLines = lines;
			return ResultText;
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	//draws lines separated by '\n', skipping the first skipLines lines;
	//inVertFlip is the line step direction (UP or DOWN)
	public void drawText (BCanvas canvas, String inStr, int inX, int inY, 
						  int inWidth, int inHeight,
						  int inHoriFlip, int inVertFlip, 
						  int skipLines) 
		{
		// Lines up to skipLines are counted but not drawn. lastPosX records the x of the first
		// line actually drawn.
		if (inStr == null)
			return;
		
		int next = 0;
		int first = 0;
		String tStr = "";
		int wordX = 0;
		int lines = 0;
		int lineW = 0;

		int y = inY;
		boolean FirstLine=true;
		
		while (true) 
			{
			next = inStr.indexOf ('\n', first); // check for new line chars
			if (next >= 0) // found
				{
				lines++;			

				if (lines > skipLines)
					{
					tStr = inStr.substring (first, next); // get a line

					lineW = textWidth (canvas, tStr);
					
					// calculate horizontal and vertical where to draw the text
					wordX = getLineX (inHoriFlip, inX, lineW);
					if (FirstLine)
						{
						lastPosX=wordX;			
						FirstLine=false;
						}
					
					// render the text on the screen
					renderText (canvas, tStr, wordX, y);
					
					// The step is the line height times inVertFlip. For example, height 12 with
					// DOWN moves 12 pixels down.
					y = y + (fontHeight + fontVSpacing) * inVertFlip;
					
					// Drawing stops once the next line would pass inY + inHeight. With UP, y only
					// shrinks, so this never triggers.
					if (y + fontHeight + fontVSpacing > inY + inHeight) // past bottom
						{
						tStr = null;
						break;
						}
					}
				
				first = next + 1; // next line
				tStr = null;
				} 
			else 
				break; // no more lines
			}
		// finish writing the last chars
		if (y + fontHeight + fontVSpacing <= inY + inHeight && first < inStr.length () && lines >= skipLines)
			{
			// get substring from last line break, to end of text
			tStr = inStr.substring (first, inStr.length ());

			lineW = textWidth (canvas, tStr);
			
			// calculate horizontal and vertical where to draw the text
			wordX = getLineX (inHoriFlip, inX, lineW);
			if (FirstLine)
				{
				lastPosX=wordX;			
				FirstLine=false;
				}

			// render the text on the screen
			renderText (canvas, tStr, wordX, y);
			tStr =null;
			}
		tStr = null;

		// The clip is cleared after every call, whatever the caller had set.
		canvas.clearClip ();
		}
	////////////////////////////////////////////////////////////////////////////////////////////////
	public int getLineX (int inHoriFlip, int inX, int lineW) 
		{
		int nx = inX;
		switch (inHoriFlip) 
			{
			case LEFT :
				nx = inX;
				break;
			
			case CENTER :
				nx = (inX) - lineW / 2;
				break;
			
			case RIGHT :
				nx = (inX) - lineW;
				break;
			}
		return nx;
		}
	////////////////////////////////////////////////////////////////////////////////////////////////
	public int getLinesPerPage (int inHeight) 
		{
		return inHeight / (fontHeight + fontVSpacing);
		}
	////////////////////////////////////////////////////////////////////////////////////////////////
	public int getLineHeight () 
		{
		return fontHeight + fontVSpacing;
		}
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void renderText (BCanvas canvas, String inStr, int x, int inY) 
		{
		if (inStr == null)
			return;
		int y=inY;
		// lastPosY stores the line's vertical centre, while drawString still gets the top y.
		y += (fontHeight >> 1);

		lastPosY=y;
		mHFont.drawString (canvas.graphics, inStr, x, inY, 0);
		}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public int charWidth (char ch) 
		{
		return mHFont.charWidth (ch);
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public int textWidth (BCanvas canvas, String text) 
		{
		int tw = 0;
		char ch;
		int len = text.length ();
		boolean bound = true;
		for (int i = 0; i < len; i++) 
			{
			ch = text.charAt (i);
			tw += charWidth (ch);
			
			// The width stops at the first character past the canvas bound and excludes that
			// character.
			bound = canvas.wBound (tw);
			
			if (bound == false)
				return (tw - charWidth (ch));
			}
		return tw;
		}
	}
