/*
 * Decodes incoming protocol messages and routes each one to the part of the client that acts on
 * it. parseCommand wraps the numeric data type in a Command, switches on it to a handler, and
 * recycles the Command afterwards. Each handler calls loadCommand to get the protocol object
 * registered for that type in MsgResourceMgr, has it read its fields from the BufferMgr, passes
 * those fields to GraphicsMgr, the keyboard or a CConn, and then recycles the object. The static
 * s_cconn is shared by every handler except onOtherCommand, which read its enabled flags or toggle
 * its encryption state, so setCConn must run first.
 */
package com.dalrator.mahogany;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.graphics.GraphicsMgr;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.helper.StringBuilderPool;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.mahoganyprotocol.BSEBitBlt;
import com.dalrator.mahoganyprotocol.BSEBitBlt2;
import com.dalrator.mahoganyprotocol.BitBlt;
import com.dalrator.mahoganyprotocol.Command;
import com.dalrator.mahoganyprotocol.EnhanceBitBlt;
import com.dalrator.mahoganyprotocol.FirmwareVersion;
import com.dalrator.mahoganyprotocol.HWCursorStatus;
import com.dalrator.mahoganyprotocol.InformCPUUtilization;
import com.dalrator.mahoganyprotocol.InformKeyIndicators;
import com.dalrator.mahoganyprotocol.InformVesaMode;
import com.dalrator.mahoganyprotocol.MahoganyProtocol;
import com.dalrator.mahoganyprotocol.MatroxGraphicsCursor;
import com.dalrator.mahoganyprotocol.MultiUserState;
import com.dalrator.mahoganyprotocol.Region;
import com.dalrator.mahoganyprotocol.SecureBitBlt;
import com.dalrator.mahoganyprotocol.SecureEnhanceBitBlt;
import com.dalrator.mahoganyprotocol.SecureFirmwareVersion;
import com.dalrator.mahoganyprotocol.SecureInformKeyIndicators;
import com.dalrator.mahoganyprotocol.SecureMultiUserState;
import com.dalrator.mahoganyprotocol.SecureServerDisconnect;
import com.dalrator.mahoganyprotocol.SecureServerHandshake;
import com.dalrator.mahoganyprotocol.SequenceNumber;
import com.dalrator.mahoganyprotocol.SerialConsoleOutput;
import com.dalrator.mahoganyprotocol.SerialWriteLockStatus;
import com.dalrator.mahoganyprotocol.ServerDisconnect;
import com.dalrator.mahoganyprotocol.ServerHandshake;
import com.dalrator.mahoganyprotocol.SetPalette;
import com.dalrator.mahoganyprotocol.SetTextCursor;
import com.dalrator.mahoganyprotocol.SpecialGraphicsBit;
import com.dalrator.mahoganyprotocol.StorageStatus;
import com.dalrator.resmgr.MsgResourceMgr;
import com.dalrator.kvm.LogWriter;

////////////////////////////////////////////////////////////////////////////////////////////
//
// Message receiver.
//
////////////////////////////////////////////////////////////////////////////////////////////

public class MessageReceiver {
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Data.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////

  // The size of the MessageReceiver pool.
  public static final int POOL_SIZE = 5;
  
  // The MessageReceiver pool.
  protected static MessageReceiver[] s_pool = new MessageReceiver[POOL_SIZE];
  
  // The current size of the MessageReceiver pool.
  protected static int s_poolCount = 0;

  // The logging writer.
  protected static LogWriter s_logger = new LogWriter(MessageReceiver.class.getName());
  
  // The reference to the CConn class.
  protected static CConn s_cconn = null;
  
  /**
   * Sets the reference to the CConn class.
   * 
   * @param cconn the CConn instance.
   */
  
  public static void setCConn(CConn cconn) {
    
    // The handlers read s_cconn with no null check, so this must be called before the first
    // parseCommand; a later call replaces the connection for all following messages.
    s_cconn = cconn;
  }
  
  /**
   * Parses a command and dispatches it to the handler for its data type.
   * 
   */
  
