package com.dalrator.mahogany;

import com.dalrator.cookies.CookieException;
import com.dalrator.cookies.CookieMgr;
import com.dalrator.kvm.LogWriter;
import com.dalrator.kvm.PasswordParameter;
import com.dalrator.resmgr.SettingsResMgr;
import com.dalrator.rfb.BoolParameter;
import com.dalrator.rfb.Configuration;
import com.dalrator.rfb.IntParameter;
import com.dalrator.rfb.StringParameter;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The viewer's start, as an application (main, parameters as -name=value arguments) or as an
 * applet (parameters from the page, settings kept in cookies). It declares the parameters, creates
 * the CConn and runs it.
 */
public class MahoganyViewer extends Applet implements IAppletCookieCallback, Runnable {

    static final long serialVersionUID = 3391540127402236711L;

    protected static LogWriter vlog = new LogWriter(MahoganyViewer.class.getName());

    /** True when running as an applet: settings then live in cookies, not in files. */
    public static boolean applet = false;

    /** Set when the user closed the client (Exit or the window's close box). */
    public static boolean m_clientClose = false;

    public StringParameter server = new StringParameter("server", "KVM appliance host name or address (no value: ask in the login dialog)", null);
    public IntParameter port = new IntParameter("port", "KVM appliance port (0: app.properties kvms.port)", 0);
    public StringParameter user = new StringParameter("user", "User name", null);
    public PasswordParameter password = new PasswordParameter("password", "Password", new byte[0]);
    public BoolParameter SSL = new BoolParameter("SSL", "Connect with TLS", false);
    public BoolParameter viewOnly = new BoolParameter("viewOnly", "View only: no keyboard or mouse input is sent", false);
    public IntParameter mahoganyStorageServerPort = new IntParameter("mahoganyStorageServerPort", "Port of the storage server announced to the appliance", 5902);
    public IntParameter serialPort = new IntParameter("serialPort", "Serial console port number (-1: graphical session)", -1);
    public BoolParameter multiHost = new BoolParameter("multiHost", "The appliance serves several hosts", false);
    public IntParameter hostNum = new IntParameter("hostNum", "Host number shown in the title of a multi-host appliance", 0);
    public BoolParameter storageOnly = new BoolParameter("storageOnly", "Virtual media only, no desktop", false);
    public IntParameter tapPort = new IntParameter("tapPort", "Local TAP automation port to connect to (0: none)", 0);
    public IntParameter launcherPort = new IntParameter("launcherPort", "Local launcher port to connect to (0: none)", 0);
    public StringParameter certificate = new StringParameter("certificate", "Expected server certificate (PEM text)", null);
    public StringParameter fingerprint = new StringParameter("fingerprint", "Expected server certificate fingerprint", null);
    public StringParameter logLevel = new StringParameter("logLevel", "Global log level (0 errors .. 110 everything)", null);

    protected CConn m_cconn = null;

    public static void main(String[] args) {
        applet = false;
        MahoganyViewer viewer = new MahoganyViewer();
        for (int i = 0; i < args.length; i++) {
            // Unknown names and bad values are reported and otherwise ignored.
            if (!Configuration.setParam(args[i])) {
                System.err.println("Unrecognised parameter: " + args[i]);
                System.err.print(Configuration.listParams());
            }
        }
        viewer.run();
    }

    /**
     * Applet start: the settings are read through the cookies and the parameters from the page.
     */
    public void init() {
        applet = true;
        SettingsResMgr.getInstance(this);
        Configuration.readAppletParams(this);
    }

    /**
     * The session runs on its own thread, so the browser's thread is not held.
     */
    public void start() {
        if (m_cconn == null)
            new Thread(this, "MahoganyViewer").start();
    }

    public void destroy() {
        if (m_cconn != null)
            m_cconn.close();
    }

    /**
     * Creates the connection and runs the session on the calling thread until it ends.
     */
    public void run() {
        LogWriter.configureLogging();
        if (logLevel.getValue() != null) {
            try {
                LogWriter.setLogParams(logLevel.getValue());
            } catch (NumberFormatException e) {
                System.err.println("Bad log level: " + logLevel.getValue());
            }
        }
        m_cconn = new CConn(this);
        m_cconn.run();
    }

    public CConn getCConn() {
        return m_cconn;
    }

    /**
     * Ends the program when the session is over. An applet is left to its browser.
     */
    protected void exit(int code) {
        if (!applet)
            System.exit(code);
    }

    public boolean isSerial() {
        return serialPort.getValue() >= 0;
    }

    public int getSerialPort() {
        return serialPort.getValue();
    }

    public boolean isMultiHost() {
        return multiHost.getValue();
    }

    public int getHostNum() {
        return hostNum.getValue();
    }

    public Map<String, String> getCookies() {
        Map<String, String> cookies = new HashMap<String, String>();
        CookieMgr cookieMgr = CookieMgr.getInstance(this);
        try {
            cookieMgr.getCookies(cookies);
        } catch (CookieException e) {
            if (vlog.isErrorLoggingEnabled())
                vlog.error(e);
        }
        cookieMgr.recycle();
        return cookies;
    }

    public void writeCookies(Properties props) {
        CookieMgr cookieMgr = CookieMgr.getInstance(this);
        try {
            cookieMgr.writeCookies(props);
        } catch (CookieException e) {
            if (vlog.isErrorLoggingEnabled())
                vlog.error(e);
        }
        cookieMgr.recycle();
    }
}
