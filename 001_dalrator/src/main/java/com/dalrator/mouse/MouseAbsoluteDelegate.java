/*
 * Forwards local mouse events to the connection's video handler as absolute coordinates clamped to
 * the rectangle's width and height. Presses, releases and wheel turns go with button states from
 * MouseButtons, and moves and drags go as plain moves. Each handler reports first and then calls
 * the base class, which records the clamped point as the rectangle's location.
 */
package com.dalrator.mouse;

import com.dalrator.mahogany.CConn;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class MouseAbsoluteDelegate extends MouseDelegate {

    public static final int MOUSE_SYNCH_X = 0;

    public static final int MOUSE_SYNCH_Y = 0;

    public MouseAbsoluteDelegate(CConn cc, Rectangle rect, MouseButtons mouseButtons) {
        super(cc, rect, mouseButtons);
    }

    public void mousePressed(MouseEvent me) {
        // The button states come from MouseButtons after it has applied this press to its bit
        // mask, so the pressed button is already set in them.
        m_cc.getVideoHandler().buttonStateAtAbsolute(convertX(me), convertY(me), m_mouseButtons.mousePressed(me));
        super.mousePressed(me);
    }

    public void mouseReleased(MouseEvent me) {
        m_cc.getVideoHandler().buttonStateAtAbsolute(convertX(me), convertY(me), m_mouseButtons.mouseReleased(me));
        super.mouseReleased(me);
    }

    public void mouseDragged(MouseEvent me) {
        m_cc.getVideoHandler().mouseMove(convertX(me), convertY(me));
        super.mouseDragged(me);
    }

    public void mouseMoved(MouseEvent me) {
        m_cc.getVideoHandler().mouseMove(convertX(me), convertY(me));
        super.mouseMoved(me);
    }

    public void mouseWheelMoved(MouseWheelEvent me) {
        m_cc.getVideoHandler().buttonStateAtAbsolute(convertX(me), convertY(me), m_mouseButtons.trackWheelMoved(me));
        super.mouseWheelMoved(me);
    }

    public byte getId() {
        return 2;
    }

    /**
     * Synchronising moves the remote pointer to the origin (0,0) given by both synch constants.
     */
    public void mouseSynch() {
        m_cc.getVideoHandler().mouseMove(MOUSE_SYNCH_X, MOUSE_SYNCH_Y);
    }
}
