/*
 * Runs a 128 x 128 MIDP word game on one Canvas. A thread started by the constructor keeps calling
 * repaint, and each paint runs updateState, which applies the queued key events and dispatches on
 * gameState and subState before the back buffer is copied to the screen. Images, strings, scripts
 * and MIDI tracks come from five packed resource files; they are requested with lockResource and
 * unlockResource and then read or freed in batches by readResourceTable, so every getter needs its
 * resource locked and loaded first. Play rounds are built from packed word resources and played in
 * three modes chosen by difficulty, with timers, helper items and random events on top. Menus,
 * story dialogue, ranking pages and a shop share the menuItems table and processInput, while
 * profiles, high scores and settings are kept as small typed records in one RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key callbacks and commandAction only append to keyQueue. Everything else is read and written
 * inside paint, which returns at once while isRunning is set, so the many plain static and
 * instance fields below are changed from that one frame routine.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {


    public static int loaderState;

    /**
     * One slot for each resource index 0 to 165. A slot holds a byte[], an Image or a String[]
     * depending on the type byte of its record, or null while the resource is not loaded. The
     * getters below cast without checking, so calling the wrong one for an index throws
     * ClassCastException.
     */
    private static Object[] resources;
    /**
     * Bit 1 marks a resource as requested by lockResource and bit 2 as currently loaded. Loading
     * sets bits 2 and 4 together (|= 6), and freeing clears only bit 2. So (flags & 3) == 1 means
     * requested but not yet loaded, and (flags & 3) == 2 means loaded but no longer requested.
     */
    private static byte[] resourceFlags;
    private static int[] fileCounts;

    /**
     * Set true just before musicPlayer.start in startTrackInternal. A non-forced start that finds
     * it true while the player is still started returns without touching the track.
     */
    private boolean musicPlaying = false;
    /**
     * Resource id, as returned by trackIdFor, that the current musicPlayer was built from, or -1
     * before any track. prepareTrack compares it to choose between only stopping the player and
     * replacing it.
     */
    private int loadedTrack = -1;

    private static Font smallFont;
    private static Font largeFont;

    private static byte phase2;
    private static byte phase;
    /**
     * Vertical step in pixels between '|'-separated lines in drawLines and drawLinesAt. It is 0
     * until runMenuState subState 1 calls setTextStyle with 8, and the vertical centring in
     * drawStatus and the dialogs reads it through getLineHeight.
     */
    private static byte lineHeight;
    private static int scanPos = 0;
    private static int tokenStart = 0;
    /**
     * Colour given to every line after the first in drawLines. setColor keeps only the low 24 bits
     * of -1, so these lines come out white, the same as colour 0 does in drawShadowText.
     */
    private static int laterLinesColor = -1;

    /**
     * initProfile sets 15 so the first drawProfileEditor call paints all four regions.
     * handleProfileEditor then narrows it to the single bit of the blinking field.
     */
    public static int dirtyRegions;
    /**
     * Words to find in the level. In arcade play it is the byte loadLevelParams reads for gameMode
     * and currentLevel; in story mode it is chapterParams[2]. setupScreen copies it into
     * quotaLeft.
     */
    public int levelQuota;
    /**
     * Arcade code-word settings from resource 86: [0] becomes maxGuesses and [1] the time limit in
     * ms, where -1 turns the timer off. setupScreen reads both values and then sets the array to
     * null.
     */
    public int[] codeWordParams;
    /**
     * First header byte of resource 86. Arcade rounds count currentLevel up from 0, and clearing
     * level levelCount - 1 ends the set through completeWordSet instead of completeLevel.
     */
    public static int levelCount;
    /**
     * Third header byte of resource 86. loadChapterParams multiplies it by the fourth byte to skip
     * a block of the table.
     */
    public static int coinCount;
    /**
     * Story-mode entry read by loadChapterParams: [0] is the difficulty the chapter plays, [1] a
     * time in ms (-1 means no timer in code-word play), and [2] the word quota or, in code-word
     * play, the number of guesses. loadChapterParams fills it again only while it is null.
     */
    public int[] chapterParams;
    /**
     * Fifth header byte of resource 86: the number of chapter entries for each gameMode, used as a
     * stride in loadChapterParams.
     */
    public static int chaptersPerMode;
    /**
     * True after advanceLevel and false after resetLevel or leaveRound. Once extendedMode is on,
     * refreshPanel uses it to choose the win script over the lose script.
     */
    public boolean roundWon;
    /**
     * Progress counter shared by loadRoundStep and loadNextStep. drawProgress fills loadStep * 8
     * px, so callers that set it to 5 around drawLoadingScreen get a bar 40 px long.
     */
    public static int loadStep;
    /**
     * A frame time in ms. Play state 41 waits until frameTime reaches it, and state 46 waits until
     * 1500 ms past it.
     */
    public static long deadline;
    /**
     * Cleared by resetState. While it is set, choosing the first pause-menu item moves to menu
     * subState 11, the result pages, instead of resuming play.
     */
    public static boolean debugMode;
    /**
     * Per-slot counters for tickAnim: slot 0 times the penalty-block blink and slot 2 the
     * timer-digit blink. The array is allocated in load step 2 of loadRoundStep.
     */
    public static int[] blinkCounters;
    /**
     * Current frame (0 or 1) of each tickAnim slot. Slot 0 picks the colorPalette row of the
     * penalty blocks, slot 1 the score digit row and slot 2 the timer digit row.
     */
    public static int[] blinkFrames;
    /**
     * Number of guess rows in code-word play (difficulty 2). When wrongGuesses reaches it,
     * checkRoundEnd loses the round.
     */
    public static int maxGuesses;
    public static byte riseState = 0;
    /**
     * Quota at the start of the round. The status line and the result bar show wordQuota -
     * quotaLeft measured against it.
     */
    public static int wordQuota;
    /**
     * Words still needed. tickCountdown lowers it once per found word, and it can go below zero.
     */
    public static int quotaLeft;
    /**
     * Words left in each length group, index k for words of k + 3 letters. generateWords fills it
     * and decrementCounter lowers it. In code-word play groupCounts[3] instead numbers the next
     * guess row, starting at 1.
     */
    public static int[] groupCounts;
    /**
     * True for a length group once its words are used up. checkRoundEnd ends a difficulty 0 round
     * when all four are true, and the submit button stays disabled for a typed length whose group
     * is done.
     */
    public static boolean[] groupDone;
    /**
     * checkRoundEnd reads it in difficulty 0 to decide between a won and a lost round; setupScreen
     * clears it for each new round.
     */
    public static boolean quotaMet;
    /**
     * Set by dialog outcome 4 and cleared when the next round's briefing is drawn (play state 21).
     * While it is set, the status line shows the full quota, the pause menu offers item 4587547
     * instead of 4587553, and animateFoundWord no longer opens the quota dialog.
     */
    public static boolean gameOver;
    /**
     * The result screens use it for the bars of each length and to split the answers array into
     * its four length columns.
     */
    public static int[] groupTotals;
    public static int phaseFrames;
    /**
     * Repaint flag for screens that redraw only on demand: the story and help pages, the shop, the
     * round briefing and the chapter loading steps.
     */
    private static boolean dirtyScreen;

    private int[] recentWordIds = {-1, -1, -1, -1, -1};
    private int recentWordPos;

    /**
     * Letter tiles moved by dragTo with drag types 1 and 2; type 2 moves entries 0 to 5 together.
     */
    public Tile[] dragLetters;
    /**
     * Length group of the word currently rising in difficulty 1; wordRows[0].count is pickedGroup
     * + 3.
     */
    public static int pickedGroup;
    /**
     * Frames left before the difficulty 1 word row moves up one more pixel. It is reloaded from
     * rowDelay after each step.
     */
    public static int riseTicks = 5;
    /**
     * Cleared whenever points are added, by awardPoints and addWordScore, and set again by
     * setupScreen.
     */
    public static boolean playing = true;
    /**
     * Set by paintCurrentState in difficulty 1 once no word is left to rise. checkRoundEnd then
     * decides the round on quotaLeft.
     */
    public static boolean wordsExhausted;

    /**
     * Each record is 12 bytes. Byte 1 is gameMode, byte 2 is iconOffset and byte 3 is the ranking
     * row. Bytes 4-6 are three name characters, byte 7 packs storyProgress (low 4 bits) and extraChapterUnlocked
     * (bit 4), and bytes 8-11 are the score as read by readInt. Only the first recordCount rows are
     * searched.
     */
    /**
     * Cached copy of up to 5 saved records of 12 bytes each, laid out as written in handleStorage.
     */
    // Stored records, one table per record type (1 to 4)
    public byte[][] records = new byte[5][12];
    /**
     * Type 2 records, the arcade high scores for difficulty 0, as loaded by loadRecords.
     * wordHuntCount tells how many rows are real, and sortPagesByRating reorders the rows in
     * place.
     */
    public byte[][] wordHuntScores = new byte[10][12];
    /**
     * Type 3 records, the high scores for difficulty 1, counted by wordRushCount.
     */
    public byte[][] wordRushScores = new byte[10][12];
    /**
     * Type 4 records, the code-word high scores, counted by codeWordCount.
     */
    public byte[][] codeWordScores = new byte[10][12];


    private static int profileSlot;
    /**
     * Row of sideButtons that the helper cursor is on, 0 to 3. handlePlayKeys skips rows whose
     * second column is 1 when moving it.
     */
    private int selectedHelper = 0;
    // Difficulty / mode flags
    public static boolean storyMode = true;
    /**
     * When false, drawTimer, checkTimer and the countdown in updateTimers are skipped. Code-word
     * play turns it off when its time value is -1.
     */
    public static boolean timerEnabled = true;
    private long lastFindTime;


    /**
     * Banner played while timeFrozen: sequence 0 opens it, 1 holds it until a select key, and 2
     * closes it and ends the freeze.
     */
    public static Animation freezeBanner;
    /**
     * Banner for the tilesFlipped event. It runs the same open, 80-frame hold and close phases.
     */
    public static Animation flipBanner;
    /**
     * Cursor beside the helper column, placed at indicatorY(selectedHelper) + 6.
     */
    public static Animation helperCursor;
    /**
     * One token per helper item, six at most. createPointAnimations stacks them at x 18, and
     * updateStatusText draws the first stackSize of them.
     */
    public static Animation[] itemTokens;
    /**
     * Banner for the screenBlocked event, centred on the board at 64,65.
     */
    public static Animation blockBanner;
    /**
     * Six point popups, one per letter of a found word. Sequence 0 is the reveal, and
     * letterValueIndex + 1 shows that letter's value while it flies to the score.
     */
    public static Animation[] pointPopups;
    /**
     * Six cell animations placed under a found word's letters; sequence 1 is lit and 0 unlit.
     */
    public static Animation[] cells;

    /**
     * Set by completeWordSet and consumed by handleLevelEndKeys, which then opens the set-complete
     * menu (state 2, 42) instead of the next level.
     */
    private boolean allLevelsBeaten;
    /**
     * Frame counter of revealAnswer. It advances once per frame and returns to 0 when the reveal
     * ends.
     */
    private int typeFrame;
    /**
     * Set before name entry from the set-complete menu. drawNameEntry then moves on to the next
     * gameMode instead of leaving the round.
     */
    public static boolean continueNextSet;

    /**
     * Words generated for the round, shortest group first and the six-letter source word last.
     * setupScreen turns them into answer tiles and then sets this to null.
     */
    public String[] roundWords = null;
    /**
     * Answer tiles, one for each word of roundWords and in the same order. The result pages read
     * them in index ranges built from groupTotals.
     */
    public Tile[] answers;
    /**
     * Rows the player fills: in difficulty 0 one per word length, in difficulty 1 the single
     * rising row, and in code-word play one per guess.
     */
    public Tile[] wordRows;
    /**
     * Focus targets for the three buttons of buttonSlots, indexed by buttonIndex.
     */
    public Tile[] menuButtons = new Tile[3];

    /**
     * Set when a code-word guess matches the answer. checkRoundEnd then hides the letters and
     * waits in state 46.
     */
    public static boolean codeSolved;
    /**
     * Number of entries in roundWords and answers; it is 1 in code-word play.
     */
    public int dictionarySize;
    /**
     * Number of wordRows entries paintCurrentState draws in difficulty 0: 4 there and 1 in
     * difficulty 1.
     */
    public int wordRowCount;
    /**
     * Focused button, 0 to 2; it counts only while focusIndex is 2.
     */
    public int buttonIndex = 0;
    public byte foundWordStep = 0;
    public int fadeTime = 20;
    /**
     * y of the found word when its letters start moving to the score. Each next letter starts from
     * wordStartX + index * 8 at this y.
     */
    public int wordStartY;
    public static int gridSize = 25;
    public static int bestScore;
    private int blockedFrames;
    private int flipFrames;
    /**
     * Phase of freezeBanner: 0 opening, 1 holding and 2 closing.
     */
    public byte frozenPhase;
    /**
     * Phase of blockBanner, with the same three steps; phase 1 lasts 80 frames.
     */
    public byte blockedPhase;
    /**
     * Phase of flipBanner for the tilesFlipped event.
     */
    public byte flipStep;
    /**
     * 0 on the first frame of the itemsDraining event, then 1 while one item is removed per frame.
     */
    public byte drainStep;
    /**
     * Set by the reveal helper (play state 16). While it is set, paintAll skips tiles of kind 2,
     * and clearTypedWord takes six items and closes the helper column.
     */
    private boolean revealActive;
    /**
     * Set by the freeze helper. It stops input, the timers and the frame count until freezeBanner
     * has finished closing.
     */
    private boolean timeFrozen;
    /**
     * Random-event flag: blockBanner covers the board for its 80-frame hold.
     */
    private boolean screenBlocked;
    /**
     * Random-event flag: while it is set, drawGlyph uses the alternate image 30 with offsets taken
     * from the right edge.
     */
    private boolean tilesFlipped;
    /**
     * Random-event flag: paintAll removes one helper item per frame until none are left, and
     * handleSelect will not open the helper column in the meantime.
     */
    private boolean itemsDraining;
    /**
     * Points for each letter class. letterValueIndex maps each letter a to z to an index 0 to 7 in
     * this table.
     */
    public static byte[] pointValues = {3, 5, 6, 9, 10, 15, 20, 25};
    /**
     * Counts updateTimers calls while penalty sits at 11 and no flip or block event is running. At
     * 40 it resets and randomEvent fires.
     */
    public int idleTicks = 0;
    /**
     * Set whenever points are added to score.
     */
    public boolean scoreChanged = false;
    /**
     * Row of digit image 48 used for the score, picked by blinkFrames[1].
     */
    public int[] scoreDigitRows = {0, 1};
    public int animStep = 0;
    /**
     * Set once timeLeft reaches 31000 ms or less, and recomputed by addTime outside difficulty 1.
     * It makes the timer digits blink slowly.
     */
    public boolean timeLow = false;
    /**
     * Set at 11000 ms or less. The digits then blink faster, and in difficulty 0 and 2 track 12
     * and a warning message play once.
     */
    public boolean timeCritical = false;
    public int fadeTimer = 0;
    /**
     * Row of digit image 48 used for the timer, picked by blinkFrames[2], so the digits alternate
     * between rows 0 and 1 while they blink.
     */
    public int[] timerDigitRows = {0, 1};
    /**
     * Helper items held, 0 to 6. bonusForLength adds 1 to 4 per found word, and the helpers spend
     * them at the costs in column 0 of sideButtons.
     */
    public int stackSize = 0;
    /**
     * timeLeft at the moment the helper cursor last moved. updateStatusText measures lastTime -
     * timeLeft to cycle the helper label.
     */
    public static int lastTime;
    /**
     * Raised by 3 for a word already found, by 6 for a word not in the list and by 1 for each
     * missed word in difficulty 1. drawPenaltyBlocks caps it at 11, and at 11 updateTimers counts
     * toward a random event; each event sets it back to 0 partway through.
     */
    public int penalty = 0;
    public static int boardSize = 25;
    /**
     * Frames left to show the current message in updateMessage.
     */
    public int messageTicks = 0;
    /**
     * Message last shown by updateMessage. It is compared with message by reference, so a new
     * String object restarts the countdown.
     */
    public String lastMessage = null;
    /**
     * String id shown in the status line, or -1 for the found/quota counter.
     */
    public static int statusTextId = -1;
    /**
     * Level index. In arcade play it counts up from 0 to levelCount - 1; in story mode the chapter
     * choice sets it, and level 10 ends the story through winGame.
     */
    public static int currentLevel = 0;
    /**
     * Next page of the found-words listing. After page p is drawn it holds p + 1, and 0 means the
     * summary screen is showing.
     */
    private int resultPage;
    /**
     * Total word pages of all four length columns, as counted by drawResultScreen.
     */
    private int pageCount;
    /**
     * Pages each length column needs, at five entries per page.
     */
    private int[] columnPages;
    private int[] columnStartPage;
    /**
     * Frames between one-pixel rises of the difficulty 1 word row, recomputed once per second by
     * updateTimers. It is -1 until the first measurement, and the row waits in place while it is
     * not positive.
     */
    public int rowDelay = -1;
    /**
     * Indexed by the word row's letter count - 3.
     */
    public int[] wordRowX = {54, 50, 46, 42};
    /**
     * Two rows of three colours for the penalty blocks, used as the fill, the one-pixel stripe at
     * x + 2 and the right edge by the drawBlock methods; blinkFrames[0] picks the row.
     */
    public static int[][] colorPalette = {{10878976, 16220545, 4784128}, {11711154, 16579836, 8289918}};
    /**
     * Frame counter of drawBlinkingIcon, cycling from 0 to 5.
     */
    public int animationTick;
    public int pageIndex = 0;
    /**
     * Dialogue rows of [string id, speaker] from the first table that loadScript reads; speaker 1
     * puts the line in the lower panel.
     */
    public int[][] introScript;
    /**
     * Rows of the second script table, shown after a won level.
     */
    public int[][] winScript;
    /**
     * Rows of the third script table, shown after a lost level.
     */
    public int[][] loseScript;
    /**
     * Level index and table last loaded by loadScript. A repeated request returns the stored
     * length without reading the resource again.
     */
    private static int cachedLevel = -1;
    private static int loadedMode = -1;
    /**
     * Score at the moment a story level starts, set when the intro script ends; retrying the level
     * through dialog outcome 15 restores it.
     */
    private int savedScore;
    /**
     * Title drawn above the slot list. It is set for each list mode before the list is shown.
     */
    private static String headerTitle;
    public int fadeState = 0;
    public int cursorY;
    public int currentIcon = -1;
    public static int pendingLevel;
    public static int menuIndex;
    public static int bestScore2;
    public static int charCount;
    public static int charIndex;
    public static int[] flagsBuffer = new int[16];
    /**
     * Up to ten menu rows of [label string id, note string id]. addMenuItem appends a row and
     * clearMenu fills every row with -1.
     */
    private static int[][] menuItems = new int[10][2];
    private static int menuCount;
    /**
     * Highlighted menu row, 0 to menuCount - 1, wrapped by processInput.
     */
    private static int menuSelection;
    /**
     * When it is not -1, processInput copies it into menuSelection before it reads any key.
     */
    private static int pendingSelection = -1;
    /**
     * Label id of the row last chosen with select. The shop dialogs and runDialogChoice act on it
     * afterwards.
     */
    private static int chosenItemId;
    /**
     * Forces a full repaint
     */
    private static boolean needsRepaint = true;
    /**
     * clockMillis when the slot-list blink last toggled; -1 restarts the 150 ms interval on the
     * next frame.
     */
    public long blinkStartTime = -1L;
    /**
     * Visible phase of the selected slot row, toggled every 150 ms by runSlotList.
     */
    private boolean blinkOn = true;
    /**
     * Profile editor field: 0 the portrait, 1 the name letters and 2 the game mode.
     */
    private int editField = 0;
    /**
     * Chosen portrait, 0 or 1, which selects image 50 + iconOffset. It is saved in byte 2 of
     * records.
     */
    private int iconOffset = 0;
    /**
     * Letter being edited in charBuffer, 0 to 2.
     */
    private int charCursor;
    /**
     * Word set 0 to 2. It picks the word resource range in generateWords and the table block in
     * loadLevelParams and loadChapterParams.
     */
    private int gameMode;
    /**
     * The player's three name letters, 'A' to 'Z', saved in bytes 4 to 6 of records.
     */
    private static char[] charBuffer = new char[3];
    /**
     * Highest story level reached, saved in the low four bits of record byte 7. Chapters whose
     * chapterInfo[i][0] is at most this value are unlocked.
     */
    private int storyProgress;
    /**
     * Saved in bit 4 of record byte 7. It alone decides whether chapter 6 is open.
     */
    private boolean extraChapterUnlocked;
    /**
     * Holds bit flags, with 1, 2 and 4 set in runDialogChoice. saveSettings stores it as one byte,
     * so it loads back unchanged only within 0 to 127.
     */
    private int ownedItems;
    /**
     * clockMillis of the last profile-editor blink toggle; -1 restarts the timing.
     */
    private long blinkStart = -1L;
    /**
     * Visible phases of the portrait highlight, the name cursor and the mode entry in the profile
     * editor; a false value leaves that item undrawn on the next repaint.
     */
    private boolean blinkPortrait;
    private boolean blinkName;
    private boolean blinkMode;
    /**
     * Ranking page 0 to 2, showing record types 2, 3 and 4. Stepping past either end leaves the
     * ranking.
     */
    public int rankingPage = 0;
    /**
     * First of the four visible rows on a ranking page.
     */
    private int scrollRow;
    /**
     * Rows a ranking page lists, with "---" placeholders after the real rows.
     */
    private int rowCount;
    /**
     * String id of the first page loaded by loadPages; page k is firstLineId + k.
     */
    private int firstLineId;
    /**
     * Page drawn last by drawPage, or -1 before the first one.
     */
    private byte currentStep;
    /**
     * Page to draw next. The key handlers raise it and drawPage copies it into currentStep.
     */
    private byte targetStep;
    /**
     * Pages in the loaded set, chosen from firstLineId by loadPages.
     */
    private byte stepCount;
    private String itemLabel;
    private int arrowIndex;
    /**
     * Text of each page; each entry is a '|'-separated block drawn by drawLines.
     */
    public String[] helpLines;
    public boolean running2 = true;
    /**
     * Set by hideNotify and cleared by showNotify once it has restored the screen.
     */
    public boolean wasHidden = false;
    /**
     * When false, startTrackInternal plays nothing. It is saved in byte 3 of the settings record.
     */
    public static boolean soundOn = true;
    public static boolean sfxEnabled = true;
    // Frame buffer
    public Image backBuffer = null;
    /**
     * Graphics instance for rendering
     */
    public Graphics graphics = null;
    /**
     * System time at the start of the current frame, set by updateFrameTimer. The blink timers and
     * the loading wait compare against it.
     */
    private long clockMillis;
    /**
     * clockMillis of the previous frame.
     */
    private long frameStart;
    /**
     * Time the loading screen began; updateLoading waits until 500 ms have passed.
     */
    private long loadStartTime;
    private int frameTicks;
    /**
     * Milliseconds between the last two frames.
     */
    private int deltaMillis;
    private Font hudFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // Game state
    public static Tile[] entities = null;
    /**
     * Reseeded with the current time by initGame for each round.
     */
    public static Random random;
    /**
     * Words that can still come up. decrementCounter lowers it, and difficulty 1 stops starting
     * new words at 0.
     */
    public static int wordsLeft = -1;
    /**
     * True after a lost round (state 25) and false after a won one (state 29). handleLevelEndKeys
     * uses it to choose between name entry or leaving, and continuing.
     */
    public static boolean roundFailed;
    /**
     * Commands currently attached as soft keys. setSoftKeys swaps them, and commandAction maps
     * them to the key bits 32768 and 65536.
     */
    private static Command leftCommand;
    private static Command backCommand;
    private static Command nullCommand;
    private static Command exitCommand;
    private static Command okCommand;
    public static long startTime = -1L;
    /**
     * System time taken after each paint. updateTimers subtracts frameTime - prevFrameTime from
     * timeLeft.
     */
    public static long frameTime = 0L;
    public static long prevFrameTime = 0L;
    /**
     * Sub-state within gameState. Many handlers set it directly to move on without the key reset
     * that changeState does.
     */
    public byte subState = 0;
    /**
     * Top-level state dispatched by updateState: 1 loading, 2 menus, 3 play and story, 6 help, 7
     * about, and 10 dialog outcomes.
     */
    public byte gameState = 0;
    /**
     * Third argument of changeState, stored as a byte.
     */
    public byte stateParam = 0;
    /**
     * Shared handle of the "WGRecord" store. Each storage method opens it, does its work and
     * closes it again.
     */
    public static RecordStore recordStore;
    public static boolean initializedStatic;

    /**
     * Returns the raw bytes of a record whose type byte was neither 3 nor 5, or null while the
     * index is not loaded.
     */
    public static byte[] getByteResource(int i) {
        return (byte[]) resources[i];
    }

    /**
     * Returns a record stored with type 5, which readResourceTable rebuilt into a PNG and decoded
     * as an Image.
     */
    public static Image getImageResource(int i) {
        return (Image) resources[i];
    }

    /**
     * The id packs the resource index in its upper 16 bits and the array position in its lower 16,
     * so an id of (3 << 16) | 5 returns entry 5 of the String[] held in resources[3]. That
     * resource must be a type 3 record and loaded.
     */
    public static String getStringResource(int i) {
        return ((String[]) resources[i >>> 16])[i & 0xFFFF];
    }

    // Returns the index of the resource file that holds resource i.
    private static int findGroup(int i) {
        // Subtracts each file's record count in turn until the index goes negative. With counts 13
        // and 57, index 20 becomes 7 after file 0 and -50 after file 1, so it lies in file 1.
        int j = -1;
        do
            i -= fileCounts[++j];
        while (i >= 0);
        return j;
    }

    /**
     * Reads a big-endian base-128 number: each byte adds its low seven bits, and a set high bit (a
     * negative Java byte) means another byte follows. Example: 0x81 then 0x05 gives (1 << 7) | 5 =
     * 133. A read failure ends the loop and returns the bits gathered so far.
     */
    private static int readVarInt(DataInputStream stream) {
        int i = 0;
        try {
            byte b;
            do {
                b = stream.readByte();
                i = i << 7 | b & 0x7f;
            } while (b < 0);
        } catch (Exception ignored) {
        }
        return i;
    }

    /**
     * Counts the seven-bit groups readVarInt used for a value, so callers can take them off a
     * record's remaining length: 133 needs 2 bytes, and 0 still counts as 1.
     */
    private static int varIntSize(int i) {
        int j = 0;
        do {
            j++;
            i >>>= 7;
        } while (i > 0);
        return j;
    }

    /**
     * Stores i big-endian at offset and returns 4, which callers add to their write position.
     */
    private static int writeBigEndianInt(byte[] arr, int offset, int i) {
        arr[offset++] = (byte) (i >>> 24);
        arr[offset++] = (byte) (i >>> 16);
        arr[offset++] = (byte) (i >>> 8);
        arr[offset] = (byte) i;
        return 4;
    }

    /**
     * fileCounts 0..4 hold the record counts of files "/0".."/4" and must sum to 166, the size of
     * resources and resourceFlags. Entries 5..9 count pending loads and 10..14 pending frees, per file.
     */
    public static void initResources() {
        // Starting at 1 lets the first lockResource or unlockResource raise the state to 2.
        loaderState = 1;
        resources = new Object[166];
        resourceFlags = new byte[166];
        fileCounts = new int[15];
        fileCounts[0] = 13;
        fileCounts[1] = 57;
        fileCounts[2] = 28;
        fileCounts[3] = 15;
        fileCounts[4] = 53;
    }

    /**
     * Marks the resource as wanted. Locking an index that is already locked does nothing, as there
     * is no reference count, so one unlockResource releases it for every earlier lock. A resource
     * that is not loaded joins its file's pending loads; one that is still loaded but waiting to
     * be freed has that free cancelled instead. Nothing is read until readResourceTable runs.
     */
    public static void lockResource(int resourceIndex) {
        if ((resourceFlags[resourceIndex] & 1) == 0) {
            resourceFlags[resourceIndex] |= 1;
            int group = findGroup(resourceIndex);
            if ((resourceFlags[resourceIndex] & 2) == 0) {
                fileCounts[group + 5]++;
            } else {
                fileCounts[group + 10]--;
            }
            if (loaderState == 1) {
                loaderState = 2;
            }
        }
    }

    /**
     * Undoes a lock: a loaded resource becomes a pending free, while one that never loaded simply
     * leaves the pending-load count. The object stays in resources until the next
     * readResourceTable.
     */
    public static void unlockResource(int resourceIndex) {
        if ((resourceFlags[resourceIndex] & 1) != 0) {
            resourceFlags[resourceIndex] &= ~1;
            int group = findGroup(resourceIndex);
            if ((resourceFlags[resourceIndex] & 2) != 0) {
                fileCounts[group + 10]++;
            } else {
                fileCounts[group + 5]--;
            }
            if (loaderState == 1) {
                loaderState = 2;
            }
        }
    }

    // Frees resources no longer requested, then loads the requested ones from the packed files "/0".."/4".
    public static void readResourceTable() {
        // loaderState: 1 idle, 2 requests changed since the last load, 3
        // freeing, 4 loading. lockResource and unlockResource only raise 1 to 2.
        loaderState = 3;
        int i = 0;
        // First pass: each file's record indices are walked only while that file still has frees
        // pending, nulling entries that are loaded but no longer wanted. k counts the file's
        // indices not yet visited, so i += k jumps to the next file's first index.
        for (int j = 0; j < 5; j++) {
            int k = fileCounts[j];
            while (fileCounts[j + 10] > 0) {
                if ((resourceFlags[i] & 3) == 2) {
                    resources[i] = null;
                    resourceFlags[i] &= ~2;
                    fileCounts[j + 10]--;
                }
                i++;
                k--;
            }
            i += k;
        }
        // The collector runs between the two passes, so the memory of the freed resources can be
        // reclaimed before new ones are created.
        System.gc();
        loaderState = 4;
        i = 0;
        // Second pass: a file is opened only if it has pending loads, and reading stops as soon as
        // its last pending record is built, so later records in that file are never read.
        for (int j = 0; j < 5; j++) {
            int k = fileCounts[j];
            if (fileCounts[j + 5] > 0) {
                // Any exception in this block ends the current file: its remaining pending loads
                // stay counted and their entries stay null until a later readResourceTable retries
                // them.
                try {
                    // File "/j" holds its fileCounts[j] records in index order, each prefixed by a
                    // varint byte length. Unwanted records are skipped by that length so the
                    // stream stays aligned.
                    DataInputStream stream = new DataInputStream(GameCanvas.class
                            .getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(j)).toString()));
                    while (fileCounts[j + 5] > 0) {
                        int len = readVarInt(stream);
                        // Requested but not yet loaded. Anything else, including entries that are
                        // already loaded, is passed over by its length.
                        if ((resourceFlags[i] & 3) == 1) {
                            int dataLen = len;
                            // len includes the type byte, so dataLen counts the record bytes left
                            // after it.
                            int type = stream.readUnsignedByte();
                            dataLen--;
                            switch (type) {
                                case 3: {
                                    // Type 3 is a string table: a varint entry count, then each
                                    // entry as a varint byte length followed by that many bytes,
                                    // turned into a String with the platform's default encoding.
                                    String[] array = new String[readVarInt(stream)];
                                    int m = 0;
                                    while (m < array.length) {
                                        byte[] temp = new byte[readVarInt(stream)];
                                        stream.read(temp);
                                        array[m] = new String(temp);
                                        Object o = null;
                                        m++;
                                    }
                                    resources[i] = array;
                                    Object arr = null;
                                    break;
                                }
                                case 5:
                                    // Rebuilds a PNG from a compact header: signature, IHDR, optional PLTE/tRNS, IDAT, IEND.
                                    int paletteSize2 = readVarInt(stream);
                                    dataLen -= varIntSize(paletteSize2);
                                    byte[] imgData = new byte[dataLen + paletteSize2];
                                    int srcPos = 0;
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0x89504E47);
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0x0D0A1A0A);
                                    srcPos += writeBigEndianInt(imgData, srcPos, 13);
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0x49484452);

                                    // Width and height are varints in the record but four-byte
                                    // fields in IHDR, so the size of each varint comes off
                                    // dataLen.
                                    int width2 = readVarInt(stream);
                                    dataLen -= varIntSize(width2);
                                    srcPos += writeBigEndianInt(imgData, srcPos, width2);
                                    int height2 = readVarInt(stream);
                                    dataLen -= varIntSize(height2);
                                    srcPos += writeBigEndianInt(imgData, srcPos, height2);

                                    // The flags byte holds the bit-depth exponent in its high
                                    // nibble, the palette mode in its low two bits and a
                                    // transparency flag in bit 2. Example: flags 0x31 gives a bit
                                    // depth of 1 << 3 = 8 and palette mode 1.
                                    int flags = stream.readUnsignedByte();
                                    dataLen--;
                                    imgData[srcPos++] = (byte) (1 << (flags >>> 4));
                                    int paletteMode = flags & 3;
                                    // Mode 0 writes PNG colour type 0 (greyscale) and modes 1 and
                                    // 2 colour type 3 (indexed). The next three IHDR bytes,
                                    // compression, filter and interlace, stay 0.
                                    imgData[srcPos++] = (byte) (paletteMode == 0 ? 0 : 3);
                                    srcPos += 3;

                                    // The IHDR CRC is copied from the stream rather than computed.
                                    srcPos += writeBigEndianInt(imgData, srcPos, stream.readInt());
                                    dataLen -= 4;

                                    // Mode 1 writes a fixed nine-byte PLTE chunk (three entries)
                                    // and its CRC from constants, so no palette bytes are read
                                    // from the stream for it.
                                    if (paletteMode == 1) {
                                        int sub = srcPos;
                                        srcPos += writeBigEndianInt(imgData, sub, 9);
                                        sub = srcPos;
                                        srcPos += writeBigEndianInt(imgData, sub, 0x504C5445);
                                        srcPos += 5;
                                        srcPos += writeBigEndianInt(imgData, srcPos, 0xFFFFFF);
                                        srcPos += writeBigEndianInt(imgData, srcPos, 0x83DDCFD2);
                                    }

                                    if (paletteMode == 2) {
                                        // Mode 2 reads an entry count byte, where 0 stands for 256
                                        // entries (768 bytes), then one 16-bit value per entry
                                        // that holds 4-bit red, green and blue.
                                        int paletteSize = stream.readUnsignedByte() * 3;
                                        dataLen--;
                                        if (paletteSize == 0) {
                                            paletteSize = 768;
                                        }
                                        int sub = srcPos;
                                        srcPos += writeBigEndianInt(imgData, sub, paletteSize);
                                        sub = srcPos;
                                        srcPos += writeBigEndianInt(imgData, sub, 0x504C5445);
                                        for (int p = paletteSize; p > 0; p -= 3) {
                                            int rgb12 = stream.readUnsignedShort();
                                            dataLen -= 2;
                                            // Each 4-bit channel is widened to 0..255 by * 255 /
                                            // 15: 15 becomes 255, 8 becomes 136 and 0 stays 0.
                                            imgData[srcPos++] = (byte) ((rgb12 >>> 8) * 255 / 15);
                                            imgData[srcPos++] = (byte) ((rgb12 >>> 4 & 0xF) * 255 / 15);
                                            imgData[srcPos++] = (byte) ((rgb12 & 0xF) * 255 / 15);
                                        }
                                        srcPos += writeBigEndianInt(imgData, srcPos, stream.readInt());
                                        dataLen -= 4;
                                    }

                                    // Bit 2 adds a one-byte tRNS chunk whose byte is left 0, with
                                    // a constant CRC; for an indexed image this makes palette
                                    // entry 0 fully transparent.
                                    if ((flags & 4) != 0) {
                                        int sub = srcPos;
                                        srcPos += writeBigEndianInt(imgData, sub, 1);
                                        sub = srcPos;
                                        srcPos += writeBigEndianInt(imgData, sub, 0x74524E53);
                                        srcPos++;
                                        srcPos += writeBigEndianInt(imgData, srcPos, 0x40E6D866);
                                    }

                                    // What is left of the record is the IDAT data followed by its
                                    // four-byte CRC, so those 4 bytes come off before the chunk
                                    // length is written.
                                    dataLen -= 4;
                                    int sub = srcPos;
                                    srcPos += writeBigEndianInt(imgData, sub, dataLen);
                                    sub = srcPos;
                                    srcPos += writeBigEndianInt(imgData, sub, 0x49444154);
                                    sub = srcPos;
                                    srcPos += stream.read(imgData, sub, dataLen);
                                    dataLen -= dataLen;
                                    // The IDAT CRC is copied from the stream after the image data.
                                    srcPos += writeBigEndianInt(imgData, srcPos, stream.readInt());
                                    dataLen -= 4;

                                    // A zero-length IEND chunk with its CRC ends the file, and
                                    // srcPos is then the length of the finished PNG.
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0);
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0x49454E44);
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0xAE426082);
                                    resources[i] = Image.createImage(imgData, 0, srcPos);
                                    Object png = null;
                                    break;
                                // Any other type keeps its remaining bytes as a byte[], the form
                                // getByteResource returns.
                                default:
                                    byte[] data = new byte[dataLen];
                                    stream.read(data);
                                    resources[i] = data;
                                    Object raw = null;
                                    break;
                            }
                            // Sets the loaded bit, with bit 4, so the entry counts as loaded in
                            // later passes.
                            resourceFlags[i] |= 6;
                            fileCounts[j + 5]--;
                            // Frees the temporaries of each record before the next one is built,
                            // and lets other threads run between records.
                            System.gc();
                            Thread.yield();
                        } else {
                            stream.skip(len);
                        }
                        i++;
                        k--;
                    }
                    stream.close();
                    Object closed = null;
                    System.gc();
                } catch (Exception ignored) {
                }
            }
            i += k;
        }
        loaderState = 1;
    }

    private void stopMusicFlag() {
        musicPlaying = false;
    }

    /**
     * Builds a MIDI Player from a loaded byte resource. The stream is created before the try, so
     * the resource must be loaded; any failure inside the try returns null.
     */
    private Player createPlayer(int resourceId) {
        Player player = null;
        ByteArrayInputStream stream = new ByteArrayInputStream(getByteResource(resourceId));
        try {
            if (stream != null) {
                player = Manager.createPlayer(stream, "audio/midi");
                stream.close();
                Object closed = null;
            }
        } catch (Exception ignored) {
        }
        return player;
    }

    /**
     * Readies the track for a track number. If that resource already backs musicPlayer, the player
     * is only stopped; otherwise the old player is closed and a new one is created, realized and
     * prefetched. A number with no track closes the player.
     */
    private void prepareTrack(int index) {
        int track = trackIdFor(index);
        if (track != -1) {
            if (loadedTrack == track && musicPlayer != null) {
                try {
                    musicPlayer.stop();
                } catch (Exception ignored) {
                }
            } else {
                try {
                    stopPlayer();
                    if (musicPlayer == null) {
                        musicPlayer = createPlayer(track);
                        musicPlayer.realize();
                        musicPlayer.prefetch();
                        loadedTrack = track;
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            stopPlayer();
        }
    }

    private void startTrack(int index, boolean loop) {
        startTrackInternal(index, loop, 1);
    }

    /**
     * Starts a track when sound is on. 400 is the MMAPI Player.STARTED state: a non-forced call
     * leaves a started track playing, and even a forced call does nothing while the same track is
     * already started. Otherwise prepareTrack readies the track and it is started.
     */
    private void startTrackInternal(int index, boolean force, int volume) {
        if (soundOn && index != -1) {
            if (musicPlayer != null) {
                if (!force && musicPlaying) {
                    if (musicPlayer.getState() == 400) return;
                    musicPlaying = false;
                }
                if (musicPlayer.getState() == 400 && loadedTrack == trackIdFor(index)) return;
            }
            try {
                prepareTrack(index);
                if (musicPlayer != null) {
                    musicPlaying = true;
                    musicPlayer.start();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stops and closes the player and drops the reference, so the next prepareTrack builds a new
     * one. Errors are swallowed.
     */
    private void stopPlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
            }
            musicPlayer = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests every track resource that trackIdFor can return and loads them in one
     * readResourceTable call, so createPlayer can find their bytes later.
     */
    private void loadMusic() {
        lockResource(112);
        lockResource(109);
        lockResource(108);
        lockResource(107);
        lockResource(104);
        lockResource(103);
        lockResource(102);
        lockResource(101);
        lockResource(100);
        lockResource(98);
        lockResource(111);
        lockResource(110);
        lockResource(105);
        lockResource(106);
        lockResource(99);
        readResourceTable();
    }

    private int trackIdFor(int i) {
        int j = -1;
        // Maps track numbers 0..14 to the music resources; any other number gives -1, which
        // prepareTrack treats as stop.
        switch (i) {
            case 0:
                j = 112;
                break;
            case 1:
                j = 109;
                break;
            case 2:
                j = 108;
                break;
            case 3:
                j = 107;
                break;
            case 4:
                j = 104;
                break;
            case 5:
                j = 103;
                break;
            case 6:
                j = 102;
                break;
            case 7:
                j = 101;
                break;
            case 8:
                j = 100;
                break;
            case 9:
                j = 105;
                break;
            case 10:
                j = 106;
                break;
            case 11:
                j = 99;
                break;
            case 12:
                j = 98;
                break;
            case 13:
                j = 111;
                break;
            case 14:
                j = 110;
        }
        return j;
    }

    /**
     * Reads an unsigned 16-bit little-endian value: bytes 0x34 0x12 give 0x1234.
     */
    public static int readShortLE(byte[] arr, int i) {
        return ((arr[i] & 0xFF) << 0) + ((arr[i + 1] & 0xFF) << 8);
    }

    /**
     * Reads a signed 32-bit big-endian value, the layout writeBigEndianInt writes: bytes 00 00 01
     * 2C give 300.
     */
    public static int readIntBE(byte[] arr, int i) {
        return ((arr[i] & 0xFF) << 24) + ((arr[i + 1] & 0xFF) << 16) + ((arr[i + 2] & 0xFF) << 8) + ((arr[i + 3] & 0xFF) << 0);
    }

    /**
     * largeFont is the small monospace bold font and smallFont the large system font. The
     * round-end paths switch graphics to smallFont, and resetState switches it back to largeFont.
     */
    private void initFonts() {
        largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        GameMidlet.canvas.graphics.setFont(largeFont);
    }

    /**
     * Measures with whatever font graphics holds at that moment, so it has to follow the same
     * setFont the text will be drawn with.
     */
    private int textWidth(String s) {
        return GameMidlet.canvas.graphics.getFont().stringWidth(s);
    }

    /**
     * Stores the three style bytes; lh becomes the line spacing used by drawLines and drawLinesAt.
     */
    private void setTextStyle(int a, int h, int lh) {
        phase2 = (byte) a;
        phase = (byte) h;
        lineHeight = (byte) lh;
    }

    private byte getLineHeight() {
        return lineHeight;
    }

    // Returns the next '|'-separated token of s, or null once all tokens are read.
    private String nextToken(String s) {
        // State lives in the static scanPos and tokenStart. Callers set scanPos to 0 before the
        // first token and cannot interleave two strings. tokenStart is the next token's start, or -1
        // after the last token.
        if (scanPos == 0) tokenStart = 0;
        if (tokenStart == -1) return null;
        int found = 0;
        char[] sArr = s.toCharArray();
        scanPos = tokenStart;
        while (scanPos < sArr.length) {
            if (sArr[scanPos] == '|') {
                found = 1;
                break;
            }
            scanPos++;
        }
        String token;
        if (found != 0) {
            if (scanPos - tokenStart == 0) {
                token = "";
                tokenStart = scanPos + 1;
                // Moving scanPos past 0 matters when the string starts with '|'. Otherwise the
                // next call would see scanPos 0, restart at the beginning and return the empty
                // first token forever.
                scanPos++;
            } else {
                token = s.substring(tokenStart, scanPos);
                tokenStart = scanPos + 1;
            }
        } else {
            token = s.substring(tokenStart, sArr.length);
            tokenStart = -1;
            // An empty string leaves scanPos at 0, which would restart it on the next call.
            scanPos++;
        }
        // A token of "%V" or "%v" is replaced with the fixed version text, so string resources can
        // embed it.
        if (token.compareTo("%V") == 0 || token.compareTo("%v") == 0) token = "1.0.6";
        return token;
    }

    /**
     * Counts the '|' separators; a string has one line more than this count.
     */
    private int countSeparators(String s) {
        int count = 0;
        char[] sArr = s.toCharArray();
        for (int i = 0; i < sArr.length; i++) {
            if (sArr[i] == '|') count++;
        }
        return count;
    }

    /**
     * Draws each '|'-separated token centred on x, moving down lineHeight per token, and returns
     * the number of lines drawn.
     */
    private int drawLines(String s, int x, int y, int color) {
        int lines = 0;
        scanPos = 0;
        while (true) {
            String token = nextToken(s);
            if (token == null) break;
            drawCentered(token, x, y, color);
            // Only the first line uses the passed color; later lines use laterLinesColor.
            color = laterLinesColor;
            y += lineHeight;
            lines++;
        }
        return lines;
    }

    /**
     * Works like drawLines, but each line starts at x instead of being centred on it.
     */
    private int drawLinesAt(String s, int x, int y, int color) {
        int lines = 0;
        scanPos = 0;
        while (true) {
            String token = nextToken(s);
            if (token == null) break;
            drawShadowText(token, x, y, color);
            color = laterLinesColor;
            y += lineHeight;
            lines++;
        }
        return lines;
    }

    /**
     * Centres s on x by moving left by half its width, and returns the width for callers that size
     * a highlight around the text.
     */
    private int drawCentered(String s, int x, int y, int color) {
        int width = textWidth(s);
        drawShadowText(s, x - (width >> 1), y, color);
        return width;
    }

    private void drawShadowText(String s, int x, int y, int color) {
        // The clip is reset to the 128 x 128 area on each call. The shadow is drawn in black one
        // pixel right and one pixel down, then the text on top.
        GameMidlet.canvas.graphics.setClip(0, 0, 128, 128);
        GameMidlet.canvas.graphics.setColor(0);
        GameMidlet.canvas.graphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        GameMidlet.canvas.graphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        if (color != 0) {
            GameMidlet.canvas.graphics.setColor(color);
        } else {
            GameMidlet.canvas.graphics.setColor(0xFFFFFF);
        }
        GameMidlet.canvas.graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Width of the widest '|'-separated line, used to place a block so that it is centred as a
     * whole.
     */
    private int maxLineWidth(String s) {
        int max = 0;
        scanPos = 0;
        while (true) {
            String token = nextToken(s);
            if (token == null) break;
            int width = textWidth(token);
            if (width > max) max = width;
        }
        return max;
    }




   public static int screenMode;
   private static byte[] dataBuffer;
   private static byte soundSetting;
   public static byte stateFlag = 0;
   public static int baseCount = 5;
   private int nameSlot;
   public int selectedItem = 0;
   public int itemCount = 0;
   public byte inputMode = 0;
   public int targetValue;
   public int highlightIndex;
   public static int frameDelay = 25;
   public static int keyCode;
   public int offsetY = 0;
   public static int stepDelay = 25;
   private static int pendingState = -1;
   private static int tickCount;
   public static int heldKeys;
   private static int scrollOffset;
   private int selectTimer;
   public int sceneIndex = 0;
   private int inputDelay;
   private int screenIndex;

   /**
    * Counts lines as nextToken returns them. An empty string is one empty token, and "a|" is two
    * tokens with an empty second line.
    */
   private int countTokens(String text) {
      int count;
      for(count = scanPos = 0; nextToken(text) != null; ++count) {
      }

      return count;
   }

   public void restartGame() {
      this.initGame();
   }

   /**
    * Writes value little-endian, low byte first: 1000 becomes E8 03 00 00. readInt reverses it.
    */
   public void writeInt(ByteArrayOutputStream stream, int value) {
      stream.write(value & 255);
      stream.write(value >> 8 & 255);
      stream.write(value >> 16 & 255);
      stream.write(value >> 24 & 255);
   }

   /**
    * Each byte is masked after it is shifted, so a negative byte does not sign-extend into the
    * higher bytes.
    */
   public int readInt(byte[] bytes) {
      return 0 | bytes[0] & 255 | bytes[1] << 8 & '\uff00' | bytes[2] << 16 & 16711680 | bytes[3] 
         << 24 & -16777216;
   }

   /**
    * Begins a round: a new Random seeded with the time, the track for number 13 readied, the
    * progress bar reset and drawn, and subState 18, so loadRoundStep runs one step per frame from
    * the next frame on.
    */
   public void initGame() {
      random = new Random(System.currentTimeMillis());
      this.prepareTrack(13);
      loadStep = 0;
      this.drawLoadingScreen();
      this.subState = 18;
   }

   /**
    * Clears the screen and draws a panel 16 px wider than the loading text, centred on x 64, then
    * the text with the same one-pixel black shadow drawShadowText uses, and the progress bar
    * below. A text 40 px wide gives a panel from x 36 that is 56 px wide.
    */
   public void drawLoadingScreen() {
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
      int width = this.textWidth(getStringResource(4587551));
      drawPanel(graphics, 64 - (width >> 1) - 8, 52, width + 16, 30, 4, 6);
      graphics.setFont(largeFont);
      int textX = 64 - (width >> 1);
      int textY = 67 - (largeFont.getHeight() >> 1);
      GameMidlet.canvas.graphics.setColor(0);
      GameMidlet.canvas.graphics.drawString(getStringResource(4587551), textX + 1, textY, Graphics.TOP | Graphics.LEFT);
      GameMidlet.canvas.graphics.drawString(getStringResource(4587551), textX, textY + 1, Graphics.TOP | Graphics.LEFT);
      GameMidlet.canvas.graphics.setColor(16777215);
      GameMidlet.canvas.graphics.drawString(getStringResource(4587551), textX, textY, Graphics.TOP | Graphics.LEFT);
      this.drawProgress();
   }

   /**
    * Stores the tile in the first free slot of the 64 in entities; when every slot is taken, the
    * tile is not added. paintAll draws slots of nonzero kind and resetState clears kinds 0 to 2.
    */
   public static void addEntity(Tile tile) {
      for(int index = 0; index < 64; ++index) {
         if(entities[index] == null) {
            entities[index] = tile;
            break;
         }
      }

   }

   private void runGc() {
      System.gc();
   }

   /**
    * Only requests the images; the caller's next readResourceTable loads them.
    */
   public void lockPlayBackground() {
      lockResource(this.backgroundId);
      lockResource(67);
      lockResource(71);
   }

   private void lockButtonImage() {
      lockResource(26);
   }

   public void lockLetterImages() {
      lockResource(48);
      lockResource(25);
      lockResource(32);
      lockResource(29);
   }

   /**
    * Requests the play-screen images in two batches, and each batch is loaded by readResourceTable
    * before the next one is requested.
    */
   public void loadPlayResources() {
      this.lockPlayBackground();
      this.lockButtonImage();
      this.lockLetterImages();
      readResourceTable();
      lockResource(30);
      lockResource(40);
      readResourceTable();
      readResourceTable();
   }

   /**
    * Allocates the six-entry animation arrays. pointPopups gets its objects later in
    * createPointAnimations, which also places itemTokens; the cells start 18 px apart at y 93.
    */
   public void createWordScreenAnimations() {
      itemTokens = new Animation[6];
      pointPopups = new Animation[6];
      cells = new Animation[6];
      letterBlinks = new Animation[6];

      for(int index = 0; index < 6; ++index) {
         letterBlinks[index] = new Animation(10, 44);
         cells[index] = new Animation(0, 33, true);
         cells[index].setPosition(22 + index * 18, 93);
         cells[index].setSequence(0);
         itemTokens[index] = new Animation(3, 36, true);
         itemTokens[index].setPosition(0, 0);
         itemTokens[index].setSequence(0);
      }

   }

   /**
    * Keeps resources 46 and 12 loaded only long enough to pass resource 12's bytes and the id 46
    * to SheetFont.load, then releases both.
    */
   private void loadSheetFrames() {
      lockResource(46);
      lockResource(12);
      readResourceTable();
      SheetFont.load(getByteResource(12), 46);
      unlockResource(46);
      unlockResource(12);
      readResourceTable();
   }

   /**
    * Creates the three random-event banners at their screen positions, each starting at sequence
    * 0, the opening phase.
    */
   private void createEventAnimations() {
      freezeBanner = new Animation(1, 34, true);
      freezeBanner.setPosition(45, 32);
      freezeBanner.setSequence(0);
      flipBanner = new Animation(5, 38, true);
      flipBanner.setPosition(113, 19);
      flipBanner.setSequence(0);
      blockBanner = new Animation(2, 35, true);
      blockBanner.setPosition(64, 65);
      blockBanner.setSequence(0);
   }

   /**
    * Needs createWordScreenAnimations to have allocated itemTokens. Tokens are 6 px apart, with extra gaps
    * after rows 0 and 2, giving y = 76, 66, 60, 49, 43, 37.
    */
   private void createPointAnimations() {
      for(int index = 0; index < 6; ++index) {
         pointPopups[index] = new Animation(9, 43, true);
         pointPopups[index].setEnabled(true);
         pointPopups[index].setSequence(0);
         switch(index) {
         case 0:
            itemTokens[index].setPosition(18, 76 - index * 6);
            break;
         case 1:
         case 2:
            itemTokens[index].setPosition(18, 76 - index * 6 - 4);
            break;
         case 3:
         case 4:
         case 5:
            itemTokens[index].setPosition(18, 76 - index * 6 - 8 - 1);
            break;
         case 6:
         case 7:
         case 8:
            itemTokens[index].setPosition(18, 76 - index * 6 - 12 - 2);
         }
      }

   }

   /**
    * Requests and loads image 28, the panel drawRoundEndPanel draws.
    */
   private void createCursorAnimations() {
      System.gc();
      cursorItem = new Animation(11, 45, true);
      cursorItem.setPosition(0, 0);
      cursorItem.setSequence(0);
      helperCursor = new Animation(8, 42, true);
      helperCursor.setSequence(0);
      lockResource(28);
      readResourceTable();
   }

   /**
    * Loads in small steps, one per call, redrawing the progress bar each time. Steps 1 and 2 must
    * come first, because they allocate the arrays that generateWords fills in step 3. Step 9
    * switches state and resets loadStep, so the next load starts again at step 1.
    */
   public void loadRoundStep() {
      ++loadStep;
      // The bar is drawn before the step runs, so it shows loadStep * 8 px: 72 px at step 9, which
      // fills the 72 px box drawProgress outlines.
      this.drawProgress();
      switch(loadStep) {
      case 1:
         foundCounts = new int[4];
         groupDone = new boolean[4];
         groupCounts = new int[4];
         groupTotals = new int[4];
         break;
      case 2:
         blinkCounters = new int[3];
         blinkFrames = new int[3];
         this.resetState();
         break;
      case 3:
         this.generateWords();
         break;
      case 4:
         this.loadSheetFrames();
         break;
      case 5:
         this.createEventAnimations();
         break;
      case 6:
         this.createPointAnimations();
         break;
      case 7:
         this.createCursorAnimations();
         break;
      case 8:
         this.setupScreen();
         break;
      case 9:
         this.changeState(3, 21, -1);
         loadStep = 0;
      }

   }

   /**
    * One frame of normal play. The scene, score and timer are drawn, then the indicators, tiles,
    * message and buttons. Input and timers run only while time is not frozen and, with a timer on,
    * while time remains; the round-end check is skipped while a found word is still animating
    * (subState 35). While time is frozen, only the freeze text is shown, and a select key starts
    * the banner's closing phase.
    */
   public void updateAndDraw() {
      this.drawScene();
      this.drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);
      this.drawScore();
      if(timerEnabled) {
         this.drawTimer();
         this.checkTimer();
      }

      if(drawBoardFlag) {
         this.drawIndicators();
         if(!this.timeFrozen) {
            this.drawStatusLine();
         }
      }

      this.paintAll();
      this.updateMessage(64, 14);
      this.drawButtons();
      this.checkPauseKey();
      if(!this.timeFrozen) {
         if(!timerEnabled || timeLeft > 0) {
            this.handleSelect();
            this.handlePlayKeys();
            this.updateTimers();
         }

         if(this.subState != 35) {
            this.checkRoundEnd();
         }
      } else {
         this.drawLines(getStringResource(4653101), 64, 45, 0);
         // 0x400040 is 4194304 | 64, the bits keyToAction gives key code -5 and the '5' key; the
         // code uses this pair everywhere as select.
         if((pressedKeys & ~prevKeys & 4194368) != 0) {
            freezeBanner.setSequence(2);
            this.frozenPhase = 2;
         }
      }

   }

   /**
    * Decides the end of a round for each mode; updateAndDraw calls it every frame of play except
    * while a found word animates.
    */
   private void checkRoundEnd() {
      switch(difficulty) {
      case 0:
         // A difficulty 0 round ends when time runs out or when every length group is done.
         int allDone = groupDone[0] && groupDone[1] && groupDone[2] && groupDone[3]?1:0;
         if(timeLeft <= 0 || allDone != 0) {
            // For a round with its quota met in story mode, stage 10 wins and any other stage is cleared. Outside
            // story mode, the last stage (levelCount - 1) calls completeWordSet and earlier stages are cleared. A
            // round whose quota is not met is lost.
            if(quotaMet) {
               if(storyMode || currentLevel != levelCount - 1) {
                  if(storyMode && currentLevel == 10) {
                     this.winGame();
                  } else {
                     this.completeLevel();
                  }
               } else {
                  this.completeWordSet(2);
               }
            } else {
               this.loseRound(2);
            }
         }
         break;
      case 1:
         if(wordsExhausted) {
            // Once the words are exhausted, a met quota clears the level, or calls completeWordSet on the
            // last stage outside story mode. Otherwise the round is lost.
            if(quotaLeft <= 0) {
               if(storyMode || currentLevel != levelCount - 1) {
                  this.completeLevel();
               } else {
                  this.completeWordSet(3);
               }
            } else {
               this.loseRound(3);
            }
         }
         break;
      case 2:
         if(codeSolved) {
            // deadline is set to the current frame so state 46 can wait 1500 ms before the level
            // ends.
            deadline = frameTime;

            for(int index = 0; index < 6; ++index) {
               entries[index].visible = false;
            }

            this.changeState(3, 46, -1);
         } else if(this.wrongGuesses == maxGuesses || (timeLeft <= 0 && timerEnabled)) {
            this.loseRound(4);
         }
         break;
      }

   }

   private void winGame() {
      // storyProgress only increases.
      if(storyProgress < currentLevel) {
         storyProgress = currentLevel;
      }

      // A score of 5000 or more sets extraChapterUnlocked before saving.
      if(score >= 5000) {
         extraChapterUnlocked = true;
      }

      // Saves the profile record of profileSlot with the new progress and score.
      handleStorage(1);
      this.graphics.setFont(smallFont);
      message = getStringResource(4653070);
      this.changeState(3, 29, -1);
   }

   private void completeLevel() {
      // Track number 3 plays for a cleared level.
      this.startTrackInternal(3, true, 1);
      // Only story mode records rank and score here.
      if(storyMode) {
         if(storyProgress < currentLevel) {
            storyProgress = currentLevel;
         }

         if(score >= 5000) {
            extraChapterUnlocked = true;
         }

         handleStorage(1);
      }

      this.graphics.setFont(smallFont);
      message = getStringResource(4653082);
      statusTextId = -1;
      this.changeState(3, 29, -1);
   }

   private void completeWordSet(int round) {
      // Draws the finished board and the end panel, then state 40 waits for any key.
      // allLevelsBeaten makes the level-end keys open the set-complete menu.
      this.startTrackInternal(9, true, 1);
      this.graphics.setFont(smallFont);
      this.drawScene();
      this.drawScore();
      if(timerEnabled) {
         this.drawTimer();
      }

      this.drawRoundEndPanel();
      this.changeState(3, 40, -1);
      this.allLevelsBeaten = true;
   }

   private void loseRound(int round) {
      this.startTrackInternal(9, true, 1);
      this.graphics.setFont(smallFont);
      if(storyMode) {
         if(score >= 5000) {
            extraChapterUnlocked = true;
         }

         handleStorage(1);
      }

      message = getStringResource(4653081);
      statusTextId = -1;
      // Code-word play first types out the answer in state 45; the other modes go straight to the
      // lost-round screen in state 25.
      if(difficulty == 2) {
         this.changeState(3, 45, -1);
      } else {
         this.changeState(3, 25, -1);
      }

   }

   private void revealAnswer() {
      // At typeFrame 42 all 6 letters are shown and the state changes, so answers[0].text needs at
      // least 6 characters.
      if(typeFrame / 7 == 6) {
         typeFrame = 0;
         this.changeState(3, 25, -1);
      } else {
         if(typeFrame == 0) {
            this.typedWord.text = "";
            this.typedWord.count = 0;
            this.typedWord.visible = true;
         }

         // reveal one more letter of the answer every 7 frames
         if(typeFrame % 7 == 0) {
            StringBuffer buffer = new StringBuffer();
            Tile target = this.typedWord;
            // typeFrame / 7 picks the letter: at typeFrame 14 the third letter, index 2, is
            // appended.
            buffer.append(target.text).append(this.answers[0].text.charAt(typeFrame / 7));
            target.text = new String(buffer.toString());
            ++this.typedWord.count;
         }

         ++typeFrame;
         this.drawScene();
         this.drawScore();
         if(timerEnabled) {
            this.drawTimer();
         }

         this.paintAll();
      }
   }

   private boolean hasHighScore() {
      byte[][] records = null;
      int count = 0;
      boolean result = false;
      byte[] scoreBytes = new byte[4];
      switch(difficulty) {
      case 0:
         if(!storyMode) {
            records = this.wordHuntScores;
            count = this.wordHuntCount;
         }
         break;
      case 1:
         records = this.wordRushScores;
         count = this.wordRushCount;
         break;
      case 2:
         records = this.codeWordScores;
         count = this.codeWordCount;
      }

      // Any positive score qualifies when there are fewer than 10 records, or when there is no
      // table (difficulty 0 in story mode). Otherwise the score must beat at least one stored
      // score.
      if(records != null && count >= 10) {
         for(int index = 0; index < count; ++index) {
            System.arraycopy(records[index], 8, scoreBytes, 0, 4);
            if(score > this.readInt(scoreBytes) && score > 0) {
               return true;
            }
         }

         return result;
      } else {
         if(score > 0) {
            result = true;
         }

         return result;
      }
   }

   /**
    * Resets the name to "AAA" with the cursor on the first letter.
    */
   private void resetNameInput() {
      this.charCursor = 0;

      for(int index = 0; index < 3; ++index) {
         charBuffer[index] = 65;
      }

   }

   /**
    * Name entry after a high score. The panel, score and three letters are redrawn every frame,
    * the selected letter is blank during the second half of each 1000 ms of clockMillis, and each
    * key edits a letter or moves the cursor. Select on the third letter saves the record.
    */
   private void drawNameEntry() {
      String cell = "";
      graphics.setClip(0, 0, 128, 128);
      drawPanel(graphics, 0, 0, 128, 128, 4, 6);
      this.drawLines(getStringResource(4587563), 64, 35, 0);
      this.drawCentered(new StringBuffer().append(getStringResource(4587572)).append(score).toString(),
            64, 70, 0);

      for(int index = 0; index < 3; ++index) {
         String prefix = "";
         // the selected letter blinks
         if(this.charCursor == index && this.clockMillis % 1000L >= 500L) {
            prefix = new StringBuffer().append(prefix).append(" ").toString();
            cell = new String(prefix);
         } else {
            prefix = new StringBuffer().append(prefix).append(charBuffer[index]).toString();
            cell = new String(prefix);
         }

         this.drawCentered(cell, 64 + (index - 1) * 26, 87, 0);
      }

      this.drawBlinkingIcon(64, 112);
      if((pressedKeys & ~prevKeys) != 0) {
         if((pressedKeys & ~prevKeys & 2097664) != 0) {
            this.startTrack(13, true);
            // Letters wrap within 'A' to 'Z': one step below 'A' gives 'Z', and one above 'Z'
            // gives 'A'.
            charBuffer[this.charCursor]--;
            if(charBuffer[this.charCursor] < 65) {
               charBuffer[this.charCursor] = 90;
            }
         } else if((pressedKeys & ~prevKeys & 262152) != 0) {
            this.startTrack(13, true);
            charBuffer[this.charCursor]++;
            if(charBuffer[this.charCursor] > 90) {
               charBuffer[this.charCursor] = 65;
            }
         } else if((pressedKeys & ~prevKeys & 524320) != 0) {
            this.startTrack(13, true);
            if(this.charCursor == 0) {
               this.charCursor = 2;
            } else {
               --this.charCursor;
            }
         } else if((pressedKeys & ~prevKeys & 1048704) != 0 
               || ((pressedKeys & ~prevKeys & 4194368) != 0 
               && this.charCursor != 2)) {
            this.startTrack(13, true);
            ++this.charCursor;
            this.charCursor %= 3;
         } else if((pressedKeys & ~prevKeys & 4194368) != 0 && this.charCursor == 2) {
            this.drawCentered(cell, 90, 87, 0);
            // The score table follows difficulty: type 2 for difficulty 0 in arcade play, 3 for
            // difficulty 1 and 4 for code-word play. Difficulty 0 in story mode keeps -1, which
            // handleStorage passes over before it reloads the records.
            int table = -1;
            this.startTrack(8, true);
            switch(difficulty) {
            case 0:
               if(!storyMode) {
                  table = 2;
               }
               break;
            case 1:
               table = 3;
               break;
            case 2:
               table = 4;
            }

            handleStorage(table);
            // With continueNextSet, the next gameMode starts from stage 0 with score 0.
            if(continueNextSet) {
               ++this.gameMode;
               currentLevel = 0;
               score = 0;
               this.changeState(3, 0, -1);
            } else {
               this.changeState(3, 26, -1);
            }
         }
      }

   }

   private void checkTimer() {
      switch(difficulty) {
      case 0:
         this.drawTimerBar();
         // timeLeft counts down, so timerStart - timeLeft is the time since resetTimer. Every
         // 30000 ms a hint is given and the period restarts.
         if(this.timerStart - timeLeft >= 30000L) {
            this.resetTimer();
            message = getStringResource(4653079);
            ++this.redrawCount;
         }
      case 1:
      case 2:
      default:
      }
   }

   private void awardPoints() {
      switch(difficulty) {
      case 0:
         // The 25-point bonus needs less than 20000 ms since the previous call. lastFindTime is
         // updated either way.
         if(this.lastFindTime - timeLeft < 20000L) {
            this.scoreChanged = true;
            playing = false;
            score += 25;
            if(score > 9999) {
               score = 9999;
            }

            message = getStringResource(4653080);
         }

         this.lastFindTime = timeLeft;
      case 1:
      case 2:
      default:
      }
   }

   private void resetTimer() {
      this.timerStart = timeLeft;
   }

   /**
    * Draws a 30 px bar that loses one pixel per 1000 ms since resetTimer: 15000 ms gone leaves 15
    * px, and the hint at 30000 ms resets it to full.
    */
   private void drawTimerBar() {
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(15722759);
      graphics.fillRect(40, 10, 30 - (int)((this.timerStart - timeLeft) * 30L / 30000L), 2);
   }

   private void generateWords() {
      // Builds the round's word list from one packed word resource that was not used in the last
      // five rounds. Code-word play keeps only the six-letter source word.
      char[] letters = new char[6];
      int byteIndex = 0;
      int groupIndex = 0;
      int wordLength = 3;
      int resourceId = 0;
      int found = 0;
      int mode = this.gameMode;
      if(difficulty == 2) {
         // Code-word play picks the word set at random: & 3 gives 0 to 3, and 3 is drawn again.
         while((mode = random.nextInt() & 3) >= 3) {
         }
      }

      // pick a word resource that was not used recently
      while(found == 0) {
         found = 1;
         switch(mode) {
         case 0:
            // Each set is a block of consecutive resources: 16 starting at 113, 16 at 149 and 18
            // at 130. The sign bit is masked off so % gives a non-negative offset.
            resourceId = (random.nextInt() & 2147483647) % 16 + 113;
            break;
         case 1:
            resourceId = (random.nextInt() & 2147483647) % 16 + 149;
            break;
         case 2:
            resourceId = (random.nextInt() & 2147483647) % 18 + 130;
         }

         if(resourceId != 41) {
            for(int index = 0; index < this.recentWordIds.length; ++index) {
               if(resourceId == this.recentWordIds[index]) {
                  found = 0;
                  break;
               }
            }
         } else {
            found = 0;
         }
      }

      // recentWordIds is a ring of the last five ids, seeded with -1 so no real id matches at first.
      // recentWordPos is the next slot to overwrite.
      this.recentWordIds[this.recentWordPos] = resourceId;
      this.recentWordPos = (this.recentWordPos + 1) % this.recentWordIds.length;
      lockResource(resourceId);
      readResourceTable();
      // data keeps its own reference to the bytes, so unlocking at once is enough; the next
      // readResourceTable only clears the table's slot.
      byte[] data = getByteResource(resourceId);
      unlockResource(resourceId);
      // The first four bytes hold the six-letter source word as 5-bit letters.
      String fullWord = this.buildWord(new byte[]{data[byteIndex++], data[byteIndex++], data[byteIndex++], data[byteIndex++]}, 4, 6);
      if(difficulty == 2) {
         this.roundWords = new String[1];
         this.roundWords[0] = fullWord;
         this.dictionarySize = 1;
         groupCounts[3] = 1;
      } else {
         this.roundWords = new String[26];
         int finished = 0;
         this.dictionarySize = 0;

         do {
            // Each later entry is two bytes: 3-bit positions into the source word, one per letter
            // and most significant first, with bit 15 marking the last word of its length.
            // Example: 0x0053 with length 3 gives positions 1, 2 and 3.
            int packed = (data[byteIndex++] & 255) << 8;
            packed += data[byteIndex++] & 255;
            byte[] positions = this.unpackBits(packed, wordLength);

            for(int index = 0; index < wordLength; ++index) {
               letters[index] = fullWord.charAt(positions[index]);
            }

            this.roundWords[this.dictionarySize] = new String(letters, 0, wordLength);
            ++this.dictionarySize;
            ++groupCounts[groupIndex];
            // the high bit ends the group of words of the current length
            if((packed & 0x8000) == 0x8000) {
               ++wordLength;
               ++groupIndex;
               // The loop fills the groups of 3 to 5 letters; when the 5-letter group ends it
               // stops, and the 6-letter group gets only the source word added below.
               if(wordLength == 6) {
                  finished = 1;
               }
            }
         } while(finished == 0);

         this.roundWords[this.dictionarySize] = fullWord;
         ++this.dictionarySize;
         ++groupCounts[3];
         // groupTotals keeps the starting totals per group while counters is decremented during
         // play.
         groupTotals[3] = groupCounts[3];
         groupTotals[2] = groupCounts[2];
         groupTotals[1] = groupCounts[1];
         groupTotals[0] = groupCounts[0];
      }
   }

   // splits a packed value into 3-bit letter positions
   private byte[] unpackBits(int packed, int count) {
      byte[] result = new byte[count];
      // The first position comes from the highest group of bits: for count 3 the shifts are 6, 3
      // and 0.
      int shift = (count - 1) * 3;

      for(int index = 0; index < count; ++index) {
         result[index] = (byte)(packed >> shift & 7);
         shift -= 3;
      }

      return result;
   }

   // decodes 5-bit letters starting at 'a' from big-endian bytes
   private String buildWord(byte[] bytes, int byteCount, int letterCount) {
      byte base = 97;
      int value = 0;
      byte[] chars = new byte[letterCount];
      int byteShift = (byteCount - 1) * 8;

      int index;
      for(index = 0; index < byteCount; ++index) {
         value += (bytes[index] & 255) << byteShift;
         byteShift -= 8;
      }

      // Six letters use 30 of the 32 bits, the first letter in bits 25 to 29. A 5-bit value v
      // becomes 'a' + v, so 0 is 'a' and 25 is 'z'.
      int letterShift = (letterCount - 1) * 5;

      for(index = 0; index < letterCount; ++index) {
         chars[index] = (byte)((value >> letterShift & 31) + base);
         letterShift -= 5;
      }

      return new String(chars);
   }

   /**
    * Takes one word from a group. If the group still had one, it spends one of wordsLeft and
    * returns true, and the group is done at zero. An already empty group is clamped back to zero,
    * marked done, and returns false.
    */
   private boolean decrementCounter(int group) {
      groupCounts[group]--;
      if(groupCounts[group] >= 0) {
         wordsLeft--;
         groupDone[group] = groupCounts[group] == 0;
         return true;
      } else {
         groupCounts[group] = 0;
         groupDone[group] = true;
         return false;
      }
   }

   /**
    * Takes a word from the first group from group on that still has one, leaving pickedGroup on
    * that group, as startNextWord does.
    */
   private void pickWord(int group) {
      pickedGroup = group;
      while(!decrementCounter(pickedGroup)) {
         ++pickedGroup;
      }
   }

   private void loadLevelParams() {
      lockResource(86);
      readResourceTable();
      byte[] data = getByteResource(86);
      int offset = 0;
      // The resource starts with a 6-byte header: levelCount, row stride, coinCount, entry stride,
      // then two skipped bytes.
      levelCount = data[offset++] & 255;
      int rowStride = data[offset++] & 255;
      coinCount = data[offset++] & 255;
      int entryStride = data[offset++] & 255;
      offset += 2;
      if(storyMode) {
         // Resource 86 is still locked here, and loadChapterParams reads the same bytes again from
         // their start.
         this.loadChapterParams();
      } else {
         switch(difficulty) {
         case 0:
         case 1:
            this.codeWordParams = null;
            // Difficulty 0 and 1 read one byte at 6 + gameMode*levelCount + currentLevel*rowStride.
            // Clearing codeWordParams makes the next difficulty-2 load read again.
            offset += gameMode * levelCount + currentLevel * rowStride;
            this.levelQuota = data[offset++] & 255;
            break;
         case 2:
            // Difficulty 2 keeps the values from its first load until codeWordParams is cleared.
            if(this.codeWordParams != null) {
               break;
            }

            this.codeWordParams = null;
            this.codeWordParams = new int[2];
            // The difficulty-2 table starts after levelCount*rowStride*3 bytes. Each entry is one
            // byte followed by a four-byte int.
            offset += levelCount * rowStride * 3 + currentLevel * entryStride;
            this.codeWordParams[0] = data[offset++] & 255;
            this.codeWordParams[1] = readIntBE(data, offset);
            offset += 4;
         }
      }

      // The table is released once its values are copied, and its slot is cleared at the next
      // readResourceTable.
      unlockResource(86);
   }



    public boolean started;


    private int savedSelection;
    /**
     * Column 0 is passed to markStackTop, and rows whose column 1 is 1 are skipped when cycling
     * selectedHelper.
     */
    public int[][] sideButtons = {
        {1, 1, 4653096},
        {3, 1, 4653097},
        {4, 1, 4653098},
        {6, 1, 4653099}
    };
    public static int keyState;
    public int selectedIcon;

    /**
     * Needs roundWords to hold dictionarySize words, the last one at least 6 characters long. It
     * consumes chapterParams or codeWordParams and roundWords by setting them to null, so each call needs them
     * filled again.
     */
    private void setupScreen() {
        int width = 42;
        int topMargin = 20;
        loadLevelParams();
        switch (difficulty) {

            case 0: {
                wordRowCount = 4;
                if (storyMode) {
                    quotaLeft = chapterParams[2];
                    levelQuota = chapterParams[2];
                    timeLeft = chapterParams[1];
                    // chapterParams is read at indices 1 and 2 first and then dropped. A second call in
                    // storyMode without refilling it throws NullPointerException.
                    chapterParams = null;
                } else {
                    quotaLeft = levelQuota;
                    // Arcade difficulty 0 always gives three minutes.
                    timeLeft = 180000;
                }
                wordsLeft = dictionarySize;
                wordQuota = quotaLeft;
                answers = new Tile[dictionarySize];

                // Create 4 slots for the user's guesses
                wordRows = new Tile[wordRowCount];
                drawBoardFlag = true;
                for (int i = 0; i < dictionarySize; i++) {
                    // Create the words to be solved
                    answers[i] = new Tile(0, roundWords[i], width, topMargin, 0, 0, true);
                }
                // wordRows[k] is the row for a guess of k + 3 letters: 3 to 6 blanks, each row 4 px
                // further left and 11 px lower. groupDone[count - 3] and wordRows[length - 3] rely on this
                // mapping.
                wordRows[0] = new Tile(0, "   ", 54, 29, 0, 0, true);
                wordRows[1] = new Tile(0, "    ", 50, 40, 0, 0, true);
                wordRows[2] = new Tile(0, "     ", 46, 51, 0, 0, true);
                wordRows[3] = new Tile(0, "      ", 42, 62, 0, 0, true);
                // Column 2 of buttonSlots is 0 when a button can be focused and pressed. This
                // enables button 1, which opens the result pages during play.
                buttonSlots[1][2] = 0;
                quotaMet = false;
                timerEnabled = true;
                break;
            }
            case 1: {
                wordRowCount = 1;
                if (storyMode) {
                    quotaLeft = chapterParams[2];
                    levelQuota = chapterParams[2];
                    chapterParams = null;
                } else {
                    quotaLeft = levelQuota;
                }
                wordsLeft = dictionarySize;
                wordQuota = quotaLeft;
                answers = new Tile[dictionarySize];
                wordRows = new Tile[wordRowCount];
                for (int i = 0; i < dictionarySize; i++) {
                    answers[i] = new Tile(0, roundWords[i], width, topMargin, 0, 0, true);
                }
                // The single row starts empty at 0,0; paintCurrentState places it using wordRowX
                // and the rise state.
                wordRows[0] = new Tile(0, "      ", 0, 0, 0, 0, true);
                drawBoardFlag = true;
                pickedGroup = 0;
                pickWord(0);

                // pickedGroup is reset before pickWord(0) and read after it. The required letter
                // count is pickedGroup + 3, so it is 3 if pickedGroup stays 0.
                wordRows[0].count = pickedGroup + 3;
                riseState = 0;

                rowDelay = -1;
                riseTicks = 0;
                millisThisSecond = 0;
                framesThisSecond = 0;
                wordsExhausted = false;
                // The first word gets 20000 ms whatever its length; startNextWord gives later
                // words a time by length.
                timeLeft = 20000;
                timeCritical = false;

                buttonSlots[1][2] = 0;
                quotaMet = false;
                timerEnabled = true;
                break;
            }
            case 2: {

                drawBoardFlag = false;
                wordsLeft = 1;
                if (storyMode) {
                    // A time value of -1 turns the timer off for the round.
                    timerEnabled = chapterParams[1] != -1;
                    maxGuesses = chapterParams[2];
                    if (timerEnabled) {
                        timeLeft = chapterParams[1];
                    }
                    chapterParams = null;
                } else {
                    maxGuesses = codeWordParams[0];
                    timerEnabled = codeWordParams[1] != -1;
                    if (timerEnabled) {
                        timeLeft = codeWordParams[1];
                    }
                    codeWordParams = null;
                }
                // One row per allowed guess, 10 px apart from y 23.
                wordRows = new Tile[maxGuesses];
                answers = new Tile[wordsLeft];
                for (int i = 0; i < maxGuesses; i++) {
                    wordRows[i] = new Tile(0, "      ", 42, 23 + i * 10, 0, 0, true);
                }
                answers[0] = new Tile(0, roundWords[0], width, 23, 0, 0, true);

                buttonSlots[1][2] = 1;

                break;
            }
        }
        playing = true;
        int y = 103;
        int x = 12;
        // The six letters come from the last label in the order 3, 2, 4, 0, 1, 5 and are then
        // shuffled. This has to run before roundWords is nulled below.
        this.entries[0] = new Tile(1, this.roundWords[dictionarySize - 1].charAt(3), x, y, 0, 0, true);
        this.entries[1] = new Tile(1, this.roundWords[dictionarySize - 1].charAt(2), (x += 18), y, 0, 0, true);
        this.entries[2] = new Tile(1, this.roundWords[dictionarySize - 1].charAt(4), (x += 18), y, 0, 0, true);
        this.entries[3] = new Tile(1, this.roundWords[dictionarySize - 1].charAt(0), (x += 18), y, 0, 0, true);
        this.entries[4] = new Tile(1, this.roundWords[dictionarySize - 1].charAt(1), (x += 18), y, 0, 0, true);
        this.entries[5] = new Tile(1, this.roundWords[dictionarySize - 1].charAt(5), (x += 18), y, 0, 0, true);
        shuffleLetters();
        focusedTile = entries[0];
        typedWord = new Tile(2, 17, 88, 0, 0, true);
        roundWords = null;
        System.gc();
        resetTimer();
        // Setting it 20000 above timeLeft makes lastFindTime - timeLeft at least 20000 on the
        // first find, so the first word never earns the quick-find bonus in awardPoints.
        lastFindTime = ((timeLeft + 20000));
    }

    /**
     * Swaps each letter that is still available with a random available slot, stepping forward
     * from a random start until it finds one. Letters already typed keep their places.
     */
    private void shuffleLetters() {
        int idx;
        for (int i = 0; i < 6; i++) {
            if (entries[i].available) {
                // Start at a random slot and step forward to the next free one
                idx = (random.nextInt() & 0x7FFFFFFF) % 6;
                while (!entries[idx].available) {
                    idx = (idx + 1) % 6;
                }
                char tmp = entries[i].letter;
                entries[i].letter = entries[idx].letter;
                entries[idx].letter = tmp;
            }
        }
    }

    /**
     * Applies newly pressed keys to the focus model: focusIndex 0 is the typed word, 1 the six
     * letters, 2 the button row and 3 the helper column. Each direction block moves focus or the
     * selection, select acts on the focused part, and the '7' and '9' keys are shortcuts for
     * submit and clear.
     */
    private void handlePlayKeys() {
        if ((pressedKeys & ~(prevKeys)) == 0) {
            return;
        }
        // Up (key code -1 or '2'): from the letters to the typed word when it has letters; from
        // the buttons to the typed word when it is full, otherwise back to the letters; in the
        // helper column to the next enabled helper.
        if (((pressedKeys) & ~(prevKeys) & 262152) != 0) {
            switch (focusIndex) {
                case 1: {
                    if (typedWord.text.length() != 0) {
                        focusIndex = 0;
                        focusedTile = typedWord;
                    }
                    break;
                }
                case 2: {
                    if (typedWord.text.length() == 6) {
                        focusIndex = 0;
                        focusedTile = typedWord;
                    } else {
                        focusIndex = 1;
                        selectFirstFree();
                    }
                    break;
                }
                case 3: {
                    selectedHelper = ((selectedHelper + 1) % 4);
                    while (sideButtons[selectedHelper][1] == 1) {
                        selectedHelper = ((selectedHelper + 1) % 4);
                    }
                    markStackTop(sideButtons[selectedHelper][0]);
                    lastTime = timeLeft;
                    redrawCount++;
                    helperCursor.setPosition(7, indicatorY(selectedHelper) + 6);
                    break;
                }

            }
        }
        if (((pressedKeys & ~(prevKeys)) & 524320) != 0) {
            switch (focusIndex) {

                case 1: {
                    // Adding 6 before subtracting keeps the index non-negative, so 0 steps to 5.
                    selectedLetter = (((selectedLetter + 6) - 1) % 6);
                    focusedTile = entries[selectedLetter];
                    while (!entries[selectedLetter].available) {
                        selectedLetter = (((selectedLetter + 6) - 1) % 6);
                        focusedTile = entries[selectedLetter];
                    }
                    break;
                }
                case 2: {
                    // Steps left over the buttons, skipping those whose column 2 is 1.
                    buttonIndex = (((buttonIndex + 3) - 1) % 3);
                    while (buttonSlots[buttonIndex][2] == 1) {
                        buttonIndex = (((buttonIndex + 3) - 1) % 3);
                    }

                    focusedTile = menuButtons[buttonIndex];
                    break;
                }
            }
        }
        // Select acts on whatever part has focus.
        if (((pressedKeys & ~(prevKeys)) & 4194368) != 0) {
            switch (focusIndex) {
                case 0:


                    // Select on the typed word removes its last letter and frees the letter entry
                    // it came from; focus on the typed word is only given while it has letters.
                    typedWord.text = typedWord.text.substring(0, typedWord.text.length() - 1);
                    typedWord.slots[typedWord.count - 1].available = true;
                    typedWord.slots[typedWord.count - 1] = null;
                    typedWord.count -= 1;

                    switch (difficulty) {
                        case 0: {
                            // Submit is enabled only for 3 to 6 letters whose length-row is not
                            // yet done. groupDone[count - 3] maps 3 letters to index 0.
                            if (typedWord.count >= 3) {
                                if (!groupDone[typedWord.count - 3]) {
                                    buttonSlots[0][2] = 0;

                                } else {
                                    buttonSlots[0][2] = 1;
                                }
                            } else {
                                buttonSlots[0][2] = 1;
                            }
                            break;
                        }
                        case 1: {

                            if (typedWord.count == wordRows[0].count) {
                                buttonSlots[0][2] = 0;
                            } else {
                                buttonSlots[0][2] = 1;
                            }


                            break;
                        }
                        case 2: {


                            if (typedWord.count == 6) {
                                buttonSlots[0][2] = 0;
                            } else {
                                buttonSlots[0][2] = 1;
                            }

                            break;
                        }
                    }

                    // With the word emptied, clear is disabled and focus returns to the letters.
                    if (typedWord.count == 0) {
                        buttonSlots[2][2] = 1;
                        focusIndex = 1;
                        selectFirstFree();
                    }

                    break;
                case 1:
                    // Select on a letter appends it, marks its entry used and records which entry
                    // filled this slot so that it can be freed again.
                    entries[selectedLetter].available = false;
                    typedWord.text = new StringBuffer().append(typedWord.text).append(entries[selectedLetter].letter).toString();
                    typedWord.slots[typedWord.count] = entries[selectedLetter];
                    typedWord.count += 1;
                    switch (difficulty) {
                        case 0: {
                            if (typedWord.count > 2) {
                                if (!groupDone[typedWord.count - 3]) {
                                    buttonSlots[0][2] = 0;
                                } else {
                                    buttonSlots[0][2] = 1;
                                }
                            } else {
                                buttonSlots[0][2] = 1;
                            }


                            break;
                        }
                        case 1: {

                            // Difficulty 1 accepts only the letter count of the rising row.
                            if (typedWord.count == wordRows[0].count) {
                                buttonSlots[0][2] = 0;
                            } else {
                                buttonSlots[0][2] = 1;
                            }
                            break;
                        }
                        case 2: {
                            if (typedWord.count == 6) {
                                buttonSlots[0][2] = 0;
                            } else {
                                buttonSlots[0][2] = 1;
                            }
                            break;
                        }
                    }
                    if (typedWord.count > 0) {
                        buttonSlots[2][2] = 0;
                    }
                    int i;
                    // Moves right to the next unused letter; i reaching 6 means every letter is in
                    // use.
                    for (i = 0; !entries[selectedLetter].available && i < 6; i++) {
                        selectedLetter = (((selectedLetter + 1) % 6));
                        focusedTile = entries[selectedLetter];
                    }
                    if (i == 6) {
                        // In difficulty 1 a row shorter than six letters sends focus to the typed
                        // word instead of the buttons.
                        if (difficulty == 1) {
                            if (wordRows[0].count != 6) {
                                focusIndex = 0;
                                focusedTile = typedWord;
                                break;
                            }

                        }

                        // Focus lands on submit when it is enabled, and otherwise on button 1.
                        if (buttonSlots[0][2] == 0) {
                            buttonIndex = 0;
                        } else {
                            buttonIndex = 1;
                        }


                        focusedTile = menuButtons[buttonIndex];
                        focusIndex = 2;
                    }
                    break;

                case 2:

                    // Buttons: 0 submits when it is enabled, 2 clears the typed word, and 1 opens
                    // the result pages through state 2, 11.
                    if (buttonIndex == 0) {
                        if (buttonSlots[0][2] == 0) {
                            submitGuess();
                        }

                        break;
                    }
                    if (buttonIndex == 2) {
                        clearTypedWord();
                        break;
                    }
                    if (buttonIndex == 1) {
                        redrawCount++;
                        changeState(2, 11, -1);
                    }
                    break;
                case 3: {

                    if (selectedHelper == 0 && typedWord.text.length() == 0) {
                    } else {
                        startTrackInternal(1, true, 1);
                    }

                    // Each helper hands off to a play sub-state: 13 shuffles the letters, 14
                    // freezes time, 15 adds 20000 ms and 16 reveals a word. States 13 to 15 take
                    // 1, 3 and 4 items at once, and the reveal takes 6 when the typed word is next
                    // cleared, the same numbers as column 0 of sideButtons.
                    switch (selectedHelper) {

                        case 0:
                            if (typedWord.text.length() != 0) {
                                clearTypedWord();
                            }
                            statusTextId = -1;
                            
                            changeState(3, 13, -1);

                            break;

                        case 1:
                            statusTextId = -1;
                            changeState(3, 14, -1);
                            closeHelperColumn();
                            resetStackMarks();
                            break;
                        case 2:
                            statusTextId = -1;
                            changeState(3, 15, -1);
                            break;
                        case 3:
                            statusTextId = -1;
                            changeState(3, 16, -1);
                            break;
                    }

                    break;
                }
            }
        }
        // Right (key code -4 or '6'): the next unused letter, or the next enabled button.
        if (((pressedKeys & ~(prevKeys)) & 1048704) != 0) {

            switch (focusIndex) {
                case 1: {
                    int prev = selectedLetter;
                    selectedLetter = (((selectedLetter + 1) % 6));
                    focusedTile = entries[selectedLetter];
                    while (!entries[selectedLetter].available) {
                        selectedLetter = (((selectedLetter + 1) % 6));
                        focusedTile = entries[selectedLetter];
                    }
                    break;
                }
                case 2: {

                    buttonIndex = (((buttonIndex + 1) % 3));
                    while (buttonSlots[buttonIndex][2] == 1) {
                        buttonIndex = (((buttonIndex + 1) % 3));
                    }
                    focusedTile = menuButtons[buttonIndex];
                    break;
                }
            }

        }
        // Down (key code -2 or '8'): from the typed word to submit when six letters are in,
        // otherwise to the letters; from the letters to the first enabled button; in the helper
        // column to the previous enabled helper.
        if (((pressedKeys & ~(prevKeys)) & 2097664) != 0) {

            switch (focusIndex) {

                case 0:
                    if (typedWord.text.length() == 6) {
                        focusIndex = 2;

                        focusedTile = menuButtons[0];
                    } else {
                        focusIndex = 1;

                        selectFirstFree();

                    }
                    break;

                case 1:
                    if (selectFreeButton()) {
                        focusIndex = 2;
                    }
                    break;


                case 3:
                    selectedHelper = (((selectedHelper + 4) - 1) % 4);
                    while (sideButtons[selectedHelper][1] == 1) {
                        selectedHelper = (((selectedHelper + 4) - 1) % 4);
                    }
                    redrawCount++;
                    markStackTop(sideButtons[selectedHelper][0]);
                    lastTime = timeLeft;
                    helperCursor.setPosition(7, indicatorY(selectedHelper) + 6);
                    break;
            }
        }
        // '7' (bit 256) submits and '9' (bit 1024) clears, from any focus except the helper
        // column.
        if (((pressedKeys & ~(prevKeys)) & 256) != 0) {
            if (buttonSlots[0][2] == 0 && focusIndex < 3) {
                submitGuess();
            }
        }
        if (((pressedKeys & ~(prevKeys)) & 1024) != 0) {
            if (buttonSlots[2][2] == 0 && focusIndex < 3) {
                clearTypedWord();
                return;
            }
        }
    }

    /**
     * Submit and clear are disabled first. In the word modes checkGuess decides: a hit plays a
     * track chosen by word length and starts the found-word animation, and a miss clears the typed
     * word. In code-word play the guess is written into the current row and compared with the
     * answer.
     */
    private void submitGuess() {
        buttonSlots[0][2] = 1;
        buttonSlots[2][2] = 1;
        if (difficulty != 2) {
            if (checkGuess()) {
                switch (typedWord.text.length()) {
                    case 4: {
                        startTrackInternal(6, true, 1);
                        break;
                    }
                    case 5: {
                        startTrackInternal(5, true, 1);
                        break;
                    }
                    case 6: {
                        startTrackInternal(4, true, 1);
                        break;
                    }
                    default: {
                        startTrackInternal(7, true, 1);
                        break;
                    }
                }
                changeState(3, 35, -1); // right!
            } else {
                clearTypedWord();
                startTrack(11, true);
            }

        } else {
            buttonSlots[0][2] = 1;
            buttonSlots[2][2] = 1;

            // groupCounts[3] - 1 is the row for this guess, so groupCounts[3] must be between 1 and
            // maxGuesses here. It is incremented at the end so the next guess fills the next row.
            wordRows[groupCounts[3] - 1].text = answers[0].text;
            wordRows[groupCounts[3] - 1].setText(typedWord.text);
            wordRows[groupCounts[3] - 1].text = typedWord.text;

            if (answers[0].matches(typedWord.text)) {
                startTrackInternal(4, true, 1);

                // A correct code-word guess animates from that row, since foundWord takes the
                // row's position.
                wordRows[groupCounts[3] - 1].setStyle((byte) 0);
                foundWord = answers[0];
                foundWord.setStyle((byte) 0);
                foundWord.x = wordRows[groupCounts[3] - 1].x;
                foundWord.y = wordRows[groupCounts[3] - 1].y;
                codeSolved = true;
                changeState(3, 35, -1);
            } else {
                wrongGuesses++;
                changeState(3, 36, -1);
                startTrack(11, true);
            }
            // The row counter advances after a hit as well as after a miss.
            groupCounts[3]++;
            redrawCount++;
        }
    }

    /**
     * Moves focus to the first selectable button. It returns false and leaves focusedTile unchanged
     * when none is selectable.
     */
    private boolean selectFreeButton() {
        for (int i = 0; i < 3; i++) {
            if (buttonSlots[i][2] == 0) {
                buttonIndex = i;
                focusedTile = menuButtons[i];
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the cells of each letter; once the last cell's animation has finished, all of them
     * switch to the lit or unlit sequence.
     */
    private void setCellsLit(boolean on) {
        for (int i = 0; i < foundWord.text.length(); i++) {
            cells[i].draw(false);
        }

        if (cells[foundWord.text.length() - 1].isFinished()) {
            for (int i = 0; i < foundWord.text.length(); i++) {
                if (on) {
                    cells[i].setSequence(1);
                    continue;
                }
                cells[i].setSequence(0);
            }
            return;
        }
    }

    /**
     * Places one cell per letter of foundWord, spacing px apart, on frame 1 if lit and 0
     * otherwise. cells must have at least that many entries.
     */
    private void layoutCells(int startX, int startY, int spacing, boolean shouldBeLit) {
        int state = shouldBeLit ? 1 : 0;
        for (int i = 0; i < foundWord.text.length(); i++) {
            cells[i].setPosition(startX + i * spacing, startY);
            cells[i].setSequence(state);
            cells[i].draw(false);
        }
    }

    /**
     * Draws one frame and advances the reveal sequence kept in foundWordStep: 0 lays out cells, 1 and
     * 3 run 7 frames each, 2 waits, 4 and 5 reveal letter frames, 6 moves letters one by one, and
     * 7 ends the round.
     */
    private void animateFoundWord() {
        redrawCount++;
        drawScene();
        drawScore();
        drawButtons();
        if (timerEnabled) {
            drawTimer();
            checkTimer();
        }
        paintAll();

        updateMessage(64, 14);

        if (drawBoardFlag) {
            drawIndicators();
        }

        switch (foundWordStep) {

            case 0:
                // Cells start unlit under the letter row, 16 px apart from x 22.
                layoutCells(22, 95, 16, false);
                foundWordStep = 1;
                break;


            case 1:
                // phaseFrames counts the 7 frames (0 to 6) and must be 0 on entry. It is reset
                // whenever a counting phase ends.
                if (phaseFrames < 7) {
                    setCellsLit(false);
                    phaseFrames++;

                } else {
                    foundWordStep = 2;
                }
                break;

            case 2: {
                // In difficulty 1 this waits until wordRows[0] has reached y = 27.
                if (difficulty != 1 || wordRows[0].y == 27) {
                    phaseFrames = 0;
                    // Cells move under the found word, 8 px apart, one per letter.
                    layoutCells(foundWord.x + 5, foundWord.y + 7, 8, true);
                    foundWordStep = 3;
                }

                break;
            }


            case 3:
                // A difficulty 0 length row with no words left is removed so paintCurrentState
                // stops drawing it.
                if (difficulty == 0 && groupCounts[foundWord.text.length() - 3] == 0) {
                    wordRows[foundWord.text.length() - 3] = null;
                }

                foundWord.draw(graphics, false);

                if (phaseFrames < 7) {
                    setCellsLit(true);
                    phaseFrames++;

                } else {
                    foundWordStep = 4;
                    phaseFrames = 0;
                }
                break;


            case 4: {
                for (int i = 0; i < foundWord.text.length(); i++) {
                    pointPopups[i].setSequence(0);
                    // One popup per letter, 8 px apart over the found word.
                    pointPopups[i].setPosition(foundWord.x + 4 + i * 8, foundWord.y + 5);
                    pointPopups[i].draw(false);
                }
                foundWordStep = 5;
                break;
            }
            case 5: {
                if (pointPopups[foundWord.text.length() - 1].isFinished()) {
                    for (int i = 0; i < foundWord.text.length(); i++) {
                        // Sequence letterValueIndex + 1 shows each letter's points; subtracting
                        // 'a' turns the letter into its table index.
                        pointPopups[i].setSequence(letterValueIndex[foundWord.text.charAt(i) - 'a'] + 1);
                    }
                    foundWordStep = 6;
                    dragIndex = 0;
                    wordStartX = foundWord.x;
                    wordStartY = foundWord.y;
                }

                for (int i = 0; i < foundWord.text.length(); i++) {
                    pointPopups[i].draw(false);
                }
                break;
            }
            case 6: {
                // Moves the current letter's popup to the score at 84,7. Each arrival scores that
                // letter and starts the next one from its own place in the word.
                if (dragTo(84, 7, 0)) {
                    addWordScore(dragIndex);
                    if (dragIndex < foundWord.text.length() - 1) {
                        dragIndex++;
                        foundWord.x = wordStartX + dragIndex * 8;
                        foundWord.y = wordStartY;
                    } else {
                        foundWordStep = 7;
                    }
                }
                for (int i = Math.max(0, dragIndex - 1); i < typedWord.count; i++) {
                    pointPopups[i].draw(false);
                }
                break;
            }

            case 7: {
                // dragIndex -1 means no letter is moving.
                dragIndex = -1;
                typedWord.available = true;
                foundWordStep = 0;
                if (difficulty == 2) {
                    changeState(3, 36, -1);

                } else {
                    if (quotaLeft == 0 && !gameOver) {
                        // && binds tighter than ||, so this reads (difficulty 1 and groupCounts[3] >
                        // 0) or (difficulty 0 and any of groupCounts[0..3] > 0).
                        if (difficulty == 1 && groupCounts[3] > 0 || difficulty == 0 && (groupCounts[0] > 0 || groupCounts[1] > 0 || groupCounts[2] > 0 || groupCounts[3] > 0)) {
                            deadline = ((frameTime + 1000));
                            changeState(3, 41, -1);
                            // Leaving here skips clearTypedWord and the change to state 20.
                            break;
                        }
                    }

                    clearTypedWord();
                    changeState(3, 20, -1);
                }
                break;
            }
        }

    }


	// MIDP 固定な要素 ///////////////////////////////////////////////////////////////////////////////////
	private Player musicPlayer = null;			// サウンドを再生するPlayer
	
	
	// ----- リソースデータ -----
	private static Font font, font2;
	public int redrawCount;						// 再描画要求の回数

	// ----- ゲーム固定データ -----
	public static int difficulty = 0;			// ゲームモード (0..2)
	
	public static int[] foundCounts;			// 単語の文字数ごとの正解数
	
	public static int framesThisSecond = 0;				// 経過フレーム数
	public static int millisThisSecond = 0;			// 1秒ごとの集計用の経過時間

	// ----- ゲーム進行データ -----
	private boolean hintActive = false;
	public static boolean drawBoardFlag = true;						// 盤面を描画するか判定
	private long timerStart;					// 加算された時間の合計
	// ----- ゲーム判定用データ -----
	public int[][] buttonSlots = {	// ボタンの位置 (x, y) と有効フラグ
			{  27, 117, 1},
			{  50, 117, 0},
			{  77, 117, 1},
	};
	// ----- アニメーション -----
	public static Animation[] letterBlinks;				// 文字ごとの点滅アニメーション
	public static Animation cursorItem;					// 選択カーソルのアニメーション
	// ----- タイルボード -----
	public Tile[] entries = new Tile[6];				// 入力に使う6文字
	public Tile typedWord;									// 入力中の単語
	// ----- ローカルデータ -----
	public int selectedLetter = 0;						// 選択中の文字の番号
	public int focusIndex = 1;						// 選択対象 1..文字 2..ボタン 3..ボタン列
	public Tile focusedTile = null; 					// 現在選択中の文字情報
	public int wrongGuesses = 0;						// 6文字ボーナスのインデックス
	public byte dragState = 0; 						// 文字移動のフェーズ
	public int dragIndex = -1;						// 移動中の文字
	public int dragSteps;							// 間引き移動までの残り回数
	public int dragRatio;							// 移動距離の比率
	public boolean dragHorizontal;					// trueの場合、縦は毎回・横は間引いて移動 falseの場合その逆
	
	// ----- アニメーション用データ -----
	
	
	private boolean blinkRunning;					// 文字の点滅アニメーション中か

	
	public Tile foundWord = null;					// 正解した単語
	public static int score = 0;					// スコア
	// ----- タイマー -----
	public static int timeLeft = 0;					// 残り時間 (ミリ秒)
	public static int baseValue = 25;
	public static String message = null;			// 表示するメッセージ

	
	
	public short[] guessBonus = {500, 375, 250, 150, 100, 50};		// 6文字単語のボーナス点
	// ----- キー入力 -----
	private int backgroundId = 24;						// 現在の背景画像の番号
	public static boolean pausedInWordAnim;
	//---------------
	
	
	private boolean dragTo(int x, int y, int dragType)
	{
		// Moves a word popup (type 0), one letter (type 1) or all six letters (type 2) one step
		// toward x,y, and returns true on arrival. The first call after an arrival only plays a
		// sound and plans the path; later calls move by step px.
		int moveX = 0, moveY = 0;
		int diffX, diffY, step;
		
		switch(dragType)
		{
			case 0	:		// 単語
				diffX = x - foundWord.x;		// x方向の符号判定で使用
				diffY = y - foundWord.y;		// y方向の符号判定で使用
				// A word moves 10 px per call, letters 2 px.
				step  = 10;						// 1回の移動幅
				break;
				
			case 1	:		// 1文字
				diffX = x - dragLetters[dragIndex].x;
				diffY = y - dragLetters[dragIndex].y;
				step  = 2;
				break;
				
			default	:		// 全文字
				diffX = x - dragLetters[0].x;
				diffY = y - dragLetters[0].y;
				step  = 2;
				break;
		}
		switch(dragState)
		{
			case 0:		// 初回処理
				{
					// 音の再生
					switch(dragType)
					{
						case 0:
							startTrack(10, true);
							break;
						default:
							startTrack(11, true);
							break;
					}
					// xとyのどちらの距離が長いかで移動の配分が変わる
					int tmp_x, tmp_y;

					switch(dragType)
					{
						case 0:
							tmp_x = Math.abs(x - foundWord.x);			// xとyの距離を調べる
							tmp_y = Math.abs(y - foundWord.y);
							break;
						case 1:
							tmp_x = Math.abs(x - dragLetters[dragIndex].x);	
							tmp_y = Math.abs(y - dragLetters[dragIndex].y);
							break;
						default:
							tmp_x = Math.abs(x - dragLetters[0].x);	
							tmp_y = Math.abs(y - dragLetters[0].y);
							break;
					}
				
					if(tmp_x > tmp_y)
					{
						if(tmp_y == 0)
						{	// 目的地へ直接移動
							switch(dragType)
							{
								case 0:
									pointPopups[dragIndex].setPosition(x, y);
									break;
								case 1:
									dragLetters[dragIndex].x = x;		
									dragLetters[dragIndex].y = y;
									break;
								default:
									for(int i = 0; i < 6; i++)
									{
										dragLetters[i].x = x;		
										dragLetters[i].y = y;
									}
									break;
							}
							dragState = 0;
							return true;		// 位置一致
						}
						// Percent ratio of the long axis to the short axis, rounded to a whole
						// step count. For example, 35 and 10 give 350, so dragRatio = 3, and the
						// tens digit 5 rounds it up to 4. The long axis then moves every call and
						// the short axis once every 4 calls.
						int ratio = tmp_x * 100 / tmp_y;
						dragRatio = ratio / 100 % 10;		// 比率を四捨五入
						if(ratio / 10 % 10 >= 5)
							dragRatio++;
						dragHorizontal		= false;		// 横は毎回、縦は間引いて移動
					}
					else
					{
						if(tmp_x == 0)
						{	// 目的地へ直接移動
							switch(dragType)
							{
								case 0:
									pointPopups[dragIndex].setPosition(x, y);
									break;
								case 1:
									dragLetters[dragIndex].x = x;		
									dragLetters[dragIndex].y = y;
									break;
								default:
									for(int i = 0; i < 6; i++)
									{
										dragLetters[i].x = x;		
										dragLetters[i].y = y;
									}
									break;
							}
							dragState = 0;
							return true;		// 位置一致	
						}
						int ratio = tmp_y * 100 / tmp_x;
						dragRatio = ratio / 100 % 10;		// 比率を四捨五入
						if(ratio / 10 % 10 >= 5)
							dragRatio++;
						dragHorizontal		= true;		// 縦は毎回、横は間引いて移動
					}
					// dragSteps counts down the calls until the short axis moves again.
					dragSteps = dragRatio;
					dragState++;
				}
				break;
				
			case 1:		// 移動処理、移動を分散
				if(dragHorizontal)
				{
					// With dragRatio 1 the short axis moves on every call, which gives a diagonal
					// path.
					if(dragSteps == 1)						// 最後の繰り返し
					{
						moveX = step;
						dragSteps = dragRatio;		// 繰り返し回数
					}
					else
					{
						moveX = 0;
						dragSteps--;
					}
					moveY = step;				// 縦移動
				}
				else
				{
					if(dragSteps == 1)						// 最後の繰り返し
					{
						moveY = step;
						dragSteps = dragRatio;		// 繰り返し回数
					}
					else
					{
						moveY = 0;
						dragSteps--;
					}
					moveX = step;				// 横移動
				}
				break;
				
			default:
				break;
		}
		// 目的地の方向へ符号をそろえる
		if(diffY < 0)
			moveY *= -1;
		// Both moves take the signs of the distances measured before this step, so each axis heads
		// toward the target.
		if(diffX < 0)
			moveX *= -1;
		
		// 設定方向へ移動
		switch(dragType)
		{
			case 0:
				foundWord.x += moveX;
				foundWord.y += moveY;
				pointPopups[dragIndex].setPosition(foundWord.x, foundWord.y);
				break;
				
			case 1:
				dragLetters[dragIndex].x += moveX;
				dragLetters[dragIndex].y += moveY;
				break;
			default:
				for(int i = 0; i < 6; i++)
				{
					dragLetters[i].x += moveX;
					dragLetters[i].y += moveY;
				}
				break;
		}
		
		// 目的地に近づいたかの最終判定
		int tile_x, tile_y;

		// The arrival test below uses the position after the move: within 15 px of x,y on both
		// axes. Type 2 checks only dragLetters[5], since all six letters move together.
		switch(dragType)
		{
			case 0:
				tile_x = foundWord.x;
				tile_y = foundWord.y;
				break;
				
			case 1:
				tile_x = dragLetters[dragIndex].x;
				tile_y = dragLetters[dragIndex].y;
				break;
			default:
				tile_x = dragLetters[5].x;
				tile_y = dragLetters[5].y;
				break;
		}		
		// 位置一致
		if(tile_x >= x - 15 && tile_x <= x + 15 && tile_y >= y - 15 && tile_y <= y + 15)
		{
			switch(dragType)
			{
				case 0:
					pointPopups[dragIndex].setPosition(x, y);		// 目的地固定
					break;
				case 1:
					dragLetters[dragIndex].x = x;		// 目的地固定
					dragLetters[dragIndex].y = y;
					break;
				default:
					for(int i = 0; i < 6; i++)
					{
						dragLetters[i].x = x;		// 目的地固定
						dragLetters[i].y = y;
					}
					break;
			}		
			dragState = 0;
			return true;
		}
		return false;
		
	}	
	
	/**
	 * @brief 入力中の単語と選択状態を初期状態に戻す
	 */
	private void clearTypedWord()
	{
		// 選択単語の初期化
		typedWord.text 			= "";
		typedWord.count		= 0;
		// 入力スロットと文字の使用状態の初期化
		for(int ii = 0; ii < 6; ii++)
		{
			typedWord.slots[ii] = null;
			entries[ii].available = true;
		}
		// 選択状態の初期化
		selectedLetter = 0;
		focusedTile = entries[selectedLetter];
		focusIndex        = 1;
		
		// ボタンの有効化
		buttonSlots[0][2] = 1;
		buttonSlots[2][2] = 1;
		
		// addStackItems comes before closeHelperColumn, and closeHelperColumn runs after the word was emptied.
		// That way focus returns to the letters and button 1 is turned off again outside mode 2.
		if(revealActive)
		{
			addStackItems(-6);
			closeHelperColumn();
			revealActive = false;			
		}
	}
	
	/**
	 * @brief 未使用のもっとも若い文字を選択する
	 */
	private void selectFirstFree()
	{
		// Leaves the selection unchanged when no letter is free.
		for(int i = 0; i < 6; i++)
		{
			if(entries[i].available == true)
			{
				selectedLetter = i;
				focusedTile = entries[i];
				break;
			}
		}					
	}
	
	/**
	 * @brief 時間を加算する
	 * @param millis 加算する時間 (ミリ秒)
	 */
	private void addTime(int millis)
	{
		// timerStart grows by the same amount, so timerStart - timeLeft, the time since the last
		// hint, stays the same. Example: 25000 ms plus 20000 gives 45000, which clears timeLow and
		// timeCritical.
		timeLeft     += millis;
		timerStart += millis;
		
		timeLow     = timeLeft < 31000 && difficulty != 1;
		timeCritical      = timeLeft < 11000;
		
		// Returns to normal play, since helper state 15 does not change state itself.
		changeState(3, 20, -1);
	}
	
	/**
	 * Rebuilds the used flags from the typed text. Each character takes the first still-available
	 * entry with that letter, so a word with a repeated letter uses two entries.
	 */
	private void markUsedLetters()
	{
		// エントリーリストの初期化
		for (int iii = 0; iii < 6; iii++)
			entries[iii].available = true;
		
		// 入力中の単語で使った文字を使用済みにする
		for (int jj = 0; jj < typedWord.count; jj++) 
		{
			for (int kk = 0; kk < 6; kk++)
			{
				if (typedWord.text.charAt(jj) == entries[kk].letter)
				{
					if (entries[kk].available)
					{
						entries[kk].available = false;
						break;
					}
				}
			}
		}
	}
	/**
	 * Solves a word for the player: the first remaining answer that markFound accepts is copied
	 * into the typed word with its letters marked used, counted as found, and animated from step 2
	 * of animateFoundWord, which skips the cell layout. In difficulty 1 only answers with the
	 * rising row's length qualify.
	 */
	private void revealWord()
	{
		switch(difficulty)
		{
			case 0:
			{
				for(int i = 0; i < dictionarySize; i++)
				{
					if(answers[i] == null)
						continue;
					
					if(answers[i].markFound((byte)0))
					{
						foundWordStep = 2;
						typedWord.text   = answers[i].text;
						typedWord.available   = answers[i].available;
						typedWord.count    = answers[i].count;
						
						markUsedLetters();
						
						// Word lengths 3..6 map to indexes 0..3 of foundCounts and wordRows.
						int index = answers[i].count - 3;
						
						resetTimer();
						tickCountdown();
						foundCounts[index]++;
						
						foundWord   = answers[i];
						foundWord.x = wordRows[index].x;
						foundWord.y = wordRows[index].y;
						
						// The group count drops the same way as for a normal find.
						decrementCounter(index);
						
						break;
					}
				}
				break;
			}
			
			case 1:
			{
				for(int i = 0; i < dictionarySize; i++)
				{
					if(answers[i] == null)
						continue;
					
					// 対象と同じ文字数の単語のみ
					if(answers[i].text.length() != wordRows[0].count)
						continue;
					
					if(answers[i].markFound((byte)0))
					{
						foundWordStep = 2;
						typedWord.text   = answers[i].text;
						typedWord.available   = answers[i].available;
						typedWord.count    = answers[i].count;
						
						markUsedLetters();
						
						int index = answers[i].count - 3;
						
						tickCountdown();
						foundCounts[index]++;
						
						foundWord   = answers[i];
						wordRows[0].text = answers[i].text;
						wordRows[0].markFound((byte)0);
						riseState = 2;
						foundWord.x = wordRows[0].x;
						foundWord.y = 27;
						
						break;
					}
				}
				break;
			}
		}
		changeState(3, 35, -1);
	}
	
	/**
	 * The right soft key (65536, from key code -6 or the right command) pauses: the cursor is
	 * parked at 0,0, the board redrawn and the pause menu opened.
	 */
	private void checkPauseKey()
	{
		if((pressedKeys &~ prevKeys & 0x10000) != 0)
		{
			// 選択解除
			cursorItem.setPosition(0, 0);
			drawScene();
			drawScore();
			if(timerEnabled)
				drawTimer();
			redrawCount++;
			pausedInWordAnim = false;
			changeState(2, 6, -1);
		}				
	}
	
	/**
	 * The '1' key (bit 4) opens or closes the helper column.
	 */
	private void handleSelect()
	{
		if((pressedKeys &~ prevKeys & 4) != 0)
		{
			// 選択中の場合は解除
			if(hintActive)
			{
				closeHelperColumn();
				resetStackMarks();
			}
			else
			{
				// The button column opens only when stackSize is nonzero and the itemsDraining
				// countdown is not running.
				if(stackSize != 0 && !itemsDraining)
				{
					hintActive = true;
					selectedHelper = 0;
					focusIndex = 3;
					focusedTile = null;
					
					markStackTop(sideButtons[selectedHelper][0]);
					lastTime = timeLeft;
					helperCursor.setPosition(7, indicatorY(selectedHelper) + 6);
					
					// Button 1 is disabled while the helper column has focus; closeHelperColumn
					// enables it again outside code-word play.
					buttonSlots[1][2] = 1;
				}
			}
			redrawCount++;
		}	
	}
	
	/**
	 * Returns focus to the buttons when six letters are typed, otherwise to the first free letter,
	 * and clears the status text.
	 */
	private void closeHelperColumn()
	{
		hintActive = false;
		
		if(typedWord.text.length() == 6)
		{
			focusIndex = 2;
			
			if(buttonSlots[0][2] == 0)
				buttonIndex = 0;
			else
				buttonIndex = 1;
		}
		else
		{
			focusIndex = 1;
			selectFirstFree();
		}

		statusTextId = -1;

		// 2番目のボタンを無効化
		if(difficulty != 2)
		{
			buttonSlots[1][2] = 0;
		}
	}

	/**
	 * When no redraw is pending, only the top 20 rows and the area from y 83 down are repainted,
	 * leaving the word rows in between as they are. A pending redraw repaints the whole
	 * background.
	 */
	private void drawPlayBackground()
	{
		if (redrawCount <= 0)
		{
			graphics.setClip(0, 0, 128, 20);
			graphics.drawImage(getImageResource(backgroundId), 0, 0, Graphics.TOP|Graphics.LEFT);
			
			if (difficulty == 0)
				graphics.drawImage(getImageResource(67), 39, 9, Graphics.TOP|Graphics.LEFT);
			
			graphics.setClip(0, 83, 128, 128);
			graphics.drawImage(getImageResource(backgroundId), 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			graphics.setClip(0, 0, 128, 128);
			graphics.drawImage(getImageResource(backgroundId), 0, 0, Graphics.TOP|Graphics.LEFT);
			if (difficulty == 0)
				graphics.drawImage(getImageResource(67), 39, 9, Graphics.TOP|Graphics.LEFT);
		}
	}

	private void drawScene()
	{
		drawPlayBackground();
	}
	
	/**
	 * Swaps the locked background image and loads the new one at once; asking for the current id
	 * does nothing.
	 */
	private void setBackground(int targetScreen)
	{
		if (this.backgroundId != targetScreen)
		{
			unlockResource(this.backgroundId);

			lockResource(targetScreen);

			readResourceTable();
			this.backgroundId = targetScreen;
		}
	}

	/**
	 * 左側のボタンの状態を表示する
	 */
	private void drawIndicators()
	{
		// ボタンの画像表示
		for(int i = 0; i < 4; ++i)
		{
			if(sideButtons[i][1] == 0)
				drawIndicator(i, false);
			else
				drawIndicator(i, true);
		}
		
		if(hintActive)
		{
			helperCursor.draw(true);
		}
	}

	private int indicatorY(int btnPos)
	{
		int result = 0;

		switch(btnPos)
		{
		case 0:
			result =67;						// 1番目	
			break;
			
		case 1:
			result = 54;						// 2番目
			break;
			
		case 2:
			result = 41;						// 3番目
			break;
			
		case 3:
			result = 28;						// 4番目
			break;

		default:
			break;
		}

		return result;
	}
	
	private void drawIndicator(int btnPos, boolean state)
	{
		int xOff = 0;
		int y = indicatorY(btnPos);
		
		if(state == true)
			xOff = 13;
		
		graphics.setClip(0 , y, 13, 13);
		graphics.drawImage(getImageResource(40), 0 - xOff, y - 13 * btnPos, Graphics.TOP | Graphics.LEFT);
	}
	
	
	private void drawButtons()
	{
		for(int i = 0; i < 3; ++i)
		{
			// ボタンのレクトを指定
			graphics.setClip(buttonSlots[i][0], buttonSlots[i][1], 30, 10);
			
			// 有効なボタンを表示
			if(buttonSlots[i][2] != 0)
				graphics.drawImage(getImageResource(26), buttonSlots[i][0], buttonSlots[i][1] - i * 10, Graphics.TOP | Graphics.LEFT);						
			
			// 現在選択中のボタンには選択カーソルを表示
			if(focusIndex == 2 && buttonIndex == i && subState != 35)
			{
				cursorItem.setPosition(buttonSlots[i][0] + 7, buttonSlots[i][1] + 1);
				cursorItem.draw(true);
			}
		}
	}
	
	private void paintAll()
	{
		bestScore = 0;
		
		// すべてのタイルを描画
		for(int i = 0; i < 64; ++i) 
		{
			if(entities[i] != null && entities[i].kind != 0)
			{
				// revealActive の間は種類2のタイルを描画しない
				if(entities[i].kind == 2 && revealActive)
					continue;
				
				if(entities[i] == focusedTile && timeFrozen == false)
					entities[i].draw(graphics, true);				// 選択中
				else
					entities[i].draw(graphics, false);
			}
		}

		// フレーム数を数える
		if(timeFrozen == false)
			framesThisSecond++;
		
		
		if(drawBoardFlag)
			drawPenaltyBlocks();
		
		// その他表示
		paintCurrentState();
		
		// 文字の点滅アニメーション
		if(blinkRunning)
		{
							
			for(int i = 0; i < wordRows[0].count; ++i)
			{
				letterBlinks[i].draw(false);
				letterBlinks[i].setPosition(wordRows[0].x + (i * 8) + 4, wordRows[0].y);
			}
			
			if(letterBlinks[0].isFinished())
			{
				blinkRunning = false;
				
				for(int i = 0; i < wordRows[0].count; ++i)
				{ 
					letterBlinks[i].setSequence(0);
				}
			}
		}	

		
		if(drawBoardFlag)
		{
			updateStatusText();
			
			// 各アニメーションは 出現 → 表示 → 消去 の順に進む
			if(timeFrozen)
			{
				switch(frozenPhase)
				{
					case 0:
						{
							freezeBanner.draw(false);
							
							if(freezeBanner.isFinished())
							{
								freezeBanner.setSequence(1);
								frozenPhase = 1;
							}
							
							break;
						}
					// Phase 1 holds with no change here until frozenPhase becomes 2.
					case 1:
						{										
							freezeBanner.draw(false);
							break;
						}
					case 2:
						{
							freezeBanner.draw(false);
							if(freezeBanner.isFinished())
							{
								timeFrozen = false;
								freezeBanner.setSequence(0);
								frozenPhase = 0;
							}
							break;
						}
					
				}
		
				redrawCount++;
			}	
		
			if(screenBlocked)
			{
				switch(blockedPhase)
				{
					case 0:
						{
							blockBanner.draw(false);
							
							if(blockBanner.isFinished())
							{
								blockBanner.setSequence(1);
								blockedPhase = 1;
							}
							
							break;
						}
					case 1:
						{
							blockBanner.draw(false);
							// The middle phase lasts 80 frames before the closing sequence starts.
							// flipFrames below does the same for the lose animation.
							blockedFrames++;
							
							if(blockedFrames >= 80)
							{
								blockedFrames = 0;
								penalty = 0;
								blockBanner.setSequence(2);
								blockedPhase = 2;
							}
							
							break;
						}
					case 2:
						{				
							blockBanner.draw(false);
							if(blockBanner.isFinished())
							{
								screenBlocked = false;
								blockBanner.setSequence(0);
							}
							
							break;
						}
					
				}
		
				redrawCount++;
			}
			
			if(tilesFlipped)
			{
				switch(flipStep)
				{
					case 0:
						{
							flipBanner.draw(false);
							
							if(flipBanner.isFinished())
							{
								flipBanner.setSequence(1);
								flipStep = 1;
							}
							
							break;
						}
					case 1:
						{						
							flipBanner.draw(false);
							flipFrames++;
							
							if(flipFrames >= 80)
							{
								flipFrames = 0;
								penalty = 0;
								flipBanner.setSequence(2);
								flipStep = 2;
							}
								
							break;
						}
					case 2:
						{					
							flipBanner.draw(false);
							if(flipBanner.isFinished())
							{
								tilesFlipped = false;
								flipBanner.setSequence(0);
							}
							
							break;
						}
				}
				
				redrawCount++;
			}
			
			if(itemsDraining)
			{
				switch(drainStep)
				{
					case 0:
						drainStep = 1;
						break;
					case 1:
						// Called once per frame until stackSize reaches 0.
						addStackItems(-1);
						
						if(stackSize == 0)
						{
							penalty = 0;
							itemsDraining = false;
						}
						break;
				}
		
				redrawCount++;
			}
		}
	}
	// 入力した単語を判定する、true..正解 false..不正解
	private boolean checkGuess()
	{
		int last2 = 0;
		
		// すべての単語リストを検索する。
		for(int ii = 0; ii < dictionarySize; ii++)
		{
			if(answers[ii] == null)
				continue;
			
			if(answers[ii].matches(typedWord.text))
			{
				if(answers[ii].markFound((byte)0))
				{
					resetTimer();
					last2 = 1;
					int index = answers[ii].count - 3;
					tickCountdown();
					
					foundCounts[index]++;
					
					foundWord   = answers[ii];
					switch(difficulty)
					{
						case 0:
							foundWord.x = wordRows[index].x;
							foundWord.y = wordRows[index].y;
							
							if(!decrementCounter(index))
								wordRows[index] = null;							
							
							break;
							
						case 1:
							wordRows[0].text = answers[ii].text;
							wordRows[0].markFound((byte)0);
							riseState = 2;
							foundWord.x = wordRows[0].x;
							foundWord.y = 27;
							break;
					}
					awardPoints();
					return true;
				}
				else
				{
					switch(difficulty)
					{
						case 0:
						case 1:
							penalty += 3;
							break;
							
						case 2:						
							// Mode 2 writes the marks into row groupCounts[3]-1 and compares six
							// positions, so both texts need at least 6 characters.
							wordRows[groupCounts[3] - 1].text = answers[ii].text;
							// 位置の合っている文字に印をつける
							for(int kk = 0; kk < 6; kk++)
							{
								if(answers[ii].text.charAt(kk) == typedWord.text.charAt(kk))
									wordRows[groupCounts[3] - 1].marks[kk] = 1;
							
							}
							
							penalty += 3;
							break;
							
					}
					last2 = 1;
					message = getStringResource(4653071);
					
					return false;
				}
			}
		}
		
		// 一致する単語がなかった場合
		if(last2 == 0)
		{
			penalty += 6;
			message = getStringResource(4653072);
		}
		
		return false;
	}
	
	/**
	 * 文字ごとにスコアを加算し、最後の文字では単語の長さに応じたボーナスを加える
	 * @param baseLength 文字の位置
	 */
	private void addWordScore(int baseLength)
	{
		int newScore = letterScore(baseLength);
		
		// 最後の文字
		if(baseLength == typedWord.count-1)
		{
			newScore = bonusForLength(newScore, typedWord.count);
		}
		
		scoreChanged = true;
		playing = false;
		// スコア加算
		score += newScore;
		
		// マックス
		if(score > 9999)
			score = 9999;
	}
	
	private int bonusForLength(int newScore, int finalLength)
	{
		switch(finalLength)
		{			
			// 3文字
			case 3:
			newScore += 0;
			addStackItems(1);
			message = getStringResource(4653073);
			break;
			
			// 4文字
			case 4:
			newScore += 10;
			addStackItems(2);
			message = getStringResource(4653074);
			break;

			// 5文字
			case 5:
			newScore += 20;
			addStackItems(3);
			message = getStringResource(4653075);	
			break;

			// 6文字
			case 6:
			if(difficulty == 2)
			{
				// wrongGuesses must be 0..5 to index guessBonus. For example, 0 adds 500.
				newScore += guessBonus[wrongGuesses];
				
				switch(wrongGuesses)
				{
					case 0:
						message = getStringResource(4653076);
					break;

					case 1:
						message = getStringResource(4653075);
					break;

					case 2:
						message = getStringResource(4653074);
					break;

					default:
						message = getStringResource(4653073);
				}
			}
			else
			{
				newScore += 50;
				message = getStringResource(4653076);
			}
			
			addStackItems(4);
			
			break;
		}
		
		return newScore;
	}
	
	/**
	 * 時間更新（タイマーの数値も更新）
	 */
	private void updateTimers()
	{
		switch(difficulty)
		{
			case 0:			//　残り時間を減らす。
			case 2:
				{
					if(timerEnabled)
					{
						// 前回フレームからの経過時間を減らす
						timeLeft -= frameTime - prevFrameTime;
						
						if(timeLeft < 0)
							timeLeft = 0;
						
						// 残り31秒以下
						if(timeLeft <= 31000 && wordsLeft > 0)
						{
							// 残り11秒以下
							if(timeLeft <= 11000 && timeCritical == false)
							{
								startTrackInternal(12, true, 5);
								message = getStringResource(4653078);
								timeCritical = true;
							}
							else
							{
								if(timeLow == false)
								{
									message = getStringResource(4653077);
									timeLow = true;
								}
							}
						}
					}
				}
			break;
			
			case 1:
				{
					if(timerEnabled)
					{
						if(wordRows[0].found == false)
						{
							timeLeft -= frameTime - prevFrameTime;
						}
						
						if(timeLeft <= 0 || wordRows[0].found)
						{
							if(timeLeft < 0)
							{
								timeLeft = 0;
							}
							// In mode 1, timeCritical is cleared once time runs out or the word is
							// finished, so the 11 s state re-arms for the next word.
							timeCritical = false;
						}
						else	// 残り11秒以下
						{	
							if(timeLeft <= 11000 && timeCritical == false)
							{
								timeCritical = true;
							}
						}
						if(timeFrozen == false)
						{
							// 1秒ごとに集計
							millisThisSecond += frameTime - prevFrameTime;
							
							if(millisThisSecond >= 1000)
							{
								if(timeLeft > 0 && wordRows[0].y > 27)
								{								
									int differenc = wordRows[0].y - 27;
									int timer = (timeLeft / 1000 / 60 * 60)   + ((timeLeft / 1000 % 60) / 10 * 10) + (timeLeft / 1000 % 60 % 10);
									rowDelay = (timer * framesThisSecond) / differenc;
									rowDelay--;
								}
								
								millisThisSecond = 0;
								framesThisSecond     = 0;
							}
						}
					}
				}
				break;
		}

		// penalty が 11 のまま一定時間経てばイベントを開始
		if(penalty == 11 && tilesFlipped == false && screenBlocked == false)
		{
			idleTicks++;
			
			if(idleTicks >= 40)
			{
				idleTicks = 0;
				randomEvent();
			}
		}
	}


  public static byte[] letterValueIndex = { 0, 3, 3, 2, 0, 5, 2, 5, 0, 
    7, 6, 1, 3, 0, 0, 3, 7, 0, 0, 0, 0, 5, 5, 7, 5, 7 };

  // Looks up the duration value for the letter at the given position of the current card's text.
  private int letterScore(int pos)
  {
    // 'a' maps to index 0, so only lowercase letters are valid. Example: 'b' gives letterValueIndex[1]
    // = 3, and pointValues[3] = 9.
    return pointValues[letterValueIndex[(this.foundWord.text.charAt(pos) - 97)]];
  }

  private void drawScore()
  {
    if (score < 0)
      score = 0;
    drawDigit(91, 3, score / 1000 % 10, this.scoreDigitRows[blinkFrames[1]]);
    drawDigit(101, 3, score / 100 % 10, this.scoreDigitRows[blinkFrames[1]]);
    drawDigit(111, 3, score / 10 % 10, this.scoreDigitRows[blinkFrames[1]]);
    drawDigit(121, 3, score % 10, this.scoreDigitRows[blinkFrames[1]]);
  }

  private void drawTimer()
  {
    if ((this.timeLow) && (!this.timeCritical))
      tickAnim(2, 6, 0, 1);
    else if (this.timeCritical)
      tickAnim(2, 2, 0, 1);
    else
      blinkFrames[2] = 0;
    drawDigit(14, 3, timeLeft / 1000 / 60, this.timerDigitRows[blinkFrames[2]]);
    drawDigit(26, 3, timeLeft / 1000 % 60 / 10, this.timerDigitRows[blinkFrames[2]]);
    drawDigit(36, 3, timeLeft / 1000 % 60 % 10, this.timerDigitRows[blinkFrames[2]]);
  }

  // Draws a filled triangle pointing in the given direction (0 up, 1 down, 2 left, 3 right) with an outline.
  private void drawArrow(int x, int y, byte dir, int fillColor, int outlineColor, int baseLength, int depth)
  {
    this.graphics.setColor(fillColor);
    int baseX1 = 0;
    int baseX2 = 0;
    int baseY1 = 0;
    int baseY2 = 0;
    int apexX = 0;
    int apexY = 0;
    switch (dir)
    {
    case 0:
      baseX1 = x;
      baseX2 = x + baseLength;
      baseY1 = y + depth;
      baseY2 = y + depth;
      apexX = x + (baseLength >> 1);
      apexY = y;
      break;
    case 1:
      baseX1 = x;
      baseX2 = x + baseLength;
      baseY1 = y;
      baseY2 = y;
      apexX = x + (baseLength >> 1);
      apexY = y + depth;
      break;
    case 2:
      baseX1 = x + depth;
      baseX2 = x + depth;
      baseY1 = y;
      baseY2 = y + baseLength;
      apexX = x;
      apexY = y + (baseLength >> 1);
      break;
    case 3:
      baseX1 = x;
      baseX2 = x;
      baseY1 = y;
      baseY2 = y + baseLength;
      apexX = x + depth;
      apexY = y + (baseLength >> 1);
    }
    int pos;
    // Left and right arrows have a vertical base (baseX1 == baseX2), so the fill lines run from each base
    // row to the apex; up and down arrows run from each base column. The last base point is
    // covered by the outline. The clip stays narrowed after return.
    if (baseX1 == baseX2)
    {
      this.graphics.setClip(x, y, depth + 1, baseLength + 1);
      for (pos = baseY1; pos < baseY2; ++pos)
        this.graphics.drawLine(baseX1, pos, apexX, apexY);
    }
    else
    {
      this.graphics.setClip(x, y, baseLength + 1, depth + 1);
      for (pos = baseX1; pos < baseX2; ++pos)
        this.graphics.drawLine(pos, baseY1, apexX, apexY);
    }
    this.graphics.setColor(outlineColor);
    this.graphics.drawLine(baseX1, baseY1, baseX2, baseY2);
    this.graphics.drawLine(baseX1, baseY1, apexX, apexY);
    this.graphics.drawLine(apexX, apexY, baseX2, baseY2);
  }

  private void updateStatusText()
  {
    for (int i = 0; i < this.stackSize; ++i)
      itemTokens[i].draw(false);
    if ((this.stackSize > 0) & !this.hintActive)
    {
      int j = 4653093;
      if ((timeLeft & 0xFFF) < 2048)
        j = -1;
      if (j != statusTextId)
      {
        statusTextId = j;
        ++this.redrawCount;
      }
    }
    if (this.hintActive)
    {
      int j = lastTime - timeLeft & 0x1FFF;
      int k = j < 2048 ? this.sideButtons[this.selectedHelper][2] : j < 4096 ? -1 : j < 6144 ? this.sideButtons[this.selectedHelper][2] : 4653094;
      if (k != statusTextId)
      {
        statusTextId = k;
        ++this.redrawCount;
      }
    }
    if (this.stackSize == 0)
      statusTextId = -1;
  }

  /**
   * Gives the top count entries of the stack style 1 and the rest style 0. Needs 0 <= count
   * <= stackSize, or the first loop reaches a negative index. Example: stackSize 5 with
   * count 2 marks entries 4 and 3.
   */
  private void markStackTop(int count)
  {
    for (int i = this.stackSize - 1; i > this.stackSize - (1 + count); --i)
      itemTokens[i].setSequence(1);
    for (int i = this.stackSize - (1 + count); i >= 0; --i)
      itemTokens[i].setSequence(0);
  }

  /**
   * Needs stackSize >= 1; on an empty stack this indexes itemTokens[-1].
   */
  private void resetStackMarks()
  {
    for (int i = 0; i < this.stackSize - 1; ++i)
      itemTokens[i].setSequence(0);
    itemTokens[(this.stackSize - 1)].setSequence(2);
  }

  private void addStackItems(int delta)
  {
    ++this.redrawCount;
    this.stackSize += delta;
    // Clamped to 0..6, so the top index used on itemTokens below is at most 5.
    if (this.stackSize > 6)
      this.stackSize = 6;
    if (this.stackSize < 0)
      this.stackSize = 0;
    for (int i = 0; i < this.stackSize - 1; ++i)
      itemTokens[i].setSequence(0);
    if (this.stackSize > 0)
      itemTokens[(this.stackSize - 1)].setSequence(2);
    // Button i's second field becomes 0 once the stack holds at least sideButtons[i][0] entries
    // (1, 3, 4 or 6) and 1 otherwise. With 4 entries only the last button stays at 1.
    for (int i = 0; i < 4; ++i)
      if (this.sideButtons[i][0] <= this.stackSize)
        this.sideButtons[i][1] = 0;
      else
        this.sideButtons[i][1] = 1;
  }

  private void drawPenaltyBlocks()
  {
    if (this.penalty == 0)
    {
      blinkFrames[0] = 0;
      return;
    }
    if (this.penalty > 11)
      this.penalty = 11;
    if (this.penalty == 11)
      tickAnim(0, 10, 0, 1);
    this.graphics.setClip(0, 0, 128, 128);
    drawBlockUp(110, 72, blinkFrames[0]);
    for (int i = 1; (i < this.penalty) && (i < 10); ++i)
      drawBlockDown(110, 72 - i * 4, blinkFrames[0]);
    if (this.penalty == 11)
      drawBlockSide(110, 32, blinkFrames[0]);
  }

  // Advances the blink counter of a slot and toggles its frame between two values once the period is reached.
  private void tickAnim(int slot, int period, int baseFrame, int altFrame)
  {
    // The counter runs from 0 up to the period, and the frame flips when it equals the period, so
    // the frame changes every period+1 calls (period 6: every 7th call). A counter left above a
    // shorter period resets to 0. A frame holding neither value becomes baseFrame.
    if (blinkCounters[slot] == period)
    {
      blinkCounters[slot] = 0;
      if (blinkFrames[slot] == baseFrame)
        blinkFrames[slot] = altFrame;
      else
        blinkFrames[slot] = baseFrame;
    }
    else if (blinkCounters[slot] > period)
      blinkCounters[slot] = 0;
    else
      ++blinkCounters[slot];
  }

  private void drawDigit(int x, int y, int digit, int style)
  {
    // The digit strip starts at 1 and ends at 0, so digit 1 picks column 0 and digit 0 picks
    // column 9. Values of 10 or more wrap, and 10 draws like 0. The image is shifted so only the
    // 5x5 cell under the clip shows.
    int column = (digit + 10 - 1) % 10;
    this.graphics.setClip(x, y, 5, 5);
    this.graphics.drawImage(getImageResource(48), x - column * 5, 
      y - 5 * style, Graphics.TOP | Graphics.LEFT);
  }

  public void drawGlyph(int x, int y, int letter)
  {
    int column = 0;
    int row = 0;
    int letterIndex = 0;
    letterIndex = letter - 97;
    if (letterIndex < 13)
    {
      column = letterIndex;
      row = 0;
    }
    else
    {
      column = letterIndex - 13;
      row = 1;
    }
    if (this.tilesFlipped)
      drawClippedImage(x, y, 14, 13, 30, column * 14, 
        row * 13, 16384);
    else
      drawClippedImage(x, y, 14, 13, 32, column * 14, 
        row * 13, 0);
  }

  public void drawSmallGlyph(int x, int y, int letter, int style)
  {
    int column = 0;
    int row = 0;
    int letterIndex = 0;
    letterIndex = letter - 97;
    if (letterIndex < 13)
    {
      column = letterIndex;
      if (style == 0)
        row = 0;
      else
        row = 2;
    }
    else
    {
      column = letterIndex - 13;
      if (style == 0)
        row = 1;
      else
        row = 3;
    }
    this.graphics.setClip(x, y, 8, 9);
    this.graphics.drawImage(getImageResource(25), x - column * 8, 
      y - row * 9, Graphics.TOP | Graphics.LEFT);
  }

  public void drawIconRow(int x, int y, int count)
  {
    this.graphics.setClip(x, y, 8 * count, 9);
    for (int i = 0; i < count; ++i)
      this.graphics.drawImage(getImageResource(29), 
        x + 8 * i, 
        y, 
        Graphics.TOP | Graphics.LEFT);
  }

  // Shows the pending message for a fixed number of frames, then clears it.
  private void updateMessage(int centerX, int y)
  {
    if (message == null)
      return;
    if (this.lastMessage == message)
    {
      if (this.messageTicks > 0)
      {
        --this.messageTicks;
      }
      else
      {
        message = null;
        this.lastMessage = null;
        return;
      }
    }
    else
    {
      this.lastMessage = message;
      this.messageTicks = 15;
    }
    drawLines(this.lastMessage, centerX, y, 0);
    ++this.redrawCount;
  }

  private void drawKeyPrompt()
  {
    this.graphics.setFont(largeFont);
    int i = maxLineWidth(getStringResource(4653100));
    this.graphics.setClip(0, 0, 128, 128);
    drawLinesAt(getStringResource(4653100), (128 - i) / 2, 93, 0);
  }

  private void drawStatusLine()
  {
    if (this.redrawCount > 0)
    {
      this.graphics.setClip(28, 74, 78, 9);
      this.graphics.setColor(24728);
      this.graphics.fillRect(28, 74, 78, 9);
      if (statusTextId == -1)
      {
        // After game over the counter shows full, so wordQuota 10 reads "10/10". Otherwise it
        // shows what remains: quotaLeft 3 gives "7/10".
        if (gameOver)
          drawLinesAt(new StringBuffer().append(getStringResource(
            4653069)).append(Integer.toString(
            wordQuota)).append("/").append(
            Integer.toString(wordQuota)).toString(), 30, 75, 0);
        else
          drawLinesAt(new StringBuffer().append(getStringResource(
            4653069)).append(Integer.toString(
            wordQuota - quotaLeft)).append("/").append(
            Integer.toString(wordQuota)).toString(), 30, 75, 0);
      }
      else
        drawLinesAt(getStringResource(statusTextId), 30, 75, 0);
    }
  }

  private void resetLevel()
  {
    this.focusedTile = null;
    for (int i = 0; i < 6; ++i)
      this.entries[i].available = true;
    drawScene();
    drawScore();
    currentLevel = 0;
    this.roundWon = false;
    if (timerEnabled)
      drawTimer();
    if (difficulty == 2)
    {
      for (int i = 0; i < 64; ++i)
        if ((entities[i] != null) && 
          ((entities[i].kind == 0) || 
          (entities[i].kind == 1)))
          entities[i] = null;
      paintAll();
    }
    updateMessage(64, 30);
    checkPauseKey();
    drawKeyPrompt();
  }

  private void leaveRound()
  {
    drawLoadingScreen();
    if (storyMode)
    {
      this.roundWon = false;
      clearMenu();
      this.extendedMode = true;
      changeState(3, 4, -1);
    }
    else
    {
      changeState(2, 1, -1);
      openStoryMenu();
      score = 0;
    }
  }

  private void handleLevelEndKeys()
  {
    if (difficulty != 2)
      if (((pressedKeys & ~prevKeys & 0x400040) == 0) && ((pressedKeys & ~prevKeys & 0x10000) == 0))
        handleResultPageKeys(true);
      else if (roundFailed)
        if ((!storyMode) && (hasHighScore()))
        {
          continueNextSet = false;
          changeState(3, 27, -1);
        }
        else
        {
          changeState(3, 26, -1);
        }
      else if (this.allLevelsBeaten)
      {
        this.allLevelsBeaten = false;
        changeState(2, 42, -1);
      }
      else
      {
        changeState(3, 30, -1);
      }
    else if (roundFailed)
      if ((!storyMode) && (hasHighScore()))
      {
        continueNextSet = false;
        changeState(3, 27, -1);
      }
      else
      {
        changeState(3, 26, -1);
      }
    else if (this.allLevelsBeaten)
    {
      this.allLevelsBeaten = false;
      changeState(2, 42, -1);
    }
    else
    {
      changeState(3, 30, -1);
    }
  }

  private void advanceLevel()
  {
    cursorItem.setPosition(0, 0);
    // Outside story mode currentLevel stops at levelCount - 1.
    if ((!storyMode) && (currentLevel < levelCount - 1))
      ++currentLevel;
    this.roundWon = true;
    drawScene();
    drawScore();
    if (timerEnabled)
      drawTimer();
    drawRoundEndPanel();
  }

  private void drawRoundEndPanel()
  {
    this.graphics.setClip(0, 0, 128, 128);
    this.graphics.drawImage(getImageResource(28), 6, 23, Graphics.TOP | Graphics.LEFT);
    drawKeyPrompt();
    checkPauseKey();
  }

  private void continueGame()
  {
    drawLoadingScreen();
    if (storyMode)
    {
      clearMenu();
      this.extendedMode = true;
      changeState(3, 4, -1);
    }
    else if ((storyMode) || (currentLevel < levelCount))
    {
      changeState(3, 19, -1);
    }
    else
    {
      changeState(2, 42, -1);
    }
  }

  private void resetState()
  {
    for (int i = 0; i < 64; ++i)
      if ((entities[i] != null) && ((entities[i].kind == 0) || (entities[i].kind == 1) || (entities[i].kind == 2)))
      {
        entities[i] = null;
      }
    for (int i = 0; i < 4; ++i)
    {
      quotaLeft = 0;
      foundCounts[i] = 0;
      groupDone[i] = false;
      groupCounts[i] = 0;
      groupTotals[i] = 0;
    }
    for (int i = 0; i < 6; ++i)
      this.entries[i] = null;
    debugMode = false;
    phaseFrames = 0;
    wordQuota = 0;
    this.redrawCount = 1;
    this.typedWord = null;
    this.buttonIndex = 0;
    this.selectedLetter = 0;
    this.focusIndex = 1;
    codeSolved = false;
    this.revealActive = false;
    this.timeFrozen = false;
    this.screenBlocked = false;
    this.tilesFlipped = false;
    this.itemsDraining = false;
    this.blinkRunning = false;
    this.timeLow = false;
    this.timeCritical = false;
    roundFailed = false;
    message = null;
    this.lastMessage = null;
    this.stackSize = 0;
    this.penalty = 0;
    statusTextId = -1;
    this.wrongGuesses = 0;
    this.foundWord = null;
    this.hintActive = false;
    this.selectedHelper = 0;
    this.graphics.setFont(largeFont);
    for (int i = 0; i < 4; ++i)
      this.sideButtons[i][1] = 1;
    resetTimer();
  }

  private void randomEvent()
  {
    startTrackInternal(2, true, 1);
    // Masking the sign bit keeps the value non-negative before % 100, giving 0..99. Tiles flipped
    // takes 0..32, items lost 33..65 and screen blocked 66..99.
    int i = (random.nextInt() & 0x7FFFFFFF) % 100;
    if (i < 33)
    {
      this.tilesFlipped = true;
      this.flipStep = 0;
      message = getStringResource(4653087);
    }
    else if (i < 66)
    {
      message = getStringResource(4653088);
      this.itemsDraining = true;
      this.drainStep = 0;
      if (this.hintActive)
      {
        closeHelperColumn();
        resetStackMarks();
      }
    }
    else if (i < 100)
    {
      this.screenBlocked = true;
      this.blockedPhase = 0;
      message = getStringResource(4653086);
    }
  }

  private void drawResultLabels()
  {
    drawPanel(this.graphics, 0, 0, 128, 128, 4, 6);
    int i = 8;
    int j = SheetFont.widthOf(15, 9) + SheetFont.widthOf(15, 5) + 5;
    SheetFont.draw(15, 0, 64 - (SheetFont.widthOf(15, 0) >> 1), i, 0, 
      this.graphics);
    i += SheetFont.heightOf(15, 0) + 10;
    SheetFont.draw(15, 1, 64 - (SheetFont.widthOf(15, 1) >> 1), i, 0, 
      this.graphics);
    i += SheetFont.heightOf(15, 1) + 7;
    drawLabel(32, i, 5, j);
    drawLabel(95, i, 6, j);
    i += SheetFont.heightOf(15, 6) + SheetFont.heightOf(15, 2) + 7;
    drawLabel(32, i, 7, j);
    drawLabel(95, i, 8, j);
    SheetFont.draw(15, 3, 64 - 
      (SheetFont.widthOf(15, 3) >> 1), 
      121 - SheetFont.heightOf(15, 4) - SheetFont.heightOf(15, 3) - 4, 0, 
      this.graphics);
    SheetFont.draw(15, 4, 64 - 
      (SheetFont.widthOf(15, 4) >> 1), 
      121 - SheetFont.heightOf(15, 4) - 4 + 2, 0, this.graphics);
  }

  private void drawResultScreen(boolean showAll)
  {
    this.columnPages = new int[4];
    this.columnStartPage = new int[4];
    this.pageCount = 0;
    this.resultPage = 0;
    for (int i = 0; i < 4; ++i)
    {
      int j;
      if (showAll)
        j = groupTotals[i];
      else
        j = foundCounts[i];
      if (i <= 1)
        j = j / 2 + j % 2;
      // Number of pages of five entries each
      while (j > 0)
      {
        j -= 5;
        ++this.columnPages[i];
      }
      // columnStartPage[i] sums the pages of the earlier columns, so it is the page where column i
      // starts; pageCount ends as the total page count.
      for (int k = 0; k < i; ++k)
        this.columnStartPage[i] += this.columnPages[k];
      this.pageCount += this.columnPages[i];
    }
    drawResultLabels();
    drawProgressBar(22, 58, foundCounts[0], groupTotals[0], 17);
    drawProgressBar(86, 58, foundCounts[1], groupTotals[1], 17);
    drawProgressBar(22, 76, foundCounts[2], groupTotals[2], 17);
    drawProgressBar(86, 76, foundCounts[3], groupTotals[3], 17);
    drawProgressBar(32, 114, wordQuota - quotaLeft, wordQuota, 59);
    if (this.pageCount > 0)
    {
      drawShadowText(String.valueOf(6), 
        115 - textWidth(String.valueOf(6)) - 1, 9, 0);
      drawArrow(115, 8, (byte) 3, -460568, 0, 8, 5);
    }
    if (!showAll)
      drawArrow(0, 119, (byte) 1, -460568, 0, 8, 5);
    else
      drawArrow(119, 119, (byte) 1, -460568, 0, 8, 5);
  }

  private void drawFoundWordsPage(boolean showAll)
  {
    drawPanel(this.graphics, 0, 0, 128, 128, 4, 6);
    int first = 0;
    int end = 0;
    int titleFrame = 0;
    // Scanning from the last column, this finds the column whose first page is at or before
    // resultPage. first is the first answer index of that page, at five per page, and end is the column's
    // exclusive end. Example: groupTotals[0] = 4 and resultPage = columnStartPage[1] + 1 give first = 4 + 5 =
    // 9 and end = 4 + groupTotals[1]. The last column ends at dictionarySize.
    if (this.resultPage >= this.columnStartPage[3])
    {
      first = groupTotals[0] + groupTotals[1] + groupTotals[2] + 
        5 * (this.resultPage - this.columnStartPage[3]);
      end = this.dictionarySize;
      titleFrame = 8;
    }
    else if (this.resultPage >= this.columnStartPage[2])
    {
      first = groupTotals[0] + groupTotals[1] + 
        5 * (this.resultPage - this.columnStartPage[2]);
      end = groupTotals[0] + groupTotals[1] + groupTotals[2];
      titleFrame = 7;
    }
    else if (this.resultPage >= this.columnStartPage[1])
    {
      first = groupTotals[0] + 5 * 
        (this.resultPage - this.columnStartPage[1]);
      end = groupTotals[0] + groupTotals[1];
      titleFrame = 6;
    }
    else
    {
      end = groupTotals[0];
      first = 5 * (this.resultPage - this.columnStartPage[0]);
      titleFrame = 5;
    }
    drawPanel(this.graphics, 0, 0, 128, 128, 4, 6);
    drawShadowText(String.valueOf(4), 13, 9, 0);
    drawArrow(7, 8, (byte) 2, -460568, 0, 8, 5);
    if (this.resultPage < this.pageCount - 1)
    {
      drawShadowText(String.valueOf(6), 115 - textWidth(String.valueOf(6)) - 1, 9, 0);
      drawArrow(115, 8, (byte) 3, -460568, 0, 8, 5);
    }
    SheetFont.draw(15, titleFrame, 39, 30, 0, this.graphics);
    SheetFont.draw(15, 9, 39 + (SheetFont.widthOf(15, titleFrame) + 5), 30, 0, this.graphics);
    drawWordList(first, end, showAll);
    if (!showAll)
      drawArrow(0, 119, (byte) 1, -460568, 0, 8, 5);
    else
      drawArrow(119, 119, (byte) 1, -460568, 0, 8, 5);
  }

  private void drawWordList(int first, int end, boolean showAll)
  {
    int x = 7;
    int y = 58;
    int wordLength = 3;
    int rowInColumn = 0;
    byte style = 0;
    int shown = 0;
    int maxShown;
    // Only the first entry's length is checked, and before the null test below, so
    // answers[first] must not be null. Words longer than four letters get one column of five;
    // shorter words get two columns, ten entries.
    if (this.answers[first].text.length() > 4)
      maxShown = 5;
    else
      maxShown = 10;
    for (int index = first; (index < end) && 
      (shown < maxShown); ++index)
    {
      int listed = 0;
      if (this.answers[index] != null)
      {
        // With showAll every entry is listed, selected ones in style 0 and the rest in style
        // 1. Without it only selected entries are listed, in style 0.
        if (showAll)
        {
          if (this.answers[index].found)
            style = 0;
          else
            style = 1;
          listed = 1;
        }
        else if (this.answers[index].found)
        {
          style = 0;
          listed = 1;
        }
        if (listed != 0)
        {
          ++shown;
          drawText(this.answers[index].text, x, y, style);
          ++rowInColumn;
          if (wordLength != this.answers[index].text.length())
            wordLength = this.answers[index].text.length();
          if (rowInColumn < 5)
            y += 9;
          else
          {
            if (wordLength > 4)
              break;
            rowInColumn = 0;
            x += 8 * wordLength + 5;
            y = 58;
          }
        }
      }
    }
  }

  private void drawLabel(int centerX, int y, int frame, int width)
  {
    SheetFont.draw(15, frame, centerX - (width >> 1), y, 0, 
      this.graphics);
    SheetFont.draw(15, 9, centerX - (width >> 1) + (
      SheetFont.widthOf(15, 5) + 5), y, 0, this.graphics);
    y += SheetFont.heightOf(15, 6) + 3;
    SheetFont.draw(15, 2, centerX - 
      (SheetFont.widthOf(15, 2) >> 1), y, 0, this.graphics);
  }

  private void drawText(String text, int x, int y, int style)
  {
    for (int i = 0; i < text.length(); ++i)
    {
      drawSmallGlyph(x, y, (byte) text.charAt(i), style);
      x += 8;
    }
  }


	public static int currentState;
	private static byte[] resourceBuffer;


	public static int maxRounds = 25;
	private static int introLength, winLength, loseLength;
	public int[] levelResources = { 88, 89, 90, 91, 92,
								   93, 94, 95, 96, 97 };
    public static int prevKeys, pressedKeys;

    private void drawProgressBar(int x, int y, int value, int maxValue, int segments) {
        int bar = 0;
        if (value > maxValue){
            value = maxValue; // Ensure value does not exceed maxValue
        }
        try
        {
            // A maxValue of 0 throws ArithmeticException. bar then stays 0, so nothing is drawn,
            // and wordQuota is copied from quotaLeft. Example: value 7, maxValue 10, segments
            // 20 gives bar 14.
            bar = value * segments / maxValue; // Calculate bar length based on value
        }
        catch (Exception e1)
        {
            wordQuota = quotaLeft;
        }
        if (bar >= 1) { // If there is a bar to draw
            drawBarStart(x, y); // Draw the start piece
            for (int i = 2; i < bar + 2; i++) { // Draw one piece for each segment
                drawBarSegment(x + i * 1, y);
            }
            if (bar == segments) { // If bar is full, draw the end piece
                drawBarEnd(x + segments * 1 + 2, y);
            }
        }
    }

	/**
	 * draws an image clipped by defined area
	 * 
	 * @param clipX
	 *            x position of clip region
	 * @param clipY
	 *            y position of clip region
	 * @param clipWidth
	 *            width of clip region
	 * @param clipHeight
	 *            height of clip region
	 * @param imageIndex
	 *            the index of image
	 * @param imageX
	 *            x offset inside the image
	 * @param imageY
	 *            y offset inside the image
	 * @param flags
	 *            bit 0x4000 takes the x offset from the right edge of the image
	 */
	public void drawClippedImage(int clipX, int clipY, int clipWidth, int clipHeight, int imageIndex, int imageX, int imageY, int flags) {
        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // With flag 0x4000 the offset counts from the right edge.
        // Example: a 40 px image with imageX 0 and clipWidth 10 is drawn at clipX - 30, so its
        // rightmost 10 px show.
        if ((flags & 0x4000) == 0)
            this.graphics.drawImage(getImageResource(imageIndex), clipX - imageX, clipY - imageY, Graphics.TOP | Graphics.LEFT);
        else
            this.graphics.drawImage(getImageResource(imageIndex), clipX - (getImageResource(imageIndex).getWidth() - imageX - clipWidth), clipY - imageY, Graphics.TOP | Graphics.LEFT);
    }

	private void paintCurrentState() {
	    int baseRow = 42;
		int baseOffset = 20;
		switch (difficulty) {
		    case 0:
			    if (redrawCount > 0) {
                    for (int i = 0; i < wordRowCount; i++) {
                        if (wordRows[i] != null) {
                            wordRows[i].draw(this.graphics, false);
                        }
                    }
				    redrawCount--;
			    }
			    return;
        case 1:
            // wordRowX has four entries, so wordRows[0].type must be 3..6.
            int row = wordRows[0].y;
            int rowX = wordRowX[wordRows[0].count - 3];
                // riseState steps 0 → 1 → 2. State 0 waits for rowDelay > 0. State 1 moves
                // the word row up one row each time the riseTicks delay runs out, stopping at row 27,
                // until timeLeft ends. State 2 waits for the end and then starts the next word or
                // sets wordsExhausted.
                if (!timeFrozen) {
                    switch (riseState) {
                        case 0:
                            row = 65;
                            if (rowDelay > 0) {
                                riseTicks = rowDelay;
                                riseState = 1;
                            }
                            break;
                        case 1:
                            if (timeLeft <= 0) {
                                riseState = 2;
                                row = 27;
                                messageTicks = 15;
                                message = getStringResource(4653091);
                                changeState(3, 36, -1);
                                blinkRunning = true;
                                break;
                            } else if (riseTicks <= 0) {
                                row = wordRows[0].y - 1;
                                if (row < 27) {
                                    row = 27;
                                } else {
                                    riseTicks = rowDelay;
                                }
                            } else {
                                riseTicks--;
                                break;
                            }
                            break;
                        case 2:
                            if (wordRows[0].found) {
                                if (wordRows[0].y > 27) {
                                    row -= 3;
                                    if (row <= 27) {
                                        row = 27;
                                    }
                                } else if (subState != 35) {
                                    if (wordsLeft > 0) {
                                        startNextWord();
                                        row = 65;
                                        rowX = wordRowX[wordRows[0].count - 3];
                                        break;
                                    } else {
                                        wordsExhausted = true;
                                    }
                                }
                            } else {
                                if (messageTicks <= 0) {
                                    if (wordsLeft > 0) {
                                        startNextWord();
                                        row = 65;
                                        rowX = wordRowX[wordRows[0].count - 3];
                                        penalty++;
                                        break;
                                    } else {
                                        wordsExhausted = true;
                                    }
                                }
                            }
                        break;
                    }
                }
                // Nothing is drawn once the end state shows no falling word row, or while a falling
                // word row has foundWordStep 4 or more.
                if ((riseState == 2 && !wordRows[0].found) || (wordRows[0].found && foundWordStep >= 4)) {
                    break;
                }
                wordRows[0].x = rowX;
                wordRows[0].y = row;
                wordRows[0].draw(this.graphics, false);
                break;
		    case 2:
            if (redrawCount > 0) {
                for (int j = 0; j < maxGuesses; j++) {
                    if (!codeSolved) {
                        wordRows[j].draw(graphics, false);
                    } else if (j < wrongGuesses) {
                        wordRows[j].draw(graphics, false);
                    }
                }
                redrawCount--;
            }
		    break;
		    default: break;
		}
	}

    public static void drawPanel(Graphics g, int x, int y, int width, int height, int insetX, int insetY) {
        g.setClip(x, y, width, height);
        g.setColor(3942420);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(14337695);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        if ((width <= insetX * 2 + 6) || (height <= insetY * 2 + 6))
            return;
        g.setColor(16772806);
        g.fillRect(x + insetX, y + insetY, 1, height - insetY * 2);
        g.fillRect(x + 1, y, width - 2, 1);
        g.fillRect(x + insetX, y + height - insetY, width - insetX * 2, 1);
        g.setColor(3942420);
        g.fillRect(x + width - (insetX + 1), y + insetY, 1, height - insetY * 2);
        g.fillRect(x + insetX, y + insetY, width - insetX * 2, 1);
    }

	private void startNextWord() {
		int index = 0;
        wordRows[0].found = false;
        // pickedGroup advances until decrementCounter accepts it. The word row's count becomes pickedGroup
        // + 3, which keeps the wordRowX index equal to pickedGroup.
        while (!decrementCounter(pickedGroup)) {
            pickedGroup++;
        }
		wordRows[0].count = pickedGroup + 3;
		wordRows[0].text = "      ";
		riseState = 0;
		switch (wordRows[0].count) {
			default: break;
			case 3: timeLeft = 16000; break;
			case 4: timeLeft = 21000; break;
			case 5: timeLeft = 31000; break;
			case 6: timeLeft = 41000; break;
		}
        timeCritical = false;
        // Forces drawSetCompleteText to repaint on its next call.
        needsRepaint = true;
        if (hintActive) {
        	closeHelperColumn();
        	resetStackMarks();
        }
        clearTypedWord();
        graphics.setClip(0, 83, 128, 128);
		graphics.drawImage(getImageResource(backgroundId), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

	private void tickCountdown() {
		quotaLeft--;
		// quotaMet is set only when quotaLeft hits exactly 0. Decrements past 0 go negative without
		// setting it again.
		if (quotaLeft == 0) {
			quotaMet = true;
		}
	}

	/**
	 * draw block that head faces down
	 * 
	 * @param x
	 *            x of the first points
	 * @param y
	 *            y of the first points
	 * @param colorIndex
	 *            row of the color palette
	 */
    private void drawBlockDown(int x, int y, int colorIndex)
    {
        this.graphics.setClip(x, y, 6, 4);
        this.graphics.setColor(GameCanvas.colorPalette[colorIndex][0]);
        this.graphics.fillRect(x, y, 6, 4);
        this.graphics.setColor(GameCanvas.colorPalette[colorIndex][1]);
        this.graphics.fillRect(x + 2, y, 1, 4);
        this.graphics.setColor(GameCanvas.colorPalette[colorIndex][2]);
        this.graphics.fillRect(x + 4, y, 2, 4);
    }

	/**
	 * draw block that head is up
	 * 
	 * @param x
	 *            x of the first points
	 * @param y
	 *            y of the first points
	 */
    private void drawBlockUp(int x, int y, int colorIndex)
    {
        this.graphics.setClip(x, y, 6, 4);
        this.graphics.setColor(GameCanvas.colorPalette[colorIndex][0]);
        this.graphics.fillRect(x, y, 6, 3);
        this.graphics.setColor(GameCanvas.colorPalette[colorIndex][1]);
        this.graphics.fillRect(x + 2, y, 1, 2);
        this.graphics.setColor(GameCanvas.colorPalette[colorIndex][2]);
        this.graphics.fillRect(x + 4, y, 2, 3);
        this.graphics.fillRect(x + 1, y + 3, 4, 1);
    }

    private void drawBlockSide(int x, int y, int colorIndex)
    {
        this.graphics.setClip(x, y, 6, 4);
        this.graphics.setColor(GameCanvas.colorPalette[colorIndex][0]);
        this.graphics.fillRect(x, y + 1, 6, 3);
        this.graphics.setColor(GameCanvas.colorPalette[colorIndex][1]);
        this.graphics.fillRect(x + 2, y + 2, 1, 2);
        this.graphics.setColor(GameCanvas.colorPalette[colorIndex][2]);
        this.graphics.fillRect(x + 4, y + 1, 2, 3);
        this.graphics.fillRect(x + 1, y, 4, 1);
    }


	/**
	 * draw wall that tail is left
	 * 
	 * @param x
	 *            x of the first points
	 * @param y
	 *            y of the first points
	 */
	private void drawBarSegment(int x, int y) //100384 1094198 89367
    {
		this.graphics.setClip(x, y, 2, 4);
		this.graphics.setColor(100384);	this.graphics.fillRect(x, y, 2, 4);
		this.graphics.setColor(1094198); this.graphics.fillRect(x, y + 1, 2, 1);
		this.graphics.setColor(89367); this.graphics.fillRect(x, y + 2, 2, 1);
	}

	/**
	 * draw wall that tail points to right
	 * 
	 * @param x
	 *            x of the first points
	 * @param y
	 *            y of the first points
	 */
	private void drawBarStart(int x, int y) //100384  89367
    {
		this.graphics.setClip(x, y, 2, 4);
		this.graphics.setColor(100384); this.graphics.fillRect(x + 1, y, 1, 2);
		this.graphics.setColor(89367); this.graphics.fillRect(x, y + 1, 1, 2);
		this.graphics.fillRect(x + 1, y + 2, 1, 1);
	}

	/**
	 * draw wall that tail vertical
	 * 
	 * @param x
	 *            x of the first points
	 * @param y
	 *            y of the first points
	 */
	private void drawBarEnd(int x, int y) // 100384  89367
    {
		this.graphics.setClip(x, y, 2, 4);
        this.graphics.setColor(100384); this.graphics.fillRect(x, y, 1, 2);
		this.graphics.setColor(89367); this.graphics.fillRect(x, y + 2, 1, 1);
        this.graphics.fillRect(x + 1, y + 1, 1, 2);
	}

/**
 * The function draws a progress of loadStep steps into a rectangular box
 */
	public void drawProgress() {
		this.graphics.setClip(0, 0, 128, 128);

		this.graphics.setColor(16711422);

		this.graphics.drawRect(27, 82, 72, 7);

		this.graphics.fillRect(28, 83, loadStep * 8, 6);
	}

	/**
	 * draw blinking icon
	 * 
	 * @param x
	 *            x of the first points
	 * @param y
	 *            y of the first points
	 */
	private void drawBlinkingIcon(int x, int y) {
        this.animationTick = ((this.animationTick + 1) % 6); // Cycle animationTick through 6 frames
        this.graphics.setClip(x - 12, y, 24, 5); // Set the clipping area for the icon

        if (this.animationTick < 3) { // Alternate between two offsets for a blinking effect
            this.graphics.drawImage(getImageResource(52), x, y, Graphics.TOP | Graphics.HCENTER); // First frame
        }
        else {
            this.graphics.drawImage(getImageResource(52), x, y - 5, Graphics.TOP | Graphics.HCENTER); // Second frame, image shifted up
        }
	}

	private void drawStatus() {
		int centerY = 65;
		drawScene();
		int panelHeight = 100;
		drawPanel(this.graphics, 4, 14, 120, 100, 4, 6);
		String string = "";
		if (storyMode) {
			string = new StringBuffer()
					.append(getStringResource(4653083))
					.append(" ")
					.append(this.chapter + 1).toString();
		} else {
			string = new StringBuffer()
					.append(getStringResource(4653083))
					.append(" ")
					.append(currentLevel + 1).toString();
		}
		string = new StringBuffer().append(string).append("|").toString();
		String string2 = "";
		switch (this.difficulty) {
			case 0:
				string2 = new StringBuffer().append(string).append(getStringResource(4653061)).toString();
				string2 = new StringBuffer().append(string2).append("|").toString();
				string2 = new StringBuffer()
						.append(string2)
						.append((Integer.toString(this.wordQuota)))
						.append(" ")
						.append(getStringResource(4653068))
						.append(" ")
						.append(Integer.toString(this.dictionarySize)).toString();
				string2 = new StringBuffer().append(string2).append(" ").toString();
				string2 = new StringBuffer().append(string2).append(getStringResource(4653065)).toString();
				if (timerEnabled) {
					string2 = new StringBuffer()
							.append(string2)
							.append("|")
							.append(getStringResource(4653062))
							.append(" ")
							.append(Integer.toString(this.timeLeft / 60000))
							.append(":")
							.append(Integer.toString(this.timeLeft / 1000 % 60 / 10))
							.append(Integer.toString(this.timeLeft / 1000 % 60 % 10))
							.append(" ").toString();
					if (this.timeLeft / 60000 > 1) {
						string2 = new StringBuffer().append(string2).append(getStringResource(4653064)).toString();
					} else {
						string2 = new StringBuffer().append(string2).append(getStringResource(4653063)).toString();
					}
				}
			break;
			case 2:
				string2 = new StringBuffer()
						.append(string)
						.append(getStringResource(4653057))
						.append("|")
						.append(getStringResource(4653058))
						.append(" ")
						.append(Integer.toString(maxGuesses))
						.append(" ").toString();
				if (this.maxGuesses > 1) {
					string2 = new StringBuffer().append(string2).append(getStringResource(4653066)).toString();
				} else {
					string2 = new StringBuffer().append(string2).append(getStringResource(4653067)).toString();
				}
				if (timerEnabled) {
					string2 = new StringBuffer()
							.append(string2)
							.append("|")
							.append(getStringResource(4653059))
							.append("|")
							.append(Integer.toString(this.timeLeft / 60000))
							.append(":")
							.append(Integer.toString(this.timeLeft / 1000 % 60 / 10))
							.append(Integer.toString(this.timeLeft / 1000 % 60 % 10))
							.append(" ").toString();
					if (this.timeLeft / 60000 > 1) {
						string2 = new StringBuffer().append(string2).append(getStringResource(4653064)).toString();
					} else {
						string2 = new StringBuffer().append(string2).append(getStringResource(4653063)).toString();
					}
				}
				break;
			default:
				string2 = new StringBuffer().append(string).append(getStringResource(4653060)).toString();
				string2 = new StringBuffer().append(string2).append("|").toString();
				string2 = new StringBuffer()
						.append(string2)
						.append(Integer.toString(this.wordQuota))
						.append(" ")
						.append(getStringResource(4653068))
						.append(" ")
						.append((Integer.toString(this.dictionarySize))).toString();
				string2 = new StringBuffer().append(string2).append(" ").toString();
				string2 = new StringBuffer().append(string2).append(getStringResource(4653065)).toString();
				break;
		}
		drawLines(string2, 64, centerY - (countTokens(string2) * getLineHeight() >> 1), 0);
		drawBlinkingIcon(64, 101);
	}

	private void setNextSetMenuItems() {
		clearMenu();
		addMenuItem(4653113, -1);
		addMenuItem(4653114, -1);
	}

	/**
	 * Handle events in title screen.
	 */
	private void runSetCompleteScreen() {
		drawSetCompleteText();
		drawBlinkingIcon(64, 121);
		if (processInput()) {
			needsRepaint = true;
		}
	}

	private void drawSetCompleteText() {
		// The title is drawn once per needsRepaint. Callers set needsRepaint again to repaint it.
		if (needsRepaint) {
			needsRepaint = false;
			int centerX = 64;
			drawPanel(graphics, 0, 0, 128, 128, 4, 6);
			if (difficulty == 2) {
				String string = getStringResource(4653112);
				int xPlusY = (countSeparators(string) + 1) * 2 << 2;
				drawLines(string, centerX, 64 - (xPlusY >> 1), 0);
			} else {
				String string = getStringResource(4653109);
				if (gameMode == 0) {
					string = new StringBuffer().append(string).append(getStringResource(4653106)).append(getStringResource(4653111)).append("!").toString();
					string = new StringBuffer().append(string).append(getStringResource(4653110)).append(getStringResource(4653107)).append(getStringResource(4653111)).append("?").toString();
				} else if (gameMode == 1) {
					string = new StringBuffer().append(string).append(getStringResource(4653107)).append(getStringResource(4653111)).append("!").toString();
					string = new StringBuffer().append(string).append(getStringResource(4653110)).append(getStringResource(4653108)).append(getStringResource(4653111)).append("?").toString();
				} else {
					string = new StringBuffer().append(string).append(getStringResource(4653108)).append(getStringResource(4653111)).append("!").toString();
					string = new StringBuffer().append(string).append(getStringResource(4653112)).toString();
				}
				if (gameMode != 2) {
					int startX = 12;
					drawLines(string, centerX, startX, 0);
					// The menu rows share the space left below the text in equal steps. Example:
					// countSeparators returning 5 puts the text end at 52, the step at 25, and the
					// items at 77, 102 and so on.
					startX += countSeparators(string) * 8;
					int startY = (128 - startX) / 3;
					startX += startY;
					for (int i = 0; i < menuCount; i++) {
						int stringWidth = textWidth(getStringResource(menuItems[i][0]));
						drawCentered(getStringResource(menuItems[i][0]), centerX, startX, 0);
						if (i == menuSelection) {
							drawHighlight(centerX - (stringWidth >> 1), startX, stringWidth, 5, 9804186, 0);
						}
						startX += startY;
					}
					return;
				}
				drawLines(string, centerX, 64 - ((countSeparators(string) + 1) * 8 >> 1), 0);
			}
		}
	}

	private void showStoryPages() {
		lockResource(85);
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		readResourceTable();
		drawArrow(119, 119, (byte) 1, -460568, 0, 8, 5);
		if (chapter == 9) {
			loadPages(5570567, 115, 5);
		} else {
			loadPages(5570562, 115, 5);
			handleStorage(1);
		}
		// Makes the next handleStoryPageKeys call repaint the screen.
		dirtyScreen = true;
	}

	/**
	 * Handle user move and redraw current states.
	 */
	private void handleStoryPageKeys() {
		if ((pressedKeys & ~prevKeys & 0x400040) != 0 || (pressedKeys & ~prevKeys & 0x10000) != 0) {
			// The last step leaves the screen. cursor 9 goes to state 2, while the other slots
			// reset loadStep first.
			if (currentStep >= stepCount - 1) {
				drawLoadingScreen();
				clearPages();
				if (chapter == 9) {
					changeState(2, 1, -1);
				} else {
					loadStep = 0;
					changeState(3, 7, -1);
				}
				return;
			}
			targetStep += 1;
			dirtyScreen = true;
		}
		// Repaints only after a step or after showStoryPages, which sets dirtyScreen.
		if (dirtyScreen) {
        	graphics.setColor(0);
        	graphics.setClip(0, 0, 128, 128);
        	graphics.fillRect(0, 0, 128, 128);
			drawArrow(119, 119, (byte) 1, -460568, 0, 8, 5);
			drawPage();
			dirtyScreen = false;
		}
	}

	/**
	 * Loads one table of a level resource and returns its number of entries.
	 * The counts of the last loaded level are reused when the same level and
	 * mode are asked again.
	 * 
	 * @param level
	 *            index into levelResources of the level resource
	 * @param mode
	 *            which table to load (0, 1 or 2)
	 * @return The number of entries in the table.
	 */
	private int loadScript(int level, int mode) {
		if (level == cachedLevel && mode == loadedMode) {
			switch (mode) {
			case 0:
				return introLength;
			case 1:
				return winLength;
			case 2:
				return loseLength;
			default:
				System.err.println(new StringBuffer()
						.append("loadScript > Invalid state : ")
						.append(mode).toString());
				return 0;
			}
		}
		cachedLevel = level;
		loadedMode = mode;
		introScript = (winScript = loseScript = null);
		lockResource(levelResources[level]);
		readResourceTable();
		byte[] buffer = getByteResource(levelResources[level]);
		int offset = 0;
		int cursor = 3;
		int len = 0;
		introLength = buffer[offset++];
		winLength = buffer[offset++];
		loseLength = buffer[offset++];
		switch (mode) {
		case 0:
			// One extra row is allocated past introLength and left at zero.
			introScript = new int[introLength + 1][2];
			for (int i = 0; i < introLength; i++) {
				introScript[i][0] = (readIntBE(buffer, cursor));
				cursor += 4;
				introScript[i][1] = (buffer[cursor++] & 0xFF);
			}
			len = introLength;
			break;
		case 1:
			// Every entry is 5 bytes: a 4-byte value followed by one unsigned byte. Example:
			// introLength 4 and winLength 2 put table 2 at 3 + 20 + 10 = 33.
			cursor += introLength * 5;
			winScript = new int[winLength][2];
			for (int i = 0; i < winLength; i++) {
				winScript[i][0] = (readIntBE(buffer, cursor));
				cursor += 4;
				winScript[i][1] = (buffer[cursor++] & 0xFF);
			}
			len = winLength;
			break;
		case 2:
			cursor += introLength * 5 + winLength * 5;
			loseScript = new int[loseLength][2];
			for (int i = 0; i < loseLength; i++) {
				loseScript[i][0] = (readIntBE(buffer, cursor));
				cursor += 4;
				loseScript[i][1] = (buffer[cursor++] & 0xFF);
			}
			len = loseLength;
		}
		unlockResource(levelResources[level]);
		readResourceTable();
		return len;
	}

	private void loadChapterParams() {
		byte[] buffer = getByteResource(86);
		int offset = 0;

		levelCount = buffer[offset++] & 0xFF;
		int nPointers = buffer[offset++] & 0xFF;
		coinCount = buffer[offset++] & 0xFF;
		int lenCoinData = buffer[offset++] & 0xFF;

		chaptersPerMode = buffer[offset++] & 0xFF;
		int coinSize = buffer[offset++] & 0xFF;

		// The header fields above are refreshed on every call, but the entry for the current mode
		// and cursor is read only once, while chapterParams is null.
		if (chapterParams != null) return;

		chapterParams = null;
		codeWordParams = null;
		System.gc();

		chapterParams = new int[3];

		// Skips the header (6 bytes), the grid table (3 bytes per levelCount × nPointers), the coin
		// data, the earlier game modes and the earlier cursor slots. Example: levelCount 2,
		// nPointers 3, coinCount 4, lenCoinData 5, coinSize 6, chaptersPerMode 10, gameMode 1, cursor 2
		// gives 6 + 18 + 20 + 60 + 12 = 116.
		offset += levelCount * nPointers * 3 + coinCount * lenCoinData + (coinSize * chaptersPerMode * gameMode) + chapter * coinSize;

		// entry for the current game mode and cursor
		chapterParams[0] = buffer[offset++] & 0xFF;
		chapterParams[1] = readIntBE(buffer, offset);
		offset += 4;
		chapterParams[2] = buffer[offset++] & 0xFF;
	}

	/**
	 * Loads the high score table.
	 */
	private void loadChapterTable() {
		lockResource(87);
		readResourceTable();
		// The lock is taken before this check, so it is released again when the table is already
		// loaded.
		if (chapterInfo != null) {
			unlockResource(87);
			readResourceTable();
			return;
		}
		byte[] buffer = getByteResource(87);
		int cursor = 0;
		chapterInfo = new int[10][7];
		for (int i = 0; i < 10; i++) {
			chapterInfo[i][0] = (buffer[(cursor++)] & 0xFF);
			chapterInfo[i][1] = (buffer[(cursor++)] & 0xFF);
			chapterInfo[i][2] = (buffer[(cursor++)] & 0xFF);
			chapterInfo[i][3] = (readIntBE(buffer, cursor));
			cursor += 4;
			chapterInfo[i][4] = (readIntBE(buffer, cursor));
			cursor += 4;
		}
		unlockResource(87);
		readResourceTable();
	}


  public static int currentMode;
  private static byte[] gameBuffer;
  private static int[] intTable;
  private static byte textMode;
  public static int stateFlags;
  public static int viewWidth;
  public boolean extendedMode;
  public boolean introFinished;
  public static boolean listInitialized;
  public static int[] flagsTable;
  public static int selectedValue;
  public static int[] itemCounts;
  public static int[] itemValues;
  public static boolean paused;
  private int animFrame;
  private static int levelCounter;
  public static boolean firstFrame = true;
  public static Animation[] animations;
  public static Animation currentAnimation;
  public int plCount;
  public int cardOffset = 0;
  public byte cardState = 0;
  public int cardTimer = 20;
  public int selectedCard = -1;
  public int cardCount;
  private boolean pendingMove;
  private boolean moveDone;
  public int bonusPoints = 0;
  public int comboCount = 0;
  public static int speed = 25;
  public int chapter = 0;
  public int introStep = 0;
  public int[][] chapterInfo;
  /**
   * Icon resource IDs for menu items (10 pages)
   */
  public int[] chapterImages = {61, 63, 58, 60, 59, 56, 55, 57, 62, 64};
  public int[] chapterResources = {75, 76, 77, 78, 79, 80, 81, 82, 83, 84};
  public int scrollMode = 0;
  public int textOffset;
  public int loadedPortrait = -1;
  public static int queueHead;
  public static int queueTail;
  public static int lastDigit;
  public static int keyHoldTime;
  public static int[] keyQueue = new int[16];
  public String[][] pageText = new String[3][];
  public int[][] pageRatings = new int[3][];
  private int recordOffset;

  private void startDialogue()
  {
    introStep = 0;
    loadedPortrait = -1;
    lockResource(chapterImages[chapter]);
    lockResource(50 + iconOffset);
    lockResource(23);
    readResourceTable();
    drawBackground();
    unlockResource(chapterImages[chapter]);
    unlockResource(85);
    drawPanels(2);
    introFinished = false;
    lockResource(chapterResources[chapter]);
    readResourceTable();
  }
  
  private void drawBackground()
  {
    graphics.setColor(0);
    graphics.setClip(0, 0, 128, 128);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setClip(0, 0, 128, 128);
    graphics.drawImage(getImageResource(chapterImages[chapter]), 29, 47, Graphics.TOP | Graphics.LEFT);
  }
  
  // side 0 and 1 pick the speaking portrait, 2 draws both without a highlight
  private void drawPanels(int side)
  {
    graphics.setColor(0);
    if (side != 2)
    {
      graphics.setClip(10, 2, 128, 41);
      graphics.fillRect(10, 2, 128, 41);
      graphics.setClip(5, 86, 128, 41);
      graphics.fillRect(5, 86, 128, 41);
      if (side == 0)
      {
        graphics.setClip(122, 79, 4, 13);
        graphics.fillRect(122, 79, 4, 13);
        graphics.setClip(1, 34, 128, 128);
        graphics.drawImage(getImageResource(23), -3, 35, Graphics.TOP | Graphics.LEFT);
        drawPortraitFrame(98, 43, true);
      }
      else
      {
        graphics.setClip(1, 34, 4, 13);
        graphics.fillRect(1, 34, 4, 13);
        graphics.setClip(122, 79, 4, 128);
        graphics.drawImage(getImageResource(23), 122, 79, Graphics.TOP | Graphics.LEFT);
        drawPortraitFrame(1, 43, true);
      }
      drawPortrait(0, iconOffset, side == 0);
      // The script is indexed only for sides 0 and 1, and showScriptLine calls those only while
      // introStep is below the script length. Side 2 reads no script, so it works before the first
      // step.
      if ((chapter == 0) && (!extendedMode) && (introScript[introStep][0] < 4915209)) {
        drawPortrait(1, 9, side == 1);
      } else {
        drawPortrait(1, chapter, side == 1);
      }
    }
    else
    {
      drawPortrait(0, iconOffset, false);
      if ((chapter == 0) && (!extendedMode)) {
        drawPortrait(1, 9, false);
      } else {
        drawPortrait(1, chapter, false);
      }
    }
  }
  
  private void showScriptLine(int[][] script, int scriptLength, int mode)
  {
    if (introStep == scriptLength)
    {
      introFinished = true;
      if (mode == 1)
      {
        if (chapter == 9)
        {
          releaseIntroResources();
          changeState(3, 2, -1);
        }
        else
        {
          // When storyProgress equals currentLevel, the next chapter becomes current, with chapter 6
          // skipped straight to 7.
          if (storyProgress == currentLevel)
          {
            chapter = currentLevel;
            if (chapter == 6) {
              chapter++;
            }
          }
          loadStep = 0;
          drawLoadingScreen();
          releaseIntroResources();
          changeState(3, 7, -1);
        }
      }
      else if (mode == 2)
      {
        loadStep = 0;
        drawLoadingScreen();
        releaseIntroResources();
        changeState(3, 7, -1);
      }
      else
      {
        releaseIntroResources();
        loadLevelParams();
        // chapterParams[0] must be read before chapterParams is dropped.
        difficulty = chapterParams[0];
        chapterParams = null;
        firstFrame = true;
        changeState(3, 0, -1);
        savedScore = score;
      }
    }
    else
    {
      if (script[introStep][1] == 1)
      {
        drawPanels(1);
        drawLinesAt(getStringResource(script[introStep][0]), 5, 86, 0);
      }
      else
      {
        drawPanels(0);
        drawLinesAt(getStringResource(script[introStep][0]), 10, 2, 0);
      }
      drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);
    }
  }
  
  private void releaseIntroResources()
  {
    unlockResource(50 + iconOffset);
    unlockResource(13 + loadedPortrait);
    unlockResource(23);
    unlockResource(chapterResources[chapter]);
  }
  
  private void refreshPanel()
  {
    if (!extendedMode)
    {
      int scriptLength = loadScript(chapter, 0);
      showScriptLine(introScript, scriptLength, 0);
    }
    else if (roundWon)
    {
      int scriptLength = loadScript(chapter, 1);
      showScriptLine(winScript, scriptLength, 1);
    }
    else
    {
      int scriptLength = loadScript(chapter, 2);
      showScriptLine(loseScript, scriptLength, 2);
    }
    if (!introFinished) {
      subState = 6;
    }
  }
  
  private void advanceIntro()
  {
    if (((pressedKeys & ~prevKeys & 0x400040) != 0) || ((pressedKeys & ~prevKeys & 0x10000) != 0))
    {
      introStep++;
      subState = 5;
    }
  }
  
  private void loadNextStep()
  {
    loadStep++;
    drawProgress();
    switch (loadStep)
    {
    case 1: 
      loadChapterTable();
      break;
    case 2: 
      updateChapterLocks();
      break;
    case 3: 
      lockResource(54);
      break;
    case 4: 
      lockResource(7);
      lockResource(73);
      lockResource(85);
      readResourceTable();
      break;
    case 5: 
      SheetFont.load(getByteResource(7), 47);
      break;
    case 6: 
      selectChapter();
      break;
    case 7: 
      readResourceTable();
      break;
    case 8: 
      dirtyScreen = true;
      break;
    case 9: 
      changeState(3, 8, -1);
      break;
    }
  }
  
  private void updateChapterLocks()
  {
    for (int i = 0; i < 10; i++) {
      if (storyProgress >= chapterInfo[i][0]) {
        chapterInfo[i][5] = 1;
      } else {
        chapterInfo[i][5] = 0;
      }
    }
    // Chapter 6 ignores progress and follows extraChapterUnlocked alone, overriding the loop above.
    if (extraChapterUnlocked) {
      chapterInfo[6][5] = 1;
    } else {
      chapterInfo[6][5] = 0;
    }
  }
  
  private void drawChapterText()
  {
    if (chapterInfo[chapter][5] == 0) {
      drawLines(getStringResource(chapterInfo[chapter][3]), 64, 4, 0);
    } else if (chapterInfo[chapter][5] == 1) {
      drawLines(getStringResource(chapterInfo[chapter][4]), 64, 4, 0);
    }
  }
  
  private void selectChapter()
  {
    if (scrollMode == 0) {
      textOffset = 38;
    } else if (chapterInfo[chapter][5] == 0) {
      textOffset = (0 - (countSeparators(getStringResource(chapterInfo[chapter][3])) + 1) * getLineHeight());
    } else {
      textOffset = (0 - (countSeparators(getStringResource(chapterInfo[chapter][4])) + 1) * getLineHeight());
    }
    for (int i = 0; i < 10; i++) {
      if (chapterInfo[i][6] == 0) {
        chapterInfo[i][6] = 1;
      }
    }
    chapterInfo[chapter][6] = 0;
  }
  
  private void releaseChapterResources()
  {
    chapterInfo = null;
    unlockResource(7);
    unlockResource(54);
    unlockResource(73);
    readResourceTable();
  }
  
  private void drawChapterScreen()
  {
    graphics.setColor(0);
    graphics.setClip(0, 0, 128, 128);
    graphics.fillRect(0, 0, 128, 128);
    drawChapterText();
    graphics.setClip(0, 0, 128, 128);
    graphics.drawImage(getImageResource(54), 0, 55, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 128, 128, 128);
    graphics.setColor(0);
    graphics.fillRect(0, 128, 128, 128);
    drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);
    drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
    drawShadowText(new StringBuffer().append(getStringResource(5570560)).append(score).toString(), 128 - textWidth(new StringBuffer().append(getStringResource(5570560)).append(score).toString()) - 3, 100, 0);
    drawShadowText(getStringResource(4587522), 12, 128 - getLineHeight() - 1, 0);
    drawShadowText(getStringResource(5570561), 128 - textWidth(getStringResource(5570561)) - 3 - 8, 128 - getLineHeight() - 1, 0);
    if ((pressedKeys & ~prevKeys & 0x80020) != 0)
    {
      chapter = ((chapter + 10 - 1) % 10);
      selectChapter();
    }
    if ((pressedKeys & ~prevKeys & 0x100080) != 0)
    {
      chapter = ((chapter + 1) % 10);
      selectChapter();
    }
    if (((pressedKeys & ~prevKeys & 0x400040) != 0) && (chapterInfo[chapter][5] != 0))
    {
      changeState(3, 4, -1);
      releaseChapterResources();
      loadStep = 5;
      drawLoadingScreen();
      loadStep = 0;
      if (chapter == 6) {
        currentLevel = 0;
      } else {
        currentLevel = (chapter + 1);
      }
      extendedMode = false;
      return;
    }
    if ((pressedKeys & ~prevKeys & 0x8000) != 0)
    {
      loadStep = 5;
      drawLoadingScreen();
      loadStep = 0;
      changeState(2, 1, -1);
      return;
    }
    if ((pressedKeys & ~prevKeys & 0x10000) != 0)
    {
      changeState(2, 27, -1);
      return;
    }
    if (chapterInfo[chapter][5] != 0) {
      drawBlinkingIcon(64, 109);
    }
    // locked chapters use the odd frame of each icon pair
    int previous = ((chapter + 10 - 1) % 10);
    if (chapterInfo[previous][5] == 0) {
      SheetFont.draw(14, (previous << 1) + 1, 5, 61, 0, graphics);
    } else {
      SheetFont.draw(14, previous << 1, 5, 61, 0, graphics);
    }
    if (chapterInfo[chapter][5] == 0) {
      SheetFont.draw(14, (chapter << 1) + 1, 48, 61, 0, graphics);
    } else {
      SheetFont.draw(14, chapter << 1, 48, 61, 0, graphics);
    }
    int next = ((chapter + 1) % 10);
    if (chapterInfo[next][5] == 0) {
      SheetFont.draw(14, (next << 1) + 1, 91, 61, 0, graphics);
    } else {
      SheetFont.draw(14, next << 1, 91, 61, 0, graphics);
    }
  }
  
  private void drawPortrait(int slot, int portrait, boolean selected)
  {
    switch (slot)
    {
    case 0: 
      if (selected) {
        drawPortraitFrame(1, 43, false);
      }
      graphics.setClip(5, 47, 20, 32);
      graphics.drawImage(getImageResource(50 + iconOffset), 5, 47, Graphics.TOP | Graphics.LEFT);
      break;
    case 1: 
      if (selected) {
        drawPortraitFrame(98, 43, false);
      }
      if (loadedPortrait != portrait)
      {
        if (portrait != -1) {
          unlockResource(13 + loadedPortrait);
        }
        lockResource(13 + portrait);
        readResourceTable();
        loadedPortrait = portrait;
      }
      graphics.setClip(102, 47, 20, 32);
      graphics.drawImage(getImageResource(13 + portrait), 102, 47, Graphics.TOP | Graphics.LEFT);
      break;
    case 3: 
      if (selected) {
        drawPortraitFrame(33, 18, false);
      }
      graphics.setClip(37, 22, 20, 32);
      graphics.drawImage(getImageResource(50), 37, 22, Graphics.TOP | Graphics.LEFT);
      break;
    case 4: 
      if (selected) {
        drawPortraitFrame(73, 18, false);
      }
      graphics.setClip(77, 22, 20, 32);
      graphics.drawImage(getImageResource(51), 77, 22, Graphics.TOP | Graphics.LEFT);
      break;
    }
  }
  
  // erase draws the frame in black to clear it
  private void drawPortraitFrame(int x, int y, boolean erase)
  {
    graphics.setClip(x, y, 28, 40);
    graphics.setColor(0);
    graphics.drawRect(x + 3, y + 3, 21, 33);
    graphics.setColor(erase ? 0 : 6180920);
    graphics.drawRect(x + 2, y + 2, 23, 35);
    graphics.setColor(erase ? 0 : 13022091);
    graphics.drawRoundRect(x + 1, y + 1, 25, 37, 9, 9);
    graphics.setColor(erase ? 0 : 9140047);
    graphics.drawRoundRect(x, y, 27, 39, 10, 10);
  }
  
  public static void addKeyEvent(int keyMask, int pressed)
  {
    keyHoldTime = 0;
    if (pressed == 0) {
      lastDigit = -1;
    }
    // queue full: drop pending events and clear the key state
    if ((queueTail + 1 & 0xF) == queueHead)
    {
      queueHead = queueTail;
      pressedKeys = 0;
      prevKeys = 0;
      lastDigit = 0;
      keyHoldTime = 0;
      return;
    }
    // Mask 1 is what keyToAction returns for unmapped key codes, so those keys are never queued.
    if ((keyMask > 1) && (keyMask < 16777216))
    {
      keyQueue[queueTail] = (pressed << 31 | keyMask);
      queueTail = (queueTail + 1 & 0xF);
      return;
    }
  }
  
  public static void updateKeyEvents(boolean immediate)
  {
    int changed = 0;
    int stop = 0;
    while ((queueHead != queueTail) && (stop == 0))
    {
      int pressed = keyQueue[queueHead] >>> 31;
      int mask = keyQueue[queueHead] & 0x7FFFFFFF;
      if (((changed & mask) != 0) && (!immediate))
      {
        if (pressed == 1)
        {
          if (((pressedKeys ^ changed) & mask) == 0) {
            changed ^= mask;
          }
          queueHead = (queueHead + 1 & 0xF);
          continue;
        }
        int index;
        for (index = queueHead; (index != queueTail) && (keyQueue[index] != keyQueue[queueHead]); index = (index + 1 & 0xF)) {}
        if (index == queueTail)
        {
          stop = 1;
          continue;
        }
        queueHead = (queueHead + 1 & 0xF);
        continue;
      }
      if (((pressedKeys ^ changed) & mask) != (pressed == 1 ? mask : 0)) {
        changed ^= mask;
      }
      queueHead = (queueHead + 1 & 0xF);
    }
    // Snapshot first, then apply: afterwards `pressedKeys & ~prevKeys & bit` is nonzero only
    // for a key that went down in this update. Every screen uses that test for edge-triggered
    // input, so a held key fires once.
    prevKeys = pressedKeys;
    pressedKeys ^= changed;
  }
  
  // maps a key code to its action bit; digit keys also set lastDigit
  public static int keyToAction(int keyCode)
  {
    lastDigit = (keyCode - 48);
    switch (keyCode)
    {
    case -7: 
      return 32768;
    case -6: 
      return 65536;
    case -5: 
      return 4194304;
    case -4: 
      return 1048576;
    case -3: 
      return 524288;
    case -2: 
      return 2097152;
    case -1: 
      return 262144;
    case 35: 
      return 2048;
    case 42: 
      return 4096;
    case 48: 
      return 2;
    case 49: 
      return 4;
    case 50: 
      return 8;
    case 51: 
      return 16;
    case 52: 
      return 32;
    case 53: 
      return 64;
    case 54: 
      return 128;
    case 55: 
      return 256;
    case 56: 
      return 512;
    case 57: 
      return 1024;
    default: 
      return 1;
    }
  }
  
  private void clearMenu()
  {
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 2; j++) {
        menuItems[i][j] = -1;
      }
    }
    menuCount = 0;
    needsRepaint = true;
    menuSelection = 0;
  }
  
  private void openMainMenu()
  {
    clearMenu();
    lockResource(68);
    lockResource(74);
    lockResource(66);
    readResourceTable();
    menuSelection = 0;
    bonusPoints = 0;
    comboCount = 0;
    setMainMenuItems();
    resetState2();
    score = 0;
  }
  
  private void openStoryMenu()
  {
    clearMenu();
    releaseChapterResources();
    openMainMenu();
    menuSelection = 0;
    bonusPoints = 0;
    comboCount = 0;
    setStoryMenuItems();
    resetState2();
  }
  
  private void initProfile()
  {
    clearMenu();
    lockResource(50);
    lockResource(51);
    readResourceTable();
    dirtyRegions = 15;
    int firstAvatar = 50;
    for (int i = 0; i < 3; i++) {
      charBuffer[i] = 'A';
    }
    charCursor = 0;
    iconOffset = 0;
    storyProgress = 0;
    extraChapterUnlocked = false;
    editField = 0;
    blinkPortrait = true;
    blinkName = true;
    blinkMode = true;
  }
  
  private void resetChapter()
  {
    clearMenu();
    chapter = 0;
  }
  
  private boolean isItemOwned(int item)
  {
    switch (item)
    {
    case 4784148: 
      return true;
    case 4784149: 
      // Each unlockable entry depends on one bit of ownedItems. Ids not listed here are never
      // active.
      return (ownedItems & 0x1) != 0;
    case 4784151: 
      return (ownedItems & 0x2) != 0;
    case 4784153: 
      return (ownedItems & 0x4) != 0;
    }
    return false;
  }
  
  private void openShop()
  {
    clearMenu();
    dirtyScreen = true;
    menuSelection = 0;
    setShopMenuItems();
  }
  
  private void runShop()
  {
    drawShop();
    if (processInput()) {
      needsRepaint = true;
    }
  }
  
  private void setWordSetMenuItems()
  {
    clearMenu();
    addMenuItem(4849710, -1);
    addMenuItem(4849711, -1);
    addMenuItem(4849712, -1);
  }
  
  private void runWordSetMenu()
  {
    drawWordSetList();
    if (processInput()) {
      needsRepaint = true;
    }
  }
  
  private void buildPages()
  {
    clearMenu();
    rankingPage = 0;
    scrollRow = 0;
    loadRecords();
    byte[][] scoreRows = null;
    int rowTotal = 0;
    for (int i = 0; i < 3; i++)
    {
      switch (i)
      {
      case 0: 
        scoreRows = wordHuntScores;
        rowTotal = wordHuntCount;
        break;
      case 1: 
        scoreRows = wordRushScores;
        rowTotal = wordRushCount;
        break;
      case 2: 
        scoreRows = codeWordScores;
        rowTotal = codeWordCount;
        break;
      }
      buildPageOrder(scoreRows, rowTotal, i);
      buildPageText(scoreRows, rowTotal, i);
    }
  }
  
  private void buildPageText(byte[][] scoreRows, int rowTotal, int page)
  {
    pageText[page] = new String[rowTotal];
    for (int row = 0; row < rowTotal; row++)
    {
      pageText[page][row] = "";
      pageText[page][row] = new StringBuffer().append(pageText[page][row]).append((char)scoreRows[row][4]).toString();
      pageText[page][row] = new StringBuffer().append(pageText[page][row]).append((char)scoreRows[row][5]).toString();
      pageText[page][row] = new StringBuffer().append(pageText[page][row]).append((char)scoreRows[row][6]).toString();
      pageText[page][row] = new StringBuffer().append(pageText[page][row]).append(" ").toString();
    }
  }
  
  private void buildPageOrder(byte[][] scoreRows, int rowTotal, int page)
  {
    byte[] scoreBytes = new byte[4];
    pageRatings[page] = new int[rowTotal];
    for (int row = 0; row < rowTotal; row++)
    {
      System.arraycopy(scoreRows[row], 8, scoreBytes, 0, 4);
      pageRatings[page][row] = readInt(scoreBytes);
    }
    sortPagesByRating(pageRatings[page], scoreRows);
    scoreBytes = null;
    scoreRows = null;
  }
  
  private void sortPagesByRating(int[] ratings, byte[][] scoreRows)
  {
    int count = ratings.length;
    for (int i = 0; i < count - 1; i++) {
      for (int j = count - 1; j > i; j--) {
        if (ratings[(j - 1)] < ratings[j])
        {
          int heldRating = ratings[(j - 1)];
          ratings[(j - 1)] = ratings[j];
          ratings[j] = heldRating;
          byte[] heldRow = scoreRows[(j - 1)];
          scoreRows[(j - 1)] = scoreRows[j];
          scoreRows[j] = heldRow;
        }
      }
    }
  }
  
  private void openSettingsMenu()
  {
    clearMenu();
    switch (subState)
    {
    case 15: 
      setOptionsMenuItems();
      break;
    case 17: 
      setSoundMenuItems();
      if (!soundOn) {
        menuSelection = 1;
      }
      break;
    case 19: 
      setClearDataMenuItems();
      break;
    }
    resetState2();
  }
  
  private void openPauseMenu()
  {
    clearMenu();
    menuSelection = 0;
    setGameMenuItems();
    drawMenuList();
  }
  
  private void openArcadeMenu()
  {
    clearMenu();
    menuSelection = 0;
    setDifficultyMenuItems();
    resetState2();
  }
  
  private void showAboutPages()
  {
    loadPages(4587526, 128 + getLineHeight(), 0);
    dirtyScreen = true;
  }
  
  private void showHelpPages()
  {
    loadPages(4587536, 0, 0);
    dirtyScreen = true;
  }
  
  private void runMainMenu()
  {
    drawMainMenu();
    needsRepaint = processInput();
  }
  
  private void runArcadeMenu()
  {
    drawArcadeMenu();
    needsRepaint = processInput();
  }
  
  private void runPauseMenu()
  {
    drawMenuList();
    if (processInput()) {
      needsRepaint = true;
    }
  }
  
  private void handleResultPageKeys(boolean b)
  {
    if (!listInitialized)
    {
      drawResultScreen(b);
      listInitialized = true;
    }
    if ((pressedKeys & ~prevKeys & 0x80020) != 0) {
      if ((resultPage > 1) && (pageCount != 0))
      {
        resultPage -= 2;
        drawFoundWordsPage(b);
        resultPage += 1;
      }
      else
      {
        drawResultScreen(b);
        resultPage = 0;
        resultPage = 0;
      }
    }
    if (((pressedKeys & ~prevKeys & 0x100080) != 0) && (resultPage < pageCount) && (pageCount != 0))
    {
      drawFoundWordsPage(b);
      resultPage += 1;
    }
    if ((!b) && (((pressedKeys & ~prevKeys & 0x400040) != 0) || ((pressedKeys & ~prevKeys & 0x8000) != 0)))
    {
      resultPage = 0;
      if (typedWord.count != 6)
      {
        focusIndex = 1;
        focusedTile = entries[selectedLetter];
      }
      listInitialized = false;
      needsRepaint = true;
      if (!b) {
        changeState(3, 20, -1);
      }
    }
  }
  
  private void runStoryMenu()
  {
    drawStoryMenu();
    needsRepaint = processInput();
  }





 public int[] values;

 public static boolean flipped;
 

 private Player player = null;


 public int selectedIndex = -1;

 public int wordStartX = 1;
 private String enteredText;

 private void handleProfileEditor() {
  drawProfileEditor();
  if (blinkStart == -1L) {
   blinkStart = clockMillis;
  }
  if (clockMillis - blinkStart > 150L) {
   // Every 150 ms the field under editField flips its blink flag. dirtyRegions is then set to
   // that field's bit alone, so the next drawProfileEditor repaints only that region.
   switch (editField) {
    case 0:
     if (blinkPortrait) {
      blinkPortrait = false;
     } else {
      blinkPortrait = true;
     }
     dirtyRegions = 1;
     break;
    case 1:
     if (blinkName) {
      blinkName = false;
     } else {
      blinkName = true;
     }
     dirtyRegions = 2;
     break;
    case 2:
     if (blinkMode) {
      blinkMode = false;
     } else {
      blinkMode = true;
     }
     dirtyRegions = 4;
     break;
    default:
     break;
   }
   blinkStart = clockMillis;
   needsRepaint = true;
  }

  if ((pressedKeys & (pressedKeys ^ prevKeys) & 4194368) == 0
   && (pressedKeys & (pressedKeys ^ prevKeys) & 65536) == 0) {
   if (processInput()) {
    needsRepaint = true;
   }
  } else {
   startTrack(8, true);
   if (editField != 2) {
    editField++;
    blinkPortrait = true;
    blinkName = true;
   } else {
    // loadStep is 5 only while drawLoadingScreen runs and is back to 0 afterwards.
    loadStep = 5;
    drawLoadingScreen();
    loadStep = 0;
    releaseMenuResources();
    changeState(3, 2, -1);
   }
  }
 }

 private void runSlotList() {
  drawSlotList();
  if (blinkStartTime == -1L) {
   blinkStartTime = clockMillis;
  }
  if (clockMillis - blinkStartTime > 150L) {
   if (blinkOn) {
    blinkOn = false;
   } else {
    blinkOn = true;
   }
   blinkStartTime = clockMillis;
   needsRepaint = true;
  }
  needsRepaint = processInput();
 }

 private void updatePageList() {
  drawRankingPage(rankingPage);
  needsRepaint = processInput();
 }

 private void runSettingsMenu() {
  drawSettingsMenu();
  needsRepaint = processInput();
 }

 private void resetState2() {}


 private void clearBackground() {}
 
 private void drawMainMenu() {
  if (needsRepaint) {
   int top = 96;
   int titleY = 28;
   redrawCount = 1;
   clearBackground();

   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(68), 0, 0, Graphics.TOP|Graphics.LEFT);

   graphics.drawImage(getImageResource(66), 23, top - 9, Graphics.TOP|Graphics.LEFT);
   drawCentered(getStringResource(menuItems[menuSelection][0]), 64, top - 3, 0);

   drawArrow(60, 80, (byte)0, -460568, 0, 8, 5);
   drawArrow(60, 106, (byte)1, -460568, 0, 8, 5);
  }
  drawBlinkingIcon(64, 68);
 }

 private void drawProfileEditor() {
  // The dirtyRegions bits pick regions: 8 is the whole panel, 1 the icon pair, 2 the three
  // characters and 4 the mode row.
  if ((dirtyRegions & 8) != 0) {
   graphics.setClip(0, 0, 128, 128);
   drawPanel(graphics, 4, 2, 120, 125, 4, 6);

   drawCentered(getStringResource(4849707), 64, 11, 0);
   drawCentered(getStringResource(4849708), 64, 61, 0);
   drawCentered(getStringResource(4849709), 64, 88, 0);

   drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
   drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);

   drawShadowText(getStringResource(4587521), 9, 116, 0);
   drawShadowText(getStringResource(4849690), 128 - textWidth(getStringResource(4849690)) - 9, 116, 0);
  }

  if ((dirtyRegions & 1) != 0) {
   graphics.setClip(32, 18, 74, 42);
   graphics.setColor(14337695);
   graphics.fillRect(32, 18, 74, 42);
   drawPortrait(3, 0, (blinkPortrait && iconOffset == 0));
   drawPortrait(4, 1, (blinkPortrait && iconOffset == 1));
  }

  int slot;
  if ((dirtyRegions & 2) != 0) {
   graphics.setClip(32, 72, 70, 15);
   graphics.setColor(14337695);
   graphics.fillRect(32, 72, 70, 15);
   for (slot = 0; slot < 3; ++slot) {
    if (charCursor != slot || blinkName) {
     drawCentered(new StringBuffer().append("").append(charBuffer[slot]).toString(), 64 + (slot - 1) * 26, 73, 0);
    }
   }
  }

  String text;
  if ((dirtyRegions & 4) != 0) {
   graphics.setClip(12, 96, 106, 10);
   graphics.setColor(14337695);
   graphics.fillRect(12, 96, 106, 10);

   for (slot = 0; slot < 3; ++slot) {
    if (gameMode != slot || blinkMode) {
     int i2 = 0;
     if (slot == 2 && !isItemOwned(4784153)) {
      i2 = 1;
     }

     text = getStringResource(4849710 + slot);
     drawCentered(text, 64 + (slot - 1) * 40, 100, i2);
    }
   }
  }
 }

 private void drawSlotList() {
  drawPanel(graphics, 0, 0, 128, 128, 4, 6);

  drawSlotRows();

  drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
  drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);

  drawShadowText(getStringResource(4587522), 9, 116, 0);

  drawShadowText(getStringResource(4849690), 128 - textWidth(getStringResource(4849690)) - 9, 116, 0);
 }

 private void drawSlotRows() {
  byte[] bs = new byte[4];
  drawCentered(headerTitle, 64, 10, 0);

  int i1;
  for (i1 = 0; i1 < 5; ++i1) {
   int i2;
   for (i2 = 0; i2 < recordCount; ++i2) {
    String s = new StringBuffer().append("").append((char)this.records[i2][4]).toString();
    s = new StringBuffer().append(s).append((char)this.records[i2][5]).toString();
    s = new StringBuffer().append(s).append((char)this.records[i2][6]).toString();
    s = new StringBuffer().append(s).append(" ").toString();
    byte b3 = 0;

    for (int i3 = 8; i3 < 12; ++i3) {
     bs[b3] = this.records[i2][i3];
     ++b3;
    }

    s = new StringBuffer().append(s).append(readInt(bs)).toString();

    String s2 = "";
    
    if (profileSlot != i1 || blinkOn) {
     if (records[i2][3] == i1) {
      drawCentered(s, 64, 30 + i1 * 15, 0);
      break;
     }
    }
   }

   // i2 reaches recordCount only when no record matched. It also happens when the matching row is
   // blinked off, and the blink check here keeps that row blank too.
   if (i2 == recordCount && (profileSlot != i1 || blinkOn)) {
    drawCentered("--- ---", 64, 30 + i1 * 15, 0);
   }
  }
 }

 private boolean loadCurrentRecord() {
  for (int i = 0; i < recordCount; i++) {
   if (this.records[i][3] == profileSlot) {    
    this.iconOffset = this.records[i][2];
    this.gameMode = this.records[i][1];
    charBuffer[0] = (char)this.records[i][4];
    charBuffer[1] = (char)this.records[i][5];
    charBuffer[2] = (char)this.records[i][6];
    this.storyProgress = this.records[i][7] & 15;
    this.extraChapterUnlocked = (this.records[i][7] & 16) != 0;

    byte[] bs = new byte[4];
    byte b3 = 0;

    for (int i3 = 8; i3 < 12; ++i3) {
     bs[b3] = this.records[i][i3];
     ++b3;
    }

    score = readInt(bs);
    return true;
   }
  }

  // When no record has rank profileSlot, every field is left unchanged.
  return false;
 }


 private void drawRankingPage(int page) {
  if (needsRepaint) {
   needsRepaint = false;
   graphics.setClip(0, 0, 128, 128);
   int i = 0;
   int j = 0;
   drawPanel(graphics, 0, 0, 128, 128, 4, 6);
   drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
   drawShadowText(getStringResource(4587522), 9, 116, 0);
   drawShadowText(String.valueOf(4), 19, 29, 0);
   drawArrow(11, 29, (byte)2, -460568, 0, 8, 5);
   drawShadowText(String.valueOf(6), 111 - textWidth(String.valueOf(6)) - 1, 29, 0);
   drawArrow(111, 29, (byte)3, -460568, 0, 8, 5);
   String title = null;

   switch (page) {
    case 0:
     title = getStringResource(4849682);
     rowCount = 10;
     break;
    case 1:
     title = getStringResource(4849683);
     rowCount = 10;
     break;
    case 2:
     title = getStringResource(4849684);
     rowCount = 10;
     break;
    default:
     break;
   }

   drawLines(title, 64, 12, 0);
   int row;
   // A four-row window starts at scrollRow, with rows at y = 42, 57, 72 and 87.
   for (row = scrollRow; row < scrollRow + 4; ++row) {
    // Rows past the page data, or marked -1, show "---" and "0" up to rowCount rows.
    if (row < this.pageRatings[page].length && this.pageRatings[page][row] != -1) {
     drawShadowText(this.pageText[page][row], 15, 42 + (row - scrollRow) * 15, 0);
     drawShadowText(new StringBuffer().append("").append(this.pageRatings[page][row]).toString(), 85, 42 + (row - scrollRow) * 15, 0);
    } else if (row < this.rowCount) {
     drawShadowText("---", 15, 42 + (row - scrollRow) * 15, 0);
     drawShadowText("0", 85, 42 + (row - scrollRow) * 15, 0);
    }
   }

   if (scrollRow > 0) {
    drawArrow(112, 54, (byte)0, -460568, 0, 8, 5);
   }

   // rowCount is 10 on every page, so scrollRow can scroll from 0 to 6.
   if (scrollRow + 4 < rowCount) {
    drawArrow(112, 74, (byte)1, -460568, 0, 8, 5);
   }
  }

  // Scrolling forces a full repaint, because the list is drawn only under needsRepaint.
  if ((pressedKeys & (pressedKeys ^ prevKeys)) != 0) {
   if ((pressedKeys & (pressedKeys ^ prevKeys) & 262152) != 0) {
    if (scrollRow > 0) {
     --scrollRow;
     needsRepaint = true;
    }
   } else if ((pressedKeys & (pressedKeys ^ prevKeys) & 2097664) != 0 && scrollRow + 4 < rowCount) {
    ++scrollRow;
    needsRepaint = true;
   }
  }
 }

 private void drawWordSetList() {
  final int lineStep = 25;
  int rowY = 14 + lineStep;
  int centerX = 64;

  drawPanel(graphics, 4, 14, 120, 100, 4, 6);
  drawBlinkingIcon(64, 103);

  for (int row = 0; row < menuCount; row++) {
   drawCentered(
    getStringResource(menuItems[row][0]),
    centerX,
    rowY,
    0
   );

   int textWidth =
    textWidth(getStringResource(menuItems[row][0]));

   if (row == gameMode) {
    drawHighlight(
     centerX - (textWidth >> 1),
     rowY,
     textWidth,
     5,
     9804186,
     0x000000
    );
   }

   rowY += lineStep;
  }

  // левая стрелка
  drawArrow(0, 119, (byte)1, -460568, 0x000000, 8, 5);

  // текст слева
  drawShadowText(
   getStringResource(4587521),
   9,
   119,
   0
  );
 }


 private void drawArcadeMenu() {
  int top = 96;
  int titleY = 28;
  if (needsRepaint) {
   redrawCount = 1;
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(68), 0, 0, Graphics.TOP | Graphics.LEFT);
   clearBackground();
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, 48, Graphics.TOP | Graphics.LEFT);
   drawCentered(getStringResource(4849691), 64, 54, 0);

   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, top - 9, Graphics.TOP | Graphics.LEFT);
   drawCentered(getStringResource(menuItems[menuSelection][0]), 64, top - 3, 0);

   drawArrow(60, 80, (byte)0, -460568, 0, 8, 5);
   drawArrow(60, 106, (byte)1, -460568, 0, 8, 5);
  }
  drawBlinkingIcon(64, 68);
 }

 private void drawStoryMenu() {
  if (needsRepaint) {
   int top = 96;
   int titleY = 28;
   redrawCount = 1;
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(68), 0, 0, Graphics.TOP | Graphics.LEFT);
   clearBackground();
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, 48, Graphics.TOP | Graphics.LEFT);
   drawCentered(getStringResource(4849692), 64, 54, 0);

   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, top - 9, Graphics.TOP | Graphics.LEFT);
   drawCentered(getStringResource(menuItems[menuSelection][0]), 64, top - 3, 0);

   drawArrow(60, 80, (byte)0, -460568, 0, 8, 5);
   drawArrow(60, 106, (byte)1, -460568, 0, 8, 5);
  }

  drawBlinkingIcon(64, 68);
 }

 private void drawSettingsMenu() {
  int top = 96;
  int titleY = 28;
  int stringId = 0;
  if (needsRepaint) {
   redrawCount = 1;
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(68), 0, 0, Graphics.TOP | Graphics.LEFT);
   clearBackground();
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, 48, Graphics.TOP | Graphics.LEFT);

   // Only subState 16, 18 and 20 pick a message. Any other value leaves stringId at 0.
   switch (subState) {
    case 16:
     stringId = 4849702;
     break;
    case 18:
     stringId = 4587554;
     break;
    case 20:
     stringId = 4849703;
     break;
    default:
     break;
   }

   drawCentered(getStringResource(stringId), 64, 54, 0);
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, top - 9, Graphics.TOP | Graphics.LEFT);
   drawCentered(getStringResource(menuItems[menuSelection][0]), 64, top - 3, 0);
   drawArrow(60, 80, (byte)0, -460568, 0, 8, 5);
   drawArrow(60, 106, (byte)1, -460568, 0, 8, 5);
  }

  drawBlinkingIcon(64, 68);
 }

 // Yes/no dialog; the left option leads to leftState, the right one to rightState
 private void handleAlertDialogInput(String message, int leftState, int rightState) {
  int margin = 4;
  byte lineHeight = getLineHeight();
  int gap = 20;
  int style = 0;
  if (needsRepaint) {
   needsRepaint = false;
   int boxHeight = 120;
   drawPanel(graphics, 6, 4, 116, boxHeight, 4, 6);
   String line = new StringBuffer()
	   .append(message)
	   .append("|")
	   .toString();
   int lineCount = countTokens(line);
   int lineY = 4 + (boxHeight >> 1) - (lineCount * getLineHeight() >> 1);
   drawLines(line, 64, lineY, 0);
   int maxWidth = Math.max(textWidth(getStringResource(4587560)),
	   textWidth(getStringResource(4587559)));
   int optionY = lineY + lineCount * lineHeight;

   if (!flipped) {
	drawHighlight(64 - gap - maxWidth, optionY,
		 textWidth(getStringResource(4587560)), 5, 9804186, 0);
   }

   drawShadowText(getStringResource(4587560), 64 - gap - maxWidth, optionY, style);
   if (flipped) {
	drawHighlight(64 + gap, optionY,
		 textWidth(getStringResource(4587559)), 5, 9804186, 0);
   }

   drawShadowText(getStringResource(4587559), 64 + gap, optionY, style);
  }

  drawBlinkingIcon(64, 112);
  if ((pressedKeys & (pressedKeys ^ prevKeys)) != 0) {
   if ((pressedKeys & (pressedKeys ^ prevKeys) & 524320) != 0
	   || (pressedKeys & (pressedKeys ^ prevKeys) & 1048704) != 0) {
	flipped = !flipped;
	needsRepaint = true;
   } else if ((pressedKeys & (pressedKeys ^ prevKeys) & 4194368) != 0) {
	if (flipped) {
	 changeState(10, rightState, -1);
	} else {
	 changeState(10, leftState, -1);
	}
   }
  }
 }

 private void drawMenuList() {
  if (needsRepaint) {
   int rowY = 20;
   int step = 20;
   int centerX = 64;
   drawPanel(graphics, 6, 4, 116, 120, 4, 6);
   for (int row = 0; row < menuCount; ++row) { 
    int width, stringId;
    // The audio row is always measured with string 4587556, so the frame keeps one width whichever
    // label soundOn selects.
    if (menuItems[row][0] != 4587554) {
	 width = textWidth(getStringResource(menuItems[row][0]));
	 stringId = menuItems[row][0];
	} else {
	 width = textWidth(getStringResource(4587556));
	 stringId = soundOn ? 4587555 : 4587556;
	}

	drawCentered(getStringResource(stringId), centerX, rowY, 0);
	if (row == menuSelection) {
	 drawHighlight(centerX - (width >> 1), rowY, width, 5, 9804186, 0);
	}

	rowY += step;
   }
  }

  drawBlinkingIcon(64, 112);
  // needsRepaint is cleared every frame, even when nothing was redrawn.
  needsRepaint = false;
 }

 // Triple rectangle around a highlighted item
 private void drawHighlight(int x, int y, int width, int height, int middleColor, int edgeColor) {
  width--;
  graphics.setClip(0, 0, 128, 128);
  graphics.setColor(edgeColor);
  graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
  graphics.setColor(middleColor);
  graphics.drawRect(x - 2 - 1, y - 2 - 1, width + 4 + 2, height + 4 + 1);
  graphics.setColor(edgeColor);
  graphics.drawRect(x - 2 - 2, y - 2 - 2, width + 4 + 4, height + 4 + 3);
 }

 private void drawShop() {
  String text = null;
  int centerX;
  if (dirtyScreen) {
   dirtyScreen = false;
   needsRepaint = true;
   graphics.setClip(0, 0, 128, 128);
   graphics.setColor(0);
   graphics.fillRect(0, 0, 128, 128);
   drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
   drawShadowText(getStringResource(4587521), 12, 128 - getLineHeight() - 1, 0);
   text = new StringBuffer().append(getStringResource(5570560)).append(score).toString();
   centerX = 128 - textWidth(text) - 1;
   drawShadowText(text, centerX, 128 - getLineHeight() - 1, 0);
  }

  if (needsRepaint) {
   int rowY = 22;
   int step = 19;
   centerX = 64;
   text = null;
   drawPanel(graphics, 0, 0, 128, 118, 4, 6);
   drawLines(getStringResource(4784147), 64, 8, 0);

   for (int row = 0; row < menuCount; ++row) {
	int color = 0;
	switch (menuItems[row][0]) {
	 case 4784148:
	  text = getStringResource(4784155);
	  color = 13158600;
	  break;
	 case 4784149:
	  if (isItemOwned(4784149)) {
	   text = getStringResource(4784155);
	   color = -2139062144;
	  } else {
	   text = getStringResource(4784150);
	  }
	  break;
	 case 4784151:
	  if (isItemOwned(4784151)) {
	   text = getStringResource(4784155);
	   color = -2139062144;
	  } else {
	   text = getStringResource(4784152);
	  }
	  break;
	 case 4784153:
	  if (isItemOwned(4784153)) {
	   text = getStringResource(4784155);
	   color = -2139062144;
	  } else {
	   text = getStringResource(4784154);
	  }
	  break;
	 default:
	  break;
	}

	drawLines(getStringResource(menuItems[row][0]), centerX, rowY, color);
	int itemWidth = textWidth(getStringResource(menuItems[row][0]));
	drawLines(text, centerX, rowY + 6 - 1 + 2, color);
	int labelWidth = textWidth(text);
	if (itemWidth < labelWidth) {
	 itemWidth = labelWidth;
	}

	if (row == menuSelection) {
	 drawHighlight(centerX - (itemWidth >> 1), rowY, itemWidth, 13, 9804186, 0);
	}

	rowY += step;
   }
  }

  needsRepaint = false;
  drawBlinkingIcon(64, 128 - getLineHeight() - 1 - 14);
 }

 private void updateHelpPages() {
  if (dirtyScreen) {
   drawPanel(graphics, 0, 0, 128, 128, 4, 6);
   drawPage();
   drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
   drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);
   drawShadowText(getStringResource(4849690), 128 - textWidth(getStringResource(4849690)) - 9, 116, 0);
   drawShadowText(getStringResource(4587522), 9, 116, 0);
   dirtyScreen = false;
  }

  if ((pressedKeys & (pressedKeys ^ prevKeys) & 4292672) != 0) {
   if (currentStep < stepCount - 1 && (pressedKeys & (pressedKeys ^ prevKeys) & 32768) == 0) {
	++targetStep;
	dirtyScreen = true;
   } else {
	returnToMainMenu();
	clearPages();
   }
  }
 }

 private void returnToMainMenu() {
  menuSelection = 0;
  resetState2();
  changeState(2, 2, -1);
 }

 private void updateAboutPages() {
  if (dirtyScreen) {
   dirtyScreen = false;
   drawPanel(graphics, 0, 0, 128, 128, 4, 6);
   drawPage();
   drawShadowText(getStringResource(4587522), 9, 116, 0);
   drawShadowText(getStringResource(4849690), 128 - textWidth(getStringResource(4849690)) - 9, 116, 0);
   drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
   drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);
  }

  if ((pressedKeys & (pressedKeys ^ prevKeys)) != 0) {
   if ((pressedKeys & (pressedKeys ^ prevKeys) & 32768) != 0) {
	returnToMainMenu();
   } else if ((pressedKeys & (pressedKeys ^ prevKeys) & 4194368) != 0
	|| (pressedKeys & (pressedKeys ^ prevKeys) & 65536) != 0) {
	// targetStep stops at stepCount - 1, which keeps helpLines[currentStep] in range.
	if (currentStep < stepCount - 1) {
	 ++targetStep;
	 dirtyScreen = true;
	} else {
	 returnToMainMenu();
	}
   }
  }
 }
 
 private void loadPages(int firstLineId, int ignoredA, int ignoredB) {
  this.firstLineId = firstLineId;
  currentStep = -1;
  targetStep = 0;
  enteredText = "";
  arrowIndex = 0;
  switch (firstLineId) {
   case 4587526:
	stepCount = 10;
	break;
   case 4587536:
	stepCount = 8;
	break;
   case 5570562:
	stepCount = 5;
	break;
   case 5570567:
	stepCount = 3;
	break;
   default:
	break;
  }

  // An id not listed keeps the previous stepCount, which starts at 0 and gives an empty array.
  helpLines = new String[stepCount];

  for (int line = 0; line < stepCount; ++line) {
	helpLines[line] = getStringResource(firstLineId + line);
  }
 }

 private void drawPage() {
  // currentStep stays -1 from loadPages until the first title is drawn.
  currentStep = targetStep;
  drawLines(helpLines[currentStep], 64, 8, 0);
 }

 private void clearPages() {
  helpLines = null;
 }


   public static int statusCode;
   private int selectedRow = -1;
   private static Font mainFont;
   private static byte modeFlag;
   private static int cachedId = -1;
   public static int tickValue;
   public boolean readyFlag;
   public boolean busyFlag;
   public static int[] valueTable;
   public static int zoneIndex;
   private int recordCount;
   public static Animation activeAnimation;
   public static Animation[] animationList;
   public String[] textLines = null;
   public Tile activeTile;
   public byte modeByte = 0;
   public int lineSpacing = 20;
   public int panelHeight;
   public int panelWidth;
   public int menuTicks = 0;
   public static int previousTick;
   public static int currentTick;
   private int navIndex;

   // Thread control
   public boolean running  = true;

   public static boolean gameOver2;


   public volatile boolean isRunning;




   // ─── Game variables ────────────────────────────────────────────────────────


   public static int speedLimit = 25;


   // ─── Menu navigation ───────────────────────────────────────────────────────










   public static long lastFrameTime   = -1L;



   private boolean processInput()
   {
      boolean handled      = false;
      boolean skipDrawTitle = false;

      if (pendingSelection != -1) {
         menuSelection   = pendingSelection;
         pendingSelection = -1;
      }

      if ((pressedKeys & ~prevKeys) != 0)
      {
         handled = true;

         if ((pressedKeys & ~prevKeys & 256) != 0 && (subState == 26 || subState == 5)) {
            startTrack(8, true);
            changeState(2, 1, -1);
         }

         // ── next item ───────────────────────────────────────────────────────
         if ((pressedKeys & ~prevKeys & 2097664) != 0)
         {
            if (gameState == 2) skipDrawTitle = true;
            if (subState != 14) startTrack(13, true);
            handled = true;

            if (subState == 31) {
               // char editor: decrement letter
               if (editField == 1) {
                  charBuffer[charCursor]--;
                  if (charBuffer[charCursor] < 'A') charBuffer[charCursor] = 'Z';
                  blinkStart = -1L;
               }
            }
            else if (subState == 33) {
               // next slot, wrapping after the fifth
               profileSlot++;
               // profileSlot selects one of five slots, 0 to 4; it is saved as byte 3 of a record.
               if (profileSlot >= 5) profileSlot = 0;
               blinkStartTime = -1L;
            }
            else if (subState == 25) {
               // next slot, wrapping after the fifth
               profileSlot++;
               if (profileSlot >= 5) profileSlot = 0;
               blinkStartTime = -1L;
            }
            else if (subState == 41) {
               gameMode = (gameMode + 1) % 3;
            }
            else if (subState != 14) {
               menuSelection = (menuSelection + 1) % menuCount;
            }
         }
         // ── previous item ───────────────────────────────────────────────────
         else if ((pressedKeys & ~prevKeys & 262152) != 0)
         {
            if (gameState == 2) skipDrawTitle = true;
            if (subState != 14) startTrack(13, true);
            handled = true;

            if (subState == 31) {
               if (editField == 1) {
                  charBuffer[charCursor]++;
                  if (charBuffer[charCursor] > 'Z') charBuffer[charCursor] = 'A';
                  blinkStart = -1L;
               }
            }
            else if (subState == 25) {
               // previous slot, wrapping to the fifth
               profileSlot--;
               if (profileSlot < 0) profileSlot = 4;
               blinkStartTime = -1L;
            }
            else if (subState == 33) {
               // previous slot, wrapping to the fifth
               profileSlot--;
               if (profileSlot < 0) profileSlot = 4;
               blinkStartTime = -1L;
            }
            else if (subState == 41) {
               gameMode = (gameMode + 3 - 1) % 3;
            }
            else if (subState != 14) {
               menuSelection = (menuSelection + menuCount - 1) % menuCount;
            }
         }
         // ── select ──────────────────────────────────────────────────────────
         else if ((pressedKeys & ~prevKeys & 4194368) != 0)
         {
            if (gameState == 2) skipDrawTitle = true;
            chosenItemId = menuItems[menuSelection][0];
            loadStep  = 0;

            switch (subState)
            {
               case 7:
               {
                  switch (chosenItemId) {
                     case 4587552:
                        needsRepaint = true;
                        if (debugMode) {
                           subState = 11;
                        } else if (pausedInWordAnim) {
                           changeState(3, 35, -1);
                        } else {
                           changeState(3, 20, -1);
                        }
                        break;

                     case 4587553:
                        flipped = false;
                        changeState(3, 48, -1);
                        break;

                     case 4587554:
                        soundOn = !soundOn;
                        saveSettings();
                        handled = true;
                        break;

                     case 4587557:
                        needsRepaint = true;
                        flipped = false;
                        changeState(2, 10, -1);
                        break;

                     case 4587558:
                        flipped = false;
                        needsRepaint = true;
                        changeState(2, 8, -1);
                        break;

                     case 4587547:
                        needsRepaint = true;
                        completeLevel();
                        break;

                     default:
                        break;
                  }
                  startTrack(14, true);
                  break;
               }

               case 2:
               {
                  unlockResource(112);
                  startTrack(14, true);
                  switch (chosenItemId) {
                     case 4849691:
                        storyMode = false;
                        score    = 0;
                        currentLevel = 0;
                        changeState(2, 4, -1);
                        break;

                     case 4849692:
                        changeState(2, 23, -1);
                        storyMode = true;
                        break;

                     case 4849693:
                        changeState(2, 13, -1);
                        break;

                     case 4849694:
                        changeState(2, 15, -1);
                        break;

                     case 4849695:
                        changeState(7, 0, -1);
                        break;

                     case 4849696:
                        loadStep = 5;
                        drawLoadingScreen();
                        loadStep = 0;
                        changeState(6, 0, -1);
                        break;

                     case 4849697:
                        flipped = false;
                        changeState(2, 9, -1);
                        break;

                     default: break;
                  }
                  break;
               }

               case 5:
               {
                  startTrack(8, true);
                  switch (chosenItemId) {
                     case 4849688:
                        changeState(2, 1, -1);
                        break;

                     case 4849699:
                        storyMode      = false;
                        drawBoardFlag    = true;
                        difficulty = 0;
                        timerEnabled   = true;
                        // subState is set directly rather than through changeState, so the key
                        // state is kept on entering sub-state 40.
                        subState = 40;
                        break;

                     case 4849701:
                        storyMode      = false;
                        drawBoardFlag    = true;
                        difficulty = 1;
                        timerEnabled   = true;
                        subState = 40;
                        break;

                     case 4849700:
                        releaseMenuResources();
                        storyMode      = false;
                        drawBoardFlag    = false;
                        difficulty = 2;
                        timerEnabled   = false;
                        changeState(3, 0, -1);
                        break;

                     default: break;
                  }
                  break;
               }

               case 12:
               case 33:
               {
                  startTrack(8, true);
                  if (loadCurrentRecord()) {
                     releaseMenuResources();
                     loadStep = 0;
                     drawLoadingScreen();
                     changeState(3, 7, -1);
                  }
                  break;
               }

               case 14:
               {
                  startTrack(14, true);
                  scrollRow = 0;
                  rankingPage++;
                  if (rankingPage == 3) {
                     clearRankings();
                     changeState(2, 1, -1);
                  } else {
                     needsRepaint = true;
                  }
                  break;
               }

               case 16:
               {
                  startTrack(14, true);
                  switch (chosenItemId) {
                     case 4849703:
                        changeState(2, 19, -1);
                        break;

                     case 4849688:
                        changeState(2, 1, -1);
                        break;

                     case 4587554:
                        changeState(2, 17, -1);
                        break;

                     default: break;
                  }
                  break;
               }

               case 18:
               {
                  if (chosenItemId == 4587555) {
                     soundOn = true;
                  } else {
                     soundOn = false;
                  }
                  startTrack(14, true);
                  saveSettings();
                  changeState(2, 15, -1);
                  break;
               }

               case 20:
               {
                  startTrack(14, true);
                  switch (chosenItemId) {
                     case 4849705:
                        clearRecords();
                        needsRepaint = true;
                        break;

                     default: break;
                  }
                  changeState(2, 15, -1);
                  break;
               }

               case 25:
               {
                  findSlot();
                  break;
               }

               case 26:
               {
                  unlockResource(112);
                  startTrack(8, true);
                  menuTicks = 0;
                  switch (chosenItemId) {
                     case 4849688:
                        changeState(2, 1, -1);
                        break;

                     case 4849689:
                        loadRecords();
                        if (recordCount > 0) {
                           loadStep = 5;
                           drawLoadingScreen();
                           loadStep = 0;
                           changeState(2, 32, -1);
                           break;
                        }
                        // nothing saved: start a new game as below

                     case 4849698:
                        loadStep = 5;
                        drawLoadingScreen();
                        loadStep = 0;
                        storyMode   = true;
                        drawBoardFlag    = true;
                        timerEnabled = true;
                        changeState(2, 24, -1);
                        break;

                     default: break;
                  }
                  break;
               }

               case 28:
               {
                  flipped = true;
                  switch (chosenItemId) {
                     case 4784148:
                        flipped = false;
                        break;

                     case 4784149:
                        if (isItemOwned(chosenItemId) || score >= 2000)
                           flipped = false;
                        break;

                     case 4784151:
                        if (isItemOwned(chosenItemId) || score >= 7000)
                           flipped = false;
                        break;

                     case 4784153:
                        if (isItemOwned(chosenItemId)) {
                           changeState(3, 8, -1);
                        } else if (score >= 4000) {
                           flipped = false;
                        }
                        break;
                  }
                  if (!flipped) {
                     graphics.setClip(0, 0, 128, 128);
                     graphics.setColor(0x000000);
                     graphics.fillRect(0, 0, 128, 128);
                     changeState(2, 29, -1);
                     needsRepaint = true;
                  }
                  break;
               }

               case 41:
               {
                  changeState(3, 0, -1);
                  startTrack(8, true);
                  releaseMenuResources();
                  break;
               }

               case 43:
               {
                  startTrack(8, true);
                  if (difficulty == 2 || gameMode == 2) {
                     if (storyMode || !hasHighScore()) {
                        changeState(2, 1, -1);
                     } else {
                        continueNextSet = false;
                        changeState(3, 27, -1);
                     }
                  } else if (storyMode || !hasHighScore()) {
                     if (chosenItemId == 4653113) {
                        // Go on to the next mode with a fresh score
                        gameMode++;
                        currentLevel = 0;
                        score     = 0;
                        changeState(3, 0, -1);
                     } else {
                        changeState(2, 1, -1);
                     }
                  } else {
                     continueNextSet = (chosenItemId == 4653113);
                     changeState(3, 27, -1);
                  }
                  break;
               }

               default:
                  break;
            }
         }
         // ── left ────────────────────────────────────────────────────────────
         else if ((pressedKeys & ~prevKeys & 524320) != 0)
         {
            if (subState == 31)
            {
               if (editField == 0) {
                  iconOffset = (iconOffset + 2 - 1) % 2;
               } else if (editField == 1) {
                  charCursor = (charCursor + 3 - 1) % 3;
               } else if (editField == 2) {
                  gameMode = (gameMode + 3 - 1) % 3;
                  // Value 2 is only reachable while isItemOwned(4784153) holds; otherwise it is
                  // skipped. From 0 going left, 2 is skipped and 1 is chosen.
                  if (gameMode == 2 && !isItemOwned(4784153)) {
                     gameMode = (gameMode + 3 - 1) % 3;
                  }
               }
            }

            if (subState == 14)
            {
               startTrack(14, true);
               if (rankingPage == 0) {
                  clearRankings();
                  changeState(2, 1, -1);
               } else {
                  needsRepaint = true;
               }
               scrollRow = 0;
               rankingPage--;
            }
         }
         // ── right ───────────────────────────────────────────────────────────
         else if ((pressedKeys & ~prevKeys & 1048704) != 0)
         {
            if (subState == 31)
            {
               if (editField == 0) {
                  iconOffset = (iconOffset + 1) % 2;
               } else if (editField == 1) {
                  charCursor = (charCursor + 1) % 3;
               } else if (editField == 2) {
                  gameMode = (gameMode + 1) % 3;
                  if (gameMode == 2 && !isItemOwned(4784153)) {
                     gameMode = (gameMode + 1) % 3;
                  }
               }
            }

            if (subState == 14)
            {
               startTrack(14, true);
               rankingPage++;
               scrollRow = 0;
               if (rankingPage == 3) {
                  clearRankings();
                  changeState(2, 1, -1);
               } else {
                  needsRepaint = true;
               }
            }
         }
         // ── left soft key ───────────────────────────────────────────────────
         else if ((pressedKeys & ~prevKeys & 32768) != 0)
         {
            switch (subState)
            {
               case 14:
               {
                  scrollRow = 0;
                  clearRankings();
                  changeState(2, 1, -1);
                  break;
               }

               case 41:
               {
                  changeState(2, 4, -1);
                  break;
               }

               case 25:
               case 33:
               {
                  startTrack(8, true);
                  changeState(2, 23, -1);
                  break;
               }

               case 28:
               {
                  changeState(3, 8, -1);
                  break;
               }

               case 31:
               {
                  startTrack(8, true);
                  // The back key first steps editField down one level and leaves only from level
                  // 0.
                  if (editField > 0) {
                     editField--;
                     blinkMode = true;
                     blinkName = true;
                  } else {
                     changeState(2, 24, -1);
                  }
                  break;
               }

               default:
                  break;
            }
         }
         // ── right soft key ──────────────────────────────────────────────────
         else if ((pressedKeys & ~prevKeys & 65536) != 0)
         {
            if (subState == 14)
            {
               startTrack(14, true);
               rankingPage++;
               scrollRow = 0;
               if (rankingPage == 3) {
                  clearRankings();
                  changeState(2, 1, -1);
               } else {
                  needsRepaint = true;
               }
            }
            else if (subState == 25)
            {
               findSlot();
            }
            else if (subState == 33 || subState == 12)
            {
               startTrack(8, true);
               if (loadCurrentRecord()) {
                  releaseMenuResources();
                  loadStep = 0;
                  drawLoadingScreen();
                  changeState(3, 7, -1);
               }
            }
         }
      }

      // gameState is tested again because a branch may have moved to another top-level state
      // since skipDrawTitle was set.
      if (skipDrawTitle && gameState == 2) {
         resetState2();
      }

      return handled;
   }

   private void findSlot()
   {
      startTrack(8, true);
      int i = 0;
      while (i < recordCount && records[i][3] != profileSlot) i++;
      if (i == recordCount) {
         // No saved game in this slot
         loadStep = 5;
         drawLoadingScreen();
         loadStep = 0;
         changeState(2, 30, -1);
      } else {
         flipped = false;
         changeState(2, 22, -1);
         needsRepaint = true;
      }
   }

   private void setMainMenuItems()
   {
      menuCount = 0;
      addMenuItem(4849691, 4849665);
      addMenuItem(4849692, 4849664);
      addMenuItem(4849693, 4849666);
      addMenuItem(4849694, 4849667);
      addMenuItem(4849695, 4849669);
      addMenuItem(4849696, 4849668);
      addMenuItem(4849697, 4849670);
   }

   private void setStoryMenuItems()
   {
      menuCount = 0;
      addMenuItem(4849698, 4849671);
      addMenuItem(4849689, 4849672);
      addMenuItem(4849688, 4849679);
   }

   private void setDifficultyMenuItems()
   {
      menuCount = 0;
      addMenuItem(4849699, 4849674);
      addMenuItem(4849701, 4849676);
      addMenuItem(4849700, 4849675);
      addMenuItem(4849688, 4849679);
   }

   private void setGameMenuItems()
   {
      menuCount = 0;
      addMenuItem(4587552, -1);
      if (gameOver) {
         addMenuItem(4587547, -1);
      } else {
         addMenuItem(4587553, -1);
      }
      addMenuItem(4587554, -1);
      addMenuItem(4587557, -1);
      addMenuItem(4587558, -1);
   }

   private void setShopMenuItems()
   {
      menuCount = 0;
      addMenuItem(4784148, -1);
      addMenuItem(4784149, -1);
      addMenuItem(4784151, -1);
      addMenuItem(4784153, -1);
   }

   private void setOptionsMenuItems()
   {
      menuCount = 0;
      addMenuItem(4587554, 4849677);
      addMenuItem(4849703, 4849678);
      addMenuItem(4849688, 4849679);
   }

   private void setSoundMenuItems()
   {
      menuCount = 0;
      addMenuItem(4587555, -1);
      addMenuItem(4587556, -1);
   }

   private void setClearDataMenuItems()
   {
      menuCount = 0;
      addMenuItem(4849706, -1);
      addMenuItem(4849705, -1);
   }

   private void releaseMenuResources()
   {
      unlockResource(68);
      unlockResource(74);
      unlockResource(50);
      unlockResource(51);
      unlockResource(66);
      readResourceTable();
   }

   private void clearRankings()
   {
      for (int i = 0; i < 3; i++) {
         pageText[i] = null;
         pageRatings[i] = null;
      }
   }

   private void addMenuItem(int labelId, int noteId)
   {
      menuItems[menuCount][0] = labelId;
      menuItems[menuCount][1] = noteId;
      menuCount++;
   }

   private void createCommands()
   {
      nullCommand = new Command("", Command.SCREEN, 1);
      okCommand   = new Command("", Command.SCREEN, 1);
      exitCommand = new Command("", Command.SCREEN, 1);
   }

   private void setSoftKeys(Command leftSoftKey, Command rightSoftKey)
   {
      if (backCommand != null) removeCommand(backCommand);
      if (leftCommand != null) removeCommand(leftCommand);

      addCommand(leftSoftKey);
      leftCommand = leftSoftKey;

      addCommand(rightSoftKey);
      backCommand = rightSoftKey;
   }

   public void commandAction(Command command, Displayable displayable)
   {
      if (command == nullCommand) return;

      if (command == backCommand) {
         addKeyEvent(65536, 1);
      }
      if (command == leftCommand) {
         addKeyEvent(32768, 1);
      }
   }

   /**
    * Constructor: initializes resources, shows canvas, starts thread.
    */
   public GameCanvas()
   {
      random = new Random();
      initResources();
      loadMusic();
      stopMusicFlag();
      changeState(1, 0, -1);
      Display.getDisplay(GameMidlet.instance).setCurrent(this);
      new Thread(this).start();
   }

   /**
    * Shows the canvas, creating the back buffer and the soft keys when needed,
    * and triggers a paint.
    */
   public void show()
   {
      // The constructor made the canvas current; doing it again for the same canvas makes the host
      // send a late hideNotify, so only a canvas hidden after its first show is made current here.
      if (GameMidlet.paused && backBuffer != null) Display.getDisplay(GameMidlet.instance).setCurrent(this);
      if (backBuffer == null) {
         backBuffer = Image.createImage(128, 128);
         graphics   = backBuffer.getGraphics();
      }
      if (!wasHidden) {
         createCommands();
      }
      setCommandListener(this);
      setSoftKeys(okCommand, exitCommand);
      GameMidlet.paused = false;
      repaint();
   }

   public void run()
   {
      while (running && GameMidlet.instance != null) {
         if (isRunning) continue;
         if (!GameMidlet.paused) {
            repaint();
            serviceRepaints();
         }
         Thread.yield();
      }
      if (GameMidlet.instance != null) {
         GameMidlet.instance.destroyApp(true);
      }
   }

   public void paint(Graphics g)
   {
      if (isRunning || GameMidlet.paused) return;
      isRunning = true;

      Animation.beginFrame();

      updateFrameTimer();
      updateState();

      g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

      Animation.flush(null);
      Animation.flush(g);

      prevFrameTime = frameTime;
      frameTime = System.currentTimeMillis();

      // Frame limiter: target ~20 FPS (50ms per frame)
      if (lastFrameTime != -1L && frameTime - lastFrameTime < 50L)
      {
         while (System.currentTimeMillis() - frameTime
                < 50L - (frameTime - lastFrameTime))
         {
            Thread.yield();
         }
      }
      lastFrameTime = System.currentTimeMillis();

      if ((pressedKeys & 32768)  != 0) addKeyEvent(32768,  0);
      if ((pressedKeys & 65536)  != 0) addKeyEvent(65536, 0);

      isRunning = false;
   }

   // ─── Game loop ─────────────────────────────────────────────────────────────

   public void updateState()
   {
      updateKeyEvents(true);

      switch (gameState) {
         case 1:  updateLoading();       break;
         case 2:  runMenuState();              break;
         case 3:  runPlayState();               break;
         case 6:  runHelpState();                break;
         case 7:  runAboutState();             break;
         case 10: runDialogChoice();            break;
            default:
            break;
      }
   }

   /**
    * Transition to a new state.
    * @param stateId top-level state
    * @param subState sub-state within that state
    * @param param    transition parameter
    */
   public void changeState(int stateId, int subState, int param)
   {
      previousTick = currentTick;
      // Clear key state on transition
      pressedKeys = 0;
      prevKeys      = 0;
      charCount     = 0;
      charIndex     = 0;
      gameState  = (byte) stateId;
      this.subState = (byte) subState;
      stateParam = (byte) param;
   }

   /**
    * State 1: Loading screen, then transitions to main menu.
    */
   public void updateLoading()
   {
      switch (subState) {
         case 0: {
            // First call: init loading
            loadStartTime = System.currentTimeMillis();
            lockResource(70);
            lockResource(52);
            lockResource(53);
            readResourceTable();
            paintScreen(0);
            unlockResource(53);
            initFonts();
            drawCentered(getStringResource(4587551), 64, 85, 0);
            loadSettings();
            loadRecords();
            subState = 1;
            entities = new Tile[64];
            for (int i = 0; i < 64; i++) entities[i] = null;
                    break;
         }
         case 1: {
            loadPlayResources();
            subState = 2;
            break;
         }

         case 2: {
            // Wait more than 500 ms, then go to main menu
            if (clockMillis - loadStartTime > 500L) {
               loadStep = 0;
               changeState(2, 0, -1);
            }
            break;
         }

            default:
            break;
      }
   }

   public void handleStorage(int op)
   {
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      byte[] record  = new byte[12];
      byte[] intBuf  = new byte[4];
      byte[] intBuf2 = new byte[4];

      try {
         switch (op) {
            case 1:
               // ── Write score record ──────────────────────────────────────────
            {
               recordStore = RecordStore.openRecordStore("WGRecord", true);

               writeInt(ba, score);
               byte[] payload = ba.toByteArray();

               // Byte 0: record type
               record[0] = 1;
               // Bytes 1–3: encoded fields
               record[1] = (byte) gameMode;
               record[2] = (byte) iconOffset;
               record[3] = (byte) profileSlot;

               // Bytes 4–6: the three letters
               record[4] = (byte) charBuffer[0];
               record[5] = (byte) charBuffer[1];
               record[6] = (byte) charBuffer[2];

               // Byte 7: low four bits of storyProgress, bit 4 set = extraChapterUnlocked
               record[7] = (byte) ((storyProgress & 15) | (extraChapterUnlocked ? 16 : 0));

               // Bytes 8+: serialised score
               for (int j = 8; j < 8 + ba.size(); j++) {
                  record[j] = payload[j - 8];
               }

               if (recordStore.getNumRecords() > 0) {
                  byte[]               rec  = new byte[12];
                  RecordEnumeration    en = null;
                  boolean              found = false;
                  en = recordStore.enumerateRecords(null, null, false);
                  int recId = -1;
                  for (int k = 0; k < en.numRecords(); k++) {
                     recId = en.nextRecordId();
                     rec = recordStore.getRecord(recId);
                     if (rec[0] == 1 && rec[3] == (byte) profileSlot) {
                        found = true;
                        break;
                     }
                  }
                  if (found) {
                     recordStore.setRecord(recId, record, 0, 8 + ba.size());
                     recordStore.closeRecordStore();
                     break;
                  }
                  en = null;
               }

               if (recordCount <= 5) {
                  recordStore.addRecord(record, 0, 8 + ba.size());
               }
               recordStore.closeRecordStore();
               break;
            }

            case 2:
               saveRecord(2);
               break;

            case 3:
               saveRecord(3);
               break;

            case 4:
               saveRecord(4);
               break;

                    default:
                    break;
         }
      } catch (Exception ex) {}

      loadRecords();
   }




    // === Fonts ===

    // === Game state ===

    public int[] intBuffer;

    // === Timing ===

    public static boolean paintFlag;
    public static int timerValue;
    public static int bonusValue;
    public static int stepValue;


    private int wordHuntCount;
    private int wordRushCount;
    private int codeWordCount;




    public int selectedOption = 0;

    // === Timer and animation ===
    public int subCounter;
    public int panelValue;
    public static int spawnLimit = 25;
    private int cursorTarget;


    public static int defaultMenuIndex;
    public static boolean timerRunning;






    /**
     * Saves the current score as a record of the given type, replacing the
     * lowest one once ten records of that type exist
     */
    private void saveRecord(int type)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] data = new byte[12];
        byte[] scoreBytes = new byte[4];
        byte[] spareBytes = new byte[4];
        int lowestScore = -1;
        int lowestIndex = -1;
        int matchCount = 0;
        int lowestId = -1;
        int recordScore = 0;
        int recordId = 0;
        
        try
        {
            // Open record store
            recordStore = RecordStore.openRecordStore("WGRecord", true);
            
            // Find the lowest score among records of this type
            if(recordStore.getNumRecords() > 0)
            {
                byte[] unusedRecord = new byte[12];
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                
                for(int index = 0; index < enumeration.numRecords(); index++)
                {
                    recordId = enumeration.nextRecordId();
                    
                    byte[] record = recordStore.getRecord(recordId);
                    if(record[0] == type)
                    {
                        int pos = 0;
                        
                        for(int src = 8; src < 12; src++)
                        {
                            scoreBytes[pos] = record[src];
                            pos++;
                        }
                        
                        recordScore = readInt(scoreBytes);
                        if(recordScore < lowestScore || lowestScore == -1)
                        {
                            lowestIndex = index;
                            lowestScore = recordScore;
                            lowestId = recordId;
                        }
                        
                        matchCount++;
                    }
                }
                
                enumeration = null;
            }
            
            // === WRITE RECORD ===
            writeInt(stream, score);
            
            scoreBytes = stream.toByteArray();
            
            data[0] = (byte)type; // Record type
            data[2] = (byte)this.iconOffset;
            data[4] = (byte)charBuffer[0];
            data[5] = (byte)charBuffer[1];
            data[6] = (byte)charBuffer[2];
            
            // Write data bytes to remaining positions starting from 8
            for(int pos = 8; pos < 8 + stream.size(); pos++)
            {
                data[pos] = scoreBytes[pos - 8];
            }
            
            // Add or update record
            if(lowestIndex == -1 || matchCount != 10)
            {
                // Add new
                recordStore.addRecord(data, 0, 8 + stream.size());
            }
            else
            {
                // Replace the lowest
                recordStore.setRecord(lowestId, data, 0, 8 + stream.size());
            }
            
            // Close
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Reset record slots
     */
    public void resetSlots()
    {
        for(int row = 0; row < 5; row++)
        {
            for(int col = 0; col < 12; col++)
            {
                this.records[row][col] = -1;
            }
        }
        
        for(int row = 0; row < 10; row++)
        {
            for(int col = 0; col < 12; col++)
            {
                this.wordHuntScores[row][col] = -1;
                this.wordRushScores[row][col] = -1;
                this.codeWordScores[row][col] = -1;
            }
        }
    }
    
    /**
     * Load records from storage
     */
    public void loadRecords()
    {
        this.resetSlots();
        this.recordCount = 0;
        this.wordHuntCount = 0;
        this.wordRushCount = 0;
        this.codeWordCount = 0;
        
        try
        {
            // Open record store
            recordStore = RecordStore.openRecordStore("WGRecord", true);
            
            // If exists, read them
            if(recordStore.getNumRecords() > 0)
            {
                byte[] record = new byte[12];
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                
                // Sort by record type
                for(int index = 0; index < enumeration.numRecords(); index++)
                {
                    // Rows are replaced by the array the store returns, so a filled row has the
                    // stored record's length rather than 12. Type 5 and unknown types are skipped.
                    // getRecord gives a copy: MicroEmulator's nextRecord gives the stored array,
                    // which resetSlots would then overwrite with -1 in the store itself.
                    record = recordStore.getRecord(enumeration.nextRecordId());
                    
                    switch(record[0])
                    {
                        case 1:
                            this.records[this.recordCount] = record;
                            this.recordCount++;
                            break;
                        case 2:
                            this.wordHuntScores[this.wordHuntCount] = record;
                            this.wordHuntCount++;
                            break;
                        case 3:
                            this.wordRushScores[this.wordRushCount] = record;
                            this.wordRushCount++;
                            break;
                        case 4:
                            this.codeWordScores[this.codeWordCount] = record;
                            this.codeWordCount++;
                            break;
                    }
                }
                
                // Close
                recordStore.closeRecordStore();
            }
            else
            {
                // If doesn't exist, init new store
                recordStore.closeRecordStore();
                this.clearRecords();
            }
        }
        catch(Exception e)
        {
            // Ignore if fails
        }
    }
    
    /**
     * Save settings to storage
     */
    public void saveSettings()
    {
        // Settings record layout is byte 0 type 5, byte 1 ownedItems, byte 2 backgroundId code, byte
        // 3 audio flag. The first type 5 record found is overwritten; one is added only when none
        // exists.
        byte[] settings = new byte[4];
        boolean found = false;
        
        try
        {
            // Open record store
            recordStore = RecordStore.openRecordStore("WGRecord", true);
            
            // Prepare settings data
            settings[0] = 5; // Record type
            settings[1] = (byte) this.ownedItems;
            
            // 65 is stored as 1 and 69 as 2. Every other backgroundId is stored as 0 and reloads as
            // 24.
            switch(this.backgroundId)
            {
                case 65:
                    settings[2] = 1;
                    break;
                case 69:
                    settings[2] = 2;
                    break;
                default:
                    settings[2] = 0;
            }
            
            if(soundOn)
            {
                settings[3] = 1;
            }
            else
            {
                settings[3] = 0;
            }
            
            // If exists, update
            if(recordStore.getNumRecords() > 0)
            {
                byte[] unusedRecord = new byte[4];
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                int recordId = -1;
                
                // Search for existing settings record
                for(int index = 0; index < enumeration.numRecords(); index++)
                {
                    recordId = enumeration.nextRecordId();
                    byte[] record = recordStore.getRecord(recordId);
                    
                    // If found settings record, update it
                    if(record[0] == 5)
                    {
                        recordStore.setRecord(recordId, settings, 0, 4);
                        found = true;
                        break;
                    }
                }
                
                enumeration = null;
                
                // If not found, add new
                if(!found)
                {
                    recordStore.addRecord(settings, 0, 4);
                }
            }
            else
            {
                // If doesn't exist, add new
                recordStore.addRecord(settings, 0, 4);
            }
            
            // Close
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
            // Ignore if fails
        }
    }
    
    /**
     * Load settings from storage
     */
    public void loadSettings()
    {
        try
        {
            // Open record store
            recordStore = RecordStore.openRecordStore("WGRecord", true);
            
            // If exists, read them
            if(recordStore.getNumRecords() > 0)
            {
                byte[] record = new byte[4];
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                
                // Search for settings record
                for(int index = 0; index < enumeration.numRecords(); index++)
                {
                    record = enumeration.nextRecord();
                    if(record[0] == 5)
                    {
                        // Found settings record, load settings
                        this.ownedItems = record[1];
                        
                        switch(record[2])
                        {
                            case 1:
                                this.backgroundId = 65;
                                break;
                            case 2:
                                this.backgroundId = 69;
                                break;
                            default:
                                this.backgroundId = 24;
                        }
                        
                        soundOn = (record[3] != 0);
                        break;
                    }
                }
                
                // Close
                recordStore.closeRecordStore();
            }
            else
            {
                // If doesn't exist, init new store
                recordStore.closeRecordStore();
                this.clearRecords();
            }
        }
        catch(Exception e)
        {
            // Ignore if fails
        }
    }
    
    /**
     * Deletes the type 1 record stored for the selected slot
     */
    public static void deleteProfileRecord()
    {
        try
        {
            // Open record store
            recordStore = RecordStore.openRecordStore("WGRecord", true);
            
            // If exists, find and delete the specific record
            if(recordStore.getNumRecords() > 0)
            {
                byte[] record = new byte[12];
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                int recordId = -1;
                
                // Only the first match is deleted. saveRecord leaves byte 3 at 0, so the records
                // it writes match only while (byte) profileSlot is 0.
                for(int index = 0; index < enumeration.numRecords(); index++)
                {
                    recordId = enumeration.nextRecordId();
                    record = recordStore.getRecord(recordId);
                    
                    // Type 1 record whose slot byte matches
                    if(record[0] == 1 && record[3] == (byte) profileSlot)
                    {
                        // Delete the matching record
                        recordStore.deleteRecord(recordId);
                        break;
                    }
                }
            }
            
            // Close
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
            // Ignore if fails
        }
    }

    /**
     * Clear all records from storage
     */
    public void clearRecords()
    {
        try
        {
            // Open record store
            recordStore = RecordStore.openRecordStore("WGRecord", true);
            
            if(recordStore.getNumRecords() > 0)
            {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                int recordId = -1;
                
                // Delete records
                for(int index = 0; index < enumeration.numRecords(); index++)
                {
                    recordId = enumeration.nextRecordId();
                    recordStore.deleteRecord(recordId);
                }
            }
            
            // Close
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
            // Ignore if fails
        }
        
        // Init new ones
        this.setBackground(24);
        // Settings are rewritten after the deletion, so the store ends with a single type 5 record
        // holding ownedItems 0.
        this.ownedItems = 0;
        this.saveSettings();
    }

    /**
     * Setup cases such as 1, 4, 6 and 13 run once and move to the polling case after them. 15, 17
     * and 19 share one setup and lead to runSettingsMenu. Values not listed do nothing.
     */
    public void runMenuState()
    {
        switch(this.subState)
        {
        case 0:
            this.createWordScreenAnimations();
            changeState(2, 1, -1);
            startTrackInternal(0, true, 1);
            break;
        case 1:
            this.setTextStyle(0, 1, 8);
            this.openMainMenu();
            this.subState = 2;
            break;
        case 2:
            this.runMainMenu();
            break;
        case 4:
            this.openArcadeMenu();
            this.subState = 5;
            break;
        case 5:
            this.runArcadeMenu();
            break;
        case 6:
            this.openPauseMenu();
            this.subState = 7;
            break;
        case 7:
            this.runPauseMenu();
            break;
        case 8:
            handleAlertDialogInput(getStringResource(4587561), 7, 6);
            break;
        case 9:
            handleAlertDialogInput(getStringResource(4587561), 9, 8);
            break;
        case 10:
            handleAlertDialogInput(getStringResource(4587562), 3, 2);
            break;
        case 11:
            this.handleResultPageKeys(false);
            break;
        case 12:
            this.runSlotList();
            break;
        case 13:
            this.buildPages();
            this.subState = 14;
            break;
        case 14:
            this.updatePageList();
            break;
        case 15:
            this.openSettingsMenu();
            this.subState = 16;
            break;
        case 17:
            this.openSettingsMenu();
            this.subState = 18;
            break;
        case 19:
            this.openSettingsMenu();
            this.subState = 20;
            break;
        case 16:
        case 18:
        case 20:
            this.runSettingsMenu();
            break;
        case 22:
            handleAlertDialogInput(getStringResource(4849673), 10, 11);
            break;
        case 23:
            this.openStoryMenu();
            this.subState = 26;
            break;
        case 24:
            this.resetChapter();
            profileSlot = 0;
            headerTitle = getStringResource(4849687);
            this.loadRecords();
            this.subState = 25;
            break;
        case 25:
            this.runSlotList();
            break;
        case 26:
            this.runStoryMenu();
            break;
        case 27:
            this.openShop();
            this.subState = 28;
            break;
        case 28:
            this.runShop();
            break;
        case 29:
            handleAlertDialogInput(getStringResource(isItemOwned(chosenItemId) ? 4784159 : 4784158), 1, 0);
            break;
        case 30:
            this.gameMode = 0;
            this.initProfile();
            this.subState = 31;
            break;
        case 31:
            this.handleProfileEditor();
            break;
        case 32:
            headerTitle = getStringResource(4849686);
            this.resetChapter();
            this.subState = 33;
            break;
        case 33:
            this.runSlotList();
            break;
        case 40:
            this.gameMode = 0;
            this.setWordSetMenuItems();
            this.subState = 41;
            break;
        case 41:
            this.runWordSetMenu();
            break;
        case 42:
            this.setNextSetMenuItems();
            this.subState = 43;
            break;
        case 43:
            this.runSetCompleteScreen();
            break;
        default:
            break;
        }
    }

    public void runHelpState()
    {
        switch(this.subState)
        {
        case 0:
            this.showHelpPages();
            changeState(6,1, -1);
            break;
        case 1:
            this.updateHelpPages();
            break;
        default:
            break;
        }
    }

    public void runDialogChoice()
    {
        switch(this.subState)
        {
        case 0:
            // loadStep is 5 only for the duration of drawLoadingScreen and is set back to 0 right after.
            loadStep = 5;
            this.drawLoadingScreen();
            loadStep = 0;
            switch(chosenItemId)
            {
            case 4784148:
                this.setBackground(24);
                this.saveSettings();
                changeState(3,8, -1);
                break;
            case 4784149:
                if(isItemOwned(chosenItemId))
                {
                    // Already purchased
                    this.setBackground(65);
                    this.saveSettings();
                    changeState(3,8, -1);
                    break;
                }
                // The deduction is not checked against score here, so score can drop below zero.
                // The bit set in ownedItems is then persisted through saveSettings.
                score -= 2000;
                handleStorage(1);
                ownedItems |= 1;
                this.setBackground(65);
                this.saveSettings();
                changeState(3,8, -1);
                break;
            case 4784151:
                if(isItemOwned(chosenItemId))
                {
                    // Already purchased
                    this.setBackground(69);
                    this.saveSettings();
                    changeState(3,8, -1);
                    break;
                }
                score -= 7000;
                handleStorage(1);
                ownedItems |= 2;
                this.setBackground(69);
                this.saveSettings();
                changeState(3,8, -1);
                break;
            case 4784153:
                // This option has no isItemOwned check, so it deducts 4000 every time it is
                // chosen.
                score -= 4000;
                handleStorage(1);
                ownedItems |= 4;
                this.saveSettings();
                changeState(3,8, -1);
                break;
            }
            break;
        case 1:
            dirtyScreen = true;
            changeState(2,28, -1);
            needsRepaint = true;
            break;
        case 2:
            if(storyMode && gameOver)
            {
                // resultPage is only ever raised to currentLevel here, never lowered.
                if(this.storyProgress < currentLevel)
                {
                    this.storyProgress = currentLevel;
                }
                
                // extraChapterUnlocked is set once score reaches 5000 and is not cleared in this method.
                if(score >= 5000)
                {
                    this.extraChapterUnlocked = true;
                }
                
                handleStorage(1);
                
                // This path returns before the title is drawn; the other path draws it with
                // loadStep 5.
                this.runGc();
                System.gc();
                
                changeState(2,1, -1);
                return;
            }
            
            // Show name entry if high score in normal mode
            if(!storyMode && this.hasHighScore())
            {
                this.stopPlayer();
                continueNextSet = false;
                changeState(3,27, -1);
                break;
            }
            
            this.runGc();
            System.gc();
            
            loadStep = 5;
            this.drawLoadingScreen();
            loadStep = 0;
            
            changeState(2,1, -1);
            break;
        case 3:
            changeState(2,7, -1);
            needsRepaint = true;
            break;
        case 4:
            changeState(3,36, -1);
            gameOver = true;
            break;
        case 5:
            // An arcade round ends through completeWordSet once currentLevel reaches levelCount - 1, with 2
            // for difficulty 0 and 3 otherwise. Story mode wins at exactly 10, and anything else
            // clears the level. clearTypedWord runs in every case.
            if(!storyMode && currentLevel == levelCount - 1)
            {
                if(difficulty == 0)
                {
                    completeWordSet(2);
                }
                else
                {
                    completeWordSet(3);
                }
            }
            else if(storyMode && currentLevel == 10)
            {
                winGame();
            }
            else
            {
                completeLevel();
            }
            
            clearTypedWord();
            break;
        case 6:
        case 8:
            running = false;
            break;
        case 7:
            changeState(2,7, -1);
            needsRepaint = true;
            break;
        case 9:
            changeState(2,2, -1);
            needsRepaint = true;
            break;
        case 10:
            changeState(2,25, -1);
            break;
        case 11:
            loadStep = 5;
            this.drawLoadingScreen();
            loadStep = 0;
            
            deleteProfileRecord();
            
            changeState(2,30, -1);
            break;
        case 14:
            changeState(2,7, -1);
            needsRepaint = true;
            break;
        case 15:
            // Arcade mode restarts from zero, while story mode restores savedScore.
            if (!storyMode)
            {
                score = 0;
                currentLevel = 0;
            }
            else
            {
                score = this.savedScore;
            }
            changeState(3,0, -1);
            break;
        default:
            break;
        }
    }

    public void runAboutState()
    {
        switch(this.subState)
        {
        case 0:
            this.showAboutPages();
            this.subState = 1;
            break;
        case 1:
            this.updateAboutPages();
            break;
        default:
            break;
        }
    }

    public void runPlayState()
    {
        switch(this.subState)
        {
        case 0:
            this.restartGame();
            break;
        case 2:
            showStoryPages();
            subState = 3;
            menuIndex = defaultMenuIndex;
            pressedKeys = 0;
            prevKeys = 0;
            charCount = 0;
            charIndex = 0;
            break;
        case 3:
            this.handleStoryPageKeys();
            break;
        case 4:
            this.startDialogue();
            changeState(3,5, -1);
            break; 
        case 5:
            this.refreshPanel();
            break;
        case 6:
            this.advanceIntro();
            break;
        case 7:
            this.loadNextStep();
            break;
        case 8:
            this.drawChapterScreen();
            break;
        case 13:
            addStackItems(-1);
            message = getStringResource(4653089);
            shuffleLetters();
            
            closeHelperColumn();
            changeState(3,20, -1);
            break;
        case 14:
            cursorItem.setPosition(0,0);
            
            message = getStringResource(4653084);
            
            addStackItems(-3);
            
            timeFrozen = true;
            changeState(3,20, -1);
            
            break;
        case 15:
            message = getStringResource(4653090);
            
            addStackItems(-4);
            
            addTime(20000);
            
            closeHelperColumn();
            break;
        case 16:
            revealActive = true;
            message = getStringResource(4653085);
            revealWord();
            break;
        case 18:
            this.loadRoundStep();
            break;
        case 19:
            resetState();
            generateWords();
            setupScreen();
            changeState(3,21, -1);
            break;
        case 20:
            this.updateAndDraw();
            break;
        case 21:
            gameOver = false;
            dirtyScreen = false;
            drawStatus();
            changeState(3,22, -1);
            break;
        case 22:
            if(dirtyScreen)
            {
                dirtyScreen = false;
                drawStatus();
            }
            
            drawBlinkingIcon(64, 101);
            
            // Newly pressed key within the mask
            if((pressedKeys & ~prevKeys & 0x400040) != 0)
            {
                resetTimer();
                lastFindTime = (timeLeft + 20000);
                changeState(3,20, -1);
            }
            break;
        case 25:
            this.resetLevel();
            roundFailed = true;
            changeState(3,40, -1);
            break;
        case 26:
            this.leaveRound();
            break;
        case 27:
            this.resetNameInput();
            changeState(3,28, -1);
            break;
        case 28:
            this.drawNameEntry();
            break;
        case 29:
            this.advanceLevel();
            roundFailed = false;
            changeState(3,40, -1);
            break;
        case 30:
            this.continueGame();
            break;
        case 31:
            if((pressedKeys & ~prevKeys & 0x400040) != 0)
            {
                changeState(3,39, -1);
            }
            break;
        case 34:
            this.drawLoadingScreen();
            break;
        case 35:
            animateFoundWord();
            break;
        case 36:
            clearTypedWord();
            changeState(3,20, -1);
            break;
        case 37:
            handleAlertDialogInput(getStringResource(4653056), 5, 4);
            break;
        case 39:
            this.handleLevelEndKeys();
            break;
        case 40:
            if((pressedKeys & ~prevKeys) != 0)
            {
                stopPlayer();
                changeState(3,39, -1);
            }
            break;
        case 41:
            if(frameTime >= deadline)
            {
                // This fires once frameTime reaches deadline. flipped is cleared and a full
                // repaint forced before the state changes.
                this.stopPlayer();
                clearMenu(); 
                resetState2(); 
                
                drawCentered(getStringResource(4587520), 64, 112, 0);
                
                redrawCount++;

                flipped = false;
                needsRepaint = true;

                changeState(3,37, -1);
            }
            break;
        case 45:
            this.revealAnswer();
            break;
        case 46:
            // This waits 1500 ms past deadline. In arcade mode, currentLevel == levelCount - 1 ends
            // through completeWordSet(4) instead of completeLevel.
            if(frameTime - deadline > 1500L)
            {
                if(!storyMode && currentLevel == levelCount - 1)
                {
                    completeWordSet(4);
                    break;
                }
                completeLevel();
            }
            break;
        case 48:
            handleAlertDialogInput(getStringResource(4587553) + ":|" + getStringResource(4653105), 14, 15);
            break;
        default:
            break;
        }
    }

    /**
     * Updates frame timing (tick count and deltaMillis)
     */
    public void updateFrameTimer()
    {
        ++frameTicks;
        frameStart = clockMillis;
        clockMillis = System.currentTimeMillis();
        deltaMillis = (int)(clockMillis - frameStart);
    }
    
    /**
     * Paints a fixed splash screen
     */
    public void paintScreen(int screen)
    {
        this.graphics.setClip(0, 0, 128, 128);
        switch(screen)
        {
            case 0:
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 128, 128);
                this.graphics.drawImage(getImageResource(53), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 3:
                // Painting the background
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, 128, 128);
                
                // Display string centered at the top
                this.graphics.setColor(0);
                this.graphics.drawString("Copyright...", 64, 0, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }
    
    /**
     * Called when the canvas is hidden (minimized or call received)
     */
    public void hideNotify()
    {
        // GameMidlet.paused makes repeated hide calls do nothing. wasHidden is set so the next
        // showNotify restores the screen.
        if(!GameMidlet.paused)
        {
            GameMidlet.paused = true;
            this.stopPlayer();
            this.stopPlayer();
            this.wasHidden = true;
        }
    }
    
    /**
     * Called when the canvas is shown again after being hidden
     */
    public void showNotify()
    {
        // This acts only after hideNotify has set wasHidden, and clears it first so a second
        // show does nothing. States listed below that stop play move on through changeState(2, 6);
        // the rest only force a repaint. paused is cleared last.
        if(this.wasHidden)
        {			
            this.wasHidden = false;
            pausedInWordAnim = false;
            switch(gameState)
            {
                case 2:
                    switch(this.subState)
                    {
                        case 7:
                            this.redrawCount++;
                            stopPlayer();
                            changeState(2,6, -1);
                            break;
                        default:
                            needsRepaint = true;
                            dirtyScreen = true;						
                            break;
                    }
                    break;
                case 3:
                    switch(this.subState)
                    {
                        case 6:
                            lockResource(this.chapterImages[this.chapter]);
                            readResourceTable();
                            this.drawBackground();
                            unlockResource(this.chapterImages[this.chapter]);
                            readResourceTable();
                            this.refreshPanel();
                            break;
                        case 7:
                        case 18:
                        case 43:
                            this.drawLoadingScreen();
                            break;							
                        case 20:
                            this.redrawCount++;
                            this.stopPlayer();
                            changeState(2,6, -1);
                            break;
                        case 35:
                            // Only state 35 sets pausedInWordAnim before stopping.
                            pausedInWordAnim = true;
                            this.redrawCount++;
                            this.stopPlayer();
                            changeState(2,6, -1);
                            break;				
                        case 37:
                            this.stopPlayer();
                            needsRepaint = true;	//Force paint
                            break;
                        default:
                            needsRepaint = true;
                            dirtyScreen = true;						
                            break;
                    }
                    break;
                default:
                    needsRepaint = true;
                    dirtyScreen = true;					
                    break;
            }
            GameMidlet.paused = false;
        }		
    }
    
    /**
     * Key callback for key press
     * @param keyCode Encoded key value
     */
    public void keyPressed(int keyCode)
    {
        addKeyEvent(keyToAction(keyCode),1);
    }
    
    /**
     * Key callback for key release
     * @param keyCode Encoded key value
     */
    public void keyReleased(int keyCode)
    {
        addKeyEvent(keyToAction(keyCode),0);
    }

}
