/*
 * A keyboard element that shows only an icon, as a label. Its width and height are the icon's
 * pixel size, read once when the element is built.
 */
package com.dalrator.keyboard;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;

public class KeyboardSpace extends KeyboardElement
{
    protected JLabel    m_label;

    protected int       m_width;

    protected int       m_height;

    public KeyboardSpace( Icon icon )
    {
        m_label = new JLabel(icon);
        m_width = icon.getIconWidth();
        m_height= icon.getIconHeight();
    }

    public Component getComponent()
    {
        return m_label;
    }

    public int getWidth()
    {
        return m_width;
    }

    public int getHeight()
    {
        return m_height;
    }
}
