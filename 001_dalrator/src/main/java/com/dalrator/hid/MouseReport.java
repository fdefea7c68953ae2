/*
 * Value object for one 4-byte mouse report. getReport builds a new array on each call, holding the
 * button mask, X, Y and wheel bytes in that order. clone is Object's field copy, which fully
 * copies this class because all its fields are primitive bytes.
 */
package com.dalrator.hid;

/**
 * represents the mouse report sent to host.
 *
 */
public class MouseReport implements Cloneable
{
	public byte byDownButtonsMask;
	public byte chDeltX;
	public byte chDeltY;
	public byte chDeltZ;

	public final static int SIZE = 4;

	public MouseReport()
	{
		this((byte)0, (byte)0, (byte)0, (byte)0);
	}
	
	public MouseReport( byte byDownButtonsMask, byte chDeltX,
			byte chDeltY, byte chDeltZ)
	{
		this.byDownButtonsMask = byDownButtonsMask;
		this.chDeltX = chDeltX;
		this.chDeltY = chDeltY;
		this.chDeltZ = chDeltZ;
	}
	
	public byte[] getReport() {
		byte [] report = new byte[SIZE];
		report[0] = byDownButtonsMask;
		report[1] = chDeltX;
		report[2] = chDeltY;
		report[3] = chDeltZ;
		return report;
	}
	
	public Object clone() throws CloneNotSupportedException{
		return super.clone() ;
	}
}
