/*
 * Reads and writes single bytes, booleans, raw byte runs and strings at a moving cursor in a byte
 * array, leaving multi-byte numbers to subclasses. Each read or write acts at m_offset and then
 * advances it by the number of bytes handled, so values must be read back in the order they were
 * written. An index past the array end throws ArrayIndexOutOfBoundsException from the array access
 * itself.
 */
package com.dalrator.buffer;

public abstract class EndianBufferMgr extends BufferMgr
{
    /* Data members */
    public static final int ALIGNMENT_MASK = 0x7;
    protected byte[] m_buffer;
    protected int    m_offset;

    /* Constructors */
    public EndianBufferMgr()
    {
        // Points at whatever array Buffers.m_bufMgrBuffer holds at construction, so managers built
        // this way can share the same storage.
        m_buffer = Buffers.m_bufMgrBuffer;
        m_offset = 0;
    }  // EndianBufferMgr

    /* Public Methods */
    public byte[]   getBuffer()           { return m_buffer; }
    public int      getOffset()           { return m_offset; }
    public void     setOffset( int val )  { m_offset = val; }
    /**
     * Only rewinds the cursor; bytes already written stay in the array.
     */
    public void     clear()               { m_offset = 0; }

    public byte readByte()
    {
        byte value = m_buffer[ m_offset ];
        ++m_offset;

        return value;
    }  // readByte

    public void write( byte val )
    {
        m_buffer[ m_offset ] = val;
        ++m_offset;
    }  // write

    public boolean readBoolean()
    {
        // Any nonzero byte reads as true, while write(boolean) stores only 0x01 or 0x00.
        boolean value = (m_buffer[ m_offset ] != (byte) 0x00);
        ++m_offset;

        return value;
    }  // readBoolean

    public void write( boolean val )
    {
        if( val )
            m_buffer[ m_offset ] = (byte) 0x01;
        else
            m_buffer[ m_offset ] = (byte) 0x00;

        ++m_offset;
    }  // write

    public void readBytes( byte[] buf, int len )
    {
        System.arraycopy( m_buffer, m_offset, buf, 0, len );
        m_offset += len;
    }  // readBytes

    public void write( byte[] buf, int len )
    {
        System.arraycopy( buf, 0, m_buffer, m_offset, len );
        m_offset += len;
    }  // write

    public String readString( short length )
    {
        // length counts bytes, decoded with the platform default charset, so a multibyte encoding
        // can yield fewer chars than length.
        String value = new String( m_buffer, m_offset, length );
        m_offset += length;

        return value;
    }  // readString

    public void write( String val )
    {
        // Uses the platform default charset and writes no length, so the reader must know the byte
        // count to pass to readString.
        byte[] valBytes = val.getBytes();
        System.arraycopy( valBytes, 0, m_buffer, m_offset, valBytes.length );
        m_offset += valBytes.length;
    }  // write
}  // EndianBufferMgr
