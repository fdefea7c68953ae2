/*
 * Draws a drive table cell as centred text built from the value's toString(), with the same text
 * as its tooltip. Colours follow the table's selection state. The same label is reused for every
 * cell, so each call sets all of its display properties again.
 */
package com.dalrator.storage;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Drive Integer Table Renderer
 *
 * $Workfile: DriveIntTableRenderer.java $
 */
public class DriveIntTableRenderer
    extends JLabel 
    implements TableCellRenderer 
{
    static final long serialVersionUID = 9001848409769066889L;

    /**
     * Constructor for class DriveIntTableRenderer
     */
    public DriveIntTableRenderer()
    {
        super();
    }
     
    /**
     * set text, tooltip, alignment.
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) 
    {  
        // set text and tooltip
        setText(value.toString());          
        // value.toString() is called for both the text and the tooltip, so a null cell value
        // throws NullPointerException.
        setToolTipText(value.toString());
        // set alignment
        setHorizontalAlignment( SwingConstants.CENTER );
        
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

        setBackground(bg);
        setForeground(fg);
        setEnabled(table.isEnabled());
        setFont(table.getFont());
        // Without opacity the selection background set above would not be painted behind the text.
        setOpaque(true);

        return this;
    }    
}
