/*
 * A Control key that also tracks the right-control flag in KeyboardState, flipping it on each left
 * click.
 */
package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

public class RightControlKey extends ControlKey
{
    /**
     * Constructor for <CODE>RightControlKey</CODE>.
     *
     * @param   key description of the key
     */
    public RightControlKey(
                           int         key,
                           Keyboard    keyboard,
                           KeyboardState   state)
    {
        super(key, keyboard, state);
    }

    public void mouseClicked(
                             MouseEvent  e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            // The flag is flipped before the inherited Control handling runs, and only for left
            // clicks.
            m_keyboardState.setRightControlPressed( ! m_keyboardState.isRightControlPressed());
            super.mouseClicked(e);
        }
    }
}
