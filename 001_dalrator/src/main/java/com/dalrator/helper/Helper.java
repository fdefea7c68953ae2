package com.dalrator.helper;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahogany.CConn;
import com.dalrator.mahogany.ServerEgninesTrustManager;
import com.dalrator.resmgr.AppResMgr;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.swing.ImageIcon;

/**
 *
 * Description: Contains general purpose utility methods
 *
*/
public class Helper
{
    protected static Toolkit s_toolkit = null;

    /** Default time out value for sockets (in msecs) */
    public static final int SOCKET_TIME_OUT = 0;

    public static final int CHAR_SIZE = 1;
    public static final int BYTE_SIZE = 1;
    public static final int BOOLEAN_SIZE = 1;
    public static final int SHORT_SIZE = 2;
    public static final int INT_SIZE = 4;
    public static final int FLOAT_SIZE = 4;
    public static final int LONG_SIZE = 8;
    public static final int DOUBLE_SIZE = 8;

    public static final int MAX_IP_PARTS = 4;
    /**
     * Position of the IPv4 part inside the 16-byte address field read by formatIPAddress.
     */
    public static final int IPV4_OFFSET = 12;

    /**
     * A shift by 2 multiplies or divides by DWORD_SZ (4).
     */
    public static final int WIDE_CHAR_SHIFT = 2;

    /** Default copy buffer size when copying large amounts of data */
    public static final int COPY_BUFFER_SZ = 8192;

    /** Send Buffer length */
    public static final int BUFFER_SZ = 127;

    /** Double Word length */
    public static final int DWORD_SZ = 4;

    /** Wide Char Buffer length */
    public static final int WCHAR_BUFFER_SZ = (BUFFER_SZ * DWORD_SZ);

    public static final byte DEFAULT_BUF_VAL = 0;

    public static final int BUFFER_STRING_SZ = 1024;
    /**
     * 1024 * 4 = 4096 bytes, the fixed size of a UTF-32LE path field.
     */
    public static final int WCHAR_BUFFER_STRING_SZ = BUFFER_STRING_SZ * DWORD_SZ;

    /**
     * Number of hex digits each type is padded to by formatToHex.
     */
    public static final int CHAR_NIBBLE_SIZE = 2;
    public static final int BYTE_NIBBLE_SIZE = 2;
    public static final int BOOLEAN_NIBBLE_SIZE = 2;
    public static final int SHORT_NIBBLE_SIZE = 4;
    public static final int INT_NIBBLE_SIZE = 8;
    public static final int FLOAT_NIBBLE_SIZE = 8;
    public static final int LONG_NIBBLE_SIZE = 16;
    public static final int DOUBLE_NIBBLE_SIZE = 16;

    public static final String NEWLINE = "\n";
    public static final String RESOURCE_NEWLINE = "\\n";
    public static final String HTML_BREAK = "<br>";

    public static final String UTF_STRING_ENCODING_TYPE = "UTF-32LE";

    public static final int OS_NOT_DETERMINED = 0;
    public static final int OS_WINDOWS = 1;
    public static final int OS_LINUX = 2;
    public static final int OS_UNKNOWN = 3;

    public static final String OS_WIN_NAME = "win";
    public static final String OS_LIN_NAME = "linux";

    public static final char PARAM_MARKER = '%';

    public static final String HEX_LEAD = "0x";

    public static final char IP_ADDR_SEPERATOR = '.';
    public static final char IPV6_IP_ADDR_SEPERATOR = ':';

    public static final int NIBBLE_MASK = 0x0F;
    public static final int NIBBLE_SHIFT = 4;

    public static final int MAX_PATH_LEN = 512;

    /**
     * The top bit of a long, used to carry the rotated bit in calculateChecksum.
     */
    public static final long UPPER_BIT_LONG = 0x8000000000000000L;

    public static final String WIN_MSS_NAME = "M2.EXE";
    public static final String LIN_MSS_NAME = "M2.E";
    public static final String RESOURCE_FILE = "M2.R";

    public static final String PRINTABLE_MSS_NAME = "StorageServer";
    public static final String PRINTABLE_RESOURCE_FILE = "ResourceFile";

    public static final int CLIENT_TIMEOUT_VAL = 1000 * 60; // 1 minute

    /**
     * 0 is OS_NOT_DETERMINED, so the first GetOsType call fills this in.
     */
    protected static int s_OSType = 0;
    protected static String s_MSSName = null;

    protected static LogWriter s_log = new LogWriter (Helper.class.getName());

    /**
     * Format a hex string up to the specified length
     *
     * @param   value       value to format to
     * @param   newLength   length to set value
     *
     * @return hex string based on value and length
     */
    public static StringBuffer formatToHex (String value, int newLength)
    {
        StringBuffer retBuffer = StringBufferPool.getInstance (value);

        // Pads only; a longer value is never truncated. ("a", 2) gives "0x0a".
        while (retBuffer.length() < newLength)
        {
            retBuffer.insert (0, '0');
        }

        // Add hex tag at start of String
        retBuffer.insert (0, HEX_LEAD);

        return retBuffer;
    }

