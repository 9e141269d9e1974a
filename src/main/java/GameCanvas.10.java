import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs a state machine. The run*Step methods switch on hintLevel, and one-shot cases
 * either advance hintLevel or call changeState, so their setup runs once before a polling case
 * takes over. All persistence goes through the "WGRecord" store, where byte 0 of each record gives
 * its type: 1 to 4 for score records, 5 for settings.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public static int energy;
    private static byte[] buffer;
    private static int[] keyStates;
    private Player musicPlayer = null;
    private int lastKeyCode = -1;

    // === Fonts ===
    private static Font largeFont;
    private static Font smallFont;

    // === Game state ===
    private static byte phase;
    private static int counter = 0;

    public int redrawCount;
    public static int gridWidth;
    public static int stageCount;
    public int[] intBuffer;
    public static int lastKey;
    public static int actionCode;

    // === Timing ===
    public static long deadline;

    public static int[] columnOffsets;
    public static int difficulty = 0;
    public static int bonusTimer;
    public static int bonusCount;
    public static int[] animFrames;
    public static boolean paintFlag;
    public static boolean gameOver;
    public static int[] levelData;
    private static boolean dirtyScreen;
    public static int timerValue;
    public static int bonusValue;
    public static int stepValue;
    public static int hints = 5;

    // Stored records, one table per record type (1 to 4)
    public byte[][] records = new byte[5][12];
    public byte[][] frameData = new byte[10][12];
    public byte[][] grid = new byte[10][12];
    public byte[][] paletteData = new byte[10][12];

    private int recordCount;
    private int frameDataCount;
    private int gridCount;
    private int paletteCount;

    private static int cameraX;
    private int difficultyIndex = 0;

    public static boolean easyMode = true;
    public static boolean drawBoardFlag = true;
    private long lastFlashTime;

    public static Animation currentMenu;
    public static Animation[] banks;
    public static Animation cursorItem;
    public static boolean canRetry;

    public String[] labels = null;
    public Tile menu;
    public int hintCount = 0;
    public int buttonIndex = 0;
    public int selectedOption = 0;
    public byte direction = 0;

    // === Timer and animation ===
    public int subCounter;
    public int frameCount;
    public int panelValue;
    public static int bestScore;
    private boolean cheatActive;
    private boolean bonusReady;
    private boolean isActive;
    public static int score = 0;
    public int animStep = 0;
    public boolean changed = false;
    public static int timeLeft = 0;
    public static int spawnLimit = 25;
    public static String message = null;
    public static int lastScore = 0;
    private int cursorTarget;
    public int animationTick;
    public int cursor = 0;
    public int pageIndex = 0;
    private int savedScore;
    private static String headerTitle;

    /**
     * Icon resource IDs for menu items (10 pages)
     */
    public int[] iconIds = {61, 63, 58, 60, 59, 56, 55, 57, 62, 64};

    public int cursorY;
    public static int prevKeys;
    public static int pressedKeys;
    public static int menuIndex;
    public static int defaultMenuIndex;
    public static int charCount;
    public static int charIndex;
    private static int menuCount;
    private static int menuSelection;
    private static int ammo;
    public static boolean timerRunning;

    /**
     * Forces a full repaint
     */
    private static boolean firstRun = true;

    private int shakeTimer = 0;
    private int iconOffset = 0;
    private int gameMode;
    /**
     * Holds three characters stored in bytes 4 to 6 of a score record; each is cast to byte, so
     * only its low 8 bits survive.
     */
    private static char[] charBuffer = new char[3];
    private int cursorPos;
    private boolean flagHighBit;
    /**
     * Holds bit flags, with 1, 2 and 4 set in runCommandStep. saveSettings stores it as one byte,
     * so it loads back unchanged only within 0 to 127.
     */
    private int blinkTicks;
    /**
     * Only 65 and 69 survive a save and load; any other value comes back as 24.
     */
    private int jumpLimit = 24;
    public int animPhase = 0;
    public boolean running = true;
    public boolean initialized = false;
    public static boolean audioOk = true;

    /**
     * Graphics instance for rendering
     */
    public Graphics graphics = null;

    /**
     * Starts at 0, so the first updateFrameTimer delta spans the whole clock time.
     */
    private long clockMillis;
    private long frameStart;
    private int frameTicks;
    private int deltaMillis;
    public static boolean bossMode;
    public static long elapsedTime = 0L;
    public byte bonusLevel = 0;
    public byte hintLevel = 0;

    /**
     * Shared by every storage method; each one opens the store, uses it and closes it again.
     */
    public static RecordStore recordStore;
    public static boolean deadFlag;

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
        // Counts the stored records of this type. The lowest one is overwritten only when exactly
        // ten exist; any other count adds a new record.
        int matchCount = 0;
        int lowestId = -1;
        int recordScore = 0;
        int recordId = 0;
        
        // Any failure is swallowed, so a score that cannot be stored is lost without notice.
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
                    // Only records of the requested type are read at bytes 8 to 11. A type 5
                    // settings record is four bytes long, so calling this with type 5 would throw,
                    // and the catch would drop the save.
                    if(record[0] == type)
                    {
                        int pos = 0;
                        
                        for(int src = 8; src < 12; src++)
                        {
                            scoreBytes[pos] = record[src];
                            pos++;
                        }
                        
                        recordScore = readInt(scoreBytes);
                        // -1 marks that nothing has been found yet, so the first matching record
                        // always becomes the lowest.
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
            
            // scoreBytes is reused from here on to hold the encoded new score.
            scoreBytes = stream.toByteArray();
            
            // Layout is byte 0 type, byte 2 iconOffset, bytes 4 to 6 charBuffer, and the score
            // from byte 8. Bytes 1, 3 and 7 stay 0. The record is 8 + stream.size() bytes, and
            // data has room for only four score bytes, so four give a 12-byte record.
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
        // Every byte, including the type in byte 0, is set to -1, which no stored type uses, so
        // unfilled rows are never taken for records.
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
                this.frameData[row][col] = -1;
                this.grid[row][col] = -1;
                this.paletteData[row][col] = -1;
            }
        }
    }
    
    /**
     * Load records from storage
     */
    public void loadRecords()
    {
        // The tables and counts are cleared first so rows from an earlier load do not linger.
        this.resetSlots();
        this.recordCount = 0;
        this.frameDataCount = 0;
        this.gridCount = 0;
        this.paletteCount = 0;
        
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
                    record = enumeration.nextRecord();
                    
                    switch(record[0])
                    {
                        case 1:
                            this.records[this.recordCount] = record;
                            this.recordCount++;
                            break;
                        case 2:
                            this.frameData[this.frameDataCount] = record;
                            this.frameDataCount++;
                            break;
                        case 3:
                            this.grid[this.gridCount] = record;
                            this.gridCount++;
                            break;
                        case 4:
                            this.paletteData[this.paletteCount] = record;
                            this.paletteCount++;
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
                // An empty store is seeded by clearRecords, which writes a fresh settings record.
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
        // Settings record layout is byte 0 type 5, byte 1 blinkTicks, byte 2 jumpLimit code, byte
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
            // Only the low 8 bits are kept, and loadSettings reads them back sign-extended: 7
            // returns as 7, but 200 returns as -56.
            settings[1] = (byte) this.blinkTicks;
            
            // 65 is stored as 1 and 69 as 2. Every other jumpLimit is stored as 0 and reloads as
            // 24.
            switch(this.jumpLimit)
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
            
            if(audioOk)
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
        // The first type 5 record wins. If the store has records but none of type 5, the current
        // fields are kept.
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
                        this.blinkTicks = record[1];
                        
                        // This is the inverse of the encoding in saveSettings; an unknown code
                        // gives 24.
                        switch(record[2])
                        {
                            case 1:
                                this.jumpLimit = 65;
                                break;
                            case 2:
                                this.jumpLimit = 69;
                                break;
                            default:
                                this.jumpLimit = 24;
                        }
                        
                        // Any nonzero byte enables audio.
                        audioOk = (record[3] != 0);
                        break;
                    }
                }
                
                // Close
                recordStore.closeRecordStore();
            }
            else
            {
                // If doesn't exist, init new store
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
    public static void deleteLevelRecord()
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
                // it writes match only while (byte) cameraX is 0.
                for(int index = 0; index < enumeration.numRecords(); index++)
                {
                    recordId = enumeration.nextRecordId();
                    record = recordStore.getRecord(recordId);
                    
                    // Type 1 record whose slot byte matches
                    if(record[0] == 1 && record[3] == (byte) cameraX)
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
                // The enumeration is not kept updated, so numRecords keeps its starting count and
                // every ID is still visited while records are deleted.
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
        this.setScreen(24);
        // Settings are rewritten after the deletion, so the store ends with a single type 5 record
        // holding blinkTicks 0.
        this.blinkTicks = 0;
        this.saveSettings();
    }

    /**
     * Setup cases such as 1, 4, 6 and 13 run once and move to the polling case after them. 15, 17
     * and 19 share one setup and lead to updateGameStatus. Values not listed do nothing.
     */
    public void runStateStep()
    {
        switch(this.hintLevel)
        {
        case 0:
            this.createButtons();
            changeState(2, 1, -1);
            startTrackInternal(0, true, 1);
            break;
        case 1:
            this.setTextStyle(0, 1, 8);
            this.resetGameState();
            this.hintLevel = 2;
            break;
        case 2:
            this.refreshScreen();
            break;
        case 4:
            this.resetScrollState();
            this.hintLevel = 5;
            break;
        case 5:
            this.updateAndCheck();
            break;
        case 6:
            this.resetMenuState();
            this.hintLevel = 7;
            break;
        case 7:
            this.refreshMenu();
            break;
        case 8:
            drawDialog(getStringResource(4587561), 7, 6);
            break;
        case 9:
            drawDialog(getStringResource(4587561), 9, 8);
            break;
        case 10:
            drawDialog(getStringResource(4587562), 3, 2);
            break;
        case 11:
            this.updateMenuScreen(false);
            break;
        case 12:
            this.handleToggleInput();
            break;
        case 13:
            this.buildPages();
            this.hintLevel = 14;
            break;
        case 14:
            this.updatePageList();
            break;
        case 15:
            this.handleNextState();
            this.hintLevel = 16;
            break;
        case 17:
            this.handleNextState();
            this.hintLevel = 18;
            break;
        case 19:
            this.handleNextState();
            this.hintLevel = 20;
            break;
        case 16:
        case 18:
        case 20:
            this.updateGameStatus();
            break;
        case 22:
            drawDialog(getStringResource(4849673), 10, 11);
            break;
        case 23:
            this.startNewGame();
            this.hintLevel = 26;
            break;
        case 24:
            this.prepareRecordList();
            cameraX = 0;
            headerTitle = getStringResource(4849687);
            this.loadRecords();
            this.hintLevel = 25;
            break;
        case 25:
            this.handleToggleInput();
            break;
        case 26:
            this.updateDisplay();
            break;
        case 27:
            this.resetInput();
            this.hintLevel = 28;
            break;
        case 28:
            this.refreshIfDirty();
            break;
        case 29:
            drawDialog(getStringResource(isKeyActive(ammo) ? 4784159 : 4784158), 1, 0);
            break;
        case 30:
            this.gameMode = 0;
            this.initSession();
            this.hintLevel = 31;
            break;
        case 31:
            this.handleOptionInput();
            break;
        case 32:
            headerTitle = getStringResource(4849686);
            this.resetLevelCounter();
            this.hintLevel = 33;
            break;
        case 33:
            this.handleToggleInput();
            break;
        case 40:
            this.gameMode = 0;
            this.resetKeyStates();
            this.hintLevel = 41;
            break;
        case 41:
            this.updateIfDirty();
            break;
        case 42:
            this.showResults();
            this.hintLevel = 43;
            break;
        case 43:
            this.drawTitleScreen();
            break;
        default:
            break;
        }
    }

    public void runSubStep()
    {
        switch(this.hintLevel)
        {
        case 0:
            this.initConfirmDialog();
            changeState(6,1, -1);
            break;
        case 1:
            this.updateConfirmDialog();
            break;
        default:
            break;
        }
    }

    public void runCommandStep()
    {
        switch(this.hintLevel)
        {
        case 0:
            // actionCode is 5 only for the duration of drawTitle and is set back to 0 right after.
            actionCode = 5;
            this.drawTitle();
            actionCode = 0;
            switch(ammo)
            {
            case 4784148:
                this.setScreen(24);
                this.saveSettings();
                changeState(3,8, -1);
                break;
            case 4784149:
                if(isKeyActive(ammo))
                {
                    // Already purchased
                    this.setScreen(65);
                    this.saveSettings();
                    changeState(3,8, -1);
                    break;
                }
                // The deduction is not checked against score here, so score can drop below zero.
                // The bit set in blinkTicks is then persisted through saveSettings.
                score -= 2000;
                handleStorage(1);
                blinkTicks |= 1;
                this.setScreen(65);
                this.saveSettings();
                changeState(3,8, -1);
                break;
            case 4784151:
                if(isKeyActive(ammo))
                {
                    // Already purchased
                    this.setScreen(69);
                    this.saveSettings();
                    changeState(3,8, -1);
                    break;
                }
                score -= 7000;
                handleStorage(1);
                blinkTicks |= 2;
                this.setScreen(69);
                this.saveSettings();
                changeState(3,8, -1);
                break;
            case 4784153:
                // This option has no isKeyActive check, so it deducts 4000 every time it is
                // chosen.
                score -= 4000;
                handleStorage(1);
                blinkTicks |= 4;
                this.saveSettings();
                changeState(3,8, -1);
                break;
            }
            break;
        case 1:
            dirtyScreen = true;
            changeState(2,28, -1);
            firstRun = true;
            break;
        case 2:
            if(easyMode && gameOver)
            {
                // cursorPos is only ever raised to lastScore here, never lowered.
                if(this.cursorPos < lastScore)
                {
                    this.cursorPos = lastScore;
                }
                
                // flagHighBit is set once score reaches 5000 and is not cleared in this method.
                if(score >= 5000)
                {
                    this.flagHighBit = true;
                }
                
                handleStorage(1);
                
                // This path returns before the title is drawn; the other path draws it with
                // actionCode 5.
                this.runGc();
                System.gc();
                
                changeState(2,1, -1);
                return;
            }
            
            // Show name entry if high score in normal mode
            if(!easyMode && this.hasHighScore())
            {
                this.stopGameplay();
                canRetry = false;
                changeState(3,27, -1);
                break;
            }
            
            this.runGc();
            System.gc();
            
            actionCode = 5;
            this.drawTitle();
            actionCode = 0;
            
            changeState(2,1, -1);
            break;
        case 3:
            changeState(2,7, -1);
            firstRun = true;
            break;
        case 4:
            changeState(3,36, -1);
            gameOver = true;
            break;
        case 5:
            // A non-easy round ends through endRound once lastScore reaches gridWidth - 1, with 2
            // for difficulty 0 and 3 otherwise. Easy mode wins at exactly 10, and anything else is
            // a loss. resetRound runs in every case.
            if(!easyMode && lastScore == gridWidth - 1)
            {
                if(difficulty == 0)
                {
                    endRound(2);
                }
                else
                {
                    endRound(3);
                }
            }
            else if(easyMode && lastScore == 10)
            {
                winGame();
            }
            else
            {
                loseGame();
            }
            
            resetRound();
            break;
        case 6:
        case 8:
            running = false;
            break;
        case 7:
            changeState(2,7, -1);
            firstRun = true;
            break;
        case 9:
            changeState(2,2, -1);
            firstRun = true;
            break;
        case 10:
            changeState(2,25, -1);
            break;
        case 11:
            actionCode = 5;
            this.drawTitle();
            actionCode = 0;
            
            deleteLevelRecord();
            
            changeState(2,30, -1);
            break;
        case 14:
            changeState(2,7, -1);
            firstRun = true;
            break;
        case 15:
            // Non-easy mode restarts from zero, while easy mode restores savedScore.
            if (!easyMode)
            {
                score = 0;
                lastScore = 0;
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

    public void runUpdateStep()
    {
        switch(this.hintLevel)
        {
        case 0:
            this.initResultScreen();
            this.hintLevel = 1;
            break;
        case 1:
            this.updateResultScreen();
            break;
        default:
            break;
        }
    }

    public void runTickStep()
    {
        switch(this.hintLevel)
        {
        case 0:
            this.restartGame();
            break;
        case 2:
            // Input state is cleared so keys held during the change are not read as new presses.
            showFinalScreen();
            hintLevel = 3;
            menuIndex = defaultMenuIndex;
            pressedKeys = 0;
            prevKeys = 0;
            charCount = 0;
            charIndex = 0;
            break;
        case 3:
            this.handleTransition();
            break;
        case 4:
            this.showStartScreen();
            changeState(3,5, -1);
            break; 
        case 5:
            this.dispatchMenuInput();
            break;
        case 6:
            this.checkPageFlip();
            break;
        case 7:
            this.runMenuStep();
            break;
        case 8:
            this.drawMainMenu();
            break;
        case 13:
            addStackItems(-1);
            message = getStringResource(4653089);
            shuffleKeys();
            
            resumeMenu();
            changeState(3,20, -1);
            break;
        case 14:
            cursorItem.setPosition(0,0);
            
            message = getStringResource(4653084);
            
            addStackItems(-3);
            
            bonusReady = true;
            changeState(3,20, -1);
            
            break;
        case 15:
            message = getStringResource(4653090);
            
            addStackItems(-4);
            
            addTime(20000);
            
            resumeMenu();
            break;
        case 16:
            cheatActive = true;
            message = getStringResource(4653085);
            checkWordMatch();
            break;
        case 18:
            this.advanceStage();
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
            drawPauseScreen();
            changeState(3,22, -1);
            break;
        case 22:
            if(dirtyScreen)
            {
                dirtyScreen = false;
                drawPauseScreen();
            }
            
            drawBlinkingIcon(64, 101);
            
            // Newly pressed key within the mask
            if((pressedKeys & ~prevKeys & 0x400040) != 0)
            {
                // pressedKeys & ~prevKeys keeps keys that are down now but were not on the
                // previous tick, so a held key fires only once. 0x400040 limits this to those mask
                // bits.
                resetTimer();
                // For example, timeLeft 5000 gives 25000.
                lastFlashTime = (timeLeft + 20000);
                changeState(3,20, -1);
            }
            break;
        case 25:
            this.resetLevel();
            bossMode = true;
            changeState(3,40, -1);
            break;
        case 26:
            this.enterLevel();
            break;
        case 27:
            this.resetNameInput();
            changeState(3,28, -1);
            break;
        case 28:
            this.drawNameEntry();
            break;
        case 29:
            this.nextWave();
            bossMode = false;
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
            this.drawTitle();
            break;
        case 35:
            controlStrip();
            break;
        case 36:
            resetRound();
            changeState(3,20, -1);
            break;
        case 37:
            drawDialog(getStringResource(4653056), 5, 4);
            break;
        case 39:
            this.handleInput();
            break;
        case 40:
            if((pressedKeys & ~prevKeys) != 0)
            {
                // Any key newly pressed this tick counts, without the mask used in case 22.
                stopGameplay();
                changeState(3,39, -1);
            }
            break;
        case 41:
            if(elapsedTime >= deadline)
            {
                // This fires once elapsedTime reaches deadline. timerRunning is cleared and a full
                // repaint forced before the state changes.
                this.stopGameplay();
                resetMenuCount(); 
                clearLevelState(); 
                
                drawCentered(getStringResource(4587520), 64, 112, 0);
                
                redrawCount++;

                timerRunning = false;
                firstRun = true;

                changeState(3,37, -1);
            }
            break;
        case 45:
            this.typeMessage();
            break;
        case 46:
            // This waits 1500 ms past deadline. In non-easy mode, lastScore == stageCount - 1 ends
            // through endRound(4) instead of loseGame.
            if(elapsedTime - deadline > 1500L)
            {
                if(!easyMode && lastScore == stageCount - 1)
                {
                    endRound(4);
                    break;
                }
                loseGame();
            }
            break;
        case 48:
            drawDialog(getStringResource(4587553) + ":|" + getStringResource(4653105), 14, 15);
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
        // frameStart takes the previous reading before clockMillis is refreshed, so deltaMillis is
        // the time since the last call; readings of 1000 then 1033 give 33. On the first call
        // clockMillis is still 0, and the whole clock time does not fit the int cast.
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
        // The clip covers the 128 by 128 area; screens other than 0 and 3 paint nothing.
        this.graphics.setClip(0, 0, 128, 128);
        switch(screen)
        {
            case 0:
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 128, 128);
                // Anchor 3 is HCENTER | VCENTER, so the image is centred on 64, 64.
                this.graphics.drawImage(getImageResource(53), 64, 64, 3);
                break;
            case 3:
                // Painting the background
                this.graphics.setColor(16777215);
                // The colour set above is 0xFFFFFF, white.
                this.graphics.fillRect(0, 0, 128, 128);
                
                // Display string centered at the top
                this.graphics.setColor(0);
                // 16 | 1 is TOP | HCENTER.
                this.graphics.drawString("Copyright...", 64, 0, 16 | 1);
                break;
        }
    }
    
    /**
     * Called when the canvas is hidden (minimized or call received)
     */
    public void hideNotify()
    {
        // GameMidlet.paused makes repeated hide calls do nothing. initialized is set so the next
        // showNotify restores the screen.
        if(!GameMidlet.paused)
        {
            GameMidlet.paused = true;
            this.stopPlayer();
            this.stopPlayer();
            this.initialized = true;
        }
    }
    
    /**
     * Called when the canvas is shown again after being hidden
     */
    public void showNotify()
    {
        // This acts only after hideNotify has set initialized, and clears it first so a second
        // show does nothing. States listed below that stop play move on through changeState(2, 6);
        // the rest only force a repaint. paused is cleared last.
        if(this.initialized)
        {			
            this.initialized = false;
            deadFlag = false;
            switch(bonusLevel)
            {
                case 2:
                    switch(this.hintLevel)
                    {
                        case 7:
                            this.redrawCount++;
                            stopGameplay();
                            changeState(2,6, -1);
                            break;
                        default:
                            firstRun = true;
                            dirtyScreen = true;						
                            break;
                    }
                    break;
                case 3:
                    switch(this.hintLevel)
                    {
                        case 6:
                            // The current page icon is locked across releaseResources and the
                            // background redraw, then unlocked and released again.
                            lockResource(this.iconIds[this.cursor]);
                            releaseResources();
                            this.drawBackground();
                            unlockResource(this.iconIds[this.cursor]);
                            releaseResources();
                            this.dispatchMenuInput();
                            break;
                        case 7:
                        case 18:
                        case 43:
                            this.drawTitle();
                            break;							
                        case 20:
                            this.redrawCount++;
                            this.stopGameplay();
                            changeState(2,6, -1);
                            break;
                        case 35:
                            // Only state 35 sets deadFlag before stopping.
                            deadFlag = true;
                            this.redrawCount++;
                            this.stopGameplay();
                            changeState(2,6, -1);
                            break;				
                        case 37:
                            this.stopGameplay();
                            firstRun = true;	//Force paint
                            break;
                        default:
                            firstRun = true;
                            dirtyScreen = true;						
                            break;
                    }
                    break;
                default:
                    firstRun = true;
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
        // A press pushes the key mask with 1, a release with 0.
        pushKeyEvent(keyToMask(keyCode),1);
    }
    
    /**
     * Key callback for key release
     * @param keyCode Encoded key value
     */
    public void keyReleased(int keyCode)
    {
        pushKeyEvent(keyToMask(keyCode),0);
    }
}
