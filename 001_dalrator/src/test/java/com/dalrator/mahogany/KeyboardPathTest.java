package com.dalrator.mahogany;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrator.hid.KhKeyboard;
import com.dalrator.keyboard.Keyboard;
import com.dalrator.keyboard.KeyboardKey;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.keyboard.RawKeyMapping;
import com.dalrator.resmgr.KeyMappingResMgr;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Keys from the desktop, the toolbar and the on-screen keyboard, as USB HID keyboard reports on
 * the KM link (KH id 6, endpoint 1), and the appliance's lock-key LEDs coming back.
 */
class KeyboardPathTest {

    static CConn cc;
    static Socket appliance;
    static DataInputStream fromViewer;

    @BeforeAll
    static void openKmLink() throws Exception {
        cc = SessionTest.normalConn();
        cc.m_isKeyboardEnabled = true;
        appliance = SessionTest.openKmLink(cc);
        fromViewer = new DataInputStream(appliance.getInputStream());
        KhKeyboard.recycle();   // no key held from an earlier session
    }

    @AfterAll
    static void closeKmLink() throws IOException {
        cc.setExitProperly(true);
        appliance.close();
    }

    /** The next keyboard report the viewer sent: modifier bits, reserved, six key slots. */
    static String nextReport() throws IOException {
        byte[] frame = new byte[24];
        fromViewer.readFully(frame);
        assertEquals(6, frame[0], "KH data message");
        assertEquals(1, frame[4], "keyboard endpoint");
        assertEquals(8, frame[8], "report size");
        StringBuilder sb = new StringBuilder();
        for (int i = 16; i < 24; i++)
            sb.append(String.format("%02x", frame[i] & 0xff));
        return sb.toString();
    }

    /** A key event as the window system hands it over, with its native (X11) key code. */
    static KeyEvent nativeKeyEvent(Component source, int id, int vk, int rawCode) {
        return new KeyEvent(source, id, System.currentTimeMillis(), 0, vk, KeyEvent.CHAR_UNDEFINED) {
            public String paramString() {
                return super.paramString().replace("rawCode=0,", "rawCode=" + rawCode + ",");
            }
        };
    }

    static KeyboardKey key(int hid) {
        Iterator<KeyboardKey> keys = KeyboardMgr.getInstance().getKeyboard().getKeys();
        while (keys.hasNext()) {
            KeyboardKey k = keys.next();
            if (k.getHid() == hid)
                return k;
        }
        throw new AssertionError("no key " + hid);
    }

