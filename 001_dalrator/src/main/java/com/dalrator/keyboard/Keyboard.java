package com.dalrator.keyboard;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.helper.StringParser;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahogany.CConn;
import com.dalrator.resmgr.AppResMgr;
import com.dalrator.resmgr.KeyMappingResMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base class for the keyboard. It will read a resource file to determine
 * what the basic key layout looks like.
 */
public class Keyboard
{
/* String Constants */
	public static final String INCLUDE = ":include";
	public static final String BEGIN_STD = ":beginstd";
	public static final String BEGIN_EXT = ":beginext";
	public static final String BEGIN_NUM = ":beginnum";
	public static final String END_LAYOUT = ":endlayout";
	public static final String BEGIN_MENU = ":beginmenu";
	public static final String END_MENU = ":endmenu";
	public static final String BEGIN = ":begin";
	public static final String END = ":end";
	public static final String KEY = ":key";
	public static final String SPACE = ":space";
	public static final String VSPACE = ":vspace";
	public static final String MENU_GROUP = ":menugroup";
	public static final String MENU_SEP = ":menusep";
	/**
	 * Separates the fields of a layout line. MAP_SEPARATOR splits the map id list inside one key
	 * face field.
	 */
	public static final String FIELD_SEPARATOR = ",";
	public static final String MAP_SEPARATOR = ";";

/* Key types */
	public static final int NORMAL_KEY = 0;
	/**
	 * Values of the key type field of :key. Unknown values build a normal key.
	 */
	public static final int NUMPAD_KEY = 1;
	public static final int LEFT_SHIFT_KEY = 2;
	public static final int CONTROL_KEY = 3;
	public static final int RIGHT_CONTROL_KEY = 4;
	public static final int ALT_KEY = 5;
	public static final int ALT_GR_KEY = 6;
	public static final int WIN_KEY = 7;
	public static final int CONTEXT_KEY = 8;
	public static final int CAPS_LOCK_KEY = 9;
	public static final int NUM_LOCK_KEY = 10;
	public static final int SCROLL_LOCK_KEY = 11;
	public static final int LOCK_KEY = 12;
	public static final int RIGHT_SHIFT_KEY = 13;
	public static final int DUAL_NORMAL_AND_CAPS_LOCK_KEY = 14;

/* Keyboard state bits */
	public static final int STATE_NORMAL	= 0;
	/**
	 * Bits ORed by getKeyStates into the special value from the menus.
	 */
	public static final int STATE_SHIFT		= 1;
	public static final int STATE_CAPS		= 2;
	public static final int STATE_NUM_LOCK	= 4;
	public static final int STATE_ALT_GR	= 8;
	public static final int STATE_R_CTL		= 16;


	/** Log writer for error logging */
	protected static LogWriter s_logger = new LogWriter(Keyboard.class.getName());

	/** The type of keyboard layout */
	protected int m_keyboardLayout;

	/** The size of the keyboard */
	protected int m_keyboardSize;

	/** The keyboard window containing the keyboard */
	protected KeyboardWindow m_keyboardWindow;
	
	/** The resource manager for getting general keyboard configuration */
	protected KeyboardGeneralResMgr	m_keyboardResMgr;

	/** The current row under construction */
	protected KeyboardRow		m_keyboardRow;

	/** The current layout */
	protected IKeyboardLayout	m_currentLayout;

	/** The array of layouts to display */
	protected ArrayList<IKeyboardLayout>		m_keyboardLayoutArray;

	/** An array holding all of the custom menu items */
	protected ArrayList<KeyboardMenu>		m_customMenuArray;

	/** The array of all keys displayed. */
	protected ArrayList<KeyboardKey>		m_keysArray;

	/** The Array of all the Shift keys */
	protected ArrayList<KeyboardKey>		m_shiftKeyArray;
	
	/** The Array of all the Alt keys */
	protected ArrayList<KeyboardKey>		m_altKeyArray;

	/** The Array of all the Control keys */
	protected ArrayList<KeyboardKey>		m_controlKeyArray;

	/** The Array of all the Windows keys */
	protected ArrayList<KeyboardKey>		m_winKeyArray;

	/** The Array of all the Context Menu keys */
	protected ArrayList<KeyboardKey>		m_popupKeyArray;

	/** Hash of all relevant HIDs that are pressed */
	protected HashSet<Integer>		m_keyPressesHash;

	/** Keyboard state */
	protected KeyboardState		m_keyboardState;

	/** The current menu */
	protected KeyboardMenu		m_currentMenu;
	
	/** Horizontal padding */
	protected int				m_horizPadding;

	/** Vertical padding */
	protected int				m_vertPadding;

	/** The current menu state position */
	protected int				m_menuPos;

	/**
	 * Image extension, highlight name suffix and tooltip text, all set by :include.
	 */
	protected String	m_imageExtension;
	protected String	m_highlightExtension;
	protected String	m_tooltipStr;

	/** Icon for space */
	protected Icon m_spaceIcon;

	/**
	 * Blank key image, set by :include.
	 */
	protected Icon m_blankIcon;

	/** the base images dir */
	protected StringBuffer	m_keyboardImageBaseDir;
	
	/** Base for keyboard language menu */
	protected StringBuffer				m_baseKeyMenuResource;

	/** The Caps Lock key */
	protected KeyboardKey		m_capsLockKey;

	/** The Number Lock key */
	protected KeyboardKey		m_numLockKey;
	
	/** The Scroll Lock key */
	protected KeyboardKey		m_scrollLockKey;

	/** The Lock key -> toggles all state keys */
	protected KeyboardKey		m_lockKey;

	protected KeyboardKey		m_altGRKey;
	protected KeyboardKey		m_rightControlKey;
	
	/** Resource manager for mapping resource names to hid values */
	protected KeyMappingResMgr			m_keymappingsResMgr;

	/** line count for debugging purposes only */
	protected int		m_lineCount;

	/**
	 * Keyboard panel background, set by :include.
	 */
	protected Color		m_kayboardBGColor;