    /**
     * Format a hex string up to the specified length
     *
     * @param   bytes       value to format to
     * @param   length   length to set value
     *
     * @return hex string based on value and length
     */
    public static StringBuffer formatToHex (byte bytes[], int length)
    {
        // length is clamped to the array size. A space comes before every group of four bytes, so
        // the output starts with a space. {0x01, 0xAB, 0, 0, 0x10} gives " 01ab0000 10".
        StringBuffer retBuffer = StringBufferPool.getInstance ();

        if (length > bytes.length)
        {
            length = bytes.length;
        }

        for (int index = 0; index < length; index++)
        {
            if ((index & 3) == 0)
            {
                retBuffer.append (' ');
            }

            byte value = bytes [index];

            if ((value & 0xF0) == 0)
            {
                retBuffer.append ('0');
            }

            retBuffer.append (Integer.toHexString (value & 0xFF));
        }

        return retBuffer;
    }

    /**
     * Produces lower-case, colon-separated pairs with no trailing colon. {0x0A, 0xFF} gives
     * "0a:ff", and an empty array gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(result);
        int index = 1;
        for(byte b : bytes) {
            if(index++ < bytes.length) {
                formatter.format("%02x:", b);
            } else {
                formatter.format("%02x", b);
            }
        }
        return result.toString();
    }

    /**
     * This is the SHA-256 of the DER encoding: 32 bytes, printed as 95 characters.
     */
    public static String generateCertFingerprint(X509Certificate cert) throws
            CertificateEncodingException, NoSuchAlgorithmException {
        MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
        byte[] encodedCert = cert.getEncoded();
        algorithm.update(encodedCert);
        return bytesToHexString(algorithm.digest());
    }

    /**
     * Created lazily under the Helper.class lock.
     */
    public static Toolkit getToolkit ()
    {
        synchronized (Helper.class)
        {
            if (s_toolkit == null)
            {
                s_toolkit = Toolkit.getDefaultToolkit();
            }
        }

        return s_toolkit;
    }

    /**
     * The result is cached after the first call and never recomputed. This is a substring test on
     * the lower-cased os.name, and "win" is checked before "linux". A missing property yields
     * OS_UNKNOWN.
     */
    public static int GetOsType()
    {
        // Are we an NT box, Windows or Linux ?
        if (s_OSType == OS_NOT_DETERMINED) // OS has not been determined yet
        {
            String sz_tmpStr = System.getProperty ("os.name", "").toLowerCase();

           if (sz_tmpStr.indexOf (OS_WIN_NAME) > -1)
           {
               s_OSType = OS_WINDOWS;
            }
            else if (sz_tmpStr.indexOf (OS_LIN_NAME) > -1)
            {
               s_OSType = OS_LINUX;
           }
            else
            {
                s_OSType = OS_UNKNOWN; // Other OS's
           }
        }

        return s_OSType;
    }

    public static boolean isWindows ()
    {
        return (GetOsType() == OS_WINDOWS);
    }

    public static boolean isLinux ()
    {
        return (GetOsType() == OS_LINUX);
    }

    /**
     * Every non-Windows result, including OS_UNKNOWN, gets the Linux name.
     */
    public static String getStorageServerName ()
    {
        if (s_MSSName == null)
        {
            if (isWindows ())
            {
                s_MSSName = WIN_MSS_NAME;
            }
            else
            {
                s_MSSName = LIN_MSS_NAME;
            }
        }

        return s_MSSName;
    }

    /**
     * Only the text before the first path-list separator (';' or ':') is kept. A separator is
     * always appended, so an empty user.home yields just File.separator.
     */
    public static StringBuffer getUserHomeDir ()
    {
        String sz_tmpStr = System.getProperty ("user.home", "").trim();

        int index = sz_tmpStr.indexOf (File.pathSeparatorChar);

        if (index > -1)
        {
            sz_tmpStr = sz_tmpStr.substring (0, index).trim();
        }

        StringBuffer homeDir = StringBufferPool.getInstance (sz_tmpStr);

        makeRelativePath (homeDir);

        return homeDir;
    }

    /**
     * Format the passed in string into UTF-32LE bytes
     *
     * @param sourceStr  string to format to inner format
     *
     * @return byte array containing the formated string
     *
     */
    public static byte[] formatUnicodeString (String sourceStr)
    {
        byte bResult[] = new byte[0];

        try
        {
            bResult = sourceStr.getBytes (UTF_STRING_ENCODING_TYPE);
        }
        catch (java.io.UnsupportedEncodingException uee)
        {
            if (s_log.isErrorLoggingEnabled())
            {
                s_log.error (uee);
            }
        }

        return bResult;
    }

    /**
     * Format the passed in bytes into UTF-32LE string
     *
     * @param source byte array containing the bytes to format
     *
     * @return string of the formatted bytes
     *
     */
    public static String formatUnicodeString (byte[] source)
    {
        String szResult = "";

        try
        {
            szResult = new String (source, UTF_STRING_ENCODING_TYPE);
        }
        catch (java.io.UnsupportedEncodingException uee)
        {
            if (s_log.isErrorLoggingEnabled())
            {
                s_log.error (uee);
            }
        }

        return szResult;
    }

