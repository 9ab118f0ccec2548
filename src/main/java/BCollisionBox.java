//Handles the display of targets lights in the player's lane
//Hits flames and lightning effects when the corresponding
//light is correctly played
public final class BCollisionBox 
	{
	//targets
	public Sprite [] hit = null;
	/**
	 * Set from the number of files in addHit, and the loops in playHit, disableHits and render all
	 * run up to it.
	 */
	public int hitNum = 0;
	
	//flames
	public Sprite [] flame = null;
	public int flameNum = 0;
	/**
	 * Half the flame image height, subtracted from the target y. A 40 px high image gives 20, so
	 * the flame is drawn at hit.y - 20.
	 */
	public int flameYOffset = 0;
	
	//sparks
	public Sprite [] spark = null;
	public int sparkNum = 0;
	public int sparkYOffset = 0;
	public int curSpark = -1;

	//lightning
	public Sprite [] lightning = null;
	public int lightningNum = 0;
	public int lightningYOffset = 0;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public BCollisionBox () 
		{
		curSpark = -1;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void addHit (String [] filename, Line [] lane, int ypos, int c, int r, int w, int h) 
		{
		if (!Use.validObject (filename))
			return;
		
		if (!Use.validObject (lane))
			return;
		
		// lane must have at least as many entries as filename, because lane[i] is read for each
		// file.
		hitNum = filename.length;
		
		hit = new Sprite [hitNum];
		
		for (int i = 0; i < hitNum; i++) 
			{
			// Each target loads its own image, cut into c by r frames of w by h from 0,0 under the
			// title "HIT"+i. It sits at the lane's x2 and the shared ypos.
			hit [i] = new Sprite (BImage.CreateColumnByRow (filename [i], "HIT" + i, c, r, 0, 0, w, h), lane [i].x2, ypos);
			// Frame 1 is the pressed look in playHit, and frame 0 is the idle look that
			// disableHits sets.
			hit [i].setFrame (1);
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void addFlame (BImage file, int numfires) 
		{
		if (!Use.validObject (file))
			return;
		
		flameNum = numfires;
		
		flame = new Sprite [flameNum];
		
		for (int i = 0; i < flameNum; i++) 
			{
			// Parked off screen until playFlame gives the real position.
			flame [i] = new Sprite (file, -100, -100);
			}
		
		flameYOffset = file.getImageHeight () / 2;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void addSpark (BImage file, int numsparks) 
		{
		if (!Use.validObject (file))
			return;
		
		sparkNum = numsparks;
		
		spark = new Sprite [sparkNum];
		
		for (int i = 0; i < sparkNum; i++) 
			{
			spark [i] = new Sprite (file, -100, -100);
			// Sparks stay hidden until playSpark enables them and show until stopSpark disables
			// them, because render draws them through render and not as an animation.
			spark [i].enabled = false;
			}
		
		sparkYOffset = file.getImageHeight () / 2;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void addLightning (BImage file, int numlight) 
		{
		if (!Use.validObject (file))
			return;
		
		lightningNum = numlight;
		
		lightning = new Sprite [lightningNum];
		
		for (int i = 0; i < lightningNum; i++) 
			{
			lightning [i] = new Sprite (file, -100, -100);
			}
		
		lightningYOffset = file.getImageHeight () / 2;
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void playFlame (NoteEvent inNote) 
		{
		if (flame == null)
			return;
		
		if (inNote == null)
			return;
		
		if (hit == null)
			return;
		
		for (int i = 0; i < flameNum; i++) 
			{
			// The same index picks the note position, the flame and the target, so flameNum must
			// not exceed the target count or pos length. With SINGLE_NOTE_PLAY only the lowest
			// lane plays, so pos {0,2,1} plays lane 1 alone.
			if (inNote.pos [i] > 0) 
				{
				flame [i].playCurrentAnim (hit [i].x, hit [i].y - flameYOffset);
				if (BBuild.SINGLE_NOTE_PLAY) 
					return;
				}
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void playSpark (NoteEvent inNote) 
		{
		if (spark == null)
			return;
		
		if (inNote == null)
			return;
		
		if (hit == null)
			return;
		
		for (int i = 0; i < sparkNum; i++) 
			{
			if (inNote.pos [i] > 0) 
				{
				spark [i].setPos (hit [i].x, hit [i].y - sparkYOffset);
				spark [i].enabled = true;
				if (BBuild.SINGLE_NOTE_PLAY) 
					return;
				}
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void stopSpark (NoteEvent inNote) 
		{
		if (spark == null)
			return;
		
		if (inNote == null)
			return;
		
		if (hit == null)
			return;
		
		for (int i = 0; i < sparkNum; i++) 
			{
			if (inNote.pos [i] > 0) 
				{
				// With SINGLE_NOTE_PLAY this hides only the lowest active lane, the same one
				// playSpark showed.
				spark [i].enabled = false;
				if (BBuild.SINGLE_NOTE_PLAY) 
					return;
				}
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void playLightning (int track) 
		{
		if (lightning == null)
			return;
		
		if (hit == null)
			return;
		
		// track must be below both the lightning and the target counts, since both arrays are
		// indexed with it.
		if (track >= lightningNum)
			return;
		
		if (track >= hitNum)
			return;
		
		lightning [track].playCurrentAnim (hit [track].x, hit [track].y - lightningYOffset);
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void playHit (boolean [] inPress) 
		{
		if (hit == null)
			return;
		
			for (int i = 0; i < hitNum; i++) 
			{
			// inPress needs at least hitNum entries.
			if (inPress [i]) 
				hit [i].setFrame (1);
			else
				hit [i].setFrame (0);
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void disableHits () 
		{
		if (hit == null)
			return;
		
		for (int i = 0; i < hitNum; i++) 
			{
			hit [i].setFrame (0);
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void render (BCanvas canvas , boolean spotFX) 
		{
		int i;

		//target background lights
		for (i = 0; i < hitNum; i++) 
			{
			// Targets are always drawn. With spotFX set, the return below skips flames, sparks and
			// lightning.
			hit [i].renderCurrentFrame (canvas);
			}

		if (spotFX)
			return;
		
		//target flames
		for (i = 0; i < flameNum; i++) 
			{
			flame [i].renderCurrentAnim (canvas);
			}
		
		//target sparks
		for (i = 0; i < sparkNum; i++) 
			{
			spark [i].render (canvas);
			}
		
		//lightning
		for (i = 0; i < lightningNum; i++) 
			{
			lightning [i].renderCurrentAnim (canvas);
			}
		}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void destroy () 
		{
		// The counts are zeroed with the arrays, so the loops in render run zero times rather than
		// index null arrays.
		hitNum = 0;
		flameNum = 0;
		lightningNum = 0;
		sparkNum = 0;
		
		hit = null;
		flame = null;
		lightning = null;
		spark = null;

		System.gc ();
		}
	}
