package com.dalrator.rfb;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;

public class IntParameter extends VoidParameter {

  /********************************* Data members **********************************/

  /**
   * Integer parameter value.
   **/
  protected int m_value;

  /**
   * Default value of integer parameter.
   **/
  protected int m_defValue;

  /********************************* Methods Definition ********************************/

  /**
   * Constructor
   *
   * @param  name  Name of parameter.
   * @param  Desc  Description of parameter.
   * @param  inival  Initial value of parameter.
   **/
  public IntParameter(String name, String Desc, int inival) {
    super(name, Desc);
    // The default is fixed here; setParam changes only m_value.
    m_value = inival;
    m_defValue = inival;
  }

  /**
   * Sets the parameter to given value.
   *
   * @param v String to set to the paramerer.
   *
   * @return True, if parameter is set.
   **/
  @Override
  public boolean setParam(String v) {
    try {
      // A failed parse, including null, leaves m_value unchanged and returns false.
      m_value = Integer.parseInt(v);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * @return Default value of parameter.
   **/
  @Override
  public String getDefaultStr() {
    // The builder is recycled only after its contents are copied, so it must not be used once
    // recycle has run.
    StringBuffer lString = Helper.valueOf(m_defValue);
    String retStr = lString.toString();
    StringBufferPool.recycle(lString);
    return retStr;
  }

  /**
   * @return Current value of parameter.
   **/
  @Override
  public String getValueStr() {
    StringBuffer lString = Helper.valueOf(m_value);
    String retStr = lString.toString();
    StringBufferPool.recycle(lString);
    return retStr;
  }

  public int getValue() {
    return m_value;
  }
}
