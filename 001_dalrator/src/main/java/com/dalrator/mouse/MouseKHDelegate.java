/*
 * Turns local mouse events into reports for a KHMouseSenderThread, through a Mouse object, in
 * absolute or relative mode. Moves and drags always hand the sender a position relative to the
 * previous event. Button and wheel events update the Mouse, hand its report to the sender and call
 * interrupt() on it. Each handler calls the base method last, because that call records the new
 * position in m_rect, which convertX and convertY subtract.
 */
package com.dalrator.mouse;

import com.dalrator.hid.Mouse;
import com.dalrator.mahogany.CConn;
import com.dalrator.mahogany.KHMouseSenderThread;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class MouseKHDelegate extends MouseDelegate {
    /**
     * These defaults are used by mouseSynch until setMouseInitSyncCoordinate replaces them.
     */
    public int mouseInitSyncX = -2048;
    public int mouseInitSyncY = -2048;
    protected boolean m_isMouseAbsolute = true;
    protected KHMouseSenderThread m_mouseSenderThread;
    protected Mouse m_mouse;

    public MouseKHDelegate(CConn cc, Rectangle rect, MouseButtons mouseButtons, KHMouseSenderThread kHMouseSenderThread) {
        super(cc, rect, mouseButtons);
        m_mouse = new Mouse();
        m_mouseSenderThread = kHMouseSenderThread;
        // The sender learns the starting mode at construction, and setMouseAbsolute keeps it in
        // step later.
        m_mouseSenderThread.setAbsMode(m_isMouseAbsolute);
    }

    protected int convertX(MouseEvent mouseEvent) {
        // Example: with the previous point (100, 50) stored by the base class, a clamped x of 110
        // gives 10.
        return super.convertX(mouseEvent) - m_rect.x;
    }

    protected int convertY(MouseEvent mouseEvent) {
        return super.convertY(mouseEvent) - m_rect.y;
    }

    public void mousePressed(MouseEvent mouseEvent) {
        if (m_isMouseAbsolute) {
            // Absolute mode passes the raw, unclamped event coordinates. Relative mode first
            // passes the movement to the sender and then builds a report with zero coordinates.
            m_mouse.onMouseDown((byte) mouseEvent.getButton(), (short) mouseEvent.getX(), (short) mouseEvent.getY(), (byte) 0);
        } else {
            m_mouseSenderThread.UpdateMove(mouseEvent, convertX(mouseEvent), convertY(mouseEvent));
            m_mouse.onMouseDown((byte) mouseEvent.getButton(), (short) 0, (short) 0, (byte) 0);
        }
        m_mouseSenderThread.UpdateMouseReport(mouseEvent, m_mouse.getReport());
        m_mouseSenderThread.interrupt();
        super.mousePressed(mouseEvent);
    }

    public void mouseReleased(MouseEvent mouseEvent) {
        if (m_isMouseAbsolute) {
            m_mouse.onMouseUp((byte) mouseEvent.getButton(), (short) mouseEvent.getX(), (short) mouseEvent.getY(), (byte) 0);
        } else {
            m_mouseSenderThread.UpdateMove(mouseEvent, convertX(mouseEvent), convertY(mouseEvent));
            m_mouse.onMouseUp((byte) mouseEvent.getButton(), (short) 0, (short) 0, (byte) 0);
        }
        m_mouseSenderThread.UpdateMouseReport(mouseEvent, m_mouse.getReport());
        m_mouseSenderThread.interrupt();
        super.mouseReleased(mouseEvent);
    }

    public void mouseDragged(MouseEvent mouseEvent) {
        m_mouseSenderThread.UpdateMove(mouseEvent, convertX(mouseEvent), convertY(mouseEvent));
        super.mouseDragged(mouseEvent);
    }

    public void mouseMoved(MouseEvent mouseEvent) {
        m_mouseSenderThread.UpdateMove(mouseEvent, convertX(mouseEvent), convertY(mouseEvent));
        super.mouseMoved(mouseEvent);
    }

    public void mouseWheelMoved(MouseWheelEvent mouseEvent) {
        if (!m_isMouseAbsolute) {
            m_mouseSenderThread.UpdateMove(mouseEvent, convertX(mouseEvent), convertY(mouseEvent));
        }
        m_mouse.onWheelMoved((byte) mouseEvent.getWheelRotation());
        m_mouseSenderThread.UpdateMouseReport(mouseEvent, m_mouse.getReport());
        m_mouseSenderThread.interrupt();
        super.mouseWheelMoved(mouseEvent);
    }

    public byte getId() {
        return 1;
    }

    // both sync coordinates are derived from x
    public void setMouseInitSyncCoordinate(int x, int y) {
        // Divides x by 128 rounding to nearest, then negates: x = 1920 gives -(2048>>7) = -16, and
        // x = 1000 gives -(1128>>7) = -8.
        mouseInitSyncX = -((x+0x80)>>7);
        mouseInitSyncY = mouseInitSyncX;
    }

    public void mouseSynch() {
        m_mouseSenderThread.ResyncMouse(mouseInitSyncX,mouseInitSyncY, 0);
    }

    public void setMouseAbsolute(boolean value) {
        m_isMouseAbsolute = value;
        // The mode change is forwarded so that the sender and this delegate agree on the mode.
        m_mouseSenderThread.setAbsMode(m_isMouseAbsolute);
    }

    public boolean isMouseAbsolute() {
        return m_isMouseAbsolute;
    }
}
