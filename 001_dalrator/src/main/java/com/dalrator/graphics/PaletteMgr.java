package com.dalrator.graphics;

import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahoganyprotocol.Palette;

/**
 * Holds the current palette as three parallel component arrays, indexed by the palette entry's
 * offset byte.
 */
public class PaletteMgr
{
    // constants
    
    protected static LogWriter s_log = new LogWriter( PaletteMgr.class.getName() );
    
    // fields

    protected byte[] m_reds;
    protected byte[] m_greens;
    protected byte[] m_blues;
    protected int m_palleteSize = GraphicsMgr.DEFAULT_PALETTE_SIZE;
    

    /**
     * Constructor. Sets up the palette with the initial default palette
     * settings.
     * 
     */
    public PaletteMgr()
    {
        m_reds   = new byte[ m_palleteSize ];
        m_greens = new byte[ m_palleteSize ];
        m_blues  = new byte[ m_palleteSize ];
        
        for ( int i = 0; i < m_palleteSize; i++ )
        {
        	// Default palette: bits 0-2 give red, 3-5 green and 6-7 blue, each scaled to 0-255
        	// with rounding. i = 1 gives red (255 + 3) / 7 = 36, and i = 255 gives 255 for every
        	// component. The cast stores 255 as byte -1.
        	m_reds[ i ]  = (byte)( ( ( 255 * ( ( i ) & 7 ) ) + 3 ) / 7 );
        	m_greens[ i ]= (byte)( ( ( 255 * ( ( i >> 3 ) & 7 ) ) + 3 ) / 7 );
        	m_blues[ i ] = (byte)( ( ( 255 * ( ( i >> 6 ) & 3 ) ) + 1 ) / 3 );
        }
    }
    
    
    /**
     * Parses the setVesaPalette message into actual palette indices.
     * 
     * @param palettes The contents of the setVesaPallete message.
     * @param palleteSize The size of the palette.
     * 
     * @return Did the palette change?
     */
    public boolean setPalette( Palette[] palettes, short palleteSize )
    {
        boolean changed = false;
        
        if ( palettes != null )
        {
            // The size counts as a change only when palettes is not null.
            changed = ( m_palleteSize != palleteSize );
            m_palleteSize = palleteSize;
        }
        
        // The clamp keeps the size within the 256-entry arrays. palettes must still hold at least
        // this many entries.
        m_palleteSize = Math.min( m_palleteSize, m_reds.length );
        
        if ( s_log.isInfoLoggingEnabled() )
        {
            StringBuffer buffer = StringBufferPool.getInstance( "Palette size=" );
            
            buffer.append( m_palleteSize );
            
            s_log.info( buffer.toString() );
            
            // recycle
            StringBufferPool.recycle( buffer );
        }

        for ( int i = 0; i < m_palleteSize; i++ )
        {
            // The index is masked to 0-255, so it always falls inside the arrays.
            int index = ( (int)palettes[i].getOffset() ) & 0x00FF;
            
            // Once a difference is found, the comparison is skipped, but every entry is still
            // stored.
            if ( !changed )
            {
                changed = ( m_reds[ index ] != palettes[i].getHiValue() ) ||
                          ( m_greens[ index ] != palettes[i].getMidValue() ) ||
                          ( m_blues[ index ] != palettes[i].getLoValue() );
            }
            
            // save palette reference
            
            m_reds[ index ]   = palettes[i].getHiValue();
            m_greens[ index ] = palettes[i].getMidValue();
            m_blues[ index ]  = palettes[i].getLoValue();
        }
        
        return changed;
    }
    
    
    /**
     * Returns the size of the palette (number of colors).
     * 
     * @return The size of the palette.
     */
    public int getPaletteSize()
    {
        return m_palleteSize;        
    }
    
    
    /**
     * Sets the size of the palette (number of colors).
     * 
     * @param size The size of the palette.
     */
    public void setPaletteSize( int size )
    {
        // Not clamped here. The next setPalette clamps it to the array length.
        m_palleteSize = size;        
    }
    
    
    /**
     * Returns the array of red indices in the palette.
     * 
     * @return The array of red indices in the palette.
     */
    public byte[] getReds()
    {
        return m_reds;
    }
    

    /**
     * Returns the array of green indices in the palette.
     * 
     * @return The array of green indices in the palette.
     */
    public byte[] getGreens()
    {
        return m_greens;
    }


    /**
     * Returns the array of blue indices in the palette.
     * 
     * @return The array of blue indices in the palette.
     */
    public byte[] getBlues()
    {
        return m_blues;
    }

}