	/**
	 * Constructor - Parse the keyboard layout resource.
	 */
	public Keyboard(int p_keyboardLayout, int p_keyboardSize)
	{
		/* String for Key Mapping */
		String m_keyboardKeymappingsResourceName = null;
		/* The name of the keyboard resource */
		String m_keyboardLayoutResourceName = null;
		/* The input stream for the resource */
		InputStream m_keyboardLayoutResourceStream = null;
		/* General helper variable */
		String serverLine = null;
		/* Buffered reader for performace */
		BufferedReader m_bufRead = null;
		
		StringBuffer strBufResource = null;
		try
		{
			m_keyboardLayout = p_keyboardLayout;
			m_keyboardSize = p_keyboardSize;
			m_keyboardState = new KeyboardState();
			m_keyboardLayoutArray = new ArrayList<IKeyboardLayout>();
			m_customMenuArray = new ArrayList<KeyboardMenu>();
			m_keysArray = new ArrayList<KeyboardKey>();
			m_shiftKeyArray = new ArrayList<KeyboardKey>();
			m_altKeyArray = new ArrayList<KeyboardKey>();
			m_controlKeyArray = new ArrayList<KeyboardKey>();
			m_winKeyArray = new ArrayList<KeyboardKey>();
			m_popupKeyArray = new ArrayList<KeyboardKey>();
			m_keyPressesHash = new HashSet<Integer>();
			m_lineCount = 1;
			m_horizPadding = 0;
			m_vertPadding = 0;
			m_menuPos = 0;
			m_keyboardWindow = null;
			m_currentLayout = null;
			m_keyboardRow = null;
			m_imageExtension = null;
			m_highlightExtension = null;
			m_tooltipStr = null;	
			m_baseKeyMenuResource = null;
			m_keyboardImageBaseDir = null;
			m_kayboardBGColor = null;
			
			m_capsLockKey = null;
			m_numLockKey = null;
			m_scrollLockKey = null;
			m_lockKey = null;
			m_altGRKey = null;
			m_rightControlKey = null;
			m_currentMenu = null;
	
			AppResMgr appResMgr = AppResMgr.getInstance();
			strBufResource = StringBufferPool.getInstance("keymappings.");
			// The layout number picks the resources: layout 3 looks up "keymappings.3" and then
			// "keyboard.layout.3".
			strBufResource.append(m_keyboardLayout);

			m_keyboardKeymappingsResourceName = appResMgr.getResourceString(strBufResource.toString());
			m_keymappingsResMgr = new KeyMappingResMgr(m_keyboardKeymappingsResourceName);

			/* Get the name of the resource to read */
			strBufResource.setLength(0);
			strBufResource.append("keyboard.layout.");
			strBufResource.append(m_keyboardLayout);
			m_keyboardLayoutResourceName = appResMgr.getResourceString(strBufResource.toString());
			StringBufferPool.recycle(strBufResource);

			/* Get the input stream for the resource */
			m_keyboardLayoutResourceStream = Helper
						.getResourceStream(m_keyboardLayoutResourceName);

			/*
			 * Open the input stream with a buffered reader for performance.
			 */
			m_bufRead = new BufferedReader(new InputStreamReader(
						m_keyboardLayoutResourceStream));

			// Only parseKey catches its own exceptions. Any other command that throws, such as
			// :begin before a layout section, :space outside a row or :menugroup with no open
			// menu, ends the whole read. The object keeps whatever was parsed up to that line.
			serverLine = m_bufRead.readLine();
			while (serverLine != null)
			{
				parseCommand(serverLine);
				serverLine = m_bufRead.readLine();
				// The count is incremented after the next line is read. While parseCommand runs,
				// m_lineCount holds the 1-based number of the line being parsed, for the error
				// messages.
				m_lineCount++;
			}
		}
		catch (Exception e)
		{
			if (s_logger.isErrorLoggingEnabled())
			{
				s_logger.error("Error reading keyboard layout file:");
				s_logger.error(e);
			}
		}
		finally
		{
			try
			{
				if (m_bufRead != null)
				{
					m_bufRead.close();
				}
			}
			catch (IOException e1)
			{
				if (s_logger.isErrorLoggingEnabled())
				{
					s_logger.error(e1);
				}
			}
		}
	}

	/**
	 * Runs on the event dispatch thread, queued by informKeyIndicators. It needs the caps, num and
	 * scroll lock keys from the layout file, otherwise it throws. Caps Lock follows the key's
	 * stuck state, while Num and Scroll Lock follow the pressed flag.
	 */
	protected void setKeyIndicators()
	{
		/* Update INTERNAL state */
		m_keyboardState.setCapsPressed(m_capsLockKey.isKeyStuck());
		m_keyboardState.setNumLock(m_numLockKey.isPressed());
		m_keyboardState.setScrollLock(m_scrollLockKey.isPressed());

		/* Update SERVER state */
		KeyboardMgr
			.getInstance()
			.getCConn()
			.informKeyIndicators(m_capsLockKey.isKeyStuck(),
					m_numLockKey.isPressed(), m_scrollLockKey.isPressed());

		/* Update keyboard screen keys */
		m_capsLockKey.highlightButton(m_capsLockKey.isKeyStuck());
		m_numLockKey.highlightButton(m_numLockKey.isPressed());
		m_scrollLockKey.highlightButton(m_scrollLockKey.isPressed());

		// Caps and Num Lock feed the key state bits, so key faces are redrawn.
		updateKeyState();
	}

	/**
	 * getter for the image extension value
	 * 
	 * @return
	 */
	public String getImageExtension()
	{
		return m_imageExtension;
	}

	/**
	 * getter for the highlight extension value
	 * 
	 * @return
	 */
	public String getHighlightExtension()
	{
		return m_highlightExtension;
	}

	/**
	 * getter for the image directory value
	 * 
	 * @return
	 */
	public StringBuffer getImageDir()
	{
		return m_keyboardImageBaseDir;
	}

	public Icon getBlankIcon()
	{
		return m_blankIcon;
	}

	/**
	 * Gets horizontal padding
	 * 
	 * @return horizontal padding
	 */
	public int getHorizontalPadding()
	{
		return m_horizPadding;
	}
	
	/**
	 * Gets vertical padding
	 * 
	 * @return vertical padding
	 */
	public int getVerticalPadding()
	{
		return m_vertPadding;
	}
	
	public Icon getSpaceIcon()
	{
		return m_spaceIcon;
	}
	
	public Color getBackgroundColor() {
		return m_kayboardBGColor;
	}
	
