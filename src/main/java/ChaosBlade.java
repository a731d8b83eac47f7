/*
 * Boots the game: the constructor builds one canvas, and startApp shows it on every start or
 * resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChaosBlade extends MIDlet {
    public static MIDlet instance;
    // --- Private fields ---
    private ChaosBladeCanvas canvas;//游戏画布
    private Display display;//游戏显示器
    private boolean started;//是否为首次启动

    public ChaosBlade() {
        instance=this;
        display = Display.getDisplay(this);
        canvas = new ChaosBladeCanvas();
        started = true;
    }

    public void startApp() {
        display.setCurrent(canvas);
        // started is cleared after the first call, so resuming never launches a second canvas
        // thread.
        if (started) {
            canvas.startThread();
            started=false;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean autoDestroy) {
    }
}
