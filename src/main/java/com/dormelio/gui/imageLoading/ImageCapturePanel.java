package com.dormelio.gui.imageLoading;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Takes a picture of the screen for the whiteboard. The window holding the panel is closed before
 * the screen is taken; the picture is scaled down to fit the largest size given and kept as PNG
 * bytes.
 */
public class ImageCapturePanel extends JPanel
{
    private static I18n i18n = new I18n(ImageCapturePanel.class);

    private Window parent;
    private int maxWidth;
    private int maxHeight;
    private JButton snapButton = new JButton(i18n.getString("ImageCapturePanel.snap"));
    private byte[] imageBytes = null;
    private boolean cancelled = true;

    /**
     * @param parent the window holding the panel, closed when the screen is taken
     * @param maxWidth the largest width of the picture
     * @param maxHeight the largest height of the picture
     */
    public ImageCapturePanel(Window parent, int maxWidth, int maxHeight)
    {
        super(new BorderLayout(0, 8));
        this.parent = parent;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(new JLabel(i18n.getString("ImageCapturePanel.instructions")), BorderLayout.CENTER);
        add(snapButton, BorderLayout.SOUTH);
        snapButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                snapImage();
            }
        });
    }

    /**
     * @return whether this program may take pictures of the screen here
     */
    public static boolean canInstantiate()
    {
        return !GraphicsEnvironment.isHeadless();
    }

    /**
     * @param visible whether the panel shows its own snap button (a dialog may offer its own)
     */
    public void setButtonsVisible(boolean visible)
    {
        snapButton.setVisible(visible);
    }

    /**
     * Closes the window holding the panel and takes a picture of the whole screen.
     */
    public void snapImage()
    {
        try
        {
            if (parent != null)
                parent.setVisible(false);
            Toolkit.getDefaultToolkit().sync();
            Robot robot = new Robot();
            robot.delay(300);
            BufferedImage screen = robot.createScreenCapture(
                new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));

            double scale = Math.min(1.0, Math.min((double) maxWidth / screen.getWidth(),
                (double) maxHeight / screen.getHeight()));
            int w = Math.max(1, (int) (screen.getWidth() * scale));
            int h = Math.max(1, (int) (screen.getHeight() * scale));
            BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            picture.getGraphics().drawImage(screen.getScaledInstance(w, h, Image.SCALE_SMOOTH),
                0, 0, null);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", out);
            imageBytes = out.toByteArray();
            cancelled = false;
        }
        catch (Exception ex)
        {
            Debug.exception(this, "snapImage", ex, true);
            cancelled = true;
        }
    }

    /**
     * @return whether no picture was taken
     */
    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * @return the picture as PNG bytes, or null
     */
    public byte[] getImageBytes()
    {
        return imageBytes;
    }

    /**
     * @return the file name the picture is known by
     */
    public String getCaptureName()
    {
        return i18n.getString("ImageCapturePanel.captureName") + ".png";
    }
}
