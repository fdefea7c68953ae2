/*
 * Reads raw bytes and little-endian booleans, shorts, ints and longs from a wrapped InputStream,
 * mirroring the encoding JavaOutStream writes. When the stream reports end of data (-1), readBytes
 * and readByte sleep RTRY_SLEEP ms and try again, giving up with EndOfStream after
 * RTRY_MAX_WAIT/RTRY_SLEEP failed attempts. Socket timeouts and other IOExceptions are rethrown at
 * once, wrapped in RuntimeException. The multi-byte readers fill the shared scratch buffer b
 * through readBytes(b, n) and then assemble the value from it.
 */
package com.dalrator.rdr;

import com.dalrator.kvm.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class JavaInStream extends InStream
{
  public JavaInStream(InputStream jisIn)
  {
    super();
    jis = jisIn;
    b = new byte [BUF_SZ];
  }
  
  public void readBytes(byte [] bufIn, int offsIn, int lengthIn)
  {
    try
    {
      boolean isDone = false;
      int retryCount = 0;
      // 8000 / 100 = 80 failed reads allowed, roughly eight seconds of waiting.
      int maxRetries = RTRY_MAX_WAIT/RTRY_SLEEP;
      while (!isDone)
      {
        try
        {
          // A read may return fewer bytes than asked for, so the loop keeps advancing offsIn and
          // shrinking lengthIn until every byte has arrived; retryCount is never reset, so the 80
          // retries are shared by the whole call.
          int nBytesRead = jis.read (bufIn, offsIn, lengthIn);
          if (nBytesRead < 0)
          { /* read failed: wait a little before retrying, give up once the
               maximum wait time has been used up */
            ++retryCount;
            if (retryCount > maxRetries)
            {
              vlog.error ("JavaInStream:readBytes: read-error, retry " + retryCount + " aborted, throw exception");
              throw new com.dalrator.rdr.EndOfStream ( );
            }
            else
            {
              // Zeroing makes the offset and length update below a no-op for the failed attempt.
              nBytesRead = 0;
              try
              {
                Thread.sleep(RTRY_SLEEP);
              }
              catch (InterruptedException eIn)
              {
                // The interrupt flag is restored rather than swallowed; with it set, the later
                // sleeps throw at once, so the remaining retries run without delay.
                Thread.currentThread().interrupt();
              }
            }
          }
          offsIn += nBytesRead;
          lengthIn -= nBytesRead;
          if (lengthIn <= 0)
          {
            isDone = true;
          }
        }
        catch (SocketTimeoutException eIn)
        {
          // A timeout is not counted as a retry; it ends the read immediately.
          throw new java.lang.RuntimeException (eIn);
        }
      }
    }
    catch (IOException eIn)
    {
      throw new java.lang.RuntimeException (eIn);
    }
  }
  
  public byte readByte()
  {
    int temp = 0;
    int retryCount = 0;
    int maxRetries = RTRY_MAX_WAIT/RTRY_SLEEP;
    try
    {
      boolean isDone = false;
      while (!isDone)
      {
        try
        {
          temp = jis.read ( );
          if (temp < 0)
          {
            /* See readBytes. */
            ++retryCount;
            if (retryCount > maxRetries)
            {
              vlog.error ("JavaInStream:readByte: read-error, retry " + retryCount + " aborted, throw exception");
              throw new com.dalrator.rdr.EndOfStream ( );
            }
            else
            {
              try
              {
                Thread.sleep(RTRY_SLEEP);
              }
              catch (InterruptedException eIn)
              {
                Thread.currentThread().interrupt();
              }
            }
          }
          else
          {
            isDone = true;
          }
        }
        catch (SocketTimeoutException eIn)
        {
          throw new java.lang.RuntimeException (eIn);
        }
      }
    }
    catch (IOException eIn)
    {
      throw new java.lang.RuntimeException (eIn);
    }
    // The cast keeps the low eight bits, so 0..255 from read() becomes -128..127.
    return (byte) temp;
  }
  
  public boolean readBoolean()
  {
    byte readByte = readByte();
    // Any nonzero byte counts as true, which covers the 1 that JavaOutStream writes.
    if (readByte != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public short readShort()
  {
    readBytes (b, 2);
    // Little-endian, low byte first: bytes 0x34, 0x12 give 0x1234. b[1] is not masked, but the
    // short cast discards the sign-extended upper bits.
    return (short) ((short)(b[0] & 255) | (short)(b[1] << 8));
  }
  
  public int readInt()
  {
    readBytes (b, 4);
    // b[3] needs no mask because shifting it by 24 pushes its sign bits out: bytes 01 00 00 80
    // give 0x80000001.
    return ((int)(b[0] & 255) | ((int)(b[1] & 255) << 8) |
        ((int)(b[2] & 255) << 16) | ((int)(b[3] << 24)));
  }
  
  public long readLong()
  {
    readBytes (b, 8);
    // Each byte is masked before widening, so a negative byte does not fill the upper bits with
    // ones.
    return ((long)(b[0] & 255) | ((long)(b[1] & 255) << 8) |
        ((long)(b[2] & 255) << 16) | ((long)(b[3] & 255) << 24) |
        ((long)(b[4] & 255) << 32) | ((long)(b[5] & 255) << 40) |
        ((long)(b[6] & 255) << 48) | ((long)(b[7] & 255) << 56));
  }
  
  protected InputStream jis;
  protected byte [] b;
  /**
   * Eight bytes is enough for the widest value read, a long.
   */
  public static int BUF_SZ = 8;
  protected static int RTRY_MAX_WAIT = 8000;/* Java time units are all miliseconds, thus 8 seconds max */
  protected static int RTRY_SLEEP = 100;    /* Java time units are all miliseconds, thus 100 milis between retries */
  protected static LogWriter vlog = new LogWriter (JavaInStream.class.getName ( ));
}