	/**
	 * Parse the command from the resource. The first token is the command and
	 * the remaining are the parameters for the command.
	 * 
	 * @param cmd
	 * 			The command string to parse.
	 */
	protected void parseCommand(String cmd)
	{

		StringParser parser = StringParser.getInstance(cmd,
					Keyboard.FIELD_SEPARATOR);
		// Commands are trimmed and lowercased, so ":BeginStd" matches. A blank first field skips
		// the line. Matching is on the whole token, so ":begin" never matches ":beginstd".
		String strCmd = parser.nextToken().trim().toLowerCase();
		if (strCmd.length() != 0)
		{
			if (strCmd.equals(Keyboard.KEY))
			{
				parseKey(parser);
			}
			else if (strCmd.equals(Keyboard.SPACE))
			{
				parseSpace(parser);
			}
			else if (strCmd.equals(Keyboard.INCLUDE))
			{
				parseInclude(parser);
			}
			else if (strCmd.equals(Keyboard.BEGIN))
			{
				parseBegin(parser);
			}
			else if (strCmd.equals(Keyboard.END))
			{
				parseEnd(parser);
			}
			else if (strCmd.equals(Keyboard.BEGIN_STD))
			{
				parseBeginStd(parser);
			}
			else if (strCmd.equals(Keyboard.BEGIN_EXT))
			{
				parseBeginExt(parser);
			}
			else if (strCmd.equals(Keyboard.BEGIN_NUM))
			{
				parseBeginNum(parser);
			}
			else if (strCmd.equals(Keyboard.END_LAYOUT))
			{
				parseEndLayout(parser);
			}
			else if (strCmd.equals(Keyboard.VSPACE))
			{
				parseVerticalSpace(parser);
			}
			else if (strCmd.equals(Keyboard.BEGIN_MENU))
			{
				parseBeginMenu(parser);
			}
			else if (strCmd.equals(Keyboard.END_MENU))
			{
				parseEndMenu(parser);
			}
			else if (strCmd.equals(Keyboard.MENU_GROUP))
			{
				parseMenuGroup(parser);
			}
			else if (strCmd.equals(Keyboard.MENU_SEP))
			{
				parseMenuSeperator(parser);
			}
			else
			{
				if (s_logger.isErrorLoggingEnabled())
				{
					StringBuffer strBuf = StringBufferPool.getInstance("L: ");
					strBuf.append(m_lineCount);
					strBuf.append(": Unknown command token: '");
					strBuf.append(strCmd);
					strBuf.append('\'');
					s_logger.error(strBuf.toString());
					StringBufferPool.recycle(strBuf);
				}
			}
		}
		// The parser goes back to the pool here, so handlers must not keep a reference to it.
		parser.recycle();
		parser = null;
	}

