package com.dalrator.kvm;

import com.dalrator.rdr.BadException;

// -=- CMsgHandler.java

public class CMsgHandler {

  // imageRect() is called at the beginning of each rectangle.
  public void  imageRect(int x, int y, int w, int h, byte[] data, int data_ptr){}

  /**
   * This throws unless overridden. CMsgReader's constructor calls it, so any handler given to a
   * reader must override it.
   */
  public void  serverInit() {
    throw new BadException("CMsgHandler.serverInit called");
  }

  public void  setDesktopSize(int w, int h) {// called by client only
    // This only stores the size; nothing else is told of the change.
    width = w;
    height = h;
  }

  public boolean isSocketReadable()  {
	  return m_isSockettReadable;
  }

  protected boolean  m_isSockettReadable=true;

  public synchronized void setSocketReadable(boolean isReadable){
	  m_isSockettReadable = isReadable;
  }

  public int width;
  public int height;
}
