/*
 * Abstract layer between MahoganyProtocol and KHHeader that adds only a protected constructor.
 */
package com.dalrator.mahoganyprotocol;

public abstract class KHProtocol extends MahoganyProtocol
{
    protected KHProtocol()
    {
    }
}
