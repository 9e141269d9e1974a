import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The three arcade games played from the main menu: Word Hunt (difficulty 0), Word Rush (1) and
 * Code Word (2), the item column and the round's end.
 */
public class ArcadeRoundsTest extends ArcadePlay {

    @Test
    public void wordHuntFindsWordsAgainstTheClockAndGoesToTheNextLevel() throws Exception {
        arcade(0, null);
        assertEquals(0, GameCanvas.difficulty);
        assertEquals(0, get("gameMode"));
        // The level card's lines are centred on x 64, so its white text lies on both sides.
        assertTrue(whitePixels(8, 30, 56, 60) > 0 && whitePixels(65, 30, 56, 60) > 0);
        int quota = GameCanvas.quotaLeft;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 20);

        // The last answer is the six-letter word that uses every letter.
        String six = g.answers[g.answers.length - 1].text;
        assertEquals(6, six.length());
        assertEquals(sorted(six), sorted(letters()));
        int time = GameCanvas.timeLeft;
        GameDriver.frames(5);
        assertTrue(GameCanvas.timeLeft < time);

        String w = words(3).get(0);
        send(w);
        assertEquals(letterPoints(w), GameCanvas.score);
        assertTrue(g.answers[0].found);
        assertEquals(quota - 1, GameCanvas.quotaLeft);
        assertEquals(1, GameCanvas.foundCounts[0]);
        // One 3-letter word puts one item on the stack.
        assertEquals(1, stack());
        // Sending clears the typed word.
        assertEquals("", g.typedWord.text);

        // Found before: costs 3 on the bar; not in the list: costs 6. Neither scores.
        int score = GameCanvas.score;
        send(w);
        assertEquals(text(4653071), GameCanvas.message);
        assertEquals(3, g.penalty);
        send(junk());
        assertEquals(text(4653072), GameCanvas.message);
        // The bar adds up: 3 for the repeat plus 6 for the unlisted word gives 9.
        assertEquals(9, g.penalty);
        assertEquals(score, GameCanvas.score);