  public synchronized static void parseCommand(int dataType, BufferMgr bufferMgr) {
    
    // The Command is taken with getInstance and given back with recycle at the end of this method,
    // so no handler may keep a reference to it after returning.
    Command cmd = Command.getInstance(dataType);
    
    // The switch reads the type back from the Command rather than from dataType; because the
    // method is synchronized on the class, only one message is decoded and handled at a time
    // across all threads.
    switch(cmd.getDataType()) {
    
      // Each case maps one data type to one handler; for example, type 230 goes to onSetPalette
      // and nothing else.
      case 230:
        MessageReceiver.onSetPalette(cmd, bufferMgr);
          break;
          
      case 225:
        MessageReceiver.onInformVesaMode(cmd, bufferMgr);
          break;
         
      case 226:
        MessageReceiver.onBitBlt(cmd, bufferMgr);
          break;
            
      case 227:
        MessageReceiver.onEnhanceBitBlt(cmd, bufferMgr);
          break;      
      
      case 234:
        MessageReceiver.onSetTextCursor(cmd, bufferMgr);
          break;
          
      case 236:
        MessageReceiver.onMatroxGraphicsCursor(cmd, bufferMgr);
          break;     
           
      case 235:
        MessageReceiver.onSpecialGraphicsBit(cmd, bufferMgr);
          break;
              
      case 137:
        MessageReceiver.onStorageServerStatus(cmd, bufferMgr);
          break;
            
      case 198:
        MessageReceiver.onServerDisconnect(cmd, bufferMgr);
          break;
          
      case 200:
        MessageReceiver.onServerHandshake(cmd, bufferMgr);
          break;
          
      case 197:
        MessageReceiver.onMultiUserState(cmd, bufferMgr);
          break;
          
      case 194:
        MessageReceiver.onFirmwareVersion(cmd, bufferMgr);
          break;  
          
      case 213:
        MessageReceiver.onInformKeyIndicators(cmd, bufferMgr);
          break;
          
      // The secure cases have their own handlers, which do the same work as their plain
      // counterparts but switch the matching encryption state on instead of off.
      case 237:
        MessageReceiver.onSecureBitBlt(cmd, bufferMgr);
        break;

      case 238:
        MessageReceiver.onSecureEnhanceBitBlt(cmd, bufferMgr);
        break;

      case 204:
        MessageReceiver.onSecureServerDisconnect(cmd, bufferMgr);
        break;

      case 206:
        MessageReceiver.onSecureServerHandshake(cmd, bufferMgr);
        break;

      case 203:
        MessageReceiver.onSecureMultiUserState(cmd, bufferMgr);
        break;

      case 192:
        MessageReceiver.onSecureInformKeyIndicators(cmd, bufferMgr);
        break;
      
      case 207:
        MessageReceiver.onSecureFirmwareVersion(cmd, bufferMgr);
        break;
        
      // These nine types share onConsumedCommand, which switches on the type a second time to pick
      // the CConn callback and the cast.
      case 97:
      case 98:
      case 228:
      case 229:
      case 231:
      case 232:
      case 233:
      case 239:
      case 240:
        MessageReceiver.onConsumedCommand(cmd, bufferMgr);
        break;

      // Any type not listed goes to onOtherCommand, which still loads the message through the
      // registry but discards it.
      default:
        MessageReceiver.onOtherCommand(cmd, bufferMgr);
    }
    
    // This runs only when the handler returns normally; it is the single place where the Command
    // is released for every branch above.
    cmd.recycle();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Load command.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////

  protected static MahoganyProtocol loadCommand(Command cmd, BufferMgr bufferMgr) {
    
    // Overload used where the message is always logged when info logging is on, such as the
    // multi-user, disconnect and handshake handlers.
    return MessageReceiver.loadCommand(cmd, bufferMgr, true);
  }
  
  protected static MahoganyProtocol loadCommand(Command cmd, BufferMgr bufferMgr, boolean logCommand) {
    
    // The protocol object is chosen only by data type; if the lookup gives null, nothing is read
    // and null goes back to the caller, which casts it.
    MahoganyProtocol mahoProtocol = MsgResourceMgr.getInstance().getProtocol(cmd.getDataType());

    if (mahoProtocol != null) {
      
      // The read happens before any handler checks its enabled flag, so a message is read in full
      // even when its content is then ignored.
      mahoProtocol.readBuffer(bufferMgr);
      
      // Only log the command if info logging is enabled and logging was requested.
      
      if (s_logger.isInfoLoggingEnabled() && logCommand == true)  {
        
        // toString is called only inside this check, so no text is built for the log when info
        // logging is off or the caller passed false.
        s_logger.info(mahoProtocol.toString());
      }
    }
    
    return mahoProtocol;
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Inform key indicators.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onInformKeyIndicators(Command cmd, BufferMgr bufferMgr) {
    
    // Passing the keyboard flag as logCommand means messages ignored while the keyboard is off are
    // also kept out of the info log.
    InformKeyIndicators informKeyIndicators = (InformKeyIndicators)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isKeyboardEnabled());
       
    // Only process the command if the keyboard is enabled.
    
    if (s_cconn.isKeyboardEnabled() == true) {
      
      // The three lock states go to the keyboard in the order caps, num, scroll.
      KeyboardMgr.getInstance().getKeyboard().informKeyIndicators(
        informKeyIndicators.getCapsLockState(), informKeyIndicators.getNumLockState(), informKeyIndicators.getScrollLockState());
        
      // The plain variant switches keyboard encryption off, and only when the keyboard is enabled;
      // a disabled keyboard leaves the encryption state unchanged.
      s_cconn.toggleKeyboardEncryption(false);
    }
    
    // Recycling sits outside the enabled check, so the object is released whether or not it was
    // acted on.
    informKeyIndicators.recycle();
  }
  
  protected static void onSecureInformKeyIndicators(Command cmd, BufferMgr bufferMgr) {
    
    // Same flow as onInformKeyIndicators; logging is again tied to the keyboard flag.
    SecureInformKeyIndicators secureInformKeyIndicators = (SecureInformKeyIndicators)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isKeyboardEnabled());
      
    if(s_cconn.isKeyboardEnabled() == true) {
      KeyboardMgr.getInstance().getKeyboard().informKeyIndicators( secureInformKeyIndicators.getCapsLockState(), 
                                                                   secureInformKeyIndicators.getNumLockState(), 
                                                                   secureInformKeyIndicators.getScrollLockState());
      // The secure variant is the only keyboard-indicator path that switches keyboard encryption
      // on.
      s_cconn.toggleKeyboardEncryption(true);
    }       
    secureInformKeyIndicators.recycle();    
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // FirmwareVersion.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onFirmwareVersion(Command cmd, BufferMgr bufferMgr) {
    
    // The keyboard flag only governs logging here: the version is stored and the encryption state
    // toggled even when the keyboard is disabled.
    FirmwareVersion firmwareVersion = (FirmwareVersion)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isKeyboardEnabled());
      
