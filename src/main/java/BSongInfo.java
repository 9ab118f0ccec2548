/*
 * Keeps the song catalogue and the player's progress: load parses a text list into venue names and
 * BSongData entries, addVenue and addSongData grow the two arrays one slot at a time, and the
 * query methods scan song linearly by venue and per-venue index. Scores and stars live in each
 * BSongData and are raised by setScore or by setCurrentScore, which uses the cur* selection
 * fields. Achievement flags sit in achievement; updateAchievements sets newly earned ones after a
 * play. setData and getData write and read achievements, venue names and songs in that same order,
 * so the two must stay in step.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BSongInfo {
    
    /**
     * getFile treats venue indices above this, so 3 and up, as downloadable and builds their path
     * from the Update-URL property.
     */
    public static final byte MAX_BASE_VENUES = 2;
    /**
     * Venues 0 to 2 are the base set; career score, the completion checks and achievements count
     * only songs in venues below this.
     */
    public static final byte NUM_BASE_VENUES = 3;
    
    /**
     * Venue names, indexed by the venue number stored in each song; addVenue keeps the array
     * exactly numVenues long.
     */
    public String[] venues = null;
    public int numVenues = 0;
    
    /**
     * Count of filled entries in song; addSongData keeps song.length equal to it.
     */
    public int num = 0;
    /**
     * All songs of all venues in the order added; a song's position here is its global index,
     * while BSongData.index numbers it within its venue.
     */
    public BSongData[] song = null;  
    
    /**
     * Selection of the song being played; setCurrentScore, currentVenueTitle, currentFamousTitle
     * and updateAchievements read these instead of taking parameters.
     */
    public int curVenue = 0, curPlayer = 0, curSongIndex = 0, curGuitar = 0, curLevel = 0;
    
    /**
     * achievement holds one 0/1 flag per achievement id; setAchieve is scratch space that
     * updateAchievements clears each call to mark only the ids unlocked by that call.
     */
    public byte[] achievement = null, setAchieve = null;
    
    // achievements
    public static final byte 
    A_TONE_DEAF =       0,
    A_SOLO_CAREER =     1,
    A_EASY_RIDER =      2,
    A_MEDIUM_RARE =     3,
    A_RIGHT_HAND =      4,
    A_BRONZE_STREAKER = 5,
    A_SILVER_STREAKER = 6,
    A_GOLD_STREAKER =   7,
    A_FIRST_BIG_SCORE = 8,
    A_THATS_IMPRESSIVE= 9,
    A_AXE_GRINDER =     10,
    A_ROCK_GURU =       11,
    A_GUITAR_HERO =     12,
    A_PERFECTIONIST =   13,
    A_AXE_COLLECTOR =   14,
    ACHIEVE_NUM =       15;
    
    /**
     * Allocates both flag arrays with ACHIEVE_NUM zero entries, so hasAchievement and
     * updateAchievements can index them before any getData.
     */
    public BSongInfo() {
        achievement = new byte[ACHIEVE_NUM];
        setAchieve = new byte[ACHIEVE_NUM];
    }
    
    // do nothing on exception
    public boolean load(String fName, BDate date) {
        // Any exception, such as one from a missing resource, is swallowed and reported as false.
        try {
            return load(new DataInputStream(getClass().getResourceAsStream(fName)), null);
        } catch (Exception e) { } // do nothing
        return false;
    }
    
    // one line per entry: venues as date|venue, followed by their songs as artist,title,file,date
    public boolean load(DataInputStream is, BDate date) {
        // Success means at least one new song was added, so reloading a file whose songs all exist
        // already also returns false.
        if (is == null) return false;
        
        String strFile = "";
        // Reads one byte at a time and turns each byte into one char, so the file is taken as
        // single-byte text.
        byte[] buf = new byte[1];
        char c;
        int curVenue = -1, init_num = num, i;
        
        try {
            // read into a temporary buffer
            while (is.read(buf) != -1) {
                c = (char)buf[0];
                if (c != 0x00) strFile += c; // skip NULL chars!                
                }
            
            // if nothing read, return false
            if (strFile.length() == 0) return false;
            
            // read each line of file
            String [] line = ST.split(strFile, '\r');
            // Lines are split on carriage returns first; line feeds are tried only when that split
            // yields null.
            if (line == null) line = ST.split(strFile, '\n');
            
            if (line != null) {
                for (i = 0; i < line.length; i++) {
                    
                    // tokenize by '|'
                    String[] token = ST.split(line[i], '|');
                    
                    if (token != null) {
                        // A line with exactly two '|' fields is a venue, date then name. With a
                        // date filter the venue is kept only if date.verified accepts the first
                        // field; otherwise curVenue becomes -1 and the songs that follow are
                        // dropped until the next accepted venue.
                        if (token.length == 2) { // venue
                            if (date != null) {
                                curVenue = -1;
                                if (date.verified(token[0])) curVenue = addVenue(token[1]);
                                }
                            else curVenue = addVenue(token[1]);
                            }
                        // Any line whose '|' split is non-null stops here, so the comma pass below
                        // is reached only when that split yields null.
                        continue;
                        }
                    
                    // tokenize by ','
                    token = ST.split(line[i], ',');
                    
                    // Song lines need exactly four comma fields and a current venue; a non-numeric
                    // date makes parseInt throw, which ends the whole load at that line while
                    // keeping the songs added so far.
                    if (token != null && curVenue != -1 && token.length == 4)
                        addSongData(curVenue, token[0], token[1], token[2], Integer.parseInt(token[3]));
                }
            }
            
            // release temporary containers to save memory
            line = null;
            strFile = null;
            buf = null;
            System.gc();
            
            } // do nothing on exception
        catch (Exception e) { }
        finally {
            // The stream is closed whether parsing succeeded or not.
            try { is.close(); } catch (Exception e) { }
            System.gc();
            }
        
        // success if stuff read in
        if (num > init_num) return true;
        else return false;
    }
    
    /**
     * Names are unique: a name already present returns its existing index. Otherwise the array is
     * rebuilt one slot larger with the new name last, so earlier indices never change; with two
     * venues a new one gets index 2.
     */
    public int addVenue(String name) {
        int exists = venueExists(name);
        if (exists != -1) return exists;
        
        // else add this venue
        int index = numVenues;
        numVenues++;
        
        String[] current = null;
        
        if (venues != null) {
            current = new String[venues.length];
            System.arraycopy(venues, 0, current, 0, venues.length);
            }
        
        venues = new String[numVenues];
        
        if (current != null) System.arraycopy(current, 0, venues, 0, current.length);
        
        venues[index] = name;
        
        if (current != null) { current = null; System.gc(); }
        
        return index;
    }
    
    /**
     * Returns the new song's global index, or -1 when the venue is out of range or the same artist
     * and title are already in that venue. The per-venue index is the venue's current song count,
     * so songs in each venue are numbered 0, 1, 2 in the order added.
     */
    public int addSongData(int venue, String famous, String title, String file, int date) {
        // bounds error?
        if (venue < 0 || venue > (numVenues - 1)) return -1;
        
        // artist and title already exist?
        if (songExists(venue, famous, title)) return -1;
        
        // save index in venue
        int venueIndex = numSongs(venue);
        
        // save global index as song index (points to full song info)
        int songIndex  = num;
        
        // grow
        num++;
        
        // copy current data into temporary
        BSongData[] current = null;
        
        if (song != null) {
            current = new BSongData[song.length];
            System.arraycopy(song, 0, current, 0, song.length);
            }
        
        // increase size
        song = new BSongData[num];
        
        // copy current over
        if (current != null) System.arraycopy(current, 0, song, 0, current.length);
        
        // set song here
        song[songIndex] = new BSongData(venue, venueIndex, famous, title, file, date);

        // destroy
        if (current != null) { current = null; System.gc(); }
        
        return songIndex;
    }
    
    /**
     * The local num shadows the field, hence this.num as the loop bound.
     */
    private int numSongs(int venue) {
        int num = 0, i;
        for (i = 0; i < this.num; i++) { if (song[i].venue == venue) num++; }
        return num;
    }
    
    private boolean songExists(int venue, String famous, String title) {
        int i;
        for (i = 0; i < num; i++) {
            if (song[i].venue != venue) continue;
            if (song[i].artist.equals(famous) && song[i].title.equals(title)) return true;            
            }
        
        return false;
    }
    
    /**
     * True if any song, in any venue, has at least 3 stars at this difficulty.
     */
    private boolean songCompleted(int difficulty) {
        int i;
        for (i = 0; i < num; i++) { if (song[i].stars[difficulty] >= 3) return true; }
        return false;
    }

    private int venueExists(String name) {
        int i;
        for (i = 0; i < numVenues; i++) { if (venues[i].equals(name)) return i; }
        return -1;
    }
    
    /**
     * Counts base venues fully completed at one difficulty; -1 delegates to the any-difficulty
     * count.
     */
    public int venuesCompleted(int difficulty) {
        if (difficulty == -1) return venuesCompleted();
        
        int i = 0, venues = 0;
        for (venues = 0; venues < NUM_BASE_VENUES; venues++) { if (venueComplete(venues, difficulty)) i++; }
        return i;
    }
    
    /**
     * Counts base venues completed on at least one of the three difficulties; the inner break
     * keeps a venue from being counted more than once.
     */
    public int venuesCompleted() {
        int i = 0, difficulty = 0, venues = 0;
        for (venues = 0; venues < NUM_BASE_VENUES; venues++) {
            for (difficulty = 0; difficulty < 3; difficulty++) {
                if (venueComplete(venues, difficulty)) {
                    i++; // completed on at least one difficulty
                    break;
                    }
                }
            }
        
        return i;
    }
    
    /**
     * A venue is complete when each of its songs has 3 or more stars at the difficulty; a venue
     * with no songs counts as complete.
     */
    public boolean venueComplete(int venue, int difficulty) {
        int i;
        for (i = 0; i < num; i++) {
             if (song[i].venue != venue) continue;
             if (song[i].stars[difficulty] < 3) return false;
             }
        return true;
    }

    /* number of songs excluding "bonus" */
    public int getNumSongs(int venue, int difficulty) {
        // j counts songs with a positive score, at the given difficulty or at any of the three for
        // -1. Unless at most one song is unplayed, one is held back as the bonus: with 5 songs and
        // 3 played, 3 < 4 so 4 is returned; with 4 played, all 5 are.
        int i = 0, j = 0, k;
        int numSongs = 0, bonus = 0;
        
        for (i = 0; i < num; i++) {
            if (song[i].venue != venue) continue;
            if (difficulty == -1) { // any difficulty has a score > 0
                for (k = 0; k < 3; k++) {
                    if (song[i].score[k] > 0) {
                        j++;
                        break; // no need to check further difficulties
                        }
                    }
                }
            else { if (song[i].score[difficulty] > 0) { j++; } }
                
            // increment all songs
            numSongs++;
            }
        
        // compute bonus songs
        if (j < numSongs - 1) bonus = 1; // song list always needs to unlock bonus
        
        return numSongs - bonus;
    }
    
    /**
     * Counts all songs in the venue, bonus included.
     */
    public int getNumSongs(int venue) {
        int i = 0, j = 0;
        for (i = 0; i < num; i++) { if (song[i].venue == venue) j++; }
        return j;
    }
    
    /**
     * Matches on venue and per-venue index through BSongData.check; when nothing matches a new
     * default BSongData is returned, so callers never get null.
     */
    private BSongData getSong(int venue, int songIndex) {
        int i;
        for (i = 0; i < num; i++) { if (song[i].check(venue, songIndex)) return song[i]; }
        return new BSongData();
    }
    
    public String getTitle(int venue, int songIndex) {
        return getSong(venue, songIndex).title;
    }
    
    public String getArtist(int venue, int songIndex) {
        return getSong(venue, songIndex).artist;
    }
    
    public String getDate(int venue, int songIndex) {
        return Integer.toString(getSong(venue, songIndex).date);
    }
    
    public String getTitleDate(int venue, int songIndex) {
        String str = getTitle(venue, songIndex);
        // Title, then on a new line the date in parentheses, e.g. a title followed by " (1985)".
        str += "\n" + " (" + getDate(venue, songIndex) + ")";
        return str;
    }
    
    /**
     * Appends .dat to the stored name; for venues above MAX_BASE_VENUES the Update-URL value is
     * put in front and .gz after, giving url + name.dat.gz. A missing file name or property gives
     * null.
     */
    public String getFile(int venue, int songIndex) {
        String str = getSong(venue, songIndex).file;
        
        // no file indicates empty song!
        if (str == null) return null;
        else str += ".dat";
        
        // if venue is greater than default, prefix with the update URL from the app properties
        if (venue > MAX_BASE_VENUES) {
            String url = ST.appProperty("Update-URL");
            if (url == null) return null;
            else str = url + str + ".gz"; }
        
        return str;
    }
    
    public int getScore(int venue, int songIndex, int difficulty) {
        // Difficulties 0 to 2 are tried in order and the first positive score is returned; if none
        // is positive the difficulty-2 value is returned.
        if (difficulty == -1) { // get any difficulty first
            int passed = 0;
            for (int i = 0; i < 3; i++) {
                passed = getSong(venue, songIndex).getScore(i);
                if (passed > 0) break;
                }
            return passed;
            }
        
        // else get specific difficulty
        return getSong(venue, songIndex).getScore(difficulty);        
    }
    
    public int getStars(int venue, int songIndex, int difficulty) {
        return getSong(venue, songIndex).getStars(difficulty);
    }
    
    public int getCareerScore() {
        int score = 0, i = 0;
        for (i = 0; i < num; i++) {
            // Only base venues count toward the career total.
            if (song[i].venue < NUM_BASE_VENUES) score += song[i].getTotalScore();
            }
        return score;
    }
    
    public int getSongIndex(int venue, String famous) {
        // Returns the per-venue index of the first song in the venue whose title is a prefix of
        // famous, e.g. title Song matches Song (Live); null or no match gives 0, the same as a
        // match on the first song.
        if (famous == null) return 0;
        int i;
        for (i = 0; i < num; i++) {
            if (song[i].venue != venue) continue;
            String candidate = song[i].title;
            if (candidate.length() <= famous.length()) {
                if (famous.substring(0, candidate.length()).equals(candidate)) return song[i].index;
                }
            }
        return 0;
    }
    
    public void setScore(int venue, int songIndex, int difficulty, int score, int stars) {
        int i;
        for (i = 0; i < num; i++) {
            // Only a higher score replaces the stored one, and the stars are replaced along with
            // it, so stars always go with the best score.
            if (song[i].check(venue, songIndex) && score > song[i].score[difficulty]) {
                song[i].score[difficulty] = score;
                song[i].stars[difficulty] = (byte)stars;
                return;
                }
            }
    }
    
    /**
     * Sets every achievement flag and passes numStars to each song's own cheat.
     */
    public void cheat(int numStars) {
        int i = 0;

        // all achievements
        for (i = 0; i < ACHIEVE_NUM; i++) achievement[i] = 1;
        
        // all songs
        if (num > 0) {
            for (i = 0; i < num; i++) {
                song[i].cheat(numStars);
                }
            }
    }
    
    /**
     * Writes ACHIEVE_NUM achievement bytes, then the venue count and names, then the song count
     * and each song; getData reads the same order back. An IOException stops writing silently,
     * leaving a partial record.
     */
    public void setData(DataOutputStream out, boolean save) {
        if (out == null) return;
        
        int i = 0;
        try {
            // if requested, clear achievements first
            if (save) {
                for (i = 0; i < ACHIEVE_NUM; i++) { achievement[i] = 0; }
                }
            
            // save achievements
            for (i = 0; i < ACHIEVE_NUM; i++) out.writeByte(achievement[i]);
            
            // save short descriptions of venues
            out.writeInt(numVenues);
            if (numVenues > 0) {
                for (i = 0; i < numVenues; i++) {
                    out.writeUTF(venues[i]);
                    }
                }
            
            // save data
            out.writeInt(num);
            if (num > 0) {
                for (i = 0; i < num; i++) {
                    song[i].setData(out, save);
                    }
                }        
            
            } // do nothing on exception
        catch (IOException e) { }
    }
    
    /**
     * Replaces achievements, venue names and songs from the stream. num is zeroed first so the
     * catch block can tell whether the failure came before or after the song count was read.
     */
    public void getData(DataInputStream in) {
        if (in == null) return;
        
        int i = 0;
        num = 0; // counted again below
        try {
            // delete if exists
            if (achievement != null) { achievement = null; System.gc(); }
            
            // create
            achievement = new byte[ACHIEVE_NUM];
            
            // read from stream
            for (i = 0; i < ACHIEVE_NUM; i++) achievement[i] = in.readByte();
            
            // get names of venues
            numVenues = in.readInt();
            // A venue count of zero or less keeps the old names array while numVenues takes that
            // count.
            if (numVenues > 0) {
                if (venues != null) { venues = null; System.gc(); }
                venues = new String[numVenues];
                for (i = 0; i < numVenues; i++) {
                    venues[i] = in.readUTF();
                    }
                }
            
            // get number of songs
            num = in.readInt();
            // A song count of zero or less keeps the old song array, but num now hides its
            // entries.
            if (num <= 0) return;
            
            // clear before create
            if (song != null) { song = null; System.gc(); }
            
            // read data into songs
            song = new BSongData[num];
            for (i = 0; i < num; i++) {
                song[i] = new BSongData();
                song[i].getData(in);
                }
            
            } // a stream that ends early keeps only the venues and songs read in full
        catch (IOException e) {
            // Example: 4 venue names announced and the stream ends while reading the third, so i
            // is 2 and numVenues becomes 2; a failure while reading song 5 sets num to 4.
            if (num == 0) numVenues = Math.min(numVenues, i);
            else num = i;
            }
    }
    
    /* Does not check extra venues (demo, special, etc.) */
    public boolean completedAllSongs(int difficulty) {
        // True when every base-venue song has a nonzero score at the difficulty, and also when
        // there are none.
        int i;
        for (i = 0; i < num; i++) {
             if (song[i].venue < NUM_BASE_VENUES) {
                if (song[i].getScore(difficulty) == 0) return false;
                }
             }
        return true;
        }
    
    /**
     * Same best-score rule as setScore but for the cur* selection; true only when a new best was
     * stored, false when the score was not higher or no song matches.
     */
    public boolean setCurrentScore(int score, int stars) {
        int i;
        for (i = 0; i < num; i++) {
            if (song[i].venue == curVenue) {
                if (song[i].index == curSongIndex) {
                    if (score > song[i].score[curLevel]) {
                        song[i].score[curLevel] = score;
                        song[i].stars[curLevel] = (byte)stars;
                        return true;
                        }
                    return false;
                    }
                }
            }
        return false;
    }

    public String getVenueTitle(int venueIndex) {
        if (venues == null) return "No Title";
        if (venueIndex < 0 || venueIndex >= numVenues) return "No Title";
        return venues[venueIndex];
    }
    
    public String currentVenueTitle() {
        return getVenueTitle(curVenue);
    }
    
    public String currentFamousTitle() {
        // Looks up title and artist through GHero.can.songInfo with this object's cur* fields,
        // joining title, the TXT_AS_MADE_FAMOUS text and artist on separate lines.
        return GHero.can.songInfo.getTitle(curVenue, curSongIndex) + "\n" + BCanvas.bab(BabbleDefs.TXT_AS_MADE_FAMOUS) + "\n" + GHero.can.songInfo.getArtist(curVenue, curSongIndex);
    }
    
    /**
     * True when every base-venue song has at least five stars at the difficulty.
     */
    public boolean completedFiveStars(int difficulty) {
        int i;
        for (i = 0; i < num; i++) {
            if (song[i].venue < NUM_BASE_VENUES) {
                if (song[i].stars[difficulty] < 5) return false;
                }
             }
        return true;
    }
    
    /**
     * True when every base-venue song has at least four stars at the difficulty.
     */
    public boolean completedFourStars(int difficulty) {
        int i;
        for (i = 0; i < num; i++) {
            if (song[i].venue < NUM_BASE_VENUES) {
                if (song[i].stars[difficulty] < 4) return false;
                }
             }
        return true;
    }
    
    public boolean hasAchievement(int id) {
        // Out-of-range ids report false rather than throwing.
        if (id < 0 || id > ACHIEVE_NUM - 1) return false;
        if (achievement[id] == 0) return false;
        return true;
    }
    
    /* pass this all before setData() is called, 
     * try to satisfy all achievement boolean expressions 
     * with current data.
     */
    public String updateAchievements(int score, int streak, int loopPercent) {
        
        // No achievements for extra venues!
        if (curVenue > (NUM_BASE_VENUES - 1)) return null;
        
        int i = 0;
        
        // clear
        for (i = 0; i < ACHIEVE_NUM; i++) setAchieve[i] = 0;
        
        // tone deaf
        if (achievement[A_TONE_DEAF] == 0) {
            // Tone deaf is earned only on builds without sound, playing at the expert level.
            if (!BBuild.HAS_SOUND && curLevel == BSongData.EXPERT) setAchieve[A_TONE_DEAF] = 1;
            }
        
        // streakers (50, 100, 200)
        if (achievement[A_BRONZE_STREAKER] == 0 && streak > 49) setAchieve[A_BRONZE_STREAKER] = 1;
        // Thresholds use strict greater-than, so a streak of 50 earns bronze, 100 silver and 200
        // gold; one long streak can unlock all three in a single call.
        if (achievement[A_SILVER_STREAKER] == 0 && streak > 99) setAchieve[A_SILVER_STREAKER] = 1;
        if (achievement[A_GOLD_STREAKER]   == 0 && streak > 199) setAchieve[A_GOLD_STREAKER]   = 1;
        
        // first big score, THAT'S IMPRESSIVE (really impressive)
        if (achievement[A_FIRST_BIG_SCORE] == 0 && score > 99999)   setAchieve[A_FIRST_BIG_SCORE]  = 1;
        // The checks are above 99999 and above 149999, so a run of 150000 unlocks both in one
        // call.
        if (achievement[A_THATS_IMPRESSIVE] == 0 && score > 149999) setAchieve[A_THATS_IMPRESSIVE] = 1;
        
        // Perfectionist needs loopPercent of exactly 100.
        if (achievement[A_PERFECTIONIST] == 0) {
            if (loopPercent == 100) setAchieve[A_PERFECTIONIST] = 1;
            }
        
        String achieveStatus = "", sysMessage = null;
        
        // Each newly set flag is copied into achievement and adds one unlock message; the result
        // is null when nothing was unlocked, otherwise the messages followed by the closing visit
        // text.
        for (i = 0; i < ACHIEVE_NUM; i++) {
            if (setAchieve[i] == 1) {
                achieveStatus += BCanvas.bab(BabbleDefs.TXT_YOU_HAVE_UNLOCKED_THE) + " " + getAchievementInfo(i, true) + " " + BCanvas.bab(BabbleDefs.TXT_PICK) + "\n\n";
                achievement[i] = 1;
                }
            }
        
        if (achieveStatus.length() > 0) sysMessage = achieveStatus + BCanvas.bab(BabbleDefs.TXT_ACHIEVE_VISIT);
        
        return sysMessage;
    }

    public static String getAchievementInfo(int achieve, boolean achieved) {
        // Ids past the last achievement give null; the boolean picks the title text over the
        // description, each found by offset from its start id.
        if (achieve > ACHIEVE_NUM - 1) return null;
        
        // achieved texts start at 93, descriptions at 108
        if (achieved) return BCanvas.bab(BabbleDefs.TXT_ACHIEVEMENT_TITLE_START + achieve);
        return BCanvas.bab(BabbleDefs.TXT_ACHIEVEMENT_DESCRIPTION_START + achieve);
    }
}
