/*
 * Measures frame rate and byte throughput in one-second windows and reports rolling averages to
 * the connection. incrementFrame counts each frame and its bytes. Once a second has passed,
 * changeCycles shifts the finished window into a ten-slot history, averages over all ten slots and
 * passes the idle count from GraphicsIdle to updateBandwidth. clearValues resets the history and
 * seeds every frame slot with 15.
 */
package com.dalrator.mahogany;

import com.dalrator.kvm.LogWriter;

public class BandwidthMgr
{
	public final static int NUM_CYCLES            = 10;
	public final static int DELTA_MAX_IN_SEC		 = 1;
	public final static int DELTA_MAX_IN_MILISEC  = 1000;
	public final static int NUM_SAMPLES_PER_SEC   = 65;
	protected static LogWriter vlog = new LogWriter(BandwidthMgr.class.getName());

	protected CConn m_cconn;

	protected int[] m_ctFrame;
	protected int[] m_ctBytes;
	protected int m_ctCurrentFrames;
	protected int m_ctCurrentBytes;
	protected float m_avgCtBytes;
	protected long m_startTime;
	protected long m_currentTime;
	protected int m_ctSampleFrames;
	protected int m_ctGraphicIdle;
	protected boolean m_bFirstRun;
	protected long m_BWCurrentTime;
	protected int m_Idle_Count;

	public BandwidthMgr(CConn cconn)
	{
		m_cconn = cconn;
		m_ctFrame = new int [NUM_CYCLES];
		m_ctBytes = new int [NUM_CYCLES];
		clearValues();
	}

	public void clearValues()
	{
		// The lock is the class object, so all instances share it. changeCycles takes no lock of
		// its own; its call inside incrementFrame runs while the lock is held.
		synchronized(BandwidthMgr.class)
		{
			for(int i = 0; i < m_ctFrame.length; i++)
			{
				m_ctFrame[i] = 15;
				m_ctBytes[i] = 0;
			}
			m_ctCurrentFrames = 0;
			m_ctCurrentBytes = 0;
			m_avgCtBytes = 0;
			m_ctGraphicIdle = 0;
			m_bFirstRun = true;
		}
	}

	public void incrementFrame(int currentBytes)
	{
		synchronized(BandwidthMgr.class)
		{
			long delta = 0;
			// The first call after a reset only opens a window: its frame counts as 1 and its
			// bytes start the total.
			if(m_bFirstRun)
			{
				m_startTime = System.currentTimeMillis();
				m_ctSampleFrames = 1;
				m_ctCurrentBytes = currentBytes;
				m_bFirstRun = false;
			}
			else
			{
				m_currentTime = System.currentTimeMillis();
				delta = m_currentTime - m_startTime;

				// The frame that crosses the one-second mark is not counted in the closed window.
				// For example, with a delta of 1005 ms and 30 counted frames, 30 is reported and
				// the new window starts at 1 with this frame's bytes.
				if(delta >= (DELTA_MAX_IN_SEC * DELTA_MAX_IN_MILISEC)) // DELTA has elapsed calculate frames/sec
				{	
					if( vlog.isDebugLoggingEnabled() ) {    
						vlog.debug( "Delta[" + delta + "]");
						vlog.debug( "m_ctSamplesFrames[" + m_ctSampleFrames + "]");
					}
					m_ctCurrentFrames = m_ctSampleFrames;
					changeCycles();
					// Reset values
					m_ctSampleFrames = 1;
					m_ctCurrentBytes = currentBytes;
					m_startTime = m_currentTime;
				}
				else
				{
					m_ctSampleFrames++;
					m_ctCurrentBytes += currentBytes;
				}
			}    // m_bFirstRun end
		}
	}

	public void changeCycles()
	{
		int tmpFrames = 0;
		int tmpBytes = 0;
		int totalFrames;
		int totalBytes;
		float avgFrames;
		float avgBytes;
		if(m_ctCurrentFrames != 0)
		{
			//Add up ctFrames
			for (int i=(m_ctFrame.length-1) ;  i > 0;  i--)
			{
				m_ctFrame[i] = m_ctFrame[i-1];
				m_ctBytes[i] = m_ctBytes[i-1];
				tmpFrames += m_ctFrame[i];
				tmpBytes += m_ctBytes[i];
			}                                    
			m_ctFrame[0] = m_ctCurrentFrames;
			totalFrames = (tmpFrames + m_ctCurrentFrames);   
			m_ctBytes[0] = m_ctCurrentBytes;
			
			totalBytes = (tmpBytes + m_ctCurrentBytes);

			// The cast happens before the division, so 12345 bytes over 10 windows gives
			// 1234.5.
			avgBytes = (float)totalBytes / m_ctFrame.length;
			m_ctCurrentFrames = 0;
			m_ctCurrentBytes = 0;

			// The divisor is always 10, so the seeded 15s count right after a reset. The first
			// report of 30 frames gives (9×15+30)/10 = 16.5.
			avgFrames = (float)totalFrames / m_ctFrame.length;
			// Update bandwidth
			m_cconn.updateBandwidth(avgFrames, avgBytes, m_ctGraphicIdle);
			// Resetting here means each report carries the idle count of one window only.
			m_ctGraphicIdle = 0;
		}
	}

	public void GraphicsIdle()
	{
		synchronized(BandwidthMgr.class)
		{
			m_ctGraphicIdle++;
		}
	}
}
