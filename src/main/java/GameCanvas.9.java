import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
   public static int statusCode;
   private int selectedRow = -1;
   private static Font mainFont;
   private static Font smallFont;
   private static byte modeFlag;
   private static int cachedId = -1;
   public static int tickValue;
   public boolean readyFlag;
   public boolean busyFlag;
   public static int[] valueTable;
   public static boolean gameOver;
   public static int zoneIndex;
   /**
    * Cached copy of up to 5 saved records of 12 bytes each, laid out as written in handleStorage.
    */
   public byte[][] records = new byte[5][12];
   private int recordCount;
   public static Animation activeAnimation;
   public static Animation[] animationList;
   public static boolean canRetry;
   public String[] textLines = null;
   public Tile activeTile;
   public byte modeByte = 0;
   public int lineSpacing = 20;
   public int panelHeight;
   public int panelWidth;
   public int menuTicks = 0;
   public int scrollOffset;
   public static int previousTick;
   public static int currentTick;
   public static int prevKeys;
   public static int charCount;
   private static int gameTimeMs;
   public static boolean flipped;
   public long blinkStartTime = -1L;
   private int charCursor;
   private int gameMode;
   /**
    * The three letters being entered, kept within 'A'..'Z'.
    */
   private static char[] charBuffer = new char[3];
   private int bestRank;
   private boolean flagHighBit;
   private long blinkStart = -1L;
   public String[][] pageTexts = new String[3][];
   public int[][] pageOrder = new int[3][];
   private int navIndex;
   private int screenIndex;
   public static RecordStore recordStore;

   // Thread control
   public boolean running  = true;
   public boolean initialized = false;

   public static boolean audioOk = true;
   public static boolean gameOver2;

   // Frame buffer
   public Image    backBuffer = null;
   public Graphics graphics   = null;

   /**
    * volatile because the run thread reads it while paint sets it.
    */
   public volatile boolean isRunning;
   private long clockMillis;
   private long elapsedTime;
   private static byte[] buffer;

   // Game state
   public static Tile[]  entities = null;

   // Difficulty / mode flags
   public static boolean easyMode       = true;
   public static boolean drawBoardFlag  = true;
   public static boolean animateEnabled = true;
   public static int difficulty = 0;

   public static int actionCode;

   // ─── Game variables ────────────────────────────────────────────────────────

   public int ammo;

   public static int score     = 0;
   public static int timeLeft  = 0;
   public static int speedLimit = 25;
   public static int lastScore = 0;

   public static int bestScore2;

   // ─── Menu navigation ───────────────────────────────────────────────────────

   private static int savedState;

   private static int cameraX;

   public static int pressedKeys;

   public static int charIndex;

   private static int[][] menuItems  = new int[10][2];
   private static int menuCount;
   private static int menuSelection;
   /**
    * -1 means no selection is waiting; processInput applies a pending one before reading keys.
    */
   private static int pendingSelection = -1;
   private static boolean firstRun   = true;

   private int  shakeTimer = 0;
   private int  iconOffset = 0;
   private boolean blinkB;
   private boolean blinkC;

   public int animPhase = 0;
   private int confirmTimer;

   public static boolean debugMode;
   public static Random random;

   private static Command leftCommand;
   private static Command backCommand;
   private static Command nullCommand;
   private static Command exitCommand;
   private static Command okCommand;

   /**
    * -1 means no frame has finished yet, which disables the frame wait.
    */
   public static long lastFrameTime   = -1L;
   public static long elapsedTime2 = 0L;
   public static long bestTime    = 0L;

   public byte bonusLevel  = 0;
   public byte hintLevel = 0;
   public byte bossPhase = 0;


   private boolean processInput()
   {
      boolean handled      = false;
      boolean skipDrawTitle = false;

      if (pendingSelection != -1) {
         menuSelection   = pendingSelection;
         pendingSelection = -1;
      }

      // Only keys that are down now but were not down at the previous poll count, so holding a key
      // acts once. The else-if chain below lets one direction or action through per call, checked
      // in this order.
      if ((pressedKeys & ~prevKeys) != 0)
      {
         handled = true;

         // After this changeState the other branches see no keys, so this jump back to sub-state 1
         // takes priority over the directional keys.
         if ((pressedKeys & ~prevKeys & 256) != 0 && (hintLevel == 26 || hintLevel == 5)) {
            startTrack(8, true);
            changeState(2, 1, -1);
         }

         // ── next item ───────────────────────────────────────────────────────
         if ((pressedKeys & ~prevKeys & 2097664) != 0)
         {
            if (bonusLevel == 2) skipDrawTitle = true;
            // Sub-state 14 moves without this sound.
            if (hintLevel != 14) startTrack(13, true);
            handled = true;

            if (hintLevel == 31) {
               // char editor: decrement letter
               if (shakeTimer == 1) {
                  // Next lowers the letter, wrapping from 'A' to 'Z'; previous raises it, wrapping
                  // from 'Z' to 'A'.
                  charBuffer[charCursor]--;
                  if (charBuffer[charCursor] < 'A') charBuffer[charCursor] = 'Z';
                  blinkStart = -1L;
               }
            }
            else if (hintLevel == 33) {
               // next slot, wrapping after the fifth
               cameraX++;
               // cameraX selects one of five slots, 0 to 4; it is saved as byte 3 of a record.
               if (cameraX >= 5) cameraX = 0;
               blinkStartTime = -1L;
            }
            else if (hintLevel == 25) {
               // next slot, wrapping after the fifth
               cameraX++;
               if (cameraX >= 5) cameraX = 0;
               blinkStartTime = -1L;
            }
            else if (hintLevel == 41) {
               gameMode = (gameMode + 1) % 3;
            }
            else if (hintLevel != 14) {
               menuSelection = (byte)((menuSelection + 1) % menuCount);
            }
         }
         // ── previous item ───────────────────────────────────────────────────
         else if ((pressedKeys & ~prevKeys & 262152) != 0)
         {
            if (bonusLevel == 2) skipDrawTitle = true;
            if (hintLevel != 14) startTrack(13, true);
            handled = true;

            if (hintLevel == 31) {
               if (shakeTimer == 1) {
                  charBuffer[charCursor]++;
                  if (charBuffer[charCursor] > 'Z') charBuffer[charCursor] = 'A';
                  blinkStart = -1L;
               }
            }
            else if (hintLevel == 25) {
               // previous slot, wrapping to the fifth
               cameraX--;
               if (cameraX < 0) cameraX = 4;
               blinkStartTime = -1L;
            }
            else if (hintLevel == 33) {
               // previous slot, wrapping to the fifth
               cameraX--;
               if (cameraX < 0) cameraX = 4;
               blinkStartTime = -1L;
            }
            else if (hintLevel == 41) {
               // Same wrap as the menu: 0 steps back to 2.
               gameMode = (gameMode + 3 - 1) % 3;
            }
            else if (hintLevel != 14) {
               // Adding menuCount before the modulo keeps the result non-negative; with 7 items, 0
               // steps back to 6. menuCount must be non-zero here and in the next-item case, or
               // the modulo throws.
               menuSelection = (byte)((menuSelection + menuCount - 1) % menuCount);
            }
         }
         // ── select ──────────────────────────────────────────────────────────
         else if ((pressedKeys & ~prevKeys & 4194368) != 0)
         {
            if (bonusLevel == 2) skipDrawTitle = true;
            // Column 0 of the chosen row is the item id that the switches below compare against.
            gameTimeMs = menuItems[menuSelection][0];
            actionCode  = 0;

            switch (hintLevel)
            {
               case 7:
               {
                  switch (gameTimeMs) {
                     case 4587552:
                        firstRun = true;
                        if (debugMode) {
                           // Also set directly, without clearing keys.
                           hintLevel = 11;
                        } else if (deadFlag) {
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
                        audioOk = !audioOk;
                        saveSettings();
                        handled = true;
                        break;

                     case 4587557:
                        firstRun = true;
                        flipped = false;
                        changeState(2, 10, -1);
                        break;

                     case 4587558:
                        flipped = false;
                        firstRun = true;
                        changeState(2, 8, -1);
                        break;

                     case 4587547:
                        firstRun = true;
                        loseGame();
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
                  switch (gameTimeMs) {
                     case 4849691:
                        easyMode = false;
                        score    = 0;
                        lastScore = 0;
                        changeState(2, 4, -1);
                        break;

                     case 4849692:
                        changeState(2, 23, -1);
                        easyMode = true;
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
                        actionCode = 5;
                        drawTitle();
                        actionCode = 0;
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
                  switch (gameTimeMs) {
                     case 4849688:
                        changeState(2, 1, -1);
                        break;

                     case 4849699:
                        easyMode      = false;
                        drawBoardFlag    = true;
                        difficulty = 0;
                        animateEnabled   = true;
                        // hintLevel is set directly rather than through changeState, so the key
                        // state is kept on entering sub-state 40.
                        hintLevel = 40;
                        break;

                     case 4849701:
                        easyMode      = false;
                        drawBoardFlag    = true;
                        difficulty = 1;
                        animateEnabled   = true;
                        hintLevel = 40;
                        break;

                     case 4849700:
                        // Only this difficulty starts play at once, so its assets are loaded here;
                        // the others pass through sub-state 40 first.
                        loadAssets();
                        easyMode      = false;
                        drawBoardFlag    = false;
                        difficulty = 2;
                        animateEnabled   = false;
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
                  // The state changes only when the record loads; otherwise the screen stays as it
                  // is.
                  if (loadCurrentRecord()) {
                     loadAssets();
                     actionCode = 0;
                     drawTitle();
                     changeState(3, 7, -1);
                  }
                  break;
               }

               case 14:
               {
                  startTrack(14, true);
                  confirmTimer = 0;
                  animPhase++;
                  // The confirmation has three pages; going past the third clears the page data
                  // and returns to the main menu.
                  if (animPhase == 3) {
                     clearSlotData();
                     changeState(2, 1, -1);
                  } else {
                     firstRun = true;
                  }
                  break;
               }

               case 16:
               {
                  startTrack(14, true);
                  switch (gameTimeMs) {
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
                  if (gameTimeMs == 4587555) {
                     audioOk = true;
                  } else {
                     // Any id other than 4587555 turns audio off.
                     audioOk = false;
                  }
                  startTrack(14, true);
                  saveSettings();
                  changeState(2, 15, -1);
                  break;
               }

               case 20:
               {
                  startTrack(14, true);
                  switch (gameTimeMs) {
                     case 4849705:
                        clearRecords();
                        firstRun = true;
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
                  switch (gameTimeMs) {
                     case 4849688:
                        changeState(2, 1, -1);
                        break;

                     case 4849689:
                        loadRecords();
                        // With saved records, go to the load screen; otherwise fall through.
                        if (recordCount > 0) {
                           actionCode = 5;
                           drawTitle();
                           actionCode = 0;
                           changeState(2, 32, -1);
                           break;
                        }
                        // nothing saved: start a new game as below

                     case 4849698:
                        actionCode = 5;
                        drawTitle();
                        actionCode = 0;
                        easyMode   = true;
                        drawBoardFlag    = true;
                        animateEnabled = true;
                        changeState(2, 24, -1);
                        break;

                     default: break;
                  }
                  break;
               }

               case 28:
               {
                  // Starts locked. Each case clears flipped only when its condition holds. An id
                  // with no case, or 4784153 taking the changeState path, leaves flipped set, so
                  // the screen is not cleared below.
                  flipped = true;
                  switch (gameTimeMs) {
                     case 4784148:
                        flipped = false;
                        break;

                     case 4784149:
                        if (isKeyActive(gameTimeMs) || score >= 2000)
                           flipped = false;
                        break;

                     case 4784151:
                        if (isKeyActive(gameTimeMs) || score >= 7000)
                           flipped = false;
                        break;

                     case 4784153:
                        if (isKeyActive(gameTimeMs)) {
                           changeState(3, 8, -1);
                        } else if (score >= 4000) {
                           flipped = false;
                        }
                        break;
                  }
                  if (!flipped) {
                     // Clears the whole 128 by 128 back buffer before moving on.
                     graphics.setClip(0, 0, 128, 128);
                     graphics.setColor(0x000000);
                     graphics.fillRect(0, 0, 128, 128);
                     changeState(2, 29, -1);
                     firstRun = true;
                  }
                  break;
               }

               case 41:
               {
                  changeState(3, 0, -1);
                  startTrack(8, true);
                  loadAssets();
                  break;
               }

               case 43:
               {
                  startTrack(8, true);
                  // With difficulty 2 or gameMode 2 there is no next mode, so the continue choice
                  // is ignored.
                  if (difficulty == 2 || gameMode == 2) {
                     if (easyMode || !hasHighScore()) {
                        changeState(2, 1, -1);
                     } else {
                        canRetry = false;
                        changeState(3, 27, -1);
                     }
                  } else if (easyMode || !hasHighScore()) {
                     if (gameTimeMs == 4653113) {
                        // Go on to the next mode with a fresh score
                        gameMode++;
                        lastScore = 0;
                        score     = 0;
                        changeState(3, 0, -1);
                     } else {
                        changeState(2, 1, -1);
                     }
                  } else {
                     // Records whether the player chose to continue, for use after the
                     // record-entry state.
                     canRetry = (gameTimeMs == 4653113);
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
            if (hintLevel == 31)
            {
               if (shakeTimer == 0) {
                  iconOffset = (iconOffset + 2 - 1) % 2;
               } else if (shakeTimer == 1) {
                  charCursor = (charCursor + 3 - 1) % 3;
               } else if (shakeTimer == 2) {
                  gameMode = (gameMode + 3 - 1) % 3;
                  // Value 2 is only reachable while isKeyActive(4784153) holds; otherwise it is
                  // skipped. From 0 going left, 2 is skipped and 1 is chosen.
                  if (gameMode == 2 && !isKeyActive(4784153)) {
                     gameMode = (gameMode + 3 - 1) % 3;
                  }
               }
            }

            if (hintLevel == 14)
            {
               startTrack(14, true);
               // The page index is tested before it is decremented, so left on the first page
               // leaves the screen.
               if (animPhase == 0) {
                  clearSlotData();
                  changeState(2, 1, -1);
               } else {
                  firstRun = true;
               }
               confirmTimer = 0;
               animPhase--;
            }
         }
         // ── right ───────────────────────────────────────────────────────────
         else if ((pressedKeys & ~prevKeys & 1048704) != 0)
         {
            if (hintLevel == 31)
            {
               if (shakeTimer == 0) {
                  iconOffset = (iconOffset + 1) % 2;
               } else if (shakeTimer == 1) {
                  charCursor = (charCursor + 1) % 3;
               } else if (shakeTimer == 2) {
                  gameMode = (gameMode + 1) % 3;
                  if (gameMode == 2 && !isKeyActive(4784153)) {
                     gameMode = (gameMode + 1) % 3;
                  }
               }
            }

            if (hintLevel == 14)
            {
               startTrack(14, true);
               animPhase++;
               confirmTimer = 0;
               if (animPhase == 3) {
                  clearSlotData();
                  changeState(2, 1, -1);
               } else {
                  firstRun = true;
               }
            }
         }
         // ── left soft key ───────────────────────────────────────────────────
         else if ((pressedKeys & ~prevKeys & 32768) != 0)
         {
            switch (hintLevel)
            {
               case 14:
               {
                  confirmTimer = 0;
                  clearSlotData();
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
                  // The back key first steps shakeTimer down one level and leaves only from level
                  // 0.
                  if (shakeTimer > 0) {
                     shakeTimer--;
                     blinkC = true;
                     blinkB = true;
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
            if (hintLevel == 14)
            {
               startTrack(14, true);
               animPhase++;
               confirmTimer = 0;
               if (animPhase == 3) {
                  clearSlotData();
                  changeState(2, 1, -1);
               } else {
                  firstRun = true;
               }
            }
            else if (hintLevel == 25)
            {
               findSlot();
            }
            else if (hintLevel == 33 || hintLevel == 12)
            {
               startTrack(8, true);
               if (loadCurrentRecord()) {
                  loadAssets();
                  actionCode = 0;
                  drawTitle();
                  changeState(3, 7, -1);
               }
            }
         }
      }

      // bonusLevel is tested again because a branch may have moved to another top-level state
      // since skipDrawTitle was set.
      if (skipDrawTitle && bonusLevel == 2) {
         resetState2();
      }

      return handled;
   }

   private void findSlot()
   {
      startTrack(8, true);
      int i = 0;
      while (i < recordCount && records[i][3] != cameraX) i++;
      // i stops at recordCount when no record matches.
      if (i == recordCount) {
         // No saved game in this slot
         actionCode = 5;
         drawTitle();
         actionCode = 0;
         changeState(2, 30, -1);
      } else {
         flipped = false;
         changeState(2, 22, -1);
         firstRun = true;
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

   private void setSlotMenuItems()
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
      // The second entry depends on gameOver, so this list must be rebuilt when gameOver changes.
      if (gameOver) {
         addMenuItem(4587547, -1);
      } else {
         addMenuItem(4587553, -1);
      }
      addMenuItem(4587554, -1);
      addMenuItem(4587557, -1);
      addMenuItem(4587558, -1);
   }

   private void setSettingsMenuItems()
   {
      menuCount = 0;
      addMenuItem(4784148, -1);
      addMenuItem(4784149, -1);
      addMenuItem(4784151, -1);
      addMenuItem(4784153, -1);
   }

   private void setConfirmMenuItems()
   {
      menuCount = 0;
      addMenuItem(4587554, 4849677);
      addMenuItem(4849703, 4849678);
      addMenuItem(4849688, 4849679);
   }

   private void setYesNoMenuItems()
   {
      menuCount = 0;
      addMenuItem(4587555, -1);
      addMenuItem(4587556, -1);
   }

   private void setEndMenuItems()
   {
      menuCount = 0;
      addMenuItem(4849706, -1);
      addMenuItem(4849705, -1);
   }

   private void loadAssets()
   {
      unlockResource(68);
      unlockResource(74);
      unlockResource(50);
      unlockResource(51);
      unlockResource(66);
      resetValues();
   }

   private void clearSlotData()
   {
      for (int i = 0; i < 3; i++) {
         pageTexts[i] = null;
         pageOrder[i] = null;
      }
   }

   private void addMenuItem(int setRecord, int finder)
   {
      // menuItems has 10 rows, so a menu may hold at most 10 items. Every set...MenuItems method
      // resets menuCount first, so rebuilding a menu replaces it rather than appending.
      menuItems[menuCount][0] = setRecord;
      menuItems[menuCount][1] = finder;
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
      // The previous pair is removed first, so repeated show() calls do not stack commands.
      if (backCommand != null) removeCommand(backCommand);
      if (leftCommand != null) removeCommand(leftCommand);

      addCommand(leftSoftKey);
      // These two fields let commandAction tell which soft key a command stands for.
      leftCommand = leftSoftKey;

      addCommand(rightSoftKey);
      backCommand = rightSoftKey;
   }

   public void commandAction(Command command, Displayable displayable)
   {
      if (command == nullCommand) return;

      if (command == backCommand) {
         // Soft-key commands become the same key bits the keypad uses (65536 right, 32768 left),
         // so processInput handles both alike.
         pushKeyEvent(65536, 1);
      }
      if (command == leftCommand) {
         pushKeyEvent(32768, 1);
      }
   }

   /**
    * Constructor: initializes resources, shows canvas, starts thread.
    */
   public GameCanvas()
   {
      random = new Random();
      initResources();
      loadAllResources();
      stopMusicFlag();
      // The loading state is set before the thread starts, so the first painted frame runs
      // updateLoading case 0.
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
      if (GameMidlet.paused) Display.getDisplay(GameMidlet.instance).setCurrent(this);
      if (backBuffer == null) {
         // The 128 by 128 back buffer is created once; graphics draws into it and paint copies it
         // to the screen.
         backBuffer = Image.createImage(128, 128);
         graphics   = backBuffer.getGraphics();
      }
      if (!initialized) {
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
         // A frame is still in paint, so no new repaint is requested.
         if (isRunning) continue;
         if (!GameMidlet.paused) {
            repaint();
            // serviceRepaints blocks until paint has returned, so each loop runs at most one
            // frame.
            serviceRepaints();
         }
         Thread.yield();
      }
      // Reached when running becomes false; the midlet is destroyed from this thread.
      if (GameMidlet.instance != null) {
         GameMidlet.instance.destroyApp(true);
      }
   }

   public void paint(Graphics g)
   {
      // Guard against re-entry: a frame runs only when none is in progress. isRunning must be
      // cleared on every exit, since run() and later paints skip their work while it stays set.
      if (isRunning || GameMidlet.paused) return;
      isRunning = true;

      Animation.beginFrame();

      updateFrameTimer();
      updateState();

      g.drawImage(backBuffer, 0, 0, 20); // TOP | LEFT

      Animation.flush(null);
      Animation.flush(g);

      bestTime = elapsedTime2;
      elapsedTime2 = System.currentTimeMillis();

      // Frame limiter: target ~20 FPS (50ms per frame)
      if (lastFrameTime != -1L && elapsedTime2 - lastFrameTime < 50L)
      {
         while (System.currentTimeMillis() - elapsedTime2
                < 50L - (elapsedTime2 - lastFrameTime))
         {
            Thread.yield();
         }
      }
      lastFrameTime = System.currentTimeMillis();

      // Soft keys are pressed by commandAction, which runs outside the frame, and released here,
      // so each command acts as a press lasting one frame.
      if ((pressedKeys & 32768)  != 0) pushKeyEvent(32768,  0);
      if ((pressedKeys & 65536)  != 0) pushKeyEvent(65536, 0);

      isRunning = false;
   }

   // ─── Game loop ─────────────────────────────────────────────────────────────

   public void updateState()
   {
      // Keys are polled before the state step so it sees this frame's input. Top-level states
      // without a case do nothing.
      pollKeyEvents(true);

      switch (bonusLevel) {
         case 1:  updateLoading();       break;
         case 2:  runStateStep();              break;
         case 3:  runTickStep();               break;
         case 6:  runSubStep();                break;
         case 7:  runUpdateStep();             break;
         case 10: runCommandStep();            break;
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
      // Values are stored as bytes and must lie within -128..127; the usual param -1 is kept as
      // -1.
      bonusLevel  = (byte) stateId;
      hintLevel   = (byte) subState;
      bossPhase = (byte) param;
   }

   /**
    * State 1: Loading screen, then transitions to main menu.
    */
   public void updateLoading()
   {
      // Loading is spread over three frames: set-up, screen loading, then a wait.
      switch (hintLevel) {
         case 0: {
            // First call: init loading
            elapsedTime = System.currentTimeMillis();
            lockResource(70);
            lockResource(52);
            lockResource(53);
            resetValues();
            paintScreen(0);
            unlockResource(53);
            initFonts();
            drawText(getStringResource(4587551), 64, 85, 0);
            loadSettings();
            loadRecords();
            hintLevel = 1;
            // 64 empty entity slots.
            entities = new Tile[64];
            for (int i = 0; i < 64; i++) entities[i] = null;
                    break;
         }
         case 1: {
            loadScreens();
            hintLevel = 2;
            break;
         }

         case 2: {
            // Wait more than 500 ms, then go to main menu
            if (clockMillis - elapsedTime > 500L) {
               actionCode = 0;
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
               // Opens the store, creating it on first use.
               recordStore = RecordStore.openRecordStore("WGRecord", true);

               writeInt(ba, score);
               byte[] payload = ba.toByteArray();

               // Byte 0: record type
               record[0] = 1;
               // Bytes 1–3: encoded fields
               record[1] = (byte) gameMode;
               record[2] = (byte) iconOffset;
               record[3] = (byte) cameraX;

               // Bytes 4–6: the three letters
               record[4] = (byte) charBuffer[0];
               record[5] = (byte) charBuffer[1];
               record[6] = (byte) charBuffer[2];

               // Byte 7: low four bits of bestRank, bit 4 set = flagHighBit
               record[7] = (byte) ((bestRank & 15) | (flagHighBit ? 16 : 0));

               // Bytes 8+: serialised score
               for (int j = 8; j < 8 + ba.size(); j++) {
                  record[j] = payload[j - 8];
               }

               // Only search when the store already holds records.
               if (recordStore.getNumRecords() > 0) {
                  byte[]               rec  = new byte[12];
                  RecordEnumeration    en = null;
                  boolean              found = false;
                  en = recordStore.enumerateRecords(null, null, false);
                  int recId = -1;
                  for (int k = 0; k < en.numRecords(); k++) {
                     recId = en.nextRecordId();
                     rec = recordStore.getRecord(recId);
                     // Matches a score record (type 1) for the same slot. It is overwritten in
                     // place, keeping one record per slot.
                     if (rec[0] == 1 && rec[3] == (byte) cameraX) {
                        found = true;
                        break;
                     }
                  }
                  if (found) {
                     recordStore.setRecord(recId, record, 0, 8 + ba.size());
                     recordStore.closeRecordStore();
                     return;
                  }
                  en = null;
               }

               // New records are added only while recordCount is at most 5.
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

   public static boolean deadFlag;
}
