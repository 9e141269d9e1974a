import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static int energy;

    private static Object[] resources;
    private static byte[] buffer;
    private static int[] keyStates;

    private Player musicPlayer = null;
    private boolean musicPlaying = false;
    private int lastKeyCode = -1;

    private static Font smallFont;
    private static Font largeFont;

    private static byte phase2;
    private static byte phase;
    private static byte lineHeight;
    private static int hitCount = 0;
    private static int counter = 0;
    private static int lastColor = -1;

    public int redrawCount;
    public static int frameCount2;
    public int attempts;
    public int[] extraValues;
    public static int gridWidth;
    public static int coinCount;
    public int[] buffer2;
    public static int lastKey2;
    public boolean needsRedraw;
    public boolean alternateMode;
    public boolean gameOver2;
    public static int actionCode;
    public static long deadline;
    public static boolean debugMode;
    public static int[] animCounters;
    public static int[] scores;
    public static int difficulty = 0;
    public static int codeLength;
    public static byte difficulty3 = 0;
    public static int initialEnergy;
    public static int collected;
    public static int[] columnOffsets;
    public static int[] counters;
    public static boolean[] done;
    public static boolean dirty;
    public static boolean gameOver;
    public static int[] animFrames;
    public static int mapWidth;
    private static boolean dirtyScreen;

    private int[] keyBuffer = {-1, -1, -1, -1, -1};
    private int keyRepeat;

    public Tile[] enemies;
    public static int bossHp;
    public static int bonusTimer;
    public static int bonusCount;
    public static int hints = 5;
    public static boolean playing = true;
    public static boolean bonusAllowed;

    public byte[][] records = new byte[5][12];
    public byte[][] frameData = new byte[10][12];
    public byte[][] grid = new byte[10][12];
    public byte[][] paletteData = new byte[10][12];

    private int countA2;
    private int countA;
    private int countB;
    private int countC;

    private static int cameraX;
    private boolean hintActive;
    private int difficultyIndex = 0;
    public static boolean easyMode = true;
    public static boolean drawBoardFlag = true;
    public static boolean animateEnabled = true;
    private long elapsedTotal;
    private long lastFlashTime;

    public int[][] buttonRects = {{1, 1, 4653096}, {3, 1, 4653097}, {4, 1, 4653098}, {6, 1, 4653099}};
    public int[][] buttonEnabled = {{27, 117, 1}, {50, 117, 0}, {77, 117, 1}};

    public static Animation digitCell;
    public static Animation loseAnimation;
    public static Animation[] letterBlinks;
    public static Animation currentMenu;
    public static Animation[] banks;
    public static Animation cursorItem;
    public static Animation optionsScreen;
    public static Animation[] levelScreens;
    public static Animation[] cells;

    private boolean hintShown;
    private int scrollPos;
    public static boolean canRetry;

    public String[] labels = null;
    public Tile[] entries = new Tile[6];
    public Tile menu;
    public Tile[] answers;
    public Tile[] coins;
    public Tile[] menuButtons = new Tile[3];

    public static boolean flipping;
    public int dictionarySize;
    public int activeCount;
    public int hintCount = 0;
    public int buttonIndex = 0;
    public int focusIndex = 1;
    public Tile activeCard = null;
    public int difficulty2 = 0;
    public byte direction = 0;
    public int fadeTime = 20;
    public byte dragState = 0;
    public int dragIndex = -1;
    public int dragSteps;
    public int counter2;
    public int frameCount;
    public int ammo;
    public boolean dragHorizontal;
    public static int gridSize = 25;
    public static int bestScore;
    private int screenWidthPx;
    private int exitCode;
    public byte dirX;
    public byte dirY;
    public byte animStep2;
    public byte animPhase2;
    private boolean cheatActive;
    private boolean bonusReady;
    private boolean bonusEvent;
    private boolean hardMode;
    private boolean isActive;
    private boolean blinkRunning;
    public static byte[] letterCodes = {0, 3, 3, 2, 0, 5, 2, 5, 0, 7, 6, 1, 3, 0, 0, 3, 7, 0, 0, 0, 0, 5, 5, 7, 5, 7};
    public static byte[] durationTable = {3, 5, 6, 9, 10, 15, 20, 25};
    public int idleTicks = 0;
    public boolean isTouched = false;
    public Tile currentCard = null;
    public static int score = 0;
    public int[] channelMap = {0, 1};
    public int animStep = 0;
    public boolean hasTimer = false;
    public boolean changed = false;
    public static int timeLeft = 0;
    public int fadeTimer = 0;
    public int[] ordering = {0, 1};
    public int pendingAction = 0;
    public static int lastTime;
    public int deathCount = 0;
    public static int boardSize = 25;
    public int flashCounter = 0;
    public static String message = null;
    public String lastMessage = null;
    public static int lastCommand = -1;
    public static int lastScore = 0;
    private int cursorPos;
    private int dragStartY;
    private int[] rowHeights;
    private int[] rankTable;
    public int cursorIndex = -1;
    public int[] laneOffsets = {54, 50, 46, 42};
    public short[] lengthScores = {500, 375, 250, 150, 100, 50};
    public static int[][] colorPalette = {{10878976, 16220545, 4784128}, {11711154, 16579836, 8289918}};
    public int animationTick;
    public int cursor = 0;
    public int pageIndex = 0;
    public int[][] boardNormal;
    public int[][] boardSpecial;
    public int[][] boardHard;
    private static int lastEvent = -1;
    private static int lastKey = -1;
    private static int cursorX;
    private static int savedState;
    private static int cursorY2;
    private int savedScore;
    private static String headerTitle;
    public int[][] highScores;
    public int[] iconIds = {61, 63, 58, 60, 59, 56, 55, 57, 62, 64};
    public int[] digitKeyCodes = {88, 89, 90, 91, 92, 93, 94, 95, 96, 97};
    public int[] iconIdsAlt = {75, 76, 77, 78, 79, 80, 81, 82, 83, 84};
    public int fadeState = 0;
    public int cursorY;
    public int currentIcon = -1;
    public static int prevKeys;
    public static int pendingLevel;
    public static int menuIndex;
    public static int bestScore2;
    public static int charCount;
    public static int charIndex;
    public static int[] flagsBuffer = new int[16];
    private static int[][] menuItems = new int[10][2];
    private static int menuCount;
    private static int menuSelection;
    private static int pendingSelection = -1;
    private static int gameTimeMs;
    public static boolean running;
    private static boolean firstRun = true;
    public long blinkStartTime = -1L;
    private boolean blinkOn = true;
    private int shakeTimer = 0;
    private int iconOffset = 0;
    private int charCursor;
    private int gameMode;
    private static char[] charBuffer = new char[3];
    private int bestRank;
    private boolean flagHighBit;
    private int blinkTicks;
    private int jumpLimit = 24;
    private long blinkStart = -1L;
    private boolean blinkA;
    private boolean blinkB;
    private boolean blinkC;
    public String[][] pageTexts = new String[3][];
    public int[][] pageOrder = new int[3][];
    public int animPhase = 0;
    private int confirmTimer;
    private int itemIndex;
    private String[] dialogLines;
    private int itemPrice;
    private byte currentStep;
    private byte itemRarity;
    private byte itemLevel;
    private String itemLabel;
    private int arrowIndex;
    public String[] helpLines;
    public boolean running2 = true;
    public boolean initialized = false;
    public static boolean audioOk = true;
    public static boolean sfxEnabled = true;
    public Image backBuffer = null;
    public Graphics graphics = null;
    public volatile boolean isRunning;
    private long clockMillis;
    private long frameStart;
    private long elapsedTime;
    private int frameTicks;
    private int deltaMillis;
    private Font hudFont = Font.getFont(32, 1, 0);
    public static Tile[] entities = null;
    public static Random random;
    public static int extraLives = -1;
    public static boolean bossMode;
    private static Command leftCommand;
    private static Command backCommand;
    private static Command nullCommand;
    private static Command exitCommand;
    private static Command okCommand;
    public static long startTime = -1L;
    public static long elapsedTime2 = 0L;
    public static long bestTime = 0L;
    public byte hintLevel = 0;
    public byte bonusLevel = 0;
    public byte bossPhase = 0;
    public static RecordStore recordStore;
    public static boolean initializedStatic;

    public static byte[] getByteResource(int i) {
        return (byte[]) resources[i];
    }

    public static Image getImageResource(int i) {
        return (Image) resources[i];
    }

    public static String getStringResource(int i) {
        // The high 16 bits choose the resource and the low 16 bits the string, so (5 << 16) | 3 is
        // string 3 of resource 5.
        return ((String[]) resources[i >>> 16])[i & 0xFFFF];
    }

    // Returns the index of the resource file that holds resource i.
    private static int findGroup(int i) {
        // Subtracts file sizes until i goes negative. With sizes 13 and 57, index 12 is in file 0
        // and index 13 in file 1. i is expected within 0..165.
        int j = -1;
        do
            i -= keyStates[++j];
        while (i >= 0);
        return j;
    }

    /**
     * Big-endian base-128: each byte gives 7 bits, and a set high bit means more bytes follow, so
     * 0x81 0x00 gives 128. A read error returns the bits gathered so far.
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
     * Bytes readVarInt consumes for i: 0..127 take 1 and 128..16383 take 2; 0 still counts as 1.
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
     * Writes i big-endian and returns 4, so callers can advance their position by the result.
     */
    private static int writeBigEndianInt(byte[] arr, int offset, int i) {
        arr[offset++] = (byte) (i >>> 24);
        arr[offset++] = (byte) (i >>> 16);
        arr[offset++] = (byte) (i >>> 8);
        arr[offset] = (byte) i;
        return 4;
    }

    /**
     * keyStates 0..4 hold the record counts of files "/0".."/4" and must sum to 166, the size of
     * resources and buffer. Entries 5..9 count pending loads and 10..14 pending frees, per file.
     */
    public static void initResources() {
        energy = 1;
        resources = new Object[166];
        buffer = new byte[166];
        keyStates = new int[15];
        keyStates[0] = 13;
        keyStates[1] = 57;
        keyStates[2] = 28;
        keyStates[3] = 15;
        keyStates[4] = 53;
    }

    public static void lockResource(int resourceIndex) {
        // Bit 1 of a slot means requested and bit 2 means loaded, so a second lock does nothing. A
        // slot that is still loaded had a free queued by unlockResource, so locking it cancels
        // that free instead of queuing a load.
        if ((buffer[resourceIndex] & 1) == 0) {
            buffer[resourceIndex] |= 1;
            int group = findGroup(resourceIndex);
            if ((buffer[resourceIndex] & 2) == 0) {
                keyStates[group + 5]++;
            } else {
                keyStates[group + 10]--;
            }
            if (energy == 1) {
                energy = 2;
            }
        }
    }

    public static void unlockResource(int resourceIndex) {
        // Mirror of lockResource: a loaded slot queues a free, and an unloaded one cancels its
        // queued load. Nothing is freed or read until readResourceTable runs.
        if ((buffer[resourceIndex] & 1) != 0) {
            buffer[resourceIndex] &= ~1;
            int group = findGroup(resourceIndex);
            if ((buffer[resourceIndex] & 2) != 0) {
                keyStates[group + 10]++;
            } else {
                keyStates[group + 5]--;
            }
            if (energy == 1) {
                energy = 2;
            }
        }
    }

    // Frees resources no longer requested, then loads the requested ones from the packed files "/0".."/4".
    public static void readResourceTable() {
        // energy doubles as the loader state: 1 idle, 2 requests changed since the last load, 3
        // freeing, 4 loading. lockResource and unlockResource only raise 1 to 2.
        energy = 3;
        int i = 0;
        for (int j = 0; j < 5; j++) {
            int k = keyStates[j];
            while (keyStates[j + 10] > 0) {
                // A slot is freed only when it is loaded (bit 2) and no longer requested (bit 1
                // clear). The walk stops as soon as this file's pending-free count reaches zero.
                if ((buffer[i] & 3) == 2) {
                    resources[i] = null;
                    buffer[i] &= ~2;
                    keyStates[j + 10]--;
                }
                i++;
                k--;
            }
            // k holds the file's slots not yet walked, so i lands on the next file's first index.
            // For example, file 0 has 13 slots; if the frees end after 4 slots, k is 9 and i
            // becomes 13.
            i += k;
        }
        System.gc();
        energy = 4;
        i = 0;
        for (int j = 0; j < 5; j++) {
            int k = keyStates[j];
            if (keyStates[j + 5] > 0) {
                try {
                    // File "/j" holds its keyStates[j] records in index order, each prefixed by a
                    // varint byte length. Unwanted records are skipped by that length so the
                    // stream stays aligned.
                    DataInputStream stream = new DataInputStream(new Object().getClass()
                            .getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(j)).toString()));
                    while (keyStates[j + 5] > 0) {
                        int len = readVarInt(stream);
                        // Bits 1 and 2 equal to 1 means requested but not yet loaded; every other
                        // record is skipped.
                        if ((buffer[i] & 3) == 1) {
                            // dataLen counts the record bytes still unread after the type byte.
                            // Each field read below subtracts its size, so the remainder ends up
                            // as the compressed data length.
                            int dataLen = len;
                            int type = stream.readUnsignedByte();
                            dataLen--;
                            switch (type) {
                                case 3: {
                                    // Type 3 is a string array: a varint count, then for each
                                    // string a varint byte length and the bytes, decoded with the
                                    // platform default encoding.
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
                                    // paletteSize2 is the number of extra bytes the rebuilt PNG
                                    // needs beyond the stored bytes. These cover the signature,
                                    // the chunk headers and the fixed chunks. The varint's own
                                    // bytes come out of dataLen first, so imgData is sized as the
                                    // remaining record bytes plus that extra.
                                    dataLen -= varIntSize(paletteSize2);
                                    byte[] imgData = new byte[dataLen + paletteSize2];
                                    int srcPos = 0;
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0x89504E47);
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0x0D0A1A0A);
                                    srcPos += writeBigEndianInt(imgData, srcPos, 13);
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0x49484452);

                                    int width2 = readVarInt(stream);
                                    dataLen -= varIntSize(width2);
                                    srcPos += writeBigEndianInt(imgData, srcPos, width2);
                                    int height2 = readVarInt(stream);
                                    dataLen -= varIntSize(height2);
                                    srcPos += writeBigEndianInt(imgData, srcPos, height2);

                                    int flags = stream.readUnsignedByte();
                                    dataLen--;
                                    // Bit depth is 1 shifted by the high nibble of flags, so a
                                    // nibble of 3 gives 8. The low two bits choose grayscale
                                    // (color type 0) or indexed (color type 3).
                                    imgData[srcPos++] = (byte) (1 << (flags >>> 4));
                                    int paletteMode = flags & 3;
                                    imgData[srcPos++] = (byte) (paletteMode == 0 ? 0 : 3);
                                    // Compression, filter and interlace stay 0 because a new array
                                    // is zero-filled.
                                    srcPos += 3;

                                    // The IHDR CRC is copied from the stream, not computed.
                                    srcPos += writeBigEndianInt(imgData, srcPos, stream.readInt());
                                    dataLen -= 4;

                                    // Mode 1 writes a fixed 9-byte PLTE. The five skipped zero
                                    // bytes plus 00 FF FF FF give the entries black, black, white,
                                    // followed by that chunk's fixed CRC.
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
                                        int paletteSize = stream.readUnsignedByte() * 3;
                                        dataLen--;
                                        // An entry count of 0 stands for 256 entries, that is 768
                                        // bytes.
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
                                            // Each entry is stored as 12-bit RGB, one nibble per
                                            // channel, scaled to 8 bits by 255/15: nibble 15 gives
                                            // 255 and nibble 8 gives 136.
                                            imgData[srcPos++] = (byte) ((rgb12 >>> 8) * 255 / 15);
                                            imgData[srcPos++] = (byte) ((rgb12 >>> 4 & 0xF) * 255 / 15);
                                            imgData[srcPos++] = (byte) ((rgb12 & 0xF) * 255 / 15);
                                        }
                                        srcPos += writeBigEndianInt(imgData, srcPos, stream.readInt());
                                        dataLen -= 4;
                                    }

                                    // Flag bit 4 adds a one-byte tRNS chunk. The skipped byte
                                    // stays 0, so palette entry 0 is fully transparent.
                                    if ((flags & 4) != 0) {
                                        int sub = srcPos;
                                        srcPos += writeBigEndianInt(imgData, sub, 1);
                                        sub = srcPos;
                                        srcPos += writeBigEndianInt(imgData, sub, 0x74524E53);
                                        srcPos++;
                                        srcPos += writeBigEndianInt(imgData, srcPos, 0x40E6D866);
                                    }

                                    // Reserves the 4-byte IDAT CRC that follows the data, so what
                                    // is left in dataLen is the compressed data length, written as
                                    // the chunk length.
                                    dataLen -= 4;
                                    int sub = srcPos;
                                    srcPos += writeBigEndianInt(imgData, sub, dataLen);
                                    sub = srcPos;
                                    srcPos += writeBigEndianInt(imgData, sub, 0x49444154);
                                    sub = srcPos;
                                    srcPos += stream.read(imgData, sub, dataLen);
                                    dataLen -= dataLen;
                                    srcPos += writeBigEndianInt(imgData, srcPos, stream.readInt());
                                    dataLen -= 4;

                                    // IEND is always the same 12 bytes: zero length, type and its
                                    // fixed CRC.
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0);
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0x49454E44);
                                    srcPos += writeBigEndianInt(imgData, srcPos, 0xAE426082);
                                    // Only the srcPos bytes actually written are passed on.
                                    resources[i] = Image.createImage(imgData, 0, srcPos);
                                    Object png = null;
                                    break;
                                default:
                                    byte[] data = new byte[dataLen];
                                    stream.read(data);
                                    resources[i] = data;
                                    Object raw = null;
                                    break;
                            }
                            // Sets the loaded bit and counts one pending load as done. gc and
                            // yield after each record return memory and let other threads run
                            // during long loads.
                            buffer[i] |= 6;
                            keyStates[j + 5]--;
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
            // This is also reached after an exception inside the file. k still counts the slots
            // not walked, so the next file starts at the right index. Any loads left for this file
            // stay counted as pending.
            i += k;
        }
        energy = 1;
    }

    private void stopMusicFlag() {
        musicPlaying = false;
    }

    private Player createPlayer(int resourceId) {
        Player player = null;
        ByteArrayInputStream stream = new ByteArrayInputStream(getByteResource(resourceId));
        try {
            if (stream != null) {
                // Exceptions are swallowed, leaving null as the result.
                player = Manager.createPlayer(stream, "audio/midi");
                stream.close();
                Object closed = null;
            }
        } catch (Exception ignored) {
        }
        return player;
    }

    private void playTrack(int index) {
        int track = trackIdFor(index);
        if (track != -1) {
            // If the same track is already prepared, it is only stopped. Otherwise the current
            // player is closed, and a new one is realized and prefetched from the byte resource.
            if (lastKeyCode == track && musicPlayer != null) {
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
                        lastKeyCode = track;
                    }
                } catch (Exception ignored) {
                }
            }
        } else {
            stopPlayer();
        }
    }

    private void startTrack(int index, boolean loop) {
        // The second argument is passed on as force.
        startTrackInternal(index, loop, 1);
    }

    private void startTrackInternal(int index, boolean force, int volume) {
        if (audioOk && index != -1) {
            if (musicPlayer != null) {
                // State 400 is Player.STARTED. Without force, a call made while a track is started
                // does nothing; if the player has stopped on its own, the flag is cleared.
                if (!force && musicPlaying) {
                    if (musicPlayer.getState() == 400) return;
                    musicPlaying = false;
                }
                // Even when forced, the same track is not restarted while it is still started.
                if (musicPlayer.getState() == 400 && lastKeyCode == trackIdFor(index)) return;
            }
            try {
                playTrack(index);
                if (musicPlayer != null) {
                    musicPlaying = true;
                    musicPlayer.start();
                }
            } catch (Exception ignored) {
            }
        }
    }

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

    private void loadAllResources() {
        // Indices 98..112 are exactly the 15 records of file "/3" (13 + 57 + 28 = 98), so this
        // reads that whole file in one pass.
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
        // playTrack treats as stop.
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

    public static int readShortLE(byte[] arr, int i) {
        // Unsigned 16-bit little-endian: bytes 0x34, 0x12 give 0x1234.
        return ((arr[i] & 0xFF) << 0) + ((arr[i + 1] & 0xFF) << 8);
    }

    public static int readIntBE(byte[] arr, int i) {
        // Big-endian; a first byte of 0x80 or more gives a negative int.
        return ((arr[i] & 0xFF) << 24) + ((arr[i + 1] & 0xFF) << 16) + ((arr[i + 2] & 0xFF) << 8) + ((arr[i + 3] & 0xFF) << 0);
    }

    private void initFonts() {
        // By the Font constants, largeFont is FACE_MONOSPACE, STYLE_BOLD, SIZE_SMALL and smallFont
        // is FACE_SYSTEM, STYLE_PLAIN, SIZE_LARGE. GameMidlet.canvas.graphics must already exist
        // when this runs.
        largeFont = Font.getFont(32, 1, 8);
        smallFont = Font.getFont(0, 0, 16);
        GameMidlet.canvas.graphics.setFont(largeFont);
    }

    private int stringWidth2(String s) {
        return GameMidlet.canvas.graphics.getFont().stringWidth(s);
    }

    private void setTextStyle(int a, int h, int lh) {
        // The values are stored as bytes, so anything over 127 wraps negative. lineHeight is the
        // step drawLines and drawLinesAt add per line.
        phase2 = (byte) a;
        phase = (byte) h;
        lineHeight = (byte) lh;
    }

    private byte getTextStyle() {
        return lineHeight;
    }

    // Returns the next '|'-separated token of s, or null once all tokens are read.
    private String nextToken(String s) {
        // State lives in the static hitCount and counter. Callers set hitCount to 0 before the
        // first token and cannot interleave two strings. counter is the next token's start, or -1
        // after the last token.
        if (hitCount == 0) counter = 0;
        if (counter == -1) return null;
        int found = 0;
        byte[] sArr = s.getBytes();
        hitCount = counter;
        while (hitCount < sArr.length) {
            if (sArr[hitCount] == (byte) '|') {
                found = 1;
                break;
            }
            hitCount++;
        }
        String token;
        if (found != 0) {
            if (hitCount - counter == 0) {
                token = "";
                counter = hitCount + 1;
                // Moving hitCount past 0 matters when the string starts with '|'. Otherwise the
                // next call would see hitCount 0, restart at the beginning and return the empty
                // first token forever.
                hitCount++;
            } else {
                token = s.substring(counter, hitCount);
                counter = hitCount + 1;
            }
        } else {
            // A trailing '|' yields a final empty token, so "a||b|" gives "a", "", "b", "".
            token = s.substring(counter, sArr.length);
            counter = -1;
        }
        // A token that is exactly %V or %v becomes the version text.
        if (token.compareTo("%V") == 0 || token.compareTo("%v") == 0) token = "1.0.6";
        return token;
    }

    /**
     * The token count is this number plus one.
     */
    private int countSeparators(String s) {
        int count = 0;
        byte[] sArr = s.getBytes();
        for (int i = 0; i < sArr.length; i++) {
            if (sArr[i] == (byte) '|') count++;
        }
        return count;
    }

    private int drawLines(String s, int x, int y, int color) {
        int lines = 0;
        hitCount = 0;
        while (true) {
            String token = nextToken(s);
            if (token == null) break;
            drawCentered(token, x, y, color);
            // Only the first line uses the passed color; later lines use lastColor.
            color = lastColor;
            y += lineHeight;
            lines++;
        }
        return lines;
    }

    private int drawLinesAt(String s, int x, int y, int color) {
        int lines = 0;
        hitCount = 0;
        while (true) {
            String token = nextToken(s);
            if (token == null) break;
            drawShadowText(token, x, y, color);
            color = lastColor;
            y += lineHeight;
            lines++;
        }
        return lines;
    }

    private int drawCentered(String s, int x, int y, int color) {
        int width = stringWidth2(s);
        // x is the centre: for width 37 the text starts at x - 18.
        drawShadowText(s, x - (width >> 1), y, color);
        return width;
    }

    private void drawShadowText(String s, int x, int y, int color) {
        // The clip is reset to the 128 x 128 area on each call. The shadow is drawn in black one
        // pixel right and one pixel down, then the text on top; anchor 20 is TOP | LEFT.
        GameMidlet.canvas.graphics.setClip(0, 0, 128, 128);
        GameMidlet.canvas.graphics.setColor(0);
        GameMidlet.canvas.graphics.drawString(s, x + 1, y, 20);
        GameMidlet.canvas.graphics.drawString(s, x, y + 1, 20);
        // Color 0 is drawn as white, so black text cannot be requested.
        if (color != 0) {
            GameMidlet.canvas.graphics.setColor(color);
        } else {
            GameMidlet.canvas.graphics.setColor(0xFFFFFF);
        }
        GameMidlet.canvas.graphics.drawString(s, x, y, 20);
    }

    private int maxLineWidth(String s) {
        int max = 0;
        // Measures with the font set on the Graphics at call time, and shares the token state the
        // same way drawLines does.
        hitCount = 0;
        while (true) {
            String token = nextToken(s);
            if (token == null) break;
            int width = stringWidth2(token);
            if (width > max) max = width;
        }
        return max;
    }

}
