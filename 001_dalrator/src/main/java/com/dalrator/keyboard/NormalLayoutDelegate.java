/*
 * Builds the panel for a row-based keyboard layout. Each KeyboardRow becomes its own centered
 * FlowLayout panel, and the row panels are stacked top to bottom in a single GridBagLayout column.
 * Keys in one row therefore do not line up with keys in another. Keys get the keyboard's padding
 * as their button margin; other elements are added as they are.
 */
package com.dalrator.keyboard;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

public class NormalLayoutDelegate extends AbstractLayoutDelegate
{
    /**
     * Constructor
     */
    public NormalLayoutDelegate(AbstractKeyboardLayout layout)
    {
        super(layout);
    }

    public JPanel getLayout()
    {
        GridBagLayout       gb              = new GridBagLayout();
        JPanel              rowPanel        = new JPanel(gb);
        Keyboard            keyboard        = m_layout.getKeyboard();

        rowPanel.setBackground(keyboard.getBackgroundColor());

        // One constraints object serves every row; GridBagLayout.setConstraints stores a copy, so
        // changing gridy later does not move rows already placed.
        GridBagConstraints  constraints     = new GridBagConstraints();
        int                 horizontalPad   = keyboard.getHorizontalPadding();
        int                 verticalPad     = keyboard.getVerticalPadding();

        constraints.gridx       = 0;
        constraints.gridy       = 0;
        constraints.gridwidth   = 1;
        constraints.gridheight  = 1;
        constraints.fill        = GridBagConstraints.BOTH;
        constraints.ipadx       = 0;
        constraints.ipady       = 0;
        constraints.insets      =
            new Insets(verticalPad, horizontalPad, horizontalPad, verticalPad);
        constraints.anchor      = GridBagConstraints.CENTER;
        // Zero weights keep each row at its preferred size instead of stretching it into extra
        // space.
        constraints.weightx     = 0;
        constraints.weighty     = 0;
        //  we attempt to optimize by declaring some
        //  variables outside the loop(s)
        KeyboardRow         row;
        KeyboardElement     element;
        AbstractButton      button;
        Component           component;
        //  added to spead this process up
        Iterator<KeyboardRow>   iter    = m_layout.iterator();
        Insets              padding     = new Insets(verticalPad, horizontalPad,
                horizontalPad, verticalPad);

        // An empty layout yields an empty panel in the background color.
        while (iter.hasNext())
        {
            row                 = iter.next();
            constraints.gridx   = 0;
            //  we give the flow layout the settings
            JPanel              panel   =
                new JPanel(
                        new FlowLayout(
                                FlowLayout.CENTER,
                                horizontalPad,
                                verticalPad)
                        );

            panel.setBackground(keyboard.getBackgroundColor());

            Iterator<KeyboardElement>   rowIter   = row.iterator();
            while (rowIter.hasNext())
            {
                element     = rowIter.next();
                component   = element.getComponent();
                if (element instanceof KeyboardKey)
                {
                    // A key's component is taken to be a button; the margin sets the space between
                    // its content and its border.
                    button      = (AbstractButton)component;
                    button.setMargin(padding);
                }
                panel.add(component);
            }
            gb.setConstraints(panel, constraints);
            rowPanel.add(panel);
            // Moves the next row panel one grid row down, so rows appear in the iterator's order.
            constraints.gridy++;
        }
        return rowPanel;
    }
}
