import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite of the word screen (cells, digitCell, optionsScreen, banks, loseAnimation,
 * currentMenu, levelScreens, letterBlinks, cursorItem): a position and the sequence it plays.
 * Its frames and sequences are SheetFont set anim (resource 12); its picture is cut from image
 * resource image.
 *
 * An animation is painted only in frames it is shown in. Each paint runs beginFrame(), then the
 * game calls draw(boolean) on every animation to show; after the back buffer is on the screen,
 * flush(null) moves each shown animation on by one tick and flush(g) paints them over it. So
 * animations never touch the back buffer and leave no trace behind when they move or stop.
 */
public class Animation {

    /**
     * Most animations one frame can show; the word screen shows at most 23 at once.
     */
    private static final int MAX_SHOWN = 32;

    // The animations shown this frame, with the frame and position each was shown at.
    private static Animation[] shown = new Animation[MAX_SHOWN];
    private static int[] shownFrame = new int[MAX_SHOWN];
    private static int[] shownX = new int[MAX_SHOWN];
    private static int[] shownY = new int[MAX_SHOWN];
    private static int shownCount;
    // Counts paint calls, so an animation shown twice in one frame still moves on one tick.
    private static int frameNumber;

    private int anim;
    private Image image;
    private int x;
    private int y;
    private boolean enabled;
    private int sequence;
    private int step;
    private int tick;
    private boolean finished;
    private boolean loop;
    /**
     * -1 equals no frame number that beginFrame reaches, so the first flush(null) after a draw
     * always moves the animation on.
     */
    private int tickedFrame = -1;

    public Animation(int anim, int image) {
        this(anim, image, true);
    }

    /**
     * Starts sequence 0. The image resources 33..45 are locked by nobody else, so the lock is
     * taken here and kept: every animation of the word screen is made again each round, and the
     * loaded image is then shared instead of read again.
     */
    public Animation(int anim, int image, boolean enabled) {
        this.anim = anim;
        this.enabled = enabled;
        GameCanvas.lockResource(image);
        // Only the first animation on an image reads the resource table; later ones find the
        // loaded image and share it.
        if (GameCanvas.getImageResource(image) == null) {
            GameCanvas.readResourceTable();
        }
        this.image = GameCanvas.getImageResource(image);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A disabled animation ignores draw, so it is neither painted nor moved on.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Starts sequence n from its first step: for digitCell, optionsScreen and loseAnimation 0
     * appears, 1 holds and 2 leaves; cells 0 unlit and 1 lit; banks 0 plain, 1 marked and 2 top;
     * levelScreens 0 appears and 1 + letterCodes[letter] shows the letter's points.
     */
    public void setSequence(int n) {
        sequence = n;
        step = 0;
        tick = 0;
        finished = false;
    }

    /**
     * True once the sequence has shown its last step for all of that step's ticks without
     * looping, and for a sequence that has no data.
     */
    public boolean isFinished() {
        return finished || steps() == null;
    }

    /**
     * Shows the animation in this frame at its current frame and position; a later setPosition
     * shows from the next frame on. With loop, the sequence starts again after its last step (the
     * blinking cursors currentMenu and cursorItem); without, it stays on its last step and
     * isFinished() becomes true. Past MAX_SHOWN animations in one frame, the call does nothing.
     */
    public void draw(boolean loop) {
        byte[] steps = steps();
        // A full list drops the call silently, so the animation is neither painted nor moved on in
        // this frame.
        if (!enabled || image == null || steps == null || shownCount == MAX_SHOWN) {
            return;
        }
        // advance uses the loop flag of the last draw, so one animation can switch between looping
        // and stopping from frame to frame.
        this.loop = loop;
        shown[shownCount] = this;
        // The frame is taken now, so the paint shows this step even if flush(null) moves the
        // animation on first.
        shownFrame[shownCount] = steps[step * 2] & 0xFF;
        shownX[shownCount] = x;
        shownY[shownCount] = y;
        shownCount++;
    }

    /**
     * Starts a paint: nothing is shown until draw is called again.
     */
    public static void beginFrame() {
        for (int i = 0; i < shownCount; i++) {
            // Clearing the slots keeps the list from holding animations that are no longer shown.
            shown[i] = null;
        }
        shownCount = 0;
        frameNumber++;
    }

    /**
     * Ends a paint for the animations shown in it. With g null, each one moves on by one tick;
     * otherwise each is painted on g at the frame and position it was shown at.
     */
    public static void flush(Graphics g) {
        for (int i = 0; i < shownCount; i++) {
            Animation a = shown[i];
            if (g != null) {
                SheetFont.drawFrame(a.image, a.anim, shownFrame[i], shownX[i], shownY[i], g);
            } else if (a.tickedFrame != frameNumber) {
                a.tickedFrame = frameNumber;
                a.advance();
            }
        }
    }

    // The (frame, ticks) pairs of the current sequence, or null while its set is not loaded.
    private byte[] steps() {
        byte[][] setSequences = SheetFont.sequences[anim];
        // Both a sequence number past the set and an empty sequence count as no data, so draw and
        // advance do nothing.
        if (setSequences == null || sequence >= setSequences.length || setSequences[sequence].length == 0) {
            return null;
        }
        return setSequences[sequence];
    }

    private void advance() {
        byte[] steps = steps();
        if (finished || steps == null) {
            return;
        }
        tick++;
        // The tick count is unsigned, so 0xC8 holds a step for 200 flushes. A 0 acts like 1,
        // because tick is at least 1 here.
        if (tick >= (steps[step * 2 + 1] & 0xFF)) {
            tick = 0;
            step++;
            if (step * 2 >= steps.length) {
                if (loop) {
                    step = 0;
                } else {
                    // Stepping back keeps step on the last valid pair, so draw keeps showing the
                    // last frame.
                    step--;
                    finished = true;
                }
            }
        }
    }
}
