package com.dormelio.gui;

import com.dormelio.gui.component.BadgedIcon;
import com.dormelio.gui.swing.CTable;
import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * A TableCellRenderer for table column headers which decorates another header renderer with
 * icon headers, tool tips and sort indicators.
 */
class IconHeaderRenderer implements TableCellRenderer
{

	private static final Integer ZERO = new Integer(0);

	/**
	 * The reflected Aqua members are cached in statics shared by all instances. Any member that is
	 * not found stays null, and each call using it is skipped.
	 */
	private static boolean aquaExtendedAPIRetrieved = false;
	private static Method aquaSetSelectedMethod;
	private static Method aquaSetHorizontalShiftMethod;
	private static Method aquaSetSortOrderMethod;
	private static Integer aquaSortNone;
	private static Integer aquaSortAscending;
	private static Integer aquaSortDescending;

	private TableCellRenderer originalRenderer;

	/**
	 * Creates a new header renderer.
	 *
	 * @param originalRenderer Original renderer to be decorated for use as an icon header renderer
	 */
	public IconHeaderRenderer(TableCellRenderer originalRenderer)
	{
		// The wrapped renderer is mandatory, so a null one is rejected at construction rather than
		// at first paint.
		if( originalRenderer==null)
			throw new IllegalStateException("original renderer can't be null"); //NON-NLS
		this.originalRenderer = originalRenderer;

		// The default heights of the MacOS X table headers are too small, so force a
		// taller preferred height for the column headers.
		if( Platform.getOS()==Platform.OS_SOLARIS && (originalRenderer instanceof JComponent) )
			((JComponent)originalRenderer).setPreferredSize(new Dimension(1,25));
	}

