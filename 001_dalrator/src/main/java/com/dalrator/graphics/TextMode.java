package com.dalrator.graphics;

import com.dalrator.buffer.Buffers;
import com.dalrator.mahogany.DesktopWindow;

import java.awt.Color;

public class TextMode extends ScreenMode {

    public static final int POOL_SIZE = 5;

    /** Standard text mode provides four bits for foreground color */
    public static final byte STANDARD_FG_MASK = (byte)0x0f;

    /** DBE text mode provides three bits for foreground color */
    public static final byte DBE_FG_MASK = (byte)0x07;

    /** Constant specifies the offset of the first bit of the foreground color bits */
    public static final byte FG_SHIFT = (byte)0;

    /** Standard text mode provides four bits for background color */
    public static final byte STANDARD_BG_MASK = (byte)0x0f;

    /** Blinking text mode provides three bits for background color */
    public static final byte BLINKING_BG_MASK = (byte)0x07;

    /** Constant specifies the offset of the first bit of the background color bits */
    public static final byte BG_SHIFT = (byte)4;

    /** Blinking text mode uses the most significant bit as an attribute */
    public static final byte BLINKING_TEXT_MASK = (byte)0x80;

    /** DBE swap text mode uses a mask to set attribute */
    public static final byte DBE_MASK = (byte)0x08;

    /** Ascii table bit blit flag */
    public static final short ASCII_BIT_BLT = 1;

    /** Attribute bit blit flag */
    public static final short ATTRIBUTE_BIT_BLT = 2;

    /** Font bit blit flag */
    public static final short FONT_BIT_BLT = 4;

    /** Free list for recycling text modes */
    protected static TextMode[] s_pool = new TextMode[POOL_SIZE];

    /** Number of recycled text modes */
    protected static int s_poolCount = 0;

    /**
     * These fields take the arrays held in Buffers when the instance is built, so every instance,
     * pooled or new, reads and writes the same tables.
     */
    protected byte[] m_asciiTable = Buffers.m_asciiTable;
    protected byte[] m_attributeTable = Buffers.m_attributeTable;
    protected byte[] m_fontTable = Buffers.m_fontTable;

    /** Width of a font in pixels */
    protected int m_fontWidth;

    /** Height of a font in pixels */
    protected int m_fontHeight;

    /** Stipulates which buffers to bitblt */
    protected short m_blitType;

    /** Flags if the attribute table is valid */
    protected boolean m_attributeTableValid;

    /** Logical x position of text cursor */
    protected int m_cursorX;

    /** Logical y position of text cursor */
    protected int m_cursorY;

    /** Scan line within character cell where cursor starts */
    protected int m_startLine;

    /** Scan line within character cell where cursor stops */
    protected int m_stopLine;

    /** Flags the current blink phase */
    protected boolean m_isBlinkOn;

    /** Flags if text blinks */
    protected boolean m_isBlinking;

    /** Flags if DBE swap is on */
    protected boolean m_isDBESwap;

    /** DBE offset for primary ascii table */
    protected int m_primaryOffset;

    /** DBE offset for secondary ascii table */
    protected int m_secondaryOffset;
	
	
	/**
	 * Caches the Class used as the pool lock. A racing first call just loads the same class again.
	 */
	static Class textModeClass;

    /**
     * Sets up a two-entry palette, 0 black and 1 white, matching the default colors of 0 and 1
     * used when no attribute table is valid.
     */
    protected TextMode(int screenWidth, int screenHeight) {
        super(4, screenWidth, screenHeight);
        byte[] reds = s_paletteMgr.getReds();
        byte[] greens = s_paletteMgr.getGreens();
        byte[] blues = s_paletteMgr.getBlues();

        // Set the palette size
        s_paletteMgr.setPaletteSize(2);
		
        //Create the palette
        reds[0] = (byte)Color.BLACK.getRed();
	greens[0] = (byte)Color.BLACK.getGreen();
	blues[0] = (byte)Color.BLACK.getBlue();
	reds[1] = (byte)Color.WHITE.getRed();
	greens[1] = (byte)Color.WHITE.getGreen();
	blues[1]= (byte)Color.WHITE.getBlue();


        // Create the attributes
        byte[] attributes = s_attributeMgr.getAttributes();

        s_attributeMgr.setAttributeSize(2);

        // Attribute i maps to palette entry i for both entries.
        for(byte i=0; i<2; ++i){
			attributes[i] = i;
		}
    }


