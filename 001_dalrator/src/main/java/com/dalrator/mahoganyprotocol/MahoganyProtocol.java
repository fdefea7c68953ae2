/*
 * Contract for every message type: parse from a BufferMgr, write to one, describe itself, report
 * its numeric id and release pooled resources.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

public abstract class MahoganyProtocol
{
    protected MahoganyProtocol() {} 
    
    public abstract void readBuffer(BufferMgr reader);

    public abstract void writeBuffer(BufferMgr writer);

    public abstract String toString();

    public abstract int getId();
    
    public abstract void recycle();
}
