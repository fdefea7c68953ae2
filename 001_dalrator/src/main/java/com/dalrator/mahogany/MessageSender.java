/*
 * Builds and sends client-to-server protocol messages over one shared connection and output stream
 * held in static fields. Each public sender checks that the handshake is done and, for most
 * messages, that the matching feature is enabled. It then takes a message object from getProtocol
 * by type code, fills it, writes it with sendMessage and recycles it. sendMessage puts a Command
 * header and then the message body into a little-endian buffer and writes the filled bytes to the
 * stream. setConnection must run before any sender, because the guards and the error path read the
 * connection.
 */
package com.dalrator.mahogany;

import com.dalrator.buffer.LittleEndianBufferMgr;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahoganyprotocol.ButtonState;
import com.dalrator.mahoganyprotocol.ButtonStateAtAbsolute;
import com.dalrator.mahoganyprotocol.ButtonStateAtRelative;
import com.dalrator.mahoganyprotocol.ClientAbsoluteMode;
import com.dalrator.mahoganyprotocol.ClientDisconnect;
import com.dalrator.mahoganyprotocol.ClientHandshake;
import com.dalrator.mahoganyprotocol.ClientNOP;
import com.dalrator.mahoganyprotocol.ClientRelativeMode;
import com.dalrator.mahoganyprotocol.Command;
import com.dalrator.mahoganyprotocol.DisconnectUser;
import com.dalrator.mahoganyprotocol.InformHLevelCompression;
import com.dalrator.mahoganyprotocol.Invalidate;
import com.dalrator.mahoganyprotocol.KeyStateChange;
import com.dalrator.mahoganyprotocol.KeyboardTurnScreenOff;
import com.dalrator.mahoganyprotocol.KeyboardTurnScreenOn;
import com.dalrator.mahoganyprotocol.MahoganyProtocol;
import com.dalrator.mahoganyprotocol.MouseMove;
import com.dalrator.mahoganyprotocol.Region;
import com.dalrator.mahoganyprotocol.RelinquishFullControl;
import com.dalrator.mahoganyprotocol.RequestKeyIndicators;
import com.dalrator.mahoganyprotocol.RequestPrimaryControl;
import com.dalrator.mahoganyprotocol.RequestVesaMode;
import com.dalrator.mahoganyprotocol.StorageClientConnect;
import com.dalrator.mahoganyprotocol.StorageClientDisconnect;
import com.dalrator.rdr.BadException;
import com.dalrator.rdr.OutStream;

import java.util.Arrays;
import com.dalrator.resmgr.ResourceMgr;

public class MessageSender {
    /**
     * Prefix for the info log line written before each send, made from a localized resource string
     * plus a trailing space.
     */
    public static final String SENDING_STRING = ResourceMgr.getInstance().getResourceString("sending.stmt") + " ";

    /**
     * Resolves the class through classForName and uses its name as the logger name.
     */
    protected static LogWriter s_logger = new LogWriter(classForName("com.dalrator.mahogany.MessageSender").getName());
    /**
     * Connection state shared by every sender; it stays null until setConnection or setConn is
     * called, so any sender that reads it fails before then.
     */
    protected static CConn s_cconn = null;
    /**
     * Stream that every message is written to; only setConnection sets it, and while it is null
     * sends are skipped.
     */
    protected static OutStream s_os = null;
    
    /**
     * Logs only at info level, so the string building is skipped when info logging is off; the
     * buffer is given back to StringBufferPool after use.
     */
    protected static void writeSendMessage(MahoganyProtocol msg) {
        if (s_logger.isInfoLoggingEnabled()) {
            StringBuffer sb = StringBufferPool.getInstance(SENDING_STRING);
            sb.append(msg.toString());
            s_logger.info(sb.toString());
            StringBufferPool.recycle(sb);
        }
    }

