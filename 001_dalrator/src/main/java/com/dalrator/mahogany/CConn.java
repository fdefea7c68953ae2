/*
 * Runs one remote console session against a KVM appliance, from login to program exit. run() opens
 * the optional loopback TAP and launcher links, logs in over the token channel, then startSession
 * opens the video socket with a fresh token, builds the windows on the event thread, starts the
 * helper threads and sends the handshake. receiveLoop then reads the video channel on the
 * constructing thread; the on* callbacks copy message contents into fields that dialogs, threads
 * and the title read. The KM and storage KH links open later, when full control or a share asks
 * for them. close() tears everything down once, whichever thread calls it, and exits.
 */
package com.dalrator.mahogany;

import com.dalrator.buffer.LittleEndianBufferMgr;
import com.dalrator.graphics.GraphicsMgr;
import com.dalrator.helper.Helper;
import com.dalrator.hid.KhKeyboard;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.keyboard.RawKeyMapping;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahoganyprotocol.BSEBitBlt;
import com.dalrator.mahoganyprotocol.BSEBitBlt2;
import com.dalrator.mahoganyprotocol.ClientHandshakeConfig;
import com.dalrator.mahoganyprotocol.InformCPUUtilization;
import com.dalrator.mahoganyprotocol.KHConnectStorageItem;
import com.dalrator.mahoganyprotocol.KHConnectStorageRequest;
import com.dalrator.mahoganyprotocol.KHConnectStorageResponse;
import com.dalrator.mahoganyprotocol.KHHeader;
import com.dalrator.mahoganyprotocol.KHLauncherRequest;
import com.dalrator.mahoganyprotocol.KHLauncherResponse;
import com.dalrator.mahoganyprotocol.KHSetPilotIPAddrResponse;
import com.dalrator.mahoganyprotocol.KHStorageResponseItem;
import com.dalrator.mahoganyprotocol.MultiUserState;
import com.dalrator.mahoganyprotocol.SerialConsoleOutput;
import com.dalrator.mahoganyprotocol.SerialWriteLockStatus;
import com.dalrator.mahoganyprotocol.ServerHandshake;
import com.dalrator.mahoganyprotocol.StorageClientConnect;
import com.dalrator.mahoganyprotocol.StorageStatus;
import com.dalrator.mahoganyprotocol.User;
import com.dalrator.mouse.MouseMgr;
import com.dalrator.nativeinterface.NativeInterface2;
import com.dalrator.rdr.JavaInStream;
import com.dalrator.rdr.JavaOutStream;
import com.dalrator.rdr.OutStream;
import com.dalrator.resmgr.AppResMgr;
import com.dalrator.resmgr.ResourceMgr;
import com.dalrator.resmgr.SettingsResMgr;
import com.dalrator.resmgr.VersionResMgr;
import com.dalrator.rfb.CConnection;
import com.dalrator.storage.DriveData;
import com.dalrator.storage.MountDialog;
import com.dalrator.storage.MountedDriveMgr;
import com.dalrator.tap.KHTapCredentials;
import com.dalrator.tap.KHTapHeader;
import com.dalrator.tap.KHTapMsgSender;
import com.dalrator.tap.TapKHFramePerSecond;
import com.dalrator.tap.TapKHGraphicGeometry;
import com.dalrator.tap.TapKHGraphics;
import com.dalrator.tap.TapKHStorageItem;
import com.dalrator.tap.TapReceiveThread;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * One session with the KVM appliance: login through the token channel, the video channel read by
 * the receive loop on the thread that runs it, the KM channel, the windows and the threads.
 * Every part of the program reaches the session through this object.
 */
public class CConn extends CConnection {

    /**
     * Shared by all instances; every log call below first checks the level, so messages are built
     * only when they will be written.
     */
    protected static LogWriter vlog = new LogWriter(CConn.class.getName());

    /** TAP events of the connection steps. */
    protected static final int TAP_TOKEN_ATTEMPT = 0x10, TAP_TOKEN_SUCCESS = 0x11, TAP_TOKEN_FAILURE = 0x12;
    /**
     * Each of these events goes out through sendTap, which sends a bare header with a zero value
     * and does nothing while the TAP link is off.
     */
    protected static final int TAP_VIDEO_ATTEMPT = 0x13, TAP_VIDEO_SUCCESS = 0x14, TAP_VIDEO_FAILURE = 0x15;
    protected static final int TAP_KM_ATTEMPT = 0x16, TAP_KM_SUCCESS = 0x17, TAP_KM_FAILURE = 0x18;
    protected static final int TAP_FULL_CONTROL_STATUS = 0x50;
    protected static final int TAP_STORAGE_STATUS = 0x403;
    protected static final int TAP_LOGIN_CREDENTIALS = 0x80000002;

    /** TAP dialog indexes of the error messages shown here. */
    protected static final long DLG_ERR_CREDENTIALS = 0x10000002L;
    protected static final long DLG_ERR_SESSION_TIMED_OUT = 0x10000005L;
    protected static final long DLG_ERR_SERVER_DISCONNECTED = 0x10000006L;
    protected static final long DLG_ERR_INVALID_SERVER = 0x10000011L;

    /** Name of the folder under the home directory that holds the native storage library. */
    public static final String STORAGE_DIRECTORY = "dalrator-storage";

    /**
     * Set by the constructor and never replaced; login, the TAP and launcher setup, and close all
     * read their parameters from it.
     */
    public MahoganyViewer viewer;
    /**
     * Both stay null until createWindows runs on the event thread, so the callbacks and UI helpers
     * below test them for null before use.
     */
    public ViewportFrame viewport;
    public DesktopWindow desktop;
    /**
     * Set instead of desktop in a serial session, so at most one of the two is non-null.
     */
    protected SerialTerminal m_serialTerminal;

    /** Created by KHMsgHandler on the first storage-version reply of the KM link. */
    KHMsgPingThread m_hkpt = null;
    /**
     * Nothing in this class reads or writes this flag.
     */
    boolean m_hasConnectedKMForFirstTime = false;
    boolean m_isUsbKMEnabled = false;

    /**
     * The thread that built this object, which is also the thread that runs run() and so the
     * receive loop.
     */
    protected Thread m_mainThread;
    protected VideoHandler m_videoHandler;
    protected KHMsgHandler m_khKMMsgHandler;
    protected KHMsgHandler m_khStorageMsgHandler;
    protected TokenHandler m_tokenMgr;
    /**
     * Created in the constructor but started only in startSession; close() stops it through
     * setRunning(false) in every case, so it must never be null.
     */
    protected MasterThread m_masterThread;
    protected FrameCtThread m_frameCtThread;
    protected BandwidthMgr m_bandwidthMgr;
    protected MahoganyVideoPingThread m_videoPingThread;
    /**
     * Non-null only while a reconnect is running; startReconnect and informReconnectComplete, both
     * synchronized, set and clear it.
     */
    protected ReconnectThread m_reconnectThread;
    protected TapReceiveThread m_tapReceiveThread;
    protected KHLauncherThread m_launcherThread;
    protected StorageDiscoveryThread m_storageDiscoveryThread;
    protected StartDeviceDiscoveryThread m_startDiscoveryThread;
    /**
     * Written by the thread that starts discovery and by the completion callback, and read inside
     * event-thread runnables, hence volatile.
     */
    protected volatile boolean m_isDiscoveringStorage = false;

    /* Login. */
    protected InetAddress m_hostAddr;
    protected String m_serverName;
    protected int m_pilotPort;
    protected boolean m_isSSL;
    protected String m_userName;
    /**
     * Never null after login stores it: a missing password becomes an empty array before the token
     * channel sends it.
     */
    protected byte[] m_password;
    protected boolean m_isAuthenticated = false;

    /* Session state. */
    protected volatile boolean m_isClosed = false;
    protected volatile boolean m_isHandshakeComplete = false;
    /**
     * Set by onVideoConnectionLost; receiveLoop polls it until the reconnect clears it through
     * setVideoConnectionLost(false).
     */
    protected volatile boolean m_isVideoConnectionLost = false;
    protected volatile boolean m_isKMConnectionLost = false;
    /**
     * Once true, an exception in receiveLoop ends the loop instead of starting a reconnect.
     */
    protected boolean m_isExitingProperly = false;
    protected int m_reasonForExiting = 0;
    protected boolean m_isKeyboardEnabled = false;
    protected boolean m_isVideoEnabled = false;
    protected boolean m_isMouseEnabled = false;
    protected boolean m_isStorageEnabled = false;
    protected boolean m_isKeyboardEncrypted = false;
    protected String m_firmwareVersion;

    /* Multi-user state, copied from the last MultiUserState. */
    protected boolean m_firstMultiUserState = true;
    protected int m_userStatus = 0;
    protected boolean m_hasFullControl = false;
    protected boolean m_canTakeFullControl = false;
    protected boolean m_canRelinquishFullControl = false;
    protected boolean m_canDisconnectOthers = false;
    protected boolean m_canTurnScreenOn = false;
    protected boolean m_canTurnScreenOff = false;
    protected boolean m_isLocalScreenOn = false;
    protected boolean m_isAlt0Text = false;
    protected boolean m_isSessionTimeoutAllowed = false;
    protected boolean m_isNativeVideo = false;
    /**
     * Replaced as a whole by each MultiUserState, never changed in place, so a caller of getUsers
     * keeps a consistent array.
     */
    protected User[] m_users = new User[0];

    /* Video and performance. */
    protected boolean m_isStandbyPower = false;
    /**
     * Integer.MAX_VALUE means no mode was chosen; onServerHandshake then sends no mode to the
     * appliance.
     */
    protected int m_bseMode = Integer.MAX_VALUE;
    protected boolean m_autoBSE = false;
    /**
     * The value -1 means no limit was set, and onServerHandshake skips the bandwidth message.
     */
    protected int m_maxBandwidth = -1;
    protected boolean m_isHLevelCompressionOn = false;
    protected boolean m_isSleepMode = false;
    protected int m_bpp = 0;
    protected int m_frameCount = 0;
    protected String m_fps = "0";
    /**
     * Running byte totals fed by changeCount; onCPUUtilization divides them to get the compression
     * ratio it shows.
     */
    protected long m_compressedTotal = 0;
    protected long m_uncompressedTotal = 0;
    protected int m_khPort;

