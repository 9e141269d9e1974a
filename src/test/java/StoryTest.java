import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Story mode and the shop, played from the main menu: new game, chapter screen, dialogue,
 * rounds won and lost, continue, epilogue, and the shop's purchases.
 */
public class StoryTest {

    private static final int FIRE = GameDriver.FIRE, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            UP = GameDriver.UP, DOWN = GameDriver.DOWN;
    /** Key code whose action bit is 65536 (the chapter screen's "Shop", the profile's "Next"). */
    private static final int SHOP_KEY = GameDriver.SOFT_LEFT;
    /** The '7' key: action bit 256, which submits the typed word in a round. */
    private static final int SUBMIT = 55;

    // ---- reflection on the running game ----

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String name) throws Exception {
        return field(name).get(GameDriver.game);
    }

    private static int num(String name) throws Exception {
        // Going through Number lets fields of any numeric type be read as int.
        return ((Number) get(name)).intValue();
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    /** Runs a GameCanvas method (by name, int arguments only) on the display thread. */
    private static void call(final String name, final Object... args) throws Exception {
        GameDriver.onGame(new Runnable() {
            public void run() {
                try {
                    Class<?>[] types = new Class<?>[args.length];
                    java.util.Arrays.fill(types, int.class);
                    // Looks the method up with an int parameter for each argument, so callers pass
                    // Integers and only int-only signatures are found.
                    Method m = GameCanvas.class.getDeclaredMethod(name, types);
                    m.setAccessible(true);
                    m.invoke(GameDriver.game, args);
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so reflection failures are
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private static void setOnGame(final String name, final Object value) throws Exception {
        GameDriver.onGame(new Runnable() {
            public void run() {
                try {
                    field(name).set(GameDriver.game, value);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private static boolean in(int state, int sub) {
        return GameDriver.game.gameState == state && GameDriver.game.subState == sub;
    }

    // ---- saved slots (fixtures written in the layout handleStorage(1) writes) ----

    /** Replaces slot's story record by one with this profile, progress byte and score. */
    private static void putSlot(final int slot, final int wordSet, final int avatar, final String name,
            final int rankByte, final int score) throws Exception {
        GameDriver.onGame(new Runnable() {
            public void run() {
                try {
                    // Removing the slot's old records first leaves one record per slot, so
                    // slotRecord finds this one and no stale copy.
                    deleteSlot(slot);
                    RecordStore rs = RecordStore.openRecordStore("WGRecord", true);
                    // Record layout: 1 marks a story record, then word set, avatar, slot, three
                    // name characters, progress byte and score in little-endian order. The name
                    // must have at least three characters.
                    byte[] r = {1, (byte) wordSet, (byte) avatar, (byte) slot, (byte) name.charAt(0),
                        (byte) name.charAt(1), (byte) name.charAt(2), (byte) rankByte, (byte) score,
                        (byte) (score >> 8), (byte) (score >> 16), (byte) (score >> 24)};
                    rs.addRecord(r, 0, 12);
                    rs.closeRecordStore();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private static void deleteSlot(int slot) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WGRecord", true);
        RecordEnumeration en = rs.enumerateRecords(null, null, false);
        while (en.hasNextElement()) {
            int id = en.nextRecordId();
            byte[] r = rs.getRecord(id);
            if (r[0] == 1 && r[3] == slot) {
                rs.deleteRecord(id);
            }
        }
        rs.closeRecordStore();
    }

    private static byte[] slotRecord(int slot) throws Exception {
        for (byte[] r : GameDriver.records(1)) {
            if (r[3] == slot) {
                return r;
            }
        }
        return null;
    }

    private static int savedScore(byte[] r) {
        // Masking with 255 stops sign extension of negative bytes. For example, 1234 is saved as
        // 0xD2, 0x04, 0, 0, and 0xD2 | 0x04 << 8 gives 210 + 1024 = 1234.
        return (r[8] & 255) | (r[9] & 255) << 8 | (r[10] & 255) << 16 | (r[11] & 255) << 24;
    }

    // ---- player actions ----

    /** Main menu, "Story": the New game / Continue menu (2/26). */
    private static void storyMenu() throws Exception {
        GameDriver.mainMenu();
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 26);
    }

    /** Moves the slot cursor of a slot list to slot. */
    private static void toSlot(int slot) throws Exception {
        while (num("profileSlot") != slot) {
            GameDriver.press(DOWN);
        }
    }

    /** Continue with the saved game in slot: ends on the chapter screen. */
    private static void continueSlot(int slot) throws Exception {
        storyMenu();
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 33);
        toSlot(slot);
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 8);
        GameDriver.frames(2);
    }

    /** New game in slot, overwriting it through its confirm; ends in the profile editor. */
    private static void newGame(int slot) throws Exception {
        storyMenu();
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 25);
        toSlot(slot);
        GameDriver.press(FIRE);
        // The overwrite confirm (2/22) appears only for an occupied slot. RIGHT moves from "No" to
        // "Yes".
        if (in(2, 22)) {
            GameDriver.press(RIGHT);
            GameDriver.press(FIRE);
        }
        GameDriver.waitForState(2, 31);
    }

    /** Presses FIRE through the dialogue lines (3/6) until it has ended. */
    private static int readDialogue() throws Exception {
        int lines = 0;
        GameDriver.waitForState(3, 6);
        while (in(3, 6)) {
            GameDriver.press(FIRE);
            GameDriver.waitFor(new GameDriver.Condition() {
                // 3/5 lies between lines. Waiting until it has passed keeps the loop test from
                // taking it for the end of the dialogue.
                public boolean holds() {
                    return !in(3, 5);
                }
            }, 5000);
            lines++;
        }
        return lines;
    }

    /** Types one word from the round's letter tiles (entries[i].letter) and submits it. */
    private static void type(String word) throws Exception {
        for (char c : word.toCharArray()) {
            Tile[] entries = (Tile[]) get("entries");
            int at = num("selectedLetter"), right = 0, left = 0;
            // The six tiles form a ring. Each cursor press lands on the next available tile, so
            // the count is the available tiles from the cursor up to the target, not counting the
            // target. The letter must be on an available tile, or this loop never ends.
            for (int i = at; !(entries[i].available && entries[i].letter == c); i = (i + 1) % 6) {
                right += entries[i].available ? 1 : 0;
            }
            for (int i = at; !(entries[i].available && entries[i].letter == c); i = (i + 5) % 6) {
                // Going left, the tile stepped onto is counted, which includes the target itself.
                // This gives the same press count as going right.
                left += entries[(i + 5) % 6].available ? 1 : 0;
            }
            // Moves the shorter way and goes right on a tie. If the cursor is already on the
            // letter, both counts are 0.
            GameDriver.press(right <= left ? RIGHT : LEFT, Math.min(right, left));
            GameDriver.press(FIRE);
        }
        GameDriver.press(SUBMIT);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                // Waits until play resumes (3/20) or the quota dialog opens (3/37).
                return in(3, 20) || in(3, 37);
            }
        }, 10000);
    }

    /** Plays the Word Hunt round on screen until its quota is reached (the 3/37 dialog). */
    private static void reachQuota() throws Exception {
        while (!in(3, 37)) {
            Tile[] answers = (Tile[]) get("answers");
            boolean[] groupDone = (boolean[]) get("groupDone");
            Tile next = null;
            for (Tile t : answers) {
                // Picks the shortest answer not yet found whose length group is still open.
                // groupDone is indexed from length 3.
                if (!t.found && !groupDone[t.text.length() - 3] && (next == null || t.text.length() < next.text.length())) {
                    next = t;
                }
            }
            type(next.text);
        }
    }

    /** From the round's level card (3/22) through a round won at its quota to the win dialogue. */
    private static void winRound() throws Exception {
        GameDriver.waitForState(3, 22);
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 20);
        reachQuota();
        assertFalse(flag("flipped"));               // the dialog opens on "No": end the level here
        // Fails the test if the win sequence takes longer than 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!in(3, 6)) {                         // then "Level clear" / "You win", the result page
            assertTrue(System.currentTimeMillis() < end);
            if (in(3, 37) || in(3, 40) || in(3, 39)) {
                GameDriver.press(FIRE);
            } else {
                GameDriver.frames(1);
            }
        }
    }

    // ---- tests, one per job ----

    @Test
    public void newGameSavesTheProfileAndShowsThePrologueThenTheChapterScreen() throws Exception {
        GameDriver.start();
        GameDriver.mainMenu();
        putSlot(3, 0, 0, "OLD", 9, 0);
        continueSlot(3);
        GameDriver.press(LEFT);                     // an earlier game left on chapter 10
        newGame(3);
        GameDriver.press(RIGHT);                    // second avatar
        GameDriver.press(FIRE);                     // -> name
        // DOWN wraps A to Z. The third letter is left at A, which gives "ZBA".
        GameDriver.press(DOWN);                     // A -> Z
        GameDriver.press(RIGHT);
        GameDriver.press(UP);                       // A -> B
        GameDriver.press(FIRE);                     // -> word set
        GameDriver.press(RIGHT);                    // Medium
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 3);
        // The record now holds word set 1, avatar 1, slot 3, "ZBA", progress 0 and score 0. The
        // earlier progress of 9 is not kept.
        assertArrayEquals(new byte[] {1, 1, 1, 3, 'Z', 'B', 'A', 0, 0, 0, 0, 0}, slotRecord(3));
        String[] pages = (String[]) get("helpLines");
        assertEquals(5, pages.length);
        assertTrue(pages[0].startsWith("Welcome"));
        // One press for each of the five prologue pages.
        GameDriver.press(FIRE, 5);
        GameDriver.waitForState(3, 8);
        assertEquals(0, num("chapter"));
        int[][] info = (int[][]) get("chapterInfo");
        // Column 5 of chapterInfo is the open flag. With progress 0, only chapter 0 is open.
        assertEquals(1, info[0][5]);
        assertEquals(0, info[1][5]);
        GameDriver.mainMenu();
    }

    @Test
    public void chapterScreenLocksByProgressAndStartsTheChapterWithItsDialogueAndRound() throws Exception {
        GameDriver.start();
        GameDriver.mainMenu();
        putSlot(4, 0, 1, "CHP", 2, 0);
        continueSlot(4);
        assertEquals(0, num("chapter"));
        // The cursor moves onto a locked chapter, but FIRE on it stays on the chapter screen.
        GameDriver.press(RIGHT, 3);                 // chapter 4 (index 3) is locked: no entry
        assertEquals(3, num("chapter"));
        GameDriver.press(FIRE);
        assertTrue(in(3, 8));
        GameDriver.press(LEFT);                     // chapter 3 (index 2): Code Word at the library
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 6);
        // The master (Cleo, portrait 2) speaks first, in the lower panel, from x 5.
        assertEquals(2, num("loadedPortrait"));
        assertEquals(0xcc4488, pixel(15, 60));      // the player's avatar 51
        assertEquals(0x6688cc, pixel(112, 60));     // Cleo
        assertTrue(whiteIn(5, 86, 10, 10));
        assertFalse(whiteIn(0, 86, 5, 40));
        GameDriver.press(FIRE);                     // the player's line, in the upper panel from x 10
        GameDriver.waitForState(3, 6);
        assertTrue(whiteIn(10, 2, 10, 10));
        assertFalse(whiteIn(0, 2, 10, 40));
        // Two lines were already read above, so one is left.
        assertEquals(1, readDialogue());
        GameDriver.waitForState(3, 22);
        assertEquals(2, num("difficulty"));         // the chapter's game: Code Word
        assertEquals(240000, num("timeLeft"));      // its time
        assertEquals(6, num("maxGuesses"));         // its tries
        GameDriver.mainMenu();
    }

    @Test
    public void winningOpensTheNextChapterAndLosingOffersARetry() throws Exception {
        GameDriver.start();
        GameDriver.mainMenu();
        putSlot(4, 1, 1, "OLD", 5, 100);
        newGame(4);                                 // answers "Yes" to the overwrite confirm
        // Keeps the default avatar, name and word set, then passes the five prologue pages.
        GameDriver.press(FIRE, 3);
        GameDriver.press(FIRE, 5);
        GameDriver.waitForState(3, 8);
        assertEquals(0, num("score"));
        GameDriver.press(FIRE);
        assertEquals(4, readDialogue());
        winRound();
        int points = num("score");
        assertTrue(points > 0);
        assertTrue(flag("extendedMode") && flag("roundWon"));
        assertTrue((GameCanvas.getStringResource(((int[][]) get("winScript"))[0][0])).startsWith("Top marks"));
        assertEquals(2, readDialogue());
        GameDriver.waitForState(3, 8);
        assertEquals(1, num("chapter"));            // the next chapter, open and current
        assertEquals(1, ((int[][]) get("chapterInfo"))[1][5]);
        assertEquals(points, num("score"));         // the story points stay
        byte[] saved = slotRecord(4);
        // Winning the first chapter raises the saved progress to 1, and the score is saved with
        // it.
        assertEquals(1, saved[7]);
        assertEquals(points, savedScore(saved));

        GameDriver.press(FIRE);                     // chapter 2, lost on time
        readDialogue();
        GameDriver.waitForState(3, 22);
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 20);
        // Set on the display thread so the game sees the change between frames.
        setOnGame("timeLeft", 1000);                // shortens the clock only
        GameDriver.waitForState(3, 40);             // "Game over"
        GameDriver.press(FIRE, 2);
        GameDriver.waitForState(3, 6);
        assertTrue(flag("extendedMode") && !flag("roundWon"));
        assertEquals(1, readDialogue());            // "Your words are half baked. Try again!"
        GameDriver.waitForState(3, 8);
        assertEquals(1, num("chapter"));
        // A loss changes neither progress nor score, in memory or in the saved record.
        assertEquals(1, num("storyProgress"));
        assertEquals(points, num("score"));
        assertEquals(1, slotRecord(4)[7]);
        GameDriver.press(FIRE);                     // retry: its intro again
        GameDriver.waitForState(3, 6);
        // extendedMode is false here, which shows this is the chapter's intro rather than the win
        // or lose script.
        assertFalse(flag("extendedMode"));
        GameDriver.mainMenu();
    }

    @Test
    public void continueResumesASavedSlotAndOverwritingNeedsTheConfirm() throws Exception {
        GameDriver.start();
        GameDriver.mainMenu();
        putSlot(1, 1, 1, "CON", 3, 1234);
        // Deletes on the display thread, as putSlot does, so it does not run alongside the game's
        // own record store use.
        GameDriver.onGame(new Runnable() {
            public void run() {
                try {
                    deleteSlot(2);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        storyMenu();
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 33);
        // Slot 2 has no record, so FIRE leaves the list (2/33) unchanged.
        toSlot(2);                                  // empty: cannot be continued
        GameDriver.press(FIRE);
        assertTrue(in(2, 33));
        toSlot(1);
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 8);
        assertEquals(3, num("storyProgress"));
        assertEquals(1234, num("score"));
        assertEquals("CON", new String((char[]) get("charBuffer")));
        // iconOffset holds the saved avatar, and gameMode holds the saved word set.
        assertEquals(1, num("iconOffset"));
        assertEquals(1, num("gameMode"));
        int[][] info = (int[][]) get("chapterInfo");
        // Progress 3 opens chapter index 3, and index 4 stays closed.
        assertEquals(1, info[3][5]);
        assertEquals(0, info[4][5]);

        storyMenu();                                // New game on slot 1: asks first
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 25);
        toSlot(1);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 22);
        GameDriver.press(FIRE);                     // "No" (highlighted first)
        GameDriver.waitForState(2, 25);
        assertEquals(1234, savedScore(slotRecord(1)));
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 22);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);                     // "Yes"
        GameDriver.waitForState(2, 31);
        // Answering "Yes" deletes the old record before the new profile is saved.
        assertNull(slotRecord(1));
        GameDriver.mainMenu();
    }

    @Test
    public void shopSpendsStoryPointsBehindAConfirmAndKeepsItThroughARestart() throws Exception {
        GameDriver.start();
        GameDriver.mainMenu();
        // Purchases stay in record store 5 across tests. The finally block un-buys them so other
        // tests start with nothing owned.
        try {
            resetShop();
            putSlot(0, 0, 0, "SHP", 0, 9000);
            continueSlot(0);
            GameDriver.press(SHOP_KEY);
            GameDriver.waitForState(2, 28);
            GameDriver.press(DOWN);                 // Green room, 2000
            GameDriver.press(FIRE);
            GameDriver.waitForState(2, 29);
            GameDriver.press(FIRE);                 // "No": nothing bought
            GameDriver.waitForState(2, 28);
            assertEquals(9000, num("score"));
            GameDriver.press(FIRE);
            GameDriver.waitForState(2, 29);
            GameDriver.press(RIGHT);
            GameDriver.press(FIRE);                 // "Yes"
            GameDriver.waitForState(3, 8);
            assertEquals(7000, num("score"));
            assertEquals(65, num("backgroundId"));
            assertEquals(7000, savedScore(slotRecord(0)));
            // Byte 1 holds the owned-item bits: 1 for the Green room. Adding Hard words (4) makes
            // it 5.
            assertArrayEquals(new byte[] {1, 1}, java.util.Arrays.copyOfRange(GameDriver.records(5).get(0), 1, 3));

            GameDriver.press(SHOP_KEY);             // Hard words, 4000
            GameDriver.waitForState(2, 28);
            GameDriver.press(UP);
            GameDriver.press(FIRE);
            GameDriver.waitForState(2, 29);
            GameDriver.press(RIGHT);
            GameDriver.press(FIRE);
            GameDriver.waitForState(3, 8);
            assertEquals(3000, num("score"));

            GameDriver.press(SHOP_KEY);             // Red room, 7000: refused
            GameDriver.waitForState(2, 28);
            GameDriver.press(DOWN, 2);
            GameDriver.press(FIRE);
            assertTrue(in(2, 28));
            assertEquals(3000, num("score"));
            assertEquals(5, GameDriver.records(5).get(0)[1]);

            // Restart: the fields forgotten, then the loading screen (loadSettings) runs again.
            setOnGame("ownedItems", 0);
            call("setBackground", 24);
            GameDriver.onGame(new Runnable() {
                public void run() {
                    GameDriver.game.changeState(1, 0, -1);
                }
            });
            GameDriver.waitForState(2, 2);
            assertEquals(5, num("ownedItems"));
            assertEquals(65, num("backgroundId"));
            newGame(0);                             // the third word set can now be chosen
            GameDriver.press(FIRE, 2);
            // LEFT wraps from the first word set to the third, which can be chosen only once Hard
            // words is owned.
            GameDriver.press(LEFT);
            assertEquals(2, num("gameMode"));
        } finally {
            GameDriver.mainMenu();
            resetShop();
        }
    }

    /** Un-buys the shop items the way clearRecords does: background 24, no bits, saved. */
    private static void resetShop() throws Exception {
        // The background is reset before saveSettings so that the saved settings carry it.
        call("setBackground", 24);
        setOnGame("ownedItems", 0);
        call("saveSettings");
    }

    // ---- rules the jobs rest on ----

    @Test
    public void bonusChapterOpensWithTheFiveThousandPointFlagOnly() throws Exception {
        GameDriver.start();
        GameDriver.mainMenu();
        // Index 6 is the bonus chapter and opens only with the flag. Progress 6 opens index 7,
        // past it.
        putSlot(4, 0, 0, "BON", 6, 0);              // progress 6, no flag
        continueSlot(4);
        int[][] info = (int[][]) get("chapterInfo");
        assertEquals(0, info[6][5]);
        assertEquals(1, info[7][5]);
        assertEquals(0, info[8][5]);
        // With the flag (16) and progress 0, index 6 opens while index 1 stays closed.
        putSlot(4, 0, 0, "BON", 16, 0);             // progress 0, flag
        continueSlot(4);
        info = (int[][]) get("chapterInfo");
        assertEquals(1, info[6][5]);
        assertEquals(0, info[1][5]);
        // From index 0, LEFT wraps to 9, so four presses reach 6. The cursor also passes locked
        // chapters.
        GameDriver.press(LEFT, 4);                  // chapter index 6
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 6);
        GameDriver.mainMenu();
    }

    @Test
    public void lastChapterWonShowsTheEpilogueThenTheMainMenu() throws Exception {
        GameDriver.start();
        GameDriver.mainMenu();
        // Progress 9 opens index 9, the last chapter.
        putSlot(4, 2, 0, "END", 9, 0);              // hard words: chapter 10 asks for 5 words
        continueSlot(4);
        GameDriver.press(LEFT);
        assertEquals(9, num("chapter"));
        GameDriver.press(FIRE);
        readDialogue();
        winRound();
        readDialogue();
        GameDriver.waitForState(3, 3);
        String[] pages = (String[]) get("helpLines");
        assertEquals(3, pages.length);
        assertTrue(pages[2].startsWith("THE END"));
        GameDriver.press(FIRE, 3);
        GameDriver.waitForState(2, 2);
        // Winning the last chapter saves progress 10.
        assertEquals(10, slotRecord(4)[7]);
    }

    // ---- the back buffer ----

    private static java.awt.image.BufferedImage screen() throws Exception {
        // The back buffer is MicroEmulator's J2SE image, so its AWT image can be read.
        java.awt.Image img = ((org.microemu.device.j2se.J2SEMutableImage) GameDriver.game.backBuffer).getImage();
        // Copying into a 128 × 128 RGB image makes getRGB work the same way whatever the source
        // format.
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(128, 128, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.getGraphics().drawImage(img, 0, 0, null);
        return b;
    }

    private static int pixel(int x, int y) throws Exception {
        // Drops the alpha byte so colors compare as 0xRRGGBB.
        return screen().getRGB(x, y) & 0xffffff;
    }

    /** Whether any text pixel (white) lies in the rectangle. */
    private static boolean whiteIn(int x, int y, int w, int h) throws Exception {
        java.awt.image.BufferedImage b = screen();
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                // Only pure white counts as text.
                if ((b.getRGB(i, j) & 0xffffff) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }
}
