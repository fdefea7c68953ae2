package com.dalrator.mahogany;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrator.helper.Helper;
import com.dalrator.helper.KnownHosts;
import com.dalrator.helper.MatchStatus;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TLS and certificate trust: the viewer's connections to a TLS peer with a self-signed
 * certificate go through the trust dialog and the known-hosts file, kept under a temporary
 * user.home. Needs a display (Xvfb).
 */
public class TrustTest {

    /**
     * The same password protects both the store and the key in every generated PKCS12 file.
     */
    static final char[] PASS = "peerpass".toCharArray();

    /**
     * Static, so it is shared by the whole class; it holds the keystores and, through user.home,
     * the known-hosts file.
     */
    @TempDir
    static Path dir;
    /**
     * The real user.home, restored in restore; it stays null if the display assumption aborts the
     * class before it is read.
     */
    static String home;
    /**
     * Two servers with different certificates, so their fingerprints differ; peerB at the same
     * address as a stored peerA stands for a changed certificate.
     */
    static Peer peerA, peerB;

    /** The appliance's token channel behind TLS: it accepts every login. */
    static class Peer implements AutoCloseable {
        final SSLServerSocket server;
        final X509Certificate cert;

        Peer(String name) throws Exception {
            File ks = dir.resolve(name + ".p12").toFile();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", new String(PASS), "-keypass", new String(PASS)).redirectErrorStream(true).start();
            // The tool's output is read to the end before waitFor, so the process cannot stall on
            // a full pipe.
            p.getInputStream().readAllBytes();
            // A non-zero exit from keytool fails class setup, because no keystore would exist.
            assertEquals(0, p.waitFor());
            KeyStore k = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                k.load(in, PASS);
            }
            cert = (X509Certificate)k.getCertificate("peer");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(k, PASS);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Only key managers are given, since the server only needs its own key to present the
            // certificate; the other two arguments take the defaults.
            ctx.init(kmf.getKeyManagers(), null, null);
            // Port 0 lets the system pick a free port, which login reads back with getLocalPort;
            // the socket listens on loopback only, with a backlog of 10.
            server = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getLoopbackAddress());
            // Accepts until close() shuts the server socket, which makes accept throw and ends the
            // loop silently; each connection is served on its own thread.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        new Thread(() -> serve(s)).start();
                    }
                } catch (Exception e) {
                }
            });
            // A daemon thread, so a blocked accept cannot keep the JVM running after the tests.
            t.setDaemon(true);
            t.start();
        }

        /**
         * Plays the token service: it reads the fixed-size login, accepts it, then keeps the
         * connection open until the client closes it, never answering anything further.
         */
        void serve(Socket s) {
            try (Socket c = s) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                OutputStream out = c.getOutputStream();
                // 8 bytes of preamble plus 48 bytes of credentials (16 for the user, 32 for the
                // password); readFully blocks until all 56 bytes arrive.
                in.readFully(new byte[8 + 48]);
                // A single 0x00 byte means accepted, and it is sent whatever the credentials are.
                out.write(0);
                out.flush();
                // Reads and discards bytes until end of stream, so the viewer decides when the
                // channel ends.
                while (in.read() >= 0)
                    ;
            } catch (Exception e) {
            }
        }

        String fingerprint() throws Exception {
            return Helper.generateCertFingerprint(cert);
        }

        public void close() throws Exception {
            server.close();
        }
    }

    @BeforeAll
    static void peers() throws Exception {
        // Skips the whole class without a display; the static fields then stay null, and restore
        // checks for that.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        home = System.getProperty("user.home");
        // user.home must change before KnownHosts is first asked for its file name, so the file
        // lands under the temporary folder.
        System.setProperty("user.home", dir.toString());
        // The known-hosts file must be the temporary one, never the real user's.
        assertTrue(KnownHosts.getInstance().getKnownHostsFilename().startsWith(dir.toString()));
        peerA = new Peer("a");
        peerB = new Peer("b");
    }

    @AfterAll
    static void restore() throws Exception {
        // Each step is guarded because a skipped assumption or a failing Peer constructor can
        // leave any of these unset.
        if (home != null)
            System.setProperty("user.home", home);
        if (peerA != null)
            peerA.close();
        if (peerB != null)
            peerB.close();
    }

    CConn cc;
    Path knownHosts;

    @BeforeEach
    void setUp() throws Exception {
        knownHosts = Path.of(KnownHosts.getInstance().getKnownHostsFilename());
        // Each test starts with no known-hosts file, so every host is unknown at first.
        Files.deleteIfExists(knownHosts);
        // A new connection per test; the credentials are arbitrary because Peer accepts any login.
        cc = new CConn(new MahoganyViewer());
        cc.m_hostAddr = InetAddress.getByName("127.0.0.1");
        cc.m_isSSL = true;
        cc.m_userName = "admin";
        cc.m_password = "secret".getBytes();
    }

    @AfterEach
    void tearDown() {
        // Closes a channel left open when a test failed inside login before login could close it.
        cc.closeTokenMgr();
    }

    /**
     * Returns the first showing window of the given type, or null; Window.getWindows covers every
     * window the application owns.
     */
    static <T extends Window> T showing(Class<T> type) {
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing())
                return type.cast(w);
        return null;
    }

    /**
     * Logs in on the token channel of the peer on another thread. A trust dialog that shows up is
     * answered with trust (null: none is expected, and one that comes is refused).
     *
     * @return openTokenMgr's result, and whether the dialog asked.
     */
    int login(Peer peer, Boolean trust, boolean about) throws Exception {
        cc.m_pilotPort = peer.server.getLocalPort();
        // openTokenMgr runs on its own thread so this thread stays free to find and answer the
        // dialog.
        FutureTask<Integer> task = new FutureTask<Integer>(cc::openTokenMgr);
        new Thread(task).start();
        boolean asked = false;
        // Polls for 20 s; if the task is still running after that, task.get waits 5 s more and
        // then throws TimeoutException.
        long end = System.currentTimeMillis() + 20000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            TrustManagerDialog dlg = showing(TrustManagerDialog.class);
            if (dlg != null) {
                asked = true;
                // With about set, About is pressed first and the information dialog must open
                // before the trust question is answered.
                if (about) {
                    SwingUtilities.invokeAndWait(dlg.aboutButton::doClick);
                    SessionTest.waitFor(() -> showing(AdditionalInfoDialog.class) != null, 15000);
                    assertNotNull(showing(AdditionalInfoDialog.class), "About opens the information dialog");
                }
                // TRUE presses OK; false and null press Cancel, and for null the assertion below
                // then fails because a dialog was not expected.
                SwingUtilities.invokeAndWait((Boolean.TRUE.equals(trust) ? dlg.okButton : dlg.cancelButton)::doClick);
                // Waits for the dialog to close, so the next poll does not find the same dialog
                // and press it again.
                SessionTest.waitFor(() -> !dlg.isShowing(), 15000);
            }
            Thread.sleep(50);
        }
        // A dialog is expected exactly when trust is non-null: false expects a dialog answered
        // with Cancel, null expects none.
        assertEquals(trust != null, asked, "trust dialog shown");
        int result = task.get(5, TimeUnit.SECONDS);
        // Closed here so the next login in the same test opens a fresh channel.
        cc.closeTokenMgr();
        return result;
    }

    @Test
    void firstLoginAsksAndTrustIsRemembered() throws Exception {
        // Refusing returns -1 and stores nothing.
        assertEquals(-1, login(peerA, false, false), "refusing fails the connection");
        assertFalse(Files.exists(knownHosts));

        assertEquals(0, login(peerA, true, true));
        // The file is polled for rather than read at once.
        SessionTest.waitFor(() -> Files.exists(knownHosts), 15000);
        assertEquals(List.of("/127.0.0.1 " + peerA.fingerprint()), Files.readAllLines(knownHosts));

        assertEquals(0, login(peerA, null, false), "a known host connects without asking");
    }

    @Test
    void changedCertificateWarnsAndAsksAgain() throws Exception {
        // peerA's fingerprint is stored first, so peerB at the same address presents a different
        // certificate.
        Files.write(knownHosts, List.of("/127.0.0.1 " + peerA.fingerprint()));
        // The login runs on a task because this thread has to dismiss the message that appears
        // first.
        FutureTask<Integer> task = new FutureTask<Integer>(() -> login(peerB, false, false));
        new Thread(task).start();
        String msg = SessionTest.dismissMessage(15000);
        assertNotNull(msg, "known-host failure message");
        // The message must name the file and matching line as "path:1" and give the new
        // fingerprint.
        assertTrue(msg.contains(knownHosts + ":1") && msg.contains(peerB.fingerprint()), msg);
        assertEquals(-1, task.get(30, TimeUnit.SECONDS));
        // The refused certificate has not replaced the stored line.
        assertEquals(List.of("/127.0.0.1 " + peerA.fingerprint()), Files.readAllLines(knownHosts));
    }

    @Test
    void certificateGivenAsParameterIsTrusted() throws Exception {
        // A fingerprint parameter that matches the certificate lets the login through with no
        // dialog.
        cc.viewer.fingerprint.setParam(peerA.fingerprint());
        assertEquals(0, login(peerA, null, false), "matching fingerprint option");
        // PEM made from the DER encoding with the MIME Base64 encoder, which breaks lines at 76
        // characters.
        String pem = "-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder().encodeToString(peerA.cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
        cc.viewer.certificate.setParam(pem);
        assertEquals(0, login(peerA, null, false), "matching certificate and fingerprint");
        // A fingerprint that does not match brings up the dialog; refusing it gives -1 and writes
        // no file.
        cc.viewer.fingerprint.setParam(peerB.fingerprint());
        cc.viewer.certificate.setParam(null);
        assertEquals(-1, login(peerA, false, false), "another fingerprint asks");
        assertFalse(Files.exists(knownHosts));
        // A certificate without a fingerprint is reported, then the trust dialog asks.
        cc.viewer.fingerprint.setParam(null);
        cc.viewer.certificate.setParam(pem);
        // Run on a task for the same reason as in the changed-certificate test: a message comes
        // first, and then the dialog, which is trusted here.
        FutureTask<Integer> task = new FutureTask<Integer>(() -> login(peerA, true, false));
        new Thread(task).start();
        assertNotNull(SessionTest.dismissMessage(15000), "missing fingerprint reported");
        assertEquals(0, task.get(30, TimeUnit.SECONDS), "certificate without fingerprint asks");
    }

    @Test
    void fingerprintIsColonHexOfSha256() throws Exception {
        // The expected value is the lowercase hex of each SHA-256 byte of the DER encoding, joined
        // by colons; 32 bytes give 32×2 + 31 = 95 characters.
        String fp = peerA.fingerprint();
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(peerA.cert.getEncoded()))
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02x", x));
        assertEquals(hex.toString(), fp);
    }

    @Test
    void knownHostsMatch() throws Exception {
        String a = peerA.fingerprint(), b = peerB.fingerprint();
        KnownHosts kh = KnownHosts.getInstance();
        // False because setUp deleted the file.
        assertFalse(kh.hostInfoExists());
        Files.write(knownHosts, List.of("/127.0.0.10 " + b, "/127.0.0.1 " + a));
        assertEquals(MatchStatus.MATCH_SUCCESS, kh.isKnownHostInfo("/127.0.0.1", a).getMatchStatus());
        assertEquals(MatchStatus.MATCH_PARTIAL, kh.isKnownHostInfo("/127.0.0.1", b).getMatchStatus());
        assertEquals(2, kh.isKnownHostInfo("/127.0.0.1", b).getMatchLineNumber());
        // An address that is not in the file does not match at all.
        assertEquals(MatchStatus.MATCH_FAILURE, kh.isKnownHostInfo("/127.0.0.2", a).getMatchStatus());
        // A changed certificate is not stored over the old one.
        kh.addHostInfo("/127.0.0.1", b);
        // A new address is appended after the existing lines.
        kh.addHostInfo("/127.0.0.2", a);
        assertEquals(List.of("/127.0.0.10 " + b, "/127.0.0.1 " + a, "/127.0.0.2 " + a), Files.readAllLines(knownHosts));
    }
}
