/*
 * Checks FtpEntry.parse on sample listing lines: the fields of a file and a directory, the type
 * letter, mode bits from the rwx letters, dates and names with their spacing kept, a link split at
 * " -> ", and lines that give null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The rules by which FtpEntry reads a line of a Unix listing.
 */
public class FtpEntryTest {

    @Test
    public void fileAndDirectory() {
        FtpEntry file = FtpEntry.parse("-rw-r--r--   1 alice    staff        1234 Dec 16 11:05 notes.txt");
        assertEquals("notes.txt", file.getName());
        // getType returns a char, which is widened to int here; 45 is '-'.
        assertEquals(45, file.getType());
        assertEquals("-rw-r--r--", file.getPermissions());
        assertEquals(0644, file.getMode());
        assertEquals("alice", file.getOwner());
        assertEquals(1234L, file.getSize());
        assertEquals("Dec 16 11:05", file.getDate());
        assertEquals("", file.getLinkTarget());

        // Double spaces inside the date and the name survive, since the name is the rest of the
        // line after eight fields.
        FtpEntry directory = FtpEntry.parse("drwxr-x--x 2 bob group 4096 Jan  1  2024 old  stuff ");
        assertEquals(100, directory.getType());
        assertEquals(0751, directory.getMode());
        assertEquals("Jan  1  2024", directory.getDate());
        assertEquals("old  stuff ", directory.getName());
    }

    @Test
    public void linkNamesItsTarget() {
        FtpEntry link = FtpEntry.parse("lrwxrwxrwx 1 o g 7 Jan 1 2024 my link -> ../target dir");
        assertEquals("my link", link.getName());
        assertEquals("../target dir", link.getLinkTarget());
        assertEquals(0777, link.getMode());
    }

    @Test
    public void linesThatAreNoEntryAreSkipped() {
        // "total" is shorter than the ten permission letters, and "" leaves nothing for a name, so
        // both give null.
        assertNull(FtpEntry.parse("total 8"));
        assertNull(FtpEntry.parse(""));
    }
}
