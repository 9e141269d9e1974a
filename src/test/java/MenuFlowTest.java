import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, main menu, records, options, help, about and exit, as a player goes through them. */
public class MenuFlowTest {

    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.FIRE;
    // keyToAction: -6 gives bit 65536 (pages forward, pauses a round), -7 bit 32768 (leaves a page).
    static final int NEXT_SOFT = GameDriver.SOFT_LEFT, BACK_SOFT = GameDriver.SOFT_RIGHT;

    static GameCanvas g;

    // ---- helpers shared with PauseMenuTest ----

    static GameCanvas begin() throws Exception {
        g = GameDriver.start();
        GameDriver.mainMenu();
        return g;
    }

    static java.lang.reflect.Field field(String name) throws Exception {
        // setAccessible lets the tests read private fields of the canvas.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int intOf(String name) throws Exception {
        // Read through Number so byte, short and int fields all work.
        return ((Number) field(name).get(g)).intValue();
    }

    static String state() {
        return g.gameState + "/" + g.subState;
    }

    static void assertState(int state, int sub) {
        assertEquals(state + "/" + sub, state());
    }

    /** The labels of the menu rows now set up. */
    static List<String> menuLabels() throws Exception {
        // menuItems is static, hence get(null).
        int[][] items = (int[][]) field("menuItems").get(null);
        List<String> l = new ArrayList<String>();
        // Only the first menuCount rows are set up; later rows of the array are left out.
        for (int i = 0; i < intOf("menuCount"); i++) {
            l.add(GameCanvas.getStringResource(items[i][0]));
        }
        return l;
    }

    /** Moves down the main menu to the row with this label and selects it. */
    static void choose(String label) throws Exception {
        int i = menuLabels().indexOf(label);
        assertTrue(label, i >= 0);
        // Downs needed with wrap: from row 6 to row 1 in seven rows is (1 - 6 + 7) % 7 = 2.
        GameDriver.press(DOWN, (i - intOf("menuSelection") + menuLabels().size()) % menuLabels().size());
        GameDriver.press(FIRE);
    }

    /** Deletes every record whose type byte is in types (all records when types is empty). */
    static void deleteRecords(int... types) throws Exception {
        // true creates the store if it is not there yet.
        RecordStore rs = RecordStore.openRecordStore("WGRecord", true);
        try {
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    byte[] r = rs.getRecord(id);
                    for (int t : types) {
                        if (r != null && r.length > 0 && r[0] == t) {
                            rs.deleteRecord(id);
                            // The break deletes a record once even if its type is listed twice.
                            break;
                        }
                    }
                } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                }
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Adds a 12-byte score record as saveRecord writes it: type, name at 4..6, score LE at 8..11. */
    static void addScore(int type, String name, int score) throws Exception {
        // Bytes 1 to 3 and 7 stay 0.
        byte[] r = new byte[12];
        r[0] = (byte) type;
        for (int i = 0; i < 3; i++) {
            // name needs at least three chars; each char is cut to its low byte.
            r[4 + i] = (byte) name.charAt(i);
            // Little-endian: 1234 = 0x04D2 gives r[8] = 0xD2, r[9] = 0x04, r[10] = r[11] = 0.
            r[8 + i] = (byte) (score >> (8 * i));
        }
        r[11] = (byte) (score >> 24);
        RecordStore rs = RecordStore.openRecordStore("WGRecord", true);
        rs.addRecord(r, 0, r.length);
        rs.closeRecordStore();
    }

