/*
 * Builds the graphics-data message, whose payload is the connection's whole screen converted to
 * 32-bit pixels at four bytes each. write sets the payload size from width times height before
 * writing the header. RenderScreenTo32BPP then reads the shared Buffers screen arrays and writes
 * one int per pixel, choosing the conversion from the connection's bits per pixel.
 */
package com.dalrator.tap;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;
import com.dalrator.graphics.GraphicMode;
import com.dalrator.mahogany.CConn;

public class TapKHGraphics extends KHTapHeader
{
	 public static int MAX_SCREEN_WIDTH = 1900;
	 public static int MAX_SCREEN_HEIGHT = 1200;
	 public static int BPP16_RED_MASK = 0xF800;
	 public static int BPP16_GREEN_MASK = 0x07E0;
	 public static int BPP16_BLUE_MASK = 0x001F;
	 public static int BPP16_RED_SHIFT = 11;
	 public static int BPP16_GREEN_SHIFT = 5;
	 public static int GREEN_SHIFT = 8;
	 public static int RED_SHIFT = 16;

	 protected CConn m_cconn;
	 
	 public TapKHGraphics(CConn cconn)
	 {
        super(Tap.KHTAP_GRAPHICS_DATA, 0);

        m_cconn = cconn;
	 }
	  
    public void write(BufferMgr bufMgr)
	{
        // The payload must be sized before the header is written. For example, 1024x768 gives
        // 786432 pixels, or 3145728 bytes.
        int num_pixels = m_cconn.width*m_cconn.height;
        
        setPayloadSize(num_pixels*4);
		
        super.write(bufMgr);

        RenderScreenTo32BPP(bufMgr, num_pixels);
	}
    
    protected void RenderScreenTo32BPP(BufferMgr bufMgr, int num_pixels)
    {
        int virtual_pixel_val32;
        int pixel_val32;
        int pixel_val16;
        // Depths 0, 4 and 8 look up a palette, 16 is expanded from RGB565, and 24 and 32 are
        // copied as stored.
        switch (m_cconn.GetBPP()) 
        {
	        case 0:
	        case 8:
	        case 4:
        	{	
        		int i;
        		int k = 0;
	        	int pixel, red, green, blue;
	        	byte reds8bpp[] = new byte[256];
	            byte greens8bpp[] = new byte[256];
	            byte blues8bpp[] = new byte[256];
	            byte redx[];
	        	byte greenx[];
	        	byte bluex[];
	        	
	        	// The palette tables come from GraphicMode for the current depth and size.
	        	// Buffers.m_paletteScreen holds one byte index per pixel.
	        	GraphicMode gm = GraphicMode.getInstance(m_cconn.GetBPP(), m_cconn.width, m_cconn.height);
	            redx = gm.getReds();
	            greenx = gm.getGreens();
	            bluex = gm.getBlues();
	            
	            for( i = 0; i < num_pixels; i++ )
	            {
	              // palette index of the pixel
            	  pixel = Buffers.m_paletteScreen[k++] & 0xff;
            	  //Regenerate 32bit from the individual RGB values.
            	  red = ((redx[pixel] & 0xff) << RED_SHIFT);
            	  blue = ((bluex[pixel] & 0xff));
            	  green = ((greenx[pixel] & 0xff) << GREEN_SHIFT);
            	  // Each channel lands in its own byte, giving 0x00RRGGBB; red 0x12, green 0x34
            	  // and blue 0x56 produce 0x123456.
            	  bufMgr.write(red | blue | green);
	            }
            break;
         }
         case 16: 
         {
        	int i;
            int k = 0;  
         	for( i = 0; i < num_pixels; i++ )
            {
                // Only the low 16 bits of each m_realScreen int are used here, split by the RGB565
                // masks.
                pixel_val16 = Buffers.m_realScreen[k++]  ;
                int red16 = pixel_val16 & BPP16_RED_MASK ;
                int blue16 = pixel_val16 & BPP16_BLUE_MASK ;
                int green16 = pixel_val16 & BPP16_GREEN_MASK ;
                // Blue's 5 bits are shifted left by 3, and the top 2 bits are repeated below them.
                // For example, 0x1F becomes 0xFF and 0x10 becomes 0x84.
                int blue24 = (blue16 << 3) | (blue16 >> 2) ;
                // RGB565 channels are scaled to 8 bits (top bits repeated into the low bits) and
                // moved to their byte positions, so each channel spans 0..255. For example, 0xFFFF
                // becomes 0xFFFFFF.
                int green6 = green16 >> BPP16_GREEN_SHIFT ;
                int red5 = red16 >> BPP16_RED_SHIFT ;
                int green24 = (((green6 << 2) | (green6 >> 4))  << GREEN_SHIFT) ;
                int red24 =  (((red5 << 3) | (red5 >> 2))  << RED_SHIFT) ;
                int fullPixel = (red24|green24|blue24 );
                bufMgr.write(fullPixel);
            }				
        	break;
         }
         case 24: 
         { 
         	int i;
            int k = 0;
         	for( i = 0; i< num_pixels; i++ )
            {
	            // The stored int is written unchanged, with no byte reordering, exactly as in the
	            // 32-bit case.
	            pixel_val32 = Buffers.m_realScreen[k++]  ;
	            int flipped24bpp = pixel_val32;
	            bufMgr.write(flipped24bpp);
            }
         	break;
         }
         case 32: 
         {
    		int i;
            int k = 0;
         	for( i = 0; i< num_pixels; i++ )
            {
	            virtual_pixel_val32 = Buffers.m_realScreen[k++]  ;
	            bufMgr.write(virtual_pixel_val32); 
            }
         	break;
        	}
        }

    }
}
