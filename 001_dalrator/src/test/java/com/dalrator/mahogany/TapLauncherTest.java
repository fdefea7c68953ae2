package com.dalrator.mahogany;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrator.mahogany.SessionTest.Appliance.le;

import com.dalrator.resmgr.ResourceMgr;
import com.dalrator.resmgr.VersionResMgr;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The two local peer links: a TAP automation peer logs the viewer in with its credentials, reads
 * the connection events and dialog reports, asks for the frame rate and types a key; a launcher
 * peer hands over server and credentials, reads the answer, and the viewer closes when it goes
 * away. The tests play both peers and the appliance on loopback ports. Needs a display (Xvfb).
 */
class TapLauncherTest {

    static final Charset UTF32 = Charset.forName("UTF-32LE");

    /** A length-prefixed 508-byte UTF-32LE field, as Helper.readUTFBuf reads it. */
    static void putWide(ByteBuffer b, String s) {
        b.putInt(s.length()).put(Arrays.copyOf(s.getBytes(UTF32), 508));
    }

    static String wide(ByteBuffer b) {
        int len = b.getInt();
        byte[] f = new byte[508];
        b.get(f);
        return new String(f, 0, len * 4, UTF32);
    }

    /** A local peer the viewer connects to: the tests accept it and read what it sends. */
    static class Peer {
        final ServerSocket server;
        Socket socket;
        DataInputStream in;

        Peer() throws IOException {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        }

        void accept() throws IOException {
            server.setSoTimeout(15000);
            socket = server.accept();
            socket.setSoTimeout(15000);
            in = new DataInputStream(socket.getInputStream());
        }

        ByteBuffer read(int n) throws IOException {
            ByteBuffer b = le(n);
            in.readFully(b.array());
            return b;
        }

        void close() throws IOException {
            if (socket != null)
                socket.close();
            server.close();
        }
    }

    SessionTest.Appliance appliance;
    Peer peer;
    SessionTest.TestViewer viewer;
    Thread session;

    @BeforeEach
    void setUp() throws IOException {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        appliance = new SessionTest.Appliance();
        peer = new Peer();
        viewer = new SessionTest.TestViewer();
    }

