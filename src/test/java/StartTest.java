/*
 * Runs vFTP inside MicroEmulator against a server whose root gets one directory and one file,
 * created once before both tests. The two tests share one ConnectScreen and must run in name
 * order, because the second one ends by quitting the MIDlet. The first test connects, checks the
 * listing and checks that the session survives a pause and resume. The second disconnects, waits
 * for the server to log the close, then reconnects and exits.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * vFTP's own start in MicroEmulator: the connect screen, the root's listing, Disconnect and
 * Exit, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    private static ConnectScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start();
        new File(Phone.serverRoot, "docs").mkdir();
        Files.write(new File(Phone.serverRoot, "notes.txt").toPath(), "hi".getBytes());
    }

    @Test
    public void connectListsTheRootWithDirectoriesMarked() throws Exception {
        FtpBrowser browser = Phone.connect(screen);
        // Directory rows end in " /" and file rows in a trailing space.
        assertEquals(Arrays.asList("docs /", "notes.txt "), Phone.rows(browser));
        assertEquals("/", browser.getTitle());

        // A pause and resume, as when the window is minimized and restored, keeps the session.
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // The lifecycle calls go straight through MIDletAccess, so no window is involved.
        access.pauseApp();
        access.startApp();
        // A refresh after the resume must list the same root, or the session was lost.
        Phone.press(browser, browser, Phone.REFRESH);
        Phone.awaitListing(browser, "/", "docs /", "notes.txt ");
    }

    @Test
    public void disconnectReturnsToConnectScreenThenExitQuits() throws Exception {
        FtpBrowser browser = Phone.connect(screen);
        Phone.press(browser, browser, Phone.DISCONNECT);
        Phone.await("the connect screen", () -> Phone.current() == screen);
        // Disconnect also empties the browser's list.
        assertEquals(0, browser.size());
        // Polling the server log keeps the next connect from overlapping the old session, and a
        // read failure just counts as not yet closed.
        Phone.await("the server to close the session", () -> {
            try {
                return new String(Files.readAllBytes(Phone.serverLog.toPath()))
                        .contains("FTP session closed");
            } catch (Exception ex) {
                return false;
            }
        });

        Phone.connect(screen);
        // EXIT is pressed on the browser object from before the disconnect.
        Phone.press(browser, browser, Phone.EXIT);
        Phone.await("vFTP to quit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof vFTP));
    }
}
