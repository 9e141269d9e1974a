import javax.microedition.lcdui.Graphics;

/**
 * A word, a letter or the typed word of the word screen. Kind 0 is a word or a slot row of 8 x 9
 * letters (answers, wordRows), kind 1 a 14 x 13 letter tile (entries) and kind 2 the typed word
 * (menu), 14 x 13 letters 16 px apart. Every tile goes into GameCanvas.entities when it is made;
 * paintAll draws the kinds 1 and 2 from there.
 */
public class Tile {

    /**
     * The grey of the game's selection boxes (drawHighlight with 9804186), around a selected tile.
     */
    private static final int SELECTION_COLOR = 9804186;

    public int kind;
    /**
     * The letters of a word or row; a space shows as a blank. Empty for a letter tile.
     */
    public String text;
    /**
     * The letter of a letter tile.
     */
    public char letter;
    public int x;
    public int y;
    /**
     * Number of letters: of the text, of the typed word, or the blanks a row shows.
     */
    public int count;
    /**
     * Set by the first markFound: the word has been found.
     */
    public boolean found;
    /**
     * A letter tile not typed into the word; a used one is not drawn, its letter being in the
     * typed word.
     */
    public boolean available = true;
    public boolean visible;
    /**
     * 1 where setText found the guess's letter at this word's place.
     */
    public byte[] marks = new byte[6];
    /**
     * The letter tiles the typed word's letters came from, so deleting a letter frees its tile.
     */
    public Tile[] slots = new Tile[6];

    // drawSmallGlyph style of the letters, and of the letters marked in marks.
    private byte style;
    private byte markStyle;

    public Tile(int kind, String text, int x, int y, int style, int markStyle, boolean visible) {
        this.kind = kind;
        this.text = text;
        // A letter tile and an empty typed word start with count 0.
        this.count = text.length();
        this.x = x;
        this.y = y;
        this.style = (byte) style;
        this.markStyle = (byte) markStyle;
        this.visible = visible;
        GameCanvas.addEntity(this);
    }

    public Tile(int kind, char letter, int x, int y, int style, int markStyle, boolean visible) {
        this(kind, "", x, y, style, markStyle, visible);
        this.letter = letter;
    }

    public Tile(int kind, int x, int y, int style, int markStyle, boolean visible) {
        this(kind, "", x, y, style, markStyle, visible);
    }

    public boolean matches(String word) {
        return text.equals(word);
    }

    /**
     * The first call marks the word found, its letters in style, and returns true; later calls
     * return false.
     */
    public boolean markFound(byte style) {
        if (found) {
            return false;
        }
        found = true;
        this.style = style;
        return true;
    }

    /**
     * Shows guess on this row (difficulty 2), where text still holds the word to guess: marks
     * gets 1 where guess has this word's letter at the same place, as checkGuess does. The marked
     * letters keep markStyle and the others take style 1, the dim rows of image 25.
     */
    public void setText(String guess) {
        for (int i = 0; i < marks.length; i++) {
            // Bounds checks let a guess of a different length mark only the places both strings
            // have. Past the sixth place nothing is marked.
            if (i < text.length() && i < guess.length() && text.charAt(i) == guess.charAt(i)) {
                marks[i] = 1;
            } else {
                marks[i] = 0;
            }
        }
        // After this call, text holds the guess, not the word. A second call compares against this
        // guess.
        text = guess;
        count = guess.length();
        style = 1;
    }

    public void setStyle(byte style) {
        this.style = style;
    }

    /**
     * Draws the tile through GameCanvas' glyph painters, with a frame around it when selected.
     */
    public void draw(Graphics g, boolean selected) {
        if (!visible) {
            return;
        }
        GameCanvas canvas = GameMidlet.canvas;
        int width;
        int height;
        switch (kind) {
            case 0:
                // Letters 8 px apart; each run of blanks is one drawIconRow call.
                for (int i = 0; i < count; ) {
                    if (i < text.length() && text.charAt(i) != ' ') {
                        canvas.drawSmallGlyph(x + 8 * i, y, text.charAt(i), marks[i] != 0 ? markStyle : style);
                        i++;
                    } else {
                        int blanks = 1;
                        // Places past the end of text also count as blanks, so a row with count
                        // above text's length ends in blanks.
                        while (i + blanks < count && (i + blanks >= text.length() || text.charAt(i + blanks) == ' ')) {
                            blanks++;
                        }
                        canvas.drawIconRow(x + 8 * i, y, blanks);
                        i += blanks;
                    }
                }
                // The width and height only size the selection frame.
                width = 8 * count;
                height = 9;
                break;
            case 1:
                // A used tile returns before the selection frame, so it shows no frame even when
                // selected.
                if (!available) {
                    return;
                }
                canvas.drawGlyph(x, y, letter);
                width = 14;
                height = 13;
                break;
            default:
                for (int i = 0; i < text.length(); i++) {
                    canvas.drawGlyph(x + 16 * i, y, text.charAt(i));
                }
                // Letters are 14 px wide and 16 px apart, so the last gap is dropped: 3 letters
                // give 46. An empty word gives -2, and no frame is drawn.
                width = 16 * text.length() - 2;
                height = 13;
                break;
        }
        if (selected && width > 0) {
            // The frame lies 1 px outside the tile, so the clip grows by 1 px on each side.
            // drawRect's width + 1 reaches x + width.
            g.setClip(x - 1, y - 1, width + 2, height + 2);
            g.setColor(SELECTION_COLOR);
            g.drawRect(x - 1, y - 1, width + 1, height + 1);
        }
    }
}
