/*
 * Writes one device record for MultiLunStorage. The record holds a length byte, a type byte, and
 * the share path converted to Unicode and padded to MAX_PATH_LEN. Records come from a bounded free
 * list. getInstance pops one, or creates one when the list is empty, and sets its path to empty.
 * recycle pushes it back unless 32 are already stored. The record is output-only: readBuffer,
 * toString and getId carry no content.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;

/**
 * This class defines a single storage device entry of a
 * multi-LUN storage description.
 */
public class MultiLunStorageEntry extends MahoganyProtocol 
{
    public static final int MAX_PATH_LEN = 510;
    public static final int POOL_SIZE    = 32;


    /**
     * Stack of free entries; s_poolCount counts the stored ones at the bottom of the array.
     */
    protected static MultiLunStorageEntry[] s_pool = 
        new MultiLunStorageEntry[POOL_SIZE];

    protected static int s_poolCount = 0;
    protected static MultiLunStorageEntry s_protocol = null;

    protected String   m_sharePath;     
    /**
     * Defaults to 0xff until setShareType is called; a reused entry keeps the type from its
     * previous use because getInstance resets only the path.
     */
    protected byte     m_shareType = (byte)0xff;

    protected MultiLunStorageEntry()
    {
        super();
    }

    public static MultiLunStorageEntry getInstance()
    {
        MultiLunStorageEntry value;

        synchronized(MultiLunStorageEntry.class) {
            if (s_poolCount == 0) {
                value = 
                    new MultiLunStorageEntry();
            }
            else {
                // Pops from the top and clears the slot, so with 2 pooled this returns s_pool[1]
                // and leaves the count at 1.
                value = s_pool[--s_poolCount];
                s_pool[s_poolCount] = null;
            }
            value.m_sharePath = "";
            return value;
        }
    }

    public void recycle() 
    {
        synchronized(MultiLunStorageEntry.class) {
            // Entries beyond the 32th are not stored and are left to garbage collection.
            if (s_poolCount < POOL_SIZE) {
                s_pool[s_poolCount++]= this;
            }
        }
    }

    public void writeBuffer(BufferMgr writer)
    {             
        // The path's character count is cast to a byte, keeping the low 8 bits: 20 characters
        // writes 20, while 300 would write 44.
        writer.write((byte)m_sharePath.length());                       
        writer.write(m_shareType);  
        // The path is converted with Helper.formatUnicodeString, then padded by Helper.addPadding
        // to MAX_PATH_LEN so every record has the same width.
        byte[] path = Helper.formatUnicodeString(m_sharePath);
        path = Helper.addPadding(path,MAX_PATH_LEN);                 
        writer.write(path,path.length);                               
    }
    public void readBuffer(BufferMgr reader)
    {

    }  

    public String toString()
    {
        return "";
    }

    public int getId()  
    {                   
        return 0;
    }                   

    public void setSharePath(String sharePath) 
    {
        m_sharePath  = sharePath;
    }

    public void setShareType(byte shareType) 
    {
        m_shareType = shareType;
    }    
}
