/*
 * Runs a real viewer session against a local appliance started once for the class, then clicks
 * menu items and dialog buttons and checks the effects in CConn, in the window and in the
 * appliance's log lines. Standard output is copied into a shared buffer before the appliance
 * starts, so every test can count the keyboard reports it logs and look for messages such as
 * InformBandwidth or ClientDisconnect. Each test starts a fresh viewer thread, waits until it
 * holds full control and closes the connection afterwards. Some tests hand protocol objects
 * straight to CConn handlers to reach the same paths that appliance messages reach.
 */
package com.dalrator.mahogany;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrator.buffer.LittleEndianBufferMgr;
import com.dalrator.helper.Helper;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahoganyprotocol.MultiUserState;
import com.dalrator.mahoganyprotocol.ServerHandshake;
import com.dalrator.resmgr.ResourceMgr;
import com.dalrator.resmgr.SettingsResMgr;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The session menus and dialogs against the appliance stand-in: full control, the local monitor,
 * Preferences saved and read back, the performance counters, the session timeout, and the rights
 * of a MultiUserState deciding the menu items. Needs a display (Xvfb).
 */
public class MenusTest {

    /**
     * Port returned by SessionTest.startStandIn; every per-test viewer connects to it on
     * 127.0.0.1.
     */
    static int port;
    /** What the stand-in (and the viewer) wrote to standard output. */
    static final StringBuffer out = new StringBuffer();

