/*
 * Models a keyboard key drawn as a Swing toggle button whose selected state means the key is
 * stuck. Its icon file name is built from the keyboard's image directory, the image size, the
 * shown face's image name, a highlight suffix when stuck, and the image extension. A left click
 * runs the base key handling, then writeBtnClick, then the keyboard's key-state update, in that
 * order. Press and release events are left to the toggle.
 */
package com.dalrator.keyboard;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public abstract class StateKey extends KeyboardKey
{
  protected KeyboardState m_keyboardState;
  /**
   * Face whose image is drawn; the first face passed to addKeyFace fills it, and highlightButton
   * needs it to be non-null.
   */
  protected KeyboardFace m_imageFace;

  public StateKey( int keyCode, Keyboard keyboard, KeyboardState keyboardState )
  {
    super( keyCode, keyboard );

    m_keyboardState = keyboardState;
    m_imageFace = null;
  }

  protected void createButton()
  {
    m_button = new JToggleButton();
  }

  public boolean isKeyStuck()
  {
    return ( m_button.isSelected() );
  }

  public void setPressed( boolean pressed )
  {
    super.setPressed( pressed );
    // Keeps the toggle selection equal to the pressed flag set by the base class, so isKeyStuck
    // and the redrawn icon agree.
    m_button.setSelected( m_isPressed );
    changeState();
  }

  public void changeState()
  {
    highlightButton( isKeyStuck() );
  }

  public void highlightButton( boolean highlightOn )
  {
    // E.g. image size 2 and face image "shift" give the directory followed by "2_shift", then the
    // highlight suffix when on, then the extension.
    StringBuffer fileBuffer = StringBufferPool.getInstance( m_keyboard.getImageDir() );
    fileBuffer.append( m_keyboard.getKeyboardImageSize() );
    fileBuffer.append( "_" );
    fileBuffer.append( m_imageFace.getImageName() );

    if ( highlightOn )
    {
      fileBuffer.append( m_keyboard.getHighlightExtension() );
    }

    fileBuffer.append( m_keyboard.getImageExtension() );

    ImageIcon imageIcon = Helper.getIcon( fileBuffer );
    m_button.setIcon( imageIcon );

    StringBufferPool.recycle( fileBuffer );
  }


  public KeyboardFace addKeyFace( int keyState, String imageName, int textLocation )
  {
    KeyboardFace keyFace = super.addKeyFace( keyState, imageName, textLocation );

    if ( m_imageFace == null )
    {
      m_imageFace = keyFace;
    }

    return ( keyFace );
  }

  public void setKeyFace( int state )
  {
    m_imageFace = m_keyFaces.get( state );
    Icon icon;
    // A state with no registered face shows the keyboard's blank icon; a null icon from the lookup
    // below leaves the button's current icon in place.
    if ( m_imageFace == null )
    {
      icon = m_keyboard.getBlankIcon();
    }
    else
    {
      StringBuffer fileBuffer = StringBufferPool.getInstance( m_keyboard.getImageDir() );
      fileBuffer.append( m_keyboard.getKeyboardImageSize() );
      fileBuffer.append( "_" );
      fileBuffer.append( m_imageFace.getImageName() );

      if ( isKeyStuck() )
      {
        fileBuffer.append( m_keyboard.getHighlightExtension() );
      }

      fileBuffer.append( m_keyboard.getImageExtension() );

      icon = Helper.getIcon( fileBuffer );
      StringBufferPool.recycle( fileBuffer );
    }

    if ( icon != null )
    {
      m_button.setIcon( icon );
    }

  }

  public void mousePressed( MouseEvent e )
  {
    // Since we are handling a toggle button, we need to override this method to do nothing.
  }

  public void mouseReleased( MouseEvent e )
  {
    // Since we are handling a toggle button, we need to override this method to do nothing.
  }

  public void mouseClicked( MouseEvent e )
  {
    if ( e.getButton() == MouseEvent.BUTTON1 )
    {
      super.mouseClicked( e );
      this.writeBtnClick();
      m_keyboard.updateKeyState();
    }
  }
}
