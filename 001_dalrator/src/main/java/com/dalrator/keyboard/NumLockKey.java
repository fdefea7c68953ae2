package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

public class NumLockKey extends LockKey
{
    /**
     * Constructor for <CODE>NumLockKey</CODE>.
     *
     * @param   numLockKey description of the key
     */
    public NumLockKey(
                      int         numLockKey,
                      Keyboard    keyboard,
                      KeyboardState   state)
    {
        super(numLockKey, keyboard, state);
    }

    /**
     * Only the left button acts. This method changes no KeyboardState flag; writeBtnClick handles
     * the click.
     */
    public void mouseClicked(
                            MouseEvent  e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            //  we must write to the keyboard device
            //  to reflect the changes of the keyboard LEDs
            writeBtnClick();
        }
    }
}