    /**
     * Answers an exit confirm with yes and checks that this ends the MIDlet: running goes false,
     * run() ends and calls destroyApp(true). MicroEmulator's Headless (no --quit) does not call
     * System.exit, but notifyDestroyed would clean the display and start its launcher, leaving the
     * canvas unpainted for every later test in this JVM. So for this one step GameMidlet.instance
     * is a stand-in whose destroyApp only records the call; then the real MIDlet is put back and
     * the canvas thread restarted at the main menu.
     */
    static void assertYesEndsMidlet() throws Exception {
        final GameMidlet real = GameMidlet.instance;
        // Found before the swap so it can be joined and, if it ended, replaced.
        final Thread loop = gameThread();
        final EndWatch[] watch = new EndWatch[1];
        // A MIDlet built on the test thread would take that thread's emulator context.
        Thread t = new Thread() {
            public void run() {
                watch[0] = new EndWatch();
            }
        };
        t.start();
        // join also makes watch[0] visible to this thread before it is used.
        t.join();
        // Fire means yes only if yes is highlighted now.
        assertTrue("yes is highlighted", GameCanvas.flipped);
        GameMidlet.instance = watch[0];
        try {
            g.keyPressed(FIRE);
            // At most 5 s for run() to end after yes.
            loop.join(5000);
            assertFalse("run() ended", loop.isAlive());
            assertFalse(g.running);
            assertEquals(Boolean.TRUE, watch[0].unconditional);
            assertTrue(state().startsWith("10/"));
        } finally {
            // Restored in finally so later tests get the real MIDlet even after a failed
            // assertion.
            GameMidlet.instance = real;
            // Released so fire is not left held down in the restarted loop.
            g.keyReleased(FIRE);
            if (!loop.isAlive()) {
                // The loading screen's state 2/1 leads to the main menu once a new loop runs.
                g.changeState(2, 1, -1);
                g.running = true;
                new Thread(g).start();
            }
        }
        GameDriver.waitForState(2, 2);
    }

    static Thread gameThread() {
        // The canvas thread is the one with GameCanvas.run on its stack; the first match is taken.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getClassName().equals("GameCanvas") && s.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        throw new AssertionError("no canvas thread");
    }

    static class EndWatch extends GameMidlet {
        /**
         * Set on the canvas thread and read on the test thread, so volatile; null until destroyApp
         * is called.
         */
        volatile Boolean unconditional;

        protected void destroyApp(boolean u) {
            unconditional = u;
        }
    }

    // ---- tests ----

