import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame sets cut from images: the result-screen labels (set 15, resource 12 with image 46), the
 * chapter icons (set 14, resource 7 with image 47) and the frames and sequences of the word
 * screen's Animations (sets 0..11, also in resource 12).
 *
 * A frame data resource is a byte count of sets, then per set:
 * <pre>
 *   byte   set id (0..15)
 *   byte   frame count, then per frame:
 *            short LE  x in the image      short LE  y in the image
 *            byte      width (0..255)      byte      height (0..255)
 *            byte      x offset (signed)   byte      y offset (signed)
 *          The offsets move the picture from the position it is drawn at, so an Animation's
 *          position can be the centre of its picture.
 *   byte   sequence count (0 for the label sets), then per sequence:
 *            byte      step count, then per step: byte frame, byte ticks (paint calls, 1..255)
 * </pre>
 */
public class SheetFont {

    /**
     * Set ids run from 0 to this count - 1.
     */
    private static final int SET_COUNT = 16;

    // Six ints a frame: image x, image y, width, height, x offset, y offset.
    private static int[][] frames = new int[SET_COUNT][];
    // The image each set was loaded with.
    private static Image[] images = new Image[SET_COUNT];

    /**
     * The sequences of each set, read by Animation: sequences[set][n] holds sequence n as
     * (frame, ticks) byte pairs. Null until the set's data is loaded.
     */
    static byte[][][] sequences = new byte[SET_COUNT][][];

    /**
     * Reads every set in data and cuts its frames from image resource image. The sets are copied
     * out and the Image object kept, so the caller may unlock both resources right after the
     * call. An image nobody has loaded (47 of resource 7) is locked and loaded here and unlocked
     * again at once; the Image object kept here stays usable after its slot is freed.
     */
    public static void load(byte[] data, int image) {
        Image sheet = GameCanvas.getImageResource(image);
        // Only an image no one else has loaded is read here. Its lock is given back at once, but
        // the Image object is kept.
        if (sheet == null) {
            GameCanvas.lockResource(image);
            GameCanvas.readResourceTable();
            sheet = GameCanvas.getImageResource(image);
            GameCanvas.unlockResource(image);
        }
        int pos = 0;
        // Counts are read unsigned, so a byte 0x80 means 128 sets, not -128.
        int setCount = data[pos++] & 0xFF;
        for (int s = 0; s < setCount; s++) {
            int set = data[pos++] & 0xFF;
            int frameCount = data[pos++] & 0xFF;
            // Each frame takes six ints, so frame f starts at index f * 6.
            int[] setFrames = new int[frameCount * 6];
            for (int f = 0; f < frameCount * 6; f += 6) {
                setFrames[f] = GameCanvas.readShortLE(data, pos);
                setFrames[f + 1] = GameCanvas.readShortLE(data, pos + 2);
                setFrames[f + 2] = data[pos + 4] & 0xFF;
                setFrames[f + 3] = data[pos + 5] & 0xFF;
                // The offsets are signed: a byte 0xFA moves the picture 6 px left or up.
                setFrames[f + 4] = data[pos + 6];
                setFrames[f + 5] = data[pos + 7];
                // A frame takes 8 bytes: two 2-byte shorts and four single bytes.
                pos += 8;
            }
            int sequenceCount = data[pos++] & 0xFF;
            byte[][] setSequences = new byte[sequenceCount][];
            for (int n = 0; n < sequenceCount; n++) {
                int steps = data[pos++] & 0xFF;
                // Each step is two bytes (frame, ticks), so a sequence of 3 steps copies 6 bytes.
                setSequences[n] = new byte[steps * 2];
                System.arraycopy(data, pos, setSequences[n], 0, steps * 2);
                pos += steps * 2;
            }
            // A set id that appears twice replaces its earlier frames and sequences.
            frames[set] = setFrames;
            sequences[set] = setSequences;
            images[set] = sheet;
        }
    }

    /**
     * Draws frame of set at (x, y) on g. The anchor is a Graphics anchor for the frame's box:
     * HCENTER or RIGHT, VCENTER or BOTTOM move it, and 0 means TOP | LEFT. Like the game's
     * other image helpers, it leaves the clip set to the frame.
     */
    public static void draw(int set, int frame, int x, int y, int anchor, Graphics g) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Width 14 moves x 7 px left. An odd width puts the extra pixel on the right.
            x -= widthOf(set, frame) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= widthOf(set, frame);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= heightOf(set, frame) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= heightOf(set, frame);
        }
        // Only sets that load has filled can be drawn. Otherwise images[set] and frames[set] are
        // null.
        drawFrame(images[set], set, frame, x, y, g);
    }

    public static int widthOf(int set, int frame) {
        return frames[set][frame * 6 + 2];
    }

    public static int heightOf(int set, int frame) {
        return frames[set][frame * 6 + 3];
    }

    /**
     * Draws frame of set, cut from image, with its offsets added to (x, y). Animation calls it
     * with its own image for the sets that hold its frames.
     */
    static void drawFrame(Image image, int set, int frame, int x, int y, Graphics g) {
        int[] f = frames[set];
        int i = frame * 6;
        x += f[i + 4];
        y += f[i + 5];
        // The clip is the frame's box, and the image is shifted so that the frame sits under it.
        g.setClip(x, y, f[i + 2], f[i + 3]);
        // Shifting by the frame's place in the image puts the frame's top-left corner at (x, y). A
        // frame at image (30, 10) is drawn from x - 30, y - 10.
        g.drawImage(image, x - f[i], y - f[i + 1], Graphics.TOP | Graphics.LEFT);
    }
}
