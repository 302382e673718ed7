/*
 * Runs FtpBrowser's directory jobs from the phone's side, with Phone starting the server and the
 * emulator once per class. Before each test, the server folder is reset to docs/, a.txt and b.txt,
 * and the test logs in again. Each test fires commands by priority, fills the text box or form
 * that appears, and waits with awaitListing until the title and rows match. Assertions then read
 * the server folder directly. File rows end in a space and directory rows in " /".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FtpBrowser's directory jobs, each run from the connect screen against a real pyftpdlib.
 */
public class DirectoryJobsTest {

    /**
     * Static because the emulator and its connect screen start once per class; every test connects
     * again from this same screen.
     */
    private static ConnectScreen screen;
    private FtpBrowser browser;

    @BeforeClass
    public static void start() throws Exception {
        screen = Phone.start();
    }

    @Before
    public void connect() throws Exception {
        // Files.walk includes the root, and reverse order deletes children before their folders,
        // so the root goes too and mkdirs recreates it along with docs.
        try (Stream<Path> files = Files.walk(Phone.serverRoot.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        new File(Phone.serverRoot, "docs").mkdirs();
        write("a.txt", "a");
        write("b.txt", "bb");
        // Returns only after the listing of "/" is shown, so each test starts on the root with
        // rows a.txt, b.txt, docs.
        browser = Phone.connect(screen);
    }

    /**
     * The name may hold a folder, as in "docs/inner.txt", resolved under the server root.
     */
    private static File write(String name, String text) throws Exception {
        return Files.write(new File(Phone.serverRoot, name).toPath(), text.getBytes()).toFile();
    }

    /**
     * Waits for the browser's text box, replaces its text unless text is null, then presses OK
     * (priority 59); null keeps the box as shown, as the delete confirmation needs.
     */
    private TextBox confirmBox(String text) {
        TextBox box = (TextBox) Phone.awaitScreen(TextBox.class);
        if (text != null) {
            box.setString(text);
        }
        Phone.press(browser, box, Phone.OK);
        return box;
    }

    @Test
    public void openDirectoryAndGoBackUp() throws Exception {
        write("docs/inner.txt", "x");
        // Directory rows carry " /" after the name, so "docs /" is the docs folder.
        Phone.select(browser, "docs /");
        Phone.awaitListing(browser, "/docs", "inner.txt ");
        // changeDirectory is called directly rather than through Phone.press, so the title is
        // cleared here to make awaitListing wait for the new listing.
        browser.setTitle(null);
        browser.changeDirectory("..");
        Phone.awaitListing(browser, "/", "a.txt ", "b.txt ", "docs /");
    }

    @Test
    public void refreshListsAgainAndReloadKeepsTheSelection() throws Exception {
        write("c.txt", "c");
        Phone.press(browser, browser, Phone.REFRESH);
        Phone.awaitListing(browser, "/", "a.txt ", "b.txt ", "c.txt ", "docs /");

        // Index 2 is c.txt; d.txt sorts after it, so after Reload the same index still points to
        // c.txt.
        browser.setSelectedIndex(2, true);
        write("d.txt", "d");
        Phone.press(browser, browser, Phone.RELOAD);
        Phone.awaitListing(browser, "/", "a.txt ", "b.txt ", "c.txt ", "d.txt ", "docs /");
        assertEquals(2, browser.getSelectedIndex());
    }

    @Test
    public void makeDirectory() {
        Phone.press(browser, browser, Phone.MKDIR);
        confirmBox("made");
        Phone.awaitListing(browser, "/", "a.txt ", "b.txt ", "docs /", "made /");
        assertTrue(new File(Phone.serverRoot, "made").isDirectory());
    }

    @Test
    public void renameOffersTheSelectedName() {
        browser.setSelectedIndex(1, true);
        Phone.press(browser, browser, Phone.RENAME);
        // The rename box starts with the bare name, without the row's trailing space.
        assertEquals("b.txt", ((TextBox) Phone.awaitScreen(TextBox.class)).getString());
        // A name with a space checks that the whole name reaches the server.
        confirmBox("renamed b.txt");
        Phone.awaitListing(browser, "/", "a.txt ", "docs /", "renamed b.txt ");
        assertTrue(new File(Phone.serverRoot, "renamed b.txt").isFile());
    }

    @Test
    public void deleteAsksFirstAndRemovesFilesAndEmptyDirectories() {
        browser.setSelectedIndex(0, true);
        Phone.press(browser, browser, Phone.DELETE);
        // Cancel (priority 69) must return to the list and leave a.txt on the server.
        Phone.press(browser, Phone.awaitScreen(TextBox.class), Phone.CANCEL);
        Phone.await("the list", () -> Phone.current() == browser);
        assertTrue(new File(Phone.serverRoot, "a.txt").exists());

        Phone.press(browser, browser, Phone.DELETE);
        confirmBox(null);
        Phone.awaitListing(browser, "/", "b.txt ", "docs /");
        assertFalse(new File(Phone.serverRoot, "a.txt").exists());

        // With a.txt gone the rows are b.txt and docs, so index 1 is the empty docs folder.
        browser.setSelectedIndex(1, true);
        Phone.press(browser, browser, Phone.DELETE);
        confirmBox(null);
        Phone.awaitListing(browser, "/", "b.txt ");
        assertFalse(new File(Phone.serverRoot, "docs").exists());
    }

    @Test
    public void propertiesShowTheEntryAndChangeItsMode() throws Exception {
        File file = new File(Phone.serverRoot, "b.txt");
        // rw-r--r-- is mode 644, which the properties form shows in octal.
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        browser.setSelectedIndex(1, true);
        Phone.press(browser, browser, Phone.PROPERTIES);
        Form form = (Form) Phone.awaitScreen(Form.class);
        assertEquals("b.txt", form.getTitle());
        // Item 0 is the size: b.txt holds the two bytes "bb".
        assertEquals("2", Phone.itemText(form, 0));
        TextField mode = (TextField) form.get(1);
        assertEquals("644", mode.getString());
        assertEquals(Phone.itemText(form, 2), Phone.itemText(form, 2).trim());
        // The date is month, day and then a time or a year, with no padding at either end.
        assertTrue(Phone.itemText(form, 2).matches("[A-Z][a-z]{2} +\\d+ +[\\d:]+"));
        // The server runs as the same user as the JVM, so the listed owner is that user.
        assertEquals(System.getProperty("user.name"), Phone.itemText(form, 3));

        Phone.press(browser, form, Phone.CANCEL);
        Phone.await("the list", () -> Phone.current() == browser);

        // The text field of the first form is edited before the new form appears, so this relies
        // on the browser showing the same properties form again.
        Phone.press(browser, browser, Phone.PROPERTIES);
        mode.setString("600");
        Phone.press(browser, Phone.awaitScreen(Form.class), Phone.OK);
        // Without rows, this only waits for the title and for the list to be shown again.
        Phone.awaitListing(browser, "/");
        assertEquals("rw-------", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(file.toPath())));
    }

    @Test
    public void statusTickerDescribesTheSelectedRow() throws Exception {
        browser.setSelectedIndex(2, true);
        Phone.await("the ticker", () -> browser.getTicker().getString().contains("drwx"));
        String status = browser.getTicker().getString();
        // A leading space, the permissions, the date, ":" and the owner, then the mode in octal;
        // docs is expected to be 7xx.
        assertTrue(status, status.matches(" drwx[-rwx]{6} [A-Z][a-z]{2} +\\d+ +[\\d:]+:"
                + System.getProperty("user.name") + " 7[0-7]{2}"));
    }

    @Test
    public void wrongPasswordStaysOnTheConnectScreen() throws Exception {
        // The server answers the wrong password with 530, and that text reaches the alert.
        Phone.connect(screen, "wrong");
        Alert alert = (Alert) Phone.awaitScreen(Alert.class);
        assertTrue(alert.getString(), alert.getString().contains("530"));
        Phone.dismiss(alert);
        Phone.await("the connect screen", () -> Phone.current() == screen);
    }

    @Test
    public void serverErrorShowsItsTextAndTheSessionGoesOn() throws Exception {
        Phone.press(browser, browser, Phone.MKDIR);
        // docs already exists, so MKD gets 550; the refresh afterwards shows the session still
        // works.
        confirmBox("docs");
        Alert alert = (Alert) Phone.awaitScreen(Alert.class);
        assertTrue(alert.getString(), alert.getString().startsWith("550"));
        Phone.dismiss(alert);
        write("after.txt", "");
        Phone.press(browser, browser, Phone.REFRESH);
        Phone.awaitListing(browser, "/", "a.txt ", "after.txt ", "b.txt ", "docs /");
    }

    @Test
    public void parameterErrorEndsTheSession() throws Exception {
        Phone.press(browser, browser, Phone.PROPERTIES);
        Form form = (Form) Phone.awaitScreen(Form.class);
        ((TextField) form.get(1)).setString("9");
        Phone.press(browser, form, Phone.OK);
        Alert alert = (Alert) Phone.awaitScreen(Alert.class);
        assertTrue(alert.getString(), alert.getString().startsWith("501"));
        Phone.dismiss(alert);
        Phone.await("the connect screen", () -> Phone.current() == screen);
        assertEquals(0, browser.size());
    }
}
