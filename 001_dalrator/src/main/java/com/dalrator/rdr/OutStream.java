package com.dalrator.rdr;

import com.dalrator.buffer.BufferMgr;

/**
 * Abstract base for writers; adds nothing beyond the BufferMgr constructor.
 */
public abstract class OutStream extends BufferMgr
{
  protected OutStream()
  {
    super();
  }
}