    @BeforeAll
    static void startAppliance() throws Exception {
        // The assumption comes before System.out is replaced, so a headless run skips the class
        // and leaves the console untouched.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        PrintStream console = System.out;
        // Every byte goes both into out and to the original console. Each byte is appended as one
        // char, so only ASCII text reads back correctly, which is all the log checks look for.
        // StringBuffer is used because the viewer and appliance threads write here concurrently.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.append((char)b);
                console.write(b);
            }
        }, true));
        // The credentials match those the viewer is given in start().
        port = SessionTest.startStandIn("--user", "menus:pw");
    }

    /** The keyboard reports the stand-in acted on so far. */
    static long keysActed() {
        // Counts from the start of the whole buffer, so tests compare a count taken before an
        // action with one taken after. One press plus one release adds 2.
        return out.toString().lines().filter(l -> l.contains("] SendData endpoint 1 ") && !l.contains("ignored")).count();
    }

    /** A key typed on the desktop. */
    void typeA() {
        // Calls the desktop's key listener directly with the native code 38, so the key takes the
        // viewer's own path without going through the AWT event queue.
        cc.desktop.keyPressed(KeyboardPathTest.nativeKeyEvent(cc.desktop, KeyEvent.KEY_PRESSED, KeyEvent.VK_A, 38));
        cc.desktop.keyReleased(KeyboardPathTest.nativeKeyEvent(cc.desktop, KeyEvent.KEY_RELEASED, KeyEvent.VK_A, 38));
    }

    SessionTest.TestViewer viewer;
    Thread session;
    CConn cc;
    ViewportFrame vf;

    @BeforeEach
    void start() throws Exception {
        // A new viewer for each test, which dies with its connection in stop().
        viewer = new SessionTest.TestViewer();
        viewer.server.setParam("127.0.0.1");
        viewer.port.setParam("" + port);
        viewer.user.setParam("menus");
        viewer.password.setParam("pw");
        session = new Thread(viewer, "viewer-main");
        session.start();
        // The stand-in gives full control to a viewer that is alone.
        SessionTest.waitFor(() -> viewer.getCConn() != null && viewer.getCConn().viewport != null
                && viewer.getCConn().hasFullControl(), 20000);
        // Safe to read now because the wait above only ends once the connection and its viewport
        // exist.
        cc = viewer.getCConn();
        vf = cc.viewport;
        assertTrue(cc.hasFullControl());
        // Menu enabling that was queued while the session came up must run before a test reads
        // isEnabled.
        flush();
    }

    @AfterEach
    void stop() throws Exception {
        // cc is still null when start() failed before the assignment above. The join is bounded so
        // a viewer that hangs cannot block the suite.
        if (cc != null)
            cc.close();
        session.join(20000);
    }

    /** Lets the window updates queued so far run. */
    static void flush() throws Exception {
        // The first call runs after everything already queued; the second also covers the tasks
        // those posted in turn.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    static void click(JMenuItem item) throws Exception {
        // doClick runs the listeners synchronously on the EDT, so local effects are done on
        // return. Anything that waits for the appliance still needs SessionTest.waitFor.
        SwingUtilities.invokeAndWait(item::doClick);
    }

    static String lmsIcon(ViewportFrame vf) {
        // Tests only check that this string ends with the gif name, such as LocalMonitorOff.gif.
        return vf.m_lmslabel.getIcon().toString();
    }

    @Test
    void takeAndRelinquishFullControlMoveWithTheAppliancesState() throws Exception {
        // With full control only Relinquish is offered.
        assertTrue(vf.m_relinquishFullControl.isEnabled());
        assertFalse(vf.m_menuTakeFullControl.isEnabled());

        click(vf.m_relinquishFullControl);
        // The menu changes only after the appliance reports the new state, so both conditions are
        // polled together.
        SessionTest.waitFor(() -> !cc.hasFullControl() && vf.m_menuTakeFullControl.isEnabled(), 10000);
        assertFalse(cc.hasFullControl());
        assertTrue(vf.m_menuTakeFullControl.isEnabled());
        assertFalse(vf.m_relinquishFullControl.isEnabled());
        SessionTest.waitFor(() -> vf.getTitle().contains(ResourceMgr.getInstance().getResourceString("user.state.1")), 5000);
        assertTrue(vf.getTitle().contains(ResourceMgr.getInstance().getResourceString("user.state.1")));
        // The appliance closed the KM link; the viewer notices, and a key typed now does not reach it.
        SessionTest.waitFor(cc::isKMConnectionLost, 20000);
        assertTrue(cc.isKMConnectionLost());
        // Baseline taken after the KM link is known to be down. The one-second sleep gives a
        // report time to appear before the unchanged count is checked.
        long keys = keysActed();
        typeA();
        Thread.sleep(1000);
        assertEquals(keys, keysActed());

        click(vf.m_menuTakeFullControl);
        SessionTest.waitFor(() -> cc.hasFullControl() && vf.m_relinquishFullControl.isEnabled(), 10000);
        assertTrue(cc.hasFullControl());
        assertFalse(vf.m_menuTakeFullControl.isEnabled());
        // The KM link is opened again; then keys arrive.
        SessionTest.waitFor(() -> !cc.isKMConnectionLost(), 20000);
        typeA();
        // +2 is the press and the release from typeA.
        SessionTest.waitFor(() -> keysActed() >= keys + 2, 5000);
        assertEquals(keys + 2, keysActed());
    }

    @Test
    void viewOnlyToolbarSendsNoKeys() throws Exception {
        // View-only is read when the button acts, so changing the parameter mid-session takes
        // effect at once.
        viewer.viewOnly.setParam("1");
        long keys = keysActed();
        SwingUtilities.invokeAndWait(vf.m_ctrlAltDelBtn::doClick);
        Thread.sleep(1000);
        assertEquals(keys, keysActed());

        viewer.viewOnly.setParam("0");
        SwingUtilities.invokeAndWait(vf.m_ctrlAltDelBtn::doClick);
        // Without view-only the toolbar button produces six keyboard reports, against typeA's two.
        SessionTest.waitFor(() -> keysActed() >= keys + 6, 5000);
        assertEquals(keys + 6, keysActed());
    }

    @Test
    void localMonitorItemsAndIconSwapWithTheAppliancesState() throws Exception {
        assertTrue(cc.isLocalScreenOn());
        assertTrue(vf.m_enabledTurnScreenOff.isEnabled());
        // The swap of both items and of the status icon waits for the appliance's answer.
        click(vf.m_enabledTurnScreenOff);
        SessionTest.waitFor(() -> vf.m_enabledTurnScreenOn.isEnabled() && lmsIcon(vf).endsWith("LocalMonitorOff.gif"), 10000);
        assertFalse(cc.isLocalScreenOn());
        assertFalse(vf.m_enabledTurnScreenOff.isEnabled());
        assertTrue(lmsIcon(vf).endsWith("LocalMonitorOff.gif"));

        click(vf.m_enabledTurnScreenOn);
        SessionTest.waitFor(() -> vf.m_enabledTurnScreenOff.isEnabled() && lmsIcon(vf).endsWith("LocalMonitorOn.gif"), 10000);
        assertTrue(cc.isLocalScreenOn());
        assertFalse(vf.m_enabledTurnScreenOn.isEnabled());
    }

    @Test
    void preferencesAreAppliedSavedAndReadBackOnTheNextStart() throws Exception {
        Path file = Paths.get(Helper.getResourcePath(new StringBuffer(SettingsResMgr.SETTINGS_FILE)).toString());
        // Pressing OK rewrites the settings file and changes the global logging level. Both are
        // restored in finally so later tests see the original settings.
        byte[] saved = Files.readAllBytes(file);
        int level = LogWriter.getGlobalLoggingLevel();
        try {
            // Chosen as before login, when nothing can be sent yet.
            cc.m_isHandshakeComplete = false;
            click(vf.m_menuPreferences);
            SettingsDialog dlg = cc.m_settingsDlg;
            assertTrue(dlg.isShowing());
            // All choices and the OK click run in one EDT task, so the dialog never shows a
            // half-applied state.
            SwingUtilities.invokeAndWait(() -> {
                dlg.m_allowMouseSynchOnModeChange.setSelected(false);
                dlg.m_sizeChoice.setSelectedIndex(1);
                dlg.m_loggingChoice.setSelectedIndex(1);
                dlg.m_loggingLevel.setSelectedIndex(3);
                dlg.m_bandwidthChoice.setSelectedIndex(1);
                dlg.m_allowTimeoutCountdownChkBx.setSelected(true);
                dlg.m_timeoutText.setText("7");
                dlg.m_okBtn.doClick();
            });
            assertNull(cc.m_settingsDlg);
            assertFalse(dlg.isShowing());
            // Bandwidth choice index 1 gives 48 * 1024 = 49152, the number later seen in
            // InformBandwidth.
            assertEquals(48 * 1024, cc.getMaxBandwidth());
            assertTrue(cc.isTimingDown());
            // Size index 1 shows as a 14-point toolbar font.
            assertEquals(14, vf.m_ctrlAltDelBtn.getFont().getSize());
            // The appliance's handshake after the login brings the chosen bandwidth to it.
            ServerHandshake sh = ServerHandshake.getInstance();
            // The handshake body is this text left-justified and padded with spaces to 32 bytes by
            // %-32s.
            sh.readBuffer(new LittleEndianBufferMgr(String.format("%-32s", "appliance kvms lbw").getBytes()));
            cc.onServerHandshake(sh);
            SessionTest.waitFor(() -> out.toString().contains("InformBandwidth 49152"), 5000);
            assertTrue(out.toString().contains("InformBandwidth 49152"));

            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(file.toFile())) {
                p.load(in);
            }
            // Mapping of the choices above: timeout text "7", mouse sync unchecked as "0", logging
            // choice 1 as initial.enable.msgs "1", size index 1 as default.size "1".
            assertEquals("7", p.getProperty("session.timeout"));
            assertEquals("0", p.getProperty("synch.mouse.mode.chg"));
            assertEquals("1", p.getProperty("initial.enable.msgs"));
            assertEquals("1", p.getProperty("default.size"));
            // A start reads the settings from the file again.
            SettingsResMgr.recycle();
            assertEquals(7, SettingsResMgr.getInstance().getResourceInt("session.timeout"));
            assertEquals(0, SettingsResMgr.getInstance().getResourceInt("synch.mouse.mode.chg"));

            // Back to the first size: the next Preferences show it.
            click(vf.m_menuPreferences);
            SwingUtilities.invokeAndWait(() -> {
                cc.m_settingsDlg.m_sizeChoice.setSelectedIndex(0);
                cc.m_settingsDlg.m_okBtn.doClick();
            });
            // Reopening proves the dialog reads the saved size rather than keeping its own earlier
            // state.
            click(vf.m_menuPreferences);
            assertEquals(0, cc.m_settingsDlg.m_sizeChoice.getSelectedIndex());
            SwingUtilities.invokeAndWait(cc.m_settingsDlg.m_okBtn::doClick);
        } finally {
            Files.write(file, saved);
            SettingsResMgr.recycle();
            LogWriter.configureLogging();
            LogWriter.setGlobalLoggingLevel(level);
        }
    }

    @Test
    void performanceDialogCountsTheFramesReceived() throws Exception {
        click(vf.m_menuPerformance);
        PerformanceDialog dlg = cc.m_performanceDlg;
        assertTrue(dlg.isShowing());
        // The frame-count thread feeds the open dialog, so both must refer to the same object.
        assertTrue(cc.m_frameCtThread.m_PerDlg == dlg);
        // Each mode request brings a full frame from the appliance.
        for (int i = 0; i < 6; i++)
            cc.getVideoHandler().requestVesaMode();
        // The labels follow once a second.
        SessionTest.waitFor(() -> Arrays.stream(dlg.m_ct).sum() >= 6 && !dlg.m_totalLabel.getText().equals("0")
                && !new String(cc.GetFPS()).trim().equals("0"), 8000);
        assertTrue(Arrays.stream(dlg.m_ct).sum() >= 6);
        assertFalse(dlg.m_totalLabel.getText().equals("0"));
        assertFalse(new String(cc.GetFPS()).trim().equals("0"));

        SwingUtilities.invokeAndWait(dlg.m_okButton::doClick);
        // OK detaches the dialog from the counting thread as well as from cc.
        assertNull(cc.m_frameCtThread.m_PerDlg);
        assertNull(cc.m_performanceDlg);
    }

    @Test
    void sessionEndsWithTheTimeoutMessageOnceTheTimeHasPassedWithoutInput() throws Exception {
        assertTrue(cc.allowTimeDown());
        assertTrue(cc.isTimingDown());
        long minutes = SettingsResMgr.getInstance().getResourceInt("session.timeout");
        // Only output after this offset is searched, so disconnects from earlier tests do not
        // count.
        int from = out.length();
        // The last input is put back by the timeout on each try: the display's own pointer
        // events over the new window count as input too.
        for (int i = 0; i < 20 && !out.substring(from).contains("] ClientDisconnect reason"); i++) {
            // Backdates the last input by exactly the timeout, about every 500 ms for at most 20
            // tries, because pointer events from the display can refresh it in between.
            cc.m_lastInputTime = System.currentTimeMillis() - 60000L * minutes;
            Thread.sleep(500);
        }
        // The appliance is told and the links are closed while the message still waits for OK.
        assertTrue(out.substring(from).contains("] ClientDisconnect reason"));
        assertTrue(cc.isClosed());
        // The session is already closed, but the viewer exits only once the timeout message has
        // been dismissed.
        assertEquals(0, viewer.exits);
        assertEquals(ResourceMgr.getInstance().getResourceString("err.session.timed.out"), SessionTest.dismissMessage(5000));
        SessionTest.waitFor(() -> viewer.exits == 1, 15000);
        assertTrue(cc.isClosed());
        assertEquals(1, viewer.exits);
    }

    /** A MultiUserState for one user with the given flags word. */
    static MultiUserState state(int flags) {
        // Twelve little-endian bytes: the flags int, the bytes 4, 0, 0x81, 0, then the four ASCII
        // bytes of "test". These fill the buffer exactly, so array() is the whole message.
        byte[] b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(flags)
                .put((byte)4).put((byte)0).put((byte)0x81).put((byte)0).put("test".getBytes()).array();
        MultiUserState mus = MultiUserState.getInstance();
        mus.readBuffer(new LittleEndianBufferMgr(b));
        return mus;
    }

    void receive(int flags) throws Exception {
        MultiUserState mus = state(flags);
        // The shared instance is recycled only after the handler is done with it. flush then lets
        // the resulting menu updates run before the checks.
        cc.onMultiUserState(mus);
        mus.recycle();
        flush();
    }

    @Test
    void rightsOfTheMultiUserStateDecideWhichItemsAreEnabled() throws Exception {
        // View only, may take control and turn the screen on; the screen is on.
        receive(MultiUserState.USER_STATUS_MASK | MultiUserState.FULL_CONTROL_MASK | MultiUserState.RIGHT_TURN_SCREEN_ON_MASK
                | MultiUserState.LOCAL_MONITOR_MASK | MultiUserState.TIMEOUT_MASK);
        assertTrue(vf.m_menuTakeFullControl.isEnabled());
        assertFalse(vf.m_relinquishFullControl.isEnabled());
        assertFalse(vf.m_enabledTurnScreenOn.isEnabled());
        assertFalse(vf.m_enabledTurnScreenOff.isEnabled());
        assertTrue(cc.isTimingDown());

        // Full control, may relinquish and turn the screen off.
        receive(MultiUserState.RELINQUISH_FULL_CONTROL_MASK | MultiUserState.RIGHT_TURN_SCREEN_OFF_MASK
                | MultiUserState.LOCAL_MONITOR_MASK);
        assertFalse(vf.m_menuTakeFullControl.isEnabled());
        assertTrue(vf.m_relinquishFullControl.isEnabled());
        assertTrue(vf.m_enabledTurnScreenOff.isEnabled());
        assertFalse(vf.m_enabledTurnScreenOn.isEnabled());
        assertTrue(lmsIcon(vf).endsWith("LocalMonitorOn.gif"));
        // No timeout right: no countdown.
        assertFalse(cc.allowTimeDown());
        assertFalse(cc.isTimingDown());

        // Full control without rights; the screen is off.
        receive(0);
        assertFalse(vf.m_relinquishFullControl.isEnabled());
        assertFalse(vf.m_enabledTurnScreenOn.isEnabled());
        assertFalse(vf.m_enabledTurnScreenOff.isEnabled());
        assertTrue(lmsIcon(vf).endsWith("LocalMonitorOff.gif"));
    }
}
