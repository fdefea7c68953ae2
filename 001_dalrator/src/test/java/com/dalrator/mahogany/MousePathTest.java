/*
 * Drives DesktopWindow's mouse handlers in each MouseMgr mode and decodes what reaches the
 * appliance. One CConn gets a KM link whose far-end socket is read here as KH frames, while
 * MessageSender writes video-channel messages into an in-memory buffer shown as hex. useMode
 * rebuilds the mouse manager and the desktop for a mode, so each test picks its mode before
 * sending events. closeLinks restores the saved mouse.mode setting and the sender's stream.
 */
package com.dalrator.mahogany;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrator.mouse.MouseMgr;
import com.dalrator.rdr.JavaOutStream;
import com.dalrator.resmgr.SettingsResMgr;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pointer moves and clicks on the desktop in each mouse mode: KH messages on the KM link (ids 15,
 * 16, 17) in modes 0 and 1, Mahogany messages on the video channel (0xB1-0xB5) in mode 2.
 */
class MousePathTest {

    /**
     * Static so one connection and one KM link serve all tests; the tests share the socket's read
     * position.
     */
    static CConn cc;
    static Socket appliance;
    static DataInputStream fromViewer;
    static ByteArrayOutputStream video = new ByteArrayOutputStream();
    static String savedMode;
    static DesktopWindow desktop;

    @BeforeAll
    static void openLinks() throws Exception {
        cc = SessionTest.normalConn();
        cc.m_isMouseEnabled = true;
        cc.m_isHandshakeComplete = true;
        // These sizes are the bounds positions are clamped to.
        cc.width = 640;
        cc.height = 480;
        appliance = SessionTest.openKmLink(cc);
        fromViewer = new DataInputStream(appliance.getInputStream());
        MessageSender.setConn(cc);
        // Video-channel messages now land in the video buffer instead of a socket.
        MessageSender.s_os = new JavaOutStream(video);
        savedMode = SettingsResMgr.getInstance().getResourceString("mouse.mode");
    }

    @AfterAll
    static void closeLinks() throws IOException {
        SettingsResMgr.getInstance().setResourceValue("mouse.mode", savedMode);
        MouseMgr.recycle();
        MessageSender.s_os = null;
        cc.setExitProperly(true);
        appliance.close();
    }

    /** A new desktop whose mouse manager starts in the given settings mode, for a 640x480 screen. */
    static void useMode(int mode) throws Exception {
        SettingsResMgr.getInstance().setResourceValue("mouse.mode", mode);
        // getInstance followed by recycle clears the manager held so far. The desktop built next
        // and the getInstance below then use one made for the mode just set, as the getId check in
        // settingsModeChoosesThePathAndIsToldToTheAppliance shows.
        MouseMgr.getInstance(cc);
        MouseMgr.recycle();
        SwingUtilities.invokeAndWait(() -> desktop = new DesktopWindow(cc));
        MouseMgr.getInstance(cc).setSize(cc.width, cc.height);
        // Drops whatever building the desktop sent, so videoSent returns only the test's own
        // output.
        video.reset();
    }

