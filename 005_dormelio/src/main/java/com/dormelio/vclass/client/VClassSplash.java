/*
 * Borderless startup window that shows the branding splash image above a progress bar, placed by
 * centering the image on the screen. setProgress may be called from other threads: it wraps the
 * bar update in a Runnable handed to Debug.swingInvokeLater.
 */
package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class VClassSplash extends JWindow
{
    /**
     * Strings owned by this class, such as the initializing text, come from its own resources. The
     * splash image comes from the branding resources passed in.
     */
    I18n i18n = new I18n(this);
    I18n branding = null;

    JLabel label = new JLabel();
    Border border;
    JProgressBar progress = new JProgressBar();
    JPanel panel = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();

    public VClassSplash(I18n branding)
    {
        this.branding=branding;
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            Debug.exception(this, "VClassSplash", e, true);
        }
    }

    private void jbInit() throws Exception
    {
        ImageIcon image = branding.getIcon("VClassSplash.image");
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        // Only the icon size is used: a 1024 by 768 screen and a 400 by 300 image give x=312 and
        // y=234.
        int x = (screen.width-image.getIconWidth())/2;
        int y = (screen.height-image.getIconHeight())/2;

        border = BorderFactory.createBevelBorder(BevelBorder.RAISED,
            Color.lightGray, Color.lightGray, new Color(93, 93, 93),
            new Color(134, 134, 134));

        panel.setBorder(border);
        label.setIcon(image);
        progress.setString(i18n.getString("VClassSplash.initializing"));
        progress.setStringPainted(true);
        panel.setLayout(borderLayout2);

        getContentPane().add(panel, BorderLayout.CENTER);
        panel.add(progress, BorderLayout.SOUTH);
        panel.add(label, BorderLayout.CENTER);

        pack();

        // Position is applied after pack so the packed width and height are kept.
        setBounds(x,y,getBounds().width,getBounds().height);
    }

    /**
     * Parameters are final because the anonymous Runnable captures them.
     */
    public void setProgress(final int at, final int max, final String msg)
    {
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                if(progress.getMinimum()!=0)
                    progress.setMinimum(0);

                // Maximum is set before value because JProgressBar's model clamps the value into
                // its range: with a current maximum of 3, setting value 5 first would stick at 3.
                if(progress.getMaximum()!=max)
                    progress.setMaximum(max);

                if(progress.getValue()!=at)
                    progress.setValue(at);

                // A null msg keeps the current text, and the string is replaced only when it
                // differs.
                if(msg!=null && !msg.equals(progress.getString()))
                {
                    progress.setString(msg);
                    progress.setStringPainted(true);
                }
            }
        });
    }
}
