/*
 * Adds little-endian reads and writes of short, int and long on top of the cursor buffer: the
 * lowest byte goes at the current offset and each higher byte follows. getInstance hands out one
 * lazily created instance, rewound to offset zero on each call. recycle drops that instance so the
 * next getInstance builds a fresh one, while the public constructor wraps an array the caller
 * supplies. classForName resolves the class object that recycle locks on.
 */
package com.dalrator.buffer;

public final class LittleEndianBufferMgr extends EndianBufferMgr
{
    /* Data Members */
    protected static LittleEndianBufferMgr s_bufferMgr = null;

    /* Constructors */
    protected LittleEndianBufferMgr() { super(); }  // LittleEndianBufferMgr

    /**
     * super() first points m_buffer at the shared buffer; the assignment then replaces it with the
     * caller's array itself.
     */
    public LittleEndianBufferMgr( byte[] buf ) { super(); m_buffer = buf; }  // LittleEndianBufferMgr

    /* Static Methods */
    public static synchronized LittleEndianBufferMgr getInstance()
    {
        if ( s_bufferMgr == null ) {
            s_bufferMgr = new LittleEndianBufferMgr();
        }  // if

        // The same object comes back on every call, so a second caller rewinds the first caller's
        // cursor.
        s_bufferMgr.clear();

        return s_bufferMgr;
    }  // getInstance
    
    static Class class$com$dalrator$buffer$LittleEndianBufferMgr; /* synthetic field */
    
    public static void recycle() 
    {
        {
        	Class _tmp_class = null;
        	
        	if(class$com$dalrator$buffer$LittleEndianBufferMgr==null) {
        		class$com$dalrator$buffer$LittleEndianBufferMgr=classForName("com.dalrator.buffer.LittleEndianBufferMgr");
        		_tmp_class = class$com$dalrator$buffer$LittleEndianBufferMgr;
        	} else {
        		_tmp_class = class$com$dalrator$buffer$LittleEndianBufferMgr;
        	}
        	// A static synchronized method locks this same class object, so recycle and
        	// getInstance exclude each other.
        	synchronized(_tmp_class) {
        		s_bufferMgr=null;
        	}
        }
    }  // recycle

    /* Public Methods */
    public short readShort()
    {
        // The low byte is masked to stop sign extension; the high byte needs no mask because its
        // sign bits fall outside the short. Example: bytes 0x34, 0x12 give 0x1234.
        short value = (short) ( m_buffer[ m_offset ] & BYTE_MASK );
        ++m_offset;
        value |= (short) ( m_buffer[ m_offset ] << BIT_SHIFT_8 );
        ++m_offset;

        return value;
    }  // readShort

    public void write( short val )
    {
        m_buffer[ m_offset ] = (byte) val;
        ++m_offset;
        // The byte cast keeps only the low 8 bits, so the sign fill from >> does not matter.
        // Example: 0x1234 writes 0x34, then 0x12.
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_8 );
        ++m_offset;
    }  // write

    public int readInt()
    {
        int value = m_buffer[ m_offset ] & BYTE_MASK;
        ++m_offset;
        value |= ( m_buffer[ m_offset ] & BYTE_MASK ) << BIT_SHIFT_8;
        ++m_offset;
        value |= ( m_buffer[ m_offset ] & BYTE_MASK ) << BIT_SHIFT_16;
        ++m_offset;
        // The top byte is left unmasked because its sign-extended upper bits are shifted off the
        // int.
        value |= m_buffer[ m_offset ] << BIT_SHIFT_24;
        ++m_offset;

        return value;
    }  // readInt

    public void write( int val )
    {
        m_buffer[ m_offset ] = (byte) val;
        ++m_offset;
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_8 );
        ++m_offset;
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_16 );
        ++m_offset;
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_24 );
        ++m_offset;
    }  // write

    public long readLong()
    {
        long value = m_buffer[ m_offset ] & BYTE_MASK;
        ++m_offset;
        value |= ( m_buffer[ m_offset ] & BYTE_MASK ) << BIT_SHIFT_8;
        ++m_offset;
        value |= ( m_buffer[ m_offset ] & BYTE_MASK ) << BIT_SHIFT_16;
        ++m_offset;
        // From here on, the masked byte is widened to long before shifting. An int shift by
        // BIT_SHIFT_24 of a byte 0x80 or above would go negative and sign-extend across the upper
        // 32 bits when ORed in.
        value |= (long) ( m_buffer[ m_offset ] & BYTE_MASK ) << BIT_SHIFT_24;
        ++m_offset;
        value |= (long) ( m_buffer[ m_offset ] & BYTE_MASK ) << BIT_SHIFT_32;
        ++m_offset;
        value |= (long) ( m_buffer[ m_offset ] & BYTE_MASK ) << BIT_SHIFT_40;
        ++m_offset;
        value |= (long) ( m_buffer[ m_offset ] & BYTE_MASK ) << BIT_SHIFT_48;
        ++m_offset;
        // The last byte stays signed; its sign-extension bits are shifted out above bit 63.
        value |= (long) m_buffer[ m_offset ] << BIT_SHIFT_56;
        ++m_offset;

        return value;
    }  // readLong

    public void write( long val )
    {
        m_buffer[ m_offset ] = (byte) val;
        ++m_offset;
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_8 );
        ++m_offset;
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_16 );
        ++m_offset;
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_24 );
        ++m_offset;
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_32 );
        ++m_offset;
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_40 );
        ++m_offset;
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_48 );
        ++m_offset;
        m_buffer[ m_offset ] = (byte) ( val >> BIT_SHIFT_56 );
        ++m_offset;
    }  // write

	/* synthetic method */
	static Class classForName(String s) 
	{
		Class _class = null;
		
		try 
		{
			// A missing class is rethrown as NoClassDefFoundError, an unchecked error, so callers
			// need no throws clause.
			_class = Class.forName(s);
		}
		catch (ClassNotFoundException classnotfoundexception)
		{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
		
		return _class;
	}
}  // LittleEndianBufferMgr
