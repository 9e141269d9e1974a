import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class GameCanvas
  extends Canvas
  implements Runnable, CommandListener
{
  public static int currentMode;
  private static byte[] gameBuffer;
  private static int[] intTable;
  private Player musicPlayer = null;
  private boolean musicPlaying = false;
  private static Font smallFont;
  private static Font largeFont;
  private static byte textMode;
  public static int startTimer;
  public static int stateFlags;
  public int[] levelData;
  public static int viewWidth;
  public boolean extendedMode;
  public boolean specialMode;
  public boolean introFinished;
  public static int loadStep;
  public static boolean listInitialized;
  public static int[] flagsTable;
  public static int startLevel = 0;
  public static int selectedValue;
  public static byte difficulty = 0;
  public static int[] itemCounts;
  public static int[] itemValues;
  public static boolean paused;
  private static boolean screenReady;
  private int animFrame;
  public static int menuIndex;
  public byte[][] firstRecords = new byte[10][12];
  public byte[][] secondRecords = new byte[10][12];
  public byte[][] thirdRecords = new byte[10][12];
  private int firstRecordCount;
  private int secondRecordCount;
  private int thirdRecordCount;
  private static int levelCounter;
  public static boolean firstFrame = true;
  public static Animation[] animations;
  public static Animation currentAnimation;
  private int tickCount;
  public Tile[] elt = new Tile[6];
  public Tile plEl;
  public int plCount;
  public int captBonuses = 0;
  public int focusIndex = 1;
  public Tile activeCard = null;
  public int cardOffset = 0;
  public byte cardState = 0;
  public int cardTimer = 20;
  public int selectedCard = -1;
  public int cardCount;
  private boolean pendingMove;
  private boolean moveDone;
  public static int score = 0;
  public int bonusPoints = 0;
  public int comboCount = 0;
  public static int speed = 25;
  public static int lastKey = -1;
  public static int startChapter = 0;
  private int listPosition;
  private int listSize;
  public int chapter = 0;
  public int introStep = 0;
  public int[][] normalScript;
  public int[][] specialScript;
  public int[][] finalScript;
  private int savedScore;
  public int[][] chapterInfo;
  public int[] chapterImages = {61, 63, 58, 60, 59, 56, 55, 57, 62, 64};
  public int[] chapterResources = {75, 76, 77, 78, 79, 80, 81, 82, 83, 84};
  public int scrollMode = 0;
  public int textOffset;
  public int loadedPortrait = -1;
  public static int previousKeys;
  public static int currentKeys;
  public static int queueHead;
  public static int queueTail;
  public static int lastDigit;
  public static int keyHoldTime;
  public static int[] keyQueue = new int[16];
  private static int[][] menuSlots = new int[10][2];
  private static int menuSlotCount;
  private static int menuSelection;
  private static boolean redraw = true;
  private int nameCursor = 0;
  private int playerAvatar = 0;
  private int totalMoves;
  private int elapsedTime;
  private static char[] playerName = new char[3];
  private int progress;
  private boolean bonusUnlocked;
  private int unlockFlags;
  private boolean soundEnabled;
  private boolean vibraEnabled;
  private boolean backlightEnabled;
  public String[][] pageText = new String[3][];
  public int[][] pageRatings = new int[3][];
  public int recordPage = 0;
  private int recordScroll;
  private int recordOffset;
  public static boolean quitAllowed = true;
  public Graphics graphics = null;
  public byte subState = 0;

  private void showStartScreen()
  {
    introStep = 0;
    // Resetting loadedPortrait forces the first portrait draw to load its resource.
    loadedPortrait = -1;
    LockResource(chapterImages[chapter]);
    LockResource(50 + playerAvatar);
    LockResource(23);
    SetResources();
    drawBackground();
    // The chapter image is released as soon as it has been painted onto the screen.
    remResource(chapterImages[chapter]);
    remResource(85);
    drawPanels(2);
    introFinished = false;
    LockResource(chapterResources[chapter]);
    SetResources();
  }
  
  private void drawBackground()
  {
    graphics.setColor(0);
    graphics.setClip(0, 0, 128, 128);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setClip(0, 0, 128, 128);
    graphics.drawImage(getImage(chapterImages[chapter]), 29, 47, 20);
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
        graphics.drawImage(getImage(23), -3, 35, 20);
        drawFrame(98, 43, true);
      }
      else
      {
        graphics.setClip(1, 34, 4, 13);
        graphics.fillRect(1, 34, 4, 13);
        graphics.setClip(122, 79, 4, 128);
        graphics.drawImage(getImage(23), 122, 79, 20);
        drawFrame(1, 43, true);
      }
      drawPortrait(0, playerAvatar, side == 0);
      // The script is indexed only for sides 0 and 1, and drawInfoPanel calls those only while
      // introStep is below the script length. Side 2 reads no script, so it works before the first
      // step.
      if ((chapter == 0) && (!extendedMode) && (normalScript[introStep][0] < 4915209)) {
        drawPortrait(1, 9, side == 1);
      } else {
        drawPortrait(1, chapter, side == 1);
      }
    }
    else
    {
      drawPortrait(0, playerAvatar, false);
      // In chapter 0 of the normal script, slot 1 shows portrait 9 instead of the chapter's own.
      if ((chapter == 0) && (!extendedMode)) {
        drawPortrait(1, 9, false);
      } else {
        drawPortrait(1, chapter, false);
      }
    }
  }
  
  private void drawInfoPanel(int[][] script, int scriptLength, int mode)
  {
    // Reaching the script length ends the dialogue; otherwise line introStep is shown. Column 0 is
    // the string id and column 1 picks the speaker.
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
          // When progress equals startChapter, the next chapter becomes current, with chapter 6
          // skipped straight to 7.
          if (progress == startChapter)
          {
            chapter = startChapter;
            if (chapter == 6) {
              chapter++;
            }
          }
          loadStep = 0;
          repaintAll();
          releaseIntroResources();
          changeState(3, 7, -1);
        }
      }
      else if (mode == 2)
      {
        loadStep = 0;
        repaintAll();
        releaseIntroResources();
        changeState(3, 7, -1);
      }
      else
      {
        releaseIntroResources();
        buildLevelBall();
        // levelData[0] must be read before levelData is dropped.
        startLevel = levelData[0];
        levelData = null;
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
        drawLines(getString(script[introStep][0]), 5, 86, 0);
      }
      else
      {
        drawPanels(0);
        drawLines(getString(script[introStep][0]), 10, 2, 0);
      }
      drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);
    }
  }
  
  private void releaseIntroResources()
  {
    remResource(50 + playerAvatar);
    remResource(13 + loadedPortrait);
    remResource(23);
    remResource(chapterResources[chapter]);
  }
  
  private void refreshPanel()
  {
    if (!extendedMode)
    {
      int scriptLength = getScriptLength(chapter, 0);
      drawInfoPanel(normalScript, scriptLength, 0);
    }
    else if (specialMode)
    {
      int scriptLength = getScriptLength(chapter, 1);
      drawInfoPanel(specialScript, scriptLength, 1);
    }
    else
    {
      int scriptLength = getScriptLength(chapter, 2);
      drawInfoPanel(finalScript, scriptLength, 2);
    }
    if (!introFinished) {
      subState = 6;
    }
  }
  
  private void advanceIntro()
  {
    // 0x400040 is the -5 or '5' key and 0x10000 is -6. Either one advances one dialogue line.
    if (((currentKeys & ~previousKeys & 0x400040) != 0) || ((currentKeys & ~previousKeys & 0x10000) != 0))
    {
      introStep++;
      subState = 5;
    }
  }
  
  private void loadNextStep()
  {
    // Incrementing first means the first call runs step 1. Each call does one step, and calls past
    // step 9 do nothing.
    loadStep++;
    drawProgress();
    switch (loadStep)
    {
    case 1: 
      initChapters();
      break;
    case 2: 
      updateChapterLocks();
      break;
    case 3: 
      LockResource(54);
      break;
    case 4: 
      LockResource(7);
      LockResource(73);
      LockResource(85);
      SetResources();
      break;
    case 5: 
      // This needs resource 7, which is locked and set in step 4.
      SheetFont.loadData(loadBytes(7), 47);
      break;
    case 6: 
      selectChapter();
      break;
    case 7: 
      SetResources();
      break;
    case 8: 
      screenReady = true;
      break;
    case 9: 
      changeState(3, 8, -1);
      break;
    }
  }
  
  private void updateChapterLocks()
  {
    for (int i = 0; i < 10; i++) {
      // Column 0 is the progress needed. Progress at or above it unlocks the chapter by setting
      // column 5 to 1.
      if (progress >= chapterInfo[i][0]) {
        chapterInfo[i][5] = 1;
      } else {
        chapterInfo[i][5] = 0;
      }
    }
    // Chapter 6 ignores progress and follows bonusUnlocked alone, overriding the loop above.
    if (bonusUnlocked) {
      chapterInfo[6][5] = 1;
    } else {
      chapterInfo[6][5] = 0;
    }
  }
  
  private void drawChapterText()
  {
    if (chapterInfo[chapter][5] == 0) {
      drawCenteredText(getString(chapterInfo[chapter][3]), 64, 4, 0);
    } else if (chapterInfo[chapter][5] == 1) {
      drawCenteredText(getString(chapterInfo[chapter][4]), 64, 4, 0);
    }
  }
  
  private void selectChapter()
  {
    if (scrollMode == 0) {
      textOffset = 38;
    } else if (chapterInfo[chapter][5] == 0) {
      // The offset is negative so the text starts above the view. For example, 3 lines at a line
      // height of 10 gives -(3 + 1) * 10 = -40.
      textOffset = (0 - (lines(getString(chapterInfo[chapter][3])) + 1) * lineHeight());
    } else {
      textOffset = (0 - (lines(getString(chapterInfo[chapter][4])) + 1) * lineHeight());
    }
    // Afterwards the current chapter is the only one whose column 6 holds 0.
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
    remResource(7);
    remResource(54);
    remResource(73);
    SetResources();
  }
  
  private void drawChapterScreen()
  {
    graphics.setColor(0);
    graphics.setClip(0, 0, 128, 128);
    graphics.fillRect(0, 0, 128, 128);
    drawChapterText();
    graphics.setClip(0, 0, 128, 128);
    graphics.drawImage(getImage(54), 0, 55, 20);
    graphics.setClip(0, 128, 128, 128);
    graphics.setColor(0);
    graphics.fillRect(0, 128, 128, 128);
    drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);
    drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
    drawShadowText(new StringBuffer().append(getString(5570560)).append(score).toString(), 128 - stringWidth(new StringBuffer().append(getString(5570560)).append(score).toString()) - 3, 100, 0);
    drawShadowText(getString(4587522), 12, 128 - lineHeight() - 1, 0);
    drawShadowText(getString(5570561), 128 - stringWidth(getString(5570561)) - 3 - 8, 128 - lineHeight() - 1, 0);
    // 0x80020 is the bit for -3 plus the bit for '4'. 0x100080 pairs -4 with '6', and 0x400040
    // pairs -5 with '5'. Each action answers to both keys.
    if ((currentKeys & ~previousKeys & 0x80020) != 0)
    {
      // Adding 10 before the modulo keeps the result non-negative: chapter 0 steps back to 9.
      chapter = ((chapter + 10 - 1) % 10);
      selectChapter();
    }
    if ((currentKeys & ~previousKeys & 0x100080) != 0)
    {
      chapter = ((chapter + 1) % 10);
      selectChapter();
    }
    // A locked chapter (column 5 equal to 0) cannot be entered.
    if (((currentKeys & ~previousKeys & 0x400040) != 0) && (chapterInfo[chapter][5] != 0))
    {
      changeState(3, 4, -1);
      // This nulls chapterInfo, so the return below is required. The icon drawing at the end of
      // this method would otherwise dereference it.
      releaseChapterResources();
      loadStep = 5;
      repaintAll();
      loadStep = 0;
      // Chapter 6 restarts the follow-up chapter at 0. Any other chapter n continues at n + 1.
      if (chapter == 6) {
        startChapter = 0;
      } else {
        startChapter = (chapter + 1);
      }
      extendedMode = false;
      return;
    }
    if ((currentKeys & ~previousKeys & 0x8000) != 0)
    {
      loadStep = 5;
      repaintAll();
      loadStep = 0;
      changeState(2, 1, -1);
      return;
    }
    if ((currentKeys & ~previousKeys & 0x10000) != 0)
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
      SheetFont.drawSprite(14, (previous << 1) + 1, 5, 61, 0, graphics);
    } else {
      SheetFont.drawSprite(14, previous << 1, 5, 61, 0, graphics);
    }
    if (chapterInfo[chapter][5] == 0) {
      SheetFont.drawSprite(14, (chapter << 1) + 1, 48, 61, 0, graphics);
    } else {
      SheetFont.drawSprite(14, chapter << 1, 48, 61, 0, graphics);
    }
    int next = ((chapter + 1) % 10);
    if (chapterInfo[next][5] == 0) {
      SheetFont.drawSprite(14, (next << 1) + 1, 91, 61, 0, graphics);
    } else {
      SheetFont.drawSprite(14, next << 1, 91, 61, 0, graphics);
    }
  }
  
  private void drawPortrait(int slot, int portrait, boolean selected)
  {
    switch (slot)
    {
    case 0: 
      if (selected) {
        drawFrame(1, 43, false);
      }
      graphics.setClip(5, 47, 20, 32);
      graphics.drawImage(getImage(50 + playerAvatar), 5, 47, 20);
      break;
    case 1: 
      if (selected) {
        drawFrame(98, 43, false);
      }
      // Resource 13 + portrait is reloaded only when the portrait differs from loadedPortrait.
      if (loadedPortrait != portrait)
      {
        if (portrait != -1) {
          remResource(13 + loadedPortrait);
        }
        LockResource(13 + portrait);
        SetResources();
        loadedPortrait = portrait;
      }
      graphics.setClip(102, 47, 20, 32);
      graphics.drawImage(getImage(13 + portrait), 102, 47, 20);
      break;
    case 3: 
      if (selected) {
        drawFrame(33, 18, false);
      }
      graphics.setClip(37, 22, 20, 32);
      graphics.drawImage(getImage(50), 37, 22, 20);
      break;
    case 4: 
      if (selected) {
        drawFrame(73, 18, false);
      }
      graphics.setClip(77, 22, 20, 32);
      graphics.drawImage(getImage(51), 77, 22, 20);
      break;
    }
  }
  
  // erase draws the frame in black to clear it
  private void drawFrame(int x, int y, boolean erase)
  {
    // The frame is four nested outlines within a 28x40 box. With erase set, all four are drawn
    // black.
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
      currentKeys = 0;
      previousKeys = 0;
      lastDigit = 0;
      keyHoldTime = 0;
      return;
    }
    // Mask 1 is what itemToAction returns for unmapped key codes, so those keys are never queued.
    if ((keyMask > 1) && (keyMask < 16777216))
    {
      // Bit 31 carries the pressed flag and the low bits the action mask. That is why masks must
      // stay below 2^24 and why updateKeyEvents strips bit 31 with 0x7FFFFFFF.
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
      // When not immediate, a key already toggled in this pass is not toggled again by a later
      // event in the same pass.
      if (((changed & mask) != 0) && (!immediate))
      {
        if (pressed == 1)
        {
          if (((currentKeys ^ changed) & mask) == 0) {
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
      // The mask is toggled only when the pending state differs from the state this event asks
      // for. A repeated press of a key already down changes nothing.
      if (((currentKeys ^ changed) & mask) != (pressed == 1 ? mask : 0)) {
        changed ^= mask;
      }
      queueHead = (queueHead + 1 & 0xF);
    }
    // Snapshot first, then apply: afterwards `currentKeys & ~previousKeys & bit` is nonzero only
    // for a key that went down in this update. Every screen uses that test for edge-triggered
    // input, so a held key fires once.
    previousKeys = currentKeys;
    currentKeys ^= changed;
  }
  
  // maps a key code to its action bit; digit keys also set lastDigit
  public static int itemToAction(int keyCode)
  {
    // This is set for every key code, not just digits. A non-digit key leaves a value outside
    // 0..9; for example, -7 gives -55.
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
  
  private void resetState3()
  {
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 2; j++) {
        // -1 marks an empty menu slot.
        menuSlots[i][j] = -1;
      }
    }
    menuSlotCount = 0;
    redraw = true;
    menuSelection = 0;
  }
  
  private void resetGameState()
  {
    resetState3();
    LockResource(68);
    LockResource(74);
    LockResource(66);
    SetResources();
    menuSelection = 0;
    bonusPoints = 0;
    comboCount = 0;
    remItems();
    resetState2();
    score = 0;
  }
  
  private void startNewGame()
  {
    resetState3();
    releaseChapterResources();
    resetGameState();
    menuSelection = 0;
    bonusPoints = 0;
    comboCount = 0;
    setupItem();
    resetState2();
  }
  
  private void initSession()
  {
    resetState3();
    LockResource(50);
    LockResource(51);
    SetResources();
    startTimer = 15;
    int firstAvatar = 50;
    for (int i = 0; i < 3; i++) {
      // The player name resets to three 'A' characters.
      playerName[i] = 'A';
    }
    nameCursor = 0;
    playerAvatar = 0;
    progress = 0;
    bonusUnlocked = false;
    totalMoves = 0;
    backlightEnabled = true;
    soundEnabled = true;
    vibraEnabled = true;
  }
  
  private void resetLevelCounter()
  {
    resetState3();
    levelCounter = 0;
  }
  
  private boolean isKeyActive(int item)
  {
    switch (item)
    {
    case 4784148: 
      return true;
    case 4784149: 
      // Each unlockable entry depends on one bit of unlockFlags. Ids not listed here are never
      // active.
      return (unlockFlags & 0x1) != 0;
    case 4784151: 
      return (unlockFlags & 0x2) != 0;
    case 4784153: 
      return (unlockFlags & 0x4) != 0;
    }
    return false;
  }
  
  private void resetInput()
  {
    resetState3();
    screenReady = true;
    menuSelection = 0;
    setupGallery();
  }
  
  private void refreshIfDirty()
  {
    drawSetupScreen();
    if (updateKeys()) {
      redraw = true;
    }
  }
  
  private void resetKeyStates()
  {
    resetState3();
    addItem(4849710, -1);
    addItem(4849711, -1);
    addItem(4849712, -1);
  }
  
  private void updateIfDirty()
  {
    menuPageLines();
    if (updateKeys()) {
      redraw = true;
    }
  }
  
  private void buildPages()
  {
    resetState3();
    recordPage = 0;
    recordScroll = 0;
    loadRecords();
    byte[][] kk = null;
    int dmdata = 0;
    for (int i = 0; i < 3; i++)
    {
      switch (i)
      {
      case 0: 
        kk = firstRecords;
        dmdata = firstRecordCount;
        break;
      case 1: 
        kk = secondRecords;
        dmdata = secondRecordCount;
        break;
      case 2: 
        kk = thirdRecords;
        dmdata = thirdRecordCount;
        break;
      }
      // Sorting must come before buildPageText, because the sort reorders the record rows in place
      // and the text has to follow that order.
      buildPageOrder(kk, dmdata, i);
      buildPageText(kk, dmdata, i);
    }
  }
  
  private void buildPageText(byte[][] iLoupes, int iRows, int iType)
  {
    // Each entry is record bytes 4, 5 and 6 as characters, followed by a space.
    pageText[iType] = new String[iRows];
    for (int iIdx = 0; iIdx < iRows; iIdx++)
    {
      pageText[iType][iIdx] = "";
      pageText[iType][iIdx] = new StringBuffer().append(pageText[iType][iIdx]).append((char)iLoupes[iIdx][4]).toString();
      pageText[iType][iIdx] = new StringBuffer().append(pageText[iType][iIdx]).append((char)iLoupes[iIdx][5]).toString();
      pageText[iType][iIdx] = new StringBuffer().append(pageText[iType][iIdx]).append((char)iLoupes[iIdx][6]).toString();
      pageText[iType][iIdx] = new StringBuffer().append(pageText[iType][iIdx]).append(" ").toString();
    }
  }
  
  private void buildPageOrder(byte[][] bnData, int iRows, int iType)
  {
    byte[] rn = new byte[4];
    pageRatings[iType] = new int[iRows];
    int rc = 0;
    int rp = 0;
    for (int iIdx = 0; iIdx < iRows; iIdx++)
    {
      // The rating is bytes 8..11 of each 12-byte record.
      System.arraycopy(bnData[iIdx], 8, rn, 0, 4);
      int dIdx = readInt(rn);
      pageRatings[iType][iIdx] = dIdx;
    }
    sortPagesByRating(pageRatings[iType], bnData);
    rn = null;
    bnData = null;
  }
  
  private void sortPagesByRating(int[] piRating, byte[][] bnIdx)
  {
    int iLength = piRating.length;
    for (int i = 0; i < iLength - 1; i++) {
      for (int j = iLength - 1; j > i; j--) {
        // This is a descending bubble sort. The strict < keeps equal ratings in their stored
        // order. Record rows are swapped with their ratings so both arrays stay aligned.
        if (piRating[(j - 1)] < piRating[j])
        {
          int iSrcRating = piRating[(j - 1)];
          piRating[(j - 1)] = piRating[j];
          piRating[j] = iSrcRating;
          byte[] biSrcIdx = bnIdx[(j - 1)];
          bnIdx[(j - 1)] = bnIdx[j];
          bnIdx[j] = biSrcIdx;
        }
      }
    }
  }
  
  private void handleNextState()
  {
    resetState3();
    switch (subState)
    {
    case 15: 
      setTables();
      break;
    case 17: 
      setByePict();
      if (!quitAllowed) {
        menuSelection = 1;
      }
      break;
    case 19: 
      setPixSel();
      break;
    }
    resetState2();
  }
  
  private void resetMenuState()
  {
    resetState3();
    menuSelection = 0;
    setupCustomControls();
    drawMenuLines();
  }
  
  private void resetScrollState()
  {
    resetState3();
    menuSelection = 0;
    setupKeys();
    resetState2();
  }
  
  private void showMessageA()
  {
    setButtons(4587526, 128 + lineHeight(), 0);
    screenReady = true;
  }
  
  private void showMessageB()
  {
    setButtons(4587536, 0, 0);
    screenReady = true;
  }
  
  private void refreshScreen()
  {
    drawOptionsScreen();
    redraw = updateKeys();
  }
  
  private void updateAndCheck()
  {
    drawMenuPage();
    redraw = updateKeys();
  }
  
  private void refreshMenu()
  {
    drawMenuLines();
    if (updateKeys()) {
      redraw = true;
    }
  }
  
  private void handleTransition(boolean b)
  {
    if (!listInitialized)
    {
      drawPreference(b);
      listInitialized = true;
    }
    if ((currentKeys & ~previousKeys & 0x80020) != 0) {
      // Moving back takes two off the position, draws, then adds one, so the net move is one step
      // back while drawMesh sees the lower position.
      if ((listPosition > 1) && (listSize != 0))
      {
        listPosition -= 2;
        drawMesh(b);
        listPosition += 1;
      }
      else
      {
        drawPreference(b);
        listPosition = 0;
        listPosition = 0;
      }
    }
    if (((currentKeys & ~previousKeys & 0x100080) != 0) && (listPosition < listSize) && (listSize != 0))
    {
      drawMesh(b);
      listPosition += 1;
    }
    // Confirm or back (0x8000) leaves the list only when b is false.
    if ((!b) && (((currentKeys & ~previousKeys & 0x400040) != 0) || ((currentKeys & ~previousKeys & 0x8000) != 0)))
    {
      listPosition = 0;
      if (plEl.type != 6)
      {
        focusIndex = 1;
        activeCard = elt[captBonuses];
      }
      listInitialized = false;
      redraw = true;
      if (!b) {
        changeState(3, 20, -1);
      }
    }
  }
  
  private void updateDisplay()
  {
    drawEndMenuLines();
    redraw = updateKeys();
  }
}
