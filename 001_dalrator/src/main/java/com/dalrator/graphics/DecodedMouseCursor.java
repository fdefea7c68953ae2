package com.dalrator.graphics;

import com.dalrator.kvm.LogWriter;

import java.util.Random;

/**
 * Decodes a mouse cursor from its control and data bytes into one palette
 * index per pixel.
 * 
 * The control bytes of palette entries 0-2 are at offsets 8-18, those of
 * entries 3-15 at offsets 96-134 (see CONTROL_INDEXES).
 * 
 * From the colors, the transparent color can be generated using the formula
 * COLOR = ( R << 16 ) | ( G << 8 ) | B
 */
public class DecodedMouseCursor {
	public static final int POOL_SIZE = 5;
	protected static DecodedMouseCursor[] s_pool = new DecodedMouseCursor[ POOL_SIZE ];// $JL-STATIC$
	protected static int s_poolCount = 0;// $JL-STATIC$

	protected static LogWriter vlog = new LogWriter( DecodedMouseCursor.class.getName() );
	
	public static final int CONTROL_SIZE = 256;
	public static final int NUM_CURSOR_ROWS = 64;
	public static final int NUM_BYTES_IN_EACH_ROW = 48;
	public static final int LOW = 0;
	public static final int HIGH = 1;
	public static final int CURSOR_COLOR_0 = 0;
	public static final int CURSOR_COLOR_1 = 1;
	public static final int CURSOR_COLOR_2 = 2;
	public static final int CURSOR_TRANSPARENT = 3;
	public static final int CURSOR_COMPLEMENT = 4;
	public static final int INDEX_RED = 0;
	public static final int INDEX_GREEN = 1;
	public static final int INDEX_BLUE = 2;
	public static final int CURSOR_PALETTE_SIZE = 16;
	public static final int TOTAL_CURSOR_PALETTE_SIZE = CURSOR_PALETTE_SIZE+1;	// support for transparency
	public static final int TRANSPARENT_INDEX = 16;
	public static final int MAX_COLOR_RANGE = 1 << 24;

	public static final int CURSOR_MODE_3_COLOR = 1;
	public static final int CURSOR_MODE_XGA = 2;
	public static final int CURSOR_MODE_XWINDOW = 3;
	public static final int CURSOR_MODE_DIRECT = 4;
	public static final int IMAGE_WIDTH = 64;
	public static final int IMAGE_HEIGHT = 64;
	public static final int NUM_MODES = CURSOR_MODE_DIRECT;
	
	public static final int DEFAULT_X_HOTSPOT_POS = 10;
	public static final int DEFAULT_Y_HOTSPOT_POS = 10;
	public static final String DEFAULT_CURSOR_NAME = "custom0";

	// This array contains the indexes in the cursor_control array for each color in the palette
	// cursor_control array is 256 long
	// CONTROL_INDEXES[red, green, blue][palette entry]

	public static final int[][] CONTROL_INDEXES = 
								{{ 8, 12, 16, 96, 99, 102, 105, 108, 111, 114, 117, 120, 123, 126, 129, 132 },	//RED
								 { 9, 13, 17, 97, 100, 103, 106, 109, 112, 115, 118, 121, 124, 127, 130, 133 },	//GREEN
								 { 10,14, 18, 98, 101, 104, 107, 110, 113, 116, 119, 122, 125, 128, 131, 134 }};//BLUE

	// This array maps the pixel code info to the correct palette entry value
	public static final int[][] DECODED_PIXEL_DATA_MAP = 
		{{CURSOR_TRANSPARENT, CURSOR_COLOR_0, CURSOR_COLOR_1, CURSOR_COLOR_2}, 		// cursor data for Cursor Mode 1		(3-color)
		 {CURSOR_COLOR_0, CURSOR_COLOR_1, CURSOR_TRANSPARENT, CURSOR_COMPLEMENT},	// cursor data for Cursor Mode 2		(XGA)
		 {CURSOR_TRANSPARENT, CURSOR_TRANSPARENT, CURSOR_COLOR_0, CURSOR_COLOR_1}}; // cursor data for Cursor Mode 3 		(XWINDOW)
	// Mode 4 not supported, so not in the map right now
	
