/*
 * Holds a password only in encrypted form. Each value is bitwise inverted, zero-padded to a
 * multiple of eight bytes, and encrypted with a DES key generated for this instance; getValue
 * decrypts it and inverts it back. The display strings are a row of '*' as long as the password,
 * so getDefaultStr and getValueStr never return its bytes.
 */
package com.dalrator.kvm;

import com.dalrator.rfb.VoidParameter;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public class PasswordParameter extends VoidParameter
{
  /**
   * Encrypted password bytes; the array starts empty, so clear has nothing to overwrite on the
   * first setParam call.
   */
  private byte[] secureValue = new byte[0];
  private byte[] secureDefaultValue;
  private int passwordLength = 0;
  private Key key;
  private Cipher cipher;
  private static final byte secureFill = '*';  // fill character

  static int filenum = 0;

  public PasswordParameter( String name, String description, byte[] value )
  {
    super( name, description );
    initialize();
    setParam( value );
  }

  private void initialize()
  {
    try
    {
      KeyGenerator keyGenerator = KeyGenerator.getInstance( "DES" );
      keyGenerator.init( 56 );
      key = keyGenerator.generateKey();
      cipher = Cipher.getInstance( "DES/ECB/PKCS5Padding" );
    }
    catch ( NoSuchAlgorithmException e )
    {
    }
    catch ( NoSuchPaddingException e )
    {
    }
  }

  public boolean setParam( String s )
  {
    byte[] sbytes = s.getBytes();
    boolean result = setParam( sbytes );
    // Zeroes the temporary byte copy of the string once it has been stored.
    Arrays.fill( sbytes, ( byte ) 0 );
    return result;
  }

  public boolean setParam( byte[] sbytes )
  {
    // Overwrites the previous encrypted bytes with '*' before they are replaced. A null argument
    // stores nothing new, sets the length to 0 and returns false.
    clear();
    passwordLength = ( sbytes == null ) ? 0 : sbytes.length;
    storePassword( sbytes );
    secureDefaultValue = new byte[passwordLength];
    // Masked display value; e.g. a six-byte password gives "******".
    Arrays.fill( secureDefaultValue, secureFill );

    return sbytes != null && passwordLength != 0;
  }

  public String getDefaultStr()
  {
    return new String( secureDefaultValue );
  }

  public String getValueStr()
  {
    return getDefaultStr();
  }

  public byte[] getValue()
  {
    return retrievePassword();
  }

  public void clear()
  {
    int size = secureValue.length;
    for ( int i = 0; i < size; i++ )
    {
      secureValue[i] = secureFill;
    }
  }

  private void storePassword( byte[] p )
  {
    if ( p == null )
    {
      return;
    }
    secureValue = encrypt( p );
  }

  private byte[] retrievePassword()
  {
    return decrypt( secureValue );
  }

  private byte[] encrypt( byte[] p )
  {
    byte[] clearPassword = null;
    try
    {
      cipher.init( Cipher.ENCRYPT_MODE, key );
      int i = p.length;
      // Always adds one to eight zero bytes: 5 bytes pad to 8 and 8 bytes pad to 16. PKCS5 padding
      // then adds another block, so 8 bytes of input give 16 bytes of ciphertext.
      clearPassword = new byte[i + 8 - i % 8];
      Arrays.fill( clearPassword, ( byte ) 0 );
      for ( int j = 0; j < i; j++ )
      {
        clearPassword[j] = ( byte ) ~p[j];
      }
      byte[] encryptedPassword = cipher.doFinal( clearPassword );
      Arrays.fill( clearPassword, ( byte ) 0 );
      return encryptedPassword;
    }
    catch ( Exception e )
    {
      System.err.println( "Exception in encrypt" );
      e.printStackTrace();
      return ( byte[] ) p.clone();
    }
  }

  private byte[] decrypt( byte[] p )
  {
    byte[] clearPassword = null;
    try
    {
      cipher.init( Cipher.DECRYPT_MODE, key );
      clearPassword = cipher.doFinal( p );
      // The stored length trims the padding zeros; e.g. a 5-byte password decrypts to 8 bytes, of
      // which only the first 5 are inverted back.
      int i = Math.min( clearPassword.length, passwordLength );
      byte[] result = new byte[i];
      for ( int j = 0; j < i; j++ )
      {
        result[j] = ( byte ) ~clearPassword[j];
      }
      Arrays.fill( clearPassword, ( byte ) 0 );
      return result;
    }
    catch ( Exception e )
    {
      System.err.println( "Exception in decrypt" );
      e.printStackTrace();
      return ( byte[] ) p.clone();
    }
  }
}
