import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Screens repaint fully only while firstRun or dirtyScreen is set, and otherwise redraw just the
 * blinking icon. Handlers set firstRun to ask for the next full repaint.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
 public static int energy;

 public static int score = 0;

 private static boolean dirtyScreen;

 public static int difficulty = 0;
 public static int frameCount2;
 public static int stateFlags;
 public int[] values;
 private static int[][] menuItems = new int[10][2];
 private static int menuCount;
 private static int menuSelection;
 private static char[] charBuffer = new char[3];
 private static byte phase2;
 private static int cameraX;
 public static Animation currentMenu;

 public static boolean flipped;
 public int redrawCount;
 public static int actionCode;
 public static int[] counters;
 private int exitCode;
 
 public static int prevKeys;
 public static int pressedKeys;
 public static int menuIndex;

 public Graphics graphics = null;
 private Player player = null;
 private int fieldCursor = 0;
 private int iconOffset = 0;
 private static byte[] buffer;
 private static Font smallFont;
 private static Font largeFont;
 private int charCursor;
 private int gameMode;
 private int gridWidth;

 private int countA2;
 /**
  * Each record is 12 bytes. Byte 1 is gameMode, byte 2 is iconOffset and byte 3 is the ranking
  * row. Bytes 4-6 are three name characters, byte 7 packs bestRank (low 4 bits) and flagHighBit
  * (bit 4), and bytes 8-11 are the score as read by readInt. Only the first countA2 rows are
  * searched.
  */
 public byte[][] records = new byte[5][12];
 private int bestRank;
 private boolean flagHighBit;
 private boolean blinkA;
 private boolean blinkB;
 private boolean blinkC;
 public byte[][] grid = new byte[10][12];

 public int keyRepeat;
 public int selectedIndex = -1;
 private boolean blinkOn = true;
 public long toggleStart = -1L;

 public int frameCount = 1;
 public short[] lengthScores = { 500, 375, 250, 150, 100, 50 };
 private static String headerTitle;
 private static boolean firstRun = true;
 public String[][] pageTexts = new String[3][];
 public int[][] pageOrder = new int[3][];
 public int animPhase = 0;
 private String[] dialogLines;
 private int itemPrice;
 private byte currentStep;
 private byte itemRarity;
 private byte itemLevel;
 private String enteredText;
 private int arrowIndex;
 public static boolean audioOk = true;
 public byte hintLevel = 0;
 public String[] helpLines;
 public int idleTicks = 0;

 private void handleOptionInput() {
  drawHud();
  // -1 means no timer is running yet, so the first call starts the timer instead of toggling at
  // once.
  if (blinkStart == -1L) {
   blinkStart = clockMillis;
  }
  if (clockMillis - blinkStart > 150L) {
   // Every 150 ms the field under fieldCursor flips its blink flag. frameCount2 is then set to
   // that field's bit alone, so the next drawHud repaints only that region.
   switch (fieldCursor) {
    case 0:
     if (blinkA) {
      blinkA = false;
     } else {
      blinkA = true;
     }
     frameCount2 = 1;
     break;
    case 1:
     if (blinkB) {
      blinkB = false;
     } else {
      blinkB = true;
     }
     frameCount2 = 2;
     break;
    case 2:
     if (blinkC) {
      blinkC = false;
     } else {
      blinkC = true;
     }
     frameCount2 = 4;
     break;
    default:
     break;
   }
   blinkStart = clockMillis;
   firstRun = true;
  }

  // pressedKeys & (pressedKeys ^ prevKeys) keeps only keys that are down now but were up last
  // frame, so a held key acts once.
  if ((pressedKeys & (pressedKeys ^ prevKeys) & 4194368) == 0
   && (pressedKeys & (pressedKeys ^ prevKeys) & 65536) == 0) {
   if (processInput()) {
    firstRun = true;
   }
  } else {
   startTrack(8, true);
   // Confirming moves through the three fields. Leaving a field sets its blink flags true so it
   // stays visible.
   if (fieldCursor != 2) {
    fieldCursor++;
    blinkA = true;
    blinkB = true;
   } else {
    // actionCode is 5 only while drawTitle runs and is back to 0 afterwards.
    actionCode = 5;
    drawTitle();
    actionCode = 0;
    loadAssets();
    changeState(3, 2, -1);
   }
  }
 }

 private void handleToggleInput() {
  drawHeader();
  if (toggleStart == -1L) {
   toggleStart = clockMillis;
  }
  if (clockMillis - toggleStart > 150L) {
   if (blinkOn) {
    blinkOn = false;
   } else {
    blinkOn = true;
   }
   toggleStart = clockMillis;
   firstRun = true;
  }
  firstRun = processInput();
 }

 private void updatePageList() {
  drawRankingPage(animPhase);
  firstRun = processInput();
 }

 private void updateGameStatus() {
  drawGameStatus();
  firstRun = processInput();
 }

 private void resetState2() {}

 private long blinkStart = -1L;
 private long clockMillis;

 private void clearBackground() {}
 
 private void drawMainMenu2() {
  if (firstRun) {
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

 private void drawHud() {
  // The frameCount2 bits pick regions: 8 is the whole panel, 1 the icon pair, 2 the three
  // characters and 4 the mode row.
  if ((frameCount2 & 8) != 0) {
   graphics.setClip(0, 0, 128, 128);
   drawPanel(graphics, 4, 2, 120, 125, 4, 6);

   drawCentered(getStringResource(4849707), 64, 11, 0);
   drawCentered(getStringResource(4849708), 64, 61, 0);
   drawCentered(getStringResource(4849709), 64, 88, 0);

   drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
   drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);

   drawShadowText(getStringResource(4587521), 9, 116, 0);
   drawShadowText(getStringResource(4849690), 128 - stringWidth2(getStringResource(4849690)) - 9, 116, 0);
  }

  if ((frameCount2 & 1) != 0) {
   graphics.setClip(32, 18, 74, 42);
   // Blinking works by not drawing, so each region is first filled with the panel colour to erase
   // the old glyphs.
   graphics.setColor(14337695);
   graphics.fillRect(32, 18, 74, 42);
   drawSelector(3, 0, (blinkA && iconOffset == 0));
   drawSelector(4, 1, (blinkA && iconOffset == 1));
  }

  int slot;
  if ((frameCount2 & 2) != 0) {
   graphics.setClip(32, 72, 70, 15);
   graphics.setColor(14337695);
   graphics.fillRect(32, 72, 70, 15);
   // The three characters are centred at x = 38, 64 and 90 (64 + (slot - 1) * 26).
   for (slot = 0; slot < 3; ++slot) {
    if (charCursor != slot || blinkB) {
     drawCentered(new StringBuffer().append("").append(charBuffer[slot]).toString(), 64 + (slot - 1) * 26, 73, 0);
    }
   }
  }

  String text;
  if ((frameCount2 & 4) != 0) {
   graphics.setClip(12, 96, 106, 10);
   graphics.setColor(14337695);
   graphics.fillRect(12, 96, 106, 10);

   for (slot = 0; slot < 3; ++slot) {
    if (gameMode != slot || blinkC) {
     int i2 = 0;
     // The third mode is drawn with style 1 while key 4784153 is not active.
     if (slot == 2 && !isKeyActive(4784153)) {
      i2 = 1;
     }

     text = getStringResource(4849710 + slot);
     drawCentered(text, 64 + (slot - 1) * 40, 100, i2);
    }
   }
  }
 }

 private void drawHeader() {
  drawPanel(graphics, 0, 0, 128, 128, 4, 6);

  drawHighScores();

  drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
  drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);

  drawShadowText(getStringResource(4587522), 9, 116, 0);

  drawShadowText(getStringResource(4849690), 128 - stringWidth2(getStringResource(4849690)) - 9, 116, 0);
 }

 private void drawHighScores() {
  byte[] bs = new byte[4];
  drawCentered(headerTitle, 64, 10, 0);

  int i1;
  // For each of the 5 ranking rows, this finds the record whose byte 3 equals the row and draws it
  // at y = 30 + row * 15, which gives 30 to 90.
  for (i1 = 0; i1 < 5; ++i1) {
   int i2;
   for (i2 = 0; i2 < countA2; ++i2) {
    String s = new StringBuffer().append("").append((char)this.records[i2][4]).toString();
    s = new StringBuffer().append(s).append((char)this.records[i2][5]).toString();
    s = new StringBuffer().append(s).append((char)this.records[i2][6]).toString();
    s = new StringBuffer().append(s).append(" ").toString();
    byte b3 = 0;

    for (int i3 = 8; i3 < 12; ++i3) {
     bs[b3] = this.records[i2][i3];
     ++b3;
    }

    int i4 = readInt(bs);
    s = new StringBuffer().append(s).append(i4).toString();

    String s2 = "";
    
    if (cameraX != i1 || blinkOn) {
     if (records[i2][3] == i1) {
      drawCentered(s, 64, 30 + i1 * 15, 0);
      break;
     }
    }
   }

   // i2 reaches countA2 only when no record matched. It also happens when the matching row is
   // blinked off, and the blink check here keeps that row blank too.
   if (i2 == countA2 && (cameraX != i1 || blinkOn)) {
    drawCentered("--- ---", 64, 30 + i1 * 15, 0);
   }
  }
 }

 private boolean loadCurrentRecord() {
  for (int i = 0; i < countA2; i++) {
   if (this.records[i][3] == cameraX) {    
    this.iconOffset = this.records[i][2];
    this.gameMode = this.records[i][1];
    charBuffer[0] = (char)this.records[i][4];
    charBuffer[1] = (char)this.records[i][5];
    charBuffer[2] = (char)this.records[i][6];
    // A byte cast to char sign-extends, so only bytes 0-127 give the matching characters.
    this.bestRank = this.records[i][7] & 15;
    this.flagHighBit = (this.records[i][7] & 16) != 0;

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

  // When no record has rank cameraX, every field is left unchanged.
  return false;
 }

 private int confirmTimer;
 private int itemIndex;

 private void drawRankingPage(int page) {
  if (firstRun) {
   firstRun = false;
   graphics.setClip(0, 0, 128, 128);
   int i = 0;
   int j = 0;
   drawPanel(graphics, 0, 0, 128, 128, 4, 6);
   drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
   drawShadowText(getStringResource(4587522), 9, 116, 0);
   drawShadowText(String.valueOf(4), 19, 29, 0);
   drawArrow(11, 29, (byte)2, -460568, 0, 8, 5);
   drawShadowText(String.valueOf(6), 111 - stringWidth2(String.valueOf(6)) - 1, 29, 0);
   drawArrow(111, 29, (byte)3, -460568, 0, 8, 5);
   String title = null;

   switch (page) {
    case 0:
     title = getStringResource(4849682);
     itemIndex = 10;
     break;
    case 1:
     title = getStringResource(4849683);
     itemIndex = 10;
     break;
    case 2:
     title = getStringResource(4849684);
     itemIndex = 10;
     break;
    default:
     break;
   }

   drawLines(title, 64, 12, 0);
   int row;
   // A four-row window starts at confirmTimer, with rows at y = 42, 57, 72 and 87.
   for (row = confirmTimer; row < confirmTimer + 4; ++row) {
    // Rows past the page data, or marked -1, show "---" and "0" up to itemIndex rows.
    if (row < this.pageOrder[page].length && this.pageOrder[page][row] != -1) {
     drawShadowText(this.pageTexts[page][row], 15, 42 + (row - confirmTimer) * 15, 0);
     drawShadowText(new StringBuffer().append("").append(this.pageOrder[page][row]).toString(), 85, 42 + (row - confirmTimer) * 15, 0);
    } else if (row < this.itemIndex) {
     drawShadowText("---", 15, 42 + (row - confirmTimer) * 15, 0);
     drawShadowText("0", 85, 42 + (row - confirmTimer) * 15, 0);
    }
   }

   if (confirmTimer > 0) {
    drawArrow(112, 54, (byte)0, -460568, 0, 8, 5);
   }

   // itemIndex is 10 on every page, so confirmTimer can scroll from 0 to 6.
   if (confirmTimer + 4 < itemIndex) {
    drawArrow(112, 74, (byte)1, -460568, 0, 8, 5);
   }
  }

  // Scrolling forces a full repaint, because the list is drawn only under firstRun.
  if ((pressedKeys & (pressedKeys ^ prevKeys)) != 0) {
   if ((pressedKeys & (pressedKeys ^ prevKeys) & 262152) != 0) {
    if (confirmTimer > 0) {
     --confirmTimer;
     firstRun = true;
    }
   } else if ((pressedKeys & (pressedKeys ^ prevKeys) & 2097664) != 0 && confirmTimer + 4 < itemIndex) {
    ++confirmTimer;
    firstRun = true;
   }
  }
 }

 private void drawItemList() {
  final int lineStep = 25;
  // The first row is at y = 39, and each following row is 25 lower.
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
    stringWidth2(getStringResource(menuItems[row][0]));

   if (row == gameMode) {
    drawFrame(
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


 private void drawIntroScreen() {
  int top = 96;
  int titleY = 28;
  if (firstRun) {
   redrawCount = 1;
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(68), 0, 0, 20);
   clearBackground();
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, 48, 20);
   drawCentered(getStringResource(4849691), 64, 54, 0);

   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, top - 9, 20);
   drawCentered(getStringResource(menuItems[menuSelection][0]), 64, top - 3, 0);

   drawArrow(60, 80, (byte)0, -460568, 0, 8, 5);
   drawArrow(60, 106, (byte)1, -460568, 0, 8, 5);
  }
  drawBlinkingIcon(64, 68);
 }

 private void drawPauseScreen() {
  if (firstRun) {
   int top = 96;
   int titleY = 28;
   redrawCount = 1;
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(68), 0, 0, 20);
   clearBackground();
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, 48, 20);
   drawCentered(getStringResource(4849692), 64, 54, 0);

   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, top - 9, 20);
   drawCentered(getStringResource(menuItems[menuSelection][0]), 64, top - 3, 0);

   drawArrow(60, 80, (byte)0, -460568, 0, 8, 5);
   drawArrow(60, 106, (byte)1, -460568, 0, 8, 5);
  }

  drawBlinkingIcon(64, 68);
 }

 private void drawGameStatus() {
  int top = 96;
  int titleY = 28;
  int stringId = 0;
  if (firstRun) {
   redrawCount = 1;
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(68), 0, 0, 20);
   clearBackground();
   graphics.setClip(0, 0, 128, 128);
   graphics.drawImage(getImageResource(66), 23, 48, 20);

   // Only hintLevel 16, 18 and 20 pick a message. Any other value leaves stringId at 0.
   switch (hintLevel) {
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
   graphics.drawImage(getImageResource(66), 23, top - 9, 20);
   drawCentered(getStringResource(menuItems[menuSelection][0]), 64, top - 3, 0);
   drawArrow(60, 80, (byte)0, -460568, 0, 8, 5);
   drawArrow(60, 106, (byte)1, -460568, 0, 8, 5);
  }

  drawBlinkingIcon(64, 68);
 }

 // Yes/no dialog; the left option leads to leftState, the right one to rightState
 private void handleAlertDialogInput(String message, int leftState, int rightState) {
  int margin = 4;
  byte lineHeight = getTextStyle();
  int gap = 20;
  int style = 0;
  if (firstRun) {
   firstRun = false;
   int boxHeight = 120;
   drawPanel(graphics, 6, 4, 116, boxHeight, 4, 6);
   String line = new StringBuffer()
	   .append(message)
	   .append("|")
	   .toString();
   int lineCount = countMatches(line);
   // Multiplication binds tighter than >>, so this centres the text block in the 120-pixel box.
   // For example, 2 lines of height 10 give 4 + 60 - 10 = 54.
   int lineY = 4 + (boxHeight >> 1) - (lineCount * getTextStyle() >> 1);
   drawLines(line, 64, lineY, 0);
   // The left option is offset by the wider of the two labels, so it never overlaps the right one
   // at 64 + gap.
   int maxWidth = Math.max(stringWidth2(getStringResource(4587560)),
	   stringWidth2(getStringResource(4587559)));
   int optionY = lineY + lineCount * lineHeight;

   // flipped false highlights the left option, and flipped true highlights the right one.
   if (!flipped) {
	drawFrame(64 - gap - maxWidth, optionY,
		 stringWidth2(getStringResource(4587560)), 5, 9804186, 0);
   }

   drawShadowText(getStringResource(4587560), 64 - gap - maxWidth, optionY, style);
   if (flipped) {
	drawFrame(64 + gap, optionY,
		 stringWidth2(getStringResource(4587559)), 5, 9804186, 0);
   }

   drawShadowText(getStringResource(4587559), 64 + gap, optionY, style);
  }

  drawBlinkingIcon(64, 112);
  if ((pressedKeys & (pressedKeys ^ prevKeys)) != 0) {
   // Either mask swaps the highlight. Confirming goes to state 10 with the highlighted side's
   // target.
   if ((pressedKeys & (pressedKeys ^ prevKeys) & 524320) != 0
	   || (pressedKeys & (pressedKeys ^ prevKeys) & 1048704) != 0) {
	flipped = !flipped;
	firstRun = true;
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
  if (firstRun) {
   int rowY = 20;
   int step = 20;
   int centerX = 64;
   drawPanel(graphics, 6, 4, 116, 120, 4, 6);
   for (int row = 0; row < menuCount; ++row) { 
    int width, stringId;
    // The audio row is always measured with string 4587556, so the frame keeps one width whichever
    // label audioOk selects.
    if (menuItems[row][0] != 4587554) {
	 width = stringWidth2(getStringResource(menuItems[row][0]));
	 stringId = menuItems[row][0];
	} else {
	 width = stringWidth2(getStringResource(4587556));
	 stringId = audioOk ? 4587555 : 4587556;
	}

	drawCentered(getStringResource(stringId), centerX, rowY, 0);
	if (row == menuSelection) {
	 drawFrame(centerX - (width >> 1), rowY, width, 5, 9804186, 0);
	}

	rowY += step;
   }
  }

  drawBlinkingIcon(64, 112);
  // firstRun is cleared every frame, even when nothing was redrawn.
  firstRun = false;
 }

 // Triple rectangle around a highlighted item
 private void drawFrame(int x, int y, int width, int height, int middleColor, int edgeColor) {
  // This draws three nested rectangles. With x=10, y=20, width 30 and height 5, they are
  // (8,18,33,9), (7,17,35,10) and (6,16,37,12).
  width--;
  graphics.setClip(0, 0, 128, 128);
  graphics.setColor(edgeColor);
  graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
  graphics.setColor(middleColor);
  graphics.drawRect(x - 2 - 1, y - 2 - 1, width + 4 + 2, height + 4 + 1);
  graphics.setColor(edgeColor);
  graphics.drawRect(x - 2 - 2, y - 2 - 2, width + 4 + 4, height + 4 + 3);
 }

 private void drawSetupScreen() {
  String text = null;
  int centerX;
  // dirtyScreen repaints the black background and the score bar, then forces the list repaint too.
  if (dirtyScreen) {
   dirtyScreen = false;
   firstRun = true;
   graphics.setClip(0, 0, 128, 128);
   graphics.setColor(0);
   graphics.fillRect(0, 0, 128, 128);
   drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
   drawShadowText(getStringResource(4587521), 12, 128 - getTextStyle() - 1, 0);
   text = new StringBuffer().append(getStringResource(5570560)).append(score).toString();
   centerX = 128 - stringWidth2(text) - 1;
   drawShadowText(text, centerX, 128 - getTextStyle() - 1, 0);
  }

  if (firstRun) {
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
	  if (isKeyActive(4784149)) {
	   text = getStringResource(4784155);
	   color = -2139062144;
	  } else {
	   text = getStringResource(4784150);
	  }
	  break;
	 case 4784151:
	  if (isKeyActive(4784151)) {
	   text = getStringResource(4784155);
	   color = -2139062144;
	  } else {
	   text = getStringResource(4784152);
	  }
	  break;
	 case 4784153:
	  if (isKeyActive(4784153)) {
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
	int itemWidth = stringWidth2(getStringResource(menuItems[row][0]));
	// The status label sits 7 pixels below the item name.
	int labelY = rowY + 6 - 1 + 2;
	drawLines(text, centerX, labelY, color);
	int labelWidth = stringWidth2(text);
	// The frame spans the wider of the name and the label, and height 13 covers both lines.
	if (itemWidth < labelWidth) {
	 itemWidth = labelWidth;
	}

	if (row == menuSelection) {
	 drawFrame(centerX - (itemWidth >> 1), rowY, itemWidth, 13, 9804186, 0);
	}

	rowY += step;
   }
  }

  firstRun = false;
  drawBlinkingIcon(64, 128 - getTextStyle() - 1 - 14);
 }

 private void updateConfirmDialog() {
  if (dirtyScreen) {
   drawPanel(graphics, 0, 0, 128, 128, 4, 6);
   drawMenuTitle();
   drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
   drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);
   drawShadowText(getStringResource(4849690), 128 - stringWidth2(getStringResource(4849690)) - 9, 116, 0);
   drawShadowText(getStringResource(4587522), 9, 116, 0);
   dirtyScreen = false;
  }

  if ((pressedKeys & (pressedKeys ^ prevKeys) & 4292672) != 0) {
   // This pages forward until the last help line. The 32768 key, or any confirm on the last page,
   // ends the session instead.
   if (currentStep < itemLevel - 1 && (pressedKeys & (pressedKeys ^ prevKeys) & 32768) == 0) {
	++itemRarity;
	dirtyScreen = true;
   } else {
	finishSession();
	clearMenuItems();
   }
  }
 }

 private void finishSession() {
  menuSelection = 0;
  // menuSelection is reset before the state change, so the next menu opens on its first item.
  resetState2();
  changeState(2, 2, -1);
 }

 private void updateResultScreen() {
  if (dirtyScreen) {
   dirtyScreen = false;
   drawPanel(graphics, 0, 0, 128, 128, 4, 6);
   drawMenuTitle();
   drawShadowText(getStringResource(4587522), 9, 116, 0);
   drawShadowText(getStringResource(4849690), 128 - stringWidth2(getStringResource(4849690)) - 9, 116, 0);
   drawArrow(0, 119, (byte)1, -460568, 0, 8, 5);
   drawArrow(119, 119, (byte)1, -460568, 0, 8, 5);
  }

  if ((pressedKeys & (pressedKeys ^ prevKeys)) != 0) {
   // The 32768 key leaves at once, whatever page is showing.
   if ((pressedKeys & (pressedKeys ^ prevKeys) & 32768) != 0) {
	finishSession();
   } else if ((pressedKeys & (pressedKeys ^ prevKeys) & 4194368) != 0
	|| (pressedKeys & (pressedKeys ^ prevKeys) & 65536) != 0) {
	// itemRarity stops at itemLevel - 1, which keeps helpLines[currentStep] in range.
	if (currentStep < itemLevel - 1) {
	 ++itemRarity;
	 dirtyScreen = true;
	} else {
	 finishSession();
	}
   }
  }
 }
 
 private void initMenu(int itemPrice, int ignoredA, int ignoredB) {
  this.itemPrice = itemPrice;
  currentStep = -1;
  itemRarity = 0;
  enteredText = "";
  arrowIndex = 0;
  switch (itemPrice) {
   case 4587526:
	itemLevel = 10;
	break;
   case 4587536:
	itemLevel = 8;
	break;
   case 5570562:
	itemLevel = 5;
	break;
   case 5570567:
	itemLevel = 3;
	break;
   default:
	break;
  }

  // An id not listed keeps the previous itemLevel, which starts at 0 and gives an empty array.
  helpLines = new String[itemLevel];

  // Help pages are consecutive string ids. For example, 5570567 loads 5570567 to 5570569.
  for (int line = 0; line < itemLevel; ++line) {
	helpLines[line] = getStringResource(itemPrice + line);
  }
 }

 private void drawMenuTitle() {
  // currentStep stays -1 from initMenu until the first title is drawn.
  currentStep = itemRarity;
  drawLines(helpLines[currentStep], 64, 8, 0);
 }

 private void clearMenuItems() {
  dialogLines = null;
 }
}
