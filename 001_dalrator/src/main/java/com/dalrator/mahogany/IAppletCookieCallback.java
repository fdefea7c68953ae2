package com.dalrator.mahogany;

import java.util.Map;
import java.util.Properties;

/** This interface must be implemented by any applet loading the CConn object
 *  in order to handle cookie persistence.  
 */
public interface IAppletCookieCallback
{
    /** Get the current set of cookies from the applet toolkit context. */
    public Map<String, String> getCookies();
    
    /** Write the specified cookies to the applet toolkit context. 
     * 
     *  @param props contains the cookies to write.
     */
    public void writeCookies( Properties props );
}