    @AfterEach
    void tearDown() throws Exception {
        SessionTest.endSession(viewer, session);
        peer.close();
        appliance.close();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    void start() {
        session = new Thread(viewer, "viewer-main");
        session.start();
    }

    /** The payload of the last TAP message read. */
    ByteBuffer payload;

    /** Reads TAP messages (event, size, param, payload) until the one with this event. */
    long[] tapUntil(int event, StringBuilder dialogs) throws IOException {
        while (true) {
            ByteBuffer h = peer.read(16);
            int ev = h.getInt(), size = h.getInt();
            long param = h.getLong();
            payload = peer.read(size);
            if (ev == 0x40)
                dialogs.append(Long.toHexString(param)).append(' ');
            if (ev == event)
                return new long[] { size, param };
        }
    }

    @Test
    void tapPeerLogsInAsksForTheFrameRateAndTypesAKey() throws Exception {
        viewer.server.setParam("127.0.0.1");
        viewer.port.setParam(String.valueOf(appliance.server.getLocalPort()));
        viewer.tapPort.setParam(String.valueOf(peer.server.getLocalPort()));
        start();
        peer.accept();

        ByteBuffer version = peer.read(16 + 528);
        assertEquals(0, version.getInt());
        assertEquals(528, version.getInt());
        version.getLong();
        assertEquals(VersionResMgr.getInstance().getResourceString("version"), wide(version));

        ByteBuffer cred = le(16 + 2 * 512);
        cred.putInt(0x80000002).putInt(1016).putLong(0);
        putWide(cred, "admin");
        putWide(cred, "secret");
        OutputStream out = peer.socket.getOutputStream();
        out.write(cred.array());

        StringBuilder dialogs = new StringBuilder();
        tapUntil(0x11, dialogs);                                // token connected
        tapUntil(0x14, dialogs);                                // video connected
        assertEquals(1, tapUntil(0x50, dialogs)[1]);            // full control
        tapUntil(0x17, dialogs);                                // KM connected
        assertTrue(dialogs.toString().contains("70 "), "main window reported: " + dialogs);

        out.write(le(16).putInt(0x80000105).putInt(0).putLong(0).array());
        assertEquals(16, tapUntil(0x106, dialogs)[0]);
        // The screen dump's geometry: 640x480 in the mode the appliance set, once it is set.
        CConn cc = viewer.getCConn();
        SessionTest.waitFor(() -> cc.desktop != null && cc.desktop.getPBI().getScreenMode() == 0x100, 10000);
        out.write(le(16).putInt(0x80000102).putInt(0).putLong(0).array());
        tapUntil(0x104, dialogs);
        assertEquals(640, payload.getShort(0));
        assertEquals(0x100, payload.getShort(4));

        byte[] keyA = { 0, 0, 4, 0, 0, 0, 0, 0 };
        ByteBuffer key = le(24).putInt(0x80000300).putInt(8).putLong(0).put(keyA);
        out.write(key.array());
        byte[] frame;
        do {
            frame = appliance.kmFrames.poll(10, TimeUnit.SECONDS);
            assertNotNull(frame, "key report on the KM link");
        } while (frame[0] != 6);
        assertEquals(1, frame[4], "keyboard endpoint");
        assertArrayEquals(keyA, Arrays.copyOfRange(frame, 16, 24));

        // Without full control the key is dropped, and the next request is still understood.
        cc.m_hasFullControl = false;
        appliance.kmFrames.clear();
        out.write(key.array());
        out.write(le(16).putInt(0x80000105).putInt(0).putLong(0).array());
        assertEquals(16, tapUntil(0x106, dialogs)[0]);
        assertTrue(appliance.kmFrames.stream().noneMatch(f -> f[0] == 6), "no key report");
    }

    @Test
    void tapPeerGoingAwayLeavesTheSessionRunning() throws Exception {
        viewer.server.setParam("127.0.0.1");
        viewer.port.setParam(String.valueOf(appliance.server.getLocalPort()));
        viewer.user.setParam("admin");
        viewer.password.setParam("secret");
        viewer.tapPort.setParam(String.valueOf(peer.server.getLocalPort()));
        start();
        peer.accept();
        tapUntil(0x17, new StringBuilder());                    // logged in without TAP credentials
        CConn cc = viewer.getCConn();
        peer.socket.close();
        SessionTest.waitFor(() -> !cc.isTapEnabled(), 20000);
        assertTrue(!cc.isTapEnabled());
        assertTrue(cc.isHandshakeComplete() && !cc.isClosed());
        assertEquals(0, viewer.exits);
    }

    ByteBuffer launcherRequest(String password) {
        ByteBuffer b = le(16 + 512 + 16 + 512 + 16 + 512 + 512);
        b.putInt(-1).putInt(0).putInt(b.capacity() - 16).putInt(0);
        putWide(b, "1.0");
        b.putShort((short)1).putShort((short)0).putInt(7).put(new byte[8]);
        putWide(b, "127.0.0.1");
        b.putShort((short)appliance.server.getLocalPort()).put((byte)4).put((byte)0).put(new byte[12]);
        putWide(b, "admin");
        putWide(b, password);
        return b;
    }

    /** The launcher's answer: version text, then error text and code. */
    Object[] launcherResponse() throws IOException {
        ByteBuffer h = peer.read(16);
        ByteBuffer b = peer.read(h.getInt(8));
        String version = wide(b);
        b.position(b.position() + 16);
        String error = wide(b);
        return new Object[] { version, error, b.getInt() };
    }

    @Test
    void launcherRequestStartsTheSessionAndItsEndClosesTheViewer() throws Exception {
        viewer.launcherPort.setParam(String.valueOf(peer.server.getLocalPort()));
        start();
        peer.accept();
        peer.socket.getOutputStream().write(launcherRequest("secret").array());
        Object[] resp = launcherResponse();
        assertEquals(VersionResMgr.getInstance().getResourceString("version"), resp[0]);
        assertEquals(0, resp[2]);
        SessionTest.waitFor(() -> viewer.getCConn().isHandshakeComplete(), 15000);
        assertTrue(viewer.getCConn().isHandshakeComplete());

        // The viewer notices the end once its read retries (8 s) are used up.
        peer.socket.close();
        SessionTest.waitFor(() -> viewer.exits > 0, 20000);
        assertTrue(viewer.getCConn().isClosed());
        assertEquals(1, viewer.exits);
    }

    @Test
    void refusedLauncherLoginIsAnsweredWithTheError() throws Exception {
        viewer.launcherPort.setParam(String.valueOf(peer.server.getLocalPort()));
        start();
        peer.accept();
        peer.socket.getOutputStream().write(launcherRequest("wrong").array());
        // The answer follows the message box the user dismisses.
        assertNotNull(SessionTest.dismissMessage(15000), "message box");
        Object[] resp = launcherResponse();
        assertEquals(ResourceMgr.getInstance().getResourceString("err.credentials"), resp[1]);
        assertEquals(1, resp[2]);
        session.join(15000);
        assertEquals(1, viewer.exits);
    }
}
