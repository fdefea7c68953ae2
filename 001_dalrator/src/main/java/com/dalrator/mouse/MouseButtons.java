/*
 * Tracks which of three mouse buttons are held as a bit mask and turns that mask into ButtonState
 * arrays. Each press, release or wheel event first updates the mask through getButtonMask. Then
 * getButtons or getButtonsForTrackWheel builds one ButtonState per button from bits 0 to 2, and
 * the wheel variant also stores the scroll offset in the third entry. The mask persists between
 * events, so a bit set by a press stays set until a later event for that button clears it.
 */
package com.dalrator.mouse;

import com.dalrator.kvm.LogWriter;
import com.dalrator.mahoganyprotocol.ButtonState;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class MouseButtons {
    protected static LogWriter s_logger = new LogWriter(MouseButtons.class.getName());

    public static final long NO_BUTTONS = 0;

    public static final long BUTTON1_MASK = 1;

    public static final long BUTTON2_MASK = BUTTON1_MASK << 1;

    public static final long BUTTON3_MASK = BUTTON2_MASK << 1;

    public static final int BUTTON_1 = 0;
    
    public static final int BUTTON_2 = BUTTON_1 + 1;
    
    public static final int BUTTON_3 = BUTTON_2 + 1;
    
    public static final byte NUM_BTNS = 0x03;
    
    protected long m_buttonPressed = NO_BUTTONS;
    protected byte m_numButtons;
    protected boolean[] m_mouseButtonsState;

    public MouseButtons() {
        m_numButtons = NUM_BTNS;
        m_mouseButtonsState =  new boolean[m_numButtons +1];
        for (int x = 0; x < m_mouseButtonsState.length; x++)
        {
            m_mouseButtonsState[x] = false;
        }
    }

    protected long getButtonMask(MouseEvent mouseEvent) {
        int modButton = 0;
        // Local BUTTON1 maps to bit 0, BUTTON3 to bit 1 and BUTTON2 to bit 2, so the second
        // reported button is the right button. A getButton() of 0 leaves the mask unchanged, and
        // any other button number returns it unchanged too.
        int i = mouseEvent.getButton();

        if (i > 0) {
            if (i == MouseEvent.BUTTON1) {
                modButton = 0;
            }
            else if (i == MouseEvent.BUTTON3) {
                modButton = 1;
            }
            else if (i == MouseEvent.BUTTON2) {
                modButton = 2;
            }
            else {
                return m_buttonPressed;
            }

            // Only MOUSE_PRESSED sets the bit, and any other event id clears it. Example: with
            // left and right held the mask is 0b011, and a BUTTON3 release gives 0b011 & ~0b010 =
            // 0b001.
            if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
                m_buttonPressed = m_buttonPressed | (1L << modButton);
            } else {
                m_buttonPressed = m_buttonPressed & ~(1L << modButton);
            }
        }

        return m_buttonPressed;
    }

    public ButtonState[] getButtons() {
        long mask = BUTTON1_MASK;
        ButtonState[] ret = new ButtonState[m_numButtons];
        for(int i=0; i<ret.length; i++) {
            ret[i] = ButtonState.getInstance();
            ret[i].setPressed((m_buttonPressed & mask) != 0);
            mask = mask << 1;
        }
        return ret;
    }

    public ButtonState[] getButtonsForTrackWheel(int i, byte scrollAmount) {
        long mask = BUTTON1_MASK;
        ButtonState[] ret = new ButtonState[m_numButtons];
        for(int ix=0; ix<ret.length; ix++) {
            ret[ix] = ButtonState.getInstance();
            ret[ix].setPressed((m_buttonPressed & mask) != 0);
            mask = mask << 1;
        } 
        // the wheel position is sent relative to 64 in the third button state
        byte temp = (byte)(64 + scrollAmount); 
        // Index 2 exists because m_numButtons is NUM_BTNS, which is three.
        ret[2].setTrackWheelPosition(temp);
        return ret;
    }

    public ButtonState[] mousePressed(MouseEvent mouseEvent) {
        m_buttonPressed = getButtonMask(mouseEvent);
        return getButtons();
    }

    public ButtonState[] mouseReleased(MouseEvent mouseEvent) {
        m_buttonPressed = getButtonMask(mouseEvent);
        return getButtons();
    }

    public ButtonState[] trackWheelMoved(MouseWheelEvent mouseEvent) {
        m_buttonPressed = getButtonMask(mouseEvent);
        if (s_logger.isDebugLoggingEnabled()) {
            s_logger.debug("scroll amount = "+mouseEvent.getWheelRotation());
        }
        return getButtonsForTrackWheel(mouseEvent.getButton(),(byte)mouseEvent.getWheelRotation());
    }
}