    /** A left click on an on-screen key, as the button gets it from the mouse. */
    static void click(int hid) throws Exception {
        Component b = key(hid).getComponent();
        SwingUtilities.invokeAndWait(() -> {
            b.setSize(20, 20);
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
                b.dispatchEvent(new MouseEvent(b, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
    }

    /** Waits (up to 5 s) until the appliance's report has been handled on the event thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            SwingUtilities.invokeAndWait(() -> { });
        }
        // The report is handled in one event: let the rest of it run.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(done.getAsBoolean());
    }

    @Test
    void keyTypedOnTheDesktopReachesTheKmLinkAsAHidReport() throws Exception {
        DesktopWindow desktop = new DesktopWindow(cc);
        // X11 key code 38 is the A key
        desktop.keyPressed(nativeKeyEvent(desktop, KeyEvent.KEY_PRESSED, KeyEvent.VK_A, 38));
        assertEquals("0000040000000000", nextReport());
        desktop.keyReleased(nativeKeyEvent(desktop, KeyEvent.KEY_RELEASED, KeyEvent.VK_A, 38));
        assertEquals("0000000000000000", nextReport());

        // S held while A is released, then repeating, stays in the report once (X11 code 39).
        desktop.keyPressed(nativeKeyEvent(desktop, KeyEvent.KEY_PRESSED, KeyEvent.VK_A, 38));
        assertEquals("0000040000000000", nextReport());
        desktop.keyPressed(nativeKeyEvent(desktop, KeyEvent.KEY_PRESSED, KeyEvent.VK_S, 39));
        assertEquals("0000041600000000", nextReport());
        desktop.keyReleased(nativeKeyEvent(desktop, KeyEvent.KEY_RELEASED, KeyEvent.VK_A, 38));
        assertEquals("0000001600000000", nextReport());
        desktop.keyPressed(nativeKeyEvent(desktop, KeyEvent.KEY_PRESSED, KeyEvent.VK_S, 39));
        assertEquals("0000001600000000", nextReport());
        desktop.keyReleased(nativeKeyEvent(desktop, KeyEvent.KEY_RELEASED, KeyEvent.VK_S, 39));
        assertEquals("0000000000000000", nextReport());
    }

    @Test
    void linuxKeyCodesMapToHidUsages() {
        KeyMappingResMgr linux = KeyboardMgr.getInstance().getLinuxResMgr();
        int[][] rawVkHid = {
            { 97, KeyEvent.VK_HOME, 0x4a },       // older X server key code, from the special pairs
            { 104, KeyEvent.VK_ENTER, 0x58 },     // keypad Enter: 104 is a special pair only with VK_DOWN
            { 255, KeyEvent.VK_UNDEFINED, -1 },   // not a key of the table
        };
        for (int[] m : rawVkHid) {
            RawKeyMapping raw = RawKeyMapping.getInstance();
            raw.setRawCode(m[0]);
            raw.setVirtualKey(m[1]);
            assertEquals(m[2], linux.getHidMapping(raw), "raw " + m[0]);
            raw.recycle();
        }
    }

    @Test
    void layoutMappingTellsKeysApartByTheirLocation() {
        KeyMappingResMgr us = KeyboardMgr.getInstance().getKeyboard().getKeyMappings();
        // Enter and keypad Enter share their key codes; the key location tells them apart
        assertEquals(0x28, us.getHidMapping(13, KeyEvent.VK_ENTER, KeyEvent.KEY_LOCATION_STANDARD));
        assertEquals(0x58, us.getHidMapping(13, KeyEvent.VK_ENTER, KeyEvent.KEY_LOCATION_NUMPAD));
    }

    @Test
    void onScreenModifierIsReleasedAfterTheNextKey() throws Exception {
        click(0xe1);                                        // Shift
        assertEquals("0200000000000000", nextReport());
        click(0x04);                                        // a
        assertEquals("0200040000000000", nextReport());
        assertEquals("0200000000000000", nextReport());
        assertEquals("0000000000000000", nextReport());     // Shift let go after the key
        assertFalse(key(0xe1).isKeyStuck());
    }

    @Test
    void onScreenLockKeyKeepsModifiersHeld() throws Exception {
        click(0);                                           // Lock
        click(0xe0);                                        // Ctrl
        assertEquals("0100000000000000", nextReport());
        click(0x04);
        assertEquals("0100040000000000", nextReport());
        assertEquals("0100000000000000", nextReport());     // Ctrl still held after the key
        assertTrue(key(0xe0).isKeyStuck());
        click(0xe0);
        assertEquals("0000000000000000", nextReport());
        click(0);
        assertFalse(KeyboardMgr.getInstance().getKeyboard().getKeyboardState().isLockPressed());
    }

    @Test
    void capsLockLedFromTheApplianceLightsTheOnScreenKey() throws Exception {
        click(0x39);                                        // Caps Lock is pressed and released
        assertEquals("0000390000000000", nextReport());
        assertEquals("0000000000000000", nextReport());
        // the appliance reports the LEDs: KH id 2, endpoint 1, bit 1 = Caps Lock
        OutputStream out = appliance.getOutputStream();
        out.write(new byte[] { 2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0x02 });
        out.flush();
        Keyboard keyboard = KeyboardMgr.getInstance().getKeyboard();
        waitFor(() -> keyboard.getKeyboardState().isCapsPressed());
        assertTrue(key(0x39).isKeyStuck());
        assertTrue(((AbstractButton) key(0x04).getComponent()).getIcon().toString().endsWith("0_a_u.gif"));
        out.write(new byte[] { 2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0x00 });
        out.flush();
        waitFor(() -> !keyboard.getKeyboardState().isCapsPressed());
        assertFalse(key(0x39).isKeyStuck());
    }

    @Test
    void ctrlAltDelIsThreeUsagesPressedThenReleased() throws Exception {
        ViewportFrame viewport = new ViewportFrame("test", cc);
        viewport.addChild(new DesktopWindow(cc));
        SwingUtilities.invokeAndWait(viewport::onCtrlAltDel);
        assertEquals("0100000000000000", nextReport());
        assertEquals("0500000000000000", nextReport());
        assertEquals("05004c0000000000", nextReport());
        assertEquals("0500000000000000", nextReport());
        assertEquals("0100000000000000", nextReport());
        assertEquals("0000000000000000", nextReport());
        viewport.dispose();
    }
}