    /* Session timeout: minutes from the settings, counted from the last input. */
    protected boolean m_isTimingDown = false;
    /**
     * Written by input handlers and read by checkSessionTimeout on another thread, hence volatile;
     * starts at construction so an early check never sees zero.
     */
    protected volatile long m_lastInputTime = System.currentTimeMillis();

    /* Input. */
    protected boolean m_isMouseDown = false;
    protected boolean m_consoleHistoryReceived = false;
    protected int m_serialWriteLockStatus = 0;
    /**
     * Last lock state and holder reported by the appliance for the serial console.
     */
    protected String m_serialWriteLockUser = "";

    /* TAP and launcher links. */
    protected Socket m_tapSocket;
    protected JavaInStream m_tapIS;
    protected JavaOutStream m_tapOS;
    protected KHTapMsgSender m_tapSender;
    /**
     * Turned on by openTap and off by informTapConnLost or close; every TAP send below checks it
     * first.
     */
    protected boolean m_isTapEnabled = false;
    protected Socket m_launcherSocket;
    protected JavaInStream m_launcherIS;
    /** Text of the last refused or failed login, for the launcher's answer. */
    protected String m_loginError = "";

    /* Fonts, dialogs and messages. */
    protected Font m_font;
    protected Font m_plainFont;
    protected AboutDialog m_aboutDlg;
    protected SettingsDialog m_settingsDlg;
    protected PerformanceDialog m_performanceDlg;
    protected AdditionalInfoDialog m_additionalInfoDlg;
    protected DisconnectSessionDialog m_disconnectSessionDlg;
    protected MsgThread m_kmMsgThread;
    protected MsgThread m_storageMsgThread;

    /**
     * Registers this connection where the other classes look for it. The calling thread is the
     * main thread that the receive loop runs on.
     */
    public CConn(MahoganyViewer viewer_) {
        // The constructor runs on the thread that will also run the session, so m_mainThread is
        // recorded before anything else can ask for it.
        viewer = viewer_;
        m_mainThread = Thread.currentThread();
        // The firmware text starts as the resource's placeholder until setFirmwareVersion is
        // called with a real one.
        m_firmwareVersion = ResourceMgr.getInstance().getResourceString("about.firmware.unknown");
        // The KH port from the settings is only the first choice; communicateWithStorageServer and
        // setKHPort replace it.
        m_khPort = SettingsResMgr.getInstance().getResourceInt("internal.tcp.port");
        makeFonts();
        // VideoHandler and MasterThread are built here, before the static registrations, so code
        // that reaches this object through MessageReceiver or MessageSender finds them present.
        m_videoHandler = new VideoHandler(this);
        m_masterThread = new MasterThread(this);
        MessageReceiver.setCConn(this);
        MessageSender.setConn(this);
        MsgBox.setCConn(this);
        // Loads the keyboard for the configured default language and size, so key mapping in
        // getHid works once the windows exist.
        SettingsResMgr settings = SettingsResMgr.getInstance();
        KeyboardMgr.getInstance().getKeyboard(settings.getResourceInt("default.language"),
                settings.getResourceInt("default.size"), this);
    }

    /**
     * The whole session: the links of the local peers, login, the windows, then the receive loop
     * until the session ends.
     */
    public void run() {
        // TAP is opened first so that every later step, including the token attempt, can report
        // its TAP events; the launcher is read next because its request fills the parameters that
        // login reads.
        try {
            if (viewer.tapPort.getValue() > 0)
                openTap();
            if (viewer.launcherPort.getValue() > 0)
                openLauncher();
            boolean loggedIn = login();
            // The launcher, when present, always gets an answer: success, or the text kept in
            // m_loginError by the last failed attempt.
            if (m_launcherSocket != null)
                answerLauncher(loggedIn ? null : m_loginError);
            if (loggedIn && startSession())
                receiveLoop();
        } catch (Throwable t) {
            if (vlog.isErrorLoggingEnabled()) {
                vlog.error("Session ended by an exception");
                vlog.error(t);
            }
        }
        close();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Login
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Asks for what the parameters, the launcher or the TAP did not give and logs in on the token
     * channel. A refused login shows a message and asks again when a dialog was used.
     *
     * @return true once logged in, false when the user cancelled or no login can be made.
     */
    protected boolean login() throws Exception {
        ResourceMgr rm = ResourceMgr.getInstance();
        String server = viewer.server.getValue();
        // A port given as zero or less falls back to the application's default appliance port.
        int port = viewer.port.getValue() > 0 ? viewer.port.getValue()
                : AppResMgr.getInstance().getResourceInt("kvms.port");
        boolean ssl = viewer.SSL.getValue();
        String user = viewer.user.getValue();
        byte[] password = viewer.password.getValue();

        // TAP credentials are read only when no user came from the parameters or launcher; if the
        // read fails, user stays null and the dialogs below ask for it.
        if (user == null && m_isTapEnabled) {
            KHTapCredentials cred = readTapCredentials();
            if (cred != null) {
                user = cred.getUsername();
                password = cred.getPassword();
            }
        }

        // Each pass picks the missing inputs from a dialog, resolves the host and tries the token
        // channel. A server that is still null brings up the full server dialog; a known server
        // with no user brings up only the user dialog. Cancelling either dialog returns false.
        while (!m_isClosed) {
            boolean fromDialog = false;
            if (server == null) {
                ServerDialog dlg = new ServerDialog(this, null);
                dlg.setVisible(true);
                if (!dlg.ok)
                    return false;
                fromDialog = true;
                server = dlg.m_serverText.getText().trim();
                // A port field that is not a number throws NumberFormatException, which leaves
                // login and is caught by run().
                port = Integer.parseInt(dlg.m_serverPortText.getText().trim());
                ssl = dlg.m_SSLEnabledCheckbox.isSelected();
                // With SSL the storage port typed in the dialog is stored as the storage server
                // port parameter.
                if (ssl)
                    viewer.mahoganyStorageServerPort.setParam(dlg.m_storagePortText.getText().trim());
                user = dlg.m_userName.getText();
                password = Helper.convertCharArrayToByteArray(dlg.m_passwdEntry.getPassword(),
                        TokenHandler.PASSWORD_SZ);
            } else if (user == null) {
                ServerDialogKittyHawk dlg = new ServerDialogKittyHawk(this, server);
                dlg.setVisible(true);
                if (!dlg.ok)
                    return false;
                fromDialog = true;
                user = dlg.m_userName.getText();
                password = Helper.convertCharArrayToByteArray(dlg.m_passwdEntry.getPassword(),
                        TokenHandler.PASSWORD_SZ);
                // Maps the dialog's selection index to a BSE mode: index 0 gives 5, 1 gives 1, 2
                // gives 2, 5 leaves MAX_VALUE (no mode sent), and any other index gives 3.
                switch (dlg.m_LBWCombo.getSelectedIndex()) {
                    case 0: m_bseMode = 5; break;
                    case 1: m_bseMode = 1; break;
                    case 2: m_bseMode = 2; break;
                    case 5: m_bseMode = Integer.MAX_VALUE; break;
                    default: m_bseMode = 3; break;
                }
            }

            try {
                // An unknown host from the parameters ends the login; from a dialog it clears the
                // server and loops back to ask for one.
                m_hostAddr = InetAddress.getByName(server);
            } catch (Exception e) {
                MsgBox.showErrorMsgBox(null, m_loginError = rm.getResourceString("err.unknownhost"), DLG_ERR_INVALID_SERVER);
                if (!fromDialog)
                    return false;
                server = null;
                continue;
            }
            m_serverName = server;
            m_pilotPort = port;
            m_isSSL = ssl;
            m_userName = user;
            // Every field is stored before the attempt because openTokenMgr, and every later
            // getToken, reads them instead of taking parameters.
            m_password = password == null ? new byte[0] : password;

            int result = openTokenMgr();
            if (result == 0) {
                m_isAuthenticated = true;
                return true;
            }
            // A negative result (no connection) and a positive one (refused) give different
            // messages and dialog indexes.
            MsgBox.showErrorMsgBox(null, m_loginError = rm.getResourceString(result < 0 ? "err.connect.failed" : "err.credentials"),
                    result < 0 ? DLG_ERR_INVALID_SERVER : DLG_ERR_CREDENTIALS);
            if (!fromDialog)
                return false;
            // A failed connection asks for the server again, a refused login only for the user.
            if (result < 0 || viewer.server.getValue() == null)
                server = null;
            user = null;
        }
        return false;
    }

    /**
     * Opens the token channel and sends the credentials.
     *
     * @return 0 when the appliance accepted the login, 1 when it refused it, -1 when no connection
     *         could be made.
     */
    protected int openTokenMgr() {
        // The attempt event goes out before the socket is opened, so a TAP peer sees the attempt
        // even when the connection fails.
        sendTap(TAP_TOKEN_ATTEMPT);
        // Each attempt opens a new socket; a null result means the connection could not be made.
        Socket sock = Helper.createConnection(m_hostAddr, m_pilotPort, m_isSSL, this);
        if (sock == null) {
            sendTap(TAP_TOKEN_FAILURE);
            return -1;
        }
        try {
            // The order is fixed: first message, credentials, then a blocking read of the one-byte
            // answer.
            TokenHandler tokenMgr = new TokenHandler(this, sock);
            tokenMgr.sendFirstMessage();
            tokenMgr.sendCredentials(m_userName, m_password);
            // The appliance answers one byte: 0 accepts the login, anything else refuses it.
            if (tokenMgr.readLoginResponse() != 0) {
                // A refused login closes the handler, so m_tokenMgr is left as it was and no
                // socket stays open.
                tokenMgr.close();
                sendTap(TAP_TOKEN_FAILURE);
                return 1;
            }
            m_tokenMgr = tokenMgr;
            sendTap(TAP_TOKEN_SUCCESS);
            return 0;
        } catch (Exception e) {
            if (vlog.isErrorLoggingEnabled()) {
                vlog.error("Error logging in");
                vlog.error(e);
            }
            // After an exception the socket is closed directly, since no handler was kept; any
            // close error is ignored.
            try {
                sock.close();
            } catch (Exception ce) {
            }
            sendTap(TAP_TOKEN_FAILURE);
            return -1;
        }
    }

    /**
     * A fresh 20-byte token, or null when none can be had. The token channel is opened again when
     * it was closed.
     */
    public synchronized byte[] getToken() {
        try {
            // Synchronized so that concurrent callers, such as the reconnect and the KM or storage
            // setup, never open two token channels at once. The channel is reopened only while the
            // session is open.
            if (m_tokenMgr == null && (m_isClosed || openTokenMgr() != 0))
                return null;
            return m_tokenMgr.getToken();
        } catch (Exception e) {
            // A failed read drops the handler, so the next call opens a fresh channel instead of
            // reusing a broken one.
            closeTokenMgr();
            return null;
        }
    }

    public void closeTokenMgr() {
        // The field is cleared before the close, so a getToken that runs after this opens a new
        // channel rather than using the one being closed.
        TokenHandler tokenMgr = m_tokenMgr;
        m_tokenMgr = null;
        if (tokenMgr != null)
            tokenMgr.close();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Session start
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Opens the video channel and the windows, starts the threads and sends the preamble
     * and the client handshake. The appliance answers only after the handshake, so the windows
     * exist before the first InformVesaMode.
     */
    protected boolean startSession() throws Exception {
        // The native interface gets the appliance address, port and protocol before any storage
        // discovery can use them; local storage starts off.
        NativeInterface2.setPilotIPAddr(m_hostAddr.getHostAddress());
        NativeInterface2.setPilotPort(m_pilotPort);
        NativeInterface2.setSSLConnection(m_isSSL);
        NativeInterface2.setPilotProtocol(m_isSSL ? "https" : "http");
        NativeInterface2.setLocalStorage(false);

        // The video socket is opened only with a token; without one the session fails with the
        // same message as a failed connection.
        byte[] token = getToken();
        sendTap(TAP_VIDEO_ATTEMPT);
        Socket sock = token == null ? null : Helper.createConnection(m_hostAddr, m_pilotPort, m_isSSL, this);
        if (sock == null) {
            sendTap(TAP_VIDEO_FAILURE);
            MsgBox.showErrorMsgBox(null, ResourceMgr.getInstance().getResourceString("err.connect.failed"), DLG_ERR_INVALID_SERVER);
            return false;
        }
        m_videoHandler.setToken(token);
        // Sets the streams (640x480 until the first mode) and MessageSender's stream.
        m_videoHandler.setConnection(sock);

        // invokeAndWait blocks until the windows exist, so the threads started next, and the
        // callbacks driven by the handshake reply, find viewport and desktop set.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                createWindows();
            }
        });

