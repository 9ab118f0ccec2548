import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

/**
 * This class is the game engine
 * It handles the midi events & renders the notes
 * It interacts with the calling scene via callback interface
 */
public final class Fret implements PlayerListener
{
	/** PERIOD OF TIME WITHOUT NOTES BEFORE A SONG IS CONSIDERED FINISHED */
	public static final int SONG_END_PADDING = 1000;
	
	/** PADDING FOR A NOTE HOLD THAT WILL NOT MUTE THE GUITAR ON A NOTE-LOST-HOLD EVENT */
	public static final byte NOTE_HOLD_PADDING = 8;
	/** POSSIBLE CHORD TYPE : G */
	public static final byte CHORD_TYPE_100 = 0;
	/** POSSIBLE CHORD TYPE : R */
	public static final byte CHORD_TYPE_010 = 1;
	/** POSSIBLE CHORD TYPE : Y */
	public static final byte CHORD_TYPE_001 = 2;
	/** POSSIBLE CHORD TYPE : G,R */
	public static final byte CHORD_TYPE_110 = 3;
	/** POSSIBLE CHORD TYPE : R,Y */
	public static final byte CHORD_TYPE_011 = 4;
	/** POSSIBLE CHORD TYPE : G,Y */
	public static final byte CHORD_TYPE_101 = 5;
	/** POSSIBLE CHORD TYPE : G,R,Y */
	public static final byte CHORD_TYPE_111 = 6;
	/** TRUTH STATE FOR GUITAR CHANNELS */
	public static final byte[] CHORD_100 = { 1, 0, 0 };
	/** TRUTH STATE FOR GUITAR CHANNELS */
	public static final byte[] CHORD_010 = { 0, 1, 0 };
	/** TRUTH STATE FOR GUITAR CHANNELS */
	public static final byte[] CHORD_001 = { 0, 0, 1 };
	/** TRUTH STATE FOR GUITAR CHANNELS */
	public static final byte[] CHORD_110 = { 1, 1, 0 };
	/** TRUTH STATE FOR GUITAR CHANNELS */
	public static final byte[] CHORD_011 = { 0, 1, 1 };
	/** TRUTH STATE FOR GUITAR CHANNELS */
	public static final byte[] CHORD_101 = { 1, 0, 1 };
	/** TRUTH STATE FOR GUITAR CHANNELS */
	public static final byte[] CHORD_111 = { 1, 1, 1 };
	
	/** CHORD CHANNELS WITH A SINGLE NOTE */
	public static final byte[][] SINGLE_CHORD_110 = { {1,0,0} , {0,1,0} };
	/** CHORD CHANNELS WITH A SINGLE NOTE */
	public static final byte[][] SINGLE_CHORD_011 = { {0,1,0} , {0,0,1} };
	/** CHORD CHANNELS WITH A SINGLE NOTE */
	public static final byte[][] SINGLE_CHORD_101 = { {1,0,0} , {0,0,1} };
	/** CHORD CHANNELS WITH A SINGLE NOTE */
	public static final byte[][] SINGLE_CHORD_111 = { {1,0,0} , {0,0,1} , {0,1,0} };
	
	/** WHETHER THE GUITAR TRACK IS CURRENTLY AUDIBLE */
	public boolean playing = false;
	
	/** THE DIFFERENT MIDI CLIPS USED IN THE GAME : WE LOAD ONE CLIP FOR THE WHOLE GAME MAX */
	public static Player clip = null;
	/** MIDI CONTROL USED TO MUTE/NORMALIZE GUITAR VOLUME */
	public MIDIControl control = null;
	/** VOLUME CONTROL USED TO MUTE/NORMALIZE GUITAR VOLUME -- ONLY USED IF MIDICONTROL NOT SUPPORTED */
	public VolumeControl vControl = null;
	/** EVENT HANDLER USED TO PASS EVENTS BACK TO THE SCENE */	
	public FretEventHandler FH = null;
	/** NUMBER OF STRINGS IN THIS FRET */
	public static int numStrings = 0;
	
