package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

/**
 * Base for values that read from and write to a BufferMgr.
 */
public abstract class DataType {

    /**
     * Reads the buffer.
     */
    public abstract void readBuffer(BufferMgr bufferMgr);

    /**
     * Writes the buffer.
     */
    public abstract void writeBuffer(BufferMgr bufferMgr);
}
