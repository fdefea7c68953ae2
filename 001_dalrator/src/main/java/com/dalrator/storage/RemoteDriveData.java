/*
 * Represents a drive shared from a remote address and port under a share index, drawn from a small
 * shared pool of reusable objects. getInstance reuses a recycled instance when one exists,
 * otherwise it creates one, and resets every field on the way out. recycle returns the path buffer
 * to its pool and keeps the object for reuse while there is room. All pool access is guarded by
 * the class lock. toString extends the base text with the share index and a label chosen by that
 * index.
 */
package com.dalrator.storage;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

/**
 *         <p/>
 *         com.dalrator.storage.RemoteDriveData
 *         <br><br>Description:<br>
 *         Pooled drive data for a device shared from a remote address.
 */
public class RemoteDriveData extends DriveData {
    /**
     * Caps how many recycled instances are kept. Once 30 are held, further recycled instances are
     * simply dropped.
     */
    public static final int POOL_SIZE = 30;


    protected static RemoteDriveData[] s_pool = new RemoteDriveData[POOL_SIZE];
    protected static int s_poolCount = 0;

    protected short m_port;

    protected RemoteDriveData()
    {

    }

    /**
     * Takes the most recently recycled instance, or creates one, and overwrites all its fields.
     * The path is copied into a fresh pooled buffer, so the caller keeps ownership of its own.
     */
    public static RemoteDriveData getInstance(StringBuffer path, byte deviceType, short port, byte shareIndex)
    {
        RemoteDriveData driveData;
        synchronized (RemoteDriveData.class)
        {
            if (s_poolCount == 0)
            {
                driveData = new RemoteDriveData();
            } else
            {
                s_poolCount--;
                driveData = s_pool[s_poolCount];
                s_pool[s_poolCount] = null;
            }

            driveData.m_path = StringBufferPool.getInstance(path.toString());
            driveData.m_deviceType = deviceType;
            driveData.m_mounted = false;
            // Discovery method 3 keeps remote drives out of discovery pruning, which only removes
            // method 0 entries.
            driveData.m_methodOfDiscovery = 3;
            driveData.m_port = port;
            driveData.m_shareIndex = shareIndex;

        }

        return driveData;
    }

    /**
     * Releases the path buffer even when the pool is full. The instance must not be used after
     * this call.
     */
    public synchronized void recycle()
    {
        synchronized (RemoteDriveData.class)
        {
            StringBufferPool.recycle(m_path);

            if (s_poolCount < POOL_SIZE)
            {
                s_pool[s_poolCount] = this;
                s_poolCount++;
            }
        }
    }

    public short getPort()
    {
        return m_port;
    }

    public void setPort(short port)
    {
        m_port = port;
    }

    /**
       * Returns a string that represents the value of this object.  A new string is allocated each time this method
       * is called.
       *
       * @return A newly allocated string representing this object
       */
      public String toString() {
          ResourceMgr resMgr = ResourceMgr.getInstance();
          StringBuffer toString = StringBufferPool.getInstance(super.toString());
          toString.append(resMgr.getResourceString("share.index"));

          toString.append(' ');
          // Helper.valueOf returns a pooled buffer, which is recycled once the final string has
          // been copied out.
          StringBuffer shareIndexAsText = Helper.valueOf(m_shareIndex);
          toString.append(shareIndexAsText);

          if (getShareIndex() != -1) {
              toString.append(resMgr.getResourceString("share.index"));

              toString.append(' ');
              // A share index of 1 picks the "usb.11" label. Every other index except -1 picks the
              // "usb.20" label.
              if (getShareIndex() == 1) {
                  toString.append(resMgr.getResourceString("select.connection.swap.usb.11"));
              } else {
                  toString.append(resMgr.getResourceString("select.connection.swap.usb.20"));
              }
          }

          String val = toString.toString();
          StringBufferPool.recycle(shareIndexAsText);
          StringBufferPool.recycle(toString);

          return val;
      }
}
