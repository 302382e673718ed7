import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * First screen: asks for the server and the account, and hands them to the browser.
 */
public class ConnectScreen extends Form implements CommandListener {

    /**
     * commandAction identifies commands by priority, as FtpBrowser does.
     */
    private final int connectCommandId = 10;
    private final int exitCommandId = 1000;

    private TextField hostField;
    private TextField userField;
    private TextField passwordField;

    /**
     * The one browser of this screen; its disconnect returns here.
     */
    private FtpBrowser browser;

    public ConnectScreen() {
        super(Messages.title);
        append(hostField = new TextField(Messages.host, null, 64, TextField.ANY));
        append(userField = new TextField(Messages.user, null, 64, TextField.ANY));
        append(passwordField = new TextField(Messages.password, null, 64,
                TextField.ANY | TextField.PASSWORD));
        addCommand(new Command(Messages.connect, Command.OK, connectCommandId));
        addCommand(new Command(Messages.exit, Command.EXIT, exitCommandId));
        setCommandListener(this);
        browser = new FtpBrowser();
        vFTP.getDisplay().setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        switch (command.getPriority()) {
            case connectCommandId:
                browser.connect(hostField.getString(), userField.getString(),
                        passwordField.getString());
                break;
            case exitCommandId:
                vFTP.quitApp();
                break;
        }
    }
}
