/*
 * Builds and runs the main window for a remote session. It holds a toolbar of mouse-sync and
 * modifier-key buttons with status icons, a scroll pane holding either a DesktopWindow or a
 * SerialTerminal, and a menu bar. Every button and menu item this constructor creates reports to
 * the one actionPerformed, which forwards the action to CConn, often as USB HID key presses and
 * releases through writeKeyEvent. Enabled states are recomputed from CConn's flags by toggleGUI,
 * and the status icons are set by setKMStatus and setStorageStatus; all three defer their work to
 * the Swing event thread. Latched modifier state lives in the toggle buttons kept in m_btnMap and
 * in two shift booleans. clearAllSpecialKeys releases all of them before the session closes.
 */
package com.dalrator.mahogany;

import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.keyboard.KeyboardWindow;
import com.dalrator.kvm.LogWriter;
import com.dalrator.nativeinterface.NativeInterface2;
import com.dalrator.resmgr.ResourceMgr;
import com.dalrator.storage.MountDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Acts as its own listener for buttons, menu items and window events, and as the callback target
 * of the modeless yes/no and OK dialogs it opens, so each dialog result comes back to
 * yesNoCallback or okCallback here.
 */
public class ViewportFrame extends JFrame implements IYesNoDlgCallback, IOKDlgCallback, ActionListener, WindowListener {
	static final long serialVersionUID = 6441397371129480415L;
	protected static LogWriter vlog = new LogWriter(ViewportFrame.class.getName());

	/**
	 * Used only as the GridBag internal padding around the scroll pane, so the view fills the
	 * centre with no extra space.
	 */
	public final static int VERTICAL_SPACING = 0;
	public final static int HORIZONTAL_SPACING = 0;
	/**
	 * Status codes shared by setKMStatus and setStorageStatus; any other value falls into the
	 * default branch and shows the same "off" icon as KHS_NOT_CONNECTED.
	 */
	public final static int KHS_NOT_CONNECTED = 0;
	public final static int KHS_CONNECTED = 1;
	public final static int KHS_ERROR = 2;

	/**
	 * Created lazily by enableStorage or getMountDialog and then kept for the frame's lifetime;
	 * null means no storage dialog exists yet.
	 */
	protected MountDialog m_mount_dlg;
	protected JButton m_mouseSync;
	protected JToggleButton m_leftCtrlBtn, m_leftWinBtn, m_leftAltBtn;
	protected JToggleButton m_rightAltBtn, m_rightWinBtn, m_rightCtrlBtn;
	protected JToggleButton m_contextBtn;
	/**
	 * Not a key of its own: while it is selected, clearSpecialKeys leaves every latched modifier
	 * pressed.
	 */
	protected JToggleButton m_lockBtn;
	protected JButton m_ctrlAltDelBtn;
	protected JLabel m_kmStatusLabel;
	protected JLabel m_storageStatusLabel;
	protected JLabel m_lmslabel;
	/**
	 * Set by addChild; stays null until then, and several handlers dereference it without a check,
	 * so a desktop must be attached before those handlers run.
	 */
	protected DesktopWindow m_desktop;
	protected SerialTerminal m_serialTerminal;

	protected JMenu m_kvmsMenu;
	protected JMenuItem m_menuStorage;
	protected JMenuItem m_menuVirtualKeyboard;
	protected JMenuItem m_menuTakeFullControl;
	protected JMenuItem m_menuDisconnectSession;
	protected JMenuItem m_relinquishFullControl;
	protected JMenuItem m_enabledTurnScreenOn;
	protected JMenuItem m_enabledTurnScreenOff;
	protected JMenuItem m_menuExit;

	protected JMenu m_preMenu;
	protected JMenuItem m_menuPreferences;

	protected JMenu m_hlpaboMenu;
	protected JMenuItem m_menuPerformance;
	protected JMenuItem m_menuHelpAbout;

	protected KeyboardWindow m_keyboardWin;

	/**
	 * Maps a HID usage ID to its toggle button so key state reported from elsewhere
	 * (setSpecialKey) and bulk release (clearSpecialKeys) can find the button without a chain of
	 * comparisons.
	 */
	protected HashMap<Integer, JToggleButton> m_btnMap;
	/**
	 * Non-null only while a dialog is open; yesNoCallback resets it to null, which lets the next
	 * offer open a fresh dialog instead of refocusing the old one.
	 */
	protected ModallessYesNoDlg m_confirmFullControlDlg;
	protected ModallessYesNoDlg m_confirmRelinquishDlg;
	protected ModallessOKMsgDlg m_msgDlg;
	protected CConn cc;
	protected JPanel m_button_panel;
	protected JMenuBar m_mb;
	/**
	 * Shift keys have no toolbar button, so their latched state is kept here and set through
	 * setSpecialKey; clearAllSpecialKeys sends a release only when one of these is true.
	 */
	protected boolean m_leftShiftBtn;
	protected boolean m_rightShiftBtn;
	JScrollPane sp;
	protected JPanel keys_panel;
	protected JPanel mousesync_panel;
	protected JPanel modifierkeys_panel;
	protected JPanel keycombo_panel;
	protected JPanel status_panel;
	protected JSeparator mouseSeparator;
	protected JSeparator keySeparator;