    public static TextMode getInstance(int screenWidth, int screenHeight,
                                              int fontWidth, int fontHeight) {
        TextMode textMode;
		Class c;
		if(textModeClass == null) {
			c = loadClass("com.dalrator.graphics.TextMode");
			textModeClass = c;
		}
		else
			c = textModeClass;

        // This is the same lock as recycle, so pool count and slots change together.
        synchronized(c){
			if (s_poolCount == 0)
				textMode = new TextMode(screenWidth, screenHeight);
			else {
				// Pops from the top of the free list and clears the slot so the pool never keeps a
				// reference to an instance that is in use.
				textMode = s_pool[--s_poolCount];
				s_pool[s_poolCount] = null;
			}

			// Initialize class fields
			textMode.m_screenWidth = screenWidth;
			textMode.m_screenHeight = screenHeight;
			textMode.m_fontWidth = fontWidth;
			textMode.m_fontHeight = fontHeight;
			// -1 marks the cursor as hidden; clearPrevTextCursor tests this value.
			textMode.m_cursorX = -1;
			textMode.m_cursorY = -1;
			textMode.m_bpp = 0;
			textMode.m_startLine = 0;
			textMode.m_stopLine = 0;
			textMode.m_primaryOffset = 0;
			textMode.m_secondaryOffset = 0;
			textMode.m_isBlinkOn = false;
			textMode.m_isBlinking = false;
			textMode.m_isDBESwap = false;
			textMode.m_attributeTableValid = false;

			return textMode;
         }
   }

    /**
    * Recycles this text mode */
    public void recycle() {
        Class c;
		if(textModeClass == null) {
			c = loadClass("com.dalrator.graphics.TextMode");
			textModeClass = c;
		}
		else
			c = textModeClass;

		 synchronized (c) {
			// When the pool is full this instance is left for gc
			if (s_poolCount < POOL_SIZE) {
				// When the pool already holds POOL_SIZE instances, this one is simply dropped.
				s_pool[s_poolCount++] = this;
			}
		}
    }

    public void setScreenWidth(int screenWidth) {
        // Converts pixels to columns, e.g. 640 / 8 = 80. A zero font width throws
        // ArithmeticException.
        super.setScreenWidth(screenWidth / m_fontWidth);
    }

    public void setScreenHeight(int screenHeight) {
        super.setScreenHeight(screenHeight / m_fontHeight);
    }

    public int getFontWidth(){
        return m_fontWidth;
    }

    public void setFontWidth(int fontWidth){
        // The pixel width must be read before the font width changes, so the columns are
        // recomputed for the same pixels: 80 columns at 8 pixels is 640, and a 9-pixel font gives
        // 640 / 9 = 71.
        int screenWidthPixel = getScreenWidthPixel();
        m_fontWidth = fontWidth;
        setScreenWidth(screenWidthPixel);
    }

    public int getFontHeight(){
        return m_fontHeight;
    }
    
    public void setBlitType(short blitType){
        m_blitType = blitType;
    }

    public void setFontHeight(int fontHeight){
        // As in setFontWidth: 25 rows at 16 pixels is 400, and an 8-pixel font gives 50 rows.
        int screenHeightPixel = getScreenHeightPixel();
        m_fontHeight = fontHeight;
        setScreenHeight(screenHeightPixel);
    }

