package com.dalrator.rfb;

/**
 * A true/false parameter. The flag form ("-name" with no value) sets it true; a value is read as
 * true for "1", "on", "yes" or "true" and as false for "0", "off", "no" or "false".
 */
public class BoolParameter extends VoidParameter {

  /********************************* Data members **********************************/

  /**
   * Boolean parameter value.
   **/
  protected boolean m_value;

  /**
   * Default value of boolean parameter.
   **/
  protected boolean m_defValue;

  /********************************* Methods Definition ********************************/

  /**
   * Constructor
   *
   * @param  name  Name of parameter.
   * @param  Desc  Description of parameter.
   * @param  inival  Initial value of parameter.
   **/
  public BoolParameter(String name, String Desc, boolean inival) {
    super(name, Desc);
    m_value = inival;
    m_defValue = inival;
  }

  /**
   * Sets the parameter to given value.
   *
   * @param v String to set to the paramerer.
   *
   * @return True, if parameter is set; an unknown word leaves the value unchanged.
   **/
  @Override
  public boolean setParam(String v) {
    if (v.equals("1") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true")) {
      m_value = true;
    } else if (v.equals("0") || v.equalsIgnoreCase("off") || v.equalsIgnoreCase("no") || v.equalsIgnoreCase("false")) {
      m_value = false;
    } else {
      return false;
    }
    return true;
  }

  /**
   * The flag form turns the parameter on.
   **/
  @Override
  public boolean setParam() {
    m_value = true;
    return true;
  }

  /**
   * @return Default value of parameter.
   **/
  @Override
  public String getDefaultStr() { return m_defValue ? "1" : "0"; }

  /**
   * @return Current value of parameter.
   **/
  @Override
  public String getValueStr() { return m_value ? "1" : "0"; }

  @Override
  public boolean isBool() { return true; }

  public boolean getValue() {
    return m_value;
  }
}
