/*
 * Allocates every shared buffer once, when the class is first loaded, with sizes fixed by the
 * screen and socket constants below. Callers reach the arrays directly as public static fields:
 * for example, GraphicsMgr has the renderer uncompress into m_uncompressBuffer and then draws from
 * that array. The arrays never grow, so data larger than a buffer raises
 * ArrayIndexOutOfBoundsException.
 */
package com.dalrator.buffer;

public final class Buffers
{
    // constants used by al buffer classes
    
    public static final int MAX_SCREEN_WIDTH  = 1920;
    public static final int MAX_SCREEN_HEIGHT = 1217;
    
    public static final int MAX_ATTRIBUTE_SCREEN_WIDTH  = 800;
    public static final int MAX_ATTRIBUTE_SCREEN_HEIGHT = 609;

    public static final int SOCKET_SIZE = 16384; // 16K buffer
    
    public static final int MAX_BPP         = 4;
    public static final int SCREEN_AREA     = 4000;
    public static final int FONT_AREA       = 65536;
            
    
    public static byte[] m_bufMgrBuffer = new byte[100000];

    // static buffers only used by the classes called with CConn instance
    // only used one at a time due to single threading
    
    public static byte[] m_uncompressBuffer    = new byte[MAX_SCREEN_WIDTH
                                                    * Buffers.MAX_SCREEN_HEIGHT
                                                    * MAX_BPP];

    public static byte[] m_socketOutBuffer     = new byte[SOCKET_SIZE]; // 16K buffer
    public static byte[] m_discoveryInBuffer   = new byte[SOCKET_SIZE]; // 16K buffer
    public static byte[] m_discoveryOutBuffer  = new byte[SOCKET_SIZE]; // 16K buffer
    public static byte[] m_kittyHawkOutBuffer  = new byte[SOCKET_SIZE]; // 16K buffer
    
    /**
     * Holds a full maximum-size screen at MAX_BPP plus 16 extra bytes: 1920 * 1217 * 4 + 16 =
     * 9,346,576 bytes.
     */
    public static byte[] m_kHTapOutBuffer      = new byte[MAX_SCREEN_WIDTH
                                                    * Buffers.MAX_SCREEN_HEIGHT
                                                    * MAX_BPP + 16];

    public static byte[] m_buffer              = new byte[SOCKET_SIZE]; // 16K buffer
    
    /**
     * Takes its length from m_uncompressBuffer, so it must stay declared after that field; both
     * are 9,346,560 bytes.
     */
    public static byte[] m_protocolBuffer      = new byte[m_uncompressBuffer.length];
    
    /**
     * Holds one int per pixel of the largest screen, 1920 * 1217 = 2,336,640 entries, matching
     * m_realScreen.
     */
    public static int[] m_pixelScreen          = new int[MAX_SCREEN_WIDTH
                                                    * MAX_SCREEN_HEIGHT];
    public static int[] m_realScreen           = new int[MAX_SCREEN_WIDTH
                                                    * MAX_SCREEN_HEIGHT];
        
    /**
     * 800 * 609 = 487,200 bytes, one per position of the smaller attribute screen.
     */
    public static byte[] m_attributeScreen     = new byte[Buffers.MAX_ATTRIBUTE_SCREEN_WIDTH 
                                                    * Buffers.MAX_ATTRIBUTE_SCREEN_HEIGHT];

    public static byte[] m_paletteScreen       = new byte[MAX_SCREEN_WIDTH
                                                    * Buffers.MAX_SCREEN_HEIGHT];
    
    public static byte[] m_asciiTable          = new byte[SCREEN_AREA];
    public static byte[] m_attributeTable      = new byte[SCREEN_AREA];
    public static byte[] m_fontTable           = new byte[FONT_AREA];

}
