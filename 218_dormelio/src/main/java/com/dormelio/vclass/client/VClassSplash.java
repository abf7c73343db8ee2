package com.dormelio.vclass.client;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Splash window exposed to users during application startup. This dialog has an
 * image specified in the <code>"VClassSplash.image"</code> branding key. In
 * addition, there are optional <code>"splash"</code> keys in the branding
 * options that can be used to place the version string and edition string
 * that will be rendered automatically on the image.
 *
 */
public class VClassSplash
    extends JWindow
{
    /** i18n translator */
    private I18n i18n = I18n.create(this);

    /** Progress bar showing startup progress */
    private JProgressBar progressBar = new JProgressBar();

    /** Label describing progress */
    private JLabel progressLabel = new JLabel();

    /** Position of version text or <code>null</code> if none specified */
    private Point versionPosition;

    /** Edition label */
    private String editionText;

    /** Position of edition text */
    private Point editionPosition;

    /**
     * Create new instance.
     *
     * @param   branding    Branding translator.
     * @param   options     Branding options.
     */
    public VClassSplash(I18n branding, Map options)
    {
        JPanel content = (JPanel) getContentPane();

        content.setLayout(new BorderLayout());

        // The one-pixel grey border is added for every OS value except 202.
        if (Platform.getOS() != 202)
        {
            content.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
        }

        // The option is read as "x,y" in image pixels, for example "30,180". If it is missing or
        // malformed, no version text is drawn.
        String pos = (String) options.get("splash.versionPosition");

        if (pos != null)
        {
            int comma = pos.indexOf(',');

            // Both sides of the comma must be non-empty. Spaces make parseInt fail, and the
            // position is then ignored.
            if ((comma > 0) && (comma < (pos.length() - 1)))
            {
                try
                {
                    int x = Integer.parseInt(pos.substring(0, comma));
                    int y = Integer.parseInt(pos.substring(comma + 1));

                    versionPosition = new Point(x, y);
                }

                catch (NumberFormatException ex)
                {
                    // Ignore...
                }
            }
        }

        try
        {
            // Without a VClass.edition key, editionText stays null and the edition text is never
            // painted.
            editionText = branding.getStringLegacy("VClass.edition");
        }

        catch (MissingResourceException ex)
        {
            // Ignore...
        }

        pos = (String) options.get("splash.editionPosition");

        if (pos != null)
        {
            int comma = pos.indexOf(',');

            if ((comma > 0) && (comma < (pos.length() - 1)))
            {
                try
                {
                    int x = Integer.parseInt(pos.substring(0, comma));
                    int y = Integer.parseInt(pos.substring(comma + 1));

                    editionPosition = new Point(x, y);
                }

                catch (NumberFormatException ex)
                {
                    // Ignore...
                }
            }
        }

        // The label paints the splash image first and then overlays the version and edition text.
        // The text's y coordinate is its baseline.
        JLabel image = new JLabel(branding.getIcon("VClassSplash.image"))
        {
            private String versionText = i18n.getString(StringsProperties.VCLASSABOUT_VERSION);
            private Font versionFont = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 12f);
            private Color versionForeground = Color.BLACK;

            private Font editionFont = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 18f);
            private Color editionForeground = Color.WHITE;

            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);

                if (versionPosition != null)
                {
                    g.setColor(versionForeground);
                    g.setFont(versionFont);
                    g.drawString(versionText, versionPosition.x, versionPosition.y);
                }

                if ((editionText != null) && (editionPosition != null))
                {
                    g.setColor(editionForeground);
                    g.setFont(editionFont);
                    g.drawString(editionText, editionPosition.x, editionPosition.y);
                }
            }
        };

        content.add(image, BorderLayout.CENTER);

        JPanel panel = new JPanel(new BorderLayout(6, 6));

        panel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(progressLabel, BorderLayout.SOUTH);
        content.add(panel, BorderLayout.SOUTH);

        progressLabel.setText(i18n.getString(StringsProperties.VCLASSSPLASH_INITIALIZING));

        // The window must be packed first so getSize() returns its real size for centring.
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();

        // This centres the window on the screen. A 500x300 window on a 1920x1080 screen goes to
        // (710, 390).
        setLocation((screenSize.width - size.width) / 2,
            (screenSize.height - size.height) / 2);
    }

    /**
     * Update the display of the progress meter.
     *
     * @param   value       Progress value.
     * @param   maximum     Maximum progress value.
     * @param   message     Status message.
     */
    public void setProgress(final int value, final int maximum, final String message)
    {
        // On the event thread, the window is painted straight away through getGraphics(). A
        // repaint request would wait until the busy startup work on that thread returned.
        if (SwingUtilities.isEventDispatchThread())
        {
            setProgressImpl(value, maximum, message);

            Graphics g = getGraphics();

            // getGraphics() returns null before the window is displayable, and then the immediate
            // paint is skipped.
            if (g != null)
            {
                paint(g);
                g.dispose();
            }
        }

        else
        {
            // From other threads, the update is queued and appears whenever the event thread
            // reaches it. No immediate paint is forced.
            SwingRunnerSupport.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        setProgressImpl(value, maximum, message);
                    }
                });
        }
    }

    /**
     * Implementation of setProgress.
     *
     * @param   value       Progress value.
     * @param   maximum     Maximum progress value.
     * @param   message     Status message.
     */
    private void setProgressImpl(int value, int maximum, String message)
    {
        // Each property is set only when it differs, which avoids needless change events and
        // repaints.
        if (progressBar.getMinimum() != 0)
        {
            progressBar.setMinimum(0);
        }

        // The maximum is set before the value so the value is not clamped to the old range. For
        // example, a value of 80 would be cut to 50 if the old maximum were 50.
        if (progressBar.getMaximum() != maximum)
        {
            progressBar.setMaximum(maximum);
        }

        if (progressBar.getValue() != value)
        {
            progressBar.setValue(value);
        }

        // A null message leaves the current label text unchanged.
        if ((message != null) && !message.equals(progressLabel.getText()))
        {
            progressLabel.setText(message);
        }
    }
}
