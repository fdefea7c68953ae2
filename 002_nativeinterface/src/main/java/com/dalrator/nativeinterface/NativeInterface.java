package com.dalrator.nativeinterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * JNI Class to access native storage functions.
 * <p>
 * This is a Singleton class.
 *
 */
public final class NativeInterface
{
   /** Name of native library. */
   public static final String   LIBRARY_NAME = "mahogany_w32";
   
   /** Size of buffer for copying Resource stream. */
   public static final int   COPY_BUFFER_SZ = 8192;
   
   /** Singleton instance. */
   protected static NativeInterface s_instance = null;
   
   /** True if exception occurred loading native lib or if native lib is missing. */
   protected static boolean s_storageLoadError = false;
   
   /** Flag if native lib exists. */
   protected static boolean s_nativeLibraryExists = false;
   
   /**
    * Gets the Singleton instance.
    * 
    * @return NativeInterface if successful, null otherwise.
    */
   public static synchronized NativeInterface getInstance()
   {
      // Lazy creation under the class lock. After a failed load s_instance stays null, so every
      // later call runs the constructor and tries the load again.
      if (s_instance == null) 
      {
         try {
            s_instance = new NativeInterface();
         }
         catch (Throwable t) {
            s_instance = null;
            // Records the failure for hasStorageFailedToLoad(). Callers see only a null return.
            s_storageLoadError = true;
         }
      }
      return s_instance;
   }
   
   /**
    * Clears exception state.
    */
   public static void clearInstance()
   {
      // Resets only the error flag. An instance that already loaded is kept.
      s_storageLoadError = false;
   }
   
   /**
    * Flags if the Single ton instance failed to load.
    * 
    * @return true if error occurred on loading, false otherwise.
    */
   public static boolean hasStorageFailedToLoad()
   {
      return s_storageLoadError;
   }
   
   /**
    * Query if the instance is loaded.
    * 
    * @return true if loaded, false otherwise.
    */
   public static boolean isLoaded()
   {
      // This can trigger the load, including the copy to the home directory.
      return getInstance() != null;
   }
   
   /**
    * Creates the instance and loads the library.  If the library is not
    * already loaded, it is copied from the resources into the user's home
    * directory and loaded from there.
    * 
    * @throws Throwable From load failure.
    */
   protected NativeInterface() throws Throwable
   {
      try {
         // Once any instance has loaded the library in this JVM, a new instance skips the check.
         if (s_nativeLibraryExists)
            return;
            
         // Succeeds only if the native library is already loaded.
         isLibraryResident();
         // Reached only when the native call is already bound. An unbound native method throws
         // UnsatisfiedLinkError, which sends control to the fallback below.
         s_nativeLibraryExists = true;
         
      } catch (Throwable t) {
         try {
            // Finds user's local dir
            String localDir = System.getProperty("user.home", "").trim();
            
            // If several directories are listed, use only the first one.
            int ix = localDir.indexOf(File.pathSeparatorChar);
            // With ':' as the separator, "/home/a:/opt" becomes "/home/a".
            if (ix > -1)
               localDir = localDir.substring(0, ix).trim();
            
            // With no home directory nothing is copied or loaded, and the original load error
            // is rethrown.
            if (localDir.length() > 0) {
            
               StringBuilder pathName = new StringBuilder(localDir);
               makeRelativePath(pathName);
               
               // The name is platform specific, for example "mahogany_w32.dll" on Windows or
               // "libmahogany_w32.so" on Linux. The same name is used for the resource and the
               // file.
               String libName = System.mapLibraryName(LIBRARY_NAME);
                              
               // OK, tack library name to path
               pathName.append(libName);

               // Copy library to local dir
               copyFile(getResourceStream(libName), pathName);

               // Initialize the native methods
               System.load(pathName.toString());
               
               s_nativeLibraryExists = true;
            } else {
               throw t;
            }
            
         } catch (Throwable t2) {
            s_storageLoadError = true;
            // Rethrown so that getInstance() stores null instead of a half-built instance.
            throw t2;
         }
      }
   }
   
   /**
    * Gets the resource input stream.
    * <p>
    * Tries to get the resource stream via the Thread context class loader, 
    * falling back to the class loader via the current class's class loader, 
    * finally falling back to getResourceAsStream() on the current class itself.
    * 
    * @param name
    *           Resource name.
    * @return Resource input stream, null if unable to locate resource
    */
   protected InputStream getResourceStream( String name )
   {
      InputStream is = null;

      // Lookup order is context loader, then this class's loader, then Class.getResourceAsStream.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      if (cl != null) {
         is = cl.getResourceAsStream( name );
      }

