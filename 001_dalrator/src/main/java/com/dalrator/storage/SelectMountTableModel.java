/*
 * Backs a Swing table with a list of SelectedDriveData rows and maps each row to four columns:
 * device image, connected-as label, the device's string form and its type string. addRow,
 * removeRow, remove and clear each fire the matching table event so an attached JTable repaints.
 * getCollection hands out the live list, and edits made through it fire no events.
 */
package com.dalrator.storage;

import com.dalrator.resmgr.ResourceMgr;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class SelectMountTableModel
	extends AbstractTableModel
{
	static final long serialVersionUID = -232066478666762456L;



	/**
	 * Column names in the order getValueAt and getColumnClass use; the array's length fixes the
	 * column count at four.
	 */
	protected static final String[] COLUMN_NAMES = new String[] {
		ResourceMgr.getInstance().getResourceString("mount.dilaog.table.col.0"),
		ResourceMgr.getInstance().getResourceString("mount.dilaog.table.col.0"),
		ResourceMgr.getInstance().getResourceString("mount.dilaog.table.col.1"),
		ResourceMgr.getInstance().getResourceString("mount.dilaog.table.col.2") };

	
	protected ArrayList<SelectedDriveData> m_rows;



	/**
	 * Both serialization hooks throw, so serializing or deserializing the model fails with
	 * NotSerializableException.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}
	private void readObject(ObjectInputStream in)
		throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}



	public SelectMountTableModel()
	{
		super();
		m_rows = new ArrayList<SelectedDriveData>();
	}
	public List<SelectedDriveData> getCollection()
	{
		return m_rows;
	}


	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}
	public int getRowCount()
	{
		return m_rows.size();
	}


	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Object o = null;
		// Indexes at or past the end yield null instead of throwing.
		if (rowIndex >= getRowCount())
		{
			// Ignore invalid rownumber
			return o;
		}
		SelectedDriveData row = getRow(rowIndex);
		switch (columnIndex)
		{
			case 0: // icon
			o = row.getDevice().getImage();
			break;

			case 1: // connected as
			o = row.getDeviceConnectedAs();
			break;

			case 2: // device name
			o = row.getDevice().toString();
			break;

			case 3: // device type
			o = row.getDevice().getDeviceTypeStr();
			break;

			default:
			break;
		}

		return o;
	}
	public String getColumnName(int columnIndex)
	{
		return COLUMN_NAMES[columnIndex];
	}
	/**
	 * JTable picks a cell renderer by this class, so column 0 gets the Icon renderer and the rest
	 * get the String renderer; any other index gives null.
	 */
	public Class<?> getColumnClass(int columnIndex)
	{
		Class c = null;
		switch (columnIndex)
		{
			case 0: // icon
			c = Icon.class;
			break;

			case 1: // connected as
			c = String.class;
			break;

			case 2: // device name
			c = String.class;
			break;

			case 3: // device type
			c = String.class;
			break;

			default:
			break;
		}
		return c;
	}



	public void addRow(SelectedDriveData data)
	{
		addRow(getRowCount(), data);
	}
	public void addRow(int rowIndex, SelectedDriveData data)
	{
		m_rows.add(rowIndex, data);
		fireTableRowsInserted(rowIndex, rowIndex);
	}

	/**
	 * Linear scan with data.equals, so data must not be null; returns the first match or -1. For
	 * rows A, B, looking up B stops at idx 1.
	 */
	public int getIndex(SelectedDriveData data)
	{
		int idx = 0;
		boolean found = false;
		while (!found && idx < getRowCount())
		{
			if (data.equals(getRow(idx)))
			{
				found = true;
			}
			else
			{
				idx++;
			}
		}
		if (!found)
		{
			idx = -1;
		}
		return idx;
	}
	public SelectedDriveData getRow(int rowIndex)
	{
		return (SelectedDriveData)m_rows.get(rowIndex);
	}
	public void removeRow(int rowIndex)
	{
		m_rows.remove(rowIndex);
		fireTableRowsDeleted(rowIndex, rowIndex);
	}
	/**
	 * The data must be present: a missing row makes indexOf return -1, which ArrayList.remove
	 * rejects with an exception.
	 */
	public void remove(SelectedDriveData data)
	{
		removeRow(m_rows.indexOf(data));
	}

	public void clear()
	{
		// The count is taken before clearing because getRowCount reads zero afterwards; with two
		// rows the event covers rows 0 to 1, and an empty model fires nothing.
		int rowCount = getRowCount();
		m_rows.clear();
		if (rowCount > 0)
			fireTableRowsDeleted(0, rowCount - 1);
	}
}
