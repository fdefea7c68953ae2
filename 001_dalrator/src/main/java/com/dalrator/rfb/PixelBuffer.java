package com.dalrator.rfb;

import com.dalrator.buffer.Buffers;
import com.dalrator.graphics.ScreenMode;
import com.dalrator.graphics.TextMode;
import com.dalrator.mahogany.DesktopWindow;

/**
 * <code>PixelBuffer</code> implements a rectangular framebuffer backed by
 * the shared attribute and palette screen buffers.
 **/
public class PixelBuffer {

  /********************************* Constants *****************************/

  /**
   * Default bits per pixel.
   **/
  public static final int DEFAULT_BPP  = 8;

  /**
   * The colour index is shifted left by 4, so each index selects a separate block of 16 attribute
   * entries. For example, index 2 gives offset 32.
   */
  public static final int ATTRIBUTE_SHIFT_AMT = 4;

  /********************************* Data Members  *************************/

  /**
   * Width in pixels.
   **/
  protected int m_width_;

  /**
   * Height in pixles.
   **/
  protected int m_height_;

  /**
   * Format of screen mode
   **/
  protected ScreenMode m_screenFormat;

  /**
   * Current screen mode
   **/
  protected int m_screenMode;

  /**
   * Pixel bits per pixel
   **/
  protected int m_bpp = DEFAULT_BPP;

  /**
   * The index of this color to use for the 4bpp palette
   **/
  protected int m_colorIndex = 0;

  /********************************* Methods Definition ********************************/

  /**
   * @return Width plane in the PixelBuffer.
   **/
  public final int width() {
    return m_width_;
  }
  /**
   * @return Height plane in the PixelBuffer.
   **/
  public final int height() {
    return m_height_;
  }

  /**
   * Get stride of PixelBuffer.
   *
   * @return Stride plane in the PixelBuffer.
   **/
  public int getStride() {
    // Rows are packed with no padding, so the stride equals the width.
    return m_width_;
  }

  /**
   * Converts the attribute screen values in the given rectangle into
   * palette screen entries, clipped to the buffer height.
   **/
  public void convertAttributesToPalette(int x, int y, int w, int h) {
    byte[] defaultColorPalette = m_screenFormat.getAttributes();
    int colorIndex = (m_colorIndex << ATTRIBUTE_SHIFT_AMT);
    // The offset is row-major. For example, with width 640, x=10 and y=2 give 2*640+10 = 1290.
    int index = (y * m_width_ + x);

    // Only the height is clipped. For example, with height 480, y=470 and h=20 shrink h to 10.
    // Columns past the width are not clipped and continue into the next row.
    if (y + h > m_height_) {
      h -= (y + h - m_height_);
    }

    for (int i = 0; i < h; ++i) {
      int tmpIndex = (index + (i * m_width_));
      for (int j = 0; j < w; ++j) {
        // The attribute value plus the colour block offset selects an entry in the screen format's
        // attribute table.
        Buffers.m_paletteScreen[ tmpIndex ] = defaultColorPalette[ Buffers.m_attributeScreen[ tmpIndex ] + colorIndex];
        ++tmpIndex;
      }
    }
  }
  /**
   * Clear previous text cursor.
   **/
  public void clearPrevTextCursor(DesktopWindow window) {
    m_screenFormat.clearPrevTextCursor(window, Buffers.m_attributeScreen);
    // Changing the cursor rewrites the attribute screen, so the whole screen is reconverted to
    // keep the palette screen in step. The size comes from the screen format, not from m_width_
    // and m_height_.
    convertAttributesToPalette(0, 0, m_screenFormat.getScreenWidthPixel(), m_screenFormat.getScreenHeightPixel() );
  }

  /**
  * Set text cursor.
   **/
  public void setTextCursor(int row, int col, int shape, int colorPalette) {
    m_screenFormat.setTextCursor(row, col, shape, colorPalette, Buffers.m_attributeScreen);
    convertAttributesToPalette(0, 0, m_screenFormat.getScreenWidthPixel(), m_screenFormat.getScreenHeightPixel() );
  }

  /**
   * Toggles Blinking text.
   **/
  public void toggleBlinkingText(byte [] attributes) {
    // Unlike the cursor methods, this does not reconvert the palette screen.
    m_screenFormat.toggleBlinkingText(attributes);
  }
  /**
   * If on is true then load doublebuffer to textbuffer else load textbuffer to
   * double buffer.
   **/
  public void dbeSwap(boolean on, int colorMode, int colorPalette) {
    m_screenFormat.dbeSwap(on, colorMode, colorPalette, Buffers.m_attributeScreen);
    convertAttributesToPalette(0, 0, m_screenFormat.getScreenWidthPixel(), m_screenFormat.getScreenHeightPixel() );
  }
  /**
   * When the update scheme is set to palette look up instead of attributes,
   * Sets the color index this palette will use.
   */
  public void onSetBPP4ColorIndex(int colorIndex){
    // The new index is used only by later conversions; palette entries already written keep the
    // old colours.
    this.m_colorIndex = colorIndex;
  }


  /**
   * Sets blinking bit of the screen format.
   **/
  public void setBlinking(boolean enable) {
    m_screenFormat.setBlinking(enable);
  }

  /**
   * @return The screen mode of the PixelBuffer.
   **/
  public int getScreenMode() {
    return m_screenMode;
  }

  /**
  * @return ScreenFormat.
   **/
  public ScreenMode getScreenFormat() {
   return m_screenFormat;
  }
  /**
   * Return current text mode state.
   **/
  public boolean isInTextMode() {
    return (m_screenFormat != null && m_screenFormat instanceof TextMode);
  }
  /**
   * @return The index of the color palette this PixelBuffer writes with.
   */
  public int getColorIndex() {
    return m_colorIndex;
  }
}