      if (is == null) {
         cl = NativeInterface.class.getClassLoader();
         if (cl != null) {
            is = cl.getResourceAsStream( name );
         }

         if (is == null) {
            is = NativeInterface.class.getResourceAsStream( name );
         }
      }

      return is;
   }
   
   /**
    * Checks to see if a given StringBuilder ends with the characters of a String.  
    * <p>
    * Used for testing if path ends with slash or not.
    * 
    * @param fileName StringBuilder of name.
    * @param check    String to test against.
    * @return true if ends with characters, false otherwise.
    */
   protected boolean endsWith( StringBuilder fileName, String check )
   {
      boolean returnValue = false;
      // A negative index means check is longer than the text, so the text cannot end with it.
      int ix = fileName.length() - check.length();
      
      if (ix > -1) {
         String substr = fileName.substring(ix, fileName.length());
         returnValue = substr.equals(check);
      }
         
      return returnValue;
   }
   
   /**
    * Makes the path relative (appends slash or backslash) if needed.
    * 
    * @param pathName StringBuilder of file path.
    * @return the incoming StringBuilder, possibly changed if slash is appended.
    */
   protected StringBuilder makeRelativePath( StringBuilder pathName )
   {
      // A trailing '/' or '\' is accepted. Otherwise the platform separator is added, so
      // "C:\Users\a" becomes "C:\Users\a\".
      if (!endsWith(pathName, "/") && !endsWith(pathName, "\\")) {
         pathName.append(File.separatorChar);
      }
      return pathName;
   }
   
   /**
    * Copies file to specified path.  Errors are ignored.
    * 
    * @param inStream   Source stream.
    * @param pathName   Path to write.
    */
   protected void copyFile( InputStream inStream, StringBuilder pathName )
   {
      FileOutputStream os = null;
      try {
         byte[] buffer = new byte[COPY_BUFFER_SZ];
         
         // Any file already at this path is overwritten.
         os = new FileOutputStream(pathName.toString());
         
         // read() returns -1 at end of stream, which ends the loop.
         int xferred = inStream.read(buffer);
         while (xferred > 0) {
            os.write(buffer, 0, xferred);
            xferred = inStream.read(buffer);
         }
            
      } catch (Exception ex) {
         
      } finally {
         if (os != null) {
            // Both streams are closed and close errors are ignored, so this method never throws.
            try { os.close(); } 
            catch (Exception ex) { }
         }
         if (inStream != null) {
            try { inStream.close(); } 
            catch (Exception ex) { }
         }
      }
   }
   
   /**
    * Is the native library resident? 
    * <p>
    * Fails with an error if the native library is not loaded.
    */
   public native void isLibraryResident();
   
   /**
    * Starts the find drive request.
    * 
    * @param  driveBuffer  Buffer receiving the drive data.
    * @param  maxDrvNameSz Size of the drive buffer.
    * @return Native result value.
    */
   public native int findFirstDrive( byte[] driveBuffer, int maxDrvNameSz );
   
   /**
    * Continues the find drive request.
    * 
    * @param  driveBuffer  Buffer receiving the drive data.
    * @param  maxDrvNameSz Size of the drive buffer.
    * @return Native result value.
    */
   public native int findNextDrive( byte[] driveBuffer, int maxDrvNameSz );
   
   /**
    * Finishes the find drive request.
    */
   public native void findClose();
   
   /**
    * Is the drive ready for requests.
    * 
    * @param driveName Name of drive.
    * @return true if the media is ready, false otherwise.
    */
   public native boolean isDeviceMediaReady( String driveName );
   
   /**
    * Starts the storage connection to a drive.
    * 
    * @param driveIx    Index of the drive.
    * @param targetPath Target path.
    * @param chapKey    Byte Key to connect to drive.
    * @param chapKeyLen Length of Key to connect to drive.
    * @return boolean  True on starting the drive, false otherwise.
    */
    public native boolean startStorageConnection( int driveIx, String targetPath, byte[] chapKey, int chapKeyLen );
    
    /**
     * Stops the previously connected Storage driver.
     * 
     * @return true, success.
     */
    public native boolean stopStorageConnection();
    
    
}
