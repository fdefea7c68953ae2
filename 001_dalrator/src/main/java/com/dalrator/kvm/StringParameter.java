/*
 * Holds a named string setting whose default is fixed at construction; setParam replaces only the
 * current value, and it returns false when given null.
 */
package com.dalrator.kvm;

/*************************************************************
*                       StringParameter
*************************************************************/
public class StringParameter extends VoidParameter
{
	protected String m_value;
	protected String m_defValue;

	// Constructor
	public StringParameter(String name_, String desc_, String v_)
	{
		super(name_, desc_);
		m_value = v_;
		m_defValue = v_;
	}

	public boolean setParam(String v) { m_value = v; return m_value != null; }
	public String getDefaultStr() { return m_defValue; }
	public String getValueStr() { return m_value; }
	public String getValue() { return m_value; }
}
