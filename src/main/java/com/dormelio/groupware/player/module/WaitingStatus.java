/*
 * Shows an undecorated window over its parent frame, with a message naming the host and an
 * indeterminate progress bar. init must run first to build the content, set the start message and
 * begin following the parent. setResuming later swaps between the start and resume messages. After
 * each size change the window is recentered, and moving or resizing the parent recenters it too.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.border.Border;

/**
 * Simulates a progress dialog when jInx goes through a playback resuming or 
 * start playback.
 * 
 *
 */
public class WaitingStatus extends JWindow
{
   // ------------------------------------------------------------------------
   // Data Members
   // ------------------------------------------------------------------------
   
   private I18n i18n = new I18n(this);
   
   private JLabel statusMsg = new JLabel();
   
   private JProgressBar progressBar = new JProgressBar();
   
   private String host;
   private boolean resuming;
   
   // ------------------------------------------------------------------------
   // Public Methods
   // ------------------------------------------------------------------------
   
   public WaitingStatus (Frame parent, String host)
   {
      super(parent);
      this.host = host;
   }
   
   public void setResuming(boolean resuming)
   {
      // resuming starts false, so calling setResuming(false) before any true call does nothing and
      // the start text set by init remains.
      if (this.resuming == resuming)
         return;
      
      this.resuming = resuming;
      
      // These literal keys match two StringsProperties entries and are looked up by string through
      // getStringLegacy, with host as the single argument.
      String key = resuming ? "PlayerModule.loadingFromHostResume" : "PlayerModule.loadingFromHostStart";
      statusMsg.setText(toHtml(i18n.getStringLegacy(key, new Object[] {host})));
      
      // Resize before centering, because center places the window using its current width and
      // height.
      setSize(this.getPreferredSize());
      center();
   }
   
   // ------------------------------------------------------------------------
   // Private Methods
   // ------------------------------------------------------------------------
   
   private Border createBorder()
   {
      Border line = BorderFactory.createLineBorder(Color.black);
      Border blankSpace = BorderFactory.createEmptyBorder(5, 5, 5, 5);
      
      return BorderFactory.createCompoundBorder(line, blankSpace);
   }
   
   /**
    * Wraps the text as HTML so the JLabel breaks lines where the message has newlines. For
    * example, a\nb becomes <html>a<br>b<br></html>.
    */
   private String toHtml(String text)
   {
      StringBuffer sb = new StringBuffer();
      sb.append("<html>");
      sb.append(replace(text, "\n", "<br>"));
      sb.append("</html>");
      
      return sb.toString();
   }
   
   private Object replace(String text, String target, String replacement)
   {
      // StringTokenizer drops empty tokens, and the loop appends the replacement after every
      // token. So repeated newlines collapse to one break, non-empty text always ends with a
      // break, and empty text gives an empty string.
      StringTokenizer st = new StringTokenizer(text, target);
      StringBuffer sb = new StringBuffer();
      
      while (st.hasMoreTokens())
      {
         sb.append(st.nextToken());
         sb.append(replacement);
      }
      
      return sb.toString();
   }
   
   // ------------------------------------------------------------------------
   // Non-private Methods
   // ------------------------------------------------------------------------
   
   public void init()
   {
      JPanel contentPanel = (JPanel)getContentPane();
      contentPanel.setBorder(createBorder());
      
      statusMsg.setText(toHtml(i18n.getString(StringsProperties.PLAYERMODULE_LOADINGFROMHOSTSTART, new Object[] {host})));
      
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(statusMsg, BorderLayout.CENTER);
      
      progressBar.setIndeterminate(true);
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.add(progressBar, BorderLayout.SOUTH);
      panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      getContentPane().add(panel, BorderLayout.SOUTH);
      
      setSize(this.getPreferredSize());
      
      listenToParentMoves();
      center();
   }

   private void listenToParentMoves()
   {
      getParent().addComponentListener(new ComponentAdapter()
         {
            public void componentMoved(ComponentEvent event)
            {
               center();
            }
            
            public void componentResized(ComponentEvent event)
            {
               center();
            }
         });
   }
   
   private void center()
   {
      Point c = new Point();
      Point p = getParent().getLocation();
      
      // Example: a parent at (100, 50) sized 800 by 600, with a window 200 by 80, gives x = 100 +
      // 400 - 100 = 400 and y = 50 + 300 - 40 = 310.
      c.x = p.x + (getParent().getWidth()/2) - (getWidth()/2);
      c.y = p.y + (getParent().getHeight()/2) - (getHeight()/2);
      
      setLocation(c);
   }
}
