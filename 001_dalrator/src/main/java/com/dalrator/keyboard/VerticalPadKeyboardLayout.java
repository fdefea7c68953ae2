/*
 * Builds a filler panel for a keyboard layout. The panel uses a left-aligned FlowLayout with the
 * keyboard's horizontal and vertical padding as gaps and the keyboard's background colour, and
 * holds m_width labels showing the keyboard's space icon.
 */
package com.dalrator.keyboard;

import java.awt.FlowLayout;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class VerticalPadKeyboardLayout implements IKeyboardLayout
{
  protected Keyboard m_keyboard;
  protected int m_width;

  public VerticalPadKeyboardLayout( Keyboard keyboard, int width )
  {
    m_keyboard = keyboard;
    m_width = width;
  }

  public void add( KeyboardRow row )
  {
  }

  public Iterator<KeyboardRow> iterator()
  {
    return ( null );
  }

  public JPanel getLayout()
  {
    JPanel flowPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, m_keyboard.getHorizontalPadding(), m_keyboard.getVerticalPadding() ) );
    flowPanel.setBackground( m_keyboard.getBackgroundColor() );

    // A width of 3 adds three space labels; zero or a negative width leaves the panel empty.
    for ( int ii = 0; ii < m_width; ii++ )
    {
      flowPanel.add( new JLabel( m_keyboard.getSpaceIcon() ) );
    }

    return ( flowPanel );
  }

  public Keyboard getKeyboard()
  {
    return ( m_keyboard );
  }
}
