/*
 * Abstract base for a thread that owns one socket connection and the input and output streams
 * wrapped around it. setConnection installs a socket and resets the error and lost flags. send
 * writes through the output stream under the object's lock; on any write failure it marks the
 * connection lost and calls handleConnectionLost, which by default closes the socket. close stops
 * the thread by clearing the running flag, interrupting it and then closing the connection. A
 * separate 20-byte token buffer is kept and overwritten in place by setToken.
 */
package com.dalrator.mahogany;

import com.dalrator.kvm.LogWriter;
import com.dalrator.rdr.InStream;
import com.dalrator.rdr.JavaInStream;
import com.dalrator.rdr.JavaOutStream;
import com.dalrator.rdr.OutStream;

import java.net.Socket;
import java.util.Arrays;

public abstract class BaseHandler extends Thread {

    protected CConn                     m_cconn;
    /**
     * Volatile so that a change made by close on one thread is seen by other threads.
     */
    protected volatile boolean          m_isRunning;
    protected boolean                   m_handleError;
    protected boolean                   m_connectionLost;
    protected Socket                    m_socket;
    protected JavaInStream              m_jis;
    protected JavaOutStream             m_jos;
    protected byte []                   m_token;
    public final long                   SLEEP_TIME_RECONNECT = 1000;

    protected static LogWriter          vlog = new LogWriter( BaseHandler.class.getName() );

    protected BaseHandler( CConn cconn )
    {
        m_cconn = cconn;
        m_isRunning = false;
        m_handleError = true;
        clearConnectionLost();
        m_socket = null;
        m_jis = null;
        m_jos = null;
        // Fixed at 20 bytes; setToken copies into this buffer rather than replacing it, so its
        // length never changes.
        m_token = new byte [20];
        Arrays.fill( m_token, (byte)0 );
    }

    public void closeConnection()
    {
        // Cleared so that a requested close can be told apart from a failure; setConnection sets
        // it back to true.
        m_handleError = false;
        if( m_socket != null ) {
            try {
                m_socket.close();
            } catch( Exception e ) {
                if( vlog.isErrorLoggingEnabled() ) {
                    vlog.error( "Exception with closing socket..." );
                    vlog.error( e );
                }
            }
            m_socket = null;
        }
        m_jis = null;
        m_jos = null;
    }

    public void close()
    {
        m_isRunning = false;
        
        if(vlog.isInfoLoggingEnabled())
            vlog.info("calling interrupt to terminate the thread.");
        // The interrupt comes first so a sleeping or waiting thread wakes; closing the socket
        // afterwards also ends any read blocked on it.
        super.interrupt();

        closeConnection();
    }

    public void setConnection( Socket socket )
        throws Exception
    {
        m_handleError = true;
        clearConnectionLost();
        m_socket = socket;
        m_jis = new JavaInStream( m_socket.getInputStream() );
        m_jos = new JavaOutStream( m_socket.getOutputStream() );
    }

    /** Handle all of the necessary stuff for when a socket is closed from the 
     * server side */
    public void handleConnectionLost()
    {
        closeConnection();
    }

    protected void setConnectionLost( boolean isLost )
    {
        m_connectionLost = isLost;
    }

    private void setConnectionLost()
    {
        m_connectionLost = true;
    }

    private void clearConnectionLost()
    {
        m_connectionLost = false;
    }

    public boolean isConnectionLost()
    {
        return m_connectionLost;
    }

    public boolean isConnected()
    {
        return m_socket != null && !m_socket.isClosed() && m_socket.isConnected();
    }

    public OutStream getOutStream()
    {
        return m_jos;
    }

    public InStream getInStream()
    {
        return m_jis;
    }

    /** send the first message of the protocol */
    public abstract void sendFirstMessage();

    public byte [] getToken()
    {
        return m_token;
    }

    public void setToken( byte [] token )
    {
        // At most 20 bytes are copied and the rest is zero-filled. An 8-byte token fills bytes 0-7
        // and leaves 8-19 zero, while a 32-byte token is cut to its first 20 bytes.
        int len = Math.min( m_token.length, token.length );
        Arrays.fill( m_token, (byte)0 );
        System.arraycopy( token, 0, m_token, 0, len );
    }

    /**
     * Synchronized so writes from different threads do not interleave. Once the connection is
     * marked lost, nothing is written until setConnection clears the flag. Any Throwable from the
     * write marks the connection lost and triggers handleConnectionLost.
     */
    protected synchronized void send( byte [] data, int len )
    {
        try {
            if( m_jos != null && !isConnectionLost() ) {
                m_jos.write( data, 0, len );
            } else {
                if( vlog.isErrorLoggingEnabled() ) {
                    vlog.error( "Could not send data because the socket is closed" );
                }
            }
        } catch( Throwable e ) {
            if( vlog.isErrorLoggingEnabled() ) {
                vlog.error( "Error occured writing output to socket..." );
                vlog.error( e );
            }
            setConnectionLost();
            handleConnectionLost();
        }
    }
}
