/*
 * Shows queued desktop notifications one at a time in a borderless window that stays on top.
 * queueNotification appends a Notification to the shared notifications list and, through
 * invokeLater, refreshes the footer count and shows the head entry if the window is hidden.
 * showNextNotification fills the fields from the head entry, packs, places and shows the window,
 * then starts a one-second countdown when the entry has a timeout. endNotification removes the
 * head entry, fires DISMISSED, and then shows the next entry or hides the window. Every change to
 * the queue holds the list's own monitor.
 */
package com.dormelio.gui.component;

import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.event.ModalDialogAsyncEvent;
import com.dormelio.gui.event.ModalDialogAsyncListener;
import com.dormelio.gui.event.ModalDialogAsyncRequest;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

//// // NotificationWindow ////////////////////////
/**
 * This class implements a notification window that appears on the
 * desktop, optionally for a limited period of time.  This window is
 * always on top and is not modal.  If more than one notification is
 * queued, it shows how many notifications are pending, and provides
 * buttons to dismiss a single notification or all notifications at once.
 * The window can be dragged with the mouse, and clicking it dismisses
 * the current notification.
 */
public class NotificationWindow extends JWindow
{
    /**
     * Shared short-style time formatter for the default locale; it is only used in
     * showNextNotification, which holds the queue lock.
     */
    private static final DateFormat timeFormat =
        DateFormat.getTimeInstance(DateFormat.SHORT);
    private static final Font plainFont;
    private static final Font boldFont;

    /**
     * Both fonts are derived once, at class load, from the look and feel's label font; the message
     * uses the bold one as a heading when an explanation follows and the plain one when it stands
     * alone.
     */
    static
    {
        Font f = UIManager.getFont("Label.font");
        plainFont = f.deriveFont(Font.PLAIN);
        boldFont = f.deriveFont(Font.BOLD);
    }

    private JLabel icon;
    private MultilineLabel messageField;
    private MultilineLabel explanationField;
    private JLabel timeLabel;
    private JProgressBar timeoutWheel;
    private JLabel countLabel;
    private JButton dismissAllButton;
    private JButton dismissButton;
    /**
     * One listener list serves the whole window, so a listener added through any request receives
     * SHOWN and DISMISSED events for every notification.
     */
    private EventListenerList listeners = new EventListenerList();
    /**
     * Point where the mouse was pressed, in the pressed component's own coordinates; the drag
     * handler measures motion from it.
     */
    private Point anchor;
    private I18n i18n = I18n.create(this);
    /**
     * Queue of Notification objects; while the window is visible, index 0 is the one on display.
     * Its monitor guards the queue and the countdown timer.
     */
    private ArrayList notifications = new ArrayList();
    /**
     * Countdown for the notification on display; its task ends that notification once the timeout
     * has passed.
     */
    private NotificationTimer timer =
        new NotificationTimer(new NotificationTimerTask());
    
