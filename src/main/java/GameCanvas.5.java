import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
  public static int energy;
  private static byte[] buffer;
  private Player musicPlayer = null;
  private static Font smallFont;
  private static Font largeFont;
  private static int hitCount = 0;
  private static int counter = 0;
  public int redrawCount;
  public static int gridWidth;
  public static int coinCount;
  public int[] buffer2;
  public boolean needsRedraw;
  public boolean alternateMode;
  public static boolean debugMode;
  public static int[] animCounters;
  public static int[] scores;
  public static int difficulty = 0;
  public static int initialEnergy;
  public static int collected;
  public static int[] columnOffsets;
  public static int[] counters;
  public static boolean[] done;
  public static boolean gameOver;
  public static int[] animFrames;
  public static int mapWidth;
  public static boolean playing = true;
  public byte[][] grid = new byte[10][12];
  private int countA;
  private boolean hintActive;
  private int difficultyIndex = 0;
  public static boolean easyMode = true;
  public static boolean drawBoardFlag = true;
  public static boolean animateEnabled = true;
  public int[][] buttonRects = { { 1, 1, 4653096 }, { 3, 1, 4653097 }, { 4, 1, 4653098 }, { 6, 1, 4653099 } };
  public static Animation[] banks;
  public static Animation cursorItem;
  private boolean hintShown;
  public static boolean canRetry;
  public Tile[] entries = new Tile[6];
  public Tile menu;
  public Tile[] answers;
  public static boolean flipping;
  public int dictionarySize;
  public int hintCount = 0;
  public int buttonIndex = 0;
  public int focusIndex = 1;
  public Tile activeCard = null;
  public int difficulty2 = 0;
  public int frameCount;
  public static int gridSize = 25;
  public byte dirY;
  public byte animStep2;
  public byte animPhase2;
  private boolean cheatActive;
  private boolean bonusReady;
  private boolean bonusEvent;
  private boolean hardMode;
  private boolean isActive;
  private boolean blinkRunning;
  public static byte[] letterCodes = { 0, 3, 3, 2, 0, 5, 2, 5, 0, 
    7, 6, 1, 3, 0, 0, 3, 7, 0, 0, 0, 0, 5, 5, 7, 5, 7 };
  public static byte[] durationTable = { 3, 5, 6, 9, 10, 15, 20, 25 };
  public Tile currentCard = null;
  public static int score = 0;
  public int[] channelMap = { 0, 1 };
  public boolean hasTimer = false;
  public boolean changed = false;
  public static int timeLeft = 0;
  public int[] ordering = { 0, 1 };
  public int pendingAction = 0;
  public static int lastTime;
  public int deathCount = 0;
  public int flashCounter = 0;
  public static String message = null;
  public String lastMessage = null;
  public static int lastCommand = -1;
  public static int lastScore = 0;
  private int cursorPos;
  private int dragStartY;
  private int[] rowHeights;
  private int[] rankTable;
  public int animationTick;
  public static int prevKeys;
  public static int pressedKeys;
  private static int menuCount;
  private int shakeTimer = 0;
  public int animPhase = 0;
  public Graphics graphics = null;
  public static Tile[] entities = null;
  public static Random random;
  public static boolean bossMode;

  // Looks up the duration value for the letter at the given position of the current card's text.
  private int letterStep(int paramInt)
  {
    // 'a' maps to index 0, so only lowercase letters are valid. Example: 'b' gives letterCodes[1]
    // = 3, and durationTable[3] = 9.
    return durationTable[letterCodes[(this.currentCard.text.charAt(paramInt) - 97)]];
  }

  private void drawScore()
  {
    if (score < 0)
      score = 0;
    // Only the last four digits show, so 12345 appears as 2345; negative scores were clamped to 0
    // above.
    drawIndicator(91, 3, score / 1000 % 10, this.channelMap[scores[1]]);
    drawIndicator(101, 3, score / 100 % 10, this.channelMap[scores[1]]);
    drawIndicator(111, 3, score / 10 % 10, this.channelMap[scores[1]]);
    drawIndicator(121, 3, score % 10, this.channelMap[scores[1]]);
  }

  private void drawTimer()
  {
    // The blink picks the digit style: period 6 while the timer runs unchanged, period 2 after a
    // change, and a steady frame 0 otherwise.
    if ((this.hasTimer) && (!this.changed))
      tickAnim(2, 6, 0, 1);
    else if (this.changed)
      tickAnim(2, 2, 0, 1);
    else
      scores[2] = 0;
    // timeLeft is split as milliseconds into m:ss, so 125000 gives 2, 0, 5; minutes get a single
    // digit.
    drawIndicator(14, 3, timeLeft / 1000 / 60, this.ordering[scores[2]]);
    drawIndicator(26, 3, timeLeft / 1000 % 60 / 10, this.ordering[scores[2]]);
    drawIndicator(36, 3, timeLeft / 1000 % 60 % 10, this.ordering[scores[2]]);
  }

  // Draws a filled triangle pointing in the given direction (0 up, 1 down, 2 left, 3 right) with an outline.
  private void drawArrow(int paramInt1, int paramInt2, byte paramByte, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    // paramInt5 is the base length and paramInt6 the depth toward the apex; paramInt3 is the fill
    // colour and paramInt4 the outline colour.
    this.graphics.setColor(paramInt3);
    int i = 0;
    int j = 0;
    int k = 0;
    int m = 0;
    int n = 0;
    int i1 = 0;
    switch (paramByte)
    {
    case 0:
      i = paramInt1;
      j = paramInt1 + paramInt5;
      k = paramInt2 + paramInt6;
      m = paramInt2 + paramInt6;
      n = paramInt1 + (paramInt5 >> 1);
      i1 = paramInt2;
      break;
    case 1:
      i = paramInt1;
      j = paramInt1 + paramInt5;
      k = paramInt2;
      m = paramInt2;
      n = paramInt1 + (paramInt5 >> 1);
      i1 = paramInt2 + paramInt6;
      break;
    case 2:
      i = paramInt1 + paramInt6;
      j = paramInt1 + paramInt6;
      k = paramInt2;
      m = paramInt2 + paramInt5;
      n = paramInt1;
      i1 = paramInt2 + (paramInt5 >> 1);
      break;
    case 3:
      i = paramInt1;
      j = paramInt1;
      k = paramInt2;
      m = paramInt2 + paramInt5;
      n = paramInt1 + paramInt6;
      i1 = paramInt2 + (paramInt5 >> 1);
    }
    int i2;
    // Left and right arrows have a vertical base (i == j), so the fill lines run from each base
    // row to the apex; up and down arrows run from each base column. The last base point is
    // covered by the outline. The clip stays narrowed after return.
    if (i == j)
    {
      this.graphics.setClip(paramInt1, paramInt2, paramInt6 + 1, paramInt5 + 1);
      for (i2 = k; i2 < m; ++i2)
        this.graphics.drawLine(i, i2, n, i1);
    }
    else
    {
      this.graphics.setClip(paramInt1, paramInt2, paramInt5 + 1, paramInt6 + 1);
      for (i2 = i; i2 < j; ++i2)
        this.graphics.drawLine(i2, k, n, i1);
    }
    this.graphics.setColor(paramInt4);
    this.graphics.drawLine(i, k, j, m);
    this.graphics.drawLine(i, k, n, i1);
    this.graphics.drawLine(n, i1, j, m);
  }

  private void updateStatusText()
  {
    for (int i = 0; i < this.pendingAction; ++i)
      banks[i].setFlag(false);
    if ((this.pendingAction > 0) & !this.hintActive)
    {
      int j = 4653093;
      // Outside a hint, the status line switches between 4653093 and the counter line (-1) every
      // 2048 of timeLeft; a redraw is counted only on a change.
      if ((timeLeft & 0xFFF) < 2048)
        j = -1;
      if (j != lastCommand)
      {
        lastCommand = j;
        ++this.redrawCount;
      }
    }
    // The hint cycle runs after the alternation above and overrides it.
    if (this.hintActive)
    {
      // Subtraction binds tighter than &, so this is (lastTime - timeLeft) & 0x1FFF. Elapsed time
      // is folded into a cycle of 8192 made of four 2048 quarters: the button's text, then the
      // counter line (-1), then the button's text again, then 4653094.
      int j = lastTime - timeLeft & 0x1FFF;
      int k = j < 2048 ? this.buttonRects[this.difficultyIndex][2] : j < 4096 ? -1 : j < 6144 ? this.buttonRects[this.difficultyIndex][2] : 4653094;
      if (k != lastCommand)
      {
        lastCommand = k;
        ++this.redrawCount;
      }
    }
    // An empty stack always falls back to the counter line.
    if (this.pendingAction == 0)
      lastCommand = -1;
  }

  /**
   * Gives the top paramInt entries of the stack style 1 and the rest style 0. Needs 0 <= paramInt
   * <= pendingAction, or the first loop reaches a negative index. Example: pendingAction 5 with
   * paramInt 2 marks entries 4 and 3.
   */
  private void markStackTop(int paramInt)
  {
    for (int i = this.pendingAction - 1; i > this.pendingAction - (1 + paramInt); --i)
      banks[i].setStyle(1);
    for (int i = this.pendingAction - (1 + paramInt); i >= 0; --i)
      banks[i].setStyle(0);
  }

  /**
   * Needs pendingAction >= 1; on an empty stack this indexes banks[-1].
   */
  private void markTopCard()
  {
    for (int i = 0; i < this.pendingAction - 1; ++i)
      banks[i].setStyle(0);
    banks[(this.pendingAction - 1)].setStyle(2);
  }

  private void addStackItems(int paramInt)
  {
    ++this.redrawCount;
    this.pendingAction += paramInt;
    // Clamped to 0..6, so the top index used on banks below is at most 5.
    if (this.pendingAction > 6)
      this.pendingAction = 6;
    if (this.pendingAction < 0)
      this.pendingAction = 0;
    // Every entry but the top gets style 0; the top gets style 2.
    for (int i = 0; i < this.pendingAction - 1; ++i)
      banks[i].setStyle(0);
    if (this.pendingAction > 0)
      banks[(this.pendingAction - 1)].setStyle(2);
    // Button i's second field becomes 0 once the stack holds at least buttonRects[i][0] entries
    // (1, 3, 4 or 6) and 1 otherwise. With 4 entries only the last button stays at 1.
    for (int i = 0; i < 4; ++i)
      if (this.buttonRects[i][0] <= this.pendingAction)
        this.buttonRects[i][1] = 0;
      else
        this.buttonRects[i][1] = 1;
  }

  private void drawStack()
  {
    if (this.deathCount == 0)
    {
      scores[0] = 0;
      return;
    }
    // Capped at 11. Up to nine blocks stack 4 px apart above the base at y 72 (y 68 down to 36).
    // At exactly 11 the side block at y 32 is added and the blocks blink with period 10.
    if (this.deathCount > 11)
      this.deathCount = 11;
    if (this.deathCount == 11)
      tickAnim(0, 10, 0, 1);
    this.graphics.setClip(0, 0, 128, 128);
    drawBlockUp(110, 72, scores[0]);
    for (int i = 1; (i < this.deathCount) && (i < 10); ++i)
      drawBlockDown(110, 72 - i * 4, scores[0]);
    if (this.deathCount == 11)
      drawBlockSide(110, 32, scores[0]);
  }

  // Advances the blink counter of a slot and toggles its frame between two values once the period is reached.
  private void tickAnim(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // The counter runs from 0 up to the period, and the frame flips when it equals the period, so
    // the frame changes every period+1 calls (period 6: every 7th call). A counter left above a
    // shorter period resets to 0. A frame holding neither value becomes paramInt3.
    if (animCounters[paramInt1] == paramInt2)
    {
      animCounters[paramInt1] = 0;
      if (scores[paramInt1] == paramInt3)
        scores[paramInt1] = paramInt4;
      else
        scores[paramInt1] = paramInt3;
    }
    else if (animCounters[paramInt1] > paramInt2)
      animCounters[paramInt1] = 0;
    else
      ++animCounters[paramInt1];
  }

  private void drawIndicator(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // The digit strip starts at 1 and ends at 0, so digit 1 picks column 0 and digit 0 picks
    // column 9. Values of 10 or more wrap, and 10 draws like 0. The image is shifted so only the
    // 5x5 cell under the clip shows; 20 is TOP|LEFT.
    int i = (paramInt3 + 10 - 1) % 10;
    this.graphics.setClip(paramInt1, paramInt2, 5, 5);
    this.graphics.drawImage(getImageResource(48), paramInt1 - i * 5, 
      paramInt2 - 5 * paramInt4, 20);
  }

  public void drawGlyph(int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 0;
    int j = 0;
    int k = 0;
    int m = 0;
    k = paramInt3 - 97;
    // Letters a to m sit in row 0 and n to z in row 1 of 14x13 cells; only lowercase letters map
    // into the sheet.
    if (k < 13)
    {
      i = k;
      j = 0;
    }
    else
    {
      i = k - 13;
      j = 1;
    }
    if (this.hardMode)
      GameMidlet.sprites.draw(paramInt1, paramInt2, 14, 13, 30, i * 14, 
        j * 13, 16384);
    else
      GameMidlet.sprites.draw(paramInt1, paramInt2, 14, 13, 32, i * 14, 
        j * 13, 0);
  }

  public void drawSmallGlyph(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = 0;
    int j = 0;
    int k = 0;
    int m = 0;
    k = paramInt3 - 97;
    if (k < 13)
    {
      i = k;
      // Style 0 uses rows 0 and 1 of the 8x9 sheet; any other style uses rows 2 and 3.
      if (paramInt4 == 0)
        j = 0;
      else
        j = 2;
    }
    else
    {
      i = k - 13;
      if (paramInt4 == 0)
        j = 1;
      else
        j = 3;
    }
    this.graphics.setClip(paramInt1, paramInt2, 8, 9);
    this.graphics.drawImage(getImageResource(25), paramInt1 - i * 8, 
      paramInt2 - j * 9, 20);
  }

  public void drawIconRow(int paramInt1, int paramInt2, int paramInt3)
  {
    this.graphics.setClip(paramInt1, paramInt2, 8 * paramInt3, 9);
    for (int i = 0; i < paramInt3; ++i)
      this.graphics.drawImage(getImageResource(29), 
        paramInt1 + 8 * i, 
        paramInt2, 
        20);
  }

  // Shows the pending message for a fixed number of frames, then clears it.
  private void updateMessage(int paramInt1, int paramInt2)
  {
    if (message == null)
      return;
    // Strings are compared by reference, so posting a new String object restarts the countdown
    // even if its text is equal. One message is drawn on 16 consecutive calls (the first call plus
    // 15 countdown steps) and cleared on the 17th.
    if (this.lastMessage == message)
    {
      if (this.flashCounter > 0)
      {
        --this.flashCounter;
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
      this.flashCounter = 15;
    }
    drawLines(this.lastMessage, paramInt1, paramInt2, 0);
    ++this.redrawCount;
  }

  private void drawTitle2()
  {
    this.graphics.setFont(largeFont);
    int i = maxLineWidth(getStringResource(4653100));
    this.graphics.setClip(0, 0, 128, 128);
    // Centred on the 128 px wide screen by the widest line.
    drawLinesAt(getStringResource(4653100), (128 - i) / 2, 93, 0);
  }

  private void drawProgress2()
  {
    if (this.redrawCount > 0)
    {
      this.graphics.setClip(28, 74, 78, 9);
      this.graphics.setColor(24728);
      this.graphics.fillRect(28, 74, 78, 9);
      if (lastCommand == -1)
      {
        // After game over the counter shows full, so initialEnergy 10 reads "10/10". Otherwise it
        // shows what remains: collected 3 gives "7/10".
        if (gameOver)
          drawLinesAt(new StringBuffer().append(getStringResource(
            4653069)).append(Integer.toString(
            initialEnergy)).append("/").append(
            Integer.toString(initialEnergy)).toString(), 30, 75, 0);
        else
          drawLinesAt(new StringBuffer().append(getStringResource(
            4653069)).append(Integer.toString(
            initialEnergy - collected)).append("/").append(
            Integer.toString(initialEnergy)).toString(), 30, 75, 0);
      }
      else
        drawLinesAt(getStringResource(lastCommand), 30, 75, 0);
    }
  }

  private void resetLevel()
  {
    this.activeCard = null;
    for (int i = 0; i < 6; ++i)
      this.entries[i].dirty = true;
    drawScene();
    drawScore();
    lastScore = 0;
    this.alternateMode = false;
    if (animateEnabled)
      drawTimer();
    if (difficulty == 2)
    {
      for (int i = 0; i < 64; ++i)
        if ((entities[i] != null) && 
          ((entities[i].type == 0) || 
          (entities[i].type == 1)))
          entities[i] = null;
      paintAll();
    }
    updateMessage(64, 30);
    handleWin();
    drawTitle2();
  }

  private void enterLevel()
  {
    drawTitle();
    if (easyMode)
    {
      this.alternateMode = false;
      startNewGame();
      this.needsRedraw = true;
      changeState(3, 4, -1);
    }
    else
    {
      changeState(2, 1, -1);
      startNewGame();
      score = 0;
    }
  }

  private void handleInput()
  {
    if (difficulty != 2)
      if (((pressedKeys & ~prevKeys & 0x400040) == 0) && ((pressedKeys & ~prevKeys & 0x10000) == 0))
        handleTransition(true);
      else if (bossMode)
        if ((!easyMode) && (hasHighScore()))
        {
          canRetry = false;
          changeState(3, 27, -1);
        }
        else
        {
          changeState(3, 26, -1);
        }
      else if (this.hintShown)
      {
        this.hintShown = false;
        changeState(2, 42, -1);
      }
      else
      {
        changeState(3, 30, -1);
      }
    else if (bossMode)
      if ((!easyMode) && (hasHighScore()))
      {
        canRetry = false;
        changeState(3, 27, -1);
      }
      else
      {
        changeState(3, 26, -1);
      }
    else if (this.hintShown)
    {
      this.hintShown = false;
      changeState(2, 42, -1);
    }
    else
    {
      changeState(3, 30, -1);
    }
  }

  private void nextWave()
  {
    cursorItem.setPosition(0, 0);
    // Outside easy mode lastScore stops at gridWidth - 1.
    if ((!easyMode) && (lastScore < gridWidth - 1))
      ++lastScore;
    this.alternateMode = true;
    drawScene();
    drawScore();
    if (animateEnabled)
      drawTimer();
    drawWaveScreen();
  }

  private void drawWaveScreen()
  {
    this.graphics.setClip(0, 0, 128, 128);
    this.graphics.drawImage(getImageResource(28), 6, 23, 20);
    drawTitle2();
    handleWin();
  }

  private void continueGame()
  {
    drawTitle();
    if (easyMode)
    {
      startNewGame();
      this.needsRedraw = true;
      changeState(3, 4, -1);
    }
    else if ((easyMode) || (lastScore < gridWidth))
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
    // Clears entity kinds 0 to 2 from the 64 slots; resetLevel in difficulty 2 clears only kinds 0
    // and 1.
    for (int i = 0; i < 64; ++i)
      if ((entities[i] != null) && ((entities[i].type == 0) || (entities[i].type == 1) || (entities[i].type == 2)))
      {
        entities[i] = null;
      }
    for (int i = 0; i < 4; ++i)
    {
      collected = 0;
      columnOffsets[i] = 0;
      done[i] = false;
      counters[i] = 0;
      animFrames[i] = 0;
    }
    for (int i = 0; i < 6; ++i)
      this.entries[i] = null;
    debugMode = false;
    mapWidth = 0;
    initialEnergy = 0;
    this.redrawCount = 1;
    this.menu = null;
    this.buttonIndex = 0;
    this.hintCount = 0;
    this.focusIndex = 1;
    flipping = false;
    this.cheatActive = false;
    this.bonusReady = false;
    this.bonusEvent = false;
    this.hardMode = false;
    this.isActive = false;
    this.blinkRunning = false;
    this.hasTimer = false;
    this.changed = false;
    bossMode = false;
    message = null;
    this.lastMessage = null;
    this.pendingAction = 0;
    this.deathCount = 0;
    lastCommand = -1;
    this.difficulty2 = 0;
    this.currentCard = null;
    this.hintActive = false;
    this.difficultyIndex = 0;
    this.graphics.setFont(largeFont);
    for (int i = 0; i < 4; ++i)
      this.buttonRects[i][1] = 1;
    resetTimer();
  }

  private void randomEvent()
  {
    startTrackInternal(2, true, 1);
    // Masking the sign bit keeps the value non-negative before % 100, giving 0..99. Hard mode
    // takes 0..32, the active event 33..65 and the bonus 66..99.
    int i = (random.nextInt() & 0x7FFFFFFF) % 100;
    if (i < 33)
    {
      this.hardMode = true;
      this.animStep2 = 0;
      message = getStringResource(4653087);
    }
    else if (i < 66)
    {
      message = getStringResource(4653088);
      this.isActive = true;
      this.animPhase2 = 0;
      if (this.hintActive)
      {
        resumeMenu();
        markTopCard();
      }
    }
    else if (i < 100)
    {
      this.bonusEvent = true;
      this.dirY = 0;
      message = getStringResource(4653086);
    }
  }

  private void drawCounters()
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

  private void drawResultScreen(boolean paramBoolean)
  {
    this.rowHeights = new int[4];
    this.rankTable = new int[4];
    this.dragStartY = 0;
    this.cursorPos = 0;
    for (int i = 0; i < 4; ++i)
    {
      int j;
      if (paramBoolean)
        j = animFrames[i];
      else
        j = columnOffsets[i];
      // The first two columns count half their entries, rounded up: 7 becomes 4.
      if (i <= 1)
        j = j / 2 + j % 2;
      // Number of pages of five entries each
      while (j > 0)
      {
        j -= 5;
        ++this.rowHeights[i];
      }
      // rankTable[i] sums the pages of the earlier columns, so it is the page where column i
      // starts; dragStartY ends as the total page count.
      for (int k = 0; k < i; ++k)
        this.rankTable[i] += this.rowHeights[k];
      this.dragStartY += this.rowHeights[i];
    }
    drawCounters();
    drawProgressBar(22, 58, columnOffsets[0], animFrames[0], 17);
    drawProgressBar(86, 58, columnOffsets[1], animFrames[1], 17);
    drawProgressBar(22, 76, columnOffsets[2], animFrames[2], 17);
    drawProgressBar(86, 76, columnOffsets[3], animFrames[3], 17);
    drawProgressBar(32, 114, initialEnergy - collected, initialEnergy, 59);
    if (this.dragStartY > 0)
    {
      drawShadowText(String.valueOf(6), 
        115 - stringWidth2(String.valueOf(6)) - 1, 9, 0);
      drawArrow(115, 8, (byte) 3, -460568, 0, 8, 5);
    }
    if (!paramBoolean)
      drawArrow(0, 119, (byte) 1, -460568, 0, 8, 5);
    else
      drawArrow(119, 119, (byte) 1, -460568, 0, 8, 5);
  }

  private void drawRewardScreen(boolean paramBoolean)
  {
    drawPanel(this.graphics, 0, 0, 128, 128, 4, 6);
    int i = 0;
    int j = 0;
    int k = 0;
    // Scanning from the last column, this finds the column whose first page is at or before
    // cursorPos. i is the first answer index of that page, at five per page, and j is the column's
    // exclusive end. Example: animFrames[0] = 4 and cursorPos = rankTable[1] + 1 give i = 4 + 5 =
    // 9 and j = 4 + animFrames[1]. The last column ends at dictionarySize.
    if (this.cursorPos >= this.rankTable[3])
    {
      i = animFrames[0] + animFrames[1] + animFrames[2] + 
        5 * (this.cursorPos - this.rankTable[3]);
      j = this.dictionarySize;
      int m = 3;
      k = 8;
    }
    else if (this.cursorPos >= this.rankTable[2])
    {
      i = animFrames[0] + animFrames[1] + 
        5 * (this.cursorPos - this.rankTable[2]);
      j = animFrames[0] + animFrames[1] + animFrames[2];
      int m = 2;
      k = 7;
    }
    else if (this.cursorPos >= this.rankTable[1])
    {
      i = animFrames[0] + 5 * 
        (this.cursorPos - this.rankTable[1]);
      j = animFrames[0] + animFrames[1];
      int m = 1;
      k = 6;
    }
    else
    {
      j = animFrames[0];
      i = 5 * (this.cursorPos - this.rankTable[0]);
      int m = 0;
      k = 5;
    }
    drawPanel(this.graphics, 0, 0, 128, 128, 4, 6);
    drawShadowText(String.valueOf(4), 13, 9, 0);
    drawArrow(7, 8, (byte) 2, -460568, 0, 8, 5);
    if (this.cursorPos < this.dragStartY - 1)
    {
      drawShadowText(String.valueOf(6), 115 - stringWidth2(String.valueOf(6)) - 1, 9, 0);
      drawArrow(115, 8, (byte) 3, -460568, 0, 8, 5);
    }
    SheetFont.draw(15, k, 39, 30, 0, this.graphics);
    SheetFont.draw(15, 9, 39 + (SheetFont.widthOf(15, k) + 5), 30, 0, this.graphics);
    drawCardList(i, j, paramBoolean);
    if (!paramBoolean)
      drawArrow(0, 119, (byte) 1, -460568, 0, 8, 5);
    else
      drawArrow(119, 119, (byte) 1, -460568, 0, 8, 5);
  }

  private void drawCardList(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    int i = 7;
    int j = 58;
    int k = 3;
    int m = 0;
    byte b1 = 0;
    int n = 0;
    int i1;
    // Only the first entry's length is checked, and before the null test below, so
    // answers[paramInt1] must not be null. Words longer than four letters get one column of five;
    // shorter words get two columns, ten entries.
    if (this.answers[paramInt1].text.length() > 4)
      i1 = 5;
    else
      i1 = 10;
    for (int i2 = paramInt1; (i2 < paramInt2) && 
      (n < i1); ++i2)
    {
      int i3 = 0;
      if (this.answers[i2] != null)
      {
        // With paramBoolean every entry is listed, selected ones in style 0 and the rest in style
        // 1. Without it only selected entries are listed, in style 0.
        if (paramBoolean)
        {
          if (this.answers[i2].selected)
            b1 = 0;
          else
            b1 = 1;
          i3 = 1;
        }
        else if (this.answers[i2].selected)
        {
          b1 = 0;
          i3 = 1;
        }
        if (i3 != 0)
        {
          ++n;
          drawText(this.answers[i2].text, i, j, b1);
          ++m;
          if (k != this.answers[i2].text.length())
            k = this.answers[i2].text.length();
          if (m < 5)
            j += 9;
          else
          {
            if (k > 4)
              break;
            m = 0;
            // The next column is placed by the length of the last word drawn, at 8 px per letter
            // plus 5: four-letter words move from x 7 to x 44.
            i += 8 * k + 5;
            j = 58;
          }
        }
      }
    }
  }

  private void drawLabel(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    SheetFont.draw(15, paramInt3, paramInt1 - (paramInt4 >> 1), paramInt2, 0, 
      this.graphics);
    SheetFont.draw(15, 9, paramInt1 - (paramInt4 >> 1) + (
      SheetFont.widthOf(15, 5) + 5), paramInt2, 0, this.graphics);
    paramInt2 += SheetFont.heightOf(15, 6) + 3;
    SheetFont.draw(15, 2, paramInt1 - 
      (SheetFont.widthOf(15, 2) >> 1), paramInt2, 0, this.graphics);
  }

  private void drawText(String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    for (int i = 0; i < paramString.length(); ++i)
    {
      drawSmallGlyph(paramInt1, paramInt2, (byte) paramString.charAt(i), paramInt3);
      paramInt1 += 8;
    }
  }
}
