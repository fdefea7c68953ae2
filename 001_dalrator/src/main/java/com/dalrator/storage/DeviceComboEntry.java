package com.dalrator.storage;

/**
 * Device Combo Box Entry class.  Used to group a string and
 * value together into one single entity to be used in an 
 * entry in a combobox.
 *
 * $Workfile: DeviceComboEntry.java $
 * 
 */
public class DeviceComboEntry
{
    /**
     * Constructor for Device/Value
     */
    public DeviceComboEntry(int value, String name)
    {
        m_value = value;
        m_name = name;
    }

    public int getValue()
    {
        return m_value;
    }

    /**
     * The combo box shows toString, so the name is what the user sees, while getValue carries the
     * type.
     */
    public String toString()
    {
        return m_name;
    }
       
    /**
     * Value of Drive Type
     */
    protected int m_value;
    
    /**
     * Name of Drive Type
     */
    protected String m_name;

}
