package com.dalrator.nativeinterface;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahogany.CConn;
import com.dalrator.mahogany.ServerEgninesTrustManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * <p>
 * This class allows the user to load the dynamic shared library/shared object
 * and also allows initialization of the dynamic shared library/ shared object
 * to serve the storage.
 * </p>
 */
public final class NativeInterface2 {

	/**
	 * Base name of the DSO/DLL file
	 */
	public static final String LIBRARY_NAME = "M2";

	/**
	 * Suffix appended to the built-in filename indicative to the 32-bit
	 * architecture artifact of the DSO/DLL
	 */
	public static final String EXTENSION_32_BIT = "-32";

	/**
	 * Suffix appended to the built-in filename indicative to the 64-bit
	 * architecture artifact of the DSO/DLL
	 */
	public static final String EXTENSION_64_BIT = "-64";

	/**
	 * The returned value of ${os.arch} if the processor is an Intel 64bit
	 * x86_64
	 */
	public static final String X64 = "x64";

	/**
	 * The returned value of ${os.arch} if the processor is an AMD64
	 */
	public static final String AMD64 = "amd64";

	/**
	 * Filename suffix for the Solaris x86 artifact of the DSO
	 */
	public static final String SOLX86 = "-SOLX86";

	/**
	 * Filename suffix for the Solaris SPARC artifact of the DSO
	 */
	public static final String SOLSPARC = "-SOLSPARC";

	/**
	 * Buffer size for copying DSO/DLL
	 */
	public static final int COPY_BUFFER_SZ = 8192;

	/**
	 * The hexidecimal 0x8000000000000000 This is needed for implementing
	 * checksum based checks for correctness of the DSO/DLL
	 */
	public static final long UPPER_BIT_LONG = 0x8000000000000000L;

	/**
	 * Bit-mask
	 */
	public static final int BIT_MASK = 0x01;

	/**
	 * Milliseconds to pause between checks for the actual port file written
	 * by the DSO/DLL.
	 */
	public static final int INIT_STORAGE_SLEEP_TIME = 250;

	/**
	 * How many times we should check for the existence of the port specified in
	 * the DSO/DLL
	 */
	public static final int ACTUAL_PORT_RETRY_LIMIT = 40;

	/**
	 * The file that houses the port -- created by NI2
	 */
	public static final String STORAGE_PORT_FILENAME = "StorageServer.Port";

	/**
	 * The file that indiciates the confirmed port number that serialized into
	 * the file itself. Created by the DSO/DLL
	 */
	public static final String STORAGE_ACTUAL_PORT_FILENAME = "StorageServer.ActualPort";

	/**
	 * HTTP protocol used when downloading libraries from the remote host
	 */
	public static final String HTTP_HEADER = "http";

	/**
	 * HTTPS protocol used when downloading libraries from the remote host
	 */
	public static final String HTTPS_HEADER = "https";

	/**
	 * The value of the os.name property that indicates that the
	 * operating system is SunOS
	 */
	public static final String SUNOS = "sunos";

	/**
	 * The value of the os.name property that indicates that the
	 * operating system is Solaris
	 */
	public static final String SOLARIS = "solaris";

	/**
	 * The value of the os.arch property that indicates a SPARC processor
	 */
	public static final String SPARC = "sparc";

	/**
	 * The value of the sun.arch.data.model property that indicates a 32-bit
	 * data model
	 */
	public static final String BIT32ARCH = "32";

	/**
	 * vlog
	 */
	protected static LogWriter vlog = new LogWriter(NativeInterface2.class.getName());

	/**
	 * s_instance
	 */
	protected static NativeInterface2 s_instance = null;

	/**
	 * s_storageLoadError
	 */
	protected static boolean s_storageLoadError = false;

	/**
	 * s_isNativeLoaded
	 */
	protected static boolean s_isNativeLoaded = false;

	/**
	 * s_isPortLoaded
	 */
	protected static boolean s_isPortLoaded = false;

	/**
	 * s_isSSLConnection
	 */
	protected static boolean s_isSSLConnection = false;

	/**
	 * s_isLocalStorage
	 */
	protected static boolean s_isLocalStorage = false;

	/**
	 * s_pilotIPAddr
	 */
	protected static String s_pilotIPAddr = "";

	/**
	 * s_pilotPort
	 */
	protected static int s_pilotPort = -1;

	/**
	 * s_pilotProtocol
	 */
	protected static String s_pilotProtocol = "";

