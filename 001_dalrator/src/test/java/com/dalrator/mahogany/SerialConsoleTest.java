/*
 * Two independent checks of the serial console. In the first, serve runs on a daemon thread as the
 * peer and appends each received key character to a StringBuffer that the test thread reads;
 * screenLine reads the terminal's screen through reflection, and the test polls it until the
 * prompt appears and then until the echo of a typed key appears. In the second, an anonymous CConn
 * with no socket records every character SerialTerminal hands to onSerialKeypress. Both tests feed
 * key events straight into SerialTerminal.
 */
package com.dalrator.mahogany;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrator.mahogany.SessionTest.Appliance.le;

import de.mud.terminal.vt320;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The serial console session: the viewer opens console port 0 of a peer playing the appliance,
 * the peer's console output shows in the terminal and a typed key goes out as SerialKeyPress; and
 * the keys SerialTerminal maps itself.
 */
class SerialConsoleTest {

    /**
     * Builds a little-endian frame of 5 + n bytes: the tag 0x61, the text length as a 4-byte int,
     * then the text bytes; "login: " gives 5 + 7 = 12 bytes. The length counts chars, so it
     * matches the byte count only for single-byte text such as these ASCII strings.
     */
    static byte[] consoleOutput(String text) {
        return le(5 + text.length()).put((byte)0x61).putInt(text.length()).put(text.getBytes()).array();
    }

