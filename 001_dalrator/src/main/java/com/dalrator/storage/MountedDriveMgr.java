/*
 * Keeps two registries of storage devices. One holds devices found locally or added by hand, keyed
 * by path text. The other holds devices currently being shared, keyed by share index. Discovery,
 * either from a pushed update or from polling the storage server, parses lines of "path|hexflags",
 * adds new devices allowed by the current settings, and prunes discovered entries that no longer
 * appear. mountDevice, unmountDevice and setDeviceShareStatus switch between sharing and not
 * sharing, and iterator shows the shared registry while sharing and the discovered one otherwise.
 * Most registry access synchronizes on the single instance.
 */
package com.dalrator.storage;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.helper.StringParser;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahogany.CConn;
import com.dalrator.mahoganyprotocol.KHDeviceDisoveryUpdate;
import com.dalrator.mahoganyprotocol.StorageStatus;
import com.dalrator.nativeinterface.NativeInterface2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * com.dalrator.storage.MountedDriveMgr
 *
 * <br><br>Description:<br>
 * The Mounted Drive Mgr does the following:
 * <UL>
 * <LI>Track what we are sharing out</LI>
 * <LI>Identify what devices are mounted for us</LI>
 * </UL>
 */
public final class MountedDriveMgr
{
    /**
     * Splits each device line into a path and a hexadecimal flags field, as in "key|47".
     */
    public static final String FIELD_SEPERATOR = "|";
    public static final int BUFFER_SIZE = 100;
    public static final int MAX_DEVICES_TO_SHARE = 16;

    public static final int MSS_NUM_CMD_LINE = 3;
    
    public static final int MSS_NUM_CMD_LINE_NO_ARGS = 1;

    public static final String CMD_LINE_INTEGRATED_STORAGE = "-integratedstorage";
    protected static MountedDriveMgr s_mountedDriveMgr = null;

    protected static LogWriter s_logger = new LogWriter(MountedDriveMgr.class.getName());

    /**
     * Holds the next value getSequenceNumber returns. It starts at 1 and never returns 0.
     */
    protected static byte s_sequenceNumber=1;

    /**
     * Holds discovered and added drives, keyed by the path text taken from a device line or by the
     * drive's toString.
     */
    protected HashMap<String,DriveData> m_devicesPathHash;
    /**
     * Holds the drives being shared, keyed by share index. An entry with a repeated index replaces
     * the earlier one.
     */
    protected HashMap<Byte,DriveData> m_devicesSharedHash;

    protected boolean m_isSharingLocalDevices;

    protected boolean m_isOpticalMediaAllowed;
    protected boolean m_isMemoryDeviceAllowed;
    protected boolean m_isFloppyDeviceAllowed;

    protected byte[] m_buffer;

    protected Process m_storageProc;

    protected boolean m_isSharingDevices;

    protected MountedDriveMgr()
    {
        m_isSharingLocalDevices = false;

        m_isOpticalMediaAllowed = false;
        m_isMemoryDeviceAllowed = false;
        m_isFloppyDeviceAllowed = false;

        m_isSharingDevices = false;

        m_devicesPathHash = new HashMap<String,DriveData>();
        m_devicesSharedHash = new HashMap<Byte,DriveData>();
        m_buffer = new byte[BUFFER_SIZE];
        m_storageProc = null;
    }


    /**
     * Creates the manager lazily with empty registries and all three device kinds disallowed.
     */
    public static synchronized MountedDriveMgr getInstance()
    {
        if (s_mountedDriveMgr == null)
        {
            s_mountedDriveMgr =  new MountedDriveMgr();
        }

        return s_mountedDriveMgr;
    }

    /**
     * Drops the instance, so the next getInstance starts with empty registries and default
     * settings.
     */
    public static void clearInstance()
    {
        s_mountedDriveMgr = null;
    }

