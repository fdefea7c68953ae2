/*
 * Runs the receive loop for one connection of a given type and sends typed protocol messages on
 * it. Type 0 is the keyboard/mouse link and type 1 is the storage link, and that choice changes
 * timeouts, replies and error messages. run() waits for an input stream, then repeatedly calls
 * parseCommand(), which reads a header and dispatches on its id. Replies are built from singleton
 * message objects: they are filled, written through send(KHHeader) and then recycled. Any
 * Throwable in the loop goes to handleConnectionLost(), which alerts the owning connection.
 */
package com.dalrator.mahogany;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;
import com.dalrator.buffer.LittleEndianBufferMgr;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.keyboard.Keyboard;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahoganyprotocol.KHClientDisconnectWarning;
import com.dalrator.mahoganyprotocol.KHConnectStorageRequest;
import com.dalrator.mahoganyprotocol.KHConnectStorageResponse;
import com.dalrator.mahoganyprotocol.KHDSOStorageVersion;
import com.dalrator.mahoganyprotocol.KHDeviceDisoveryUpdate;
import com.dalrator.mahoganyprotocol.KHDisconnectStorageRequest;
import com.dalrator.mahoganyprotocol.KHHeader;
import com.dalrator.mahoganyprotocol.KHJavaClientVersion;
import com.dalrator.mahoganyprotocol.KHListen;
import com.dalrator.mahoganyprotocol.KHMousePos;
import com.dalrator.mahoganyprotocol.KHMouseStateChange;
import com.dalrator.mahoganyprotocol.KHMouseSynch;
import com.dalrator.mahoganyprotocol.KHPilotDiagsInProgress;
import com.dalrator.mahoganyprotocol.KHPilotStorageVersionResponse;
import com.dalrator.mahoganyprotocol.KHSetPilotIPAddrRequest;
import com.dalrator.mahoganyprotocol.KHSetPilotIPAddrResponse;
import com.dalrator.rdr.BadException;
import com.dalrator.resmgr.ResourceMgr;
import com.dalrator.storage.MountedDriveMgr;

import java.net.Socket;
import java.net.SocketException;

public class KHMsgHandler extends BaseHandler {
    /**
     * Read timeout base in milliseconds. The KM socket starts at twice this (120000 ms) and drops
     * to this value once the storage version arrives.
     */
    protected static final int KM_TIMEOUTMS = 60000;
    protected static LogWriter s_logger = new LogWriter(KHMsgHandler.class.getName());

    /**
     * Log prefix built once from the resource bundle, with a trailing space added.
     */
    public static final String SENDING_STRING = ResourceMgr.getInstance().getResourceString("sending.stmt") + " ";

    /**
     * Connection kind. The code here tests for 0 (keyboard/mouse) and 1 (storage).
     */
    protected int m_KHType;

    /***************************************************************************
     * Keyboard indicator defines
     **************************************************************************/
    public static final byte
            CAPS_LOCK_INDICATOR = 0x02,
            NUM_LOCK_INDICATOR = 0x01,
            SCROLL_LOCK_INDICATOR = 0x04;
    /***************************************************************************
     * KHMsgHandler()
     **************************************************************************/
    public KHMsgHandler(CConn cconn, Socket sock, int KHType) throws Exception {
        // Runs the receive thread below the main thread, by up to two steps and never under
        // MIN_PRIORITY. For example, main priority 5 gives 3, 2 gives 1, and 1 stays 1.
        super(cconn);
        m_isRunning = false;
        m_KHType = KHType;
        int pri = m_cconn.getMainThread().getPriority();

        if (pri > Thread.MIN_PRIORITY) {
            pri--;
            if (pri > Thread.MIN_PRIORITY)
                pri--;
        }
        setPriority(pri);
        // Goes through the overridden setConnection, so a KM socket gets its longer timeout before
        // the base class takes it.
        setConnection(sock);
    }

    public void sendFirstMessage() {
        // Only the KM connection sends this fixed 8-byte opener. The storage connection sends
        // nothing here.
        if (m_KHType == 0) {
            byte[] b = new byte[8];
            b[0] = (byte) 0xD2;
            b[1] = 0x10;
            b[2] = 0x01;
            b[3] = 0x00;
            b[4] = 0x00;
            b[5] = 0x00;
            b[6] = 0x00;
            b[7] = 0x00;    
            // Notifies the connection before the raw write, matching what send(KHHeader) does for
            // KM messages.
            m_cconn.KHMsgSent();
            send(b, b.length);
        }
    }
    public void setConnection(Socket socket) throws Exception
    {
        if (m_KHType == 0) {
            // Doubles the timeout until the storage version reply arrives. onStorageVersion then
            // lowers it to KM_TIMEOUTMS.
            socket.setSoTimeout(2 * KM_TIMEOUTMS);
        }
        super.setConnection(socket);
    }

