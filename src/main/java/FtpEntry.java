/**
 * One line of a Unix directory listing, for example
 * "drwxr-xr-x 2 owner group 4096 Dec 16 11:05 name" or "lrwxrwxrwx 1 o g 7 Jan 1 2024 a -> b".
 */
public class FtpEntry {

    private String permissions;
    private String owner;
    private long size;
    private String date;
    private String name;
    private String linkTarget = "";

    /**
     * Returns the entry of a listing line, or null for a line that is no entry, such as
     * "total 8".
     */
    public static FtpEntry parse(String line) {
        // Start and end of the eight fields before the name: permissions, links, owner, group,
        // size and the three date fields.
        int[] starts = new int[8];
        int[] ends = new int[8];
        int position = 0;
        for (int field = 0; field < 8; ++field) {
            position = skip(line, position, true);
            starts[field] = position;
            position = skip(line, position, false);
            ends[field] = position;
        }
        position = skip(line, position, true);
        if (position >= line.length() || ends[0] - starts[0] < 10) {
            return null;
        }
        FtpEntry entry = new FtpEntry();
        entry.permissions = line.substring(starts[0], ends[0]);
        entry.owner = line.substring(starts[2], ends[2]);
        entry.size = Long.parseLong(line.substring(starts[4], ends[4]));
        entry.date = line.substring(starts[5], ends[7]);
        // The name is the rest of the line, spaces kept; a link names its target after " -> ".
        entry.name = line.substring(position);
        int arrow = entry.name.indexOf(" -> ");
        if (entry.getType() == 'l' && arrow != -1) {
            entry.linkTarget = entry.name.substring(arrow + 4);
            entry.name = entry.name.substring(0, arrow);
        }
        return entry;
    }

    /**
     * Returns the index of the first character from position on that is not (spaces true) or
     * is (spaces false) a space or tab.
     */
    private static int skip(String line, int position, boolean spaces) {
        while (position < line.length()
                && (line.charAt(position) == ' ' || line.charAt(position) == '\t') == spaces) {
            ++position;
        }
        return position;
    }

    public String getName() {
        return name;
    }

    /**
     * The first letter of the permissions: '-' (45) a file, 'd' (100) a directory, 'l' a link.
     */
    public char getType() {
        return permissions.charAt(0);
    }

    public String getPermissions() {
        return permissions;
    }

    /**
     * The mode from the nine rwx letters, for example 0755 from "rwxr-xr-x".
     */
    public int getMode() {
        int mode = 0;
        for (int i = 1; i < 10; ++i) {
            mode <<= 1;
            if (permissions.charAt(i) != '-') {
                mode |= 1;
            }
        }
        return mode;
    }

    public String getOwner() {
        return owner;
    }

    public long getSize() {
        return size;
    }

    /**
     * The three date fields as written, for example "Dec 16 11:05" or "Jan 1 2024".
     */
    public String getDate() {
        return date;
    }

    /**
     * The target of a link, empty when the entry is no link.
     */
    public String getLinkTarget() {
        return linkTarget;
    }
}
