/*
 * Builds a two-tab About dialog: one tab shows a branding image with optional version and edition
 * text painted over it at coordinates from the branding options, and the other shows generated
 * HTML listing the product, components, libraries, operating system, JVM and, optionally, server
 * versions. The constructor parses the "x,y" position options, reads the edition text and builds
 * both tabs. On its first call, show() packs the dialog and sets negative insets so the window
 * closes around the image. createInformationHTML uses color2html and fold, and links in the
 * information pane open in a browser, with an error dialog if that fails.
 */
package com.dormelio.vclass.client;

import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.dormelio.util.browser.BrowserUtil;
import com.dormelio.util.log.LogSupport;
import com.dormelio.vclass.VClassFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * About dialog. This dialog explicitly is scaled to the dimensions of the
 * background image specified in the <code>"VClassAbout.aboutImage"</code>
 * branding key so that usage is completely hassle free - just change the image
 * and this class will do the right thing automatically.
 *
 */
public class VClassAbout
    extends EasyDialog
{

    /** Hex digits */
    private static final String HEX = "0123456789ABCDEF";

    /** i18n translator */
    private I18n i18n = I18n.create(this);

    /** Big icon */
    private JLabel image;

    /** "About" tab */
    private Component aboutTab;

    /** Position of version text or <code>null</code> if none specified */
    private Point versionPosition;

    /** Edition label */
    private String editionText;

    /** Position of edition text */
    private Point editionPosition;

    /** Have we been shown yet? */
    private boolean shown = false;

    /**
     * Create new instance.
     *
     * @param   parent      Parent window.
     * @param   branding    Branding I18n translator.
     * @param   options     Branding options.
     */
    public VClassAbout(Frame parent, I18n branding, Map options, String serverVersions)
    {
        super(parent, "");

        // The superclass gets an empty title because the real title comes from the branding
        // translator, which is only usable once the constructor body runs.
        setTitle(branding.getStringLegacy("VClassAbout.title"));
        // Hiding rather than disposing keeps the instance and its computed size for later show()
        // calls, which the shown flag relies on.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        // The option holds "x,y" in image pixels; for example, "20,140" gives comma=2, x=20 and
        // y=140. A null option leaves versionPosition null, so no version text is painted.
        String pos = (String) options.get("about.versionPosition");

        if (pos != null)
        {
            int comma = pos.indexOf(',');

            // A position is accepted only with text on both sides of the comma, so ",5" and "5,"
            // are skipped. Parts that are not numbers, such as "a,b" or "12, 40" (parseInt does
            // not trim the space), throw NumberFormatException, which is swallowed and leaves the
            // position null.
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
            // If the key is missing, editionText stays null and the edition is never drawn, even
            // when a position is configured.
            editionText = branding.getStringLegacy("VClass.edition");
        }

        catch (MissingResourceException ex)
        {
            // Ignore...
        }

        // Parsed by the same rules as the version position above.
        pos = (String) options.get("about.editionPosition");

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

        JTabbedPane tp = new JTabbedPane(SwingConstants.TOP);

        setContent(tp);

        // The anonymous label reads versionPosition, editionText and editionPosition from the
        // enclosing dialog at paint time; these must be set before this point, and they are.
        image = new JLabel(branding.getIcon("VClassAbout.aboutImage"))
        {
            private String versionText = i18n.getString(StringsProperties.VCLASSABOUT_VERSION);
            // Both fonts are derived from the look-and-feel label font: bold 12pt for the version
            // and bold 18pt for the edition.
            private Font versionFont = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 12f);
            private Color versionForeground = Color.BLACK;

            private Font editionFont = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 18f);
            private Color editionForeground = Color.WHITE;

            protected void paintComponent(Graphics g)
            {
                // The icon is painted first so the text lands on top of the image; drawString
                // treats y as the text baseline.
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

        // aboutTab is kept in a field because show() converts the image bounds relative to this
        // panel.
        aboutTab = createAboutTab(image);

        tp.addTab(i18n.getString(StringsProperties.VCLASSABOUT_ABOUTTAB), aboutTab);

        tp.addTab(i18n.getString(StringsProperties.VCLASSABOUT_INFOTAB), createInformationTab(serverVersions));
    }

    /**
     * Called to display this dialog.
     */
    public void show()
    {
        // The resize is done only once; later calls skip straight to super.show() with the size
        // already fixed.
        if (!shown)
        {
            shown = true;

            // Make the dialog exactly fit the image.

            setInsets(null);
            // Packing with no insets first gives a natural layout, so the image's real bounds
            // inside the tab are known.
            pack();

            JRootPane root = getRootPane();
            Rectangle  bounds = image.getBounds();

            // Turns the image rectangle from aboutTab coordinates into root-pane coordinates so it
            // can be compared with the root bounds.
            bounds = SwingUtilities.convertRectangle(aboutTab, bounds, root);

            Rectangle rootBounds = root.getBounds();
            // Insets are top, left, bottom, right. Top stays 0 so the tab strip stays visible, and
            // the others are the negated gaps between the image and the root edges. For example, a
            // root of 400x300 at (0,0) with the image at (10,40) sized 380x240 gives left -10,
            // bottom -(300-280)=-20 and right -(400-390)=-10.
            Insets    ins =
            new Insets(
                0,
                -bounds.x,
                -((rootBounds.y + rootBounds.height)
                    - (bounds.y + bounds.height)
                    - rootBounds.y),
                -((rootBounds.x + rootBounds.width)
                    - (bounds.x + bounds.width)
                    - rootBounds.x));

            setInsets(ins);
            // The second pack lays the dialog out again with the negative insets applied.
            pack();
        }

        super.show();
    }

    /**
     * Creates the aboutTab tab.
     *
     * @param image Image label to place in the dialog.
     *
     * @return Tab component.
     */
    private Component createAboutTab(JLabel image)
    {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(image, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Creates the information tab.
     *
     * @return Information tab component.
     */
    private Component createInformationTab(String serverVersions)
    {
        JTextPane tp = new JTextPane();

        // Set up the texxt pane

        tp.setContentType("text/html");
        // Swing editor panes fire hyperlink events only when they are not editable, so this line
        // is needed for the listener below to work.
        tp.setEditable(false);
        tp.setMargin(new Insets(0, 10, 0, 10));

        tp.addHyperlinkListener(new HyperlinkListener()
            {
                public void hyperlinkUpdate(HyperlinkEvent e)
                {
                    HyperlinkEvent.EventType type = e.getEventType();

                    // Only clicks act; ENTERED and EXITED events from hovering are ignored.
                    if (type.equals(HyperlinkEvent.EventType.ACTIVATED))
                    {
                        String url = e.getURL().toString();

                        try
                        {
                            // Any Throwable from launching the browser is caught, and the user
                            // sees an error dialog naming the URL instead of an exception on the
                            // event thread.
                            BrowserUtil.gotoURL(url);
                        }

                        catch (Throwable t)
                        {
                            ModalDialog.showMessageDialog((JComponent) e.getSource(),
                                i18n.getString(StringsProperties.VCLASSABOUT_CANTLAUNCHBROWSER,
                                    url),
                                i18n.getString(StringsProperties.VCLASSABOUT_CANTLAUNCHTITLE),
                                JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            });

        // Set the HTML

        Color bg = tp.getBackground();
        // The HTML is styled with the pane's own colors and font, so the generated page matches
        // the current look and feel.
        Color fg = tp.getForeground();
        Font  f = tp.getFont();

        tp.setText(createInformationHTML(bg, fg, f.getName(), f.getSize(), serverVersions));

        // Moving the caret to offset 0 after setText keeps the scroll pane at the top of the page.
        tp.getCaret().setDot(0);

        // Return a scroll pane

        JScrollPane sp =
            new JScrollPane(
                tp,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // The small preferred size stops this tab from widening the tabbed pane, so the image tab
        // alone sets the dialog's size.
        sp.setPreferredSize(new Dimension(100, 100));
        sp.setBorder(BorderFactory.createEmptyBorder());

        return sp;
    }

    /**
     * Creates HTML text for the information tab.
     *
     * @param background Background color.
     * @param foreground Foreground color.
     * @param fontName   Font name.
     * @param fontSize   Font size.
     *
     * @return HTML text.
     */
    private String createInformationHTML(
        Color background,
        Color foreground,
        String fontName,
        int fontSize,
        String serverVersions)
    {
        // Gather some information

        VersionManager verMgr = VersionManager.getInstance();
        String         pName = verMgr.getProductName();
        String         pVer = verMgr.getProductVer();

        // Generate the HTML in reasonably clean fashion

        StringBuffer html = new StringBuffer();

        html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">\n");
        html.append("<html>\n");
        html.append("<head>\n");
        html.append("<title>Information</title>\n");
        html.append("<style>\n");
        html.append("<!--\n");
        // The CSS body rule carries the foreground and background as #RRGGBB strings from
        // color2html.
        html.append(
            "body { color: " + color2html(foreground) + ";\n");
        html.append(
            "background-color: " + color2html(background) + ";\n");
        html.append(
            "font-family: \"" + fontName + "\",sans-serif;\n");
        html.append(
            "font-size: " + fontSize + "pt;}\n");
        html.append("-->\n");
        html.append("</style>\n");
        html.append("</head>\n");
        html.append("<body>\n");
        html.append("<p><b>" + pName + " " + pVer + "</b></p>\n");
        html.append("<p>" + fold(verMgr.getCopyrights()) + "</p>\n");
        html.append("<p><b>" + i18n.getString(StringsProperties.VCLASSABOUT_COMPONENTHDR) + "</b></p>\n");
        html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\">\n");

        // Components

        Iterator compIterator = verMgr.componentIterator();

        // Each component gets one row: a 20px spacer, its name in bold, a 10px gap and its version
        // string.
        while (compIterator.hasNext())
        {
            String comp = (String) compIterator.next();
            String ver = verMgr.getVersionString(comp);

            html.append("<tr>\n");
            html.append("<td width=\"20\"></td>");
            html.append("<td><b>" + comp + "</b></td>\n");
            html.append("<td width=\"10\"></td>");
            html.append("<td>" + ver + "</td>");
            html.append("</tr>\n");
        }

        html.append("</table>\n");

        // Libraries

        boolean hasLibs = false;

        Iterator libIterator = verMgr.libraryIterator();

        while (libIterator.hasNext())
        {
            // hasLibs makes the library header and outer table appear once, and only when there is
            // at least one library; the check at 431 closes that table under the same condition.
            if (!hasLibs)
            {
                hasLibs = true;
                html.append("<p><b>" + i18n.getString(StringsProperties.VCLASSABOUT_LIBRARYHDR) + "</b></p>\n");
                html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\">\n");
            }

            String lib = (String) libIterator.next();
            String ver = verMgr.getVersionString(lib);

            html.append("<tr>\n");
            html.append("<td width=\"20\"></td>\n");
            html.append("<td>\n");
            html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
            html.append("<tr>\n");
            html.append("<td><b>");

            boolean hasURL = verMgr.hasInfoURL(lib);

            // A library with an info URL gets its name wrapped in an anchor, so clicking it
            // reaches the hyperlink listener set up in createInformationTab.
            if (hasURL)
            {
                html.append("<a href=\"" + verMgr.getInfoURL(lib) + "\">");
            }

            html.append(lib);

            if (hasURL)
            {
                html.append("</a>");
            }

            html.append("</b> " + ver + "</td>\n");
            html.append("</tr>\n");

            if (verMgr.hasCopyright(lib))
            {
                html.append("<tr>\n");
                html.append("<td>" + verMgr.getCopyright(lib) + "</td>\n");
                html.append("</tr>\n");
            }

            html.append("</table>\n");
            html.append("</td>\n");
            html.append("</tr>\n");
        }

        if (hasLibs)
        {
            html.append("</table>\n");
        }

        // Operating system

        html.append("<p><b>" + i18n.getString(StringsProperties.VCLASSABOUT_OS) + "</b></p>");
        html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\">\n");
        html.append("<tr>\n");
        html.append("<td width=\"20\"></td>\n");
        html.append("<td>" + Platform.getInfo() + "</td>\n");
        html.append("</tr>\n");
        html.append("</table>\n");

        // Java virtual machine information

        html.append("<p><b>" + i18n.getString(StringsProperties.VCLASSABOUT_JVM) + "</b></p>");
        html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\">\n");
        html.append("<tr>\n");
        html.append("<td width=\"20\"></td>\n");
        html.append("<td>" + Platform.getJavaInfo() + "</td>\n");
        html.append("</tr>\n");
        html.append("</table><br>\n");

        // The server section appears only when the flag is on and the constructor was given a
        // non-null serverVersions string.
        if (VClassFlags.SHOW_SERVER_VERSION.show() && serverVersions != null)
        {
            html.append("</table><br>\n");

            html.append("<p><b>" + i18n.getString(StringsProperties.VCLASSABOUT_SERVER_VERSION_HEADER) + "</b></p>\n");

            // The first line becomes a paragraph, and the loop starts at index 2, so the second
            // line is never shown. An empty string still yields one element, so strings[0] exists.
            String[] strings = serverVersions.split("\n");
            html.append("<p>" + strings[0] + "</p>\n");
            html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\">\n");

            for (int index = 2; index < strings.length; index++)
            {
                String string = strings[index];
                // Splitting on single spaces keeps empty tokens, so "core   1.4.2" gives
                // ["core","","","1.4.2"], with name "core" and version "1.4.2" taken from the
                // first and last entries. Lines with a single token or blank lines give length 1
                // and are skipped.
                String myLine[] = string.trim().split(" ");

                if(myLine.length > 1)
                {
                    html.append("<tr>");
                    html.append("<td width=\"20\"></td>");
                    html.append("<td><b>" + myLine[0] + "</b></td>\n");
                    html.append("<td width=\"10\"></td>");
                    html.append("<td>" + myLine[myLine.length - 1] + "</td>");
                    html.append("</tr>\n");
                }
            }
            html.append("</table>\n");
        }

        // Done

        html.append("</body>\n");
        html.append("</html>\n");

        // With the ABOUT flag on, the full generated HTML is logged.
        if (VClassFlags.ABOUT.show())
        {
            LogSupport.message(this, "jbInit",
                "About box HTML:\n" + html.toString());
        }

        return html.toString();
    }

    /**
     * Returns a hex string corresponding to a color object. The red, green,
     * and blue values are represented in the format '#RRGGBB'.
     *
     * @param   color       Color to convert.
     *
     * @return  Hex-formatted color value.
     */
    private static String color2html(Color color)
    {
        // The capacity of 7 fits '#' plus six hex digits.
        StringBuffer sb = new StringBuffer(7);

        sb.append('#');

        int rgb = color.getRGB();

        // The shifts 20, 16, 12, 8, 4 and 0 read six nibbles from bits 23 to 0, which drops the
        // alpha byte. For example, Color(255,128,0) has getRGB() 0xFFFF8000, which yields F, F, 8,
        // 0, 0, 0, or "#FF8000".
        for (int i = 20; i >= 0; i -= 4)
        {
            int h = (rgb >> i) & 0x0F;

            sb.append(HEX.charAt(h));
        }

        return sb.toString();
    }

    /**
     * Inserts a line break and indentation after every comma in a string.
     *
     * @param text Text to fold.
     *
     * @return Folded text.
     */
    private static String fold(String text)
    {
        StringBuffer folded = new StringBuffer();

        int off = 0;
        int comma = 0;

        // Each pass copies the text up to and including the next comma, appends a newline and four
        // spaces, and resumes after the comma. "A, B" becomes "A,\n     B", keeping the original
        // space, and text without commas comes back unchanged.
        while ((comma = text.indexOf(',', off)) >= 0)
        {
            folded.append(text.substring(off, comma + 1));
            folded.append("\n    ");

            off = comma + 1;
        }

        // Appends whatever follows the last comma, or the whole text if none was found; an empty
        // input returns an empty string.
        folded.append(text.substring(off));

        return folded.toString();
    }
}