    /**
     * Format the passed in bytes into UTF-32LE string
     *
     * @param source byte array containing the bytes to format
     * @param len      number of wide chars to format
     *
     * @return string of the formatted bytes
     *
     */
    public static String formatUnicodeString (byte[] source, int len)
    {
        String szResult = "";

        try
        {
            // len is in 4-byte characters, so len 3 decodes bytes 0..11. If len * 4 exceeds
            // source.length, the String constructor throws, and this catch does not handle it.
            szResult = new String (source, 0, len * DWORD_SZ, UTF_STRING_ENCODING_TYPE);
        }
        catch (java.io.UnsupportedEncodingException uee)
        {
            if (s_log.isErrorLoggingEnabled())
            {
                s_log.error (uee);
            }
        }

        return szResult;
    }

    /**
     * Decode the passed in UTF-32LE bytes and re-encode them in the default charset
     *
     * @param source byte array containing the bytes to format
     * @param len    number of wide chars to format
     *
     * @return bytes in the default charset
     *
     */
    private static byte[] formatUnicodeByteArray (byte[] source, int len)
    {
        // len counts 4-byte units, so len 3 wraps 12 bytes. Malformed UTF-32LE input makes the
        // decoder throw, and the result is then an empty array. Characters the default charset
        // cannot encode are replaced, not rejected.
        byte[] byteResult = new byte[0];

        try
        {
            ByteBuffer bytes = ByteBuffer.wrap (source, 0, len * DWORD_SZ);
            CharBuffer myChars = Charset.forName(UTF_STRING_ENCODING_TYPE).newDecoder().decode(bytes);

            if (myChars.hasArray())
            {
                ByteBuffer asciibuffer = Charset.defaultCharset().encode(myChars);
                byteResult = new byte[asciibuffer.limit()];
                asciibuffer.get (byteResult, 0, byteResult.length);
                // The decoded characters and the re-encoded bytes are zeroed once copied out, so
                // only byteResult still holds the decoded text.
                Arrays.fill(myChars.array(), (char)0);

                if (asciibuffer.hasArray())
                    Arrays.fill(asciibuffer.array(), (byte)0);
            }
        }
        catch (CharacterCodingException cce)
        {
            if (s_log.isErrorLoggingEnabled())
            {
                s_log.error (cce);
            }
        }

        return byteResult;
    }

    /**
     *  Read in a UTF Buffer from the specified buffer.
     *
     * @param buf   buffer to read UTF buffer from
     *
     * @return String with the UTF contents
     */
    public static String readUTFBuf (BufferMgr buf, int len)
    {
        // Always consumes WCHAR_BUFFER_SZ (127 * 4 = 508) bytes from buf, whatever len is. len
        // counts 4-byte characters and must be at most 127, or decoding throws.
        byte[] wideBuffer = new byte [WCHAR_BUFFER_SZ];

        buf.readBytes (wideBuffer, wideBuffer.length);

        return formatUnicodeString (wideBuffer, len);
    }

    /**
     *  Read in a UTF Buffer from the specified buffer.
     *
     * @param buf   buffer to read UTF buffer from
     *
     * @return bytes with the UTF contents in the default charset
     *
     * Sensitive data is scrubbed from memory after it is used.
     */
    public static byte[] readUTFPasswordBuf (BufferMgr buf, int len)
    {
        // Reads the same fixed 508-byte field as readUTFBuf. The wide buffer is zeroed before
        // returning, but the returned array is not wiped here.
        byte[] wideBuffer = new byte [WCHAR_BUFFER_SZ];

        buf.readBytes (wideBuffer, wideBuffer.length);

        byte[] retVal = formatUnicodeByteArray (wideBuffer, len);

        // wipe out data
        java.util.Arrays.fill(wideBuffer, (byte)0);

        return retVal;
    }

    /**
     *  Converts the specified string into a padded UTF buffer.
     *
     * @param str  String to convert into padded UTF buffer
     *
     * @return byte[] with the UTF contents
     */
    public static byte[] padUTF32String (String str)
    {
        // The field is always 508 bytes. A longer string is truncated at 508 bytes (127
        // characters). A string of exactly 127 characters leaves no zero character after it.
        byte[] resultBuffer = new byte [WCHAR_BUFFER_SZ];

        java.util.Arrays.fill (resultBuffer, (byte)0);

        byte strBytes[] = formatUnicodeString (str);

        System.arraycopy (strBytes, 0, resultBuffer, 0,
                          Math.min (resultBuffer.length, strBytes.length));

        return resultBuffer;
    }


    public static void writeUTFBuf (BufferMgr buf, String str)
    {
        buf.write (padUTF32String (str), WCHAR_BUFFER_SZ);
    }

