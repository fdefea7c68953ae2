package com.dalrator.resmgr;

import com.dalrator.helper.ByteArray;
import com.dalrator.helper.Helper;
import com.dalrator.kvm.LogWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides access to the resources defined
 * in the input output device configuration file.
 * This is Singleton class.
 * Whenever resources are changed in that file,
 * this class has to be re-initialized to load that
 * resources. To re-initialize this class
 * <ul>
 *   <li> call ConfigResMgr.recycle to kill the
 *        current instance of ConfigResMgr class.
 *   </li>
 *   <li> Call ConfigResMgr.getInstance to
 *        recreate the new instance of ConfigResMgr
 *        class.
 *   </li>
 * </ul>
 **/
public final class ConfigResMgr
{

    /********************************* Constants *****************************/

    /**
     * Name of input output device configuration resource file.
     **/
    public static final String RESOURCE_FILE = "mahogany.msg";

    /**
     * Buffer size used to read the data from the resource file.
     **/
    public static final int BUFFER_SZ = 8192;

    /********************************* Data Members **********************************/

    /**
     * Singleton instance of this class.
     **/
    protected static ConfigResMgr s_instance = null;

    /**
     * Log writer object used to generate log files.
     **/
    protected static LogWriter s_logger = new LogWriter(ConfigResMgr.class.getName());

    /**
     * Byte array used to store the resource file.
     **/
    protected ByteArray m_byteArray;

    /**
     * Default constructor
     **/
    protected ConfigResMgr() {

        // The stream is declared outside the try block so the finally block can close it. If
        // opening the resource fails, it stays null and no close is attempted.
        InputStream is = null;
        try {
            // The byte array is created before any reading, so it is non-null even when loading
            // fails later; it then holds whatever was read before the failure.
            m_byteArray = new ByteArray();
            byte[] buffer = new byte[BUFFER_SZ];
            is =  Helper.getResourceStream(RESOURCE_FILE);
            // The buffer is reused on every pass, so only the first sz bytes are appended. A
            // return of -1 at end of stream ends the loop.
            int sz = is.read(buffer);
            while(sz > 0) {
                m_byteArray.put(buffer , sz);
                sz = is.read(buffer);
            }
        } catch(Exception e) {
            if(s_logger.isErrorLoggingEnabled()) {
                s_logger.error("Error loading resource config file...");
                s_logger.error(e);
            }
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    if(s_logger.isErrorLoggingEnabled()) {
                        s_logger.error("Error closing resource config file...");
                        s_logger.error(e);
                    }
                }
            }
        }
    }

    /**
     * Returns the instance of this class.
     *
     * @return instance of this class.
     **/
    public static synchronized ConfigResMgr getInstance() {
        // Because the method is synchronized, two threads cannot both construct an instance and
        // read the file twice.
        if(s_instance == null) {
            s_instance = new ConfigResMgr();
        }
        return s_instance;
    }

    /**
     * Destroys the instance of ConfigResMgr class.
     * So that next time new instance of ConfigResMgr
     * class will be created.
     **/
    public static void recycle() {
        // This locks the same class monitor as getInstance. References already handed out keep the
        // old data.
        synchronized(ConfigResMgr.class) {
            s_instance = null;
        }
    }

    /**
     * Call this function to get the required resource byte array
     * recoded in the specified resource file. The resource byte array
     * exactly represents the data stored in the file.
     **/
    public ByteArray getByteArray() {
        return m_byteArray;
    }
}
