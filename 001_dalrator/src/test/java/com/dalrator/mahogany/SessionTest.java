/*
 * A peer thread set plays the appliance on one loopback port and the viewer's real session thread
 * logs in against it. Appliance hands out random tokens on the token connection, checks them on
 * the video connection before sending the login frames and a single-colour 640x480 picture, and
 * queues every frame from the KM connection for tests to read. TestViewer records exit calls so
 * tests can count them. setUp saves the settings file before each test and tearDown ends the
 * session before restoring it. The static helpers (waitFor, dismissMessage, endSession,
 * openKmLink, normalConn, startStandIn) are shared with the other test classes.
 */
package com.dalrator.mahogany;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.dalrator.helper.Helper;
import com.dalrator.resmgr.SettingsResMgr;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The start job: the viewer logs in to a peer playing the appliance (token, video and KM channels
 * as agreed), the desktop gets the mode and the picture; a refused login, a server disconnect and
 * a second close end the session once with code 0. Needs a display (Xvfb). Its appliance, viewer
 * and helpers serve the other test classes too.
 */
public class SessionTest {

    /**
     * Fills every pixel of the default picture, so any sampled pixel, such as the centre, must
     * match it.
     */
    static final int COLOUR = 0x336699;

    /** The appliance side of the agreed channels, on one loopback port; the KM frames are kept. */
    static class Appliance implements AutoCloseable {
        final ServerSocket server;
        /**
         * Accepted sockets are kept so close can cut connections whose serve threads are blocked
         * in reads.
         */
        final List<Socket> sockets = new ArrayList<Socket>();
        /**
         * Tokens issued on the token connection and looked up on the video connection; the two are
         * served on different threads, hence the locking.
         */
        final List<byte[]> tokens = new ArrayList<byte[]>();
        /**
         * Filled by a serve thread and drained by tests, which poll it with timeouts.
         */
        final BlockingQueue<byte[]> kmFrames = new LinkedBlockingQueue<byte[]>();
        /**
         * Set by the test thread before start and read on a serve thread, hence volatile.
         */
        volatile boolean disconnectAfterPicture;
        final int colour;

        Appliance() throws IOException {
            this(0, COLOUR);
        }

        /** On a given port (0: any free one), the picture in the given colour. */
        Appliance(int port, int colour) throws IOException {
            this.colour = colour;
            server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
            // Each accepted connection gets its own thread, so the token connection stays open
            // while the video and KM connections are served. The loop ends when close shuts the
            // server socket and accept throws.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        synchronized (sockets) { sockets.add(s); }
                        new Thread(() -> serve(s)).start();
                    }
                } catch (IOException e) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        int port() { return server.getLocalPort(); }

