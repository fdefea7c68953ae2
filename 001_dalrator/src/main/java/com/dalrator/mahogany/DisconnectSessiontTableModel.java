/*
 * Swing table model over a list of disconnect candidates, showing each one's slot id, name and
 * user type in three columns whose headers come from resource strings. Rows are added and removed
 * through methods that fire the matching table events, so an attached JTable repaints.
 */
package com.dalrator.mahogany;

import com.dalrator.resmgr.ResourceMgr;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** DisconnectSessionDialog supporting class. This class is the table model
 * listing the users that can be disconnected.
 */
public class DisconnectSessiontTableModel extends AbstractTableModel
{
    static final long serialVersionUID = -232066478666762456L;

    protected static final String []COLUMN_NAMES =
            { ResourceMgr.getInstance().getResourceString( "disconnect.session.dlg.table.col.0" ),     // Slot
              ResourceMgr.getInstance().getResourceString( "disconnect.session.dlg.table.col.1" ),     // Name
              ResourceMgr.getInstance().getResourceString( "disconnect.session.dlg.table.col.2" ) };   // Type
    protected ArrayList<DisconnectCandidate>   m_rows;

    public DisconnectSessiontTableModel()
    {
        super();
        m_rows = new ArrayList<DisconnectCandidate>();
    }

   private void writeObject(ObjectOutputStream os) throws IOException {
       throw new NotSerializableException("Not serializable");
   }
   
   private void readObject(ObjectInputStream in) throws IOException {
       throw new NotSerializableException("Not serializable");
   }
    
    public List<DisconnectCandidate> getCollection()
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
    
    public Object getValueAt( int rowIndex, int columnIndex )
    {
        Object o = null;
        
        DisconnectCandidate row = getRow( rowIndex );
        switch( columnIndex )
        {
        case 0:
            // Boxed as an Integer so getColumnClass reports Integer and the table uses its Integer
            // renderer for the slot column.
            o = new Integer( row.getId() );
            break;
        case 1:
            o = row.getName();
            break;
        case 2:
            o = row.getUserType();
            break;
        // Any column past 2 yields null.
        default:
            break;
        }
        return o;
    }
    
    public String getColumnName( int column )
    {
        return COLUMN_NAMES[ column ];
    }

    public Class<?> getColumnClass( int c )
    {
        // The column's class is taken from the value in row 0.
        return getValueAt( 0, c ).getClass();
    }

    public void addRow( DisconnectCandidate o )
    {
        addRow( getRowCount(), o );
    }
    
    public void addRow( int index, DisconnectCandidate o )
    {
        m_rows.add( index, o );
        fireTableRowsInserted( index, index );
    }
    
    public DisconnectCandidate getRow( int index )
    {
        return m_rows.get( index );
    }
    
    public void removeRow( int index )
    {
        m_rows.remove( index );
        fireTableRowsDeleted( index, index );
    }
    
    public void clear()
    {
        int c = getRowCount();
        m_rows.clear();
        
        // Skipped for an empty list, where the range would be 0 to -1; with 3 rows it fires 0 to
        // 2.
        if ( c > 0 )
            fireTableRowsDeleted( 0, c - 1 );
    }
}