	/**
	 * Parse the key command. The format for the command is
	 * <Hid>,<Keytype>[,<Mapids>,<Imagename>,<Resourceid>]...
	 * <Hid> - The key hid value
	 * <Keytype> - Type of key
	 * <Mapids> - The state values, separated by ';', the key face applies to
	 * <Imagename> - The name of the image for the key
	 * <Resourceid> - The key name resource for tooltip and menu to resolve to
	 *      
	 * @param p_parser
	 */
	protected void parseKey(StringParser p_parser)
	{
		try
		{
			// Lines with too few fields are skipped without a log entry. Each face below takes
			// three fields, so one or two leftover fields are ignored.
			if (p_parser.countTokens() < 4)
			{
				return;
			}
			KeyboardKey keyboardKey;
			StringParser layoutParser = StringParser.getInstance();
			StringBuffer strBuf = null;

			int			hid = 0;
			int			keyType = 0;
			String		strToken = p_parser.nextToken().trim();		
			try
			{
				if (strToken.length() > 0)
				{
					hid = Integer.parseInt(strToken);
					// A negative hid is only logged, and the key is still built with it. A blank
					// or non-numeric hid leaves it at 0.
					if (hid < 0)
					{
						if (s_logger.isErrorLoggingEnabled())
						{
							strBuf = StringBufferPool.getInstance("L: ");
							strBuf.append(m_lineCount);
							strBuf.append(": Hid value: ");
							strBuf.append(hid);
							strBuf.append(" needs to be 0 or greater");
							s_logger.error(strBuf.toString());
							StringBufferPool.recycle(strBuf);
						}
					}
				}
				else
				{
					if (s_logger.isErrorLoggingEnabled())
					{
						strBuf = StringBufferPool.getInstance("L: ");
						strBuf.append(m_lineCount);
						strBuf.append(": Hid value is not specified");
						s_logger.error(strBuf.toString());
						StringBufferPool.recycle(strBuf);
					}
				}
			}
			catch (NumberFormatException e)
			{
				if (s_logger.isErrorLoggingEnabled())
				{
					strBuf = StringBufferPool.getInstance("L: ");
					strBuf.append(m_lineCount);
					strBuf.append(": Hid value: '");
					strBuf.append(strToken);
					strBuf.append("' needs to be a numeric value");
					s_logger.error(strBuf.toString());
					StringBufferPool.recycle(strBuf);
					s_logger.error(e);
				}
			}
			strToken = p_parser.nextToken().trim();	
			try
			{
				if (strToken.length() > 0)
				{
					keyType = Integer.parseInt(strToken);
				}
				else
				{
					if (s_logger.isErrorLoggingEnabled())
					{
						strBuf = StringBufferPool.getInstance("L: ");
						strBuf.append(m_lineCount);
						strBuf.append(": Key type is not specified");
						s_logger.error(strBuf.toString());
						StringBufferPool.recycle(strBuf);
					}
				}
			}
			catch (NumberFormatException e)
			{
				if (s_logger.isErrorLoggingEnabled())
				{
					strBuf = StringBufferPool.getInstance("L: ");
					strBuf.append(m_lineCount);
					strBuf.append(": Key type: '");
					strBuf.append(strToken);
					strBuf.append("' needs to be a numeric value");
					s_logger.error(strBuf.toString());
					StringBufferPool.recycle(strBuf);
					s_logger.error(e);
				}
			}
			// A key type that failed to parse stays 0 and, like any unknown value, builds a normal
			// key.
			switch (keyType)
			{
				case NUMPAD_KEY:
					keyboardKey = initNumKey(hid);
					break;
				case LEFT_SHIFT_KEY:
					keyboardKey = initShift(hid, 0);
					break;
				case CONTROL_KEY:
					keyboardKey = initControl(hid);
					break;
				case ALT_GR_KEY:
					keyboardKey = initAltGR(hid);
					break;
				case ALT_KEY:
					keyboardKey = initAlt(hid);
					break;
				case WIN_KEY:
					keyboardKey = initWindow(hid);
					break;
				case CONTEXT_KEY:
					keyboardKey = initPopup(hid);
					break;
				case CAPS_LOCK_KEY:
					keyboardKey = initCapsLock(hid);
					break;
				case NUM_LOCK_KEY:
					keyboardKey = initNumLock(hid);
					break;
				case LOCK_KEY:
					// The Lock key ignores the hid field and always gets hid 0.
					keyboardKey = initLockKey();
					break;
				case SCROLL_LOCK_KEY:
					keyboardKey = initScrollLock(hid);
					break;
				case RIGHT_CONTROL_KEY:
					keyboardKey = initRightControl(hid);
					break;
				case RIGHT_SHIFT_KEY:
					keyboardKey = initShift(hid, 1);
					break;
				case DUAL_NORMAL_AND_CAPS_LOCK_KEY:
					keyboardKey = initDualCapsLock(hid);
					break;
				case NORMAL_KEY:
				default:
					keyboardKey = initNormalKey(hid);
					break;
			}
			// The key is added to m_keysArray, and to any modifier list, before the row add.
			// Outside :begin/:end the row is null, so the add throws and the outer catch logs it.
			// The key then still gets face updates but is never shown.
			m_keysArray.add(keyboardKey);
			m_keyboardRow.add(keyboardKey);

			/* Each group of three remaining tokens defines a key face. */
			while (p_parser.countTokens() > 2)
			{
				// The first field of a face lists map ids separated by ';'. Each id gets its own
				// face with the same image and resource id, so "1;3,shift_a,42" adds faces for
				// states 1 and 3.
				layoutParser.setCriteria(p_parser.nextToken().trim(), Keyboard.MAP_SEPARATOR);
				// A blank resource id keeps -1 and the face is still added.
				int resourceId = -1;
				String modeKey = p_parser.nextToken().trim();
				if (modeKey.length() == 0)
				{
					if (s_logger.isErrorLoggingEnabled())
					{
						strBuf = StringBufferPool.getInstance("L: ");
						strBuf.append(m_lineCount);
						strBuf.append(": Image name is not specified");
						s_logger.error(strBuf.toString());
						StringBufferPool.recycle(strBuf);
					}
				}
				String strHid = p_parser.nextToken().trim();
				try
				{
					if (strHid.length() > 0)
					{
						resourceId = Integer.parseInt(strHid);
					}
					else
					{
						if (s_logger.isErrorLoggingEnabled())
						{
							strBuf = StringBufferPool.getInstance("L: ");
							strBuf.append(m_lineCount);
							strBuf.append(": Resource id is not specified");
							s_logger.error(strBuf.toString());
							StringBufferPool.recycle(strBuf);
						}
					}
				}
				catch (NumberFormatException e)
				{
					if (s_logger.isErrorLoggingEnabled())
					{
						strBuf = StringBufferPool.getInstance("L: ");
						strBuf.append(m_lineCount);
						strBuf.append(": Resource id: '");
						strBuf.append(strHid);
						strBuf.append("' needs to be a numeric value");
						s_logger.error(strBuf.toString());
						StringBufferPool.recycle(strBuf);
						s_logger.error(e);
					}
					// A non-numeric resource id drops the whole face by blanking the image name.
					modeKey = "";
				}
				
				// An empty image name skips every map id of this face.
				if (modeKey.length() > 0)
				{
					while (layoutParser.hasMoreTokens())
					{
						strToken = layoutParser.nextToken().trim();
						try
						{
							if (strToken.length() > 0)
							{
								int altHid = Integer.parseInt(strToken);
								keyboardKey.addKeyFace(altHid, modeKey, resourceId);
							}
							else
							{
								if (s_logger.isErrorLoggingEnabled())
								{
									strBuf = StringBufferPool.getInstance("L: ");
									strBuf.append(m_lineCount);
									strBuf.append(": Map id is not specified");
									s_logger.error(strBuf.toString());
									StringBufferPool.recycle(strBuf);
								}
							}
						}
						catch (NumberFormatException e)
						{
							if (s_logger.isErrorLoggingEnabled())
							{
								strBuf = StringBufferPool.getInstance("L: ");
								strBuf.append(m_lineCount);
								strBuf.append(": Map id: '");
								strBuf.append(strToken);
								strBuf.append("' needs to be a numeric value");
								s_logger.error(strBuf.toString());
								StringBufferPool.recycle(strBuf);
								s_logger.error(e);
							}
						}
					}
				}
			}
			layoutParser.recycle();
			layoutParser = null;
		}
		// recovery against bad data. If exception then stop parsing
		catch (Exception e)
		{
			if (s_logger.isErrorLoggingEnabled())
			{
				StringBuffer strBuf = StringBufferPool.getInstance("L: ");
				strBuf.append(m_lineCount);
				strBuf.append(": Exception occurred while parsing key:");
				s_logger.error(strBuf.toString());
				StringBufferPool.recycle(strBuf);
				s_logger.error(e);
			}
		}
	}

	/**
	 * Parse the space command. The format for the command is
	 * <br><Spaces>
	 * where:<br>
	 * 	<li>Spaces - The number of spaces to add in a row. Must be greater than 
	 * 				 0.
	 * @param p_parser
	 */
	protected void parseSpace(StringParser p_parser)
	{
		// A missing, non-numeric or below-one count falls back to one space.
		int times = 1;
		String strToken = p_parser.nextToken().trim();
		if (strToken.length() > 0)
		{
			try
			{
				times = Integer.parseInt(strToken);
				if (times < 1)
				{
					if (s_logger.isErrorLoggingEnabled())
					{
						StringBuffer strBuf = StringBufferPool.getInstance("L: ");
						strBuf.append(m_lineCount);
						strBuf.append(": Space value is invalid: '");
						strBuf.append(times);
						strBuf.append("' needs to be greater than 0");
						s_logger.error(strBuf.toString());
						StringBufferPool.recycle(strBuf);
					}
					times = 1;
				}
			}
			catch (NumberFormatException e)
			{
				if (s_logger.isErrorLoggingEnabled())
				{
					StringBuffer strBuf = StringBufferPool.getInstance("L: ");
					strBuf.append(m_lineCount);
					strBuf.append(": Space value is invalid: '");
					strBuf.append(strToken);
					strBuf.append("' needs to be a numeric value");
					s_logger.error(strBuf.toString());
					StringBufferPool.recycle(strBuf);
					s_logger.error(e);
				}
				times = 1;
			}
		}
		for (int i = 0; i < times; i++)
		{
			// Every space shares m_spaceIcon, so :include must come before any :space for the icon
			// to be set.
			KeyboardSpace m_keyboardSpace = new KeyboardSpace(m_spaceIcon);
			m_keyboardRow.add(m_keyboardSpace);
		}
	}

