package com.dalrator.graphics;

/**
 * This class defines the Screen Mode codes. These codes define
 * the currently active video card mode, eg 80x25 text mode, SVGA graphics, etc.
 */
public class ScreenModes
{
	// constants
    
    public static final int POOL_SIZE = 5; // change at your own risk, you can change this to any number
                                           // but too many outstanding screen modes might not be such a good idea

    protected static ScreenModes[] s_pool = new ScreenModes[POOL_SIZE];
    /**
     * Pool of at most POOL_SIZE recycled instances, guarded by the class lock. s_poolCount is the
     * number of filled slots.
     */
    protected static int s_poolCount      = 0;
    
    /**
     * Represents an invalid mode.
     */
    public static final int INVALID_MODE = -1;
    
    /**
     * Represents 80 x 25 text mode.
     */
    public static final int MODE_0_SCREEN_80x25_FONT_8x16          = 0x00;
    /**
     * Represents 40 x 25 text mode.
     */
    public static final int MODE_1_SCREEN_40x25_FONT_8x16          = 0x01;
    /**
     * Represents 80 x 25 text mode.
     */
    public static final int MODE_2_SCREEN_80x25_FONT_8x16          = 0x02;
    /**
     * Represents 80 x 25 text mode.
     */
    public static final int MODE_3_SCREEN_80x25_FONT_8x16          = 0x03;
    /**
     * Represents 80 x 25 text mode.
     */
    public static final int MODE_7_SCREEN_80x25_FONT_8x16          = 0x07;
    /**
     * Represents 32 bits-per-pixel to be added to a given mode.
     */
    public static final int MODE_32BPP_DLL_SO                      = 0x08;
    /**
     * Represents 132 x 43 text mode.
     */
    public static final int MODE_10A_SCREEN_132x43_FONT_8x16       = 0x10A;

    /**
     * Defaults used by GraphicsMgr.standbyPower.
     */
    public static final short DEFAULT_SCREEN_WIDTH  = 640;
    public static final short DEFAULT_SCREEN_HEIGHT = 480;
    public static final short DEFAULT_BPP           = 16;
    
    public static final byte STANDBY_COLOR = 0;
    

    // static methods
    
    /**
	 * Used to get an instance of the screen mode.
     * 
     * @return One of the available screen modes.
     */
    public static ScreenModes getInstance()
    {
        synchronized ( ScreenModes.class )
        {
            ScreenModes screenModes = null;

            if ( s_poolCount == 0 )
            {
                screenModes = new ScreenModes();
            }
            else
            {
                // Takes the most recently recycled instance first.
                screenModes = s_pool[--s_poolCount];
                
                // allow it to be gc'd
                s_pool[s_poolCount] = null;
            }

            return screenModes;
        }
    }
    
    
    public void recycle()
    {
        synchronized ( ScreenModes.class )
        {
            // When the pool is full, the instance is dropped and left to garbage collection.
            // Recycling the same instance twice would let the pool hand it out twice.
            if ( s_poolCount < POOL_SIZE )
            {
                s_pool[s_poolCount] = this;
                s_poolCount++;
            }
        }
    }

    
    /**
     * Default constructor.
     */
    protected ScreenModes()
    {
    }
    
    
    /**
     * Returns a TextMode or GraphicMode accordingly.
     * 
     * @param mode The requested mode.
     * @param width The requested width.
     * @param height The requested height.
     * @param bpp The requested bpp.
     * 
     * @return TextMode or GraphicMode accordingly.
     */
    public ScreenMode getScreenMode( int mode,
                                     int width,
                                     int height,
                                     int bpp )
    {
        ScreenMode screenMode = null;
        
        // Modes 0, 2, 3 and 7 all give 80x25, mode 1 gives 40x25 and 0x10A gives 132x43. Text
        // modes ignore width, height and bpp. Every other value, including INVALID_MODE and
        // MODE_32BPP_DLL_SO, gives a graphic mode from the given width, height and bpp.
        switch( mode )
        {
            case MODE_1_SCREEN_40x25_FONT_8x16:
            {
                screenMode = TextMode.getInstance( 40, 25, 8, 16 );

                break;
            }

            case MODE_0_SCREEN_80x25_FONT_8x16:
            case MODE_2_SCREEN_80x25_FONT_8x16:
            case MODE_3_SCREEN_80x25_FONT_8x16:
            case MODE_7_SCREEN_80x25_FONT_8x16:
            {
                screenMode = TextMode.getInstance( 80, 25, 8, 16 );
                
                break;
            }
            
            case ( MODE_10A_SCREEN_132x43_FONT_8x16  ):
            {
                screenMode = TextMode.getInstance( 132, 43, 8, 16 );
              
                break;
            }
            
            default:
            {
                screenMode = GraphicMode.getInstance( width, height, bpp );
            }
        }

        // Stores the requested mode code, so modes sharing one text layout keep their own number.
        screenMode.setScreenNumber( mode );
        
        return screenMode;
    }
}
