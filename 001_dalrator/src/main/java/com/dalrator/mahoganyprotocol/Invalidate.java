/*
 * Singleton message with id 242 that sends a count of screen regions followed by each region's own
 * encoding. setRegions copies the caller's regions into pooled Region objects after recycling the
 * previous ones, writeBuffer serialises them, and recycle returns them and leaves the array null.
 * getInstance resets the array to empty on every call, so a caller fetches the instance, sets
 * regions and then writes.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * this protocol specifies a list of areas of the screen that need to be sent.
 */
public class Invalidate extends MahoganyProtocol {

    protected static Invalidate s_protocol = null;
    protected Region m_regions[];


    protected Invalidate() {

        super();
    }

    public static Invalidate getInstance() {
        synchronized (Invalidate.class) {
            if (s_protocol == null)
                s_protocol = new Invalidate();

            // Resetting here means the array is never null right after getInstance, which
            // writeBuffer and toString depend on.
            s_protocol.m_regions = new Region[0];
            return s_protocol;
        }
    }

    public void recycle() {
        synchronized (Invalidate.class) {

            if (m_regions != null) {
                for (int i = 0; i < m_regions.length; i++) {
                    m_regions[i].recycle();
                }
                // From here on writeBuffer and toString would fail until getInstance or setRegions
                // puts an array back.
                m_regions = null;
            }
        }
    }

    public void readBuffer(BufferMgr m) {
    }

    public void writeBuffer(BufferMgr m) {
        m.write((short) m_regions.length);
        for (int i = 0; i < m_regions.length; i++)
            m_regions[i].writeBuffer(m);
    }

    public String toString() {
        ResourceMgr rm = ResourceMgr.getInstance();
        StringBuffer tmp = StringBufferPool.getInstance();
        tmp.append(m_regions.length);
        ArrayList list = ArrayListStringBufferPool.getInstance();
        list.add(tmp);
        String s = rm.getResourceString("invalidate", list);
        ArrayListStringBufferPool.recycle(list);
        StringBufferPool.recycle(tmp);
        return s;
    }

    public int getId() {
        return 242;
    }

    /**
     * set the regions into this protocol
     *
     * @param regions the regions into this protocol
     */
    public void setRegions(Region[] regions) {
        // first silently recycle all the old regions
        if (m_regions != null) {
            for (int i = 0; i < m_regions.length; i++) {
                m_regions[i].recycle();
            }
        }

        m_regions = new Region[regions.length];

        for (int i = 0; i < m_regions.length; i++) {
            // Each region is rebuilt through Region.getInstance from its coordinates rather than
            // stored, so the caller keeps ownership of the passed array and its regions.
            m_regions[i] = Region.getInstance(regions[i].getX(), regions[i].getY(), regions[i].getWidth(), regions[i].getHeight());
        }
    }
}