	/**
	 * Parse the vertical space command. The format for the command is
	 * <br><Spaces>
	 * where:<br>
	 * 	<li>Spaces - The amount of vertical space to add. Must be greater than 
	 * 				 0.
	 * @param p_parser
	 */
	protected void parseVerticalSpace(StringParser p_parser)
	{
		int times = 1;
		String strToken = p_parser.nextToken().trim();
		if (strToken.length() > 0)
		{
			try
			{
				times = Integer.parseInt(strToken);
				if (times < 1)
				{
					if (s_logger.isErrorLoggingEnabled())
					{
						StringBuffer strBuf = StringBufferPool.getInstance("L: ");
						strBuf.append(m_lineCount);
						strBuf.append(": Vertical space value is invalid: '");
						strBuf.append(times);
						strBuf.append("' needs to be greater than 0");
						s_logger.error(strBuf.toString());
						StringBufferPool.recycle(strBuf);
					}
					times = 1;
				}
			}
			catch (NumberFormatException e)
			{
				if (s_logger.isErrorLoggingEnabled())
				{
					StringBuffer strBuf = StringBufferPool.getInstance("L: ");
					strBuf.append(m_lineCount);
					strBuf.append(": Vertical space is invalid: '");
					strBuf.append(strToken);
					strBuf.append("' needs to be a numeric value");
					s_logger.error(strBuf.toString());
					StringBufferPool.recycle(strBuf);
					s_logger.error(e);
				}
				times = 1;
			}
		}
		// Vertical padding is its own layout entry, not a row, and it leaves m_currentLayout
		// unchanged. Later :begin rows still go to the previous section. getLayout(false) leaves
		// it out because it is not a StandardKeyboardLayout.
		VerticalPadKeyboardLayout keyboardLayout = new VerticalPadKeyboardLayout(this, times);
		m_keyboardLayoutArray.add(keyboardLayout);
	}

	/**
	 * Parse :beginmenu command. This command signals that the next command are 
	 * menu commands. It is followed by a name of the menu you are beginning.
	 * @param p_parser
	 */
	protected void parseBeginMenu(StringParser p_parser)
	{
		String strMenuName = p_parser.nextToken().trim();
		if (strMenuName.length() > 0)
		{
			// The menu title resource is m_baseKeyMenuResource plus the name, so :include must
			// come first.
			StringBuffer strBuf = StringBufferPool.getInstance(m_baseKeyMenuResource);
			strBuf.append(strMenuName);
			String strResource = ResourceMgr.getInstance().getResourceString(strBuf.toString());
			m_currentMenu = new KeyboardMenu(strResource);
			StringBufferPool.recycle(strBuf);
			m_customMenuArray.add(m_currentMenu);
		}
		else
		{
			// An empty name leaves m_currentMenu unchanged, so the following :menugroup lines go
			// to whatever menu was open before.
			if (s_logger.isErrorLoggingEnabled())
			{
				StringBuffer strBuf = StringBufferPool.getInstance("L: ");
				strBuf.append(m_lineCount);
				strBuf.append(": Menu name is required.");
				s_logger.error(strBuf.toString());
				StringBufferPool.recycle(strBuf);
			}
		}
		
	}

	/**
	 * Parse :endmenu command. This command signifies that you are finished 
	 * configuring the menu.
	 * @param p_parser
	 */
	protected void parseEndMenu(StringParser p_parser)
	{
		// Until the next :beginmenu, :menugroup and :menusep throw, which stops parsing.
		m_currentMenu = null;
	}

	/**
	 * Parse :menugroup command. This command adds a group of menu items to
	 * the current menu. The format of this command is :
	 * :menugroup[,<Itemname>,<Value>,<Selected>]...
	 * @param p_parser
	 */
	protected void parseMenuGroup(StringParser p_parser)
	{
		KeyboardMenuGroup m_menuGroup = new KeyboardMenuGroup();

		// Needs an open menu. The group is attached even if none of its items parse.
		m_currentMenu.addMenuGroup(m_menuGroup);

		StringBuffer strBuf = StringBufferPool.getInstance();
		ResourceMgr resMgr = ResourceMgr.getInstance();
		/* Each group of three tokens defines one menu item. */
		while (p_parser.countTokens() > 2)
		{
			String strMenuItem = p_parser.nextToken().trim();
			
			if (strMenuItem.length() > 0)
			{		
				strBuf.setLength(0);
				strBuf.append(m_baseKeyMenuResource);
				strBuf.append(strMenuItem);
				String strTokenValue = p_parser.nextToken().trim();
				if (strTokenValue.length() > 0)
				{
					try
					{
						int midVal = Integer.parseInt(strTokenValue);
						strTokenValue = p_parser.nextToken().trim();
						boolean selected = Helper.getBoolean(strTokenValue);
						String menuItem = resMgr.getResourceString(strBuf.toString());
						m_menuGroup.addMenuItem(new KeyboardMenuItem(menuItem, 
								m_menuPos, selected, midVal));
						if (selected)
						{
							// The selected item seeds the special key state for this group's
							// position. If several items are marked selected, the last one wins.
							m_keyboardState.setSpecialKeyStateValue(m_menuPos, midVal);
						}
					}
					catch (NumberFormatException e)
					{
						if (s_logger.isErrorLoggingEnabled())
						{
							StringBuffer strBuf2 = StringBufferPool.getInstance("L: ");
							strBuf2.append(m_lineCount);
							strBuf2.append(": Menu item value is invalid: '");
							strBuf2.append(strTokenValue);
							strBuf2.append("' needs to be a numeric value");
							s_logger.error(strBuf2.toString());
							StringBufferPool.recycle(strBuf2);
							s_logger.error(e);
						}
						p_parser.nextToken();
					}
				}
				else
				{
					if (s_logger.isErrorLoggingEnabled())
					{
						StringBuffer strBuf2 = StringBufferPool.getInstance("L: ");
						strBuf2.append(m_lineCount);
						strBuf2.append(": Menu item value is required.");
						s_logger.error(strBuf2.toString());
						StringBufferPool.recycle(strBuf2);
					}
					p_parser.nextToken();
				}
			}
			else
			{
				if (s_logger.isErrorLoggingEnabled())
				{
					StringBuffer strBuf2 = StringBufferPool.getInstance("L: ");
					strBuf2.append(m_lineCount);
					strBuf2.append(": Menu item name is required.");
					s_logger.error(strBuf2.toString());
					StringBufferPool.recycle(strBuf2);
				}
				p_parser.nextToken();
				p_parser.nextToken();
			}
		}
		StringBufferPool.recycle(strBuf);
		// There is one position per group across all menus, empty groups included, so the first
		// group in the file is 0, the next 1, and so on. Each item carries this position, and
		// processValue receives it as p_id.
		m_menuPos++;
	}

