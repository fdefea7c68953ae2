/*
 * A KH delegate with id 0 whose synchronisation also moves the local pointer.
 */
package com.dalrator.mouse;

import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.mahogany.CConn;
import com.dalrator.mahogany.KHMouseSenderThread;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public class MouseHideDelegate extends MouseKHDelegate {
    public MouseHideDelegate(CConn cc, Rectangle rect, MouseButtons mouseButtons, KHMouseSenderThread kHMouseSenderThread) {
        super(cc, rect, mouseButtons, kHMouseSenderThread);
    }

    public byte getId() {
        return 0;
    }

    public void mouseSynch() {
        super.mouseSynch();
        CConn cc = KeyboardMgr.getInstance().getCConn();
        if (cc != null) {
            Point p = new Point();
            // After the sender's resync, this places the pointer at the desktop's top-left corner
            // in screen coordinates. Nothing moves when the keyboard manager has no connection.
            SwingUtilities.convertPointToScreen(p, cc.getDesktop());
            cc.positionMouse(p);
        }
    }
}
