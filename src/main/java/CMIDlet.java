import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    static GameCanvas canvas = null;
    static CMIDlet instance;

    /**
     * Creating the canvas here lets startApp and pauseApp use it without a null check.
     */
    public CMIDlet() {
        instance = this;
        canvas = new GameCanvas();
    }

    public final void startApp() {
        canvas.bringToFront();
    }

    protected final void pauseApp() {
        canvas.pauseRendering();
    }

    protected final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        canvas = null;
    }
}
