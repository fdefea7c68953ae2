/*
 * Stand-in for the KVM appliance (the "pilot" of the viewer's code), a device that can't be had
 * here. It is a plain device stand-in, not a product: it lets the viewer log in, see a screen,
 * and have its keys, mouse, serial and storage messages arrive, logging one line per message it
 * receives on standard output.
 *
 * One TCP port on 127.0.0.1 serves every channel. Each connection starts with the client's
 * 8-byte preamble, first byte 0xD2; byte 1 selects: 0x00 video (VideoSession), 0x10 keyboard and
 * mouse over KH framing (KmSession), 0x20 token service, 0x21+n serial console port n
 * (VideoSession on port n). A connection whose first bytes are "GET " is an HTTP download of
 * /Java/<file> from the folder given with --lib. Integers are little-endian, byte layouts as in
 * the viewer's message classes.
 *
 * Open values it uses, where the viewer's code leaves them open (CConn and VideoHandler agree):
 *  - port: default 7582, the viewer's app.properties kvms.port;
 *  - video preamble: ClientNOP through the message framing, D2 00 00 00 + 4 address bytes;
 *    serial: SerialClientNOP D2 21+n 00 00 + 4 signature bytes (a leading id byte 0xDC is skipped);
 *  - token service: 48 bytes (user 16, password 32) get one byte, 0x00 = accepted, 0x01 = refused
 *    (then closed); each later 0x01 byte gets a fresh random 20-byte token;
 *  - video login: ClientHandshake 0xDD whose user is the login user and whose password[20] is a
 *    token issued to that user (passwordFull is 128 bytes); a bad one gets ServerDisconnect 0xC6
 *    reason 1 and the connection is closed;
 *  - after login: ServerHandshake 0xC8 "appliance kvms lbw", MultiUserState 0xC5, FirmwareVersion
 *    on id 0xC2, InformVesaMode 0xE1 (mode 0x0100, 640x480, 32 bpp), full-screen BitBlt 0xE2 type
 *    0x0100; again a full BitBlt on Invalidate 0xF2 and RequestVesaMode 0xF1 (mode first);
 *  - serial: after 0xC8 and 0xC5 it sends SerialWriteLockStatus 0x62 and echoes SerialKeyPress
 *    0x71 characters as SerialConsoleOutput 0x61;
 *  - KH: id 13 is answered with id 135 (1056-byte payload), id 3 with id 22; id 14 (payload 0)
 *    every 20 s; LEDs as id 2 endpoint 1, first byte bit0 Num, bit1 Caps, bit2 Scroll.
 *  - full control: keys and mouse (KM link, and video-channel mouse) are acted on only from the
 *    user with full control; a user's KM link is closed when full control moves away from them.
 *
 * Usage: java appliance.Appliance [--port N] --user name:password [--user ...] [--lib DIR]
 *        [--tls] [--keystore FILE]
 * With --tls every connection is TLS; the self-signed certificate is made with keytool on first
 * use, into appliance-tls.p12 beside the class folder (or the --keystore file).
 */
