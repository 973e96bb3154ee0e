import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Ribbix — MIDlet entry point.
 *
 * On first start creates the canvas and the game loop and requests the
 * splash state; later starts resume the existing loop. pauseApp pauses
 * the loop, destroyApp stops it.
 */
public class Ribbix extends MIDlet
{
	static final boolean LOGGING_ENABLED = false;

	static final boolean TRIAL_BUILD = false;
	
    static final boolean SOUND_ENABLED = false;
	
    public static GameLoop gameThread = null;

    public static Ribbix instance = null;

    public Ribbix()
    {
        // Kept static so other classes can reach the MIDlet for notifyDestroyed() and
        // getAppProperty().
        instance = this;
    }

    public void startApp()
    {
        // First launch: create canvas, start game loop thread, show initial screen
        if (ScreenRenderer.canvas == null) {
            ScreenRenderer.canvas = new GameCanvas();
            MenuController.canvas     = (GameCanvas) ScreenRenderer.canvas;
            Display.getDisplay(this).setCurrent(ScreenRenderer.canvas);
        }
        if (gameThread == null) {
            gameThread = new GameLoop();
            // The splash request is queued before the loop starts, so the first tick switches to
            // it.
            GameStateMachine.resetToSplash();
            gameThread.start();
        } else {
            // Resuming from paused state
            gameThread.resumeLoop();
        }
        // Re-enabled on every start. pauseApp() and destroyApp() disable it.
        MenuController.canvas.setActive(true);
    }

    public void pauseApp()
    {
        gameThread.pauseLoop();
        MenuController.canvas.setActive(false);
    }

    public void destroyApp(boolean b)
            throws MIDletStateChangeException
    {
        // Stop the game loop
        gameThread.stopLoop();
        MenuController.canvas.setActive(false);
    }
}
