/*
 * Runs one song's gameplay: initScene resets the shared static scoring state, builds the Fret,
 * loads the art, and loads the notes. Fret then reports hits, misses and held notes back through
 * the FretEventHandler callbacks. Each frame, change advances the game rules and render draws the
 * venue, fret, HUD and messages. Most counters are static, so initScene must run before each song;
 * change and render do nothing while notesNeeded is 0, which keeps them from touching a fret that
 * has no notes loaded.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Scene implements FretEventHandler {
    /**
     * Song, venue and player selection for the current level; set by initScene and read for titles
     * and file lookups.
     */
    BSongInfo info = null;
    public static final int INTRO_TIME = 5000;  //milisegundos
    public static final int STAR_POWER_TIME = 130;
    //Star Power
    public static boolean starPowerActive = false;
    /**
     * True after the player spends the meter. It doubles starPowerMultiplier and softens miss
     * penalties until render drains starPowerPercent below zero.
     */
    public static boolean starPowerUnleashed = false;
    public static int starPowerNotesComplete = 0;
    public static int starPowerSequence = 0;
    /**
     * Tick after which render next drains one point of starPowerPercent.
     */
    public static long starPowerTick = 0;
    /**
     * Either 1 or 2; every streak multiplier is scaled by it.
     */
    public static int starPowerMultiplier = 1;
    public static int starPowerComplete = 0;
    //Power meter
    public static int starPowerPercent = 0;
    //Score
    public static int notesComplete = 0;
    public static int notesNeeded = 0;
    public static int multiplier = 1;
    /**
     * Song time weighted by multiplier, gathered by trackMultiplier, so the average multiplier can
     * be shown at the end.
     */
    public static int sumMultiplier = 0;
    public static int timeAtMultiplier = 0;
    /**
     * Song time of the last multiplier change; it is the start of the segment that trackMultiplier
     * measures next.
     */
    public static int lastTAtMultiplier = 0;
    public static int hitStreak = 0;
    public static int missStreak = 0;
    public static int maxStreak = 0;
    /**
     * Tick before which onHeld adds no more sustain points.
     */
    public static long holdTick = 0;
    public static int score = 0;
    /**
     * Ranges from 0 to 100 and starts at 50. Hits add 1 and misses take 2 or 5; rockMeterFrame is
     * derived from it.
     */
    public static int rockMeterPercent = 50;
    /**
     * Needle frame from 0 to 6. At 0 the level fails in change, unless CHEAT_LEVEL is set.
     */
    public static int rockMeterFrame = 3;
    public static boolean levelOver = false;
    public static boolean levelExit = false;
    //Warm up
    public static long startTick = 0;
    public static boolean started = false;
    //Map
    public Fret fret = null;
    //Venue
    public Image imgVenue = null;
    /**
     * Set when the venue image is wider than the screen, so render flips between its two
     * screen-wide halves.
     */
    public boolean imgVenueMulti = false;
    public long imgVenueTick = 0;
    private boolean imgVenueFlag = false;
    //Player
    public Sprite sprPlayer = null;
    public byte maxPlayerAnim = 0;
    public long sprPlayerTick = 0;
    public boolean sprPlayerMove = false;
    public static final byte PLAYER_MOVE_RANGE = 32;
    //Amp
    public Image imgAmp = null;
    //Multiplier
    public Sprite sprMulti = null;
    public int xAmp = 0;
    public int yAmp = 0;
    //Amp bulbs
    public int xAmpBulb = 0;
    public int yAmpBulb = 0;
    public int wAmpBulb = 0;
    public int hAmpBulb = 0;
    //Meter
    public Image imgMeter = null;
    public Sprite sprNeedle = null;
    public int xMeter = 0;
    public int yMeter = 0;
