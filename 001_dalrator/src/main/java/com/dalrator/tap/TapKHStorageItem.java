/*
 * Describes one storage entry from a storage-connect payload: a length-prefixed path, a device
 * type byte and 15 reserved bytes. Instances come from a pool of up to 32 guarded by the class
 * lock. getInstance reuses a pooled item or creates one, and recycle puts the item back unless the
 * pool is full.
 */
package com.dalrator.tap;

import com.dalrator.helper.Helper;
import com.dalrator.rdr.JavaInStream;

import java.util.Arrays;

public class TapKHStorageItem extends KHTapHeader
{
    public static final int POOL_SIZE = 32;
    public static final int RESERVED_SZ = 15;
    // size of one storage item in a KHTAP_STG_CONNECT payload
    public static final int DEFAULT_MSG_SZ = 528;

    protected static  TapKHStorageItem[] s_pool = new TapKHStorageItem[POOL_SIZE];
    protected static int s_poolCount = 0;

    protected byte  m_deviceType;
    protected byte[] m_reserved;
    protected String m_path;

	protected TapKHStorageItem()
	{
        m_reserved = new byte [RESERVED_SZ];
        Arrays.fill(m_reserved, (byte)0);
	}

    public static TapKHStorageItem getInstance()
	{
        TapKHStorageItem item = null;

        synchronized(TapKHStorageItem.class)
        {
            if (s_poolCount == 0)
            {
                item = new TapKHStorageItem();
            }
            else
            {
                // The pool works as a stack; the slot is nulled so the pool keeps no reference to
                // an item it has handed out.
                s_poolCount--;
                item = s_pool[s_poolCount];
                s_pool[s_poolCount] = null;
            }

            item.m_path = "";
        }
        
        return item;
    }
	
	public void recycle()
	{
        synchronized(TapKHStorageItem.class)  
        {
            super.recycle();
        
            m_path = null;

            // When 32 items are already pooled, this one is not kept and is left for garbage
            // collection.
            if (s_poolCount < POOL_SIZE)
            {
                s_pool[s_poolCount] = this;
                s_poolCount++;
            }
        }
	}

	public void read (JavaInStream is)
	{
		int length = is.readInt();

        // path field: item size less length prefix, device type and reserved bytes
        int maxLength = DEFAULT_MSG_SZ - 4 - 1 - RESERVED_SZ;

        // maxLength is 528 - 4 - 1 - 15 = 508. A negative length reads as 0, and a longer one is
        // cut down, so a prefix of 600 reads 508.
        if (length < 0)
        {
            length = 0;
        }
        else if (length > maxLength)
        {
            length = maxLength;
        }

        m_path = Helper.readUTFBuf(is, length);

        m_deviceType = (byte)is.readByte();

        is.readBytes(m_reserved, m_reserved.length);
	}

    public byte getDeviceType()
    {
        return m_deviceType;
    }

    public String getPath()
    {
        return m_path;
    }
}
