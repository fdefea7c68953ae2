/*
 * Supplies a Swing table with a list of DriveData rows in three columns: icon, device name and
 * device type text. Column titles are read from resources once, when the class loads. Row changes
 * made through addRow, removeRow, remove and clear fire the matching table events so a view stays
 * in step. The list returned by getCollection is the live backing list, and changes made through
 * it fire no events. Java serialization is refused in both directions.
 */
package com.dalrator.storage;

import com.dalrator.resmgr.ResourceMgr;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

/**
 *         <p/>
 *         com.dalrator.storage.MountTableModel
 *         <br><br>Description:<br>
 *         Table model listing the drives available for mounting.
 */
public class MountTableModel extends AbstractTableModel {

    /**
     * The class still gets a fixed serial id, although writeObject and readObject both refuse to
     * run.
     */
    static final long serialVersionUID = -232066478666762456L;

    // 0-Image, 1-Device, 2-DeviceTypeStr


    protected static final String[] COLUMN_NAMES =
    {ResourceMgr.getInstance().getResourceString("mount.dilaog.table.col.0"),
    ResourceMgr.getInstance().getResourceString("mount.dilaog.table.col.1"),
    ResourceMgr.getInstance().getResourceString("mount.dilaog.table.col.2")};

    /**
     * Backs the table directly: row index n is element n of this list.
     */
    protected ArrayList<DriveData> m_rows;

    public MountTableModel() {
        m_rows = new ArrayList<DriveData>();
    }


    /**
     * Write objects out
     *
     * @param stream The object out stream
     * @throws java.io.IOException If there's a problem with the streaming
     */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        // Any attempt to serialize the model fails here, before any field is written.
        throw new NotSerializableException("Not serializable");
    }

    /**
     * Read in the serialized objects
     *
     * @param stream The object in stream
     * @throws java.io.IOException If there's a problem with the streaming
     */
    private void readObject(ObjectInputStream stream) throws IOException
    {
        throw new NotSerializableException("Not serializable");
    }

    /**
     * Hands out the live list itself. Adding or removing through it updates the rows but tells no
     * listener, so the view only catches up on its next repaint or event.
     */
    public List<DriveData> getCollection() {
        return m_rows;
    }

    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    public int getRowCount() {
        return m_rows.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Object value = null;

        // A row index at or past the end yields null instead of an exception. An unknown column
        // also yields null, because no case matches.
        if (rowIndex < getRowCount())
        {
            DriveData dd = getRow(rowIndex);

            switch (columnIndex) {
                case 0:
                    // image
                    value = dd.getImage();
                    break;
                case 1:
                    // storage name
                    value = dd.toString();
                    break;
                case 2:
                    // device type
                    value = dd.getDeviceTypeStr();
                    break;
            }
        }

        return value;
    }

    /**
     * <P>Description: Get the Column Name</P>
     *
     * @param column
     * @return the Column Name
     */
    @Override
    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        Class c = null;

        switch (column) {
            case 0:
                // Reporting ImageIcon for column 0 lets a JTable choose its icon renderer, so the
                // cell shows the picture rather than its text.
                c = ImageIcon.class;
                break;
            case 1:
                c = String.class;
                break;
            case 2:
                c = String.class;
                break;
        }

        return c;
    }

    public void addRow(DriveData dd) {
        addRow(getRowCount(), dd);
    }

    /**
     * The index must lie between 0 and the row count. The event names that single new row, so
     * listeners shift the rows below it.
     */
    public void addRow(int index, DriveData dd) {
        m_rows.add(index, dd);
        fireTableRowsInserted(index, index);
    }

    /**
     * Searches with the row's equals, stopping at the first match, and returns -1 when nothing
     * matches.
     */
    public int getIndex(DriveData dd) {
        int index = 0;
        boolean found = false;
        while (!found && index < getRowCount()) {
            if (dd.equals(getRow(index))) {
                found = true;
            } else {
                index++;
            }
        }

        if (!found) {
            index = -1;
        }

        return index;
    }

    public DriveData getRow(int index) {
        return m_rows.get(index);
    }

    public void removeRow(int index) {
        m_rows.remove(index);
        fireTableRowsDeleted(index, index);
    }

    public void remove(DriveData dd) {
        int index = m_rows.indexOf(dd);
        removeRow(index);
    }

    /**
     * The count is read before clearing so the event can cover the old range. For 3 rows it fires
     * a deletion of rows 0 to 2. An empty table fires nothing.
     */
    public void clear() {
        int rowCount = getRowCount();
        m_rows.clear();
        if (rowCount > 0) {
            fireTableRowsDeleted(0, rowCount - 1);
        }
    }

    /**
     * boolean deviceExists(String)
     *
     * <br><br>Description:<br>
     * Checks to see if the device is in the list already.
     *
     * @param device
     * @return
     */
    public boolean deviceExists(String device) {
        // Compares each row's toString with the given text exactly, case included, and stops at
        // the first match.
        boolean exists = false;

        Iterator iterator = m_rows.iterator();
        while (!exists && iterator.hasNext()) {
            DriveData dd = (DriveData) iterator.next();
            exists = dd.toString().equals(device);
        }

        return exists;
    }
}