	/**
	 * the path to the root storage location
	 */
	protected String m_storagePath;

	/**
	 * m_dsoFilePath
	 */
	protected String m_dsoFilePath;

	/**
	 * Constructor
	 */
	protected NativeInterface2(String firmware_version_, CConn cc_)
			throws Throwable {

		String fileName = null;
		StringBuffer workingFilename = new StringBuffer(LIBRARY_NAME);

		String osArch;
		String osName;

		// Get OS name and arch.
		osArch = System.getProperty("os.arch", "").trim().toLowerCase();

		osName = System.getProperty("os.name", "").trim().toLowerCase();

		// Check if it's Solaris. If so, look at the data model
		if (osName.equals(SUNOS) || osName.equals(SOLARIS)) {
			String processor_bit_mode = System.getProperty("sun.arch.data.model", "").trim()
					.toLowerCase();

			// Okay, we have Solaris, check the platform.
			if (osArch.equals(SPARC)) {
				workingFilename.append(SOLSPARC);
			} else {
				workingFilename.append(SOLX86);
			}

			// Now assign filename
			if (processor_bit_mode.equals(BIT32ARCH)) {
				workingFilename.append(EXTENSION_32_BIT);
			} else {
				workingFilename.append(EXTENSION_64_BIT);
			}
		} else {
			// Windows, Linux.
			if (osArch.indexOf(X64) >= 0 || osArch.indexOf(AMD64) >= 0
					|| osArch.indexOf("x86_64") >= 0 || osArch.indexOf("aarch64") >= 0) {
				workingFilename.append(EXTENSION_64_BIT);
			} else {
				workingFilename.append(EXTENSION_32_BIT);
			}

		}

		// Load the correct dll/so
		fileName = System.mapLibraryName(workingFilename.toString()).toUpperCase();

		// Install from bundled resources, or download from the pilot
		if (s_isLocalStorage) {

			installFromLocal(firmware_version_, fileName);

		} else {

			installFileFromPilot(NativeInterface2.s_pilotIPAddr, firmware_version_,
				NativeInterface2.s_pilotProtocol, NativeInterface2.s_pilotPort, fileName, cc_);

		}

	}

	/**
	 * retrieve the storage path
	 *
	 * @return the path
	 */
	public String getStorageDirectory() {

		return m_storagePath;

	}

	/**
	 * @param isSSLConnection_
	 *            the isSSLConnection to set.
	 */
	public static void setSSLConnection(boolean isSSLConnection_) {
		NativeInterface2.s_isSSLConnection = isSSLConnection_;
	}

	/**
	 * Set the pilot ip address
	 *
	 * @param ipAddr_
	 *            the ip address
	 */
	public static void setPilotIPAddr(String ipAddr_) {
		NativeInterface2.s_pilotIPAddr = ipAddr_;
	}

	/**
	 * Set the pilot port number
	 *
	 * @param port_
	 *            the port number
	 */
	public static void setPilotPort(int port_) {
		NativeInterface2.s_pilotPort = port_;
	}

	/**
	 * @param protocol_
	 *            The pilot protocol to set.
	 */
	public static void setPilotProtocol(String protocol_) {
		NativeInterface2.s_pilotProtocol = protocol_;
	}

	/**
	 * Set up the use of local storage
	 *
	 * @param localStorage_
	 *            use localStorage?
	 */
	public static void setLocalStorage(boolean localStorage_) {
		NativeInterface2.s_isLocalStorage = localStorage_;
	}

