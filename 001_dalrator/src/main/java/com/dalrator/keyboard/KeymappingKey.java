/*
 * Holds one key mapping as a virtual key code, a character code and a location, and can serve as a
 * hash key.
 */
package com.dalrator.keyboard;

public class KeymappingKey
{
    protected int   m_virtualKey;

    protected int   m_ascii;

    protected int   m_location;

    public KeymappingKey(int virtualKey, int ascii, int left)
    {
        m_virtualKey    = virtualKey;
        m_ascii         = ascii;
        // The constructor's left argument is stored as the location.
        m_location      = left;
    }

    public int getVirtualKey()
    {
        return m_virtualKey;
    }

    public void setVirtualKey(int virtualKey)
    {
        m_virtualKey    = virtualKey;
    }

    public int getAscii()
    {
        return m_ascii;
    }

    public void setAscii(int ascii)
    {
        m_ascii         = ascii;
    }

    public int getLocation()
    {
        return m_location;
    }

    public void setLocation(int left)
    {
        m_location      = left;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Uses the virtual key alone, which agrees with equals, since equal keys always share a
        // virtual key.
        return m_virtualKey;
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(
                          Object obj)
    {
        boolean retVal  = false;

        if (obj instanceof KeymappingKey)
        {
            KeymappingKey   altKey  = (KeymappingKey)obj;

            // Location is ignored, so two keys that differ only in location are equal and map to
            // the same hash entry.
            retVal  = (   (m_virtualKey == altKey.m_virtualKey) &&
                        (m_ascii== altKey.m_ascii)   );
        }

        return retVal;
    }
}
