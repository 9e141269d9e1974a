import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

   public static int screenMode;
   private static byte[] dataBuffer;
   private static Font smallFont;
   private static Font largeFont;
   private static byte soundSetting;
   private static int hitCount = 0;
   public int redrawCount;
   public int attempts;
   public int[] extraValues;
   public static int gridWidth;
   public static int coinCount;
   public static int actionCode;
   public static long deadline;
   public static int[] animCounters;
   public static int[] scores;
   public static int difficulty = 0;
   public static int codeLength;
   public static byte stateFlag = 0;
   public static int collected;
   public static int[] columnOffsets;
   public static int[] counters;
   public static boolean[] done;
   public static boolean dirty;
   public static int[] animFrames;
   private int[] keyBuffer = new int[]{-1, -1, -1, -1, -1};
   private int keyRepeat;
   public static int baseCount = 5;
   public static boolean playing = true;
   public static boolean bonusAllowed;
   public byte[][] frameData = new byte[10][12];
   public byte[][] grid = new byte[10][12];
   public byte[][] paletteData = new byte[10][12];
   private int nameSlot;
   private int countA;
   private int countB;
   private int countC;
   public static boolean easyMode = true;
   public static boolean drawBoardFlag = true;
   public static boolean animateEnabled = true;
   private long elapsedTotal;
   private long lastFlashTime;
   public int[][] buttonRects = new int[][]{{1, 1, 4653096}, {3, 1, 4653097}, {4, 1, 4653098}, {6, 1, 4653099}};
   public static Animation digitCell;
   public static Animation loseAnimation;
   public static Animation[] banks;
   public static Animation currentMenu;
   public static Animation[] levelScreens;
   public static Animation cursorItem;
   public static Animation optionsScreen;
   public static Animation[] cells;
   public static Animation[] letterBlinks;
   private boolean hintShown;
   private int scrollPos;
   public static boolean canRetry;
   public String[] labels = null;
   public Tile[] entries = new Tile[6];
   public Tile menu;
   public Tile[] answers;
   public static boolean flipping;
   public int dictionarySize;
   public int selectedItem = 0;
   public int itemCount = 0;
   public int difficulty2 = 0;
   public byte inputMode = 0;
   public int targetValue;
   public int highlightIndex;
   public static int frameDelay = 25;
   public static int keyCode;
   private int pageIndex;
   public byte dirX;
   private boolean bonusReady;
   public boolean isTouched = false;
   public static int score = 0;
   public int offsetY = 0;
   public static int timeLeft = 0;
   public int hintCount = 0;
   public static int stepDelay = 25;
   public static String message = null;
   public static int lastCommand = -1;
   public static int stageIndex = 0;
   public int menuIndex;
   private static int pendingState = -1;
   private static int tickCount;
   public static int prevKeys;
   public static int pressedKeys;
   public static int heldKeys;
   private static int scrollOffset;
   private int charCursor;
   private int gameMode;
   private static char[] charBuffer = new char[3];
   private int bestRank;
   private boolean flagHighBit;
   private int selectTimer;
   private int menuResource = 24;
   public int sceneIndex = 0;
   private int inputDelay;
   private int screenIndex;
   public Graphics graphics = null;
   private long clockMillis;
   public static Tile[] entities = null;
   public static Random random;
   public static int extraLives = -1;
   public static long elapsedTime2 = 0L;
   public byte hintLevel = 0;

   private int countMatches(String text) {
      int count;
      for(count = hitCount = 0; nextToken(text) != null; ++count) {
      }

      return count;
   }

   public void restartGame() {
      this.initGame();
   }

   /**
    * Little-endian: 0x01020304 is written as 04 03 02 01, and readInt reverses it.
    */
   public void writeInt(ByteArrayOutputStream stream, int value) {
      stream.write(value & 255);
      stream.write(value >> 8 & 255);
      stream.write(value >> 16 & 255);
      stream.write(value >> 24 & 255);
   }

   public int readInt(byte[] bytes) {
      // Masking after each shift drops the sign extension of the signed bytes, so a byte 0x80 adds
      // 0x80 rather than a negative value.
      return 0 | bytes[0] & 255 | bytes[1] << 8 & '\uff00' | bytes[2] << 16 & 16711680 | bytes[3] 
         << 24 & -16777216;
   }

   public void initGame() {
      random = new Random(System.currentTimeMillis());
      this.playTrack(13);
      actionCode = 0;
      this.drawTitle();
      this.hintLevel = 18;
   }

   public void drawTitle() {
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
      int width = this.stringWidth2(getStringResource(4587551));
      // The text is centered on x=64 of the 128x128 screen, with 8 px of panel padding on each
      // side.
      drawPanel(graphics, 64 - (width >> 1) - 8, 52, width + 16, 30, 4, 6);
      graphics.setFont(largeFont);
      int textX = 64 - (width >> 1);
      int textY = 67 - (largeFont.getHeight() >> 1);
      // Two black copies offset by one pixel under the white copy form a shadow. Anchor 20 is
      // TOP|LEFT.
      GameMidlet.canvas.graphics.setColor(0);
      GameMidlet.canvas.graphics.drawString(getStringResource(4587551), textX + 1, textY, 20);
      GameMidlet.canvas.graphics.drawString(getStringResource(4587551), textX, textY + 1, 20);
      GameMidlet.canvas.graphics.setColor(16777215);
      GameMidlet.canvas.graphics.drawString(getStringResource(4587551), textX, textY, 20);
      this.drawProgress();
   }

   public static void addMessage(Tile tile) {
      // Stores the tile in the first free slot of 64, so entities must hold at least 64. When all
      // slots are taken the tile is dropped.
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

   public void loadMenu() {
      lockResource(this.menuResource);
      lockResource(67);
      lockResource(71);
   }

   private void loadHelp() {
      lockResource(26);
   }

   public void loadOptions() {
      lockResource(48);
      lockResource(25);
      lockResource(32);
      lockResource(29);
   }

   public void loadScreens() {
      this.loadMenu();
      this.loadHelp();
      this.loadOptions();
      flushCommands();
      lockResource(30);
      lockResource(40);
      flushCommands();
      flushCommands();
   }

   public void createButtons() {
      banks = new Animation[6];
      levelScreens = new Animation[6];
      cells = new Animation[6];
      letterBlinks = new Animation[6];

      for(int index = 0; index < 6; ++index) {
         letterBlinks[index] = new Animation(10, 44);
         cells[index] = new Animation(0, 33, true);
         // Six cells 18 px apart, with x running from 22 to 112.
         cells[index].setPosition(22 + index * 18, 93);
         cells[index].setFrame(0);
         banks[index] = new Animation(3, 36, true);
         banks[index].setPosition(0, 0);
         banks[index].setFrame(0);
      }

   }

   private void loadLevelData() {
      lockResource(46);
      lockResource(12);
      flushCommands();
      SheetFont.load(getByteResource(12), 46);
      unlockResource(46);
      unlockResource(12);
      flushCommands();
   }

   private void createMainButtons() {
      digitCell = new Animation(1, 34, true);
      digitCell.setPosition(45, 32);
      digitCell.setFrame(0);
      loseAnimation = new Animation(5, 38, true);
      loseAnimation.setPosition(113, 19);
      loseAnimation.setFrame(0);
      optionsScreen = new Animation(2, 35, true);
      optionsScreen.setPosition(64, 65);
      optionsScreen.setFrame(0);
   }

   /**
    * Needs createButtons to have allocated levelScreens. Rows are 6 px apart, with extra gaps
    * after rows 0 and 2, giving y = 76, 66, 60, 49, 43, 37.
    */
   private void layoutRowButtons() {
      for(int index = 0; index < 6; ++index) {
         levelScreens[index] = new Animation(9, 43, true);
         levelScreens[index].setEnabled(true);
         levelScreens[index].setFrame(0);
         switch(index) {
         case 0:
            levelScreens[index].setPosition(18, 76 - index * 6);
            break;
         case 1:
         case 2:
            levelScreens[index].setPosition(18, 76 - index * 6 - 4);
            break;
         case 3:
         case 4:
         case 5:
            levelScreens[index].setPosition(18, 76 - index * 6 - 8 - 1);
            break;
         case 6:
         case 7:
         case 8:
            levelScreens[index].setPosition(18, 76 - index * 6 - 12 - 2);
         }
      }

   }

   private void createExitButtons() {
      System.gc();
      cursorItem = new Animation(11, 45, true);
      cursorItem.setPosition(0, 0);
      cursorItem.setFrame(0);
      currentMenu = new Animation(8, 42, true);
      currentMenu.setFrame(0);
      lockResource(28);
      flushCommands();
   }

   /**
    * Loads in small steps, one per call, redrawing the progress bar each time. Steps 1 and 2 must
    * come first, because they allocate the arrays that generateWords fills in step 3. Step 9
    * switches state and resets actionCode, so the next load starts again at step 1.
    */
   public void advanceStage() {
      ++actionCode;
      this.drawProgress();
      switch(actionCode) {
      case 1:
         columnOffsets = new int[4];
         done = new boolean[4];
         counters = new int[4];
         animFrames = new int[4];
         break;
      case 2:
         animCounters = new int[3];
         scores = new int[3];
         this.resetState();
         break;
      case 3:
         this.generateWords();
         break;
      case 4:
         this.loadLevelData();
         break;
      case 5:
         this.createMainButtons();
         break;
      case 6:
         this.layoutRowButtons();
         break;
      case 7:
         this.createExitButtons();
         break;
      case 8:
         this.setupScreen();
         break;
      case 9:
         this.changeState(3, 21, -1);
         actionCode = 0;
      }

   }

   public void updateAndDraw() {
      this.drawScene();
      this.drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);
      this.drawScore();
      if(animateEnabled) {
         this.drawTimer();
         this.checkTimer();
      }

      if(drawBoardFlag) {
         this.drawIndicators();
         if(!this.bonusReady) {
            this.drawProgress2();
         }
      }

      this.paintAll();
      this.updateMessage(64, 14);
      this.drawSlots();
      this.handleWin();
      if(!this.bonusReady) {
         // Input and timers run only while time remains, or always when the timer is off.
         if(!animateEnabled || timeLeft > 0) {
            this.handleSelect();
            this.handleInput2();
            this.updateTimers();
         }

         if(this.hintLevel != 35) {
            this.handleScreenInput();
         }
      } else {
         this.drawLines(getStringResource(4653101), 64, 45, 0);
         // pressedKeys & ~prevKeys keeps only keys newly pressed this frame, so holding a key does
         // not repeat.
         if((pressedKeys & ~prevKeys & 4194368) != 0) {
            digitCell.setFrame(2);
            this.dirX = 2;
         }
      }

   }

   private void handleScreenInput() {
      switch(difficulty) {
      case 0:
         int allDone = done[0] && done[1] && done[2] && done[3]?1:0;
         // A round ends when time runs out or all four word groups are done.
         if(timeLeft <= 0 || allDone != 0) {
            // For a dirty round in easy mode, stage 10 wins and any other stage loses. Outside
            // easy mode, the last stage (gridWidth - 1) calls endRound and earlier stages lose. A
            // round that is not dirty starts a new one.
            if(dirty) {
               if(easyMode || stageIndex != gridWidth - 1) {
                  if(easyMode && stageIndex == 10) {
                     this.winGame();
                  } else {
                     this.loseGame();
                  }
               } else {
                  this.endRound(2);
               }
            } else {
               this.startNewRound(2);
            }
         }
         break;
      case 1:
         if(bonusAllowed) {
            // Once bonus is allowed, nothing collected ends the game, or calls endRound on the
            // last stage outside easy mode. Otherwise a new round starts.
            if(collected <= 0) {
               if(easyMode || stageIndex != gridWidth - 1) {
                  this.loseGame();
               } else {
                  this.endRound(3);
               }
            } else {
               this.startNewRound(3);
            }
         }
         break;
      case 2:
         if(flipping) {
            // Freezes the deadline at the current time before leaving. All six entries must be
            // non-null.
            deadline = elapsedTime2;

            for(int index = 0; index < 6; ++index) {
               entries[index].visible = false;
            }

            this.changeState(3, 46, -1);
         } else if(this.difficulty2 == codeLength || (timeLeft <= 0 && animateEnabled)) {
            this.startNewRound(4);
         }
         break;
      }

   }

   private void winGame() {
      // bestRank only increases.
      if(bestRank < stageIndex) {
         bestRank = stageIndex;
      }

      // A score of 5000 or more sets flagHighBit before saving.
      if(score >= 5000) {
         flagHighBit = true;
      }

      handleStorage(1);
      this.graphics.setFont(smallFont);
      message = getStringResource(4653070);
      this.changeState(3, 29, -1);
   }

   private void loseGame() {
      this.startTrackInternal(3, true, 1);
      // Only easy mode records rank and score on a loss.
      if(easyMode) {
         if(bestRank < stageIndex) {
            bestRank = stageIndex;
         }

         if(score >= 5000) {
            flagHighBit = true;
         }

         handleStorage(1);
      }

      this.graphics.setFont(smallFont);
      message = getStringResource(4653082);
      lastCommand = -1;
      this.changeState(3, 29, -1);
   }

   private void endRound(int round) {
      this.startTrackInternal(9, true, 1);
      this.graphics.setFont(smallFont);
      this.drawScene();
      this.drawScore();
      if(animateEnabled) {
         this.drawTimer();
      }

      this.drawWaveScreen();
      this.changeState(3, 40, -1);
      this.hintShown = true;
   }

   private void startNewRound(int round) {
      this.startTrackInternal(9, true, 1);
      this.graphics.setFont(smallFont);
      if(easyMode) {
         if(score >= 5000) {
            flagHighBit = true;
         }

         handleStorage(1);
      }

      message = getStringResource(4653081);
      lastCommand = -1;
      if(difficulty == 2) {
         this.changeState(3, 45, -1);
      } else {
         this.changeState(3, 25, -1);
      }

   }

   private void typeMessage() {
      // At scrollPos 42 all 6 letters are shown and the state changes, so answers[0].text needs at
      // least 6 characters.
      if(scrollPos / 7 == 6) {
         scrollPos = 0;
         this.changeState(3, 25, -1);
      } else {
         if(scrollPos == 0) {
            this.menu.text = "";
            this.menu.textLength = 0;
            this.menu.visible = true;
         }

         // reveal one more letter of the answer every 7 frames
         if(scrollPos % 7 == 0) {
            StringBuffer buffer = new StringBuffer();
            Tile target = this.menu;
            buffer.append(target.text).append(this.answers[0].text.charAt(scrollPos / 7));
            target.text = new String(buffer.toString());
            ++this.menu.textLength;
         }

         ++scrollPos;
         this.drawScene();
         this.drawScore();
         if(animateEnabled) {
            this.drawTimer();
         }

         this.paintAll();
      }
   }

   private boolean hasHighScore() {
      byte[][] records = (byte[][])null;
      int count = 0;
      boolean result = false;
      byte[] scoreBytes = new byte[4];
      switch(difficulty) {
      case 0:
         if(!easyMode) {
            records = this.frameData;
            count = this.countA;
         }
         break;
      case 1:
         records = this.grid;
         count = this.countB;
         break;
      case 2:
         records = this.paletteData;
         count = this.countC;
      }

      // Any positive score qualifies when there are fewer than 10 records, or when there is no
      // table (difficulty 0 in easy mode). Otherwise the score must beat at least one stored
      // score.
      if(records != null && count >= 10) {
         for(int index = 0; index < count; ++index) {
            // Each record keeps its score in bytes 8..11, little-endian as writeInt stores it.
            System.arraycopy(records[index], 8, scoreBytes, 0, 4);
            int storedScore = this.readInt(scoreBytes);
            if(score > storedScore && score > 0) {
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

   private void resetNameInput() {
      this.charCursor = 0;

      for(int index = 0; index < 3; ++index) {
         charBuffer[index] = 65;
      }

   }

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
            charBuffer[this.charCursor]--;
            // Letters wrap between 'A' (65) and 'Z' (90) in both directions.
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
            // The cursor wraps over the three slots.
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
            int table = -1;
            this.startTrack(8, true);
            switch(difficulty) {
            case 0:
               if(!easyMode) {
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
            // With canRetry, the next gameMode starts from stage 0 with score 0.
            if(canRetry) {
               ++this.gameMode;
               stageIndex = 0;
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
         // timeLeft counts down, so elapsedTotal - timeLeft is the time since resetTimer. Every
         // 30000 ms a hint is given and the period restarts.
         if(this.elapsedTotal - timeLeft >= 30000L) {
            this.resetTimer();
            ++this.hintCount;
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
         // The 25-point bonus needs less than 20000 ms since the previous call. lastFlashTime is
         // updated either way.
         if(this.lastFlashTime - timeLeft < 20000L) {
            this.isTouched = true;
            playing = false;
            score += 25;
            // The score is capped at 9999.
            if(score > 9999) {
               score = 9999;
            }

            message = getStringResource(4653080);
         }

         this.lastFlashTime = timeLeft;
      case 1:
      case 2:
      default:
      }
   }

   private void resetTimer() {
      this.elapsedTotal = timeLeft;
   }

   private void drawTimerBar() {
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(15722759);
      // The 30 px bar loses 1 px per 1000 ms since resetTimer; after 12000 ms it is 18 px wide.
      graphics.fillRect(40, 10, 30 - (int)((this.elapsedTotal - timeLeft) * 30L / 30000L), 2);
   }

   private void generateWords() {
      char[] letters = new char[6];
      int byteIndex = 0;
      int groupIndex = 0;
      int wordLength = 3;
      int resourceId = 0;
      int found = 0;
      int mode = this.gameMode;
      if(difficulty == 2) {
         // Masking with 3 yields 0..3; rejecting 3 keeps the three modes equally likely.
         while((mode = random.nextInt() & 3) >= 3) {
         }
      }

      // pick a word resource that was not used recently
      while(found == 0) {
         found = 1;
         switch(mode) {
         case 0:
            // Clearing the sign bit keeps the remainder non-negative, so ids fall in 113..128.
            resourceId = (random.nextInt() & 2147483647) % 16 + 113;
            break;
         case 1:
            // Ids fall in 149..164.
            resourceId = (random.nextInt() & 2147483647) % 16 + 149;
            break;
         case 2:
            // Ids fall in 130..147.
            resourceId = (random.nextInt() & 2147483647) % 18 + 130;
         }

         if(resourceId != 41) {
            // Draw again if the id is one of the last five picked. Each mode has at least 16 ids,
            // so a free one always exists.
            for(int index = 0; index < this.keyBuffer.length; ++index) {
               if(resourceId == this.keyBuffer[index]) {
                  found = 0;
                  break;
               }
            }
         } else {
            found = 0;
         }
      }

      // keyBuffer is a ring of the last five ids, seeded with -1 so no real id matches at first.
      // keyRepeat is the next slot to overwrite.
      this.keyBuffer[this.keyRepeat] = resourceId;
      this.keyRepeat = (this.keyRepeat + 1) % this.keyBuffer.length;
      lockResource(resourceId);
      flushCommands();
      byte[] data = getByteResource(resourceId);
      unlockResource(resourceId);
      // The first four bytes hold the six-letter word. The two-byte sub-word entries follow from
      // byte 4.
      String fullWord = this.buildWord(new byte[]{data[byteIndex++], data[byteIndex++], data[byteIndex++], data[byteIndex++]}, 4, 6);
      if(difficulty == 2) {
         this.labels = new String[1];
         this.labels[0] = fullWord;
         this.dictionarySize = 1;
         // In difficulty 2 the full word is the only entry, counted in group 3.
         counters[3] = 1;
      } else {
         // Room for at most 25 sub-words plus the full word; a longer list overruns the array.
         this.labels = new String[26];
         int finished = 0;
         this.dictionarySize = 0;

         do {
            // Each sub-word entry is two big-endian bytes. Bit 15 is the end-of-group flag, and
            // the low 3*wordLength bits are letter positions. With at most 5 letters these are
            // bits 14..0, so the flag never overlaps them.
            int packed = (data[byteIndex++] & 255) << 8;
            packed += data[byteIndex++] & 255;
            byte[] positions = this.unpackBits(packed, wordLength);

            for(int index = 0; index < wordLength; ++index) {
               letters[index] = fullWord.charAt(positions[index]);
            }

            this.labels[this.dictionarySize] = new String(letters, 0, wordLength);
            ++this.dictionarySize;
            ++counters[groupIndex];
            // the high bit ends the group of words of the current length
            if((packed & 0x8000) == 0x8000) {
               ++wordLength;
               ++groupIndex;
               // Groups 0, 1 and 2 hold 3-, 4- and 5-letter words. The loop stops after the
               // 5-letter group, and the full word is added afterwards as group 3.
               if(wordLength == 6) {
                  finished = 1;
               }
            }
         } while(finished == 0);

         this.labels[this.dictionarySize] = fullWord;
         ++this.dictionarySize;
         ++counters[3];
         // animFrames keeps the starting totals per group while counters is decremented during
         // play.
         animFrames[3] = counters[3];
         animFrames[2] = counters[2];
         animFrames[1] = counters[1];
         animFrames[0] = counters[0];
      }
   }

   // splits a packed value into 3-bit letter positions
   private byte[] unpackBits(int packed, int count) {
      // For packed 0x53 (binary 001 010 011) and count 3, shift runs 6, 3, 0 and gives positions
      // 1, 2, 3.
      byte[] result = new byte[count];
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

      int letterShift = (letterCount - 1) * 5;

      // Six letters use the low 30 bits, first letter highest. Bytes {0, 0, 0, 0x22} give 34 =
      // 1*32 + 2, so the word is "aaaabc". The top two bits of the int are ignored.
      for(index = 0; index < letterCount; ++index) {
         chars[index] = (byte)((value >> letterShift & 31) + base);
         letterShift -= 5;
      }

      return new String(chars);
   }

   /**
    * Takes one word from a group. If the group still had one, it spends one of extraLives and
    * returns true, and the group is done at zero. An already empty group is clamped back to zero,
    * marked done, and returns false.
    */
   private boolean decrementCounter(int group) {
      counters[group]--;
      if(counters[group] >= 0) {
         extraLives--;
         done[group] = counters[group] == 0;
         return true;
      } else {
         counters[group] = 0;
         done[group] = true;
         return false;
      }
   }

   private void loadLevelGrid() {
      lockResource(86);
      flushCommands();
      byte[] data = getByteResource(86);
      int offset = 0;
      // The resource starts with a 6-byte header: gridWidth, row stride, coinCount, entry stride,
      // then two skipped bytes.
      gridWidth = data[offset++] & 255;
      int rowStride = data[offset++] & 255;
      coinCount = data[offset++] & 255;
      int entryStride = data[offset++] & 255;
      offset += 2;
      if(easyMode) {
         this.loadMapHeader();
      } else {
         switch(difficulty) {
         case 0:
         case 1:
            this.extraValues = null;
            // Difficulty 0 and 1 read one byte at 6 + gameMode*gridWidth + stageIndex*rowStride.
            // Clearing extraValues makes the next difficulty-2 load read again.
            offset += gameMode * gridWidth + stageIndex * rowStride;
            this.attempts = data[offset++] & 255;
            break;
         case 2:
            // Difficulty 2 keeps the values from its first load until extraValues is cleared.
            if(this.extraValues != null) {
               return;
            }

            this.extraValues = null;
            this.extraValues = new int[2];
            // The difficulty-2 table starts after gridWidth*rowStride*3 bytes. Each entry is one
            // byte followed by a four-byte int.
            offset += gridWidth * rowStride * 3 + stageIndex * entryStride;
            this.extraValues[0] = data[offset++] & 255;
            this.extraValues[1] = readIntBE(data, offset);
            offset += 4;
         }
      }

      unlockResource(86);
   }
}
