/*
 * Abstract StateKey subtype that adds no members; its constructor only passes its three arguments
 * to StateKey.
 */
package com.dalrator.keyboard;

public abstract class LockKey extends StateKey
{

    public LockKey(int p_keyPosition, Keyboard p_keyboard, KeyboardState p_keyboardState)
    {
        super(p_keyPosition, p_keyboard, p_keyboardState);
    }
}
