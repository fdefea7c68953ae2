/*
 * Holds the screen geometry, BSE mode, palette and attribute tables, and writes them as one
 * fixed-size geometry message. Callers fill the fields with SetGeometry, SetBseMode and
 * SetPaletteAttr; write then emits the header followed by the fields in a fixed order.
 */
package com.dalrator.tap;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.graphics.ScreenModes;
import com.dalrator.mahoganyprotocol.Attribute;
import com.dalrator.mahoganyprotocol.Palette;

public class TapKHGraphicGeometry extends KHTapHeader
{
    public static int ATTRIBUTE_SIZE=256;
    public static int PALETTE_SIZE=1024;
    // width, height, mode (uint16) + bseMode, bpp (uint8) + attributes + palette
    public static int TAP_GRAPHIC_GEOMETRY_SIZE=1288;

    protected short m_width = 0;
    protected short m_height = 0;
    protected short m_mode = 0;
    protected byte m_bseMode = 0;
    protected byte m_bpp = 0;
    protected byte[] m_attribute;
    protected byte[] m_palette;
    ScreenModes screen_modes = ScreenModes.getInstance();

	public TapKHGraphicGeometry()
	{
        // The payload size is fixed at 1288: three shorts (6 bytes), two bytes (2), 256 attribute
        // bytes and 1024 palette bytes. write must emit exactly these fields to match.
        super(Tap.KHTAP_GRAPHICS_GEOMETRY, TAP_GRAPHIC_GEOMETRY_SIZE);

        m_attribute = new byte[ATTRIBUTE_SIZE];
        m_palette = new byte[PALETTE_SIZE];
	}

    public void write(BufferMgr bufMgr)
	{
		super.write(bufMgr);

	    bufMgr.write(m_width);

		bufMgr.write(m_height);

		bufMgr.write(m_mode);

        bufMgr.write(m_bseMode);
        
        bufMgr.write(m_bpp);

        bufMgr.write(m_attribute, ATTRIBUTE_SIZE);

        bufMgr.write(m_palette, PALETTE_SIZE);
	}

	public void SetGeometry(short w, short h, short m, byte bpp)
	{
        m_width = w;
        m_height = h;
        m_mode = m;
        m_bpp = bpp;
	}

	/**
	 * Returns true only when the mode differs from the stored one; setting 2 twice yields true,
	 * then false.
	 */
	public boolean SetBseMode(byte mode)
	{
		boolean rc = false;

		if (mode != m_bseMode)
        {
            m_bseMode = mode;
    		rc = true;
        }

		return rc;
	}

	/**
	 * Each palette entry fills four bytes (offset, hi, mid, lo) and each attribute two (index,
	 * value), so at most 256 palettes and 128 attributes fit. Slots past the given counts keep
	 * earlier values, because the arrays are never cleared.
	 */
	public void SetPaletteAttr(int numberOfPalette, Palette[] palette, int numberOfAttribute,
								Attribute[] attribute)
	{
		int i = 0, j = 0;
		int k = 0, l=0;
        
		for (i=0; i < numberOfPalette ; i++)
		{
			m_palette[k++]= palette[i].getOffset();
			m_palette[k++]= palette[i].getHiValue();
			m_palette[k++]= palette[i].getMidValue();
			m_palette[k++]= palette[i].getLoValue();
		}

		for (j=0; j < numberOfAttribute; j++)
		{
			m_attribute[l++] = attribute[j].getIndex();
			m_attribute[l++] = attribute[j].getValue();
		}
	}	

	
	public short getScreenWidth()
	{
	    return(m_width);
	}
	
	
	public short getScreenHeight()
	{
		return(m_height);
	}
	
	
	public byte getBPP()
	{
	    return m_bpp;
	}
}