    /***************************************************************************
     * handleConnectionLost()
     **************************************************************************/
    public void handleConnectionLost() {
        // Does nothing if error handling is off or the connection is shutting down on purpose, so
        // a deliberate close raises no alert.
        if (m_handleError && !m_cconn.isExitingProperly()) {
            super.handleConnectionLost();
            m_cconn.informKHConnLost(m_KHType);
            // The user message is shown only while this client has full control. The storage or KM
            // text and code are chosen by connection type.
            if (m_cconn.hasFullControl()){
                ResourceMgr rm = ResourceMgr.getInstance();
                if (m_KHType == 1) 
                {
                	String msg = rm.getResourceString("err.storage.lost");
                    m_cconn.showStorageMsg(msg, 268435471L);
                }
                else
                {
                	String msg = rm.getResourceString("err.full.control.lost");
                    m_cconn.showKmMsg(msg, 268435460L);
                }
                m_cconn.viewport.setStorageStatus(2);
            }
        }
    }

    /***************************************************************************
     * run
     **************************************************************************/
    public void run() {
        m_isRunning = true;

        // The outer loop keeps the thread alive after a failure. Once handleConnectionLost runs,
        // it polls again for a new input stream.
        while(m_isRunning) {
            try {
                // Polls once a second until setConnection has supplied an input stream.
                while(m_jis == null) {
                    sleep(1000L);
                }
    
                while(m_jis != null) {
                    parseCommand();
                }
            }
            catch(Throwable e) {
                // An interrupt means the thread is being stopped, so it is logged at info level
                // only. The connection-lost path still runs in both cases.
                if (!isInterrupted()) {
                    if (s_logger.isErrorLoggingEnabled()) {
                        s_logger.error("Exception with Kitty Hawk receive thread...");
                        s_logger.error(e);
                    }
                }
                else {
                    if (s_logger.isInfoLoggingEnabled()) {
                        s_logger.info("thread has been interrupted, ignore the exception");
                    }
                }
                handleConnectionLost();
            }
        }
    }

    /***************************************************************************
     * parseCommand
     **************************************************************************/

    protected void parseCommand() {
        // Uses a pooled header that is recycled only when dispatch completes normally. A rethrown
        // RuntimeException skips recycle and is handled in run().
        KHHeader khHeader = KHHeader.getInstance();
            try {
        // load the next kitty hawk command
        khHeader.readBuffer(m_jis);
                // Ids that map to typed messages are handed to handlers that read their own
                // payload through loadCommand. Unknown ids go to onOtherCommand, which drains the
                // payload so the next header read starts on a frame boundary.
                switch(khHeader.getId()) {
                    case 0:
                    // Ids 0 and 14 are accepted and ignored. No bytes beyond the header are read
                    // for them.
                    case 14:
                        // kitty hawk's ping does nothing.
                        break;
                    case 1:
                        // Id 1 reports the KM link as down and id 22 reports it as up.
                        m_cconn.updateKMStatus(false);
                        break;
                    case 22:
                        m_cconn.updateKMStatus(true);                   
                        break;
                    case 129:
                        onSetIPAddressResponse(khHeader, m_jis);
                        break;
                    case 130:
                        onDeviceDiscoveryUpdate(khHeader, m_jis);
                        break;
                    case 132:
                        onConnectStorageResponse(khHeader, m_jis);
                        break;
                    case 135:
                        onStorageVersion(khHeader, m_jis);
                        break;
                    case 136:
                        onDSOStorageVersion(khHeader, m_jis);
                        break;
                    case 2:
                        // Data on the KM link marks that the KM connection has succeeded at least
                        // once, before the payload is handled.
                        if (m_KHType == 0) {
							m_cconn.m_hasConnectedKMForFirstTime = true;
                        }
                        onDataReceived(khHeader, m_jis);
                        break;
                    case 140:
                        onDiagsInProgress(khHeader, m_jis);
                        break;
                    default:
                        onOtherCommand(khHeader, m_jis);
                        break;
                }
            } catch (RuntimeException e) {
                throw e;
            }
        khHeader.recycle();
        }


