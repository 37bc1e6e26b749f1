/*
 * Runs the game as a MIDlet: the constructor creates the single Game view, and the platform's
 * lifecycle calls then show, pause, resume or destroy it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftNNJA extends MIDlet {

    static GloftNNJA instance;
    static Game gameView;
    /**
     * Tells the first startApp call, which shows the view and starts its thread, apart from later
     * calls after a pause, which only resume.
     */
    private static boolean firstStart = true;

    public GloftNNJA() {
        instance = this;
        gameView = new Game();
    }

    protected void startApp() {
        if (firstStart) {
            firstStart = false;
            Display.getDisplay(this).setCurrent(gameView);
            // The Game object is the thread's Runnable, so the thread is started only once.
            new Thread(gameView).start();
        } else {
            gameView.resume();
            if (Display.getDisplay(this).getCurrent() != gameView) {
                Display.getDisplay(this).setCurrent(gameView);
            }
        }
    }

    protected void destroyApp(boolean unconditional) {
        gameView.destroy();
    }

    protected void pauseApp() {
        gameView.pause();
    }
}
