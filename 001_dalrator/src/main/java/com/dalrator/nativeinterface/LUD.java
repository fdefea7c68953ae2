package com.dalrator.nativeinterface;

import com.dalrator.keyboard.KeyboardMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * LUD class.
 *
 * This class loads the mahogany storage so. If a storge so does not exist in the user's home directory,
 * it copies the DSO from the jar file to the users home directory.
 *
 */

@SuppressWarnings("rawtypes")
public final class LUD
{
	/**
	 * Base name of the mahogany storage shared library.
	 */
	public static final String LIBRARY_NAME					= "M2";

	/**
	 * Extension to specify this is a 32-bit DSO
	 */
	public static final String EXTENSION_32_BIT				= "-32";

	/**
	 * Extension to specify this is a 64-bit DSO
	 */
	public static final String EXTENSION_64_BIT				= "-64";

	/**
	 * String to determine if the DSO is x64
	 */
	public static final String X64							= "x64";

	/**
	 * String to determine if the DSO is amd64
	 */
	public static final String AMD64						= "amd64";

	/**
	 * Filename of the storage server port.
	 */
	public static final String STORAGE_PORT_FILENAME		= "StorageServer.Port";

	/**
	 * Amount of bytes to copy in {@link #copyFile}.
	 */
	public static final int COPY_BUFFER_SZ					= 8192;

	/**
	 * Bitmask to check that the upper bit in a long is set. Used in some hashing calculations to do
	 * a rotate.
	 */
	public static final long UPPER_BIT_LONG					= 0x8000000000000000L;

	/**
	 * Bit mask to check whether the bit is set.
	 */
	public static final int BIT_MASK						= 0x1;

	/**
	 * only create one for the app
	 */
	protected static LUD s_instance							= null;

	/**
	 * Indicates whether or not we failed to load the underlying dastorage shared library.
	 */
	protected static boolean s_storageLoadError				= false;

	/**
	 * Indicates whether or not the native dastorage shared library was loaded.
	 */
	protected static boolean s_isNativeLoaded				= false;

	/**
	 * Full file path of the storage dso file.
	 */
	protected String m_dsoFilePath;

	/**
	 * Path to the storage file.
	 */
	protected String m_ludDsoFilePath;

	/**
	 * Cached Class object used by getResourceStream, filled on first use through classForName.
	 */
	static Class ludClass;