    /**
     * Loads a screen rectangle full of bdf packed with bitset,
     * attributes or font.
     * destHeightPadding is used as the width of a pixel row in the screen buffer. */
    public void imageRect(int originX, int originY,
	int destWidth, int destHeight, int destWidthPadding, int destHeightPadding,
	byte[] bdf, int offset, byte[] screen)
	{
        byte attribute, bgColor=0 , fgColor=1;
        int y, logicalY, dy, rowStart, line;
        int x, logicalX, dx, col;
        int i, index;
        int startPixel;
        int fontIndex;
        int pixel;
        boolean isCursor;
        byte config;

        line = 0;
        // This is the pixel offset of the rectangle's top-left cell. For origin (2,1), an 8x16
        // font and stride 640: 1*16*640 + 2*8 = 10256.
        startPixel = originY * m_fontHeight * destHeightPadding + originX * m_fontWidth;

        // Extract the ascii table, attribute table, and
		// font table from the encoded bit sets.
		// Blit type 264 carries interleaved ascii and attribute bytes (DBE).
		if(m_blitType != 264){
	        // Each section advances offset, so the order ascii, attribute, font is the layout bdf
	        // must follow. Copies are clamped to the table size, the cell count and the bytes
	        // left; Math.max(0, ...) turns an offset past the end into an empty copy.
	        if((m_blitType & ASCII_BIT_BLT) != 0) {
	            // Read the ascii table
	            i = Math.max(0, Math.min(Math.min(m_asciiTable.length, (destWidth)*destHeight), bdf.length - offset));
	            System.arraycopy(bdf, offset, m_asciiTable, 0, i);
	            offset += i;
	        }

			// Once any attribute data arrives, the table counts as valid until getInstance resets
			// it.
			if((m_blitType & ATTRIBUTE_BIT_BLT) != 0) {
				// Read the attribute table
				m_attributeTableValid = true;
				i = Math.max(0, Math.min(Math.min(m_attributeTable.length, destWidth*destHeight), bdf.length - offset));
				System.arraycopy(bdf, offset, m_attributeTable, 0, i);
				offset += i;
			}

			if((m_blitType & FONT_BIT_BLT) != 0) {
				// Read the font table
				i = Math.max(0, Math.min(bdf.length - offset, m_fontTable.length));
				System.arraycopy(bdf, offset, m_fontTable, 0, i);
				offset += i;
			}
		}
		else{
			m_attributeTableValid = true;
			//procedure to write DBE data into separate buffers
			int packIndex=0;
	        int bdfIndex=0;
	        // Shift binds looser than multiply, so this is (height * width) << 1: two bytes per
	        // cell, sized by the whole screen rather than the rectangle. For example 80 x 25 cells
	        // gives 4000 bytes, filling 2000 ascii and 2000 attribute entries.
	        int len = m_screenHeight * m_screenWidth << 1;
	        // Bytes are consumed in ascii/attribute pairs starting at bdf index 0, not at offset.
	        // Requiring bdfIndex + 1 drops an odd trailing byte, and the loop also stops when
	        // either table is full.
	        while(bdfIndex + 1 < len && bdfIndex + 1 < bdf.length
	                && packIndex < m_asciiTable.length
	                && packIndex < m_attributeTable.length){
	            m_asciiTable[packIndex] = bdf[bdfIndex++];
	            m_attributeTable[packIndex] = bdf[bdfIndex++];
	            ++packIndex;
	        }
		}

        // Loop through all the lines in the ascii table, attribute table
        //, and font table
        for(y=0; y<destHeight; y++) {
			logicalY = originY + y;
			// Table indices here are relative to the rectangle (destWidth per row), unlike the
			// cursor and full-screen paths, which use m_screenWidth.
			rowStart = y * destWidth;

			for(dy=0; dy<m_fontHeight; dy++) {
				col = 0;
				// line counts pixel rows across all text rows and is never reset, so each scan
				// line starts destHeightPadding further on.
				pixel = startPixel + line * destHeightPadding;

				for(x=0; x<destWidth; x++) {
					logicalX = originX + x;
					index = rowStart + x;
					// Masking with 0xff turns the signed byte into a glyph number from 0 to 255.
					fontIndex = cellAt(m_asciiTable, index) & 0xff;

					isCursor = m_cursorY == logicalY && m_cursorX == logicalX &&
						dy >= m_startLine && dy <= m_stopLine;

                // If we have an attribute...
                if(m_attributeTableValid) {
                    attribute = cellAt(m_attributeTable, index);

                    // Extract the foreground and background colors
                    fgColor = (byte) (attribute >> FG_SHIFT);
                    bgColor = (byte) (attribute >> BG_SHIFT);

                    // Check for DBE operation
                    if(m_isDBESwap) {
                        fgColor = (byte) (fgColor & DBE_FG_MASK);
                        // Determine primary or secondary display
                        if((attribute & DBE_MASK) != 0)
                            fontIndex += m_primaryOffset;
                        else
                            fontIndex += m_secondaryOffset;
                    }
                    else
                        fgColor = (byte) (fgColor & STANDARD_FG_MASK);

                    // Check for blinking text
                    if(m_isBlinking)
                        bgColor = (byte) (bgColor & BLINKING_BG_MASK);
                    else
                        bgColor = (byte) (bgColor & STANDARD_BG_MASK);

                    // if m_isBlinking is set, the high bit of the
                    // attribute indicates if the character blinks.
                    if(m_isBlinking && (attribute & BLINKING_TEXT_MASK) != 0)
                        fgColor = bgColor;
                }

					// Each glyph occupies 32 bytes, one byte per scan line. The DBE offsets are
					// added before scaling, so they count glyphs: offset 256 with code 65 reads
					// from byte (256 + 65) * 32 = 10272.
					config = cellAt(m_fontTable, fontIndex * 32 + dy);
                // Bit (fontWidth - 1) is the leftmost pixel. With an 8-pixel font, dx runs 7 to 0
                // and bit 7 lands in column 0.
                for(dx = m_fontWidth - 1; dx > -1; dx--) {
                    // Cursor lines are drawn in the foreground color
                    if(!isCursor && ((config >> dx) & 1) == 0)
					{
                        putPixel(screen, pixel + col, bgColor);
                    }
                    else{
                        putPixel(screen, pixel + col, fgColor);
					}
                    col++;
                }
				}
				line++;
			}
		}
    }



