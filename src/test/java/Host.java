import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that does nothing: started by MicroEmulator's Headless runner, it sets up the phone so
 * that the tests can build the game's canvas themselves.
 */
public class Host extends MIDlet {
    static volatile boolean started;

    protected void startApp() {
        started = true;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
