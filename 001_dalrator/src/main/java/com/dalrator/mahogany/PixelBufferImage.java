/*
 * Decodes screen updates from a remote desktop stream into the shared arrays in Buffers and hands
 * finished regions to one AWT ImageConsumer. Several decoders share a pattern: a tile mask or tile
 * range picks which 32-pixel (or caller-sized) tiles are present, the pixel bytes are read in tile
 * order, and each pixel is written into m_pixelScreen, m_paletteScreen or m_attributeScreen. Every
 * decoder ends by reporting the touched rectangle to the desktop's invalidate, and several also
 * set compression or forced-8bpp flags on the connection first. setVesaMode must run before
 * decoding, because m_bpp and m_screenFormat pick both the pixel layout and the target array.
 * addConsumer registers the consumer, and put later pushes changed regions to it.
 */
package com.dalrator.mahogany;

import com.dalrator.buffer.Buffers;
import com.dalrator.graphics.GraphicMode;
import com.dalrator.graphics.GraphicsMgr;
import com.dalrator.graphics.ScreenMode;
import com.dalrator.graphics.ScreenModes;
import com.dalrator.graphics.TextMode;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.kvm.LogWriter;
import com.dalrator.kvm.PixelBuffer;
import com.dalrator.mahoganyprotocol.Attribute;
import com.dalrator.mahoganyprotocol.Palette;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Arrays;

