/*
 * Tests download, upload and stop between the FTP server and the phone's file system, with a fresh
 * connection before each test. The server root is filled once with a directory, a large random
 * file and a five-byte file. The phone path is typed into the TextBox that each transfer asks for.
 * Results are checked on disk on either side, and the listing is checked after each transfer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Download, upload and stop between the server and the phone's JSR-75 file system.
 */
public class TransferJobsTest {

    private static ConnectScreen screen;
    /**
     * The large size keeps a download running long enough for the stop test to interrupt it.
     */
    private static byte[] data = new byte[3000000];
    private FtpBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start();
        // The fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(data);
        new File(Phone.serverRoot, "docs").mkdir();
        Files.write(new File(Phone.serverRoot, "big.bin").toPath(), data);
        // Zero, -1, 10 and 13 are included so that any change to line-ending or high bytes in
        // transit shows in the copy.
        Files.write(new File(Phone.serverRoot, "small.bin").toPath(), new byte[] {0, 1, -1, 10, 13});
    }

    @Before
    public void connect() {
        browser = Phone.connect(screen);
    }

    /** Fills the box that asks for a phone path, after checking what it offers, and presses OK. */
    private void answer(String offered, String path) {
        TextBox box = (TextBox) Phone.awaitScreen(TextBox.class);
        // Checks the name the box offers before the phone path replaces it.
        assertEquals(offered, box.getString());
        box.setString(path);
        Phone.press(browser, box, Phone.OK);
    }

    @Test
    public void downloadCopiesTheFileToThePhone() throws Exception {
        Phone.select(browser, "small.bin ");
        // The offered name is the row text without its trailing space.
        answer("small.bin", "/copy.bin");
        Phone.awaitListing(browser, "/");
        assertArrayEquals(new byte[] {0, 1, -1, 10, 13},
                Files.readAllBytes(new File(Phone.phoneRoot, "copy.bin").toPath()));

        // A gauge takes no zero maximum, so an empty file has a range of its own.
        Files.write(new File(Phone.serverRoot, "empty.bin").toPath(), new byte[0]);
        Phone.press(browser, browser, Phone.REFRESH);
        Phone.awaitListing(browser, "/");
        Phone.select(browser, "empty.bin ");
        answer("empty.bin", "/empty.bin");
        Phone.awaitListing(browser, "/");
        // The empty download must still create a file, and its length must be zero.
        assertEquals(0, new File(Phone.phoneRoot, "empty.bin").length());

        browser.setSelectedIndex(Phone.rows(browser).indexOf("docs /"), true);
        Phone.press(browser, browser, Phone.DOWNLOAD);
        // A directory row cannot be downloaded, so an Alert with Messages.notFile is expected.
        assertEquals(Messages.notFile, ((Alert) Phone.awaitScreen(Alert.class)).getString());
    }

    @Test
    public void uploadSendsThePhoneFileUnderTheSameName() throws Exception {
        // The phone root may not exist yet.
        Phone.phoneRoot.mkdirs();
        Files.write(new File(Phone.phoneRoot, "up.txt").toPath(), "from the phone".getBytes());
        Phone.press(browser, browser, Phone.UPLOAD);
        // The box here offers big.bin, and the typed phone path picks the file to send.
        answer("big.bin", "/up.txt");
        Phone.await("the upload", () -> Phone.rows(browser).contains("up.txt ")
                && "/".equals(browser.getTitle()));
        assertEquals("from the phone",
                new String(Files.readAllBytes(new File(Phone.serverRoot, "up.txt").toPath())));
    }

    @Test
    public void stopEndsTheTransferAndTheSessionGoesOn() throws Exception {
        Phone.select(browser, "big.bin ");
        answer("big.bin", "/part.bin");
        Form progress = (Form) Phone.awaitScreen(Form.class);
        File part = new File(Phone.phoneRoot, "part.bin");
        // Waiting for the first bytes makes sure STOP reaches a running transfer.
        Phone.await("the download to start", () -> part.length() > 0);
        Phone.press(browser, progress, Phone.STOP);
        Phone.awaitListing(browser, "/");
        // A partial file shorter than the 3000000 bytes shows the transfer ended early.
        assertTrue(part.length() < data.length);

        // A refreshed listing that shows this new file proves the session still works after the
        // stop.
        Files.write(new File(Phone.serverRoot, "later.txt").toPath(), new byte[0]);
        Phone.press(browser, browser, Phone.REFRESH);
        Phone.await("the listing", () -> Phone.rows(browser).contains("later.txt ")
                && "/".equals(browser.getTitle()));
    }
}
