/*
 * Shows a remote screen as a Swing label and passes local keyboard and mouse input back through
 * CConn and MouseMgr. Screen updates come in through invalidate, which grows one pending dirty
 * rectangle. Above 8 bpp, invalidate also copies the changed pixels from Buffers.m_pixelScreen
 * into Buffers.m_realScreen. The rectangle is repainted when endRect is called or when its area
 * passes a limit, and paint then builds an image of the clip area from the shared pixel arrays.
 * Mode changes go through setVesaMode, then vesaResize, then setVesaWinSize on the event thread,
 * with socket reading turned off for the whole resize. Most methods lock on DesktopWindow.class,
 * so painting, input handling and buffer copies in this class never overlap.
 */
package com.dalrator.mahogany;

import com.dalrator.buffer.Buffers;
import com.dalrator.graphics.DecodedMouseCursor;
import com.dalrator.graphics.GraphicsMgr;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahoganyprotocol.Attribute;
import com.dalrator.mahoganyprotocol.GraphicsRegisterValue;
import com.dalrator.mahoganyprotocol.Palette;
import com.dalrator.mahoganyprotocol.Region;
import com.dalrator.mouse.MouseMgr;
import com.dalrator.resmgr.SettingsResMgr;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.VolatileImage;

import javax.swing.JLabel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public class DesktopWindow extends JLabel
	implements Scrollable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	static final long	serialVersionUID	= 2716108028592125235L;
	
	/**
	 * One logger shared by every instance; messages are built only when the matching level is
	 * enabled.
	 */
	static LogWriter vlog = new LogWriter(DesktopWindow.class.getName());
	
	/**
	 * setWinCursor joins these into the path and name of the cursor built from the blank image.
	 */
	public static final String KEYBOARD_DIR	 	= "keyboard/";
	public static final String HIDDEN_CURSOR 	= "hiddenCursor";
	public static final String HIDDEN_IMAGE		= "blank_10x10.gif";
	
	/**
	 * Pause in milliseconds after mouseEntered positions the host pointer.
	 */
	public static final long SLEEP_TIME			= 200l;
	
	/**
	 * Values stored in m_mouseState by mouseExited and mouseEntered, and returned by
	 * getMouseState.
	 */
	public static final int	MOUSE_EXIT_WIN		= 0;
	public static final int	MOUSE_ENTER_WIN		= 1;
	
	protected MouseMgr		m_mouseMgr;
	protected ViewportFrame m_viewport;
	
	/**
	 * Filled lazily from cc by loadMasterThread; the blink methods set its blinking-text flag on
	 * and off.
	 */
	protected MasterThread		m_masterThread;
	
	protected CConn 		cc;
	/**
	 * Holds the screen format, text mode, palette and cursor state; setWinSize resizes it to
	 * cc.width by cc.height.
	 */
	protected PixelBufferImage	im;
	
	/**
	 * When true, invalidLeft to invalidBottom hold a pending dirty rectangle. Right and bottom are
	 * exclusive (right = left + width).
	 */
	protected boolean invalidRect;
	protected int 	invalidLeft;
	protected int 	invalidRight;
	protected int 	invalidTop;
	protected int 	invalidBottom;
	/**
	 * m_isBlinking and m_isCursorBlinking each add one to m_blinkCount while they are true, so
	 * from a start of 0 the count runs from 0 to 2.
	 */
	protected boolean m_isBlinking;
	protected boolean m_isCursorBlinking;
	/**
	 * When true, the next qualifying mouse move runs a full mouse sync and repositions the host
	 * pointer.
	 */
	protected boolean m_forceMouseSnych;
	protected int m_blinkCount;
	
	/**
	 * Passed to the video handler's region of interest: -1,-1 while the screen is shown, 0,0 when
	 * iconified or in storage-only mode.
	 */
	protected long	m_areaOfInterestX;
	protected long	m_areaOfInterestY;
	
	protected int	m_mouseState;

	/**
	 * Builds the pixel image at the connection's current size, registers it with the GraphicsMgr
	 * singleton, then adds this window as its own key, mouse, motion and wheel listener.
	 */
	public DesktopWindow(CConn cc_)
	{
		cc = cc_;
		if(vlog.isDebugLoggingEnabled())
			vlog.debug("DesktopWindow - constructor.");
		
		m_areaOfInterestX = 0;
		m_areaOfInterestY = 0;
		
		// With focus traversal keys off, Tab and Shift+Tab reach keyPressed instead of moving
		// focus, so they can be sent to the host.
		setFocusTraversalKeysEnabled(false);
		setAutoscrolls(true);
		m_masterThread = null;
		m_viewport = null;
		invalidRect = false;
		m_isBlinking = false;
		m_isCursorBlinking = false;
		m_blinkCount = 0;
		// Starts true so the first mouse move over the desktop syncs the pointer.
		m_forceMouseSnych = true;
		
		
		im = new PixelBufferImage(cc.width, cc.height, this);

		m_mouseMgr = MouseMgr.getInstance(cc);
		
		GraphicsMgr.getInstance().setDesktop(this, im, cc);

		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}
	
	public void initDesktop()
	{
		if(vlog.isDebugLoggingEnabled())
			vlog.debug("DesktopWindow - calling videoHandler.requestKeyIndicators");
		cc.getVideoHandler().requestKeyIndicators();
	}
	
	
	public CConn getCConn()
	{
		return cc;
	}
	
	public void setViewport(ViewportFrame frame)
	{
		m_viewport = frame;
	}
	
	/**
	 * Removes exactly the four listeners the constructor added; the image and the GraphicsMgr
	 * registration are left as they are.
	 */
	public void recycle()
	{
		removeKeyListener(this);
		removeMouseListener(this);
		removeMouseMotionListener(this);
		removeMouseWheelListener(this);
	}
	
	public void incrementFrameCounter(int totalFrames, int currentFrame, int frameSize)
	{
		cc.incrementFrameCounter(totalFrames, currentFrame, frameSize);
	}
	
	public void sendMouseState()
	{
		if(!cc.viewer.viewOnly.getValue())
			m_mouseMgr.sendMouseState();
	}

	/**
	 * setWinCursor changes a Swing component, so the call is queued on the event thread and may
	 * come from any thread.
	 */
	public void toggleMouse() 
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() 
			{
				setWinCursor();
			}
		});
	}
	
	/**
	 * True only when keyboard, video and mouse are all off, storage is on, and the connection
	 * itself reports storage-only.
	 */
	protected boolean isStorageOnly()
	{
		return !cc.isKeyboardEnabled() && !cc.isVideoEnabled() && !cc.isMouseEnabled() && cc.isStorageEnabled() && cc.isStorageOnly();
	}
	
	/**
	 * Resizes this component and the image to cc.width by cc.height, then shrinks the viewport
	 * frame so it fits the usable area of the screen it sits on. It never enlarges the frame.
	 */
	protected void setWinSize()
	{
		synchronized(DesktopWindow.class)
		{
			if(vlog.isDebugLoggingEnabled()) vlog.debug("DesktopWindow.setWinSize() called");
			int nw = cc.width;
			int nh = cc.height;
		
			setSize(nw, nh);			
			setPreferredSize(new Dimension(nw, nh));
			
			revalidate();
			
			im.resize(nw, nh, this);
			
			if(cc.viewport != null)
			{
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice[] devs = ge.getScreenDevices();
		
				GraphicsConfiguration gc = null;
				cc.viewport.pack();
		
				if(devs != null)
				{
					Rectangle rect = null;
					int screenNumber = 0;
					int clientX = cc.viewport.getX();
					int clientY = cc.viewport.getY();
					int clientWidth = cc.viewport.getWidth();
					int clientHeight = cc.viewport.getHeight();
					
					if(vlog.isDebugLoggingEnabled())
						vlog.debug("**** Start - setWinSize rects... ****\n" +
								   "Client Window x: " + clientX + " y: " + clientY + " width: " + clientWidth + " height: " + clientHeight);
		
					// Takes the first screen whose horizontal span holds the frame's left edge;
					// only x is tested. Example: screens at x=0 (width 1920) and x=1920 (width
					// 1280), frame at x=2000, so the second screen is chosen.
					while(rect == null && screenNumber < devs.length)
					{
						gc = devs[screenNumber].getDefaultConfiguration();
						Rectangle screenRect = gc.getBounds();
						if(vlog.isDebugLoggingEnabled())
							vlog.debug("rect[" + screenNumber + "] ** x: " + screenRect.x + " y: " + screenRect.y + 
								   " width: " + screenRect.width + " height: " + screenRect.height);
						
						if(clientX >= screenRect.x && clientX < screenRect.x+screenRect.width)
							rect = screenRect;
						else
							screenNumber++;
					}
					
					// If no screen matched, falls back to the screen with the smallest x. Because
					// the test is <=, a tie goes to the later device.
					if(rect == null)
					{
						int lowestX = Integer.MAX_VALUE;
						for(int j = 0; j < devs.length; j++)
						{
							Rectangle screenRect = devs[j].getDefaultConfiguration().getBounds();						
							if(screenRect.x <= lowestX)
							{
								lowestX = screenRect.x;
								gc = devs[j].getDefaultConfiguration();
								rect = screenRect;
							}
						}
					}
					
					if(rect != null)
					{
						Insets desktopInsets = Helper.getToolkit().getScreenInsets(gc);
						if(vlog.isDebugLoggingEnabled())
							vlog.debug("insets ** top: " + desktopInsets.top + " bottom: " + desktopInsets.bottom +
								   " left: " + desktopInsets.left + " right: " + desktopInsets.right);
		
						// Takes away the screen insets so the frame is fitted to the space left
						// beside them.
						rect.width -= (desktopInsets.left + desktopInsets.right);
						rect.height -= (desktopInsets.top + desktopInsets.bottom);
	
						boolean containerResized = false;
						// Each axis is clipped on its own. Example: frame 1300x1100, usable area
						// 1920x1040, so only the height drops to 1040.
						if(clientWidth > rect.width)
						{
							containerResized = true;
							clientWidth = rect.width;
						}
						
						if(clientHeight > rect.height)
						{
							containerResized = true;
							clientHeight = rect.height;
						}
						
						if(containerResized)
						{
							if(vlog.isDebugLoggingEnabled())
								vlog.debug("**** Changing Client Window size - width: " + clientWidth + " height: " + clientHeight);
							cc.viewport.setSize(clientWidth, clientHeight);				
							cc.viewport.validate();
						}
					}
					
					if(vlog.isDebugLoggingEnabled())
						vlog.debug("**** End - setWinSize rects... ****");
				}
			}
		
			repaint();
		}
	}
	
	/**
	 * Runs on the event thread after vesaResize. It resizes the window and reports the whole
	 * screen as invalid. It then sends the region of interest, restores text blinking, turns
	 * socket reading back on, and resizes and syncs the mouse.
	 */
	protected void setVesaWinSize()
	{
		if(cc.isStorageOnly() == false)
		{
			setWinSize();
		
			informVideoHandlerOfInvalidatedRegions((short)im.getScreenFormat().getScreenWidth(),(short)im.getScreenFormat().getScreenHeight());
			
			// -1,-1 is sent when the screen is visible; storage-only mode sends 0,0 and skips the
			// resize.
			m_areaOfInterestX = -1;
			m_areaOfInterestY = -1;
		}
		else
		{
			m_areaOfInterestX = 0;
			m_areaOfInterestY = 0;
		}
	
		informVideoHandlerOfUpdatedRegion(m_areaOfInterestX, m_areaOfInterestY);
				
		if(cc.isStorageOnly() == false)
			blinkingText(m_isBlinking);
		// Reached in both branches, so socket reading resumes even in storage-only mode after
		// vesaResize turned it off.
		cc.setSocketReadable(true);
		if(cc.isStorageOnly() == false)
		{
			m_mouseMgr.setSize(cc.width, cc.height);
		
			// Synch the mouse when the resolution changes.  
			if(m_mouseMgr.isAllowMouseSynchOnModeChg() && GraphicsRegisterValue.getInstance().IsHostSleep() == false)
				cc.viewport.mouseSync();
		}
	}
	
	/**
	 * With mouse.mode 0, the cursor is built from the blank image with hotspot 0,0; any other mode
	 * gets the default cursor. The pooled buffer is returned once the cursor is built.
	 */
	protected void setWinCursor() 
	{
		if(SettingsResMgr.getInstance().getResourceInt("mouse.mode") == 0) 
		{
			StringBuffer buf = StringBufferPool.getInstance(KEYBOARD_DIR);
   		    Helper.makeRelativePath(buf);
   		    buf.append(HIDDEN_IMAGE);
   		    Cursor c = Helper.getToolkit().createCustomCursor(Helper.getIcon(buf).getImage(),new Point(0,0),HIDDEN_CURSOR);
   		    setCursor(c);
   		    StringBufferPool.recycle(buf);
		}
		else 
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}
	
	/**
	 * The lock only covers queuing the task. setWinSize takes the same lock itself when it runs
	 * later on the event thread.
	 */
	public void resize()
	{
		synchronized(DesktopWindow.class)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setWinSize();
				}
			});
		}
	}
	
	/**
	 * Socket reading is turned off before the resize is queued, and stays off until setVesaWinSize
	 * turns it back on.
	 */
	public void vesaResize()
	{
		synchronized(DesktopWindow.class)
		{
			cc.setSocketReadable(false);
			
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setVesaWinSize();
				}
			});
		}
	}

	/**
	 * Turns the exclusive bounds into a size; for example, left 10 and right 50 give w 40. The
	 * flag is cleared before the repaint, so the next invalidate starts a new rectangle.
	 */
	final void drawInvalidRect()
	{
		if(!invalidRect)
			return;
			
		int x = invalidLeft;
		int w = invalidRight - x;
		int y = invalidTop;
		int h = invalidBottom - y;
		invalidRect = false;
		
		synchronized(DesktopWindow.class)
		{
			repaint(x, y, w, h);
		}
	}

	/**
	 * Grows the pending rectangle to the union with the new one. Example: pending (0,0)-(100,20)
	 * and invalidate(50,10,100,30) give (0,0)-(150,40).
	 */
	public final void invalidate(int left, int top, int width, int height)
	{
		if(invalidRect)
		{
			if(left < invalidLeft)
				invalidLeft = left;

			if(left + width > invalidRight)
				invalidRight = left + width;
				
			if(top < invalidTop)
				invalidTop = top;

			if(top + height > invalidBottom)
				invalidBottom = top + height;
		}
		else
 		{
			invalidLeft = left;
			invalidRight = left + width;
			invalidTop = top;
			invalidBottom = top + height;
			invalidRect = true;
 		}
		
		// Only the new rectangle is copied, not the whole union. Pixels at 8 bpp or less are
		// painted from the palette buffer instead.
		if(im.getBpp() > 8)
			copyScreenBuffer(left,top,width,height);
 		 		
 		// Large areas are repainted at once: 400x300 = 120000 triggers a repaint, while 300x300 =
 		// 90000 waits for endRect.
 		if((invalidRight - invalidLeft)*(invalidBottom - invalidTop) > 100000)
 			drawInvalidRect();
	}

	/**
	 * Copies the rectangle row by row between two arrays that share the stride im.width(),
	 * starting at index y*width + x. The rectangle must lie inside the image, or System.arraycopy
	 * throws.
	 */
	public void copyScreenBuffer(int x, int y, int w, int h)
	{
		synchronized(DesktopWindow.class)
		{
			int scanWidth = im.width();
			int startIndex = y * scanWidth + x;
			for (int row = 0; row < h; row++) 
			{
				System.arraycopy(Buffers.m_pixelScreen, startIndex, Buffers.m_realScreen, startIndex, w);
				startIndex += scanWidth;
			}
		}
	}

	public void endRect()
	{
		drawInvalidRect();
	}

	public void setTextMode(short mode)
	{
		synchronized(DesktopWindow.class)
		{
			im.setTextMode(mode);
		}
	}

	/**
	 * Preferred and minimum size both equal the image size, so the scroll pane scrolls rather than
	 * squeezing the view.
	 */
	public Dimension getPreferredSize()
	{
		synchronized(DesktopWindow.class)
		{
			return new Dimension(im.width(), im.height());
		}
	}

	public Dimension getMinimumSize() 
	{
		synchronized(DesktopWindow.class)
		{
			return new Dimension(im.width(), im.height());
		}
	}

	/**
	 * Goes straight to paint; paint clears the clip area itself.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}
	
	/**
	 * Before a screen mode is set (mode -1), this paints as a plain black label. Otherwise it
	 * wraps the clip area of the shared pixel array in a MemoryImageSource and draws it through a
	 * VolatileImage. The drawing is repeated while the volatile contents are lost. Exceptions are
	 * logged and not rethrown.
	 */
	public void paint(Graphics g)
	{
		synchronized(DesktopWindow.class)
		{
			try
			{
				if(im == null || im.getScreenMode() == -1) 
				{
					setBackground(Color.BLACK);
					setForeground(Color.WHITE);
					super.paint(g);
					return;
				}			
				
				Image offscreenBuf = null;
				
				Rectangle clipRect = g.getClipBounds();
				GraphicsConfiguration gc = getGraphicsConfiguration();
				VolatileImage offscreenVImage = gc.createCompatibleVolatileImage(cc.width, cc.height);
				Graphics offScreenGraphics = offscreenVImage.getGraphics();
				offScreenGraphics.clearRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);		
				
				do
				{
					MemoryImageSource mis = null;
			
					// Below 16 bpp the palette buffer is drawn. The offset points at the clip
					// corner: a clip at (10,5) with cc.width 800 starts at 5*800+10 = 4010, with
					// scan width cc.width.
					if(im.getBpp() < 16)
					{
						mis = new MemoryImageSource(clipRect.width, clipRect.height,
													im.getScreenFormat().getColorModel(), 
													Buffers.m_paletteScreen,
													(clipRect.y*cc.width + clipRect.x),
													cc.width);
					}
					else
					{
						mis = new MemoryImageSource(clipRect.width, clipRect.height,
													im.getScreenFormat().getColorModel(), 
													Buffers.m_realScreen, 
													(clipRect.y*cc.width + clipRect.x),
													cc.width);
					}			
					
					// Animated, full-buffer mode with newPixels makes the produced image hold the
					// array's current contents.
					mis.setAnimated(true);
					mis.setFullBufferUpdates(true);
					mis.newPixels();			
					// Releases the image from the previous pass before a new one is made.
					if(offscreenBuf != null)
					{
						offscreenBuf.flush();
						offscreenBuf = null;
					}
			        
					offscreenBuf = createImage(mis);
			        
					// Any result other than IMAGE_OK, whether restored or incompatible, causes the
					// volatile image and its graphics to be rebuilt before drawing.
					if(offscreenVImage.validate(getGraphicsConfiguration()) != VolatileImage.IMAGE_OK)
					{
						if(offScreenGraphics != null) 
						{
							offScreenGraphics.dispose();
							offScreenGraphics = null;
						}
						if(offscreenVImage != null)
						{
							offscreenVImage.flush();
							offscreenVImage = null;
						}
						offscreenVImage = gc.createCompatibleVolatileImage(cc.width, cc.height);
						offScreenGraphics = offscreenVImage.getGraphics();
					}   
					
					offScreenGraphics.drawImage(offscreenBuf,clipRect.x,clipRect.y,null);
		     
					g.drawImage(offscreenVImage, 0, 0, null);
				} while (offscreenVImage.contentsLost());
			}
			catch(Exception e)
			{
				if(vlog.isErrorLoggingEnabled())
				{
					vlog.error("Error in painting");
					vlog.error(e);
				}
			}
		}
	}

	/**
	 * Scrolls the viewport so the dragged point stays visible, then passes the event to
	 * mouseMoved, which tells drags and moves apart by event ID.
	 */
	public void mouseDragged(MouseEvent event)
	{
		synchronized(DesktopWindow.class)
		{
			if(cc.state() == 1)
			{
				if (cc.isMouseEnabled()) 
				{
					scrollRectToVisible(new Rectangle(event.getX(), event.getY(), 1, 1));
					mouseMoved(event);
				}
			}
		}
	}
	
	/**
	 * Handles input only when cc.state() is 1, the mouse is enabled, view-only is off and the USB
	 * keyboard/mouse path is on. Every call in state 1 refreshes the timeout.
	 */
	public void mouseMoved(MouseEvent event) 
	{
		synchronized(DesktopWindow.class)
		{
			if(cc.state() == 1)
			{
				cc.updateTimeoutThread();
                
				if (cc.isMouseEnabled() && !cc.viewer.viewOnly.getValue())
				{
					if(cc.isUSBKMEnabled())
					{
						int mouseX = event.getX();
						int mouseY = event.getY();
						
						//  Must always check mouse position to see when mouse exits window 
						//  bounds. This does not use events but rather physical space.
						if(mouseX < 0 || mouseY < 0 || mouseX > m_mouseMgr.getWidth() ||
						   mouseY > m_mouseMgr.getHeight())
						{
							m_forceMouseSnych = true;
						}
						
						// The sync waits until no button is held per GetMouseDownState. After it,
						// the host pointer is placed at the event's screen position.
						if(m_forceMouseSnych && cc.GetMouseDownState() == false)
						{
							mouseSync();
							m_forceMouseSnych = false;
							
							Point compLocation = new Point(event.getX(), event.getY());
							SwingUtilities.convertPointToScreen(compLocation, this); //Convert point to screen location
							cc.positionMouse(compLocation);
						}
						
						if(event.getID() == MouseEvent.MOUSE_MOVED)						
						{
							m_mouseMgr.mouseMoved(event);
						}
						else
							m_mouseMgr.mouseDragged(event);
					}
				}
			}
		}
	}

	public void mouseWheelMoved(MouseWheelEvent uevt)
	{
		synchronized(DesktopWindow.class)
		{
			if(cc.state() == 1)
			{
				cc.updateTimeoutThread();
                
				if (cc.isMouseEnabled() && !cc.viewer.viewOnly.getValue())
				{
					if(cc.viewer.viewOnly.getValue() == false)
						m_mouseMgr.mouseWheelMoved(uevt);
				}
			}
		}
	}

	/**
	 * Clicks are ignored; mousePressed and mouseReleased carry the button state.
	 */
	public void mouseClicked(MouseEvent event) 
	{}

	/**
	 * The state is recorded before taking the lock. The 200 ms pause runs while holding the lock,
	 * so the other handlers in this class wait for it. An interrupt ends the pause early.
	 */
	public void mouseEntered(MouseEvent event)
	{
		m_mouseState = MOUSE_ENTER_WIN;
		synchronized(DesktopWindow.class)
		{
			if(cc.isMouseEnabled() && !cc.viewer.viewOnly.getValue())
			{
				Point compLocation = new Point(event.getX(), event.getY());
				SwingUtilities.convertPointToScreen(compLocation, this); //Convert point to screen location
				cc.positionMouse(compLocation);
				
				try
				{
					Thread.sleep(SLEEP_TIME);
				}
				catch(InterruptedException e)
				{}
			}
		}
	}
	
	/**
	 * Defers the sync to the event thread because invokeMouseSync calls requestFocusInWindow.
	 */
	public void mouseSync()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				invokeMouseSync();
			}
		});
	}
	
	/**
	 * Requires mouse enabled, not view-only, the USB keyboard/mouse path on, and no storage-only
	 * mode.
	 */
	public void invokeMouseSync()
	{
		synchronized(DesktopWindow.class)
		{
			if(cc.isMouseEnabled() && !cc.viewer.viewOnly.getValue()
				&& cc.isUSBKMEnabled() && !cc.isStorageOnly())
			{
				// make sure we can process keyboard events after we bring up the client console
				if(vlog.isDebugLoggingEnabled())
					vlog.debug("Synching the mouse *****************************");
				requestFocusInWindow();
				m_mouseMgr.mouseSynch();
			}
		}
	}

	/**
	 * Leaving the window arms a forced sync for the next move back inside.
	 */
	public void mouseExited(MouseEvent event) 
	{
		m_mouseState = MOUSE_EXIT_WIN;
		synchronized(DesktopWindow.class)
		{
			if((cc.isMouseEnabled()) 
				&& !cc.viewer.viewOnly.getValue() && cc.isUSBKMEnabled())
			{
				if(vlog.isDebugLoggingEnabled())
					vlog.debug("Exiting the client Desktop $$$$$$$$$$$$$$$$$$$$$$$$");
				m_forceMouseSnych = true;
			}
		}
	}

	/**
	 * Forwarded under the same rules as mouse moves: state 1, mouse enabled, not view-only, and
	 * the USB keyboard/mouse path on.
	 */
	public void mousePressed(MouseEvent event)
	{
		synchronized(DesktopWindow.class)
		{
			if(cc.state() == 1)
			{
				cc.updateTimeoutThread();
                
				if(cc.isMouseEnabled() && !cc.viewer.viewOnly.getValue() && cc.isUSBKMEnabled() == true)
				{
					if(cc.viewer.viewOnly.getValue() == false)
						m_mouseMgr.mousePressed(event);
				}
			}
		}
	}

	public void mouseReleased(MouseEvent event)
	{
		synchronized(DesktopWindow.class)
		{
			if(cc.state() == 1)
			{
				cc.updateTimeoutThread();
                
				if (cc.isMouseEnabled() && !cc.viewer.viewOnly.getValue() && cc.isUSBKMEnabled())
				{
					if(cc.viewer.viewOnly.getValue() == false)
					{
						m_mouseMgr.mouseReleased(event);
					}
				}
			}
		}
	}

	/**
	 * The key handlers share one gate: cc.state() 1, keyboard enabled, not view-only, and the USB
	 * keyboard/mouse path on.
	 */
	public void keyPressed(KeyEvent event)
	{
		if(vlog.isDebugLoggingEnabled())
			vlog.debug("keyPressed - Key pressed.");
		synchronized(DesktopWindow.class)
		{
			if(cc.state() == 1)
			{
				cc.updateTimeoutThread();

				if(cc.isKeyboardEnabled() && !cc.viewer.viewOnly.getValue() && cc.isUSBKMEnabled() == true)
				{
					if(cc.viewer.viewOnly.getValue() == false)
						cc.onKeyPressed(event);
				}
			}
		}
	}

	public void keyReleased(KeyEvent event)
	{
		if(vlog.isDebugLoggingEnabled())
			vlog.debug("keyReleased - Key released.");
		synchronized(DesktopWindow.class)
		{
			if(cc.state() == 1)
			{
				cc.updateTimeoutThread();
				
				if(cc.isKeyboardEnabled() 
					&& (!cc.viewer.viewOnly.getValue()) && cc.isUSBKMEnabled() == true)
				{
					// Ctrl-Alt-0 takes cursor out of mouse trap
					if(event.getKeyCode() == KeyEvent.VK_0 && event.isControlDown() && event.isAltDown())
					{
						if(vlog.isDebugLoggingEnabled())
							vlog.debug("Ctl-ALt-0 detected.");
						// When the trap is released, the release of the 0 still goes to the host,
						// so that the key is not left held there.
						if(unsetMouseTrap())
						{
							cc.onKeyReleased(event);
							return;
						}
						else if(vlog.isDebugLoggingEnabled())
							vlog.debug("Released from the mouse trap");
					}
				
					if(cc.viewer.viewOnly.getValue() == false)
						cc.onKeyReleased(event);
				}
			}
		}
	}

	public void keyTyped(KeyEvent event)
	{
		if(vlog.isDebugLoggingEnabled())
			vlog.debug("keyTyped - Key typed.");
		synchronized(DesktopWindow.class)
		{
			if(cc.state() == 1)
			{
				cc.updateTimeoutThread();

				if(cc.isKeyboardEnabled() && !cc.viewer.viewOnly.getValue() && cc.isUSBKMEnabled() == true)
				{
					if(cc.viewer.viewOnly.getValue() == false)
						cc.onKeyTyped(event);
				}
			}
		}
	}
	
	/**
	 * Acts only when the mouse manager's id is 0. It switches to relative mode and saves the new
	 * id as mouse.mode, which setWinCursor and matroxGraphicsCursor read, then toggles escape and
	 * syncs. It returns true only when it switched.
	 */
	public boolean unsetMouseTrap()
	{
		boolean ret = false;
		if(m_mouseMgr.getId() == 0)
		{
			m_mouseMgr.useRelativeMode();
            SettingsResMgr sr = SettingsResMgr.getInstance();
            sr.setResourceValue("mouse.mode", (short)m_mouseMgr.getId());
            sr.writeResource();

			cc.toggleMouseEscape();
			cc.synchMouse();

			ret = true;
		}
		return ret;
	}

	/**
	 * Scrolls back to the origin and stores the new size in cc before im.setVesaMode and
	 * vesaResize, because setWinSize reads cc.width and cc.height. bpp is narrowed to a byte for
	 * SetBPP.
	 */
	public void setVesaMode(short mode, short bpp, short w, short h)
	{
		synchronized(DesktopWindow.class)
		{
			cc.viewport.sp.getHorizontalScrollBar().setValue(0);
			cc.viewport.sp.getVerticalScrollBar().setValue(0);

			cc.width = w;
			cc.height = h;
			
			cc.SetBPP((byte)bpp);
			
			cc.setStandbyPower(false);

			im.setVesaMode(mode, bpp, w, h);

			vesaResize();
		}
	}
	
	public void setPalette(Palette[] array, Attribute[] attribute, short firstColor, short colorCount)
	{
		synchronized(DesktopWindow.class)
		{
			// A full repaint happens only when the image reports a palette change and the format
			// is below 15 bpp.
			if(im.setPalette(array, attribute, firstColor, colorCount))
				if(im.getScreenFormat().getBpp() < 15)
				{
					invalidate(0,0,im.getScreenFormat().getScreenWidthPixel(),im.getScreenFormat().getScreenHeightPixel());
					endRect();
				}
		}
	}
	
	/**
	 * Fetches the master thread once; later calls keep the first value.
	 */
	public void loadMasterThread()
	{
		if(m_masterThread == null)
			m_masterThread = cc.getMasterThread();
	}
	
	
	/**
	 * Ignores the call unless the cell lies inside the text screen and either startX equals endX
	 * or endX is below the font height. startX different from endX counts as a blinking cursor.
	 */
	public void setTextCursor(int xCursorPos, int yCursorPos, int startX, int endX)
	{
		synchronized(DesktopWindow.class)
		{
			if (xCursorPos < im.getScreenFormat().getScreenWidth() && 
				yCursorPos < im.getScreenFormat().getScreenHeight() &&
				( startX == endX || endX < im.getScreenFormat().getFontHeight()))
			{
			
				if(!m_isCursorBlinking && startX != endX)
					m_blinkCount++;
				else if(m_isCursorBlinking && startX == endX)
					m_blinkCount--;
				
				m_isCursorBlinking = startX != endX;

				// The old cursor cell is cleared before the new position is set.
				im.clearPrevTextCursor(this);

				im.setTextCursor(xCursorPos, yCursorPos, startX, endX);
				
				int xPix = im.getScreenFormat().getFontWidth();
				int yPix = im.getScreenFormat().getFontHeight();

				// Repaints one character cell. With an 8x16 font, cursor (10,5) gives the
				// rectangle at x=80, y=80, 8 wide and 16 tall.
				invalidate(xPix*xCursorPos, yPix*yCursorPos, xPix, yPix);
				endRect();
				
				loadMasterThread();
				// In text mode the blink flag starts when this source blinks and stops only when
				// m_blinkCount falls below 1. Outside text mode it is always stopped.
				if(im.isInTextMode())
				{
					if(m_isCursorBlinking)
					{
						if(!m_masterThread.isRunningBlinkingText())
							m_masterThread.setRunningBlinkingText(true);
					}
					else if(m_blinkCount < 1 && m_masterThread.isRunningBlinkingText())
						m_masterThread.setRunningBlinkingText(false);
				}
				else if(m_masterThread.isRunningBlinkingText())
					m_masterThread.setRunningBlinkingText(false);
			}
		}
	}
	
	/**
	 * Same counting and start/stop rules as the text cursor, applied to the blinking-text source.
	 */
	public void blinkingText(boolean start)
	{
		synchronized(DesktopWindow.class)
		{
			if(start && !m_isBlinking)
				m_blinkCount++;
			else if(!start && m_isBlinking)
				m_blinkCount--;
				
			m_isBlinking = start;
				
			im.setBlinking(m_isBlinking);
				
			loadMasterThread();
			if(im.isInTextMode())
			{
				if(m_isBlinking)
				{
					if(!m_masterThread.isRunningBlinkingText())
						m_masterThread.setRunningBlinkingText(true);
				}
				else if(m_blinkCount < 1 && m_masterThread.isRunningBlinkingText())
					m_masterThread.setRunningBlinkingText(false);
			}
			else if(m_masterThread.isRunningBlinkingText())
				m_masterThread.setRunningBlinkingText(false);
		}
	}	
	
	public void dbeSwap(boolean top, int xSrc, int ySrc)
	{
		synchronized(DesktopWindow.class)
		{
			im.dbeSwap(top, xSrc, ySrc);
		}
	}
	
	/**
	 * Does nothing when the index is unchanged; otherwise it applies the index and repaints the
	 * full screen.
	 */
	public void onSetBPP4ColorIndex(int index)
	{
		synchronized(DesktopWindow.class)
		{
			if(index != im.getColorIndex())
			{
				im.onSetBPP4ColorIndex(index);
				invalidate(0,0,im.getScreenFormat().getScreenWidthPixel(),im.getScreenFormat().getScreenHeightPixel());
				endRect();
			}
		}
	}
	
	public void matroxGraphicsCursor(byte[] outBuf, byte[][] colorPlanes, byte ramModeWidth)
	{
		// Mouse mode 0 keeps the blank cursor, and a ramModeWidth outside 1 to 4 gives the default
		// cursor.
		if(SettingsResMgr.getInstance().getResourceInt("mouse.mode") == 0)
		{
			toggleMouse();
		}
		else if(ramModeWidth < 1 || ramModeWidth > 4)
		{
			setCursor(Cursor.getDefaultCursor());
		}
		else
		{
			DecodedMouseCursor mc = DecodedMouseCursor.getInstance(outBuf, colorPlanes, ramModeWidth);
			// color index 16 is the transparent pixel
			IndexColorModel mouseColorModel = new IndexColorModel(8, 17, mc.getReds(), mc.getGreens(), mc.getBlues(), 16);
			MemoryImageSource imageSource = 
				new MemoryImageSource(64, 64, mouseColorModel, mc.GetColorPositionInfoArray(), 0, 64);
			mc.recycle();
				
			Image mouseImage = createImage( imageSource );
			setCursor(Helper.getToolkit().createCustomCursor( mouseImage, new Point(10, 10), "custom0" ));
		}
	}
	
	/**
	 * Flips the blink attributes in the shared attribute buffer and rebuilds the palette data for
	 * the whole screen before repainting it.
	 */
	public void toggleBlinkingText()
	{
		synchronized(DesktopWindow.class)
		{
			im.toggleBlinkingText(Buffers.m_attributeScreen);
			im.convertAttributesToPalette(0,0,im.getScreenFormat().getScreenWidthPixel(),im.getScreenFormat().getScreenHeightPixel());
			invalidate(0,0,im.getScreenFormat().getScreenWidthPixel(),im.getScreenFormat().getScreenHeightPixel());
			endRect();
		}
	}

	/**
	 * The view never stretches to the viewport, so scroll bars appear when it is smaller than the
	 * screen. A unit step is 1 pixel and a block step 10.
	 */
	public Dimension getPreferredScrollableViewportSize() 
	{
		return getPreferredSize();
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return 10;
	}

	public boolean getScrollableTracksViewportHeight() 
	{
		return false;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return false;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return 1;
	}
	
	/**
	 * Asks the video handler for the mode again, using the same thread choice as the other
	 * informVideoHandler methods.
	 */
	public void refresh()
	{
		informVideoHandlerOfRefresh();
	}
	
	
	/**
	 * On restore, the region of interest is set to -1,-1 and a request for that region is sent
	 * too; storage-only mode skips both.
	 */
	public void windowDeiconified(WindowEvent e)
	{
		if(cc.isStorageOnly() == false)
		{
			m_areaOfInterestX = -1;
			m_areaOfInterestY = -1;
			informVideoHandlerOfUpdatedRegion(m_areaOfInterestX, m_areaOfInterestY);
			informVideoHandlerOfRequestedRegion(m_areaOfInterestX, m_areaOfInterestY);
		}
	}
	
	/**
	 * Sent even in storage-only mode, so iconifying always reports 0,0.
	 */
	public void windowIconified(WindowEvent e)
	{
		m_areaOfInterestX = 0;
		m_areaOfInterestY = 0;
		informVideoHandlerOfUpdatedRegion(m_areaOfInterestX, m_areaOfInterestY);
	}
	
	public PixelBufferImage getPBI()
	{
		return im;
	}
	
	public int getMouseState()
	{
		return m_mouseState;
	}
	
	/**
	 * Sends one region from (0,0) covering the size passed in, which setVesaWinSize takes from
	 * getScreenWidth and getScreenHeight, then recycles it.
	 */
	private void informVideoHandlerOfInvalidatedRegions(final short screenWidth, final short screenHeight)
	{
		if(vlog.isDebugLoggingEnabled())
			vlog.debug("DesktopWindow - calling videoHandler.invalidate");
		Runnable runnable = new Runnable()
		{
			public void run() 
			{
				Region[] regions = new Region[1];
				
				regions[0] = Region.getInstance((short)0,(short)0,screenWidth,screenHeight);
				
				cc.getVideoHandler().invalidate(regions);
				
				regions[0].recycle();
			}
		};
		
		// On the event dispatch thread the call runs on a separate thread
		if(!EventQueue.isDispatchThread())
			runnable.run();
		else
			(new Thread(runnable)).start();
	}
	
	
	/**
	 * Off the event thread the call runs directly; on it, a new thread makes the call so the event
	 * thread is not held up.
	 */
	private void informVideoHandlerOfUpdatedRegion(final long areaOfInterestX, final long areaOfInterestY)
	{
		if(vlog.isDebugLoggingEnabled())
			vlog.debug("DesktopWindow - calling videoHandler.sendRegionOfInterest");
		if(!EventQueue.isDispatchThread())
			cc.getVideoHandler().sendRegionOfInterest(areaOfInterestX, areaOfInterestY);
		else
			(new Thread(new Runnable()
			{
				public void run() 
				{
					cc.getVideoHandler().sendRegionOfInterest(areaOfInterestX, areaOfInterestY); 
				}
			})).start();					
	}
	
	
	private void informVideoHandlerOfRefresh()
	{
		if(vlog.isDebugLoggingEnabled())
			vlog.debug("DesktopWindow - calling videoHandler.requestVesaMode");
		if(!EventQueue.isDispatchThread())
			cc.getVideoHandler().requestVesaMode();
		else
			(new Thread(new Runnable()
			{
				public void run() 
				{ 
					cc.getVideoHandler().requestVesaMode(); 
				}
			})).start();
	}

	/**
	 * Same thread choice as informVideoHandlerOfUpdatedRegion, but sends a request region instead.
	 */
	private void informVideoHandlerOfRequestedRegion(final long areaOfInterestX, final long areaOfInterestY)
	{
		if(vlog.isDebugLoggingEnabled())
			vlog.debug("DesktopWindow - calling videoHandler.sendRequestRegion");
		if(!EventQueue.isDispatchThread())
			cc.getVideoHandler().sendRequestRegion(areaOfInterestX, areaOfInterestY);
		else
			(new Thread(new Runnable()
			{
				public void run() 
				{ 
					cc.getVideoHandler().sendRequestRegion(areaOfInterestX, areaOfInterestY);
				}
			})).start();	
	}
}
