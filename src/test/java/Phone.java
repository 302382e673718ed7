import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Test helper: a pyftpdlib server on a free loopback port over a temporary folder, and vFTP
 * started in MicroEmulator (Headless) with the JSR-75 file system, as the phone runs it.
 */
class Phone {

    /** Command priorities, which FtpBrowser and ConnectScreen use as command ids. */
    static final int CONNECT = 10;
    static final int REFRESH = 20;
    static final int RELOAD = 25;
    static final int DELETE = 30;
    static final int RENAME = 35;
    static final int PROPERTIES = 37;
    static final int MKDIR = 40;
    static final int DOWNLOAD = 50;
    static final int OK = 59;
    static final int UPLOAD = 60;
    static final int CANCEL = 69;
    static final int STOP = 79;
    static final int DISCONNECT = 100;
    static final int EXIT = 1000;

    /** The server's greeting is longer than 75 characters, so pyftpdlib sends it on two lines. */
    private static final String SERVER = String.join("\n",
            "import sys",
            "from pyftpdlib.authorizers import DummyAuthorizer",
            "from pyftpdlib.handlers import FTPHandler",
            "from pyftpdlib.servers import FTPServer",
            "authorizer = DummyAuthorizer()",
            "authorizer.add_user('alice', 'secret', sys.argv[2], perm='elradfmwMT')",
            "FTPHandler.authorizer = authorizer",
            "FTPHandler.banner = 'vFTP test server: this greeting is longer than the seventy-five characters of one reply line'",
            "FTPServer(('127.0.0.1', int(sys.argv[1])), FTPHandler).serve_forever()");

    /** The server's folder, the phone's file system root and the server's log. */
    static File serverRoot;
    static File phoneRoot;
    static File serverLog;
    static int port;

    static void startServer() throws Exception {
        serverRoot = Files.createTempDirectory("ftp").toFile();
        serverLog = new File(serverRoot.getParentFile(), serverRoot.getName() + ".log");
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("/usr/bin/python3", "-c", SERVER,
                String.valueOf(port), serverRoot.getPath())
                .redirectErrorStream(true).redirectOutput(serverLog).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        await("the FTP server", () -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception ex) {
                return false;
            }
        });
    }

    /** Starts the server and vFTP, and returns the connect screen. */
    static ConnectScreen start() throws Exception {
        startServer();
        // MicroEmulator keeps its settings and the phone's file system in the user's home.
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        phoneRoot = new File(home, ".microemulator/filesystem");
        Headless.main(new String[] {"--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "vFTP"});
        await("the connect screen", () -> current() instanceof ConnectScreen);
        return (ConnectScreen) current();
    }

    static Displayable current() {
        return vFTP.getDisplay() == null ? null : vFTP.getDisplay().getCurrent();
    }

    /** Fills the connect screen and presses Connect. */
    static void connect(ConnectScreen screen, String password) {
        ((TextField) screen.get(0)).setString("127.0.0.1:" + port);
        ((TextField) screen.get(1)).setString("alice");
        ((TextField) screen.get(2)).setString(password);
        press(screen, screen, CONNECT);
    }

    /** Connects with the right password and waits for the root's listing. */
    static FtpBrowser connect(ConnectScreen screen) {
        connect(screen, "secret");
        FtpBrowser browser = (FtpBrowser) awaitScreen(FtpBrowser.class);
        awaitListing(browser, "/");
        return browser;
    }

    private static String title(Displayable displayable) {
        return displayable == null ? null : displayable.getTitle();
    }

    /** Fires the command with this priority on a screen, as the phone does. */
    static void press(CommandListener listener, Displayable displayable, int priority) {
        // A listing sets the title last, so awaitListing waits for the one this command starts.
        if (listener instanceof FtpBrowser) {
            ((FtpBrowser) listener).setTitle(null);
        }
        listener.commandAction(new Command("test", Command.SCREEN, priority), displayable);
    }

    /** Selects a row and fires List.SELECT_COMMAND. */
    static void select(FtpBrowser browser, String row) {
        browser.setSelectedIndex(rows(browser).indexOf(row), true);
        browser.setTitle(null);
        browser.commandAction(List.SELECT_COMMAND, browser);
    }

    /** Presses the alert's own dismiss command, as its OK key does. */
    static void dismiss(Alert alert) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
    }

    static ArrayList<String> rows(List list) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i) {
            rows.add(list.getString(i));
        }
        return rows;
    }

    /** Waits until the list shows this path as title and, if given, exactly these rows. */
    static void awaitListing(FtpBrowser browser, String path, String... rows) {
        await("the listing of " + path, () -> path.equals(browser.getTitle())
                && current() == browser
                && (rows.length == 0 || rows(browser).equals(java.util.Arrays.asList(rows))));
    }

    /** The text box or form that the browser shows now. */
    static Displayable awaitScreen(Class<?> type) {
        await("a " + type.getSimpleName(), () -> type.isInstance(current()));
        return current();
    }

    static String itemText(Form form, int index) {
        return ((javax.microedition.lcdui.StringItem) form.get(index)).getText();
    }

    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen: " + current() + " "
                        + title(current()) + " "
                        + (current() instanceof List ? rows((List) current()) : ""));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
