import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test support: runs the real GameMidlet headless in MicroEmulator, in this class loader, and
 * drives it as a player does, with key presses between painted frames.
 */
final class GameDriver {

    // MIDP key codes of MicroEmulator's default device.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * One canvas for the whole JVM; every test shares it.
     */
    static GameCanvas game;

    interface Condition {
        boolean holds() throws Exception;
    }

    private GameDriver() {
    }

    /** Starts the MIDlet once per test JVM and waits for the main menu. */
    static synchronized GameCanvas start() throws Exception {
        // Later calls return the same canvas, so each test must leave the game at the main menu.
        if (game == null) {
            // The system class loader keeps GameMidlet and GameCanvas in the tests' loader, so the
            // statics the tests read and set are the game's own.
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
            waitFor(new Condition() {
                public boolean holds() {
                    // The canvas alone is not enough; input and frames are only waited on once the
                    // MIDlet is no longer paused.
                    return GameMidlet.canvas != null && !GameMidlet.paused;
                }
            }, 20000);
            game = GameMidlet.canvas;
            waitForState(2, 2);
        }
        return game;
    }

    /** Goes back to the main menu the way the loading screen ends: state 2/1, then 2/2. */
    static void mainMenu() throws Exception {
        onGame(new Runnable() {
            public void run() {
                // Runs on the display thread so the change falls between two frames.
                game.changeState(2, 1, -1);
            }
        });
        waitForState(2, 2);
        frames(2);
    }

    /** Waits until n more frames have been painted. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // frameTime changes on each painted frame; each loop waits for one change from this
            // snapshot.
            final long frame = GameCanvas.frameTime;
            waitFor(new Condition() {
                public boolean holds() {
                    return GameCanvas.frameTime != frame;
                }
            }, 5000);
        }
    }

    /** Presses and releases a key, a frame apart, as the keypad does. */
    static void press(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        // Two frames after each edge give the game loop time to see the key down and then up.
        frames(2);
        game.keyReleased(keyCode);
        frames(2);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Runs r on the display thread between two frames, and waits for it. */
    static void onGame(final Runnable r) throws Exception {
        final boolean[] done = {false};
        Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                r.run();
                done[0] = true;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return done[0];
            }
        }, 5000);
    }

    static void waitForState(final int state, final int subState) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return game.gameState == state && game.subState == subState;
            }
        }, 10000);
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 5 ms; the timeout message carries the state the game was stuck in.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + (game == null ? "-" : game.gameState + "/" + game.subState));
            }
            Thread.sleep(5);
        }
    }

    /** The records of RMS "WGRecord" whose byte 0 is the given type. */
    static java.util.List<byte[]> records(int type) throws Exception {
        java.util.List<byte[]> list = new java.util.ArrayList<byte[]>();
        RecordStore rs = RecordStore.openRecordStore("WGRecord", true);
        try {
            // Ids run from 1 to getNextRecordID() - 1; deleted ids throw and are skipped.
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    byte[] r = rs.getRecord(id);
                    // Empty records have no type byte and are never listed.
                    if (r != null && r.length > 0 && r[0] == type) {
                        list.add(r);
                    }
                } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                }
            }
        } finally {
            // Closed in finally so every open is matched even when reading throws.
            rs.closeRecordStore();
        }
        return list;
    }
}
