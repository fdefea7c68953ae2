package com.dalrator.nativeinterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NativeInterface on its stand-in library: getInstance copies the class-path library to the home
 * directory and loads it; the drives are listed, checked and a storage connection started and
 * stopped.
 */
public class NativeInterfaceTest {

    @TempDir
    Path home;

    @Test
    void listsDrivesAndStartsAndStopsAConnection() throws Exception {
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        NativeInterface ni = NativeInterface.getInstance();
        System.setProperty("user.home", realHome);
        assertNotNull(ni);
        assertTrue(new File(home.toFile(), System.mapLibraryName(NativeInterface.LIBRARY_NAME)).isFile());

        List<String> drives = new ArrayList<String>();
        byte[] buf = new byte[256];
        for (int n = ni.findFirstDrive(buf, buf.length); n > 0; n = ni.findNextDrive(buf, buf.length))
            drives.add(new String(buf, 0, n));
        ni.findClose();
        for (String d : drives)
            assertTrue(new File(d).exists(), d);

        assertTrue(ni.isDeviceMediaReady(Files.write(home.resolve("full.img"), new byte[512]).toString()));
        if (!drives.isEmpty()) {
            // The connection opens the drive, as far as this machine lets it be read.
            boolean readable;
            try (FileInputStream in = new FileInputStream(drives.get(0))) {
                readable = true;
            } catch (IOException e) {
                readable = false;
            }
            assertEquals(readable, ni.startStorageConnection(0, "", new byte[0], 0));
            assertEquals(readable, ni.stopStorageConnection());
        }
    }
}
