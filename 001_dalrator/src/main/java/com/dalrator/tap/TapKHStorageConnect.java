/*
 * Parses the storage-connect message into a list of storage items that callers can iterate.
 * getInstance returns one shared instance. read appends one pooled item per 528-byte slice of the
 * payload, and clear or recycle returns each item to the pool before emptying the list.
 */
package com.dalrator.tap;

import com.dalrator.rdr.JavaInStream;

import java.util.ArrayList;
import java.util.Iterator;

//KHTAP_STORAGE_CONNECT header
public class TapKHStorageConnect extends KHTapHeader implements Iterable<TapKHStorageItem>
{
    protected static TapKHStorageConnect s_protocol = null;
    protected ArrayList<TapKHStorageItem> m_storageList;
    
    protected TapKHStorageConnect()
    {
        super(Tap.KHTAP_STG_CONNECT,
        0);
    
        m_storageList = new ArrayList<TapKHStorageItem>();
    }
	
    public static synchronized TapKHStorageConnect getInstance()
	{
        if (s_protocol == null)
        {
            s_protocol = new TapKHStorageConnect();
        }
        
        return s_protocol;
	}
    
    public void recycle()
    {
        super.recycle();

        clear();
    }
 
    public void clear()
    {
        for (TapKHStorageItem item : this)
        {
            item.recycle();
        }

        m_storageList.clear();
    }

    public void read(JavaInStream is)
    {
        // Items are appended, not replaced, so clear must run between reads. A 1000-byte payload
        // yields two items, because the partial second slice still reads a whole item.
        for (int i=0; i < getPayloadSize(); i+=TapKHStorageItem.DEFAULT_MSG_SZ)
        {
            TapKHStorageItem item = TapKHStorageItem.getInstance();
                    
            item.read(is);

            m_storageList.add(item);
        }
    }

	public Iterator<TapKHStorageItem> iterator() 
	{
		return m_storageList.iterator();
	}

}
