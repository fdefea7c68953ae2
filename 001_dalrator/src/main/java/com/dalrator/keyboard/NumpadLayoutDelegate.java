/*
 * Builds a layout in which every element sits directly on one GridBagLayout grid, spanning as many
 * cells as its getWidth and getHeight report. Elements in a row are placed from left to right,
 * each starting where the previous span ends. Each row starts below the previous one by the height
 * of its shortest key. This lets a key taller than its row reach down into the rows below it.
 */
package com.dalrator.keyboard;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

public class NumpadLayoutDelegate extends AbstractLayoutDelegate
{
    /**
     * Constructor
     */
    public NumpadLayoutDelegate(AbstractKeyboardLayout layout)
    {
        super(layout);
    }

    public JPanel getLayout()
    {
        GridBagLayout           gb              = new GridBagLayout();
        JPanel                  rowPanel        = new JPanel(gb);
        Keyboard                keyboard        = m_layout.getKeyboard();

        rowPanel.setBackground(keyboard.getBackgroundColor());

        GridBagConstraints      constraints     = new GridBagConstraints();
        int                     horizontalPad   = keyboard.getHorizontalPadding();
        int                     verticalPad     = keyboard.getVerticalPadding();

        constraints.gridx       = 0;
        constraints.gridy       = 0;
        constraints.gridwidth   = 1;
        constraints.gridheight  = 1;
        constraints.fill        = GridBagConstraints.BOTH;
        constraints.ipadx       = 0;
        constraints.ipady       = 0;
        constraints.insets      =   new Insets(verticalPad, horizontalPad, horizontalPad, verticalPad);
        constraints.anchor      = GridBagConstraints.CENTER;
        constraints.weightx     = 0;
        constraints.weighty     = 0;
        //  we attempt to optimize by declaring some
        //  variables outside the loop(s)
        KeyboardRow             row;
        KeyboardElement         element;
        Component               component;

        Iterator<KeyboardRow>   iter    = m_layout.iterator();
        Iterator<KeyboardElement>   rowIter;
        //  added to spead this process up
        Insets                  padding = new Insets(verticalPad, horizontalPad, horizontalPad, verticalPad);
        int                     rowHeight   = Integer.MAX_VALUE;

        while (iter.hasNext())
        {
            row                 = (KeyboardRow)iter.next();
            constraints.gridx   = 0;

            // Reset for each row, so the shortest key is found among this row's elements only.
            rowHeight           = Integer.MAX_VALUE;
            rowIter             = row.iterator();
            while (rowIter.hasNext())
            {
                element         = rowIter.next();
                component       = element.getComponent();

                //  according to the delegate, add the width and height
                //  this value will determine how much space the displayed
                //  cell will take
                constraints.gridwidth = element.getWidth();
                // For a KeyboardSpace the spans are its icon's pixel size; a 20 by 30 icon spans
                // 20 columns and 30 grid rows.
                constraints.gridheight= element.getHeight();

                if (element instanceof KeyboardKey)
                {
                    //  we adjust each height to the smallest value found
                    if (constraints.gridheight < rowHeight)
                        rowHeight   = constraints.gridheight;
                    //  add the margin
                    AbstractButton  button  = (AbstractButton)component;
                    button.setMargin(padding);
                }
                // setConstraints stores a copy, so the gridx and gridy changes that follow do not
                // affect components already added.
                gb.setConstraints(component, constraints);
                rowPanel.add(component);
                //  increment the column value so
                //  that this element does not obscure a previous
                constraints.gridx       += constraints.gridwidth;
            }
            // A row with no keys, only spaces, advances by the space icon's height instead of by
            // Integer.MAX_VALUE.
            if (rowHeight == Integer.MAX_VALUE)
                rowHeight   = keyboard.getSpaceIcon().getIconHeight();
            // Keys of height 40, 40 and 80 give a row height of 40, so the next row starts 40
            // cells lower and the 80-tall key reaches over it.
            constraints.gridy   += rowHeight;
        }
        return rowPanel;
    }
}