package appliance;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Appliance {

    static final String USAGE = "usage: java appliance.Appliance [--port N] --user name:password"
        + " [--user ...] [--lib DIR] [--tls] [--keystore FILE]";

    /** MultiUserState rights every viewer gets: full control, disconnect, relinquish, local
     * screen on/off/LMS, storage, storage write, optical, memory device, session timeout, remote
     * storage, storage enabled, physical floppy. */
    static final int RIGHTS = 0x1 | 0x2 | 0x4 | 0x20 | 0x40 | 0x80 | 0x100 | 0x200 | 0x400 | 0x800 | 0x1000
        | 0x2000 | 0x200000 | 0x4000000;

    static final Map<String, String> users = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    static File libDir;
    static final Screen screen = new Screen();

    private static final List<VideoSession> viewers = new ArrayList<>();
    private static VideoSession fullControl;
    private static boolean localMonitor = true;
    private static final List<KmSession> kmLinks = new ArrayList<>();
    private static boolean dirty;

    public static void main(String[] args) throws Exception {
        int port = 7582;
        boolean tls = false;
        File keystore = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (a.equals("--user") && i + 1 < args.length) {
                String[] up = args[++i].split(":", 2);
                users.put(up[0], up.length > 1 ? up[1] : "");
            } else if (a.equals("--lib") && i + 1 < args.length) {
                libDir = new File(args[++i]);
            } else if (a.equals("--tls")) {
                tls = true;
            } else if (a.equals("--keystore") && i + 1 < args.length) {
                keystore = new File(args[++i]);
            } else {
                System.err.println(USAGE);
                System.exit(2);
            }
        }
        if (users.isEmpty()) {
            System.err.println(USAGE);
            System.exit(2);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket server = tls ? tlsServer(port, loopback, keystore) : new ServerSocket(port, 50, loopback);
        log("appliance", "listening on 127.0.0.1:" + port + (tls ? " (TLS)" : "") + ", users " + users.keySet()
            + (libDir != null ? ", /Java/ from " + libDir : ""));
        Thread frames = new Thread(Appliance::sendFrames, "frames");
        frames.setDaemon(true);
        frames.start();
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static synchronized void log(String channel, String text) {
        System.out.println(String.format("%tT [%s] %s", System.currentTimeMillis(), channel, text));
    }

    /** A little-endian message buffer: the id byte, then room for the body. */
    static ByteBuffer msg(int id, int bodyLength) {
        return ByteBuffer.allocate(1 + bodyLength).order(ByteOrder.LITTLE_ENDIAN).put((byte) id);
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02x", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** A zero-terminated (or field-long) string from a fixed-size field. */
    static String field(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    private static void serve(Socket socket) {
        String peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            byte[] pre = new byte[8];
            in.readFully(pre);
            if (new String(pre, 0, 4, StandardCharsets.ISO_8859_1).equals("GET ")) {
                http(pre, in, out);
                return;
            }
            if ((pre[0] & 0xFF) == 0xDC) {
                System.arraycopy(pre, 1, pre, 0, 7);
                pre[7] = in.readByte();
            }
            int channel = pre[1] & 0xFF;
            if ((pre[0] & 0xFF) != 0xD2) {
                log(peer, "unknown preamble " + hex(pre, 0, 8) + ", closed");
            } else if (channel == 0x00) {
                log("video " + peer, "preamble ClientNOP " + hex(pre, 0, 8));
                new VideoSession(s, in, out, -1, "video " + peer).run();
            } else if (channel == 0x10) {
                log("km " + peer, "preamble KH " + hex(pre, 0, 8));
                new KmSession(in, out, "km " + peer).run();
            } else if (channel == 0x20) {
                log("token " + peer, "preamble " + hex(pre, 0, 8));
                token(in, out, "token " + peer);
            } else if (channel >= 0x21) {
                String tag = "serial" + (channel - 0x21) + " " + peer;
                log(tag, "preamble SerialClientNOP " + hex(pre, 0, 8));
                new VideoSession(s, in, out, channel - 0x21, tag).run();
            } else {
                log(peer, "unknown channel " + hex(pre, 0, 8) + ", closed");
            }
        } catch (EOFException e) {
            log(peer, "closed by the client");
        } catch (IOException e) {
            log(peer, "closed: " + e.getMessage());
        }
    }

    // ---- token service ----

    private static void token(DataInputStream in, OutputStream out, String tag) throws IOException {
        byte[] cred = new byte[48];
        in.readFully(cred);
        String user = field(cred, 0, 16);
        boolean ok = users.containsKey(user) && users.get(user).equals(field(cred, 16, 32));
        log(tag, "credentials user=" + user + (ok ? " accepted" : " refused"));
        out.write(ok ? 0x00 : 0x01);
        out.flush();
        if (!ok) {
            return;
        }
        int b;
        while ((b = in.read()) >= 0) {
            if (b != 0x01) {
                log(tag, String.format("unknown request 0x%02x", b));
                continue;
            }
            byte[] t = new byte[20];
            random.nextBytes(t);
            synchronized (tokens) {
                tokens.put(hex(t, 0, 20), user);
            }
            log(tag, "token request, issued " + hex(t, 0, 4) + "...");
            out.write(t);
            out.flush();
        }
        log(tag, "closed by the client");
    }

    /** The user a 20-byte token at b[off] was issued to, or null. */
    static String tokenUser(byte[] b, int off) {
        synchronized (tokens) {
            return b.length >= off + 20 ? tokens.get(hex(b, off, 20)) : null;
        }
    }

    // ---- HTTP download of the native storage library ----

    private static void http(byte[] pre, DataInputStream in, OutputStream out) throws IOException {
        String request = new String(pre, StandardCharsets.ISO_8859_1) + line(in);
        while (!line(in).isEmpty()) {
            // headers are not needed
        }
        String[] parts = request.split(" ");
        String path = parts.length > 1 ? parts[1] : "";
        log("http", request);
        File f = null;
        if (libDir != null && path.startsWith("/Java/")) {
            f = new File(libDir, new File(path.substring(6)).getName());
        }
        if (f == null || !f.isFile()) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        } else {
            byte[] data = Files.readAllBytes(f.toPath());
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
        }
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    // ---- TLS ----

    private static ServerSocket tlsServer(int port, InetAddress address, File keystore) throws Exception {
        if (keystore == null) {
            File classes = new File(Appliance.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            keystore = new File(classes.getParentFile(), "appliance-tls.p12");
        }
        char[] pass = "appliance".toCharArray();
        if (!keystore.isFile()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "appliance", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "appliance",
                "-keypass", "appliance").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
            log("appliance", "made a self-signed certificate in " + keystore);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream f = new FileInputStream(keystore)) {
            store.load(f, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(port, 50, address);
    }

    // ---- viewers, full control and the local monitor ----

    static synchronized void join(VideoSession v) {
        if (!viewers.contains(v)) {
            viewers.add(v);
        }
        if (fullControl == null) {
            fullControl = v;
        }
        sendUserStates();
    }

    static synchronized void leave(VideoSession v) {
        if (viewers.remove(v)) {
            if (fullControl == v) {
                fullControl = viewers.isEmpty() ? null : viewers.get(0);
            }
            sendUserStates();
        }
    }

    static synchronized void takeControl(VideoSession v) {
        fullControl = v;
        sendUserStates();
    }

    /** Full control passes to the next viewer in connection order, if there is one. */
    static synchronized void relinquish(VideoSession v) {
        if (fullControl == v) {
            fullControl = null;
            for (VideoSession other : viewers) {
                if (other != v) {
                    fullControl = other;
                    break;
                }
            }
        }
        sendUserStates();
    }

    /** userId is the user's index in the MultiUserState. */
    static synchronized void disconnectUser(VideoSession by, int userId) {
        List<VideoSession> shown = shownUsers(by);
        if (userId < 0 || userId >= shown.size()) {
            log(by.tag, "no user " + userId + " to disconnect");
            return;
        }
        VideoSession v = shown.get(userId);
        v.serverDisconnect(1, "disconnected by " + by.user);
        v.close();
        leave(v);
    }

    static synchronized void setLocalMonitor(boolean on) {
        localMonitor = on;
        sendUserStates();
        changed();
    }

    /** Sends every viewer its state, then ends the keyboard/mouse links of users without full control. */
    private static void sendUserStates() {
        for (VideoSession v : viewers) {
            v.send(multiUserState(v));
        }
        synchronized (kmLinks) {
            for (KmSession k : kmLinks) {
                if (!hasControl(k.user)) {
                    log("km", "user " + k.user + " has no full control, link closed");
                    k.close();
                }
            }
        }
        changed();
    }

    static synchronized boolean hasControl(String user) {
        return fullControl != null && fullControl.user.equals(user);
    }

    /** The two users a MultiUserState shows to v: the first two viewers, v always among them. */
    private static List<VideoSession> shownUsers(VideoSession v) {
        List<VideoSession> shown = new ArrayList<>(viewers.subList(0, Math.min(2, viewers.size())));
        if (!shown.contains(v) && viewers.contains(v)) {
            shown.set(1, v);
        }
        return shown;
    }

    static synchronized byte[] multiUserState(VideoSession v) {
        List<VideoSession> shown = shownUsers(v);
        if (!viewers.contains(v)) {
            shown.clear();
            shown.add(v);
        }
        byte[][] names = { new byte[0], new byte[0] };
        byte[] flags = new byte[2];
        for (int i = 0; i < shown.size(); i++) {
            VideoSession u = shown.get(i);
            names[i] = u.user.getBytes(StandardCharsets.UTF_8);
            boolean control = u == fullControl || !viewers.contains(u);
            flags[i] = (byte) (0x01 | (control ? 0x02 : 0) | (u == v ? 0x80 : 0));
        }
        boolean viewOnly = viewers.contains(v) && fullControl != v;
        ByteBuffer b = msg(0xC5, 8 + names[0].length + names[1].length);
        b.putInt(RIGHTS | (localMonitor ? 0x8000 : 0) | (viewOnly ? 0x8 : 0));
        b.put((byte) names[0].length).put((byte) names[1].length).put(flags[0]).put(flags[1]);
        b.put(names[0]).put(names[1]);
        return b.array();
    }

    /** The status line of the screen. */
    static synchronized String status() {
        StringBuilder sb = new StringBuilder("monitor " + (localMonitor ? "on" : "off") + "  viewers:");
        for (VideoSession v : viewers) {
            sb.append(' ').append(v.user).append(v == fullControl ? "(full)" : "(view)");
        }
        return sb.toString();
    }

    // ---- keyboard/mouse links and frames ----

    static void addKm(KmSession k) {
        synchronized (kmLinks) {
            kmLinks.add(k);
        }
    }

    static void removeKm(KmSession k) {
        synchronized (kmLinks) {
            kmLinks.remove(k);
        }
    }

    /** Reports the lock-key LEDs on every KH link (id 2, endpoint 1, one byte). */
    static void sendLeds() {
        int leds = screen.leds();
        synchronized (kmLinks) {
            for (KmSession k : kmLinks) {
                k.send(2, 1, new byte[] { (byte) leds });
            }
        }
    }

    /** Marks the screen as changed; the frame thread sends a new frame to every viewer. */
    static void changed() {
        synchronized (screen) {
            dirty = true;
            screen.notifyAll();
        }
    }

    /** A full-screen BitBlt 0xE2, type 0x0100, of the current screen. */
    static byte[] bitBlt() {
        byte[] pixels = screen.render(status());
        ByteBuffer b = msg(0xE2, 24 + pixels.length);
        b.putShort((short) 0x0100).put((byte) 0).put((byte) 0);
        b.putShort((short) 0).putShort((short) 0).putShort((short) Screen.WIDTH).putShort((short) Screen.HEIGHT);
        b.putShort((short) 0).putShort((short) 0).putShort((short) Screen.WIDTH).putShort((short) Screen.HEIGHT);
        b.putInt(pixels.length).put(pixels);
        return b.array();
    }

    private static void sendFrames() {
        while (true) {
            try {
                synchronized (screen) {
                    while (!dirty) {
                        screen.wait();
                    }
                    dirty = false;
                }
                List<VideoSession> to;
                synchronized (Appliance.class) {
                    to = new ArrayList<>(viewers);
                }
                byte[] frame = null;
                for (VideoSession v : to) {
                    if (v.showing) {
                        frame = frame != null ? frame : bitBlt();
                        v.send(frame);
                    }
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