	/**
	 * Load the storage server.
	 *
	 * @param port_
	 *            port # to use
	 *
	 * @return the actual port # used
	 *
	 * @throws Throwable
	 */
	public synchronized int load(int port_) throws Throwable {

		if (!s_isPortLoaded) {

			boolean storageEnabled = true;
			PrintStream ps = null;
			BufferedReader br = null;

			try {
				if (storageEnabled) {
					String temp = null;

					int numberOfTries = 0;
					StringBuffer workingFilename = new StringBuffer(
							getStorageDirectory());
					makeRelativePath(workingFilename);
					workingFilename.append(STORAGE_PORT_FILENAME);

					ps = new PrintStream(new FileOutputStream(
							workingFilename.toString()));
					ps.print(port_);

					ps.close();
					ps = null;

					workingFilename.setLength(0);

					StringBuffer portFilename = new StringBuffer(
							getStorageDirectory());
					makeRelativePath(portFilename);
					portFilename.append(STORAGE_ACTUAL_PORT_FILENAME);

					// potentially, there could be a stale actual port file. We
					// need to remove it so we don't read a port other than
					// the one we're about to acquire.
					File potentialActualPortFile = new File(
							portFilename.toString());
					potentialActualPortFile.delete();

					System.load(m_dsoFilePath);

					do {
						// wait for the library to write out the actual port
						// number
						File f_port_file = new File(portFilename.toString());
						if (f_port_file.exists()) {
							br = new BufferedReader(new FileReader(f_port_file));

							temp = br.readLine();

							s_isPortLoaded = true;
						} else {
							Thread.sleep(INIT_STORAGE_SLEEP_TIME);
						}

						numberOfTries++;
					} while (!s_isPortLoaded
							&& numberOfTries < ACTUAL_PORT_RETRY_LIMIT);

					// Afterwards
					if (temp != null) {
						port_ = Integer.parseInt(temp);
					}

					s_isNativeLoaded = true;
					NativeInterface2.s_storageLoadError = false;

				} else {
					s_isNativeLoaded = false;
					NativeInterface2.s_storageLoadError = true;
				}
			} catch (Throwable t) {
				s_isNativeLoaded = false;
				NativeInterface2.s_storageLoadError = true;
				throw t;

			} finally {
				if (ps != null) {
					ps.close();
				}
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {

					}
				}
			}

		} else {
			s_isNativeLoaded = true;
			NativeInterface2.s_storageLoadError = false;
		}

