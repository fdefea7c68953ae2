package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

public class PopupKey extends StickyKey
{
    /**
     * Constructor for <CODE>PopupKey</CODE>.
     *
     * @param   key description of the key
     */
    public PopupKey(
                    int         key,
                    Keyboard    keyboard,
                    KeyboardState   state)
    {
        super(key, keyboard, state, 0);
    }

    /**
     * Popup state is toggled before StickyKey handling runs, so that handling sees the new value.
     * Other buttons are ignored.
     */
    public void mouseClicked(
                             MouseEvent  e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            //  toggle the popup state
            m_keyboardState.setPopup( ! m_keyboardState.isPopup());
            super.mouseClicked(e);
        }
    }
}