    /**
     * Answers a ping by sending back a bare header with id 14.
     */
    protected void onPingReceived() {
        KHHeader khHeader = KHHeader.getInstance();

        khHeader.setId(14);
        send(khHeader);
    }
        
        

    protected void onOtherCommand(KHHeader khHeader, BufferMgr bufferMgr) {
        // Hex text is taken from a pool and returned right after the debug check, whether or not
        // it was logged.
        StringBuffer sb = Helper.formatToHex(khHeader.getPayloadSize());
        if (s_logger.isDebugLoggingEnabled()) {
            s_logger.debug("Debug: header.getPayloadSize(): " + khHeader.getPayloadSize() + " payload_buf_sz: " +
                    sb.toString());
        }
        StringBufferPool.recycle(sb);
        // Reads and throws away the unknown payload into the shared discovery buffer, so the
        // stream stays aligned.
        bufferMgr.readBytes(Buffers.m_discoveryInBuffer, khHeader.getPayloadSize());
        if (s_logger.isErrorLoggingEnabled()) {
            s_logger.error(Helper.formatExcMsg("Unknown command encountered", khHeader.getId()));
        }
    }


    protected KHHeader loadCommand(KHHeader khHeader, BufferMgr bufferMgr) {
        // Same as the three-argument form with debug logging of the decoded message turned on.
        return loadCommand (khHeader, bufferMgr, true);
    }

    /***************************************************************************
     * loadCommand
     **************************************************************************/

    protected KHHeader loadCommand(KHHeader khHeader, BufferMgr bufferMgr, boolean debug) {
        KHHeader _khHeader = null;
        // Picks the typed singleton for the header id. getProtocol throws BadException for ids it
        // does not map, so the null check only guards a null return from getInstance.
        _khHeader = getProtocol(khHeader);

        if(_khHeader != null) {
            // Copies the already-read header fields into the typed message, then reads only its
            // body from the stream.
            _khHeader.setHeader(khHeader);
            _khHeader.readBuffer(bufferMgr);
            if (s_logger.isDebugLoggingEnabled() && debug) {
                s_logger.debug(_khHeader.toString());
            }
        }
        return _khHeader;
    }


    /***************************************************************************
     * getProtocol
     **************************************************************************/

    protected KHHeader getProtocol(KHHeader khHeader) {
        KHHeader _khHeader = null;

        // Recognises the same receive ids that parseCommand sends to loadCommand: 129, 130, 132,
        // 135, 136 and 140.
        switch(khHeader.getId()) {
            case 129:
                _khHeader = KHSetPilotIPAddrResponse.getInstance();
                break;
            case 130:
                _khHeader = KHDeviceDisoveryUpdate.getInstance();
                break;
            case 132:
                _khHeader = KHConnectStorageResponse.getInstance();
                break;
            case 136:
                _khHeader = KHDSOStorageVersion.getInstance();
                break;
            case 135:
                _khHeader = KHPilotStorageVersionResponse.getInstance();
                break;
            case 140:
                _khHeader = KHPilotDiagsInProgress.getInstance();
                break;
            default:
                String msg = Helper.formatExcMsg("Cannot load invalid kitty hawk protocol",
                                                 khHeader.getId());
                if (s_logger.isErrorLoggingEnabled()) {
                    s_logger.error(msg);
                }
                // Unlike getSendProtocol, an unknown id is an error here rather than a null
                // return.
                throw new BadException(msg);
        }
        return _khHeader;
    }


    /***************************************************************************
     * onSetIPAddressResponse()
     **************************************************************************/
    protected void onSetIPAddressResponse(KHHeader khHeader, BufferMgr bufferMgr) {
        KHSetPilotIPAddrResponse ip = (KHSetPilotIPAddrResponse)loadCommand(khHeader, bufferMgr);
        // The response re-enables KM connection error display before the connection handles the
        // result for this link type.
        m_cconn.setShowKMConnErr(true);
        m_cconn.onSetIpResponse(ip, m_KHType);
        //recycle the ip
        ip.recycle();
        // A storage link turns storage on. A KM link replies with a Listen, so the order is
        // response, then connection update, then listen.
        if (m_KHType == 1) {
            m_cconn.setUSBStorageEnabled(true);
        } else {
            sendListen();  
       }
       m_cconn.viewport.toggleGUI();
    }