	/**
	 * Obtains the table cell renderer component to be used in rendering the header of the
	 * specified column.  This implementation applies sorting icons to the column header only to
	 * indicate the sort state of the column and to avoid the annoying problem of sorting icons
	 * appearing in table columns which aren't actually sorted.
	 *
	 * @return The component to be used for rendering column headings.
	 */
	public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean selected,
			boolean focused,
			int row,
			int column)
	{
		boolean sortOrderShown = false;
		TableSorter sorter = TableSorter.getSorter(table);

		// Support tool tips in column headers

		Object headerValue = value;
		String tooltip = null;
		if( value instanceof CTableHeader.CTableHeaderValue ) {
			tooltip = ((CTableHeader.CTableHeaderValue)value).getTooltip();
			headerValue = ((CTableHeader.CTableHeaderValue)value).getHeaderValue();
		}

		// Get the base component from the wrapped renderer

		Component comp = originalRenderer.getTableCellRendererComponent(
				table, headerValue, selected, focused, row, column);

		// The tooltip is set on every call, even to null. A component returned again for another
		// column therefore does not keep an earlier tooltip.
		if( comp instanceof JComponent )
			((JComponent)comp).setToolTipText(tooltip);

		Border brdr = null;
		if( comp instanceof JComponent )
			brdr = ((JComponent)comp).getBorder();

		// Determine the desired alignment for a given column in the table,
		// resolving leading/trailing according to the component orientation.

		boolean leftToRight = comp.getComponentOrientation().isLeftToRight();

		int alignment;
		// A CTable alignment of -1 means none was set. The default is then center for icons, right
		// for numbers and left otherwise. Plain JTables center icons and left-align everything
		// else.
		if(table instanceof CTable) {
			alignment = ((CTable)table).getColumnAlignment(column);
			if(alignment == -1)
				if(headerValue instanceof Icon)
					alignment = SwingConstants.CENTER;
				else if(headerValue instanceof Number)
					alignment = SwingConstants.RIGHT;
				else
					alignment = SwingConstants.LEFT;
		} else {
			alignment = (
					headerValue instanceof Icon ?
					SwingConstants.CENTER :
					SwingConstants.LEFT);
		}

		// LEADING and TRAILING are resolved to LEFT or RIGHT here, so the later comparisons
		// against RIGHT and CENTER see only physical values. Example: TRAILING in a right-to-left
		// table becomes LEFT.
		if(alignment == SwingConstants.LEADING)
			alignment = (leftToRight ? SwingConstants.LEFT : SwingConstants.RIGHT);
		else if(alignment == SwingConstants.TRAILING)
			alignment = (leftToRight ? SwingConstants.RIGHT : SwingConstants.LEFT);

		// A centered header places its text to the left of the sort icon.
		int position = (alignment == SwingConstants.CENTER ? SwingConstants.LEFT : alignment);


		/*
		 * The Aqua table column header border draws its own sort arrow, which is
		 * driven through its extended API when available.
		 */
		
		if(brdr != null) {
			Class clss = brdr.getClass();
			// The border is matched by class name, so Apple classes are needed only at runtime,
			// through reflection.
			if(clss.getName().equals("apple.laf.AquaListHeaderBorder")) //NON-NLS
			{
				if(!aquaExtendedAPIRetrieved) {
					retrieveAquaExtendedAPI(clss);
				}

				Boolean selectedArg;
				if( sorter!=null && sorter.getSortColumn()==column)
					selectedArg = Boolean.TRUE;
				else
					selectedArg = Boolean.FALSE;

				Integer sortOrder = null;
				try {
					if( sorter!=null && sorter.getSortColumn()==column ) {
						if(sorter.isAscending())
							sortOrder = aquaSortAscending;
						else
							sortOrder = aquaSortDescending;
					}
				} catch(Throwable t) {
					sortOrder = null;
				}

				// A non-zero shift is used only when a sort arrow is passed for a right or
				// centered column; left columns keep ZERO.
				Integer hShift = ZERO;
				if(sortOrder == aquaSortAscending || sortOrder == aquaSortDescending) {
					if(alignment == SwingConstants.RIGHT)
						hShift = new Integer(-14);
					else if(alignment == SwingConstants.CENTER)
						hShift = new Integer(-8);
				}

				// Each call is skipped when the method could not be found on the border.
				if(aquaSetSelectedMethod != null)
					callMethod(aquaSetSelectedMethod, brdr, new Object[] {selectedArg});
				if(aquaSetHorizontalShiftMethod != null)
					callMethod(aquaSetHorizontalShiftMethod, brdr, new Object[] {hShift});
				if(aquaSetSortOrderMethod != null) {
					callMethod(aquaSetSortOrderMethod,
							brdr,
							new Object[] {sortOrder == null ? aquaSortNone : sortOrder});
					// This is true only when the Aqua border received a real sort order. It
					// suppresses the sorter's header icon below, so the sort state is not shown
					// twice.
					sortOrderShown = sortOrder != null;
				}
			}
		}

		// On MacOS X before Java 1.5 the table headers are far too short, so we
		// force the height to something more reasonable.
		if((comp instanceof JComponent) && Platform.getPlatform()==Platform.PLATFORM_WINDOWS && !Platform.checkJavaVersion("1.5+")) //NON-NLS
			((JComponent)comp).setPreferredSize(new Dimension(0,21));

		// If we're looking at a JLabel, then this is easy

		if( comp instanceof JLabel ) {
			JLabel l = (JLabel) comp;
			if( headerValue instanceof Icon ) {
				int LINES_LEFT_INSET = -2;

				l.setHorizontalAlignment(alignment);

				// An icon header keeps the original top and bottom insets but sets its own left
				// and right insets.
				if( brdr instanceof EmptyBorder ) {
					Insets ins = brdr.getBorderInsets(l);
					l.setBorder(BorderFactory.createEmptyBorder(
							ins.top, LINES_LEFT_INSET, ins.bottom, 0
					));
				} else if( brdr!=null ) {
					Insets ins = brdr.getBorderInsets(l);
					l.setBorder(BorderFactory.createCompoundBorder(
							brdr, BorderFactory.createEmptyBorder(
							0, LINES_LEFT_INSET,
							0, 0
					)));
				} else {
					l.setBorder(BorderFactory.createEmptyBorder(
							1, LINES_LEFT_INSET, 1, 0
					));
				}

				l.setText(" "); //NON-NLS
				l.setHorizontalTextPosition(SwingConstants.CENTER);

				Icon icon = (Icon) headerValue;
				if( sorter!=null && column==sorter.getSortColumn()
						&& !sortOrderShown ) {
					Icon badge = sorter.getHeaderIcon(column);
					int x = icon.getIconWidth();
					// The badge sits just right of the header icon, bottom-aligned, with y clamped
					// to 0 when the badge is taller. Example: a 16x16 icon and an 8-high badge
					// give x=16, y=8.
					int y = Math.max(0, icon.getIconHeight()-badge.getIconHeight());
					icon = new BadgedIcon(icon, badge, x, y);
				}

				// Here we have to substitute our adjusted icon for the one originally
				// returned by the wrapped renderer as we've made origin adjustments
				// which may be incompatible with the standard renderer operation.

				l.setIcon(icon);
			} else {
				l.setHorizontalAlignment(alignment);

				// IMPORTANT: We inject a non-optional inset here because the mouse
				// behavior in a header item seems to depend upon portions of the label
				// which are not actually drawn with text or icon.  The inset makes the
				// label sensitive for the entire header region.

				int LEFT_INSET = 4;
				if (brdr instanceof EmptyBorder) {
					Insets ins = brdr.getBorderInsets(l);
					// A left inset of LEFT_INSET or more is kept. A smaller one is raised to
					// LEFT_INSET; for other border types only the difference is added, so a border
					// with left inset 1 gets 3 more.
					if (ins.left < LEFT_INSET) {
						l.setBorder(BorderFactory.createEmptyBorder(
								ins.top, LEFT_INSET, ins.bottom, ins.right));
					}
				} else if (brdr != null) {
					Insets ins = brdr.getBorderInsets(l);
					if (ins.left < LEFT_INSET) {
						l.setBorder(BorderFactory.createCompoundBorder(
								brdr, BorderFactory.createEmptyBorder(0, LEFT_INSET - ins.left, 0, 0)));
					}
				} else {
					l.setBorder(BorderFactory.createEmptyBorder(
							1, LEFT_INSET, 1, LEFT_INSET));
				}

				l.setHorizontalTextPosition(position);

				Icon icon = null;
				if( sorter!=null && column==sorter.getSortColumn() && !sortOrderShown )
					icon = sorter.getHeaderIcon(column);
				l.setIcon(icon);

				// Missing or empty header text is replaced by a single space.
				String text = " ";
				if( headerValue==null )
					text = " "; //NON-NLS
				else {
					text = headerValue.toString();
					if("".equals(text)) //NON-NLS
						text = " ";
				}
				l.setText(text);
			}
		}

		// If we're looking at a AbstractButton, then this is a bit harder

		else if( comp instanceof AbstractButton )
		{
			// The button branch mirrors the JLabel branch step for step.
			AbstractButton btn = (AbstractButton) comp;
			if( headerValue instanceof Icon )
			{
				int LEFT_INSET = -2;

				btn.setHorizontalAlignment(alignment);

				if( brdr instanceof EmptyBorder )
				{
					Insets ins = brdr.getBorderInsets(btn);
					btn.setBorder(BorderFactory.createEmptyBorder(
							ins.top, LEFT_INSET, ins.bottom, 0
					));
				}
				else if( brdr!=null )
				{
					Insets ins = brdr.getBorderInsets(btn);
					btn.setBorder(BorderFactory.createCompoundBorder(
							brdr, BorderFactory.createEmptyBorder(
							0, LEFT_INSET,
							0, 0
					)));

				}
				else
				{
					btn.setBorder(BorderFactory.createEmptyBorder(
							1, LEFT_INSET, 1, 0
					));
				}

				btn.setHorizontalTextPosition(SwingConstants.CENTER);
				btn.setText(" "); //NON-NLS

				Icon icon = (Icon) headerValue;
				if( sorter!=null && column==sorter.getSortColumn() && !sortOrderShown )
				{
					Icon badge = sorter.getHeaderIcon(column);
					int x = icon.getIconWidth();
					int y = Math.max(0, icon.getIconHeight()-badge.getIconHeight());
					icon = new BadgedIcon(icon, badge, x, y);
				}

				// Here we have to substitute our adjusted icon for the one originally
				// returned by the wrapped renderer as we've made origin adjustments
				// which may be incompatible with the standard renderer operation.

				btn.setIcon(icon);
			}
			else
			{
				btn.setHorizontalAlignment(alignment);

				// IMPORTANT: We inject a non-optional inset here because the mouse
				// behavior in a header item seems to depend upon portions of the label
				// which are not actually drawn with text or icon.  The inset makes the
				// label sensitive for the entire header region.

				int LEFT_INSET = 4;
				if (brdr instanceof EmptyBorder) {
					Insets ins = brdr.getBorderInsets(btn);
					if (ins.left < LEFT_INSET) {
						btn.setBorder(BorderFactory.createEmptyBorder(
								ins.top, LEFT_INSET, ins.bottom,
								ins.right));
					}
				} else if (brdr != null) {
					Insets ins = brdr.getBorderInsets(btn);
					if (ins.left < LEFT_INSET) {
						btn.setBorder(BorderFactory.createCompoundBorder(
								brdr, BorderFactory.createEmptyBorder(0, LEFT_INSET - ins.left, 0, 0)));
					}
				} else {
					btn.setBorder(BorderFactory.createEmptyBorder(
							1, LEFT_INSET, 1, LEFT_INSET));
				}

				btn.setHorizontalTextPosition(position);

				Icon icon = null;
				if( sorter!=null && column==sorter.getSortColumn() && !sortOrderShown )
					icon = sorter.getHeaderIcon(column);
				btn.setIcon(icon);

				// Missing or empty header text is replaced by a single space.
				String text = " ";
				if( headerValue==null )
					text = " ";//NON-NLS
				else {
					text = headerValue.toString();
					if("".equals(text)) //NON-NLS
						text = " ";
				}
				btn.setText(text);
			}
		}

		comp.repaint();
		
		return comp;

	} // getTableCellRendererComponent
	

	private static void retrieveAquaExtendedAPI(Class clss) {
		// The flag is set before any lookup, so a failed lookup is never retried.
		aquaExtendedAPIRetrieved = true;
		// Look up the hidden Aqua header border API just once.
		aquaSetSelectedMethod =
				findMethod(clss, "setSelected",        //NON-NLS
						new Class[] {boolean.class});
		aquaSetHorizontalShiftMethod =
				findMethod(clss, "setHorizontalShift", //NON-NLS
						new Class[] {int.class});
		aquaSetSortOrderMethod =
				findMethod(clss, "setSortOrder",       //NON-NLS
						new Class[] {int.class});
		Field aquaSortNoneField =
				findField(clss, "kSortNone");       //NON-NLS
		Field aquaSortAscendingField =
				findField(clss, "kSortAscending");    //NON-NLS
		Field aquaSortDescendingField =
				findField(clss, "kSortDescending"); //NON-NLS
		// A missing field leaves a null Field, which lands in the catch. With ascending and
		// descending null, the border is always given ZERO as its sort order.
		try {
			aquaSortNone =       (Integer) aquaSortNoneField.get(null);
			aquaSortAscending =  (Integer)aquaSortAscendingField.get(null);
			aquaSortDescending = (Integer)aquaSortDescendingField.get(null);
		} catch(Throwable t) {
			aquaSortNone = ZERO;
			aquaSortAscending = null;
			aquaSortDescending = null;
		}

	} // retrieveAquaExtendedAPI

	/**
	 * Class.getMethod finds public methods only; a missing method yields null instead of an
	 * exception.
	 */
	private static Method findMethod(Class clss, String name, Class[] argTypes) {
		try {
			return clss.getMethod(name, argTypes);
		} catch(NoSuchMethodException ex) {
			return null;
		}
	}

	/**
	 * Class.getField finds public fields only; a missing field yields null.
	 */
	private static Field findField(Class clss, String name) {
		try {
			return clss.getField(name);
		} catch(NoSuchFieldException ex) {
			return null;
		}
	}
	
	/**
	 * Invocation failures are ignored, so the header still renders without that Aqua setting.
	 */
	private static void callMethod(Method method, Object obj, Object[] args) {
		try {
			method.invoke(obj, args);
		} catch(Exception ex) {
		}
	}

}
