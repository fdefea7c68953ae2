package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/** inform kvmc of vesa mode (screen capabilities) */
public class InformVesaMode extends MahoganyProtocol {

    protected static InformVesaMode s_protocol = null;
    protected static int HeaderSize = 9;
    protected byte m_cmdId;
    protected short m_modeNumber;
    protected short m_width, m_height, m_bpp;

    /**
     * Holds HeaderSize + 3 = 12 bytes, but getDataSizeToNative reports only the first HeaderSize
     * (9).
     */
    protected byte[] m_header = new byte[HeaderSize + 3];


    protected InformVesaMode() {

        super();
        m_modeNumber = 0;
        m_bpp = 0;
        m_width = 0;
        m_height = 0;
    }

    public static InformVesaMode getInstance() {
        synchronized (InformVesaMode.class) {
            if (s_protocol == null) {
                s_protocol = new InformVesaMode();
            }
            return s_protocol;
        }
    }

    public void recycle() {

    }

    public void readBuffer(BufferMgr m) {
        // Wire order is mode, width, height, bpp, each a 16-bit short.
        m_modeNumber = m.readShort();
        m_width = m.readShort();
        m_height = m.readShort();
        m_bpp = m.readShort();
    }

    /**
     * Copies eight bytes into indexes 1 to 8; index 0 is set separately by putCommand, in either
     * order.
     */
    public void readBufferForSendingToNative(BufferMgr m) {
        // byte 0 is reserved for the command
        for (int i = 1; i < HeaderSize; i++) {
            m_header[i] = m.readByte();
        }
    }

    /**
     * Returns the internal array itself, so a later read or putCommand changes what the caller
     * holds.
     */
    public byte[] getDataToNative() {
        return m_header;
    }

    public int getDataSizeToNative() {
        return HeaderSize;
    }

    public void putCommand(int command) {
        m_header[0] = (byte) command;
    }

    public void writeBuffer(BufferMgr m) {
    }

    public String toString() {
        ResourceMgr rm = ResourceMgr.getInstance();
        StringBuffer modeTmp = Helper.formatToHex(m_modeNumber);
        ArrayList list = ArrayListStringBufferPool.getInstance();
        // Arguments go mode, bpp, width, height, each formatted as hex; this is not the wire
        // order, and the resource text must follow the list order.
        list.add(modeTmp);
        StringBuffer bppTmp = Helper.formatToHex(m_bpp);
        list.add(bppTmp);
        StringBuffer widthTmp = Helper.formatToHex(m_width);
        list.add(widthTmp);
        StringBuffer heightTmp = Helper.formatToHex(m_height);
        list.add(heightTmp);
        String s = rm.getResourceString("inform.vesa.screen", list);
        ArrayListStringBufferPool.recycle(list);
        StringBufferPool.recycle(modeTmp);
        StringBufferPool.recycle(bppTmp);
        StringBufferPool.recycle(widthTmp);
        StringBufferPool.recycle(heightTmp);
        return s;
    }

    public int getId() {
        return 225;
    }

    /**
     * return the mode number
     *
     * @return the mode number
     */
    public short getModeNumber() {
        return m_modeNumber;
    }

    /**
     * return the number of bits per pixel
     *
     * @return the number of bits per pixel
     */
    public short getBpp() {
        return m_bpp;
    }

    /**
     * return the width in pixels for the screen
     *
     * @return the width in pixels for the screen
     */
    public short getWidth() {
        return m_width;
    }

    /**
     * return the height in pixels for the screen
     *
     * @return the height in pixels for the screen
     */
    public short getHeight() {
        return m_height;
    }
}
