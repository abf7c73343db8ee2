/*
 * Builds a two-tab about dialog. The first tab shows the branding about image, or the splash pane
 * when no image is available, with version and edition text painted over it at positions read from
 * the options map. The second tab shows read-only HTML, built once in the constructor from the
 * VersionManager, platform info and optional server versions. On its first call, show() packs the
 * dialog, measures where the image sits in the root pane, sets insets from those gaps, and packs
 * again.
 */
package com.dormelio.classroom.swing;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.classroom.client.GeminiFlags;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The dialog that displays current build information about the client.
 */
class AboutBox extends EasyDialog {

	/**
	 * Indexed by a 4-bit value in color2html, so digit 10 maps to 'A' and 15 to 'F'.
	 */
	private static final String HEX = "0123456789ABCDEF"; //$NON-NLS-1$

	private I18n i18n = I18n.create(this);
	private JTabbedPane tabs;
	private JComponent aboutTab;
	/**
	 * Stays null unless "about.versionPosition" parses as "x,y"; while null, the painted label
	 * skips the version text.
	 */
	private Point versionPosition;
	private String editionText;
	private Point editionPosition;

	/**
	 * Guards the one-time inset measurement in show(); later calls only make the dialog visible
	 * again.
	 */
	private boolean shown = false;
	private VersionManager verMgr;

	/**
	 * Creates a new AboutBox.
	 * 
	 * @param parent
	 *            parent frame for the dialog
	 * @param brandingProvider
	 *            branding info for title and such
	 * @param options
	 *            a map of options from which specific edition instructions can be derived
	 * @param serverVersions
	 *            priviledged version info returned from server
	 * @param versionManager
	 *            manager containing build info
	 * @param splashContentPane
	 *            the content pane from the splash screen that is displayed as the main full bleed
	 *            "about image"
	 */
	public AboutBox(Frame parent, BrandingI18nProvider brandingProvider, Map options, String serverVersions,
			VersionManager versionManager, SplashContentPane splashContentPane) {
		// The dialog starts with an empty title; the real title is set below, once the branding
		// strings are resolved.
		super(parent, ""); //$NON-NLS-1$

		verMgr = versionManager;

		I18n branding = brandingProvider.get();
		// Remains null if the lookup below throws, so the dialog is then given a null title.
		String title = null;
		try {
			title = i18n.getString(StringsProperties.ABOUT_ABOUTTITLE,
					new Object[] { branding.getString(BrandingI18nProvider.Values.APP_NAME) });
		} catch (Exception e) {
			//
			// We assume that any exception of any kind means that
			// the string isn't available.
			//
			System.err.println("VClassAbout.title not defined in " //$NON-NLS-1$
					+ "branding information - taking default"); //$NON-NLS-1$
		}
		setTitle(title);

		setDefaultCloseOperation(HIDE_ON_CLOSE);

		// Expects "x,y" in integer pixels, for example "120,45": the comma is at index 3, so x=120
		// and y=45.
		String pos = (String) options.get("about.versionPosition"); //$NON-NLS-1$
		if (pos != null) {
			int comma = pos.indexOf(',');
			// Rejects a missing comma (-1), a leading comma (",45") and a trailing comma ("120,");
			// parseInt does not trim, so "120, 45" fails and leaves the position null.
			if (comma > 0 && comma < pos.length() - 1) {
				try {
					int x = Integer.parseInt(pos.substring(0, comma));
					int y = Integer.parseInt(pos.substring(comma + 1));
					versionPosition = new Point(x, y);
				} catch (NumberFormatException ex) {
					// Malformed position; the version text is not drawn.
				}
			}
		}

		// If the edition name is missing, editionText stays null and the edition text is never
		// painted, even when a position is given.
		try {
			editionText = branding.getString(BrandingI18nProvider.Values.EDITION_NAME);
		} catch (MissingResourceException ex) {
			System.err.println("Collaborate.editionName not defined in branding"); //$NON-NLS-1$
		}

		// Same "x,y" format and rejection rules as the version position above.
		pos = (String) options.get("about.editionPosition"); //$NON-NLS-1$
		if (pos != null) {
			int comma = pos.indexOf(',');
			if (comma > 0 && comma < pos.length() - 1) {
				try {
					int x = Integer.parseInt(pos.substring(0, comma));
					int y = Integer.parseInt(pos.substring(comma + 1));
					editionPosition = new Point(x, y);
				} catch (NumberFormatException ex) {
					// Malformed position; the edition text is not drawn.
				}
			}
		}

		tabs = new JTabbedPane(JTabbedPane.TOP);
		setContent(tabs);

		// Stays null when the branding icon is null or missing, in which case the splash pane
		// becomes the about tab's content.
		JLabel image = null;
		try {
			Icon icon = branding.getIcon(BrandingI18nProvider.Values.ABOUT_IMAGE);

			if (icon != null) {
				// The fields of the outer dialog are read at paint time, so the positions and
				// edition text set above apply to every repaint.
				image = new JLabel(icon) {
					private String versionText = i18n.getString(StringsProperties.ABOUT_VERSION);
					private Font versionFont = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 12); //$NON-NLS-1$
					private Color versionForeground = Color.BLACK;
					private Font editionFont = UIManager.getFont("Label.font").deriveFont(Font.BOLD, 18); //$NON-NLS-1$
					private Color editionForeground = Color.WHITE;

					protected void paintComponent(Graphics g) {
						// The icon is painted first so the version and edition strings are drawn
						// on top of it.
						super.paintComponent(g);

						if (versionPosition != null) {
							g.setColor(versionForeground);
							g.setFont(versionFont);
							g.drawString(versionText, versionPosition.x, versionPosition.y);
						}

						if (editionText != null && editionPosition != null) {
							g.setColor(editionForeground);
							g.setFont(editionFont);
							g.drawString(editionText, editionPosition.x, editionPosition.y);
						}
					}
				};
			}
		} catch (MissingResourceException ex) {
			//
			// Branding info doesn't have an about image
			//
			System.err.println("aboutImage not defined in branding"); //$NON-NLS-1$
		}

