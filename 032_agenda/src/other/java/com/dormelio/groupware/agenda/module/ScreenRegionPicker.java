package com.dormelio.groupware.agenda.module;

import com.dormelio.platform.Platform;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Provides support for users to select a region of the screen for some purpose.
 * 
 */
class ScreenRegionPicker extends JDialog
{
	// Font to use for prompt strings.
	private static Font PROMPT_FONT;
	/**
	 * The prompt font is the label font at size 32: plain for the one look and feel tested here,
	 * bold for all others.
	 */
	static
	{
		// Font for user text 
		Font font = UIManager.getFont ("Label.font");

		// Derive the size after choosing the style.
		if (Platform.getLAF() == 503)
		{
			// Plain font for this look and feel
			PROMPT_FONT = font.deriveFont (Font.PLAIN, 32);
		}
		else
		{
			// Start with Bold font
			PROMPT_FONT = font.deriveFont (Font.BOLD, 32);
		}
	}

	// Background color for prompt.
	private static final Color PROMPT_BACKGROUND = new Color (96, 96, 96, 128);
	
	// Foreground color for prompt.
	private static final Color PROMPT_FOREGROUND = Color.WHITE;
	
	// Insets for prompt buffering top, left, bottom, right.
	private static final Insets PROMPT_INSETS = new Insets (40, 40, 40, 40);
	
	// The arc width and height used to round the corners of the prompt
	// background when it is drawn.
	private static final int PROMPT_ARC = 40;
	
	// Background color for selection region.
	private static final Color SELECTION_BACKGROUND = new Color (128, 128, 128, 64);
	
	// Border color for selection region.
	private static final Color SELECTION_BORDER = Color.WHITE;
	
	// A text prompt to display on the screen to help users make a selection.
	// If this string is null, no prompt is displayed.
	private String prompt;
	
	// A screen shot of the selected display.  Used as the background for this
	// dialog and to produce the clipped region.
	private BufferedImage screenShot;
	
	// A composited image used for screen display.  Allows prompt and
	// selection annotation to be drawn on top of the screen shot.
	private BufferedImage compositedImage;

	// The region selected by the user (in screen coordinates).  Can return
	// null if the dialog was cancelled.
	private Rectangle selectedRegion;
		
	// The point where the mouse was begining dragging (pressed).
	private Point mouseDown;
	
	// The point where the mouse was currently dragging or null if not dragging.
	private Point mouseDrag;
	
	// Flag indicates the prompt should be displayed.  Prompt disappears if a
	// selection drag has started.
	private boolean showPrompt = true;
	
	// Flag indicates dialog was cancelled.  The default is to assume that the
	// user cancelled.  This flag is cleared when a selection is completed.
	private boolean cancelled = true;

	/**
	 * Constructs a region screen picker, with no text prompt.
	 */
	public ScreenRegionPicker ()
	{
		this (null);
	}
	
	/**
	 * Constructs a region screen picker, with the specified prompt.
	 * 
	 * @param prompt A text prompt to display or null to disable prompt text.
	 */
	public ScreenRegionPicker (String prompt)
	{
		// -- null parent frame, empty title, modal --
		super ((Frame) null, "", true);

		// Make un-decorated and full screen.
		setUndecorated (true);
		setDefaultCloseOperation (DISPOSE_ON_CLOSE);
		setCursor (Cursor.getPredefinedCursor (Cursor.CROSSHAIR_CURSOR));
		
		// Save prompt.
		this.prompt = prompt;
							
		// Initial bounds will encompass the selected display.
		Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
		// The dialog sits at the origin and is the size of the default screen, so mouse
		// coordinates in the dialog are also screen and screenshot coordinates.
		Rectangle rect = new Rectangle (0, 0, screenSize.width, screenSize.height);
		setBounds (rect);
		
		// Init the screen shot.
		screenShot = getScreenShot (rect);
						
		// Init our work buffer.
		compositedImage = new BufferedImage (
				rect.width,
				rect.height,
				BufferedImage.TYPE_INT_RGB);
		
		// Make the content pane focusable.
		getContentPane ().setFocusable (true);
		JRootPane root = getRootPane ();
			
		// Map the escape key to cancel the dialog.
		final String cancelPickerAction = "cancel-picker-action";
		root.getInputMap (JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put (
			KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), cancelPickerAction);

		// Performed when the user hits the escape key.
		root.getActionMap ().put (cancelPickerAction, 
			new AbstractAction (cancelPickerAction)
			{
				// Escape leaves cancelled true and selectedRegion null.
				public void actionPerformed (ActionEvent e)
				{
					// Dispose of dialog.  
					setVisible (false);
					dispose ();
					
					// -- leave us canceled -- 
				}
			}
			);

		// Listen for the user selecting a region.
		addMouseListener (new MouseAdapter ()
		{
			public void mousePressed (MouseEvent e)
			{
				ScreenRegionPicker.this.mouseDown = e.getPoint ();
				// Once a press hides the prompt, nothing turns it back on for this dialog.
				showPrompt = false;
			}
			
			public void mouseReleased (MouseEvent e)
			{
				Point mouseUp = e.getPoint ();
				// The two corners are normalized so dragging in any direction works: a press at
				// (50,80) and a release at (10,20) give x=10, y=20, width 40, height 60.
				int x1 = Math.min (mouseDown.x, mouseUp.x);
				int y1 = Math.min (mouseDown.y, mouseUp.y);
				int x2 = Math.max (mouseDown.x, mouseUp.x);
				int y2 = Math.max (mouseDown.y, mouseUp.y);
				Rectangle r = new Rectangle (x1, y1, (x2 - x1), (y2 - y1));
				
				// If rectangle is not empty to even a pixel in both dimensions,
				// then the selection is a success.
				if (!r.isEmpty ())
				{
					selectedRegion = r;
					cancelled = false;
				}
				
				// Dismiss dialog.
				mouseDown = null;
				mouseDrag = null;
				compositedImage = null;
				setVisible (false);
				dispose ();
			}
		});

		// Repainting animation as the mouse moves.
		addMouseMotionListener (new MouseMotionAdapter ()
		{
			public void mouseDragged (MouseEvent e)
			{
				// The drag point is stored before the repaint so that paint draws the selection up
				// to it.
				ScreenRegionPicker.this.mouseDrag = e.getPoint ();
				repaint ();
			}
		});
	}
	
