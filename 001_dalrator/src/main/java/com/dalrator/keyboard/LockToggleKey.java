/*
 * A lock key whose left click flips the shared lock flag in KeyboardState and redraws its
 * highlight; other mouse buttons are ignored.
 */
package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

public class LockToggleKey extends LockKey
{

    /**
     * Constructor for <CODE>LockToggleKey</CODE>.
     *
     * @param   shiftKey description of the key
     */
    public LockToggleKey(
                         int         shiftKey,
                         Keyboard    keyboard,
                         KeyboardState   state)
    {
        super(shiftKey, keyboard, state);
    }

    public void mouseClicked(
                             MouseEvent  e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            //  toggle the lock key state
            m_keyboardState.setLockPressed(! m_keyboardState.isLockPressed());
            // The highlight follows isKeyStuck, read after the flag has been flipped.
            highlightButton(isKeyStuck());
        }
    }
}
