/*
 * Left-position sticky key that, on a left click, reads the toggle's stuck state and raises or
 * lowers the keyboard state's win-pressed count before the inherited highlight, write and update
 * steps run.
 */
package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

public class WindowsKey extends StickyKey
{
  public WindowsKey( int keyCode, Keyboard keyboard, KeyboardState keyboardState )
  {
    super( keyCode, keyboard, keyboardState, StickyKey.LEFT_POSITION );
  }

  public void mouseClicked( MouseEvent e )
  {
    if ( e.getButton() == MouseEvent.BUTTON1 )
    {
      m_isPressed = isKeyStuck();

      if ( m_isPressed )
      {
        m_keyboardState.incrementWinPressed();
      }
      else
      {
        m_keyboardState.decrementWinPressed();
      }

      super.mouseClicked( e );
    }
  }
}