    /**
    * Clears the currently displayed text cursor using the cursor
    * coordinates stored in this text mode */
    public void clearPrevTextCursor(DesktopWindow w,byte[] screen) {

        // Without a valid attribute table, the colors stay 0 for background and 1 for foreground,
        // the palette defaults.
        byte bgColor=0, fgColor=1, attribute;
        int dx;
        int dy;
        int pixel, fontPixel;
        int logicalY;
        byte currLine;
        int screenPixelWidth, startX, startY;
        int fontIndex;

        // If the cursor has been shown, clear it
        if(m_cursorX != -1) {

            // Get the current font table index
            fontIndex = cellAt(m_asciiTable, m_cursorY*m_screenWidth + m_cursorX) & 0xff;

            screenPixelWidth = m_screenWidth * m_fontWidth;
            startX = m_cursorX * m_fontWidth;
            // For cursor (3,2), an 8x16 font and 80 columns: 2*16*640 + 3*8 = 20504.
            startY = m_cursorY * m_fontHeight * screenPixelWidth;
            pixel = startY + startX;

             // Extract foreground and background colors from the attribute table or
            // use defaults if attribute table not available
			if(m_attributeTableValid) {
				// Extract a byte of color information
				attribute = cellAt(m_attributeTable, m_cursorY*m_screenWidth + m_cursorX);

				// Extract the foreground and background colors
				fgColor = (byte) (attribute >> FG_SHIFT);
				bgColor = (byte) (attribute >> BG_SHIFT);

				// Do we have a DBE session?
				if(m_isDBESwap) {

					// Use three bits for foreground color
					fgColor = (byte) (fgColor & DBE_FG_MASK);

					// Determine primary or secondary display
					if((attribute & DBE_MASK) != 0) {
						fontIndex += m_primaryOffset;
					} else {
						fontIndex += m_secondaryOffset;
					}
				} else {
					// Use four bits for foreground color
					fgColor = (byte) (fgColor & STANDARD_FG_MASK);
				}

				// Did the caller indicate the text is blinking?
				if(m_isBlinking) {
					// Use three bits for background color
					bgColor = (byte) (bgColor & BLINKING_BG_MASK);
				} else {
					// Use four bits for background color
					bgColor = (byte) (bgColor & STANDARD_BG_MASK);
				}

				// if m_isBlinking is set, the high bit of the attribute indicates
				// if the character blinks.
				if(m_isBlinking && (attribute & BLINKING_TEXT_MASK) != 0) {
					// Draw the blinking character in the background color
					fgColor = bgColor;
				}
			}

            // Draw the character
            fontIndex *= 32;

            // Redraws the whole cell from its glyph without the cursor bar, which is what erases
            // the cursor.
            for(dy = 0; dy < m_fontHeight; dy++) {
                fontPixel = 0;
                logicalY = pixel + dy * screenPixelWidth;
                currLine = cellAt(m_fontTable, fontIndex+dy);
                for(dx = m_fontWidth - 1; dx > -1; dx--) {
                    // Assign pixel into screen
                    if(((currLine >> dx) & 1) != 0)
                        putPixel(screen, logicalY + fontPixel, fgColor);
                    else
                        putPixel(screen, logicalY + fontPixel, bgColor);
                    fontPixel++;
                }
            }

	    //update FB so that containing rec is redrawn with the contained text
            int width = getFontWidth();
            int height = getFontHeight();
	    // The invalidated area is in pixels and covers exactly one cell.
	    w.invalidate(m_cursorX*width,m_cursorY*height, width, height);


            w.endRect();
        }
    }

