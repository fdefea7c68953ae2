/*
 * Abstract input-stream base that only inherits BufferMgr; JavaInStream supplies the actual reads.
 */
package com.dalrator.rdr;

import com.dalrator.buffer.BufferMgr;

public abstract class InStream extends BufferMgr
{
  protected InStream()
  {
    super();
  }
}
