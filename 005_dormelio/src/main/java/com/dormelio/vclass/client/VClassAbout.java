package com.dormelio.vclass.client;

import com.dormelio.platform.Platform;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;

/**
 * The VClassAbout class provides a minimal "about" dialog box for VClass.
 * It depends on the supplied branding resources for proper presentation.
 */
public class VClassAbout extends JDialog implements HyperlinkListener {
  /**
   * Holds the dialog's own messages, separate from branding; it is package-visible, and
   * InfoListener reads it for its error dialog.
   */
  I18n i18n = new I18n(this);

  private I18n branding = null;
  private ImageIcon banner = null;
  private ImageIcon body = null;
  private VersionManager verMgr = VersionManager.getInstance();
  private MutableAttributeSet style = new SimpleAttributeSet();

  private JPanel aboutBox = new JPanel();
  private JLabel logoLabel = new JLabel();
  private JLabel poweredByLabel = new JLabel();
  private HTMLDocument doc = new HTMLDocument();
  private JScrollPane aboutScroller = new JScrollPane();
  private JTextPane aboutText = new JTextPane();
  private Border border1;
  private Border border2;
  private Border border3;
  private BorderLayout borderLayout1 = new BorderLayout();

  /**
   * Creates a new VClassAbout instance.
   *
   * @param parent   the parent frame for the about box window
   * @param branding the branding resources used for images, colors and title
   */
  public VClassAbout(Frame parent, I18n branding) {
    // false makes the dialog non-modal.
    super(parent, false);
    this.branding = branding;
    banner = branding.getIcon("VClassAbout.aboutTop");
    body = branding.getIcon("VClassAbout.aboutLeft");
    // Window events are enabled so that processWindowEvent receives WINDOW_CLOSING.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    } catch (Exception e) {
      // A setup failure is reported here rather than thrown, so the constructor still returns a
      // dialog, possibly only partly filled.
      Debug.exception(this, "VClassAbout", e, true);
    }
  }

  //Component initialization
  private void jbInit() throws Exception {
    String pName = verMgr.getProductName();
    String pVer = verMgr.getVersionString(null);

    // The branding integers are used as packed RGB; new Color(int) ignores any alpha byte, so
    // 0xFF336699 and 0x336699 give the same color.
    int bgRGB = branding.getInt("VClassAbout.background");
    int fgRGB = branding.getInt("VClassAbout.foreground");
    Color bg = new Color(bgRGB);
    Color fg = new Color(fgRGB);
    Color brt = bg.brighter();
    Color drk = bg.darker();
    // border3 puts a 5-pixel matte in the background color outside a lowered bevel shaded from
    // lighter and darker versions of that color.
    border1 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,brt,drk);
    border2 = BorderFactory.createMatteBorder(5,5,5,5,bg);
    border3 = BorderFactory.createCompoundBorder(border2, border1);

    StyleConstants.setFontFamily(style, "SansSerif");
    StyleConstants.setBold(style, true);
    StyleConstants.setFontSize(style, 12);

    setTitle(branding.getString("VClassAbout.title"));
    setResizable(false);
    aboutBox.setLayout(borderLayout1);
    logoLabel.setIcon(banner);
    logoLabel.setIconTextGap(0);
    poweredByLabel.setIcon(body);
    poweredByLabel.setIconTextGap(0);
    aboutScroller.getViewport().setBackground(Color.white);
    aboutText.setStyledDocument(doc);
    aboutBox.setBackground(bg);
    getContentPane().add(aboutBox, null);
    aboutBox.add(logoLabel, BorderLayout.NORTH);
    aboutBox.add(poweredByLabel, BorderLayout.WEST);
    aboutBox.add(aboutScroller, BorderLayout.CENTER);
    aboutScroller.setBorder(border3);
    // pack runs before the text pane is put into the viewport, so the HTML content does not set
    // the dialog size; the dialog is not resizable, and long text scrolls instead.
    pack();

    aboutText.setBackground(bg);
    aboutText.setForeground(fg);
    aboutScroller.getViewport().add(aboutText, null);

    StringBuffer buf = new StringBuffer();
    // FNT stays empty when the stylesheet is used, so each later FNT insertion adds nothing; on
    // older JREs it prefixes each text run and table cell with a font tag.
    String FNT = "";

    // use a stylesheet for 1.4+
    buf.append("<html>\n");
    buf.append("  <head>\n");
    // A stylesheet is emitted only when the platform reports a 1.4-or-later JRE; otherwise, font
    // tags carry the color and face.
    if (Platform.checkJREVersion("1.4+")) {
      buf.append("    <style type=\"text/css\">\n");
      buf.append("      <!--\n");
      buf.append("        BODY { color: " + htmlColor(fg) + ";\n");
      buf.append("               font-family: sans-serif;\n");
      buf.append("               font-size: 12pt;\n");
      buf.append("               font-weight: bold;\n");
      buf.append("      -->\n");
      buf.append("    </style>\n");
    } else {
      // older JREs get font tags instead of a stylesheet
      FNT = "<font color=" + htmlColor(fg) + " size=2 face=\"Helvetica, sans-serif\">";
    }

    buf.append("  </head>\n");
    // The background and text colors are also set as body attributes, so they apply in both
    // branches.
    buf.append("  <body bgcolor=" + htmlColor(bg) + " text=" + htmlColor(fg) + ">\n");
    buf.append("<b>" + FNT);

    //append product name and version
    buf.append(pName + " " + pVer + "\n");

    // append the copyrights string
    buf.append("<p>" + fold(verMgr.getCopyrights()) + "</p>\n");

    // append the subcomponent header
    buf.append("<p>" + i18n.getString("VClassAbout.componentHdr") + "</p>\n");

    // append component information
    buf.append("<table width=100% columns=3 cellspacing=0 cellpadding=0>\n");
    // Each component gets one row: a 5-pixel spacer, its version in a 70-pixel cell, then its
    // name.
    for (Iterator i = verMgr.componentIterator(); i.hasNext(); ) {
      String comp = (String) i.next();
      String ver = verMgr.getVersionString(comp);
      buf.append("  <tr><td width=5></td>");
      buf.append("<td width=70>" + FNT + ver + "</td>");
      buf.append("<td>" + FNT + comp + "</td>\n");
      buf.append("</tr>\n");
    }
    buf.append("</table>\n");

    // append header and information for third-party software (libraries)
    boolean hasLibs = false;
    // The library header and outer table are written only when the first library is seen, so an
    // empty iterator leaves no header and no unclosed table.
    for (Iterator i = verMgr.libraryIterator(); i.hasNext(); ) {
      if (!hasLibs) {
        hasLibs = true;
        buf.append("<p><b>" + FNT + i18n.getString("VClassAbout.libraryHdr") + "</p>\n");
        buf.append("<table width=100% columns=2 cellspacing=0 cellpadding=4>\n");
      }

      String lib = (String) i.next();
      String ver = verMgr.getVersionString(lib);

      buf.append("<tr>\n");
      buf.append("<td width=5></td>\n");
      buf.append("<td>\n");
      buf.append("<table width=100% columns=3 cellspacing=0 cellpadding=0>\n");
      buf.append("<tr>\n");
      buf.append("<td width=100>" + FNT + lib + "</td>\n");
      buf.append("<td width=70>" + FNT + ver + "</td>\n");

      // A link is written only when the library has an info URL; clicking it reaches
      // hyperlinkUpdate.
      if (verMgr.hasInfoURL(lib)) {
        // create an HTML link to the URL
        String url = verMgr.getInfoURL(lib);
        buf.append("<td><a style=\"color: " + htmlColor(fg) + "; font-style: bold"
                   + "\" href=\"" + url + "\">" + FNT + i18n.getString("VClassAbout.infoText")
                   + "</a></td>\n");
      } else {
        // add an empty cell
        buf.append("<td></td>\n");
      }

      buf.append("</tr>\n");
      buf.append("</table>\n");

      if (verMgr.hasCopyright(lib)) {
        verMgr.getCopyright(lib);
        buf.append("<table width=100% columns=2 cellspacing=0 cellpadding=0>\n");
        buf.append("<tr>\n");
        buf.append("<td width=7></td>\n");
        buf.append("<td>" + FNT  + verMgr.getCopyright(lib) + "</td>\n");
        buf.append("</tr>\n");
        buf.append("</table>\n");
      }

      buf.append("</td>\n");
      buf.append("</tr>\n");
    }

    // terminate the library information table (if applicable)
    if (hasLibs) {
      // The outer library table is closed only if it was opened above.
      buf.append("<tr><td></td></tr>\n");
      buf.append("</table>\n");
    }

    // append platform and java JRE information
    buf.append("<b>");
    buf.append("<p>" + FNT + Platform.getInfo() + "</p>\n");
    buf.append("<p>" + FNT + Platform.getJavaInfo() + "</p>\n");

    buf.append("  </body>\n");
    buf.append("</html>\n");

    // The full generated HTML is logged only when the ABOUT debug flag is on.
    if (VClassFlags.ABOUT.show()) {
      Debug.message(this, "jbInit", "About box HTML:\n" + buf.toString());
    }

    // set the raw buffer for this HTML document
    aboutText.setContentType("text/html");
    // A JEditorPane fires hyperlink events only when it is not editable, so this line is needed
    // for the links to work.
    aboutText.setEditable(false);
    aboutText.setText(buf.toString());
    // Moving the caret to position 0 scrolls the view back to the top after the text is set.
    aboutText.getCaret().setDot(0); // scroll to top
    aboutText.addHyperlinkListener(this);
  }

  //  Convert a color to an HTML color string.
  protected String htmlColor(Color c) {
    // Emits six hex digits for the red, green and blue bits and drops alpha; for example,
    // Color(0x336699) has getRGB 0xFF336699, and shifts 20 down to 0 give 3, 3, 6, 6, 9, 9, which
    // makes "#336699".
    final String HEX = "0123456789ABCDEF";
    StringBuffer buf = new StringBuffer(7);
    int rgb = c.getRGB();
    buf.append("#");
    for (int i = 20; i >= 0; i -= 4) {
      int h = (rgb >> i) & 0xf;
      buf.append(HEX.charAt(h));
    }
    return buf.toString();
  }

  public void hyperlinkUpdate(HyperlinkEvent e) {
    HyperlinkEvent.EventType type = e.getEventType();

    // Only ACTIVATED events, which are clicks, are handled; ENTERED and EXITED events are ignored.
    if (type.equals(HyperlinkEvent.EventType.ACTIVATED)) {
      String url = e.getURL().toString();

      try {
        // launch the system's configured browser
        BrowserUtil.gotoURL(url);
      } catch (Throwable t) {
        // Any failure, including errors, is shown as an error dialog over the text pane instead of
        // being thrown.
        JOptionPane.showMessageDialog((Component) e.getSource(),
                                      i18n.getString("VClassAbout.cantLaunchBrowser", url),
                                      i18n.getString("VClassAbout.cantLaunchTitle"),
                                      JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  //Overridden so we can hide the dialog when the window is closed
  protected void processWindowEvent(WindowEvent e) {
    // The dialog is hidden before the default processing runs.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      cancel();
    }

    super.processWindowEvent(e);
  }

  //  Hides this dialog.
  void cancel() {
    setVisible(false);
  }

  // Breaks the text into lines after each comma.
  private String fold(String text) {
    // For example, "A, B" becomes "A," followed by a newline and four spaces, then " B"; text with
    // no comma comes back unchanged.
    StringBuffer b = new StringBuffer();
    int off = 0;
    int comma = 0;

    // off moves past each comma, so the search never finds the same comma twice and the loop ends.
    while ((comma = text.indexOf(',', off)) >= 0) {
      b.append(text.substring(off, comma + 1));
      b.append("\n    ");
      off = comma + 1;
    }

    b.append(text.substring(off));
    return b.toString();
  }
}
