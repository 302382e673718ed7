/*
 * Tests FtpSession alone against the local server, without the emulator. The greeting here spans
 * two lines, and it must be read whole so that each later reply lines up with its command. An
 * error reply must raise an IOException with its text while the control connection stays usable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FtpSession's reply handling against pyftpdlib, whose greeting here spans two lines.
 */
public class FtpSessionTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Phone.startServer();
        // docs exists before any test, so MKD of it must fail with 550.
        new File(Phone.serverRoot, "docs").mkdir();
    }

    private static FtpSession login() throws IOException {
        return new FtpSession("127.0.0.1:" + Phone.port, "alice", "secret");
    }

    @Test
    public void multiLineGreetingIsReadWhole() throws Exception {
        FtpSession session = login();
        assertEquals("/", session.getCurrentPath());
        // 257 is PWD's own code; if part of the greeting were left unread, the code would belong
        // to an earlier reply.
        assertEquals(257, session.responseCode);
        session.close();
    }

    @Test
    public void errorRepliesRaiseTheirTextAndTheSessionGoesOn() throws Exception {
        FtpSession session = login();
        try {
            session.createDirectory("docs");
            fail("MKD of an existing directory succeeded");
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("550 "));
            // readReply stores the code before it throws, so responseCode still holds the failed
            // reply's 550.
            assertEquals(550, session.responseCode);
        }
        session.changeDirectory("docs");
        assertEquals("/docs", session.getCurrentPath());
        session.close();
    }
}
