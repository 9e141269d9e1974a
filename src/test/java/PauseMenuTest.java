/*
 * Drives a live Word Hunt arcade round through its pause menu and checks each step by the game's
 * state and sub-state pair. Every test opens a round with startRound, which ends in play at 3/20,
 * then opens the pause menu at 2/7 with pause. Items are picked by label through
 * MenuFlowTest.choose, which counts down from the current selection. Each confirm (restart 3/48,
 * main menu 2/10, exit 2/8) starts on no, so FIRE goes back to 2/7 and RIGHT then FIRE takes yes.
 * All tests share one running game and return it to the main menu at 2/2.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The pause menu of a round and each of its items, and the round hidden and shown again. */
public class PauseMenuTest {

    static final int DOWN = GameDriver.DOWN, UP = GameDriver.UP, RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE;

    /** Main menu, Arcade, Word Hunt, the first word set, then 5 on the level status screen. */
    static GameCanvas startRound() throws Exception {
        final GameCanvas g = MenuFlowTest.begin();
        MenuFlowTest.choose("Arcade");
        GameDriver.waitForState(2, 5);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 41);
        // Pressed directly rather than through GameDriver.press, which would wait four frames, so
        // the loading bar can be sampled while still partly drawn; the key is released after the
        // check.
        g.keyPressed(FIRE);
        // Loading the round (3/18) draws the loading panel and its bar, 8 px a step of 8.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return g.gameState == 3 && g.subState == 18 && GameCanvas.loadStep >= 2;
            }
        }, 10000);
        int[] bar = new int[72];
        // Reads one 72-pixel row at y 85 from x 27: x 30 must already be lit and x 97 still black,
        // so the bar has begun but is not full.
        g.backBuffer.getRGB(bar, 0, 72, 27, 85, 72, 1);
        assertEquals("bar filled", 0xfefefe, bar[3] & 0xffffff);
        assertEquals("bar not full", 0, bar[70] & 0xffffff);
        g.keyReleased(FIRE);
        GameDriver.waitForState(3, 22);
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 20);
        return g;
    }

    /** The soft key the round listens to (bit 65536): the pause menu. */
    static void pause() throws Exception {
        GameDriver.press(MenuFlowTest.NEXT_SOFT);
        GameDriver.waitForState(2, 7);
    }

    static void pick(String label) throws Exception {
        MenuFlowTest.choose(label);
    }

    @Test
    public void pauseResumeAndSound() throws Exception {
        GameCanvas g = startRound();
        // The clock is read before pausing; after 30 frames in the menu and a resume, under 700 ms
        // may be lost.
        int time = GameCanvas.timeLeft;
        pause();
        assertEquals(Arrays.asList("Resume", "Restart", "Sound", "Main menu", "Exit"), MenuFlowTest.menuLabels());
        GameDriver.frames(30);
        pick("Resume");
        GameDriver.waitForState(3, 20);
        assertTrue("the clock stops in the pause menu", time - GameCanvas.timeLeft < 700);

        // The host's soft-key command pauses too.
        final java.lang.reflect.Field back = MenuFlowTest.field("backCommand");
        // backCommand is a static field, so it is read with a null target.
        g.commandAction((javax.microedition.lcdui.Command) back.get(null), g);
        GameDriver.waitForState(2, 7);

        boolean audio = GameCanvas.soundOn;
        pick("Sound");
        GameDriver.frames(2);
        MenuFlowTest.assertState(2, 7);
        assertEquals(!audio, GameCanvas.soundOn);
        // Byte 3 of the type-5 settings record holds the sound flag, 1 for on and 0 for off; Sound
        // toggles and saves it but stays on the menu.
        assertEquals("saved", audio ? 0 : 1, GameDriver.records(5).get(0)[3]);
        // The selection is still on Sound, so FIRE toggles it back.
        GameDriver.press(FIRE);
        assertEquals(audio, GameCanvas.soundOn);
        assertEquals(audio ? 1 : 0, GameDriver.records(5).get(0)[3]);
        // Two steps up moves from Sound, row 2, to Resume, row 0.
        GameDriver.press(UP, 2);
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 20);
        GameDriver.mainMenu();
    }

    @Test
    public void restartAsksFirst() throws Exception {
        startRound();
        // A nonzero score shows whether a confirm answer keeps or resets the round.
        GameCanvas.score = 120;
        pause();
        pick("Restart");
        GameDriver.waitForState(3, 48);
        assertFalse(GameCanvas.flipped);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 7);
        assertEquals("no keeps the round", 120, GameCanvas.score);

        pick("Restart");
        GameDriver.waitForState(3, 48);
        // RIGHT moves the highlight from no to yes.
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 22);
        assertEquals("the arcade starts again from zero", 0, GameCanvas.score);
        GameDriver.press(FIRE);
        GameDriver.waitForState(3, 20);
        GameDriver.mainMenu();
    }

    @Test
    public void mainMenuEndsTheRoundAfterTheConfirm() throws Exception {
        startRound();
        pause();
        pick("Main menu");
        GameDriver.waitForState(2, 10);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 7);

        pick("Main menu");
        GameDriver.waitForState(2, 10);
        GameDriver.press(RIGHT);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 2);
        assertEquals("Arcade", MenuFlowTest.menuLabels().get(0));
    }

    @Test
    public void exitFromThePauseMenuAsksFirst() throws Exception {
        GameCanvas g = startRound();
        pause();
        pick("Exit");
        GameDriver.waitForState(2, 8);
        GameDriver.press(FIRE);
        GameDriver.waitForState(2, 7);
        assertTrue(g.running);

        pick("Exit");
        GameDriver.waitForState(2, 8);
        GameDriver.press(RIGHT);
        MenuFlowTest.assertYesEndsMidlet();
    }

    @Test
    public void roundHiddenAndShownComesBackPaused() throws Exception {
        final GameCanvas g = startRound();
        GameDriver.onGame(new Runnable() {
            public void run() {
                g.hideNotify();
            }
        });
        // hideNotify runs on the display thread, so the paused flag is already set when onGame
        // returns.
        assertTrue(GameMidlet.paused);
        long frame = GameCanvas.frameTime;
        Thread.sleep(300);
        assertEquals("no frames while hidden", frame, GameCanvas.frameTime);
        MenuFlowTest.assertState(3, 20);
        GameDriver.onGame(new Runnable() {
            public void run() {
                g.showNotify();
            }
        });
        assertFalse(GameMidlet.paused);
        // Shown again, the round opens the pause menu instead of going back to play.
        GameDriver.waitForState(2, 7);
        assertEquals(Arrays.asList("Resume", "Restart", "Sound", "Main menu", "Exit"), MenuFlowTest.menuLabels());

        // Hidden again on the pause menu: it is set up again; a second show does nothing more.
        GameDriver.onGame(new Runnable() {
            // One hide and two shows in a single display callback, so no frame runs between them.
            public void run() {
                g.hideNotify();
                g.showNotify();
                g.showNotify();
            }
        });
        GameDriver.waitForState(2, 7);
        assertFalse(GameMidlet.paused);
        pick("Resume");
        GameDriver.waitForState(3, 20);
        GameDriver.mainMenu();
    }
}
