/*
 * MIDlet entry point: the constructor records the singleton and builds the canvas, and the first
 * startApp shows it and runs the game loop on a new thread. When that loop returns, exitGame stops
 * all sound and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cycle
        extends MIDlet
        implements Runnable {

    private GameCanvas game = null;

    private static cycle _instance = null;

    private Display display = null;

    public cycle() {
        try {

            _instance = this;
            display = Display.getDisplay(this);
            game = new GameCanvas();

        } catch (Exception e) {
        }
    }
    private boolean started = false;

    protected void startApp() {
        try {

            // startApp is called again after a pause, so the flag stops a second loop thread from
            // starting.
            if (!started) {
                started = true;

                display.setCurrent(game);

                // Create a thread for game loop and start it.
                new Thread(this).start();

            }

        } catch (Exception e) {
        }
    }

    public void run() {

        try {

            game.gameLoop();
            this.exitGame();

        } catch (Exception e) {
        }

    }

    public void exitGame() {
        try {
            SoundPlayer.getInstance().stopAll();
            this.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static cycle getInstance() {
        return _instance;
    }

}