		aboutTab = createAboutTab(image != null ? image : splashContentPane);
		tabs.addTab(i18n.getString(StringsProperties.ABOUT_ABOUTTAB), aboutTab);
		tabs.addTab(i18n.getString(StringsProperties.ABOUT_INFOTAB), createInformationTab(serverVersions));
	}

	/**
	 * {@inheritDoc}
	 */
	public void show() {
		if (!shown) {
			shown = true;

			// Clears any insets and packs, so the image's natural position in the root pane can be
			// measured.
			setInsets(null);
			pack();

			//
			// Now add the empty border necessary to eliminate any
			// size difference between the "about image" component and
			// that of the splash dialog.
			//
			JRootPane root = getRootPane();

			// Component 0 of the about tab is the image label or the splash pane added by
			// createAboutTab.
			Rectangle b = aboutTab.getComponent(0).getBounds();
			b = SwingUtilities.convertRectangle(aboutTab, b, root);

			Rectangle sb = root.getBounds();

			// Top stays 0; left, bottom and right are the negated gaps between the image and the
			// root pane's edges. The bottom term reduces to -(sb.height - b.y - b.height).
			// Example: root 400x300, image at (8,30) sized 380x260 gives left -8, bottom
			// -(300-290) = -10 and right -(400-388) = -12.
			Insets ins = new Insets(0, -b.x, -(sb.y + sb.height - (b.y + b.height) - sb.y), -(sb.x + sb.width - (b.x + b.width) - sb.x));
			setInsets(ins);

			// A second pack lays the dialog out again with the computed insets.
			pack();
		}

		// Runs on every call, while the measurement above runs only on the first.
		super.show();
	}

	private JComponent createAboutTab(JComponent component) {
		JPanel p = new JPanel(new BorderLayout());

		p.add(component, BorderLayout.CENTER);

		return p;
	}

	/**
	 * Wraps a read-only HTML pane in a scroll pane. Clicked links open in the browser, and a
	 * failure is reported in a modal message.
	 */
	private JComponent createInformationTab(String serverVersions) {
		JTextPane tp = new JTextPane();

		tp.setContentType("text/html"); //$NON-NLS-1$
		tp.setEditable(false);
		tp.setMargin(new Insets(0, 10, 0, 10));

		tp.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				HyperlinkEvent.EventType type = e.getEventType();
				String url;
				// Only activation opens a link; hover enter and exit events are ignored.
				if (type.equals(HyperlinkEvent.EventType.ACTIVATED)) {
					url = e.getURL().toString();

					try {
						BrowserUtil.gotoURL(url);
					} catch (Throwable t) {
						ModalDialog.showMessageDialog((JComponent) e.getSource(),
								i18n.getString(StringsProperties.ABOUT_CANTLAUNCHBROWSER, new Object[] { url }),
								i18n.getString(StringsProperties.ABOUT_CANTLAUNCHTITLE), 0);
					}
				}
			}
		});

		// The pane's own colours and font are passed into the CSS, so the HTML body matches the
		// surrounding look.
		Color bg = tp.getBackground();
		Color fg = tp.getForeground();
		Font f = tp.getFont();

		tp.setText(createInformationHTML(bg, fg, f.getName(), f.getSize(), serverVersions));
		// Moves the caret to the start so the scroll pane opens at the top of the text.
		tp.getCaret().setDot(0);

		JScrollPane sp = new JScrollPane(tp, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// A small preferred size, so the tab pane's packed size is driven by the about tab's
		// content.
		sp.setPreferredSize(new Dimension(100, 100));

		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setViewportBorder(BorderFactory.createEmptyBorder());

		return sp;
	}

	private String createInformationHTML(Color background, Color foreground, String fontName, int fontSize, String serverVersions) {
		String pName = verMgr.getProductName();
		String pVer = verMgr.getProductVer();

		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">\n"); //$NON-NLS-1$
		html.append("<html>\n"); //$NON-NLS-1$
		html.append("<head>\n"); //$NON-NLS-1$
		html.append("<title>Information</title>\n"); //$NON-NLS-1$
		html.append("<style>\n"); //$NON-NLS-1$
		html.append("<!--\n"); //$NON-NLS-1$
		// CSS colours come from color2html as "#RRGGBB".
		html.append("body { color: " + color2html(foreground) + ";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		html.append("background-color: " + color2html(background) + ";\n"); //$NON-NLS-1$ //$NON-NLS-2$
		html.append("font-family: \"" + fontName + "\",sans-serif;\n"); //$NON-NLS-1$ //$NON-NLS-2$
		html.append("font-size: " + fontSize + "pt;}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		html.append("-->\n"); //$NON-NLS-1$
		html.append("</style>\n"); //$NON-NLS-1$
		html.append("</head>\n"); //$NON-NLS-1$
		html.append("<body>\n"); //$NON-NLS-1$

		html.append("<p><b>" + pName + " " + pVer + "</b></p>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		html.append("<p>" + fold(verMgr.getHtmlCopyrights()) + "</p>\n"); //$NON-NLS-1$ //$NON-NLS-2$

		html.append("<p><b>" + //$NON-NLS-1$
				i18n.getString(StringsProperties.ABOUT_COMPONENTHDR) + "</b></p>\n"); //$NON-NLS-1$

		html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" " + //$NON-NLS-1$
				"cellpadding=\"1\">\n"); //$NON-NLS-1$
		Iterator componentIterator = verMgr.componentIterator();
		while (componentIterator.hasNext()) {
			String comp = (String) componentIterator.next();
			String ver = verMgr.getVersionString(comp);

			html.append("<tr>\n"); //$NON-NLS-1$
			html.append("<td width=\"20\"></td>"); //$NON-NLS-1$
			html.append("<td><b>" + comp + "</b></td>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			html.append("<td width=\"10\"></td>"); //$NON-NLS-1$
			html.append("<td>" + ver + "</td>"); //$NON-NLS-1$ //$NON-NLS-2$
			html.append("</tr>\n"); //$NON-NLS-1$
		}
		html.append("</table>\n"); //$NON-NLS-1$

		// The library header and outer table are emitted only on the first iteration, so an empty
		// iterator adds nothing, and the closing tag at the end is conditional on the same flag.
		boolean hasLibs = false;
		Iterator libraryIterator = verMgr.libraryIterator();
		while (libraryIterator.hasNext()) {
			if (!hasLibs) {
				hasLibs = true;

				html.append("<p><b>" + //$NON-NLS-1$
						i18n.getString(StringsProperties.ABOUT_LIBRARYHDR) + "</b></p>\n"); //$NON-NLS-1$

				html.append("<table width=\"100%\" border=\"0\" " + //$NON-NLS-1$
						"cellspacing=\"0\" cellpadding=\"4\">\n"); //$NON-NLS-1$
			}

			String lib = (String) libraryIterator.next();
			String ver = verMgr.getVersionString(lib);

			html.append("<tr>\n"); //$NON-NLS-1$
			html.append("<td width=\"20\"></td>\n"); //$NON-NLS-1$
			html.append("<td>\n"); //$NON-NLS-1$
			html.append("<table width=\"100%\" border=\"0\" " + //$NON-NLS-1$
					"cellspacing=\"0\" cellpadding=\"0\">\n"); //$NON-NLS-1$
			html.append("<tr>\n"); //$NON-NLS-1$
			html.append("<td><b>"); //$NON-NLS-1$

			// Library names with an info URL become links, which the hyperlink listener in
			// createInformationTab opens.
			boolean hasURL = verMgr.hasInfoURL(lib);
			if (hasURL) {
				html.append("<a href=\"" + verMgr.getInfoURL(lib) + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			html.append(lib);
			if (hasURL) {
				html.append("</a>"); //$NON-NLS-1$
			}

			html.append("</b> " + ver + "</td>\n"); //$NON-NLS-1$ //$NON-NLS-2$

			html.append("</tr>\n"); //$NON-NLS-1$

			if (verMgr.hasCopyright(lib)) {
				html.append("<tr>\n"); //$NON-NLS-1$
				html.append("<td>" + verMgr.getCopyright(lib) + "</td>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				html.append("</tr>\n"); //$NON-NLS-1$
			}

			html.append("</table>\n"); //$NON-NLS-1$
			html.append("</td>\n"); //$NON-NLS-1$
			html.append("</tr>\n"); //$NON-NLS-1$
		}

		if (hasLibs) {
			html.append("</table>\n"); //$NON-NLS-1$
		}

		html.append("<p><b>" + i18n.getString(StringsProperties.ABOUT_OS) + "</b></p>");

		html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\">\n"); //$NON-NLS-1$
		html.append("<tr>\n");
		html.append("<td width=\"20\"></td>\n"); //$NON-NLS-1$
		html.append("<td>" + Platform.getInfo() + "</td>\n");
		html.append("</tr>\n");
		html.append("</table>\n");

		html.append("<p><b>" + i18n.getString(StringsProperties.ABOUT_JVM) + "</b></p>");
		html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"4\">\n"); //$NON-NLS-1$
		html.append("<tr>\n");
		html.append("<td width=\"20\"></td>\n"); //$NON-NLS-1$
		html.append("<td>" + Platform.getJavaInfo() + "</td>\n");
		html.append("</tr>\n");
		html.append("</table><br>\n");

		// Requires both the flag and a non-null server string.
		if (GeminiFlags.SHOW_SERVER_VERSION.show() && serverVersions != null) {
			html.append("</table><br>\n");
			html.append("<p><b>" + i18n.getString(StringsProperties.ABOUT_SERVER_VERSION_HEADER) + "</b></p>\n");
			String[] strings = serverVersions.split("\n");
			html.append("<p>" + strings[0] + "</p>\n");
			html.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\">\n");
			for (int index = 2; index < strings.length; index++) {
				String string = strings[index];
				String[] myLine = string.trim().split(" ");
				if (myLine.length > 1) {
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


		html.append("</body>\n"); //$NON-NLS-1$
		html.append("</html>\n"); //$NON-NLS-1$

		// When the ABOUT flag is on, the finished HTML is logged for inspection.
		if (GeminiFlags.ABOUT.show()) {
			LogSupport.message(this, "jbInit",  //$NON-NLS-1$
					"About box HTML:\n" + html.toString());  //$NON-NLS-1$
		}

		return html.toString();
	}

	/**
	 * Emits six hex digits from bit 23 down to bit 0, so the alpha byte is dropped. Example:
	 * Color(255,128,0) has getRGB 0xFFFF8000, which yields "#FF8000".
	 */
	private static String color2html(Color color) {
		StringBuilder sb = new StringBuilder(7);

		sb.append("#"); //$NON-NLS-1$
		int rgb = color.getRGB();

		for (int shift = 20; shift >= 0; shift -= 4) {
			int digit = (rgb >> shift) & 0xF;
			sb.append(HEX.charAt(digit));
		}

		return sb.toString();
	}

	private static String fold(String text) {
		StringBuilder sb = new StringBuilder();
		int off = 0;
		int comma;

		// Each pass copies text up to and including the next comma, then a newline and four
		// spaces. Example: "A, B,C" gives "A,\n     B,\n    C". Text with no comma, including
		// empty text, comes back unchanged.
		for (; (comma = text.indexOf(',', off)) >= 0; off = comma + 1) {
			sb.append(text.substring(off, comma + 1));
			sb.append("\n    "); //$NON-NLS-1$
		}
		sb.append(text.substring(off));

		return sb.toString();
	}
}
