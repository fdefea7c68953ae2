/*
 * Integer-valued parameter that keeps its construction value as the default and turns both values
 * into text through pooled buffers.
 */
package com.dalrator.kvm;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;

public class IntParameter extends VoidParameter
{
  protected int m_value;
  protected int m_defValue;

  public IntParameter( String name, String description, int value )
  {
    super( name, description );
    m_value = value;
    m_defValue = value;
  }

  public boolean setParam( String s )
  {
    try
    {
      // Text that Integer.parseInt rejects, such as "abc" or "", returns false and keeps the
      // previous value.
      m_value = Integer.parseInt( s );
      return true;
    }
    catch ( NumberFormatException nfe )
    {
      return false;
    }
  }

  public String getDefaultStr()
  {
    StringBuffer strBuf = Helper.valueOf( m_defValue );
    // The string is taken before the buffer goes back to the pool.
    String retVal = strBuf.toString();
    StringBufferPool.recycle( strBuf );
    return ( retVal );
  }

  public String getValueStr()
  {
    StringBuffer strBuf = Helper.valueOf( m_value );
    String retVal = strBuf.toString();
    StringBufferPool.recycle( strBuf );
    return ( retVal );
  }

  public int getValue()
  {
    return ( m_value );
  }
}