	public ViewportFrame(String title, CConn cc_) {
		super(title);

		cc = cc_;

		// When the tap feature is on, the frame reports itself to the tap sender before any of the
		// UI is built.
		if (cc.isTapEnabled())
			cc.getTapSender().sendDialog(112L);

		m_keyboardWin = null;

		m_confirmFullControlDlg = null;
		m_confirmRelinquishDlg = null;
		m_msgDlg = null;

		m_leftShiftBtn = false;
		m_rightShiftBtn = false;

		// keyed by USB HID usage ID of the modifier key
		m_btnMap = new HashMap<Integer, JToggleButton>();

		// Borrowed from the pool and handed back at the end of the constructor; it must not be
		// used after that recycle call.
		StringBuffer sb = StringBufferPool.getInstance("kvms.gif");
		setIconImage(Helper.getIcon(sb).getImage());

		ResourceMgr rm = ResourceMgr.getInstance();

		// LayoutManager for the whole window
		getContentPane().setLayout(new BorderLayout());

		// Panel to house the row of buttons, label, ..., etc.
		m_button_panel = new JPanel(new BorderLayout());

		// common Insets object for all buttons to decrease size
		Insets in = new Insets(0, 0, 0, 0);

		// Outer toolbar row: three sub-panels separated by thin vertical separators, left-aligned
		// with a 2-pixel horizontal and 3-pixel vertical gap.
		keys_panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));

		// add components to mousesync_panel
		mousesync_panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

		// Each toolbar control gets zero margins and this frame as its listener; actionPerformed
		// tells them apart by source.
		m_mouseSync = new JButton(rm.getResourceString("main.window.mouse.sync"));
		mousesync_panel.add(m_mouseSync);
		m_mouseSync.setMargin(in);
		m_mouseSync.addActionListener(this);

		// add mousesync_panel to keys_panel
		keys_panel.add(mousesync_panel);

		mouseSeparator = new JSeparator();
		mouseSeparator.setOrientation(SwingConstants.VERTICAL);
		mouseSeparator.setMinimumSize(new Dimension(2, 20));
		mouseSeparator.setPreferredSize(new Dimension(2, 20));

		keys_panel.add(mouseSeparator);

		// add components to movifierkeys_panel
		modifierkeys_panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

		m_leftCtrlBtn = new JToggleButton(rm.getResourceString("main.window.left.ctl"));
		modifierkeys_panel.add(m_leftCtrlBtn);
		// 224 is the HID usage ID for left Control; the same number is sent by onLeftControl, so
		// the map key and the handler's code must stay in step.
		m_btnMap.put(new Integer(224), m_leftCtrlBtn);
		m_leftCtrlBtn.setMargin(in);
		m_leftCtrlBtn.addActionListener(this);

		m_leftWinBtn = new JToggleButton(rm.getResourceString("main.window.left.win"));
		modifierkeys_panel.add(m_leftWinBtn);
		m_btnMap.put(new Integer(227), m_leftWinBtn);
		m_leftWinBtn.setMargin(in);
		m_leftWinBtn.addActionListener(this);

		m_leftAltBtn = new JToggleButton(rm.getResourceString("main.window.left.alt"));
		modifierkeys_panel.add(m_leftAltBtn);
		m_btnMap.put(new Integer(226), m_leftAltBtn);
		m_leftAltBtn.setMargin(in);
		m_leftAltBtn.addActionListener(this);

		m_rightAltBtn = new JToggleButton(rm.getResourceString("main.window.right.alt"));
		modifierkeys_panel.add(m_rightAltBtn);
		m_btnMap.put(new Integer(230), m_rightAltBtn);
		m_rightAltBtn.setMargin(in);
		m_rightAltBtn.addActionListener(this);

		m_rightWinBtn = new JToggleButton(rm.getResourceString("main.window.right.win"));
		modifierkeys_panel.add(m_rightWinBtn);
		m_btnMap.put(new Integer(231), m_rightWinBtn);
		m_rightWinBtn.setMargin(in);
		m_rightWinBtn.addActionListener(this);

		m_rightCtrlBtn = new JToggleButton(rm.getResourceString("main.window.right.ctl"));
		modifierkeys_panel.add(m_rightCtrlBtn);
		m_btnMap.put(new Integer(228), m_rightCtrlBtn);
		m_rightCtrlBtn.setMargin(in);
		m_rightCtrlBtn.addActionListener(this);

		// add modifierkeys_panel to keys_panel
		keys_panel.add(modifierkeys_panel);

		keySeparator = new JSeparator();
		keySeparator.setOrientation(SwingConstants.VERTICAL);
		keySeparator.setMinimumSize(new Dimension(2, 20));
		keySeparator.setPreferredSize(new Dimension(2, 20));

		keys_panel.add(keySeparator);

		// add components to keycombo_panel
		keycombo_panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

		m_contextBtn = new JToggleButton(rm.getResourceString("main.window.context"));
		keycombo_panel.add(m_contextBtn);
		// The context-menu key is registered in m_btnMap like the modifiers, so it is latched and
		// released by clearSpecialKeys in the same way.
		m_btnMap.put(new Integer(101), m_contextBtn);
		m_contextBtn.setMargin(in);
		m_contextBtn.addActionListener(this);

		// The lock button is deliberately left out of m_btnMap: it sends no key code and only
		// gates clearSpecialKeys.
		m_lockBtn = new JToggleButton(rm.getResourceString("main.window.lock"));
		keycombo_panel.add(m_lockBtn);
		m_lockBtn.setMargin(in);
		m_lockBtn.addActionListener(this);

		// A plain button rather than a toggle, because onCtrlAltDel sends a complete
		// press-and-release sequence in one click.
		m_ctrlAltDelBtn = new JButton(rm.getResourceString("main.window.ctl.alt.del"));
		keycombo_panel.add(m_ctrlAltDelBtn);
		m_ctrlAltDelBtn.setMargin(in);
		m_ctrlAltDelBtn.addActionListener(this);

		// add keycombo_panel to keys_panel
		keys_panel.add(keycombo_panel);

		// add keys_panel to m_button_panel
		m_button_panel.add(keys_panel, BorderLayout.WEST);

		// add status_panel to m_button_panel
		status_panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

		m_kmStatusLabel = new JLabel();
		// The icon is set later on the event thread, because setKMStatus only queues
		// invokeKMStatus.
		setKMStatus(KHS_NOT_CONNECTED);
		status_panel.add(m_kmStatusLabel);

		m_storageStatusLabel = new JLabel();
		setStorageStatus(KHS_NOT_CONNECTED);
		status_panel.add(m_storageStatusLabel);

		m_lmslabel = new JLabel();
		// Set directly, not deferred, so the initial monitor icon matches cc's current flag before
		// the frame is shown.
		setLocalMonitorStatus(cc.isLocalScreenOn());
		status_panel.add(m_lmslabel);

		m_button_panel.add(status_panel, BorderLayout.EAST);

		toggleMouseEscape();
		// add m_button_panel to window
		getContentPane().add("North", m_button_panel);

		// LayoutManager for the desktop
		GridBagLayout gbl = new GridBagLayout();
		JPanel innerPane = new JPanel(gbl);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.ipadx = HORIZONTAL_SPACING;
		gbc.ipady = VERTICAL_SPACING;
		gbc.insets = in;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		// The two arguments are the Swing scroll-bar policy constants for vertical and horizontal
		// bars shown only as needed.
		sp = new JScrollPane(20, 30);

		// override some of the default key bindings in the keyboard
		InputMap im = sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Mapping the arrow keys to "none" stops the scroll pane from consuming them to scroll, so
		// arrow presses reach the focused desktop view instead.
		im.put(KeyStroke.getKeyStroke("UP"), "none");
		im.put(KeyStroke.getKeyStroke("DOWN"), "none");
		im.put(KeyStroke.getKeyStroke("LEFT"), "none");
		im.put(KeyStroke.getKeyStroke("RIGHT"), "none");

		gbl.setConstraints(sp, gbc);
		innerPane.add(sp);

		getContentPane().add("Center", innerPane);

		m_mb = new JMenuBar();

		String tmp = "";
		// The alt.0 text flag switches both the frame title and the first menu's caption to their
		// alternative resource strings; setInfoInTitle applies the same switch later.
		if (cc.isAlt0Text()) {
			tmp = rm.getResourceString("alt.0.main.window.title");
			this.setTitle(tmp);
			tmp = rm.getResourceString("alt.0.menu.kvms");
		} else {
			tmp = rm.getResourceString("menu.kvms");
		}
		m_kvmsMenu = new JMenu(tmp);
		// Forces the popup into a heavyweight window rather than drawing it inside the frame's
		// layered pane; the other two menus do the same.
		m_kvmsMenu.getPopupMenu().setLightWeightPopupEnabled(false);

		if (cc.isAlt0Text()) {
			tmp = rm.getResourceString("alt.0.menu.kvms.storage");
		} else {
			tmp = rm.getResourceString("menu.kvms.storage");
		}
		m_menuStorage = new JMenuItem(tmp);
		m_kvmsMenu.add(m_menuStorage);
		m_menuStorage.addActionListener(this);

		m_menuVirtualKeyboard = new JMenuItem(rm.getResourceString("menu.kvms.keyboard"));
		m_menuVirtualKeyboard.setEnabled(cc.isKeyboardEnabled());
		m_kvmsMenu.add(m_menuVirtualKeyboard);
		m_menuVirtualKeyboard.addActionListener(this);

		m_kvmsMenu.addSeparator();

		m_enabledTurnScreenOn = new JMenuItem(rm.getResourceString("menu.kvms.lms.turn.on"));
		m_kvmsMenu.add(m_enabledTurnScreenOn);
		// The screen on/off and control items start disabled; toggleGUILater enables them once
		// cc's state is known.
		m_enabledTurnScreenOn.setEnabled(false);
		m_enabledTurnScreenOn.addActionListener(this);

		m_enabledTurnScreenOff = new JMenuItem(rm.getResourceString("menu.kvms.lms.turn.off"));
		m_kvmsMenu.add(m_enabledTurnScreenOff);
		m_enabledTurnScreenOff.setEnabled(false);
		m_enabledTurnScreenOff.addActionListener(this);

		m_kvmsMenu.addSeparator();

		m_menuTakeFullControl = new JMenuItem(rm.getResourceString("menu.mahogany.take.full.control"));
		m_kvmsMenu.add(m_menuTakeFullControl);
		m_menuTakeFullControl.setEnabled(false);
		m_menuTakeFullControl.addActionListener(this);

		m_relinquishFullControl = new JMenuItem(rm.getResourceString("menu.mahogany.relinquish.full.control"));
		m_kvmsMenu.add(m_relinquishFullControl);
		m_relinquishFullControl.setEnabled(false);
		m_relinquishFullControl.addActionListener(this);

		m_kvmsMenu.addSeparator();

		m_menuExit = new JMenuItem(rm.getResourceString("menu.kvms.exit"));
		m_kvmsMenu.add(m_menuExit);
		m_menuExit.addActionListener(this);

		m_mb.add(m_kvmsMenu);

		m_preMenu = new JMenu(rm.getResourceString("menu.preferences"));
		m_preMenu.getPopupMenu().setLightWeightPopupEnabled(false);

		m_menuPreferences = new JMenuItem(rm.getResourceString("menu.preferences.preferences"));
		m_preMenu.add(m_menuPreferences);
		m_menuPreferences.addActionListener(this);

		m_mb.add(m_preMenu);

		m_hlpaboMenu = new JMenu(rm.getResourceString("menu.help"));
		m_hlpaboMenu.getPopupMenu().setLightWeightPopupEnabled(false);

		m_menuPerformance = new JMenuItem(rm.getResourceString("menu.help.performance"));
		m_hlpaboMenu.add(m_menuPerformance);
		m_menuPerformance.addActionListener(this);

		m_menuHelpAbout = new JMenuItem(rm.getResourceString("about.btn"));
		m_hlpaboMenu.add(m_menuHelpAbout);
		m_menuHelpAbout.addActionListener(this);

		m_mb.add(m_hlpaboMenu);
		// Only queues toggleGUILater, so enabled states are applied after the constructor has
		// finished and the menu bar is installed.
		toggleGUI();
		setJMenuBar(m_mb);

		setResizable(true);

		// Must come after every control it touches has been created; it also packs the frame, so
		// the window's size follows from the chosen font.
		changeFontSize();

		addWindowListener(this);

		// intercept F10 to pass it to the remote server but not navigate menus
		KeyStroke F10 = KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0);
		Action F10Action = new AbstractAction() {
			static final long serialVersionUID = -6803159439231523484L;

			public void actionPerformed(ActionEvent e) {
				onF10();
			};
		};
		// Bound at the root pane for any focused descendant, so F10 sends a press and a release to
		// the remote side through onF10 wherever focus is in the frame.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(F10, "F10");
		getRootPane().getActionMap().put("F10", F10Action);

		StringBufferPool.recycle(sb);
	}// ctor

	/**
	 * Throws on any attempt to serialize this frame, even though JFrame is Serializable.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		throw new NotSerializableException("Not serializable");
	}

	private void readObject(ObjectInputStream in) throws IOException {
		throw new NotSerializableException("Not serializable");
	}

	/**
	 * Dispatches on the event source by identity-based equals; a source not listed here, or a null
	 * menu field, matches nothing and the event is ignored.
	 */
	public void actionPerformed(ActionEvent e) {

		Object src = e.getSource();

		if (src.equals(m_mouseSync))
			mouseSync();
		else if (src.equals(m_leftCtrlBtn))
			onLeftControl();
		else if (src.equals(m_leftWinBtn))
			onLeftWin();
		else if (src.equals(m_leftAltBtn))
			onLeftAlt();
		else if (src.equals(m_rightAltBtn))
			onRightAlt();
		else if (src.equals(m_rightWinBtn))
			onRightWin();
		else if (src.equals(m_rightCtrlBtn))
			onRightControl();
		else if (src.equals(m_contextBtn))
			onContext();
		else if (src.equals(m_lockBtn))
			onLock();
		else if (src.equals(m_ctrlAltDelBtn))
			onCtrlAltDel();
		else if (src.equals(m_menuStorage))
			onStorage();
		else if (src.equals(m_menuVirtualKeyboard))
			onKeyboard();
		else if (src.equals(m_menuPerformance))
			onPerformance();
		else if (src.equals(m_enabledTurnScreenOn))
			onTurnLMSon();
		else if (src.equals(m_enabledTurnScreenOff))
			onTurnLMSoff();
		else if (src.equals(m_menuTakeFullControl))
			onTakeFullControl();
		else if (src.equals(m_menuDisconnectSession))
			onDisconnectSession();
		else if (src.equals(m_relinquishFullControl))
			onRelinquishFullControl();
		else if (src.equals(m_menuExit))
			onClose();
		else if (src.equals(m_menuPreferences))
			onOptions();
		else if (src.equals(m_menuHelpAbout))
			onAbout();

	}// actionPerformed

	/**
	 * Applies cc's current font to every toolbar button and every menu and item, then packs the
	 * frame. The new font therefore also resizes the window to the new preferred sizes.
	 */
	public void changeFontSize() {
		Font ft = cc.getActualFont();

		m_mouseSync.setFont(ft);
		m_leftCtrlBtn.setFont(ft);
		m_leftWinBtn.setFont(ft);
		m_leftAltBtn.setFont(ft);
		m_rightAltBtn.setFont(ft);
		m_rightWinBtn.setFont(ft);
		m_rightCtrlBtn.setFont(ft);
		m_contextBtn.setFont(ft);
		m_lockBtn.setFont(ft);
		m_ctrlAltDelBtn.setFont(ft);

		m_kvmsMenu.setFont(ft);
		m_menuStorage.setFont(ft);
		m_menuVirtualKeyboard.setFont(ft);
		m_enabledTurnScreenOn.setFont(ft);
		m_enabledTurnScreenOff.setFont(ft);
		m_menuTakeFullControl.setFont(ft);
		m_relinquishFullControl.setFont(ft);
		m_menuExit.setFont(ft);

		m_preMenu.setFont(ft);
		m_menuPreferences.setFont(ft);

		m_hlpaboMenu.setFont(ft);
		m_menuPerformance.setFont(ft);
		m_menuHelpAbout.setFont(ft);

		pack();
	}

	/**
	 * Empty but required method in WindowListener interface.
	 */
	public void windowActivated(WindowEvent e) {
		;
	}

	/**
	 * Empty but required method in WindowListener interface.
	 */
	public void windowClosed(WindowEvent e) {
		;
	}

	/**
	 * Routes the title-bar close to the same shutdown path as the Exit menu item.
	 */
	public void windowClosing(WindowEvent e) {
		onClose();
	}

	/**
	 * Empty but required method in WindowListener interface.
	 */
	public void windowDeactivated(WindowEvent e) {
		;
	}

	/**
	 * This method informs the desktop that the window is deiconified
	 */
	public void windowDeiconified(WindowEvent e) {
		// Forwarded only once a desktop view exists; in serial mode m_desktop can stay null and
		// the event is dropped.
		if (m_desktop != null)
			m_desktop.windowDeiconified(e);
	}

	/**
	 * This method informs the desktop that the window is iconified
	 */
	public void windowIconified(WindowEvent e) {
		if (m_desktop != null)
			m_desktop.windowIconified(e);
	}

	/**
	 * Empty but required method in WindowListener interface.
	 */
	public void windowOpened(WindowEvent e) {
		;
	}

	public void endDialog() {
		setVisible(false);
	}

	public int getStartWidth() {
		// Sums the left insets of the frame, scroll pane and desktop, giving the horizontal offset
		// from the frame edge to the desktop's content; needs m_desktop to be set.
		return (getInsets().left + sp.getInsets().left + m_desktop.getInsets().left);
	}

	public int getStartHeight() {
		// Example: frame top inset 30, menu bar 21 with zero insets, button panel 29 with zero
		// insets, scroll pane top inset 1 and desktop top inset 0 give 81. The caption height
		// below is added only when the toolkit provides it.
		int height = (getInsets().top + m_mb.getHeight() + m_mb.getInsets().top + m_mb.getInsets().bottom
				+ m_button_panel.getHeight() + m_button_panel.getInsets().top + m_button_panel.getInsets().bottom
				+ sp.getInsets().top + m_desktop.getInsets().top);

		// The caption-height property is a Windows desktop property; elsewhere it returns null and
		// no caption height is added.
		Integer captionHeight = (Integer) Helper.getToolkit().getDesktopProperty("win.frame.captionHeight");
		if (captionHeight != null)
			height += captionHeight.intValue();

		return height;
	}

	public void enableStorage() {
		// Creates the mount dialog only when storage is enabled, working and the native library is
		// loaded. The null check keeps repeated calls from toggleGUILater to a single dialog.
		if (cc.isStorageEnabled() && cc.isStorageWorking() && NativeInterface2.isLoaded() && m_mount_dlg == null)
			m_mount_dlg = new MountDialog(this);
	}

	public void discoverDevices(boolean show) {
		if (m_mount_dlg != null)
			m_mount_dlg.discoverDevices(show);
	}

	public void toggleGUI() {
		// Defers to the event thread so callers on any thread can request a refresh; the actual
		// work is in toggleGUILater.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				toggleGUILater();
			}
		});
	}

	public void toggleGUILater() {
		// Reads every flag once at the start, so all the enable decisions below see one consistent
		// snapshot. cc.hasFullControl is still queried again inside setEnabledStorage's argument.
		boolean fc = cc.hasFullControl();
		boolean ke = cc.isKeyboardEnabled();
		boolean me = cc.isMouseEnabled();
		boolean ln = cc.isLocalScreenOn();
		boolean serial = cc.viewer.isSerial();
		boolean storageOnly = cc.isStorageOnly();

		// Storage needs full control and a working storage channel, and is refused for a
		// multi-host viewer.
		setEnabledStorage(fc && cc.isStorageEnabled() && cc.isStorageWorking() && !cc.viewer.isMultiHost());

		if (cc.isVideoEnabled())
			m_menuPerformance.setEnabled(true);
		else
			m_menuPerformance.setEnabled(false);

		enableStorage();

		setEnabledTakeControl(!fc && cc.canTakeFullControl());
		setEnabledRelinquishFullControl(fc && cc.canRelinquishFullControl());
		setEnabledDisconnetSessions(fc && cc.canDisconnectOthers() && !storageOnly);

		// Example: serial false, fc true, me false disables mouse sync, while the key buttons
		// below stay enabled if ke is true. Any serial session disables them all.
		m_mouseSync.setEnabled(!serial && fc && me);

		m_leftCtrlBtn.setEnabled(!serial && fc && ke);
		m_leftWinBtn.setEnabled(!serial && fc && ke);
		m_leftAltBtn.setEnabled(!serial && fc && ke);
		m_rightAltBtn.setEnabled(!serial && fc && ke);
		m_rightWinBtn.setEnabled(!serial && fc && ke);
		m_rightCtrlBtn.setEnabled(!serial && fc && ke);
		m_contextBtn.setEnabled(!serial && fc && ke);
		m_lockBtn.setEnabled(!serial && fc && ke);
		m_ctrlAltDelBtn.setEnabled(!serial && fc && ke);

		m_menuVirtualKeyboard.setEnabled(!serial && fc && ke);

		// Turn-off requires the local screen to be on and turn-on requires it to be off, so at
		// most one of the two items is enabled at a time.
		setEnabledTurnScreenOff(!serial && fc && cc.canTurnScreenOff() && ln && !storageOnly);
		setEnabledTurnScreenOn(!serial && fc && cc.canTurnScreenOn() && !ln && !storageOnly);

		// Storage-only sessions always show the monitor as off, whatever cc reports.
		setLocalMonitorStatus(!storageOnly && cc.isLocalScreenOn());
	}// toggleGUILater

	public void toggleMouseEscape() {
		if (m_desktop != null) {
			m_desktop.requestFocusInWindow();
			m_desktop.toggleMouse();
		}
	}

	/**
	 * @return the Mount Dialog, create the window if not created yet
	 */
	public MountDialog getMountDialog() {
		// Unlike enableStorage, this creates the dialog unconditionally, so callers get a dialog
		// even when storage conditions are not met.
		if (m_mount_dlg == null)
			m_mount_dlg = new MountDialog(this);

		return m_mount_dlg;
	}

	public void clearAllSpecialKeys() {
		// The lock must be released first; otherwise clearSpecialKeys would return without
		// releasing the latched modifiers.
		m_lockBtn.setSelected(false);

		// The flag is cleared before the call, so the value passed is false and the remote side
		// receives a release of left Shift (225).
		if (m_leftShiftBtn) {
			m_leftShiftBtn = false;
			cc.writeKeyEvent(225, m_leftShiftBtn);
		}
		if (m_rightShiftBtn) {
			m_rightShiftBtn = false;
			cc.writeKeyEvent(229, m_rightShiftBtn);
		}
		clearSpecialKeys();
	}// clearAllSpecialKeys

	protected void onF10() {
		// 67 is the HID usage ID for F10; the press is immediately followed by its release, so no
		// key stays held remotely.
		cc.writeKeyEvent(67, true);
		cc.writeKeyEvent(67, false);
	}

	/**
	 * Event handler when the user press right upper corner x.
	 */
	protected void onClose() {
		// Focus is moved to the active view before shutdown, depending on whether the session is
		// serial or graphical.
		if (cc.viewer.isSerial())
			m_serialTerminal.requestFocusInWindow();
		else
			m_desktop.requestFocusInWindow();

		// The keyboard window is closed through its own onOK before the reference is dropped.
		if (m_keyboardWin != null) {
			m_keyboardWin.onOK();
			m_keyboardWin = null;
		}

		// Releases every latched modifier and shift before exit, so the remote host is not left
		// with keys held down.
		clearAllSpecialKeys();

		// Sets a flag on MahoganyViewer before marking a proper exit with reason 0 and flushing
		// pending message boxes; the exit itself is handed to ExitThread.
		MahoganyViewer.m_clientClose = true;

		if (cc.isTapEnabled())
			// send a quit message
			cc.getTapSender().sendTapHeader(3);
		cc.setExitProperly(true);
		cc.setReasonForExiting(0);
		MsgBox.flushMessages();
		new ExitThread(cc);
	}// onClose

	protected void onStorage() {
		// The dialog is shown only if it already exists, created by enableStorage or
		// getMountDialog; otherwise only the storage request is sent.
		try {
			cc.requestStorage();
			// bring up the storage dialog
			if (m_mount_dlg != null)
				m_mount_dlg.setVisible(true);
		} catch (Exception e) {
			// Failures are only logged, and only when error logging is enabled, so the user sees
			// no message.
			if (vlog.isErrorLoggingEnabled()) {
				vlog.error("Erorr starting storage");
				vlog.error(e);
			}
		}
	}// onStorage

	protected void onKeyboard() {
		// At most one keyboard window exists; a second request just refocuses it.
		// closeKeyboardWindow clears the reference so the next request creates a new one.
		if (m_keyboardWin == null) {
			m_keyboardWin = new KeyboardWindow(this);
			m_keyboardWin.setVisible(true);
		} else
			m_keyboardWin.requestFocusInWindow();
	}

	protected void onRefresh() {
		m_desktop.refresh();
	}

	protected void onTakeFullControl() {
		cc.onTakeFullControl();
	}

	protected void onDisconnectSession() {
		cc.onDisconnectSession();
	}

	protected void onRelinquishFullControl() {
		cc.onRelinquishFullControl();
	}

	protected void onPerformance() {
		cc.showPerformanceDialog(this);
	}

	protected void onAbout() {
		cc.showAbout(this);
	}

	protected void onOptions() {
		cc.showPreferencesDialog(this);
	}

	protected void onButtonAction(int index, boolean select) {
		// Focus goes back to the desktop first so later physical keystrokes go to the remote view
		// rather than the toolbar button. The button's new selected state is then sent as press
		// (true) or release (false).
		m_desktop.requestFocusInWindow();
		cc.writeKeyEvent(index, select);
	}

	protected void onLeftControl() {
		onButtonAction(224, m_leftCtrlBtn.isSelected());
	}

	protected void onRightControl() {
		onButtonAction(228, m_rightCtrlBtn.isSelected());
	}

	protected void onLeftWin() {
		onButtonAction(227, m_leftWinBtn.isSelected());
	}

	protected void onRightWin() {
		onButtonAction(231, m_rightWinBtn.isSelected());
	}

	protected void onLeftAlt() {
		onButtonAction(226, m_leftAltBtn.isSelected());
	}

	protected void onRightAlt() {
		onButtonAction(230, m_rightAltBtn.isSelected());
	}

	protected void onContext() {
		onButtonAction(101, m_contextBtn.isSelected());
	}

	protected void onLock() {
		// Toggling lock sends nothing; its selected state is only read by clearSpecialKeys.
		m_desktop.requestFocusInWindow();
	}

	protected void onCtrlAltDel() {
		m_desktop.requestFocusInWindow();
		// left Ctrl, left Alt, Delete
		cc.writeKeyEvent(224, true);
		cc.writeKeyEvent(226, true);
		cc.writeKeyEvent(76, true);
		cc.writeKeyEvent(76, false);
		cc.writeKeyEvent(226, false);
		cc.writeKeyEvent(224, false);
	}

	public void mouseSync() {
		// Skipped for serial sessions, where m_desktop may not be attached.
		if (!cc.viewer.isSerial()) {
			m_desktop.mouseSync();
		}
	}

	public void clearSpecialKeys() {
		// While lock is selected, nothing is released, so latched modifiers survive until lock is
		// cleared. Iteration follows HashMap order, so the release order among keys is
		// unspecified.
		if (!m_lockBtn.isSelected()) {
			Iterator<Integer> iter = m_btnMap.keySet().iterator();
			while (iter.hasNext()) {
				Integer k = iter.next();
				int index = k.intValue();
				JToggleButton b = m_btnMap.get(k);
				if (b.isSelected()) {
					// The button is deselected before sending, so isSelected() passes false and
					// the key is sent as a release.
					b.setSelected(false);
					cc.writeKeyEvent(index, b.isSelected());
				}// if
			}// while
		}// if
	}// clearSpecialKeys

	/**
	 * Mirrors key state reported from elsewhere onto the UI without sending anything. setSelected
	 * on a toggle button fires no ActionEvent, so actionPerformed is not re-entered. Example:
	 * (224, true) selects left Ctrl and returns true; (225, true) sets the left shift flag and
	 * returns true; any other unmapped code returns false.
	 */
	public boolean setSpecialKey(int k, boolean b) {
		boolean found = true;

		JToggleButton jtb = m_btnMap.get(new Integer(k));
		if (jtb != null)
			jtb.setSelected(b);
		else if (k == 225)
			m_leftShiftBtn = b;
		else if (k == 229)
			m_rightShiftBtn = b;
		else
			found = false;
		return found;
	}// setSpecialKey

	public void addChild(DesktopWindow dw) {
		// Installing the view replaces whatever the scroll pane showed before, so a frame shows
		// either the desktop or the serial terminal, not both.
		m_desktop = dw;
		sp.setViewportView(m_desktop);
	}

	public void addChild(SerialTerminal st) {
		m_serialTerminal = st;
		sp.setViewportView(m_serialTerminal);
	}

	public void setGeometry(int x, int y, int width, int height) {
		// Size is applied before location; both are in screen pixels.
		setSize(width, height);
		setLocation(x, y);
	}

	public void changeKeyboardLayout() {
		// Does nothing when no keyboard window is open; otherwise it closes the window and reopens
		// it, so the new one is built for the current layout.
		if (m_keyboardWin != null) {
			m_keyboardWin.onOK();
			m_keyboardWin = null;
			onKeyboard();
		}
	}// changeKeyboardLayout

	public void closeKeyboardWindow() {
		m_keyboardWin = null;
	}

	public void informKeyIndicators(boolean numLock, boolean capsLock, boolean scrollLock) {
	}// informKeyIndicators

	public void onOfferFullControl() {
		// Ignored once full control is held. While a confirmation is already open, a repeated
		// offer only refocuses it rather than stacking dialogs.
		if (!cc.hasFullControl()) {
			if (m_confirmFullControlDlg == null) {
				m_confirmFullControlDlg = MsgBox.showModallessYesNoDlg(this,
						ResourceMgr.getInstance().getResourceString("server.dlg.inform.full.control"), this, 268435488L);
				m_confirmFullControlDlg.setVisible(true);
			} else
				m_confirmFullControlDlg.requestFocusInWindow();
		}
	}

	public void onTurnLMSon() {
		// Updates the local-screen flag on the CConn held by KeyboardMgr and sends the command
		// through cc's video handler. It then queues a refresh, which swaps which of the two menu
		// items is enabled.
		KeyboardMgr.getInstance().getCConn().setLocalScreenon(true);
		cc.getVideoHandler().sendTurnLMSon();
		toggleGUI();
	}

	public void onTurnLMSoff() {
		KeyboardMgr.getInstance().getCConn().setLocalScreenon(false);
		cc.getVideoHandler().sendTurnLMSoff();
		toggleGUI();
	}

	public void setEnabledStorage(boolean enable) {
		if (m_menuStorage != null) {
			// The same flag is passed on to cc.DisableStorageAccess, so this also changes cc's
			// storage state, not only the menu item.
			m_menuStorage.setEnabled(enable);
			if (cc != null)
				cc.DisableStorageAccess(enable);
		}// if
	}

	public void setEnabledTurnScreenOn(boolean enable) {
		m_enabledTurnScreenOn.setEnabled(enable);
	}

	public void setEnabledTurnScreenOff(boolean enable) {
		m_enabledTurnScreenOff.setEnabled(enable);
	}

	public void setEnabledTakeControl(boolean enable) {
		m_menuTakeFullControl.setEnabled(enable);
	}

	public void setEnabledDisconnetSessions(boolean enable) {
	}

	public void setEnabledRelinquishFullControl(boolean enable) {
		m_relinquishFullControl.setEnabled(enable);
	}

	/**
	 * Callback interface defined in IYesNoDlgCallback
	 */
	public void yesNoCallback(ModallessYesNoDlg dlg, boolean bYes) {
		ResourceMgr rm = ResourceMgr.getInstance();

		// Dialogs are matched against the tracked fields; a dialog that matches neither field is
		// ignored.
		if (dlg.equals(m_confirmFullControlDlg)) {
			// User typed something in the m_confirmFullControlDlg
			if (!bYes) {
				// On "no", the same message dialog is reused if it is still open, with its text
				// reset; a new one is created only after okCallback has cleared it.
				if (m_msgDlg == null) {
					m_msgDlg = MsgBox.showModallessMsgDlg(this, rm.getResourceString("server.dlg.remaining.in.secondary.control"), this, 268435489L);
					m_msgDlg.setVisible(true);
				} else
					m_msgDlg.setMessage(rm.getResourceString("server.dlg.remaining.in.secondary.control"), 268435489L);
			}
			m_confirmFullControlDlg = null;
		} else if (dlg.equals(m_confirmRelinquishDlg)) {
			// User typed something in the m_confirmRelinquishDlg
			if (bYes)
				cc.onRelinquishFullControl();
			m_confirmRelinquishDlg = null;
		}
	}// yesNoCallback

	public CConn getCConn() {
		return cc;
	}

	/**
	 * Callback interface defined in IOKDlgCallback
	 */
	public void okCallback(ModallessOKMsgDlg dlg) {
		// Clearing the reference lets the next refusal create a new message dialog.
		if (dlg.equals(m_msgDlg))
			m_msgDlg = null;
	}// okcallback

	public void setInfoInTitle(String epTitle, int state, boolean eapiEncFlag) {
		String str = "";
		ResourceMgr rm = ResourceMgr.getInstance();

		// The state text's resource key is "user.state." plus the number; for example state 2
		// gives "user.state.2".
		StringBuffer sb = StringBufferPool.getInstance("user.state.");
		sb.append(state);
		// Arguments are added in this order: endpoint title, then "Host N" only for multi-host,
		// then the state text, then the encryption text. This order is the list the resource
		// lookup receives.
		ArrayList args = ArrayListStringBufferPool.getInstance();

		StringBuffer ep_sb = StringBufferPool.getInstance(epTitle);
		args.add(ep_sb);

		StringBuffer msb = StringBufferPool.getInstance("Host ");

		msb.append(cc.viewer.getHostNum());
		if (cc.viewer.isMultiHost())
			args.add(msb);

		StringBuffer wsb;
		// A graphical session in state 0 that is storage-only shows the storage-only text instead
		// of the plain state text.
		if (!cc.viewer.isSerial() && state == 0 && cc.desktop.isStorageOnly()) {
			if (cc.isAlt0Text())
				str = "alt.0.main.window.storage.only";
			else
				str = "main.window.storage.only";
			wsb = StringBufferPool.getInstance(rm.getResourceString(str));
		} else {
			wsb = StringBufferPool.getInstance(rm.getResourceString(sb.toString()));
		}
		args.add(wsb);

		StringBuffer esb;
		if (eapiEncFlag)
			esb = StringBufferPool.getInstance(rm.getResourceString("main.window.encyption"));
		else
			esb = StringBufferPool.getInstance(rm.getResourceString("main.window.no.encyption"));

		args.add(esb);

		// Picks the title template by standby power first, then alt.0 text, then multi-host. The
		// alt.0 branches also rename the first menu and its storage item.
		if (cc.isStandbyPower()) {
			if (cc.isAlt0Text()) {
				str = "alt.0.main.window.title.standby.with.info";
				String tmp = rm.getResourceString(str, args);
				m_kvmsMenu.setText(rm.getResourceString("alt.0.menu.kvms"));
				m_menuStorage.setText(rm.getResourceString("alt.0.menu.kvms.storage"));
				str = tmp;
			} else
				str = rm.getResourceString("main.window.title.standby.with.info", args);
		} else {
			if (cc.isAlt0Text()) {
				str = "alt.0.main.window.title.with.info";
				String tmp = rm.getResourceString(str, args);
				m_kvmsMenu.setText(rm.getResourceString("alt.0.menu.kvms"));
				m_menuStorage.setText(rm.getResourceString("alt.0.menu.kvms.storage"));
				str = tmp;
			} else {
				if (cc.viewer.isMultiHost())
					str = rm.getResourceString("main.window.title.multihost.with.info", args);
				else
					str = rm.getResourceString("main.window.title.with.info", args);
			}
		}
		this.setTitle(str);

		// Every pooled buffer is returned after the title is set, including the host buffer even
		// when it was not added to the list.
		StringBufferPool.recycle(esb);
		StringBufferPool.recycle(wsb);
		StringBufferPool.recycle(ep_sb);
		StringBufferPool.recycle(sb);
		StringBufferPool.recycle(msb);
		ArrayListStringBufferPool.recycle(args);
	}// setInfoInTitle

	public void setKMStatus(final int s) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				invokeKMStatus(s);
			}
		});
	}// setKMStatus

	public void invokeKMStatus(final int s) {
		StringBuffer sb = StringBufferPool.getInstance();

		switch (s) {
		case KHS_NOT_CONNECTED:
		default:
			sb.append("KeyboardMouseOff.gif");
			break;

		case KHS_CONNECTED:
			sb.append("KeyboardMouseOn.gif");
			// On connect the mouse is synced as well, so the pointer positions are aligned as soon
			// as input is available.
			mouseSync();
			break;

		case KHS_ERROR:
			sb.append("KeyboardMouseError.gif");
			break;
		}

		m_kmStatusLabel.setIcon(Helper.getIcon(sb));
		StringBufferPool.recycle(sb);
	}// invokeKMStatus

	public void setStorageStatus(final int s) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				invokeStorageStatus(s);
			}
		});
	}// setStorageStatus

	public void invokeStorageStatus(final int s) {
		StringBuffer sb = StringBufferPool.getInstance();
		switch (s) {
		case KHS_NOT_CONNECTED:
		default:
			sb.append("StorageOff.gif");
			break;

		case KHS_CONNECTED:
			sb.append("StorageOn.gif");
			break;

		case KHS_ERROR:
			sb.append("StorageError.gif");
			break;
		}

		m_storageStatusLabel.setIcon(Helper.getIcon(sb));
		StringBufferPool.recycle(sb);
	}// invokeStorageStatus

	public void setLocalMonitorStatus(boolean on) {
		StringBuffer sb = StringBufferPool.getInstance();
		if (on)
			sb.append("LocalMonitorOn.gif");
		else
			sb.append("LocalMonitorOff.gif");

		// Runs on the caller's thread, unlike the two status setters, which defer to the event
		// thread.
		m_lmslabel.setIcon(Helper.getIcon(sb));
		StringBufferPool.recycle(sb);
	}

	public void setKMMsg(String s) {
		m_kmStatusLabel.setToolTipText(s);
	}

	public void setStorageMsg(String s) {
		m_storageStatusLabel.setToolTipText(s);
	}

	public void setVideoMsg(String s) {
		// Tooltip text is placed on the desktop view, not on a status label; it is dropped while
		// no desktop is attached.
		if (m_desktop != null)
			m_desktop.setToolTipText(s);
	}

	public JLabel getKMLabel() {
		return m_kmStatusLabel;
	}

	public JLabel getStorageLabel() {
		return m_storageStatusLabel;
	}

	public DesktopWindow getDesktop() {
		return m_desktop;
	}

}// ViewportFrame
