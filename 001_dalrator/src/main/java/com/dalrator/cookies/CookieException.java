/*
 * Checked exception that CookieMgr throws when the JavaScript bridge fails or a cookie name or
 * value is rejected, with constructors for message, cause, both or neither.
 */
package com.dalrator.cookies;

public class CookieException extends Exception
{
    static final long serialVersionUID = -5738201589791816362L;

    public CookieException()
    {
        super();
    }  // CookieException

    public CookieException( String message )
    {
        super( message );
    }  // CookieException

    public CookieException( Throwable cause )
    {
        super( cause );
    }  // CookieException

    public CookieException( String message, Throwable cause )
    {
        super( message, cause );
    }  // CookieException
}  // CookieException
