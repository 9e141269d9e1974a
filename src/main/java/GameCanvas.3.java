import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Canvas for the word round. setupScreen builds the tiles for the current difficulty, handleInput2
 * routes newly pressed keys by focusIndex, and runFrame draws the screen and steps the reveal
 * animation. Focus values are 0 for the typed word (menu), 1 for the letter entries, 2 for the
 * three buttons and 3 for the difficultyIndex list.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static int lastScore;
    private static byte[] buffer;
    private Player musicPlayer = null;
    private static Font smallFont;
    private static Font largeFont;
    private static byte phase;
    private static int counter = 0;
    public int redrawCount;
    public static int frameCount2;
    public int attempts;
    public int[] extraValues;
    public int[] buffer2;
    public boolean started;

    public static long deadline;

    public static int[] scores;
    public static int difficulty = 0;
    public static int codeLength;
    public static byte mode = 0;
    public static int initialEnergy;
    public static int collected;
    public static int[] columnOffsets;
    public static int[] counters;
    public static boolean[] done;
    public static boolean dirty;
    public static boolean gameOver;
    public static int mapWidth;
    public static int bossHp;
    public static int bonusTimer;
    public static int bonusCount;
    public static int hints = 5;
    public static boolean playing = true;
    public static boolean bonusAllowed;
    public byte[][] grid = new byte[10][12];
    private int savedSelection;
    private int difficultyIndex = 0;
    public static boolean easyMode = true;
    public static boolean drawBoardFlag = true;
    public static boolean animateEnabled = true;
    private long lastFlashTime;
    /**
     * Column 0 is passed to markStackTop, and rows whose column 1 is 1 are skipped when cycling
     * difficultyIndex.
     */
    public int[][] buttonRects = {
        {1, 1, 4653096},
        {3, 1, 4653097},
        {4, 1, 4653098},
        {6, 1, 4653099}
    };
    /**
     * Column 2 is 0 when the button can be selected or pressed and 1 when it is skipped. Button 0
     * submits, button 1 calls changeState(2, 11, -1) and button 2 resets the round.
     */
    public int[][] buttonEnabled = {
        {27, 117, 1},
        {50, 117, 0},
        {77, 117, 1}
    };
    public static Animation digitCell;
    public static Animation currentMenu;
    public static Animation[] levelScreens;
    public static Animation[] cells;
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
    public int dragIndex = -1;
    public int frameCount;
    public int ammo;
    public static int keyState;
    /**
     * Holds 26 entries indexed by letter - 'a', so the text looked up must be lowercase a to z.
     */
    public static byte[] letterCodes = {0, 3, 3, 2, 0, 5, 2, 5, 0, 7, 6, 1, 3, 0, 0, 3, 7, 0, 0, 0, 0, 5, 5, 7, 5, 7};
    public Tile currentCard = null;
    public boolean changed = false;
    public static int timeLeft = 0;
    public static int lastTime;
    public static int lastCommand = -1;
    public int cursorIndex = -1;
    public int selectedIcon;
    public int currentIcon = -1;
    public static int prevKeys;
    public static int pressedKeys;
    private static int tickCount;
    private int jumpLimit = 24;
    public int animPhase = 0;
    public Graphics graphics = null;
    public static Random random;
    public static int extraLives = -1;
    public static long elapsedTime2 = 0L;

    /**
     * Needs labels to hold dictionarySize words, the last one at least 6 characters long. It
     * consumes buffer2 or extraValues and labels by setting them to null, so each call needs them
     * filled again.
     */
    private void setupScreen() {
        int width = 42;
        int topMargin = 20;
        loadLevelGrid();
        switch (difficulty) {

            case 0: {
                activeCount = 4;
                if (easyMode) {
                    collected = buffer2[2];
                    attempts = buffer2[2];
                    timeLeft = buffer2[1];
                    // buffer2 is read at indices 1 and 2 first and then dropped. A second call in
                    // easyMode without refilling it throws NullPointerException.
                    buffer2 = null;
                } else {
                    collected = attempts;
                    timeLeft = 180000;
                }
                extraLives = dictionarySize;
                initialEnergy = collected;
                answers = new Tile[dictionarySize];

                // Create 4 slots for the user's guesses
                coins = new Tile[activeCount];
                drawBoardFlag = true;
                for (int i = 0; i < dictionarySize; i++) {
                    // Create the words to be solved
                    answers[i] = new Tile(0, labels[i], width, topMargin, 0, 0, true);
                }
                // coins[k] is the row for a guess of k + 3 letters: 3 to 6 blanks, each row 4 px
                // further left and 11 px lower. done[count - 3] and coins[length - 3] rely on this
                // mapping.
                coins[0] = new Tile(0, "   ", 54, 29, 0, 0, true);
                coins[1] = new Tile(0, "    ", 50, 40, 0, 0, true);
                coins[2] = new Tile(0, "     ", 46, 51, 0, 0, true);
                coins[3] = new Tile(0, "      ", 42, 62, 0, 0, true);
                buttonEnabled[1][2] = 0;
                dirty = false;
                animateEnabled = true;
                break;
            }
            case 1: {
                activeCount = 1;
                if (easyMode) {
                    collected = buffer2[2];
                    attempts = buffer2[2];
                    buffer2 = null;
                } else {
                    collected = attempts;
                }
                extraLives = dictionarySize;
                initialEnergy = collected;
                answers = new Tile[dictionarySize];
                coins = new Tile[activeCount];
                for (int i = 0; i < dictionarySize; i++) {
                    answers[i] = new Tile(0, labels[i], width, topMargin, 0, 0, true);
                }
                coins[0] = new Tile(0, "      ", 0, 0, 0, 0, true);
                drawBoardFlag = true;
                bonusCount = 0;
                pickWord(0);

                // bonusCount is reset before pickWord(0) and read after it. The required letter
                // count is bonusCount + 3, so it is 3 if bonusCount stays 0.
                coins[0].count = (byte) (bonusCount + 3);
                mode = 0;

                cursorIndex = -1;
                hints = 0;
                bonusTimer = 0;
                bossHp = 0;
                bonusAllowed = false;
                timeLeft = 20000;
                changed = false;

                buttonEnabled[1][2] = 0;
                dirty = false;
                animateEnabled = true;
                break;
            }
            case 2: {

                drawBoardFlag = false;
                extraLives = 1;
                if (easyMode) {
                    // A value of -1 at index 1 turns the timer off and leaves timeLeft unchanged.
                    animateEnabled = buffer2[1] != -1;
                    codeLength = buffer2[2];
                    if (animateEnabled) {
                        timeLeft = buffer2[1];
                    }
                    buffer2 = null;
                } else {
                    codeLength = extraValues[0];
                    animateEnabled = extraValues[1] != -1;
                    if (animateEnabled) {
                        timeLeft = extraValues[1];
                    }
                    extraValues = null;
                }
                // One row per code position, 10 px apart: row 3 sits at y = 23 + 30 = 53.
                coins = new Tile[codeLength];
                answers = new Tile[extraLives];
                for (int i = 0; i < codeLength; i++) {
                    coins[i] = new Tile(0, "      ", 42, 23 + i * 10, 0, 0, true);
                }
                answers[0] = new Tile(0, labels[0], width, 23, 0, 0, true);

                buttonEnabled[1][2] = 1;

                break;
            }
        }
        playing = true;
        int y = 103;
        int x = 12;
        // The six letters come from the last label in the order 3, 2, 4, 0, 1, 5 and are then
        // shuffled. This has to run before labels is nulled below.
        this.entries[0] = new Tile(1, this.labels[dictionarySize - 1].charAt(3), x, y, 0, 0, true);
        this.entries[1] = new Tile(1, this.labels[dictionarySize - 1].charAt(2), (x += 18), y, 0, 0, true);
        this.entries[2] = new Tile(1, this.labels[dictionarySize - 1].charAt(4), (x += 18), y, 0, 0, true);
        this.entries[3] = new Tile(1, this.labels[dictionarySize - 1].charAt(0), (x += 18), y, 0, 0, true);
        this.entries[4] = new Tile(1, this.labels[dictionarySize - 1].charAt(1), (x += 18), y, 0, 0, true);
        this.entries[5] = new Tile(1, this.labels[dictionarySize - 1].charAt(5), (x += 18), y, 0, 0, true);
        shuffleKeys();
        activeCard = entries[0];
        menu = new Tile(2, 17, 88, 0, 0, true);
        labels = null;
        System.gc();
        resetTimer();
        // With the 180000 default, this gives 200000.
        lastFlashTime = ((timeLeft + 20000));
    }

    /**
     * Swaps each free entry's letter with a random free one. Used entries keep their letters.
     */
    private void shuffleKeys() {
        int idx;
        for (int i = 0; i < 6; i++) {
            if (entries[i].free) {
                // Start at a random slot and step forward to the next free one
                idx = (random.nextInt() & 0x7FFFFFFF) % 6;
                // This terminates because entries[i] itself is free.
                while (!entries[idx].free) {
                    idx = (idx + 1) % 6;
                }
                char tmp = entries[i].letter;
                entries[i].letter = entries[idx].letter;
                entries[idx].letter = tmp;
            }
        }
    }

    /**
     * Acts only on keys pressed since the previous frame, so a held key does not repeat.
     */
    private void handleInput2() {
        if ((pressedKeys & ~(prevKeys)) == 0) {
            return;
        }
        // Each mask is tested in its own if, so one frame can run several of these blocks in
        // order.
        if (((pressedKeys) & ~(prevKeys) & 262152) != 0) {
            switch (focusIndex) {
                case 1: {
                    if (menu.text.length() != 0) {
                        focusIndex = 0;
                        activeCard = menu;
                    }
                    break;
                }
                case 2: {
                    if (menu.text.length() == 6) {
                        focusIndex = 0;
                        activeCard = menu;
                    } else {
                        focusIndex = 1;
                        selectFirstFree();
                    }
                    break;
                }
                case 3: {
                    // Cycles forward through the four rows and skips marked ones. It never ends if
                    // all four are marked.
                    difficultyIndex = ((difficultyIndex + 1) % 4);
                    while (buttonRects[difficultyIndex][1] == 1) {
                        difficultyIndex = ((difficultyIndex + 1) % 4);
                    }
                    markStackTop(buttonRects[difficultyIndex][0]);
                    lastTime = timeLeft;
                    redrawCount++;
                    currentMenu.setPosition(7, indicatorY(difficultyIndex) + 6);
                    break;
                }

            }
        }
        if (((pressedKeys & ~(prevKeys)) & 524320) != 0) {
            switch (focusIndex) {

                case 1: {
                    // Adding 6 before subtracting keeps the index non-negative: 0 steps back to 5.
                    // At least one entry must be free or the loop below never ends.
                    hintCount = (((hintCount + 6) - 1) % 6);
                    activeCard = entries[hintCount];
                    while (!entries[hintCount].free) {
                        hintCount = (((hintCount + 6) - 1) % 6);
                        activeCard = entries[hintCount];
                    }
                    break;
                }
                case 2: {
                    buttonIndex = (((buttonIndex + 3) - 1) % 3);
                    // Skips buttons whose flag is 1. It never ends if all three are 1.
                    while (buttonEnabled[buttonIndex][2] == 1) {
                        buttonIndex = (((buttonIndex + 3) - 1) % 3);
                    }

                    activeCard = menuButtons[buttonIndex];
                    break;
                }
            }
        }
        if (((pressedKeys & ~(prevKeys)) & 4194368) != 0) {
            switch (focusIndex) {
                case 0:


                    // Removes the last typed letter: trims the text, frees the entry it came from
                    // and clears its slot. Focus 0 is only entered with a non-empty word, so count
                    // is at least 1 here.
                    menu.text = menu.text.substring(0, menu.text.length() - 1);
                    menu.slots[menu.count - 1].free = true;
                    menu.slots[menu.count - 1] = null;
                    menu.count -= 1;

                    switch (difficulty) {
                        case 0: {
                            // Submit is enabled only for 3 to 6 letters whose length-row is not
                            // yet done. done[count - 3] maps 3 letters to index 0.
                            if (menu.count >= 3) {
                                if (!done[menu.count - 3]) {
                                    buttonEnabled[0][2] = 0;

                                } else {
                                    buttonEnabled[0][2] = 1;
                                }
                            } else {
                                buttonEnabled[0][2] = 1;
                            }
                            break;
                        }
                        case 1: {

                            // Submit only when the word has exactly the required letter count.
                            if (menu.count == coins[0].count) {
                                buttonEnabled[0][2] = 0;
                            } else {
                                buttonEnabled[0][2] = 1;
                            }


                            break;
                        }
                        case 2: {


                            // Submit only with all six letters.
                            if (menu.count == 6) {
                                buttonEnabled[0][2] = 0;
                            } else {
                                buttonEnabled[0][2] = 1;
                            }

                            break;
                        }
                    }

                    // With the word empty, reset is disabled and focus goes back to the letters.
                    if (menu.count == 0) {
                        buttonEnabled[2][2] = 1;
                        focusIndex = 1;
                        selectFirstFree();
                    }

                    break;
                case 1:
                    // The entry is marked used and recorded in the slot so deletion can free it
                    // again.
                    entries[hintCount].free = false;
                    menu.text = new StringBuffer().append(menu.text).append(entries[hintCount].letter).toString();
                    menu.slots[menu.count] = entries[hintCount];
                    menu.count += 1;
                    switch (difficulty) {
                        case 0: {
                            if (menu.count > 2) {
                                if (!done[menu.count - 3]) {
                                    buttonEnabled[0][2] = 0;
                                } else {
                                    buttonEnabled[0][2] = 1;
                                }
                            } else {
                                buttonEnabled[0][2] = 1;
                            }


                            break;
                        }
                        case 1: {

                            if (menu.count == coins[0].count) {
                                buttonEnabled[0][2] = 0;
                            } else {
                                buttonEnabled[0][2] = 1;
                            }
                            break;
                        }
                        case 2: {
                            if (menu.count == 6) {
                                buttonEnabled[0][2] = 0;
                            } else {
                                buttonEnabled[0][2] = 1;
                            }
                            break;
                        }
                    }
                    if (menu.count > 0) {
                        buttonEnabled[2][2] = 0;
                    }
                    int i;
                    // Advances at least once, since the current entry was just marked used. i
                    // reaching 6 means all six letters are typed.
                    for (i = 0; !entries[hintCount].free && i < 6; i++) {
                        hintCount = (((hintCount + 1) % 6));
                        activeCard = entries[hintCount];
                    }
                    if (i == 6) {
                        if (difficulty == 1) {
                            if (coins[0].count != 6) {
                                focusIndex = 0;
                                activeCard = menu;
                                break;
                            }

                        }

                        // Prefer the submit button when enabled, otherwise button 1.
                        if (buttonEnabled[0][2] == 0) {
                            buttonIndex = 0;
                        } else {
                            buttonIndex = 1;
                        }


                        activeCard = menuButtons[buttonIndex];
                        focusIndex = 2;
                    }
                    break;

                case 2:

                    if (buttonIndex == 0) {
                        if (buttonEnabled[0][2] == 0) {
                            submitGuess();
                        }

                        break;
                    }
                    if (buttonIndex == 2) {
                        resetRound();
                        break;
                    }
                    if (buttonIndex == 1) {
                        redrawCount++;
                        changeState(2, 11, -1);
                    }
                    break;
                case 3: {

                    if (difficultyIndex == 0 && menu.text.length() == 0) {
                    } else {
                        startTrackInternal(1, true, 1);
                    }

                    switch (difficultyIndex) {

                        case 0:
                            if (menu.text.length() != 0) {
                                resetRound();
                            }
                            lastCommand = -1;
                            
                            changeState(3, 13, -1);

                            break;

                        case 1:
                            lastCommand = -1;
                            changeState(3, 14, -1);
                            resumeMenu();
                            markTopCard();
                            break;
                        case 2:
                            lastCommand = -1;
                            changeState(3, 15, -1);
                            break;
                        case 3:
                            lastCommand = -1;
                            changeState(3, 16, -1);
                            break;
                    }

                    break;
                }
            }
        }
        if (((pressedKeys & ~(prevKeys)) & 1048704) != 0) {

            switch (focusIndex) {
                case 1: {
                    int prev = hintCount;
                    hintCount = (((hintCount + 1) % 6));
                    activeCard = entries[hintCount];
                    while (!entries[hintCount].free) {
                        hintCount = (((hintCount + 1) % 6));
                        activeCard = entries[hintCount];
                    }
                    break;
                }
                case 2: {

                    buttonIndex = (((buttonIndex + 1) % 3));
                    while (buttonEnabled[buttonIndex][2] == 1) {
                        buttonIndex = (((buttonIndex + 1) % 3));
                    }
                    activeCard = menuButtons[buttonIndex];
                    break;
                }
            }

        }
        if (((pressedKeys & ~(prevKeys)) & 2097664) != 0) {

            switch (focusIndex) {

                case 0:
                    if (menu.text.length() == 6) {
                        focusIndex = 2;

                        activeCard = menuButtons[0];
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
                    difficultyIndex = (((difficultyIndex + 4) - 1) % 4);
                    while (buttonRects[difficultyIndex][1] == 1) {
                        difficultyIndex = (((difficultyIndex + 4) - 1) % 4);
                    }
                    redrawCount++;
                    markStackTop(buttonRects[difficultyIndex][0]);
                    lastTime = timeLeft;
                    currentMenu.setPosition(7, indicatorY(difficultyIndex) + 6);
                    break;
            }
        }
        // These shortcuts work only outside the focus-3 list.
        if (((pressedKeys & ~(prevKeys)) & 256) != 0) {
            if (buttonEnabled[0][2] == 0 && focusIndex < 3) {
                submitGuess();
            }
        }
        if (((pressedKeys & ~(prevKeys)) & 1024) != 0) {
            if (buttonEnabled[2][2] == 0 && focusIndex < 3) {
                resetRound();
                return;
            }
        }
    }

    /**
     * Disables submit and reset before judging the guess, so a second press cannot resubmit it.
     */
    private void submitGuess() {
        buttonEnabled[0][2] = 1;
        buttonEnabled[2][2] = 1;
        if (difficulty != 2) {
            if (checkGuess()) {
                // The track played on a correct guess depends on length: 4 letters play 6, 5 play
                // 5, 6 play 4, and any other length plays 7.
                switch (menu.text.length()) {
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
                resetRound();
                startTrack(11, true);
            }

        } else {
            buttonEnabled[0][2] = 1;
            buttonEnabled[2][2] = 1;

            // counters[3] - 1 is the row for this guess, so counters[3] must be between 1 and
            // codeLength here. It is incremented at the end so the next guess fills the next row.
            coins[counters[3] - 1].text = answers[0].text;
            coins[counters[3] - 1].setText(menu.text);
            coins[counters[3] - 1].text = menu.text;

            if (answers[0].matches(menu.text)) {
                startTrackInternal(4, true, 1);

                coins[counters[3] - 1].setStyle((byte) 0);
                currentCard = answers[0];
                currentCard.setStyle((byte) 0);
                currentCard.x = coins[counters[3] - 1].x;
                currentCard.y = coins[counters[3] - 1].y;
                flipping = true;
                changeState(3, 35, -1);
            } else {
                difficulty2++;
                changeState(3, 36, -1);
                startTrack(11, true);
            }
            counters[3]++;
            redrawCount++;
        }
    }

    /**
     * Moves focus to the first selectable button. It returns false and leaves activeCard unchanged
     * when none is selectable.
     */
    private boolean selectFreeButton() {
        for (int i = 0; i < 3; i++) {
            if (buttonEnabled[i][2] == 0) {
                buttonIndex = i;
                activeCard = menuButtons[i];
                return true;
            }
        }
        return false;
    }

    private void setCellsLit(boolean on) {
        for (int i = 0; i < currentCard.text.length(); i++) {
            cells[i].setVisible(false);
        }

        // Frames are set only once the last cell's animation has finished.
        if (cells[currentCard.text.length() - 1].isFinished()) {
            for (int i = 0; i < currentCard.text.length(); i++) {
                if (on) {
                    cells[i].setFrame(1);
                    continue;
                }
                cells[i].setFrame(0);
            }
            return;
        }
    }

    /**
     * Places one cell per letter of currentCard, spacing px apart, on frame 1 if lit and 0
     * otherwise. cells must have at least that many entries.
     */
    private void layoutCells(int startX, int startY, int spacing, boolean shouldBeLit) {
        int spacingCopy = spacing;
        int startX2 = startX;
        int startY2 = startY;
        int state = shouldBeLit ? 1 : 0;
        for (int i = 0; i < currentCard.text.length(); i++) {
            cells[i].setPosition((startX2 + i * spacingCopy), startY2);
            cells[i].setFrame(state);
            cells[i].setVisible(false);
        }
    }

    /**
     * Draws one frame and advances the reveal sequence kept in direction: 0 lays out cells, 1 and
     * 3 run 7 frames each, 2 waits, 4 and 5 reveal letter frames, 6 moves letters one by one, and
     * 7 ends the round.
     */
    private void runFrame() {
        redrawCount++;
        drawScene();
        drawScore();
        drawSlots();
        if (animateEnabled) {
            drawTimer();
            checkTimer();
        }
        paintAll();

        tickAnim(64, 14);

        if (drawBoardFlag) {
            drawIndicators();
        }

        switch (direction) {

            case 0:
                layoutCells(22, 95, 16, false);
                direction = (byte) 1;
                break;


            case 1:
                // mapWidth counts the 7 frames (0 to 6) and must be 0 on entry. It is reset
                // whenever a counting phase ends.
                if (mapWidth < 7) {
                    setCellsLit(false);
                    mapWidth++;

                } else {
                    direction = (byte) 2;
                }
                break;

            case 2: {
                // In difficulty 1 this waits until coins[0] has reached y = 27.
                if (difficulty != 1 || coins[0].y == 27) {
                    mapWidth = 0;
                    layoutCells(currentCard.x + 5, currentCard.y + 7, 8, true);
                    direction = (byte) 3;
                }

                break;
            }


            case 3:
                // In difficulty 0, the row for this word length is dropped once its counter is 0.
                if (difficulty == 0 && counters[currentCard.text.length() - 3] == 0) {
                    coins[currentCard.text.length() - 3] = null;
                }

                currentCard.draw(graphics, false);

                if (mapWidth < 7) {
                    setCellsLit(true);
                    mapWidth++;

                } else {
                    direction = (byte) 4;
                    mapWidth = 0;
                }
                break;


            case 4: {
                for (int i = 0; i < currentCard.text.length(); i++) {
                    levelScreens[i].setFrame(0);
                    levelScreens[i].setPosition(currentCard.x + 4 + i * 8, currentCard.y + 5);
                    levelScreens[i].setVisible(false);
                }
                direction = (byte) 5;
                break;
            }
            case 5: {
                if (levelScreens[currentCard.text.length() - 1].isFinished()) {
                    for (int i = 0; i < currentCard.text.length(); i++) {
                        // The frame is the letter code plus 1, so frame 0, set in state 4, is
                        // never a letter.
                        levelScreens[i].setFrame(letterCodes[currentCard.text.charAt(i) - 'a'] + 1);
                    }
                    direction = (byte) 6;
                    dragIndex = 0;
                    // These keep the card's start position. Letter i restarts at x + i * 8, so
                    // letter 2 starts at x + 16.
                    frameCount = currentCard.x;
                    ammo = currentCard.y;
                }

                for (int i = 0; i < currentCard.text.length(); i++) {
                    levelScreens[i].setVisible(false);
                }
                break;
            }
            case 6: {
                if (dragTo(84, 7, 0)) {
                    addWordScore(dragIndex);
                    if (dragIndex < currentCard.text.length() - 1) {
                        dragIndex++;
                        currentCard.x = frameCount + dragIndex * 8;
                        currentCard.y = ammo;
                    } else {
                        direction = (byte) 7;
                    }
                }
                // Letters before dragIndex - 1 stay as they are.
                for (int i = Math.max(0, dragIndex - 1); i < menu.count; i++) {
                    levelScreens[i].setVisible(false);
                }
                break;
            }

            case 7: {
                dragIndex = -1;
                menu.free = true;
                direction = (byte) 0;
                if (difficulty == 2) {
                    changeState(3, 36, -1);

                } else {
                    if (collected == 0 && !gameOver) {
                        // && binds tighter than ||, so this reads (difficulty 1 and counters[3] >
                        // 0) or (difficulty 0 and any of counters[0..3] > 0).
                        if (difficulty == 1 && counters[3] > 0 || difficulty == 0 && (counters[0] > 0 || counters[1] > 0 || counters[2] > 0 || counters[3] > 0)) {
                            deadline = ((elapsedTime2 + 1000));
                            changeState(3, 41, -1);
                            // Leaving here skips resetRound and the change to state 20.
                            break;
                        }
                    }

                    resetRound();
                    changeState(3, 20, -1);
                }
                break;
            }
        }

    }
}
