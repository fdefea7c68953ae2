/*
 * Base for the mouse delegates that holds the connection, a rectangle and the shared MouseButtons,
 * and clamps event coordinates to the rectangle's size. Every event handler records the clamped
 * point as the rectangle's location. After each call, m_rect.x and m_rect.y therefore hold the
 * previous pointer position, which subclasses can read before calling up.
 */
package com.dalrator.mouse;

import com.dalrator.mahogany.CConn;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public abstract class MouseDelegate {
    protected CConn m_cc;
    protected Rectangle m_rect;
    protected MouseButtons m_mouseButtons;

    /**
     * constructor
     */
    protected MouseDelegate(CConn cc, Rectangle rect, MouseButtons mouseButtons) {
        m_cc = cc;
        m_rect = rect;
        m_mouseButtons = mouseButtons;
    }

    /**
     * Clamps to 0..m_rect.width inclusive: with a width of 800, x = -5 gives 0 and x = 900 gives
     * 800.
     */
    protected int convertX(MouseEvent mouseEvent) {
        int x = mouseEvent.getX();
        if (x < 0) {
            x = 0;
        }
        else if (x > m_rect.width) {
            x = m_rect.width;
        }
        return x;
    }

    protected int convertY(MouseEvent mouseEvent) {
        int y = mouseEvent.getY();
        if (y < 0) {
            y = 0;
        }
        else if (y > m_rect.height) {
            y = m_rect.height;
        }
        return y;
    }

    protected void setPreviousPosition(MouseEvent mouseEvent) {
        int x = mouseEvent.getX();
        int y = mouseEvent.getY();

        if (x < 0) {
            x = 0;
        }
        else if (x > m_rect.width) {
            x = m_rect.width;
        }

        if (y < 0) {
            y = 0;
        }
        else if (y > m_rect.height) {
            y = m_rect.height;
        }
        // setLocation changes the Rectangle passed to the constructor and leaves its width and
        // height untouched, so any other holder of that object sees the new location.
        m_rect.setLocation(x, y);
    }

    public void mousePressed(MouseEvent mouseEvent) {
        setPreviousPosition(mouseEvent);
    }

    public void mouseReleased(MouseEvent mouseEvent) {
        setPreviousPosition(mouseEvent);
    }

    public void mouseDragged(MouseEvent mouseEvent) {
        setPreviousPosition(mouseEvent);
    }

    public void mouseMoved(MouseEvent mouseEvent) {
        setPreviousPosition(mouseEvent);
    }

    public void mouseWheelMoved(MouseWheelEvent mouseEvent) {
        setPreviousPosition(mouseEvent);
    }

    public abstract byte getId();
    public abstract void mouseSynch();
}
