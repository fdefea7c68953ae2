/*
 * Part of the KVM appliance stand-in (see Appliance.java): the USB keyboard/mouse link over KH
 * framing (16-byte header: int id, int endPoint, int payloadSize, int reserved, then the payload).
 */
package appliance;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

class KmSession {

    private static final int KEEP_ALIVE_MS = 20000;

    private final DataInputStream in;
    private final OutputStream out;
    private final String tag;
    /** The user whose token opened the link; only input of the user with full control is acted on. */
    String user;
    private boolean loggedIn;
    private volatile boolean open = true;
    private Thread keepAlive;

    KmSession(DataInputStream in, OutputStream out, String tag) {
        this.in = in;
        this.out = out;
        this.tag = tag;
    }

    void run() throws IOException {
        try {
            while (true) {
                ByteBuffer h = body(16);
                int id = h.getInt(), endPoint = h.getInt(), size = h.getInt();
                if (size < 0 || size > 65536) {
                    log("KH id " + id + " with payload size " + size + ", closed");
                    return;
                }
                if (!message(id, endPoint, size)) {
                    return;
                }
            }
        } finally {
            open = false;
            Appliance.removeKm(this);
        }
    }

    private ByteBuffer body(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void log(String text) {
        Appliance.log(tag, text);
    }

    private boolean message(int id, int endPoint, int size) throws IOException {
        ByteBuffer b;
        boolean act = loggedIn && Appliance.hasControl(user);
        String ignored = loggedIn && !act ? " (no full control, ignored)" : "";
        switch (id) {
        case 13:
            b = body(size);
            byte[] p = b.array();
            user = p.length >= 1552 ? wide(p, 532, b.getInt(528)) : "?";
            String owner = p.length >= 1552 ? Appliance.tokenUser(p, 1044) : null;
            loggedIn = owner != null && owner.equals(user);
            log("JavaClientVersion " + (p.length >= 516 ? wide(p, 4, b.getInt(0)) : "") + " user=" + user
                + (loggedIn ? " token accepted" : " token refused, closed"));
            if (!loggedIn) {
                return false;
            }
            // StorageVersion: version text as the KH version fields carry it, then 1.0 build 1.
            ByteBuffer v = ByteBuffer.allocate(1056).order(ByteOrder.LITTLE_ENDIAN);
            v.putInt(3).put("1.0".getBytes(Charset.forName("UTF-32LE")));
            v.position(512);
            v.putShort((short) 1).putShort((short) 0).putInt(1);
            send(135, 0, v.array());
            Appliance.addKm(this);
            break;
        case 3:
            log("Listen");
            if (loggedIn) {
                send(22, 0, new byte[0]);
            }
            if (loggedIn && keepAlive == null) {
                keepAlive = new Thread(this::keepAlive, tag + " keep-alive");
                keepAlive.setDaemon(true);
                keepAlive.start();
            }
            break;
        case 0:
        case 14:
            // Pings carry no payload, whatever the (pooled) header says.
            log("Ping");
            break;
        case 127:
            log("ClientDisconnectWarning");
            break;
        case 15:
            b = body(4);
            log("MouseSynch " + b.getShort() + "x" + b.getShort());
            break;
        case 16:
            b = body(4);
            int x = b.getShort(), y = b.getShort();
            log("MousePos " + x + "," + y + ignored);
            if (act) {
                Appliance.screen.mouseTo(x, y);
                Appliance.changed();
            }
            break;
        case 17:
            b = body(8);
            x = b.getShort();
            y = b.getShort();
            int buttons = b.get(), wheel = b.get();
            log("MouseStateChange " + x + "," + y + " buttons=" + buttons + " wheel=" + wheel + ignored);
            if (act) {
                Appliance.screen.mouseTo(x, y);
                Appliance.screen.buttons(buttons);
                Appliance.changed();
            }
            break;
        case 6:
            b = body(size);
            log("SendData endpoint " + endPoint + " " + Appliance.hex(b.array(), 0, size) + ignored);
            if (act && endPoint == 1 && size >= 8) {
                if (Appliance.screen.keyReport(b.array())) {
                    Appliance.sendLeds();
                }
                Appliance.changed();
            } else if (act && endPoint == 2 && size >= 3) {
                // HID boot mouse report: buttons, dx, dy (signed), wheel
                Appliance.screen.buttons(b.get(0));
                Appliance.screen.mouseBy(b.get(1), b.get(2));
                Appliance.changed();
            }
            break;
        default:
            body(size);
            log("unknown KH id " + id + ", " + size + " payload bytes skipped");
            break;
        }
        return true;
    }

    /** A UTF-32LE string of len characters from a 508-byte KH field. */
    private static String wide(byte[] b, int off, int len) {
        return new String(b, off, Math.max(0, Math.min(len, 127)) * 4, Charset.forName("UTF-32LE"));
    }

    synchronized void send(int id, int endPoint, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(16 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(id).putInt(endPoint).putInt(payload.length).putInt(0).put(payload);
        try {
            out.write(b.array());
            out.flush();
        } catch (IOException e) {
            open = false;
        }
    }

    /** Ends the link; the appliance does so when its user loses full control. */
    void close() {
        open = false;
        try {
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void keepAlive() {
        while (open) {
            try {
                Thread.sleep(KEEP_ALIVE_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (open) {
                send(14, 0, new byte[0]);
            }
        }
    }
}
