/*
 * Holds a username and password read from a stream, in one shared instance whose header carries a
 * fixed payload size of TOTAL_LENGTH, 1016.
 */
package com.dalrator.tap;

import com.dalrator.helper.Helper;
import com.dalrator.rdr.JavaInStream;

import java.util.Arrays;

public class KHTapCredentials
	extends KHTapHeader
{
	public static final int STRING_LENGTH = 508;
	/** Total packet length */
	public static final int TOTAL_LENGTH = STRING_LENGTH * 2;
	protected static KHTapCredentials s_protocol;
	protected String m_username;
	protected byte[] m_securePassword;



	protected KHTapCredentials()
	{
		super(
			0x80000002,
			KHTapCredentials.TOTAL_LENGTH);
	}
	/**
	 * Every call, not just the first, resets the fields to an empty username and empty password,
	 * so callers share one object that starts out clear.
	 */
	public static synchronized KHTapCredentials getInstance()
	{
		if (s_protocol == null)
		{
			s_protocol = new KHTapCredentials();
		}
		s_protocol.m_username = "";
		s_protocol.m_securePassword = new byte[0];

		return s_protocol;
	}

	public void recycle()
	{
		super.recycle();

		m_username = null;
		// The password bytes are zeroed before the reference is dropped, so the values do not stay
		// in the array.
		Arrays.fill(
			m_securePassword,
			(byte)0);
		m_securePassword = null;
	}

	public String getUsername()
	{
		return m_username;
	}
	public byte[] getPassword()
	{
		return m_securePassword;
	}
	public void read(JavaInStream in)
	{
		// Each field is preceded by an int, which is read first and passed with the stream to the
		// helper.
		m_username = Helper.readUTFBuf(
			in,
			in.readInt());
		m_securePassword = Helper.readUTFPasswordBuf(
			in,
			in.readInt());
	}
}
