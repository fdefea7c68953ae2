/*
 * Builds, once per process, the lookup tables that turn a numeric device type id into a display
 * string, a normal icon and a disabled icon. The constructor reads a count from the application
 * resources and walks ids 0 to count-1. It loads one combo entry, one string and one icon per id,
 * then fills the disabled icons from a second, separate count. getInstance creates the single
 * shared instance lazily, so every resource and icon is loaded on the first call. Later calls are
 * plain map reads.
 */
package com.dalrator.storage;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.AppResMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 *         <p/>
 *         com.dalrator.storage.DriveType
 *         <br><br>Description:<br>
 *         Maps device type ids to their display strings and icons.
 */
public final class DriveType {

    /**
     * Marks an unknown device. No id below zero is ever put in the maps, so the lookups return
     * null for this value.
     */
    public static final byte DT_UNKNOWN_DEVICE = -1;

    protected static DriveType s_driveType;

    /**
     * Keeps entries in id order, 0 upward, because the constructor appends them in loop order. The
     * iterator therefore yields them sorted by id.
     */
    protected ArrayList<DeviceComboEntry> m_mappings;
    protected HashMap<Integer,String> m_mappingsHash;

    protected HashMap<Integer,Icon> m_imageHash;
    /**
     * Uses its own count, num.disabled.device.types, so an id can have a normal icon and no
     * disabled one.
     */
    protected HashMap<Integer,Icon> m_disabledImageHash;

    protected DriveType()
    {
        m_mappings = new ArrayList<DeviceComboEntry>();
        m_mappingsHash = new HashMap<Integer,String>();
        m_imageHash = new HashMap<Integer,Icon>();
        m_disabledImageHash = new HashMap<Integer,Icon>();

        AppResMgr appRes = AppResMgr.getInstance();
        int count = appRes.getResourceInt("num.device.types");
        StringBuffer temp1 = StringBufferPool.getInstance();
        StringBuffer temp2 = StringBufferPool.getInstance();
        StringBuffer temp3 = StringBufferPool.getInstance();
        ResourceMgr resMgr = ResourceMgr.getInstance();
        // For lc = 3 this reads the display string under "media.type.3" from ResourceMgr and the
        // icon path under "image.mapping.3" from AppResMgr.
        for (int lc=0; lc<count; lc++)
        {
            // The three pooled buffers are reused for every key, so each is truncated with
            // setLength(0) before it is appended to.
            temp1.setLength(0);
            temp1.append("media.type.");
            temp1.append(lc);
            String devStr = resMgr.getResourceString(temp1.toString());
            DeviceComboEntry dt = new DeviceComboEntry(lc, devStr);
            m_mappings.add(dt);
            m_mappingsHash.put(lc, devStr);
            
            temp2.setLength(0);
            temp2.append("image.mapping.");
            temp2.append(lc);
            temp3.setLength(0);
            temp3.append(appRes.getResourceString(temp2.toString()));
            ImageIcon icon = Helper.getIcon(temp3);
            m_imageHash.put(lc, icon);
        }

        count = appRes.getResourceInt("num.disabled.device.types");
        for (int lc=0; lc<count; lc++)
        {
            temp2.setLength(0);
            temp2.append("image.disabled.mapping.");
            temp2.append(lc);
            temp3.setLength(0);
            temp3.append(appRes.getResourceString(temp2.toString()));
            ImageIcon icon = Helper.getIcon(temp3);
            m_disabledImageHash.put(lc, icon);
        }

        StringBufferPool.recycle(temp3);
        StringBufferPool.recycle(temp1);
        StringBufferPool.recycle(temp2);
    }

    public static synchronized DriveType getInstance()
    {
        if (s_driveType == null)
        {
            s_driveType = new DriveType();
        }

        return s_driveType;
    }

    public Iterator<DeviceComboEntry> iterator()
    {
        return m_mappings.iterator();
    }

    /**
     * Returns null for any id outside 0 to count-1, including DT_UNKNOWN_DEVICE.
     */
    public String getDevieStr(int id)
    {
        return m_mappingsHash.get(id);
    }

    public Icon getImage(int id)
    {
        return m_imageHash.get(Integer.valueOf(id));
    }

    public Icon getDisabledImage(int id)
    {
        return m_disabledImageHash.get(Integer.valueOf(id));
    }
}
