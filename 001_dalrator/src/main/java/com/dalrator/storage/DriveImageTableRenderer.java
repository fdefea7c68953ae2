/*
 * Draws a drive table cell as an icon-only label. The cell value becomes the icon, colours follow
 * the table's selection state, and the tooltip comes from column 3 of the same row. One label
 * instance is returned for every cell, so each call sets its text, colours, font and opacity
 * again.
 */
package com.dalrator.storage;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Drive Image Table Renderer
 *
 * $Workfile: DriveImageTableRenderer.java $
 */
public class DriveImageTableRenderer
    extends JLabel 
    implements TableCellRenderer 
{
    static final long serialVersionUID = 8251658613890561431L;

    /**
     * Constructor for class DriveImageTableRenderer
     */
    public DriveImageTableRenderer()
    {
        super();
    }
     
    /**
     * set image and alignment.
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) 
    {
        // only "Type" column is using
        // DriveImageTableRenderer
        if (column == 0) {
            // The value of a column 0 cell must be an Icon, or the cast throws ClassCastException.
            setIcon((Icon) value);
        }

        // set colors and fonts
        Color fg;
        Color bg;
        if (isSelected) {
            bg = table.getSelectionBackground();
            fg = table.getSelectionForeground();
        } else {
            bg = table.getBackground();
            fg = table.getForeground();
        }

        // Text is cleared so that the label shows only the icon.
        setText("");
        setBackground(bg);
        setForeground(fg);
        setEnabled(table.isEnabled());
        setFont(table.getFont());
        // A JLabel is transparent by default, so it must be made opaque for the background colour
        // to be painted.
        setOpaque(true);
        
        // set tooltip
        setToolTipText((String)table.getValueAt(row, 3));
        
        return this;
    }    
}