    /**
     * Rebuilds the discovered registry from a pushed update and then asks the mount dialog to
     * reload its list. Existing entries only get their lock state refreshed. New entries are
     * filtered by the allowed device kinds.
     */
    public void onDeviceDiscoveryUpdate(KHDeviceDisoveryUpdate dev_update) {
        long start = System.currentTimeMillis();

        CConn cconn = KeyboardMgr.getInstance().getCConn();

        HashSet<String> old_items = new HashSet<String>();

        String dv = dev_update.getDevices();

        if(s_logger.isDebugLoggingEnabled( ))
        {
        	s_logger.debug("Debug: devices.length(): " + dv.length() + " devices: '" + dv + "'");
        }
        
        // skip the fixed-length header
        StringBuffer devices = StringBufferPool.getInstance(dv.substring(17));

        StringParser sp = StringParser.getInstance(devices.toString(), "\n");
        // The parser was built from a copy of the text, so the pooled buffer can be emptied and
        // reused below for each new device key.
        devices.setLength(0);

        boolean tDev;
        // check all the user devices
        while (sp.hasMoreTokens())
        {
            try
            {
                String info = sp.nextToken().trim();
                if (info.length() > 0)
                {
                    StringParser tsp = StringParser.getInstance(info, FIELD_SEPERATOR);
                    String key = tsp.nextToken().trim();
                    String keyVal = tsp.nextToken().trim();
                    // clean up the key
                    int deviceFlags = Integer.parseInt(keyVal, 16);
                    // Masking with 0xBF clears bit 0x40, so the type no longer depends on the lock
                    // bit. For example, flags "47" give 0x47; the type is 0x07 (7) and the lock
                    // bit is set.
                    int deviceType = deviceFlags & 0xBF;
                    tsp.recycle();
                    // Every listed path is recorded, even one the filter rejects, and this set
                    // drives the pruning pass below.
                    old_items.add(key);

                    // now make sure it is added to the hash list
                    DriveData dd = (DriveData) m_devicesPathHash.get(key);

                    if (dd != null)
                    {
                    	// Bit 0x40 carries the lock state, so an already known device only has its
                    	// lock updated.
                    	tDev = ((deviceFlags & 0x40) == 64);
                        dd.setLock(tDev);
                    } 
                    else if(!(((!isMemoryDeviceAllowed())
                        && (deviceType == 7 || deviceType == 8))
                        || ((!isOpticalMediaAllowed())
                        && (deviceType == 4 || deviceType == 3))
                        || ((!isFloppyDeviceAllowed()) && (deviceType == 1))))
                    {
                        // add to the list store by altertive key
                        devices.setLength(0);
                        devices.append(key);
                        // Stored with the full flags, so the lock bit is kept.
                        dd = DriveData.getInstance(devices, deviceFlags, false, 0);
                        m_devicesPathHash.put(key, dd);
                    }
                }
            } catch (NumberFormatException e1) {
                if (s_logger.isErrorLoggingEnabled()) {
                    s_logger.error("Invalid number value encountered:");
                    s_logger.error(e1);
                }
            }
        }

        if (s_logger.isDebugLoggingEnabled())
        {
            s_logger.debug("Discovery Time Elapse - 0: " + (System.currentTimeMillis() - start) + " ms");
        }


        StringBufferPool.recycle(devices);
        sp.recycle();

        ArrayList<String> removals = new ArrayList<String>();
        // Only entries with discovery method 0, the value these discovery paths pass to
        // DriveData.getInstance, can be pruned. Drives added by addDrive (2) or as remote drives
        // (3) survive.
        for (DriveData drive : m_devicesPathHash.values())
        {
            if (drive.getMethodOfDiscovery() == 0)
            {
                String drivePath = drive.toString();
                if (!old_items.contains(drivePath))
                {
                    removals.add(drivePath);
                }
            }
        }

        if (s_logger.isDebugLoggingEnabled())
        {
            s_logger.debug("Discovery Time Elapse - 1: " + (System.currentTimeMillis() - start) + " ms");
        }


        // Removal happens after the scan because changing the map while iterating its values would
        // throw ConcurrentModificationException.
        for (String removal : removals)
        {
            m_devicesPathHash.remove(removal);
        }

        cconn.getViewport().getMountDialog().reloadDrives();
    }