	/**
	 * Prepares the storage shared library in the given directory under the user's home directory.
	 *
	 * @param to_directory Name of the directory under the user's home directory.
	 */
	protected LUD(String to_directory)
	throws Throwable
	{
		PrintStream l_socket							= null;
		try
		{
			// Reset first so that a throw below leaves isLoaded() reporting false.
			s_isNativeLoaded							= false;
			m_dsoFilePath								= "";

			String l_user_home							= System.getProperty("user.home", "").trim();
			String l_os_arch							= System.getProperty("os.arch", "").trim().toLowerCase();

			// If user.home holds a path list, only the first entry is used.
			int l_index									= l_user_home.indexOf(File.pathSeparatorChar);
			if (l_index > -1)
			{
				l_user_home								= l_user_home.substring(0, l_index).trim();
			}

			if (l_user_home.length() > 0)
			{
				StringBuffer l_dso_buffer				= new StringBuffer(l_user_home);
				StringBuffer l_dso_name					= new StringBuffer(LIBRARY_NAME);
				// Any arch containing "x64" or "amd64" picks the 64-bit library, so "amd64" gives
				// "M2-64"; anything else, including an empty arch, gives "M2-32".
				if (l_os_arch.indexOf(X64) < 0 && l_os_arch.indexOf(AMD64) < 0)
				{
					l_dso_name.append(EXTENSION_32_BIT);
				}
				else
				{
					l_dso_name.append(EXTENSION_64_BIT);
				}

				makeRelativePath(l_dso_buffer);
				l_dso_buffer.append(to_directory);

				File l_directory						= new File(l_dso_buffer.toString());
				// Continues when the path is a directory or nothing exists. Any other existing
				// entry skips all preparation and sets neither flag.
				if (l_directory.isDirectory() || l_directory.exists() == false)
				{
				    if (l_directory.exists() == false)
				    {
				        // mkdir creates only this last level; the home directory must already
				        // exist.
				        l_directory.mkdir();
				    } // end of if ()

					// The port file goes into the working directory, not the library directory,
					// and replaces any existing one.
					String l_sample_bmi_dir					= System.getProperty("user.dir", "").trim();
					StringBuffer l_sample_bmi_path				= new StringBuffer(l_sample_bmi_dir);

					makeRelativePath(l_sample_bmi_path);
					l_sample_bmi_path.append(STORAGE_PORT_FILENAME);
					l_socket									= new PrintStream(new FileOutputStream(l_sample_bmi_path.toString()));
					// Written as plain text with no line ending.
					l_socket.print(KeyboardMgr.getInstance().getCConn().getViewer().mahoganyStorageServerPort.getValue());

					// Separator added again so the library file name can be appended.
					makeRelativePath(l_dso_buffer);

					// Library directory, ending with a separator.
					StringBuffer l_dso_key				= new StringBuffer(l_dso_buffer.toString());
					// The library file name is used in upper case.
					String l_dso_name_str				= System.mapLibraryName(l_dso_name.toString());
					// The upper-cased name is both the resource looked up in the jar and the file
					// name on disk. For example, "M2-64" maps to "libM2-64.so", used as
					// "LIBM2-64.SO", on Linux, and to "M2-64.DLL" on Windows.
					l_dso_name_str						= l_dso_name_str.toUpperCase();
					l_dso_buffer.append(l_dso_name_str);
					m_dsoFilePath						= l_dso_buffer.toString();
					m_ludDsoFilePath					= l_dso_key.toString();

					// If the resource cannot be found or read, calculateChecksum throws and the
					// constructor fails.
					long l_dso_len						= calculateChecksum(getResourceStream(l_dso_name_str));
					// Starts one above the bundled checksum, so every path that does not read the
					// file counts as a mismatch.
					long l_instream_len					= l_dso_len + 1;
					File l_file							= new File(m_dsoFilePath);
					if (l_file.exists())
					{
						if (l_file.isFile())
						{
							// Make sure we can access it.
							FileInputStream l_fis		= null;
							try
							{
								l_fis					= new FileInputStream(l_file);
								// calculateChecksum closes l_fis.
								l_instream_len			= calculateChecksum(l_fis);
							}
							catch (Exception l_ex0)
							{
								// Not readable, so force a mismatch.
								l_instream_len			= l_dso_len + 1;
							}
						}
						else
						{
							// A non-file at the library path flags an error but does not stop the
							// steps below.
							s_storageLoadError			= true;
						} // end of else
					} // end of if ()
					else
					{
						// Force a mismatch so the library gets copied.
						l_instream_len					= l_dso_len + 1;
					} // end of else

					// Copy the bundled library when the checksums differ.
					if (l_dso_len != l_instream_len)
					{
						// A fresh stream is needed because calculateChecksum closed the first one.
						// copyFile closes this one.
						copyFile(getResourceStream(l_dso_name_str), l_dso_buffer);
					} // end of if ()

					// Means the file was prepared, not that System.load ran; that happens only in
					// load().
					s_isNativeLoaded						= true;
				}
			}
			else
			{
				s_storageLoadError					= true;
			} // end of else
		}
		catch (Throwable l_throwable)
		{
			// Set before rethrowing so getInstance callers can see the failure.
			s_storageLoadError					= true;

			throw l_throwable;
		} // end of catch ()
		finally
		{
			// The port file is closed on every path, including a throw.
			if (l_socket != null)
			{
				l_socket.close();
			} // end of if ()
		} // end of finally ()
	}