	protected byte[] m_cursor_control = new byte[ CONTROL_SIZE ];
	protected byte[][] m_cursor_data = new byte[ NUM_CURSOR_ROWS ][ NUM_BYTES_IN_EACH_ROW ];
	
	// Indicate the mode that the cursor is in
	protected byte m_cursor_mode;

	// Current write position in m_colorPositionInfo
	protected int m_index;
	
	// Pixel colors of the current cursor mode, taken from DECODED_PIXEL_DATA_MAP
	protected int[] m_modeValues = new int[IMAGE_WIDTH/16];
	
	// One palette index per pixel; transparent pixels get TRANSPARENT_INDEX (0x10),
	// because the palette is expanded to 17 entries.
	protected byte[] m_colorPositionInfo = new byte[ IMAGE_WIDTH*IMAGE_HEIGHT ];

	protected int m_transparentColor;

	protected DecodedMouseCursor()
	{
	}
	
	public static DecodedMouseCursor getInstance(byte[] cursor_control, byte[][] cursor_data, byte cursor_mode)
	{
		DecodedMouseCursor cursor;

		synchronized( DecodedMouseCursor.class )
		{
			if( s_poolCount == 0 )
			{
				cursor = new DecodedMouseCursor();
			}
			else
			{
				s_poolCount--;
				cursor = s_pool[ s_poolCount ];
				s_pool[ s_poolCount ] = null;	// release for GC
			}
			
			// copy the cursor data & control info
			cursor.m_index = 0;
			// The caller must supply at least 256 control bytes and 64 rows of 48 bytes. Both are
			// copied, so the caller may reuse its arrays afterwards.
			System.arraycopy( cursor_control, 0, cursor.m_cursor_control, 0, cursor.m_cursor_control.length );
			for( int i = 0; i < NUM_CURSOR_ROWS; i++ )
				System.arraycopy( cursor_data[i], 0, cursor.m_cursor_data[i], 0, cursor.m_cursor_data[i].length );
			cursor.m_cursor_mode = cursor_mode;
	
			// Every decoded pixel advances m_index, so it was reset to 0 above. Without the reset,
			// a reused instance would write past 4096 entries. Decoding runs inside the lock, so
			// only one cursor is decoded at a time.
			cursor.InitializeColorPositionInfoArray();
		}
		
		return cursor;
	}
	
	/**
	 * The pool keeps at most five instances; extras are left to the garbage collector. The caller
	 * must stop using this instance and its GetColorPositionInfoArray result, because the next
	 * getInstance overwrites them.
	 */
	public void recycle()
	{
		synchronized( DecodedMouseCursor.class )
		{
			if( s_poolCount < POOL_SIZE )
			{
				s_pool[ s_poolCount ] = this;
				s_poolCount++;
			}
		}
	}

	/**
	 * This extracts bits 16-23; for 0x123456 it returns 0x12.
	 */
	public byte GetRedOfTransparent() 
	{
		byte result = ( byte )((m_transparentColor & 0x00FF0000) >> 16);
		return result;
	}

	public byte GetGreenOfTransparent() 
	{
		byte result = ( byte )((m_transparentColor & 0x0000FF00) >> 8);
		return result;
	}

	public byte GetBlueOfTransparent() 
	{
		byte result = ( byte )(m_transparentColor & 0x000000FF);
		return result;
	}
	
	// Returns array of 17 - transparent is 17th color
	public byte[] getReds()
	{
		int i;
		byte[] reds = new byte[ CURSOR_PALETTE_SIZE+1 ];
		for ( i = 0; i < CURSOR_PALETTE_SIZE; i++ )
			{
				reds[ i ] = m_cursor_control[ CONTROL_INDEXES[INDEX_RED][i]];
			}
			// Entry 16 carries the transparent color, matching TRANSPARENT_INDEX in the decoded
			// pixels.
			reds[16] = GetRedOfTransparent();

			return reds;
	}
	