    /**
     * When newLength is smaller than the input, the result is a same-length copy; it is never
     * truncated.
     */
    public static byte[] addPadding (byte[] input, int newLength)
    {
        if (newLength < input.length)
        {
            newLength = input.length;
        }

        byte[] retBuffer = new byte[newLength];

        System.arraycopy (input, 0, retBuffer, 0, input.length);
        java.util.Arrays.fill(retBuffer, input.length, retBuffer.length, (byte)0);

        return retBuffer;
    }

    /**
     * Format the passed in char to hex
     *
     * @param source char to format to hex
     *
     * @return hex string based on value
     */
    public static StringBuffer formatToHex (char source)
    {
       return Helper.formatToHex (Integer.toHexString (source & 0xFF), Helper.CHAR_NIBBLE_SIZE);
    }

    /**
     * Format the passed in byte to hex
     *
     * @param source byte to format to hex
     *
     * @return hex string based on value
     */
    public static StringBuffer formatToHex (byte source)
    {
       return Helper.formatToHex (Integer.toHexString (source & 0xFF), Helper.BYTE_NIBBLE_SIZE);
    }

    /**
     * Format the passed in byte to hex
     *
     * @param source bytes to format to hex
     *
     * @return hex string based on value
     */
    public static StringBuffer formatToHex (byte[] source)
    {
        StringBuffer retBuffer = StringBufferPool.getInstance ();

        for (int index = 0; index < source.length; index++)
        {
            if ((index & 3) == 0)
            {
                retBuffer.append (' ');
            }

            byte value = source [index];

            if ((value & 0xF0) == 0)
            {
                retBuffer.append ('0');
            }

            retBuffer.append (Integer.toHexString (value & 0xFF));
        }

        return retBuffer;
    }


    /**
     * Format the passed in short to hex
     *
     * @param source short to format to hex
     *
     * @return hex string based on value
     */
    public static StringBuffer formatToHex (short source)
    {
       return Helper.formatToHex (Integer.toHexString (source & 0xFFFF), Helper.SHORT_NIBBLE_SIZE);
    }

    /**
     * Format the passed in int to hex
     *
     * @param source int to format to hex
     *
     * @return hex string based on value
     */
    public static StringBuffer formatToHex (int source)
    {
       // Negative values print as two's complement: -1 gives "0xffffffff", and 255 gives
       // "0x000000ff".
       return Helper.formatToHex (Integer.toHexString (source), Helper.INT_NIBBLE_SIZE);
    }

    /**
     * Format the passed in long to hex
     *
     * @param source long to format to hex
     *
     * @return hex string based on value
     */
    public static StringBuffer formatToHex (long source)
    {
       return Helper.formatToHex (Long.toHexString (source), Helper.LONG_NIBBLE_SIZE);
    }

    /**
     * Format the passed in int to hex formated "0x..."
     *
     * @param source int to format to hex
     *
     * @return hex string based on value
     */
    public static StringBuffer formatToHexStr (int source)
    {
        // Pads to an even number of digits only: 0x123 gives "0x0123", and 0 gives "0x00".
        String szHexStr = Integer.toHexString (source);

        StringBuffer retVal = new StringBuffer ("0x");

        if ((szHexStr.length()%2) == 1)
        {
            retVal.append("0");
        }

        retVal.append(szHexStr);

        return retVal;
    }

    /**
     * Format the passed in int to hex formated "0x..."
     *
     * @param source String to append the int to hex
     * @param value int to attach to the string
     *
     * @return String and hex string based on the int
     */
    public static String formatExcMsg (String source, int value)
    {
        // ("Error", 255) gives "Error: 255 (0xff)".
        StringBuffer retVal = new StringBuffer (source);

        retVal.append(": ").append(value); // int result

        retVal.append(" (");
        retVal.append(Helper.formatToHexStr(value));
        retVal.append(")");

        return retVal.toString();
    }

    /**
     * Format the passed in byte to a String
     *
     * @param source byte to format as string
     *
     * @return string based on the byte
     */
    public static StringBuffer valueOf (byte source)
    {
        StringBuffer retBuffer = StringBufferPool.getInstance ();

        // The byte is printed unsigned, so (byte)-1 gives "255".
        retBuffer.append (source & 0xFF);

        return retBuffer;
    }


    /**
     * Format the passed in char to a String
     *
     * @param source char to format as string
     *
     * @return string based on the char
     */
    public static StringBuffer valueOf (char source)
    {
        StringBuffer retBuffer = StringBufferPool.getInstance ();

        retBuffer.append (source);

        return retBuffer;
    }

    /**
     * Format the passed in boolean to a String
     *
     * @param source boolean to format as string
     *
     * @return string based on the boolean
     */
    public static StringBuffer valueOf (boolean source)
    {
        StringBuffer retBuffer = StringBufferPool.getInstance ();

        retBuffer.append (source);

        return retBuffer;
    }

    /**
     * Format the passed in short to a String
     *
     * @param source short to format as string
     *
     * @return string based on the short
     */
    public static StringBuffer valueOf (short source)
    {
        StringBuffer retBuffer = StringBufferPool.getInstance ();

        retBuffer.append (source);

        return retBuffer;
    }

