/*
 * Swing component that embeds a vt320 emulation in a SwingTerminal for the serial console. Text
 * from the connection enters through append. Bytes that the emulation produces from keystrokes go
 * to sendkeys, which sends them one char at a time through cc.onSerialKeypress. keyPressed sends
 * Esc, Backspace and Delete directly. Other key events reach the terminal only when the connection
 * state is 1, the keyboard is enabled and the viewer is not view-only, and each such event
 * refreshes the timeout first. Every key event is consumed.
 */
package com.dalrator.mahogany;

import com.dalrator.kvm.LogWriter;

import de.mud.terminal.SwingTerminal;
import de.mud.terminal.vt320;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JComponent;

public class SerialTerminal extends JComponent implements KeyListener {

    static LogWriter vlog = new LogWriter(SerialTerminal.class
            .getName());

    private vt320             emulation;

    private SwingTerminal     terminal;

    private final char        BS_CHAR        = '\b';
    private final char        ESCAPE_CHAR    = 27;
    private final char        DELETE_CHAR    = 127;

    protected ViewportFrame   m_viewport;

    protected MasterThread    m_masterThread;

    protected CConn           cc;

    public SerialTerminal(CConn cc) {
        if (vlog.isDebugLoggingEnabled()) {
            vlog.debug("SerialTerminal - constructor.");
        }

        // Pass the CConn
        this.cc = cc;
        m_masterThread = null;
        m_viewport = null;

        // Mahogany uses 80 x 36 mode for the console
        emulation = new vt320(80, 36) {
            // Output the emulation generates for typed keys is routed to the connection instead of
            // being written anywhere else.
            public void write(byte[] bytes) {
                sendkeys(bytes);
            }
        };

        terminal = new SwingTerminal(emulation, new Font("Monospaced",
                Font.PLAIN, 13));

        setLayout(new BorderLayout());
        // Placed WEST, so the terminal keeps its preferred width instead of stretching with the
        // component.
        add(terminal, BorderLayout.WEST);

        // The component listens to its own key events; recycle removes this listener.
        addKeyListener(this);
    }

    private void writeObject(ObjectOutputStream output) throws IOException {
        throw new NotSerializableException("Not serializable");
    }

    private void readObject(ObjectInputStream input) throws IOException {
        throw new NotSerializableException("Not serializable");
    }

    /** set the viewport */
    public void setViewport(ViewportFrame v) {
        m_viewport = v;
    }

    /**
     * Call this method when the terminal is no longer used.
     */
    public void recycle() {
        removeKeyListener(this);
    }

    /** Writes the given characters to the terminal emulation. */
    public void append(char[] msg) {
        emulation.putString(new String(msg));
    }

    /** Sends each byte to the connection as a serial key press. */
    public void sendkeys(byte[] bytes) {
        if (vlog.isDebugLoggingEnabled()) {
            vlog.debug("SerialTerminal sending " + bytes.length + " chars");
        }
        for (int i = 0; i < bytes.length; i++) {
            char keyChar = (char) bytes[i];
            cc.onSerialKeypress(keyChar, 0, 0, true);
        }
    }

    public void keyTyped(KeyEvent evt) {

        // Ignore ESC, BS and DEL
        if (evt.getKeyChar() == ESCAPE_CHAR) {
            if (vlog.isDebugLoggingEnabled()) {
                vlog.debug("ESC key typed");
            }
        } else if (evt.getKeyChar() == BS_CHAR) {
            if (vlog.isDebugLoggingEnabled()) {
                vlog.debug("BS key typed");
            }
        } else if (evt.getKeyChar() == DELETE_CHAR) {
            if (vlog.isDebugLoggingEnabled()) {
                vlog.debug("DEL key typed");
            }
        } else {
            if (vlog.isDebugLoggingEnabled()) {
                vlog.debug("Serial Key typed: " + evt.getKeyChar());
            }

            // The lock is the class object, shared by every terminal instance, so key handling in
            // all of them is serialized.
            synchronized (SerialTerminal.class) {
                if (cc.state() == 1) {
                    if (cc.isKeyboardEnabled()) {
                        if (!cc.viewer.viewOnly.getValue()) {
                            cc.updateTimeoutThread();
                            terminal.keyTyped(evt);
                        }
                    }
                }
            }
        }

        evt.consume();
    }

    public void keyPressed(KeyEvent evt) {

        // Map BS, Delete and ESC properly
        if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
            // These three keys are sent without the state, keyboard or view-only checks: Esc sends
            // 27, Backspace sends 127 and Delete sends '\b'.
            cc.onSerialKeypress(ESCAPE_CHAR, 0, 0, true);
        } else if (evt.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            cc.onSerialKeypress(DELETE_CHAR, 0, 0, true);
        } else if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            cc.onSerialKeypress(BS_CHAR, 0, 0, true);
        } else {
            if (vlog.isDebugLoggingEnabled()) {
                vlog.debug("Serial Key pressed.");
            }

            synchronized (SerialTerminal.class) {
                if (cc.state() == 1) {
                    if (cc.isKeyboardEnabled()) {
                        if (!cc.viewer.viewOnly.getValue()) {
                            cc.updateTimeoutThread();
                            terminal.keyPressed(evt);
                        }
                    }
                }
            }
        }

        // Consuming the event stops the component's default key handling from acting on it as
        // well.
        evt.consume();
    }

    /**
     * Unlike the other two handlers, releases get no special-key filtering and pass straight to
     * the checks.
     */
    public void keyReleased(KeyEvent evt) {
        if (vlog.isDebugLoggingEnabled()) {
            vlog.debug("Serial Key released.");
        }

        synchronized (SerialTerminal.class) {
            if (cc.state() == 1) {
                if (cc.isKeyboardEnabled()) {
                    if (!cc.viewer.viewOnly.getValue()) {
                        cc.updateTimeoutThread();
                        terminal.keyReleased(evt);
                    }
                }
            }
        }

        evt.consume();
    }
}