    /***************************************************************************
     * onConnectStorageResponse()
     **************************************************************************/
    protected void onConnectStorageResponse(KHHeader khHeader, BufferMgr bufferMgr) {
        KHConnectStorageResponse csr = (KHConnectStorageResponse)(loadCommand(khHeader, bufferMgr));
        m_cconn.onStorageConnectResponse(csr);
        csr.recycle();
        
    }
    protected void onDeviceDiscoveryUpdate(KHHeader khHeader, BufferMgr bufferMgr) {
        MountedDriveMgr dmgr = MountedDriveMgr.getInstance();
        KHDeviceDisoveryUpdate ddu = (KHDeviceDisoveryUpdate)(loadCommand(khHeader, bufferMgr));
        // The device list is copied to the tap sender only when tapping is on, and before the
        // drive manager processes the update.
        if(m_cconn.isTapEnabled())  {
        m_cconn.getTapSender().sendDeviceDiscovery(ddu.getDevices());
        }
        dmgr.onDeviceDiscoveryUpdate(ddu);
        //recycle ddu
        ddu.recycle();
    }

    public void onStorageVersion(KHHeader khHeader, BufferMgr bufferMgr) {
        KHPilotStorageVersionResponse spCResponse = (KHPilotStorageVersionResponse)(loadCommand(khHeader, bufferMgr));
        // Only the first storage version reply starts the KM ping thread, and it is stored on the
        // connection so later replies skip this block.
        if (m_cconn.m_hkpt == null) {
            m_cconn.m_hkpt = new KHMsgPingThread(m_cconn);
            m_cconn.m_hkpt.start();

            m_cconn.setUSBKMEnabled(true);
            if (m_KHType == 0) 
			{
                // Now that pings run every 5 s, the KM read timeout drops from 120000 ms to 60000
                // ms. A failure here is only printed.
                try {
                    m_socket.setSoTimeout(KM_TIMEOUTMS);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }
        if (s_logger.isDebugLoggingEnabled()) {
            s_logger.debug("Got the Pilot Storage Version");
        }
        spCResponse.recycle();
    }

    public void onDiagsInProgress(KHHeader khHeader, BufferMgr bufferMgr) {
        // Only sets the flag. Any payload behind the header is not read here.
        m_cconn.setDiagsInProgress(true);
    }





    public void onDSOStorageVersion(KHHeader khHeader, BufferMgr bufferMgr) {
        // The message is decoded only to consume it from the stream and log it. No field is used.
        KHDSOStorageVersion ss = (KHDSOStorageVersion)(loadCommand(khHeader, bufferMgr));
        if (s_logger.isDebugLoggingEnabled()) {
            s_logger.debug("Got the DSO and Pilot Storage Version");
        }
        ss.recycle();
    }

    /***************************************************************************
     * onDataReceived
     **************************************************************************/
    protected void onDataReceived(KHHeader khHeader, BufferMgr bufferMgr) {
        m_cconn.setShowKMConnErr(true);
        // The whole payload is read into the shared discovery buffer before the endpoint is
        // examined, so the stream stays aligned even for ignored endpoints.
        bufferMgr.readBytes(Buffers.m_discoveryInBuffer, khHeader.getPayloadSize());

        switch(khHeader.getEndPoint()) {
            case 1:
                if (s_logger.isDebugLoggingEnabled()) {
                    s_logger.debug("ReadEvent Keyboard");
                }
                if(m_cconn.isKeyboardEnabled()){
                    // The first payload byte holds the lock-light bits. For example, 0x03 means
                    // caps (0x02) and num (0x01) are on and scroll (0x04) is off.
                    byte b = Buffers.m_discoveryInBuffer[0];
                    Keyboard keyboard = KeyboardMgr.getInstance().getKeyboard();
                    keyboard.informKeyIndicators((b & CAPS_LOCK_INDICATOR) != 0,
                            (b & NUM_LOCK_INDICATOR) != 0,
                            (b & SCROLL_LOCK_INDICATOR) != 0);
                }
                break;
            case 2:
                if (s_logger.isDebugLoggingEnabled()) {
                    s_logger.debug("ReadEvent Mouse");
                }
                // Mouse endpoint data is consumed and only logged.
                break;
            default:
                if (s_logger.isErrorLoggingEnabled()) {
                    s_logger.error(Helper.formatExcMsg("Cannot load invalid protocol with end point",
                                                       khHeader.getEndPoint()));
                }
                break;
        }
        
    }

    /***************************************************************************
     * getSendProtocol
     **************************************************************************/
    protected KHHeader getSendProtocol(int id)  {
        KHHeader h = null;

        // Maps outgoing ids to message singletons. For an unmapped id it logs and returns null,
        // and the typed callers cast that result without a check.
        switch(id) {
            case 128:
                h = KHSetPilotIPAddrRequest.getInstance();
                break;
            case 13:
                h = KHJavaClientVersion.getInstance();
                break;
            case 131:
                h = KHConnectStorageRequest.getInstance();
                break;
            case 133:
                h = KHDisconnectStorageRequest.getInstance();
                break;
            case 3:
                h = KHListen.getInstance();
                break;
            case 16:
                h = KHMousePos.getInstance();
                break;
            case 15:
                h = KHMouseSynch.getInstance();
                break;
            case 17:
                h = KHMouseStateChange.getInstance();
                break;
            case 127:
                h = KHClientDisconnectWarning.getInstance();
                break;
            default:
                if (s_logger.isErrorLoggingEnabled()) {
                    s_logger.error(Helper.formatExcMsg("Cannot load invalid protocol", id));
                }
                break;
        }
        return h;
    }

    /***************************************************************************
     * writeSendMessage
     * @param khHeader
     **************************************************************************/
    protected void writeSendMessage(KHHeader khHeader) {

        // Builds the pooled log line only when info logging is on, labelled Storage for type 1 and
        // KM otherwise.
        if (s_logger.isInfoLoggingEnabled()) {
            StringBuffer sb;
            sb = StringBufferPool.getInstance(SENDING_STRING);
            sb.append(" (");
            if (m_KHType == 1) {
                sb.append("Storage");
            }
            else {
                sb.append("KM");
            }
            sb.append(") ");
            sb.append(khHeader.toString());
            s_logger.info(sb.toString());
            StringBufferPool.recycle(sb);
        }
    }


    /***************************************************************************
     * send
     **************************************************************************/
    protected synchronized void send(KHHeader khHeader) {

        // Synchronized so sends from the ping thread and the UI do not interleave their frames.
        // Only KM messages notify the connection that traffic went out.
        if (m_KHType == 0) {
            m_cconn.KHMsgSent();
        }
        writeSendMessage(khHeader);
        // The frame is built from the start of a fresh buffer the size of the shared out buffer.
        // getOffset is the frame length in bytes.
        LittleEndianBufferMgr bufferMgr = new LittleEndianBufferMgr(new byte[Buffers.m_kittyHawkOutBuffer.length]);
        khHeader.writeBuffer(bufferMgr);
        send(bufferMgr.getBuffer(), bufferMgr.getOffset());
    }
    /***************************************************************************
     * sendSetIpPilotAddrRequest()
     **************************************************************************/

    public void sendSetIpPilotAddrRequest(byte ipType,
                                          short majorVersion,
                                          short minorVersion,
                                          int buildNumber,
                                          String buildString,
                                          short expectedPilotPort,
                                          String ipAddress,
                                          String username,
                                          byte[] encryptedPassword,
                                          boolean enableEncryption) {

        // The fields are set on the shared request instance, which is written by send and then
        // recycled. Recycling must come after send has serialised it.
        KHSetPilotIPAddrRequest ip = (KHSetPilotIPAddrRequest)getSendProtocol(128);

        ip.setMajorVersion(majorVersion);
        ip.setMinorVersion(minorVersion);
        ip.setBuildNumber(buildNumber);
        ip.setVersion(buildString);
        //add the settings
        ip.seIPType(ipType); 
        ip.setPortNumber(expectedPilotPort);
        ip.setUsername(username);
        ip.setPassword(encryptedPassword);
        ip.setIsSSL(enableEncryption);
        ip.setIPAddress(ipAddress);
        send(ip);
        //recycle the guy
        ip.recycle();
    }


    public void sendClientVerison(short majorVersion,
                                  short minorVersion,
                                  int buildNumber,
                                  String buildString,
                                  String username,
                                  byte[] encryptedPassword) {

        // Same fill, send and recycle sequence as the IP request, with only the version and
        // credential fields.
        KHJavaClientVersion h = (KHJavaClientVersion)getSendProtocol(13);

        h.setMajorVersion(majorVersion);
        h.setMinorVersion(minorVersion);
        h.setBuildNumber(buildNumber);
        h.setVersion(buildString);
        h.setUsername(username);
        h.setPassword(encryptedPassword);
        send(h);
        //recycle the guy
        h.recycle();
    }


    public void sendDisconnectStorageRequest() {
        KHHeader h = getSendProtocol(133);

        send(h);
        //recycle the guy
        h.recycle();
    }
    public void sendConnectStorageRequest(KHConnectStorageRequest storageReq) {
        // The caller builds this request. Unlike the other senders, it is not recycled here.
        send(storageReq);
    }

    public synchronized void sendData(int endPoint, byte[] data, int size) {
        // Header plus size bytes of payload must fit in this 256-byte frame buffer. Id 6 marks
        // endpoint data going out.
        byte[] outbuf = new byte[256];
        LittleEndianBufferMgr bufferMgr = new LittleEndianBufferMgr(outbuf);
        KHHeader khHeader = KHHeader.getInstance();

        khHeader.setId(6);
        khHeader.setEndPoint(endPoint);
        khHeader.setPayloadSize(size);
        khHeader.writeBuffer(bufferMgr);
        bufferMgr.write(data, size);
        send(bufferMgr.getBuffer(), bufferMgr.getOffset());
    }
    /**
     * Packs two id-6 frames for the same endpoint into one 256-byte buffer and writes them in a
     * single send call. Both headers and both payloads must fit together.
     */
    public synchronized void sendComboData(int endPoint, byte[] data, int size, byte[] data1, int size1) {
        byte[] outbuf = new byte[256];
        LittleEndianBufferMgr bufferMgr = new LittleEndianBufferMgr(outbuf);

        // first message
        KHHeader khHeader = KHHeader.getInstance();
        khHeader.setId(6);
        khHeader.setEndPoint(endPoint);
        khHeader.setPayloadSize(size);
        khHeader.writeBuffer(bufferMgr);
        bufferMgr.write(data, size);

        // Gets a header again before writing the second frame's fields. The first frame is already
        // serialised into the buffer.
        khHeader = KHHeader.getInstance();
        khHeader.setId(6);
        khHeader.setEndPoint(endPoint);
        khHeader.setPayloadSize(size1);
        khHeader.writeBuffer(bufferMgr);
        bufferMgr.write(data1, size1);

        send(bufferMgr.getBuffer(), bufferMgr.getOffset());
    }
    public void sendListen() {
        // Sent on a KM link after the set-IP response is handled.
        send(getSendProtocol(3));
        if (s_logger.isDebugLoggingEnabled()) {
            s_logger.debug("**** Kh Listen Sent ***********");
        }
    }

    public void sendClientDisconnectWarning() {
        send(getSendProtocol(127));
        if (s_logger.isInfoLoggingEnabled()) {
            s_logger.info("**** Kh Disconnect Warning Sent ***********");
        }
    }


    public void sendKhMouseMove(int x, int y) {
        KHMousePos h = (KHMousePos)getSendProtocol(16);

        // Coordinates are narrowed to 16 bits, so values outside -32768..32767 wrap. For example,
        // 40000 becomes -25536.
        h.setXY((short)x, (short)y);
        send(h);

        if (s_logger.isDebugLoggingEnabled()) {
            s_logger.debug("**** Mouse Move ***********");
        }
    }

    public void sendMouseSynch() {
        KHMouseSynch h = (KHMouseSynch)getSendProtocol(15);
        // The size fields are filled only when a connection exists, and the message is sent only
        // if the mouse is also enabled.
        if (m_cconn != null){
            h.setWidthHeight((short)m_cconn.width, (short)m_cconn.height);
        }
        if((m_cconn != null) && (m_cconn.isMouseEnabled())){
            send(h);
            if (s_logger.isDebugLoggingEnabled()) {
                s_logger.debug("**** Mouse Synch ***********");
            }
        }
    }

    public void sendMouseStateChange(int x, int y, byte clicks, byte modifiers) {
        KHMouseStateChange h = (KHMouseStateChange)getSendProtocol(17);
        // Position is narrowed to short, as in sendKhMouseMove. Click count and modifiers pass
        // through as bytes.
        h.setState((short)x, (short)y, clicks, modifiers);
        send(h);
        if (s_logger.isInfoLoggingEnabled()) {
            s_logger.info("**** Mouse State Changed ***********");
        }
    }
}