    /**
     * Format the passed in int to a String
     *
     * @param source int to format as string
     *
     * @return string based on the int
     */
    public static StringBuffer valueOf (int source)
    {
        StringBuffer retBuffer = StringBufferPool.getInstance ();

        retBuffer.append (source);

        return retBuffer;
    }

    /**
     * Format the passed in long to a String
     *
     * @param source long to format as string
     *
     * @return string based on the long
     */
    public static StringBuffer valueOf (long source)
    {
        StringBuffer retBuffer = StringBufferPool.getInstance ();

        retBuffer.append (source);

        return retBuffer;
    }

    /**
     * Format the passed in ip address to a String
     *
     * @param ipBytes bytes to format as string
     * @param ipType type of address
     *
     * @return string based on the bytes
     */
    public static StringBuffer formatIPAddress (byte[] ipBytes, byte ipType)
    {
        // An ipType of 1 takes the four bytes at offset 12 of a 16-byte field. Any other type
        // passes the whole array, which must be 4 or 16 bytes long. On any error, including a
        // short array, an empty buffer is returned. InetAddress.toString gives "/a.b.c.d" here,
        // because no host name is supplied.
        StringBuffer retBuffer = StringBufferPool.getInstance ();

        try
        {
            byte[] tmpBytes;

            if (ipType == 1)
            {
                tmpBytes = new byte[MAX_IP_PARTS];

                System.arraycopy (ipBytes, IPV4_OFFSET, tmpBytes, 0, tmpBytes.length);
            }
            else
            {
                tmpBytes = ipBytes;
            }

            InetAddress myHostAddress = InetAddress.getByAddress (tmpBytes);

            retBuffer.append (myHostAddress.toString());
        }
        catch (Exception exc)
        {
            // ignore errors
        }

        return retBuffer;
    }

    /**
     * Replaces the markers %0%, %1%, ... in sourceBuffer in place with the entry at that list
     * index. Example: "%0% of %1%" with ["3", "5"] gives "3 of 5". A null entry leaves its marker
     * in the text. Markers are handled in index order, so a value inserted earlier can still have
     * later markers inside it replaced.
     */
    public static StringBuffer replaceWithParams (StringBuffer sourceBuffer, ArrayList<StringBuffer> newValues)
    {
        StringBuffer paramBuffer = StringBufferPool.getInstance ();

        for (int index = 0; index < newValues.size(); index++)
        {
            paramBuffer.setLength (0);
            paramBuffer.append (PARAM_MARKER);
            paramBuffer.append (index);
            paramBuffer.append (PARAM_MARKER);


            StringBuffer holder = newValues.get (index);

            if (holder != null)
            {
                String newString = holder.toString();

                int lenToAdd = holder.length ();

                String replaceStr = paramBuffer.toString();

                int markIndex = sourceBuffer.indexOf (replaceStr);
                int endMarker = paramBuffer.length ();

                while (markIndex > -1)
                {
                    sourceBuffer.replace (markIndex, markIndex + endMarker, newString);

                    // Searching resumes after the inserted text, so a value that itself contains
                    // the marker is not replaced again.
                    markIndex = sourceBuffer.indexOf (replaceStr, markIndex + lenToAdd);
                }
            }
        }

        StringBufferPool.recycle (paramBuffer);

        return sourceBuffer;
    }

    /**
     * Works in place on sourceBuffer. Resuming the search after newStr keeps a newStr that
     * contains replaceStr from being rescanned.
     */
    public static StringBuffer replaceString (StringBuffer sourceBuffer, String replaceStr, String newStr)
    {
        int markIndex = sourceBuffer.indexOf(replaceStr);
        int lenToAdd = newStr.length ();
        int endMarker = replaceStr.length ();

        while (markIndex > -1)
        {
           sourceBuffer.replace(markIndex, markIndex + endMarker, newStr);
           markIndex = sourceBuffer.indexOf(replaceStr, markIndex + lenToAdd);
        }

        return sourceBuffer;
    }

    public static StringBuffer formatToHTML (StringBuffer sourceBuffer)
    {
        // Turns real newlines into "<br>".
        return Helper.replaceString (sourceBuffer, Helper.NEWLINE, Helper.HTML_BREAK);
    }

    public static StringBuffer formatNewline (StringBuffer messageStr)
    {
        // Turns the two-character sequence backslash-n found in resource text into a real newline.
        return Helper.replaceString (messageStr, Helper.RESOURCE_NEWLINE, Helper.NEWLINE);
    }

    /**
     * Gets the specified resource as a URL
     *
     * @param name  name of the resource to load
     *
     * @return URL of the resource
     */
    public static URL getResourceURL (String name)
    {
        // The search order is: the thread context loader, then this class's loader, then
        // Class.getResource. For that last call, a name without a leading '/' is resolved relative
        // to this package. Returns null when nothing is found.
        URL myURL = null;
        ClassLoader cLoader = null;

        if ((cLoader = Thread.currentThread ().getContextClassLoader ()) != null)  // check the thread class loader
        {
            myURL = cLoader.getResource (name);
        }

        if (myURL == null)
        {
            if ((cLoader = Helper.class.getClassLoader ()) != null)  // check this class's loader
            {
                myURL = cLoader.getResource (name);
            }

            if (myURL == null)
            {
                myURL = Helper.class.getResource (name);
            }
        }

        return myURL;
    }


