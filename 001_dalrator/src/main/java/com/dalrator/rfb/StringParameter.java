package com.dalrator.rfb;

public class StringParameter extends VoidParameter {

/********************************* Data members **********************************/

  /**
   * String parameter value.
   **/
  protected String m_value;

  /**
   * Default value of string parameter.
   **/
  protected String m_defValue;

/********************************* Methods Definition ********************************/


  /**
   * Constructor
   *
   * @param  name  Name of parameter.
   * @param  Desc  Description of parameter.
   * @param  inival  Initial value of parameter.
   **/
  public StringParameter(String name, String Desc, String inival) {
    super(name, Desc);
    m_value = inival;
    // The default is kept separately, so setParam never changes what getDefaultStr returns.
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
    // A null value is still stored; the false result only reports it.
    m_value = v;
    return (m_value != null);
  }

  /**
   * @return Default value of parameter.
   **/
  @Override
  public String getDefaultStr() { return m_defValue; }

  /**
   * @return Current value of parameter.
   **/
  @Override
  public String getValueStr() { return m_value; }

  /**
   * This can be null after setParam(null) or when null was given at construction.
   */
  public String getValue() {
    return m_value;
  }
}