    /**
     * Draws only the cursor scan lines, in the cell's foreground color, over what is already in
     * screen.
     */
    protected void setCursor(byte[] screen)
	{
        byte bgColor=0, fgColor=1, attribute;
        int x;
        int y, pixel;
        int logicalY;
        int screenPixelWidth, startX, startY;

        //draw cursor
        screenPixelWidth = m_screenWidth * m_fontWidth;
        startX = m_cursorX * m_fontWidth;
        startY = m_cursorY * m_fontHeight * screenPixelWidth;
        pixel = startY + startX;

        // Extract foreground and background colors from the attribute table or
        // use defaults if attribute table not available
        if(m_attributeTableValid) {

            // Extract a byte of color information
            attribute = cellAt(m_attributeTable, m_cursorY*m_screenWidth + m_cursorX);

            // Extract the foreground and background colors
            fgColor = (byte) (attribute >> FG_SHIFT);
            bgColor = (byte) (attribute >> BG_SHIFT);

            // Do we have a DBE session?
            if(m_isDBESwap) {
                // Use three bits for foreground color
                fgColor = (byte) (fgColor & DBE_FG_MASK);
            } else {
                // Use four bits for foreground color
                fgColor = (byte) (fgColor & STANDARD_FG_MASK);
            }

            // Did the caller indicate the text is blinking?
            if(m_isBlinking) {

                // Use three bits for background color
                bgColor = (byte) (bgColor & BLINKING_BG_MASK);
            } else {

                // Use four bits for background color
                bgColor = (byte) (bgColor & STANDARD_BG_MASK);
            }

            // if m_isBlinking is set, the high bit of the attribute indicates
            // if the character blinks.
            if((attribute & BLINKING_TEXT_MASK) != 0 && m_isBlinking) {

                // Draw the blinking cursor in the background color
                fgColor = bgColor;
            }
           }

            // Draw the cursor lines
            for(y = Math.max(m_startLine, 0); y <= m_stopLine && y < m_fontHeight; y++) {

                // Cursor lines are clamped to 0 through fontHeight - 1, so an out-of-range start
                // or stop line draws fewer rows instead of touching other cells.
                logicalY = (y * screenPixelWidth) + pixel;
                for(x = 0; x < m_fontWidth; x++) {
                    putPixel(screen, logicalY + x, fgColor);
                }
            }
        }