    /**
     * Maps a numeric message type to its protocol object through getInstance; any code not listed
     * is logged and raises BadException instead of returning null.
     */
    protected static MahoganyProtocol getProtocol(int messageType){
        MahoganyProtocol protocol = null;
        switch(messageType){
            case 221: protocol = ClientHandshake.getInstance(); break;
            case 243: protocol = InformHLevelCompression.getInstance(); break;
            case 242: protocol = Invalidate.getInstance(); break;
            case 241: protocol = RequestVesaMode.getInstance(); break;
            case 153: protocol = StorageClientConnect.getInstance(); break;
            case 154: protocol = StorageClientDisconnect.getInstance(); break;

            case 209: protocol = KeyStateChange.getInstance(); break;
            case 217: protocol = KeyboardTurnScreenOn.getInstance(); break;
            case 218: protocol = KeyboardTurnScreenOff.getInstance(); break;

            case 177: protocol = ClientAbsoluteMode.getInstance(); break;
            case 178: protocol = ClientRelativeMode.getInstance(); break;
            case 179: protocol = ButtonStateAtAbsolute.getInstance(); break;
            case 180: protocol = ButtonStateAtRelative.getInstance(); break;
            case 181: protocol = MouseMove.getInstance(); break;
            case 193: protocol = RequestKeyIndicators.getInstance(); break;
            case 216: protocol = ClientDisconnect.getInstance(); break;
            case 211: protocol = RequestPrimaryControl.getInstance(); break;
            case 215: protocol = RelinquishFullControl.getInstance(); break;
            case 214: protocol = DisconnectUser.getInstance(); break;
            // The no-op message is built with a fresh four-byte array.
            case 210: protocol = ClientNOP.getInstance(new byte[4]); break;
            default:
                StringBuffer sb = StringBufferPool.getInstance("Cannot load invalid protocol: ");
                // The cast keeps only the low 8 bits, so for example type 300 prints as 300
                // followed by the hex of 44.
                StringBuffer mess = Helper.formatToHex((byte)messageType);
                sb.append(messageType);
                sb.append(" (");
                sb.append(mess);
                sb.append(")");

                String msg = sb.toString();
                if (s_logger.isErrorLoggingEnabled()) {
                    s_logger.error(msg);
                }

                StringBufferPool.recycle(mess);
                StringBufferPool.recycle(sb);

                // Both buffers are recycled before the throw, so the exception carries its own
                // String copy of the text.
                throw new BadException(msg);
                
        }
        
        return protocol;   
    }
    
    /**
     * Sent without the handshake guard, since this message is what starts the handshake.
     */
    public static void sendClientHandshake(boolean isBMCLogin, String sUserName, byte[] sPassword, byte[] sPasswordFull, int dwConfig, String sKey){
        ClientHandshake chs = (ClientHandshake)getProtocol(221);
        chs.setUserName(sUserName);
        // Arrays.copyOf fixes the length: an 8-byte password is padded with 12 zero bytes to 20,
        // and a 30-byte one is cut to 20; the full password is fixed to 128 bytes the same way,
        // and a null array throws NullPointerException.
        chs.setPassword(Arrays.copyOf(sPassword, 20));
        chs.setPasswordFull(Arrays.copyOf(sPasswordFull, 128));
        chs.getConfig().setConfig(dwConfig);
        chs.setKey(sKey);
        // The signature is set only for a non-BMC login.
        if (!isBMCLogin) chs.setSignature(303174162);

        sendMessage(chs);
        chs.recycle();
    }

    /**
     * Reads s_cconn directly, so a connection must have been set first.
     */
    protected static boolean isHandshakeComplete() {
        return s_cconn.isHandshakeComplete();
    }
    
    public static void storageClientComnnect(byte[] pByteIPAddress, short wPort, byte byShareOrImageIndex0, byte byShareOrImageIndex1, byte byShareType0, byte byShareType1, byte byIPType, String sSharePath0, String sSharePath1){
        // Nothing is sent unless the handshake is complete and storage is enabled on the
        // connection.
        if (isHandshakeComplete() && (s_cconn.isStorageEnabled())) {
            StorageClientConnect scc = (StorageClientConnect)getProtocol(153);
            scc.setIPAddress(pByteIPAddress);
            scc.setPort(wPort);
            scc.setShareIndex0(byShareOrImageIndex0);
            scc.setShareIndex1(byShareOrImageIndex1);
            scc.setShareType0(byShareType0);
            scc.setShareType1(byShareType1);
            scc.seIPType(byIPType);
            scc.setSharePath0(sSharePath0);
            scc.setSharePath1(sSharePath1);
    
            sendMessage(scc);
            scc.recycle();
        }
    }

    
    public static void storageClientDisconnect(){
        if (isHandshakeComplete() && (s_cconn.isStorageEnabled())) {
            MahoganyProtocol dsc = getProtocol(154);
            sendMessage(dsc);
            dsc.recycle();
        }
    }
    
    public static void requestVesaMode() {
        if (isHandshakeComplete() && (s_cconn.isVideoEnabled())) {
            MahoganyProtocol rvm = getProtocol(241);
            sendMessage(rvm);
            rvm.recycle();
        }
    }
    