//Power meter
    public Image imgSPMeter = null;
    public int xSPMeter = 0;
    public int ySPMeter = 0;
    //Score
    public Image imgScore = null;
    public int xScore = 0;
    public int yScore = 0;
    //Achievements
    public static Image imgAchieve = null;
    public static boolean achievement100 = false;
    public static boolean achievementPerfect = false;
    public static String msg = null;
    public static long msgTick = 0;
    public static boolean msgEnable = true;
    public static boolean msgFlag = false;
    public static long msgFlagTick = 0;
    /**
     * Venue index actually chosen, including the random pick, used for the intro venue title.
     */
    public int currentNonBonusVenue = 0;
    public long checkMIDITimeTick = 0;
    /**
     * Minimum ticks between MIDI time resyncs in checkMIDITime; 0 turns the resync off in change.
     */
    public static int CHECK_MIDI_TIME = 0;
    /**
     * Offset passed to BBuild.startSongTime, kept in the range -3000 to 3000 by
     * setMasterTimeOffset.
     */
    public static int MASTER_TIME_OFFSET = 0;
    public static long MIDI_START_TIME = 0;

    public Scene() {
    }

    /**
     * Forces a full clear. Every needed note counts as hit and as passed, and the score is 9999.
     * The next change call then tracks the multiplier and notifies the canvas that the level is
     * over.
     */
    public void cheatLevel() {
        if (!Scene.started) {
            Scene.started = true;
        }
        score = 9999;
        Scene.notesComplete = Scene.notesNeeded;
        fret.notesDead = Scene.notesNeeded;
        Use.print("**************** levelOver = true; (1) *******************");
        Scene.levelOver = true;

    }

    /**
     * Releases the fret's own resources first, then hands every loaded image and sprite to
     * Use.deleteObject.
     */
    public void destroy() {
        if (fret != null) {
            fret.destroy();

        }
        Use.deleteObject(fret);
        Use.deleteObject(sprPlayer);
        Use.deleteObject(sprNeedle);
        Use.deleteObject(sprMulti);
        Use.deleteObject(imgVenue);
        Use.deleteObject(imgAmp);
        Use.deleteObject(imgMeter);
        Use.deleteObject(imgAchieve);
        Use.deleteObject(imgSPMeter);
    }
    //Scene
    //-----------------------------

    public int initScene(BSongInfo info, DataInputStream inputStream) {
        if (info == null) {
            return 0;
        }
        // Feedback messages are turned off when the application property Disable-Feedback is true;
        // setMsgText checks this.
        msgEnable = !ST.appPropertyBool("Disable-Feedback");
        msg = null;
        msgTick = 0;
        msgFlag = false;
        msgFlagTick = 0;
        this.info = info;
        Scene.levelOver = false;
        Scene.levelExit = false;
        Scene.multiplier = 1;
        Scene.sumMultiplier = 0;
        Scene.timeAtMultiplier = 0;
        Scene.lastTAtMultiplier = 0;
        checkMIDITimeTick = 0;
        Scene.hitStreak = 0;
        missStreak = 0;
        maxStreak = 0;
        Scene.notesComplete = 0;
        Scene.notesNeeded = 0;
        starPowerNotesComplete = 0;
        Scene.starPowerSequence = 0;
        Scene.starPowerActive = false;
        Scene.starPowerUnleashed = false;
        Scene.starPowerMultiplier = 1;
        Scene.starPowerTick = 0;
        Scene.starPowerComplete = 0;
        Scene.started = false;
        Scene.startTick = 0;
        achievement100 = false;
        achievementPerfect = false;
        holdTick = 0;
        rockMeterPercent = 50;
        rockMeterFrame = 3;
        Scene.starPowerPercent = 0;
        Scene.score = 0;
        //Map
        fret = new Fret(this, BBuild.NOTE_SPEED, BBuild.FRET_TOP, BBuild.FRET_BOTTOM, new Point[]{Point.createPoint(BBuild.FRET_0[0], BBuild.FRET_0[1]), Point.createPoint(BBuild.FRET_1[0], BBuild.FRET_1[1]), Point.createPoint(BBuild.FRET_2[0], BBuild.FRET_2[1])});
        BImage img = null;
        String charfile = null;
        // A guitar index beyond the number of character sprite sheets falls back to the sheet for
        // guitar 0.
        if (info.curGuitar < BBuild.CHAR_NUM_SPRITESHEETS) {
            charfile = "/" + ST.CHARACTERS[info.curPlayer] + "_" + info.curGuitar;
        } else {
            charfile = "/" + ST.CHARACTERS[info.curPlayer] + "_0";
        }
        img = new BImage(charfile);
        if (img != null) {
            // Each row of the sheet becomes one animation named PC plus its row number, with one
            // frame per sprite-width column. For example, a sheet three rows high gives PC0 to
            // PC2, and maxPlayerAnim is 2.
            int cols = img.getImageWidth() / BBuild.CHAR_SPRITE_WIDTH;
            int rows = img.getImageHeight() / BBuild.CHAR_SPRITE_HEIGHT;
            int offsetY = 0;
            for (int i = 0; i < rows; i++) {
                img.createColumnByRow("PC" + i, cols, 1, 0, offsetY, BBuild.CHAR_SPRITE_WIDTH, BBuild.CHAR_SPRITE_HEIGHT);
                offsetY += BBuild.CHAR_SPRITE_HEIGHT;
            }
            maxPlayerAnim = (byte) (rows - 1);
            // The player stands centred horizontally, half a sprite height above the top of the
            // fret.
            sprPlayer = new Sprite(img, BBuild.CX, Fret.top - 1 * BBuild.CHAR_SPRITE_HEIGHT / 2, 8);
            sprPlayerTick = 0;
            sprPlayerMove = false;
        }
        //
        fret.setTile("/fret_judy");
        fret.setHits(new String[]{"/hit_g", "/hit_r", "/hit_y"}, 2, 1, BBuild.HITBOX_WIDTH, BBuild.HITBOX_HEIGHT);
        // Each effect is loaded only when its Disable property is false, so the property can
        // switch it off.
        if (!ST.appPropertyBool("Disable-Flame-Effect")) {
            fret.setFlame("flames", 3, 1);
        }
        if (!ST.appPropertyBool("Disable-Spark-Effect")) {
            fret.setSpark("sparks", 7, 1);
        }
        if (!ST.appPropertyBool("Disable-Lightning-Effect")) {
            fret.setLightning("star_active", 3, 1);
        }
        // Note data must be prepared before the notes are loaded from the file or stream at the
        // end of this method.
        fret.setNoteData();
        //Venue
        imgVenueTick = 0;
        imgVenueFlag = false;
        String venuefile = "/";
        switch (info.curVenue) {
            case 0:
                venuefile = venuefile + "v1";
                currentNonBonusVenue = 0;
                break;
            case 1:
                venuefile = venuefile + "v2";
                currentNonBonusVenue = 1;
                break;
            case 2:
                venuefile = venuefile + "v3";
                currentNonBonusVenue = 2;
                break;
            // Any venue index other than 0 to 2 picks a venue at random. Use.rnd(100) above 66
            // gives v3, above 33 gives v2, and anything else gives v1.
            default://Default is random
                int skyR = Use.rnd(100);
                if (skyR > 66) {//33%
                    venuefile = venuefile + "v3";
                    currentNonBonusVenue = 2;
                } else if (skyR > 33) {
                    venuefile = venuefile + "v2";
                    currentNonBonusVenue = 1;
                } else {
                    venuefile = venuefile + "v1";
                    currentNonBonusVenue = 0;
                }
                break;
        }
        // A build flag can force the first venue image whatever was picked. currentNonBonusVenue
        // keeps the choice made above.
        if (BBuild.SINGLE_BACKGROUND) {
            venuefile = "v1";
        }

        imgVenue = Use.loadImage(venuefile);
        imgVenueMulti = false;
        if (imgVenue != null) {
            if (imgVenue.getWidth() > BBuild.WIDTH) {
                imgVenueMulti = true;
            }
        }
        //Amp
        int wMulti = 0;
        int hMulti = 0;
        this.xAmp = 0;
        this.yAmp = 0;
        imgAmp = Use.loadImage("/amp");
        if (imgAmp != null) {
            wMulti = 15;
            hMulti = 20;
            this.xAmp = 2;
            this.yAmp = 24;
            xAmpBulb = xAmp + 2;
            wAmpBulb = 2;
            yAmpBulb = yAmp + 7;
            hAmpBulb = 5;
            //
            sprMulti = new Sprite(BImage.CreateColumnByRow("/multiplier", "MULTIPLIER", 8, 1, 0, 0, wMulti, hMulti), xAmp + imgAmp.getWidth() / 2 + 2, yAmp + imgAmp.getHeight() / 2 - 2);
            if (sprMulti != null) {
                sprMulti.setFrame(0);
            }
            xScore = 0;
            yScore = 0;
            imgScore = Use.loadImage("/score");
            if (imgScore != null) {
                // The score is right-aligned to end at the amp's right edge, 11 pixels above the
                // amp; renderScore draws digits leftward from here.
                this.xScore = xAmp + this.imgAmp.getWidth();
                yScore = yAmp - 9 - 2;
            }
        }
        //Rock meter
        this.xMeter = 0;
        this.yMeter = 0;
        imgMeter = Use.loadImage("/rock");
        if (imgMeter != null) {
//Create the number of frames for needle.
            int wNeedle = 38;
            int hNeedle = 32;
            this.xMeter = BBuild.WIDTH - imgMeter.getWidth() - 2;
            yMeter = 24;
            sprNeedle = new Sprite(BImage.CreateColumnByRow("/needle", "NDLE", 7, 1, 0, 0, wNeedle, hNeedle), xMeter + imgMeter.getWidth() / 2, yMeter + imgMeter.getHeight() / 2);
            if (sprNeedle != null) {
                sprNeedle.setFrame(3);
            }
            xSPMeter = 0;
            ySPMeter = 0;
            imgSPMeter = Use.loadImage("/sp_meter");
            if (imgSPMeter != null) {
                // The star-power meter is centred over the rock meter and placed just above it.
                xSPMeter = xMeter + imgMeter.getWidth() / 2 - imgSPMeter.getWidth() / 2;
                ySPMeter = yMeter - imgSPMeter.getHeight() / 2 - 2;
            }
        }
        // With no stream given, the song is read from the file that info names for the current
        // venue and song.
        if (inputStream == null) {
            String songfile = info.getFile(info.curVenue, info.curSongIndex);
            if (songfile == null) {
                return 0;
            }
            Scene.notesNeeded = fret.loadNotesFromFile(songfile, info.curLevel, info.curVenue, info.curSongIndex);
        } else {
            Scene.notesNeeded = fret.loadNotesFromStream(inputStream, info.curLevel, info.curVenue, info.curSongIndex);
        }
        return Scene.notesNeeded;
    }

    public void stopMIDI() {
        if (fret != null) {
            fret.stopMIDI();
        }
    }

    /**
     * Shows the results menu. Fewer than 3 stars counts as a fail: the score is zeroed and only
     * the title, difficulty and percent are listed. Otherwise stars, notes hit, score, best streak
     * and average multiplier are shown.
     */
    public void displayScoreInfo(Menu menu, String background, Image img, int menu_id, int nextMenu) {
        int stars = getStars();
        int percent = getPercentComplete();
        if (stars < 3) {
            Use.print("Drawing failed status (2)");
            Scene.score = 0;//score was zeroed
            menu.createMenu(menu_id, BCanvas.bab(BabbleDefs.TXT_FAILED), background);
            menu.addLabel(this.info.getTitle(this.info.curVenue, this.info.curSongIndex), 1, nextMenu);
            menu.addLabel(BCanvas.bab(BabbleDefs.TXT_DIFFICULTY) + ": " + BSongData.getLevelLabel(this.info.curLevel), 1, nextMenu);
            menu.addLabel(BCanvas.bab(BabbleDefs.TXT_PERCENT_COMPLETE) + "\n" + percent + "%", 1, nextMenu);
        } else {

            menu.createMenu(menu_id, BCanvas.bab(BabbleDefs.TXT_AWESOME), background);
            menu.addLabel(this.info.getTitle(this.info.curVenue, this.info.curSongIndex), 1, nextMenu, true);
            menu.addImageItem("", img, stars, nextMenu, true, false, null, BBuild.CX, 1);
            menu.addLabel(BCanvas.bab(BabbleDefs.TXT_NOTES_HIT) + ": " + percent + "%" + " \n(" + Scene.notesComplete + "/" + Scene.notesNeeded + ")", 0, nextMenu, true);
            menu.addLabel(BCanvas.bab(BabbleDefs.TXT_SCORE) + ": " + Integer.toString(Scene.score), 0, nextMenu, true);
            menu.addLabel(BCanvas.bab(BabbleDefs.TXT_STREAK) + ": " + Integer.toString(maxStreak) + " " + BCanvas.bab(BabbleDefs.TXT_NOTES), 0, nextMenu, true);
            menu.addLabel(BCanvas.bab(BabbleDefs.TXT_AVG_MULTIPLIER) + ": " + getAverageMultiplier(), 0, nextMenu, true);
        }
        menu.selectFirstSelectableItem();
    }

    /**
     * Returns 0 when the score is 0, when no notes are needed, or when notesComplete is negative;
     * a failed rock meter zeroes the score. Otherwise the result is 3, 4 or 5. For example, 90
     * percent gives 4.
     */
    public int getStars() {
        int stars = 0;
        if (Scene.score == 0 || Scene.notesNeeded == 0 || Scene.notesComplete < 0) {
        } else {
            int percent = getPercentComplete();
            if (percent < 80) {
                stars = 3;
            } else if (percent < 95) {
                stars = 4;
            } else {
                stars = 5;
            }
        }
        return stars;
    }

    public int getPercentComplete() {
        int complete = 0;
        if (Scene.notesNeeded == 0 || Scene.notesComplete < 0) {
        } else {
            complete = Use.PERCENT(Scene.notesComplete, Scene.notesNeeded);
        }
        return complete;
    }

    /**
     * Rates hits against the notes already passed, not the whole song, and counts 100 before any
     * note has passed.
     */
    public int getRunningPercentComplete() {
        int complete = 0;
        if (fret.notesDead == 0) {
            complete = 100;
        } else {
            complete = Use.PERCENT(Scene.notesComplete, fret.notesDead);
        }
        return complete;
    }

    /**
     * Returns 1.0X when nothing has been tracked. Otherwise the value from Use.PERCENT gets a
     * decimal point after its first digit. For example, 250 becomes 2.5X and 7 becomes 7.0X; only
     * two digits are kept.
     */
    public String getAverageMultiplier() {
        int avgMulti = 1;
        String avgString = null;
        if (Scene.sumMultiplier == 0 || Scene.lastTAtMultiplier == 0) {
            return "1.0X";
        }
        avgMulti = Use.PERCENT(Scene.sumMultiplier, Scene.lastTAtMultiplier);
        avgString = Integer.toString(avgMulti);
        if (avgMulti == 0 || avgString == null) {
            return "1.0X";
        }
        if (avgString.length() == 1) {
            return avgString + ".0X";
        }
        return avgString.substring(0, 1) + "." + avgString.substring(1, 2) + "X";
    }

    public static void setMasterTimeOffset(int offset) {
        MASTER_TIME_OFFSET = Use.clamp(offset, -3000, 3000);
    }

    public void onSongStart() {
        BBuild.startSongTime(MASTER_TIME_OFFSET);
    }

    /**
     * Stops the song clock and marks every note as passed, so getRunningPercentComplete then
     * measures against the whole song. Hits are then disabled and MIDI is torn down.
     */
    public void exitScene(boolean forced) {
        BBuild.stopSongTime();
        if (fret != null) {
            fret.notesDead = Scene.notesNeeded;
            fret.disableHits();
            fret.destroyMIDI(forced);
        }
    }
    //Events

    public void onHit(NoteEvent note) {
        if (note == null) {
            return;
        }
        Scene.notesComplete++;
        updateRockMeter(1);
        int lastMulti = Scene.multiplier;
        missStreak = 0;
        Scene.hitStreak++;
        if (Scene.hitStreak > this.maxStreak) {
            this.maxStreak = Scene.hitStreak;
        }
        // The multiplier rises with the streak. Streaks of 10 to 19 give 2, 20 to 29 give 3, and
        // 30 or more give 4, each times starPowerMultiplier. For example, a streak of 25 while
        // unleashed gives 6.
        if (Scene.hitStreak > 29) {
            Scene.multiplier = 4 * starPowerMultiplier;
        } else if (Scene.hitStreak > 19) {
            Scene.multiplier = 3 * starPowerMultiplier;
        } else if (Scene.hitStreak > 9) {
            Scene.multiplier = 2 * starPowerMultiplier;
        } else {
            Scene.multiplier = starPowerMultiplier;
        }

        if (Scene.hitStreak == 20) {
            setMsgText(BCanvas.bab(BabbleDefs.TXT_NICE_JOB));
        } else if (Scene.hitStreak == 50) {
            setMsgText(BCanvas.bab(BabbleDefs.TXT_50_NOTE_STREAK));
        } else if (Scene.hitStreak == 100) {
            setMsgText(BCanvas.bab(BabbleDefs.TXT_100_NOTE_STREAK));
        } else if (Scene.hitStreak == 200) {
            setMsgText(BCanvas.bab(BabbleDefs.TXT_200_NOTE_STREAK));
        }

//Log multiplier information
        if (Scene.multiplier != lastMulti) {
            trackMultiplier(lastMulti);
        }
        if (!achievement100 && Scene.hitStreak > 100) {
            achievement100 = true;
        }
        int multiFrame = 0;
        // Frames 0 to 3 show the plain multipliers 1 to 4. When unleashed, multipliers 2, 4, 6 and
        // 8 map to frames 4 to 7.
        if (this.starPowerMultiplier == 1) {
            multiFrame = Scene.multiplier - 1;
        } else {
            switch (Scene.multiplier) {
                case 4:
                    multiFrame = 5;
                    break;
                case 6:
                    multiFrame = 6;
                    break;
                case 8:
                    multiFrame = 7;
                    break;
                default:
                    multiFrame = 4;
                    break;
            }
        }
        sprMulti.setFrame(multiFrame);
//Calculate score
        Scene.score += 100 * note.getNumNotes() * Scene.multiplier;
//Evaluate star power
        if (note.type == NoteEvent.TYPE_STAR_POWER) {
            if (!Scene.starPowerActive) {
                // The first note of a phrase is checked for also being its last note. If it is, a
                // one-note phrase is awarded at once; otherwise the phrase is tracked from this
                // note's index.
                if (fret.starPowerStart(note)) {
//Determine if start ends immediately
                    if (fret.starPowerEnd(note)) {
                        logStarPower(note);
                    } else {
//This star power spans multiple notes
                        Scene.starPowerNotesComplete++;
                        Scene.starPowerSequence = note.index;
                        Scene.starPowerActive = true;
                    }
                }
            } else {
//Are currently in star power sequence
                Scene.starPowerNotesComplete++;
                // starPowerSequence moves up by one for each phrase note hit. It can equal the
                // last note's index only if the notes in between were hit in order. For example,
                // from index 40 the hits 41, 42 and 43 reach 43.
                Scene.starPowerSequence++;
//Determine if in sequence of star power
                if (fret.starPowerEnd(note)) {
//Is this last note in sequence of star power?
                    if (Scene.starPowerSequence == note.index) {
                        logStarPower(note);
                    }
                    Scene.starPowerActive = false;
                }
            }
        } else {
            // Hitting a note that is not star power breaks any open phrase.
            if (Scene.starPowerActive) {
                Scene.starPowerActive = false;
            }
        }
    }

    /**
     * Adds the old multiplier times the song time since the last change. For example, multiplier 2
     * held from time 1000 to 4000 adds 6000.
     */
    private void trackMultiplier(int lastMulti) {
        Scene.timeAtMultiplier = BBuild.getSongTime() - lastTAtMultiplier;
        Scene.lastTAtMultiplier = BBuild.getSongTime();
        Scene.sumMultiplier += lastMulti * Scene.timeAtMultiplier;
    }

    /**
     * Plays lightning on each lane the note uses; only the first lane is checked when
     * SINGLE_NOTE_PLAY is set. Each completed phrase adds 30 to the meter, so two phrases (60)
     * pass the threshold of 50 and show the ready message.
     */
    private void logStarPower(NoteEvent note) {
        for (int i = 0; i < note.pos.length; i++) {
            if (note.pos[i] > 0) {
                fret.playLightning(i);
            }
            if (BBuild.SINGLE_NOTE_PLAY) {
                break;
            }
        }
        Scene.starPowerComplete++;
        Scene.starPowerPercent = Use.clamp(Scene.starPowerPercent + 30, 0, 100);
        if (Scene.starPowerPercent > 50) {
            setMsgText(BCanvas.bab(BabbleDefs.TXT_STAR_POWER_READY));
        }
    }

    /**
     * A miss resets the streak and records the time at the current multiplier before dropping it.
     * Any open star-power phrase is cut off. While unleashed, a miss costs 2 on the meter instead
     * of 5.
     */
    public void onMiss() {
        Scene.hitStreak = 0;
        missStreak++;
        if (starPowerUnleashed) {
            updateRockMeter(-2);
        } else {
            updateRockMeter(-5);
        }
        if (missStreak == 3) {
            setMsgText(BCanvas.bab(BabbleDefs.TXT_PICK_IT_UP));
        }
        trackMultiplier(Scene.multiplier);
        Scene.multiplier = starPowerMultiplier;
        if (starPowerMultiplier == 1) {
            sprMulti.setFrame(0);
        } else {
            sprMulti.setFrame(4);
        }
        starPowerActive = false;
    }

    /**
     * Clamps the meter to 0 to 100, then maps it to a needle frame. For example, starting at 50,
     * six misses give 20, which is frame 2. Frame 0 is reached only at exactly 0.
     */
    private void updateRockMeter(int hitValue) {
        rockMeterPercent = Use.clamp(rockMeterPercent + hitValue, 0, 100);
        if (rockMeterPercent > 85) {
            rockMeterFrame = 6;
        } else if (rockMeterPercent > 70) {
            rockMeterFrame = 5;
        } else if (rockMeterPercent > 55) {
            rockMeterFrame = 4;
        } else if (rockMeterPercent > 30) {
            rockMeterFrame = 3;
        } else if (rockMeterPercent > 15) {
            rockMeterFrame = 2;
        } else if (rockMeterPercent > 0) {
            rockMeterFrame = 1;
        } else {
            rockMeterFrame = 0;
        }
    }

    /**
     * Adds multiplier times chord size to the score at most once every 20 ticks while a sustain is
     * held. Nothing is added once the level is over or exiting.
     */
    public void onHeld(NoteEvent note) {
        if (Scene.levelOver || Scene.levelExit) {
            return;
        }
        if (note == null) {
            return;
        }
        if (BBuild.tickCount > holdTick) {
            holdTick = BBuild.tickCount + 20;
            Scene.score += Scene.multiplier * note.getNumNotes();
        }
    }

    /**
     * The hold-that-note prompt appears only when the hold is dropped with more than half the fret
     * height of clock remaining.
     */
    public void onLostHold(NoteEvent note, int clock) {
        if (clock > Fret.height / 2) {
            setMsgText(BCanvas.bab(BabbleDefs.TXT_HOLD_THAT_NOTE));
        }
    }

    /**
     * Pushes Fret's MIDI time into BBuild no more often than every CHECK_MIDI_TIME ticks.
     */
    public void checkMIDITime() {
        if (fret == null) {
            return;
        }
        if (BBuild.tickCount > checkMIDITimeTick) {
            checkMIDITimeTick = BBuild.tickCount + CHECK_MIDI_TIME;
            BBuild.updateMIDITime(Fret.getMIDITime());
        }
    }

    /**
     * Per-frame game rules. The song ends when its time reaches the length Fret reports. While
     * notes remain, MIDI time is resynced; after the last note, the offset is reset. A pending
     * level-over or exit is handed to the canvas before anything else happens.
     */
    public void change(Can can) {
        if (Scene.notesNeeded == 0) {
            return;
        }
        if (BBuild.getSongTime() > 0 && Fret.songTime > 0) {
            if (BBuild.getSongTime() >= Fret.songTime) {
                BBuild.resetSongTimeOffset();
                Use.print("**************** levelOver = true; (2) *******************");
                Scene.levelOver = true;
            } else if (CHECK_MIDI_TIME > 0) {
                if (fret.notesDead < Scene.notesNeeded) {
                    checkMIDITime();
                } else {
                    BBuild.resetSongTimeOffset();
                }
            }
        }
        if (Scene.levelOver) {
            // The final multiplier segment is closed so the average includes the end of the song.
            trackMultiplier(Scene.multiplier);
            Use.print("**************** CALL notifyDestroyed()(2) ( well can.notifyDestroyed )*******************");
            can.notifyDestroyed();
            return;
        } else if (Scene.levelExit) {
            trackMultiplier(Scene.multiplier);
            can.notifyExited();
            return;
        }
        if (fret != null) {
            fret.change(can);
        }
        // Star power can be spent through either input, but only when not already unleashed and
        // with the meter above 50. Lightning plays on all three lanes and the multiplier doubles.
        if (!starPowerUnleashed && (can.starClick() || can.fireClick())) {
            if (starPowerPercent > 50) {
                for (int i = 0; i < 3; i++) {
                    fret.playLightning(i);
                }
                starPowerUnleashed = true;
                starPowerMultiplier = 2;
                setMsgText(BCanvas.bab(BabbleDefs.TXT_STAR_POWER_ACTIVATED));
            } else if (starPowerPercent > 0) {
                setMsgText(BCanvas.bab(BabbleDefs.TXT_NEED_MORE_SP));
            }
        }
        if (sprNeedle != null) {
            sprNeedle.setFrame(rockMeterFrame);
        }
        // An empty rock meter fails the level and zeroes the score, so getStars later returns 0.
        if (rockMeterFrame == 0) {
            Scene.msgFlag = false;
            Scene.score = 0;
            Use.print("**************** levelOver = true; (3) *******************");
            if (!BBuild.CHEAT_LEVEL) {
                Scene.levelOver = true;
            }
        } else if (!Scene.msgFlag) {
            if (rockMeterFrame == 1) {
                setMsgText(BCanvas.bab(BabbleDefs.TXT_IN_THE_RED));
                Scene.msgFlag = true;
            } else if (rockMeterFrame > 4) {
                setMsgText(BCanvas.bab(BabbleDefs.TXT_YOURE_ROCKING));
                Scene.msgFlag = true;
            }
            if (Scene.msgFlag) {
                msgFlagTick = BBuild.tickCount + 50000;
            }
        } else if (BBuild.tickCount > msgFlagTick) {
            Scene.msgFlag = false;
        }
    }

    /**
     * Draws in layers: fret tile, venue, fret notes, player, amp and streak bulbs, meters, score,
     * and text. It also drains unleashed star power and runs the intro countdown, so it must be
     * called every frame.
     */
    public void render(Can can) {
        if (Scene.notesNeeded == 0) {
            return;
        }
        int skyY = 0;
        fret.renderTile(can);
        if (imgVenueMulti) {
            if (BBuild.tickCount > this.imgVenueTick) {
                imgVenueTick = BBuild.tickCount + Use.rnd(7500, 10000);
                imgVenueFlag = !imgVenueFlag;
            }
            // The two halves of the wide venue image swap every 7500 to 10000 ticks.
            if (imgVenueFlag) {
                can.blt(imgVenue, 0, skyY, BBuild.WIDTH, BBuild.HEIGHT, 0, skyY);
            } else {
                can.blt(imgVenue, 0, skyY, BBuild.WIDTH, BBuild.HEIGHT, BBuild.WIDTH, skyY);
            }
        } else {
            can.blt(imgVenue, 0, skyY, BBuild.WIDTH, BBuild.HEIGHT, 0, skyY);
        }
        fret.render(can, Scene.starPowerUnleashed);
        // One meter point is lost every STAR_POWER_TIME ticks. Unleashing ends only after the
        // meter falls below zero, when it is set back to 0.
        if (starPowerUnleashed && (BBuild.tickCount > starPowerTick)) {
            starPowerTick = BBuild.tickCount + Scene.STAR_POWER_TIME;
            Scene.starPowerPercent--;
//out of starPowerPercent
            if (Scene.starPowerPercent < 0) {
                Scene.starPowerPercent = 0;
                Scene.starPowerUnleashed = false;
                Scene.starPowerMultiplier = 1;
            }
        }
//Player sprite
        if (sprPlayer != null) {
            if (!fret.paused && fret.notesStarted) {
                // At random intervals of 2500 to 5000 ticks the player moves to the next animation
                // row. It may also jump 32 pixels to one side and then walk back toward the centre
                // one pixel per frame.
                if (BBuild.tickCount > sprPlayerTick) {
                    sprPlayerTick = BBuild.tickCount + Use.rnd(2500, 5000);
                    sprPlayer.anim = Use.croll(sprPlayer.anim + 1, 0, maxPlayerAnim);
                    if (!sprPlayerMove && Use.rnd(100) > 80) {
                        sprPlayerMove = true;
                        if (Use.rnd(100) > 50) {
                            sprPlayer.x = BBuild.CX - PLAYER_MOVE_RANGE;
                        } else {
                            sprPlayer.x = BBuild.CX + PLAYER_MOVE_RANGE;
                        }
                    }
                }
                if (sprPlayerMove) {
                    if (sprPlayer.x < BBuild.CX) {
                        sprPlayer.x = Use.croll(sprPlayer.x + 1, BBuild.CX - PLAYER_MOVE_RANGE, BBuild.CX);
                    } else {
                        sprPlayer.x = Use.croll(sprPlayer.x - 1, BBuild.CX, BBuild.CX + PLAYER_MOVE_RANGE);
                    }
                    if (sprPlayer.x == BBuild.CX || sprPlayer.x == BBuild.CX + PLAYER_MOVE_RANGE) {
                        sprPlayerMove = false;
                    }
                }
                sprPlayer.render(can);
            } else {
                sprPlayer.renderCurrentFrame(can);
            }
        }
        can.clearClip();
        can.renderImage(imgAmp, xAmp, yAmp);

        // Draws one bar for every two notes of the current ten-note streak step. For example, a
        // streak of 17 gives 7, so the loop draws 4 bars.
        int bulbs = Scene.hitStreak % 10;
        int yi = 0;
        for (int i = 0; i < bulbs; i = i + 2) {
            can.renderFillRect(0xFFFFFF, xAmpBulb, yAmpBulb + yi * hAmpBulb, wAmpBulb, 1);
            yi++;
        }

        can.renderImage(imgMeter, xMeter, yMeter);
//Render power meter
        if (fret.numStarPowerNotes > 0) {
            if (imgSPMeter != null) {
                // The lower half of the meter image is drawn cropped to the meter percentage, then
                // the upper half is drawn over it at full width. It appears only in songs with
                // star-power notes.
                int percentamount = Use.PERCENT(starPowerPercent, 100, imgSPMeter.getWidth());
                if (percentamount > imgSPMeter.getWidth()) {
                    percentamount = imgSPMeter.getWidth();
                }
                if (percentamount > 0) {
                    can.blt(imgSPMeter, xSPMeter, ySPMeter, percentamount, imgSPMeter.getHeight() >> 1, 0, imgSPMeter.getHeight() >> 1);
                }
                can.blt(imgSPMeter, xSPMeter, ySPMeter, imgSPMeter.getWidth(), imgSPMeter.getHeight() >> 1, 0, 0);
            }
        }
        if (sprMulti != null) {
            sprMulti.renderCurrentFrame(can);
        }
        if (sprNeedle != null) {
            sprNeedle.renderCurrentFrame(can);
        }

        renderScore(can);//render score
//Render the title info
        can.clearClip();
        // On the first frame with a positive tick count, the intro end is set INTRO_TIME ahead.
        // The venue title shows in the first half and the song title in the second. Once the intro
        // ends, MIDI starts and the watchdog is reset.
        if (!Scene.started) {
            if (BBuild.tickCount > startTick) {
                if (startTick == 0) {
                    startTick = BBuild.tickCount + Scene.INTRO_TIME;
                } else {
                    Scene.started = true;
                    fret.startMIDI();
                    can.resetWatchdog();
                }
            } else {
                if (BBuild.tickCount > startTick - (Scene.INTRO_TIME / 2)) {
                    can.drawText(info.currentFamousTitle(), 40 + can.font.fontHeight);
                } else {
                    can.drawText(BCanvas.bab(BabbleDefs.TXT_VENUE) + ":\n" + info.getVenueTitle(currentNonBonusVenue), 40 + can.getFontHeight());
                }
            }
        }
        if (msgTick > BBuild.tickCount) {
            int y = 40 + can.getFontHeight();
            can.drawText(msg, y);
        }
        if (Scene.levelOver || Scene.levelExit) {
            can.showPleaseWait();
        }
    }

    public void setMsgText(String msg) {
        setMsgText(msg, 2000);
    }

    /**
     * Replaces any message currently shown; render displays it until time ticks have passed. It
     * does nothing when feedback is disabled.
     */
    public void setMsgText(String msg, int time) {
        if (!msgEnable) {
            return;
        }
        Scene.msg = msg;
        Scene.msgTick = BBuild.tickCount + time;
    }

    /**
     * Draws each digit from a vertical strip of 7 by 9 glyphs, with digit d at an offset of 9
     * times d. The strip is shifted up so that band falls inside the clipped row. For example, a
     * score of 450 starts 21 pixels left of xScore.
     */
    private void renderScore(Can can) {
        int width = 7;
        int height = 9;
        String scoretext = String.valueOf(Scene.score);
        int scorelen = scoretext.length();
        int scoreY = 0;
        int xclip = xScore - scorelen * width;
        can.setClip(xclip, yScore, xScore - xclip, height);
        for (int i = 0; i < scorelen; i++) {
            switch (scoretext.charAt(i)) {
                case '0':
                    scoreY = 0;
                    break;
                case '1':
                    scoreY = 9;
                    break;
                case '2':
                    scoreY = 18;
                    break;
                case '3':
                    scoreY = 27;
                    break;
                case '4':
                    scoreY = 36;
                    break;
                case '5':
                    scoreY = 45;
                    break;
                case '6':
                    scoreY = 54;
                    break;
                case '7':
                    scoreY = 63;
                    break;
                case '8':
                    scoreY = 72;
                    break;
                case '9':
                    scoreY = 81;
                    break;
            }
            can.renderImage(imgScore, xclip, yScore - scoreY);
            xclip += width;
        }
    }
}
