package com.dalrator.graphics;

import com.dalrator.buffer.Buffers;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahogany.CConn;
import com.dalrator.mahogany.DesktopWindow;
import com.dalrator.mahogany.PixelBufferImage;
import com.dalrator.mahoganyprotocol.Attribute;
import com.dalrator.mahoganyprotocol.Palette;

/**
 * Singleton that forwards drawing calls to the desktop and renderer given to setDesktop. Most
 * methods use m_desktop and m_imageRender without a null check, so setDesktop must run before any
 * drawing call. Otherwise a NullPointerException follows.
 */
public final class GraphicsMgr
{
    // constants
    
    protected static LogWriter s_log = new LogWriter( GraphicsMgr.class.getName() );
    
    public static final short BPP_4  = 4;
    public static final short BPP_8  = 8;
    public static final short BPP_15 = 15;
    public static final short BPP_16 = 16;
    public static final short BPP_24 = 24;
    public static final short BPP_32 = 32;
    
    public static final int RED_MASK   = 0xFF0000;
    public static final int GREEN_MASK = 0x00FF00;
    public static final int BLUE_MASK  = 0x0000FF;
    
    /**
     * PaletteMgr uses this as the length of its colour arrays, so changing it resizes every
     * palette.
     */
    public static final int DEFAULT_PALETTE_SIZE = 256;
    
    public static final int MAX_ATTRIBUTE_SIZE = 64;
    
    public static final int RGB565_RED_MASK   = 0xF800; // 1111 1000 0000 0000
    public static final int RGB565_GREEN_MASK = 0x07E0; // 0000 0111 1110 0000
    public static final int RGB565_BLUE_MASK  = 0x001F; // 0000 0000 0001 1111

    public static final int RGB555_RED_MASK   = 0x7C00; // 0111 1100 0000 0000
    public static final int RGB555_GREEN_MASK = 0x03E0; // 0000 0011 1110 0000
    public static final int RGB555_BLUE_MASK  = 0x001F; // 0000 0000 0001 1111
    
    public static final int SINGLE_TRIPLET    = 1;
    public static final int SINGLE_REPEATER   = 0;
    
    public static final int TRIPLET_REPEAT_AMT = 3;
    public static final int SINGLE_REPEAT_AMT  = 1;
    
    /**
     * These masks split an 8-bit pixel into 2 red, 4 green and 2 blue bits. 0xC0 | 0x3C | 0x03
     * covers all eight bits exactly once.
     */
    public static final int RED_8BPP_MODE_MASK   = 0xC0; // 11000000
    public static final int GREEN_8BPP_MODE_MASK = 0x3C; // 00111100
    public static final int BLUE_8BPP_MODE_MASK  = 0x03; // 00000011
    
    public static final int RED_16BPP_FROM_8BPP_SHIFT   = 8;
    public static final int GREEN_16BPP_FROM_8BPP_SHIFT = 5;    
    public static final int BLUE_16BPP_FROM_8BPP_SHIFT  = 3;
    
    public static final int RED_24BPP_FROM_8BPP_SHIFT   = 16;
    public static final int GREEN_24BPP_FROM_8BPP_SHIFT = 10;    
    public static final int BLUE_24BPP_FROM_8BPP_SHIFT  = 6;
        
    public static final int COLOR_ON_MASK = 0xFF;
    
    /**
     * Shifting right by 3 divides by 8, turning bits into bytes. For example, 24 >> 3 = 3 bytes
     * per pixel.
     */
    public static final int BYTE_SHIFT = 3;
    
    
    // fields
    
    protected static GraphicsMgr s_graphicsMgr = null;
        
    protected DesktopWindow m_desktop     = null;
    protected PixelBufferImage m_imageRender = null;
    protected CConn m_cconn               = null;


    // singleton
    