	/**
	 * Gets a {@link LUD} DSO instance.
	 *
	 * @param to_directory Name of the directory under the user's home directory.
	 * @return Returns the mahogany {@link LUD} instance, or null if it could not be created.
	 */
	public static synchronized LUD getInstance(String to_directory)
	{
		// Only the first successful call's directory counts; later calls return the same instance
		// whatever they pass.
		if (s_instance == null)
		{
			try
			{
				s_instance				= new LUD(to_directory);
			} // end of try
			catch (Throwable l_throwable)
			{
				// Left null so the next call tries construction again.
				s_instance				= null;

				s_storageLoadError		= true;
			} // end of catch ()
		} // end of if ()

		return (s_instance);
	}

	/**
	 * This will load an LUD DSO into memory.
	 */
	public void load()
	{
		// Empty when the constructor skipped preparation. System.load then throws
		// UnsatisfiedLinkError, because it needs an absolute path.
		System.load(m_dsoFilePath);
	}

	/**
	 * Does nothing; a loaded library cannot be unloaded.
	 */
	public void unload()
	{
	}

	/**
	 * Locate a resource in the context of this class' {@link ClassLoader} and
	 * return a {@link InputStream} for that resource.
	 *
	 * @param resourcePath the name of the resource to load.
	 * @return the stream to the resource, or null if the resource
	 * couldn't be found.
	 */
	protected InputStream getResourceStream(String resourcePath) {
		// Lookup order: the thread context loader, then LUD's own loader, then
		// Class.getResourceAsStream. That last one resolves a name without a leading '/' relative
		// to this package.
		ClassLoader classLoader											= Thread.currentThread().
																		getContextClassLoader();
		InputStream retVal												= null;
		if (classLoader != null) {
		  retVal														= classLoader.getResourceAsStream(resourcePath);
		} // end of if ()

		if (retVal == null) {
		  ClassLoader l_ludLoader										= (LUD.ludClass == null ?
		                                                                (LUD.ludClass = LUD.classForName("com.dalrator.nativeinterface.LUD")) :
		                                                                LUD.ludClass).getClassLoader();
		  if (l_ludLoader != null) {
		    retVal														= l_ludLoader.getResourceAsStream(resourcePath);
		  } // end of if ()

		  if (retVal == null) {
		    retVal														= (LUD.ludClass == null ?
		                                                                (LUD.ludClass = LUD.classForName("com.dalrator.nativeinterface.LUD")) :
		                                                                LUD.ludClass).getResourceAsStream(resourcePath);
		  } // end of if ()
		} // end of if ()

		return (retVal);
	} // end of getResourceStream()

	/**
	 * True when the buffer ends with the string. An empty string always matches, and a string
	 * longer than the buffer never does.
	 */
	protected boolean endsWith(StringBuffer to_buffer, String to_end_str)
	{
		boolean l_ends_with			= false;
		int l_str_diff_len			= to_buffer.length() - to_end_str.length();
		if (l_str_diff_len > -1)
		{
			String l_end_str		= to_buffer.substring(l_str_diff_len, to_buffer.length());
			l_ends_with				= l_end_str.equals(to_end_str);
		} // end of if ()

		return (l_ends_with);
	} // end of endsWith

	/**
	 * Appends the directory separator character to the buffer unless it already ends with a
	 * separator. Meant to construct relative paths.
	 *
	 * @param to_buffer The path being built.
	 * @return Returns the given StringBuffer with the separator added.
	 */
	protected StringBuffer makeRelativePath(StringBuffer to_buffer)
	{
		// Both separator styles count, so a path ending in either one is not given a second
		// separator.
		if (endsWith(to_buffer, "/") == false && endsWith(to_buffer, "\\") == false)
		{
			to_buffer.append(File.separatorChar);
		} // end of if ()

		return (to_buffer);
	}

