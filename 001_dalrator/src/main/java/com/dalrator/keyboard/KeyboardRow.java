/*
 * Holds one row's elements in insertion order; layout delegates walk the rows and use iterator to
 * place each row's components from left to right.
 */
package com.dalrator.keyboard;

import java.util.ArrayList;
import java.util.Iterator;

public class KeyboardRow
{
    protected ArrayList<KeyboardElement>    m_keysCollection    = new ArrayList<KeyboardElement>();

    /**
     * Constructor
     */
    public KeyboardRow()
    {
    }

    public void add( KeyboardElement element )
    {
        m_keysCollection.add(element);
    }

    public Iterator<KeyboardElement> iterator()
    {
        return m_keysCollection.iterator();
    }
}
