/*
 * Sticky key with a left or right position that reports its toggle state to the keyboard held by
 * KeyboardMgr: a selected button sends a press, an unselected one a release.
 */
package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

public abstract class StickyKey extends StateKey
{
  public static final int LEFT_POSITION = 0;
  public static final int RIGHT_POSITION = 1;

  protected int m_keyPosition;

  protected StickyKey( int keyCode, Keyboard keyboard, KeyboardState keyboardState, int keyPosition )
  {
    super( keyCode, keyboard, keyboardState );
    m_keyPosition = keyPosition;
  }

  public int getKeyPosition()
  {
    return ( m_keyPosition );
  }

  public boolean isLeftKey()
  {
    return ( getKeyPosition() == StickyKey.LEFT_POSITION );
  }

  public void writeBtnClick()
  {
    Keyboard kbd = KeyboardMgr.getInstance().getKeyboard();

    if ( m_button.isSelected() )
    {
      kbd.writeBtnPress( this );
    }
    else
    {
      kbd.writeBtnRelease( this );
    }
  }

  public void mouseClicked( MouseEvent e )
  {
    if ( e.getButton() == MouseEvent.BUTTON1 )
    {
      // Redraws the highlight from the toggle's state before StateKey's click handling writes the
      // press or release and updates the keyboard.
      highlightButton( isKeyStuck() );
      super.mouseClicked( e );
    }

  }
}
