/*
 * Shows the directory listing of an FtpSession as a selectable list and runs the remote operations
 * offered by its menu commands. Each command id is also the command's priority, and commandAction
 * dispatches on that priority and on the screen the command came from. Delete, mkdir, rename,
 * download and upload work in two passes: the first pass records pendingCommandId and opens the
 * shared text box, and confirming calls the same method again, which then acts. Listings,
 * downloads and uploads run on worker threads, each started after pendingTask is set. A status
 * thread started in connect updates the ticker until the session is nulled, and the shared
 * transferring flag both pauses it and lets Stop end a copy loop.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Screen listing the remote directory of an FTP session.
 */
public class FtpBrowser extends List
        implements Runnable, CommandListener {

    /**
     * Holds the FtpEntry for each list row at the same index, because addEntry appends to both or
     * to neither; selection indices are used directly into it.
     */
    private Vector entries;
    private Command confirmCommand;
    private Command cancelCommand;

    private TextBox inputBox;
    private Form progressForm;
    private Gauge progressGauge;

    private Form propertiesForm;
    private StringItem sizeItem;
    private TextField permissionsField;
    private StringItem ownerItem;
    private StringItem dateItem;

    /**
     * Worker task codes for pendingTask; the download and upload command ids also serve as task
     * codes, and run dispatches on all four.
     */
    private final int stateNone = 0;
    private final int stateListing = 1;
    private final int stateUpdatingStatus = 2;

    /**
     * Set just before a worker thread starts; run() reads it once and resets it to stateNone.
     */
    private int pendingTask;

    /**
     * Command id waiting for confirmation in the text box; while it matches, a second call of that
     * action method performs the action instead of asking again.
     */
    private int pendingCommandId;
    private Ticker progressTicker;
    private Ticker statusTicker;

    private FtpSession session;
    /**
     * Selection index last written to the status ticker; -2 after a listing forces a refresh,
     * since no row index equals it.
     */
    private int lastSelected;
    /**
     * Row to reselect once the listing has grown that far; 0 puts the selection at the top after a
     * directory change.
     */
    private int savedIndex;
    private String currentPath;
    /**
     * Screen shown on disconnect, captured from the display on the first connect only.
     */
    private Displayable returnDisplayable;
    /**
     * True while a listing or transfer loop runs; cancelTransfer clears it to stop the loop, and
     * the status thread does nothing while it is set.
     */
    private boolean transferring;

    /**
     * Ids are passed as command priorities and read back with getPriority, so each must be
     * distinct.
     */
    private final int exitCommandId = 1000;
    private final int refreshCommandId = 20;
    private final int reloadCommandId = 25;
    private final int deleteCommandId = 30;
    private final int renameCommandId = 35;
    private final int propertiesCommandId = 37;
    private final int mkdirCommandId = 40;
    private final int downloadCommandId = 50;
    private final int uploadCommandId = 60;
    private final int disconnectCommandId = 100;
    private final int confirmCommandId = 59;
    private final int cancelCommandId = 69;
    private final int stopCommandId = 79;

    public FtpBrowser() {
        // Implicit list, so selecting a row fires List.SELECT_COMMAND, which commandAction sends
        // to openSelected.
        super(null, List.IMPLICIT);

        addCommand(new Command(Messages.refresh, Command.SCREEN, refreshCommandId));
        addCommand(new Command(Messages.reload,
                Command.SCREEN, reloadCommandId));
        addCommand(new Command(Messages.delete, Command.ITEM, deleteCommandId));
        addCommand(new Command(Messages.rename,
                Command.ITEM, renameCommandId));
        addCommand(new Command(Messages.properties,
                Command.ITEM, propertiesCommandId));
        addCommand(new Command(Messages.mkdir,
                Command.ITEM, mkdirCommandId));
        addCommand(new Command(Messages.download,
                Command.ITEM, downloadCommandId));
        addCommand(new Command(Messages.upload,
                Command.SCREEN, uploadCommandId));
        addCommand(new Command(Messages.disconnect,
                Command.STOP, disconnectCommandId));
        addCommand(new Command(Messages.exit,
                Command.EXIT, exitCommandId));
        setCommandListener(this);

        entries = new Vector();

        // One text box serves confirmations, names and local file paths; the action that opened it
        // reads its text back on confirm.
        inputBox = new TextBox(null, null, Integer.MAX_VALUE,
                TextField.ANY);
        // confirmCommand and cancelCommand are shared with propertiesForm; commandAction tells
        // them apart by the displayable.
        confirmCommand = new Command(Messages.ok, Command.OK, confirmCommandId);
        inputBox.addCommand(confirmCommand);
        cancelCommand = new Command(Messages.cancel,
                Command.CANCEL, cancelCommandId);
        inputBox.addCommand(cancelCommand);
        inputBox.setCommandListener(this);

        progressForm = new Form(null);
        // Non-interactive gauge whose range startProgress resets for each transfer.
        progressForm.append(progressGauge = new Gauge(null, false, 1, 0));
        progressForm.addCommand(new Command(Messages.stop,
                Command.STOP, stopCommandId));
        progressForm.setCommandListener(this);
        progressForm.setTicker(progressTicker = new Ticker(""));

        setTicker(statusTicker = new Ticker(""));

        propertiesForm = new Form(null);
        propertiesForm.append(sizeItem = new StringItem(Messages.size, null));
        // Numeric field of at most three digits, matching the octal mode shown by showProperties,
        // e.g. 644.
        propertiesForm.append(permissionsField = new TextField(Messages.permissions,
                null, 3, TextField.NUMERIC));
        propertiesForm.append(dateItem = new StringItem(Messages.date, null));
        propertiesForm.append(ownerItem = new StringItem(Messages.owner, null));
        propertiesForm.addCommand(confirmCommand);
        propertiesForm.addCommand(cancelCommand);
        propertiesForm.setCommandListener(this);
    }

    /**
     * Adds an entry to the vector and a row to the list together, keeping both aligned.
     */
    private void addEntry(FtpEntry entry) {
        // Skipping "." before either append keeps rows and entries at the same indices.
        if (".".equals(entry.getName())) // skip '.' entries
        {
            return;
        }
        entries.addElement(entry);
        String entryName = entry.getName() + " ";
        switch (entry.getType()) {
            // Directory rows get a slash after the space, so "docs" shows as "docs /".
            case 100: // directory
                entryName += '/';
                break;
        }
        append(entryName, null);
    }

    public void showErrorMessage(String message) {
        if (session != null) {
            // Response codes 421 and 501 from the last reply end the session, so the return screen
            // is set before the alert.
            switch (session.responseCode) {
                case 421: // Service not available, closing control connection
                case 501: // Parameter error
                    disconnect();
            }
        }
        // Last, so that the alert comes after the screen that the error leads to.
        vFTP.showError(message);
    }

    public void showException(Exception ex) {
        showErrorMessage(ex.getMessage());
    }

    public void changeDirectory(String dirName) {
        try {
            session.changeDirectory(dirName);
            // Uses loadListing rather than reloadListing so the old selection is not carried into
            // the new directory.
            savedIndex = 0;
            loadListing();
        } catch (IOException ex) {
            showException(ex);
        }
    }

    public void refreshListing() {
        try {
            // Asks the server for a fresh listing first; savedIndex keeps its previous value.
            session.listDirectory();
            loadListing();
        } catch (IOException ex) {
            showException(ex);
        }
    }

    private void clearEntries() {
        entries.setSize(0);
        statusTicker.setString("");
        // Deleting from the last row down keeps the remaining indices valid while removing.
        for (int i = size() - 1; i >= 0; --i) {
            delete(i);
        }
    }

    public void disconnect() {
        transferring = false;
        if (session != null) {
            try {
                // Close failures are ignored so the screen is still reset.
                session.close();
            } catch (IOException ex) {
            }
            // Nulling the session also ends updateStatusLoop, which loops only while it is set.
            session = null;
        }
        clearEntries();
        vFTP.getDisplay().setCurrent(returnDisplayable);
    }

    public void commandAction(Command command, Displayable displayable) {
        // The priority carries the command id given in the constructor.
        int commandId = command.getPriority();
        if (displayable == this) {
            if (command == List.SELECT_COMMAND) {
                openSelected();
            } else {
                switch (commandId) {
                    case refreshCommandId:
                        refreshListing();
                        break;
                    case reloadCommandId:
                        reloadListing();
                        break;
                    case mkdirCommandId:
                        makeDirectory();
                        break;
                    case disconnectCommandId:
                        disconnect();
                        break;
                    case uploadCommandId:
                        requestUpload();
                        break;
                    case exitCommandId:
                        disconnect();
                        vFTP.quitApp();
                        break;
                    default:
                        // Item commands need a selected row, since each handler indexes entries
                        // with getSelectedIndex.
                        if (getSelectedIndex() != -1) {
                            switch (commandId) {
                                case propertiesCommandId:
                                    showProperties();
                                    break;
                                case renameCommandId:
                                    renameEntry();
                                    break;
                                case deleteCommandId:
                                    deleteEntry();
                                    break;
                                case downloadCommandId:
                                    requestDownload();
                                    break;
                            }
                        }
                }
            }
        } else if (displayable == inputBox) {
            // Both confirm and cancel return to the list, before the action so that an error
            // alert of the action shows over the list.
            vFTP.getDisplay().setCurrent(this);
            // Confirm reruns the pending action, whose pendingCommandId still matches so it takes
            // its acting branch; cancel only returns to the list.
            switch (commandId) {
                case confirmCommandId:
                    switch (pendingCommandId) {
                        case downloadCommandId:
                            requestDownload();
                            break;
                        case mkdirCommandId:
                            makeDirectory();
                            break;
                        case uploadCommandId:
                            requestUpload();
                            break;
                        case renameCommandId:
                            renameEntry();
                            break;
                        case deleteCommandId:
                            deleteEntry();
                            break;
                    }
            }
            // Cleared after confirm or cancel, so the next command starts with its first pass.
            pendingCommandId = 0;
        } else if (displayable == progressForm) {
            switch (commandId) {
                case stopCommandId:
                    // Only clears transferring; the running copy loop sees it and ends.
                    cancelTransfer();
                    break;
            }
        } else if (displayable == propertiesForm) {
            switch (commandId) {
                case confirmCommandId:
                    // Permissions go to the row still selected, then the listing reloads keeping
                    // that selection.
                    returnToList();
                    applyPermissions();
                    reloadListing();
                    break;
                case cancelCommandId:
                    returnToList();
                    break;
            }
        }
    }

    public void deleteEntry() {
        // The first pass only asks for confirmation; the text box content is not read on the
        // second.
        if (pendingCommandId != deleteCommandId) {
            pendingCommandId = deleteCommandId;
            showInputBox(Messages.confirmTitle, Messages.confirmText);
        } else {
            try {
                FtpEntry entry = (FtpEntry) entries.elementAt(getSelectedIndex());
                // Type 45 entries are deleted as files and type 100 as directories; other types
                // are left alone, though the listing still reloads.
                if (entry.getType() == 45) {
                    session.delete(entry.getName());
                } else if (entry.getType() == 100) {
                    session.removeDirectory(entry.getName());
                }
                reloadListing();
            } catch (IOException ex) {
                showException(ex);
            }
        }
    }

    public void requestDownload() {
        FtpEntry entry = (FtpEntry) entries.elementAt(getSelectedIndex());
        // Only type 45 entries are downloaded; any other type gets the notFile error.
        if (entry.getType() == 45) {
            if (pendingCommandId != downloadCommandId) {
                pendingCommandId = downloadCommandId;
                showInputBox(Messages.confirmDownload, entry.getName());
            } else {
                // The download command id doubles as the task code that run sends to downloadFile.
                pendingTask = downloadCommandId;
                new Thread(this).start();
                Thread.yield(); // hopefully, the thread will start
            }
        } else {
            showErrorMessage(Messages.notFile);
        }
    }

    /**
     * Runs on a worker thread, copying the selected remote file to the local path typed in the
     * text box.
     */
    private void downloadFile() {
        try {
            transferring = true;
            String name = ((FtpEntry)
                    entries.elementAt(getSelectedIndex())).getName();
            // The size reported by the server bounds the copy loop, which moves one byte per pass.
            long size = session.getFileSize(name);
            startProgress(Messages.download, name, size);
            InputStream inputStream = session.openDownload(name);
            StreamConnection connection = (StreamConnection) Connector.open(
                    "file://" + inputBox.getString());
            OutputStream outputStream = connection.openOutputStream();
            long position = 0;
            for (; transferring && position < size; ++position) {
                outputStream.write(inputStream.read());
                // Updates at each position whose low eight bits are zero, i.e. 0, 256, 512 and so
                // on, to limit screen work.
                if (size != 0 && (position & 0xFF) == 0) {
                    updateProgress(position);
                }
            }
            // After Stop the title keeps the operation name instead of OK.
            if (transferring) {
                // successfully transferred
                progressForm.setTitle(Messages.ok);
            }
            // Cleanup runs after Stop as well as after completion, then the list reloads with its
            // selection and is shown.
            session.finish();
            inputStream.close();
            outputStream.close();
            connection.close();
            transferring = false;
            reloadListing();
            showListScreen();
        } catch (IOException ex) {
            showException(ex);
        }
    }

    private void showListScreen() {
        vFTP.getDisplay().setCurrent(this);
    }

    private void returnToList() {
        vFTP.getDisplay().setCurrent(this);
    }


    public void loadListing() {
        // Rows are cleared on the caller's thread before the worker starts filling them.
        pendingTask = stateListing;
        clearEntries();
        new Thread(this).start();
        Thread.yield(); // hopefully, the thread will start
    }

    /**
     * Worker body for a listing: fills rows from the session, restores the saved row and then sets
     * the title to the current path.
     */
    private void fetchListing() {
        try {
            transferring = true;
            setTitle(Messages.loading);
            FtpEntry entry;
            // Reads entries until the session returns null or Stop clears transferring.
            while (transferring && (entry = session.nextEntry()) != null) {
                addEntry(entry);
                // Shows the list row count minus one.
                statusTicker.setString(String.valueOf(size() - 1));
                // Restores the saved row once it exists, e.g. savedIndex 3 is selected when the
                // fourth entry arrives, provided the selection is still on row 0.
                if (getSelectedIndex() == 0 && savedIndex == entries.size() - 1) {
                    setSelectedIndex(savedIndex, true);
                }
            }
            transferring = false;
            // No row index is -2, so the status thread rewrites the ticker for the current row.
            lastSelected = -2;
            updateTitle();
        } catch (IOException ex) {
            showException(ex);
        }
    }

    public void makeDirectory() {
        if (pendingCommandId != mkdirCommandId) {
            pendingCommandId = mkdirCommandId;
            showInputBox(Messages.nameTitle, null);
        } else {
            try {
                // The box text names the new directory; the reload keeps the current selection.
                session.createDirectory(inputBox.getString());
                savedIndex = getSelectedIndex();
                reloadListing();
            } catch (IOException ex) {
                showException(ex);
            }
        }
    }


    /**
     * Opens a new session, starts the status thread and then the first listing, in that order.
     */
    public void connect(final String host, final String username, final String password) {
        try {
            // Kept from the first connect, so reconnecting still returns to the original screen.
            if (returnDisplayable == null) {
                returnDisplayable = vFTP.getDisplay().getCurrent();
            }
            // Ends any previous session and clears the list before opening the new one.
            disconnect();
            setTitle(Messages.connecting);
            vFTP.getDisplay().setCurrent(this);
            session = new FtpSession(host, username, password);
            currentPath = session.getCurrentPath();
            // The status thread must read this before reloadListing sets the listing task
            // below.
            pendingTask = stateUpdatingStatus;
            new Thread(this).start();
            Thread.yield(); // hopefully, the thread will start
            // Spins until the status thread has read and reset pendingTask, so that thread cannot
            // take the listing task that reloadListing sets next.
            while (pendingTask == stateUpdatingStatus) {
                Thread.yield();
            }
            reloadListing();
        } catch (IOException ex) {
            // Disconnect runs first so the alert follows the return screen.
            disconnect();
            showErrorMessage(Messages.error + ": " + ex.getMessage());
        }
    }

    private void openSelected() {
        int index = getSelectedIndex();
        if (index != -1) {
            FtpEntry entry = (FtpEntry) entries.elementAt(index);
            // Type 45 asks to download and type 100 enters the directory; other types do nothing.
            switch (entry.getType()) {
                case 45:
                    requestDownload();
                    break;
                case 100:
                    changeDirectory(entry.getName());
                    break;
            }
        }
    }

    /**
     * Prefills and shows the shared text box; its commands come back to commandAction.
     */
    public void showInputBox(String title, String text) {
        inputBox.setTitle(title);
        // MicroEmulator's TextBox rejects the null that MIDP allows for an empty box.
        inputBox.setString(text == null ? "" : text);
        vFTP.getDisplay().setCurrent(inputBox);
    }

    public void updateTitle() {
        try {
            // If this fails, the previous currentPath stays as the title.
            currentPath = session.getCurrentPath();
        } catch (IOException ex) {
            showException(ex);
        }
        setTitle(currentPath);
    }

    public void reloadListing() {
        // lastSelected and savedIndex both take the current row for fetchListing to restore; both
        // are -1 when nothing is selected.
        lastSelected = getSelectedIndex();
        savedIndex = lastSelected;
        loadListing();
    }

    public void renameEntry() {
        // The name is read on both passes, so the selected row must be unchanged at confirm.
        String name = ((FtpEntry) entries.elementAt(getSelectedIndex())).getName();
        if (pendingCommandId != renameCommandId) {
            pendingCommandId = renameCommandId;
            showInputBox(Messages.nameTitle, name);
        } else {
            try {
                // The confirmed box text is the new name.
                session.renameFile(name, inputBox.getString());
                reloadListing();
            } catch (IOException ex) {
                showException(ex);
            }
        }
    }

    public void run() {
        // Read once and reset at once, so the next starter can set its own task.
        int task = pendingTask;
        pendingTask = stateNone;
        try {
            switch (task) {
                case stateListing:
                    fetchListing();
                    break;
                case stateUpdatingStatus:
                    updateStatusLoop();
                    break;
                case downloadCommandId:
                    downloadFile();
                    break;
                case uploadCommandId:
                    uploadFile();
                    break;
            }
        } catch (Exception e) {
            // Exceptions not handled inside the task are only logged.
            vFTP.log(e.toString());
        }
    }

    private void applyPermissions() {
        try {
            // The digits are passed as typed, together with the selected entry's name.
            session.changePermissions(permissionsField.getString(),
                    ((FtpEntry) entries.elementAt(getSelectedIndex())).getName());
        } catch (IOException ex) {
            showException(ex);
        }
    }

    private void updateProgress(long value) {
        // Label shows the position against the gauge maximum, e.g. "512 / 1000".
        progressGauge.setLabel(Long.toString(value)
                + " / " + Integer.toString(progressGauge.getMaxValue()));
        progressGauge.setValue((int) value);
    }

    private void startProgress(String formTitle, String name, long size) {
        progressForm.setTitle(formTitle);
        progressTicker.setString(name);
        progressGauge.setLabel(Messages.loading);
        progressGauge.setValue(0);
        // The gauge range is an int, so the size is cast; it is at least 1, as a gauge takes no
        // zero maximum.
        progressGauge.setMaxValue((int) Math.max(size, 1));
        vFTP.getDisplay().setCurrent(progressForm);
    }

    /**
     * Fills the properties form from the selected entry; only the permissions field is editable.
     */
    private void showProperties() {
        FtpEntry entry = (FtpEntry) entries.elementAt(getSelectedIndex());
        propertiesForm.setTitle(entry.getName());
        sizeItem.setText(Long.toString(entry.getSize()));
        dateItem.setText(entry.getDate());
        ownerItem.setText(entry.getOwner());
        // The mode is written in base 8, so mode 420 appears as 644.
        permissionsField.setString(Long.toString(entry.getMode(), 8));
        vFTP.getDisplay().setCurrent(propertiesForm);
    }

    // Keeps the status ticker in sync with the selected entry while connected.
    private void updateStatusLoop() {
        // Busy loop that yields each pass until disconnect nulls the session.
        while (null != session) {
            try {
                if (!transferring) {
                    int index = getSelectedIndex();
                    // Acts only when a row is selected and differs from the one last shown.
                    if (index != -1 && index != lastSelected) {
                        // Checks the index against the row count before reading entries.
                        if (index < size()) {
                            FtpEntry entry = (FtpEntry) entries.elementAt(index);
                            String status = " ";
                            switch (entry.getType()) {
                                // Link entries put their target first.
                                case 108: // link
                                    status += entry.getLinkTarget() + " ";
                                    break;
                            }
                            // Appends permissions, date, a colon, owner and the mode in octal.
                            status += entry.getPermissions() + " "
                                    + entry.getDate()
                                    + ':' + entry.getOwner() + " "
                                    + Integer.toOctalString(entry.getMode());
                            statusTicker.setString(status);
                            lastSelected = index;
                        } else {
                            statusTicker.setString("");
                        }
                    }
                }
                Thread.yield();
            } catch (Exception e) {
                vFTP.log(e.toString());
            }
        }
    }

    public void cancelTransfer() {
        transferring = false;
    }

    public void requestUpload() {
        int index = getSelectedIndex();
        String defaultName = null;
        if (index != -1) {
            // The selected name fills the box; with no selection it starts empty.
            defaultName = ((FtpEntry) entries.elementAt(index)).getName();
        }
        if (pendingCommandId != uploadCommandId) {
            pendingCommandId = uploadCommandId;
            showInputBox(Messages.nameTitle, defaultName);
        } else {
            // Task code that run sends to uploadFile.
            pendingTask = uploadCommandId;
            new Thread(this).start();
            Thread.yield(); // hopefully, the thread will start
        }
    }

    /**
     * Runs on a worker thread, sending the local file named in the text box to the server under
     * that name.
     */
    private void uploadFile() {
        try {
            transferring = true;
            String fileName = inputBox.getString();
            FileConnection connection = (FileConnection) Connector.open(
                    "file://" + fileName);
            OutputStream outputStream = session.openUpload(fileName);
            InputStream inputStream = connection.openInputStream();
            // The transfer length is the local file's size.
            long size = connection.fileSize();
            startProgress(Messages.upload, fileName, size);
            long position = 0;
            // Same byte-at-a-time copy and 256-byte progress step as downloadFile.
            for (; transferring && position < size; ++position) {
                outputStream.write(inputStream.read());
                if (size != 0 && (position & 0xFF) == 0) {
                    updateProgress(position);
                }
            }
            if (transferring) {
                // successfully transferred
                progressForm.setTitle(Messages.ok);
            }
            // Cleanup and reload run after Stop as well as after a finished copy.
            session.finish();
            inputStream.close();
            outputStream.close();
            connection.close();
            transferring = false;
            reloadListing();
            showListScreen();
        } catch (IOException ex) {
            showException(ex);
        }
    }
}
