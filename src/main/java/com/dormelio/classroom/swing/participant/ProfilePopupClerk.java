/*
 * Shows a small always-on-top window next to a participant list row after the mouse rests on it,
 * and hides it once the mouse leaves the list or is pressed. Each mouse move stores the point and
 * arms the show timer, which fires after 2000 ms, or at once if a profile is already visible.
 * Exits and rejected rows arm the hide timer instead, with a 1000 ms delay, and arming either
 * timer cancels the other. A session annotation sets the display mode, which decides whose profile
 * may appear. setParticipantList must run before any mouse event or timer, since both read
 * participantList.
 */
package com.dormelio.classroom.swing.participant;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRAnnotationChangeListener;
import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.LightweightTimerFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.text.StyledEditorKit;

import sun.awt.ModalExclude;

/**
 * Manages Moderator Profile Panel display, hiding and updating
 */
@Singleton
public class ProfilePopupClerk implements MouseListener, MouseMotionListener
{
  private final String DISPLAY_MODE_NONE = "none";
  private final String DISPLAY_MODE_MODERATORS = "moderators";
  private final String DISPLAY_MODE_ALL = "all";
  private LightweightTimer showTimer;
  private LightweightTimer hideTimer;
  private ParticipantList participantList;
  /**
   * Starting at "none" means no profile appears until the annotation sets "moderators" or "all";
   * any other string also blocks every profile.
   */
  private String displayMode = DISPLAY_MODE_NONE;
  private ProfileWindow profileWindow;
  private Point location;
  private CRParticipant participant;

  @Inject
  public void initSession(CRSession session)
  {
    session.addAnnotationChangeListener("ProfileModDisplay", new CRAnnotationChangeListener()
    {
      public void onAnnotationValueChange(CRAnnotationChangeEvent e)
      {
        Object value = e.getNewAnnotation().getValue();

        // A null value keeps the current mode.
        if (value != null)
        {
          updateDisplayMode((String) value);
        }
      }
    });
  }

  @Inject
  public void initLightweightTimerFactory(LightweightTimerFactory timerFactory)
  {
    showTimer = timerFactory.create((byte) 2, new Runnable()
    {
      @Override
      public void run()
      {
        showProfile();
      }
    });

    hideTimer = timerFactory.create((byte) 2, new Runnable()
    {
      @Override
      public void run()
      {
        hideProfile();
      }
    });
  }

  void setParticipantList(ParticipantList participantList)
  {
    this.participantList = participantList;

    participantList.addMouseListener(this);
    participantList.addMouseMotionListener(this);
  }

  private void updateDisplayMode(String displayMode)
  {
    this.displayMode = displayMode;

    CRParticipant p = participant;

    // Only the participant now shown is rechecked; if the new mode excludes it, it is hidden after
    // the usual 1000 ms delay.
    if (p != null && !canDisplayProfile(p))
    {
      prepareHideProfile();
    }
  }

  private boolean canDisplayProfile(CRParticipant participant)
  {
    // && binds first, so with "moderators" a participant whose isChair() is false gives false,
    // while "all" admits anyone.
    return displayMode.equals(DISPLAY_MODE_ALL)
        || displayMode.equals(DISPLAY_MODE_MODERATORS) && participant.isChair();
  }

  private void prepareShowProfile()
  {
    hideTimer.cancel();

    // Moving between rows while a profile is visible switches at once instead of waiting another
    // 2000 ms.
    if (profileWindow != null && profileWindow.isVisible())
    {
      showTimer.scheduleIn(0);
    }
    else
    {
      showTimer.scheduleIn(2000);
    }
  }

  private void prepareHideProfile()
  {
    showTimer.cancel();
    hideTimer.scheduleIn(1000);
  }