	/** SCREEN PIXEL THE NOTES CAN COLLIDE WITH */
	public static final byte COLLISION_RANGE = 16;
	/** DEFAULT FRET RATE - SONG TIME PER SCREEN PIXEL */
	public static int rate = 16;
	/** TOP OF THIS FRETS DISPLAY -- USED TO MAKE RENDERING EFFICIENT */	
	public static int top = 0;
	/** BOTTOM OF THIS FRETS DISPLAY -- USED TO MAKE RENDERING EFFICIENT */
	public static int bottom = 0;
	/** HEIGHT OF THIS FRET DISPLAY -- USED TO MAKE RENDERING EFFICIENT */
	public static int height = 0;
	/** CENTER OF THIS FRET DISPLAY -- USED TO MAKE RENDERING EFFICIENT */
	public static int center = 0;
	/** ONE THIRD OF THIS FRET DISPLAY HEIGHT -- USED TO MAKE RENDERING EFFICIENT */
	public static int oneThird = 0;
	/** TWO THIRDS OF THIS FRET DISPLAY HEIGHT -- USED TO MAKE RENDERING EFFICIENT */
	public static int twoThird = 0;
	/** COLLISION LINE TOP */	
	public int CY1 = 0;
	/** COLLISION LINE BOTTOM */
	public int CY2 = 0;
	/** OBJECTS REPRESENTING THE FRET LINES THAT THE NOTES TRAVEL DOWN */
	public Line string[] = null;
	/** SCROLLING BACKGROUND-TILE IMAGE */
	public Image tile = null;
	/** INTERVAL BASED ON TILE HEIGHT AND RATE FOR RENDERING */
	public int tileMod = 0;
	/** TILE HEIGHT */
	public int tileHeight = 0;
	/** COLLISION OBJECT USED TO DRAW/ANIMATE HIT LINE EFFECTS */
	public BCollisionBox hitBox = null;
	/** THE NOTES OF THE SONG */	
	public NoteEvent note[] = null;
	/** NUMBER OF NOTES */
	public int num = 0;
	/** NUMBER OF TEMPO CHANGES IN SONG TRACK */
	public static int numTempos = 0;
	/** ARRAY OF TIMES WHEN TEMPO CHANGES */
	public static int[] tempoTimes = null;
	/** ARRAY OF TEMPO IN MILLISECONDS TO PLAY QUARTER NOTE */
	public static int[] tempoTempos = null;
	/** SONG TIME BETWEEN FRET BARS - TIME IS SPLIT INTO TEMPO DURATIONS */
	public static int fretBarStep = 0;
	/** TOTAL PLAY TIME OF THIS SONG */
	public static int songTime = 0;
	/** PLAY KEYS HELD DOWN */
	public boolean[] keyDown = null;
	/** PLAY KEYS PRESSED */
	public boolean[] keyPress = null;
	/** Has the song started? Or is it Paused? */
	public boolean paused = true;
	/** TOTAL POSSIBLE STAR POWER IN GAME */
	public int numStarPower = 0;
	/** TOTAL POSSIBLE NOTES WITHIN THOSE STAR POWER OPPORTUNITIES */
	public int numStarPowerNotes = 0;
	/** COUNTER CONTAINING NUMBER OF NOTES PASSED (HIT OR MISSED) */
	public int notesDead = 0;
	/** BOOLEAN READ BY SCENE TO SEE IF NOTES HAVE EVEN BEEN GIVEN YET (FOR QUIT SONG BUTTON) */
	public boolean notesStarted = false;
	
	/** NOTES WITHIN THIS TIME AFTER THE BLANK START OF A TRACK ARE SKIPPED */
	public static final int BLANK_IGNORED_OFFSET = 1500;
	/** SONGS PER VENUE **/
	public static final int SONGS_PER_VENUE = 5;
	/** INDEX IDENTIFIERS FOR JAD MIDI SONG START TIMES */
	public static final int SONG1 = 0;
	public static final int SONG2 = 1;
	public static final int SONG3 = 2;
	public static final int SONG4 = 3;
	public static final int SONG5 = 4;
	public static final int SONG6 = 5;
	public static final int SONG7 = 6;
	public static final int SONG8 = 7;
	public static final int SONG9 = 8;
	public static final int SONG10 = 9;
	public static final int SONG11 = 10;
	public static final int SONG12 = 11;
	public static final int SONG13 = 12;
	public static final int SONG14 = 13;
	public static final int SONG15 = 14;
	/** JAD MIDI SONG START TIMES */
	public static final String SONG_JAD1 = "SONG_01_OFFSET";
	public static final String SONG_JAD2 = "SONG_02_OFFSET";
	public static final String SONG_JAD3 = "SONG_03_OFFSET";
	public static final String SONG_JAD4 = "SONG_04_OFFSET";
	public static final String SONG_JAD5 = "SONG_05_OFFSET";
	public static final String SONG_JAD6 = "SONG_06_OFFSET";
	public static final String SONG_JAD7 = "SONG_07_OFFSET";
	public static final String SONG_JAD8 = "SONG_08_OFFSET";
	public static final String SONG_JAD9 = "SONG_09_OFFSET";
	public static final String SONG_JAD10 = "SONG_10_OFFSET";
	public static final String SONG_JAD11 = "SONG_11_OFFSET";
	public static final String SONG_JAD12 = "SONG_12_OFFSET";
	public static final String SONG_JAD13 = "SONG_13_OFFSET";
	public static final String SONG_JAD14 = "SONG_14_OFFSET";
	public static final String SONG_JAD15 = "SONG_15_OFFSET";
	
	//whether this is the first fret instantiated
	public static boolean firstTform = true;
	//whether to mute the midi
	public static boolean masterMute = true;
	/** MIDI DATA KEPT UNTIL THE PLAYER IS STARTED */
	private byte m_data[] = null;

	public static long CLIP_START = 0;
	