    /** Token channel, then console port 0: handshake replies, a prompt, and the echo of each key. */
    static void serve(ServerSocket server, StringBuffer keys) {
        // Serves one connection at a time on this thread, so the token connection is finished
        // before the console connection is accepted.
        try {
            while (true) {
                Socket s = server.accept();
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                byte[] pre = new byte[8];
                in.readFully(pre);
                // Token connection: the 48 credential bytes are read and ignored, 0 is always
                // answered, and one request byte of 1 gets a 20-byte all-zero token; the loop then
                // waits for the next connection.
                if (pre[1] == 0x20) {
                    in.readFully(new byte[48]);
                    out.write(0);
                    if (in.read() == 1)
                        out.write(new byte[20]);
                    continue;
                }
                // Any other preamble, or a missing 0xDD byte, ends the peer thread.
                if (pre[1] != 0x21 || in.readUnsignedByte() != 0xDD)
                    return;
                ByteBuffer h = le(20);
                in.readFully(h.array());
                // The first header int is skipped; the four ints after it are read left to right
                // and summed with the 128 trailing bytes, so the whole login body is consumed
                // without being parsed.
                h.getInt();
                in.readFully(new byte[h.getInt() + h.getInt() + h.getInt() + h.getInt() + 128]);
                out.write(le(33).put((byte)0xC8).put(String.format("%-32s", "stand kvms lbw").getBytes()).array());
                out.write(le(14).put((byte)0xC5).putInt(0x000080E7).put((byte)5).put((byte)0)
                        .put((byte)0x83).put((byte)0).put("admin".getBytes()).array());
                out.write(le(22).put((byte)0x62).put((byte)1).put("admin".getBytes()).array());
                // The prompt is the first console text, which puts "login:" on row 0 once trimmed.
                out.write(consoleOutput("login: "));
                while (true) {
                    // Each client message starts with a one-byte id; an unknown id or end of
                    // stream stops the peer.
                    int id = in.readUnsignedByte();
                    if (id == 0x71) {
                        byte[] b = new byte[8];
                        in.readFully(b);
                        // The character is the eighth byte after the id; it is recorded and
                        // written back as console output, so the screen shows it only if the round
                        // trip worked.
                        keys.append((char)b[7]);
                        out.write(consoleOutput(String.valueOf((char)b[7])));
                    } else if (id == 0x72 || id == 0xD4) {
                        // These two ids carry 9 and 7 bytes respectively and are skipped so the
                        // stream stays aligned.
                        in.readFully(new byte[id == 0x72 ? 9 : 7]);
                    } else {
                        return;
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads the private emulation field of SerialTerminal; trim strips the prompt's trailing
     * space, which is why the tests compare against "login:" and not "login: ".
     */
    static String screenLine(SerialTerminal st, int row) throws Exception {
        Field f = SerialTerminal.class.getDeclaredField("emulation");
        f.setAccessible(true);
        return ((vt320)f.get(st)).getLine(row).trim();
    }

    @Test
    void consoleOutputShowsAndATypedKeyIsSentAsSerialKeyPress() throws Exception {
        // The test is skipped, not failed, when no display is available.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        StringBuffer keys = new StringBuffer();
        SessionTest.TestViewer viewer = new SessionTest.TestViewer();
        // Port 0 picks a free port; the socket is bound to loopback only and is closed by
        // try-with-resources, which also ends serve's accept.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> serve(server, keys));
            peer.setDaemon(true);
            peer.start();
            viewer.server.setParam("127.0.0.1");
            viewer.port.setParam(String.valueOf(server.getLocalPort()));
            viewer.user.setParam("admin");
            viewer.password.setParam("secret");
            // Serial port 0 makes the viewer open the console connection that serve answers.
            viewer.serialPort.setParam("0");
            Thread session = new Thread(viewer, "viewer-main");
            session.start();
            // waitFor returns silently on timeout, so the asserts that follow are the real checks;
            // exceptions thrown while the terminal is not yet built count as not ready.
            SessionTest.waitFor(() -> {
                try {
                    return viewer.getCConn() != null && viewer.getCConn().m_serialTerminal != null
                            && screenLine(viewer.getCConn().m_serialTerminal, 0).equals("login:");
                } catch (Exception e) {
                    return false;
                }
            }, 15000);
            SerialTerminal st = viewer.getCConn().m_serialTerminal;
            assertEquals("login:", screenLine(st, 0));
            assertTrue(viewer.getCConn().viewport.isShowing());

            // keyTyped runs on the event dispatch thread, where Swing handlers expect to be
            // called.
            SwingUtilities.invokeAndWait(() -> st.keyTyped(new KeyEvent(st, KeyEvent.KEY_TYPED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'r')));
            SessionTest.waitFor(() -> {
                try {
                    return screenLine(st, 0).equals("login: r");
                } catch (Exception e) {
                    return false;
                }
            }, 15000);
            // keys holds exactly "r", proving the key went out once and not more.
            assertEquals("r", keys.toString());
            assertEquals("login: r", screenLine(st, 0));
            viewer.getCConn().close();
            session.join(15000);
        }
    }

    @Test
    void escapeBackspaceAndDeleteAreSentOnceAsEscDelAndBs() {
        StringBuilder sent = new StringBuilder();
        // The instance initializer puts the connection in the normal state with the keyboard
        // enabled, which lets key presses reach onSerialKeypress without a server.
        CConn cc = new CConn(new MahoganyViewer()) {
            {
                state_ = RFBSTATE_NORMAL;
                m_isKeyboardEnabled = true;
            }

            public void onSerialKeypress(char c, int modifiers, int reserved, boolean sendTyped) {
                sent.append(c);
            }
        };
        SerialTerminal st = new SerialTerminal(cc);
        // Each row pairs a key code with the character AWT would type for it.
        int[][] keys = { { KeyEvent.VK_ESCAPE, 27 }, { KeyEvent.VK_BACK_SPACE, 8 }, { KeyEvent.VK_DELETE, 127 } };
        for (int[] k : keys) {
            // A key's press is followed by its typed character, as AWT delivers them.
            st.keyPressed(new KeyEvent(st, KeyEvent.KEY_PRESSED, 0, 0, k[0], (char)k[1]));
            st.keyTyped(new KeyEvent(st, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, (char)k[1]));
        }
        // Escape arrives as ESC, Backspace as DEL (127) and Delete as BS (8). Three characters
        // from six events mean that each press and typed pair is sent once.
        assertEquals("\u001b\u007f\b", sent.toString());
    }
}
