import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//database of static song properties
public final class BSongData
	{
	//song difficulty
	public static final byte EASY = 0;
	public static final byte MEDIUM = 1;
	public static final byte EXPERT = 2;
	
	//the location venue index for this song
	public int venue = 0;
	
	//the location index for this song
	public byte index = 0;
	
	//the singer(s) of this song
	public String artist = null;
	
	//song title
	public String title = null;
	
	//name of the file for this song
	public String file = null;
	
	//date song was recorded/entered into the game
	public int date = 0;
	
	//high score for this song
	public int [] score = null;
	
	//high number of stars for this song
	public byte [] stars = null;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public BSongData (int v, int i, String a, String t, String f, int d)
		{
		venue = v;
		// Stored as a byte, so values over 127 wrap negative, and check then compares the wrapped
		// value.
		index = (byte)i;
		artist = a;
		title  = t;
		file = f;
		date = d;
		
		//init score and star arrays
		init ();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public BSongData () 
		{
		init ();
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void init () 
		{
		int i;
		if (score != null) 
			{
			score = null;
			System.gc ();
			}
		if (stars != null) 
			{
			stars = null;
			System.gc ();
			}
		// There is one slot per difficulty, indexed by EASY, MEDIUM and EXPERT.
		score = new int [3];
		stars = new byte [3];
		for (i = 0; i < 3; i++) 
			score [i] = stars [i] = 0;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public int getTotalScore () 
		{
		return score [0] + score [1] + score [2];
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public int getScore (int d) 
		{
		// Any difficulty outside 0 to 2 reads as 0 rather than throwing.
		if (d < 0 || d > 2)
			return 0;
		else
			return score [d];
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public int getStars (int d) 
		{
		if (d < 0 || d > 2)
			return 0;
		else
			return stars [d];
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean check (int v, int i) 
		{
		if (venue == v && index == i)
			return true;
		else
			return false;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public static String getLevelLabel (int l) 
		{
		if (l == 0)
			return BCanvas.bab (BabbleDefs.TXT_EASY);
		else if (l == 1)
			return BCanvas.bab (BabbleDefs.TXT_MEDIUM);
		else if (l == 2)
			return BCanvas.bab (BabbleDefs.TXT_EXPERT);
		else
			return BCanvas.bab (BabbleDefs.TXT_UNKNOWN);
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void setData (DataOutputStream dos, boolean init) 
		{
		if (dos == null)
			return;
		
		// The write order must match getData exactly: short venue, byte index, three UTF strings,
		// short date, then int score and byte stars for each difficulty. venue and date keep only
		// 16 bits.
		int i = 0;
		
		//try to write data to output stream
		try 
			{
			//initialize high scores for this song for all difficulties
			if (init)
				init ();

			
			//write the location venue index for this song
			dos.writeShort (venue);
			
			//write the location index for this song
			dos.writeByte (index);
			
			//write the singer(s) of this song
			dos.writeUTF (artist);
			
			//write song title
			dos.writeUTF (title);
			
			//write name of the file for this song
			dos.writeUTF (file);
			
			//write date song was recorded/entered into the game
			dos.writeShort (date);

			//iterate for each difficulty
			for (i = 0; i < 3; i++) 
			{
				//write high score for this difficulty
				dos.writeInt(score[i]);
				
				//write high score stars for this difficulty
				dos.writeByte(stars[i]);
			}
			} 
		catch (IOException ioe) 
			{
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void getData (DataInputStream dis) throws IOException
		{
		if (dis == null)
			return;
		
		// Scores are reset first, so any difficulty not read in full stays at 0.
		int i = 0;
		
		//try to read data from input stream
		try 
		{
			//initialize high scores for this song for all difficulties
			init();
			
			//read the location venue index for this song
			venue = dis.readShort ();
			
			//read the location index for this song
			index = dis.readByte ();
			
			//read the singer(s) of this song
			artist = dis.readUTF ();
			
			//read song title
			title = dis.readUTF ();
			
			//read name of the file for this song
			file = dis.readUTF();
			
			//read date song was recorded/entered into the game
			date = dis.readShort ();

			//iterate for each difficulty
			for (i = 0; i < 3; i++) 
			{
				// Score is read before stars, in the same order setData writes them.
				score[i] = dis.readInt();
				stars[i] = dis.readByte();
			}
		} 
		catch (IOException ioe) 
		{
			throw ioe; // the caller keeps only the songs read in full
		}
		}

		//debug cheat setting top score and stars
	public void cheat (int i)

		{
		// Makes sure the score and star arrays exist before they are set.
		if(this.score==null)
			init ();

		if(i>=0 && i<3) //valid level
			{
			this.score [i]=9999;		//set cheat score to a predetermined number
			this.stars [i]=5;			//and winner! :)
			}
		}

	}