public class PixelBufferImage extends PixelBuffer
{

//Added for BSE
public static final int NUM_SNOOP_TILES = 64;
/**
 * Splits the up to 64 tile columns of one mask row across two words: columns 0 to 31 are bits of
 * maskLo, and columns 32 to 63 are bits of maskHi, so column 40 is maskHi bit 8.
 */
public static final int NUM_BITS_IN_INT = 32;
public static final int INVALID_START_VALUE = 0x7FFFFFFF;
public static final int INVALID_END_VALUE = 0x80000000;
public static final int INT_VAL_SHIFT = 5;
public static final int INT_VAL_MASK = 0x1F;
public static final int TILE_WIDTH = 32;
public static final int TILE_HEIGHT = 32;
/**
 * Serves two purposes: m_bpp / BITS_PER_BYTE gives bytes per pixel, and the bit-plane decoders
 * step eight pixels at a time because one plane byte covers eight pixels.
 */
public static final int BITS_PER_BYTE = 8;
//End of BSE added
//Added for HLC
public static final int TRIPLET_CODE = 0x4D;
public static final int REPEAT_CODE = 0;
/**
 * In uncompress, a byte equal to this marker (while not the last input byte) makes the byte after
 * it appear three times in the output.
 */
public static final byte BYTE_TRIPLET_CODE = 0x4D;
/**
 * In uncompress, this marker is followed by a count byte: a count of 1 stands for one literal
 * triplet marker, a count of 0 for one literal zero, and any other count n gives n+1 copies of the
 * byte that follows.
 */
public static final byte BYTE_REPEAT_CODE = 0;
//End of HLC
protected ImageConsumer ic;
/**
 * Taken from the current screen format and passed with every setPixels call; it is refreshed
 * whenever the palette or the mode changes, so it can be null while m_screenFormat is null.
 */
protected ColorModel cm;
protected static LogWriter vlog = new LogWriter(PixelBufferImage.class.getName());
/**
 * Tile side of 32 pixels, which equals 1 << DEFAULT_TILE_X_SHIFT; the bit-plane decoders turn a
 * tile index into a pixel coordinate with that shift, so tile 3 starts at pixel 96.
 */
public static final int DEFAULT_TILE_WIDTH = 32;
public static final int DEFAULT_TILE_HEIGHT = 32;
public static final int DEFAULT_TILE_X_SHIFT = 5;
public static final int DEFAULT_TILE_Y_SHIFT = 5;

/**
 * Shifting a pixel span right by 3 divides it by 8 and gives the bytes one bit plane needs per
 * pixel row: a 32-pixel tile row takes 4 bytes of each plane.
 */
public static final int BSE_SHIFT = 3;
public static final int DEFAULT_TILE_X_SHIFT_BSE = (DEFAULT_TILE_X_SHIFT - BSE_SHIFT);

public static final int GREY_MASK_16_BPP = 0xC618;
public static final int GREY_MASK_24_BPP = 0xC0C0C0;

public static final int GREY_INTENSE_16_BPP = 0xC618;
public static final int GREY_INTENSE_24_BPP = 0xC0C0C0;

public static final int WHITE_MASK_16_BPP = 0xC798;
public static final int WHITE_MASK_24_BPP = 0xC0F0C0;

public static final int[] BSE_COLOR_16BPP_MASK_MODE_8BPP =
{
    0x0018, 0x0780, 0xC000
} ;
public static final int[] BSE_COLOR_24BPP_MASK_MODE_8BPP =
{
    0x0000C0, 0x00F000, 0xC00000
} ;
/**
 * Read by BSEBitBlt16bpp when m_bpp is below 16: a colour field whose mask bits are all set gets
 * the matching BSE_INTENSE_COLOR_16BPP entry ORed in.
 */
public static final int[] BSE_COLOR_16BPP_MASK_MODE_16BPP =
{
    0x001F, 0x07E0, 0xF800
} ;
/**
 * Bit fields that SHIFT_AMT_16BPP_MODE_24BPP fills in a 24-bit pixel. When every bit of a field is
 * set, BSEBitBlt16bpp ORs in the matching BSE_INTENSE_COLOR_24BPP entry, so a full field of 0xF8
 * becomes 0xFF instead of keeping three zero low bits.
 */
public static final int[] BSE_COLOR_24BPP_MASK_MODE_16BPP =
{
    0x0000F8, 0x00FC00, 0xF80000
} ;
public static final int[] BSE_INTENSE_COLOR_16BPP =
{
    0x001F, 0x07E0, 0xF800
} ;
public static final int[] BSE_INTENSE_COLOR_24BPP =
{
    0x0000FF, 0x00FF00, 0xFF0000
} ;
public static final int[] BSE_COLOR_16BPP_MASK_MODE_3BPP =
{
    0x0010, 0x0400, 0x8000
} ;
public static final int[] BSE_COLOR_24BPP_MASK_MODE_3BPP =
{
    0x000080, 0x008000, 0x800000
} ;
public static final int[] SHIFT_AMT_3BPP_MODE_16BPP =
{
    4, 10, 15
} ;
public static final int[] SHIFT_AMT_3BPP_MODE_24BPP =
{
    7, 15, 23
} ;
public static final int[] SHIFT_AMT_8BPP_MODE_16BPP =
{
    3, 4, 7, 8, 9, 10, 14, 15
} ;
public static final int[] SHIFT_AMT_8BPP_MODE_24BPP =
{
    6, 7, 12, 13, 14, 15, 22, 23
} ;
public static final int[] SHIFT_AMT_8BPP_MODE_16BPP_LK =
{
	3, 4, 7, 8, 9, 10, 14, 15
};
/**
 * Identity shifts: bit plane i becomes bit i of the index into BPP24_BSE_BPP8_LOOKUP_TABLE, so
 * eight planes give indices 0 to 255.
 */
public static final int[] SHIFT_AMT_8BPP_MODE_24BPP_LK =
{
	0, 1, 2, 3, 4, 5, 6, 7
};
/**
 * Identity shifts for three planes: plane i becomes bit i of an index from 0 to 7 into
 * BPP24_BSE_BPP3_LOOKUP_TABLE.
 */
public static final int[] SHIFT_AMT_3BPP_MODE_24BPP_LK =
{
	0, 1, 2
};
/**
 * Holds 256 packed 24-bit pixel values, one for each index BSEBitBlt8bpp builds from eight bit
 * planes; the values are stored directly into m_pixelScreen without further change.
 */
public static final int BPP24_BSE_BPP8_LOOKUP_TABLE[]= {
			    0x000000,	    0x000040,	    0x000080,	    0x0000ff,	    0x001000,	    0x001040,	    0x001080,	    0x0010ff,
			    0x202020,	    0x002040,	    0x002080,	    0x0020ff,	    0x303030,	    0x003040,	    0x003080,	    0x0030ff,
			    0x004000,	    0x004060,	    0x004080,	    0x0040ff,	    0x005000,	    0x005040,	    0x005080,	    0x0050ff,
			    0x006000,	    0x006050,	    0x006080,	    0x0060ff,	    0x007000,	    0x007070,	    0x007080,	    0x0070ff,
			    0x008000,	    0x008040,	    0x008080,	    0x0080ff,	    0x009000,	    0x009040,	    0x009080,	    0x0090ff,
			    0x00a000,	    0x00a040,	    0x00a090,	    0x00a0ff,	    0x00b000,	    0x00b040,	    0x00b0b0,	    0x00b0ff,
			    0x00c000,	    0x00c040,	    0x00c080,	    0x00c0ff,	    0x00d000,	    0x00d040,	    0x00d080,	    0x00d0ff,
			    0x00e000,	    0x00e040,	    0x00e080,	    0x00e0ff,	    0x00ff00,	    0x00ff40,	    0x00ff80,	    0x00ffff,
			    0x400000,	    0x400040,	    0x400080,	    0x4000ff,	    0x401000,	    0x401040,	    0x401080,	    0x4010ff,
			    0x402000,	    0x402040,	    0x402080,	    0x4020ff,	    0x403000,	    0x403040,	    0x403080,	    0x4030ff,
			    0x404000,	    0x404040,	    0x404080,	    0x4040ff,	    0x405000,	    0x404040,	    0x405080,	    0x4050ff,
			    0x606000,	    0x505050,	    0x406080,	    0x4060ff,	    0x707000,	    0x606060,	    0x4070b0,	    0x4070ff,
			    0x408000,	    0x408040,	    0x608080,	    0x4080ff,	    0x409000,	    0x409040,	    0x409080,	    0x4090ff,
			    0x40a000,	    0x40a040,	    0x40a080,	    0x40a0ff,	    0x40b000,	    0x40b040,	    0x40b080,	    0x40b0ff,
			    0x40c000,	    0x40c040,	    0x40c080,	    0x40c0ff,	    0x40d000,	    0x40d040,	    0x40d080,	    0x40d0ff,
			    0x40e000,	    0x40e040,	    0x40e080,	    0x40e0ff,	    0x40ff00,	    0x40ff40,	    0x40ff80,	    0x40ffff,
			    0x800000,	    0x800040,	    0x800080,	    0x8000ff,	    0x801000,	    0x801040,	    0x801080,	    0x8010ff,
			    0x802000,	    0x802040,	    0x802080,	    0x8020ff,	    0x803000,	    0x803040,	    0x803080,	    0x8030ff,
			    0x804000,	    0x804040,	    0x804080,	    0x8040ff,	    0x805000,	    0x805040,	    0x805080,	    0x8050ff,
			    0x806000,	    0x806040,	    0x806080,	    0x8060ff,	    0x807000,	    0x807040,	    0x807080,	    0x8070ff,
			    0x808000,	    0xa08040,	    0x808080,	    0x8080ff,	    0x809000,	    0x809040,	    0x808080,	    0x8090ff,
			    0x80a000,	    0x80a040,	    0x909090,	    0x80a0ff,	    0x80b000,	    0x80b040,	    0xa0a0a0,	    0x80b0ff,
			    0x80c000,	    0x80c040,	    0x80c080,	    0x80c0ff,	    0x80d000,	    0x80d040,	    0x80d080,	    0x80d0ff,
			    0x80e000,	    0x80e040,	    0x80e080,	    0x80e0ff,	    0x80ff00,	    0x80ff40,	    0x80ff80,	    0x80ffff,
			    0xff0000,	    0xff0040,	    0xff0080,	    0xff00ff,	    0xff1000,	    0xff1040,	    0xff1080,	    0xff10ff,
			    0xff2000,	    0xff2040,	    0xff2080,	    0xff20ff,	    0xff3000,	    0xff3040,	    0xff3080,	    0xff30ff,
			    0xff4000,	    0xff4040,	    0xff4080,	    0xff40ff,	    0xff5000,	    0xff5040,	    0xff5080,	    0xff50ff,
			    0xff6000,	    0xff6040,	    0xff6080,	    0xff60ff,	    0xff7000,	    0xff7040,	    0xff7080,	    0xff70ff,
			    0xff8000,	    0xff8040,	    0xff8080,	    0xff80ff,	    0xff9000,	    0xff9040,	    0xff9080,	    0xff90ff,
			    0xafa000,	    0xffa040,	    0xffa080,	    0xffa0ff,	    0xffb000,	    0xffb040,	    0xffb080,	    0xbfb0bf,
			    0xc0c000,	    0xffc040,	    0xffc080,	    0xc0c0c0,	    0xf0d000,	    0xffd040,	    0xffd080,	    0xc0c0c0,
			    0xe0e000,	    0xffe040,	    0xffe080,	    0xe0e0e0,	    0xffff00,	    0xffff40,	    0xffff80,	    0xffffff
			};

/**
 * Holds eight packed 24-bit pixel values, indexed by the 3-bit value BSEBitBlt3bpp builds from
 * three bit planes.
 */
public static final int BPP24_BSE_BPP3_LOOKUP_TABLE[] = 
			{0x000000,	    0x0000ff,	    0x00ff00,	    0x00ffff,	    0xff0000,	    0xff00ff,
			 0xffff00,	    0xffffff
			};

// 16bpp 16bpp
public static final int SHIFT_AMT_16BPP_MODE_16BPP[] = 
				{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

/**
 * Spreads 16 bit planes over a 24-bit pixel: planes 0 to 4 go to bits 3 to 7, planes 5 to 10 to
 * bits 10 to 15, and planes 11 to 15 to bits 19 to 23. Each byte keeps its low bits free for the
 * intensity fill in BSEBitBlt16bpp.
 */
public static final int SHIFT_AMT_16BPP_MODE_24BPP[] = 
				{3, 4, 5, 6, 7, 10, 11, 12, 13, 14, 15, 19, 20, 21, 22, 23};



//  Constructor

public PixelBufferImage(int width, int height, Component observer)
{

    
    // -1 means no mode is selected yet; setVesaMode compares its mode argument with this value to
    // decide whether to rebuild the screen format.
    m_screenMode = -1;   //Not set
    m_screenFormat = null;
    // Sets m_width_ and m_height_ and drops any consumer; this must come before
    // GraphicMode.getInstance, which uses the same dimensions.
    resize(width, height, observer);
    // m_bpp comes from the superclass and is not set here, so the format depends on whatever m_bpp
    // holds at construction. If no format is found, cm stays null until setVesaMode or setPalette
    // supplies one.
    m_screenFormat = GraphicMode.getInstance(m_bpp, width, height);
    if(m_screenFormat != null)
    {
        cm = m_screenFormat.getColorModel();
    }
    else
    {
        cm = null;
    }

}


/**
 *
 * This method finds the number of places to right-shift a number to divide by 2.
 * It is used to find a power of 2 amt to divide and multiply the amts by.
 *
 */
protected int findTileShiftAmt(int tileReg)
{
	int shiftAmt = 1;
	// Returns floor(log2(tileReg)) for a positive argument. For 32, the loop stops when 32 >> 6 ==
	// 0, and the decrement gives 5. For 1, it returns 0. For a width that is not a power of two,
	// such as 24, it returns 4, so tile origins are computed as if tiles were 16 pixels apart.
	while((tileReg >> shiftAmt) != 0)
	{
		shiftAmt++;
	}
	shiftAmt--;
	return shiftAmt;
}

protected int findNumOfTiles(int screenReg, int tileReg)
{
	// Ceiling division, so a partial tile at the right or bottom edge still counts: 1000 / 32
	// gives 31 tiles plus one for the 8-pixel remainder, which makes 32.
	int numTiles = screenReg / tileReg ;
	if((screenReg % tileReg) != 0)
	{
		numTiles++;
	}
	return numTiles;
}



/**
 * Copies uncompressed tiles into the screen arrays. For each set mask bit, the data holds
 * tileHeight rows of tileWidth pixels. Each pixel takes m_bpp/8 bytes with the low byte first, and
 * tiles follow in row-major tile order. Pixel positions use shifts, so tile sizes are expected to
 * be powers of two.
 */
public void enhanceBitBlt(byte tileWidth, byte tileHeight, int[] maskLo, int[] maskHi, byte[] data,
	int offset, int changeCount)
{
    GraphicsMgr gm = GraphicsMgr.getInstance();
	int shiftAmtX = findTileShiftAmt(tileWidth);
	int shiftAmtY = findTileShiftAmt(tileHeight);
	int wSqones = findNumOfTiles(m_width_, tileWidth);
	int hSqones = findNumOfTiles(m_height_, tileHeight);
	// Gives 1, 2, 3 or 4 bytes for 8, 16, 24 or 32 bpp. For 32 bpp only the three low bytes are
	// read, and the fourth is skipped by the stride.
	int bytes_in_pixel = (m_bpp / BITS_PER_BYTE);
	int bitsSetInTiles = 0;
	int dataIndex = 0;
	int lastTileRow = 0;
	int rectFlag = 0;
	// These sentinels mean no tile has been seen yet; a firstTileCol still at MAX_VALUE after the
	// scan skips the invalidate.
	int firstTileCol = Integer.MAX_VALUE;
	int lastTileCol = Integer.MIN_VALUE;
	int firstTileRow = Integer.MIN_VALUE;
    CConn cc = gm.getDesktop().getCConn();
    // Marks the connection as receiving uncompressed, full-depth tiles, in contrast to the two
    // run-length decoders, which set compression on.
    cc.setForce8bppMode(false);
    cc.setHLevelCompressionOn(false);


//For the time being if the tiles exceed the snoop array
//  Just set the number to maximum value

	int	  numSnoops = Math.min(wSqones, NUM_SNOOP_TILES);
	// Rows are capped at 64 to match the 64 columns two mask words can hold; maskLo and maskHi
	// must each have at least numTileHeights entries.
	int numTileHeights = Math.min(hSqones, NUM_SNOOP_TILES);


	for (int j=0; j<numTileHeights; j++)   // # sections of height
	{
		for (int k=0; k<numSnoops; k++)   //# sections of width
		{
			int val;
			if(k < NUM_BITS_IN_INT)
			{
				val = maskLo[j] & (1 << k);
			}
			else
			{
				val = maskHi[j] & (1 << (k-NUM_BITS_IN_INT));
			}

			if(val != 0)
			{
				bitsSetInTiles++;
				// Rows are scanned in increasing order, so the first set bit fixes firstTileRow
				// and the last set bit seen leaves lastTileRow correct.
				if(firstTileRow == Integer.MIN_VALUE)
				{
				     firstTileRow = j;
				}
				lastTileRow = j ;

				if(k < firstTileCol)
				{
					firstTileCol = k;
				}
				if(k > lastTileCol)
				{
					lastTileCol = k;
				}
				rectFlag = 1;
			}
			else
			{
				rectFlag = 0;
			}



			if(rectFlag == 1)
			{
                // Pixel origin of the tile: with 32-pixel tiles, tile row 2 starts at pixel row
                // 64, and mo_w is that row's offset into the linear buffer.
                int j_sqr =  (j << shiftAmtY);
				int mo_w   =  (j_sqr * m_width_);
				int k_sqr =  (k << shiftAmtX);
				for (int sqY=0; sqY<tileHeight; sqY++)
				{
					// A tile row below the screen is not drawn, but its bytes are skipped at the
					// else branch so the following tiles still read their own data.
					if((sqY + j_sqr) < m_height_)
					{
						int widthEnd = k_sqr + tileWidth;
						int a = (mo_w + (k_sqr + sqY * m_width_));

						for (int sqX=k_sqr; sqX<widthEnd; sqX++)
						{
							// Pixels past the right edge are not written and do not advance a, but
							// dataIndex still moves on; a is recomputed for each row, so the
							// clipped row does not bleed into the next one.
							if(sqX < m_width_)
							{
								// The target is cleared first because the channels are ORed in one
								// byte at a time.
								Buffers.m_pixelScreen[a] = 0 ;
								if(m_bpp > 8)
								{
									if(m_bpp > 16)
									{
										Buffers.m_pixelScreen[a] |= (((int)data[dataIndex + 2]) & 0xFF) << 16;
									}
									Buffers.m_pixelScreen[a]  |= (((int)data[dataIndex + 1]) & 0xFF) << 8;
									Buffers.m_pixelScreen[a]  |= ((int)data[dataIndex]) & 0xFF;
								}
								else
								{
									// At 8 bpp, the byte is a palette index and goes to the
									// palette screen, not the pixel screen.
									Buffers.m_paletteScreen[a] = (byte)(((int)data[dataIndex]) & 0xFF);
								}
								a++;
							}
							dataIndex += bytes_in_pixel;
						} // inner for loop
					} // if(sqY < m_height)
					else
					{
						dataIndex += (tileWidth * bytes_in_pixel);
					}
				} // sqY
			} //if flag set
		} //for k
	} //for j

	// Counts the bytes this update carried: tiles × bytes per pixel × tile area, with the area
	// applied as a shift. For example, 3 tiles at 2 bytes with 32×32 tiles give 6 << 10 = 6144.
	int numItemsSent = bitsSetInTiles * bytes_in_pixel;
	numItemsSent = numItemsSent << (shiftAmtX + shiftAmtY) ;
	cc.changeCount(changeCount, numItemsSent) ;
	// Mahogany  - update the area that is determined
    if(firstTileCol != Integer.MAX_VALUE)
    {
		// Invalidates the bounding box of all set tiles, which can include unchanged tiles between
		// them. Tiles at (row 1, column 2) and (row 3, column 5), with 32-pixel tiles, give x=64,
		// y=32, w=128, h=96.
		int invalidX = (firstTileCol << shiftAmtX);
		int invalidY = (firstTileRow << shiftAmtY);
		gm.getDesktop().invalidate(invalidX, invalidY, (lastTileCol << shiftAmtX) - invalidX + tileWidth,
			(lastTileRow << shiftAmtY) - invalidY + tileHeight);
    }
}

//Start of HLC
public int uncompress(
			int compressed_length,
			int uncompressed_length,
			byte[] data_in_buf  )
{
	// Expands run-length coded bytes into Buffers.m_uncompressBuffer and returns how many bytes it
	// produced. When compressed_length is not smaller than uncompressed_length, nothing is copied,
	// and uncompressed_length is returned as if the data were already plain.
	int actual_uncompress_len = 0;
	int actual_compress_len = 0;
	int count = 0;
	byte ch = 0x0;

	if (compressed_length < uncompressed_length)
	{
		GraphicsMgr gm = GraphicsMgr.getInstance();
        	CConn cc = gm.getDesktop().getCConn();
		cc.setHLevelCompressionOn(true);
		// Reading stops at whichever is shorter, the claimed length or the actual array, so an
		// oversized compressed_length cannot index past data_in_buf.
		int inputLength = Math.min(compressed_length, data_in_buf.length);
		int capacity = Buffers.m_uncompressBuffer.length;
		while (count < inputLength)
		{
			int cir_len = 0x1;
			ch = data_in_buf[count++];
			// The final input byte is always taken as a literal, even if it equals a marker,
			// because no operand can follow it.
			if (count >= inputLength)
			{
				cir_len = 0x1;
			}
			else if (ch == BYTE_TRIPLET_CODE)
			{
				cir_len = 0x3;
				// A triplet marker emits its next byte three times: 0x4D, 0x07 decodes to 07 07
				// 07.
				ch = data_in_buf[count++];
			}
			else if (ch == BYTE_REPEAT_CODE)
			{
				cir_len = (data_in_buf[count++] & 0xFF);
				// When the repeat marker and its count byte end the input, both are written out as
				// literal bytes, each counted against the capacity check.
				if (count >= inputLength)
				{
					if (actual_uncompress_len >= capacity)
					{
						break;
					}
					Buffers.m_uncompressBuffer[actual_uncompress_len++] = ch;
					ch = (byte) cir_len;
					cir_len = 0x1;
				}
				else if (cir_len == 0x1)
				{
					cir_len = 0x1;
					ch = BYTE_TRIPLET_CODE;
				}
				else if (cir_len == 0x0)
				{
					cir_len = 0x1;
					ch = BYTE_REPEAT_CODE;
				}
				else
				{
					// Any other count n means n+1 copies of the next byte: 00 05 41 decodes to six
					// bytes of 0x41.
					cir_len += 1;
					ch = data_in_buf[count++];
				}
			}
			// A run that would not fit stops decoding entirely, so the output is truncated, and
			// count then shows how much input was used.
			if (cir_len > capacity - actual_uncompress_len)
			{
				break;
			}
			int index = actual_uncompress_len;
			actual_uncompress_len += cir_len;
			while(index < actual_uncompress_len)
			{
				Buffers.m_uncompressBuffer[index++] = ch;
			}
		}
		actual_compress_len = count;
	}
	else
	{
		if( vlog.isDebugLoggingEnabled() )
			vlog.debug("Pilot Compression failed" +
			" - compressed_length: " + compressed_length +
			" uncompressed_length: " + uncompressed_length);

		actual_uncompress_len = uncompressed_length;
		actual_compress_len = compressed_length;
	}

	if( vlog.isDebugLoggingEnabled() )
	{
		vlog.debug("Pilot Compression" +
			" - compressed_length: " + compressed_length +
			" uncompressed_length: " + uncompressed_length +
			" actual_uncompress_len: " + actual_uncompress_len +
			" actual_compress_len: " + actual_compress_len );
		if (uncompressed_length != actual_uncompress_len)
		{
			vlog.debug("!!!!!!Pilot Compression - uncompressed_length != actual_uncompress_len");
		}
		if (actual_compress_len != compressed_length)
		{
			vlog.debug("!!!!!!Pilot Compression - actual_compress_len != compressed_length");
		}
	}
	// The debug messages above only report a length mismatch; the caller receives the actual
	// decoded length and must compare it itself.
	return actual_uncompress_len; // This number does not include compress_len
}
//End of HLC

//Start of BSE
public int BSEBitBlt1bpp(byte tileTop, byte tileLeft, byte tileBottom, byte tileRight,
				int y, int x, byte[] data, int index)
{
	// Here the locals named startX and endX hold pixel rows taken from tileTop and tileBottom, and
	// startY and endY hold pixel columns from tileLeft and tileRight, the reverse of the other
	// bit-plane decoders. A range of tiles 0 to 1 gives pixels 0 to 64, exclusive.
	int startX = ((tileTop) & 0x000000FF) << DEFAULT_TILE_X_SHIFT;
	int endX = (((tileBottom) & 0x000000FF) + 1) << DEFAULT_TILE_X_SHIFT;
	int startY = ((tileLeft) & 0x000000FF) << DEFAULT_TILE_Y_SHIFT;
	int endY = (((tileRight) & 0x000000FF) + 1) << DEFAULT_TILE_Y_SHIFT;
	// Bytes per pixel row, one bit per pixel: 64 columns need 8 bytes.
	int numBytes = (endY - startY) >> BSE_SHIFT ;


	// Total data bytes for the range. The returned limit is index plus this amount, so the caller
	// can start the next record there: one tile row by two tile columns gives 32 × 8 = 256 bytes.
	int scrIndex = (endX - startX) * numBytes;
	int count = index;
	int limit = count + scrIndex;
	int temp = 0;
	int buf = 0;
    GraphicsMgr gm = GraphicsMgr.getInstance();
    CConn cc = gm.getDesktop().getCConn();
    cc.setHLevelCompressionOn(true);
    int width = 0;
    int height = 0;
    // The width and height passed to invalidate are clipped to the screen, so a range running off
    // the edge only invalidates the visible part.
    if(endY > m_width_)
    {
        width = m_width_ - startY;
    }
    else
    {
        width = endY - startY;
    }
    if(endX > m_height_)
    {
        height = m_height_ - startX;
    }
    else
    {
        height = endX - startX;
    }
	// The y and x parameters are overwritten as loop variables, so their incoming values are
	// ignored.
	for(y = startX; y < endX && y < m_height_; y++)
	{
		buf = y * m_width_ + startY;
		for(x = startY; x < endY; x = x + BITS_PER_BYTE)
		{
			if(x < m_width_)
			{
				// The byte is sign-extended, but only bits 0 to 7 are tested, so the sign does not
				// matter. Bit 0 is the leftmost of the eight pixels, a set bit writes 0x00FFFFFF,
				// and a clear bit writes 0.
				temp = data[count];
				for(int k = 0; k < BITS_PER_BYTE; k++)
				{
					if(((temp >> k) & 0x1) != 0)
					{
						Buffers.m_pixelScreen[buf++] = 0x00FFFFFF ;
					}
					else
					{
						Buffers.m_pixelScreen[buf++] = 0x00;
					}
				}
			}
			// count advances even for byte groups past the right edge, so the next row starts at
			// its own bytes.
			count++;
		}
	}
	gm.getDesktop().invalidate(startY, startX, width, height);
    return limit;
}

public int BSEBitBlt3bpp(byte tileTop, byte tileLeft, byte tileBottom, byte tileRight,
				int y, int x, byte[] data, int index)
{

	// Tile indices are unsigned bytes, so values up to 255 are allowed, and shifting by 5 gives
	// pixel edges: tiles 1 to 2 cover pixels 32 to 96, exclusive.
	int startX = ((tileLeft) & 0x000000FF) << DEFAULT_TILE_X_SHIFT;
	int endX = (((tileRight) & 0x000000FF) + 1) << DEFAULT_TILE_X_SHIFT;
	int startY = ((tileTop) & 0x000000FF) << DEFAULT_TILE_Y_SHIFT;
	int endY = (((tileBottom) & 0x000000FF) + 1) << DEFAULT_TILE_Y_SHIFT;
	int numBytes = (endX - startX) >> BSE_SHIFT ;


	// The data holds three whole planes back to back, each scrIndex bytes, so the same pixel group
	// sits at count, count + scrIndex and count + 2 × scrIndex. A single 32×32 tile has scrIndex =
	// 128, and the method returns index + 384.
	int scrIndex = (endY - startY) * numBytes;
	int count = index;
	int count1 = count + scrIndex;
	int count2 = count1 + scrIndex;

	int limit = count2 + scrIndex;
	int temp = 0;
	int buf = 0;
    GraphicsMgr gm = GraphicsMgr.getInstance();
    CConn cc = gm.getDesktop().getCConn();
    cc.setHLevelCompressionOn(true);

    int width = 0;
    int height = 0;

    if(endX > m_width_)
    {
        width = m_width_ - startX;
    }
    else
    {
        width = endX - startX;
    }

    if(endY > m_height_)
    {
        height = m_height_ - startY;
    }
    else
    {
        height = endY - startY;
    }

    int [] shiftAmtArray = SHIFT_AMT_3BPP_MODE_24BPP_LK;
    int indexBuff = 0;
    for(y = startY; y < endY && y < m_height_ ; y++)
	{
		buf = y * m_width_ + startX;
		for(x = startX; x < endX; x = x + BITS_PER_BYTE)
		{
			if(x < m_width_)
			{
				temp = data[count];
				int temp1 = data[count1];
				int temp2 = data[count2];
				for(int k = 0; k < BITS_PER_BYTE; k++)
				{
						int tempColor = ((temp >> k) & 0x1);
						int tempColor1 = ((temp1 >> k) & 0x1);
						int tempColor2 = ((temp2 >> k & 0x1));

						// Plane 0 gives bit 0, plane 1 bit 1 and plane 2 bit 2 of the table index:
						// bits 1, 0, 1 select entry 5.
						indexBuff = (tempColor << shiftAmtArray[0]) |
										(tempColor1 << shiftAmtArray[1]) |
										(tempColor2 << shiftAmtArray[2]) ;
						Buffers.m_pixelScreen[buf] = BPP24_BSE_BPP3_LOOKUP_TABLE[indexBuff];
						buf++;
				}
			}
			// All three plane cursors advance together, including past the right edge, so the
			// planes stay aligned pixel for pixel.
			count++;
			count1++;
			count2++;
		}
	}
	gm.getDesktop().invalidate(startX, startY, width, height);
	return limit;
}

public int BSEBitBlt8bpp(byte tileTop, byte tileLeft, byte tileBottom, byte tileRight,
				int y, int x, byte[] data, int index)
{

	int startX = ((tileLeft) & 0x000000FF) << DEFAULT_TILE_X_SHIFT;
	int endX = (((tileRight) & 0x000000FF) + 1) << DEFAULT_TILE_X_SHIFT;
	int startY = ((tileTop) & 0x000000FF) << DEFAULT_TILE_Y_SHIFT;
	int endY = (((tileBottom) & 0x000000FF) + 1) << DEFAULT_TILE_Y_SHIFT;
	int numBytes = (endX - startX) >> BSE_SHIFT ;


	// Eight planes of scrIndex bytes each follow one another; the return value is index + 8 ×
	// scrIndex, so a 32×32 tile consumes 1024 bytes.
	int scrIndex = (endY - startY) * numBytes;
	int count = index;
	int count1 = count + scrIndex;
	int count2 = count1 + scrIndex;
	int count3 = count2 + scrIndex;
	int count4 = count3 + scrIndex;
	int count5 = count4 + scrIndex;
	int count6 = count5 + scrIndex;
	int count7 = count6 + scrIndex;

	int limit = count7 + scrIndex;

	int temp = 0  ;
	int buf = 0;

	GraphicsMgr gm = GraphicsMgr.getInstance();
	CConn cc = gm.getDesktop().getCConn();
	cc.setHLevelCompressionOn(true);

	int width = 0;
	int height = 0;

	if(endX > m_width_)
	{
		width = m_width_ - startX;
	}
	else
	{
		width = endX - startX;
	}

	if(endY > m_height_)
	{
		height = m_height_ - startY;
	}
	else
	{
		height = endY - startY;
	}

	int [] shiftAmtArray = SHIFT_AMT_8BPP_MODE_24BPP_LK;
	int indexBuff = 0;
	for(y = startY; y < endY && y < m_height_ ; y++)
	{
			buf = y * m_width_ + startX;
			for(x = startX; x < endX; x = x + BITS_PER_BYTE)
			{

					if(x < m_width_)
					{
							temp = data[count];
							int temp1 = data[count1];
							int temp2 = data[count2];
							int temp3 = data[count3];
							int temp4 = data[count4];
							int temp5 = data[count5];
							int temp6 = data[count6];
							int temp7 = data[count7];
							for(int k = 0; k < BITS_PER_BYTE; k++)
							{
									int tempColor = ((temp >> k) & 0x1);
									int tempColor1 = ((temp1 >> k) & 0x1);
									int tempColor2 = ((temp2 >> k) & 0x1);
									int tempColor3 = ((temp3 >> k) & 0x1);
									int tempColor4 = ((temp4 >> k) & 0x1);
									int tempColor5 = ((temp5 >> k) & 0x1);
									int tempColor6 = ((temp6 >> k) & 0x1);
									int tempColor7 = ((temp7 >> k) & 0x1);

									// Builds a byte from one bit of each plane, with plane i as
									// bit i, and the lookup table turns it into the stored pixel.
									// The result is a 24-bit table value whatever m_bpp is.
									indexBuff = (tempColor << shiftAmtArray[0]) |
											(tempColor1 << shiftAmtArray[1]) |
											(tempColor2 << shiftAmtArray[2]) |
											(tempColor3 << shiftAmtArray[3]) |
											(tempColor4 << shiftAmtArray[4]) |
											(tempColor5 << shiftAmtArray[5]) |
											(tempColor6 << shiftAmtArray[6]) |
											(tempColor7 << shiftAmtArray[7]) ;

									Buffers.m_pixelScreen[buf] = BPP24_BSE_BPP8_LOOKUP_TABLE[indexBuff];
									buf++;
							}
					}
					// Every plane cursor advances, even when the group is clipped, so all eight
					// planes stay aligned.
					count++;
					count1++;
					count2++;
					count3++;
					count4++;
					count5++;
					count6++;
					count7++;
			}
	}
	gm.getDesktop().invalidate(startX, startY, width, height);
	return limit;
}

public int BSEBitBlt16bpp(byte tileTop, byte tileLeft, byte tileBottom, byte tileRight,
				int y, int x, byte[] data, int index)
{

	int startX = ((tileLeft) & 0x000000FF) << DEFAULT_TILE_X_SHIFT;
	int endX = (((tileRight) & 0x000000FF) + 1) << DEFAULT_TILE_X_SHIFT;
	int startY = ((tileTop) & 0x000000FF) << DEFAULT_TILE_Y_SHIFT;
	int endY = (((tileBottom) & 0x000000FF) + 1) << DEFAULT_TILE_Y_SHIFT;
	int numBytes = (endX - startX) >> BSE_SHIFT ;


	// Sixteen planes follow one another, so a 32×32 tile consumes 16 × 128 = 2048 bytes, and the
	// return value is index + 16 × scrIndex.
	int scrIndex = (endY - startY) * numBytes;
	int count = index;
	int count1 = count + scrIndex;
	int count2 = count1 + scrIndex;
	int count3 = count2 + scrIndex;
	int count4 = count3 + scrIndex;
	int count5 = count4 + scrIndex;
	int count6 = count5 + scrIndex;
	int count7 = count6 + scrIndex;
	int count8 = count7 + scrIndex;
	int count9 = count8 + scrIndex;
	int count10 = count9 + scrIndex;
	int count11 = count10 + scrIndex;
	int count12 = count11 + scrIndex;
	int count13 = count12 + scrIndex;
	int count14 = count13 + scrIndex;
	int count15 = count14 + scrIndex;

	int limit = count15 + scrIndex;
	int buf = 0;

	GraphicsMgr gm = GraphicsMgr.getInstance();
	CConn cc = gm.getDesktop().getCConn();
	cc.setHLevelCompressionOn(true);

	int width = 0;
	int height = 0;

	if(endX > m_width_)
	{
		width = m_width_ - startX;
	}
	else
	{
		width = endX - startX;
	}

	if(endY > m_height_)
	{
			height = m_height_ - startY;
	}
	else
	{
			height = endY - startY;
	}

	int [] shiftAmtArray;
	int []bse_color_mask;
	int []bse_intense_color;
	// Above 16 bpp, the planes are spread over a 24-bit pixel with intensity masks. Otherwise the
	// 16-bit identity tables are chosen, but the 16 bpp branch below uses only the shift table.
	if(m_bpp > 16)
	{
	   shiftAmtArray = SHIFT_AMT_16BPP_MODE_24BPP;
	   bse_color_mask = BSE_COLOR_24BPP_MASK_MODE_16BPP;
	   bse_intense_color = BSE_INTENSE_COLOR_24BPP;
	}
	else
	{
	   shiftAmtArray = SHIFT_AMT_16BPP_MODE_16BPP;
	   bse_color_mask = BSE_COLOR_16BPP_MASK_MODE_16BPP;
	   bse_intense_color = BSE_INTENSE_COLOR_16BPP;
	}
	// At exactly 16 bpp, plane i becomes bit i of the pixel, so the planes form the 16-bit value
	// directly, with no intensity fill.
	if(m_bpp == 16)
	{
			for(y = startY; y < endY && y < m_height_ ; y++)
			{
					buf = y * m_width_ + startX;
					for(x = startX; x < endX; x = x + BITS_PER_BYTE)
					{
							if(x < m_width_)
							{
									int temp = data[count];
									int temp1 = data[count1];
									int temp2 = data[count2];
									int temp3 = data[count3];
									int temp4 = data[count4];
									int temp5 = data[count5];
									int temp6 = data[count6];
									int temp7 = data[count7];
									int temp8 = data[count8];
									int temp9 = data[count9];
									int temp10 = data[count10];
									int temp11 = data[count11];
									int temp12 = data[count12];
									int temp13 = data[count13];
									int temp14 = data[count14];
									int temp15 = data[count15];
									for(int k = 0; k < BITS_PER_BYTE; k++)
									{
											int tempColor = ((temp >> k) & 0x1);
											int tempColor1 = ((temp1 >> k) & 0x1);
											int tempColor2 = ((temp2 >> k) & 0x1);
											int tempColor3 = ((temp3 >> k) & 0x1);
											int tempColor4 = ((temp4 >> k) & 0x1);
											int tempColor5 = ((temp5 >> k) & 0x1);
											int tempColor6 = ((temp6 >> k) & 0x1);
											int tempColor7 = ((temp7 >> k) & 0x1);
											int tempColor8 = ((temp8 >> k) & 0x1);
											int tempColor9 = ((temp9 >> k) & 0x1);
											int tempColor10 = ((temp10 >> k) & 0x1);
											int tempColor11 = ((temp11 >> k) & 0x1);
											int tempColor12 = ((temp12 >> k) & 0x1);
											int tempColor13 = ((temp13 >> k) & 0x1);
											int tempColor14 = ((temp14 >> k) & 0x1);
											int tempColor15 = ((temp15 >> k) & 0x1);
											Buffers.m_pixelScreen[buf] =
											    (tempColor << shiftAmtArray[0]) |
											(tempColor1 << shiftAmtArray[1]) |
											(tempColor2 << shiftAmtArray[2]) |
											(tempColor3 << shiftAmtArray[3]) |
											(tempColor4 << shiftAmtArray[4]) |
											(tempColor5 << shiftAmtArray[5]) |
											(tempColor6 << shiftAmtArray[6]) |
											(tempColor7 << shiftAmtArray[7]) |
											(tempColor8 << shiftAmtArray[8]) |
											(tempColor9 << shiftAmtArray[9]) |
											(tempColor10 << shiftAmtArray[10]) |
											(tempColor11 << shiftAmtArray[11]) |
											(tempColor12 << shiftAmtArray[12]) |
											(tempColor13 << shiftAmtArray[13]) |
											(tempColor14 << shiftAmtArray[14]) |
											(tempColor15 << shiftAmtArray[15]) ;
											buf++;
									}
							}
							count++;
							count1++;
							count2++;
							count3++;
							count4++;
							count5++;
							count6++;
							count7++;
							count8++;
							count9++;
							count10++;
							count11++;
							count12++;
							count13++;
							count14++;
							count15++;
					}
			}
	}
	else
	{
			// This branch runs for any m_bpp other than 16: above 16 with the 24-bit tables, and
			// below 16 with the 16-bit tables chosen earlier.
			for(y = startY; y < endY && y < m_height_ ; y++)
			{
					buf = y * m_width_ + startX;
					for(x = startX; x < endX; x = x + BITS_PER_BYTE)
					{
							if(x < m_width_)
							{
									int temp = data[count];
									int temp1 = data[count1];
									int temp2 = data[count2];
									int temp3 = data[count3];
									int temp4 = data[count4];
									int temp5 = data[count5];
									int temp6 = data[count6];
									int temp7 = data[count7];
									int temp8 = data[count8];
									int temp9 = data[count9];
									int temp10 = data[count10];
									int temp11 = data[count11];
									int temp12 = data[count12];
									int temp13 = data[count13];
									int temp14 = data[count14];
									int temp15 = data[count15];
									for(int k = 0; k < BITS_PER_BYTE; k++)
									{
											int tempColor = ((temp >> k) & 0x1);
											int tempColor1 = ((temp1 >> k) & 0x1);
											int tempColor2 = ((temp2 >> k) & 0x1);
											int tempColor3 = ((temp3 >> k) & 0x1);
											int tempColor4 = ((temp4 >> k) & 0x1);
											int tempColor5 = ((temp5 >> k) & 0x1);
											int tempColor6 = ((temp6 >> k) & 0x1);
											int tempColor7 = ((temp7 >> k) & 0x1);
											int tempColor8 = ((temp8 >> k) & 0x1);
											int tempColor9 = ((temp9 >> k) & 0x1);
											int tempColor10 = ((temp10 >> k) & 0x1);
											int tempColor11 = ((temp11 >> k) & 0x1);
											int tempColor12 = ((temp12 >> k) & 0x1);
											int tempColor13 = ((temp13 >> k) & 0x1);
											int tempColor14 = ((temp14 >> k) & 0x1);
											int tempColor15 = ((temp15 >> k) & 0x1);
											int tempReg = (tempColor << shiftAmtArray[0]) |
																			(tempColor1 << shiftAmtArray[1]) |
																			(tempColor2 << shiftAmtArray[2]) |
																			(tempColor3 << shiftAmtArray[3]) |
																			(tempColor4 << shiftAmtArray[4]) |
																			(tempColor5 << shiftAmtArray[5]) |
																			(tempColor6 << shiftAmtArray[6]) |
																			(tempColor7 << shiftAmtArray[7]) |
																			(tempColor8 << shiftAmtArray[8]) |
																			(tempColor9 << shiftAmtArray[9]) |
																			(tempColor10 << shiftAmtArray[10]) |
																			(tempColor11 << shiftAmtArray[11]) |
																			(tempColor12 << shiftAmtArray[12]) |
																			(tempColor13 << shiftAmtArray[13]) |
																			(tempColor14 << shiftAmtArray[14]) |
																			(tempColor15 << shiftAmtArray[15]) ;
											// Each colour field that came out completely set has
											// its low bits filled. With all sixteen planes set at
											// 24 bpp, 0xF8FCF8 becomes 0xFFFFFF, while a field of
											// 0x78 (top bit clear) is left unchanged.
											if( (tempReg & bse_color_mask[0]) == bse_color_mask[0] )
											{
												tempReg |= bse_intense_color[0];
											}
											if( (tempReg & bse_color_mask[1]) == bse_color_mask[1] )
											{
												tempReg |= bse_intense_color[1];
											}
											if( (tempReg & bse_color_mask[2]) == bse_color_mask[2] )
											{
												tempReg |= bse_intense_color[2];
											}
											Buffers.m_pixelScreen[buf] = tempReg;
											buf++;
									}
							}
							count++;
							count1++;
							count2++;
							count3++;
							count4++;
							count5++;
							count6++;
							count7++;
							count8++;
							count9++;
							count10++;
							count11++;
							count12++;
							count13++;
							count14++;
							count15++;
					}
			}
	}
	gm.getDesktop().invalidate(startX, startY, width, height);
	return limit;
}

/**
 * Decodes run-length coded tiles, with each byte of a pixel coded in its own stream. Each decoder
 * cursor keeps its run count and value across pixels, rows and tiles, so a run can continue into
 * the next tile. Pixels are consumed in the same tile and row order as in enhanceBitBlt. The
 * marker values come from the caller, not from the class constants.
 */
public void enhanceBitBltHLC(byte tileWidth, byte tileHeight, int tripletVal, int repeatVal, int[] maskLo, int[] maskHi,
                                byte[] data, int index, int changeCount)
{
    GraphicsMgr gm = GraphicsMgr.getInstance();
	int shiftAmtX = findTileShiftAmt(tileWidth);
	int shiftAmtY = findTileShiftAmt(tileHeight);
	int wSqones = findNumOfTiles(m_width_, tileWidth);
	int hSqones = findNumOfTiles(m_height_, tileHeight);
	int rectFlag = 0;
	int bitsSetInTiles = 0;
	int lastTileRow = 0;
	int firstTileCol = Integer.MAX_VALUE;
	int lastTileCol = Integer.MIN_VALUE;
	int firstTileRow = Integer.MIN_VALUE;
	int offset1 = 0;
	int offset2 = 0;
	int temp1Len = 0;
	int offset3 = 0;
	int tr1 = 0;
	int tl2 = 0;
	int tl3 = 0;
	int run1 = 0;
	int run2 = 0;
	int run3 = 0;
        int len2 = 0;
	int a = 0;
    CConn cc = gm.getDesktop().getCConn();
    cc.setForce8bppMode(false);
    cc.setHLevelCompressionOn(true);


//For the time being if the tiles exceed the snoop array
//  Just set the number to maximum value

	int	  numSnoops = Math.min(wSqones, NUM_SNOOP_TILES);
	int	numTileHeights = Math.min(hSqones, NUM_SNOOP_TILES);


	int paletteIndex = 0;

	// The data starts with the byte lengths of the first two compressed colour planes
	if(m_bpp > 8)
	{
		temp1Len = ((data[paletteIndex + 3] & 0xFF) << 24) | ((data[paletteIndex + 2] & 0xFF) << 16) |
                             ((data[paletteIndex + 1] & 0xFF) << 8) | (data[paletteIndex] & 0xFF) ;
		paletteIndex += 4;
	      len2 = ((data[paletteIndex + 3] & 0xFF) << 24) | ((data[paletteIndex + 2] & 0xFF) << 16) |
                             ((data[paletteIndex + 1] & 0xFF) << 8) | (data[paletteIndex] & 0xFF) ;
		paletteIndex += 4;
		if(m_bpp > 16)
		{
			paletteIndex += 4;
		}
		offset1 = paletteIndex;
		offset2 = offset1 + temp1Len;
		offset3 = offset2 + len2;
	}
	for (int j=0; j<numTileHeights; j++)   // # sections of height
	{
		for (int k=0; k<numSnoops; k++)   //# sections of width
		{
			int val;
			if(k < NUM_BITS_IN_INT)
			{
				val = maskLo[j] & (1 << k);
			}
			else
			{
				val = maskHi[j] & (1 << (k-NUM_BITS_IN_INT));
			}

			if(val != 0)
			{
				bitsSetInTiles++;

				if(firstTileRow == Integer.MIN_VALUE)
				{
				     firstTileRow = j;
				}
				lastTileRow = j ;

				if(k < firstTileCol)
				{
					firstTileCol = k;
				}
				if(k > lastTileCol)
				{
					lastTileCol = k;
				}
				rectFlag = 1;
			}
			else
			{
				rectFlag = 0;
			}

			if(rectFlag == 1)
			{
			    int j_sqr =  (j << shiftAmtY);
				int mo_w   =  (j_sqr * m_width_);
				int k_sqr =  (k << shiftAmtX);

				for (int sqY=0; sqY<tileHeight; sqY++)
				{
					int widthEnd = k_sqr + tileWidth;
					a = (mo_w + (k_sqr + sqY * m_width_));
					for (int sqX=k_sqr; sqX<widthEnd; sqX++)
					{
						// Refills the low-byte stream only when its run is used up. A triplet
						// marker gives three pixels of the next value. A repeat marker with count
						// 1 or 0 gives one literal marker value, and any other count n gives n+1
						// pixels of the next value. Any other byte is a single pixel.
						if(run1 < 1) //If there are no triplets then look for more triplets
						{
							tr1 = data[offset1] & 0xFF; //Gets a triplet
							offset1++;
							if(tr1 == tripletVal) //checks to see is the triplet is a triplet code
							{
								run1 = 3; //sets the number of valued triplets to 3
								tr1 = data[offset1] & 0xFF ;//retrieves a triplet
								offset1++;
							}
							else if(tr1 == repeatVal) //checks to see if the triplet is a repeat code
							{
								run1 = data[offset1] & 0xFF ;//retrieves the next number
								offset1++;
								if(run1 == 1) //checks to see if the repeat vlaue is a triplet code
								{
									run1 = 1; //sets the number of valued triplets to 1
									tr1 = tripletVal;
								}
								else if(run1 == 0) //checks to see if the repeat vlaue is a repeat code
								{
									run1 = 1;
									tr1 = repeatVal;
								}
								else
								{
									//If the repeat vlaue is not a triplet or repeat code
									//  then add 1 to the repeat value to obtain the number
									//  of valued triplets and get the triplet
									run1++;
									tr1 = data[offset1] & 0xFF ;
									offset1++;
								}
							}
							else
							{
								//If the value is not a repeat or triplet code then there
								//  is one triplet valued
								run1 = 1;
							}
						}
						if(m_bpp > 8)
						{
							// The middle-byte stream uses the same coding with its own cursor, so
							// runs in different streams end independently.
							if(run2 < 1)
							{
								tl2 = data[offset2] & 0xFF;
								offset2++;
								if(tl2 == tripletVal)
								{
									run2 = 3;
									tl2 = data[offset2] & 0xFF;
									offset2++;
								}
								else if(tl2 == repeatVal)
								{
									run2 = data[offset2] & 0xFF;
									offset2++;
									if(run2 == 1)
									{
										run2 = 1;
										tl2 = tripletVal;
									}
									else if(run2 == 0)
									{
										run2 = 1;
										tl2 = repeatVal;
									}
									else
									{
										run2++;
										tl2 = data[offset2] & 0xFF;
										offset2++;
									}
								}
								else
								{
									run2 = 1;
								}
							}
							if(m_bpp > 16)
							{
								// The high-byte stream is decoded only above 16 bpp; at 16 bpp,
								// tl3 stays 0, so the high byte of each pixel is zero.
								if(run3 < 1)
								{
									tl3 = data[offset3] & 0xFF;
									offset3++;
									if(tl3 == tripletVal)
									{
										run3 = 3;
										tl3 = data[offset3] & 0xFF;
										offset3++;
									}
									else if(tl3 == repeatVal)
									{
										run3 = data[offset3] & 0xFF;
										offset3++;
										if(run3 == 1)
										{
											run3 = 1;
											tl3 = tripletVal;
										}
										else if(run3 == 0)
										{
											run3 = 1;
											tl3 = repeatVal;
										}
										else
										{
											run3++;
											tl3 = data[offset3] & 0xFF;
											offset3++;
										}
									}
									else
									{
										run3 = 1;
									}
								}
							}
						}
						// Off-screen pixels still consume one value from every stream, unlike the
						// byte skipping in enhanceBitBlt, because the runs must stay in step with
						// the tile grid.
						if( (sqY + j_sqr) < m_height_)
						{
							if( (sqX) < m_width_ )
							{
								if(m_bpp > 8)
								{
									// Assembles the pixel from the three streams: tr1 = 0x34 and
									// tl2 = 0x12 at 16 bpp give 0x1234.
									Buffers.m_pixelScreen[a] = tl3 << 16 |tl2 << 8 | tr1;
								}
								else
								{
									Buffers.m_paletteScreen[a] = (byte)tr1;
								}
							}
						}
						// Each active run shrinks by one pixel here; a run reaching 0 triggers a
						// refill on the next pixel.
						if(m_bpp > 8)
						{
							if(m_bpp > 16)
							{
								run3--;
							}
							run2--;
						}
						run1--;
						a++;
					} // inner for loop   sqX
				} // sqY
			} //if flag set   (rectFlag == 1)
		} //for k
	} //for j
	// Reports tiles × bytes per pixel × tile area as the uncompressed amount this update stands
	// for, not the number of coded bytes read.
	int numItemsSent = bitsSetInTiles * (m_bpp / BITS_PER_BYTE);
	numItemsSent = numItemsSent << (shiftAmtX + shiftAmtY) ;
	cc.changeCount(changeCount, numItemsSent) ;
	// Update the area that is determined
    if(firstTileCol != Integer.MAX_VALUE)
    {
		int invalidX = (firstTileCol << shiftAmtX);
		int invalidY = (firstTileRow << shiftAmtY);
		gm.getDesktop().invalidate(invalidX, invalidY, (lastTileCol << shiftAmtX) - invalidX + tileWidth,
			(lastTileRow << shiftAmtY) - invalidY + tileHeight);
    }
}

/**
 * Decodes a single run-length coded stream of one byte per pixel and widens each byte to the
 * current 16- or 24-bit depth. The stream always starts at data[0], and the run state carries
 * across tiles just as in enhanceBitBltHLC. The connection is flagged as being in forced 8-bit
 * mode.
 */
public void enhanceBitBltForce8bppHLC(byte tileWidth, byte tileHeight, int tripletVal, int repeatVal,
	int[] maskLo, int[] maskHi, byte[] data, int offset, int changeCount)
{
    GraphicsMgr gm = GraphicsMgr.getInstance();
	int shiftAmtX = findTileShiftAmt(tileWidth);
	int shiftAmtY = findTileShiftAmt(tileHeight);
	int wSqones = findNumOfTiles(m_width_, tileWidth);
	int hSqones = findNumOfTiles(m_height_, tileHeight);
	int rectFlag = 0;
	int bitsSetInTiles = 0;
	int lastTileRow = 0;
	int firstTileCol = Integer.MAX_VALUE;
	int lastTileCol = Integer.MIN_VALUE;
	int firstTileRow = Integer.MIN_VALUE;
	int tr1 = 0;
	int run1 = 0;
	int a = 0;
    CConn cc = gm.getDesktop().getCConn();
    cc.setForce8bppMode(true);
    cc.setHLevelCompressionOn(true);

//For the time being if the tiles exceed the snoop array
//  Just set the number to maximum value

	int	  numSnoops = Math.min(wSqones, NUM_SNOOP_TILES);
	int numTileHeights = Math.min(hSqones, NUM_SNOOP_TILES);


	int paletteIndex = 0;
	for (int j=0; j<numTileHeights; j++)   // # sections of height
	{
		for (int k=0; k<numSnoops; k++)   //# sections of width
		{
			int val;
			if(k < NUM_BITS_IN_INT)
			{
				val = maskLo[j] & (1 << k);
			}
			else
			{
				val = maskHi[j] & (1 << (k-NUM_BITS_IN_INT));
			}

			if(val != 0)
			{
				bitsSetInTiles++;

				if(firstTileRow == Integer.MIN_VALUE)
				{
				     firstTileRow = j;
				}
				lastTileRow = j ;

				if(k < firstTileCol)
				{
					firstTileCol = k;
				}
				if(k > lastTileCol)
				{
					lastTileCol = k;
				}
				rectFlag = 1;
			}
			else
			{
				rectFlag = 0;
			}
			if(rectFlag == 1)
			{
			        int j_sqr =  (j << shiftAmtY);
				int mo_w   =  (j_sqr * m_width_);
				int k_sqr =  (k << shiftAmtX);

				for (int sqY=0; sqY<tileHeight; sqY++)
				{
					int widthEnd = k_sqr + tileWidth;
					a = (mo_w + (k_sqr + sqY * m_width_));
					for (int sqX=k_sqr; sqX<widthEnd; sqX++)
					{
						if(run1 < 1) //If there are no triplets then look for more triplets
						{
							tr1 = data[paletteIndex] & 0xFF; //Gets a triplet
							paletteIndex++;
							if(tr1 == tripletVal) //checks to see is the triplet is a triplet code
							{
								run1 = 3; //sets the number of valued triplets to 3
								tr1 = data[paletteIndex] & 0xFF ;//retrieves a triplet
								paletteIndex++;
							}
							else if(tr1 == repeatVal) //checks to see if the triplet is a repeat code
							{
								run1 = data[paletteIndex] & 0xFF ;//retrieves the next number
								paletteIndex++;
								if(run1 == 1) //checks to see if the repeat vlaue is a triplet code
								{
									run1 = 1; //sets the number of valued triplets to 1
									tr1 = tripletVal;
								}
								else if(run1 == 0) //checks to see if the repeat vlaue is a repeat code
								{
									run1 = 1;
									tr1 = repeatVal;
								}
								else
								{
									//If the repeat vlaue is not a triplet or repeat code
									//  then add 1 to the repeat value to obtain the number
									//  of valued triplets and get the triplet
									run1++;
									tr1 = data[paletteIndex] & 0xFF ;
									paletteIndex++;
								}
							}
							else
							{
								//If the value is not a repeat or triplet code then there
								//  is one triplet valued
								run1 = 1;
							}
						}
						// Off-screen pixels still use up their share of the current run, so the
						// runs stay aligned with the tile grid.
						if( (sqY + j_sqr) < m_height_ && sqX < m_width_)
						{

							// Above 16 bpp, the byte's top two bits go to bits 22–23, the middle
							// four bits to bits 12–15 and the low two bits to bits 6–7, and a
							// field with all bits set becomes a full 0xFF. For example, 0x94 gives
							// 0x800000 | 0x5000 | 0 = 0x805000.
							if(m_bpp > 16)
							{
								int mask = 0x000000C0;
								int shiftVal ;
								if ( (tr1 & mask) == mask )
								{
									Buffers.m_pixelScreen[a] = 0x00FF0000;
								}
								else
								{
									shiftVal = 16;
									Buffers.m_pixelScreen[a] = (tr1 & mask) << shiftVal;
								}
								mask = 0x0000003C;
								shiftVal = 10;
								if ( (tr1 & mask) == mask )
								{
									Buffers.m_pixelScreen[a] |= 0x0000FF00;
								}
								else
								{
									Buffers.m_pixelScreen[a] |= (tr1 & mask) << shiftVal;
								}
								mask = 0x00000003;
								shiftVal = 6;

								if ( (tr1 & mask) == mask )
								{
									Buffers.m_pixelScreen[a] |= 0x000000FF;
								}
								else
								{
									Buffers.m_pixelScreen[a] |= (tr1 & mask) << shiftVal;
								}
							}
							else
							{
								// At 16 bpp or less, the same three fields land in bits 14–15,
								// 7–10 and 3–4 of a 16-bit pixel. A field with all bits set fills
								// its whole 5-, 6- or 5-bit slot, so 0xFF widens to 0xFFFF.
								int mask = 0x000000C0;
								int shiftVal = 8;
								if ( (tr1 & mask) == mask )
								{
									Buffers.m_pixelScreen[a] = 0x0000F800;
								}
								else
								{
									Buffers.m_pixelScreen[a] = (tr1 & mask) << shiftVal;
								}
								mask = 0x0000003C;
								shiftVal = 5;
								if ( (tr1 & mask) == mask )
								{
									Buffers.m_pixelScreen[a] |= 0x000007E0;
								}
								else
								{
									Buffers.m_pixelScreen[a] |= (tr1 & mask) << shiftVal;
								}
								mask = 0x00000003;
								shiftVal = 3;
								if ( (tr1 & mask) == mask )
								{
									Buffers.m_pixelScreen[a] |= 0x0000001F;
								}
								else
								{
									Buffers.m_pixelScreen[a] |= (tr1 & mask) << shiftVal;
								}
							}
						}
						run1--;
						a++;
					} // inner for loop   sqX
				} // sqY
			} //if flag set   (rectFlag == 1)
		} //for k
	} //for j
	// Reports the same tile-based byte count as enhanceBitBltHLC, sized by m_bpp rather than by
	// the one byte per pixel actually carried.
	int numItemsSent = bitsSetInTiles * (m_bpp / BITS_PER_BYTE);
	numItemsSent = numItemsSent << (shiftAmtX + shiftAmtY) ;
	cc.changeCount(changeCount, numItemsSent) ;
	// Update the area that is determined
    if(firstTileCol != Integer.MAX_VALUE)
    {
		int invalidX = (firstTileCol << shiftAmtX);
		int invalidY = (firstTileRow << shiftAmtY);
		gm.getDesktop().invalidate(invalidX, invalidY, (lastTileCol << shiftAmtX) - invalidX + tileWidth,
			(lastTileRow << shiftAmtY) - invalidY + tileHeight);
    }
}
//End of HLC


/**
* The purpose of the enhancedBitBlt4bpp method is to take a 4bpp tile from
* the input "data" array and store the tile in the array, "Buffers.m_attributeScreen[]" (which is
* an array called of values where the INDEX represents the index into the ATTRIBUTE table
* and the DATA represents the index into the RGB palette).  The
* "Buffers.m_attributeScreen[]" array is then converted to the RGB values by the
* "convertAttributesToPalette(x, y, w, h)" method.
**/
public void enhanceBitBlt4bpp(byte tileWidth, byte tileHeight, int[] maskLo, int[] maskHi, byte[] data,
	int changeValue, int changeCount)
{
    // The change count uses the caller's changeValue and is reported before decoding, unlike the
    // other tile decoders, which compute theirs after the scan.
    GraphicsMgr gm = GraphicsMgr.getInstance();
	int shiftAmtX = findTileShiftAmt(tileWidth);
	int shiftAmtY = findTileShiftAmt(tileHeight);
	int wSqones = findNumOfTiles(m_width_, tileWidth);
	int hSqones = findNumOfTiles(m_height_, tileHeight);
	int index4bpp = 0;
	int lastTileRow = 0;
	int firstTileCol = Integer.MAX_VALUE;
	int lastTileCol = Integer.MIN_VALUE;
	int firstTileRow = Integer.MIN_VALUE;

    CConn cc = gm.getDesktop().getCConn();

//For the time being if the tiles exceed the snoop array
//  Just set the number to maximum value

	int	  numSnoops = Math.min(wSqones, NUM_SNOOP_TILES);
	int numTileHeights = Math.min(hSqones, NUM_SNOOP_TILES);


	// Puts the inherited state into the special 4bpp mode before any attribute is written;
	// setVesaMode clears it again on a mode change.
	setSpecial4bppMode(true);
	cc.changeCount(changeCount, changeValue);

	for (int j=0; j<numTileHeights; j++)   // # sections of height
	{
		for (int k=0; k<numSnoops; k++)   //# sections of width
		{
			int val;
			if(k < NUM_BITS_IN_INT)
			{
				val = maskLo[j] & (1 << k);
			}
			else
			{
				val = maskHi[j] & (1 << (k-NUM_BITS_IN_INT));
			}

			if(val != 0)
			{
				if(firstTileRow == Integer.MIN_VALUE)
				{
				     firstTileRow = j;
				}
				lastTileRow = j ;

				if(k < firstTileCol)
				{
					firstTileCol = k;
				}
				if(k > lastTileCol)
				{
					lastTileCol = k;
				}

				int j_sqr =  (j << shiftAmtY);
				int mo_w   =  (j_sqr * m_width_);
				int k_sqr =  (k << shiftAmtX);
				for (int sqY=0; sqY<tileHeight; sqY++)
				{
					if((sqY + j_sqr) < m_height_)
					{
					int a = (mo_w + (k_sqr + sqY * m_width_));
					for (int sqX=0; sqX<tileWidth; sqX++)
					{
						// Two pixels per byte, odd columns in the high nibble
						int datum = ( int)data[index4bpp >> 1] ;
						if( (sqX & 1) != 0 )
						{
							datum = datum >> 4 ;
						}
						if( (k_sqr + sqX) < m_width_ )
						{
							Buffers.m_attributeScreen[a] = (byte)(datum & 0x0F);
						}
						// a and index4bpp move on even for clipped columns, so each row starts
						// where the tile's layout expects.
						a++;
						index4bpp++;
					} // inner for loop
					}
					else
					{
						// A row below the screen skips its tileWidth nibbles (half as many bytes),
						// so later tiles keep their alignment.
						index4bpp = index4bpp + (tileWidth);
					}
				} // sqY
			} //if flag set
		} //for k
	} //for j
	// Mahogany  - update the area that is determined
    if(firstTileCol != Integer.MAX_VALUE)
    {
		int tmpX = (firstTileCol << shiftAmtX);
		int tmpY = (firstTileRow << shiftAmtY);
		int width1 = (lastTileCol << shiftAmtX) - tmpX + tileWidth;
		int height1 = (lastTileRow << shiftAmtY) - tmpY + tileHeight;

		// Attributes must be turned into palette values before invalidating, or the repaint would
		// show stale pixels for the changed area.
		convertAttributesToPalette(tmpX, tmpY, width1, height1);
		gm.getDesktop().invalidate(tmpX, tmpY, width1, height1);
    }
}


public void resize(int width, int height, Component observer)
{
    // Dropping the consumer makes put do nothing until addConsumer or startProduction registers
    // one again; the screen arrays are left untouched.
    ic = null;
    m_width_ = width;
    m_height_ = height;
}


public void put(int x, int y, int w, int h, Graphics g)
{
    // Nothing to push without a consumer.
    if(ic == null)
    {
        return;
    }

    // The height is cut so the region ends at the bottom edge: y = 700 with h = 100 on a 768-row
    // screen leaves h = 68. A region fully below the screen returns early.
    if(y+h > m_height_)
        h -= ((y + h) - m_height_);
    if(h < 1)
        return;


    // Above 8 bpp, the region is sent from m_realScreen; at 8 bpp, from the palette screen. The
    // offset x + y × m_width_ with scan size m_width_ addresses the sub-rectangle inside the
    // full-width buffer.
    if(m_bpp > 8)
        ic.setPixels(x, y, w, h, cm, Buffers.m_realScreen, x + y*m_width_, m_width_);
    else
    if(m_bpp == 8)
        ic.setPixels(x, y, w, h, cm, Buffers.m_paletteScreen, x + y*m_width_, m_width_);

    // Signals a finished frame, so the consumer can repaint after this one region.
    ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);

    g.setClip(x, y, w, h);

}

/**
 * Blits one uncompressed rectangle. Above 8 bpp, pixels use the same low-byte-first layout as
 * enhanceBitBlt. At 8 bpp, text-mode, 4-bit attribute and plain palette data are handled
 * separately, and the final invalidate uses pixel coordinates in every case.
 */
public void bitBlt(int x, int y, int w, int h, short h2, short w2, byte[] data)
{
    GraphicsMgr gm = GraphicsMgr.getInstance();
    int bytes_in_pixel = (m_bpp / 8);
    int index = 0;
    int buf = y * m_width_ + x;
    // The height is clipped against the pixel height before any branch, including text mode, where
    // h still counts character cells at this point.
    if(y+h > m_height_)
	h -= ((y + h) - m_height_);

    //Real color blit
    if(m_bpp > 8)
    {
		for(int r=0; r < h; r++)
		{
			int sr = buf + (r * m_width_);
			for(int c=0; c < w; c++)
			{
				Buffers.m_pixelScreen[sr] = 0;
				if( m_bpp > 16)
				{
					Buffers.m_pixelScreen[sr] |= (((int)data[index + 2]) & 0xFF) << 16;
				}
				Buffers.m_pixelScreen[sr]  |= (((int)data[index + 1]) & 0xFF) << 8;
				Buffers.m_pixelScreen[sr++]|= ((int)data[index]) & 0xFF;
				index += bytes_in_pixel;
			}
		}
    }
    else
    //Palette blit
    if(m_bpp == 8)
    {
	//Do all palette converting here and blit current palette
	if(m_screenFormat instanceof TextMode)
	{
		// In text mode, x, y, w and h count character cells. imageRect fills the attribute screen,
		// and the rectangle is then scaled by the font size: x=2 and w=10 with 8-pixel-wide cells
		// become x=16 and w=80.
		m_screenFormat.setFontHeight(h2);
		m_screenFormat.setFontWidth(w2);
		m_screenFormat.imageRect(x, y, w, h, bytes_in_pixel, this.m_width_, data, 0, Buffers.m_attributeScreen);
		x = x * w2;
		y = y * h2;
		w = w * w2;
		h = h * h2;
		convertAttributesToPalette(x,y,w,h);
	}
	else if (m_screenFormat.getBpp() == 4)
	{

		for (int r=0; r<h; r++)
		{
			int sr = buf + (r * m_width_);
			// The column counter runs backwards, and an even c takes the high nibble. For w=4,
			// bytes are read low nibble then high nibble, as in enhanceBitBlt4bpp. For an odd w,
			// each byte yields its high nibble first.
			for(int c=w-1; c>-1; c--)
			{
				int datum = ( int)data[index >> 1] ;
				if( c % 2 == 0 )
					 datum = datum >> 4 ;
				Buffers.m_attributeScreen[sr++] = (byte)(datum & 0x0F);
				index++;
			}
		}
		convertAttributesToPalette(x,y,w,h);
	}
	else
	{
		// Plain 8 bpp copies w palette indices per row straight from data, stepping the target by
		// the full screen width.
		int sr = buf;
		for(int r=0; r < h; r++)
		{
			System.arraycopy(data, index, Buffers.m_paletteScreen, sr, w);
			sr += m_width_;
			index += w;
		}
	}
    }
    gm.getDesktop().invalidate(x, y, w, h);
}


public boolean setPalette(Palette[] the_palette, Attribute[] the_attributes, short start_idx, short ncols)
{
	// The screen format reports whether anything changed. The colour model is refreshed in either
	// case, so later setPixels calls use the new palette.
	boolean palette_changed = m_screenFormat.setPalette(the_palette, the_attributes, start_idx, ncols);

	cm = m_screenFormat.getColorModel();

	// Formats below 8 bpp keep attributes that were already expanded, so the whole screen is
	// re-expanded to show the new colours on existing pixels.
	if( palette_changed && m_screenFormat.getBpp() < 8 )
    {
   		convertAttributesToPalette( 0, 0, m_width_, m_height_);

   	}

   	return palette_changed;
}


public void addConsumer(ImageConsumer ic)
{

    if( vlog.isDebugLoggingEnabled() )
    {
        StringBuffer msg = StringBufferPool.getInstance("adding consumer ");
        msg.append(ic);
        vlog.debug(msg.toString());
        StringBufferPool.recycle(msg);
    }


    // Only one consumer is kept, so a new one replaces the previous one. It immediately receives
    // the full palette screen as a complete frame.
    this.ic = ic;
    ic.setDimensions(width(), height());
    ic.setHints(ImageConsumer.RANDOMPIXELORDER);
    ic.setPixels(0, 0, width(), height(), cm, Buffers.m_paletteScreen, 0, width());
    ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
}


public void removeConsumer(ImageConsumer ic)
{
	if( vlog.isInfoLoggingEnabled() )
		vlog.info("removeConsumer " + ic);

	// A different consumer than the registered one is ignored, so a stale removal cannot detach
	// the current one.
	if(this.ic == ic)
	{
		this.ic = null;
	}
}

public void setVesaMode(int mode, int bmp, int width, int height)
{
    // The format is rebuilt only when the mode, depth or size differs from the current one, or
    // when no format exists yet.
    if( m_screenFormat == null || mode != m_screenMode || bmp != m_screenFormat.getBpp() ||
        width != m_screenFormat.getScreenWidth() || height != m_screenFormat.getScreenHeight())
    {
        m_screenMode = mode;
	m_isSpecial4bppMode = false;
        ScreenModes screens = ScreenModes.getInstance();
        ScreenMode sm = screens.getScreenMode(m_screenMode, bmp, width, height);
        screens.recycle();
        // The old format is recycled before the new one replaces it, and the ScreenModes lookup
        // instance is recycled as soon as it has produced the mode.
        if( m_screenFormat != null) m_screenFormat.recycle();
        m_screenFormat = sm;
        m_height_ = height;
        m_width_ = width;
        //This is because our screen format class stores 15bpp for 16 bpp
        if( m_screenFormat.getBpp() < 8)
            m_bpp = 8;
        else
        if( m_screenFormat.getBpp() == 15)
            m_bpp = 16;
        else
            m_bpp = bmp;

        // The colour model must follow the new format; put and addConsumer use cm with the arrays
        // chosen by the new m_bpp.
        setColorMode();
    }
}


public void setColorMode()
{
    cm = m_screenFormat.getColorModel();
}


public void setTextMode(short type)
{
    m_screenFormat.setBlitType(type);
}


public boolean isConsumer(ImageConsumer ic)
{
    return this.ic == ic;
}


public void requestTopDownLeftRightResend(ImageConsumer ic)
{
    // Only logs; no pixels are resent, so a consumer asking for ordered delivery keeps what it
    // already has.
    if( vlog.isInfoLoggingEnabled() )
        vlog.info("requestTopDownLeftRightResend called");
}


public void startProduction(ImageConsumer ic)
{
    // Same as addConsumer: the consumer is registered and sent one full frame immediately.
    addConsumer(ic);
}


public void standbyPower()
{
    // Flags standby on the keyboard manager's connection before blacking out the pixel screen and
    // invalidating the whole area.
    KeyboardMgr.getInstance().getCConn().setStandbyPower(true);

    // Blackout screen
    Arrays.fill(Buffers.m_pixelScreen, 0);
    GraphicsMgr gm = GraphicsMgr.getInstance();
    gm.getDesktop().invalidate(0,0,m_width_,m_height_);

}
public void displayProcessedVideo(short width, short height, short x,
                                  short y, short w, short h, byte[] data)
{
    GraphicsMgr gm = GraphicsMgr.getInstance();
    // A frame of a new size switches the desktop mode first, so the buffer offsets below use the
    // new width.
    if( m_width_ != width || m_height_ != height )
    {
        m_width_ = width;
        m_height_ = height;
        gm.setVesaMode((short)8, (short)32, width, height);
    }
    int index = y*m_width_ + x;
    int i=0;
    for( int j=0; j<h; j++)
    {
        int index_buf = index;
        for( int ki=0; ki<w; ki++ )
        {
            // Each pixel takes four bytes, low byte first: 0x10, 0x20, 0x30, 0x00 become
            // 0x00302010. The data must hold w × h × 4 bytes.
            int tmp =   (((int)data[i++])& 0xFF )   |
                        (((int)data[i++])& 0xFF ) << 8 |
                      (((int)data[i++])& 0xFF ) << 16 |
                      (((int)data[i++])& 0xFF ) << 24;

            Buffers.m_pixelScreen[index_buf++] = tmp;
        }
        index += m_width_;
    }
    gm.getDesktop().invalidate(x, y, w, h);
    // endRect follows the invalidate, so the desktop receives the whole rectangle as one finished
    // update.
    gm.getDesktop().endRect();
}

}