    protected GraphicsMgr()
    {
    }
    
    
    /**
     * Returns the instance of the graphics manager.
     * 
     * @return The instance of the graphics manager.
     */
    public static synchronized GraphicsMgr getInstance()
    {
        // Created lazily under the class lock, so concurrent callers get one instance.
        if ( s_graphicsMgr == null )
        {
            s_graphicsMgr = new GraphicsMgr();
        }
        
        return s_graphicsMgr;
    }
    
    
    /**
     * Frees the instance of the graphics manager.
     */
    public static void recycle()
    {
        synchronized ( GraphicsMgr.class )
        {
            // After this, getInstance builds a fresh instance with null desktop, renderer and
            // connection, so setDesktop must be called again. This uses the same class monitor as
            // the static synchronized getInstance.
            s_graphicsMgr = null;
        }
    }    
    
    
    /**
     * Returns the instance of the desktop.
     * 
     * @return The instance of the desktop.
     */
    public DesktopWindow getDesktop()
    {
        return m_desktop;
    }
    
    
    /**
     * Returns a reference to the renderer.
     * 
     * @return A reference to the renderer.
     */
    public PixelBufferImage getImageRender()
    {
        return m_imageRender;
    }
    
    
    /**
     * Sets the desktop that will be rendered to.
     * 
     * @param desktop The desktop that will be rendered to.
     * @param imageRender The renderer.
     * @param cconn The connection that sent the images.
     */
    public void setDesktop( DesktopWindow desktop,
                            PixelBufferImage imageRender,
                            CConn cconn )
    {
        m_desktop     = desktop;
        m_imageRender = imageRender;
        m_cconn       = cconn;
    }
    
    
    /**
     * Sets VESA mode with the requested BPP and resolution.
     * 
     * @param mode The requested mode.
     * @param bpp The requested BPP.
     * @param width The requested width in pixels.
     * @param height The requested height in pixels.
     */
    public void setVesaMode( short mode, short bpp, short width, short height )
    {
        m_desktop.setVesaMode( mode, bpp, width, height );
    }
    
    
    /**
     * Switches the desktop to the default resolution and puts
     * the renderer into standby.
     */
    public void standbyPower()
    {
        // Standby switches to INVALID_MODE at 640x480 and 16 bpp. The cast keeps the value -1 as a
        // short.
        m_desktop.setVesaMode( (short)ScreenModes.INVALID_MODE,
                               ScreenModes.DEFAULT_BPP,
                               ScreenModes.DEFAULT_SCREEN_WIDTH,
                               ScreenModes.DEFAULT_SCREEN_HEIGHT );
            
        m_imageRender.standbyPower();
    }
    
    
    /**
     * Sets the palette for MPI.
     * 
     * @param palettes The palettes.
     * @param attribs The attributes.
     * @param startIndex The starting index of the palette.
     * @param paletteSize The size of the palette.
     */
    public void setPalette( Palette[] palettes,
                            Attribute[] attribs,
                            short startIndex,
                            short paletteSize )
    {
        m_desktop.setPalette( palettes, attribs, startIndex, paletteSize );
    }
    

