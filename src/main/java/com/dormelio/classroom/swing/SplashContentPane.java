package com.dormelio.classroom.swing;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.gui.component.MarqueeScroller;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;

/**
 * Splash screen content: a white left half with logo and version, and a dark
 * right half with a logo and scrolling copyright text.
 */
public class SplashContentPane extends JPanel
{

    private VersionManager versionManager;

    static public final int LOADING_STEP = 5;

    static public final Color BACKGROUND = new Color(0x60, 0x60, 0x62);
    static public final Color FONT_LABEL_COLOR = new Color(0x81, 0x81, 0x81);
    static public final Color FONT_COLOR = new Color(0xe5, 0xe5, 0xe5);
    static public final Color PURPLE = new Color(0x78, 0x23, 0x90);

    protected JLabel progressLabel;

    protected JPanel left;
    protected JPanel right;
    public JButton button;
    I18n branding;

    @Inject
    public SplashContentPane(VersionManager versionManager,
                             BrandingI18nProvider brandingProvider)
    {
        this.versionManager = versionManager;
        // Branding and the version manager must be set before the inner panels are built, because
        // their constructors read both.
        this.branding = brandingProvider.get();
        setLayout(new java.awt.BorderLayout());
        // The pane is a fixed 583x280; each half sets its own preferred width inside it.
        setSize(new Dimension(583, 280));

        left = new LeftPanel();
        right = new RightPanel();

        // Only WEST and EAST are filled, so the halves keep their preferred widths and the center
        // stays empty.
        add(left, java.awt.BorderLayout.WEST);
        add(right, java.awt.BorderLayout.EAST);
    }

    public void setInitialFocus()
    {
    }

    class LeftPanel extends JPanel
    {
        public LeftPanel()
        {
            setLayout(new java.awt.BorderLayout());
            setPreferredSize(new Dimension(254, 250));
            setBackground(Color.WHITE);

            // The version text sits centered below the left-hand logo, 10 pixels under it, per the
            // positions set below.
            JLabel top = new JLabel("Version " + versionManager.getProductVer(),
                                    branding.getIcon(BrandingI18nProvider.Values.SPLASH_LOGO_LH),
                                    SwingConstants.CENTER);
            top.setBorder(BorderFactory.createEmptyBorder(17, 10, 0, 0));
            top.setLayout(new java.awt.BorderLayout());
            top.setSize(new Dimension(254, 90));
            top.setOpaque(false);
            top.setIconTextGap(10);
            top.setVerticalTextPosition(SwingConstants.BOTTOM);
            top.setHorizontalTextPosition(SwingConstants.CENTER);
            top.setFont(new Font("Arial", Font.PLAIN, 11));
            top.setForeground(SplashContentPane.FONT_LABEL_COLOR);
            add(top, java.awt.BorderLayout.NORTH);
        }
    }

    class RightPanel extends JPanel
    {
        public RightPanel()
        {
            setLayout(new java.awt.BorderLayout());
            setBackground(BACKGROUND);

            Dimension minDimension = new Dimension(322, 100);
            //These values are static because swing does not render accurately
            //size to the text passed to it.

            //right half components
            setPreferredSize(new Dimension(332, 100));
            JLabel rectangle = new JLabel();  //purple rectangle
            rectangle.setOpaque(true);
            rectangle.setBackground(SplashContentPane.PURPLE);
            rectangle.setPreferredSize(new Dimension(100, 15));

            JPanel rectangle_holder = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            rectangle_holder.add(rectangle);
            rectangle_holder.setOpaque(false);

            JLabel picLabel = //branding logo
              new JLabel(branding.getIcon(BrandingI18nProvider.Values.SPLASH_LOGO_RH));

            picLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

            //The copyright text is presented in this text area
            JTextArea copy = new JTextArea(versionManager.getHtmlCopyrights());

            //make it so screen readers don't read the text area
            copy.getAccessibleContext().setAccessibleName("");
            copy.getAccessibleContext().setAccessibleDescription("");

            //hack: needs these sizes to fool swing into rendering text area larger
            copy.setPreferredSize(minDimension);
            copy.setSize(minDimension);

            // Font, wrapping and border must be in place before the text is measured.
            copy.setFont(new Font("Arial", Font.PLAIN, 10));
            copy.setWrapStyleWord(true);
            copy.setLineWrap(true);
            copy.setBorder(BorderFactory.createEmptyBorder(0, 22, 30, 20));

            try
            {
                //this's how to know how much space text area needs show all text
                Rectangle r = copy.modelToView(copy.getDocument().getLength());
                // modelToView at the document length gives the caret box after the last character,
                // so r.y + r.height is the bottom of the last line.
                int hFactor = 0;

                // Protect against text that fits in the view, but doesn't
                // seem to be rendered, (due to padding).
                if (r.y >= r.height)
                    hFactor = 220;

                // The width stays at 322 and only the height follows the text. For example, with
                // r.y = 84 and r.height = 12 the height is 84 + 12 + 220 = 316.
                Dimension d = new Dimension(minDimension.width,
                                            r.y + r.height + hFactor);
                copy.setPreferredSize(d);
            }
            catch (BadLocationException e)
            {
                // If measuring fails, the preferred size stays at minDimension, 322x100.
                LogSupport.message(this, "after modelToView ", Debug.getStackTrace(e));
            }

            //properties
            copy.setFont(new Font("Arial", Font.PLAIN, 10));
            copy.setForeground(SplashContentPane.FONT_COLOR);
            copy.setEditable(false);
            copy.setWrapStyleWord(true);
            copy.setLineWrap(true);

            copy.setOpaque(true);
            copy.setBackground(BACKGROUND);

            //vertically scrolling marquee for the copyright text
            MarqueeScroller scroller = new MarqueeScroller();
            // The marquee scrolls vertically, so copy's measured height, not its width, governs
            // how much text passes through the 160-pixel window.
            scroller.setScrollOrientationHorizontal(false);

            scroller.setScrollingContent(copy);

            scroller.setPreferredSize(new Dimension(320, 160));
            scroller.setOpaque(true);
            scroller.setBackground(SplashContentPane.BACKGROUND);
            scroller.setBorder(BorderFactory.createEmptyBorder(25, 0, 15, 0));
            // The text area's own border adds 30 pixels of space after the last line, inside the
            // scroller's 25/15 top and bottom border.
            copy.setBorder(BorderFactory.createEmptyBorder(0, 22, 30, 20));

            //add components to Panel
            add(rectangle_holder, java.awt.BorderLayout.NORTH);
            add(picLabel, java.awt.BorderLayout.CENTER);
            add(scroller, java.awt.BorderLayout.SOUTH);
        }
    }
}
