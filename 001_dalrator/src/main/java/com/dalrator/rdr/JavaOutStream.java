/*
 * Writes raw bytes, booleans, strings and little-endian shorts, ints and longs to a wrapped
 * OutputStream, in the layout JavaInStream reads. Any exception from the stream is rethrown
 * wrapped in RuntimeException. Multi-byte values are split into the shared buffer b and sent with
 * write(b, n).
 */
package com.dalrator.rdr;

import java.io.OutputStream;

public class JavaOutStream extends OutStream
{
  public JavaOutStream(OutputStream josIn)
  {
    super();
    jos = josIn;
    b = new byte [BUF_SZ];
  }
  
  public void write(byte []bufIn, int offsIn, int lengthIn)
  {
    try
    {
      jos.write(bufIn, offsIn, lengthIn);
    }
    catch (Exception eIn)
    {
      throw new java.lang.RuntimeException (eIn);
    }
  }
  
  public void write(byte byFieldIn)
  {
    try
    {
      jos.write(byFieldIn);
    }
    catch (Exception eIn)
    {
      throw new java.lang.RuntimeException (eIn);
    }
  }
  
  public void write(boolean boolFieldIn)
  {
    int byField = 0;
    if (boolFieldIn)
    {
      // True is written as 1, and readBoolean treats any nonzero byte as true.
      byField = 1;
    }
    else
    {
      byField = 0;
    }
    write((byte)byField);
  }
  
  public void write(String strIn)
  {
    // Uses the platform default charset and writes no length prefix, so the reader must know the
    // length beforehand.
    byte []byBuf = strIn.getBytes();
    write(byBuf, byBuf.length);
  }
  
  public void write(short sFieldIn)
  {
    // Low byte first: 0x1234 gives b[0] = 0x34 and b[1] = 0x12.
    b[0] = (byte)sFieldIn;
    b[1] = (byte)(sFieldIn >> 8);
    write(b, 2);
  }
  
  public void write(int iFieldIn)
  {
    b[0] = (byte)iFieldIn;
    b[1] = (byte)(iFieldIn >> 8);
    b[2] = (byte)(iFieldIn >> 16);
    b[3] = (byte)(iFieldIn >> 24);
    write(b, 4);
  }
  
  public void write(long lFieldIn)
  {
    b[0] = (byte)lFieldIn;
    b[1] = (byte)(lFieldIn >> 8);
    b[2] = (byte)(lFieldIn >> 16);
    b[3] = (byte)(lFieldIn >> 24);
    b[4] = (byte)(lFieldIn >> 32);
    b[5] = (byte)(lFieldIn >> 40);
    b[6] = (byte)(lFieldIn >> 48);
    b[7] = (byte)(lFieldIn >> 56);
    write(b, 8);
  }
  
  protected byte []b;
  protected OutputStream jos;
  public static int BUF_SZ = 8;
}