	/**
	 * Constructor
	 * 
	 * @param handler FretEventHandler
	 * @param rate int
	 * @param top int
	 * @param bottom int
	 * @param points i {Point}
	 */
	public Fret(final FretEventHandler handler, final int rate, final int top, final int bottom, final Point[] points)
	{
		// numStrings is static. Zero marks the fret as disabled, and almost every method returns
		// early on it. Invalid points or a null handler leave the fret disabled.
		numStrings = 0;
		notesStarted = false;
		paused = true;
		notesDead = 0;
		
		if (Use.validObject(points) && handler != null)
		{
			Fret.top = top;
			Fret.bottom = bottom;
			// This sets the hit window. For example, bottom 200 gives CY1 184 and CY2 208.
			CY1 = bottom - COLLISION_RANGE;
			CY2 = bottom + NOTE_HOLD_PADDING;
			
			height = bottom - top;
			center = top + height / 2;
			// These are absolute screen rows. For example, top 40 and bottom 220 give height 180,
			// center 130, oneThird 100 and twoThird 160.
			oneThird = top + height / 3;
			twoThird = oneThird + height / 3;
			
			numStrings = points.length;
			string = new Line[numStrings];
			for (int i = 0; i < numStrings; i++)
				string[i] = new Line(points[i].x, top, points[i].y, bottom);
			
			FH = handler;
			Fret.rate = rate;
			keyDown = new boolean[numStrings];
			keyPress = new boolean[numStrings];
		}
	}
	
	/**
	 * add image tile to fret
	 * @param name String
	 */
	public void setTile(final String name)
	{
		if (numStrings == 0)
			return;
		
		tileMod = 0;
		tile = Use.loadImage(name);
		if (tile != null)
		{
			tileHeight = tile.getHeight();
			// This is the song time needed to scroll one tile height. For example, rate 16 and a
			// 32-pixel tile give 512.
			tileMod = rate * tileHeight;
		}
		else // couldn't load the tile -- disable the fret
			numStrings = 0;
	}
	
	/**
	 * add note hit line into fret
	 * 
	 * @param path {String}
	 * @param offsetX int
	 * @param offsetY int
	 * @param cols int
	 * @param rows int
	 */
	public void setHits(final String[] path, final int offsetX, final int offsetY, final int cols, final int rows)
	{
		if (numStrings == 0 || path == null)
			return;
		
		if (hitBox == null)
			hitBox = new BCollisionBox();
		
		hitBox.addHit(path, string, bottom, offsetX, offsetY, cols, rows);
	}
	
	/**
	 * add lightning to fret
	 * 
	 * @param path String
	 * @param cols int
	 * @param rows int
	 */
	public void setLightning(final String path, final int cols, final int rows)
	{
		setEffect("LIGHTNING", 0, path, cols, rows, 2);
	}
	
	/**
	 * add flames to fret
	 * 
	 * @param path String
	 * @param cols int
	 * @param rows int
	 */
	public void setFlame(final String path, final int cols, final int rows)
	{
		setEffect("FLAME", 1, path, cols, rows, 2);
	}
	
	/**
	 * add sparks to fret
	 * 
	 * @param path String
	 * @param cols int
	 * @param rows int
	 */
	public void setSpark(final String path, final int cols, final int rows)
	{
		setEffect("SPARK", 2, path, cols, rows, 1);
	}
	
	/**
	 * add fret effect to fret
	 * 
	 * @param key String
	 * @param type int 0 = lightning, 1 = flame, 2 = spark
	 * @param path String
	 * @param cols int
	 * @param rows int
	 * @param speed int
	 */
	public void setEffect(final String key, final int type, final String path, final int cols, final int rows, final int speed)
	{
		if (numStrings == 0 || path == null)
			return;
		
		if (hitBox == null)
			hitBox = new BCollisionBox();
		
		final BImage bImage = new BImage(path);
		if(bImage == null)
			return;
		
		final int width = bImage.getImageWidth();
		final int height = bImage.getImageHeight();
		
		// The frame size is the image size divided by cols and rows, so neither may be 0.
		bImage.createColumnByRow(key, cols, rows, 0, 0, width / cols, height / rows, speed);
		
		switch(type)
		{
			case 0: 
				hitBox.addLightning(bImage, numStrings);
				break;
			case 1: 
				hitBox.addFlame(bImage, numStrings);
				break;
			case 2: 
				hitBox.addSpark(bImage, numStrings);
				break;
		}
	}
	
	/**
	 * add note sprites to fret
	 */
	public void setNoteData()
	{
		// The star sprites are created even when the fret is disabled.
		NoteEvent.sprStarPower = new Sprite[4];
		NoteEvent.sprStarPower[0] = new Sprite(BImage.CreateColumnByRow("star_g", "STARG", 3, 1, 0, 0, 24, 11));
		NoteEvent.sprStarPower[1] = new Sprite(BImage.CreateColumnByRow("star_r", "STARR", 3, 1, 0, 0, 24, 11));
		NoteEvent.sprStarPower[2] = new Sprite(BImage.CreateColumnByRow("star_y", "STARY", 3, 1, 0, 0, 24, 11));
		NoteEvent.sprStarPower[3] = new Sprite(BImage.CreateColumnByRow("star_b", "STARB", 3, 1, 0, 0, 24, 11));
		
        final String imgNames[] = { "n_g_s", "n_r_s", "n_y_s", "n_b_s" };
        final String imgNames2[] = { "n_g_m", "n_r_m", "n_y_m", "n_b_m" };
        final String imgNames3[] = { "n_g_l", "n_r_l", "n_y_l", "n_b_l" };
		
		if (numStrings == 0)
			return;

		NoteEvent.color = new int[4];
		NoteEvent.color[0] = 0x0000FF00;
		NoteEvent.color[1] = 0x00FF0000;
		NoteEvent.color[2] = 0x00FFFF00;
		NoteEvent.color[3] = 0x0000EAF8;
		
		NoteEvent.imgNoteSM = new Image[imgNames.length];
		NoteEvent.imgNoteMD = new Image[imgNames2.length];
		NoteEvent.imgNoteLG = new Image[imgNames3.length];
		for (int i = 0; i < imgNames3.length; i++)
		{
			NoteEvent.imgNoteSM[i] = Use.loadImage(imgNames[i]);
			NoteEvent.imgNoteMD[i] = Use.loadImage(imgNames2[i]);
			NoteEvent.imgNoteLG[i] = Use.loadImage(imgNames3[i]);

			// Only a missing small-note image disables the fret.
			if (NoteEvent.imgNoteSM[i] == null)
				numStrings = 0;
		}
	}
	
