/*
 * Runs a whole viewer session against an appliance process started with a folder of native
 * libraries, then drives the Storage dialog through Swing. startSession points user.home at a
 * temporary folder, starts the appliance and a TestViewer, and waits for a session with full
 * control and storage enabled; both tests share that session. openStorage opens the dialog and
 * waits until discovery has finished, add picks a file in the real file chooser, and rows reads
 * the names from the table model. endSession closes the connection, clears the drive manager
 * singleton and restores user.home.
 */
package com.dalrator.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalrator.mahogany.CConn;
import com.dalrator.mahogany.SessionTest;
import com.dalrator.mahogany.StorageDiscoveryThread;

/**
 * Virtual media against the appliance stand-in and the storage server stand-in it serves: the
 * Storage dialog lists what the downloaded library discovers, an added image is shared and the
 * share ended; the dialog's checks on added files. Needs a display (Xvfb); user.home is a
 * temporary folder, since the library install empties ~/<storage dir>.
 */
public class StorageTest {

    /**
     * Static, so the whole class shares it; it is user.home for the session and holds the image
     * files the tests add.
     */
    @TempDir
    static Path home;
    static SessionTest.TestViewer viewer;
    static CConn cc;
    /**
     * Read when the class loads, before startSession changes it, so endSession can restore it.
     */
    static String realHome = System.getProperty("user.home");

    @BeforeAll
    static void startSession() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Set before the session starts, so anything written under the home folder lands in the
        // temporary folder.
        System.setProperty("user.home", home.toString());
        // The stand-in libraries are built beside the stubs classes (stubs/<build dir>/native).
        Path lib = Paths.get(appliance.Appliance.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().resolve("native");
        // Returns the appliance's port; the user admin:secret matches the credentials given to the
        // viewer below.
        int port = SessionTest.startStandIn("--user", "admin:secret", "--lib", lib.toString());

        viewer = new SessionTest.TestViewer();
        viewer.server.setParam("127.0.0.1");
        viewer.port.setParam(String.valueOf(port));
        viewer.user.setParam("admin");
        viewer.password.setParam("secret");
        // The viewer's run blocks for the whole session, so it gets its own thread.
        new Thread(viewer, "viewer-main").start();
        // Waits up to 20 s for a viewport, full control and storage to be enabled.
        SessionTest.waitFor(() -> viewer.getCConn() != null && viewer.getCConn().getViewport() != null
                && viewer.getCConn().hasFullControl() && viewer.getCConn().isStorageEnabled(), 20000);
        cc = viewer.getCConn();
        // Fails here if the wait above timed out.
        assertTrue(cc != null && cc.isStorageEnabled(), "session with storage");
    }

    @AfterAll
    static void endSession() {
        // cc is null when the assumption skipped the class.
        if (cc != null)
            cc.close();
        // Clears the drive manager singleton, so later tests in the same JVM start with an empty
        // one.
        MountedDriveMgr.clearInstance();
        System.setProperty("user.home", realHome);
    }