    /**
     * Gets the specified resource as an input stream.
     *
     * @param name  name of the resource to load
     *
     * @return an input stream to read the bytes from the specified resource.
     */
    public static InputStream getResourceStream (String name)
    {
        // The search order is: the context class loader, then this class's loader, then
        // Class.getResourceAsStream. The last step runs only when a SecurityManager is installed,
        // so without one the method returns null once both loaders fail. A denied permission is
        // logged, and the lookup still goes ahead.
        InputStream myStream = null;

        ClassLoader cLoader = Thread.currentThread ().getContextClassLoader ();  // check the thread class loader

        if (cLoader != null)
        {
            myStream = cLoader.getResourceAsStream (name);
        }

        if (myStream == null)
        {
            if ((cLoader = Helper.class.getClassLoader ()) != null)  // check this class's loader
            {
                myStream = cLoader.getResourceAsStream (name);
            }

            if (myStream == null)
            {
                SecurityManager securityManager = System.getSecurityManager ();

                if (securityManager != null)
                {
                    AccessControlContext context = AccessController.getContext ();

                    FilePermission perm = new FilePermission (name, "read");
                    try {
                    	securityManager.checkPermission (perm, context);
				    } catch (Exception err) {
				    	// A denied permission is only logged
				    	if (s_log.isErrorLoggingEnabled()) 
				    	{
				    		s_log.error("Check permission error:");
				    		s_log.error(err);
				        }
				    }
                    
                    myStream = Helper.class.getResourceAsStream (name);
                }
            }
        }
        return myStream;
    }

    /**
     * The match is case-insensitive against "true", "1" and "on". null or any other text gives
     * false.
     */
    public static boolean getBoolean (final String source)
    {
        boolean retVal = false;

        if (source != null)
        {
            String lcSource = source.toLowerCase();

            retVal = lcSource.equals ("true") ||
                     lcSource.equals ("1") ||
                     lcSource.equals ("on");
        }

        return retVal;
    }

    /**
     * Returns the first class path entry, with a trailing separator, under which fileName is a
     * regular file. The buffer is empty when none matches. retDir goes to the caller and is not
     * recycled here.
     */
    public static StringBuffer getResourceDirectory(StringBuffer fileName)
    {
        boolean found = false;
        StringBuffer retDir = StringBufferPool.getInstance();

        StringBuffer checkedFilePath = StringBufferPool.getInstance ();
        StringBuffer tempHolder = StringBufferPool.getInstance ();

        StringParser parser = StringParser.getInstance (System.getProperty ("java.class.path"), File.pathSeparator);

        while (!found && parser.hasMoreTokens())
        {
            retDir.setLength(0);
            tempHolder.setLength(0);

            tempHolder.append (parser.nextToken());

            retDir.append (Helper.makeRelativePath (tempHolder));

            checkedFilePath.setLength(0);
            checkedFilePath.append (retDir);
            checkedFilePath.append (fileName);

            File myFile = new File (checkedFilePath.toString());

            if (myFile.isFile())
            {
                found = true;
            }
        }

        StringBufferPool.recycle (tempHolder);
        parser.recycle();
        StringBufferPool.recycle (checkedFilePath);

        if (!found)
        {
            retDir.setLength(0);
        }

        return retDir;
    }

    public static StringBuffer getResourcePath (StringBuffer fileName)
    {
        StringBuffer retStr = getResourceDirectory(fileName);

        if (retStr.length() > 0)
        {
            retStr.append (fileName);
        }

        return retStr;
    }

    /**
     * A checkStr longer than the buffer gives false; an empty checkStr gives true.
     */
    public static boolean endsWith (StringBuffer strBuf, String checkStr)
    {
        int startIndx = (strBuf.length() - checkStr.length());

        boolean endMatches = false;

        if (startIndx > -1)
        {
            endMatches = strBuf.substring (startIndx, strBuf.length()).equals (checkStr);
        }

        return endMatches;
    }

    /**
     * Either '/' or '\\' counts as already terminated. Otherwise the platform separator is
     * appended in place.
     */
    public static StringBuffer makeRelativePath (StringBuffer baseDir)
    {
        if (!Helper.endsWith (baseDir, "/") &&
            !Helper.endsWith (baseDir, "\\"))
        {
            baseDir.append (File.separatorChar);
        }

        return baseDir;
    }

    public static StringBuffer makeHTTPRelativePath (StringBuffer baseDir)
    {
        if (!Helper.endsWith (baseDir, "/"))
        {
          baseDir.append ('/');
        }

        return baseDir;
    }

