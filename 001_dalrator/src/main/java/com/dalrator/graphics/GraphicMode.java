/*
 * Describes a screen mode by bits per pixel and size, keeps up to five instances in a pool, and
 * supplies the matching AWT ColorModel. A newly constructed mode below 15 bpp, while
 * s_isValidPalette is false, seeds the inherited palette and attribute managers with defaults.
 * Reuse from the pool skips the constructor and only resets depth and size.
 */
package com.dalrator.graphics;

import com.dalrator.kvm.LogWriter;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;

/**
*  Extends the screen mode class
*/
public class GraphicMode extends ScreenMode
{
   public static final int POOL_SIZE = 5;
   protected static GraphicMode[] s_pool = new GraphicMode[ POOL_SIZE ];// $JL-STATIC$
   protected static int s_poolCount = 0;// $JL-STATIC$

   protected static LogWriter vlog = new LogWriter( GraphicMode.class.getName() );


   protected GraphicMode( int bpp, int width, int height )
   {
      super( bpp, width, height );
      if( ( m_bpp < 15 ) && !s_isValidPalette )
      {
         // Default values
         byte[] s_rm = s_paletteMgr.getReds();
         byte[] s_gm = s_paletteMgr.getGreens();
         byte[] s_bm = s_paletteMgr.getBlues();
         
         byte[] s_am = s_attributeMgr.getAttributes();

         int i;
         int s_paletteSize;
         int s_attributeSize;

         // 8 bpp gets 256 palette entries and no attributes, while other depths get 16 of each.
         if( m_bpp == 8 )
         {
            s_paletteSize = 256;
            s_attributeSize = 0;
         }
         else
         {
            s_paletteSize = 16;
            s_attributeSize = 16;
         }
         s_paletteMgr.setPaletteSize( s_paletteSize );
         s_attributeMgr.setAttributeSize( s_attributeSize );

         // Bits 0-2 give red, bits 3-5 green and bits 6-7 blue, each scaled to 0-255 with
         // rounding: index 1 gives red 258/7 = 36, and index 255 gives white.
         for( i = 0; i < s_paletteSize; i++ )
         {
            // Creates an RGB[332] palette
            s_rm[i] = ( byte )( ( ( ( i >> 0 ) & 7 ) * 255 + 3 ) / 7 );  // red
            s_gm[i] = ( byte )( ( ( ( i >> 3 ) & 7 ) * 255 + 3 ) / 7 );  // green
            s_bm[i] = ( byte )( ( ( ( i >> 6 ) & 3 ) * 255 + 1 ) / 3 );  // blue

         }

         for( i = 0; i < s_attributeSize; i++ )
            s_am[i] = ( byte )i;
      }
   }

   public static GraphicMode getInstance( int bpp, int width, int height )
   {
      GraphicMode mode;

      synchronized( GraphicMode.class )
      {
         if( s_poolCount == 0 )
         {
            mode = new GraphicMode( bpp, width, height );
         }
         else
         {
            // Takes the most recently recycled instance and clears its slot.
            s_poolCount--;
            mode = s_pool[ s_poolCount ];
            s_pool[ s_poolCount ] = null;	// release for GC
            mode.m_bpp = bpp;
            mode.m_screenWidth = width;
            mode.m_screenHeight = height;
         }
      }
      
      return mode;
   }
	
   public void recycle()
   {
      synchronized( GraphicMode.class )
      {
         // When the pool is full the instance is dropped. Nothing is reset, so it must not be used
         // after recycling.
         if( s_poolCount < POOL_SIZE )
         {
            s_pool[ s_poolCount ] = this;
            s_poolCount++;
         }
      }
   }

   public ColorModel getColorModel()
   {
	   ColorModel model = null;
	  
	   switch( m_bpp )
	   {
			case 8:
			case 4:
				model = super.getColorModel();
				break;
			case 15:
				// These are 5-5-5 masks, so 0x7C00 is full red, and 16 bpp below uses 5-6-5.
				model = new DirectColorModel( m_bpp, 0x00007C00, 0x000003e0, 0x0000001f );
				break;

			case 16:
				model = new DirectColorModel( m_bpp, 0x0000F800, 0x000007E0, 0x0000001F );
				break;

			// Both depths share one 32-bit model with 8 bits per channel.
			case 24:
			case 32:
				model = new DirectColorModel( 32, 0x00FF0000, 0x0000FF00, 0x000000FF );
				break;
			// Other depths only log an error, so null is returned.
			default:
				if( vlog.isErrorLoggingEnabled() )
					vlog.error( "Unknown bits per pixel: " + m_bpp );	// no InternalError thrown
			   break;
	   }
	   
	   return model;
   }
   
	static Class class$( String className )
	{
		Class clazz;
		
		try
		{
			clazz = Class.forName( className );
        }
        catch( ClassNotFoundException cnfe )
        {
        	// A missing class surfaces as NoClassDefFoundError.
        	throw new NoClassDefFoundError( cnfe.getMessage() );
        }
        
        return clazz;
	}
}