    /** Storage as the menu item does it: request, then show the dialog. */
    static MountDialog openStorage() throws Exception {
        // Both calls run in one task on the event thread, in the same order as the menu item.
        SwingUtilities.invokeAndWait(() -> {
            cc.requestStorage();
            cc.getViewport().getMountDialog().setVisible(true);
        });
        // Discovery is finished once no StorageDiscoveryThread is alive.
        SessionTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof StorageDiscoveryThread), 15000);
        // Two empty passes through the event queue: the first runs the updates discovery queued,
        // and the second runs any updates those queued in turn.
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
        return cc.getViewport().getMountDialog();
    }

    /** Add... with the given file chosen in the file chooser. */
    static void add(MountDialog dlg, File f) throws Exception {
        // invokeLater, so this thread is not held while onAdd has the chooser open; the chooser is
        // then found on screen.
        SwingUtilities.invokeLater(dlg::onAdd);
        // A one-element array lets the lambda below store the chooser it finds.
        JFileChooser[] chooser = new JFileChooser[1];
        SessionTest.waitFor(() -> (chooser[0] = find(JFileChooser.class)) != null, 5000);
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setSelectedFiles(new File[] { f });
            // Accepts the selection as the Open button would.
            chooser[0].approveSelection();
        });
        // Lets the dialog's handling of the chosen file finish before the caller reads the rows.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Searches each window's component tree breadth-first; the list grows while it is walked, and
     * the first showing component of the type is returned.
     */
    static <T extends Component> T find(Class<T> type) {
        for (Window w : Window.getWindows()) {
            List<Component> all = new ArrayList<>();
            all.add(w);
            for (int i = 0; i < all.size(); i++) {
                Component c = all.get(i);
                if (type.isInstance(c) && c.isShowing())
                    return type.cast(c);
                if (c instanceof Container)
                    for (Component k : ((Container) c).getComponents())
                        all.add(k);
            }
        }
        return null;
    }

    static List<String> rows(MountDialog dlg) {
        return rows(dlg, false);
    }

    /**
     * Names come from each DriveData's toString, in model order; with discoveredOnly, rows added
     * by the user are left out.
     */
    static List<String> rows(MountDialog dlg, boolean discoveredOnly) {
        List<String> names = new ArrayList<>();
        for (DriveData d : dlg.m_storageModel.getCollection())
            if (!discoveredOnly || d.getMethodOfDiscovery() == DriveData.MOD_DEVICE_DISCOVERED)
                names.add(d.toString());
        return names;
    }

    @Test
    void discoveredDevicesAndAnImageAreSharedAndUnshared() throws Exception {
        MountDialog dlg = openStorage();
        // The dialog shows the drives the storage server lists (this machine's drives).
        TreeSet<String> listed = new TreeSet<>();
        // Reads the storage server list directly: only lines containing '|' count, and the part
        // before the first '|' is the device path.
        for (String line : cc.communicateWithStorageServer(cc.getKHPort()).toString().split("\n"))
            if (line.contains("|"))
                listed.add(line.substring(0, line.indexOf('|')));
        // Compared as sorted sets, so order and repeated names do not matter.
        assertEquals(listed, new TreeSet<>(rows(dlg, true)));

        File img = home.resolve("disk.img").toFile();
        // A 64 KiB file of zeros serves as the image.
        Files.write(img.toPath(), new byte[65536]);
        add(dlg, img);
        int row = rows(dlg).indexOf(img.getPath());
        assertTrue(row >= 0, "added image is a row");
        // A file added through the dialog gets drive type 9.
        assertEquals(9, dlg.m_storageModel.getRow(row).getDriveType());

        // The selection enables the button in a queued layout pass, so the click comes after it.
        SwingUtilities.invokeAndWait(() -> dlg.m_storageTable.setRowSelectionInterval(row, row));
        SwingUtilities.invokeAndWait(dlg.m_connectDisconnectButton::doClick);
        // Waits up to 10 s for the dialog to report the connect state.
        SessionTest.waitFor(() -> dlg.getConnectionState() == MountDialog.STATE_CONNECT, 10000);
        assertEquals(MountDialog.STATE_CONNECT, dlg.getConnectionState());
        assertTrue(MountedDriveMgr.getInstance().isSharingDevices());
        // The shared device: "address, port, path" from the appliance's StorageStatus.
        List<DriveData> shared = new ArrayList<>();
        // The manager's iterator yields the devices being shared; exactly one is expected.
        MountedDriveMgr.getInstance().iterator().forEachRemaining(shared::add);
        assertEquals(1, shared.size());
        assertTrue(shared.get(0).toString().contains(", " + img.getPath() + ";"), shared.get(0).toString());

        // The table is filled again with the shared device once its status has come.
        SessionTest.waitFor(() -> dlg.m_storageTable.getRowCount() > 0, 10000);
        // Row 0 is the shared device after the table is refilled.
        SwingUtilities.invokeAndWait(() -> dlg.m_storageTable.setRowSelectionInterval(0, 0));
        SwingUtilities.invokeAndWait(dlg.m_connectDisconnectButton::doClick);
        // Ending the share also closes the dialog, so both conditions are awaited.
        SessionTest.waitFor(() -> !MountedDriveMgr.getInstance().isSharingDevices() && !dlg.isVisible(), 10000);
        assertEquals(MountDialog.STATE_DISCONNECT, dlg.getConnectionState());
        assertFalse(MountedDriveMgr.getInstance().isSharingDevices());
        assertFalse(dlg.isVisible());

        // Removed once unshared, the image stays out of the list that the next discovery fills.
        openStorage();
        // Reopening runs discovery again, and the image is still listed.
        int again = rows(dlg).indexOf(img.getPath());
        assertTrue(again >= 0, "unshared image is still a row");
        SwingUtilities.invokeAndWait(() -> dlg.m_storageTable.setRowSelectionInterval(again, again));
        SwingUtilities.invokeAndWait(dlg.m_removeButon::doClick);
        // The confirmation is answered by calling the callback with yes, instead of clicking in
        // the confirmation dialog.
        SwingUtilities.invokeAndWait(() -> dlg.yesNoCallback(dlg.m_confirmRemoveDlg, true));
        // OK applies the removal; the next openStorage must no longer list the image.
        SwingUtilities.invokeAndWait(dlg.m_okBtn::doClick);
        openStorage();
        assertFalse(rows(dlg).contains(img.getPath()));
    }

    @Test
    void addRefusesMissingFilesFoldersAndDuplicates() throws Exception {
        MountDialog dlg = openStorage();
        File img = home.resolve("other.iso").toFile();
        // 2 KiB files are used in this test.
        Files.write(img.toPath(), new byte[2048]);
        add(dlg, img);
        assertTrue(rows(dlg).contains(img.getPath()));
        // A row added before the selected one leaves that one selected.
        for (String name : new String[] { "b.iso", "a.iso" }) {
            // The row is selected only before a.iso is added; b.iso is added while no row is
            // selected by this code.
            if (name.equals("a.iso")) {
                int sel = rows(dlg).indexOf(img.getPath());
                SwingUtilities.invokeAndWait(() -> dlg.m_storageTable.setRowSelectionInterval(sel, sel));
            }
            Files.write(home.resolve(name), new byte[2048]);
            add(dlg, home.resolve(name).toFile());
        }
        int[] selected = dlg.m_storageTable.getSelectedRows();
        // After both additions, exactly one row is selected and it is still the first image.
        assertEquals(1, selected.length);
        assertEquals(img.getPath(), rows(dlg).get(selected[0]));

        // Each case gives a file to add and a phrase the error message must contain: a path that
        // does not exist, the home folder itself, and the image already listed.
        Object[][] cases = {
            { home.resolve("missing.img").toFile(), "does not exist" },
            { home.toFile(), "not a folder" },
            { img, "already in the list" },
        };
        for (Object[] c : cases) {
            int before = rows(dlg).size();
            add(dlg, (File) c[0]);
            // A refused file adds no row.
            assertEquals(before, rows(dlg).size(), c[1].toString());
            assertTrue(dlg.m_msgDlg != null, c[1].toString());
            // The message text is read from the first label found in the message dialog.
            JLabel label = findIn(dlg.m_msgDlg, JLabel.class);
            assertTrue(label.getText().contains(c[1].toString()), label.getText());
            // Closes the message and reports it to the dialog on the event thread before the next
            // case adds another file.
            SwingUtilities.invokeAndWait(() -> {
                dlg.m_msgDlg.dispose();
                dlg.okCallback(dlg.m_msgDlg);
            });
        }
    }

    /**
     * Searches depth-first and returns the first component of the type whether or not it is
     * showing, unlike find.
     */
    static <T extends Component> T findIn(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T t = findIn((Container) c, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }
}