    /**
     * Polls the storage server and applies the same add-and-prune pass to the discovered registry.
     * The whole method holds the instance lock shared with iterator, getDrive and the add and
     * remove methods. Any failure is logged, not thrown.
     */
    public void discoverNewDevices()
    {
        synchronized (this)
        {
            try {
                long start = System.currentTimeMillis();

                CConn cconn = KeyboardMgr.getInstance().getCConn();

                int srv_port = cconn.getKHPort();

                // don't load if we are already sharing, they are fixed
                if (!isSharingDevices()) {
                    if (s_logger.isDebugLoggingEnabled()) {
                        s_logger.debug("Discovering storage devices...");
                    }

                    try {
                        if (!cconn.isNativeVideo() ) {
                            // Loading the native library may change the port used to reach the
                            // storage server. If loading fails, the error is logged and the
                            // connection's own port is used.
                            srv_port = NativeInterface2.getInstance(cconn.getStorageDirectory(), cconn).load(srv_port);

                            if (s_logger.isDebugLoggingEnabled()) {
                                s_logger.debug("Discovery Time Elapse - 0: "
                                        + (System.currentTimeMillis() - start) + " ms");
                            }

                        }
                    } catch (Throwable t) {
                        if (s_logger.isErrorLoggingEnabled()) {
                            s_logger.error("Exception in loading DSO:");
                            s_logger.error(t);
                        }
                    }

                    if (s_logger.isDebugLoggingEnabled()) {
                        s_logger.debug("Discovery Time Elapse - 1: " + (System.currentTimeMillis() - start) + " ms");
                    }


                    // The reply holds one device per line in the same "path|hexflags" form that
                    // the pushed update uses.
                    StringBuffer devices =
                    cconn.communicateWithStorageServer(srv_port);

                    if (s_logger.isDebugLoggingEnabled()) {
                        s_logger.debug("Discovery Time Elapse - 2: " + (System.currentTimeMillis() - start) + " ms");
                    }


                    StringParser sp = StringParser.getInstance(devices.toString(), "\n");
                    devices.setLength(0);

                    HashSet<String> old_items = new HashSet<String>();

                    // check all the user devices
                    while (sp.hasMoreTokens())
                    {
                        try {
                            String info = sp.nextToken().trim();
                            if (info.length() > 0)
                            {
                                StringParser tsp = StringParser.getInstance(info, FIELD_SEPERATOR);
                                String key = tsp.nextToken().trim();
                                String keyVal = tsp.nextToken().trim();
                                int deviceFlags = Integer.parseInt(keyVal, 16);
                                // The mask clears lock bit 0x40, as in the pushed update path.
                                int deviceType = deviceFlags & 0xBF;
                                tsp.recycle();

                                old_items.add(key);

                                // now make sure it is added to the hash list
                                DriveData dd = (DriveData) m_devicesPathHash.get(key);
                                if (dd == null)
                                {
                                    if (isMemoryDeviceAllowed() ||
                                        ((deviceType != 7) && (deviceType != 8)) ||
                                        ((!isOpticalMediaAllowed()) && (deviceType == 4)))
                                    {
                                        // add to the list store by altertive key
                                        devices.setLength(0);
                                        devices.append(key);
                                        // The full flags, so the lock bit is kept.
                                        dd = DriveData.getInstance(devices, deviceFlags, false, 0);
                                        m_devicesPathHash.put(key, dd);
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            if (s_logger.isErrorLoggingEnabled()) {
                                s_logger.error("Invalid number value encountered:");
                                s_logger.error(e);
                            }
                        }
                    }

                    if (s_logger.isDebugLoggingEnabled()) {
                        s_logger.debug("Discovery Time Elapse - 3: " + (System.currentTimeMillis() - start) + " ms");
                    }


                    StringBufferPool.recycle(devices);
                    sp.recycle();

                    ArrayList<String> removals = new ArrayList<String>();
                    // Only entries with discovery method 0 are pruned, after the scan, for the
                    // same reasons as in onDeviceDiscoveryUpdate.
                    for (DriveData drive : m_devicesPathHash.values())
                    {
                        if (drive.getMethodOfDiscovery() == 0)
                        {
                            String drivePath = drive.toString();
                            if (!old_items.contains(drivePath))
                            {
                                removals.add(drivePath);
                            }
                        }
                    }


                    if (s_logger.isDebugLoggingEnabled()) {
                        s_logger.debug("Discovery Time Elapse - 4: " + (System.currentTimeMillis() - start) + " ms");
                    }


                    for (String removal : removals)
                    {
                        m_devicesPathHash.remove(removal);
                    }
                }

                if (s_logger.isDebugLoggingEnabled()) {
                    s_logger.debug("Discovery Total Time Elapse: " + (System.currentTimeMillis() - start) + " ms");
                }

            } catch (Throwable e) {
                if (s_logger.isErrorLoggingEnabled()) {
                    s_logger.error("Exception in loading mounted drives:");
                    s_logger.error(e);
                }
            }
        }
    }

    public boolean isSharingLocalStorage() {
        return m_isSharingLocalDevices;
    }

    /**
     * boolean mountDevice(Collection)
     *
     * <br><br>Description:<br>
     * Shares the given devices.  Returns false if sharing them failed.
     *
     * @return
     */
    public boolean mountDevice(Collection<DriveData> devices)
    {
        CConn cconn = KeyboardMgr.getInstance().getCConn();

        m_isSharingDevices = true;

        boolean success = true;

        if ( (devices == null) || (devices.size() == 0) )
        {
            return success;
        }

        m_isSharingLocalDevices = true;

        for (DriveData device : devices)
        {
            m_devicesSharedHash.put(device.getShareIndex(), device);
        }


        try
        {
            if (devices.size() > 0)
            {
                cconn.shareStorage(devices);
            }
        }
        catch (Throwable e)
        {
            // The result is false only when shareStorage throws; the devices remain recorded in
            // the shared registry.
            success = false;
            if (s_logger.isErrorLoggingEnabled())
            {
                s_logger.error("Error starting storage...");
                s_logger.error(e);
            }
        }

        return success;
    }

    /**
     * Returns the current value and advances it, letting the byte wrap. The sequence runs 1 to
     * 127, then -128 to -1. After -1 the increment gives 0, which is replaced by 1.
     */
    public static byte getSequenceNumber()
    {
        byte number = s_sequenceNumber;
        s_sequenceNumber++;
        if (s_sequenceNumber == 0)
        {
            s_sequenceNumber = 1;
        }
        
        return number;
    }

    /**
     * Clears the flags before emptying the shared registry, so iterator falls back to the
     * discovered registry once sharing is off.
     */
    public void unmountDevice()
    {
        stopStorage();
        m_devicesSharedHash.clear();
    }


    /**
     * void stopStorage()
     *
     * <br><br>Description:<br>
     * Marks local devices as no longer shared.
     */
    public synchronized void stopStorage()
    {
        // The flags are reset only when local storage was marked as shared by mountDevice.
        if (isSharingLocalStorage())
        {
            if (s_logger.isDebugLoggingEnabled())
            {
                s_logger.debug("Unmounting local devices");
            }
            m_isSharingDevices = false;

            m_isSharingLocalDevices = false;
        }
    }

    /**
     * Iterates a sorted copy taken under the lock, so the caller can iterate without holding it
     * and later registry changes do not affect it. Sorting requires the drives to be mutually
     * comparable.
     */
    public java.util.Iterator<DriveData> iterator() {
        Iterator<DriveData> iterator;

        synchronized (this)
        {
            Collection<DriveData> devices;

            if (isSharingDevices())
            {
                devices = m_devicesSharedHash.values();

            } else
            {
                devices = m_devicesPathHash.values();
            }

            ArrayList<DriveData> sortableDevices =
            new ArrayList<DriveData>(devices);
            java.util.Collections.sort(sortableDevices);
            iterator = sortableDevices.iterator();
        }

        return iterator;
    }

    public DriveData getDrive(String key)
    {
        DriveData drive;
        synchronized (this)
        {
            drive = m_devicesPathHash.get(key);
        }

        return drive;
    }

    /**
     * Drives added here use discovery method 2, so discovery never prunes them. An entry with the
     * same toString replaces the earlier one.
     */
    public DriveData addDrive(StringBuffer path, int type,
                              boolean lockable)
    {
        DriveData drive;
        synchronized (this)
        {
            // add to the list store by altertive key
            drive = DriveData.getInstance(path, type, lockable,
            2);
            m_devicesPathHash.put(drive.toString(), drive);
        }
        return drive;
    }

    /**
     * Keys remote drives by toString, which includes the share index text, so two shares from one
     * address get separate entries.
     */
    public DriveData addRemoteDrive(StringBuffer ip, short port,
                                    byte shareIndex, byte type)
    {
        DriveData drive;
        synchronized (this)
        {
            // add to the list store by altertive key
            drive = RemoteDriveData.getInstance(ip, type, port,
            shareIndex);
            m_devicesPathHash.put(drive.toString(), drive);
        }
        return drive;
    }

    /**
     * Returns the removed drive to its pool, so callers must not keep using it.
     */
    public void removeDrive(String key)
    {
        synchronized (this)
        {
            DriveData drive = m_devicesPathHash.remove(key);
            drive.recycle();
        }
    }

    public void writeDrives() {}


    public boolean isSharingDevices() {
        return m_isSharingDevices;
    }




    /**
     * Rebuilds the shared registry from a status report that has two share slots. A slot counts as
     * connected when its index is not -1 and its status is 0. The mount dialog, if one exists, is
     * then set to state 1 when sharing and state 2 otherwise.
     */
    public void setDeviceShareStatus(StorageStatus status_update) {
        DriveData dd1 = null;
        DriveData dd2 = null;

        StringBuffer ip = Helper.formatIPAddress(status_update.getIPAddress(),
                status_update.getIPType());
        short port = status_update.getPort();
        byte index0 = status_update.getShareIndex0();
        byte index1 = status_update.getShareIndex1();
        byte type0 = status_update.getShareType0();
        byte type1 = status_update.getShareType1();
        int ipLen = 0;

        ip.append(", ");
        // The mask prints the port as unsigned, so a short of -1 shows as 65535.
        ip.append(port & 0xFFFF);
        // check if a device is connected
        if ((index0 != -1) &&
                (status_update.getShareStatus0() == 0)) {
            ipLen = ip.length();
            ip.append(", ");
            ip.append(status_update.getSharePath0());
            dd1 = RemoteDriveData.getInstance(ip, type0, port, index0);
            dd1.setMounted(true);
            // Truncates back to "ip, port" so the second slot builds its name from the same
            // prefix. RemoteDriveData copies the text, so the buffer can be reused and recycled.
            ip.delete(ipLen, ip.length());
        }

        if ((index1 != -1) &&
                (status_update.getShareStatus1() == 0)) {
            ipLen = ip.length();
            ip.append(", ");
            ip.append(status_update.getSharePath1());
            dd2 = RemoteDriveData.getInstance(ip, type1, port, index1);
            dd2.setMounted(true);
            ip.delete(ipLen, ip.length());
        }
        StringBufferPool.recycle(ip);

        // Losing both shares while sharing clears the local sharing flags before the sharing flag
        // is recomputed from the slots.
        if (isSharingDevices() && (dd1 == null) && (dd2 == null)) {
            stopStorage();
        }

        m_isSharingDevices = dd1 != null || dd2 != null;

        m_devicesSharedHash.clear();
        if (dd1 != null) {
            m_devicesSharedHash.put(dd1.getShareIndex(), dd1);
        }
        if (dd2 != null) {
            m_devicesSharedHash.put(dd2.getShareIndex(), dd2);
        }
        if(KeyboardMgr.getInstance().getCConn().getViewport().getMountDialog() != null)
        {
        	boolean checked = false;
        	if (m_isSharingDevices) {
            	KeyboardMgr.getInstance().getCConn().getViewport().getMountDialog().setConnectionState(1);
        		checked = true;
        	} else {
            	KeyboardMgr.getInstance().getCConn().getViewport().getMountDialog().setConnectionState(2);
        		checked = false;
        	}
            KeyboardMgr.getInstance().getCConn().getViewport().getMountDialog().setConnectDisconnect(checked);
        }
    }

    public boolean isOpticalMediaAllowed()
    {
        return m_isOpticalMediaAllowed;
    }

    public boolean isMemoryDeviceAllowed()
    {
        return m_isMemoryDeviceAllowed;
    }

    public boolean isFloppyDeviceAllowed()
    {
        return m_isFloppyDeviceAllowed;
    }

    /**
     * Affects only devices added by later discovery. Entries already in the registry are kept
     * whatever their type.
     */
    public void setDevciesAllowed(boolean optical, boolean memory, boolean floppy)
    {
        m_isOpticalMediaAllowed = optical;
        m_isMemoryDeviceAllowed = memory;
        m_isFloppyDeviceAllowed = floppy;

        if(s_logger.isDebugLoggingEnabled( ))
        {
        	 s_logger.debug("m_isMemoryDeviceAllowed = " + m_isMemoryDeviceAllowed);
        }
    }
}