		return port_;

	}

	/**
	 * Get the resource stream
	 *
	 * @param resourceName_
	 *            the resource name
	 *
	 * @return the resource stream
	 */
	protected InputStream getResourceStream(String resourceName_) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InputStream is = null;

		if (null != cl) {
			is = cl.getResourceAsStream(resourceName_);
		}

		// fall back to this class's loader
		if (null == is) {

			cl = NativeInterface2.class.getClassLoader();

			if (null != cl) {
				is = cl.getResourceAsStream(resourceName_);
			}

			if (null == is) {
				is = NativeInterface2.class.getResourceAsStream(resourceName_);
			}

		}
		return is;
	}

	/**
	 * check the ending content of a SB
	 *
	 * @param sb_
	 *            the SB
	 * @param valueToCheck_
	 *            the ending content to check
	 *
	 * @return the result of the check
	 */
	protected boolean endsWith(StringBuffer sb_, String valueToCheck_) {
		int segment = sb_.length() - valueToCheck_.length();
		boolean result = false;

		if (segment > -1) {
			result = sb_.substring(segment, sb_.length()).equals(valueToCheck_);
		}

		return result;
	}

	/**
	 * Append a path separator if the path doesn't already end with one
	 *
	 * @param path_
	 *            the path
	 * @return the same buffer
	 */
	protected StringBuffer makeRelativePath(StringBuffer path_) {
		if (!endsWith(path_, "/") && !endsWith(path_, "\\")) {
			path_.append(File.separatorChar);
		}

		return path_;
	}

	/**
	 * Copy a stream to a file; both are closed afterwards
	 *
	 * @param source
	 *            the source stream
	 * @param destination_is_
	 *            the destination file path
	 */
	protected void copyFile(InputStream source, StringBuffer destination_is_) {
		byte[] buf = new byte[COPY_BUFFER_SZ];
		int i = 0;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(destination_is_.toString());

			while ((i = source.read(buf)) > 0) {

				fos.write(buf, 0, i);

			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {

				}
			}

			if (source != null) {
				try {
					source.close();
				} catch (Exception e) {

				}
			}
		}

	}

	/**
	 * Compute the checksum of a stream
	 *
	 * @param stream_
	 *            the stream to check
	 *
	 * @return the checksum
	 */
	protected static long calculateChecksum(InputStream stream_) {
		long checksum = 0;

		try {
			for (int i = stream_.read(); i > -1; i = stream_.read()) {
				boolean highbit = ((checksum & UPPER_BIT_LONG) != 0);

				// for each byte, XOR it in to our checksum after having shifted
				// it over
				// one place to the left, putting the leftside bit in the
				// rightside as
				// we shift over...
				checksum <<= 1;

				if (highbit) {
					checksum |= BIT_MASK;
				}

				checksum = checksum ^ i;
			}
		} catch (Exception e) {

		} finally {

			try {
				stream_.close();
			} catch (Exception nothing_) {
				// nothing
			}
		}

		return checksum;
	}

	/**
	 * Return the instance of this singleton class
	 *
	 * @param firmware_version_
	 *            the firmware version # to get
	 * @param cc_
	 *            the CConn
	 * @return the singleton instance
	 */
	public static synchronized NativeInterface2 getInstance(
			String firmware_version_, CConn cc_) {
		if (null == s_instance) {
			try {
				s_instance = new NativeInterface2(firmware_version_, cc_);
			} catch (Throwable t) {
				if (vlog.isErrorLoggingEnabled()) {
					vlog.error("Error downloading the DLL/SO...");
					vlog.error(t);
				}

				s_instance = null;
				NativeInterface2.s_storageLoadError = true;
				s_isNativeLoaded = false;
			}
		}

		return s_instance;
	}

	/**
	 * Clear and reset
	 */
	public static void clearInstance() {

		NativeInterface2.s_storageLoadError = false;
		s_isNativeLoaded = false;

	}

	/**
	 * Flag indicating storage load error
	 *
	 * @return the flag state
	 */
	public static boolean hasStorageFailedToLoad() {
		return NativeInterface2.s_storageLoadError;
	}

	/**
	 * Flag to indicate whether the storage is loaded
	 *
	 * @return the flag state
	 */
	public static boolean isLoaded() {
		return s_isNativeLoaded;
	}

	/**
	 * Install a file from the pilot
	 *
	 * @param pilotUrl_
	 *            the pilot URL
	 * @param firmwareVersion_
	 *            the firmware version #
	 * @param httpProtocol_
	 *            the protocol
	 * @param pilotPortNumber_
	 *            the port #
	 * @param fileName_
	 *            the name of the file to get
	 * @param cc_
	 *            the CConn
	 *
	 * @throws Exception
	 */
	protected void installFileFromPilot(String pilotUrl_,
			String firmwareVersion_, String httpProtocol_,
			int pilotPortNumber_, String fileName_, CConn cc_)
			throws Exception {

		StringBuffer java_dir_bufp = StringBufferPool.getInstance("/");

		java_dir_bufp.append("Java/");

		long checksum1 = 0, checksum2 = 1;
		URL url = null;

		java_dir_bufp.append(fileName_);

		if (vlog.isDebugLoggingEnabled()) {
			vlog.debug("pilot_url: '" + pilotUrl_ + "' firmware_version: '"
					+ firmwareVersion_ + "' port: " + pilotPortNumber_
					+ " file_name: '" + fileName_ + "'");
		}

		if (NativeInterface2.s_isSSLConnection) {
			System.setProperty("java.protocol.handler.pkgs",
					"javax.net.ssl");

			SSLContext sc = SSLContext.getInstance("SSL");

			TrustManager[] trustAllCerts = new TrustManager[1];

			trustAllCerts[0] = new ServerEgninesTrustManager(cc_);

			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			HostnameVerifier hv = new HostnameVerifier() {
				public boolean verify(String urlHostName, SSLSession session) {
					return true;
				}
			};

			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		}

		if (vlog.isDebugLoggingEnabled()) {
			vlog.debug("Connecting to Pilot: '" + java_dir_bufp.toString()
					+ "'");
		}

		url = new URL(httpProtocol_, pilotUrl_, pilotPortNumber_,
				java_dir_bufp.toString());

		if (vlog.isDebugLoggingEnabled()) {
			vlog.debug("URL is == " + url.toString());
		}

		// create folder in home dir of user
		StringBuffer workingDir_buf = Helper.getUserHomeDir();

		makeRelativePath(workingDir_buf);

		workingDir_buf.append(firmwareVersion_);

		deleteAllFiles(workingDir_buf.toString());

		File file = new File(workingDir_buf.toString());
		if (!file.isDirectory()) {
			if (file.exists()) {
				NativeInterface2.s_storageLoadError = true;
				return;
			} else {
				file.mkdirs();
			}

		}

		StringBuffer workingFolderPath_buf = createWorkingFolder(workingDir_buf);

		m_storagePath = workingFolderPath_buf.toString();
		makeRelativePath(workingFolderPath_buf);
		workingFolderPath_buf.append(fileName_);

		m_dsoFilePath = workingFolderPath_buf.toString();

		// check whether we actually need to download the DLL by
		// comparing checksums if the file already exists
		File f = new File(workingFolderPath_buf.toString());

		if (f.exists()) {
			if (!f.isFile()) {
				NativeInterface2.s_storageLoadError = true;
				return;
			}

			checksum1 = calculateChecksum(url.openStream());

			InputStream fis = new FileInputStream(f);

			checksum2 = calculateChecksum(fis);

		}

		// if there's a checksum match, we don't have to download the DLL
		// if there's no match here, it means that the DLL is either newer,
		// different, or just straight out not here...
		if (checksum1 != checksum2) {
			InputStream is = url.openStream();

			copyFile(is, workingFolderPath_buf);

		}
		StringBufferPool.recycle(java_dir_bufp);
		StringBufferPool.recycle(workingFolderPath_buf);

	}

	/**
	 * Delete all files
	 *
	 * @param fullPath_
	 *            the path to delete
	 */
	protected void deleteAllFiles(String fullPath_) {
		File f = new File(fullPath_);

		if (f.exists()) {
			if (f.isDirectory()) {
				String[] fileList = f.list();
				StringBuffer tmp_sb = new StringBuffer();

				for (int i = 0; i < fileList.length; i++) {
					tmp_sb.setLength(0);
					tmp_sb.append(fullPath_);
					makeRelativePath(tmp_sb);
					tmp_sb.append(fileList[i]);
					deleteAllFiles(tmp_sb.toString());
				}
				f.delete();
			} else {
				f.delete();
			}
		}
	}

	/**
	 * @return a random folder name
	 */
	protected String getARandomFolderName() {
		Random random = new Random();
		StringBuffer name_sb = new StringBuffer();
		name_sb.append("C_");
		name_sb.append(random.nextInt());

		return name_sb.toString();
	}

	/**
	 * Create a folder
	 *
	 * @param rootDir_bfp_
	 *            the name
	 *
	 * @return the created path
	 */
	protected StringBuffer createWorkingFolder(StringBuffer rootDir_bfp_) {
		// create folder with random name in above folder
		StringBuffer tmp_sb_ = new StringBuffer();

		int num = 0;

		while (num == 0) {
			tmp_sb_.setLength(0);
			tmp_sb_.append(rootDir_bfp_);

			makeRelativePath(tmp_sb_);

			tmp_sb_.append(getARandomFolderName());
			File f = new File(tmp_sb_.toString());

			if (!f.exists()) {
				f.mkdir();
				num = 1;
			}
		}

		return tmp_sb_;

	}

	/**
	 * Install from local copy
	 *
	 * @param firmwareVersion_
	 *            the firmware version to replicate
	 * @param fileName_
	 *            the local file name
	 *
	 * @throws Throwable
	 */
	protected void installFromLocal(String firmwareVersion_, String fileName_)
			throws Throwable {
		PrintStream ps = null;

		try {
			String userDir = System.getProperty("user.home", "").trim();
			int ndx = userDir.indexOf(File.pathSeparatorChar);

			if (ndx > -1) {
				userDir = userDir.substring(0, ndx).trim();
			}

			if (userDir.length() > 0) {
				StringBuffer tmp_sb = new StringBuffer(userDir);
				makeRelativePath(tmp_sb);

				tmp_sb.append(firmwareVersion_);

				deleteAllFiles(tmp_sb.toString());

				File f_home = new File(tmp_sb.toString());

				if (f_home.isDirectory() || !f_home.exists()) {
					if (!f_home.exists()) {
						f_home.mkdirs();
					}
					StringBuffer workingDir_buf = createWorkingFolder(tmp_sb);

					makeRelativePath(workingDir_buf);

					m_storagePath = workingDir_buf.toString();

					workingDir_buf.append(fileName_);

					m_dsoFilePath = workingDir_buf.toString();

					long checksum1 = 0, checksum2 = 1;

					checksum1 = calculateChecksum(getResourceStream(fileName_));

					checksum2 = checksum1 + 1;

					File f = new File(m_dsoFilePath);

					if (f.exists()) {
						if (f.isFile()) {
							InputStream fis = null;

							try {
								fis = new FileInputStream(f);

								checksum2 = calculateChecksum(fis);

							} catch (Exception e) {
								checksum2 = checksum1 + 1;
							}

						} else {
							NativeInterface2.s_storageLoadError = true;
						}
					} else {
						checksum2 = checksum1 + 1;
					}

					if (checksum1 != checksum2) {

						InputStream stream = getResourceStream(fileName_);

						copyFile(stream, workingDir_buf);

					}

				}

			}
		} catch (Throwable t) {
			throw t;

		} finally {
			if (ps != null) {
				ps.close();
			}
		}

	}

}
