/*
 * Draws a drive table cell as left-aligned text, with the same string as its tooltip. Colours
 * follow the table's selection state. One label is reused for every cell, so each call resets its
 * text, colours, font and opacity.
 */
package com.dalrator.storage;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Drive String Table Renderer
 *
 * $Workfile: DriveStringTableRenderer.java $
 */
public class DriveStringTableRenderer
    extends JLabel 
    implements TableCellRenderer 
{
    static final long serialVersionUID = -3764521433486995887L;

    /**
     * Constructor for class DriveStringTableRenderer
     */
    public DriveStringTableRenderer()
    {
        super();
    }
     
    /**
     * set text, tooltip.
     */
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) 
    {       
        // The cell value must be a String or null; any other type throws ClassCastException.
        String theValue = (String)value;
        
        // set text and tooltip
        setText(theValue);
        setToolTipText(theValue);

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
        // The label must be opaque so that its background colour is painted.
        setOpaque(true);
        
        return this;
    }    
}
