import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Plays the arcade games as a player does, for ArcadeRoundsTest and ArcadeRulesTest. Letters are
 * blank placeholder images, so words are read from the tiles' fields.
 */
abstract class ArcadePlay {

    static final int SEND = 55; // key 7 sends the typed word
    static GameCanvas g;

    interface Action {
        void run() throws Exception;
    }

    /** Runs a on the display thread between two frames. */
    static void onGame(Action a) throws Exception {
        GameDriver.onGame(() -> {
            try {
                a.run();
            } catch (Exception e) {
                // Checked exceptions are wrapped because the display-thread task cannot throw
                // them. The test still fails on them.
                throw new RuntimeException(e);
            }
        });
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        onGame(() -> f.set(g, value));
    }

    /** Calls a method of the canvas on the display thread and returns its result. */
    static Object call(String name, Object... args) throws Exception {
        Object[] result = new Object[1];
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // Methods are matched by name and argument count only. When nothing matches, null is
            // returned.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                onGame(() -> result[0] = m.invoke(g, args));
            }
        }
        return result[0];
    }

    static int stack() throws Exception {
        return (Integer) get("stackSize");
    }

    static String text(int id) {
        return GameCanvas.getStringResource(id);
    }

    /** The six letter tiles, in screen order. */
    static String letters() {
        StringBuilder b = new StringBuilder();
        for (Tile t : g.entries) {
            b.append(t.letter);
        }
        return b.toString();
    }

    static String sorted(String s) {
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /** Listed words of that length not found yet. */
    static List<String> words(int length) {
        List<String> list = new ArrayList<String>();
        for (Tile t : g.answers) {
            if (t != null && t.text.length() == length && !t.found) {
                list.add(t.text);
            }
        }
        return list;
    }

    /** Points of the letters, as addWordScore counts them. */
    static int letterPoints(String w) {
        int sum = 0;
        for (char c : w.toCharArray()) {
            sum += GameCanvas.pointValues[GameCanvas.letterValueIndex[c - 'a']];
        }
        return sum;
    }

    /** Types a word: 4 and 6 move over the free letters, the shorter way; 5 picks one. */
    static void type(String w) throws Exception {
        for (char c : w.toCharArray()) {
            int free = 0;
            // steps is the 1-based place, among the free tiles to the right, of the first tile
            // with the letter. The selected tile itself comes last, at i = 6.
            int steps = -1;
            for (int i = 1; i <= 6; i++) {
                Tile t = g.entries[(g.selectedLetter + i) % 6];
                free += t.available ? 1 : 0;
                steps = steps < 0 && t.available && t.letter == c ? free : steps;
            }
            // A letter on the selected tile gives steps == free, so right is 0 and no key is
            // pressed.
            int right = steps % free;
            // With 5 free tiles and the letter 3 to the right, 3 * 2 > 5, so it moves 2 left
            // instead.
            GameDriver.press(right * 2 <= free ? GameDriver.RIGHT : GameDriver.LEFT, right * 2 <= free ? right : free - right);
            assertEquals(w, c, g.entries[g.selectedLetter].letter);
            GameDriver.press(GameDriver.FIRE);
        }
    }

    /** Types and sends a word, and waits until the board takes keys again or a dialog shows. */
    static void send(String w) throws Exception {
        type(w);
        GameDriver.press(SEND);
        // Sub state 20 is the board taking keys again, and 37 the quota dialog.
        GameDriver.waitFor(() -> g.gameState == 3 && (g.subState == 20 || g.subState == 37), 10000);
    }

    /** From the main menu to the level card: Arcade, the game, then the word set (not for 2). */
    static void arcade(int difficulty, Runnable atGameMenu) throws Exception {
        g = GameDriver.start();
        GameDriver.mainMenu();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 5);
        if (atGameMenu != null) {
            GameDriver.onGame(atGameMenu);
        }
        GameDriver.press(GameDriver.DOWN, difficulty);
        GameDriver.press(GameDriver.FIRE);
        // Code Word has no word set to choose, so it goes straight to the level card.
        if (difficulty != 2) {
            GameDriver.waitForState(2, 41);
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitForState(3, 22);
    }

    /** White text pixels of the back buffer in a rectangle. */
    static int whitePixels(int x, int y, int w, int h) throws Exception {
        final int[] rgb = new int[w * h];
        GameDriver.onGame(() -> g.backBuffer.getRGB(rgb, 0, w, x, y, w, h));
        int n = 0;
        for (int p : rgb) {
            // Only pure white counts. Anti-aliased or coloured pixels do not.
            n += (p & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return n;
    }

    /** Three of the letters that spell no listed word. */
    static String junk() {
        String l = letters();
        for (int a = 0; a < 6; a++) {
            for (int b = 0; b < 6; b++) {
                for (int c = 0; c < 6; c++) {
                    String s = "" + l.charAt(a) + l.charAt(b) + l.charAt(c);
                    // A repeated index is skipped, because one letter tile cannot be typed twice.
                    boolean listed = a == b || b == c || a == c;
                    for (Tile t : g.answers) {
                        listed |= t.text.equals(s);
                    }
                    if (!listed) {
                        return s;
                    }
                }
            }
        }
        throw new AssertionError(l);
    }

    static void deleteRecords(int type) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WGRecord", true);
        RecordEnumeration en = rs.enumerateRecords(null, null, false);
        while (en.hasNextElement()) {
            int id = en.nextRecordId();
            // The first byte of a record is its type.
            if (rs.getRecord(id)[0] == type) {
                rs.deleteRecord(id);
            }
        }
        rs.closeRecordStore();
        // The canvas is made to read the records again, so it no longer holds the deleted ones.
        call("loadRecords");
    }

    /** Meets the level's quota with 3-letter words, answers "No" to going on and clears the level. */
    static void clearLevel(int nextState, int nextSubState) throws Exception {
        // Each sent word is a listed 3-letter word not found yet, so each one lowers quotaLeft.
        while (GameCanvas.quotaLeft > 0) {
            send(words(3).get(0));
        }
        GameDriver.waitForState(3, 37);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 40);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(3, 39);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(nextState, nextSubState);
    }
}
