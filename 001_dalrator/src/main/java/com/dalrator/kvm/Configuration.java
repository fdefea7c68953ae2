/*
 * Keeps named parameters in a singly linked list starting at head, and sets or lists them by name.
 * Names match without regard to case, and the first match along the list wins.
 */
package com.dalrator.kvm;

import com.dalrator.helper.StringBufferPool;

public class Configuration
{
  public static VoidParameter head;

  public static boolean setParam( String name, String val )
  {
    VoidParameter current = getParam( name );
    if ( current == null )
    {
      return false;
    }
    return current.setParam( val );
  }

  /**
   * Accepts "name=value", "-name=value" or "--name=value"; e.g. "--depth=8" sets depth to "8". A
   * dashed name without '=' goes to the parameter's no-argument setParam, and an undashed one
   * returns false. The string needs at least one character, and two when it begins with a dash.
   */
  public static boolean setParam( String str )
  {
    boolean dash = false;
    if ( str.charAt( 0 ) == '-' )
    {
      dash = true;
      if ( str.charAt( 1 ) == '-' )
      {
        str = str.substring( 2 );
      }
      else
      {
        str = str.substring( 1 );
      }
    }

    int eq = str.indexOf( '=' );
    if ( eq != -1 )
    {
      return setParam( str.substring( 0, eq ), str.substring( eq + 1 ) );
    }
    if ( dash )
    {
      VoidParameter current = getParam( str );
      if ( current == null )
      {
        return false;
      }
      return current.setParam();
    }

    return false;
  }

  public static VoidParameter getParam( String name )
  {

    VoidParameter current = head;

    while ( current != null )
    {
      if ( name.equalsIgnoreCase( current.getName() ) )
      {
        return current;
      }
      current = current.next;
    }

    return null;
  }

  public static String listParams()
  {
    StringBuffer strBuf = StringBufferPool.getInstance();
    VoidParameter current = head;
    String def;
    String desc;

    while ( current != null )
    {
      def = current.getDefaultStr();
      desc = current.getDescription();

      // Each entry reads "  name - description (default=value)" on its own line.
      strBuf.append( "  " );
      strBuf.append( current.getName() );
      strBuf.append( " - " );
      strBuf.append( desc );
      strBuf.append( " (default=" );
      strBuf.append( def );
      strBuf.append( ")\n" );
      current = current.next;
    }

    String result = strBuf.toString();
    StringBufferPool.recycle( strBuf );

    return ( result );
  }
}