	// Returns array of 17 - transparent is 17th color
	public byte[] getGreens()
	{
		int i;
		byte[] greens = new byte[ CURSOR_PALETTE_SIZE+1 ];
		for ( i = 0; i < CURSOR_PALETTE_SIZE; i++ )
			{
				greens[ i ] = m_cursor_control[ CONTROL_INDEXES[INDEX_GREEN][i]];
			}
			greens[16] = GetGreenOfTransparent();

			return greens;
	}
	
	// Returns array of 17 - transparent is 17th color
	public byte[] getBlues()
	{
		int i;
		byte[] blues = new byte[ CURSOR_PALETTE_SIZE+1 ];
		for ( i = 0; i < CURSOR_PALETTE_SIZE; i++ )
			{
				blues[ i ] = m_cursor_control[ CONTROL_INDEXES[INDEX_BLUE][i]];
			}
			blues[16] = GetBlueOfTransparent();

			return blues;
	}

	
	protected void GetCursorModeColors (byte mode)
	{
		// Modes 1-3 select row mode-1 of the map. For any other mode, m_modeValues keeps its
		// previous values.
		if (mode == CURSOR_MODE_3_COLOR 
				|| mode == CURSOR_MODE_XGA 
				|| mode == CURSOR_MODE_XWINDOW)
			System.arraycopy( DECODED_PIXEL_DATA_MAP[mode - 1], 0, m_modeValues, 0, m_modeValues.length);
		// 4 not supported
	}
    
	// returns a transparent color that is not in the cursor palette
	protected int GenerateTransparentColor()
	{
		boolean repeat = true;
		
		int[] curColors = new int[ CURSOR_PALETTE_SIZE ];
		Random generator = new Random();
		int i;

		// get colors from the control info
        for ( i = 0; i < curColors.length; i++ )
		{
		    // Each entry is packed as 0xRRGGBB; R=0x12, G=0x34, B=0x56 gives 0x123456.
		    curColors[ i ] = (( m_cursor_control[CONTROL_INDEXES[INDEX_RED][i]] & 0x000000FF) << 16) | 
                             (( m_cursor_control[CONTROL_INDEXES[INDEX_GREEN][i]] & 0x000000FF) << 8) | 
                              ( m_cursor_control[CONTROL_INDEXES[INDEX_BLUE][i]] & 0x000000FF) ;
		}

		// Retries until the random 24-bit color differs from all 16 palette colors. Only 16 of
		// 16,777,216 values can be rejected, so a retry is rare.
		while (repeat )
		{
			m_transparentColor = generator.nextInt( MAX_COLOR_RANGE );
			repeat = ColorExits( m_transparentColor, curColors );
		}
		
		if (vlog.isInfoLoggingEnabled())
			vlog.info("m_transparentColor = " + m_transparentColor);
		return m_transparentColor;
	}


    // return true if the color is in the control info, false otherwise
    protected boolean ColorExits( int color, int[] colors )
    {
        boolean repeat = false;
        int i;

        // Stops at the first match; only the first 16 entries of colors are compared.
        for ( i = 0; !repeat && i < CURSOR_PALETTE_SIZE; i++ )
        {
            repeat = colors[ i ] == color;
        }

        return repeat;
    }
	
	protected byte getCursorMode()
	{
		return m_cursor_mode;
	}
	
