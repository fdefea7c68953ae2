package com.dalrator.storage;

import com.dalrator.helper.StringBufferPool;

import javax.swing.Icon;

/**
 * Data for a drive (hard disk, floppy, CDROM, etc...)
 *
 * $Workfile: DriveData.java $
 */
public class DriveData implements Comparable<DriveData>
{
    /**
     * Pool of recycled drive data objects.
     */
    public final static int POOL_SIZE = 30;
    /**
     * Shared pool of at most POOL_SIZE recycled objects, used as a stack. s_poolCount is the
     * number of filled slots, and all access holds the class lock.
     */
    protected static DriveData s_pool[] = new DriveData[POOL_SIZE];
    protected static int s_poolCount = 0;

    /**
     * Possibles methods of discovery:
     * Device Discovered
     * ISO File
     * Other File
     * Remote Storage
     */
    public final static int MOD_DEVICE_DISCOVERED = 0;
    public final static int MOD_ISO_FILE = 1;
    public final static int MOD_OTHER_FILE = 2;
    public final static int MOD_REMOTE_STORAGE = 3;

    /**
     * Share index of this drive
     */
    protected byte m_shareIndex;

    /**
     * Path of drive
     */
    protected StringBuffer m_path;

    /**
     * Type of drive
     */
    protected int m_deviceType;

    /**
     * Is (share) already mounted?
     */
    protected boolean m_mounted;

    protected int m_methodOfDiscovery;
    
    /**
     * Is (share) locked?
     */
    protected boolean m_locked;

    private boolean bDebug = false;

    /**
     * Construct a DriveData
     */
    protected DriveData()
    {
    }

    /**
     * Retrieve an instance of a drive description
     */   
    public static DriveData getInstance(StringBuffer path, int deviceType,
            boolean mounted, int methodOfDiscovery)
    {       
        synchronized(DriveData.class) {
            DriveData result;
            if (s_poolCount == 0) {
                // create a new drive description
                result = new DriveData();
            } else {
                // use a recycled drive description
                s_poolCount--;
                result = s_pool[s_poolCount];
                s_pool[s_poolCount] = null;
            }
            
            // fill with data
            result.m_path = StringBufferPool.getInstance(path.toString());
            // Bit 6 (0x40) is a lock flag, not part of the type, and 0xbf clears it. Example: 0x45
            // gives type 0x05 with locked set to true.
            result.m_deviceType = deviceType & 0xbf;
            result.m_mounted = mounted;         
            result.m_methodOfDiscovery = methodOfDiscovery;
            // -1 means no share index; clearShareID restores it.
            result.m_shareIndex = (byte) -1;
            // check if device is locked      
            // bit 6 is used for device lock
            if ((deviceType & (1<<6)) == (1<<6))
                result.m_locked = true;          
            else
                result.m_locked = false;       
            // return it
            return result;
        }
    }

    /**
     * Place drive description object back into a pool to be reused later
     */
    public synchronized void recycle()
    {
        // The path buffer always goes back to its pool. The object itself is kept only while the
        // pool has room; otherwise it is left to garbage collection.
        synchronized(DriveData.class) {             
            StringBufferPool.recycle(m_path);
            
            // if there is room in the pool
            if (s_poolCount < POOL_SIZE) {
                // add this data to pool
                s_pool[s_poolCount] = this;
                ++s_poolCount;
            }
        }
    }

    /**
     * Returns device path
     */
    public StringBuffer getPath()
    {
        return m_path;
    }

    /**
     * Sets the device path
     */
    public void setPath(StringBuffer path)
    {
        m_path.setLength(0);
        m_path.append(path);
    }

    /**
     * Returns the device type
     */
    public int getDriveType()
    {
        return m_deviceType;
    }

    /**
     * Returns the device type string
     */
    public String getDeviceTypeStr()
    {
        DriveType dtInst = DriveType.getInstance();
        return dtInst.getDevieStr(getDriveType());
    }

    /**
     * Is the device mounted?
     */
    public boolean isMounted()
    {
        return m_mounted;
    }

    /**
     * Checks if device is locked
     */
    public boolean isLocked()
    {
        return m_locked;
    }

    /**
     * Sets device lock
     */
    public void setLock(boolean locked)
    {
        m_locked = locked;
    }

    /**
     * Sets is device mounted
     */
    public void setMounted(boolean mounted)
    {
        m_mounted = mounted;
    }

    public int getMethodOfDiscovery()
    {
        return m_methodOfDiscovery;
    }

    public void setMethodOfDiscovery(int methodOfDiscovery)
    {
        m_methodOfDiscovery = methodOfDiscovery;
    }

    /**
     * Hash, comparison and equality all use the path text. Two objects with the same path are
     * therefore equal and hash alike, whatever their type, lock or mount state.
     */
    public int hashCode()
    {
        return getPath().toString().hashCode();
    }

    public int compareTo(DriveData drive)
    {
        return this.toString().compareTo(drive.toString());
    }

    public boolean equals(Object drive)
    {
        boolean result = false;
        if (drive instanceof DriveData) {
            result = (this.compareTo((DriveData) drive) == 0);
        }
        return result;
    }
    
    public String toString()
    {
        return getPath().toString();
    }

    /**
     * Gets device image
     * 
     * Gets image for unlocked device if device is not locked
     * Otherwise, gets image for locked device
     * 
     */
    public Icon getImage()
    {      
        DriveType dtInst = DriveType.getInstance();
        if (bDebug)
            return dtInst.getImage(getDriveType());
        else if (isLocked()) {
            return dtInst.getDisabledImage(getDriveType());
        }
        else
            return dtInst.getImage(getDriveType());
    }

    public byte getShareIndex()
    {
        return m_shareIndex;
    }

    public void clearShareID()
    {
        setShareIndex((byte) -1);
    }

    public void setShareIndex(byte shareIndex)
    {
        m_shareIndex = shareIndex;
    }

}
