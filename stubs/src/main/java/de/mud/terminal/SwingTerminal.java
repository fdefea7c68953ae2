/*
 * Stand-in for the terminal library de.mud.terminal (class SwingTerminal), which no package
 * registry serves. Written for this project from its one caller, com.dalrator.mahogany.SerialTerminal:
 * the constructor and the three key methods it calls, and the painting of the vt320 buffer.
 */
package de.mud.terminal;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;

/**
 * Paints the screen buffer of a vt320, one cell per character, and turns the key events handed
 * to it into the bytes a VT320 sends to the host (vt320.write).
 */
public class SwingTerminal extends JComponent {

    private final vt320 buffer;

    public SwingTerminal(vt320 buffer, Font font) {
        this.buffer = buffer;
        setFont(font);
        setFocusable(false);
        buffer.display = this;
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        return new Dimension(buffer.getColumns() * fm.charWidth('M'), buffer.getRows()
                * fm.getHeight());
    }

    protected void paintComponent(Graphics g) {
        FontMetrics fm = g.getFontMetrics(getFont());
        int w = fm.charWidth('M');
        int h = fm.getHeight();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(getFont());
        synchronized (buffer) {
            int col = Math.min(buffer.getColumns() - 1, buffer.getCursorColumn());
            g.setColor(Color.GRAY);
            g.fillRect(col * w, buffer.getCursorRow() * h, w, h);
            g.setColor(Color.LIGHT_GRAY);
            for (int r = 0; r < buffer.getRows(); r++) {
                char[] line = buffer.getLine(r).toCharArray();
                for (int c = 0; c < line.length; c++) {
                    g.drawChars(line, c, 1, c * w, r * h + fm.getAscent());
                }
            }
        }
    }

    /** Sends a typed character; Enter is sent as carriage return. */
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (c == KeyEvent.CHAR_UNDEFINED) {
            return;
        }
        if (c == '\n') {
            c = '\r';
        }
        buffer.write(String.valueOf(c).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Sends the escape sequence of a cursor, editing or function key. */
    public void keyPressed(KeyEvent e) {
        String seq;
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP:
            seq = "\u001b[A";
            break;
        case KeyEvent.VK_DOWN:
            seq = "\u001b[B";
            break;
        case KeyEvent.VK_RIGHT:
            seq = "\u001b[C";
            break;
        case KeyEvent.VK_LEFT:
            seq = "\u001b[D";
            break;
        case KeyEvent.VK_HOME:
            seq = "\u001b[1~";
            break;
        case KeyEvent.VK_INSERT:
            seq = "\u001b[2~";
            break;
        case KeyEvent.VK_END:
            seq = "\u001b[4~";
            break;
        case KeyEvent.VK_PAGE_UP:
            seq = "\u001b[5~";
            break;
        case KeyEvent.VK_PAGE_DOWN:
            seq = "\u001b[6~";
            break;
        case KeyEvent.VK_F1:
            seq = "\u001bOP";
            break;
        case KeyEvent.VK_F2:
            seq = "\u001bOQ";
            break;
        case KeyEvent.VK_F3:
            seq = "\u001bOR";
            break;
        case KeyEvent.VK_F4:
            seq = "\u001bOS";
            break;
        default:
            // Printable characters arrive through keyTyped.
            return;
        }
        buffer.write(seq.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void keyReleased(KeyEvent e) {
    }
}
