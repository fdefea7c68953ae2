/*
 * Loads keyboard images on a background thread. The constructor reads a resource that lists one
 * image name per line. run joins each name to the image directory and passes the path to
 * Helper.getIcon, pausing briefly between images. Another thread can stop the loop with
 * setRunning(false), which is checked after each image.
 */
package com.dalrator.keyboard;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class LoadKeyboardImagesThread extends Thread
{

    public static final long        SLEEP_TIME          = 1;

    public static final String      IMAGE_PROPERTIES    = "keyboard-images.properties";

    protected static LogWriter      s_logger            = new LogWriter(LoadKeyboardImagesThread.class.getName());

    protected StringBuffer          m_imageDirectory;

    /**
     * Volatile so that a setRunning(false) from another thread is seen by the loop in run.
     */
    protected volatile boolean      m_isRunning;

    protected ArrayList<String>     m_imagesArray;

    /**
     * Constructor
     * @param imageDirectory the directory where the images can be found
     */
    public LoadKeyboardImagesThread(StringBuffer imageDirectory)
    {
        BufferedReader  reader  = null;
        InputStream     in      = null;
        String          line;

        try
        {
            m_imageDirectory    = imageDirectory;
            m_isRunning         = false;
            m_imagesArray       = new ArrayList<String>();

            in      = Helper.getResourceStream(IMAGE_PROPERTIES);
            reader  = new BufferedReader(new InputStreamReader(in));
            // Trims each line and skips blank ones; on a read error the list keeps the lines read
            // before it, possibly none.
            for (   line    = reader.readLine();
                    null != line;
                    line    = reader.readLine()
                    )
            {
                line    = line.trim();

                if (line.length() > 0)
                    m_imagesArray.add(line);
            }
        }
        catch(Exception e)
        {
            if (s_logger.isErrorLoggingEnabled())
            {
                s_logger.error("Error opening keyboard image properties file...");
                s_logger.error(e);
            }
        }
        finally
        {
            // Closing the reader also closes the wrapped resource stream.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                    if (s_logger.isErrorLoggingEnabled())
                    {
                        s_logger.error("Error closing keyboard image properties file...");
                        s_logger.error(e);
                    }
                }
            }
        }
    }

    public void setRunning( boolean state )
    {
        m_isRunning = state;
    }

    public void run()
    {
        // Set at start, so a setRunning(false) made before the thread starts is overwritten and
        // does not stop it.
        m_isRunning = true;
        StringBuffer    buffer  = StringBufferPool.getInstance(m_imageDirectory);
        // Length of the text the buffer starts with; each pass truncates back to it before
        // appending, so names never pile up, giving prefix+"b.gif" rather than
        // prefix+"a.gifb.gif".
        int             initLen = buffer.length();
        Iterator<String>    iter    = m_imagesArray.iterator();
        boolean             proceed = m_isRunning;

        while (proceed && iter.hasNext())
        {
            try
            {
                // An interrupt only cuts the pause short; the loop goes on.
                sleep(SLEEP_TIME);
            }catch (InterruptedException exception){}
            buffer.setLength(initLen);
            buffer.append((String)iter.next());
            Helper.getIcon(buffer);
            proceed = m_isRunning;
        }

        // Returns the buffer to the pool when the loop ends, whether every image was processed or
        // the thread was stopped.
        StringBufferPool.recycle(buffer);
    }
}
