/*
 * Stand-in for the terminal library de.mud.terminal (class vt320), which no package registry
 * serves. Written for this project from its one caller, com.dalrator.mahogany.SerialTerminal:
 * only the members it calls or overrides, plus the screen buffer that SwingTerminal paints.
 */
package de.mud.terminal;

/**
 * A screen buffer of columns by rows characters fed by putString, which interprets the
 * control characters and VT100/VT320 escape sequences a console sends. Bytes meant for the host
 * (typed keys) go out through write, which the user of the emulator overrides.
 */
public abstract class vt320 {

    private final int      columns;

    private final int      rows;

    private final char[][] screen;

    private int            cursorColumn;

    private int            cursorRow;

    /** 0 = plain text, 1 = after ESC, 2 = inside ESC [ ... */
    private int            state;

    private final StringBuilder params = new StringBuilder();

    /** Repainted after each change of the buffer; set by SwingTerminal. */
    java.awt.Component     display;

    public vt320(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        screen = new char[rows][columns];
        for (int i = 0; i < rows; i++) {
            java.util.Arrays.fill(screen[i], ' ');
        }
    }

    /** Sends bytes to the host. */
    public abstract void write(byte[] b);

    /** Puts host output (text and escape sequences) into the screen buffer. */
    public void putString(String s) {
        synchronized (this) {
            for (int i = 0; i < s.length(); i++) {
                putChar(s.charAt(i));
            }
        }
        if (display != null) {
            display.repaint();
        }
    }

    /** Returns one row of the screen buffer as text. */
    public synchronized String getLine(int row) {
        return new String(screen[row]);
    }

    int getColumns() {
        return columns;
    }

    int getRows() {
        return rows;
    }

    int getCursorColumn() {
        return cursorColumn;
    }

    int getCursorRow() {
        return cursorRow;
    }

    private void putChar(char c) {
        if (state == 1) {
            if (c == '[') {
                state = 2;
                params.setLength(0);
            } else {
                // Other escape sequences (character sets, keypad modes) change nothing here.
                state = 0;
            }
            return;
        }
        if (state == 2) {
            if ((c >= '0' && c <= '9') || c == ';' || c == '?') {
                params.append(c);
            } else {
                state = 0;
                csi(c);
            }
            return;
        }
        switch (c) {
        case 27:
            state = 1;
            break;
        case '\r':
            cursorColumn = 0;
            break;
        case '\n':
        case 11:
        case 12:
            lineFeed();
            break;
        case '\b':
            if (cursorColumn > 0) {
                cursorColumn--;
            }
            break;
        case '\t':
            cursorColumn = Math.min(columns - 1, (cursorColumn / 8 + 1) * 8);
            break;
        default:
            if (c < ' ' || c == 127) {
                // BEL and other control characters are not shown.
                break;
            }
            if (cursorColumn >= columns) {
                cursorColumn = 0;
                lineFeed();
            }
            screen[cursorRow][cursorColumn++] = c;
        }
    }

    private void lineFeed() {
        if (cursorRow < rows - 1) {
            cursorRow++;
        } else {
            System.arraycopy(screen, 1, screen, 0, rows - 1);
            screen[rows - 1] = new char[columns];
            java.util.Arrays.fill(screen[rows - 1], ' ');
        }
    }

    /** Returns parameter n of the current sequence, or def when it is absent or 0. */
    private int param(int n, int def) {
        String[] p = params.toString().replace("?", "").split(";", -1);
        if (n >= p.length || p[n].length() == 0) {
            return def;
        }
        int v = Integer.parseInt(p[n]);
        return v == 0 ? def : v;
    }

    private void csi(char c) {
        switch (c) {
        case 'A':
            cursorRow = Math.max(0, cursorRow - param(0, 1));
            break;
        case 'B':
            cursorRow = Math.min(rows - 1, cursorRow + param(0, 1));
            break;
        case 'C':
            cursorColumn = Math.min(columns - 1, cursorColumn + param(0, 1));
            break;
        case 'D':
            cursorColumn = Math.max(0, Math.min(columns - 1, cursorColumn) - param(0, 1));
            break;
        case 'G':
            cursorColumn = Math.min(columns, param(0, 1)) - 1;
            break;
        case 'd':
            cursorRow = Math.min(rows, param(0, 1)) - 1;
            break;
        case 'H':
        case 'f':
            cursorRow = Math.min(rows, param(0, 1)) - 1;
            cursorColumn = Math.min(columns, param(1, 1)) - 1;
            break;
        case 'J':
            erase(param(0, 0));
            break;
        case 'K':
            eraseLine(cursorRow, param(0, 0));
            break;
        default:
            // Attributes (m), modes (h, l) and the rest do not change the characters.
            break;
        }
    }

    /** Erases the screen: 0 from the cursor to the end, 1 from the start to the cursor, 2 all. */
    private void erase(int mode) {
        eraseLine(cursorRow, mode);
        for (int r = 0; r < rows; r++) {
            if ((mode == 0 && r > cursorRow) || (mode == 1 && r < cursorRow) || mode == 2) {
                java.util.Arrays.fill(screen[r], ' ');
            }
        }
    }

    /** Erases a line: 0 from the cursor to the end, 1 from the start to the cursor, 2 all. */
    private void eraseLine(int row, int mode) {
        int col = Math.min(columns - 1, cursorColumn);
        if (mode == 0) {
            java.util.Arrays.fill(screen[row], col, columns, ' ');
        } else if (mode == 1) {
            java.util.Arrays.fill(screen[row], 0, col + 1, ' ');
        } else if (mode == 2) {
            java.util.Arrays.fill(screen[row], ' ');
        }
    }
}