	/**
	 * Convert the current cursor color into an index to be used by the color
	 * model and store it at the current position.
	 * 
	 * @param cursorColor	value that indicates this pixel is CURSOR_COLOR_x, CURSOR_TRANSPARENT,
	 * or CURSOR_COMPLEMENT as per the DECODED_PIXEL_DATA_MAP.
	 */
	protected void InsertCursorColor( int cursorColor )
	{
		// The value is written at m_index, which is then advanced. m_index must stay below 4096.
		switch (cursorColor)
		{
			case CURSOR_COLOR_0:		// 0x00
				m_colorPositionInfo[m_index] = CURSOR_COLOR_0;
				break;
			case CURSOR_COLOR_1:		// 0x01
				m_colorPositionInfo[m_index] = CURSOR_COLOR_1;
				break;
			case CURSOR_TRANSPARENT:	// 0x03
				m_colorPositionInfo[m_index] = (byte)TRANSPARENT_INDEX;	
				break;
			case CURSOR_COMPLEMENT:		// 0x04 
				m_colorPositionInfo[m_index] = (byte)TRANSPARENT_INDEX; // complement is not supported
				break;
			default:					// default catches CURSOR_COLOR_2
				m_colorPositionInfo[m_index] = CURSOR_COLOR_2;		// 0x02
				break;
		}
		m_index++;
	}


	/**
	 * Builds a 4-bit palette index from one bit of rows 0-3, with row 3 as the top bit. Bits 1, 0,
	 * 1, 1 from rows 0-3 give 0b1101 = 13.
	 */
	protected void GetPlane0123Value(int byteOffset, int bitShift)
	{
		byte plane0, plane1, plane2, plane3;
		
	   
	    plane0 = (byte)((m_cursor_data[0][byteOffset] >> bitShift) & 1);
		plane1 = (byte)((m_cursor_data[1][byteOffset] >> bitShift) & 1);
		plane2 = (byte)((m_cursor_data[2][byteOffset] >> bitShift) & 1);
		plane3 = (byte)((m_cursor_data[3][byteOffset] >> bitShift) & 1);

		m_colorPositionInfo[m_index] = (byte)((plane3 << 3) | (plane2 << 2) | (plane1 << 1) | plane0);
		m_index++;
	}
	
	protected void UpdateColorPositionInfo( byte colorPosInfo )
	{
	    m_colorPositionInfo[ m_index ] = colorPosInfo;
		m_index++;
	}