  private synchronized void showProfile()
  {
    int row = participantList.locationToIndex(location);

    if (row == -1)
    {
      prepareHideProfile();

      return;
    }

    Object v = participantList.getModel().getElementAt(row);

    if (!(v instanceof CRParticipant))
    {
      prepareHideProfile();

      return;
    }

    CRParticipant p = (CRParticipant) v;

    // The same participant under the pointer returns early, so repeated moves within a row do not
    // rebuild or move the window.
    if (p == participant)
    {
      return;
    }

    if (!canDisplayProfile(p))
    {
      prepareHideProfile();

      return;
    }

    participant = p;

    int minHeight = 0;
    String profileData = null;
    String contentType = "text/html";

    // Both annotations are needed before either is read; each read fails on its own, so a bad
    // height keeps 0 while the HTML is still used.
    if (p.getAnnotation("ProfileHTMLAnnotation") != null
        && p.getAnnotation("ProfileMinimumHeight") != null)
    {
      try
      {
        profileData = (String) p.getAnnotation("ProfileHTMLAnnotation").getValue();
      }
      catch (Exception ex)
      {
        //do nothing, profileData falls back to the display name
      }

      try
      {
        minHeight = (Integer) p.getAnnotation("ProfileMinimumHeight").getValue();
      }
      catch (Exception ex)
      {
        //do nothing, minHeight will be pre-populated
      }
    }

    if (profileData == null)
    {
      profileData = participant.getDisplayName();
      contentType = "text/plain";
    }

    // The window is built on first show and reused afterwards.
    if (profileWindow == null)
    {
      profileWindow = new ProfileWindow();
    }

    profileWindow.populate(contentType, profileData, minHeight);

    Rectangle b = participantList.getCellBounds(row, row);
    // This is the cell's top-right corner, so a cell at x=0, y=40, width=150 places the window at
    // (150, 40) in list coordinates before the screen conversion.
    Point pt = new Point(b.x + b.width, b.y);

    SwingUtilities.convertPointToScreen(pt, participantList);
    profileWindow.setLocation(pt);
    profileWindow.setVisible(true);
  }

  private synchronized void hideProfile()
  {
    // Clearing this makes the next showProfile treat any row as new and rebuild the window.
    participant = null;

    if (profileWindow != null)
    {
      profileWindow.setVisible(false);
    }
  }

  public void mouseExited(MouseEvent e)
  {
    prepareHideProfile();
  }

  public void mousePressed(MouseEvent e)
  {
    // Both timers are cancelled so that neither a pending show nor a pending hide runs after the
    // immediate hide.
    showTimer.cancel();
    hideTimer.cancel();

    hideProfile();
  }

  public void mouseClicked(MouseEvent e) { }

  public void mouseReleased(MouseEvent e) { }

  public void mouseEntered(MouseEvent e) { }

  public void mouseMoved(MouseEvent e)
  {
    location = e.getPoint();

    prepareShowProfile();
  }

  public void mouseDragged(MouseEvent e) { }

  private static class ProfileWindow extends JWindow implements ModalExclude
  {
    private JTextPane textPane;

    public ProfileWindow()
    {
      setFocusableWindowState(false);
      // Not taking focus keeps keyboard input on the list while the window is shown.
      setAlwaysOnTop(true);

      JPanel c = (JPanel) getContentPane();

      if (!System.getProperty("os.name").equals("Mac OS X"))
      {
        c.setBorder(BorderFactory.createLineBorder(Color.GRAY));
      }

      c.setBackground(Color.WHITE);
      c.setLayout(new BorderLayout());

      textPane = new JTextPane();
      textPane.setEditable(false);

      c.add(textPane, BorderLayout.CENTER);
    }

    public void populate(String contentType, String text, int minimumHeight)
    {
      textPane.setEditorKit(new StyledEditorKit());
      textPane.setContentType(contentType);

      textPane.setText(text);

      // Clearing a height forced by an earlier populate lets the new text be measured at its
      // natural size.
      textPane.setPreferredSize(null);

      Dimension ps = textPane.getPreferredSize();

      // For example, text measuring 60 px high with a minimum of 120 gets a preferred height of
      // 120, while a minimum of 0 leaves it at 60.
      if (ps.height < minimumHeight)
      {
        textPane.setPreferredSize(new Dimension(ps.width, minimumHeight));
      }

      JPanel c = (JPanel) getContentPane();

      c.revalidate();
      c.repaint();
      // pack resizes the window to the pane's new preferred size.
      pack();
    }
  }
}
