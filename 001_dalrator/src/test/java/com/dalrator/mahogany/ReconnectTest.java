package com.dalrator.mahogany;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalrator.resmgr.ResourceMgr;

/**
 * Lost links: the peer (SessionTest's appliance) goes away, the window shows the lost state and a
 * peer started again on the same port brings the session back; a write error on the video link
 * starts the reconnect instead of ending the session; Exit during the outage ends the session.
 * Needs a display (Xvfb).
 */
public class ReconnectTest {

    static final int COLOUR2 = 0x996633;

    SessionTest.Appliance appliance;
    SessionTest.TestViewer viewer;
    Thread session;
    CConn cc;

    @BeforeEach
    void setUp() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        ReconnectThread.TOKEN_RETRY_DURATION_MS = 500;
        appliance = new SessionTest.Appliance();
        viewer = new SessionTest.TestViewer();
        viewer.server.setParam("127.0.0.1");
        viewer.port.setParam(String.valueOf(appliance.port()));
        viewer.user.setParam("admin");
        viewer.password.setParam("secret");
        session = new Thread(viewer, "viewer-main");
        session.start();
        SessionTest.waitFor(() -> viewer.getCConn() != null && viewer.getCConn().isHandshakeComplete()
                && viewer.getCConn().getKHKMMsgHandler() != null, 15000);
        cc = viewer.getCConn();
        assertTrue(cc.isHandshakeComplete());
    }

    @AfterEach
    void tearDown() throws Exception {
        if (cc != null)
            cc.close();
        session.join(20000);
        appliance.close();
    }

    String kmIcon() {
        return ((ImageIcon)cc.viewport.getKMLabel().getIcon()).getDescription();
    }

    int desktopPixel() throws Exception {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setClip(0, 0, 640, 480);
        SwingUtilities.invokeAndWait(() -> cc.desktop.paint(g));
        return img.getRGB(320, 240) & 0xFFFFFF;
    }

    @Test
    void lostLinksShowAndComeBackFromTheSamePort() throws Exception {
        int port = appliance.port();
        // As the KM link's first storage-version reply does.
        cc.setUSBKMEnabled(true);
        appliance.close();
        SessionTest.waitFor(() -> cc.isVideoConnectionLost() && cc.isKMConnectionLost()
                && kmIcon().endsWith("KeyboardMouseError.gif") && cc.viewport.getKMLabel().getToolTipText() != null, 30000);
        assertTrue(cc.isVideoConnectionLost() && cc.isKMConnectionLost());
        assertTrue(kmIcon().endsWith("KeyboardMouseError.gif"));
        assertEquals(ResourceMgr.getInstance().getResourceString("err.full.control.lost"),
                cc.viewport.getKMLabel().getToolTipText());

        appliance = new SessionTest.Appliance(port, COLOUR2);
        SessionTest.waitFor(() -> {
            try {
                return !cc.isVideoConnectionLost() && !cc.isKMConnectionLost() && desktopPixel() == COLOUR2
                        && kmIcon().endsWith("KeyboardMouseOn.gif") && cc.viewport.getKMLabel().getToolTipText() == null;
            } catch (Exception e) {
                return false;
            }
        }, 60000);
        assertFalse(cc.isVideoConnectionLost() || cc.isKMConnectionLost());
        assertTrue(cc.isHandshakeComplete());
        assertEquals(COLOUR2, desktopPixel());
        assertTrue(kmIcon().endsWith("KeyboardMouseOn.gif"));
        assertNull(cc.viewport.getKMLabel().getToolTipText());
        assertTrue(cc.isUSBKMEnabled());
        assertEquals(0, viewer.exits);
    }

    @Test
    void videoWriteErrorStartsTheReconnectInsteadOfEndingTheSession() throws Exception {
        appliance.close();
        // A write to the closed peer fails at the latest the second time; the session must live on
        // until the receive loop, now or when the reader gives up, marks the link lost.
        for (int i = 0; i < 5 && !cc.isVideoConnectionLost(); i++) {
            MessageSender.requestVesaMode();
            Thread.sleep(300);
        }
        SessionTest.waitFor(cc::isVideoConnectionLost, 12000);
        assertTrue(cc.isVideoConnectionLost());
        assertFalse(cc.isClosed());
        assertEquals(0, viewer.exits);
    }

    @Test
    void exitDuringTheOutageEndsTheSession() throws Exception {
        appliance.close();
        SessionTest.waitFor(cc::isVideoConnectionLost, 30000);
        // The reconnect is now asking the closed token link for a token.
        Thread.sleep(1500);
        long start = System.currentTimeMillis();
        SwingUtilities.invokeAndWait(() -> cc.viewport.onClose());
        SessionTest.waitFor(() -> viewer.exits > 0, 15000);
        assertEquals(1, viewer.exits);
        assertTrue(System.currentTimeMillis() - start < 6000);
        session.join(5000);
        assertFalse(session.isAlive());
        assertFalse(cc.viewport.isDisplayable());
    }
}