    /**
     * Write a screen rectangle from the data in the buffer.
     * 
     * @param subType the sub type of the rectangle
     * @param attribute the attribute passed to the renderer
     * @param mode the mode passed to the renderer
     * @param x the x offset of the rectangle
     * @param y the y offset of the rectangle
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     * @param data the data buffer containing the pixel data
     * @param offset the amount added to the frame and change counters
     */
    public void bitBlt( short subType,
                        short attribute,
                        short mode,
                        int x,
                        int y,
                        int width, 
                        int height, 
                        byte[] data,
                        int offset )
    {
        
        // Counters are bumped before the subtype check, so unknown subtypes are counted too.
        m_desktop.incrementFrameCounter( x, y, offset );
        
        // The connection may be null. Only the change count depends on it here.
        if ( m_cconn != null )
        {
            m_cconn.changeCount( offset );
        }
        
        switch( subType )
        {
            // bit map type
            case 256:
            {
                m_imageRender.bitBlt( x, y,
                                      width, height,
                                      attribute, mode, data );

                break;
            }

            // text type
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            {
                // The special 4 bpp flag stays set on the renderer between calls. Text subtypes
                // clear it, 499 sets it, and 256 leaves whatever the last call set. It must be set
                // before bitBlt.
                m_imageRender.setSpecial4bppMode( false );
                m_desktop.setTextMode( subType );
                
                m_imageRender.bitBlt( x, y,
                                      width, height,
                                      attribute, mode, data );

                break;
            }
            
            // 4 bpp bit map type
            case 499:
            {
                m_imageRender.setSpecial4bppMode( true );

                m_imageRender.bitBlt( x, y,
                                      width, height,
                                      attribute, mode, data );
                
                break;
            }

            // Nothing is drawn for unknown subtypes, but endRect still runs below.
            default:
            {
                if ( s_log.isInfoLoggingEnabled() )
                {
                    StringBuffer buffer = Helper.formatToHex( subType );
                    
                    s_log.info( "Unknown bit blt type = " + buffer.toString() );
                    
                    // recycle
                    StringBufferPool.recycle( buffer );
                }
            }
        }
        
        // Runs for every subtype, including unknown ones.
        m_desktop.endRect();
    }
    
    
    /**
     * Draws a rectangle given in 32-pixel blocks, uncompressing
     * the data first when the compressed length is the smaller one.
     */
    public void RLEBitBlt( int depth,
                           int width,
                           int size,
                           byte yCoord,
                           byte xCoord,
                           byte ySize,
                           byte xSize,
                           byte[] data )
    {
        // Coordinates arrive as 32-pixel block indices. They are signed bytes, so indices above
        // 127 become negative.
        int x = xCoord << 5;
        int y = yCoord << 5;
        
        int tempXSize = ( xSize + 1 ) << 5;
        int tempYSize = ( ySize + 1 ) << 5;
        
        // xSize and ySize are inclusive end blocks, not counts. For xCoord 2 and xSize 4: x = 64,
        // tempXSize = 5 << 5 = 160, width = 96 pixels, which is three blocks.
        int screenWidth = tempXSize - x;
        int screenHeight = tempYSize - y;
        
        if ( m_cconn != null )
        {
            m_cconn.changeCount( width, size );
        }
        
        byte[] bits = null;
        
        // width is the compressed length and size the uncompressed one. The data is uncompressed
        // only when the compressed form is shorter; otherwise it is taken as raw pixels. The frame
        // counter always gets the smaller length.
        if ( width < size )
        {
            m_desktop.incrementFrameCounter( x, y, width );
            
            m_imageRender.uncompress( width, size, data );
            
            // The pixels are read from the shared Buffers.m_uncompressBuffer. Any other use of
            // that array before the bitBlt below would replace them.
            bits = Buffers.m_uncompressBuffer;
        }
        else
        {
            m_desktop.incrementFrameCounter( x, y, size );
            
            bits = data;
        }

        m_imageRender.bitBlt( x, y,
                              screenWidth, screenHeight,
                              (short)0, (short)0, bits );
        
        m_desktop.endRect();
    }
    

