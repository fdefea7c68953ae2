/*
 * Carries the client version: a string, major and minor numbers, a build number and 8 reserved
 * bytes. The fields are read from a stream or written to a buffer in the same order. getInstance
 * returns one shared instance and, on each call, zeroes the numbers and reserved bytes and empties
 * the string, so callers set the fields after obtaining it.
 */
package com.dalrator.tap;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;
import com.dalrator.rdr.JavaInStream;

import java.util.Arrays;

//KHTAP_VERSION header
public class TapKHVersion extends KHTapHeader
{
	public static final int STRING_LENGTH = 508;
    public static final int RESERVED_LENGTH = 8;
    /**
     * The total is 4 + 508 + 2 + 2 + 4 + 8 = 528 bytes, the same as
     * TapKHStorageItem.DEFAULT_MSG_SZ.
     */
    public static final int TOTAL_LENGTH =
                          4 +  /* STRING LENGTH */
                          STRING_LENGTH +
                          2 + /*STRING MAJOR_VERSION*/
                          2 + /* STRING MINOR_VERSION*/
                          4 + /* STRING BUILD_NUMBER*/
                          RESERVED_LENGTH;

    protected static TapKHVersion s_protocol = null;

    protected String m_version;
    protected short m_majorVersion;
    protected short m_minorVersion;
    protected int m_buildNumber;
    protected byte[] m_reserved;

    protected TapKHVersion()
    {
        super(Tap.KHTAP_CLIENT_VERSION, TOTAL_LENGTH);

        m_reserved = new byte[RESERVED_LENGTH];
        m_version = null;
    }

	public static synchronized TapKHVersion getInstance()
	{
        if (s_protocol == null)
        {
            s_protocol = new TapKHVersion();
        }

        // These resets run on every getInstance call, wiping whatever the previous user of the
        // shared instance set.
        s_protocol.SetMajorVersion((short)0);
        s_protocol.SetMinorVersion((short)0);
        s_protocol.SetBuildNumber(0);
        
        s_protocol.m_version = "";
        Arrays.fill(s_protocol.m_reserved, (byte)0);

        return s_protocol;
	}
	
    public void recycle()
    {
        super.recycle();
        
        m_version = null;
    }

    public void ReadKHVersion (JavaInStream is)
	{
		// read version
    	int length = is.readInt();

        // The length is clamped to 0..508, so a prefix of 1000 reads 508 characters' worth.
        if (length < 0)
        {
            length = 0;
        }
        else if (length > STRING_LENGTH)
        {
            length = STRING_LENGTH;
        }

        m_version = Helper.readUTFBuf(is, length);

        m_majorVersion = (short)is.readShort();

        m_minorVersion = (short)is.readShort();
        
        m_buildNumber = is.readInt();

        is.readBytes(m_reserved, m_reserved.length);
	}

    /**
     * Delegates to ReadKHVersion, whose field order mirrors write.
     */
    public void read(JavaInStream is)
    {
        ReadKHVersion(is);
    }

    public void write(BufferMgr bufMgr)
    {
        // The header carries the fixed TOTAL_LENGTH payload size, whatever the string length.
        super.write(bufMgr);

        //write version
        bufMgr.write(m_version.length());
        
        // The int written just before this is the string's char count, which ReadKHVersion reads
        // back as its length prefix.
        Helper.writeUTFBuf(bufMgr, m_version);

        bufMgr.write(m_majorVersion);

        bufMgr.write(m_minorVersion);
        
        bufMgr.write(m_buildNumber);

        bufMgr.write(m_reserved, m_reserved.length);
    }

	public String getVersion() 
	{
		return m_version;
	}
	
	public void setVersion(String version)
	{        
		m_version = version;
	}
	
	public short GetMajorVersion() {
		return m_majorVersion;
	}

	public void SetMajorVersion(short majorVersion) {
		this.m_majorVersion = majorVersion;
	}

	public short GetMinorVersion() {
		return m_minorVersion;
	}

	public void SetMinorVersion(short minorVersion) {
		this.m_minorVersion = minorVersion;
	}

	public int GetBuildNumber() {
		return m_buildNumber;
	}

	public void SetBuildNumber(int buildNumber) {
		this.m_buildNumber = buildNumber;
	}

}