	protected void parseMenuSeperator(StringParser p_parser)
	{
		m_currentMenu.addMenuSeperator();
	}

	protected KeyboardKey initNormalKey(int p_hid)
	{
		KeyboardKey normalKey = new KeyboardKey(p_hid, this);
		return normalKey;
	}

	protected KeyboardKey initNumKey(int p_hid)
	{
		KeyboardKey numKey = new NumKey(p_hid, this);
		return numKey;
	}

	protected KeyboardKey initCapsLock(int p_hid)
	{
		// Both caps lock kinds fill m_capsLockKey, so a later definition replaces the earlier one
		// for indicator handling.
		m_capsLockKey = new CapsLockKey(p_hid, this, m_keyboardState);
		return m_capsLockKey;
	}
	
	protected KeyboardKey initDualCapsLock(int p_hid)
	{
		m_capsLockKey = new DualKey(p_hid, this, m_keyboardState);
		return m_capsLockKey;
	}

	protected KeyboardKey initShift(int p_hid, int p_keyType)
	{
		ShiftLockKey shiftKey = new ShiftLockKey(p_hid, this, m_keyboardState, p_keyType);
		m_shiftKeyArray.add(shiftKey);
		return shiftKey;
	}

	protected KeyboardKey initControl(int p_hid)
	{
		ControlKey ctlKey = new ControlKey(p_hid, this, m_keyboardState);
		m_controlKeyArray.add(ctlKey);
		return ctlKey;
	}

	protected KeyboardKey initRightControl(int p_hid)
	{
		m_rightControlKey = new RightControlKey(p_hid, this, m_keyboardState);
		// The right Control also joins the Control list, so Control highlighting and one-shot
		// release cover it.
		m_controlKeyArray.add(m_rightControlKey);
		return m_rightControlKey;
	}

	protected KeyboardKey initWindow(int p_hid)
	{
		WindowsKey winKey = new WindowsKey(p_hid, this, m_keyboardState);
		m_winKeyArray.add(winKey);
		return winKey;
	}

	protected KeyboardKey initAlt(int p_hid)
	{
		AltKey altKey = new AltKey(p_hid, this, m_keyboardState);
		m_altKeyArray.add(altKey);
		return altKey;
	}

	protected KeyboardKey initAltGR(int p_hid)
	{
		m_altGRKey = new AltGRKey(p_hid, this, m_keyboardState);
		// AltGr joins the Alt list, so Alt highlighting and one-shot release cover it too.
		m_altKeyArray.add(m_altGRKey);
		return m_altGRKey;
	}

	protected KeyboardKey initScrollLock(int p_hid)
	{
		m_scrollLockKey = new ScrollLockKey(p_hid, this, m_keyboardState);
		return m_scrollLockKey;
	}

	protected KeyboardKey initNumLock(int p_hid)
	{
		m_numLockKey = new NumLockKey(p_hid, this, m_keyboardState);
		return m_numLockKey;
	}

	protected KeyboardKey initPopup(int p_hid)
	{
		PopupKey popupKey = new PopupKey(p_hid, this, m_keyboardState);
		m_popupKeyArray.add(popupKey);
		return popupKey;
	}

	protected KeyboardKey initLockKey()
	{
		m_lockKey = new LockToggleKey(0, this, m_keyboardState);
		return m_lockKey;
	}

	/**
	 * Parse the include command. The format for the command is
	 * <br><Filename>
	 * where:<br>
	 * 	<li>Filename - The name of the general keyboard configuration resource.
	 * @param p_parser
	 */
	protected void parseInclude(StringParser p_parser)
	{
		if (p_parser.hasMoreTokens() == false)
		{
			return;
		}
		// Unlike the other fields, the resource name is not trimmed.
		String strResourceName = p_parser.nextToken();
		
		m_keyboardResMgr = new KeyboardGeneralResMgr(strResourceName);
		if (m_keyboardImageBaseDir != null)
		{
			// The previous image dir buffer goes back to the pool before a second :include
			// replaces it. This object owns the buffer and hands it out through getImageDir, so
			// callers must not recycle it.
			StringBufferPool.recycle(m_keyboardImageBaseDir);
		}
		String strToken = m_keyboardResMgr.getResourceString("image.dir");
		m_keyboardImageBaseDir = StringBufferPool.getInstance(strToken);
		Helper.makeRelativePath(m_keyboardImageBaseDir);
		m_horizPadding = m_keyboardResMgr.getResourceInt("btn.horizon.padding");
		m_vertPadding = m_keyboardResMgr.getResourceInt("btn.vertical.padding");

		String strSpaceImg = m_keyboardResMgr.getResourceString("space.img");
		String strBlankImg = m_keyboardResMgr.getResourceString("blank.img");
		m_imageExtension = m_keyboardResMgr.getResourceString("image.extension");
		m_highlightExtension = m_keyboardResMgr.getResourceString("highlight.name.extension");
		m_tooltipStr = m_keyboardResMgr.getResourceString("keyboard.tooltop");
		// Color(int) takes the low 24 bits as RGB and is fully opaque.
		m_kayboardBGColor = new Color(m_keyboardResMgr.getResourceInt("keyboard.bg.color"));
		StringBuffer imagePath = StringBufferPool.getInstance(m_keyboardImageBaseDir);
		// Image files are named dir, image size, "_", name, extension. With size 2, dir "keys/",
		// name "space" and ".gif", the path is "keys/1_space.gif".
		imagePath.append(getKeyboardImageSize());
		imagePath.append("_");
		imagePath.append(strSpaceImg);
		imagePath.append(m_imageExtension);
		m_spaceIcon = Helper.getIcon(imagePath);

		imagePath.setLength(0);
		imagePath.append(m_keyboardImageBaseDir);
		imagePath.append(getKeyboardImageSize());
		imagePath.append("_");
		imagePath.append(strBlankImg);
		imagePath.append(m_imageExtension);
		m_blankIcon = Helper.getIcon(imagePath);
		StringBufferPool.recycle(imagePath);
		StringBuffer strBuf = new StringBuffer(m_keyboardResMgr.getResourceString("keyboard.menu"));
		strBuf.append(m_keyboardResMgr.getResourceString("keyboard.language"));

		// Prefix for menu and menu item resource names: the menu base followed by the language.
		m_baseKeyMenuResource = strBuf;
	}

