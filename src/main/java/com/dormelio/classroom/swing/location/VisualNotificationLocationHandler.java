/*
 * Shows visual notifications in a pop-up window and offers a preferences panel where each
 * notification kind can be turned on or off. The nested handler, installed on the injected proxy,
 * records announced notifications in a path-sorted map, adds this panel to the preferences dialog
 * on the first announcement, and passes delivered ones to queueNotification. queueNotification
 * checks the per-path preference before queueing the notification on the window. populate, apply
 * and reset read and write one boolean preference per notification path, named by the owner prefix
 * plus the path with slashes turned into dots. populate takes a snapshot so apply can match table
 * rows to paths by position.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.classroom.client.GeneralPrefsOwner;
import com.dormelio.framework.feature.LocationHandler;
import com.dormelio.framework.feature.Notification;
import com.dormelio.framework.location.SwingLocationHandler;
import com.dormelio.framework.location.SwingLocationHandlerAdapter;
import com.dormelio.framework.location.SwingLocationHandlerProxy;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.InvalidPreferenceSettingException;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.NotificationWindow;
import com.dormelio.gui.component.PreferencesDialog;
import com.dormelio.gui.swing.CTable;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

@Singleton
public class VisualNotificationLocationHandler extends AbstractPreferencesPanel
{
	public static final String LOCATION = "notify.visual";

	/**
	 * Timeout used when a notification carries no timeout hint.
	 */
	public static final Integer DEFAULT_TIMEOUT = new Integer(30);
	/**
	 * Hint giving a notification's enabled state when no preference is stored; if it is absent the
	 * state counts as false.
	 */
	public static final String DEFAULT_ENABLED_HINT = "notify.visual.default";
	public static final String DISPLAY_NAME_HINT = "notify.visual.displayName";
	public static final String TIMEOUT_HINT = "notify.visual.timeout";

	public static final String NOTIFIER_LOCATION_PREF =
		"general.notifierLocation";

	private static I18n i18n = I18n.create(new Object()
	{
	});

	private DefaultTableModel tableModel;

	/**
	 * All announced notifications keyed by path; a TreeMap, so the table lists them in path order.
	 * Announce and deliver lock on it.
	 */
	private Map<String, Notification> notifications =
		new TreeMap<String, Notification>();

	private SwingLocationHandler handler;

	private Logger logger;

	private Preferences prefs;

	private BrandingI18nProvider branding;

	private PreferencesDialog prefsDialog;

	private NotificationWindow notifier;

	/**
	 * Snapshot taken in populate; apply walks it in the same order as the table rows, so rows stay
	 * aligned even if notifications change while the panel is open.
	 */
	private Map<String, Notification> working = null;

	class NotifyHandler extends SwingLocationHandlerAdapter
	{
		public void announceNotificationSwing(Notification n)
		{
			synchronized (notifications)
			{
				// The panel joins the preferences dialog only once, when the first notification
				// kind is announced.
				if (notifications.isEmpty())
				{
					prefsDialog.addPanel(VisualNotificationLocationHandler.this);
				}

				notifications.put(n.getPath(), n);
			}
		}

		public void deliverNotificationSwing(Notification n)
		{
			synchronized (notifications)
			{
				// Delivery requires a prior announcement; an unknown path is logged and dropped
				// without showing anything.
				if (!notifications.containsKey(n.getPath()))
				{
					logger.error(this, "deliverNotificationSwing",
						"Notification delivered without announcement - "
							+ n.getPath());

					return;
				}

				queueNotification(n);
			}
		}

		public void abortNotificationSwing(Notification n)
		{
			// Abort cancels by path without taking the lock or checking the map.
			abortNotification(n);
		}
	}

	@Inject
	public VisualNotificationLocationHandler(GeneralPrefsOwner owner)
	{
		super(owner, i18n.getString(StringsProperties.VISUALNOTIFICATIONPREFS_TITLE));
	}

	@Inject
	public void initBrokerAdapter(SwingLocationHandlerProxy proxy)
	{
		// The proxy forwards location calls to the nested handler and is what getLocationHandler
		// hands out.
		proxy.setHandler(new NotifyHandler());

		handler = proxy;
	}

	@Inject
	public void initLogger(Logger logger)
	{
		this.logger = logger;
	}

	@Inject
	public void initNotiferAndPrefs(NotificationWindow w, Preferences prefs)
	{
		notifier = w;
		this.prefs = prefs;

		Point pos = prefs.getPointSetting(NOTIFIER_LOCATION_PREF, null);

		if (pos == null)
		{
			// Default to the bottom-right corner of the default screen
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gd.getDefaultConfiguration();

			Rectangle b = gc.getBounds();
			Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			Dimension s = notifier.getSize();

			// Uses the window's size at injection time. With screen bounds 0,0,1920x1080, bottom
			// inset 40, right inset 0 and a 300x100 window, this gives 1610, 930, leaving a
			// 10-pixel gap from the usable corner.
			pos = new Point(b.x + b.width - ins.right - s.width - 10, b.y
				+ b.height - ins.bottom - s.height - 10);
		}

		notifier.setLocation(pos);
	}

	@Inject
	public void initBranding(BrandingI18nProvider prov)
	{
		branding = prov;
	}

	@Inject
	public void initPrefsDialog(PreferencesDialog dlg)
	{
		prefsDialog = dlg;
	}

	public LocationHandler getLocationHandler()
	{
		return handler;
	}

	protected void createContent()
	{
		setLayout(new BorderLayout(0, 6));

		// Add the explanatory text...
		MultilineLabel l =
			new MultilineLabel(i18n.getString(StringsProperties.VISUALNOTIFICATIONPREFS_EXPLANATION));
		add(l, BorderLayout.NORTH);

		// Add the table...
		TableColumn col;
		TableColumnModel cm = new DefaultTableColumnModel();

		col = new TableColumn(0);
		col.setHeaderValue(i18n.getString(StringsProperties.VISUALNOTIFICATIONPREFS_NOTIFICATIONCOLUMN));
		col.setCellRenderer(new NameRenderer());
		cm.addColumn(col);

		col = new TableColumn(1);
		col.setHeaderValue(i18n.getString(StringsProperties.VISUALNOTIFICATIONPREFS_ENABLEDCOLUMN));
		// Caps the checkbox column so the name column takes the rest of the width.
		col.setMaxWidth(100);
		col.setCellRenderer(new EnabledRenderer());
		cm.addColumn(col);

		tableModel = new DefaultTableModel(0, 2)
		{
			public Class<?> getColumnClass(int column)
			{
				// Reporting Boolean for column 1 lets the table treat that column as a checkbox.
				if (column == 1)
				{
					return Boolean.class;
				}

				return super.getColumnClass(column);
			}

			public boolean isCellEditable(int row, int column)
			{
				// Only the enabled column can be edited; names are read-only.
				return column == 1;
			}

			public void setValueAt(Object value, int row, int column)
			{
				super.setValueAt(value, row, column);
				// Each edit flags the panel as modified after the value is stored.
				setModified(true);
			}
		};

		CTable t = new CTable(tableModel, cm);

		t.setColumnAlignment(1, SwingConstants.CENTER);
		t.setRowHeight(20);
		// A width of 1 leaves the width to the layout while asking for 200 pixels of height.
		t.setPreferredScrollableViewportSize(new Dimension(1, 200));

		JScrollPane sp =
			new JScrollPane(t, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(sp);
	}

	protected void populate(Preferences preferences)
	{
		// Clearing the rows first keeps repeated populate calls from appending duplicate rows.
		tableModel.setRowCount(0);
		working = new TreeMap<String, Notification>(notifications);

		for (String path : working.keySet())
		{
			Notification n = working.get(path);
			// A path such as a/b maps to the owner prefix followed by a.b.
			String pref = getOwnerPrefix() + path.replace('/', '.');
			Boolean dft = n.getHintValue(DEFAULT_ENABLED_HINT, Boolean.FALSE);
			Boolean en = preferences.getBooleanSetting(pref, dft);
			String name =
				n.getHintValue(DISPLAY_NAME_HINT,
					"UNKNOWN <Missing " + DISPLAY_NAME_HINT + " hint>");

			tableModel.addRow(new Object[] {name, en});
		}
	}

	protected void apply(Preferences preferences)
		throws InvalidPreferenceSettingException
	{
		// Row index i follows the position in working, which populate filled in the same key
		// order; apply therefore needs populate to have run first.
		int i = 0;

		for (String path : working.keySet())
		{
			String pref = getOwnerPrefix() + path.replace('/', '.');
			Boolean en = (Boolean) tableModel.getValueAt(i++, 1);
			preferences.setSetting(pref, en.booleanValue());
		}
	}

	protected void reset(Preferences preferences)
	{
		// Reset uses the live map and the default hints, not the table, so it also covers
		// notifications announced after populate.
		for (String path : notifications.keySet())
		{
			Notification n = notifications.get(path);
			String pref = getOwnerPrefix() + path.replace('/', '.');
			Boolean dft = n.getHintValue(DEFAULT_ENABLED_HINT, Boolean.FALSE);
			preferences.setSetting(pref, dft.booleanValue());
		}
	}

	private static class NameRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean selected, boolean focused, int row,
			int column)
		{
			super.getTableCellRendererComponent(table, value, selected, focused, row,
				column);

			// Always uses the table's colors, so selection does not change how a name cell looks;
			// only focus adds a border.
			setForeground(table.getForeground());
			setBackground(table.getBackground());

			if (focused)
			{
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			}
			else
			{
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}

			return this;
		}
	}

	private static class EnabledRenderer extends JCheckBox implements
		TableCellRenderer
	{
		public EnabledRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(true);
		}

		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean selected, boolean focused, int row,
			int column)
		{
			// Any non-Boolean value, including null, is shown unchecked.
			if (value instanceof Boolean)
			{
				setSelected((Boolean) value);
			}
			else
			{
				setSelected(false);
			}

			setForeground(table.getForeground());
			setBackground(table.getBackground());

			if (focused)
			{
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			}
			else
			{
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}

			return this;
		}
	}

	private String getPref(Notification n)
	{
		return getOwnerPrefix() + n.getPath().replace('/', '.');
	}

	private void queueNotification(Notification n)
	{
		String pref = getPref(n);
		Boolean dft = n.getHintValue(DEFAULT_ENABLED_HINT, Boolean.FALSE);

		// A disabled notification is dropped here before any window work; with no stored
		// preference, the default hint decides.
		if (!prefs.getBooleanSetting(pref, dft))
		{
			return;
		}

		Icon icon = branding.get().getIcon(BrandingI18nProvider.Values.SYS_ICON);
		String message = n.getMessage();
		String explanation = null;
		Integer timeout =
			n.getHintValue(TIMEOUT_HINT, DEFAULT_TIMEOUT);
		// Text after the first line break becomes the explanation
		int pos = message.indexOf('\n');

		// pos > 0 excludes a leading line break, so a message that starts with a newline is shown
		// whole with no explanation. Example: "Hand raised", a newline, then "Row 3" gives the
		// message Hand raised and the explanation Row 3.
		if (pos > 0)
		{
			explanation = message.substring(pos + 1);
			message = message.substring(0, pos);
		}

		// The path serves as the id, which abortNotification later uses to cancel this entry.
		notifier.queueNotification(n.getPath(), icon, message, explanation,
			timeout, n.getTimestamp());
	}

	private void abortNotification(Notification n)
	{
		notifier.cancel(n.getPath());
	}
}