    public static void invalidate(Region[] pInvalidationRegions) {
        if (isHandshakeComplete() && (s_cconn.isVideoEnabled())) {
            Invalidate i = (Invalidate)getProtocol(242);
            // A null region list is sent as an empty array rather than passed on as null.
            if(pInvalidationRegions==null){
                pInvalidationRegions = new Region[0];
            }
            i.setRegions(pInvalidationRegions);
            sendMessage(i);
            i.recycle();
        }
    }
    
    public static void informHLevelCompressionOn(boolean encryption) {
        // Also skipped when the viewer is in view-only mode.
        if (isHandshakeComplete() && (s_cconn.isVideoEnabled())  && !(s_cconn.viewer.viewOnly.getValue())) {
            InformHLevelCompression ihlc = (InformHLevelCompression)getProtocol(243);
            ihlc.setEncrypted(encryption);
            sendMessage(ihlc);
            ihlc.recycle();
        }
    }
    
    /**
     * Sets both the connection and its output stream; use this when the stream changes.
     */
    public static void setConnection(CConn pCC) {
        s_cconn = pCC;
        s_os = s_cconn.getOutStream();
    }
    /**
     * Changes only the connection and keeps the previously set output stream.
     */
    public static void setConn(CConn pCC) {
        s_cconn = pCC;
    }
    
    public static void clientAbsoluteMode(boolean value) {
        // Mouse messages here and below are sent only when the connection reports the mouse
        // enabled.
        if (isHandshakeComplete() && (s_cconn.isMouseEnabled())) {
            ClientAbsoluteMode cam = (ClientAbsoluteMode)getProtocol(177);
            cam.setBoolean(value);
            sendMessage(cam);
            cam.recycle();
        }
    }
    
    public static void clientRelativeMode(boolean mouseAcceleration, boolean mouseHide) {
        if (isHandshakeComplete() && (s_cconn.isMouseEnabled())) {
            ClientRelativeMode crm = (ClientRelativeMode)getProtocol(178);
            crm.setRelativeMode(mouseAcceleration);
            crm.setMouseHide(mouseHide);
            sendMessage(crm);
            crm.recycle();
        }
    }
    
    public static void buttonStateAtAbsolute(short xCoord, short yCoord, ButtonState[] pButtonState) {
        if (isHandshakeComplete() && (s_cconn.isMouseEnabled())) {
            ButtonStateAtAbsolute bsaa = (ButtonStateAtAbsolute)getProtocol(179);
            bsaa.setXCoordinate(xCoord);
            bsaa.setYCoordinate(yCoord);
            // The caller's ButtonState array is handed to the message, and every element is
            // recycled after the send, so callers must not reuse those objects; the array must be
            // non-null because the loop reads its length.
            bsaa.setButtonStates(pButtonState);
            sendMessage(bsaa);
            bsaa.recycle();
            // Recycling happens only when the guard passed; if the message was not sent, the
            // button states are left to the caller.
            for(int i=0;i<pButtonState.length;i++){
                pButtonState[i].recycle();
            }
        }
    }
    
    public static void buttonStateAtRelative(short xCoord, short yCoord, ButtonState[] pButtonState) {
        if (isHandshakeComplete() && (s_cconn.isMouseEnabled())) {
            ButtonStateAtRelative bsar = (ButtonStateAtRelative)getProtocol(180);
            bsar.setXCoordinate(xCoord);
            bsar.setYCoordinate(yCoord);
            bsar.setButtonStates(pButtonState);
            sendMessage(bsar);
            bsar.recycle();
            for(int i=0;i<pButtonState.length;i++){
                pButtonState[i].recycle();
            }
        }
    }
    
    public static void mouseMove(short xCoord, short yCoord) {
        if (isHandshakeComplete() && (s_cconn.isMouseEnabled())) {
            MouseMove mm = (MouseMove)getProtocol(181);
            mm.setXCoordinate(xCoord);
            mm.setYCoordinate(yCoord);
            sendMessage(mm);
            mm.recycle();
        }
    }
    
    /**
     * sendEsc is passed to setPreTranslated.
     */
    public static void keyStateChange(short keyScanCode, boolean pressed, boolean sendEsc) {
        if (isHandshakeComplete() && (s_cconn.isKeyboardEnabled())) {
            KeyStateChange ksc = (KeyStateChange)getProtocol(209);
            ksc.setKeyScanCode(keyScanCode);
            ksc.setKeyState(pressed);
            ksc.setPreTranslated(sendEsc);
            sendMessage(ksc);
            ksc.recycle();
        }
    }
    
    public static void requestPrimaryControl() {
        // Control requests need only a completed handshake, with no feature check.
        if (isHandshakeComplete()) {
            MahoganyProtocol rpc = getProtocol(211);
            sendMessage(rpc);
            rpc.recycle();
        }
    }
    
