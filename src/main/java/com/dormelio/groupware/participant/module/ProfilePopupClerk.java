package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.imps.Impls;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.LightweightTimerFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * This class is responsible for the logic that decides when the profile popup
 * should both be shown and disappear.  There are two timers used to fire and
 * then also to make sure that the entry is not left there after the user has
 * left the Participant List.  The mouse must always remain over the
 * participant name for the popup to remain visible.
 */
@Singleton
public class ProfilePopupClerk
{
    private boolean contextPopupShowing;

    /**
     * -1 means no row. showUserInfo only builds a popup for a non-negative row.
     */
    private int profileRow = -1;

    private LightweightTimer showTimer = null;
    private LightweightTimer hideTimer = null;

    private Popup popup = null;
    private JScrollPane participantScroller;

    private JComponent parentComponent;
    private ParticipantTable tUsers;
    private ParticipantTableModel tModel;
    private ParticipantInfoTextRenderer tRenderer;

    private PopupFactory puf;
    private Impls impls;


    /**
     * Sets the source for {@link LightweightTimer} creation and creates the
     * show and hide timers from it.
     *
     * @param timerFactory factory source for timers.  
     */
    @Inject
    public void initLightweightTimerFactory(LightweightTimerFactory timerFactory)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                showUserInfo();
            }
        };
        // Both timers exist only after this injection has run. Every method that uses showTimer or
        // hideTimer depends on it.
        showTimer = timerFactory.create((byte) 2, r);

        r = new Runnable()
        {
            public void run()
            {
                hideUserInfo();
            }
        };
        hideTimer = timerFactory.create((byte) 2, r);
    }

    @Inject
    public void initParticipantScroller(JScrollPane jsp)
    {
        this.participantScroller = jsp;
    }

    @Inject
    public void initParticipantInfoTextRenderer(ParticipantInfoTextRenderer renderer)
    {
        this.tRenderer = renderer;
    }

    @Inject
    public void initParentComponent(@ParticipantGuiceAnnotations.PiBean JComponent parent)
    {
        this.parentComponent = parent;
        Container top = parentComponent.getTopLevelAncestor();
        // The focus listener is added only if a Window ancestor exists at injection time.
        // Otherwise losing focus does not hide the popup.
        if (top instanceof Window)
        {
            Window win = (Window)top;
            WindowFocusListener wfl = new WindowAdapter()
            {
                @Override
                public void windowLostFocus(WindowEvent e)
                {
                    hideUserInfo();
                }
            };
            win.addWindowFocusListener(wfl);
        }
    }

    @Inject
    public void initUsersTable(ParticipantTable t)
    {
        this.tUsers = t;
        this.tModel = t.getParticipantTableModel();
    }

    @Inject
    public void initImpls(Impls impls)
    {
        this.impls = impls;
    }

    @Inject
    public void initPopupFactory(PopupFactory puf)
    {
        this.puf = puf;
    }

    public boolean isContextPopupShowing()
    {
        return contextPopupShowing;
    }

    public void setContextPopupShowing(boolean contextPopupShowing)
    {
        this.contextPopupShowing = contextPopupShowing;
    }

    public void setProfileRow(int row)
    {
        profileRow = row;
    }

    public void cancelShowTmer()
    {
        showTimer.cancel();
    }

    public void cancelHideTimer()
    {
        hideTimer.cancel();
    }

    /**
     * Shows the popup profile data, unless a context menu is showing.
     *
     * @param p point in the table where the mouse is located
     */
    public void show(Point p)
    {
        if (isContextPopupShowing())
        {
            return;
        }
        show(tUsers.rowAtPoint(p));
    }

    /**
     * Asks the popup clerk to show the profile data per the designated row.
     *
     * @param row row where the appropriate person exists
     */
    public void show(int row)
    {
        // Repeated calls for the same row do not restart the timer, so the delay counts from when
        // the row was first reached.
        if (row == profileRow)
        {
            return;
        }

        profileRow  = row;
        // Give user a moment to see the name and decide on their next move.
        // If the popup is already visible, a much shorter delay is used.
        if (popup == null)
        {
            showTimer.scheduleIn(2000L);
        }
        else
        {
            showTimer.scheduleIn(200L);
        }
    }

    /**
     * Asks the popup clerk to cancel any pending show and to remove the
     * current popup shortly.
     */
    public void hide()
    {
        showTimer.cancel();
        // The hide is delayed so the pointer can move into the popup, whose mouseEntered cancels
        // this timer.
        hideTimer.scheduleIn(200L);
    }

    /**
     * Run by the show timer when it fires; displays the profile popup for the
     * current row.
     */
    public void showUserInfo()
    {
        if (profileRow < 0)
        {
            // Each guard hides instead of just returning, so a stale popup is not left on screen.
            hideUserInfo();
            return;
        }

        if (contextPopupShowing)
        {
            hideUserInfo();
            return;
        }

        if (!parentComponent.isShowing())
        {
            hideUserInfo();
            return;
        }

        // If the frame is iconified, don't show
        Window w = SwingUtilities.windowForComponent(parentComponent);
        if ((w != null) && w.isVisible())
        {
            if ((w instanceof Frame) && (((Frame)w).getExtendedState() == Frame.ICONIFIED))
            {
                hideUserInfo();
                return;
            }

            Object obj = tModel.getClientOrGroup(profileRow);
            if (obj == null)
            {
                // A missing or non-client row object returns without hiding, so any popup already
                // shown stays as it is.
                return;
            }
            if (!(obj instanceof ClientInfo))
            {
                return;
            }

            ClientInfo ci = (ClientInfo)obj;

            // Find the profile data for the client that owns the mouse,
            // and if there is none use the basic client info text
            int minHeight = 0;
            String profileData = null;
            String contentType = null;

            ProfileDataAPI profileAPI = getProfileAPI();
            if (profileAPI != null)
            {
                profileData = profileAPI.getProfileHTML(ci.getAddress());
                contentType = "text/html";
                minHeight = profileAPI.getHtmlMinimumHeight(ci.getAddress());
            }

            if (profileData == null)
            {
                // Column 0 holds the display name, which the renderer annotates with the client
                // info.
                String name = (String)tModel.getValueAt(profileRow, 0);
                profileData = tRenderer.getAnnotatedName(name, ci);
                contentType = "text/plain";
            }

            // Create a JTextPane and set its contents to the profile data
            JTextPane textPane = new JTextPane();
            textPane.setEditable(false);
            textPane.setOpaque(true);
            textPane.setContentType(contentType);
            textPane.setText(profileData);
            textPane.setBorder(BorderFactory.createLineBorder(Color.gray));
            
            Insets insets = textPane.getInsets();
            if (insets != null)
            {
                // The minimum height covers content only, so the border insets are added. For
                // example, 100 with 1-pixel top and bottom insets becomes 102.
                minHeight += insets.top + insets.bottom;
            }
            Dimension dim = textPane.getPreferredSize();
            // The preferred size is only ever raised to the minimum, and the width is kept.
            if (dim.height < minHeight)
            {
                textPane.setPreferredSize(new Dimension(dim.width, minHeight));
            }

            MouseListener ml = new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent ev)
                {
                    hideUserInfo();
                }

                @Override
                public void mouseEntered(MouseEvent ev)
                {
                    hideTimer.cancel();
                }

                @Override
                public void mouseExited(MouseEvent ev)
                {
                    // Leaving the popup uses the same 200 ms hide delay as leaving the list.
                    hideTimer.scheduleIn(200L);
                }
            };
            textPane.addMouseListener(ml);

            // Hide the current popup, keeping the row being shown
            if (popup != null)
            {
                // hideUserInfo resets profileRow to -1, so the row is saved and restored. Without
                // that, the new popup would be placed for row -1.
                int row = profileRow;
                hideUserInfo();
                profileRow = row;
            }

            // Create the popup
            Point loc = null;
            try
            {
                Point starting = participantScroller.getLocationOnScreen();
                loc = calcLocationForPopup(textPane, starting);
            }
            catch (IllegalComponentStateException icsx)
            {
                // If the scroller is not yet showing, then we return immediately.
                return;
            }

            // If getPopup returns null, popup stays null and the next show waits the full 2-second
            // delay.
            popup = puf.getPopup(participantScroller, textPane, loc.x, loc.y);
            if (popup != null)
            {
                popup.show();

                // The popup is sometimes not painted at first, so repaint
                // it shortly after showing.
                final JTextPane finalTextPane = textPane;
                Runnable repainter = new Runnable()
                {
                    public void run()
                    {
                        finalTextPane.repaint();
                    }
                };
                // A separate one-shot timer per popup repaints it once, 500 ms after showing.
                LightweightTimer timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
                                                              repainter);
                timer.scheduleIn(500L);
            }
        }
        else
        {
            // No window, or a window that is not visible, means no popup.
            hideUserInfo();
        }
    }

    /**
     * Gets the API for the profile if one is available.
     *
     * @return the API
     */
    private ProfileDataAPI getProfileAPI()
    {
        // A null result means no profile provider; the caller then falls back to plain text.
        return (ProfileDataAPI)impls.findBest(ProfileDataAPI.class);
    }

    /**
     * Calculates the screen location of the displayed popup content, to the
     * right of the participant list and centred on the profile row.
     *
     * @param textPane the text panel being used
     * @param starting the screen location of the participant scroller
     * @return the point calculated
     */
    private Point calcLocationForPopup(JTextPane textPane, Point starting)
    {
        // The height used for placement is clamped to 24..384. A 500-pixel pane counts as 384, and
        // a 10-pixel pane as 24.
        int h = Math.max(24, Math.min(384, textPane.getPreferredSize().height));
        Rectangle r = tUsers.getCellRect(profileRow, 0, true);
        r = SwingUtilities.convertRectangle(tUsers, r, participantScroller);
        // This centres the popup on the row. A row at y=100 with height 20 and h=60 gives dy =
        // 100+10-30 = 80. The lower bound is applied last, so a popup taller than the scroller
        // starts at 0.
        int dy = r.y + (r.height / 2) - (h / 2);
        if (dy > (participantScroller.getHeight() - h))
        {
            dy = participantScroller.getHeight() - h;
        }
        if (dy < 0)
        {
            dy = 0;
        }
        JViewport vPort = participantScroller.getViewport();
        // x is the viewport's right edge, measured from the scroller's screen origin.
        int dx = vPort.getWidth() + vPort.getX();
        return new Point(starting.x + dx, starting.y + dy);
    }

    /**
     * Hides the user information window and clears the profile row.
     */
    public void hideUserInfo()
    {
        // A pending show is not cancelled here. With the row reset to -1, it only hides when it
        // fires.
        hideTimer.cancel();
        if (popup != null)
        {
            popup.hide();
        }
        popup = null;
        profileRow = -1;
    }
}
