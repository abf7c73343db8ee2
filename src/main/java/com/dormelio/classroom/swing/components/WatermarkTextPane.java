package com.dormelio.classroom.swing.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A text pane that supports watermark text
 * 
 */
public class WatermarkTextPane extends JTextPane implements FocusListener
{
   /** Watermark text color */
   private static final Color WATERMARK_COLOR = new Color(204, 204, 204);

   /** Default watermark text */
   private String watermarkText = "";

   /** right now display watermark?*/
   private boolean displayWatermark = false;

   /** update just to see if we need to display in paintcomponent or not */
   private boolean refreshRequired = true;
   
   /**
    * Construct a watermarked text pane
    */
   public WatermarkTextPane()
   {
      super();
      // The pane listens to its own focus changes to switch the watermark.
      addFocusListener(this);
   }

   /**
    * Called when the text pane gains focus
    * 
    * @param e the focus event
    */
   public void focusGained(FocusEvent e)
   {
      setDisplayWatermark(false);
   }

   /**
    * Called when the text pane loses focus
    * 
    * @param e the focus event
    */
   public void focusLost(FocusEvent e)
   {
      // The watermark returns only when focus leaves an empty pane.
      if (getText().length() <= 0)
         setDisplayWatermark(true);
   }

   /**
    * Override paintComponent to render the watermark text
    * 
    * @param g the graphics context
    */
   public void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      // The colour switch runs only on the first paint after setDisplayWatermark or
      // construction. Later paints skip it until the flag is raised again.
      if (refreshRequired)
      {
         refreshRequired = false;
         if (displayWatermark && getText().length() <= 0)
         {
            setForeground(Color.gray);
         } 
         else
            setJTextPaneForegroundColor(this, Color.black);
      }
      if (displayWatermark && getText().length() <= 0)
         // This is drawn after the superclass paint so it sits on top, at the fixed offset (5,
         // 15).
         g.drawString(watermarkText, 5, 15);
   }

   /**
    * Sets the foreground color of the input attributes and of all text in the
    * given JTextPane.
    * 
    * @param jtp the JTextPane
    * @param c the color
    */
   public static void setJTextPaneForegroundColor(JTextPane jtp, Color c)
   {
      MutableAttributeSet attrs = jtp.getInputAttributes();
      StyleConstants.setForeground(attrs, c);
      StyledDocument doc = jtp.getStyledDocument();
      // The range runs one past the length to cover the document's trailing implicit newline.
      // Passing false merges attributes instead of replacing them.
      doc.setCharacterAttributes(0, doc.getLength() + 1, attrs, false);
   }

   /**
    * Set the watermark text. All subsequent focus events will call on this text
    * to make a determination to display the watermark.
    * 
    * @param text the watermark text
    */
   public void setWatermarkText(String text)
   {
      this.watermarkText = text;
      if (getText().length() <= 0)
         setDisplayWatermark(true);
      // Repainting shows the new text without waiting for a focus change.
      repaint();
   }
   
   /**
    * Set whether we should try to display watermark next time through drawing.
    * Internal method called due to focus events.
    * 
    * @param displayWatermark whether or not to display watermark
    */
   private void setDisplayWatermark(boolean displayWatermark)
   {
      this.displayWatermark = displayWatermark;
      refreshRequired = true;
   }
}
