/*
 * Speaks a small binary protocol to a token server over a socket that is already connected. The
 * constructor sets a 30-second read timeout and wraps the socket streams. sendFirstMessage sends
 * the fixed signature, sendCredentials sends a 48-byte user and password block, readLoginResponse
 * reads one byte, and getToken sends a one-byte request and reads a 20-byte token. All writes go
 * through send, which turns a write failure into a call to handleConnectionLost instead of an
 * exception.
 */
package com.dalrator.mahogany;

import com.dalrator.kvm.LogWriter;
import com.dalrator.rdr.JavaInStream;
import com.dalrator.rdr.JavaOutStream;

import java.net.Socket;
import java.util.Arrays;

public class TokenHandler
{
	public static final int OUT_BUF_SZ = 48;
	public static final int IN_BUF_SZ = 20;
	
	/**
	 * signature for the token server.
	 */
	public static final byte[] SIGNATURE = {(byte)0xD2,0x20,0,0,0,0,0,0};
	
	/**
	 * Request code for a token.
	 */
	public static final byte REQUEST_TOKEN = 1;
	
	public static final int REQUEST_TOKEN_SZ = 1;
	
	public static final int USERNAME_SZ = 16;
	
	public static final int PASSWORD_OFFSET = USERNAME_SZ;	
	
	public static final int PASSWORD_SZ = 32;

	/**
	 * 16 + 32 = 48 bytes, the fixed size of every credentials message.
	 */
	public static final int CREDENTIAL_SZ = USERNAME_SZ + PASSWORD_SZ;	
	
	public static final int TOKEN_SZ = 20;	
	
	protected static final int TOKEN_TIMEOUTMS = 30000;	// 30 seconds
	
	protected static LogWriter s_logger = new LogWriter(TokenHandler.class.getName());
	
	protected CConn m_cconn;
	protected Socket m_socket;
	protected JavaInStream m_jis;
	protected JavaOutStream m_jos;
	
	protected byte[] m_outBuf;
	
	public TokenHandler(CConn cc, Socket sk) throws Exception
	{
		m_cconn = cc;
		m_outBuf = new byte[CREDENTIAL_SZ];
		Arrays.fill(m_outBuf,(byte)0);
				
		// Set before the streams are wrapped, so any blocking read on this socket gives up after
		// 30 seconds.
		sk.setSoTimeout(TOKEN_TIMEOUTMS);		
		setConnection(sk);
	}
	
	public void close()
	{ 		
		if (null !=m_socket)
		{
			try
			{
				m_socket.close();				
			}
			catch(Exception ex)
			{
				if (s_logger.isErrorLoggingEnabled())
				{
					s_logger.error("Exception with closing socket...");
					s_logger.error(ex);
				}
			}
			m_socket = null;			
		}
		
		m_jis = null;
		m_jos = null;
	}
	
	public void setConnection(Socket sock) throws Exception
	{
		m_socket = sock;
		
		m_jis = new JavaInStream(m_socket.getInputStream());		
		m_jos = new JavaOutStream(m_socket.getOutputStream());
	}
	
	/**
	 * Synchronized so that one request and its reply are not interleaved with another caller's.
	 * The same buffer carries the request, of which only the first byte is sent, and then receives
	 * the token bytes. Write errors stay inside send, so the catch here sees read failures.
	 */
	public synchronized byte[] getToken() throws Exception
	{
		byte[] tkBuf = new byte[TOKEN_SZ];

		try
		{
			Arrays.fill(tkBuf,(byte)0);
			tkBuf[0] = REQUEST_TOKEN;

			send(tkBuf,REQUEST_TOKEN_SZ);
			m_jis.readBytes(tkBuf, tkBuf.length);
		}
		catch(Exception ex)
		{
			if (s_logger.isErrorLoggingEnabled())
			{
				s_logger.error("Exception getting the token...");
				s_logger.error(ex);
			}
			throw ex;
		}

		return tkBuf;
	}
	
	/**
	 * Closes the token manager when the connection is lost.
	 */
	public void handleConnectionLost()
	{
		m_cconn.closeTokenMgr();		
	}
	
	public byte readLoginResponse()
	{
		byte response = m_jis.readByte();
		
		return response;
	}
	
	public void sendFirstMessage()
	{
		send(SIGNATURE, SIGNATURE.length);
	}
	
	public void sendCredentials(String userName, byte[] passdwd)
	{
		// Zeroed before and after the send, so the credentials do not linger in the shared buffer.
		Arrays.fill(m_outBuf,(byte)0);
		
		byte[] uname = userName.getBytes();
		// The name is encoded in the platform default charset. A name longer than 16 bytes is
		// truncated and a shorter one is zero-padded: "admin" fills bytes 0 to 4 and leaves bytes
		// 5 to 15 zero. The password likewise takes at most 32 bytes, starting at offset 16.
		int copyLen = Math.min(uname.length, USERNAME_SZ);
        	System.arraycopy(uname, 0, m_outBuf, 0, copyLen);
        	
        	byte[] passwd = passdwd;
        	copyLen = Math.min(passwd.length, PASSWORD_SZ);
        	System.arraycopy(passwd, 0, m_outBuf, PASSWORD_OFFSET, copyLen);
		passwd = null;
        	        	
		send(m_outBuf, CREDENTIAL_SZ);
		
		Arrays.fill(m_outBuf,(byte)0);
	}
	
	protected synchronized void send(byte[] buf, int len)
	{
		try
		{
			// After close has cleared the stream, writes are logged and dropped.
			if (null != m_jos)
			{
				m_jos.write(buf, 0, len);				
			}
			else
			{
				if (s_logger.isErrorLoggingEnabled())
				{
					s_logger.error("Could not send data because the socket is closed");
				}
			}
		}
		catch(Throwable ex)
		{
			if (s_logger.isErrorLoggingEnabled())
			{
				s_logger.error("Error occured writing output to socket...");
				s_logger.error(ex);
			}
			handleConnectionLost();
		}		
	}
	
}