    /**
     * The cache key is the full path, image.dir plus a separator plus the name. Missing images are
     * not cached, so they are looked up again on every call. This holds the Helper.class lock, the
     * same lock used by getToolkit.
     */
    public static ImageIcon getIcon (StringBuffer imageName)
    {
        synchronized (Helper.class)
        {
            StringBuffer imagePath = StringBufferPool.getInstance (AppResMgr.getInstance ().getResourceString ("image.dir"));

            imagePath = makeRelativePath (imagePath);

            imagePath.append (imageName);

            ImageCache imgCache = ImageCache.getInstance ();

            ImageIcon retImg = imgCache.getImage (imagePath.toString ());

            if (retImg == null)
            {
                URL imgURL = getResourceURL (imagePath.toString ());

                if (imgURL != null)
                {
                    retImg = new ImageIcon (imgURL);
                    imgCache.addImage (imagePath.toString (), retImg);
                }
            }

            StringBufferPool.recycle (imagePath);

            return retImg;
        }
    }

    public static ImageIcon getResizeableIcon (StringBuffer imageName, int width)
    {
        synchronized (Helper.class)
        {
            StringBuffer imagePath = StringBufferPool.getInstance (AppResMgr.getInstance ().getResourceString ("image.dir"));

            imagePath = makeRelativePath (imagePath);

            // A positive width selects a size-specific file. For example, width 32 and "logo.png"
            // look up "<image.dir>/32_logo.png".
            if (width > 0)
            {
                imagePath.append (width);
                imagePath.append ("_");
            }

            imagePath.append (imageName);

            ImageCache imgCache = ImageCache.getInstance ();

            ImageIcon retImg = imgCache.getImage (imagePath.toString ());

            if (retImg == null)
            {
                URL imgURL = getResourceURL (imagePath.toString ());

                if (imgURL != null)
                {
                    retImg = new ImageIcon (imgURL);
                    imgCache.addImage (imagePath.toString (), retImg);
                }
            }

            StringBufferPool.recycle (imagePath);

            return retImg;
        }
    }

    /**
     * When the toolkit cannot read locking keys, this logs the failure and reports false.
     */
    public static boolean getLockingKeyState (int keyCode)
    {
        boolean keyState = false;

        try
        {
            keyState = getToolkit().getLockingKeyState (keyCode);
        }
        catch (UnsupportedOperationException err)
        {
            if (s_log.isErrorLoggingEnabled())
            {
                s_log.error("Synchronization of locking keys (CapsLock/NumLock/ScrollLock) not available on client");
            }

            if (s_log.isDebugLoggingEnabled())
            {
                s_log.debug (err);
            }
        }

        return keyState;
    }


    public static void setLockingKeyState (int keyCode, boolean keyState)
    {
        try
        {
            getToolkit().setLockingKeyState (keyCode, keyState);
        }
        catch (UnsupportedOperationException err)
        {
            if (s_log.isErrorLoggingEnabled())
            {
                s_log.error("Synchronization of locking keys (CapsLock/NumLock/ScrollLock) not available on client");
            }

            if (s_log.isDebugLoggingEnabled())
            {
                s_log.debug(err);
            }
        }
    }

    public static void copyFile (InputStream inputStream, StringBuffer outputFile)
    {
        FileOutputStream outputStream = null;

        try
        {
            outputStream = new FileOutputStream (outputFile.toString());

            // All reads go through the shared Buffers.m_buffer, so two copies must not run at the
            // same time. The loop ends when read returns 0 or -1.
            int amountRead = inputStream.read (Buffers.m_buffer);

            while (amountRead > 0)
            {
                outputStream.write (Buffers.m_buffer, 0, amountRead);

                amountRead = inputStream.read (Buffers.m_buffer);
            }
        }
        catch (Exception exc)
        {
            if (s_log.isErrorLoggingEnabled())
            {
                s_log.error("Error copying file:" );

                s_log.error(exc);
            }
        }
        finally
        {
            try
            {
                outputStream.close ();
            }
            catch (Exception finalExc)
            {
                if (s_log.isErrorLoggingEnabled())
                {
                    s_log.error("Error closing file:" );

                    s_log.error(finalExc);
                }
            }

            // inputStream is closed here even on error, so the caller hands over ownership of it.
            try
            {
                inputStream.close();
            }
            catch (Exception finalExc)
            {
                if (s_log.isErrorLoggingEnabled())
                {
                    s_log.error("Error closing file:" );

                    s_log.error(finalExc);
                }
            }
        }
    }

    public static long calculateChecksum (InputStream inputStream)
    {
        long checksum = 0;

        try
        {
            int readVal = inputStream.read();

            while (readVal > -1)
            {
                // This rotates the 64-bit value left by one bit, carrying the top bit round to bit
                // 0, and then XORs in the byte. Bytes 0x01, 0x80 give (1 << 1) ^ 0x80 = 0x82. An
                // empty stream gives 0. On a read error, the sum reached so far is returned.
                boolean isUpper = (checksum & UPPER_BIT_LONG) != 0;

                checksum = (checksum << 1);

                if (isUpper)
                {
                    checksum = checksum | 1;
                }

                checksum ^= readVal;

                readVal = inputStream.read();
            }
        }
        catch (Exception exc)
        {
            if (s_log.isErrorLoggingEnabled())
            {
                s_log.error("Error checking the sum of the file:" );

                s_log.error(exc);
            }
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (Exception finalExc)
            {
                if (s_log.isErrorLoggingEnabled())
                {
                    s_log.error("Error closing file:" );

                    s_log.error(finalExc);
                }
            }
        }

        return checksum;
    }

