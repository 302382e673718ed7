import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class vFTP extends MIDlet {

    /**
     * Messages at a level up to this value are printed by logIfEnabled.
     */
    public static int logLevel = 5;
    private static Display display;
    private static vFTP instance;

    public vFTP() {
        // Static helpers use these fields, so they work only after the MIDlet is constructed.
        instance = this;
        display = Display.getDisplay(this);
        System.gc();
    }

    public static void showAlert(String title, String text, AlertType type) {
        // After the alert is dismissed the display returns to the screen that was current. The
        // alert is queued like every other setCurrent, so it follows the screens set before it.
        display.setCurrent(new Alert(title, text, null, type));
    }

    public static void showError(String text) {
        showAlert(Messages.errorTitle, text, AlertType.ERROR);
    }

    public static void logIfEnabled(String msg, int logLevel) {
        if (logLevel <= vFTP.logLevel) {
            log(msg);
        }
    }


    public static void log(String msg) {
        System.out.println(msg);
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Quits the application
     */
    public static void quitApp() {
        // destroyApp runs before notifyDestroyed, since the platform does not call it on
        // self-exit.
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public static Display getDisplay() {
        return display;
    }

    protected void pauseApp() {
    }

    /**
     * Called when the MIDlet is started.
     */
    protected void startApp() {
        try {
            // The ConnectScreen is built on the first start only; a resume after pauseApp keeps
            // the screen that was current.
            if (display.getCurrent() == null) {
                new ConnectScreen();
            }
        } catch (Exception ex) {
            log(ex.getMessage());
        }

    }
}
