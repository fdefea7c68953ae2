/*
 * A sticky shift key that records its own pressed state in KeyboardState under its key position,
 * so isShiftPressed reports true while any shift key is down.
 */
package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

public class ShiftLockKey extends StickyKey
{
    /**
     * Constructor for <CODE>ShiftLockKey</CODE>.
     *
     * @param   shiftKey description of the key
     */
    public ShiftLockKey(
                        int         shiftKey,
                        Keyboard    keyboard,
                        KeyboardState   state,
                        int         buttonMask)
    {
        super(shiftKey, keyboard, state, buttonMask);
    }

    public void mouseClicked(
                             MouseEvent  e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            // Reads the stuck state as it is before StickyKey's own click handling runs.
            m_isPressed     = isKeyStuck();
            m_keyboardState.setShiftPressed(m_keyPosition, m_isPressed);
            super.mouseClicked(e);
        }

    }
}
