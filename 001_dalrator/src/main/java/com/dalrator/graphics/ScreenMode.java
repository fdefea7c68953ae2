package com.dalrator.graphics;

import com.dalrator.mahogany.DesktopWindow;
import com.dalrator.mahoganyprotocol.Attribute;
import com.dalrator.mahoganyprotocol.Palette;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * This class is the base class of all screen modes such as text mode and
 * graphics mode.
 */
public abstract class ScreenMode {
    /**
     * palette manager
     */
    protected static PaletteMgr s_paletteMgr = new PaletteMgr();

    /**
     * attribute manager
     */
    protected static AttributeMgr s_attributeMgr = new AttributeMgr();

    /**
     * palette and attribute are set
     */
    protected static boolean s_isValidPalette = false;

    /**
     * hexadecimal bit mask
     */
    public static final int NIBBLE_MASK = 0x0000000F;

    /**
     * Two 4-bit pixels share each byte, so shifting a pixel count right by NIBBLE_DIVISOR_SHIFT
     * gives bytes, e.g. 640 >> 1 = 320.
     */
    public static final int BITS_IN_NIBBLE = 4;

    public static final int NIBBLE_SHIFT = 4;

    public static final int NIBBLES_IN_BYTE = 2;

    public static final int NIBBLE_DIVISOR_SHIFT = 1;

    /**
     * bit mask
     */
    public static final int BIT_MASK = 0x01;

    public static final int BIT_SIZE = 1;

    /**
     * maximum font height
     */
    public static final int FONT_MAX_HEIGHT_SIZE = 32; // The largest number of
    // dot pattern an
    // alphanumeric
    // character/font can
    // generate
    /**
     * color sizes
     */
    public static final int BPP_1_COLOR_SIZE = 2;
    /**
     * Color counts are 2 to the power of bpp: 1 bpp gives 2, 4 bpp gives 16, 8 bpp gives 256.
     */
    public static final int BPP_4_COLOR_SIZE = 16;
    public static final int BPP_8_COLOR_SIZE = 256;

    public static final byte INVALID_POSITION = (byte) -1;

    /**
     * bits per pixel
     */
    protected int m_bpp;

    /**
     * screen width
     */
    protected int m_screenWidth;

    /**
     * screen height
     */
    protected int m_screenHeight;

    /**
     * virtual screen number
     */
    protected int m_screenNumber;

    /**
     * constructor
     * 
     * @param bpp
     *            bits per pixel
     * @param width
     *            screen width
     * @param height
     *            screen height
     */
    protected ScreenMode(int bpp, int width, int height) {
        m_bpp = bpp;
        m_screenWidth = width;
        m_screenHeight = height;
    }

    /**
     * get bpp
     * 
     * @return bits per pixel
     */
    public int getBpp() {
        return m_bpp;
    }

    /**
     * set bpp
     * 
     * @param bpp
     *            bits per pixel
     */
    public void setBpp(int bpp) {
        m_bpp = bpp;
    }

    /**
     * get screen width
     * 
     * @return screen width
     */
    public int getScreenWidth() {
        return m_screenWidth;
    }

    /**
     * The base version returns the width unchanged.
     */
    public int getScreenWidthPixel() {
        return getScreenWidth();
    }

    /**
     * set screen width
     * 
     * @param screenWidth
     *            screen width
     */
    public void setScreenWidth(int screenWidth) {
        m_screenWidth = screenWidth;
    }

    /**
     * get screen height
     * 
     * @return screen height
     */
    public int getScreenHeight() {
        return m_screenHeight;
    }

    public int getScreenHeightPixel() {
        return getScreenHeight();
    }

    /**
     * set screen height
     * 
     * @param screenHeight
     *            screen height
     */
    public void setScreenHeight(int screenHeight) {
        m_screenHeight = screenHeight;
    }

    /**
     * compute the area the screen can hold
     * 
     * @return screen area
     */
    public int getScreenArea() {
        // This is an int product, e.g. 640 * 480 = 307200.
        return m_screenWidth * m_screenHeight;
    }

    /**
     * @return font width
     */
    public int getFontWidth() {
        // The base mode has no font, so it reports a width of 0 and its setters ignore input.
        return 0;
    }

    /**
     * set font width
     * 
     * @param fontWidth
     *            font width
     */
    public void setFontWidth(int fontWidth) {
    }

    /**
     * get font height
     * 
     * @return font height
     */
    public int getFontHeight() {
        return 0;
    }

    /**
     * set font height
     * 
     * @param fontHeight
     *            font height
     */
    public void setFontHeight(int fontHeight) {
    }

    public void setBlitType(short type) {
    }

    public void clearPrevTextCursor(DesktopWindow desk, byte[] src) {
    }

    public void setTextCursor(int cursorX, int cursorY, int cursorStart, int cursorEnd, byte[] src) {
    }

    /**
     * set palette
     * 
     * @param palettes
     * @param attributes
     * @param paletteSize
     * @param attributeSize
     * @return true if palette values have changed
     */
    public boolean setPalette(Palette[] palettes, Attribute[] attributes, short paletteSize, short attributeSize) {
        // The palette counts as valid from the first call, even when palettes or attributes are
        // null. The managers are static, so every mode shares one palette, and it survives mode
        // switches.
        s_isValidPalette = true;

        // Both managers are called into separate variables. Joining the calls with || would skip
        // the attribute update whenever the palette changed.
        boolean paletteChanged = s_paletteMgr.setPalette(palettes, paletteSize);
        boolean attributeChanged = s_attributeMgr.setAttributes(attributes, attributeSize);

        return paletteChanged || attributeChanged; // if both calls occur
        // update image
        // even if one is
        // false.
    }

    /**
     * get screen number
     * 
     * @return virtual screen number
     */
    public int getScreenNumber() {
        return m_screenNumber;
    }

    /**
     * set screen number
     * 
     * @param screenNumber
     *            virtual number
     */
    public void setScreenNumber(int screenNumber) {
        m_screenNumber = screenNumber;
    }

    /**
     * These return the shared manager arrays themselves, so writes to them alter the palette of
     * every mode.
     */
    public byte[] getReds() {
        return s_paletteMgr.getReds();
    }

    public byte[] getGreens() {
        return s_paletteMgr.getGreens();
    }

    public byte[] getBlues() {
        return s_paletteMgr.getBlues();
    }

    public byte[] getAttributes() {
        return s_attributeMgr.getAttributes();
    }

    /**
     * image rect
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param width2
     * @param height2
     * @param buf
     * @param bufOffset
     * @param colorIndex
     */
    public void imageRect(int x, int y, int width, int height, int width2, int height2, byte[] buf, int bufOffset,
            byte[] colorIndex) {
    }

    public void toggleBlinkingText(byte[] buffer) {
    }

    public boolean isBlinking() {
        return false;
    }

    public void setBlinking(boolean attrBlinking) {
    }

    public void dbeSwap(boolean swap, int width, int height, byte[] screenBuf) {
    }

    /**
     * recycle instance
     */
    public abstract void recycle();

    /**
     * @return color model characteristics
     */
    public ColorModel getColorModel() {

        // A new model is built on each call so it reflects the current palette, using 8-bit
        // indices and the manager's current size. The arrays must hold at least that many entries.
        return new IndexColorModel(8, s_paletteMgr.getPaletteSize(), s_paletteMgr.getReds(), s_paletteMgr.getGreens(),
                s_paletteMgr.getBlues());
    }

}