        // Meeting the quota asks whether to go on; "No" clears the level.
        clearLevel(3, 22);
        // currentLevel counts from 0, so 1 is the second level.
        assertEquals(1, GameCanvas.currentLevel);
        assertTrue(GameCanvas.score > score);
        GameDriver.mainMenu();
    }

    @Test
    public void wordRushAsksOneWordOfALengthAtATime() throws Exception {
        arcade(1, null);
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(3, g.wordRows[0].count);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 20);

        String w = words(3).get(0);
        send(w);
        assertEquals(letterPoints(w), GameCanvas.score);
        // The found word rises, then the next word of the same length gets its own clock.
        GameDriver.waitFor(() -> g.subState == 20 && !g.wordRows[0].found, 10000);
        assertEquals(3, g.wordRows[0].count);
        // timeLeft is in milliseconds: a 3-letter word gets 15 s, less the frames already run.
        assertTrue(GameCanvas.timeLeft > 14000 && GameCanvas.timeLeft <= 16000);
        assertEquals(0, g.penalty);

        // Too slow: the word is lost, it counts on the bar, and with no 3-letter word left the
        // next one has 4 letters and 21 s.
        GameDriver.waitFor(() -> GameCanvas.riseState == 1, 5000);
        GameDriver.onGame(() -> {
            // Setting the count of 3-letter words to 0 makes the next word a 4-letter one. 200 ms
            // runs out within a few frames.
            GameCanvas.groupCounts[0] = 0;
            GameCanvas.timeLeft = 200;
        });
        GameDriver.waitFor(() -> text(4653091).equals(GameCanvas.message), 5000);
        GameDriver.waitFor(() -> g.wordRows[0].count == 4, 5000);
        // A lost word puts 1 on the bar.
        assertEquals(1, g.penalty);
        assertFalse(g.wordRows[0].found);
        assertTrue(GameCanvas.timeLeft > 19000 && GameCanvas.timeLeft <= 21000);
        GameDriver.mainMenu();
    }

    @Test
    public void codeWordIsGuessedRowByRowAndLostWhenTheRowsRunOut() throws Exception {
        // Starts at level 6, the first with a clock.
        arcade(2, () -> GameCanvas.currentLevel = 5);
        assertEquals(2, GameCanvas.difficulty);
        // Level 6 gives five guess rows. The next level gives four.
        assertEquals(5, g.wordRows.length);
        assertTrue(GameCanvas.timerEnabled);
        assertEquals(180000, GameCanvas.timeLeft);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 20);

        String answer = g.answers[0].text;
        assertEquals(sorted(answer), sorted(letters()));
        // When the letters already spell the answer, they are rotated by one so that the first row
        // is a wrong guess.
        String guess = letters().equals(answer) ? letters().substring(1) + letters().charAt(0) : letters();
        send(guess);
        assertEquals(guess, g.wordRows[0].text);
        for (int i = 0; i < 6; i++) {
            assertEquals(guess.charAt(i) == answer.charAt(i) ? 1 : 0, g.wordRows[0].marks[i]);
        }
        assertEquals(1, g.wrongGuesses);
        assertTrue(GameCanvas.timeLeft < 180000);

        // Right on the second row: its letters and the second-try bonus.
        type(answer);
        GameDriver.press(SEND);
        GameDriver.waitForState(3, 40);
        // guessBonus[1] is the bonus for the second row, counting rows from 0.
        assertEquals(letterPoints(answer) + g.guessBonus[1], GameCanvas.score);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 22);
        assertEquals(6, GameCanvas.currentLevel);
        assertEquals(4, g.wordRows.length);

        // Four wrong rows lose level 7, and the word is shown.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 20);
        answer = g.answers[0].text;
        guess = letters().equals(answer) ? letters().substring(1) + letters().charAt(0) : letters();
        for (int row = 0; row < 4; row++) {
            type(guess);
            GameDriver.press(SEND);
            // After the fourth wrong row, the board does not take keys again. The round goes to
            // the results.
            if (row < 3) {
                GameDriver.waitForState(3, 20);
            }
        }
        GameDriver.waitForState(3, 40);
        assertEquals(answer, g.typedWord.text);
        assertEquals(text(4653081), GameCanvas.message);
        GameDriver.press(GameDriver.FIRE);
        // Sub state 28 is name entry. Three FIREs accept its three letters.
        if (g.subState == 28) {
            GameDriver.press(GameDriver.FIRE, 3);
        }
        GameDriver.waitForState(2, 2);
    }

    @Test
    public void itemsArePaidFromTheStackAndMissesStartAnEvent() throws Exception {
        arcade(0, null);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 20);
        // The stack's six tokens stand at x 18, one above the other.
        Field x = Animation.class.getDeclaredField("x");
        Field y = Animation.class.getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        // These are the y positions of the six tokens, from the bottom of the stack up.
        int[] ys = {76, 66, 60, 49, 43, 37};
        for (int i = 0; i < 6; i++) {
            assertEquals(18, x.get(GameCanvas.itemTokens[i]));
            assertEquals(ys[i], y.get(GameCanvas.itemTokens[i]));
        }
        // Key code 49 is the 1 key, which opens the item column. It stays on 1 while the stack is
        // empty.
        GameDriver.press(49);
        assertEquals("no items yet", 1, g.focusIndex);

        // A six-letter word gives 4, a four-letter one 2.
        send(words(6).get(0));
        assertEquals(4, stack());
        send(words(4).get(0));
        assertEquals(6, stack());

        // Reveal (6): the first word not found is found for the player.
        GameDriver.press(49);
        assertEquals(3, g.focusIndex);
        GameDriver.press(GameDriver.UP, 3);
        int score = GameCanvas.score;
        String first = words(3).get(0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(text(4653085), GameCanvas.message);
        // The revealed word meets the quota, so the dialog asks; RIGHT then FIRE picks going on.
        GameDriver.waitForState(3, 37); // the quota is met: go on playing
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 20);
        assertFalse(words(3).contains(first));
        assertTrue(GameCanvas.score > score);
        // Reveal uses all six items on the stack.
        assertEquals(0, stack());

        // +20 seconds (4), then Shuffle (1), then Freeze (3).
        call("addStackItems", 5);
        GameDriver.press(49);
        GameDriver.press(GameDriver.UP, 2);
        int time = GameCanvas.timeLeft;
        GameDriver.press(GameDriver.FIRE);
        // The check allows up to 1 s for frames run since time was read.
        assertTrue(GameCanvas.timeLeft > time + 19000);
        assertEquals(1, stack());
        String before = letters();
        GameDriver.press(49);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(text(4653089), GameCanvas.message);
        assertEquals(sorted(before), sorted(letters()));
        assertEquals(0, stack());
        call("addStackItems", 3);
        GameDriver.press(49);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, stack());
        assertEquals(true, get("timeFrozen"));
        time = GameCanvas.timeLeft;
        int selected = g.selectedLetter;
        // While time is frozen, the clock stops and the letter keys are not taken. FIRE ends the
        // freeze.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(time, GameCanvas.timeLeft);
        assertEquals(selected, g.selectedLetter);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> !(Boolean) get("timeFrozen"), 5000);
        GameDriver.frames(2);
        assertTrue(GameCanvas.timeLeft < time);

        // Two words not in the list fill the bar (6 + 6, kept at 11): an event follows.
        send(junk());
        send(junk());
        List<String> events = Arrays.asList(text(4653086), text(4653087), text(4653088));
        GameDriver.waitFor(() -> events.contains(GameCanvas.message), 5000);
        GameDriver.mainMenu();
    }

    @Test
    public void timeOutShowsTheWordsThenTheNameGoesToTheRecords() throws Exception {
        g = GameDriver.start();
        // Only type 2 records are deleted, so the saved list below holds just this round.
        deleteRecords(2);
        arcade(0, null);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 20);
        String w = words(4).get(0);
        send(w);
        int score = GameCanvas.score;
        // With 300 ms left, the round ends within a few frames.
        GameDriver.onGame(() -> GameCanvas.timeLeft = 300);
        GameDriver.waitForState(3, 40);
        assertEquals(text(4653081), GameCanvas.message);

        // Results: a summary page, then pages of the words, found and missed.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 39);
        int pages = (Integer) get("pageCount");
        assertTrue(pages >= 2);
        // One press more than needed checks that the pages stop at the last one.
        GameDriver.press(GameDriver.RIGHT, pages + 1);
        assertEquals(pages, get("resultPage"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(pages - 1, get("resultPage"));

        // Name entry: 2 and 8 change a letter, 5 goes on: "ACE".
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 28);
        // Each letter starts at A and UP moves it forward: none, 2 and 4 presses give A, C and E.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP, 4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 2);
        List<byte[]> saved = GameDriver.records(2);
        assertEquals(1, saved.size());
        // The name is in bytes 4 to 6 of the record.
        assertEquals("ACE", new String(saved.get(0), 4, 3, "ISO-8859-1"));
        // The score is in bytes 8 and 9, low byte first.
        assertEquals(score, saved.get(0)[8] & 0xFF | (saved.get(0)[9] & 0xFF) << 8);

        // High scores, page 0: Word Hunt.
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 14);
        // The table pads the three-letter name with a space.
        assertEquals("ACE ", ((String[][]) get("pageText"))[0][0]);
        assertEquals(score, ((int[][]) get("pageRatings"))[0][0]);
        GameDriver.mainMenu();
    }
}