	// Convert the cursor data into color position info, one entry per pixel
	protected void InitializeColorPositionInfoArray()
	{
		byte[] pixels = new byte[2];
		
		// A new transparent color is drawn for every decoded cursor, so it can differ between
		// cursors with the same palette.
		GenerateTransparentColor();
		
		byte cursor_mode = getCursorMode();
			
		// Any other mode writes no entries, so a pooled instance keeps the indexes of its previous
		// cursor.
		switch( cursor_mode )
		{
			case CURSOR_MODE_3_COLOR :
			case CURSOR_MODE_XGA :
			case CURSOR_MODE_XWINDOW :
				
				GetCursorModeColors(cursor_mode);
				
				// Each pixel is made of one bit of a low plane byte and one bit of a
				// high plane byte; rows 0-20 give 192 pixels each, row 21 the last 64
				for( int row = 0; row < 22; row++ )
				{
					int lowByte = 3;
					int highByte = 11;
					int highEnd = highByte - 4;

					// Low-plane bytes 0-7, 16-23 and 32-39 pair with high-plane bytes 8-15, 24-31
					// and 40-47. In each 16-byte group the pairs run 3/11 down to 0/8, then 7/15
					// down to 4/12. lowByte therefore lands on 51 after the third group.
					while( lowByte != 51 )
					{
						for( int pass = 0; pass < 2; pass++ )
						{
							// Read from the bytes backwards
							for( ; highByte != highEnd; highByte-- )
							{
								byte lowBits = m_cursor_data[row][lowByte];
								byte highBits = m_cursor_data[row][highByte];

								for( int bit = 7; bit >= 0; bit-- )
								{
									byte bitplaneA, bitplaneB;
									bitplaneA = (byte)(( lowBits >> bit ) & 1);
									bitplaneB = (byte)(( highBits >> bit ) & 1);

									// The two bits form a code 0-3, with the high plane as the
									// upper bit, that picks the mode's pixel color. Bit 7 is the
									// leftmost pixel.
									if ((bitplaneB == 0) && (bitplaneA == 0))
									{
										InsertCursorColor(m_modeValues[0]);
									}
									else if ((bitplaneB == 0) && (bitplaneA == 1))
									{
										InsertCursorColor(m_modeValues[1]);
									}
									else if ((bitplaneB == 1) && (bitplaneA == 0))
									{
										InsertCursorColor(m_modeValues[2]);
									}
									else // ((bitplaneB == 1) && (bitplaneA == 1))
									{
										InsertCursorColor(m_modeValues[3]);
									}
								}
								lowByte--;
							}

							if( pass == 0 && highByte == highEnd )
							{
								lowByte += 8;
								highByte += 8;
								highEnd = highByte - 4;
							}
						}

						// Row 21 stops after its first group, so 21 rows of 192 pixels plus 64
						// fill exactly 4096 entries.
						if( row == 21 )
							break;

						lowByte += 16;
						highByte += 16;
						highEnd = highByte - 4;
					}
				}
				break;	// end: 3-color, XGA and Xwindow modes

			case CURSOR_MODE_DIRECT :

				// Each data byte holds two 4-bit palette indexes; the two mask planes
				// at bytes 32-43 mark transparent pixels
				for( int row = 0; row < NUM_CURSOR_ROWS; row++ )
				{
					byte maskByte = 36;
					int maskEnd = maskByte + 4;
					byte maskBit = 7;
					int currentByte = 4;
					int endByte = currentByte + 4;

					// Data bytes are read in the order 4-7, 0-3, 12-15, 8-11 and so on up to 31.
					// Each byte covers two pixels, giving 64 pixels per row.
					while( currentByte != 36 )
					{
						for( int pass = 0; pass < 2; pass++ )
						{
							for( ; currentByte != endByte; currentByte++ )
							{
								pixels[1] = (byte)((m_cursor_data[row][currentByte] & 0x00F0)>>4);
								pixels[0] = (byte)(m_cursor_data[row][currentByte] & 0x000F);

								for( int k = 1; k >= 0; k-- )
								{
									// Each pixel takes one bit from the mask byte and the matching
									// bit eight bytes further on. If either bit is set, the pixel
									// is transparent.
									byte mask0 = (byte)((m_cursor_data[row][maskByte] >> maskBit ) & 1);
									byte mask1 = (byte)((m_cursor_data[row][maskByte+8] >> maskBit ) & 1);

									if( maskBit == 0 )
									{
										maskBit = 8;
										maskByte++;
									}

									// The mask wraps once per row, so its 64 bits come from bytes
									// 36-39 followed by 32-35.
									if( maskByte == maskEnd )
										maskByte = 32;

									maskBit--;

									if( mask0 == 0 && mask1 == 0 )
										UpdateColorPositionInfo(pixels[k]);
									else
									{
										m_colorPositionInfo[m_index]=TRANSPARENT_INDEX;
										m_index++;
									}
								}
							}

							if( pass == 0 )
							{
								currentByte -= 8;
								endByte = currentByte + 4;
							}
						}

						currentByte += 8;
						endByte = currentByte + 4;
					}
				}
				break;	// end: Direct cursor mode
	
		}
	}
	
	/**
	 * This is the instance's own array; it is overwritten once the instance is recycled and handed
	 * out again.
	 */
	public byte[] GetColorPositionInfoArray()
	{
		return m_colorPositionInfo;
	}
	
	/**
	 * A missing class is rethrown as NoClassDefFoundError.
	 */
	static Class class$( String className )
	{
		Class clazz;
		
		try
		{
			clazz = Class.forName( className );
        }
        catch( ClassNotFoundException cnfe )
        {
        	throw new NoClassDefFoundError( cnfe.getMessage() );
        }
        
        return clazz;
	}
}