    static void onDesktop(int id, int x, int y, int button) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Any id other than moved or pressed is treated as a release. Handlers are called
            // directly on the EDT.
            MouseEvent e = new MouseEvent(desktop, id, System.currentTimeMillis(), 0, x, y, 1, false, button);
            if (id == MouseEvent.MOUSE_MOVED)
                desktop.mouseMoved(e);
            else if (id == MouseEvent.MOUSE_PRESSED)
                desktop.mousePressed(e);
            else
                desktop.mouseReleased(e);
        });
    }

    static void wheel(int rotation) throws Exception {
        // Unit scroll of amount 1 at (5,5). A positive rotation is a step down, which goes out as
        // -1 in KH mode.
        SwingUtilities.invokeAndWait(() -> desktop.mouseWheelMoved(new MouseWheelEvent(desktop,
                MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 5, 5, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
    }

    /** The next KH mouse message (keep-alives skipped): id and payload as short/byte values. */
    static String nextKh() throws IOException {
        while (true) {
            ByteBuffer h = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            // Sixteen header bytes: id, endpoint, payload size and a fourth int not used here.
            fromViewer.readFully(h.array());
            int id = h.getInt(), endPoint = h.getInt(), size = h.getInt();
            ByteBuffer p = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
            // The payload is read before a keep-alive (id 14) is skipped, so the stream stays
            // aligned on frame boundaries.
            fromViewer.readFully(p.array());
            if (id == 14)
                continue;
            assertEquals(2, endPoint, "mouse endpoint");
            // Mouse-button frames carry x, y, a button byte and a wheel byte. Other ids carry only
            // x and y, e.g. "16 100,50".
            if (id == 17)
                return "17 " + p.getShort() + "," + p.getShort() + " buttons " + p.get() + " wheel " + p.get();
            return id + " " + p.getShort() + "," + p.getShort();
        }
    }

    /** What the video channel got since the last call, as hex. */
    static String videoSent() {
        StringBuilder sb = new StringBuilder();
        for (byte b : video.toByteArray())
            sb.append(String.format("%02x", b));
        // Reset after reading, so each call returns only what arrived since the previous one.
        video.reset();
        return sb.toString();
    }

    static String le(int v) {
        // Little-endian hex of v: le(639) with 639 = 0x27F gives "7f020000". The top byte uses >>>
        // so negatives give no sign bits.
        return String.format("%02x%02x%02x%02x", v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff, (v >>> 24));
    }

    @Test
    void moveAndClickOnTheDesktopReachTheApplianceInKhMode() throws Exception {
        useMode(MouseMgr.RELATIVE_MOUSE);
        onDesktop(MouseEvent.MOUSE_MOVED, 100, 50, MouseEvent.NOBUTTON);
        assertEquals("16 100,50", nextKh());
        // the first move onto the desktop also synchronises the pointer
        assertEquals("15 640,480", nextKh());
        onDesktop(MouseEvent.MOUSE_PRESSED, 100, 50, MouseEvent.BUTTON1);
        assertEquals("17 100,50 buttons 1 wheel 0", nextKh());
        onDesktop(MouseEvent.MOUSE_RELEASED, 100, 50, MouseEvent.BUTTON1);
        assertEquals("17 100,50 buttons 0 wheel 0", nextKh());
    }

    @Test
    void settingsModeChoosesThePathAndIsToldToTheAppliance() throws Exception {
        // mode: delegate id, ClientAbsoluteMode 0xB1, ClientRelativeMode 0xB2 (bit 4 = hide)
        String[] told = { "b100b211", "b100b201", "b101b200" };
        for (int mode = 0; mode < 3; mode++) {
            useMode(mode);
            assertEquals(mode, MouseMgr.getInstance(cc).getId());
            desktop.sendMouseState();
            assertEquals(told[mode], videoSent());
        }
    }

    @Test
    void positionsAreClampedToTheRemoteScreen() throws Exception {
        useMode(MouseMgr.ABSOLUTE_MOUSE);
        onDesktop(MouseEvent.MOUSE_MOVED, 700, -5, MouseEvent.NOBUTTON);
        // In absolute mode x = 700 clamps to width - 1 = 639 and y = -5 to 0. Only the first 9
        // bytes (id plus two ints) are compared.
        assertEquals("b5" + le(639) + le(0), videoSent().substring(0, 18));
        useMode(MouseMgr.RELATIVE_MOUSE);
        onDesktop(MouseEvent.MOUSE_MOVED, -5, 900, MouseEvent.NOBUTTON);
        // KH mode clamps y = 900 to the height 480 itself, not 479, and x = -5 to 0.
        assertEquals("16 0,480", nextKh());
        assertEquals("15 640,480", nextKh());
    }

    @Test
    void buttonChangesKeepTheOtherButtonsAndTheWheelApart() throws Exception {
        useMode(MouseMgr.RELATIVE_MOUSE);
        onDesktop(MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON3);
        // Button bits are left 1, right 2, middle 4, so left pressed while right is held gives 3.
        assertEquals("17 5,5 buttons 2 wheel 0", nextKh());
        onDesktop(MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1);
        assertEquals("17 5,5 buttons 3 wheel 0", nextKh());
        onDesktop(MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON3);
        assertEquals("17 5,5 buttons 1 wheel 0", nextKh());
        onDesktop(MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON1);
        assertEquals("17 5,5 buttons 0 wheel 0", nextKh());
        // a middle click scrolls nothing; one wheel step down goes out once, as -1
        onDesktop(MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON2);
        assertEquals("17 5,5 buttons 4 wheel 0", nextKh());
        wheel(1);
        assertEquals("17 5,5 buttons 4 wheel -1", nextKh());
        onDesktop(MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON2);
        assertEquals("17 5,5 buttons 0 wheel 0", nextKh());

        // absolute mode: 0xB3 x, y, count 3, states left, right, middle (bit 0 pressed, wheel
        // position above it, 64 = still)
        useMode(MouseMgr.ABSOLUTE_MOUSE);
        onDesktop(MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON3);
        // Each state is the wheel position shifted left one with the pressed bit below: 0x80 = 64
        // still and up, 0x81 = right pressed. After one wheel step the third slot reads 0x82,
        // position 65.
        assertEquals("b3" + le(5) + le(5) + "03" + "808180", videoSent());
        wheel(1);
        assertEquals("b3" + le(5) + le(5) + "03" + "808182", videoSent());
        onDesktop(MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON3);
        assertEquals("b3" + le(5) + le(5) + "03" + "808080", videoSent());
    }
}
