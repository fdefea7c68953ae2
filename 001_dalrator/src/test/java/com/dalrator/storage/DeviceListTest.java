package com.dalrator.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dalrator.mahogany.CConn;
import com.dalrator.mahogany.MahoganyViewer;

/**
 * The rules of the device list: DriveData's flags and MountedDriveMgr.discoverNewDevices reading
 * the storage server's "path|hexflags" lines.
 */
public class DeviceListTest {

    /** A connection whose storage server answers the given list; no library is loaded. */
    static class ListConn extends CConn {
        String list = "";

        ListConn() {
            super(new MahoganyViewer());
        }

        public boolean isNativeVideo() {
            return true;
        }

        public StringBuffer communicateWithStorageServer(int port) {
            return new StringBuffer(list);
        }
    }

    @AfterEach
    void reset() {
        MountedDriveMgr.clearInstance();
    }

    @Test
    void discoveryReadsLinesKeepsLockAndDropsWhatIsGone() {
        ListConn cc = new ListConn();
        MountedDriveMgr mgr = MountedDriveMgr.getInstance();
        mgr.addDrive(new StringBuffer("/tmp/a.img"), 9, false);
        cc.list = "/dev/sr0|43\nnot a line\n/dev/sdb|zz\n/dev/sdc|7\n/dev/vda|5\n";
        mgr.discoverNewDevices();
        assertEquals(3, mgr.getDrive("/dev/sr0").getDriveType());
        assertTrue(mgr.getDrive("/dev/sr0").isLocked());
        assertFalse(mgr.getDrive("/dev/vda").isLocked());
        assertNull(mgr.getDrive("/dev/sdb"));
        // Memory devices are dropped while the appliance doesn't allow them.
        assertNull(mgr.getDrive("/dev/sdc"));

        mgr.setDevciesAllowed(false, true, false);
        cc.list = "/dev/sdc|7\n";
        mgr.discoverNewDevices();
        assertEquals(7, mgr.getDrive("/dev/sdc").getDriveType());
        // Discovered devices missing from the new list go; added files stay.
        assertNull(mgr.getDrive("/dev/sr0"));
        assertEquals(9, mgr.getDrive("/tmp/a.img").getDriveType());
    }
}
