/**
 * Every label that the screens show.
 */
public class Messages {

    /**
     * Title of the connect screen form.
     */
    public static String title = "vFTP";
    /**
     * FtpSession adds ":21" when the host has no colon, as this label tells the user.
     */
    public static String host = "Host (name or name:port)";
    public static String user = "User";
    /**
     * Labels a field with the PASSWORD flag, so what is typed is masked.
     */
    public static String password = "Password";
    public static String connect = "Connect";
    public static String connecting = "Connecting...";
    public static String loading = "Loading...";
    public static String error = "Error";
    public static String errorTitle = "Error";

    // FtpBrowser commands.
    public static String refresh = "Refresh";
    public static String reload = "Reload";
    public static String delete = "Delete";
    public static String rename = "Rename";
    public static String properties = "Properties";
    public static String mkdir = "Make directory";
    public static String download = "Download";
    public static String upload = "Upload";
    public static String disconnect = "Disconnect";
    /**
     * ConnectScreen gives its Exit command priority 1000, which is how commandAction tells it from
     * Connect.
     */
    public static String exit = "Exit";
    public static String ok = "OK";
    public static String cancel = "Cancel";
    public static String stop = "Stop";

    // Boxes and forms.
    public static String confirmTitle = "Confirm delete";
    /**
     * Shown before a delete; the browser waits for OK or Cancel.
     */
    public static String confirmText = "Delete the selected entry?";
    public static String notFile = "Not a file";
    public static String confirmDownload = "Save as";
    public static String nameTitle = "Name";
    /**
     * The properties form shows size, permissions, date and owner in this order of labels.
     */
    public static String size = "Size";
    public static String permissions = "Permissions";
    public static String date = "Date";
    public static String owner = "Owner";
}