    /**
     * Sent with no handshake or feature guard; the text comes from a resource key built from the
     * reason, so reason 3 reads "disconnect.reason.3".
     */
    public static void clientDisconnect(int reason) {
        ResourceMgr rm = ResourceMgr.getInstance();
        ClientDisconnect cd = (ClientDisconnect)getProtocol(216);
        cd.setReason(reason);
        cd.setMessage(rm.getResourceString("disconnect.reason." + reason));
        sendMessage(cd);
        cd.recycle();
    }
    
    public static void relinquishFullControl() {
        if (isHandshakeComplete()) {
            MahoganyProtocol rfc = getProtocol(215);
            sendMessage(rfc);
            rfc.recycle();
        }
    }
    
    public static void disconnectUser(byte userID) {
        if (isHandshakeComplete()) {
            DisconnectUser du = (DisconnectUser)getProtocol(214);
            du.setUserId(userID);
            sendMessage(du);
            du.recycle();
        }
    }
    
    public static void requestKeyIndicators() {
        if (isHandshakeComplete() && (s_cconn.isKeyboardEnabled())) {
            MahoganyProtocol rki = getProtocol(193);
            sendMessage(rki);
            rki.recycle();
        }
    }
    
    /**
     * Sends the KeyboardTurnScreenOff message (type 218); sendTurnLMSon below sends
     * KeyboardTurnScreenOn (217).
     */
    public static void sendTurnLMSoff() {
        if (isHandshakeComplete() && (s_cconn.isKeyboardEnabled())) {
            MahoganyProtocol kbtso = getProtocol(218);
            sendMessage(kbtso);
            kbtso.recycle();
        }
    }
    
    public static void sendTurnLMSon() {
        if (isHandshakeComplete() && (s_cconn.isKeyboardEnabled())) {
            MahoganyProtocol kbtsn = getProtocol(217);
            sendMessage(kbtsn);
            kbtsn.recycle();
        }
    }
    
    /**
     * Sent with no guard at all, as long as the stream is set.
     */
    public static void sendClientNOP() {
        MahoganyProtocol cNop = getProtocol(210);
        sendMessage(cNop);
        cNop.recycle();
    }

    /**
     * Writes the command header first and the message body after it into the buffer, then sends
     * the bytes up to the buffer's current offset. Every sendMessage overload is static
     * synchronized, so all of them lock the MessageSender class and concurrent senders write one
     * whole message at a time; the nested calls re-enter the same lock.
     */
    protected static synchronized void sendMessage(MahoganyProtocol msg) {

        writeSendMessage(msg);

        // The header is chosen by the message's own id, so the type code written always matches
        // the body that follows.
        Command cmd = Command.getInstance(msg.getId());

        LittleEndianBufferMgr buff = LittleEndianBufferMgr.getInstance();
        cmd.writeBuffer(buff);

        msg.writeBuffer(buff);

        sendMessage(buff.getBuffer(), buff.getOffset());

        // Only the header is recycled here; each public sender recycles its own message after this
        // returns.
        cmd.recycle();
    }

    /**
     * Sends the buffer onto the socket via the stream.
     *
     * @param buffer the buffer to send to the socket
     * @param numBytes the number of bytes in the buffer to send to the socket
     *
     * @see #s_os
     */
    protected static synchronized void sendMessage(byte[] buffer, int numBytes) {
        // Uses whatever stream setConnection last stored.
        sendMessage(s_os, buffer, numBytes);
    }

    /**
     * Sends the buffer onto the socket via the stream.
     *
     * @param os the OutStream
     * @param buffer the buffer to send to the socket
     * @param numBytes the number of bytes in the buffer to send to the socket
     *
     * @see #s_os
     */
    protected static synchronized void sendMessage(OutStream os, byte[] buffer, int numBytes) {
        // Any failure in the write, Errors included, is logged and closes the connection.
        // It is not passed on to the caller.
        try {
            // A null stream makes the send a silent no-op.
            if (os != null) {
                os.write(buffer, 0, numBytes);
            }
        } catch(Throwable t) { 
            if (s_logger.isErrorLoggingEnabled()) {
                s_logger.error("Error occured writing output to socket:");
                s_logger.error(t);
            }
            // Closing the connection after a failed write prevents further writes to a stream that
            // may be broken.
            s_cconn.close();
        } 
    }

    /**
     * Looks up a class by name.
     * @param className
     * @return the Class for the given class name
     */
    static Class classForName(String className) {
        // The checked ClassNotFoundException becomes NoClassDefFoundError, an Error, so the static
        // logger initializer needs no try block.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
