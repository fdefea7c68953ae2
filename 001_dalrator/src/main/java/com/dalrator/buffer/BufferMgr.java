package com.dalrator.buffer;

/**
 * Base class for byte buffers. Every read and write here does nothing and returns zero, false or
 * null. Subclasses override the ones they support. A call that is not overridden leaves the offset
 * where it was.
 */
public abstract class BufferMgr
{
    // constants used by al buffer classes
    
    public static final int BUFFER_SZ = 131072;     // 128K
    
    public static final int BIT_SHIFT_8  = 8;
    public static final int BIT_SHIFT_16 = 16;
    public static final int BIT_SHIFT_24 = 24;
    public static final int BIT_SHIFT_32 = 32;
    public static final int BIT_SHIFT_40 = 40;
    public static final int BIT_SHIFT_48 = 48;
    public static final int BIT_SHIFT_56 = 56;
    /**
     * Java uses only the low 6 bits of a long shift distance, so shifting a long by 64 leaves it
     * unchanged. Likewise, shifting an int by 32 leaves it unchanged.
     */
    public static final int BIT_SHIFT_64 = 64;
    
    public static final int BYTE_MASK  = 0xFF;
    public static final int SHORT_MASK = 0xFFFF;
    public static final long INT_MASK  = 0xFFFFFFFFL;
    
    
    // Constructor

    protected BufferMgr()
    {
    }
    
    
    /**
     * Returns an unsigned 8-bit integer at the current offset
     * and increases the offset.
     * 
     * @return The 8-bit unsigned integer at the current offset. 
     * 
     * @see #readByte
     */
    public final int readU8()
    {
        // The mask undoes sign extension, so bytes 0x80 to 0xFF come back as 128 to 255. For
        // example, byte -1 becomes 255.
        return readByte() & BYTE_MASK;
    }
    
    
    /**
     * Returns a string representation of the buffer.
     * 
     * @param numBytes The size of the string.
     * 
     * @return A string representation of the buffer.
     */
    public String readString( short numBytes )
    {
        // numBytes is a short, so at most 32767 bytes are read. A negative value makes this
        // allocation throw NegativeArraySizeException.
        byte[] buffer = new byte[numBytes];

        // Relies on the subclass's three-argument readBytes to fill the array. With the base
        // version the string is made of zero bytes.
        readBytes( buffer, numBytes );

        // Decodes with the platform default charset, so bytes outside ASCII may turn into
        // different characters on different machines.
        return new String( buffer, 0, buffer.length );
    }
    
    
    /**
     * Returns the raw buffer reference.
     * 
     * @return The raw buffer reference.
     */
    public byte[] getBuffer()
    {
        return null;
    }
    
    
    /** 
     * Returns the offset of the current position in the buffer.
     * 
     * @return The offset of the current position in the buffer.
     */
    public int getOffset()
    {
        return 0;
    }
    
    
    /**
     * Sets the next position to read or write from the buffer.
     * 
     * @param offset The position to begin the next read or write.
     */
    public void setOffset( int offset )
    {
    }
    
    
    /**
     * Resets the offset for reading/writing and releases
     * the reference to the buffer.
     */
    public void clear()
    {
    }
    
    
    /**
     * Returns the byte at the current offset
     * and increases the offset.
     * 
     * @return The byte at the current offset.
     */
    public byte readByte()
    {
        return 0;
    }
    
    
    /**
     * Appends a byte to the end of the buffer
     * and increases the size.
     * 
     * @param value The byte to append to the buffer.
     */
    public void write( byte value )
    {
    }
    
    
    /**
     * Returns the boolean at the current offset
     * and increases the offset.
     * 
     * @return The boolean at the current offset.
     */
    public boolean readBoolean()
    {
        return false;
    }
    
    
    /**
     * Appends a boolean to the end of the buffer
     * and increases the size.
     * 
     * @param value The boolean to append to the buffer.
     */
    public void write( boolean value )
    {
    }
    
    
    /**
     * Reads bytes from the current offset into a byte-array.
     * 
     * @param buffer The byte-array to fill.
     * @param numBytes The number of bytes to read.
     */
    public void readBytes( byte[] buffer, int numBytes )
    {
        // Delegates with array offset 0, so subclasses only need to override the three-argument
        // form.
        readBytes( buffer, 0, numBytes );
    }
    
    
    /**
     * Reads bytes from the current offset into a byte-array.
     * 
     * @param buffer The byte-array to fill.
     * @param offset The position in the byte-array to begin filling.
     * @param numBytes The number of bytes to read.
     */
    public void readBytes( byte[] buffer, int offset, int numBytes )
    {
    }


    /**
     * Appends a byte-array to the end of the buffer
     * and increases the size.
     * 
     * @param bytes The byte-array to append to the buffer.
     * @param numBytes The number of bytes to append.
     */
    public void write( byte[] bytes, int numBytes )
    {
        // Delegates with array offset 0, so subclasses only need to override the three-argument
        // form.
        write( bytes, 0, numBytes );
    }
    
    
    /**
     * Appends a byte-array to the end of the buffer
     * and increases the size.
     * 
     * @param bytes The byte-array to append to the buffer.
     * @param offset The position in the byte-array to begin with.
     * @param numBytes The number of bytes to append.
     */
    public void write( byte[] bytes, int offset, int numBytes )
    {
    }
    

    /**
     * Appends a string to the end of the buffer
     * and increases the size.
     * 
     * @param value The string to append to the buffer.
     */
    public void write( String value )
    {
    }
    
    
    /**
     * Returns the short at the current offset
     * and increases the offset.
     * 
     * @return The short at the current offset.
     */
    public short readShort()
    {
        return 0;
    }
    
    
    /**
     * Appends a short to the end of the buffer
     * and increases the size.
     * 
     * @param value The short to append to the buffer.
     */
    public void write( short value )
    {
    }
    
    
    /**
     * Returns the int at the current offset
     * and increases the offset.
     * 
     * @return The int at the current offset.
     */
    public int readInt()
    {
        return 0;
    }
    
    
    /**
     * Appends an int to the end of the buffer
     * and increases the size.
     * 
     * @param value The int to append to the buffer.
     */
    public void write( int value )
    {
    }
    
    
    /**
     * Returns the long at the current offset
     * increases the offset.
     * 
     * @return The long at the current offset.
     */
    public long readLong()
    {
        return 0;
    }
    
    
    /**
     * Appends a long to the end of the buffer
     * and increases the size.
     * 
     * @param value The long to append to the buffer.
     */
    public void write( long value )
    {
    }

    /**
     * Encrypts the bytes written since startOffset in place and returns their padded size. The
     * code holds no cipher, so the bytes stay as they are and the size is their plain size.
     */
    public int encryptBytes( int startOffset )
    {
        return getOffset() - startOffset;
    }

    /**
     * Decrypts the next paddedSize bytes in place so that dataSize plain bytes are read next. The
     * code holds no cipher, so the data is taken as sent: unencrypted.
     */
    public void decryptBytes( int paddedSize, int dataSize )
    {
    }
}