	protected void addLayout(IKeyboardLayout p_layout)
	{
		// Rows from later :begin lines are added to this layout until :endlayout.
		m_currentLayout = p_layout;
		m_keyboardLayoutArray.add(m_currentLayout);
	}
	
	/**
	 * Parse the begin command. This command signifies where a row starts 
	 * in the layout section. There is no format.
	 * @param p_parser
	 */
	protected void parseBegin(StringParser p_parser)
	{
		m_keyboardRow = new KeyboardRow();
		// Needs an open layout section, otherwise this throws and the rest of the file is not
		// read.
		m_currentLayout.add(m_keyboardRow);
	}

	/**
	 * Parse the end command. This command signifies where a row ends 
	 * in the layout section.
	 * @param p_parser
	 */
	protected void parseEnd(StringParser p_parser)
	{
		// Keys and spaces after :end and before the next :begin fail.
		m_keyboardRow = null;
	}
	
	/**
	 * Parse the beginstd command. This command signifies that the following 
	 * section should be for the standard keyboard.
	 * @param p_parser
	 */
	protected void parseBeginStd(StringParser p_parser)
	{
		addLayout(new StandardKeyboardLayout(this));
	}

	/**
	 * Parse the beginext command. This command signifies that the following 
	 * section should be for the extended keyboard.
	 * @param p_parser
	 */
	protected void parseBeginExt(StringParser p_parser)
	{
		addLayout(new ExtendedKeyboardLayout(this));
	}

	/**
	 * Parse the beginnum command. This command signifies that the following 
	 * section should be for the numeric keypad.
	 * @param p_parser
	 */
	protected void parseBeginNum(StringParser p_parser)
	{
		addLayout(new NumpadKeyboardLayout(this));
	}

	/**
	 * Parse the endlayout command. This signifies the end of the layout
	 * section.
	 * @param p_parser
	 */
	protected void parseEndLayout(StringParser p_parser)
	{
		m_currentLayout = null;
	}

	public void setMenu(JMenuBar p_menuBar)
	{
		for (int i = 0; i < m_customMenuArray.size(); i++)
		{
			KeyboardMenu menuBuilder = m_customMenuArray.get(i);
			menuBuilder.configureMenuElement(this, p_menuBar);
			menuBuilder = null;
		}
		
	}

	public void processValue(int p_id, int p_value)
	{
		// p_id is the group position that parseMenuGroup gave the menu items. Faces are redrawn
		// for the new state.
		m_keyboardState.setSpecialKeyStateValue(p_id, p_value);
		updateKeyState();		
	}

	/**
	 * Load the layout for the keyboard. Only the standard layouts are
	 * included unless p_doAll is set.
	 */
	public JPanel getLayout(boolean p_doAll)
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		JPanel m_returnPanel = new JPanel(gridBagLayout);
		m_returnPanel.setBackground(m_kayboardBGColor);
		/* Set up the constraints */
		GridBagConstraints grdBagConstraints = new GridBagConstraints();
		grdBagConstraints.gridx = 0;
		grdBagConstraints.gridy = 0;
		grdBagConstraints.gridwidth  = 1;
		grdBagConstraints.gridheight = 1;
		grdBagConstraints.fill = GridBagConstraints.BOTH;
		grdBagConstraints.ipadx = 0;
		grdBagConstraints.ipady = 0;
		grdBagConstraints.insets = new Insets(m_vertPadding, m_horizPadding,
					m_horizPadding, m_vertPadding);
		grdBagConstraints.anchor = GridBagConstraints.NORTHWEST;

		/* placement is irrelevant */
		grdBagConstraints.weightx = 0;
		grdBagConstraints.weighty = 0;