    //// // NotificationWindow ////////////////////////
    /**
     * Create a new instance of {@code NotificationWindow}.
     */
    public NotificationWindow()
    {
        super();

        setAlwaysOnTop(true);
        JPanel c = (JPanel)getContentPane();
        c.setLayout(new BorderLayout());
        // On every platform except Mac OS X the borderless window gets a one-pixel gray outline.
        if (Platform.getOS() != Platform.OS_MAC_OS_X)
            c.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
        // Body grid: the icon sits in column 0 across three rows, the message and explanation span
        // columns 1 and 2, and the bottom row has the time label in column 1 and the countdown
        // wheel in column 2.
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        c.add(p, BorderLayout.CENTER);

        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 3;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        icon = new JLabel();
        p.add(icon, gbc);

        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.insets.top = 0;
        gbc.insets.left = 8;
        messageField = new MultilineLabel("");
        p.add(messageField, gbc);

        gbc.gridy++;
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        // Only the explanation row takes extra vertical space when the window grows.
        gbc.weighty = 1.0;
        gbc.insets.top = 8;
        gbc.insets.left = 8;
        explanationField = new MultilineLabel("");
        p.add(explanationField, gbc);

        gbc.gridy++;
        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.insets.top = 8;
        gbc.insets.left = 8;
        timeLabel = new JLabel();
        timeLabel.setFont(timeLabel.getFont().deriveFont(9f));
        if (Platform.getLAF() == Platform.LAF_WINDOWS)
            timeLabel.setForeground(SystemColor.inactiveCaption);
        else
            timeLabel.setForeground(Color.GRAY);
        p.add(timeLabel, gbc);

        gbc.gridx = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.insets.top = 8;
        gbc.insets.left = 8;
        // updateUI puts ProgressWheelUI back after the look and feel installs its own UI, so the
        // custom UI survives any look-and-feel update.
        timeoutWheel = new JProgressBar() {
            private AccessibleJProgressBar accessibleContext;
            
            public void updateUI()
            {
                super.updateUI();
                setUI(new ProgressWheelUI());
            }
            
            public AccessibleContext getAccessibleContext()
            {
                // The accessible context is created on first request and then reused, and it
                // reports no current numeric value.
                if (accessibleContext == null) {
                    accessibleContext = new AccessibleJProgressBar() {
                        public Number getCurrentAccessibleValue() { return null; }
                    };
                }
                
                return accessibleContext;
            }
        };
        if (Platform.getLAF() == Platform.LAF_WINDOWS)
            timeoutWheel.setForeground(SystemColor.inactiveCaption);
        else
            timeoutWheel.setForeground(Color.LIGHT_GRAY);
        p.add(timeoutWheel, gbc);

        // Footer toolbar with a gray rule above it, holding the count label, glue and the two
        // dismiss buttons.
        ShadowedPanel sp = new ShadowedPanel();
        sp.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
            BorderFactory.createEmptyBorder(4, 8, 4, 4)));
        c.add(sp, BorderLayout.SOUTH);
        
        gbc = new GridBagConstraints();

        gbc.insets.left = 0;
        // The placeholder text gives the label a realistic width when the footer's preferred size
        // is measured below; updateNotificationCount replaces it.
        countLabel = new JLabel("2 notifications");
        sp.add(countLabel, gbc);

        gbc.insets.left = 0;
        sp.add(Box.createHorizontalGlue(), gbc);
        
        gbc.insets.left = 0;
        dismissAllButton =
            new RollOverButton(i18n.getString(StringsProperties.NOTIFICATIONWINDOW_DISMISSALL));
        sp.add(dismissAllButton, gbc);

        gbc.insets.left = 6;
        dismissButton =
            new RollOverButton(i18n.getString(StringsProperties.NOTIFICATIONWINDOW_DISMISS));
        sp.add(dismissButton, gbc);

        // The count label takes the button font so that the footer text matches.
        countLabel.setFont(dismissButton.getFont());

        // The footer is widened by 40 pixels beyond its measured width before the first pack.
        Dimension ps = sp.getPreferredSize();
        sp.setPreferredSize(new Dimension(ps.width + 40, ps.height));
        pack();

        dismissButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    endNotification();
                }
            });

        // Under the lock, every entry except index 0 is removed, working backwards from the end,
        // and then index 0 is ended as a normal dismissal. For example, with 4 queued, indices 3,
        // 2 and 1 are dropped without events, index 0 gets DISMISSED, and the now-empty queue
        // hides the window.
        dismissAllButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    synchronized (notifications) {
                        for (int i = notifications.size() - 1; i > 0; i--)
                            notifications.remove(i);
                        endNotification();
                    }
                }
            });

        // A press records the anchor for dragging, and a click, which AWT reports only for a press
        // and release at the same spot, dismisses the current notification.
        MouseListener ml =
            new MouseAdapter() {
                public void mousePressed(MouseEvent e)
                {
                    anchor = e.getPoint();
                }
                
                public void mouseClicked(MouseEvent e) { endNotification(); }
            };
        MouseMotionListener mml =
            new MouseMotionAdapter() {
                // Moves the window by the pointer's offset from the anchor. For example, a press
                // at (10,5) followed by a drag event at (16,5) moves the window 6 pixels right.
                // After the move the pointer is back at (10,5) relative to the component, so each
                // event adds only the new motion.
                public void mouseDragged(MouseEvent e)
                {
                    Point pt = e.getPoint();
                    Point pos = getLocation();
                    setLocation(
                        pt.x - anchor.x + pos.x, pt.y - anchor.y + pos.y);
                }
            };
        // The same pair goes on the content pane, the footer and each label, so pressing anywhere
        // except the buttons and the wheel drags the window, and clicking there dismisses.
        c.addMouseListener(ml);
        c.addMouseMotionListener(mml);
        sp.addMouseListener(ml);
        sp.addMouseMotionListener(mml);
        icon.addMouseListener(ml);
        icon.addMouseMotionListener(mml);
        messageField.addMouseListener(ml);
        messageField.addMouseMotionListener(mml);
        explanationField.addMouseListener(ml);
        explanationField.addMouseMotionListener(mml);
        timeLabel.addMouseListener(ml);
        timeLabel.addMouseMotionListener(mml);
    }

    //// // place /////////////////////////////////
    /**
     * Keep this window within the usable area of the screen it overlaps
     * the most, clear of the screen insets such as the system tray.
     */
    public void place()
    {
        Rectangle windowBounds = getBounds();
        int area = 0;
        GraphicsConfiguration screenConfig = null;
        Rectangle screenBounds = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gds = ge.getScreenDevices();
        // Each screen is scored by the area it shares with the window. The first screen seeds the
        // choice, and a later one replaces it only with a strictly larger overlap, so ties go to
        // the earlier screen. For example, a 300x100 window with 200 px on one screen and 100 px
        // on the next scores 20000 against 10000 and takes the first.
        for (int i = 0; i < gds.length; i++) {
            GraphicsDevice gd = gds[i];
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            Rectangle gb = gc.getBounds();
            Rectangle xb = gb.intersection(windowBounds);
            // The intersection of disjoint rectangles has a negative width or height, so isEmpty
            // keeps the product from counting as overlap.
            int overlapArea = xb.isEmpty() ? 0 : xb.width * xb.height;
            if (screenConfig == null || overlapArea > area) {
                area = overlapArea;
                screenConfig = gc;
                screenBounds = gb;
            }
        }
        
        // As a last resort, use the first screen device.
        //
        if ((screenConfig == null || screenBounds == null) && gds.length != 0) {
            screenConfig = gds[0].getDefaultConfiguration();
            screenBounds = screenConfig.getBounds();
        }
        
        // Now that we know the bounds of the monitor that the notification
        // window most overlaps, compute the absolute screen bounds not
        // occluded by the system insets.
        //
        if (screenConfig != null && screenBounds != null) {
            // The chosen screen's bounds are shrunk by its insets, leaving the usable area in
            // absolute desktop coordinates.
            Insets i = Toolkit.getDefaultToolkit().getScreenInsets(
                screenConfig);
            screenBounds = new Rectangle(
                screenBounds.x + i.left,
                screenBounds.y + i.top,
                screenBounds.width - i.left - i.right,
                screenBounds.height - i.top - i.bottom);
        
            // The right and bottom edges are clamped first, then the left and top, so a window
            // larger than the usable area ends up aligned to the area's top-left corner. For
            // example, with a usable x range of 0 to 1000, a 300-wide window at x=900 moves to
            // x=700.
            if (windowBounds.x + windowBounds.width > screenBounds.x + screenBounds.width)
                windowBounds.x = screenBounds.x + screenBounds.width - windowBounds.width;
            if (windowBounds.y + windowBounds.height > screenBounds.y + screenBounds.height)
                windowBounds.y = screenBounds.y + screenBounds.height - windowBounds.height;
            if (windowBounds.x < screenBounds.x)
                windowBounds.x = screenBounds.x;
            if (windowBounds.y < screenBounds.y)
                windowBounds.y = screenBounds.y;
            
            setBounds(windowBounds);
        }
    }

    //// // queueNotification /////////////////////////////////
    /**
     * Queue a new notification for display and return a {@code
     * ModalDialogAsyncRequest} that represents the request.  If this window
     * is not currently visible, the next notification will be shown.
     */
    public ModalDialogAsyncRequest queueNotification(
        Icon icon, String message, String explanation, int timeout, long when)
    {
        // The entry is appended at the tail. The count refresh and the show are deferred with
        // SwingUtilities.invokeLater, so they run on the event dispatch thread. A show is
        // requested only while the window is hidden; otherwise the entry waits until
        // endNotification reaches it. The returned request is the Notification itself.
        synchronized (notifications) {
            Notification notif =
                new Notification(icon, message, explanation, timeout, when);
            notifications.add(notif);
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() { updateNotificationCount(); }
                });
            if (!isVisible()) {
                SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() { showNextNotification(); }
                    });
            }
            
            return notif;
        }
    }

    /**
     * Queue a new notification under a key, e.g. the path of the feature
     * that raised it, so that it can be cancelled by {@link #cancel(String)}.
     */
    public ModalDialogAsyncRequest queueNotification(
        String key, Icon icon, String message, String explanation, int timeout, long when)
    {
        // The lock is reentrant, and holding it across the inner call and the key assignment keeps
        // cancel(String) from running between the add and the tagging.
        synchronized (notifications) {
            Notification notif = (Notification)
                queueNotification(icon, message, explanation, timeout, when);
            notif.key = key;
            return notif;
        }
    }

    /**
     * Cancel every notification queued under the given key: a showing one is
     * ended, a waiting one is dropped.
     */
    public void cancel(String key)
    {
        // Works on a snapshot because each cancel removes entries from the live list. A null key
        // matches nothing, so notifications queued without a key are never cancelled here.
        synchronized (notifications) {
            Object[] queued = notifications.toArray();
            for (int i = 0; i < queued.length; i++) {
                Notification notif = (Notification)queued[i];
                if (key != null && key.equals(notif.key))
                    notif.cancel();
            }
        }
    }

    //// // endNotification /////////////////////////////////
    /**
     * End the current notification and immediately show another if one is
     * waiting, or hide if there are no more notifications waiting.
     */
    private void endNotification()
    {
        // Does nothing when the window is hidden and no countdown is pending, so a late call, such
        // as a timer tick after the window has hidden, removes no queued entry.
        synchronized (notifications) {
            if (!timer.isScheduled() && !isVisible())
                return;

            // The countdown is cancelled first so the old timer cannot end the notification shown
            // next.
            timer.cancel();
            if (notifications.size() > 0) {
                // The head entry is removed and announced as DISMISSED before the next one is
                // shown, so listeners see the dismissal before the following SHOWN.
                Notification notif =
                    (Notification)notifications.remove(0);
                fireAsyncRequestEvent(
                    notif, ModalDialogAsyncEvent.EventType.DISMISSED);
            }
            updateNotificationCount();
            if (notifications.size() > 0)
                showNextNotification();
            else
                setVisible(false);
        }
    }

    //// // showNextNotification /////////////////////////////////
    /**
     * Show the next available notification.
     */
    private void showNextNotification()
    {
        // Precondition: the queue is not empty, since get(0) throws on an empty list.
        synchronized (notifications) {
            Notification notif =
                (Notification)notifications.get(0);
            int timeout = notif.getTimeout();
    
            String expl = notif.getExplanation();
            // A null or empty explanation hides the explanation field and leaves the message
            // plain. Otherwise the message becomes a bold heading above the explanation.
            if (expl == null || expl.length() == 0) {
                messageField.setFont(plainFont);
                explanationField.setVisible(false);
            } else {
                messageField.setFont(boldFont);
                explanationField.setVisible(true);
            }
            // The wheel appears only for timed entries. With a timeout of zero or less, no
            // countdown is scheduled and the entry stays until it is dismissed or cancelled.
            timeoutWheel.setVisible(timeout > 0);
    
            icon.setIcon(notif.getIcon());
            messageField.setText(notif.getMessage());
            explanationField.setText(expl);
            Date time = notif.getTime();
            String timeText;
            if (time == null)
                timeText = "";
            else
                timeText = timeFormat.format(time);
            timeLabel.setText(timeText);
            // The wheel's maximum is the timeout in seconds, and its value counts elapsed seconds
            // from 0.
            timeoutWheel.setValue(0);
            timeoutWheel.setMaximum(timeout);
        
            // Here, we want to constrain the width of the text fields so that
            // we resize the window automatically according to the amount of
            // text we're displaying in the explanation field.
            //
            messageField.setSize(250, Integer.MAX_VALUE);
            explanationField.setSize(250, Integer.MAX_VALUE);
            // The window is packed after the text width is constrained and placed after packing,
            // so the clamping in place uses the final size.
            pack();

            place();
            setVisible(true);
            repaint();
            // Ticks every 1000 ms against a limit in milliseconds. For example, with a timeout of
            // 5, the task ends the entry on the first tick that finds more than 5000 ms elapsed.
            if (timeout > 0) {
                timer.scheduleEvery(1000, timeout * 1000);
            }
            // SHOWN is fired only after the window has been made visible.
            fireAsyncRequestEvent(
                notif, ModalDialogAsyncEvent.EventType.SHOWN);
        }
    }

    //// // updateNotificationCount /////////////////////////////////
    /**
     * Update the notification count display to indicate how many
     * notifications are queued.
     */
    private void updateNotificationCount()
    {
        // The count includes the entry on display, so the footer only speaks up when at least one
        // entry waits. A count of 3 shows Dismiss All with the count text, while a count of 1
        // hides the button and clears the text.
        int count = notifications.size();
        if (count > 1) {
            dismissAllButton.setVisible(true);
            countLabel.setText(
                i18n.getString(StringsProperties.NOTIFICATIONWINDOW_NOTIFICATIONCOUNT, String.valueOf(count)));
        } else {
            dismissAllButton.setVisible(false);
            countLabel.setText(null);
        }
    }

    //// // fireAsyncRequestEvent /////////////////////////////////
    /**
     * Fire events on all the async listeners.
     *
     * @param   notification    {@code Notification} instance
     * @param   type            type of event
     */
    private void fireAsyncRequestEvent(
        ModalDialogAsyncRequest notification,
        ModalDialogAsyncEvent.EventType type)
    {
        ModalDialogAsyncEvent e = new ModalDialogAsyncEvent(notification, type);
        // EventListenerList stores alternating class and listener pairs. Walking from the last
        // pair backwards calls the most recently added listener first, and any event type other
        // than SHOWN and DISMISSED is ignored.
        Object[] ls = listeners.getListenerList();
        for (int i = ls.length - 2; i >= 0; i -= 2) {
            if (ls[i] == ModalDialogAsyncListener.class) {
                ModalDialogAsyncListener l =
                    (ModalDialogAsyncListener)ls[i + 1];
                switch (type) {
                    case SHOWN:
                        l.dialogShown(e);
                        break;
                    case DISMISSED:
                        l.dialogDismissed(e);
                        break;
                }
            }
        }
    }

    //// // Class: ShadowedPanel //////////////////////
    private static class ShadowedPanel extends JToolBar
    {
        private GradientPaint paint;

        //// // ShadowedPanel /////////////////////////////////
        public ShadowedPanel()
        {
            setFloatable(false);
            // The top colour is the background darkened by 40 percent, and the bottom colour is
            // the background moved 40 percent toward white. For example, a background of
            // (200,200,200) gives a top of (120,120,120) and a bottom of (222,222,222).
            float factor = 0.4f;
            Color c = getBackground();
            int r = c.getRed();
            int g = c.getGreen();
            int b = c.getBlue();
            Color topColor = new Color(
                (int)(r * (1f - factor)),
                (int)(g * (1f - factor)),
                (int)(b * (1f - factor)));
            Color bottomColor = new Color(
                r + (int)((255 - r) * factor),
                g + (int)((255 - g) * factor),
                b + (int)((255 - b) * factor));
            // The gradient covers the top 7 pixels. A non-cyclic GradientPaint keeps the bottom
            // colour below that line. The colours are fixed from the background at construction.
            paint = new GradientPaint(
                0, 0, topColor, 0, 7, bottomColor);
        }

        //// // paintComponent /////////////////////////////////
        protected void paintComponent(Graphics g)
        {
            // Fills the whole area with the gradient in place of the toolbar's default background
            // painting.
            Graphics2D g2 = (Graphics2D)g;
            Dimension s = getSize();
            g2.setPaint(paint);
            g2.fillRect(0, 0, s.width, s.height);
        }
    }

    //// // Class: NotificationTimer ///////////////////////////////////////////
    private class NotificationTimer extends LightweightTimer
    {
        private NotificationTimerTask task;

        //// // NotificationTimer /////////////////////////////////
        public NotificationTimer(NotificationTimerTask task)
        {
            // Keeps the task so that scheduleEvery can reset its start time and limit before each
            // countdown.
            super((byte) 2, task);
            this.task = task;
        }

        //// // scheduleEvery /////////////////////////////////
        public void scheduleEvery(long interval, long timeout)
        {
            // The task is initialised before scheduling so that the first tick measures from the
            // moment of scheduling.
            task.init(timeout);
            super.scheduleEvery(interval);
        }
    }

    //// // Class: NotificationTimerTask ///////////////////////////////////////
    private class NotificationTimerTask implements Runnable
    {
        private long timeout;
        private long startTime;

        //// // init /////////////////////////////////
        public void init(long timeout)
        {
            this.timeout = timeout;
            this.startTime = System.currentTimeMillis();
        }

        //// // run /////////////////////////////////
        public void run()
        {
            // Runs under the queue lock, the same lock that endNotification takes.
            synchronized (notifications) {
                long now = System.currentTimeMillis();
                // Elapsed milliseconds are rounded to the nearest second for the wheel: 2600 ms
                // gives (2600+499)/1000 = 3, and 2400 ms gives 2. The entry ends only once the
                // elapsed time is strictly greater than the timeout.
                timeoutWheel.setValue((int)((now - startTime + 499) / 1000));
                if (now - startTime > timeout)
                    endNotification();
            }
        }
    }

    //// // Class: Notification /////////////////////////////////
    private class Notification implements ModalDialogAsyncRequest
    {
        /** Key the notification was queued under, or null. */
        private String key;
        private Date time;
        private Icon icon;
        private String message;
        private String explanation;
        private int timeout;

        public Notification(
            Icon icon, String message, String explanation,
            int timeout, long when)
        {
            // A when of zero or less means no timestamp, and the time label is then left blank.
            if (when > 0)
                time = new Date(when);
            else
                time = null;
            this.icon = icon;
            this.message = message;
            this.explanation = explanation;
            this.timeout = timeout;
        }

        public Date getTime()
        {
            return time;
        }

        public Icon getIcon()
        {
            return icon;
        }

        public String getMessage()
        {
            return message;
        }

        public String getExplanation()
        {
            return explanation;
        }

        public int getTimeout()
        {
            return timeout;
        }

        public void cancel()
        {
            // If this entry is on display, it ends normally: it fires DISMISSED and the window
            // advances. If it is waiting, it is dropped silently with no event, and the footer
            // count is refreshed.
            synchronized (notifications) {
                if (isShowing())
                    endNotification();
                else {
                    notifications.remove(this);
                    updateNotificationCount();
                }
            }
        }

        public boolean isCompleted()
        {
            // Completed as soon as the entry is no longer queued, whether it was dismissed,
            // cancelled or dropped by Dismiss All.
            return !notifications.contains(this);
        }

        public boolean isShowing()
        {
            synchronized (notifications) {
                // The head of the queue is the entry on display, so only that entry reports
                // showing.
                return notifications.size() != 0 &&
                    notifications.get(0) == this;
            }
        }

        public boolean isWaiting()
        {
            synchronized (notifications) {
                return notifications.size() != 0 &&
                    notifications.get(0) != this;
            }
        }
        
        public Object getResult()
        {
            return null;
        }

        public void addListener(ModalDialogAsyncListener l)
        {
            listeners.add(ModalDialogAsyncListener.class, l);
        }

        public void removeListener(ModalDialogAsyncListener l)
        {
            listeners.remove(ModalDialogAsyncListener.class, l);
        }
    }
}
