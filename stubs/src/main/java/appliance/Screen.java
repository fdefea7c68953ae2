/*
 * Part of the KVM appliance stand-in (see Appliance.java): the appliance's own screen. It keeps
 * what the keyboard and mouse sent (the text typed so far, the lock keys, the pointer position
 * and buttons) and draws it into a 640x480, 32 bpp frame with a small 5x7 bitmap font.
 */
package appliance;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Screen {

    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    static final int BPP = 32;

    private static final int SCALE = 2;
    private static final int CELL_W = 6 * SCALE;
    private static final int CELL_H = 9 * SCALE;
    private static final int COLS = WIDTH / CELL_W;
    private static final int TEXT_TOP = 4 * CELL_H;
    private static final int TEXT_ROWS = (HEIGHT - TEXT_TOP) / CELL_H;

    /** 5x7 glyphs for ' '..'~', five column bytes each, bit 0 = top row. */
    private static final String FONT =
        "0000000000" + "00005f0000" + "0007000700" + "147f147f14" + "242a7f2a12" + "2313086462"
        + "3649552250" + "0005030000" + "001c224100" + "0041221c00" + "082a1c2a08" + "08083e0808"
        + "0050300000" + "0808080808" + "0060600000" + "2010080402" + "3e5149453e" + "00427f4000"
        + "4261514946" + "2141454b31" + "1814127f10" + "2745454539" + "3c4a494930" + "0171090503"
        + "3649494936" + "064949291e" + "0036360000" + "0056360000" + "0008142241" + "1414141414"
        + "4122140800" + "0201510906" + "324979413e" + "7e1111117e" + "7f49494936" + "3e41414122"
        + "7f4141221c" + "7f49494941" + "7f09090101" + "3e41415132" + "7f0808087f" + "00417f4100"
        + "2040413f01" + "7f08142241" + "7f40404040" + "7f0204027f" + "7f0408107f" + "3e4141413e"
        + "7f09090906" + "3e4151215e" + "7f09192946" + "4649494931" + "01017f0101" + "3f4040403f"
        + "1f2040201f" + "7f2018207f" + "6314081463" + "0304780403" + "6151494543" + "00007f4141"
        + "0204081020" + "41417f0000" + "0402010204" + "4040404040" + "0001020400" + "2054545478"
        + "7f48444438" + "3844444420" + "384444487f" + "3854545418" + "087e090102" + "081454543c"
        + "7f08040478" + "00447d4000" + "2040443d00" + "007f102844" + "00417f4000" + "7c04180478"
        + "7c08040478" + "3844444438" + "7c14141408" + "081414187c" + "7c08040408" + "4854545420"
        + "043f444020" + "3c4040207c" + "1c2040201c" + "3c4030403c" + "4428102844" + "0c5050503c"
        + "4464544c44" + "0008364100" + "00007f0000" + "0041360800" + "0201020402";

    /** Characters of HID usages 0x04..0x38, plain and shifted (0 = none). */
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz1234567890\n\0\b\t -=[]\\\0;'`,./";
    private static final String SHIFTED = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()\n\0\b\t _+{}|\0:\"~<>?";
    private static final String KEYPAD = "/*-+\n1234567890.";

    private final StringBuilder text = new StringBuilder();
    private byte[] lastKeys = new byte[6];
    private boolean num, caps, scroll;
    private int mouseX = WIDTH / 2, mouseY = HEIGHT / 2, buttons;
    private final int[] pixels = new int[WIDTH * HEIGHT];

    /**
     * Applies an 8-byte HID boot keyboard report (modifiers, 0, six usages). Keys that are new
     * in this report count as pressed. Returns true when a lock key changed the LEDs.
     */
    synchronized boolean keyReport(byte[] r) {
        boolean shift = (r[0] & 0x22) != 0;
        boolean leds = false;
        for (int i = 2; i < 8; i++) {
            int u = r[i] & 0xFF;
            if (u == 0 || contains(lastKeys, r[i])) {
                continue;
            }
            if (u == 0x39) {
                caps = !caps;
                leds = true;
            } else if (u == 0x53) {
                num = !num;
                leds = true;
            } else if (u == 0x47) {
                scroll = !scroll;
                leds = true;
            } else {
                type(u, shift);
            }
        }
        System.arraycopy(r, 2, lastKeys, 0, 6);
        return leds;
    }

    private static boolean contains(byte[] keys, byte k) {
        for (byte b : keys) {
            if (b == k) {
                return true;
            }
        }
        return false;
    }

    private void type(int usage, boolean shift) {
        char c = 0;
        if (usage >= 0x04 && usage <= 0x38) {
            boolean letter = usage <= 0x1D;
            c = (shift ^ (letter && caps) ? SHIFTED : LOWER).charAt(usage - 4);
        } else if (usage >= 0x54 && usage <= 0x63) {
            c = KEYPAD.charAt(usage - 0x54);
            if (usage >= 0x59 && !num) {
                c = 0;
            }
        }
        if (c == '\b') {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
        } else if (c == '\t') {
            text.append("    ");
        } else if (c != 0) {
            text.append(c);
        }
        if (text.length() > 4000) {
            text.delete(0, 1000);
        }
    }

    synchronized void mouseTo(int x, int y) {
        mouseX = Math.max(0, Math.min(WIDTH - 1, x));
        mouseY = Math.max(0, Math.min(HEIGHT - 1, y));
    }

    synchronized void mouseBy(int dx, int dy) {
        mouseTo(mouseX + dx, mouseY + dy);
    }

    /** bit 0 left, bit 1 right, bit 2 middle. */
    synchronized void buttons(int mask) {
        buttons = mask & 7;
    }

    /** LED byte as the KH channel sends it: bit 0 Num, bit 1 Caps, bit 2 Scroll. */
    synchronized int leds() {
        return (num ? 1 : 0) | (caps ? 2 : 0) | (scroll ? 4 : 0);
    }

    /** The frame as BitBlt pixel data: B, G, R, x per pixel, row-major. */
    synchronized byte[] render(String status) {
        java.util.Arrays.fill(pixels, 0x102848);
        fill(0, 0, WIDTH, 3 * CELL_H + 4, 0x304878);
        print(0, 0, "KVM appliance stand-in  " + WIDTH + "x" + HEIGHT, 0xFFFFFF);
        print(0, 1, String.format("pointer %d,%d buttons %s%s%s Num %s Caps %s Scroll %s",
                mouseX, mouseY, (buttons & 1) != 0 ? "L" : "-", (buttons & 4) != 0 ? "M" : "-",
                (buttons & 2) != 0 ? "R" : "-", num ? "on" : "off", caps ? "on" : "off",
                scroll ? "on" : "off"), 0xFFFF80);
        print(0, 2, status, 0x80FF80);
        // Wrap the typed text into rows; only the last rows that fit are shown.
        java.util.List<String> rows = new java.util.ArrayList<>();
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || row.length() == COLS) {
                rows.add(row.toString());
                row.setLength(0);
            }
            if (c != '\n') {
                row.append(c);
            }
        }
        rows.add(row.append('_').toString());
        int first = Math.max(0, rows.size() - TEXT_ROWS);
        for (int i = first; i < rows.size(); i++) {
            print(0, 4 + i - first, rows.get(i), 0xE0E0E0);
        }
        // The pointer: a small arrow, filled when a button is down.
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x <= y / 2 + 1; x++) {
                boolean edge = x == 0 || x == y / 2 + 1 || y == 15;
                if (edge || buttons != 0) {
                    dot(mouseX + x, mouseY + y, edge ? 0xFFFFFF : 0xFF4040);
                }
            }
        }
        ByteBuffer b = ByteBuffer.allocate(WIDTH * HEIGHT * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int p : pixels) {
            b.putInt(p);
        }
        return b.array();
    }

    private void print(int col, int row, String s, int rgb) {
        for (int i = 0; i < s.length() && col + i < COLS; i++) {
            int c = s.charAt(i);
            if (c < 32 || c > 126) {
                c = '?';
            }
            int x0 = (col + i) * CELL_W + 2, y0 = row * CELL_H + 2;
            for (int cx = 0; cx < 5; cx++) {
                int bits = Integer.parseInt(FONT.substring((c - 32) * 10 + cx * 2, (c - 32) * 10 + cx * 2 + 2), 16);
                for (int cy = 0; cy < 7; cy++) {
                    if ((bits & (1 << cy)) != 0) {
                        fill(x0 + cx * SCALE, y0 + cy * SCALE, SCALE, SCALE, rgb);
                    }
                }
            }
        }
    }

    private void fill(int x0, int y0, int w, int h, int rgb) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                dot(x, y, rgb);
            }
        }
    }

    private void dot(int x, int y, int rgb) {
        if (x >= 0 && y >= 0 && x < WIDTH && y < HEIGHT) {
            pixels[y * WIDTH + x] = rgb;
        }
    }
}
