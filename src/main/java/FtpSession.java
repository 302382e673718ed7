import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One FTP session: the control connection and, while a listing or transfer runs, a passive data
 * connection.
 */
public class FtpSession {

    /**
     * Code of the last reply; a 4xx or 5xx reply also raises an IOException with its text.
     */
    public int responseCode;

    /**
     * Commands and replies are logged at this level through vFTP.logIfEnabled.
     */
    private final int protocolLogLevel = 4;

    private StreamConnection control;
    private InputStream controlInput;
    private OutputStream controlOutput;

    private StreamConnection data;
    private InputStream dataInput;
    private OutputStream dataOutput;

    /**
     * True from listDirectory until nextEntry has read the listing to its end.
     */
    private boolean listing;

    /**
     * Connects to host ("name" or "name:port", port 21 when none is given) and logs in.
     */
    public FtpSession(String host, String username, String password) throws IOException {
        if (host.indexOf(':') == -1) {
            host += ":21";
        }
        control = (StreamConnection) Connector.open("socket://" + host);
        controlInput = control.openInputStream();
        controlOutput = control.openOutputStream();
        try {
            readReply();
            send("USER " + username);
            if (readReply().startsWith("331")) {
                // The password is sent but not logged.
                send("PASS " + password, "PASS");
                readReply();
            }
            command("TYPE I");
        } catch (IOException ex) {
            control.close();
            throw ex;
        }
    }

    private void send(String line) throws IOException {
        send(line, line);
    }

    private void send(String line, String logged) throws IOException {
        vFTP.logIfEnabled("> " + logged, protocolLogLevel);
        controlOutput.write((line + "\r\n").getBytes("UTF-8"));
        controlOutput.flush();
    }

    /**
     * Sends a command and returns its reply.
     */
    private String command(String line) throws IOException {
        send(line);
        return readReply();
    }

    /**
     * Reads one reply, all lines of a multi-line one ("123-" up to "123 "), and returns its text.
     */
    private String readReply() throws IOException {
        String line = readControlLine();
        StringBuffer reply = new StringBuffer(line);
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            do {
                line = readControlLine();
                reply.append('\n').append(line);
            } while (!line.startsWith(end));
        }
        responseCode = Integer.parseInt(line.substring(0, 3));
        if (responseCode >= 400) {
            throw new IOException(reply.toString());
        }
        return reply.toString();
    }

    private String readControlLine() throws IOException {
        String line = readLine(controlInput);
        if (line == null) {
            throw new IOException("Connection closed");
        }
        vFTP.logIfEnabled(line, protocolLogLevel);
        return line;
    }

    /**
     * Reads a line without its CR LF; null at the end of the stream.
     */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = input.read()) != '\n') {
            if (c == -1) {
                if (bytes.size() == 0) {
                    return null;
                }
                break;
            }
            if (c != '\r') {
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /**
     * Opens a passive data connection to the address and port of the 227 reply,
     * "227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)".
     */
    private void openData() throws IOException {
        String reply = command("PASV");
        int[] numbers = new int[6];
        int position = reply.indexOf('(') + 1;
        for (int i = 0; i < 6; ++i) {
            int end = reply.indexOf(i < 5 ? ',' : ')', position);
            numbers[i] = Integer.parseInt(reply.substring(position, end).trim());
            position = end + 1;
        }
        data = (StreamConnection) Connector.open("socket://" + numbers[0] + "." + numbers[1]
                + "." + numbers[2] + "." + numbers[3] + ":" + (numbers[4] * 256 + numbers[5]));
    }

    private void closeData() throws IOException {
        if (dataInput != null) {
            dataInput.close();
            dataInput = null;
        }
        if (dataOutput != null) {
            dataOutput.close();
            dataOutput = null;
        }
        if (data != null) {
            data.close();
            data = null;
        }
    }

    public String getCurrentPath() throws IOException {
        // 257 "/path" is the current directory.
        String reply = command("PWD");
        return reply.substring(reply.indexOf('"') + 1, reply.lastIndexOf('"'));
    }

    public void changeDirectory(String name) throws IOException {
        command("CWD " + name);
    }

    public void createDirectory(String name) throws IOException {
        command("MKD " + name);
    }

    public void delete(String name) throws IOException {
        command("DELE " + name);
    }

    public void removeDirectory(String name) throws IOException {
        command("RMD " + name);
    }

    public void renameFile(String from, String to) throws IOException {
        command("RNFR " + from);
        command("RNTO " + to);
    }

    public void changePermissions(String mode, String name) throws IOException {
        command("SITE CHMOD " + mode + " " + name);
    }

    /**
     * Starts a listing of the current directory, which nextEntry then reads.
     */
    public void listDirectory() throws IOException {
        openData();
        command("LIST -a");
        dataInput = data.openInputStream();
        listing = true;
    }

    /**
     * Returns the next entry of the open listing, starting one when none is open; at its end,
     * finishes the transfer and returns null.
     */
    public FtpEntry nextEntry() throws IOException {
        if (!listing) {
            listDirectory();
        }
        String line;
        while ((line = readLine(dataInput)) != null) {
            FtpEntry entry = FtpEntry.parse(line);
            if (entry != null) {
                return entry;
            }
        }
        listing = false;
        finish();
        return null;
    }

    public long getFileSize(String name) throws IOException {
        // 213 size
        return Long.parseLong(command("SIZE " + name).substring(4).trim());
    }

    public InputStream openDownload(String name) throws IOException {
        openData();
        command("RETR " + name);
        return dataInput = data.openInputStream();
    }

    public OutputStream openUpload(String name) throws IOException {
        openData();
        command("STOR " + name);
        return dataOutput = data.openOutputStream();
    }

    /**
     * Closes the data connection and reads the transfer's closing reply; the 426 of a stopped
     * transfer is not raised.
     */
    public void finish() throws IOException {
        closeData();
        try {
            readReply();
        } catch (IOException ex) {
            if (responseCode != 426) {
                throw ex;
            }
        }
    }

    public void close() throws IOException {
        try {
            command("QUIT");
        } finally {
            closeData();
            control.close();
        }
    }
}