    /**
     * Draws a BSE encoded rectangle in the given depth.
     */
    public void BSEBitBlt( int size, // depth
                           int width, // compressed length
                           int height, // uncompressed length
                           byte x, // x start
                           byte y, // y start
                           byte xSize,
                           byte ySize,
                           int attribute,
                           byte[] data )
    {
        // Depth 512 takes the 32-pixel block path and returns. The sequence number is recorded
        // first either way.
        m_cconn.getVideoHandler().sequenceNumber(attribute);

        // run-length encoded data
        if ( size == 512 )
        {
            RLEBitBlt( size, width, height, x, y,
                       xSize, ySize, data );
            
            return;
        }
        
        if ( m_cconn != null )
        {
            // Estimates the uncompressed length. For x 0, xSize 3, y 0, ySize 1 at 16 bpp: 4 * 2 *
            // 2 = 16, then << 10 gives 16384.
            int uncompressedLength = ( xSize - x + 1 )
                                     * ( ySize - y + 1 )
                                     * ( m_imageRender.getBpp() >> 3 );
            
            uncompressedLength = uncompressedLength << 10;

            m_cconn.changeCount( width, uncompressedLength );
        }

        int drawMode = 0;

        // Maps depth to draw mode: 3 to 1, 16 to 3, 8 to 2 and 1 to 5. Any other depth leaves mode
        // 0. That still sets BSE mode 0 and bumps the counter, then the default branch below draws
        // nothing.
        switch( size )
        {
            case 3:    // 3 bpp
            {
                drawMode = 1;
                break;
            }
            
            case 16: // 16 bpp
            {
                drawMode = 3;
               break;
            }

            case 8:   // 8 bpp
            {
                drawMode = 2;
               break;
            }

            case 1:   // 1 bpp
            {
                drawMode = 5;
               break;
            }
            
            default:
            {
               break;
            }
        }
        
        m_cconn.setBSEMode( drawMode );

        // The frame counter gets the smaller of the two lengths, always at origin 0,0.
        if ( width < height )
        {
            m_desktop.incrementFrameCounter( 0, 0, width );
        }
        else
        {
            m_desktop.incrementFrameCounter( 0, 0, height );
        }
        
        // Force-8bpp is cleared before every BSE draw.
        m_cconn.setForce8bppMode( false );

        byte[] bits = null;
        
        // Same rule as RLEBitBlt: uncompress only when the compressed length is the shorter one.
        if ( width < height )
        {
            m_imageRender.uncompress( width, height, data );
            
            bits = Buffers.m_uncompressBuffer;
        }
        else
        {
            bits = data;
        }

        switch ( drawMode )
        {
            case 5:    // 1 bpp
            {
                m_imageRender.BSEBitBlt1bpp( x, y, xSize, ySize,
                                             width, height,
                                             bits, 0 );
                
                break;
            }

            case 1:   // 3 bpp
            {
                m_imageRender.BSEBitBlt3bpp( x, y, xSize, ySize,
                                             width, height,
                                             bits, 0 );
                
                break;
            }
            
            case 2: // 8 bpp
            {
                m_imageRender.BSEBitBlt8bpp( x, y, xSize, ySize,
                                             width, height,
                                             bits, 0 );

               break;
            }
            
            case 3: // 16 bpp
            {
                m_imageRender.BSEBitBlt16bpp( x, y, xSize, ySize,
                                              width, height,
                                              bits, 0 );

               break;
            }

            default:
            {
                StringBuffer buffer = Helper.formatToHex( drawMode );
                
                if ( s_log.isInfoLoggingEnabled() )
                {
                    s_log.info( "Unknown BSE bit blt type = " + buffer.toString() );
                }
                
                // recycle
                StringBufferPool.recycle( buffer );
            }
        }
        
        m_desktop.endRect();
    }
    