    /**
    * Sets the text cursor for this text mode */
    public void setTextCursor(int x, int y, int startLine,
                                     int stopLine,
                                     byte[] screen) {

        // Store the start and stop lines of the text cursor
        m_startLine = startLine;
        // The lines are stored even when the cursor is hidden, and the redraw paths read them.
        m_stopLine = stopLine;

        // Equal start and stop lines hide the cursor
        if(m_startLine == m_stopLine) {
            m_cursorX = -1;
            m_cursorY = -1;
        }
        // Otherwise set the cursor at the coordinates given
        else {
            m_cursorX = x;
            m_cursorY = y;
            // The cursor is drawn into screen at once; any earlier cursor is not erased here.
            setCursor(screen);
        }
    }



    /**
    * Redraws the whole screen with blinking characters hidden */
    protected void blinkOn(byte[] screen) {

        // The colors are set once, not per cell, and stay 0 and 1 when no attribute table is
        // valid.
        byte backgroundColor=0, foregroundColor=1;
        int x, dx, col;
        int y, dy, line;
        int fontIndex, index, rowStart;
        int pixel, screenPixelWidth, width, height;
        boolean isCursor;
        byte codePage;

        width = m_screenWidth;
        height = m_screenHeight;
        screenPixelWidth = width * m_fontWidth;

        // Loop through all the lines in the ascii table, attribute table, and
        // font table
        line = 0;
        for(y=0; y<height; y++) {
            rowStart = y * width;

        for(dy=0; dy<m_fontHeight; dy++) {
            col = 0;
            pixel = line * screenPixelWidth;
            for(x=0; x<width; x++) {
                index = rowStart + x;

                // Extract the ascii table
                fontIndex = cellAt(m_asciiTable, index) & 0xff;

           		//check for cursor
           		isCursor = m_cursorY == y && m_cursorX == x &&
                   dy >= m_startLine && dy <= m_stopLine;

            // If we have an attribute...
            if(m_attributeTableValid) {

            // Extract a byte of color information
            byte attribute, bgAttribute, fgAttribute;
            attribute = cellAt(m_attributeTable, index);

            // Extract the byte containing the attribute foreground color
            fgAttribute = (byte) (attribute >> FG_SHIFT);

            // Extract the attribute background color
            bgAttribute = (byte) (attribute >> BG_SHIFT);

            // In DBE swap mode the attribute selects the back buffer used
            // for display; adjust the font index to point into it.
            if(m_isDBESwap) {
                fgAttribute = (byte) (fgAttribute & DBE_FG_MASK);
                if((attribute & DBE_MASK) != 0) {
                    fontIndex += m_primaryOffset;
                } else {
                    fontIndex += m_secondaryOffset;
                }
            } else {
                // Extract a four bit foreground attribute color
                fgAttribute = (byte) (fgAttribute & STANDARD_FG_MASK);
            }

            // Set to a three or four bit background attribute color
            if(m_isBlinking) {
                bgAttribute = (byte) (bgAttribute & BLINKING_BG_MASK);
            } else {
                bgAttribute = (byte) (bgAttribute & STANDARD_BG_MASK);
            }

            foregroundColor = fgAttribute;
            backgroundColor = bgAttribute;

            // Blinking characters are drawn in the background color
            if(m_isBlinking && (attribute & BLINKING_TEXT_MASK) != 0) {
                // This phase hides blinking characters; the cursor is still drawn over them.
                foregroundColor = backgroundColor;
            }

            }

			// Get the current line of font
			codePage = cellAt(m_fontTable, fontIndex * 32 + dy);
           	for(dx = m_fontWidth - 1; dx > -1; dx--) {
				if(!isCursor && ((codePage >> dx) & 1) == 0) {
               		putPixel(screen, pixel + col, backgroundColor);
           			}
           			else {
               		// Assign pixel into screen
               		putPixel(screen, pixel + col, foregroundColor);
           			}
				col++;
       		}
    	}
		line++;
   }
	}
    }

