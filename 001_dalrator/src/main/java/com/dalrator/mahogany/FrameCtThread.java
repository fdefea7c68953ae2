package com.dalrator.mahogany;

import java.text.DecimalFormat;

///////////////////////////////////////////////////////////////////////////////
// This thread handles the display of the frame rate counter.
///////////////////////////////////////////////////////////////////////////////
public class FrameCtThread extends Thread
{
    public static final long    SLEEP_TIME = 1000;
    protected volatile boolean  m_isRunning;
    protected CConn             m_cconn;
    /**
     * Ten one-second samples, so the average covers the last ten seconds.
     */
    public static final int     NUM_CYCLES = 10;
    public static final int     WORKING_INDEX = 0;
    public static final int     DEFAULT_VALUE = 0;
    public static final String  FORMAT_STRING = "#,###.#";
    protected int[]             m_ct;
    protected int               m_currentCt;
    protected String            m_avg;
    protected DecimalFormat     m_format;
    protected PerformanceDialog m_PerDlg;

    
    public FrameCtThread( CConn cconn )
    {
        m_cconn = cconn;
        m_isRunning = true;
        m_ct = new int[ NUM_CYCLES ];
        m_currentCt = DEFAULT_VALUE;
        m_format = new DecimalFormat( FORMAT_STRING );
        m_cconn.initFrameCt();
        m_PerDlg = null;
        
        // Initialize the cycle count values
        for( int i = 0; i < m_ct.length; i++ ) {
            m_ct[i] = DEFAULT_VALUE;
        }
    }
    
    public boolean isRunning()
    {
        return m_isRunning;
    }
    
    public void setRunning( boolean running )
    {
        m_isRunning = running;
    }

    public void run()
    {
        // Stops only through setRunning(false). An interrupt just shortens the current sleep.
        while( m_isRunning == true ) {
            try {
                sleep( SLEEP_TIME );
            } catch( InterruptedException e ) {}
            // Let the connection advance its cycle handling
            m_cconn.changeCycles();
            // Reset the frame cycle count and display the results
            changeFCountCycles();
        }
    }
    
    // Change the current cycle value
    public void changeCurrentCycle( int c )
    {
        m_currentCt = c;
    }
    
    // Calculate the frame cycle count 
    public void changeFCountCycles()
    {
        int total = 0;
        
        // Shift the history by one; element 0 receives the current number of frames
        for( int i = ( m_ct.length - 1 ); i > WORKING_INDEX; i-- ) {
            m_ct[i] = m_ct[i - 1];
            total += m_ct[i];
        }
        
        m_ct[WORKING_INDEX] = m_currentCt;
        
        total += m_ct[WORKING_INDEX];
        // Always divides by ten, including the zero slots right after start. Samples of 30 and 20
        // give 50 / 10 = 5.0.
        double f = ( double )total / ( double )m_ct.length;
        // One decimal with digit grouping: 1234.56 becomes "1,234.6".
        m_avg = m_format.format( f );
                
        // Set and display the average number of frames per second
        m_cconn.SetFPS( m_avg );

        if( m_PerDlg != null)
        {
           m_PerDlg.displayCurrent(m_currentCt);	// Display current value
           m_PerDlg.displayCycle(m_ct);			// Display dial values
           m_PerDlg.displayAvg(m_avg);			// Display frame count value
        }
        
        // Restarts the count for the next one-second period.
        m_currentCt = DEFAULT_VALUE;
    }
    
    /**
     * Pass null to stop updating the performance dialog.
     */
    public void SetPerformanceDlg(PerformanceDialog d)
    {
       m_PerDlg = d;
    }
}