	/**
	 * read in notes from the file into game
	 * 
	 * @param path String
	 * @param track int
	 * @param venue int
	 * @param song int
	 * 
	 * @return int
	 */
	public int loadNotesFromFile(final String path, final int track, final int venue, final int song)
	{
		if (numStrings == 0)
			return 0;
		
		DataInputStream dis = null;
		int count = 0;
		try
		{
			dis = Use.loadDataFile(Use.fixFilePath(path));
			count = setNotes(dis, track, venue, song);
		}
		catch (final IOException e)
		{
			numStrings = 0;
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (dis != null)
					dis.close();

				dis = null;
				System.gc();
			}
			catch (final IOException ex)
			{
			}
		}
		
		return count;
	}
	
	/**
	 * read in notes form a stream into game
	 * 
	 * @param dis DataInputStream
	 * @param track int
	 * @param venue int
	 * @param song int
	 * 
	 * @return int
	 */
	public int loadNotesFromStream(final DataInputStream dis, final int track, final int venue, final int song)
	{
		if (numStrings == 0)
			return 0;
		
		int count = 0;
		try
		{
			count = setNotes(dis, track, venue, song);
		}
		catch (final IOException e)
		{
			numStrings = 0;
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// This closes the caller's stream.
				if (dis != null)
					dis.close();
				
				System.gc();
			}
			catch (final IOException ex)
			{
			}
		}
		return count;
	}
	
	/**
	 * converts stream input into note events 
	 * 
	 * @param in DataInputStream
	 * @param track int
	 * @param venue int
	 * @param song int
	 * 
	 * @return int
	 * 
	 * @throws IOException
	 */
	private int setNotes(final DataInputStream in, final int track, final int venue, final int song) throws IOException
	{
		if(numStrings == 0)
			return 0;
		
		num = 0;
		
		// The stream is read in this fixed order: a file-type byte, the song time, the blank time,
		// the tempo table, the note events, and finally the MIDI data. Every field must be
		// consumed, even when unused, or the later reads fall out of step.
		in.readByte(); // file type -- not used
		fretBarStep = 0;
		
		songTime = in.readInt();
		final int blankTime = in.readInt();
		
		if(ST.jadPropertyExists("MIDI-Master-Offset"))
			Scene.MASTER_TIME_OFFSET = ST.appPropertyInt("MIDI-Master-Offset");

		if(ST.jadPropertyExists("MIDI-Master-Rate"))
			BBuild.soundRateFix = ST.appPropertyInt("MIDI-Master-Rate");
		/** SKIP THE BLANK GAP AT THE START OF THE TRACK */
		if (Can.IGNORE_BLANK_MIDI_TIME)
		{
			Scene.MASTER_TIME_OFFSET += -blankTime;
			
			songTime -= blankTime;
		}
		
		String theSongJadID = null;
		// Songs are numbered venue * 5 + song. For example, venue 2, song 3 gives 13, which reads
		// SONG_14_OFFSET and SONG_RATE_14. Numbers outside 0..14 get no per-song overrides.
		final int songNum = (venue*SONGS_PER_VENUE)+song;
		switch(songNum)
		{
			case SONG1:theSongJadID = SONG_JAD1;break;
			case SONG2:theSongJadID = SONG_JAD2;break;
			case SONG3:theSongJadID = SONG_JAD3;break;
			case SONG4:theSongJadID = SONG_JAD4;break;
			case SONG5:theSongJadID = SONG_JAD5;break;
			case SONG6:theSongJadID = SONG_JAD6;break;
			case SONG7:theSongJadID = SONG_JAD7;break;
			case SONG8:theSongJadID = SONG_JAD8;break;
			case SONG9:theSongJadID = SONG_JAD9;break;
			case SONG10:theSongJadID = SONG_JAD10;break;
			case SONG11:theSongJadID = SONG_JAD11;break;
			case SONG12:theSongJadID = SONG_JAD12;break;
			case SONG13:theSongJadID = SONG_JAD13;break;
			case SONG14:theSongJadID = SONG_JAD14;break;
			case SONG15:theSongJadID = SONG_JAD15;break;
		}
		// A per-song offset replaces the whole master offset, including the blank-time adjustment
		// made above.
		if(theSongJadID != null && ST.jadPropertyExists(theSongJadID))
			Scene.MASTER_TIME_OFFSET = ST.appPropertyInt(theSongJadID);

		if(theSongJadID != null && ST.jadPropertyExists("SONG_RATE_"+(songNum+1)))
			BBuild.soundRateFix = ST.appPropertyInt("SONG_RATE_"+(songNum+1));
		
		numTempos = in.readShort();
		tempoTimes = null;
		tempoTempos = null;
					
		if (numTempos > 0)
		{
			tempoTimes = new int[numTempos];
			tempoTempos = new int[numTempos];
			
			for (int j = 0; j < numTempos; j++)
			{
				tempoTimes[j] = in.readInt();
				tempoTempos[j] = in.readInt();
				
				/** CONVERT TEMPO TO MILLI-SECONDS */
				tempoTempos[j] /= 1000;
			}
			
			// With no tempo entries, fretBarStep stays 0 and no fret bars are drawn.
			fretBarStep = tempoTempos[0];
		}
	
		// A count above 32767 reads as negative and no events are loaded.
		final short numEvents = in.readShort();
		
		if (numEvents > 0)
		{
			// The chord is carried across events. An unknown chord type reuses the previous
			// event's chord, or null if no chord has been seen yet.
			byte[] chord = null;
					
			for (int i = 0; i < numEvents; i++)
			{
				/*
				 * EVENT: time, note type, then one entry per track
				 */
				final int delta = in.readInt();
				final byte type = in.readByte();
				final byte numTracks = in.readByte();

				if (numTracks > 0)
				{
					for (int j = 0; j < numTracks; j++)
					{
						/*
						 * TRACK ENTRY: track id, note length and (if the length is set) chord type
						 */
						final byte trackId = in.readByte();
						final short length = in.readShort();
						
						// The chord-type byte exists only when the length is positive. It is read
						// for every track entry, not just the chosen track, so the stream stays
						// aligned.
						if (length > 0)
						{
							final byte chordType = in.readByte();
							if (trackId == track)
							{
								/** TRUTH STATE FOR GUITAR CHANNELS */
								switch (chordType)
								{
									case CHORD_TYPE_100: chord = CHORD_100; break;// G
									case CHORD_TYPE_010: chord = CHORD_010; break;// R
									case CHORD_TYPE_001: chord = CHORD_001; break;// Y
									case CHORD_TYPE_110: chord = CHORD_110; break;//GR
									case CHORD_TYPE_011: chord = CHORD_011; break;//RY
									case CHORD_TYPE_101: chord = CHORD_101; break;//GY
									case CHORD_TYPE_111: chord = CHORD_111; break;//GRY
								}
								
								// When blank time is skipped, notes at or before blankTime + 1500
								// are dropped. For example, with blankTime 2000, any note with
								// delta up to 3500 is ignored.
								if(!Can.IGNORE_BLANK_MIDI_TIME || delta > blankTime + BLANK_IGNORED_OFFSET)
									addNoteEvent(delta, type, length, chord);
							}
						}
					}
				}
				
			}
			
			System.gc();
		}
		
		/** END SONG WITH SILENCE TIME -- NO WAITING AROUND ON EXTRA TIME END OF MIDI */
		if(num > 0)
		{
			// This takes the last note in file order as the song's end, so notes are expected in
			// time order.
			final int endTime = note[num-1].time + note[num-1].len;
			// This leaves at least SONG_END_PADDING of silence after the last note. For example,
			// songTime 60000 with a last note ending at 59500 becomes 61000. A gap that is already
			// 1000 or more is left as is.
			if(songTime != endTime)
			{
				if(endTime > songTime)
					songTime = endTime + SONG_END_PADDING;
				else
					if(songTime - endTime < SONG_END_PADDING)
						songTime += SONG_END_PADDING;
			}
		}

		// Whatever remains in the stream after the note table is kept as the MIDI file.
		if(! loadMIDI(Use.getData(in)))
		{
			num = 0;//kill the whole song
		}
		
		setNumStarPower();
		
		return num;
	}
	
	/**
	 * The array is always exactly num long. Each note's index equals its array position, which
	 * starPowerStart and starPowerEnd rely on.
	 */
	private int addNoteEvent(final int delta, final byte type, final int length, final byte[] chord)
	{
		final int offset = num;
		num++;
		
		NoteEvent[] newNote = null;
		if(note != null)
		{
			newNote = new NoteEvent[note.length];
			System.arraycopy(note, 0, newNote, 0, note.length);
		}
		note = new NoteEvent[num];
		
		if(newNote != null)
		{
			System.arraycopy(newNote, 0, note, 0, newNote.length);
		}
		note[offset] = new NoteEvent(offset, delta, type, length, chord);
		
		if(newNote != null)
		{
			newNote = null;
			System.gc();
		}
		return offset;
	}

	/**
	 * This counts runs of consecutive star-power notes. For example, the types N S S N S give
	 * numStarPower 2 and numStarPowerNotes 3.
	 */
	private void setNumStarPower()
	{
		numStarPowerNotes = 0;
		numStarPower = 0;
		
		boolean started = false;
		for(int i = 0; i < num;i++)
		{
			if(note[i].type == NoteEvent.TYPE_STAR_POWER)
			{
				if(! started)
				{
					numStarPower++;//new star power
					started = true;
				}
				numStarPowerNotes++;
			}
			else if(started)
				started = false;
		}
	}
	
	/**
	 * This is true when a star-power note is the first note, or follows a normal note.
	 */
	public boolean starPowerStart(final NoteEvent note)
	{
		if(note.type == NoteEvent.TYPE_STAR_POWER)
		{
			final int last = note.index - 1;
			if(last >= -1 && last < num)
			{
				if(last == -1) // the song's first note
					return true;
				if(this.note[last].type == NoteEvent.TYPE_NOTE)
					return true;
			}
		}
		return false;
	}
	/**
	 * This is true when a star-power note is the last note, or precedes a normal note.
	 */
	public boolean starPowerEnd(final NoteEvent note)
	{
		if(note.type == NoteEvent.TYPE_STAR_POWER)
		{
			final int next = note.index + 1;
			if(next >= 0 && next <= num)
			{
				if(next == num) // the song's last note
					return true;
				if(this.note[next].type == NoteEvent.TYPE_NOTE)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * go wild
	 * 
	 * @param offset int
	 */
	public void playLightning(final int offset)
	{
		if(hitBox != null)
			hitBox.playLightning(offset);
	}
	
	/**
	 * how much x-value on string @ y
	 * 
	 * @param offset int
	 * @param y int
	 * 
	 * @return int
	 */
	public int interpolate(final int offset, final int y)
	{
		if (numStrings == 0)
			return 0;
		
		return (string[offset].x1 + Use.MUL(string[offset].w, Use.DIV((y - top), height)));
	}
	
	/**
	 * where a note is at scene time
	 * 
	 * @param time int
	 * @return int
	 */
	public int transform(final int time)
	{
		// This gives the note's screen y: bottom minus the time until the note, divided by rate.
		// For example, with rate 16 and bottom 200, a note 1600 ms ahead is at y 100, and a note
		// due now is at y 200.
		return (BBuild.getSongTime() - (time - BBuild.songTimeOffset) + (bottom * rate)) / rate;
	}
	
	/**
	 * where a note is at scene time clipped to the frets display
	 * 
	 * @param time int
	 * @return int
	 */
	public int transformClipped(final int time)
	{
		return Use.clamp(((BBuild.getSongTime() - (time - BBuild.songTimeOffset) + (bottom * rate)) / rate), top, bottom);
	}
	
	/**
	 * stop the effects
	 */
	public void disableHits()
	{
		if (hitBox != null)
			hitBox.disableHits();
	}
	
	/**
	 *  cycle the fret and fire events towards call back
	 *  
	 * @param bCanvas BCanvas
	 */
	public void change(final BCanvas bCanvas)
	{
		if(bCanvas == null)
			return;
		
		boolean found = false;
		int i = 0;
		
		if(paused)
			disableHits();
		else
		{
			// While unpaused, hitBox is expected to have been set by setHits or setEffect.
			hitBox.playHit(bCanvas.playKeysDown());
			
			// copy multiple key press buttons down
			for(i = 0; i < numStrings; i++)
				keyDown[i] = bCanvas.playKeyDown(i);
			
			found = false;
			// The scan starts at notesDead, so notes must die in array order.
			for (i = notesDead; i < num; i++)
			{
				if (note[i].inPlay())
				{
					found = true;
					notesStarted = true;
					break;
				}
			}
			// Pressing a key while no note is in play counts as a miss and ends this frame's
			// checks.
			if (!found && bCanvas.anyPlayKeyPressed())
			{
				noteMissed(true);
				Use.print("NO NOTE IN PLAY -- MISS!");
				return;
			}
			
			// only the first active note is checked
			for (i = notesDead; i < num; i++)
			{
				if (!note[i].active())
					continue;
				
				// The chord must first match the keys held, then the keys newly pressed this
				// frame. Holding keys without a fresh press does not hit again.
				if(note[i].onKeys(keyDown))
				{
					Use.print(" -------- KEYDOWN ----------");
					for(int p = 0; p < numStrings;p++)
						keyPress[p] = bCanvas.playKeyPressed(p);
					
					if(note[i].onKeys(keyPress))
					{
						if (note[i].inRange(CY1, CY2))
						{
							noteHit(note[i]);
							Use.print(" -------- NOTE IN PLAY -- HIT!");
						}
						else
						{
							noteMissed(true);
							Use.print(" -------- NOTE IN PLAY -- MISS!");
						}
					}
				}
				// Only the first active note is judged each frame, whether or not it was hit.
				break;
			}
		}
	}
	/**
	 * state of the note
	 * 
	 * @param time int
	 * 
	 * @return byte
	 */
	public byte noteStatus(final int time)
	{
		// Activity runs to the screen edge (BBuild.HEIGHT), not just to bottom, so a note stays
		// hittable after it passes the fret bottom.
		if (time < top)
			return NoteEvent.INACTIVE; // incoming
		else if (time < BBuild.HEIGHT)
			return NoteEvent.ACTIVE; // in play
		else // time >= BBuild.HEIGHT
			return NoteEvent.OUT; // dead
	}

	/**
	 * callback events
	 * 
	 * @param note NoteEvent
	 */
	public void noteHit(final NoteEvent note)
	{
		FH.onHit(note);
		// The handler is called before the status becomes HIT, so it still sees the previous
		// status.
		note.status = NoteEvent.HIT;
	
		playGuitar();
		hitBox.playFlame(note);
	}
	
	/**
	 * callback events
	 * 
	 * @param note NoteEvent
	 */
	public void noteHeld(final NoteEvent note)
	{
		if (numStrings == 0)
			return;
		
		if (hitBox != null)
			hitBox.playSpark(note);
		
		playGuitar();
		FH.onHeld(note);
	}

	/**
	 * callback events
	 * 
	 * @param note NoteEvent
	 * @param duration int
	 */
	public void noteLostHold(final NoteEvent note, final int duration)
	{
		if (numStrings == 0)
			return;
		
		if (hitBox != null)
			hitBox.stopSpark(note);
		
		// A hold lost for up to NOTE_HOLD_PADDING does not mute the guitar.
		if(duration > Fret.NOTE_HOLD_PADDING)
			muteGuitar();
		
		FH.onLostHold(note, duration);
	}
	
	/**
	 * mark the note as passed
	 * 
	 * @param note NoteEvent
	 */
	public void killNote(final NoteEvent note)
	{
		note.status = NoteEvent.DEAD;
		// notesDead is the start index for scanning and rendering. It must be bumped once per
		// note, in order.
		notesDead++;
		Use.print("NOTE DIED: " + notesDead + " of " + Scene.notesNeeded);
	}
	
	/**
	 * callback events
	 */
	public void noteMissed(final boolean plunk)
	{
		if (numStrings == 0)
			return;

		muteGuitar();
		FH.onMiss();

		if (plunk)
			BSound.vibrate();
	}
	
	/**
	 * whether a note position is inside the fret display
	 * 
	 * @param time int
	 * 
	 * @return boolean
	 */
	public boolean visible(final int time)
	{
		if (time > top && time < BBuild.HEIGHT)
			return true;
		
		return false;
	}
	
	/**
	 * draw the background, fret gradients and timetrack
	 * 
	 * @param bCanvas BCanvas
	 */
	public void renderTile(final BCanvas bCanvas)
	{
		if (numStrings == 0)
			return;
		
		int i, y;
		
		int time = BBuild.getSongTime();
		// While paused, the tiles and bars are drawn at time 0. Only a positive master offset is
		// added.
		if(paused)
			time = 0;
		if(Scene.MASTER_TIME_OFFSET > 0)
			time += Scene.MASTER_TIME_OFFSET;
		
		if (tileMod > 0) // render scrolling tile
		{
			bCanvas.setClip(0, top, BBuild.WIDTH, BBuild.HEIGHT - top);
			// The scroll shift (time % tileMod + rate) / rate runs from 1 to tileHeight. Drawing a
			// second copy one tile higher fills the gap above.
			y = BBuild.HEIGHT - tileHeight + (time % tileMod + rate) / rate;
			bCanvas.renderImage(tile, y - tileHeight);
			bCanvas.renderImage(tile, y);
		}
		
		for (i = 0; i < string.length; i++)
			bCanvas.drawGradLine(string[i], ST.FRET_LINE_COLOUR, 0x06);
		
		if (fretBarStep > 0)
		{
			/** GET THE TEMPO STEP DURATION FOR THIS TIME */
			for(int t = numTempos-1; t >= 0;t--)
			{
				if(time > tempoTimes[t])
				{
					fretBarStep = tempoTempos[t];
					break;
				}
			}
			
			bCanvas.clearClip();
			bCanvas.setColor(ST.FRET_BAR_COLOUR);
			// A bar is drawn at each multiple of fretBarStep. For example, a 500 ms step at rate
			// 16 puts bars about 31 pixels apart.
			for (i = 0; i < songTime; i += fretBarStep)
			{
				y = time - i;
				y = (y + (bottom * rate)) / rate;
				if (y > top && y < bottom)
					bCanvas.graphics.drawLine(0, y, BBuild.WIDTH, y);
			}
		}
	}
	
	/**
	 * draw notes
	 * 
	 * @param bCanvas BCanvas
	 * @param wait boolean
	 */
	public void render(final BCanvas bCanvas, final boolean wait)
	{
		if (numStrings == 0)
			return;
	
		if(! paused)
			for (int i = notesDead; i < num; i++)
				note[i].render(bCanvas, this, wait);

		if(hitBox != null)
			hitBox.render(bCanvas, false);
	}
	
	//set guitar mute even if not supported
	public static void setMasterMute(final boolean mute)
	{
		masterMute = mute;
	}
	
	public void playerUpdate(final Player player, final String event, final Object eventData)
	{
		if (event.equals("started"))
		{
			songStart();
		}
		else if (event.equals("volumeChanged"))
		{
		}
	}

	private void songStart()
	{
		paused = false;
		FH.onSongStart();
	}

	public boolean loadMIDI(final byte[] data)
	{
		playing = false;
		clip = null;
		control = null;

		if (!BBuild.HAS_SOUND)
			return true;

		// The data is only kept here. The player is created later, in startMIDI.
		m_data = data;
		
		System.gc();
		
		return true;
	}

	/**
	 * start the songs midi
	 */
	public void startMIDI()
	{
		InputStream inStream = null;
		try
		{
			inStream = new ByteArrayInputStream(m_data);
			clip = Manager.createPlayer(inStream, "audio/midi");
			
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (inStream != null)
					inStream.close();

				inStream = null;
				System.gc();
			}
			catch (final Exception ex)
			{
			}
		}
		
		// This is set before starting so the first mute actually silences the guitar.
		playing = true;
		
		if (BBuild.HAS_SOUND)
		{
			if (clip != null)
			{
				clip.addPlayerListener(this);
				try
				{
					clip.realize();
					
					control = (MIDIControl) clip.getControl("MIDIControl");
				
					// The VolumeControl fallback is fetched only when masterMute is set; otherwise
					// muting has no effect on such players.
					if (control == null)
					{
						if(masterMute)
							vControl = (VolumeControl) clip.getControl("VolumeControl");
					}
					
					clip.prefetch();
					// CLIP_START is set back by MIDI_START_TIME. setMIDITime seeks the player to
					// the time elapsed since then.
					CLIP_START = System.currentTimeMillis() - Scene.MIDI_START_TIME;
					clip.start();
				}
				catch (final Exception e)
				{
					e.printStackTrace();
					playing = false;
					// Normally play begins from the player's "started" event. Without a working
					// player, it begins here directly.
					songStart(); // the song goes on without its music
				}
			}
			else
				songStart();
		}
		else
			songStart();
	}

	/**
	 * get the midis total duration
	 * 
	 * @return long
	 */
	public long getMIDIDuration()
	{
		if (BBuild.HAS_SOUND)
		{
			long time = 0;
			
			if (clip != null)
			{
				try
				{
					time = clip.getDuration();
					
					// Player times are in microseconds and are returned here in milliseconds.
					// TIME_UNKNOWN becomes 0.
					if(time == Player.TIME_UNKNOWN)
						time = 0;
					else
						time /= 1000;
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			
			return time;
		}
		
		return 0;
	}
	
	public long setMIDITime()
	{
		if (BBuild.HAS_SOUND)
		{
			long time = 0;
			
			if (clip != null)
			{
				try
				{
					time = System.currentTimeMillis() - CLIP_START;
				
					// The elapsed milliseconds are converted to microseconds for the player.
					clip.setMediaTime(time * 1000);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			
			return time;
		}
		
		return 0;
	}
	
	/**
	 * get the midis current time
	 */
	public static long getMIDITime()
	{
		if (BBuild.HAS_SOUND)
		{
			long time = 0;
			
			if (clip != null)
			{
				try
				{
					time = clip.getMediaTime();
					if(time == Player.TIME_UNKNOWN)
						time = 0;
					else
						time /= 1000;
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			
			return time;
		}
		
		return 0;
	}
	
	/**
	 * call stop on the MIDI object
	 */
	public void stopMIDI()
	{
		paused = true;
		if (clip != null)
		{
			try
			{
				clip.deallocate();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * release clip on shutdown. false will not atempt to release MIDI clip - used for consecutive calls to the same song
	 *  
	 * @param release boolean
	 */
	public void destroyMIDI(final boolean release)
	{
		paused = true;

		if (clip != null && release)
		{
			try
			{
				clip.removePlayerListener(this);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				clip.deallocate();
				// The thread waits between deallocate and close, and again after close.
				Thread.sleep(100);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				clip.close();
				Thread.sleep(100);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// After this, FH is null and the note callbacks must not be called.
		FH = null;
		
		vControl = null;
		control = null;
		clip = null;
		
		System.gc();
	}
	
	/**
	 * mute guitar tracks
	 */
	public void muteGuitar()
	{
		System.out.println("IN muteGuitar()");
		
		// Volume is never changed while paused.
		if (paused)
			return;
		
		if (BBuild.HAS_SOUND && clip != null)
		{
			if(control != null)
			{
				if(playing)
				{
					// Only MIDI channel 0 is silenced; the rest of the song keeps playing.
					control.setChannelVolume(0, 0);
					playing = false;
				}
			}
			else if(vControl != null)
			{
				if(playing)
				{
					vControl.setMute(true);
					playing = false;
				}
			}
		}
	}
	
	/**
	 * turn guitar tracks on
	 */
	private void playGuitar()
	{
		if (paused)
			return;

		if (BBuild.HAS_SOUND && clip != null)
		{
			if(control != null)
			{
				if(! playing)
				{
					control.setChannelVolume(0, 127);
					playing = true;
				}
			}
			else if(vControl != null)
			{
				if(! playing)
				{
					vControl.setMute(false);
					playing = true;
				}
			}
		}
	}
	
	public void destroy()
	{
		Use.deleteObject(string);
		
		Use.deleteObject(tempoTimes);
		Use.deleteObject(tempoTempos);
		
		if(hitBox != null)
			hitBox.destroy();
		
		Use.deleteObject(hitBox);
		
		// These NoteEvent arrays are static and shared, so they are released for every fret.
		Use.deleteObject(NoteEvent.color);
		Use.deleteObject(NoteEvent.imgNoteSM);
		Use.deleteObject(NoteEvent.imgNoteMD);
		Use.deleteObject(NoteEvent.imgNoteLG);
		
		for (int i = 0; i < num; i++)
			note[i].destroy();
		
		Use.deleteObject(note);
		
		num = 0;
	}
}