    /**
     * Draws two BSE encoded rectangles in the given depth from one buffer.
     */
    public void BSEBitBlt2( int size, // depth
                            int width, // compressed length
                            int height, // uncompressed length
                            byte x1, // x start
                            byte y1, // y start
                            byte xSize1,
                            byte ySize1,
                            byte x2,
                            byte y2,
                            byte xSize2,
                            byte ySize2,
                            int attribute,
                            byte[] data )
    {
        int offset = 0;
        
        // Unlike BSEBitBlt, depth 512 gets no special path here. It maps to mode 0 and reaches the
        // default branch.
        m_cconn.getVideoHandler().sequenceNumber(attribute);

        if ( m_cconn != null )
        {
            // Only the first rectangle's size goes into the change count.
            int uncompressedLength = ( xSize1 - x1 + 1 )
                                     * ( ySize1 - y1 + 1 )
                                     * ( m_imageRender.getBpp() >> 3 );
            
            uncompressedLength = uncompressedLength << 10;

            m_cconn.changeCount( width, uncompressedLength );
        }

        int drawMode = 0;

        switch( size )
        {
            case 3:    // 3 bpp
            {
                drawMode = 1;
                break;
            }
            
            case 16: // 16 bpp
            {
                drawMode = 3;
               break;
            }

            case 8:   // 8 bpp
            {
                drawMode = 2;
               break;
            }

            case 1:   // 1 bpp
            {
                drawMode = 5;
               break;
            }
            
            default:
            {
               break;
            }
        }
        
        m_cconn.setBSEMode( drawMode );

        if ( width < height )
        {
            m_desktop.incrementFrameCounter( 0, 0, width );
        }
        else
        {
            m_desktop.incrementFrameCounter( 0, 0, height );
        }
        
        m_cconn.setForce8bppMode( false );

        byte[] bits = null;

        if ( width < height )
        {
            m_imageRender.uncompress( width, height, data );
            
            bits = Buffers.m_uncompressBuffer;
        }
        else
        {
            bits = data;
        }

        int temp = 0;
        
        // The second rectangle starts at the offset returned by the first draw. Both must be drawn
        // in this order from the same bits.
        switch ( drawMode )
        {
            case 5:    // 1 bpp
            {
                temp = m_imageRender.BSEBitBlt1bpp( x1, y1, xSize1, ySize1,
                                                    width, height,
                                                    bits, offset );
                
                m_imageRender.BSEBitBlt1bpp( x2, y2, xSize2, ySize2,
                                             width, height,
                                             bits, temp );
                
                break;
            }

            case 1:   // 3 bpp
            {
                temp = m_imageRender.BSEBitBlt3bpp( x1, y1, xSize1, ySize1,
                                                    width, height,
                                                    bits, offset );
                
                m_imageRender.BSEBitBlt3bpp( x2, y2, xSize2, ySize2,
                                             width, height,
                                             bits, temp );
                
                break;
            }
            
            case 2: // 8 bpp
            {
                temp = m_imageRender.BSEBitBlt8bpp( x1, y1, xSize1, ySize1,
                                                    width, height,
                                                    bits, offset );
                
                m_imageRender.BSEBitBlt8bpp( x2, y2, xSize2, ySize2,
                                             width, height,
                                             bits, temp );

                break;
            }
            
            case 3: // 16 bpp
            {
                temp = m_imageRender.BSEBitBlt16bpp( x1, y1, xSize1, ySize1,
                                                     width, height,
                                                     bits, offset );
                
                m_imageRender.BSEBitBlt16bpp( x2, y2, xSize2, ySize2,
                                              width, height,
                                              bits, temp );

               break;
            }
            
            default:
            {
                StringBuffer buffer = Helper.formatToHex( drawMode );
                
                if ( s_log.isInfoLoggingEnabled() )
                {
                    s_log.info( "Unknown BSE bit blt type = " + buffer.toString() );
                }
                
                // recycle
                StringBufferPool.recycle( buffer );
            }
        }
        
        m_desktop.endRect();
    }

    // ENHANCED STUFF
    