		// Sections are placed left to right in one grid row, in file order. Unless p_doAll is set,
		// only standard sections appear.
		for (IKeyboardLayout keyboardLayout : m_keyboardLayoutArray)
		{
			if (p_doAll == false && keyboardLayout instanceof StandardKeyboardLayout == false)
			{
				continue;
			}
			JPanel mainDisplay = keyboardLayout.getLayout();
			gridBagLayout.setConstraints(mainDisplay, grdBagConstraints);
			m_returnPanel.add(mainDisplay);
			grdBagConstraints.gridx++;
		}
		return m_returnPanel;
	}
	
	public KeyMappingResMgr getKeyMappings()
	{
		return m_keymappingsResMgr;
	}

	public int getKeyboardLayout()
	{
		return m_keyboardLayout;
	}

	public int getKeyboardSize()
	{
		return m_keyboardSize;
	}

	public int getKeyboardImageSize()
	{
		// The size is 1-based while image names are 0-based. Size 3 uses prefix 2, and size 0 or
		// below uses 0.
		if (m_keyboardSize > 0)
		{
			return (m_keyboardSize - 1);
		}
		return 0;
	}

	/**
	 * Highlight all Shift keys - used for Shift n-lock
	 * 
	 * @param p_doLock
	 *            -- Lock on?
	 */
	public void highlightShiftKeys(boolean p_doLock)
	{
		// Covers both the left and the right Shift keys.
		for (KeyboardKey k : m_shiftKeyArray)
		{
			k.highlightButton(p_doLock);
			k.setPressed(p_doLock);
		}
	}

	/**
	 * Highlight all Alt keys - used for Alt n-lock
	 * 
	 * @param p_doLock
	 *            -- Lock on?
	 */
	public void highlightAltKeys(boolean p_doLock)
	{
		for (KeyboardKey k : m_altKeyArray)
		{
			k.highlightButton(p_doLock);
			k.setPressed(p_doLock);
		}
	}

	/**
	 * Highlight all Control keys - used for Control n-lock
	 * 
	 * @param p_doLock
	 *            -- Lock on?
	 */
	public void highlightControlKeys(boolean p_doLock)
	{
		for (KeyboardKey k : m_controlKeyArray)
		{
			k.highlightButton(p_doLock);
			k.setPressed(p_doLock);
		}
	}

	/**
	 * Highlight all Windows Keys - used for Windows n-lock
	 * 
	 * @param p_doLock
	 *            -- Lock on?
	 */
	public void highlightWinKeys(boolean p_doLock)
	{
		for (KeyboardKey k : m_winKeyArray)
		{
			k.highlightButton(p_doLock);
			k.setPressed(p_doLock);
		}
	}

	/**
	 * Highlight all Popup Keys - used for Popup n-lock
	 * 
	 * @param p_doLock
	 *            -- Lock on?
	 */
	public void highlightPopupKeys(boolean p_doLock)
	{
		for (KeyboardKey k : m_popupKeyArray)
		{
			k.highlightButton(p_doLock);
			k.setPressed(p_doLock);
		}
	}

	protected int getKeyStates()
	{
		// The special value from the menus is the base, and modifier bits are ORed into it. With a
		// base of 0, Shift plus Num Lock gives 1|4 = 5, and Shift plus AltGr gives 1|8 = 9.
		int state = m_keyboardState.getSpecialKeyStateValue();
		
		if (m_keyboardState.isShiftPressed())
		{
			state |= STATE_SHIFT;
		}
		if (m_keyboardState.isCapsPressed())
		{
			state |= STATE_CAPS;
		}
		if (m_keyboardState.isNumLock())
		{
			state |= STATE_NUM_LOCK;
		}
		if (m_keyboardState.isAltGRPressed())
		{
			state |= STATE_ALT_GR;
		}
		if (m_keyboardState.isRightControlPressed())
		{
			state |= STATE_R_CTL;
		}
		return state;
	}
	/**
	 *  Processes the state of the keys (shift, caps lock, etc)
	 * and updates the key tops for each key
	 */
	public void updateKeyState()
	{
		int state = getKeyStates();
		for (KeyboardKey k : m_keysArray)
		{
			k.setKeyFace(state);
		}
		if (m_keyboardWindow != null)
		{
			m_keyboardWindow.pack();
		}
	}
	
	/**
	 *  Writes a button press event to the server via internal KVM methods. 
	 * This is what actually presses a key on the console (target's) machine. 
	 */
	public void writeBtnPress(KeyboardKey p_key)
	{
		int hid = p_key.getHid();
		// Recorded so unsetKeysDown can release it later. The set keeps a repeated press only
		// once.
		m_keyPressesHash.add(new Integer(hid));
		KeyboardMgr.getInstance().getCConn().writeKeyEvent(hid, true);
	}
	
	/**
	 *  Writes a button release event to the server via internal KVM methods. 
	 * This is what actually releases a key on the console (target's) machine.
	 * Unless the key is a state key or the lock is on, stuck modifier keys
	 * are released as well.
	 */
	public void writeBtnRelease(KeyboardKey p_key)
	{
		int hid = p_key.getHid();
		m_keyPressesHash.remove(new Integer(hid));
		KeyboardMgr.getInstance().getCConn().writeKeyEvent(hid, false);
		// State keys and the Lock key keep modifiers held. Otherwise stuck modifiers act one-shot:
		// after the next ordinary key is released, every stuck Shift, Alt, Control, Windows and
		// context key is unpressed and clicked again.
		if ((p_key instanceof StateKey) || m_keyboardState.isLockPressed())
		{
			return;
		}
		for (KeyboardKey k : m_shiftKeyArray)
		{
			if (k.isKeyStuck()) 
			{
				k.setPressed(false);
				k.writeBtnClick();
			}
		}
		for (KeyboardKey k : m_altKeyArray)
		{
			if (k.isKeyStuck()) 
			{
				k.setPressed(false);
				k.writeBtnClick();
			}
		}
		for (KeyboardKey k : m_controlKeyArray)
		{
			if (k.isKeyStuck()) 
			{
				k.setPressed(false);
				k.writeBtnClick();
			}
		}

		for (KeyboardKey k : m_winKeyArray)
		{
			if (k.isKeyStuck()) 
			{
				k.setPressed(false);
				k.writeBtnClick();
			}
		}
		for (KeyboardKey k : m_popupKeyArray)
		{
			if (k.isKeyStuck()) 
			{
				k.setPressed(false);
				k.writeBtnClick();
			}
		}
		// The modifier state is cleared after the releases, and keys are refaced for it.
		m_keyboardState.clear();
		updateKeyState();
	}
	
	/**
	 * Writes key release signals for all down keys
	 */
	public void unsetKeysDown()
	{
		CConn cConn = KeyboardMgr.getInstance().getCConn();
		for (Integer hid : m_keyPressesHash)
		{
			cConn.writeKeyEvent(hid, false);
		}
	}

	/**
	 * Attaches the keyboard window and resets the modifier and lock keys.
	 */
	public void initKeyboardLockedKeys(KeyboardWindow p_window)
	{
		// The window is needed for the final pack, and the Lock, Caps, Num and Scroll Lock keys
		// must all exist in the layout.
		m_keyboardWindow = p_window;
		m_keyboardState.clear();
		highlightShiftKeys(false);
		highlightAltKeys(false);
		highlightControlKeys(false);
		highlightWinKeys(false);
		highlightPopupKeys(false);
		m_lockKey.setPressed(false);
		
		// The lock keys are reloaded from the state that was just cleared.
		m_capsLockKey.setPressed(m_keyboardState.isCapsPressed());
		m_numLockKey.setPressed(m_keyboardState.isNumLock());
		m_scrollLockKey.setPressed(m_keyboardState.isScrollLock());

		// Called only after the Lock key's pressed flag has been cleared.
		m_lockKey.changeState();
		updateKeyState();
		m_keyboardWindow.pack();
	}

	public Iterator<KeyboardKey> getKeys()
	{
		return m_keysArray.iterator();
	}
	
	public KeyboardState getKeyboardState()
	{
		return m_keyboardState;
	}

	public void informKeyIndicators(final boolean p_capsLock,
			final boolean p_numLock, final boolean p_scrollLock)
	{
		// Serialize indicator updates; the screen update runs on the
		// event dispatch thread.
		synchronized (Keyboard.class)
		{

			/* Update INTERNAL state */
			m_capsLockKey.setPressed(p_capsLock);
			m_numLockKey.setPressed(p_numLock);
			m_scrollLockKey.setPressed(p_scrollLock);

			// The key flags are set at once under the lock. The server and screen updates run
			// later on the event dispatch thread, after the lock has been released. The lock is on
			// the class, so it is shared by every Keyboard instance.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setKeyIndicators();
				}
			});
		}
	}
}