    /**
    * Redraws the whole screen with all characters shown */
    protected void blinkOff(byte[] screen){
        byte backgroundColor=0, foregroundColor=1;
        int x, dx, col;
        int y, dy, line;
        int fontIndex, index, rowStart;
        int pixel, screenPixelWidth, width, height;
        byte codePage;

        width = m_screenWidth;
        height = m_screenHeight;
        screenPixelWidth = width * m_fontWidth;

        line = 0;
        for(y=0; y<height; y++) {
            rowStart = y * width;
            for(dy=0; dy<m_fontHeight; dy++) {
                col = 0;
                pixel = line * screenPixelWidth;
                for(x=0; x<width; x++) {
                    index = rowStart + x;

           			fontIndex = cellAt(m_asciiTable, index) & 0xff;

           			// Use the attribute table if it is available
           			if(m_attributeTableValid) {

               			// Extract a byte of color information
           				byte attribute, bgAttribute, fgAttribute;
               			attribute = cellAt(m_attributeTable, index);

               			// Extract the byte containing the attribute foreground color
               			fgAttribute = (byte) (attribute >> FG_SHIFT);

               			// Extract the attribute background color
               			bgAttribute = (byte) (attribute >> BG_SHIFT);

            			// In DBE swap mode the attribute selects the back buffer used
            			// for display; adjust the font index to point into it.
            			if(m_isDBESwap) {
                			fgAttribute = (byte) (fgAttribute & DBE_FG_MASK);
                			if((attribute & DBE_MASK) != 0) {
                    			fontIndex += m_primaryOffset;
                			} else {
                    			fontIndex += m_secondaryOffset;
                			}
            			} else {
               		 		// Extract a four bit foreground attribute color
                			fgAttribute = (byte) (fgAttribute & STANDARD_FG_MASK);
            			}

            			// Set to a three or four bit background attribute color
            			if(m_isBlinking) {
                			bgAttribute = (byte) (bgAttribute & BLINKING_BG_MASK);
            			} else {
                			bgAttribute = (byte) (bgAttribute & STANDARD_BG_MASK);
            			}

               			foregroundColor = fgAttribute;
               			backgroundColor = bgAttribute;
           			}

           			// Draw the foreground or background
           			codePage = cellAt(m_fontTable, fontIndex * 32 + dy);
                   	// This phase draws no cursor and shows every character, blinking or not.
                   	for(dx = m_fontWidth - 1; dx > -1; dx--) {
               			// Assign pixel into screen
               			if(((codePage >> dx) & 1) != 0) {
                   			putPixel(screen, pixel + col, foregroundColor);
               			}
               			else {
                   			putPixel(screen, pixel + col, backgroundColor);
               			}
               			col++;
           			}
       		}
       		line++;
		}
    }
}


    /**
    * Sets if this text mode is blinking */
    public void setBlinking(boolean blinkFlag) {
        m_isBlinking = blinkFlag;
    }

    /**
    * Returns the screen width in pixels */
    public int getScreenWidthPixel() {
        // Columns times font width, e.g. 80 * 8 = 640.
        return getScreenWidth() * getFontWidth();
    }

    /**
    * Returns the screen height in pixels */
    public int getScreenHeightPixel() {
        return getScreenHeight() * getFontHeight();
    }

    /**
    * Toggles the blinking text in an off screen buffer */
    public void toggleBlinkingText(byte[] screen) {
        // m_isBlinkOn starts false after getInstance, so the first toggle shows all characters.
        if(m_isBlinkOn)
			blinkOn(screen);
        else
            blinkOff(screen);

        // Remember blink state
        m_isBlinkOn = !m_isBlinkOn;
    }

