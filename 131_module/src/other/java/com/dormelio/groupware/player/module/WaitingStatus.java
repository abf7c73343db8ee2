package com.dormelio.groupware.player.module;

import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.border.Border;

/**
 * This class implements a pop-up window that will be displayed when playback
 * is waiting for additional stream data, possibly suspended.
 */

@SuppressWarnings("serial")
public class WaitingStatus extends JWindow {
    /**
     * Localizable resources specific to this class
     */
    private I18n i18n = new I18n(this);

    // the parts
    private JLabel statusMsg = new javax.swing.JLabel();
    private JProgressBar progressBar = new javax.swing.JProgressBar();
    /**
     * Used only as the argument of the status message.
     */
    private String host;

    /** Current state (loading or resuming) */
    private boolean resuming;

    /**
     * Create status window for given host with the given parent.
     *
     * @param parent parent frame
     * @param host   host name to display in the status message
     */
    public WaitingStatus(Frame parent, String host) {
        super(parent);
        this.host = host;
    }

    /**
     * Update the message that will be displayed in the status dialog.
     */
    public void setResuming(boolean flag) {
        // resuming starts false, matching the start message set by init(), so a first call with
        // false changes nothing. Skipping unchanged flags avoids resizing and re-centering on
        // every status update.
        if (resuming == flag) {
            return;     // nothing to do
        }

        resuming = flag;

        String key = resuming
                ? "PlayerModule.loadingFromHostResume"
                : "PlayerModule.loadingFromHostStart";

        statusMsg.setText(toHtml(i18n.getString(key, host)));
        // Resize before centering, because center() uses the current size.
        setSize(getPreferredSize());
        center();
    }

    private Border createBorder() {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));


    }

    /**
     * The html wrapper makes the JLabel honour the line breaks.
     */
    private String toHtml(String text) {
        StringBuffer sb = new StringBuffer();

        sb.append("<html>");
        sb.append(replace(text, "\n", "<br>"));
        sb.append("</html>");

        return sb.toString();
    }

    /**
     * StringTokenizer treats each character of target as a delimiter and drops empty tokens. Every
     * piece, including the last, gets the replacement: "a\n\nb" becomes "a<br>b<br>".
     */
    private Object replace(String text, String target, String replacement) {
        StringTokenizer st = new StringTokenizer(text, target);
        StringBuffer sb = new StringBuffer();

        while (st.hasMoreTokens()) {
            sb.append(st.nextToken());
            sb.append(replacement);
        }

        return sb.toString();
    }

    /**
     * Each call adds another parent listener. The parent must exist, since centering and the
     * listener both use it.
     */
    public void init() {
        ((JPanel)getContentPane()).setBorder(createBorder());

        // Add the status label
        statusMsg.setText(toHtml(i18n.getString("PlayerModule.loadingFromHostStart", host)));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(statusMsg, BorderLayout.CENTER);

        // Add the progress bar
        progressBar.setIndeterminate(true);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(progressBar, BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(panel, BorderLayout.SOUTH);
        // Sizing must come before center(), which works from the window's own size.
        setSize(getPreferredSize());
        listenToParentMoves();
        center();
    }

    private void listenToParentMoves() {
        getParent().addComponentListener(new WaitingStatusParentListener(this));
    }

    /**
     * Centers this window on the parent.
     */
    final void center() {
        // Aligns this window's centre with the parent's centre, in the parent's coordinate space
        // as returned by getLocation.
        Point c = new Point();
        Point p = getParent().getLocation();

        c.x = (p.x + getParent().getWidth() / 2) - (getWidth() / 2);
        c.y = (p.y + getParent().getHeight() / 2) - (getHeight() / 2);

        setLocation(c);
    }
}
