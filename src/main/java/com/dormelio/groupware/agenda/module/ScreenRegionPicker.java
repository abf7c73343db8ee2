/*
 * Full-screen modal picker that lets the user drag a rectangle over a still image of the screen,
 * then returns that region and its pixels. The constructor captures the screen with Robot before
 * the dialog is shown, so the capture never contains the dialog itself. paint then draws that
 * capture, an optional centred prompt and the current drag rectangle into an offscreen image, and
 * copies it to the screen in one step. Pressing the mouse hides the prompt, dragging repaints the
 * rectangle, and releasing the mouse or pressing Escape closes the dialog. Because the dialog is
 * modal, setVisible(true) blocks until it closes, after which wasCancelled, getSelectedRegion and
 * getSelectedImage report the result.
 */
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

class ScreenRegionPicker
   extends JDialog
{
   /**
    * Set once in the static block below: 32 points derived from the look and feel's label font,
    * plain under the Windows look and feel and bold otherwise.
    */
   private static Font PROMPT_FONT;

   private static final Color PROMPT_BACKGROUND =
      new Color(96, 96, 96, 128);
   private static final Color PROMPT_FOREGROUND =
      Color.WHITE;
   private static final Insets PROMPT_INSETS =
      new Insets(40, 40, 40, 40);
   private static final int PROMPT_ARC =
      40;

   private static final Color SELECTION_BACKGROUND =
      new Color(128, 128, 128, 64);
   private static final Color SELECTION_BORDER =
      Color.WHITE;

   private String prompt;
   private BufferedImage screenShot;
   private BufferedImage compositedImage;
   private Rectangle selectedRegion;
   /**
    * Press point, or null when no drag is in progress; paint draws the selection only while both
    * this and mouseDrag are set.
    */
   private Point mouseDown;
   private Point mouseDrag;
   /**
    * True until the first press, and never set back, so once dragging starts the prompt stays
    * hidden.
    */
   private boolean showPrompt;
   /**
    * Starts true and is cleared only by a release that yields a non-empty rectangle, so Escape,
    * closing the window or a plain click all leave it true.
    */
   private boolean cancelled;

   static
   {
      Font f = UIManager.getFont("Label.font");
      if (Platform.getLAF() == Platform.LAF_WINDOWS)
      {
         PROMPT_FONT = f.deriveFont(Font.PLAIN, 32);
      }
      else
      {
         PROMPT_FONT = f.deriveFont(Font.BOLD, 32);
      }
   }

   public ScreenRegionPicker()
   {
      this(null);
   }

   public ScreenRegionPicker(String prompt)
   {
      // A null owner frame and true modality make setVisible(true) block the caller until the
      // dialog is disposed.
      super((Frame) null, "", true);

      showPrompt = true;
      cancelled = true;

      setUndecorated(true);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
      this.prompt = prompt;

      // The dialog, the capture and the composite buffer all use this one rectangle anchored at
      // the origin, so coordinates in mouse events, in the screenshot and in the selected region
      // line up.
      Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
      Rectangle rect = new Rectangle(0, 0, ss.width, ss.height);
      setBounds(rect);

      screenShot = getScreenShot(rect);
      compositedImage =
         new BufferedImage(rect.width,
                           rect.height,
                           BufferedImage.TYPE_INT_RGB);

      // Gives the root pane a focusable descendant, which the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
      // binding for Escape needs in order to fire.
      getContentPane().setFocusable(true);

      JRootPane root = getRootPane();
      String cancelPickerAction = "cancel-picker-action";
      root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelPickerAction);
      root.getActionMap().put(cancelPickerAction,
         new AbstractAction(cancelPickerAction)
         {
            public void actionPerformed(ActionEvent e)
            {
               setVisible(false);
               dispose();
            }
         });

      addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent e)
         {
            mouseDown = e.getPoint();
            showPrompt = false;
         }

         // The two corners are normalised so a drag in any direction works: a press at (100, 200)
         // and a release at (40, 50) give x 40, y 50, width 60 and height 150. A click without
         // movement gives a zero-size rectangle, which isEmpty rejects, so the picker closes still
         // cancelled.
         public void mouseReleased(MouseEvent e)
         {
            Point mouseUp = e.getPoint();

            int x1 = Math.min(mouseDown.x, mouseUp.x);
            int y1 = Math.min(mouseDown.y, mouseUp.y);
            int x2 = Math.max(mouseDown.x, mouseUp.x);
            int y2 = Math.max(mouseDown.y, mouseUp.y);

            Rectangle r = new Rectangle(x1, y1, x2 - x1, y2 - y1);
            if (!r.isEmpty())
            {
               selectedRegion = r;
               cancelled = false;
            }

            mouseDown = null;
            mouseDrag = null;

            compositedImage = null;

            setVisible(false);
            dispose();
         }
      });
      addMouseMotionListener(new MouseMotionAdapter()
      {
         public void mouseDragged(MouseEvent e)
         {
            mouseDrag = e.getPoint();
            repaint();
         }
      });
   }

   public void setPrompt(String prompt)
   {
      this.prompt = prompt;
      repaint();
   }

   public String getPrompt()
   {
      return prompt;
   }

   /**
    * Everything is drawn into compositedImage first and then copied with a single drawImage, so
    * the screenshot, prompt and rectangle reach the screen together.
    */
   public void paint(Graphics g)
   {
      Graphics og = compositedImage.getGraphics();
      if (og != null)
      {
         ((Graphics2D)og).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                           RenderingHints.VALUE_ANTIALIAS_ON);

         if (screenShot != null)
         {
            og.drawImage(screenShot, 0, 0, this);
         }

         if (showPrompt && prompt != null)
         {
            Dimension s = getSize();
            og.setFont(PROMPT_FONT);
            FontMetrics fm = og.getFontMetrics();
            int w = fm.stringWidth(prompt);
            int h = fm.getHeight();
            // The text is centred horizontally with its baseline at mid-height, and the box adds
            // 40 on each side and rises by the ascent because y is a baseline; on a 1920 by 1080
            // screen with a 300-pixel string, x is 810, y is 540, and the box starts at x 770 with
            // width 380.
            int x = (s.width - w) / 2;
            int y = s.height / 2;
            Rectangle b = new Rectangle(x - PROMPT_INSETS.left, y - PROMPT_INSETS.top - fm.getAscent(),
                                        w + PROMPT_INSETS.left + PROMPT_INSETS.right,
                                        h + PROMPT_INSETS.top + PROMPT_INSETS.bottom);

            og.setColor(PROMPT_BACKGROUND);
            og.fillRoundRect(b.x, b.y, b.width, b.height, PROMPT_ARC, PROMPT_ARC);

            og.setColor(PROMPT_FOREGROUND);
            og.drawString(prompt, x, y);
         }

         if (mouseDown != null && mouseDrag != null)
         {
            // Same corner normalisation as in mouseReleased, so the drawn rectangle matches the
            // region that a release at this point would select.
            int x1 = Math.min(mouseDown.x, mouseDrag.x);
            int y1 = Math.min(mouseDown.y, mouseDrag.y);
            int x2 = Math.max(mouseDown.x, mouseDrag.x);
            int y2 = Math.max(mouseDown.y, mouseDrag.y);

            og.setColor(SELECTION_BACKGROUND);
            og.fillRect(x1, y1, x2 - x1, y2 - y1);

            og.setColor(SELECTION_BORDER);
            og.drawRect(x1, y1, x2 - x1, y2 - y1);
         }

         og.dispose();
      }

      g.drawImage(compositedImage, 0, 0, this);
   }

   public boolean wasCancelled()
   {
      return cancelled;
   }

   public Rectangle getSelectedRegion()
   {
      return selectedRegion;
   }

   /**
    * Returns null when the picker was cancelled or no capture was taken; otherwise getSubimage
    * shares the capture's pixel data rather than copying it.
    */
   public BufferedImage getSelectedImage()
   {
      if (!cancelled && screenShot != null)
      {
         return screenShot.getSubimage(selectedRegion.x, selectedRegion.y,
                                       selectedRegion.width, selectedRegion.height);
      }
      return null;
   }

   /**
    * Returns null if Robot cannot be created, for example when the platform does not allow
    * low-level input control; paint then draws only the prompt and selection over the unfilled
    * buffer, and getSelectedImage returns null.
    */
   private static BufferedImage getScreenShot(Rectangle bounds)
   {
      try
      {
         Robot robot = new Robot();
         return robot.createScreenCapture(bounds);
      }
      catch (AWTException ex)
      {
         return null;
      }
   }
}