        void serve(Socket s) {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                byte[] pre = new byte[8];
                in.readFully(pre);
                // The second preamble byte chooses the role: 0x20 token, 0x00 video, 0x10 KM; any
                // other value only drains input.
                if (pre[1] == 0x20) {
                    byte[] cred = new byte[48];
                    in.readFully(cred);
                    // The first 16 bytes are the user and the next 32 the password. trim removes
                    // every character at or below U+0020, so NUL padding is dropped as well as
                    // spaces.
                    boolean ok = new String(cred, 0, 16).trim().equals("admin") && new String(cred, 16, 32).trim().equals("secret");
                    out.write(ok ? 0 : 1);
                    // Every request byte of 1 gets a fresh random 20-byte token; any other byte or
                    // end of stream ends the loop.
                    while (ok && in.read() == 1) {
                        byte[] token = new byte[20];
                        new Random().nextBytes(token);
                        synchronized (tokens) { tokens.add(token); }
                        out.write(token);
                    }
                } else if (pre[1] == 0x00) {
                    assertEquals(0xDD, in.readUnsignedByte());
                    // Four ints give, in order, the lengths of user, token, config and key, which
                    // follow the header with 128 more bytes after them.
                    ByteBuffer h = le(20);
                    in.readFully(h.array());
                    h.getInt();
                    byte[] user = new byte[h.getInt()];
                    byte[] token = new byte[h.getInt()];
                    byte[] config = new byte[h.getInt()];
                    byte[] key = new byte[h.getInt()];
                    in.readFully(user);
                    in.readFully(token);
                    in.readFully(config);
                    in.readFully(key);
                    in.readFully(new byte[128]);
                    boolean known;
                    // A token counts only if it is byte-for-byte equal to one issued by this
                    // appliance.
                    synchronized (tokens) { known = tokens.stream().anyMatch(t -> Arrays.equals(t, token)); }
                    if (!known) {
                        out.write(disconnect("bad token"));
                    } else {
                        // Sizes add up exactly: 33 = 1 + 32 padded text, 14 = 1 + 4 + 4 + 5 for
                        // "admin", 10 = 1 + 4 + 5, 9 = 1 + 4 shorts. Together these frames give
                        // the viewer the 640x480 size and 32 bits per pixel that
                        // loginShowsTheAppliancesScreen checks.
                        ByteBuffer b = le(33);
                        b.put((byte)0xC8).put(String.format("%-32s", "stand kvms lbw").getBytes());
                        out.write(b.array());
                        b = le(14);
                        b.put((byte)0xC5).putInt(0x000080E7).put((byte)5).put((byte)0).put((byte)0x83).put((byte)0).put("admin".getBytes());
                        out.write(b.array());
                        b = le(10);
                        b.put((byte)0xC2).putInt(5).put("1.2.3".getBytes());
                        out.write(b.array());
                        b = le(9);
                        b.put((byte)0xE1).putShort((short)0x100).putShort((short)640).putShort((short)480).putShort((short)32);
                        out.write(b.array());
                        // 1 + 4 + 16 + 4 + 1,228,800 = 1,228,825 bytes. The 4-byte length before
                        // the pixels holds the pixel byte count only.
                        b = le(1 + 4 + 16 + 4 + 640 * 480 * 4);
                        b.put((byte)0xE2).putShort((short)0x100).put((byte)0).put((byte)0);
                        b.putLong(0).putShort((short)0).putShort((short)0).putShort((short)640).putShort((short)480);
                        b.putInt(640 * 480 * 4);
                        // 307,200 pixels, each written as a little-endian int of the colour.
                        for (int i = 0; i < 640 * 480; i++)
                            b.putInt(colour);
                        out.write(b.array());
                        if (disconnectAfterPicture)
                            out.write(disconnect("Session ended by the appliance"));
                    }
                } else if (pre[1] == 0x10) {
                    // Each KM frame has a 16-byte header whose int at offset 8 is the payload
                    // length; a length of 8 gives a 24-byte frame. End of stream ends the loop
                    // through the caught exception.
                    while (true) {
                        ByteBuffer h = le(16);
                        in.readFully(h.array());
                        byte[] frame = Arrays.copyOf(h.array(), 16 + h.getInt(8));
                        in.readFully(frame, 16, frame.length - 16);
                        kmFrames.add(frame);
                    }
                }
                // Drains input until the viewer closes the socket, so the appliance never ends a
                // connection first unless told to.
                while (in.read(new byte[4096]) >= 0)
                    ;
            } catch (Exception e) {
            }
        }

        /**
         * array() returns the whole backing array, so callers that fill all n bytes send them
         * regardless of position.
         */
        static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

        static byte[] disconnect(String text) {
            // 7 + n bytes: tag, int 1, text length as a short, text; "bad token" gives 16 bytes.
            ByteBuffer b = le(7 + text.length());
            b.put((byte)0xC6).putInt(1).putShort((short)text.length()).put(text.getBytes());
            return b.array();
        }

        public void close() throws IOException {
            // Closing the server socket ends the accept loop; closing each accepted socket
            // unblocks its serve thread.
            server.close();
            synchronized (sockets) {
                for (Socket s : sockets)
                    s.close();
            }
        }
    }

    /** The viewer with its exit kept from ending the test JVM. */
    public static class TestViewer extends MahoganyViewer {
        static final long serialVersionUID = 1L;
        /**
         * Counts exit calls so tests can prove that the session ended exactly once; exitCode stays
         * -1 until the first exit.
         */
        volatile int exits;
        volatile int exitCode = -1;

        protected void exit(int code) {
            exits++;
            exitCode = code;
        }
    }

    Appliance peer;
    TestViewer viewer;
    Thread session;
    /** The settings file, put back after each test: the login dialogs write their history to it. */
    Path settingsFile;
    byte[] savedSettings;

    @BeforeEach
    void setUp() throws IOException {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        settingsFile = Paths.get(Helper.getResourcePath(new StringBuffer(SettingsResMgr.SETTINGS_FILE)).toString());
        // The raw bytes are saved so tearDown can restore the file exactly.
        savedSettings = Files.readAllBytes(settingsFile);
        peer = new Appliance();
        viewer = new TestViewer();
        viewer.server.setParam("127.0.0.1");
        viewer.port.setParam(String.valueOf(peer.port()));
        viewer.user.setParam("admin");
    }

    @AfterEach
    void tearDown() throws Exception {
        // The session is ended first so no dialog writes the settings file after it is restored.
        endSession(viewer, session);
        peer.close();
        Files.write(settingsFile, savedSettings);
        SettingsResMgr.recycle();
    }

    /** Closes the viewer's session, if it started one, and waits for its thread. */
    static void endSession(MahoganyViewer viewer, Thread session) throws InterruptedException {
        if (viewer.getCConn() != null)
            viewer.getCConn().close();
        if (session != null)
            session.join(20000);
    }

    void start(String password) {
        viewer.password.setParam(password);
        session = new Thread(viewer, "viewer-main");
        session.start();
    }

    public static void waitFor(java.util.function.BooleanSupplier cond, long ms) throws InterruptedException {
        // The condition is checked at least once and then every 50 ms; a timeout returns normally,
        // so callers assert afterwards.
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(50);
    }

    /** Starts the appliance stand-in (stubs/) on a free loopback port with these options; returns the port. */
    public static int startStandIn(String... options) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String[] args = new String[options.length + 2];
        args[0] = "--port";
        args[1] = String.valueOf(port);
        System.arraycopy(options, 0, args, 2, options.length);
        Thread t = new Thread(() -> {
            try {
                appliance.Appliance.main(args);
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
        // Ready once a loopback connection succeeds; the port is returned even if that never
        // happened within 10 s.
        waitFor(() -> {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 10000);
        return port;
    }

    /** Brings up the connection's KM link over loopback; returns the appliance's end. */
    static Socket openKmLink(CConn cc) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        Socket applianceEnd;
        // The temporary server socket only pairs the two ends and closes at the end of the try;
        // the accepted sockets stay open.
        try (ServerSocket server = new ServerSocket(0, 1, lo)) {
            Socket viewerEnd = new Socket(lo, server.getLocalPort());
            applianceEnd = server.accept();
            // Reads on the appliance end fail after 5 s instead of blocking a test.
            applianceEnd.setSoTimeout(5000);
            cc.setUSBKMEnabled(true);
            cc.m_khKMMsgHandler = new KHMsgHandler(cc, viewerEnd, 0);
        }
        // The handler is started only after it is installed on the connection.
        cc.m_khKMMsgHandler.start();
        return applianceEnd;
    }

    /** A connection already in the normal (connected) state, without a server. */
    static CConn normalConn() {
        return new CConn(new MahoganyViewer()) {
            {
                state_ = RFBSTATE_NORMAL;
            }
        };
    }

    /** Dismisses the first message box that shows up and returns its text. */
    public static String dismissMessage(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 50 ms and takes the first showing dialog that holds a JOptionPane anywhere
        // in its component tree; returns null if none appears within ms.
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = findPane((JDialog)w);
                    if (pane != null) {
                        String text = String.valueOf(pane.getMessage());
                        // Disposed on the event dispatch thread; the text was read beforehand.
                        SwingUtilities.invokeAndWait(() -> w.dispose());
                        return text;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    static JOptionPane findPane(java.awt.Container c) {
        // Depth-first search of nested containers; returns null if no pane is found.
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JOptionPane)
                return (JOptionPane)child;
            if (child instanceof java.awt.Container) {
                JOptionPane p = findPane((java.awt.Container)child);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    int desktopPixel(int x, int y) throws Exception {
        // Paints the desktop into an off-screen 640x480 image on the event dispatch thread and
        // masks off the top byte so the result compares with COLOUR.
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setClip(0, 0, 640, 480);
        SwingUtilities.invokeAndWait(() -> viewer.getCConn().desktop.paint(g));
        return img.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    void loginShowsTheAppliancesScreen() throws Exception {
        start("secret");
        // 32 bits per pixel shows the mode frame has been applied.
        waitFor(() -> viewer.getCConn() != null && viewer.getCConn().desktop != null
                && viewer.getCConn().GetBPP() == 32, 15000);
        CConn cc = viewer.getCConn();
        assertEquals(640, cc.width);
        assertEquals(480, cc.height);
        // The picture may arrive after the mode, so the centre pixel is polled before it is
        // asserted.
        waitFor(() -> {
            try { return desktopPixel(320, 240) == COLOUR; } catch (Exception e) { return false; }
        }, 10000);
        assertEquals(COLOUR, desktopPixel(320, 240));
        assertTrue(cc.viewport.isShowing());
        assertTrue(cc.viewport.getTitle().startsWith("127.0.0.1"));
    }

    @Test
    void loginDialogTakesThePreviousUserChosen() throws Exception {
        // "admin" is the second remembered user; since the appliance accepts only admin, logging
        // in proves index 1 was used.
        SettingsResMgr.getInstance().setResourceValue("prev.user.0", "other");
        SettingsResMgr.getInstance().setResourceValue("prev.user.1", "admin");
        // With no user set the viewer shows the login dialog.
        viewer.user.setParam(null);
        start("");
        ServerDialogKittyHawk[] dlg = new ServerDialogKittyHawk[1];
        waitFor(() -> (dlg[0] = TrustTest.showing(ServerDialogKittyHawk.class)) != null, 15000);
        SwingUtilities.invokeAndWait(() -> {
            dlg[0].m_userCombo.setSelectedIndex(1);
            dlg[0].m_passwdEntry.setText("secret");
            dlg[0].m_okBtn.doClick();
        });
        waitFor(() -> viewer.getCConn().isHandshakeComplete(), 15000);
        assertTrue(viewer.getCConn().isHandshakeComplete(), "logged in as the user chosen");
    }

    @Test
    void serverDialogTakesAPortAbove32767() throws Exception {
        // Linux gives loopback listeners ephemeral ports from 32768 up.
        assertTrue(peer.port() > 32767, "port " + peer.port());
        viewer.server.setParam(null);
        start("");
        ServerDialog[] dlg = new ServerDialog[1];
        waitFor(() -> (dlg[0] = TrustTest.showing(ServerDialog.class)) != null, 15000);
        // Later, not and-wait: a refused port opens a modal message from the click.
        SwingUtilities.invokeLater(() -> {
            dlg[0].m_serverText.setText("127.0.0.1");
            dlg[0].m_serverPortText.setText(String.valueOf(peer.port()));
            dlg[0].m_userName.setText("admin");
            dlg[0].m_passwdEntry.setText("secret");
            dlg[0].m_okBtn.doClick();
        });
        waitFor(() -> viewer.getCConn().isHandshakeComplete(), 15000);
        assertTrue(viewer.getCConn().isHandshakeComplete(), "logged in on the port typed");
    }

    @Test
    void refusedLoginShowsAMessageAndEnds() throws Exception {
        // The appliance answers 1 to the wrong password.
        start("wrong");
        assertTrue(dismissMessage(15000) != null);
        session.join(15000);
        assertEquals(1, viewer.exits);
        assertEquals(0, viewer.exitCode);
        // The login is refused before any viewport is created, and the viewer exits once with code
        // 0.
        assertTrue(viewer.getCConn().viewport == null);
    }

    @Test
    void serverDisconnectShowsItsMessageAndCloses() throws Exception {
        // The disconnect frame follows the picture, and its text is the message the viewer must
        // show.
        peer.disconnectAfterPicture = true;
        start("secret");
        assertEquals("Session ended by the appliance", dismissMessage(20000));
        session.join(15000);
        assertTrue(viewer.getCConn().isClosed());
        assertEquals(1, viewer.exits);
        // Closing leaves the viewport no longer displayable.
        assertTrue(!viewer.getCConn().viewport.isDisplayable());
    }

    @Test
    void closeTwiceFromTwoThreadsEndsOnce() throws Exception {
        start("secret");
        waitFor(() -> viewer.getCConn() != null && viewer.getCConn().isHandshakeComplete(), 15000);
        CConn cc = viewer.getCConn();
        // Two threads call close at the same time; a single exit with code 0 shows that only one
        // of them ended the session.
        Thread other = new Thread(cc::close);
        other.start();
        cc.close();
        other.join(15000);
        session.join(15000);
        assertEquals(1, viewer.exits);
        assertEquals(0, viewer.exitCode);
        assertTrue(!session.isAlive());
    }
}