    /**
    * Stores the dbe swap settings and redraws the screen */
    public void dbeSwap(boolean swapBuffer, int primaryBuffer,
                               int secondaryBuffer, byte[] db) {
        byte backgroundColor=0, foregroundColor=1;
        int x, dx, col;
        int y, fontPixel, line;
        int fontIndex, index, rowStart;
        int pixel, screenPixelWidth;
        boolean isCursor;
        byte codePage;
        byte[] screen = db;

        // Copy dbe information
        m_isDBESwap = swapBuffer;
        // The offsets must be stored before the redraw below, which reads them.
        m_primaryOffset = primaryBuffer;
        m_secondaryOffset = secondaryBuffer;

        screenPixelWidth = m_screenWidth * m_fontWidth;
        line = 0;
        for(y=0; y<m_screenHeight; y++) {
            rowStart = y * m_screenWidth;
            for(fontPixel=0; fontPixel<m_fontHeight; fontPixel++) {
                 col = 0;
                 pixel = line * screenPixelWidth;
                 for(x=0; x<m_screenWidth; x++) {
                    index = rowStart + x;

               		// Extract the font table index for this character
               		fontIndex = cellAt(m_asciiTable, index) & 0xff;

               		isCursor = m_cursorY == y && m_cursorX == x &&
               			fontPixel >= m_startLine && fontPixel <= m_stopLine;

               		// If we have an attribute table, use it
               		if(m_attributeTableValid) {

                   		// Extract a byte of color information
               			byte attribute, bgAttribute, fgAttribute;
                   		attribute = cellAt(m_attributeTable, index);

                   		// Extract the foreground and background attribute colors
                   		fgAttribute = (byte) (attribute >> FG_SHIFT);
                   		bgAttribute = (byte) (attribute >> BG_SHIFT);

                        // Check if we are using the attribute to
                        // determine the display (back) buffer
                        if(m_isDBESwap) {

                            // Extract three bit foreground attribute color
                            fgAttribute = (byte) (fgAttribute & DBE_FG_MASK);

                            // Determine if we are using primary or secondary display
                            if((attribute & DBE_MASK) != 0) {
                                fontIndex += m_primaryOffset;
                            }
                            else {
                                fontIndex += m_secondaryOffset;
                            }
                        }
                        else {

                            // Extract four bit foreground attribute color
                            fgAttribute = (byte) (fgAttribute & STANDARD_FG_MASK);
               			}

                        // Extract three or four bit background attribute color
                        if(m_isBlinking)
                            bgAttribute = (byte) (bgAttribute & BLINKING_BG_MASK);
                        else
                            bgAttribute = (byte) (bgAttribute & STANDARD_BG_MASK);

                        // Assign attribute colors
                        foregroundColor = fgAttribute;
                        backgroundColor = bgAttribute;

                        // if m_isBlinking is set, the high bit of the attribute
                        // indicates if the character blinks.
                        if(m_isBlinking && (attribute & BLINKING_TEXT_MASK) != 0)
                            foregroundColor = backgroundColor;

               		}

                   	// Draw the character
                   	codePage = cellAt(m_fontTable, fontIndex * 32 + fontPixel);
                   	for(dx = m_fontWidth - 1; dx > -1; dx--) {

                   		// Assign pixel color
                       	if(!isCursor && ((codePage >> dx) & 1) == 0) {
                           	putPixel(screen, pixel + col, backgroundColor);
                       	}
                       	else {
                           	putPixel(screen, pixel + col, foregroundColor);
                       	}
                       	col++;
                   	}
               	}
               	line++;
        	}
    	}
	}


	private static byte cellAt(byte[] table, int index)
	{
		// Out-of-range reads yield 0, so short tables draw glyph 0 and color 0 instead of
		// throwing.
		return (index >= 0 && index < table.length) ? table[index] : 0;
	}

	private static void putPixel(byte[] screen, int index, byte color)
	{
		// Out-of-range writes are dropped, so a rectangle or cursor past the buffer is clipped.
		if(index >= 0 && index < screen.length)
			screen[index] = color;
	}


	static Class loadClass(String sName)
	{
		try {
			return Class.forName(sName);
		}
		catch(ClassNotFoundException e) {
			// Turns the checked exception into an error so callers need no throws clause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
