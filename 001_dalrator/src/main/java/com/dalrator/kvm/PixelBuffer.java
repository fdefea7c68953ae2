package com.dalrator.kvm;

import com.dalrator.buffer.Buffers;
import com.dalrator.graphics.ScreenMode;
import com.dalrator.graphics.TextMode;
import com.dalrator.mahogany.DesktopWindow;

/**
 * Holds the screen size, colour depth, colour index and current screen format, and turns the
 * attribute screen into the palette screen that is drawn.
 */
public class PixelBuffer
{
	public static final int DEFAULT_BPP = 8;
	
	/*
	 * Shift applied to the color index so that it selects a block of 16 entries
	 * within the attribute palette.
	 */
	public static final int ATTRIBUTE_SHIFT_AMT = 4;
	/*
	 * Index and mask of the attribute flag that turns on the special 4bpp bit scheme.
	 */
	public static final int USE_4BPP_LOWER_FLAG_INDEX = 16;
	public static final int USE_4BPP_FLAG_MASK = 0x80;
	/*
	 * Attribute whose lower two bits supply the additional palette bits when the
	 * special 4bpp bit scheme is in use.
	 */
	public static final int ATTRIBUTE_INDEX = 20;
	public static final int LOWER_NIBBLE_MASK = 0x03;
	public static final int LOWER_NIBBLE_SHIFT = 4;
	public static final int SPECIAL_4BPP_MASK = 0xCF;

	protected int m_width_;
	protected int m_height_;
	
	/** The Bits Per Pixel within this PixelBuffer object */
	protected int m_bpp = DEFAULT_BPP;
	/** The color index within this PixelBuffer object which determines the set of colors to use from the entire color map */
	protected int m_colorIndex = 0;
	
	/** Logger object for printing messages */
	protected static LogWriter pblog = new LogWriter(PixelBuffer.class.getName());
	
	/*
	 * Whether or not the special 4bpp palette mode is in use.
	 */
	protected boolean m_isSpecial4bppMode;
	/** Whether or not we are in Text or Graphics mode */
	protected int m_screenMode;
	/** The ScreenMode that is to be used to parse the screen */
	protected ScreenMode m_screenFormat;
	
	/**
	 * Default PixelBuffer constructor. 
	 **/
	public PixelBuffer()
	{	
		m_isSpecial4bppMode = false;
	}
	/**
	 *  Gets the width of the screen in pixels
	 *  @return the width of the screen in pixels 
	 */
	public final int width()
	{
		return m_width_;
	}
	
	/**
	 *  Gets the height of the screen in pixels
	 *  @return the height of the screen in pixels 
	 */
	public final int height()
	{
		return m_height_;
	}
	
	/**
	 *  Gets the scan line gap of the current screen mode
	 *  @return the scan line gap of the screen  
	 */
	public int getStride() {
		// Rows have no padding, so the stride is always the pixel width.
		return m_width_;
	}
	
	/**
	 *  Gets the color depth of the current screen mode
	 *  @return the color depth of the screen in bits-per-pixel
	 */
	public int getBpp() {
		return m_bpp;
	}
	
