/*
 * Defines short code constants for kinds of blit, the same width as the bilt type short that
 * BitBlt.readBuffer reads from the buffer.
 */
package com.dalrator.mahoganyprotocol;

public class BiltType {

   public static final short BIT_BLT_COPY                              = 0x100;
   /**
    * Each combined text name equals 0x100 ORed with the low bits of its parts, e.g.
    * TEXT_ASCII_ATTRIBUTE_FONT = 0x100 | 1 | 2 | 4 = 0x107.
    */
   public static final short TEXT_ASCII                                = 0x101;
   public static final short TEXT_ATTRIBUTE                            = 0x102;
   public static final short TEXT_ASCII_ATTRIBUTE                      = 0x103;
   public static final short TEXT_FONT                                 = 0x104;
   public static final short TEXT_ASCII_FONT                           = 0x105;
   public static final short TEXT_ATTRIBUTE_FONT                       = 0x106;
   public static final short TEXT_ASCII_ATTRIBUTE_FONT                 = 0x107;
   public static final short TEXT_ASCII_ATTRIBUTE_COMBO                = 0x108;

   public static final short ENHANCE_BLT_BIT                           = 0x1F0;
   /**
    * Each NEW_FRAME code is its base code with bit 15 set, e.g. 0x1F0 | 0x8000 = 0x81F0. That
    * exceeds the short range, so the cast is required and the stored value is negative (-32272).
    */
   public static final short ENHANCE_BLT_BIT_NEW_FRAME                 = (short) 0x81F0;
   public static final short ENHANCE_BLT_BIT_HLC                       = 0x1F2;
   public static final short ENHANCE_BLT_BIT_HLC_NEW_FRAME             = (short) 0x81F2;
   public static final short SPECIAL_BLT_BIT_4BPP                      = 0x1F3;
   public static final short SPECIAL_BLT_BIT_4BPP_NEW_FRAME            = (short) 0x81F3;
   public static final short ENHANCE_BLT_BIT_FORCE_8BPP                = 0x1F4;
   public static final short ENHANCE_BLT_BIT_FORCE_8BPP_NEW_FRAME      = (short) 0x81F4;
   public static final short ENHANCE_BLT_BIT_FORCE_8BPP_HLC            = 0x1F5;
   public static final short ENHANCE_BLT_BIT_FORCE_8BPP_HLC_NEW_FRAME  = (short) 0x81F5;
   public static final short BIT_BLT_RLE                               = 0x200;

}
