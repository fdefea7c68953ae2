/*
 * Unchecked exception with a fixed access-denied message and no cause.
 */
package com.dalrator.rdr;

public class AuthenFail extends RuntimeException
{
  static final long serialVersionUID = 1L;
  
  public AuthenFail()
  {
     super (" Access denied.");
  }
}