    @Test
    public void startShowsSplashThenMainMenuOfSevenItems() throws Exception {
        begin();
        // Start again as the MIDlet does: loading state 1/0.
        final long[] t0 = {0};
        GameDriver.onGame(new Runnable() {
            public void run() {
                // Taken on the display thread at the state change, so the later elapsed time
                // measures loading.
                t0[0] = System.currentTimeMillis();
                g.changeState(1, 0, -1);
            }
        });
        GameDriver.waitForState(1, 2);
        int[] px = new int[128 * 128];
        g.backBuffer.getRGB(px, 0, 128, 0, 0, 128, 128);
        // Index 64 * 128 + 64 = 8256 is the centre pixel; the mask drops alpha.
        assertEquals("splash (image 53) centred", 0x336699, px[64 * 128 + 64] & 0xffffff);
        assertEquals("black around it", 0, px[5 * 128 + 5] & 0xffffff);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return g.gameState == 2;
            }
        }, 5000);
        assertTrue("loading waits over 500 ms", System.currentTimeMillis() - t0[0] > 500);
        GameDriver.waitForState(2, 2);
        GameDriver.frames(2);

        assertEquals(Arrays.asList("Arcade", "Story", "High scores", "Options", "About", "Help", "Exit"), menuLabels());
        assertEquals(0, intOf("menuSelection"));
        GameDriver.press(DOWN);
        assertEquals(1, intOf("menuSelection"));
        GameDriver.press(UP, 2);
        assertEquals("up wraps to the last item", 6, intOf("menuSelection"));
        GameDriver.press(DOWN);
        assertEquals("down wraps to the first", 0, intOf("menuSelection"));
        // Left, right and digits other than 2, 5 and 8 do not move the menu.
        GameDriver.press(LEFT);
        GameDriver.press(RIGHT);
        // 49 is the key code of 1.
        GameDriver.press(49);
        assertEquals(0, intOf("menuSelection"));
        assertState(2, 2);
    }

    @Test
    public void recordsShowThreeSortedRankingPagesScrollAndGoBack() throws Exception {
        begin();
        // Only the records added below are shown; the finally deletes them again.
        deleteRecords(2, 3, 4);
        try {
            addScore(2, "AAA", 300);
            addScore(2, "BBB", 900);
            addScore(2, "CCC", 500);
            addScore(3, "DDD", 70);
            choose("High scores");
            GameDriver.waitForState(2, 14);
            int[][] ratings = g.pageRatings;
            String[][] texts = g.pageText;
            // Added as 300, 900, 500, shown best first.
            assertArrayEquals("best first", new int[] {900, 500, 300}, ratings[0]);
            assertEquals(Arrays.asList("BBB ", "CCC ", "AAA "), Arrays.asList(texts[0]));
            assertArrayEquals(new int[] {70}, ratings[1]);
            // No type 4 records leaves the third page empty.
            assertEquals(0, ratings[2].length);

            // Ten rows, four shown: the window scrolls from row 0 to row 6 and no further.
            GameDriver.press(DOWN, 8);
            // Ten rows with four shown stop at 10 - 4 = 6; the two extra presses show the stop.
            assertEquals(6, intOf("scrollRow"));
            GameDriver.press(UP);
            assertEquals(5, intOf("scrollRow"));
            GameDriver.press(UP, 7);
            assertEquals(0, intOf("scrollRow"));

            GameDriver.press(RIGHT);
            assertEquals(1, g.rankingPage);
            GameDriver.press(FIRE);
            assertEquals(2, g.rankingPage);
            GameDriver.press(LEFT);
            assertEquals(1, g.rankingPage);
            GameDriver.press(LEFT);
            assertEquals(0, g.rankingPage);
            assertState(2, 14);
            GameDriver.press(LEFT);
            GameDriver.waitForState(2, 2);
            // Leaving the pages drops their data.
            assertNull("page data dropped", g.pageText[0]);

            // Past the third page, and the back soft key on any page, also return to the menu.
            choose("High scores");
            // Three presses go past the third page.
            GameDriver.press(NEXT_SOFT, 3);
            GameDriver.waitForState(2, 2);
            choose("High scores");
            GameDriver.press(RIGHT);
            GameDriver.press(BACK_SOFT);
            GameDriver.waitForState(2, 2);
        } finally {
            deleteRecords(2, 3, 4);
        }
    }

    @Test
    public void soundSettingIsSavedAndReadBackOnTheNextStart() throws Exception {
        begin();
        // On at the start, so the first choice below turns it off.
        GameCanvas.soundOn = true;
        choose("Options");
        GameDriver.waitForState(2, 16);
        assertEquals(Arrays.asList("Sound", "Clear data", "Back"), menuLabels());
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 18);
        assertEquals(Arrays.asList("Sound on", "Sound off"), menuLabels());
        assertEquals("the current setting is shown first", 0, intOf("menuSelection"));
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 16);
        assertFalse(GameCanvas.soundOn);
        List<byte[]> settings = GameDriver.records(5);
        assertEquals("one settings record", 1, settings.size());
        // Byte 3 of the type 5 record holds the sound setting, 0 for off.
        assertEquals(0, settings.get(0)[3]);

        // Next start: fields at their defaults, then the loading screen reads the store.
        GameCanvas.soundOn = true;
        GameDriver.onGame(new Runnable() {
            public void run() {
                g.changeState(1, 0, -1);
            }
        });
        GameDriver.waitForState(2, 2);
        assertFalse("read back as off", GameCanvas.soundOn);

        choose("Options");
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 18);
        assertEquals("off is shown first", 1, intOf("menuSelection"));
        GameDriver.press(UP);
        GameDriver.press(FIRE);
        assertTrue(GameCanvas.soundOn);
        settings = GameDriver.records(5);
        assertEquals(1, settings.size());
        assertEquals(1, settings.get(0)[3]);

        // Down twice from Sound reaches Back.
        GameDriver.press(DOWN, 2);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 2);
    }

    @Test
    public void clearDataDeletesRecordsOnlyAfterTheConfirm() throws Exception {
        begin();
        addScore(2, "KEP", 1234);
        choose("Options");
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 20);
        assertEquals(Arrays.asList("Keep data", "Delete all"), menuLabels());
        // Fire on the first row, Keep data.
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 16);
        assertEquals("kept", 1, countScores("KEP"));

        // Kept to check that the settings rewritten after the clear keep the sound setting.
        boolean audio = GameCanvas.soundOn;
        // A type 3 record too, so the clear is seen to cover more than one type.
        addScore(3, "KEP", 5);
        GameDriver.press(DOWN);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 20);
        // Up from Keep data wraps to Delete all.
        GameDriver.press(UP);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 16);
        // Score types 1 to 4 are gone; only the settings record is written again.
        for (int type = 1; type <= 4; type++) {
            assertEquals("type " + type + " deleted", 0, GameDriver.records(type).size());
        }
        List<byte[]> settings = GameDriver.records(5);
        assertEquals("settings written again", 1, settings.size());
        assertEquals(audio ? 1 : 0, settings.get(0)[3]);
        assertEquals(0, settings.get(0)[1]);
        GameDriver.mainMenu();
    }

    static int countScores(String name) throws Exception {
        int n = 0;
        for (byte[] r : GameDriver.records(2)) {
            // The name sits at bytes 4 to 6.
            if (new String(r, 4, 3).equals(name)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void helpAndAboutPageForwardAndLeave() throws Exception {
        begin();
        // Help: eight pages; 5 and the next soft key page on, past the last page back to the menu.
        choose("Help");
        GameDriver.waitForState(6, 1);
        assertEquals(8, g.helpLines.length);
        for (int page = 0; page < 8; page++) {
            assertEquals(page, intOf("currentStep"));
            assertTrue(g.helpLines[page].length() > 0);
            // Fire and the next soft key take turns, so each pages on; the eighth press leaves
            // help.
            GameDriver.press(page % 2 == 0 ? FIRE : NEXT_SOFT);
        }
        GameDriver.waitForState(2, 2);
        assertNull(g.helpLines);
        assertEquals(0, intOf("menuSelection"));
        // The back soft key leaves from any page.
        choose("Help");
        // Two presses reach page 2, so leaving is tried from a middle page.
        GameDriver.press(FIRE, 2);
        assertEquals(2, intOf("currentStep"));
        GameDriver.press(BACK_SOFT);
        GameDriver.waitForState(2, 2);

        // About: ten pages, the same keys.
        choose("About");
        GameDriver.waitForState(7, 1);
        assertEquals(10, g.helpLines.length);
        for (int page = 0; page < 10; page++) {
            assertEquals(page, intOf("currentStep"));
            assertTrue(g.helpLines[page].length() > 0);
            GameDriver.press(page % 2 == 0 ? NEXT_SOFT : FIRE);
        }
        GameDriver.waitForState(2, 2);
        choose("About");
        GameDriver.press(FIRE);
        GameDriver.press(BACK_SOFT);
        GameDriver.waitForState(2, 2);
        assertEquals(Arrays.asList("Arcade", "Story", "High scores", "Options", "About", "Help", "Exit"), menuLabels());
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        begin();
        choose("Exit");
        GameDriver.waitForState(2, 9);
        assertFalse("no is highlighted first", GameCanvas.flipped);
        // Fire with no highlighted returns to the menu and keeps running.
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 2);
        assertTrue(g.running);

        choose("Exit");
        GameDriver.waitForState(2, 9);
        GameDriver.press(RIGHT);
        GameDriver.press(LEFT);
        assertFalse("left and right swap the answer", GameCanvas.flipped);
        // Right again leaves yes highlighted, as assertYesEndsMidlet requires.
        GameDriver.press(RIGHT);
        assertYesEndsMidlet();
        GameDriver.mainMenu();
    }
}
