import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules the arcade rounds rest on: which words can be sent and what they score, the clock's
 * warnings, the choice of puzzle, the high-score tables and the end of a word set.
 */
public class ArcadeRulesTest extends ArcadePlay {

    /**
     * Fire on the level status screen starts the round; every check below expects it running in
     * 3/20.
     */
    private static void play() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 20);
    }

    @Test
    public void wordsScoreByLettersLengthAndSpeedUpTo9999() throws Exception {
        arcade(0, null);
        play();
        String six = words(6).get(0);
        send(six);
        // The first word has no earlier one to be quick after, so there is no speed bonus: letter
        // points plus 50 for six letters.
        assertEquals(letterPoints(six) + 50, GameCanvas.score);
        assertEquals(4, stack());
        assertEquals(text(4653076), GameCanvas.message);

        // A word within 20 s of the last one adds 25; a five-letter word adds 20 and 3 items,
        // the stack holding at most 6.
        String five = words(5).get(0);
        send(five);
        // Total so far is letterPoints(six) + 50 + letterPoints(five) + 20 + 25; the stack was 4,
        // and 4 + 3 = 7 is held at 6.
        assertEquals(letterPoints(six) + 50 + letterPoints(five) + 20 + 25, GameCanvas.score);
        assertEquals(6, stack());

        // Its row is done, so the six letters again cannot be sent; nor can two letters.
        type(six);
        assertEquals(1, g.buttonSlots[0][2]);
        GameDriver.press(SEND);
        GameDriver.press(57); // 9 clears the word
        assertEquals("", g.typedWord.text);
        // Two presses of fire type two letters, too short to send.
        GameDriver.press(GameDriver.FIRE, 2);
        assertEquals(1, g.buttonSlots[0][2]);
        GameDriver.press(SEND);
        GameDriver.press(57);
        // Neither refused send costs anything: no penalty, and the bonuses are still 50 + 20 + 25
        // = 95 beyond the letter points.
        assertEquals(0, g.penalty);
        assertEquals(letterPoints(six) + letterPoints(five) + 95, GameCanvas.score);

        // From 9990, any accepted word would pass 9999, so the check is on the cap, not an exact
        // sum.
        GameDriver.onGame(() -> GameCanvas.score = 9990);
        send(words(4).get(0));
        assertEquals(9999, GameCanvas.score);
        // Each test leaves the shared MIDlet at the main menu for the next one.
        GameDriver.mainMenu();
    }

    @Test
    public void clockWarnsAt30And10SecondsHurriesEvery30AndEndsCodeWord() throws Exception {
        arcade(0, null);
        play();
        // 30 s without a word: "Hurry up!", and the chosen letter stays the one typed next.
        GameDriver.press(GameDriver.RIGHT, 5);
        // Taking a little over 30 s off the clock passes the 30 s hurry point without waiting for
        // it.
        GameDriver.onGame(() -> GameCanvas.timeLeft -= 30100);
        GameDriver.waitFor(() -> text(4653079).equals(GameCanvas.message), 5000);
        // The hurry message must not move the chosen letter from the fifth press of right.
        assertEquals(5, g.selectedLetter);
        assertSame(g.entries[5], g.focusedTile);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("" + g.entries[5].letter, g.typedWord.text);
        GameDriver.press(57);

        // From 31500 ms the countdown crosses 30 s within a few frames, which sets timeLow but not
        // timeCritical.
        GameDriver.onGame(() -> GameCanvas.timeLeft = 31500);
        GameDriver.waitFor(() -> text(4653077).equals(GameCanvas.message), 5000);
        assertTrue(g.timeLow);
        assertFalse(g.timeCritical);
        // From 11500 ms the countdown crosses 10 s.
        GameDriver.onGame(() -> GameCanvas.timeLeft = 11500);
        GameDriver.waitFor(() -> text(4653078).equals(GameCanvas.message), 5000);
        assertTrue(g.timeCritical);

        // Code Word with a clock (level 6): time out loses the level and shows the word.
        arcade(2, () -> GameCanvas.currentLevel = 5);
        play();
        // 200 ms left runs out within a few frames.
        GameDriver.onGame(() -> GameCanvas.timeLeft = 200);
        GameDriver.waitForState(3, 40);
        assertEquals(g.answers[0].text, g.typedWord.text);
        assertEquals(text(4653081), GameCanvas.message);
        GameDriver.press(GameDriver.FIRE);
        // Fire on the lost-level screen goes back to the main menu.
        GameDriver.waitForState(2, 2);
    }

    @Test
    public void eachPuzzleComesFromTheChosenSetAndNotFromTheLastFive() throws Exception {
        arcade(0, null);
        final List<Integer> picks = new ArrayList<Integer>();
        // Ranges by mode: mode 0 draws ids 113 to 128, mode 1 149 to 164, mode 2 130 to 147.
        final int[] low = {113, 149, 130};
        final int[] count = {16, 16, 18};
        for (int mode = 0; mode < 3; mode++) {
            set("gameMode", mode);
            for (int k = 0; k < 12; k++) {
                call("generateWords");
                int[] ring = (int[]) get("recentWordIds");
                // The test reads recentWordPos as the next slot of a five-slot ring, so (pos + 4)
                // % 5 is the id just written; pos 0 gives slot 4.
                int id = ring[((Integer) get("recentWordPos") + 4) % 5];
                assertTrue(mode + ": " + id, id >= low[mode] && id < low[mode] + count[mode]);
                // Math.max keeps the window inside picks for the first four rounds, when fewer
                // than five ids are there.
                assertFalse(id + " after " + picks, picks.subList(Math.max(0, picks.size() - 5), picks.size()).contains(id));
                picks.add(id);
                // The last word of every round has six letters.
                assertEquals(6, g.roundWords[g.dictionarySize - 1].length());
            }
        }
        GameDriver.mainMenu();
    }

    @Test
    public void recordsKeepTheTenBestSortedOnTheirPage() throws Exception {
        g = GameDriver.start();
        GameDriver.mainMenu();
        // The table starts empty, so each of the ten scores below qualifies.
        deleteRecords(2);
        int[] scores = {40, 10, 100, 70, 20, 90, 30, 60, 80, 50};
        for (int s : scores) {
            assertEquals(true, scoreAs(s));
            // handleStorage(2) writes the score that scoreAs just set.
            call("handleStorage", 2);
        }
        assertEquals(10, GameDriver.records(2).size());
        // Ten kept: a score must beat one of them, and then it takes the lowest one's place.
        assertEquals(false, scoreAs(10));
        assertEquals(true, scoreAs(15));
        call("handleStorage", 2);
        assertEquals(10, GameDriver.records(2).size());

        GameDriver.onGame(() -> GameCanvas.score = 0);
        // Down twice from the first row reaches High scores, the third main-menu row.
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 14);
        // 15 took the place of 10, so the page ends 20, 15.
        assertArrayEquals(new int[] {100, 90, 80, 70, 60, 50, 40, 30, 20, 15}, ((int[][]) get("pageRatings"))[0]);
        // Names follow the score: 100 / 10 = 10 gives 'A' + 10 = 'K'; 15 / 10 = 1 gives 'B' on the
        // last row.
        assertEquals("RKZ ", ((String[][]) get("pageText"))[0][0]);
        assertEquals("RBZ ", ((String[][]) get("pageText"))[0][9]);
        deleteRecords(2);
        GameDriver.mainMenu();
    }

    /** Sets a Word Hunt score and the name "R?Z" (? from the tens), and asks hasHighScore. */
    private static Object scoreAs(final int s) throws Exception {
        final char[] name = (char[]) get("charBuffer");
        GameDriver.onGame(() -> {
            GameCanvas.difficulty = 0;
            GameCanvas.storyMode = false;
            GameCanvas.score = s;
            name[0] = 'R';
            name[1] = (char) ('A' + s / 10);
            name[2] = 'Z';
        });
        return call("hasHighScore");
    }

    @Test
    public void theLastLevelOffersTheNextWordSet() throws Exception {
        arcade(0, null);
        // Level index 9 is the last level of the set.
        GameDriver.onGame(() -> GameCanvas.currentLevel = 9);
        play();
        clearLevel(2, 43);
        GameDriver.frames(2);
        // "Well done! ... Try the medium words?" above the two choices, centred.
        assertEquals(2, get("menuCount"));
        int[][] items = (int[][]) get("menuItems");
        assertEquals(4653113, items[0][0]);
        assertEquals(4653114, items[1][0]);
        // White pixels in both halves show that both choices are drawn.
        assertTrue(whitePixels(8, 10, 56, 40) > 0 && whitePixels(65, 10, 56, 40) > 0);

        GameDriver.press(GameDriver.FIRE);
        // The fire press may land on state 28 first, which takes three more presses to pass.
        if (g.subState == 28) {
            GameDriver.press(GameDriver.FIRE, 3);
        }
        GameDriver.waitForState(3, 22);
        assertEquals(1, get("gameMode"));
        assertEquals(0, GameCanvas.currentLevel);
        // The next word set starts over at level 0 with score 0.
        assertEquals(0, GameCanvas.score);
        deleteRecords(2);
        GameDriver.mainMenu();
    }
}