    /**
     * Write an enhanced screen rectangle from the data in the buffer.
     * 
     * @param subType the sub type of the rectangle
     * @param numberOfRepeaters the number of repeaters
     * @param numberOfSingles the number of singles
     * @param bmChangeOffset the bit map change offset
     * @param totalPixelChangeOffset the total pixel change offset
     * @param compressedLen the compressed length of the data
     * @param uncompressedLen the uncompressed length of the data
     * @param palettes the palettes
     * @param attributes the attributes
     * @param data the data buffer containing the pixel data
     */
    public void enhanceBitBlt( short subType,
                               byte numberOfRepeaters, 
                               byte numberOfSingles,
                               int bmChangeOffset,
                               int totalPixelChangeOffset,
                               int compressedLen,
                               int uncompressedLen,
                               int[] palettes,
                               int[] attributes,
                               byte[] data )
    {
        // Only the negative subtypes bump the frame counter, using the smaller length. The
        // positive subtypes 496, 498, 499 and 501 draw the same way without counting. -32268 is
        // counted but has no case below, so it reaches the default branch.
        if ( ( subType == -32272 ) 
             || ( subType == -32270 )
             || ( subType == -32269 )
             || ( subType == -32268 )
             || ( subType == -32267 ) )
        {
            if ( uncompressedLen < compressedLen )
            {
                m_desktop.incrementFrameCounter( 0, 0, uncompressedLen );
            }
            else
            {
                m_desktop.incrementFrameCounter( 0, 0, compressedLen );
            }
        }
        
        // BSE mode is reset to 0 before every enhanced draw, including unknown subtypes.
        m_cconn.setBSEMode( 0 );
        
        switch( subType )
        {
            case -32272:
            case 496:
            {
                m_imageRender.enhanceBitBlt( numberOfRepeaters, numberOfSingles,
                                             palettes, attributes, data, 
                                             compressedLen, uncompressedLen );

                break;
            }

            case -32270:
            case 498:
            {
                m_imageRender.enhanceBitBltHLC( numberOfRepeaters, numberOfSingles,
                                                bmChangeOffset, totalPixelChangeOffset,
                                                palettes, attributes, data, 
                                                compressedLen, uncompressedLen );
                
                break;
            }

            case -32269:
            case 499:
            {
                m_imageRender.enhanceBitBlt4bpp( numberOfRepeaters,
                                                 numberOfSingles,
                                                 palettes,
                                                 attributes, data,
                                                 compressedLen,
                                                 uncompressedLen );
                
                break;
            }
            
            case -32267:
            case 501:
            {
                m_imageRender.enhanceBitBltForce8bppHLC( numberOfRepeaters, numberOfSingles,
                                                         bmChangeOffset, totalPixelChangeOffset,
                                                         palettes, attributes, data,
                                                         compressedLen, uncompressedLen );
                
                break;
            }
            
            default:
            {
                StringBuffer buffer = Helper.formatToHex( subType );
                
                if ( s_log.isInfoLoggingEnabled() )
                {
                    s_log.info( "Unknown enhance bit blt type = " + buffer.toString() );
                }
                
                // recycle
                StringBufferPool.recycle( buffer );
            }
        }

        // Runs for every subtype, including unknown ones.
        m_desktop.endRect();
    }
    
    /**
     * This method happens when the client wants to set the cursor position.
     * 
     * @param x The x position of the cursor.
     * @param y The y position of the cursor.
     * @param startScanLine The start scan line of the text cursor.
     * @param endScanLine The end scan line of the text cursor.
     */
    public void setTextCursor( int x,
                               int y,
                               int startScanLine,
                               int endScanLine )
    {
        m_desktop.setTextCursor( x, y, startScanLine, endScanLine );
    }
    

    public void blinkingText( boolean state )
    {
        m_desktop.blinkingText( state );
    }
    

    public void dbeSwap( boolean tiledMode, int offset, int memSize )
    {
        m_desktop.dbeSwap( tiledMode, offset, memSize );
    }
    

    public void onSetBPP4ColorIndex( int color )
    {
        m_desktop.onSetBPP4ColorIndex( color );
    }
    

    public void matroxGraphicsCursor( byte[] cursor, byte[][] hotSpot, byte cId )
    {
        m_desktop.matroxGraphicsCursor( cursor, hotSpot, cId );
    }

    
    public void toggleMouse()
    {
        // This is the only call here that tolerates a missing desktop.
        if ( m_desktop != null )
        {
            m_desktop.toggleMouse();
        }
    }
    
}