    /**
     * Converts a byte count to 4-byte characters, rounding down: 10 gives 2.
     */
    public static int convertToWCharLength (int charLen)
    {
        return (charLen >> WIDE_CHAR_SHIFT);
    }

    /**
     * 3 characters give 12 bytes.
     */
    public static int convertFromWCharLength (int wCharLen)
    {
        return (wCharLen << WIDE_CHAR_SHIFT);
    }

    /**
     * Returns null on any failure, including a failed TLS handshake, because the handshake is run
     * here rather than on first use. A socket that was opened before the failure is closed first.
     * The timeout is set to SOCKET_TIME_OUT, which is 0; for Socket that means reads block with no
     * timeout.
     */
    public static Socket createConnection (InetAddress address, int port, boolean useSSL, CConn conn)
    {
        Socket newSocket = null;
        try
        {
            if (useSSL)
            {
                // This sets a system property, so it affects the whole JVM, not just this socket.
                System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");

                SSLContext ctx = SSLContext.getInstance("SSL");

                TrustManager[] trustAllCerts = new TrustManager[1];
                // Server certificates are passed to the ServerEgninesTrustManager built around
                // conn when the handshake runs.
                trustAllCerts[0] = new ServerEgninesTrustManager(conn);

                ctx.init(null,trustAllCerts, new SecureRandom());

                SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();

                if (s_log.isDebugLoggingEnabled())
                {
                    s_log.debug("Attempting to open SSL connection: '" +  address.toString () + "' port: " + port);
                }

                SSLSocket sslSocket = (SSLSocket)(sslSocketFactory.createSocket (address, port));
                newSocket = sslSocket;

                sslSocket.startHandshake();
            }
            else
            {
                if (s_log.isDebugLoggingEnabled())
                {
                    s_log.debug("Attempting to open Non-SSL connection: '" +  address.toString () + "' port: " + port);
                }

                newSocket = new Socket (address, port);
            }

            newSocket.setSoTimeout (Helper.SOCKET_TIME_OUT);

            newSocket.setKeepAlive (true);
        }
        catch (Exception exc)
        {
            if (s_log.isErrorLoggingEnabled())
            {
                s_log.error("Error creating socket connection..." );

                s_log.error(exc);
            }

            if (newSocket != null)
            {
                try
                {
                    newSocket.close();
                }
                catch (Exception closeExc)
                {
                    s_log.error("Error closing socket from create failure..." );
                    s_log.error(closeExc);
                }

                newSocket = null;
            }
        }

        return newSocket;
    }

    /**
     * Loops with no pause and no limit until createConnection succeeds. It therefore never returns
     * null, and it can block the calling thread indefinitely.
     */
    public static Socket reconnectConnection (InetAddress address, int port, boolean useSSL, CConn conn)
    {
        Socket newSocket = null;

        while (newSocket == null)
        {
            newSocket = createConnection (address, port, useSSL, conn);
        }

        return newSocket;
    }
  /**
  *  Writes the specified path as a zero padded UTF buffer.
  *
  * @param buf         - buffer to write UTF buffer to
  * @param strToWrite  - String path to write into the buffer
  */
  public static void writeUTFBufForPath(BufferMgr buf, String strToWrite)
  {
      // Same layout as padUTF32String but with a 1024 * 4 = 4096 byte field: at most 1024
      // characters are kept, and exactly 4096 bytes are always written.
      byte[] resultBuffer = new byte [WCHAR_BUFFER_STRING_SZ];

      java.util.Arrays.fill (resultBuffer, (byte)0);

      byte strBytes[] = formatUnicodeString (strToWrite);

      System.arraycopy (strBytes, 0, resultBuffer, 0,
                        Math.min (resultBuffer.length, strBytes.length));
      buf.write (resultBuffer, WCHAR_BUFFER_STRING_SZ);
  }

    public static byte[] convertCharArrayToByteArray(char[] source, int maxLength)
    {
        // The text is encoded in the platform default charset and then cut to maxLength bytes. The
        // cut can split a multi-byte character. The intermediate buffer is wiped; source itself is
        // not touched.
        CharBuffer myChars = CharBuffer.wrap(source);

        ByteBuffer asciibuffer = Charset.defaultCharset().encode(myChars);

        int size = asciibuffer.limit();
        if (size > maxLength) {
            size = maxLength;
        }

        byte[] dword = new byte[size];
        asciibuffer.get (dword, 0, dword.length);
        // Wipe the intermediate encoded buffer
        if(asciibuffer.hasArray())
            Arrays.fill(asciibuffer.array(), (byte)0);

        return dword;
    }
  
}
