import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. GameCanvas builds itself and starts its own game thread; this
 * class only creates it and passes on the phone's pause, resume and exit.
 */
public final class cMIDlet extends MIDlet {

    static cMIDlet instance;

    public cMIDlet() {
        instance = this;
    }

    protected final void startApp() {
        if (GameCanvas.instance == null) {
            new GameCanvas();
        } else {
            GameCanvas.instance.restoreDisplay();
        }
    }

    protected final void pauseApp() {
        GameCanvas.instance.pauseGame();
        GameCanvas.instance.releaseDisplay();
    }

    /**
     * GameCanvas calls this itself when its main loop ends, after saving.
     */
    protected final void destroyApp(boolean unconditional) {
        GameCanvas.stopMusic();
        notifyDestroyed();
    }
}