	/**
	 * Copies the given {@link InputStream} to the given file.
	 *
	 * @param to_stream The stream to be read from.
	 * @param to_file_name The file name to copy the data into.
	 */
	protected void copyFile(InputStream to_stream, StringBuffer to_file_name)
	{
		FileOutputStream l_fos			= null;
		try
		{
			byte[] l_buffer				= new byte[COPY_BUFFER_SZ];
			// The whole stream is read before the target is opened, so a failed read leaves the
			// existing file untouched.
			ByteArrayOutputStream l_bytes	= new ByteArrayOutputStream();
			int l_count					= to_stream.read(l_buffer);
			while (l_count > 0)
			{
				l_bytes.write(l_buffer, 0, l_count);

				l_count					= to_stream.read(l_buffer);
			} // end of while ()
			l_fos						= new FileOutputStream(to_file_name.toString());
			l_bytes.writeTo(l_fos);
		} // end of try
		catch (Exception l_e)
		{
			throw new RuntimeException(l_e);
		} // end of catch ()
		finally
		{
			try
			{
				if (l_fos != null)
				{
					l_fos.close();
				} // end of if ()
			} // end of try
			catch (Exception l_e)
			{
			} // end of catch ()

			try
			{
				if (to_stream != null)
				{
					to_stream.close();
				} // end of if ()
			} // end of try
			catch (Exception l_e)
			{
			} // end of catch ()
		} // end of finally ()
	} // end of copyFile()

	/**
	 * This will calculate the 64-bit checksum of the given {@link InputStream}.
	 *
	 * @param to_resource The stream to check; it is closed afterwards.
	 * @return Returns the rotate-and-xor checksum of the stream's bytes.
	 */
	protected static long calculateChecksum(InputStream to_resource)
	{
		long l_sum					= 0L;
		try
		{
			int l_read				= to_resource.read();
			while (l_read > -1)
			{
				// Saved before the shift, which discards the top bit.
				boolean l_lb		= (l_sum & UPPER_BIT_LONG) != 0;
				// First, rotate left by one bit.
				l_sum				= l_sum << 1;
				if (l_lb)
				{
					/*
					**	Carry the shifted-out upper bit into the lowest bit.
					*/
					l_sum			= l_sum | 0x1l;
				} // end of if ()

				// read() returns 0 to 255 here, so the XOR changes only the low 8 bits. Example:
				// bytes 0x01, 0x80 give 0x01, then 0x02 ^ 0x80 = 0x82.
				long l_long_read	= l_read;
				/*
				**	XOR the sum and the file's current byte to store
				**	it in the next loop iteration.
				*/
				l_sum				= l_sum ^ l_long_read;

				l_read				= to_resource.read();
			} // end of while ()
		} // end of try
		catch (Exception l_e)
		{
			throw new RuntimeException(l_e);
		} // end of catch ()
		finally
		{
			try
			{
				// The stream is always closed, so callers must open a new one to read it again.
				to_resource.close();
			} // end of try
			catch (Exception l_e)
			{
			} // end of catch ()
		} // end of finally ()

		// An empty stream gives 0. A read error or null stream throws a RuntimeException.
		return (l_sum);
	} // end of calculateChecksum()

	/**
	 * Clears the storage load error flag.
	 */
	public static void clearInstance()
	{
		// s_instance is kept, so getInstance still returns the existing object.
		s_storageLoadError					= false;
	} // end of clearInstance()

	/**
	 * Indicates whether or not we failed to load the underlying dastorage shared library.
	 * @return <code>true</code> if we failed to load the dastorage shared library,
	 * otherwise <code>false</code> if no error occurred.
	 */
	public static boolean hasStorageFailedToLoad()
	{
		return s_storageLoadError;
	} // end of hasStorageFailedToLoad()
	
	/**
	 * Indicates whether or not the native library was prepared.
	 */
	public static boolean isLoaded()
	{
		return s_isNativeLoaded;
	} // end of isLoaded()

	/**
	 * Looks up a class by name.
	 *
	 * @param to_class_str
	 * @return Class
	 */
  static Class classForName(String to_class_str) {
    try {
      return (Class.forName(to_class_str));
    } // end of try
    catch (ClassNotFoundException l_e) {
      // Turns the checked exception into an Error so callers need no throws clause.
      throw (new NoClassDefFoundError(l_e.getMessage()));
    } // end of catch ()
  } // end of classForName()

}
