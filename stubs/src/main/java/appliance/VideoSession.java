/*
 * Part of the KVM appliance stand-in (see Appliance.java): one video (Mahogany) connection, or
 * one serial console connection when serialPort >= 0. The framing has no length field, so every
 * message id the viewer can send is read here with its exact body length.
 */
package appliance;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VideoSession {

    private static final Charset UTF32 = Charset.forName("UTF-32LE");
    private static final int LOCK_LOST = 0, LOCK_OWNED = 1, LOCK_PROMPT = 2;
    private static final Map<Integer, List<VideoSession>> serialSessions = new HashMap<>();
    private static final Map<Integer, VideoSession> writeLock = new HashMap<>();

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final int serialPort;
    final String tag;
    String user = "?";
    private boolean loggedIn;
    /** Set once the mode and first frame went out; the frame thread then sends new frames. */
    volatile boolean showing;
    private final Socket[] storage = new Socket[2];
    private byte[] storageRequest = new byte[1056];

    VideoSession(Socket socket, DataInputStream in, OutputStream out, int serialPort, String tag) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.serialPort = serialPort;
        this.tag = tag;
    }

    void run() throws IOException {
        try {
            int id;
            while ((id = in.read()) >= 0 && message(id)) {
                // one message each
            }
            Appliance.log(tag, "closed");
        } finally {
            if (serialPort < 0) {
                Appliance.leave(this);
            } else {
                serialLeave();
            }
            for (Socket s : storage) {
                close(s);
            }
        }
    }

    private ByteBuffer body(int n) throws IOException {
        return ByteBuffer.wrap(bytes(n)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private byte[] bytes(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private void log(String text) {
        Appliance.log(tag, text);
    }

    /** Reads and handles one message; false ends the connection. */
    private boolean message(int id) throws IOException {
        ByteBuffer b;
        boolean act = loggedIn;
        switch (id) {
        case 0xDD:
            return handshake();
        case 0xD2:
            log("ClientNOP " + Appliance.hex(bytes(7), 0, 7));
            break;
        case 0xDC:
            log("SerialClientNOP " + Appliance.hex(bytes(8), 0, 8));
            break;
        case 0xD4:
            log("VideoPing " + Appliance.hex(bytes(7), 0, 7));
            break;
        case 0xD8:
            b = body(8);
            int reason = b.getInt();
            String text = new String(bytes(Math.max(0, b.getInt())), StandardCharsets.UTF_8);
            log("ClientDisconnect reason=" + reason + " \"" + text + "\"");
            return false;
        case 0xD1:
            b = body(4);
            // Key events are only logged, and nothing reaches the simulated screen; a KVM
            // appliance passes each key on to the keyboard of the computer attached to it.
            log(String.format("KeyStateChange scan=0x%04x pressed=%d preTranslated=%d", b.getShort() & 0xFFFF, b.get(), b.get()));
            break;
        case 0xC1:
            bytes(1);
            log("RequestKeyIndicators");
            if (act) {
                int leds = Appliance.screen.leds();
                send(Appliance.msg(0xD5, 3).put((byte) ((leds >> 1) & 1)).put((byte) (leds & 1))
                    .put((byte) ((leds >> 2) & 1)).array());
            }
            break;
        case 0xD3:
            bytes(1);
            log("RequestPrimaryControl");
            if (act && serialPort < 0) {
                Appliance.takeControl(this);
            }
            break;
        case 0xD7:
            bytes(1);
            log("RelinquishFullControl");
            if (act && serialPort < 0) {
                Appliance.relinquish(this);
            }
            break;
        case 0xD6:
            int userId = bytes(1)[0];
            log("DisconnectUser " + userId);
            if (act && serialPort < 0) {
                Appliance.disconnectUser(this, userId);
            }
            break;
        case 0xD9:
        case 0xDA:
            bytes(1);
            log(id == 0xD9 ? "KeyboardTurnScreenOn" : "KeyboardTurnScreenOff");
            if (act) {
                Appliance.setLocalMonitor(id == 0xD9);
            }
            break;
        case 0xB1:
            log("ClientAbsoluteMode " + bytes(1)[0]);
            break;
        case 0xB2:
            log(String.format("ClientRelativeMode 0x%02x", bytes(1)[0]));
            break;
        case 0xB3:
        case 0xB4:
            b = body(9);
            int x = b.getInt(), y = b.getInt();
            byte[] st = bytes(b.get() & 0xFF);
            int mask = 0;
            for (int i = 0; i < st.length && i < 3; i++) {
                // states come as left, right, middle (the Screen's bit order); bit 0 = pressed
                mask |= (st[i] & 1) << i;
            }
            log((id == 0xB3 ? "ButtonStateAtAbsolute " : "ButtonStateAtRelative ") + x + "," + y
                + " states " + Appliance.hex(st, 0, st.length));
            if (act && Appliance.hasControl(user)) {
                if (id == 0xB3) {
                    Appliance.screen.mouseTo(x, y);
                } else {
                    Appliance.screen.mouseBy(x, y);
                }
                Appliance.screen.buttons(mask);
                Appliance.changed();
            }
            break;
        case 0xB5:
            b = body(8);
            x = b.getInt();
            y = b.getInt();
            log("MouseMove " + x + "," + y);
            if (act && Appliance.hasControl(user)) {
                Appliance.screen.mouseTo(x, y);
                Appliance.changed();
            }
            break;
        case 0xF1:
            bytes(1);
            log("RequestVesaMode");
            if (act && serialPort < 0) {
                sendModeAndFrame();
            }
            break;
        case 0xF2:
            int n = body(2).getShort();
            b = body(8 * Math.max(0, n));
            StringBuilder regions = new StringBuilder();
            for (int i = 0; i < n; i++) {
                regions.append(String.format(" (%d,%d %dx%d)", b.getShort(), b.getShort(), b.getShort(), b.getShort()));
            }
            log("Invalidate" + regions);
            if (act && serialPort < 0) {
                send(Appliance.bitBlt());
            }
            break;
        case 0xF3:
            log("InformHLevelCompression/InformEncryptionMode " + bytes(1)[0]);
            break;
        case 0xF4:
            log("InformSleepMode " + bytes(1)[0]);
            break;
        case 0xF6:
            log("InformForce8BPPMode " + bytes(1)[0]);
            break;
        case 0xF7:
            log("InformBSEMode " + body(4).getInt());
            break;
        case 0xFB:
            log("InformBandwidth " + body(4).getInt());
            break;
        case 0xF8:
            bytes(1);
            log("InformNativeCapable");
            break;
        case 0xF9:
        case 0xFA:
            b = body(16);
            log((id == 0xF9 ? "RegionOfInterest " : "RequestRegion ") + b.getLong() + "," + b.getLong());
            break;
        case 0xEF:
            b = body(7);
            b.position(3);
            log("SequenceNumber " + b.getInt());
            break;
        case 0x99:
            storageConnect(bytes(1056), act);
            break;
        case 0x9A:
            bytes(1);
            log("StorageClientDisconnect");
            if (act) {
                storageDisconnect();
            }
            break;
        case 0x71:
            b = body(8);
            int packetLen = b.getInt(), dataLen = b.get(), modifiers = b.get();
            b.get();
            byte c = b.get();
            log(String.format("SerialKeyPress len=%d data=%d modifiers=0x%02x char=0x%02x", packetLen, dataLen, modifiers, c));
            if (act && serialPort >= 0) {
                serialEcho(c);
            }
            break;
        case 0x72:
            int sub = bytes(9)[0];
            log("SerialTakeWriteLock " + (sub == 0 ? "release" : sub == 1 ? "take" : sub == 2 ? "force" : "" + sub));
            if (act && serialPort >= 0) {
                serialLock(sub);
            }
            break;
        case 0xDE:
            b = body(68);
            log("OemMsg len=" + b.getInt());
            break;
        default:
            log(String.format("unknown message id 0x%02x; the framing has no length, so the connection is closed", id));
            return false;
        }
        return true;
    }

    private boolean handshake() throws IOException {
        ByteBuffer h = body(20);
        int signature = h.getInt(), userLen = h.getInt(), pwLen = h.getInt(), configLen = h.getInt(), keyLen = h.getInt();
        if (userLen < 0 || pwLen < 0 || configLen < 0 || keyLen < 0 || userLen + pwLen + configLen + keyLen > 65536) {
            log("ClientHandshake with bad lengths, closed");
            return false;
        }
        String name = new String(bytes(userLen), StandardCharsets.UTF_8);
        byte[] password = bytes(pwLen);
        byte[] config = bytes(configLen);
        bytes(keyLen);
        bytes(128);
        boolean ok = name.equals(Appliance.tokenUser(password, 0));
        log(String.format("ClientHandshake user=%s signature=0x%08x config=%s token %s", name, signature,
            Appliance.hex(config, 0, config.length), ok ? "accepted" : "refused"));
        if (!ok) {
            serverDisconnect(1, "login refused: unknown user or token");
            return false;
        }
        user = name;
        loggedIn = true;
        byte[] hs = new byte[32];
        byte[] text = ("appliance kvms lbw").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, hs, 0, text.length);
        send(Appliance.msg(0xC8, 32).put(hs).array());
        if (serialPort < 0) {
            Appliance.join(this);
            // The version text is fixed here, whereas an appliance reports its own firmware
            // version in this message.
            byte[] version = "1.0 stand-in".getBytes(StandardCharsets.US_ASCII);
            send(Appliance.msg(0xC2, 4 + version.length).putInt(version.length).put(version).array());
            sendModeAndFrame();
        } else {
            send(Appliance.multiUserState(this));
            serialJoin();
        }
        return true;
    }

    private void sendModeAndFrame() {
        send(Appliance.msg(0xE1, 8).putShort((short) 0x0100).putShort((short) Screen.WIDTH)
            .putShort((short) Screen.HEIGHT).putShort((short) Screen.BPP).array());
        send(Appliance.bitBlt());
        showing = true;
    }

    void serverDisconnect(int reason, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        send(Appliance.msg(0xC6, 6 + t.length).putInt(reason).putShort((short) t.length).put(t).array());
    }

    void send(byte[] message) {
        synchronized (out) {
            try {
                out.write(message);
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    void close() {
        close(socket);
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    // ---- storage (Mahogany path: the appliance connects back to the viewer's storage server) ----

    private void storageConnect(byte[] m, boolean act) {
        ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
        b.position(18);
        int port = b.getShort() & 0xFFFF;
        int len0 = m[20] & 0xFF, len1 = m[21] & 0xFF;
        String path0 = new String(m, 32, Math.min(512, len0 * 4), UTF32);
        String path1 = new String(m, 544, Math.min(512, len1 * 4), UTF32);
        log(String.format("StorageClientConnect port=%d share0=%d type0=%d \"%s\" share1=%d type1=%d \"%s\" ipType=%d",
            port, m[16], m[22], path0, m[17], m[23], path1, m[24]));
        if (!act) {
            return;
        }
        storageRequest = m;
        byte[] status = new byte[2];
        for (int i = 0; i < 2; i++) {
            boolean defined = m[16 + i] != -1 && m[22 + i] != -1 && (i == 0 ? len0 : len1) > 0;
            status[i] = 4;
            if (defined) {
                close(storage[i]);
                storage[i] = new Socket();
                try {
                    // Only the connection back to the viewer's storage server is opened, and
                    // nothing is ever read from or written to it afterwards; an appliance with
                    // virtual media would present the viewer's share to the attached computer as a
                    // drive.
                    storage[i].connect(new InetSocketAddress(socket.getInetAddress(), port), 2000);
                    status[i] = 0;
                } catch (IOException e) {
                    log("storage share " + i + ": cannot reach the viewer's storage server on port " + port);
                    storage[i] = null;
                    status[i] = 2;
                }
            }
        }
        sendStorageStatus(m, status);
    }

    private void storageDisconnect() {
        byte[] status = new byte[2];
        for (int i = 0; i < 2; i++) {
            status[i] = (byte) (storage[i] != null ? 1 : 4);
            close(storage[i]);
            storage[i] = null;
        }
        sendStorageStatus(storageRequest, status);
    }

    /** StorageStatus 0x89 from the connect message's fields and the two share states. */
    private void sendStorageStatus(byte[] m, byte[] status) {
        ByteBuffer b = Appliance.msg(0x89, 1056);
        b.put(m, 0, 16).put(m[16]).put(m[17]).put(m[18]).put(m[19]).put(m[20]).put(m[21]).put(m[22]).put(m[23]);
        b.put(status[0]).put(status[1]).put(m[24]).put(new byte[5]).put(m, 32, 1024);
        send(b.array());
    }

    // ---- serial console ----

    private void serialJoin() {
        synchronized (serialSessions) {
            List<VideoSession> list = serialSessions.computeIfAbsent(serialPort, p -> new ArrayList<>());
            if (!list.contains(this)) {
                list.add(this);
            }
            writeLock.putIfAbsent(serialPort, this);
            VideoSession owner = writeLock.get(serialPort);
            sendLockStatus(owner == this ? LOCK_OWNED : LOCK_LOST, owner.user);
        }
    }

    private void serialLeave() {
        synchronized (serialSessions) {
            List<VideoSession> list = serialSessions.getOrDefault(serialPort, new ArrayList<>());
            list.remove(this);
            if (writeLock.get(serialPort) == this) {
                writeLock.remove(serialPort);
                if (!list.isEmpty()) {
                    writeLock.put(serialPort, list.get(0));
                    list.get(0).sendLockStatus(LOCK_OWNED, list.get(0).user);
                }
            }
        }
    }

    private void serialLock(int sub) {
        synchronized (serialSessions) {
            VideoSession owner = writeLock.get(serialPort);
            if (sub == 0) {
                if (owner == this) {
                    writeLock.remove(serialPort);
                }
                sendLockStatus(LOCK_LOST, "");
            } else if (owner == null || owner == this || sub == 2) {
                writeLock.put(serialPort, this);
                if (owner != null && owner != this) {
                    owner.sendLockStatus(LOCK_LOST, user);
                }
                sendLockStatus(LOCK_OWNED, user);
            } else {
                owner.sendLockStatus(LOCK_PROMPT, user);
                sendLockStatus(LOCK_LOST, owner.user);
            }
        }
    }

    private void sendLockStatus(int status, String name) {
        byte[] n = new byte[16];
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, n, 0, Math.min(16, b.length));
        send(Appliance.msg(0x62, 21).put((byte) status).put(n).put(new byte[4]).array());
    }

    /** The console echoes what the write-lock owner types to every viewer of the port. */
    private void serialEcho(byte c) {
        synchronized (serialSessions) {
            if (writeLock.get(serialPort) != this) {
                log("no write lock, character dropped");
                return;
            }
            // The typed character is echoed straight back to every viewer of the port, with
            // carriage return widened to carriage return plus line feed; a serial console server
            // writes it to the attached device instead and relays whatever that device prints, so
            // the stub has no console output of its own.
            byte[] data = c == '\r' ? new byte[] { '\r', '\n' } : new byte[] { c };
            byte[] m = Appliance.msg(0x61, 4 + data.length).putInt(data.length).put(data).array();
            for (VideoSession v : serialSessions.get(serialPort)) {
                v.send(m);
            }
        }
    }
}
