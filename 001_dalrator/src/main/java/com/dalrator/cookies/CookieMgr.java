/*
 * Reads and writes the hosting page's document.cookie through the Java-to-JavaScript bridge on
 * behalf of an applet. Instances come from a small static pool: getInstance pops one or makes a
 * new one and binds it to the applet. recycle unbinds it and pushes it back while fewer than
 * POOL_SIZE are held, and both lock the class object. getCookies splits the cookie string on
 * semicolons into a map and strips the name prefix that writeCookies adds. writeCookies sets one
 * cookie per property, with an expiry a configured number of days ahead.
 */
package com.dalrator.cookies;

import com.dalrator.helper.CalendarPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.helper.StringParser;
import com.dalrator.kvm.LogWriter;
import com.dalrator.resmgr.AppResMgr;

import java.applet.Applet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public final class CookieMgr
{
    /* Constants */
    public static final int    POOL_SIZE    = 5;
    public static final String DOCUMENT     = "document";
    public static final String COOKIE       = "cookie";
    public static final String COOKIE_NAME_PREFIX = "cookie";
    public static final String EXPIRES      = "expires";
    public static final String SEMI_COLON   = ";";
    public static final String COMMA        = ",";
    /**
     * A semicolon or equals sign inside a name or value would break the name=value; pairs that
     * getCookies splits on.
     */
    public static final char[] ILLEGAL_CHARS =
                    {
                      SEMI_COLON.charAt( 0 ),
                      "=".charAt( 0 )
                    };

    /* Data Members */
    protected static LogWriter s_logger;
    /**
     * Holds recycled instances in slots below s_poolCount; every slot from s_poolCount up is null.
     */
    protected static CookieMgr[] s_pool;
    protected static int s_poolCount;

    protected Applet m_applet;

    /* Static Initializer */
    static
    {
        Class _tmp_class = null;
        
        if(CookieMgr.s_cookieMgrClass==null) {
        	CookieMgr.s_cookieMgrClass=classForName("com.dalrator.cookies.CookieMgr");
        	_tmp_class=CookieMgr.s_cookieMgrClass;
        } else {
        	_tmp_class=CookieMgr.s_cookieMgrClass;
        }
        // The logger is named after the fully qualified class name resolved through classForName.
        s_logger = new LogWriter(_tmp_class.getName());
        s_pool = new CookieMgr[ POOL_SIZE ];
        s_poolCount = 0;
    }  // static Initializer

    /* Constructors */
    protected CookieMgr() {}  // CookieMgr

    /* Static Methods */
    static Class s_cookieMgrClass;
    
    public static CookieMgr getInstance( Applet applet ) 
    {
    	Class _tmp_class = null;
        
        if(s_cookieMgrClass==null) {
        	s_cookieMgrClass=classForName("com.dalrator.cookies.CookieMgr");
        	_tmp_class=s_cookieMgrClass;
        } else {
        	_tmp_class=s_cookieMgrClass;
        }
        
        synchronized(_tmp_class) {
        	CookieMgr cookieMgr = null;
        	
        	if ( s_poolCount == 0 )
        		cookieMgr = new CookieMgr();
        	else
        	{
        		// Pops from the top and nulls the slot so the pool holds no reference to an
        		// instance in use.
        		--s_poolCount;
        		cookieMgr = s_pool[ s_poolCount ];
        		s_pool[ s_poolCount ] = null;
        	}  // if-else
        	
        	// A pooled instance carries no applet, so this binding must happen before getCookies
        	// or writeCookies.
        	cookieMgr.m_applet = applet;

        	return cookieMgr;
        }
    }  // getInstance
    
    public void recycle() 
    {
    	 Class _tmp_class = null;
         
         if(s_cookieMgrClass==null) {
         	s_cookieMgrClass=classForName("com.dalrator.cookies.CookieMgr");
         	_tmp_class=s_cookieMgrClass;
         } else {
         	_tmp_class=s_cookieMgrClass;
         }

         synchronized(_tmp_class) {
	        	 
	        m_applet = null;	

	        // Once the pool holds POOL_SIZE instances, this one is not stored and is left to
	        // garbage collection.
	        if ( s_poolCount < POOL_SIZE ) 
	        {
	        		s_pool[ s_poolCount ] = this;
	        		++s_poolCount;
	        }  // if
         }
    }  // recycle

    /* Protected Methods */
    protected String getUTCString() throws JSException
    {
        // The expiry is the pooled calendar's time plus the number of days configured under
        // applet.cookie.expire.time. The string returned is that time formatted in GMT.
        Calendar calendar = CalendarPool.getInstance();
        AppResMgr appResMgr = AppResMgr.getInstance();
        calendar.add( Calendar.DAY_OF_MONTH, 
                      appResMgr.getResourceInt
                                          ( "applet.cookie.expire.time" ) );

        // Locale.US keeps day and month names in English whatever the default locale is.
        SimpleDateFormat format =
                new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
        format.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        String utcString = format.format( calendar.getTime() );
        CalendarPool.recycle( calendar );

        return utcString;
    }  // getUTCString

    protected boolean isValidString( String val )
    {
        boolean isValid = true;

        for ( int i = 0;
              i < ( ILLEGAL_CHARS.length ) && isValid;
              ++i )
        {
            // Fails at the first semicolon or equals sign found, and the loop stops as soon as
            // isValid turns false.
            if ( val.indexOf( ILLEGAL_CHARS[ i ] ) > -1 )
                isValid = false;
        }  // for

        return isValid;
    }  // isValidString

    /* Public Methods */

    /**
    * Fills the given Map with cookie name to value
    */
    public void getCookies( Map cookies ) throws CookieException
    {
        try
        {
            JSObject jsWindow      = (JSObject) JSObject.getWindow( m_applet );
            JSObject jsDocument    = (JSObject) jsWindow.getMember( DOCUMENT );
            // document.cookie holds every cookie visible to the page as one "name=value;
            // name=value" string.
            Object   jsCookieNames = jsDocument.getMember( COOKIE );
            StringParser stringParser =
                    StringParser.getInstance( jsCookieNames.toString(), SEMI_COLON );

            String cookieNameValue = null;
            while ( stringParser.hasMoreTokens() )
            {
                cookieNameValue = stringParser.nextToken().toString();
                // Each token after the first starts with the space that follows its semicolon,
                // hence the trim.
                cookieNameValue = cookieNameValue.trim();

                int inx = cookieNameValue.indexOf( "=" );

                // inx > 0 skips tokens without '=' and tokens starting with '='. Example:
                // "cookieuser=bob" gives inx 10 and inxStart 6, so the key is "user" and the value
                // "bob".
                if ( inx > 0 )
                {
											int inxStart = 0;
											// Any name starting with the prefix loses it, so a
											// name equal to the prefix, as in "cookie=x", yields
											// an empty key.
											boolean isMozillaCookie =
											         ( cookieNameValue.startsWith(
															         	COOKIE_NAME_PREFIX ) );

								if( isMozillaCookie )
													inxStart	= COOKIE_NAME_PREFIX.length();


                    // put replaces an earlier entry with the same key, so with duplicate names the
                    // last one in the string wins.
                    cookies.put( cookieNameValue.substring( inxStart, inx ).trim(),
                                cookieNameValue.substring( inx + 1 ).trim() );
                }  // if
            }  // while

            // Reached only when no JSException is thrown.
            stringParser.recycle();
        }
        catch ( JSException jse )
        {
            throw new CookieException( "Failed to get cookies", jse );
        }  // try-catch
    }  // getCookies

    public void writeCookies( Properties properties )
            throws CookieException
    {
        // One pooled buffer is reused for every cookie; setLength(0) empties it for each property.
        StringBuffer stringBuffer = (StringBuffer) StringBufferPool.getInstance();
        JSObject jsObject = null;
        JSObject jsWindow = null;

        try
        {
            jsWindow = (JSObject) JSObject.getWindow( m_applet );
            jsObject = (JSObject) jsWindow.getMember( DOCUMENT );
        }
        catch( Exception pe )
        {
            s_logger.error( pe );
            
            throw new CookieException( "Failed to write cookies", pe );
        }  // try-catch
       
        // propertyNames also walks the Properties' defaults, so default keys are written too.
        Enumeration names = properties.propertyNames();

        while ( names.hasMoreElements() )
        {
            String name = (String) names.nextElement();

            stringBuffer.setLength(0);
            // The prefix is added to each name so getCookies can recognise and strip it on read.
            stringBuffer.append(COOKIE_NAME_PREFIX).append(name).append("=");

            // An invalid name or value aborts the loop with a CookieException carrying only the
            // name, and cookies set for earlier properties stay written.
            String value = properties.getProperty( name );

          /** Check for illegal characters
          */
            if( isValidString( name ) && isValidString( value ) )
            {
            	// Example: name "user", value "bob" becomes "cookieuser=bob;expires=" followed by
            	// the GMT expiry string.
            	stringBuffer.append( value ).append( SEMI_COLON );
            	stringBuffer.append( EXPIRES ).append("=").append( getUTCString());
            }
            else
            	throw new CookieException( name );

            // Assigning document.cookie adds or replaces one cookie rather than overwriting all of
            // them, so each property gets its own setMember call.
            try
            {
              /** Put cookie
              */
                jsObject.setMember( COOKIE, stringBuffer.toString() );
            }
            catch ( Exception jse )
            {
                throw new CookieException( "Failed to write cookies", jse );
            }  // try-catch
        }

        // Reached only when every property was written without an exception.
        StringBufferPool.recycle( stringBuffer );
    }  // writeCookies

	/* synthetic method */
	static Class classForName(String s) 
	{
		Class _class = null;
		
		try 
		{
			// A missing class becomes an unchecked NoClassDefFoundError, so the static initializer
			// and pool methods need no throws clause.
			_class = Class.forName(s);
		}
		catch (ClassNotFoundException classnotfoundexception)
		{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
		
		return _class;
	}

}  // CookieMgr
