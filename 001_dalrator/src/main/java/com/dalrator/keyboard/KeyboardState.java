/*
 * Tracks which modifier and lock keys the on-screen keyboard currently holds. Ctrl, Alt and Win
 * are counters, so several keys of one kind can be down together, and the modifier reads as
 * pressed until the last one is released. Shift is kept per key position in a map. Special values
 * are kept per position in a list and OR-ed into one mask. clear() resets the held modifiers and
 * also runs from the constructor.
 */
package com.dalrator.keyboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class KeyboardState
{
    protected boolean               m_capsLockState         = false;
    /**
     * A count rather than a flag: two Ctrl keys down give 2, and releasing one leaves
     * isControlPressed true.
     */
    protected int                   m_numOfControlsDown     = 0;
    protected boolean               m_rightControlState     = false;
    protected boolean               m_scrollLockState       = false;
    protected int                   m_numOfAltsDown         = 0;
    protected boolean               m_altGRState            = false;
    protected int                   m_numOfWinsDown         = 0;
    protected boolean               m_numLockState          = false;
    protected boolean               m_popupState            = false;
    protected boolean               m_lockKeyState          = false;

    /**
     * Indexed by key position; each entry is that key's share of the combined special-key mask.
     */
    protected ArrayList<Integer>    m_specialValueArray     = new ArrayList<Integer>();

    /**
     * Maps a shift key's position to whether it is down; clear() seeds positions 0 and 1 with
     * false.
     */
    protected HashMap<Integer, Boolean> m_shiftHash         = new HashMap<Integer, Boolean>();
    /**
     *  instantiate a keyboard state
     */
    public KeyboardState()
    {
        clear();
    }

    public boolean isCapsPressed()
    {
        return m_capsLockState;
    }

    public void setCapsPressed( boolean state )
    {
        m_capsLockState = state;
    }

    public boolean isShiftPressed()
    {
        Iterator<Boolean>   iter= m_shiftHash.values().iterator();
        //  by default, we assume that shift is not pressed (or locked)
        boolean             isShiftPressed  = false;

        // Stops at the first true entry, so the result is true if any shift position is down, and
        // false for an empty map.
        while(   (false == isShiftPressed) &&
                iter.hasNext())
        {
            isShiftPressed  = iter.next().booleanValue();
        }
        return isShiftPressed;
    }

    public void setShiftPressed( int keyPosition, boolean state )
    {
        m_shiftHash.put(keyPosition, state);
    }

    public boolean isControlPressed()
    {
        return (m_numOfControlsDown > 0);
    }

    public void incrementControlPressed()
    {
        m_numOfControlsDown++;
    }

    public void decrementControlPressed()
    {
        m_numOfControlsDown--;
    }

    public boolean isRightControlPressed()
    {
        return m_rightControlState;
    }

    public void setRightControlPressed( boolean state )
    {
        m_rightControlState = state;
    }

    public boolean isAltPressed()
    {
        return (m_numOfAltsDown > 0);
    }

    public void incrementAltPressed()
    {
        m_numOfAltsDown++;
    }

    public void decrementAltPressed()
    {
        m_numOfAltsDown--;
    }

    public boolean isAltGRPressed()
    {
        return m_altGRState;
    }

    public void setAltGRPressed( boolean state )
    {
        m_altGRState = state;
    }

    public boolean isWinPressed()
    {
        return (m_numOfWinsDown > 0);
    }

    public boolean isLockPressed()
    {
        return m_lockKeyState;
    }

    public void setLockPressed( boolean state )
    {
        m_lockKeyState  = state;
    }

    public void incrementWinPressed()
    {
        m_numOfWinsDown++;
    }

    public void decrementWinPressed()
    {
        m_numOfWinsDown--;
    }

    public boolean isNumLock()
    {
        return m_numLockState;
    }

    public void setNumLock( boolean state )
    {
        m_numLockState = state;
    }

    public boolean isScrollLock()
    {
        return m_scrollLockState;
    }

    public void setScrollLock( boolean state )
    {
        m_scrollLockState = state;
    }

    public boolean isPopup()
    {
        return m_popupState;
    }

    public void setPopup( boolean state )
    {
        m_popupState = state;
    }

    public int getSpecialKeyStateValue()
    {
        // ORs every stored value; entries 0x01 and 0x04 give 0x05, and an empty list gives 0.
        int specialValue           = 0x00000000;
        Iterator<Integer>   iter    = m_specialValueArray.iterator();
        while (iter.hasNext())
        {
            specialValue |= iter.next().intValue();
        }

        return specialValue;
    }

    public void setSpecialKeyStateValue(int keyPosition, int value   )
    {
        // A position inside the current size overwrites in place; any other position appends at
        // the end, so position 3 on a list of size 1 lands at index 1.
        if (keyPosition < m_specialValueArray.size())
        {
            m_specialValueArray.set(keyPosition, Integer.valueOf(value));
        }
        else
        {
            m_specialValueArray.add(Integer.valueOf(value));
        }
    }

    /**
     *  RESET! we clear the held modifier inputs
     */
    public void clear()
    {
        // The caps, num and scroll lock flags and the special-value list are not touched here, so
        // those states survive a reset.
        m_numOfControlsDown = 0;
        m_numOfAltsDown     = 0;
        m_numOfWinsDown     = 0;
        //  by default, nothing is shift
        m_shiftHash.put(0, false);
        // put only overwrites keys 0 and 1; entries for any other positions keep their values.
        m_shiftHash.put(1, false);
        m_rightControlState = false;
        m_altGRState        = false;
        m_popupState        = false;
        m_lockKeyState      = false;
    }
}
