/*
 * Runs the MIDlet lifecycle around one GameScreen: startApp builds and starts it only while none
 * exists, then displays it; pauseApp pauses it; destroyApp saves state, then quit stops the game
 * and signals the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AtomicZoneMIDlet extends MIDlet {

    public AtomicZoneMIDlet() {
        instance = this;
    }

    public static final AtomicZoneMIDlet getInstance() {
        return instance;
    }

    public final void quit() {
        GameScreen.stop();
        // Clearing the reference lets a later startApp build and start a fresh screen.
        gameScreen = null;
        System.gc();
        notifyDestroyed();
    }

    public final void startApp() {
        if(gameScreen == null) {
            gameScreen = new GameScreen();
			GameScreen.start();
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public final void pauseApp() {
        GameScreen.pause();
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.saveState();
        quit();
    }

    private static AtomicZoneMIDlet instance;
	public static GameScreen gameScreen;

}