	/**
	 * Sets a new prompt message.
	 * 
	 * @param prompt The new message.
	 */
	public void setPrompt (String prompt)
	{
		this.prompt = prompt;
		repaint ();
	}
	
	/**
	 * Gets the prompt message.
	 * 
	 * @return The message prompt.
	 */
	public String getPrompt ()
	{
		return prompt;
	}

	/**
	 * Draw into the in-memory buffer and then transfer that to the real 
	 * graphics device.  With this techinque we don't have to clear pixels
	 * to avoid ghosting during selection, because we control the entire image.  
	 * Additionally, we restore the underlying image by blitting over again.
	 * 
	 * @param g The render graphics device.
	 */
	public void paint (Graphics g)
	{
		// Draw everything into the internal work buffer.
		Graphics offscreen = compositedImage.getGraphics ();
		// Each paint rebuilds the whole buffer from the screenshot, so earlier selection
		// rectangles never remain.
		if (offscreen != null)
		{
			// Enable anti-aliasing.
			((Graphics2D) offscreen).setRenderingHint (RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);
			
			// First, render the screen shot.
			if (screenShot != null)
			{
				offscreen.drawImage (screenShot, 0, 0, this);
			}
		
			// Next, add the prompt.
			if (showPrompt && prompt != null)
			{
				Dimension s = getSize ();

				// Get width/height metrics using the prompt font.
				offscreen.setFont (PROMPT_FONT);
				FontMetrics fm = offscreen.getFontMetrics ();
				int w = fm.stringWidth (prompt);
				int h = fm.getHeight ();
				
				// Want prompt centered vertically and horizontally.
				int x = (s.width - w) / 2;
				int y = s.height / 2;
				
				Rectangle b = new Rectangle (
					x - PROMPT_INSETS.left, // CAUTION: param origin is baseline
					y - PROMPT_INSETS.top - fm.getAscent (), 
					w + PROMPT_INSETS.left + PROMPT_INSETS.right,
					h + PROMPT_INSETS.top + PROMPT_INSETS.bottom);

				// Fill area around text.
				offscreen.setColor (PROMPT_BACKGROUND);
					
				offscreen.fillRoundRect (b.x, b.y, 
					b.width, b.height, 
					PROMPT_ARC, PROMPT_ARC);

				offscreen.setColor (PROMPT_FOREGROUND);
				offscreen.drawString (prompt, x, y);
			}

			// Next, add selection region if user is dragging.
			if (mouseDown != null && mouseDrag != null)
			{		
				int x1 = Math.min (mouseDown.x, mouseDrag.x);
				int y1 = Math.min (mouseDown.y, mouseDrag.y);
				int x2 = Math.max (mouseDown.x, mouseDrag.x);
				int y2 = Math.max (mouseDown.y, mouseDrag.y);
				
				offscreen.setColor (SELECTION_BACKGROUND);
				offscreen.fillRect (x1, y1, (x2 - x1), (y2 - y1));
				offscreen.setColor (SELECTION_BORDER);
				offscreen.drawRect (x1, y1, (x2 - x1), (y2 - y1));
			}
			
			// Dispose of the work surface.
			offscreen.dispose ();
		}
		
		// Finally, draw the composited image.
		g.drawImage (compositedImage, 0, 0, this);
	}
	
	/**
	 * Indicates canceled (escape) picking of a selected region on the 
	 * screen.
	 * 
	 * Default behavior is to be canceled.
	 * 
	 * @return Boolean true if canceled, otherwise false.
	 */
	public boolean wasCancelled()
	{
		return cancelled;
	}

	/**
	 * Gets the bounds of the selected screen region.
	 * 
	 * @return The selected screen region or null if canceled. 
	 */
	public Rectangle getSelectedRegion()
	{
		return selectedRegion;
	}
	
	/**
	 * Gets the selected region as an image.
	 * 
	 * @return Image of the selected screen region or null if canceled.
	 */
	public BufferedImage getSelectedImage()
	{
		BufferedImage image = null;
		
		if (!cancelled && screenShot != null)
		{
			// The region lies in screenshot coordinates because the dialog and the capture share
			// the same bounds. The subimage shares its pixel data with the screenshot.
			image = screenShot.getSubimage 
				(selectedRegion.x, selectedRegion.y, 
				 selectedRegion.width, selectedRegion.height);
		}
		
		return image;
	}
	
	/**
	 * Grabs a shot of the screen.
	 * 
	 * @param bounds The part of the screen to capture.
	 * @return Image of the screen, or null if it can't be captured. 
	 */
	private static BufferedImage getScreenShot (Rectangle bounds)
	{
		// Null is returned when a Robot cannot be created and an AWTException is thrown.
		BufferedImage image = null;

		try
		{
			Robot robot = new Robot();
			image = robot.createScreenCapture(bounds);
		}
		catch (AWTException ex)
		{
		}
		
		return image;
	}
}
