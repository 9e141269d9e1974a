import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the one GameCanvas on the first start and shows it on
 * every start; the canvas thread calls destroyApp when the game ends.
 */
public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static GameCanvas canvas;
    // True until show() has made and cleared the back buffer; run() and paint() wait on it, and
    // hideNotify/showNotify set and clear it.
    public static boolean paused = true;

    protected void startApp() {
        // Only the first start makes the canvas. A start after a pause shows the same one again.
        if (instance == null) {
            instance = this;
            canvas = new GameCanvas();
        }
        canvas.show();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // This tells the host the MIDlet has ended. Nothing is saved here.
        notifyDestroyed();
    }
}