    // The version is copied out before recycle, and nothing reads the object after it is released.
    s_cconn.setFirmwareVersion(firmwareVersion.getFirmwareVersion());
    
    firmwareVersion.recycle();
    
    // Unlike onInformKeyIndicators, this toggle is unconditional, so a plain firmware message
    // always switches keyboard encryption off.
    s_cconn.toggleKeyboardEncryption(false);
  }
  
  protected static void onSecureFirmwareVersion(Command cmd, BufferMgr bufferMgr) {
    
    // The secure variant stores the version the same way and then switches keyboard encryption on.
    SecureFirmwareVersion secureFirmwareVersion = (SecureFirmwareVersion)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isKeyboardEnabled());
    
    s_cconn.setFirmwareVersion(secureFirmwareVersion.getFirmwareVersion());
    
    secureFirmwareVersion.recycle();
    
    s_cconn.toggleKeyboardEncryption(true);
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Multi User State.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onMultiUserState(Command cmd, BufferMgr bufferMgr) {
    
    // The two-argument load is used, so this message is logged whenever info logging is on, with
    // no dependency on the keyboard or video flags.
    MultiUserState mahoProtocolMUS = (MultiUserState)MessageReceiver.loadCommand(cmd, bufferMgr);
    
    // The state object goes to the CConn returned by KeyboardMgr rather than to s_cconn, and it is
    // recycled right after, so that callee must not keep it past the call.
    KeyboardMgr.getInstance().getCConn().onMultiUserState(mahoProtocolMUS);

    mahoProtocolMUS.recycle();
    
    // Keyboard encryption is toggled after the object is recycled; the order does not matter
    // because the toggle uses no message data.
    s_cconn.toggleKeyboardEncryption(false);
  }
  
  protected static void onSecureMultiUserState(Command cmd, BufferMgr bufferMgr) {
    
    // The secure object is passed to the same onMultiUserState call as the plain one; only the
    // encryption toggle afterwards differs.
    SecureMultiUserState mahoProtocolMUS = (SecureMultiUserState)MessageReceiver.loadCommand(cmd, bufferMgr);

    KeyboardMgr.getInstance().getCConn().onMultiUserState(mahoProtocolMUS);
    
    mahoProtocolMUS.recycle();
    
    s_cconn.toggleKeyboardEncryption(true);
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Server disconnect.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onServerDisconnect(Command cmd, BufferMgr bufferMgr) {
    
    // Reason and message are read from the protocol object and handed on before it is recycled.
    ServerDisconnect mahoProtocolServerDisconnect = (ServerDisconnect)MessageReceiver.loadCommand(cmd, bufferMgr);
    
    KeyboardMgr.getInstance().getCConn().onServerDisconnect(
      mahoProtocolServerDisconnect.getReason(), mahoProtocolServerDisconnect.getMessage());
    
    mahoProtocolServerDisconnect.recycle();
    
    s_cconn.toggleKeyboardEncryption(false);
  }
  
  protected static void onSecureServerDisconnect(Command cmd, BufferMgr bufferMgr) {
    
    // Secure form of the disconnect path; it ends by switching keyboard encryption on.
    SecureServerDisconnect mahoProtocolServerDisconnect = (SecureServerDisconnect)MessageReceiver.loadCommand(cmd, bufferMgr);
    
    KeyboardMgr.getInstance().getCConn().onServerDisconnect(
      mahoProtocolServerDisconnect.getReason(), mahoProtocolServerDisconnect.getMessage());
    
    mahoProtocolServerDisconnect.recycle();
    
    s_cconn.toggleKeyboardEncryption(true);
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Server handshake.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onServerHandshake(Command cmd, BufferMgr bufferMgr) {
    
    // The whole handshake object is passed on, so the receiver must take what it needs during the
    // call, since the object is recycled straight after.
    ServerHandshake mahoProtocolServerHandshake = (ServerHandshake)MessageReceiver.loadCommand(cmd, bufferMgr);
    
    KeyboardMgr.getInstance().getCConn().onServerHandshake(mahoProtocolServerHandshake);
    
    mahoProtocolServerHandshake.recycle();
    
    s_cconn.toggleKeyboardEncryption(false);
  }
  
  protected static void onSecureServerHandshake(Command cmd, BufferMgr bufferMgr) {
    
    // Secure form of the handshake path; it ends by switching keyboard encryption on.
    SecureServerHandshake mahoProtocolServerHandshake = (SecureServerHandshake)MessageReceiver.loadCommand(cmd, bufferMgr);
    
    KeyboardMgr.getInstance().getCConn().onServerHandshake(mahoProtocolServerHandshake);
    
    mahoProtocolServerHandshake.recycle();
    
    s_cconn.toggleKeyboardEncryption(true);
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Inform VESA mode.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onInformVesaMode(Command cmd, BufferMgr bufferMgr) {
    
    // The mode number, bits per pixel, width and height are passed in that order; no encryption
    // state is changed by this message.
    InformVesaMode informVesaMode = (InformVesaMode)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isVideoEnabled());
    
    // Only process the command if the video is enabled.
    
    if (s_cconn.isVideoEnabled() == true) {
        
      GraphicsMgr.getInstance().setVesaMode(
        informVesaMode.getModeNumber(), informVesaMode.getBpp(), informVesaMode.getWidth(), informVesaMode.getHeight());
    }
    
    informVesaMode.recycle();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Bit blt.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onBitBlt(Command cmd, BufferMgr bufferMgr) {
    
    // Video-gated like the other display messages: logging and processing both depend on
    // isVideoEnabled.
    BitBlt mahoProtocolBitBlt = (BitBlt)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isVideoEnabled());
    
    // Only process the command if the video is enabled.
    
    if (s_cconn.isVideoEnabled() == true) {
      
      GraphicsMgr graphicsMgr = GraphicsMgr.getInstance();
      // The destination rectangle supplies x, y, width and height for the blit call.
      Region region = mahoProtocolBitBlt.getDestinationRectangle();
      
      // If the font getters return int, the casts keep only the low 16 bits; for example, 70000
      // becomes 4464 (70000 minus 65536).
      graphicsMgr.bitBlt(mahoProtocolBitBlt.getBiltType(), 
                         (short)mahoProtocolBitBlt.getFontHeight(),
                         (short)mahoProtocolBitBlt.getFontWidth(),
                         region.getX(),
                         region.getY(),
                         region.getWidth(),
                         region.getHeight(),
                         mahoProtocolBitBlt.getDataType(),
                         mahoProtocolBitBlt.getSize());
                            
      // Video encryption is switched off only after the blit has been issued and only when video
      // is enabled.
      s_cconn.toggleVideoEncryption(false);
    }
    
    mahoProtocolBitBlt.recycle();
  }
  
  protected static void onSecureBitBlt(Command cmd, BufferMgr bufferMgr) {

    // Same field mapping as onBitBlt; only the protocol class and the final toggle differ.
    SecureBitBlt mahoProtocolSecureBitBlt = (SecureBitBlt)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isVideoEnabled());
    
    // Only process the command if the video is enabled.
    
    if (s_cconn.isVideoEnabled() == true) {
      
      GraphicsMgr graphicsMgr = GraphicsMgr.getInstance();
      Region region = mahoProtocolSecureBitBlt.getDestinationRectangle();
      
      graphicsMgr.bitBlt(mahoProtocolSecureBitBlt.getBiltType(), 
                         (short)mahoProtocolSecureBitBlt.getFontHeight(),
                         (short)mahoProtocolSecureBitBlt.getFontWidth(),
                         region.getX(),
                         region.getY(),
                         region.getWidth(),
                         region.getHeight(),
                         mahoProtocolSecureBitBlt.getDataType(),
                         mahoProtocolSecureBitBlt.getSize());
                            
      // The secure blit switches video encryption on after drawing.
      s_cconn.toggleVideoEncryption(true);
    }
    
    mahoProtocolSecureBitBlt.recycle();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Enhanced bit blt.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onEnhanceBitBlt(Command cmd, BufferMgr bufferMgr) {
    
    // The ten arguments are taken from the message in the order enhanceBitBlt expects, ending with
    // the data type.
    EnhanceBitBlt mahoProtocolEnhanceBitBlt = (EnhanceBitBlt)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isVideoEnabled());
    
    // Only process the command if the video is enabled.
    
    if (s_cconn.isVideoEnabled() == true) {
      
      GraphicsMgr graphicsMgr = GraphicsMgr.getInstance();
      
      graphicsMgr.enhanceBitBlt(mahoProtocolEnhanceBitBlt.getBiltType(),
                                mahoProtocolEnhanceBitBlt.getTileWidth(),
                                mahoProtocolEnhanceBitBlt.getTileHeight(),
                                mahoProtocolEnhanceBitBlt.getTripletCode(),
                                mahoProtocolEnhanceBitBlt.getRepeatCode(),
                                mahoProtocolEnhanceBitBlt.getRawSize(),
                                mahoProtocolEnhanceBitBlt.getScrunchSize(),
                                mahoProtocolEnhanceBitBlt.getSnoopLowMap(),
                                mahoProtocolEnhanceBitBlt.getSnoopHighMap(),
                                mahoProtocolEnhanceBitBlt.getDataType());    
                            
      // Plain enhanced blits switch video encryption off after drawing.
      s_cconn.toggleVideoEncryption(false);
    }
    
    mahoProtocolEnhanceBitBlt.recycle();
  }
  
  protected static void onSecureEnhanceBitBlt(Command cmd, BufferMgr bufferMgr) {
   
    // Mirror of onEnhanceBitBlt for the secure message type.
    SecureEnhanceBitBlt mahoProtocolSecureEnhanceBitBlt = (SecureEnhanceBitBlt)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isVideoEnabled());
    
    // Only process the command if the video is enabled.
    
    if (s_cconn.isVideoEnabled() == true) {
      
      GraphicsMgr graphicsMgr = GraphicsMgr.getInstance();
      
      graphicsMgr.enhanceBitBlt(mahoProtocolSecureEnhanceBitBlt.getBiltType(),
                                mahoProtocolSecureEnhanceBitBlt.getTileWidth(),
                                mahoProtocolSecureEnhanceBitBlt.getTileHeight(),
                                mahoProtocolSecureEnhanceBitBlt.getTripletCode(),
                                mahoProtocolSecureEnhanceBitBlt.getRepeatCode(),
                                mahoProtocolSecureEnhanceBitBlt.getRawSize(),
                                mahoProtocolSecureEnhanceBitBlt.getScrunchSize(),
                                mahoProtocolSecureEnhanceBitBlt.getSnoopLowMap(),
                                mahoProtocolSecureEnhanceBitBlt.getSnoopHighMap(),
                                mahoProtocolSecureEnhanceBitBlt.getDataType());    
                            
      // The secure enhanced blit switches video encryption on after drawing.
      s_cconn.toggleVideoEncryption(true);
    }
    
    mahoProtocolSecureEnhanceBitBlt.recycle();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Set palette.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onSetPalette(Command cmd, BufferMgr bufferMgr) {
    
    // Palette and attribute sets are passed together with their sizes; this message does not touch
    // any encryption state.
    SetPalette mahoProtocolSetPalette = (SetPalette)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isVideoEnabled());
    
    // Only process the command if the video is enabled.
    
    if (s_cconn.isVideoEnabled() == true) {
      
      GraphicsMgr.getInstance().setPalette(mahoProtocolSetPalette.getPaletteSet(),
                                           mahoProtocolSetPalette.getAttributeSet(),
                                           mahoProtocolSetPalette.getPaletteSize(),
                                           mahoProtocolSetPalette.getAttributeSize());    
    }
    
    mahoProtocolSetPalette.recycle();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Set Text Cursor.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onSetTextCursor(Command cmd, BufferMgr bufferMgr) {
    
    // Cursor position and the start and stop lines go to setTextCursor in one call.
    SetTextCursor mahoProtocolSetTextCursor = (SetTextCursor)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isVideoEnabled());
    
    // Only process the command if the video is enabled.
    
    if (s_cconn.isVideoEnabled() == true) {
      
      GraphicsMgr.getInstance().setTextCursor(mahoProtocolSetTextCursor.getCursorX(), mahoProtocolSetTextCursor.getCursorY(),
                                              mahoProtocolSetTextCursor.getStartLine(), mahoProtocolSetTextCursor.getStopLine());        
    }
    
    mahoProtocolSetTextCursor.recycle();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Special graphics bit.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onSpecialGraphicsBit(Command cmd, BufferMgr bufferMgr) {
    
    // One message carries three separate display settings, applied below only while video is
    // enabled.
    SpecialGraphicsBit mahoProtocolSpecialGraphicsBit = (SpecialGraphicsBit)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isVideoEnabled());
    
    // Only process the command if the video is enabled.
    
    if (s_cconn.isVideoEnabled() == true) {
      
      GraphicsMgr graphicsMgr = GraphicsMgr.getInstance();
    
      // The blink setting is applied first, then the swap with its two offsets, then the color
      // index, all on the same GraphicsMgr instance.
      graphicsMgr.blinkingText(mahoProtocolSpecialGraphicsBit.isBlinkingText());    
      graphicsMgr.dbeSwap(mahoProtocolSpecialGraphicsBit.isSwapping(), 
                          mahoProtocolSpecialGraphicsBit.getPrimarySelectOffset(), 
                          mahoProtocolSpecialGraphicsBit.getSecondarySelectOffset());
      graphicsMgr.onSetBPP4ColorIndex(mahoProtocolSpecialGraphicsBit.getBPP4ColorIndex());
    }

    mahoProtocolSpecialGraphicsBit.recycle();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Matrox graphics cursor.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onMatroxGraphicsCursor(Command cmd, BufferMgr bufferMgr) {
    
    // Control, data and cursor mode are passed through unchanged to GraphicsMgr.
    MatroxGraphicsCursor matroxGraphicsCursor = (MatroxGraphicsCursor)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isVideoEnabled());
    
    // Only process the command if the video is enabled.
    
    if (s_cconn.isVideoEnabled() == true) {
      
      GraphicsMgr.getInstance().matroxGraphicsCursor(
        matroxGraphicsCursor.getControl(), matroxGraphicsCursor.getData(), matroxGraphicsCursor.getCursorMode());
    }
      
    matroxGraphicsCursor.recycle();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Storage server status.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onStorageServerStatus(Command cmd, BufferMgr bufferMgr) {
    
    // This path is gated on the storage flag, not the video or keyboard flags, for both logging
    // and processing.
    StorageStatus storageStatus = (StorageStatus)MessageReceiver.loadCommand(cmd, bufferMgr, s_cconn.isStorageEnabled());
    
    // Only process the command if the storage is enabled.
    
    if (s_cconn.isStorageEnabled() == true) {
      
      // As with the handshake, the status goes to the CConn from KeyboardMgr and is recycled right
      // after.
      KeyboardMgr.getInstance().getCConn().onStorageServerStatus(storageStatus);
    }
    
    storageStatus.recycle();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Serial console, standby, CPU utilisation, BSE blits, graphics idle, cursor, sequence number.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onConsumedCommand(Command cmd, BufferMgr bufferMgr) {
    
    // The type is read again here because one handler serves nine message types.
    int id = cmd.getDataType();
    // Types 97 and 98 are the serial messages; they bypass the video flag, while the other seven
    // need video enabled.
    boolean isSerial = id == 97 || id == 98;
    // The logging flag uses the same condition as the processing check below, so skipped messages
    // are not logged.
    MahoganyProtocol msg = MessageReceiver.loadCommand(cmd, bufferMgr, isSerial || s_cconn.isVideoEnabled());
    
    // Like the other video messages, these are only processed while the video is enabled.
    if (isSerial || s_cconn.isVideoEnabled() == true) {
      // Each case casts msg to the class it expects for that type; cases 228 and 232 use no
      // message fields at all.
      switch (id) {
        case 97:  s_cconn.onSerialConsoleOutput((SerialConsoleOutput)msg); break;
        case 98:  s_cconn.onSerialWriteLockStatus((SerialWriteLockStatus)msg); break;
        case 228: s_cconn.onStandbyPower(); break;
        case 229: s_cconn.onCPUUtilization((InformCPUUtilization)msg); break;
        case 231: s_cconn.onBSEBitBlt((BSEBitBlt)msg); break;
        case 232: s_cconn.onGraphicsIdle(); break;
        // Only the on/off flag of the cursor status is passed on, not the object.
        case 233: s_cconn.onHWCursorStatus(((HWCursorStatus)msg).isHWCursorOn()); break;
        // Only the number is passed on, so the object can be recycled safely after the call.
        case 239: s_cconn.onSequenceNumber(((SequenceNumber)msg).getSequenceNumber()); break;
        case 240: s_cconn.onBSEBitBlt2((BSEBitBlt2)msg); break;
      }
    }
    
    // Recycling happens whether or not the switch ran, so the object is released even when video
    // is off.
    msg.recycle();
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Handle other commands.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  protected static void onOtherCommand(Command cmd, BufferMgr bufferMgr) {
    
    // Any Exception raised while looking up or reading the message is caught here, so an unknown
    // type does not leave parseCommand through this handler.
    try {
      
      MahoganyProtocol mahoProtocolOther = MessageReceiver.loadCommand(cmd, bufferMgr);
      
      // The null check covers a type with no registered protocol; in that case there is nothing to
      // recycle.
      if (mahoProtocolOther != null) {
        
        mahoProtocolOther.recycle();
      }      
    } catch (Exception e) {
      
      if (s_logger.isErrorLoggingEnabled()) {
        
        // The pooled builder starts out holding the prefix text, and the number and hex form are
        // appended after it.
        StringBuilder strValue = StringBuilderPool.getInstance("Unknown command encountered: ");
        // The cast keeps only the low 8 bits of the type, so a type of 300 is formatted from the
        // byte value 44.
        StringBuffer formatHex = Helper.formatToHex((byte)cmd.getDataType());
        
        // The message reads as the prefix, the decimal type, a space, then the hex text in
        // parentheses.
        strValue.append(cmd.getDataType());
        strValue.append(" ");
        strValue.append('(');
        strValue.append(formatHex);
        strValue.append(')');          
        
        s_logger.error(strValue.toString());
        
        // toString has already copied the text, so both buffers can go back to their pools.
        StringBuilderPool.recycle(strValue);
        StringBufferPool.recycle(formatHex);
        
        // The exception itself is logged after the summary line, and only when error logging is
        // enabled.
        s_logger.error(e);        
      }
    }    
  }
}
