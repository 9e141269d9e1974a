import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
	public static int currentState;
	private static byte[] resourceBuffer;
	private Player musicPlayer = null;
	private boolean musicPlaying = false;

	private static Font smallFont;
	private static Font largeFont;

    private static byte phase2;
    private static int counter = 0;
	public int redrawCount;
	public static int frameCount2;
	public int[] extraValues;
	public static int gridWidth;
	public static int coinCount;
	public int[] buffer2;
	public static int lastKey2;
    public static int actionCode;
    public static int difficulty = 0;
    public static int codeLength;
    public static byte difficulty3 = 0;
    public static int initialEnergy;
    public static int collected;
    public static boolean dirty;
    private static boolean dirtyScreen;
	public static int bonusCount;
	public static int hints = 5;
	public static boolean bonusAllowed;
	private int countA;
	private boolean hintActive;
	public static boolean easyMode = true;
	public static boolean animateEnabled = true;
	public static Animation digitCell;
	public static Animation[] letterBlinks;
	public Tile[] coins;
	public static boolean flipping;
	public int dictionarySize;
	public int activeCount;
	public int difficulty2 = 0;
	public byte direction = 0;
	public int dragIndex = -1;
	public int counter2;
	public int frameCount;
	private int exitCode;
	private boolean bonusReady;
    private boolean blinkRunning;
	public static int score = 0;
	public boolean changed = false;
    public static int timeLeft = 0;
	public int deathCount = 0;
	public static int maxRounds = 25;
	public int flashCounter = 0;
	public static String message = null;
	public static int lastScore = 0;
	public int cursorIndex = -1;
    /**
     * Indexed by coin type - 3.
     */
    public int[] laneOffsets = { 54, 50, 46, 42 };
	/**
	 * Each row holds three shades, and colorIndex selects the row (0 or 1).
	 */
	public static int[][] colorPalette = { { 10878976, 16220545, 4784128 }, { 11711154, 16579836, 8289918 } };
	public int animationTick;
	public int cursor = 0;
	public int pageIndex = 0;
	public int[][] boardNormal;
	public int[][] boardSpecial;
    public int[][] boardHard;
	private static int lastEvent = -1;
	private static int lastKey = -1;
	private static int cursorX, savedState, cursorY2;
	public int[][] highScores;
	/**
	 * Resource ids indexed by level, so level must be 0..9.
	 */
	public int[] digitKeyCodes = { 88, 89, 90, 91, 92,
								   93, 94, 95, 96, 97 };
    public static int prevKeys, pressedKeys;
    private static int[][] menuItems = new int[10][2];
    private static int menuCount;
    private static int menuSelection;
    private static boolean firstRun = true;
    private int gameMode;
    private int jumpLimit = 24;
	public int animPhase = 0;
	private byte currentStep;
	private byte itemRarity;
	private byte itemLevel;
    public Graphics graphics = null;
    public static int extraLives = -1;
    public byte hintLevel = 0;

    private void drawProgressBar(int x, int y, int value, int maxValue, int segments) {
        int bar = 0;
        // Clamped so that a full bar never draws more than segments pieces.
        if (value > maxValue){
            value = maxValue; // Ensure value does not exceed maxValue
        }
        try
        {
            // A maxValue of 0 throws ArithmeticException. bar then stays 0, so nothing is drawn,
            // and initialEnergy is copied from collected. Example: value 7, maxValue 10, segments
            // 20 gives bar 14.
            bar = value * segments / maxValue; // Calculate bar length based on value
        }
        catch (Exception e1)
        {
            initialEnergy = collected;
        }
        if (bar >= 1) { // If there is a bar to draw
            drawWallRight(x, y); // Draw the start piece
            // Pieces start at x + 2 because the start piece fills x..x+1. Each segment is 1 px
            // wide.
            for (int i = 2; i < bar + 2; i++) { // Draw one piece for each segment
                drawWallLeft(x + i * 1, y);
            }
            // The end piece appears only when the bar is exactly full. A negative value draws
            // nothing at all.
            if (bar == segments) { // If bar is full, draw the end piece
                drawWallCenter(x + segments * 1 + 2, y);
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
        // Anchor 20 is TOP | LEFT. With flag 0x4000 the offset counts from the right edge.
        // Example: a 40 px image with imageX 0 and clipWidth 10 is drawn at clipX - 30, so its
        // rightmost 10 px show.
        if ((flags & 0x4000) == 0)
            this.graphics.drawImage(getImageResource(imageIndex), clipX - imageX, clipY - imageY, 20);
        else
            this.graphics.drawImage(getImageResource(imageIndex), clipX - (getImageResource(imageIndex).getWidth() - imageX - clipWidth), clipY - imageY, 20);
    }

	private void paintCurrentState() {
	    int baseRow = 42;
		int baseOffset = 20;
		switch (difficulty) {
		    case 0:
			    if (redrawCount > 0) {
                    for (int i = 0; i < activeCount; i++) {
                        if (coins[i] != null) {
                            coins[i].draw(this.graphics, false);
                        }
                    }
				    redrawCount--;
			    }
			    return;
        case 1:
            // laneOffsets has four entries, so coins[0].type must be 3..6.
            int row = coins[0].row;
            int laneOffset = laneOffsets[coins[0].type - 3];
                // difficulty3 steps 0 → 1 → 2. State 0 waits for cursorIndex > 0. State 1 moves
                // the coin up one row each time the hints delay runs out, stopping at row 27,
                // until timeLeft ends. State 2 waits for the end and then starts the next level or
                // allows the bonus.
                if (!bonusReady) {
                    switch (difficulty3) {
                        case 0:
                            row = 65;
                            if (cursorIndex > 0) {
                                hints = cursorIndex;
                                difficulty3 = 1;
                            }
                            break;
                        case 1:
                            if (timeLeft <= 0) {
                                difficulty3 = 2;
                                row = 27;
                                flashCounter = 15;
                                message = getStringResource(4653091);
                                changeState(3, 36, -1);
                                blinkRunning = true;
                                break;
                            } else if (hints <= 0) {
                                row = coins[0].row - 1;
                                if (row < 27) {
                                    row = 27;
                                } else {
                                    hints = cursorIndex;
                                }
                            } else {
                                hints--;
                                break;
                            }
                            break;
                        case 2:
                            if (coins[0].falling) {
                                if (coins[0].row > 27) {
                                    // Moves 3 rows per frame and clamps at 27. Example: row 29
                                    // becomes 26, which is clamped to 27.
                                    row -= 3;
                                    if (row <= 27) {
                                        row = 27;
                                    }
                                } else if (hintLevel != 35) {
                                    if (extraLives > 0) {
                                        startNextLevel();
                                        row = 65;
                                        laneOffset = laneOffsets[coins[0].type - 3];
                                        break;
                                    } else {
                                        bonusAllowed = true;
                                    }
                                }
                            } else {
                                if (flashCounter <= 0) {
                                    if (extraLives > 0) {
                                        startNextLevel();
                                        row = 65;
                                        laneOffset = laneOffsets[coins[0].type - 3];
                                        deathCount++;
                                        break;
                                    } else {
                                        bonusAllowed = true;
                                    }
                                }
                            }
                        break;
                    }
                }
                // Nothing is drawn once the end state shows no falling coin, or while a falling
                // coin has direction 4 or more.
                if ((difficulty3 == 2 && !coins[0].falling) || (coins[0].falling && direction >= 4)) {
                    break;
                }
                coins[0].offsetX = laneOffset;
                coins[0].row = row;
                coins[0].draw(this.graphics, false);
                break;
		    case 2:
            if (redrawCount > 0) {
                for (int j = 0; j < codeLength; j++) {
                    if (!flipping) {
                        coins[j].draw(graphics, false);
                    } else if (j < difficulty2) {
                        coins[j].draw(graphics, false);
                    }
                }
                redrawCount--;
            }
		    break;
		    default: break;
		}
	}

    public static void drawFrame(Graphics g, int x, int y, int width, int height, int insetX, int insetY) {
        // Replaces the caller's clip with the frame rectangle.
        g.setClip(x, y, width, height);
        g.setColor(3942420);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(14337695);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        // The inset lines are skipped unless the box exceeds twice the inset plus 6. Example:
        // insetX 4 needs a width over 14.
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

	private void startNextLevel() {
		int index = 0;
        coins[0].falling = false;
        // bonusCount advances until decrementCounter accepts it. The coin type becomes bonusCount
        // + 3, which keeps the laneOffsets index equal to bonusCount.
        while (!decrementCounter(bonusCount)) {
            bonusCount++;
        }
		coins[0].type = (byte) (bonusCount + 3);
		coins[0].label = "      ";
		difficulty3 = 0;
		// timeLeft is in milliseconds, as drawStatus shows. A type outside 3..6 keeps the previous
		// timeLeft.
		switch (coins[0].type) {
			default: break;
			case 3: timeLeft = 16000; break;
			case 4: timeLeft = 21000; break;
			case 5: timeLeft = 31000; break;
			case 6: timeLeft = 41000; break;
		}
        changed = false;
        // Forces drawTitleText to repaint on its next call.
        firstRun = true;
        if (hintActive) {
        	resumeMenu();
        	markTopCard();
        }
        resetRound();
        graphics.setClip(0, 83, 128, 128);
		graphics.drawImage(getImageResource(jumpLimit), 0, 0, 20);
    }

	private void tickCountdown() {
		collected--;
		// dirty is set only when collected hits exactly 0. Decrements past 0 go negative without
		// setting it again.
		if (collected == 0) {
			dirty = true;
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
	private void drawWallLeft(int x, int y) //100384 1094198 89367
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
	private void drawWallRight(int x, int y) //100384  89367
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
	private void drawWallCenter(int x, int y) // 100384  89367
    {
		this.graphics.setClip(x, y, 2, 4);
        this.graphics.setColor(100384); this.graphics.fillRect(x, y, 1, 2);
		this.graphics.setColor(89367); this.graphics.fillRect(x, y + 2, 1, 1);
        this.graphics.fillRect(x + 1, y + 1, 1, 2);
	}

/**
 * The function draws a progress of actionCode steps into a rectangular box
 */
	public void drawProgress() {
		this.graphics.setClip(0, 0, 128, 128);

		this.graphics.setColor(16711422);

		this.graphics.drawRect(27, 82, 72, 7);

		// Each step is 8 px. The interior spans x 28..98, so eight steps (64 px) stay inside the
		// box.
		this.graphics.fillRect(28, 83, actionCode * 8, 6);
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
        // The tick counts 0..5. The first three calls show one 5 px band of the image, and the
        // next three show the band above it.
        this.animationTick = ((this.animationTick + 1) % 6); // Cycle animationTick through 6 frames
        this.graphics.setClip(x - 12, y, 24, 5); // Set the clipping area for the icon

        if (this.animationTick < 3) { // Alternate between two offsets for a blinking effect
            // The anchor 0x10 | 0x1 is TOP | HCENTER, so x is the icon's centre inside the 24 px
            // clip.
            this.graphics.drawImage(getImageResource(52), x, y, 0x10 | 0x1); // First frame
        }
        else {
            this.graphics.drawImage(getImageResource(52), x, y - 5, 0x10 | 0x1); // Second frame, image shifted up
        }
	}

	private void drawStatus() {
		int centerY = 65;
		prepareScreen();
		int panelHeight = 100;
		drawFrame(this.graphics, 4, 14, 120, 100, 4, 6);
		String string = "";
		// Both counters are shown 1-based.
		if (easyMode) {
			string = new StringBuffer()
					.append(getStringResource(4653083))
					.append(" ")
					.append(this.cursor + 1).toString();
		} else {
			string = new StringBuffer()
					.append(getStringResource(4653083))
					.append(" ")
					.append(lastScore + 1).toString();
		}
		string = new StringBuffer().append(string).append("|").toString();
		String string2 = "";
		switch (this.difficulty) {
			case 0:
				string2 = new StringBuffer().append(string).append(getStringResource(4653061)).toString();
				string2 = new StringBuffer().append(string2).append("|").toString();
				string2 = new StringBuffer()
						.append(string2)
						.append((Integer.toString(this.initialEnergy)))
						.append(" ")
						.append(getStringResource(4653068))
						.append(" ")
						.append(Integer.toString(this.dictionarySize)).toString();
				string2 = new StringBuffer().append(string2).append(" ").toString();
				string2 = new StringBuffer().append(string2).append(getStringResource(4653065)).toString();
				if (animateEnabled) {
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
						.append(Integer.toString(codeLength))
						.append(" ").toString();
				if (this.codeLength > 1) {
					string2 = new StringBuffer().append(string2).append(getStringResource(4653066)).toString();
				} else {
					string2 = new StringBuffer().append(string2).append(getStringResource(4653067)).toString();
				}
				if (animateEnabled) {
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
						.append(Integer.toString(this.initialEnergy))
						.append(" ")
						.append(getStringResource(4653068))
						.append(" ")
						.append((Integer.toString(this.dictionarySize))).toString();
				string2 = new StringBuffer().append(string2).append(" ").toString();
				string2 = new StringBuffer().append(string2).append(getStringResource(4653065)).toString();
				break;
		}
		// The text block is centred on y 65 using half of its count times the text style height.
		drawLinesAt(string2, 64, centerY - (countMatches(string2) * getTextStyle() >> 1), 0);
		drawBlinkingIcon(64, 101);
	}

	private void showResults() {
		clearMenuItems();
		addMenuItem(4653113, -1);
		addMenuItem(4653114, -1);
	}

	/**
	 * Handle events in title screen.
	 */
	private void drawTitleScreen() {
		drawTitleText();
		drawBlinkingIcon(64, 121);
		if (processInput()) {
			firstRun = true;
		}
	}

	private void drawTitleText() {
		// The title is drawn once per firstRun. Callers set firstRun again to repaint it.
		if (firstRun) {
			firstRun = false;
			int centerX = 64;
			drawFrame(graphics, 0, 0, 128, 128, 4, 6);
			if (difficulty == 2) {
				String string = getStringResource(4653112);
				// (w + 1) * 2 << 2 equals (w + 1) * 8, which is halved to centre the text on y 64.
				int xPlusY = (stringWidth2(string) + 1) * 2 << 2;
				drawLinesAt(string, centerX, 64 - (xPlusY >> 1), 0);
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
					drawLinesAt(string, centerX, startX, 0);
					// The menu rows share the space left below the text in equal steps. Example:
					// stringWidth2 returning 5 puts the text end at 52, the step at 25, and the
					// items at 77, 102 and so on.
					startX += stringWidth2(string) * 8;
					int startY = (128 - startX) / 3;
					startX += startY;
					for (int i = 0; i < menuCount; i++) {
						int stringWidth = getStringWidth(getStringResource(menuItems[i][0]));
						drawCentered(getStringResource(menuItems[i][0]), centerX, startX, 0);
						if (i == menuSelection) {
							drawSelectionBox(centerX - (stringWidth >> 1), startX, stringWidth, 5, 9804186, 0);
						}
						startX += startY;
					}
					return;
				}
				drawLinesAt(string, centerX, 64 - ((stringWidth2(string) + 1) * 8 >> 1), 0);
			}
		}
	}

	private void showFinalScreen() {
		lockResource(85);
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		refreshResources();
		drawCornerIcon(119, 119, (byte) 1, -460568, 0, 8, 5);
		if (cursor == 9) {
			drawArrow(5570567, 115, 5);
		} else {
			drawArrow(5570562, 115, 5);
			handleStorage(1);
		}
		// Makes the next handleTransition call repaint the screen.
		dirtyScreen = true;
	}

	/**
	 * Handle user move and redraw current states.
	 */
	private void handleTransition() {
		// Only keys newly pressed since prevKeys count, so a held key does not step again. The two
		// tests together accept any of the bits 0x410040.
		if ((pressedKeys & ~prevKeys & 0x400040) != 0 || (pressedKeys & ~prevKeys & 0x10000) != 0) {
			// The last step leaves the screen. cursor 9 goes to state 2, while the other slots
			// reset actionCode first.
			if (currentStep >= itemLevel - 1) {
				drawTitle();
				closeScreen();
				if (cursor == 9) {
					changeState(2, 1, -1);
				} else {
					actionCode = 0;
					changeState(3, 7, -1);
				}
				return;
			}
			itemRarity += 1;
			dirtyScreen = true;
		}
		// Repaints only after a step or after showFinalScreen, which sets dirtyScreen.
		if (dirtyScreen) {
        	graphics.setColor(0);
        	graphics.setClip(0, 0, 128, 128);
        	graphics.fillRect(0, 0, 128, 128);
			drawCornerIcon(119, 119, (byte) 1, -460568, 0, 8, 5);
			drawMenuTitle();
			dirtyScreen = false;
		}
	}

	/**
	 * Loads one table of a level resource and returns its number of entries.
	 * The counts of the last loaded level are reused when the same level and
	 * mode are asked again.
	 * 
	 * @param level
	 *            index into digitKeyCodes of the level resource
	 * @param mode
	 *            which table to load (0, 1 or 2)
	 * @return The number of entries in the table.
	 */
	private int loadLevelTable(int level, int mode) {
		// A hit returns only the cached count. The board arrays are whatever the previous load
		// left, so a hit for the same level and mode finds its table still filled.
		if (level == lastEvent && mode == lastKey) {
			switch (mode) {
			case 0:
				return cursorX;
			case 1:
				return savedState;
			case 2:
				return cursorY2;
			default:
				System.err.println(new StringBuffer()
						.append("loadLevelTable > Invalid state : ")
						.append(mode).toString());
				return 0;
			}
		}
		lastEvent = level;
		lastKey = mode;
		// All three tables are dropped before every reload, and only the requested one is filled.
		// Switching mode on the same level therefore loses the other tables.
		boardNormal = (boardSpecial = boardHard = null);
		lockResource(digitKeyCodes[level]);
		refreshResources();
		byte[] buffer = getByteResource(digitKeyCodes[level]);
		int offset = 0;
		int cursor = 3;
		int len = 0;
		// The counts are read as signed bytes, so each must be 0..127. A larger count becomes
		// negative, and the array allocation below throws.
		cursorX = buffer[offset++];
		savedState = buffer[offset++];
		cursorY2 = buffer[offset++];
		switch (mode) {
		case 0:
			// One extra row is allocated past cursorX and left at zero.
			boardNormal = new int[cursorX + 1][2];
			for (int i = 0; i < cursorX; i++) {
				boardNormal[i][0] = (readIntBE(buffer, cursor));
				cursor += 4;
				boardNormal[i][1] = (buffer[cursor++] & 0xFF);
			}
			len = cursorX;
			break;
		case 1:
			// Every entry is 5 bytes: a 4-byte value followed by one unsigned byte. Example:
			// cursorX 4 and savedState 2 put table 2 at 3 + 20 + 10 = 33.
			cursor += cursorX * 5;
			boardSpecial = new int[savedState][2];
			for (int i = 0; i < savedState; i++) {
				boardSpecial[i][0] = (readIntBE(buffer, cursor));
				cursor += 4;
				boardSpecial[i][1] = (buffer[cursor++] & 0xFF);
			}
			len = savedState;
			break;
		case 2:
			cursor += cursorX * 5 + savedState * 5;
			boardHard = new int[cursorY2][2];
			for (int i = 0; i < cursorY2; i++) {
				boardHard[i][0] = (readIntBE(buffer, cursor));
				cursor += 4;
				boardHard[i][1] = (buffer[cursor++] & 0xFF);
			}
			len = cursorY2;
		}
		unlockResource(digitKeyCodes[level]);
		refreshResources();
		return len;
	}

	private void loadMapHeader() {
		byte[] buffer = getByteResource(86);
		int offset = 0;

		gridWidth = buffer[offset++] & 0xFF;
		int nPointers = buffer[offset++] & 0xFF;
		coinCount = buffer[offset++] & 0xFF;
		int lenCoinData = buffer[offset++] & 0xFF;

		lastKey2 = buffer[offset++] & 0xFF;
		int coinSize = buffer[offset++] & 0xFF;

		// The header fields above are refreshed on every call, but the entry for the current mode
		// and cursor is read only once, while buffer2 is null.
		if (buffer2 != null) return;

		buffer2 = null;
		extraValues = null;
		System.gc();

		buffer2 = new int[3];

		// Skips the header (6 bytes), the grid table (3 bytes per gridWidth × nPointers), the coin
		// data, the earlier game modes and the earlier cursor slots. Example: gridWidth 2,
		// nPointers 3, coinCount 4, lenCoinData 5, coinSize 6, lastKey2 10, gameMode 1, cursor 2
		// gives 6 + 18 + 20 + 60 + 12 = 116.
		offset += gridWidth * nPointers * 3 + coinCount * lenCoinData + (coinSize * lastKey2 * gameMode) + cursor * coinSize;

		// entry for the current game mode and cursor
		buffer2[0] = buffer[offset++] & 0xFF;
		buffer2[1] = readIntBE(buffer, offset);
		offset += 4;
		buffer2[2] = buffer[offset++] & 0xFF;
	}

	/**
	 * Loads the high score table.
	 */
	private void loadHighScores() {
		lockResource(87);
		refreshResources();
		// The lock is taken before this check, so it is also taken when the table is already
		// loaded.
		if (highScores != null)
			return;
		byte[] buffer = getByteResource(87);
		int cursor = 0;
		highScores = new int[10][7];
		// 10 records of 11 bytes each (three unsigned bytes and two 4-byte values), so the
		// resource needs 110 bytes. Columns 5 and 6 stay 0.
		for (int i = 0; i < 10; i++) {
			highScores[i][0] = (buffer[(cursor++)] & 0xFF);
			highScores[i][1] = (buffer[(cursor++)] & 0xFF);
			highScores[i][2] = (buffer[(cursor++)] & 0xFF);
			highScores[i][3] = (readIntBE(buffer, cursor));
			cursor += 4;
			highScores[i][4] = (readIntBE(buffer, cursor));
			cursor += 4;
		}
		unlockResource(87);
		refreshResources();
	}
}
