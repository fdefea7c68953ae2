package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

public class ScrollLockKey extends LockKey
{
    /**
     * Constructor for <CODE>ScrollLockKey</CODE>.
     *
     * @param   scrollLockKey description of the key
     */
    public ScrollLockKey(
                         int scrollLockKey,
                         Keyboard keyboard,
                         KeyboardState state)
    {
        super(scrollLockKey, keyboard, state);
    }

    /**
     * Only the left button acts. This method changes no KeyboardState flag; the click goes only to
     * writeBtnClick.
     */
    public void mouseClicked(
                             MouseEvent e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            //  we must write to the keyboard device
            //  to reflect the changes of the keyboard LEDs
            writeBtnClick();
        }
    }
}