        m_masterThread.start();
        m_frameCtThread = new FrameCtThread(this);
        m_frameCtThread.start();
        m_bandwidthMgr = new BandwidthMgr(this);
        m_videoPingThread = new MahoganyVideoPingThread(this);
        m_videoPingThread.start();
        // The TAP receive thread needs a desktop, so a serial session has none.
        if (m_isTapEnabled && desktop != null) {
            m_tapReceiveThread = new TapReceiveThread(this, desktop, m_tapIS);
            m_tapReceiveThread.start();
        }

        // First message, then client handshake; the success event is sent only after both have
        // been written.
        m_videoHandler.sendFirstMessage();
        sendClientHandshake();
        sendTap(TAP_VIDEO_SUCCESS);
        return true;
    }

    /**
     * Builds the main window with the desktop, or the serial terminal in a serial session. Runs on
     * the event thread.
     */
    protected void createWindows() {
        // The serial flag of the viewer decides which component goes into the viewport.
        if (viewer.isSerial())
            m_serialTerminal = new SerialTerminal(this);
        else
            desktop = new DesktopWindow(this);
        viewport = new ViewportFrame(m_serverName, this);
        if (m_serialTerminal != null) {
            viewport.addChild(m_serialTerminal);
            m_serialTerminal.setViewport(viewport);
        } else {
            // width and height here are the size set by the stream reader before the first mode.
            // setDesktopSize keeps it only while desktop is null.
            desktop.setPreferredSize(new java.awt.Dimension(width, height));
            viewport.addChild(desktop);
            desktop.setViewport(viewport);
            // Sets the desktop's cursor for the mouse mode.
            desktop.toggleMouse();
        }
        viewport.pack();
        // The frame adds twice the start width and the start height around the desktop. Example: a
        // 1024x768 desktop with start width 4 and start height 60 gives a 1032x832 frame.
        if (desktop != null)
            viewport.setGeometry(0, 0, width + 2 * viewport.getStartWidth(),
                    height + viewport.getStartHeight() + viewport.getStartWidth());
        updateTitle();
        viewport.setVisible(true);
        // The terminal owns the key listener; nothing else gives it the focus.
        if (m_serialTerminal != null)
            m_serialTerminal.requestFocusInWindow();
    }

    protected void sendClientHandshake() {
        byte[] token = m_videoHandler.getToken();
        // The same token goes in twice: as is, and copied to 128 bytes. Arrays.copyOf pads a
        // 20-byte token with 108 zero bytes.
        MessageSender.sendClientHandshake(true, m_userName, token, Arrays.copyOf(token, 128),
                ClientHandshakeConfig.EVERYTHING_MASK, "");
    }

    /**
     * Reads the video channel until the session ends. A lost link starts the reconnect and waits
     * for it; the handshake is then sent again on the new link.
     */
    protected void receiveLoop() {
        // The channel is polled every 10 ms instead of blocking, so the m_isClosed check runs even
        // when no data comes.
        while (!m_isClosed) {
            try {
                if (!isSocketReadable()) {
                    Thread.sleep(10);
                    continue;
                }
                processMsg();
            } catch (Throwable t) {
                // Exceptions from a close or a disconnect the appliance announced end the loop;
                // any other one counts as a lost video link.
                if (m_isClosed || m_isExitingProperly)
                    break;
                if (vlog.isErrorLoggingEnabled()) {
                    vlog.error("Video connection lost");
                    vlog.error(t);
                }
                onVideoConnectionLost();
                // Waits in 100 ms steps until the reconnect clears the lost flag or the session
                // closes. The handshake then goes out on the new link.
                while (m_isVideoConnectionLost && !m_isClosed) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                }
                if (!m_isClosed)
                    sendClientHandshake();
            }
        }
    }

    /**
     * The size set by the reader on every new stream is kept only until the desktop exists; later
     * the size comes from the modes the appliance sends.
     */
    public void setDesktopSize(int w, int h) {
        // After the desktop exists, calls from the reader are ignored, so a reconnect's new stream
        // cannot shrink the desktop back to its starting size.
        if (desktop == null)
            super.setDesktopSize(w, h);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Messages from the appliance
    /////////////////////////////////////////////////////////////////////////////////////////////

    public void onServerHandshake(ServerHandshake sh) {
        // The four capability flags are stored before m_isHandshakeComplete is set, so a thread
        // that sees the handshake complete also sees them.
        m_isKeyboardEnabled = sh.isKeyboardEnabled();
        m_isVideoEnabled = sh.isVideoEnabled();
        m_isMouseEnabled = sh.isMouseEnabled();
        m_isStorageEnabled = sh.isStorageEnabled();
        m_isHandshakeComplete = true;
        if (desktop != null) {
            desktop.initDesktop();
            desktop.sendMouseState();
        }
        // A serial console takes input from the write-lock owner only.
        if (viewer.isSerial())
            takeSerialWriteLock();
        // The mode and bandwidth chosen at login or in the settings are sent only after the
        // handshake, and only when they were set.
        if (m_bseMode != Integer.MAX_VALUE)
            m_videoHandler.informBSEMode(m_bseMode);
        if (m_maxBandwidth != -1)
            m_videoHandler.informBandwidth(m_maxBandwidth);
        if (viewport != null)
            viewport.toggleGUI();
    }

    /**
     * The message is recycled after this call, so everything needed is copied.
     */
    public void onMultiUserState(MultiUserState mus) {
        // A status mask of zero is taken as full control; any other bit set means shared or
        // view-only access.
        m_userStatus = mus.getUserStatusMask();
        m_hasFullControl = m_userStatus == 0;
        m_canTakeFullControl = mus.isAllowedToTakeFullControl();
        m_canRelinquishFullControl = mus.isAllowedToRelinquishFullControl();
        m_canDisconnectOthers = mus.isAllowedToDisconnectOtherUsers();
        m_canTurnScreenOn = mus.isAllowedToTurnScreenOn();
        m_canTurnScreenOff = mus.isAllowedToTurnScreenOff();
        m_isLocalScreenOn = mus.isLocalScreenOn();
        m_isAlt0Text = mus.isAlt0Text();
        m_isSessionTimeoutAllowed = mus.isSessionTimeoutAllowed();
        m_isNativeVideo = mus.isNativeVideoSupprt();
        MountedDriveMgr.getInstance().setDevciesAllowed(mus.isOpticalMediaAllowed(),
                mus.isMemoryDeviceAllowed(), mus.isFloppyDeviceAllowed());
        User[] users = mus.getUsers();
        // Each user is a fresh pooled instance with its own copy of the name array. A null entry
        // in the message stays an empty instance, so the length matches the message.
        User[] copy = new User[users == null ? 0 : users.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = User.getInstance();
            if (users[i] != null) {
                copy[i].setUserNameSize(users[i].getUserNameSize());
                copy[i].setUserFlags(users[i].getUserFlags());
                copy[i].setUserName(users[i].getUserName().clone());
            }
        }
        m_users = copy;
        // The countdown runs where the appliance allows it, from the first state of a session on.
        if (m_firstMultiUserState || !m_isSessionTimeoutAllowed) {
            m_isTimingDown = m_isSessionTimeoutAllowed;
            onTimeoutThread();
        }
        m_firstMultiUserState = false;

        if (m_isTapEnabled)
            m_tapSender.sendTapHeader(TAP_FULL_CONTROL_STATUS, m_hasFullControl ? 1 : 0);
        // The KM link opens on the first state that grants full control, while no KM handler
        // exists, and never in a serial session.
        if (m_hasFullControl && m_khKMMsgHandler == null && !viewer.isSerial())
            openKM();
        // An open disconnect-session dialog is refreshed with the new user list.
        if (m_disconnectSessionDlg != null)
            m_disconnectSessionDlg.updateSessionDialog(this);
        if (viewport != null) {
            updateTitle();
            viewport.toggleGUI();
        }
    }

    public void setFirmwareVersion(String version) {
        m_firmwareVersion = version;
    }

    public String getFirmwareVersion() {
        return m_firmwareVersion;
    }

    /**
     * Shows the appliance's message, then ends the session.
     */
    public void onServerDisconnect(int reason, String message) {
        // The exiting flag is set first so that receiveLoop, when the socket closes under it, ends
        // instead of starting a reconnect.
        m_isExitingProperly = true;
        // The handshake flag is cleared before close(), so close sends no clientDisconnect back to
        // an appliance that has already dropped the session.
        m_isHandshakeComplete = false;
        MsgBox.showErrorMsgBox(viewport, message, DLG_ERR_SERVER_DISCONNECTED);
        close();
    }

    public void toggleKeyboardEncryption(boolean encrypted) {
        // The title is rebuilt only when the state changes.
        if (m_isKeyboardEncrypted != encrypted) {
            m_isKeyboardEncrypted = encrypted;
            updateTitle();
        }
    }

    public void toggleVideoEncryption(boolean encrypted) {
    }

    public void onStandbyPower() {
        GraphicsMgr.getInstance().standbyPower();
    }

    public void onCPUUtilization(InformCPUUtilization cpu) {
        PerformanceDialog dlg = m_performanceDlg;
        if (dlg != null) {
            // A zero cycle count is taken as 1 to avoid division by zero. Example: SSP ticks 250
            // of a 1000-tick cycle gives 25.0 percent. The ratio is 1 until some compressed bytes
            // were counted.
            double cycle = cpu.getCycleTicks() == 0 ? 1 : cpu.getCycleTicks();
            double ratio = m_compressedTotal == 0 ? 1 : (double)m_uncompressedTotal / m_compressedTotal;
            dlg.changeCPUUtilization(cpu.getSSPTicks() * 100 / cycle, cpu.getArmTicks() * 100 / cycle,
                    cpu.getNetworkTicks() * 100 / cycle, ratio, ratio, m_compressedTotal, m_uncompressedTotal);
        }
    }

    public void onGraphicsIdle() {
        // The bandwidth manager exists only after startSession, so an idle message before that is
        // ignored.
        if (m_bandwidthMgr != null)
            m_bandwidthMgr.GraphicsIdle();
    }

    public void onBSEBitBlt(BSEBitBlt b) {
        GraphicsMgr.getInstance().BSEBitBlt(b.getBltType(), b.getCompressedLength(), b.getUncompressedLength(),
                b.getLeft(), b.getTop(), b.getRight(), b.getBottom(), b.getSequenceNumber(), b.getDataType());
    }

    public void onBSEBitBlt2(BSEBitBlt2 b) {
        GraphicsMgr.getInstance().BSEBitBlt2(b.getBltType(), b.getCompressedLength(), b.getUncompressedLength(),
                b.getLeftA(), b.getTopA(), b.getRightA(), b.getBottomA(),
                b.getLeftB(), b.getTopB(), b.getRightB(), b.getBottomB(), b.getSequenceNumber(), b.getDataType());
    }

    public void onSequenceNumber(int seq) {
        m_videoHandler.sequenceNumber(seq);
    }

    public void onHWCursorStatus(boolean on) {
        MouseMgr.getInstance(this).setHWMouseOn(on);
    }

    public void onSerialConsoleOutput(SerialConsoleOutput out) {
        // The flag is set even in a session without a terminal; clearConsoleHistoryReceived resets
        // it.
        m_consoleHistoryReceived = true;
        if (m_serialTerminal != null) {
            // Only the first getDataSize bytes are used. Each byte maps to the char of the same
            // unsigned value, so byte 0xE9 (-23) becomes char 233.
            char[] chars = new char[out.getDataSize()];
            byte[] data = out.getData();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char)(data[i] & 0xff);
            m_serialTerminal.append(chars);
        }
    }

    public void onSerialWriteLockStatus(SerialWriteLockStatus status) {
        // Only stored; nothing in this class acts on a change of lock.
        m_serialWriteLockStatus = status.getWriteLockStatus();
        m_serialWriteLockUser = status.getUsername();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Channels and state
    /////////////////////////////////////////////////////////////////////////////////////////////

    public InetAddress geHostAddr() {
        return m_hostAddr;
    }

    public int getPilotPort() {
        return m_pilotPort;
    }

    public boolean isSSLConnection() {
        return m_isSSL;
    }

    public String getUserName() {
        return m_userName;
    }

    public MahoganyViewer getViewer() {
        return viewer;
    }

    public ViewportFrame getViewport() {
        return viewport;
    }

    public DesktopWindow getDesktop() {
        return desktop;
    }

    public VideoHandler getVideoHandler() {
        return m_videoHandler;
    }

    public KHMsgHandler getKHKMMsgHandler() {
        return m_khKMMsgHandler;
    }

    public Thread getMainThread() {
        return m_mainThread;
    }

    public MasterThread getMasterThread() {
        return m_masterThread;
    }

    public boolean isHandshakeComplete() {
        return m_isHandshakeComplete;
    }

    public boolean isAuthenticated() {
        return m_isAuthenticated;
    }

    public boolean isKeyboardEnabled() {
        return m_isKeyboardEnabled;
    }

    public boolean isVideoEnabled() {
        return m_isVideoEnabled;
    }

    public boolean isMouseEnabled() {
        return m_isMouseEnabled;
    }

    public boolean isStorageEnabled() {
        return m_isStorageEnabled;
    }

    /**
     * Read from the parameter on each call instead of being cached.
     */
    public boolean isStorageOnly() {
        return viewer.storageOnly.getValue();
    }

    /**
     * True until the native interface reports that the storage library failed to load.
     */
    public boolean isStorageWorking() {
        return !NativeInterface2.hasStorageFailedToLoad();
    }

    public boolean isNativeVideo() {
        return m_isNativeVideo;
    }

    /**
     * Opens the KM link the way ReconnectThread reopens it.
     */
    protected void openKM() {
        // Same steps as the video link: token, new socket, then a handler of type 0. Type 0 is
        // what informKHConnLost treats as the KM link.
        sendTap(TAP_KM_ATTEMPT);
        byte[] token = getToken();
        Socket sock = token == null ? null : Helper.createConnection(m_hostAddr, m_pilotPort, m_isSSL, this);
        if (sock == null) {
            sendTap(TAP_KM_FAILURE);
            return;
        }
        try {
            VersionResMgr resMgr = VersionResMgr.getInstance();
            KHMsgHandler kh = new KHMsgHandler(this, sock, 0);
            m_khKMMsgHandler = kh;
            // The handler is started before the first message is sent. The client version carries
            // the same token that opened the socket, followed by the listen request.
            kh.start();
            kh.sendFirstMessage();
            kh.sendClientVerison(resMgr.getResourceShort("release.version"),
                    resMgr.getResourceShort("major.version"),
                    resMgr.getResourceInt("build.number"),
                    resMgr.getResourceString("version"), m_userName, token);
            kh.sendListen();
            // The KM status turns to connected once the listen request is sent, without waiting
            // for an answer.
            if (viewport != null)
                viewport.setKMStatus(ViewportFrame.KHS_CONNECTED);
            sendTap(TAP_KM_SUCCESS);
        } catch (Exception e) {
            if (vlog.isErrorLoggingEnabled()) {
                vlog.error("Error opening the KM connection");
                vlog.error(e);
            }
            sendTap(TAP_KM_FAILURE);
        }
    }

    public void KHMsgSent() {
        // Read once into a local, because the ping thread may be set by another thread after the
        // test.
        KHMsgPingThread pt = m_hkpt;
        if (pt != null)
            pt.setHasSent(true);
    }

    public void updateKMStatus(boolean on) {
        if (viewport != null)
            viewport.setKMStatus(on ? ViewportFrame.KHS_CONNECTED : ViewportFrame.KHS_NOT_CONNECTED);
    }

    public void setShowKMConnErr(boolean show) {
    }

    public void setDiagsInProgress(boolean inProgress) {
    }

    public boolean isUSBKMEnabled() {
        return m_isUsbKMEnabled;
    }

    public void setUSBKMEnabled(boolean enabled) {
        m_isUsbKMEnabled = enabled;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Lost links and reconnect
    /////////////////////////////////////////////////////////////////////////////////////////////

    protected void onVideoConnectionLost() {
        m_isHandshakeComplete = false;
        setVideoConnectionLost(true);
        if (viewport != null)
            viewport.setVideoMsg(ResourceMgr.getInstance().getResourceString("err.video.lost"));
        startReconnect();
    }

    public void informKHConnLost(int khType) {
        // Type 0 is the KM link and starts a reconnect; any other type is the storage link, which
        // only shows an error status and is not reconnected here.
        if (khType == 0) {
            setKMConnectionLost(true);
            if (viewport != null)
                viewport.setKMStatus(ViewportFrame.KHS_ERROR);
            startReconnect();
        } else if (viewport != null) {
            viewport.setStorageStatus(ViewportFrame.KHS_ERROR);
        }
    }

    protected synchronized void startReconnect() {
        // Synchronized with informReconnectComplete, so at most one ReconnectThread runs. A video
        // and a KM loss at the same time share it, and none starts after close.
        if (m_reconnectThread == null && !m_isClosed) {
            m_reconnectThread = new ReconnectThread(this);
            m_reconnectThread.start();
        }
    }

    public synchronized void informReconnectComplete() {
        // Clearing the thread lets the next loss start a new reconnect.
        m_reconnectThread = null;
        if (viewport != null && !m_isClosed) {
            viewport.setVideoMsg(null);
            // The KM status and message are restored only when a KM handler exists and its link is
            // not still marked lost.
            if (m_khKMMsgHandler != null && !m_isKMConnectionLost) {
                viewport.setKMStatus(ViewportFrame.KHS_CONNECTED);
                viewport.setKMMsg(null);
            }
            // A lost KM link also set the storage status to error; with no storage link it goes
            // back to not connected.
            if (m_khStorageMsgHandler == null)
                viewport.setStorageStatus(ViewportFrame.KHS_NOT_CONNECTED);
            viewport.toggleGUI();
        }
    }

    public boolean isVideoConnectionLost() {
        return m_isVideoConnectionLost;
    }

    public void setVideoConnectionLost(boolean lost) {
        m_isVideoConnectionLost = lost;
    }

    public boolean isKMConnectionLost() {
        return m_isKMConnectionLost;
    }

    public void setKMConnectionLost(boolean lost) {
        m_isKMConnectionLost = lost;
    }

    public void clearMessages() {
        // Closing the message threads drops any KM or storage messages still waiting to be shown.
        if (m_kmMsgThread != null)
            m_kmMsgThread.close();
        if (m_storageMsgThread != null)
            m_storageMsgThread.close();
    }

    public void clearFirstMultiUserState() {
        m_firstMultiUserState = true;
    }

    public void clearConsoleHistoryReceived() {
        m_consoleHistoryReceived = false;
    }

    public void showKmMsg(String msg, long tapDlgIndex) {
        // The message thread is created on demand. onMsgDlg drops it when it ends, so the next
        // message starts a new one.
        if (m_kmMsgThread == null)
            m_kmMsgThread = new MsgThread(this);
        // With no viewport yet, the thread gets a null label.
        m_kmMsgThread.setMsg(msg, viewport == null ? null : viewport.getKMLabel(), tapDlgIndex);
    }

    public void showStorageMsg(String msg, long tapDlgIndex) {
        if (m_storageMsgThread == null)
            m_storageMsgThread = new MsgThread(this);
        m_storageMsgThread.setMsg(msg, viewport == null ? null : viewport.getStorageLabel(), tapDlgIndex);
    }

    public void onMsgDlg(MsgThread t) {
        // The finished thread is compared by identity, so a thread that ended after being replaced
        // does not clear its successor.
        if (t == m_kmMsgThread)
            m_kmMsgThread = null;
        else if (t == m_storageMsgThread)
            m_storageMsgThread = null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Close
    /////////////////////////////////////////////////////////////////////////////////////////////

    public void setExitProperly(boolean exitProperly) {
        m_isExitingProperly = exitProperly;
    }

    public boolean isExitingProperly() {
        return m_isExitingProperly;
    }

    public void setReasonForExiting(int reason) {
        m_reasonForExiting = reason;
    }

    public boolean isClosed() {
        return m_isClosed;
    }

    /**
     * Ends the session: tells the appliance, stops the threads, closes the links and the windows
     * and ends the program. Only the first call does the work; any thread may call it.
     */
    public void close() {
        // Ends with no message.
        close(null, 0);
    }

    /**
     * As close(); a message given is shown once the appliance links are closed, and the windows
     * close and the program ends when it is dismissed.
     */
    protected void close(String message, long dlgIndex) {
        // A reconnect may hold this object's lock in a token read; an interrupt ends that read.
        ReconnectThread reconnect = m_reconnectThread;
        if (reconnect != null)
            reconnect.interrupt();
        // The check and set of m_isClosed happen under the lock, so of two threads calling at once
        // only one goes past this block.
        synchronized (this) {
            if (m_isClosed)
                return;
            m_isClosed = true;
        }
        m_isExitingProperly = true;
        // The appliance is told over the video link only while the handshake is complete, using
        // the reason set through setReasonForExiting. The KM link gets its own warning if it is
        // still connected.
        if (m_isHandshakeComplete)
            MessageSender.clientDisconnect(m_reasonForExiting);
        if (m_khKMMsgHandler != null && m_khKMMsgHandler.isConnected())
            m_khKMMsgHandler.sendClientDisconnectWarning();
        m_isHandshakeComplete = false;

        // Every thread is asked to stop through setRunning(false); none is joined. The master
        // thread exists from the constructor on, so it needs no null test.
        if (m_reconnectThread != null)
            m_reconnectThread.setRunning(false);
        if (m_videoPingThread != null)
            m_videoPingThread.setRunning(false);
        if (m_frameCtThread != null)
            m_frameCtThread.setRunning(false);
        m_masterThread.setRunning(false);
        if (m_hkpt != null)
            m_hkpt.setRunning(false);
        if (m_tapReceiveThread != null)
            m_tapReceiveThread.setRunning(false);
        if (m_launcherThread != null)
            m_launcherThread.setRunning(false);
        clearMessages();

        // The links close in this order: KM, storage, video, then the token channel. Closing the
        // video handler ends any read blocked in receiveLoop.
        if (m_khKMMsgHandler != null)
            m_khKMMsgHandler.close();
        if (m_khStorageMsgHandler != null)
            m_khStorageMsgHandler.close();
        m_videoHandler.close();
        closeTokenMgr();
        // A message is shown only after the appliance links are closed, so the appliance is not
        // kept waiting while the dialog is up.
        if (message != null)
            MsgBox.showErrorMsgBox(viewport, message, dlgIndex);
        closeSocket(m_launcherSocket);
        // The TAP sender is reset before its socket is closed, and the TAP flag is cleared so no
        // later sendTap writes to the closed link.
        if (m_tapSender != null)
            m_tapSender.resetConn();
        closeSocket(m_tapSocket);
        m_isTapEnabled = false;
        // The mouse manager exists once a desktop was made; recycling stops its sender thread.
        if (desktop != null)
            MouseMgr.recycle();

        Runnable dispose = new Runnable() {
            public void run() {
                if (desktop != null)
                    desktop.recycle();
                if (m_serialTerminal != null)
                    m_serialTerminal.recycle();
                if (viewport != null)
                    viewport.dispose();
            }
        };
        // The windows are disposed on the event thread. When close runs on that thread already,
        // the runnable runs directly, because SwingUtilities.invokeAndWait throws an Error when
        // called from the event dispatch thread.
        if (EventQueue.isDispatchThread())
            dispose.run();
        else
            try {
                SwingUtilities.invokeAndWait(dispose);
            } catch (Exception e) {
                if (vlog.isErrorLoggingEnabled())
                    vlog.error(e);
            }
        // The log is closed before viewer.exit, so nothing logged later in this method would be
        // written.
        LogWriter.close();
        viewer.exit(0);
    }

    protected static void closeSocket(Socket s) {
        // A null socket is skipped and any error on close is ignored, so close() goes on with the
        // next step.
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // TLS
    /////////////////////////////////////////////////////////////////////////////////////////////

    public String getServerCert() {
        // Certificate and fingerprint come from the start parameters; either may be null when not
        // given.
        return viewer.certificate.getValue();
    }

    public String getServerCertFingerprint() {
        return viewer.fingerprint.getValue();
    }

    public void onSelfSignedCertValidationFailure(String message, String fingerprint) {
        if (vlog.isErrorLoggingEnabled())
            vlog.error(message + (fingerprint == null ? "" : " " + fingerprint));
        MsgBox.showErrorMsgBox(viewport, message, 0x10000029L);
    }

    public void onKnownHostFailure(String fingerprint, String knownHostsFile, int lineNumber) {
        // The warning names the known-hosts file and line as "file:line", followed by the
        // fingerprint that did not match.
        String msg = ResourceMgr.getInstance().getResourceString("err.known.host") + " " + knownHostsFile + ":" + lineNumber
                + " " + fingerprint;
        MsgBox.showWarnMsgBox(viewport, msg, 0x10000028L);
    }

    /**
     * Shows the trust dialog for the chain; unless the user trusts it, the TLS handshake fails.
     */
    public void showTrustManager(JFrame parent, X509Certificate[] chain, CertificateException e) {
        // The trust dialog is expected to block until answered. Anything but OK throws an
        // IllegalStateException, with the certificate exception as its cause, to the caller in the
        // TLS setup.
        TrustManagerDialog dlg = new TrustManagerDialog((Frame)parent, this, chain, e);
        dlg.setVisible(true);
        if (!dlg.ok)
            throw new IllegalStateException("Server certificate not trusted", e);
    }

    /** The information dialog belongs to the trust dialog and closes with it. */
    public void onTrustManagerComplete() {
        if (m_additionalInfoDlg != null)
            m_additionalInfoDlg.endDialog();
    }

    public void showAdditionalInfo(Dialog owner, StringBuffer text) {
        // Only one information dialog at a time. It gets its own copy of the text, and
        // onAdditionalInfoComplete clears the field so another can open.
        if (m_additionalInfoDlg == null) {
            m_additionalInfoDlg = new AdditionalInfoDialog(owner, this, new StringBuffer(text));
            m_additionalInfoDlg.setVisible(true);
        }
    }

    public void onAdditionalInfoComplete() {
        m_additionalInfoDlg = null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Windows, dialogs and fonts
    /////////////////////////////////////////////////////////////////////////////////////////////

    protected void makeFonts() {
        // The font size grows by 2 points per step of the size setting. Example: size 2 gives 12 +
        // 4 = 16 points, for both the bold and the plain font.
        int size = 12 + 2 * SettingsResMgr.getInstance().getResourceInt("default.size");
        m_font = new Font("Dialog", Font.BOLD, size);
        m_plainFont = new Font("Dialog", Font.PLAIN, size);
    }

    public Font getActualFont() {
        return m_font;
    }

    public Font getActualPlainFont() {
        return m_plainFont;
    }

    public void changeFontSize() {
        // The fonts are rebuilt before the viewport is told, so the viewport reads the new sizes.
        makeFonts();
        if (viewport != null)
            viewport.changeFontSize();
    }

    public void changeKeyboardLayout() {
        if (viewport != null)
            viewport.changeKeyboardLayout();
    }

    public void closeKeyboardWindow() {
        if (viewport != null)
            viewport.closeKeyboardWindow();
    }

    public boolean isAlt0Text() {
        return m_isAlt0Text;
    }

    /** The window title: server, host, user state and encryption. */
    protected void updateTitle() {
        // The viewport is read once into a final local. The runnable reads the fields when it runs
        // on the event thread, so it shows the latest server, user state and encryption.
        final ViewportFrame vf = viewport;
        if (vf != null)
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    vf.setInfoInTitle(m_serverName, m_userStatus, m_isKeyboardEncrypted);
                }
            });
    }

    public void showAbout(Dialog owner) {
        // The field keeps the dialog as a single instance per session; onAboutComplete clears it
        // so it can open again. The settings dialog below works the same way.
        if (m_aboutDlg == null) {
            m_aboutDlg = new AboutDialog(owner, this);
            m_aboutDlg.setVisible(true);
        }
    }

    public void showAbout(Frame owner) {
        if (m_aboutDlg == null) {
            m_aboutDlg = new AboutDialog(owner, this);
            m_aboutDlg.setVisible(true);
        }
    }

    public void onAboutComplete() {
        m_aboutDlg = null;
    }

    public void showPreferencesDialog(Dialog owner) {
        if (m_settingsDlg == null) {
            m_settingsDlg = new SettingsDialog(owner, this);
            m_settingsDlg.setVisible(true);
        }
    }

    public void showPreferencesDialog(Frame owner) {
        if (m_settingsDlg == null) {
            m_settingsDlg = new SettingsDialog(owner, this);
            m_settingsDlg.setVisible(true);
        }
    }

    public void onPreferencesComplete() {
        m_settingsDlg = null;
    }

    public void showPerformanceDialog(Frame owner) {
        if (m_performanceDlg == null) {
            // The frame counting thread gets the dialog only while it is open;
            // onPerformanceComplete unhooks it before the field is cleared.
            m_performanceDlg = new PerformanceDialog(owner, this);
            if (m_frameCtThread != null)
                m_frameCtThread.SetPerformanceDlg(m_performanceDlg);
            m_performanceDlg.setVisible(true);
        }
    }

    public void onPerformanceComplete() {
        if (m_frameCtThread != null)
            m_frameCtThread.SetPerformanceDlg(null);
        m_performanceDlg = null;
    }

    public void onDisconnectSession() {
        // Opened over the viewport, once at a time; onMultiUserState refreshes it while it is
        // open.
        if (m_disconnectSessionDlg == null) {
            m_disconnectSessionDlg = new DisconnectSessionDialog(viewport, this);
            m_disconnectSessionDlg.setVisible(true);
        }
    }

    public User[] getUsers() {
        return m_users;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Multi-user and local monitor
    /////////////////////////////////////////////////////////////////////////////////////////////

    public boolean hasFullControl() {
        return m_hasFullControl;
    }

    public boolean canTakeFullControl() {
        return m_canTakeFullControl;
    }

    public boolean canRelinquishFullControl() {
        return m_canRelinquishFullControl;
    }

    public boolean canDisconnectOthers() {
        return m_canDisconnectOthers;
    }

    public boolean canTurnScreenOn() {
        return m_canTurnScreenOn;
    }

    public boolean canTurnScreenOff() {
        return m_canTurnScreenOff;
    }

    public void onTakeFullControl() {
        // Taking control is a request; the new state arrives with the next MultiUserState.
        m_videoHandler.requestPrimaryControl();
    }

    public void onRelinquishFullControl() {
        MessageSender.relinquishFullControl();
    }

    public boolean isLocalScreenOn() {
        return m_isLocalScreenOn;
    }

    /**
     * Changes only the local copy; no message goes to the appliance.
     */
    public void setLocalScreenon(boolean on) {
        m_isLocalScreenOn = on;
    }

    public boolean isStandbyPower() {
        return m_isStandbyPower;
    }

    public void setStandbyPower(boolean standby) {
        // The title is rebuilt only on a change.
        if (m_isStandbyPower != standby) {
            m_isStandbyPower = standby;
            updateTitle();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Settings and counters
    /////////////////////////////////////////////////////////////////////////////////////////////

    public int getBSEMode() {
        return m_bseMode;
    }

    public void setBSEMode(int mode) {
        // The setters here only store values; onServerHandshake sends the mode and bandwidth to
        // the appliance after the next handshake.
        m_bseMode = mode;
    }

    public boolean getAutoBSE() {
        return m_autoBSE;
    }

    public void setAutoBSE(boolean auto) {
        m_autoBSE = auto;
    }

    public int getMaxBandwidth() {
        return m_maxBandwidth;
    }

    public void setMaxBandwidth(int bandwidth) {
        m_maxBandwidth = bandwidth;
    }

    public boolean isHLevelCompressionOn() {
        return m_isHLevelCompressionOn;
    }

    public void setHLevelCompressionOn(boolean on) {
        m_isHLevelCompressionOn = on;
    }

    public boolean isSleepMode() {
        return m_isSleepMode;
    }

    public void setSleepMode(boolean sleep) {
        m_isSleepMode = sleep;
    }

    public void setForce8bppMode(boolean force) {
    }

    public int GetBPP() {
        return m_bpp;
    }

    /**
     * The byte is widened with its sign, so a value above 127 would read back negative.
     */
    public void SetBPP(byte bpp) {
        m_bpp = bpp;
    }

    public int getKHPort() {
        return m_khPort;
    }

    public void setKHPort(int port) {
        m_khPort = port;
    }

    public void initFrameCt() {
        m_frameCount = 0;
        m_fps = "0";
    }

    public void incrementFrameCounter(int totalFrames, int currentFrame, int frameSize) {
        // The frame count runs from the start of the current cycle; changeCycles resets it once a
        // second.
        m_frameCount++;
        if (m_frameCtThread != null)
            m_frameCtThread.changeCurrentCycle(m_frameCount);
        if (m_bandwidthMgr != null)
            m_bandwidthMgr.incrementFrame(frameSize);
    }

    public void changeCount(int offset) {
        // This form adds the same offset to both totals, so the compression ratio stays as it was.
        m_uncompressedTotal += offset;
        m_compressedTotal += offset;
        PerformanceDialog dlg = m_performanceDlg;
        if (dlg != null)
            dlg.changeCount(offset, offset);
    }

    public void changeCount(int compressed, int uncompressed) {
        // Both running totals grow with each blit, and an open performance dialog gets the same
        // two deltas.
        m_compressedTotal += compressed;
        m_uncompressedTotal += uncompressed;
        PerformanceDialog dlg = m_performanceDlg;
        if (dlg != null)
            dlg.changeCount(compressed, uncompressed);
    }

    /** Once a second from FrameCtThread: the frames counted so far start a new cycle. */
    public void changeCycles() {
        m_frameCount = 0;
        PerformanceDialog dlg = m_performanceDlg;
        if (dlg != null)
            dlg.changeCycles();
    }

    public void SetFPS(String avg) {
        m_fps = avg;
    }

    /** The frame rate text, zero-padded to 16 bytes. */
    public byte[] GetFPS() {
        // The text is turned into bytes in the platform charset and then padded with zeros or cut
        // to 16 bytes. Example: "29.5" gives 4 bytes and 12 zeros.
        return Arrays.copyOf(m_fps.getBytes(), 16);
    }

    public void updateBandwidth(float avgFrames, float avgBytes, int graphicsIdleCount) {
        // The averages are only logged at debug level.
        if (vlog.isDebugLoggingEnabled())
            vlog.debug("Bandwidth: " + avgFrames + " frames, " + avgBytes + " bytes, " + graphicsIdleCount + " idle");
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Session timeout
    /////////////////////////////////////////////////////////////////////////////////////////////

    public boolean allowTimeDown() {
        return m_isSessionTimeoutAllowed;
    }

    public boolean isTimingDown() {
        return m_isTimingDown;
    }

    public void setTimingDown(boolean timingDown) {
        m_isTimingDown = timingDown;
    }

    /** (Re)starts the countdown from now. */
    public void onTimeoutThread() {
        // Both entry points only restart the clock; whether the countdown runs is decided by
        // m_isTimingDown.
        m_lastInputTime = System.currentTimeMillis();
    }

    /** Every input starts the countdown again. */
    public void updateTimeoutThread() {
        m_lastInputTime = System.currentTimeMillis();
    }

    /**
     * Called by the MasterThread: once the time set in "session.timeout" (minutes) has passed
     * with no input, the session ends; the timeout message follows once the links are closed.
     */
    void checkSessionTimeout() {
        // Nothing happens while the countdown is off or after close.
        if (!m_isTimingDown || m_isClosed)
            return;
        // The setting is in minutes, read on each check. Example: 15 gives 900000 ms. Zero or less
        // turns the timeout off through the limit > 0 test.
        long limit = 60000L * SettingsResMgr.getInstance().getResourceInt("session.timeout");
        if (limit > 0 && System.currentTimeMillis() - m_lastInputTime >= limit) {
            // The countdown and exit flags are set before close, so the timeout cannot fire twice
            // and receiveLoop ends instead of reconnecting.
            m_isTimingDown = false;
            m_isExitingProperly = true;
            close(ResourceMgr.getInstance().getResourceString("err.session.timed.out"), DLG_ERR_SESSION_TIMED_OUT);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Keyboard, mouse and serial input
    /////////////////////////////////////////////////////////////////////////////////////////////

    public void onKeyPressed(KeyEvent e) {
        // A key with no HID usage (-1) is dropped.
        int hid = getHid(e);
        if (hid >= 0)
            writeKeyEvent(hid, true);
    }

    public void onKeyReleased(KeyEvent e) {
        int hid = getHid(e);
        if (hid >= 0)
            writeKeyEvent(hid, false);
        // The toolbar's modifier buttons hold for one key unless they are locked.
        if (hid >= 0 && viewport != null && !viewport.setSpecialKey(hid, false))
            viewport.clearSpecialKeys();
    }

    /** Typed events carry no key code; the press and release already went out. */
    public void onKeyTyped(KeyEvent e) {
    }

    /**
     * The USB HID usage of a key event from its native key code ("rawCode" in the event's
     * parameter string) and virtual key, or -1 when it has none.
     */
    protected int getHid(KeyEvent e) {
        // The native code is taken from the event's debug text. Example: "...rawCode=38,..." gives
        // j stopping at the comma, and raw is 38.
        String p = e.paramString();
        int i = p.indexOf("rawCode=");
        if (i < 0)
            return -1;
        int j = i + 8;
        while (j < p.length() && Character.isDigit(p.charAt(j)))
            j++;
        // With no digits after "rawCode=", parseInt gets an empty string and throws
        // NumberFormatException.
        int raw = Integer.parseInt(p.substring(i + 8, j));
        // Linux gives X key codes, which the Linux table maps; elsewhere the raw code is the
        // platform's virtual key, which the keyboard layout's mappings hold.
        if (!Helper.isLinux())
            return KeyboardMgr.getInstance().getKeyboard().getKeyMappings().getHidMapping(raw, e.getKeyCode(), e.getKeyLocation());
        // The pooled mapping object is filled, looked up and returned to the pool before the
        // result is returned.
        RawKeyMapping rk = RawKeyMapping.getInstance();
        rk.setRawCode(raw);
        rk.setVirtualKey(e.getKeyCode());
        int hid = KeyboardMgr.getInstance().getLinuxResMgr().getHidMapping(rk);
        rk.recycle();
        return hid;
    }

    /**
     * Keeps the keyboard report and sends it over the KM link (endpoint 1); with -viewOnly
     * nothing is sent, whichever control the key comes from.
     */
    public void writeKeyEvent(int hid, boolean pressed) {
        // With -viewOnly, no report is sent and the timeout clock is not reset.
        if (viewer.viewOnly.getValue())
            return;
        KhKeyboard kb = KhKeyboard.getInstance();
        byte[] report;
        // Locking the shared keyboard makes the change and the report read one step, so two
        // threads pressing keys cannot interleave them.
        synchronized (kb) {
            if (pressed)
                kb.onKeyPressed(hid);
            else
                kb.onKeyReleased(hid);
            report = kb.getReport();
        }
        // Read once into a local, since the reconnect may replace the handler. Without a KM link
        // the report is dropped, but the timeout clock is still reset.
        KHMsgHandler kh = m_khKMMsgHandler;
        if (kh != null)
            kh.sendData(1, report, report.length);
        updateTimeoutThread();
    }

    public void informKeyIndicators(boolean caps, boolean num, boolean scroll) {
        // The viewport takes the indicators in the order num, caps, scroll.
        if (viewport != null)
            viewport.informKeyIndicators(num, caps, scroll);
    }

    public void onSerialKeypress(char c, int modifiers, int reserved, boolean sendTyped) {
        // Serial keys go over the video link, not the KM link.
        m_videoHandler.sendSerialKeyPress(c, modifiers, reserved, sendTyped);
    }

    /** Takes the serial console's write lock. */
    public void takeSerialWriteLock() {
        m_videoHandler.sendSerialTakeWriteLock(1);
    }

    public void positionMouse(Point screenPoint) {
        try {
            // A new Robot is made on each call. Failure to make one or to move is logged and
            // otherwise ignored.
            new Robot().mouseMove(screenPoint.x, screenPoint.y);
        } catch (Exception e) {
            if (vlog.isErrorLoggingEnabled())
                vlog.error(e);
        }
    }

    public void synchMouse() {
        if (viewport != null)
            viewport.mouseSync();
    }

    public void toggleMouseEscape() {
        if (viewport != null)
            viewport.toggleMouseEscape();
    }

    public void SetMouseState(boolean down) {
        m_isMouseDown = down;
    }

    public boolean GetMouseDownState() {
        return m_isMouseDown;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Storage
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Makes the storage dialog (the native library loads only during the first discovery, so
     * enableStorage can't make it yet) and discovers the devices unless some are shared.
     */
    public void requestStorage() {
        // Discovery needs a viewport, storage allowed by the handshake and a loaded storage
        // library.
        if (viewport == null || !isStorageEnabled() || !isStorageWorking())
            return;
        // Makes the mount dialog. No new discovery starts while devices are shared or an earlier
        // discovery thread is still alive.
        viewport.getMountDialog();
        if (MountedDriveMgr.getInstance().isSharingDevices()
                || (m_storageDiscoveryThread != null && m_storageDiscoveryThread.isAlive()))
            return;
        // The flag is set before the threads start, so updateStorageDialog, called from them,
        // already sees discovery running.
        m_isDiscoveringStorage = true;
        m_storageDiscoveryThread = new StorageDiscoveryThread(this, true, Thread.currentThread());
        m_storageDiscoveryThread.start();
        m_startDiscoveryThread = new StartDeviceDiscoveryThread(this, Thread.currentThread());
        m_startDiscoveryThread.start();
    }

    /** Shows the discovery in the dialog while it is still running. */
    public void updateStorageDialog() {
        // The flag is tested when the runnable runs on the event thread, so a discovery that ended
        // first is not shown as running.
        final MountDialog dlg = viewport.getMountDialog();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (m_isDiscoveringStorage) {
                    dlg.setIsDiscovering(true);
                    dlg.discoverDevices(true);
                }
            }
        });
    }

    public void onDiscoveryComplete() {
        // The flag is cleared before the dialog update is queued, so a pending updateStorageDialog
        // runnable does nothing.
        m_isDiscoveringStorage = false;
        final MountDialog dlg = viewport.getMountDialog();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dlg.setIsDiscovering(false);
                dlg.discoverDevices(false);
                dlg.reloadDrives();
            }
        });
    }

    public void DisableStorageAccess(boolean enable) {
        MountDialog dlg = viewport == null ? null : viewport.getMountDialog();
        // The argument is passed on unchanged to enableButtons.
        if (dlg != null)
            dlg.enableButtons(enable);
    }

    public String getStorageDirectory() {
        return STORAGE_DIRECTORY;
    }

    /**
     * Asks the local storage server for its device list: one line "path|hexflags" per device. The
     * port is the one the loaded library bound, kept as the KH port for the next discovery and
     * the storage link.
     */
    public StringBuffer communicateWithStorageServer(int port) {
        // The port is stored first, so the storage link opened by sendStorageInit uses the same
        // port.
        m_khPort = port;
        StringBuffer sb = new StringBuffer();
        Socket s = null;
        try {
            s = new Socket(InetAddress.getLoopbackAddress(), port);
            OutputStream os = s.getOutputStream();
            // One "LIST" request, then reads until end of stream. Each chunk is decoded on its own
            // with the platform charset.
            os.write("LIST\n".getBytes());
            os.flush();
            InputStream is = s.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0)
                sb.append(new String(buf, 0, n));
        } catch (Exception e) {
            if (vlog.isErrorLoggingEnabled()) {
                vlog.error("Error reading the storage server's device list");
                vlog.error(e);
            }
        }
        closeSocket(s);
        return sb;
    }

    /**
     * Opens the storage KH link to the local storage server and tells it the appliance to use.
     */
    public void sendStorageInit(byte[] token, boolean ssl) {
        try {
            // A connected storage handler is reused; otherwise a new loopback socket is opened on
            // m_khPort and a handler of type 1 is started.
            if (m_khStorageMsgHandler == null || !m_khStorageMsgHandler.isConnected()) {
                Socket sock = new Socket(InetAddress.getLoopbackAddress(), m_khPort);
                m_khStorageMsgHandler = new KHMsgHandler(this, sock, 1);
                m_khStorageMsgHandler.start();
            }
            VersionResMgr resMgr = VersionResMgr.getInstance();
            // The appliance's address, port, user and token are sent to the local server. The cast
            // to short keeps the port's 16 bits: 44300 is sent as -21236.
            m_khStorageMsgHandler.sendSetIpPilotAddrRequest((byte)0,
                    resMgr.getResourceShort("release.version"), resMgr.getResourceShort("major.version"),
                    resMgr.getResourceInt("build.number"), resMgr.getResourceString("version"),
                    (short)m_pilotPort, m_hostAddr.getHostAddress(), m_userName, token, ssl);
        } catch (Exception e) {
            if (vlog.isErrorLoggingEnabled()) {
                vlog.error("Error opening the storage connection");
                vlog.error(e);
            }
            // Any failure, including a refused socket, marks storage as an error.
            if (viewport != null)
                viewport.setStorageStatus(ViewportFrame.KHS_ERROR);
        }
    }

    public void shareStorage(Collection<DriveData> devices) {
        // The pooled request is cleared before use and recycled after sending.
        // m_khStorageMsgHandler must already exist, since it is called without a null test.
        KHConnectStorageRequest req = (KHConnectStorageRequest)KHConnectStorageRequest.getInstance();
        req.clear();
        for (DriveData d : devices) {
            KHConnectStorageItem item = (KHConnectStorageItem)KHConnectStorageItem.getInstance();
            item.setDeviceType((byte)d.getDriveType());
            item.setPath(d.getPath().toString());
            req.add(item);
        }
        m_khStorageMsgHandler.sendConnectStorageRequest(req);
        req.recycle();
    }

    public void shareDevices(Iterator<TapKHStorageItem> items) {
        KHConnectStorageRequest req = (KHConnectStorageRequest)KHConnectStorageRequest.getInstance();
        req.clear();
        while (items.hasNext()) {
            TapKHStorageItem t = items.next();
            KHConnectStorageItem item = (KHConnectStorageItem)KHConnectStorageItem.getInstance();
            item.setDeviceType(t.getDeviceType());
            item.setPath(t.getPath());
            req.add(item);
        }
        // TAP shares need a token: the storage link is opened or reused, and only then is the
        // request sent. Without a token nothing is sent, but the request is still recycled.
        byte[] token = getToken();
        if (token != null) {
            sendStorageInit(token, m_isSSL);
            if (m_khStorageMsgHandler != null)
                m_khStorageMsgHandler.sendConnectStorageRequest(req);
        }
        req.recycle();
    }

    public void unshareDevices() {
        // The storage server is told first, then the appliance; the local drive list and dialog
        // are cleared after that.
        if (m_khStorageMsgHandler != null)
            m_khStorageMsgHandler.sendDisconnectStorageRequest();
        MessageSender.storageClientDisconnect();
        MountedDriveMgr.getInstance().unmountDevice();
        MountDialog dlg = viewport == null ? null : viewport.getMountDialog();
        if (dlg != null)
            dlg.unshareDevices();
        if (viewport != null)
            viewport.setStorageStatus(ViewportFrame.KHS_NOT_CONNECTED);
        if (m_isTapEnabled)
            m_tapSender.sendTapHeader(TAP_STORAGE_STATUS, 0);
    }

    public void setUSBStorageEnabled(boolean enabled) {
    }

    public void onSetIpResponse(KHSetPilotIPAddrResponse r, int khType) {
        // Only a non-zero error changes anything; success leaves the status for the connect
        // response to set.
        if (r.getError() != 0) {
            if (vlog.isErrorLoggingEnabled())
                vlog.error("Storage server refused the appliance address: " + r.getErrorStr());
            if (viewport != null)
                viewport.setStorageStatus(ViewportFrame.KHS_ERROR);
        }
    }

    public void onStorageConnectResponse(KHConnectStorageResponse r) {
        // The whole answer fails if its own error or any item's error is non-zero; every failed
        // item is logged.
        boolean ok = r.getError() == 0;
        for (Iterator<KHStorageResponseItem> it = r.iterator(); it.hasNext();) {
            KHStorageResponseItem item = it.next();
            if (item.getError() != 0) {
                ok = false;
                if (vlog.isErrorLoggingEnabled())
                    vlog.error("Storage device refused: " + item.getErrorString());
            }
        }
        if (viewport != null)
            viewport.setStorageStatus(ok ? ViewportFrame.KHS_CONNECTED : ViewportFrame.KHS_ERROR);
        if (m_isTapEnabled)
            m_tapSender.sendTapHeader(TAP_STORAGE_STATUS, ok ? 1 : 0);
        // On failure the drives are unmounted and the appliance is not told.
        if (!ok) {
            MountedDriveMgr.getInstance().unmountDevice();
            return;
        }
        // The appliance is told of the first two shared devices; its StorageStatus answer marks
        // them connected (onStorageServerStatus).
        DriveData[] d = new DriveData[2];
        Iterator<DriveData> it = MountedDriveMgr.getInstance().iterator();
        for (int i = 0; i < d.length && it.hasNext(); i++)
            d[i] = it.next();
        // The address of the video socket's local end is used for the client connect message.
        // Without a shared drive or a video socket, no message goes out.
        Socket video = m_videoHandler.m_socket;
        if (d[0] == null || video == null)
            return;
        // A 4-byte address is sent as IPv4 and any other length as IPv6. With only one drive, the
        // second share and type use UNDEFINED_SHARE and its name is empty.
        byte[] ip = video.getLocalAddress().getAddress();
        byte none = StorageClientConnect.UNDEFINED_SHARE;
        MessageSender.storageClientComnnect(ip, (short)m_khPort, d[0].getShareIndex(),
                d[1] == null ? none : d[1].getShareIndex(), (byte)d[0].getDriveType(),
                d[1] == null ? none : (byte)d[1].getDriveType(),
                ip.length == 4 ? StorageClientConnect.IP_TYPE_IPV4 : StorageClientConnect.IP_TYPE_IPV6,
                d[0].toString(), d[1] == null ? "" : d[1].toString());
    }

    public void onStorageServerStatus(StorageStatus s) {
        MountedDriveMgr.getInstance().setDeviceShareStatus(s);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // TAP and launcher
    /////////////////////////////////////////////////////////////////////////////////////////////

    protected void openTap() throws Exception {
        // TAP is a loopback peer on the given port; the version is sent right away, before any
        // event.
        m_tapSocket = new Socket(InetAddress.getLoopbackAddress(), viewer.tapPort.getValue());
        m_tapIS = new JavaInStream(m_tapSocket.getInputStream());
        m_tapOS = new JavaOutStream(m_tapSocket.getOutputStream());
        m_tapSender = new KHTapMsgSender(this);
        m_isTapEnabled = true;
        VersionResMgr resMgr = VersionResMgr.getInstance();
        m_tapSender.sendVersion(resMgr.getResourceString("version"), resMgr.getResourceShort("release.version"),
                resMgr.getResourceShort("major.version"), resMgr.getResourceInt("build.number"));
    }

    /**
     * Reads TAP headers until the login credentials arrive; other events are skipped.
     */
    protected KHTapCredentials readTapCredentials() {
        try {
            while (true) {
                // Each header is read in turn; the payload of any event other than the credentials
                // is read and discarded so the next header lines up.
                KHTapHeader header = new KHTapHeader();
                header.ReadHeader(m_tapIS);
                if (header.getEvent() == TAP_LOGIN_CREDENTIALS) {
                    KHTapCredentials cred = KHTapCredentials.getInstance();
                    cred.read(m_tapIS);
                    return cred;
                }
                m_tapIS.readBytes(new byte[header.getPayloadSize()], 0, header.getPayloadSize());
            }
        } catch (Exception e) {
            // Any read error is treated as a lost TAP link; null makes login ask with the dialogs.
            informTapConnLost();
            return null;
        }
    }

    public boolean isTapEnabled() {
        return m_isTapEnabled;
    }

    public KHTapMsgSender getTapSender() {
        return m_tapSender;
    }

    public OutStream getTapOS() {
        return m_tapOS;
    }

    public JavaInStream getTapIS() {
        return m_tapIS;
    }

    public void informTapConnLost() {
        // The flag is cleared before the socket closes, so sendTap stops writing at once.
        m_isTapEnabled = false;
        if (m_tapSender != null)
            m_tapSender.resetConn();
        closeSocket(m_tapSocket);
    }

    public void TapSendFPS() {
        m_tapSender.sendMessage(new TapKHFramePerSecond(this));
    }

    public void TapSendGraphicsData() {
        TapKHGraphicGeometry geometry = new TapKHGraphicGeometry();
        // Without a desktop the screen mode is 0. The mode cast to byte keeps the low 8 bits, so
        // the MAX_VALUE "no mode" sends as -1.
        geometry.SetGeometry((short)width, (short)height, (short)(desktop == null ? 0 : desktop.getPBI().getScreenMode()),
                (byte)m_bpp);
        geometry.SetBseMode((byte)m_bseMode);
        m_tapSender.sendMessage(geometry);
        m_tapSender.sendMessage(new TapKHGraphics(this));
    }

    protected void sendTap(int event) {
        // Every event is sent with a zero value; while TAP is off nothing is sent.
        if (m_isTapEnabled)
            m_tapSender.sendTapHeader(event, 0);
    }

    /**
     * Reads the launcher's request (server, port, SSL, user, password) as the start parameters.
     */
    protected void openLauncher() throws Exception {
        m_launcherSocket = new Socket(InetAddress.getLoopbackAddress(), viewer.launcherPort.getValue());
        m_launcherIS = new JavaInStream(m_launcherSocket.getInputStream());

        // The header is read and recycled unused; only the request body after it is kept.
        KHHeader header = KHHeader.getInstance();
        header.readBuffer(m_launcherIS);
        header.recycle();
        KHLauncherRequest req = (KHLauncherRequest)KHLauncherRequest.getInstance();
        req.readBuffer(m_launcherIS);
        // The request is stored into the viewer's parameters, so login reads these values as if
        // they had been given at start.
        viewer.server.setParam(req.getServer());
        // The port arrives as a signed short; masking gives its unsigned value, so -21236 becomes
        // 44300.
        viewer.port.setParam(String.valueOf(req.getPortNumber() & 0xFFFF));
        viewer.SSL.setParam(req.isSSL() ? "1" : "0");
        viewer.user.setParam(req.getUsername());
        viewer.password.setParam(req.getPassword());
        req.recycle();
    }

    /**
     * Answers the launcher once the login is done (error null) or has failed, then watches the
     * launcher link.
     */
    protected void answerLauncher(String error) throws Exception {
        VersionResMgr resMgr = VersionResMgr.getInstance();
        KHLauncherResponse resp = (KHLauncherResponse)KHLauncherResponse.getInstance();
        resp.setVersion(resMgr.getResourceString("version"));
        resp.setMajorVersion(resMgr.getResourceShort("release.version"));
        resp.setMinorVersion(resMgr.getResourceShort("major.version"));
        resp.setBuildNumber(resMgr.getResourceInt("build.number"));
        resp.setError(error == null ? KHLauncherResponse.ERROR_NONE : KHLauncherResponse.ERROR_LAUNCH);
        resp.setErrorStr(error == null ? "" : error);
        // The body is written first so its length is known; the payload size is then set on the
        // response before the header is built from it.
        LittleEndianBufferMgr body = new LittleEndianBufferMgr(new byte[8192]);
        resp.writeBuffer(body);
        resp.setPayloadSize(body.getOffset());
        KHHeader header = KHHeader.getInstance();
        header.setHeader(resp);
        resp.recycle();
        // The output buffer holds the header plus the largest body: 8192 bytes for the body and 16
        // more for the header.
        LittleEndianBufferMgr out = new LittleEndianBufferMgr(new byte[8192 + 16]);
        header.writeBuffer(out);
        header.recycle();
        // The header and body are copied into one buffer and sent in a single write.
        out.write(body.getBuffer(), body.getOffset());
        new JavaOutStream(m_launcherSocket.getOutputStream()).write(out.getBuffer(), 0, out.getOffset());

        // After the answer, a thread keeps reading the launcher link.
        m_launcherThread = new KHLauncherThread(this, m_launcherIS);
        m_launcherThread.start();
    }
}