	/**
	 *  Translates the given region of the attribute screen into the palette screen.
	 *  
	 *  For each element of the attribute screen, the correlating palette byte is
	 *  looked up in the attributes of the current screen format, offset by the
	 *  color index. In the special 4bpp mode the flag attribute decides whether
	 *  additional palette bits are merged in.
	 */
	public void convertAttributesToPalette(int x, int y, int width, int height) {
		// The index of the current element of the attribute screen
		int currentAttribute;
		// The temporary palette byte that will be used
		int paletteByte;
		// The upper two bits being used if we are dealing with the special 4bpp state
		int additionalBits = 0;
		// Controls whether or not the special 4bpp upper bit scheme is being used
		boolean use4BPPLowerFlag;
		
		// m_screenFormat must be set before any conversion, although getScreenFormat allows it to
		// be null.
		byte attributes[] = m_screenFormat.getAttributes();
		
		// Create an offset into the attributes that will change depending on the color index being used
		int attributeOffset = (m_colorIndex << ATTRIBUTE_SHIFT_AMT);
		
		// Stride is currently the width of the desktop
		int scanWidth_ = m_width_;
		
		// Get the actual start location for the screen parsing
		int startOfScreenRegion = (x + (y * m_width_));
		// Attribute and palette screens share one index, so this offset addresses the same cell in
		// both.
		int offsetFromStartOfRegion = 0;
		
		if (m_isSpecial4bppMode) {
			// The flag is read only in special 4bpp mode; otherwise no palette bits are replaced.
			use4BPPLowerFlag = (((attributes[USE_4BPP_LOWER_FLAG_INDEX] & USE_4BPP_FLAG_MASK) == 0) ? false : true);
			if (use4BPPLowerFlag) {
				/*
				 * The lower two bits of the attribute are shifted into bits 5-4
				 */
				additionalBits = ((attributes[ATTRIBUTE_INDEX] & LOWER_NIBBLE_MASK) << LOWER_NIBBLE_SHIFT);
			}
		} else {
			use4BPPLowerFlag = false;
		}
		
		// Clips only the bottom edge; for example y 700, height 100, screen height 768 gives 68
		// rows. A y at or past the bottom leaves zero or fewer rows and nothing is converted.
		if ((y + height) > m_height_) {
			height -= ((y + height) - m_height_);
		}
		
		// Go through each byte in the array and translate the attribute screen into one that uses the palette byte
		for (int screen_y = 0; screen_y < height; ++screen_y, offsetFromStartOfRegion += scanWidth_) {
			// Each row starts one full stride (m_width_) further on, even when the region is
			// narrower.
			currentAttribute = (startOfScreenRegion + offsetFromStartOfRegion);
			for (int screen_x = 0; screen_x < width; ++screen_x) {
				/* 
				 * Do a bounds check to be sure that there is no ArrayIndexOutOfBoundsException
				 * being thrown.
				 */
				if (currentAttribute >= Buffers.m_attributeScreen.length) {
					if (pblog.isInfoLoggingEnabled()) {
						pblog.info("Index " + currentAttribute + " would exceed attribute array bounds. Stopping the conversion");
					}
					// Leaves the remaining cells of the region unconverted.
					return;
				}
				// OR acts as addition only while attribute values stay below 16; for example
				// colour index 2 gives offset 32, and value 5 reads entry 37.
				paletteByte = attributes[Buffers.m_attributeScreen[currentAttribute] | attributeOffset];
				/*
				 * If we are dealing with the special 4bpp mode, we must clear the upper two bits
				 * that could have picked up information from the attribute byte.
				 */
				if (use4BPPLowerFlag) {
					// Clears bits 5-4 so the OR below sets them from the flag attribute: 0x3A &
					// 0xCF = 0x0A, then OR 0x20 gives 0x2A.
					paletteByte &= SPECIAL_4BPP_MASK;
				}
				Buffers.m_paletteScreen[currentAttribute++] = (byte)(paletteByte | additionalBits);
			}
		}
	}

	/**
	 * Takes effect on the next conversion; nothing is reconverted here.
	 */
	public void setSpecial4bppMode(boolean special4bppMode) {
		m_isSpecial4bppMode = special4bppMode;
	}
	
	public void clearPrevTextCursor(DesktopWindow window) {
		m_screenFormat.clearPrevTextCursor(window, Buffers.m_attributeScreen);
		// The whole screen is reconverted so the palette screen shows the cursor change.
		convertAttributesToPalette(0, 0, m_screenFormat.getScreenWidthPixel(), m_screenFormat.getScreenHeightPixel());
	}
	
	public void setTextCursor(int x, int y, int width, int height) {
		m_screenFormat.setTextCursor(x, y, width, height, Buffers.m_attributeScreen);
		// The whole screen is reconverted so the palette screen shows the new cursor.
		convertAttributesToPalette(0, 0, m_screenFormat.getScreenWidthPixel(), m_screenFormat.getScreenHeightPixel());
	}
	
	/**
	 * Works on the given array and does not reconvert the palette screen.
	 */
	public void toggleBlinkingText(byte[] attributes) {
		m_screenFormat.toggleBlinkingText(attributes);
	}
	
	public void dbeSwap(boolean frontIndex, int maxFont, int swapInterval) {
		m_screenFormat.dbeSwap(frontIndex, maxFont, swapInterval, Buffers.m_attributeScreen);
		/*
		 * Whatever the swap was we must regenerate the current screen
		 */
		convertAttributesToPalette(0, 0, m_screenFormat.getScreenWidthPixel(), m_screenFormat.getScreenHeightPixel());
	}
	
	/**
	 * Applies from the next conversion; the palette screen is not redrawn here.
	 */
	public void onSetBPP4ColorIndex(int colorIndex)
	{
		m_colorIndex = colorIndex;
	}	
	
	public void setBlinking(boolean fEnable)
	{
		m_screenFormat.setBlinking(fEnable);
	}
	
	/** Gets the screen mode flag for the current screen mode
	 *
	 *    @return The screen mode
	 * 
	 */
	public int getScreenMode() {
		return m_screenMode;
	}
	
	/** Get the actual ScreenMode for this PixelBuffer object
	 * @return The current ScreenMode for this PixelBuffer. Can be null!
	 */
	public ScreenMode getScreenFormat() {
		return m_screenFormat;
	}
	
	/**
	 * Checks to see if the current pixel buffer object contains a instance of
	 * TextMode or a sub class of TextMode
	 * 
	 * @return True if it a TextMode object of some sort
	 */
	public boolean isInTextMode() {
		boolean fIsTextMode = false;
		if (m_screenFormat != null) {
			if (m_screenFormat instanceof TextMode) {
				fIsTextMode = true;
			}
		}
		return fIsTextMode;
	}
	
	/**
	 * Gets the m_colorIndex variable which is used to mask the attribute screen
	 * 
	 * @return int that is the color index for the originating screen mode
	 */
	public int getColorIndex() {
		return this.m_colorIndex;
	}
}
