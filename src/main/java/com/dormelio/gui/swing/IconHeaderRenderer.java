/*
 * Wraps another header renderer: that renderer builds the component, and this class then sets its
 * alignment, borders, icon, text and accessibility values from the header value, the table's
 * column alignment and the sort state kept by TableSorter. When the component's border is the Aqua
 * list header border, its sort methods and constants are looked up once by reflection into static
 * fields shared by every instance. Those methods are then called so the border draws the sort
 * state itself. Otherwise the sorter's header icon is put on the label or button, and labels and
 * buttons are handled the same way.
 */
package com.dormelio.gui.swing;

import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.component.BadgedIcon;
import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.accessibility.Accessible;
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
 * This class renders table column headers containing icons.
 */
class IconHeaderRenderer implements TableCellRenderer
{

	/**
	 * A frequently used constant
	 */
	private final static Integer ZERO = new Integer( 0 );

	/**
	 * Constants used to decide if advanced Mac OS rendering API has been
	 * retrieved yet.
	 */
	private static boolean            aquaExtendedAPIRetrieved         = false;
	/**
	 * Each of these stays null when the border class has no such public method, and the call it
	 * stands for is then skipped.
	 */
	private static Method             aquaSetSelectedMethod;
	private static Method             aquaSetHorizontalShiftMethod;
	private static Method             aquaSetSortOrderMethod;
	/**
	 * Read from the border class's public constants; if any read fails, the none value falls back
	 * to ZERO and the other two become null.
	 */
	private static Integer            aquaSortNone;
	private static Integer            aquaSortAscending;
	private static Integer            aquaSortDescending;

	/**
	 * Non-null after construction; it creates the component that every call adjusts and returns.
	 */
	private TableCellRenderer       originalRenderer;


	/**
	 * Throws IllegalStateException on a null renderer; when Platform.getOS() returns 406 and the
	 * renderer is a component, its preferred size is set to 1 by 25.
	 */
	public IconHeaderRenderer(TableCellRenderer originalRenderer) {
		if (originalRenderer == null)
			throw new IllegalStateException("original renderer can't be null");
		this.originalRenderer = originalRenderer;

		if (Platform.getOS() == 406 &&
				originalRenderer instanceof JComponent)
		{
			((JComponent)originalRenderer).setPreferredSize(new Dimension(1, 25));
		}
	}


	public Component getTableCellRendererComponent( JTable table,
		Object value, boolean selected, boolean focused, int row,
		int column )
	{
		boolean sortOrderShown = false;
		TableSorter sorter = TableSorter.getSorter( table );

		Object headerValue = value;
		String tooltip = null;
		String accessibleName = null;
		// A CTableHeaderValue is unwrapped into its tooltip and inner value; the accessible name
		// comes from an Accessible value's context or from a String value itself, and stays null
		// for other types.
		if ( value instanceof CTableHeader.CTableHeaderValue)
		{
			tooltip = ((CTableHeader.CTableHeaderValue)value).getTooltip();
			headerValue = ((CTableHeader.CTableHeaderValue)value).getHeaderValue();

			if ( headerValue instanceof Accessible)
			{
				accessibleName = ((Accessible)headerValue).getAccessibleContext().getAccessibleName();
			}
			else
			{
				if ( headerValue instanceof String)
				{
					accessibleName = (String)headerValue;
				}
			}
		}

		// The wrapped renderer gets the inner value, not the wrapper.
		Component comp = originalRenderer.getTableCellRendererComponent(
			table, headerValue, selected, focused, row, column );

		// Null names become empty strings before the accessibility values are built.
		String compName = comp.getName() == null ? "" : comp.getName();
		accessibleName = accessibleName == null ? "" : accessibleName;
		AccessibilityUtils.setAccessibleValues(
			(Accessible)comp,
			new AccessibilityUtils.AccessibleValues( compName, null, accessibleName, null, tooltip ) );

		// Captured before any change below; each new border is built from this one.
		Border brdr = null;
		if ( comp instanceof JComponent)
			brdr = ( (JComponent) comp ).getBorder();

		boolean leftToRight =
			comp.getComponentOrientation().isLeftToRight();

		int alignment;
		// A CTable gives a per-column alignment, where -1 means unset and a default is chosen by
		// value type: icons centre, numbers right, others left.
		if ( table instanceof CTable)
		{
			alignment = ( (CTable) table ).getColumnAlignment( column );
			if ( alignment == -1 )
			{
				if ( headerValue instanceof Icon)
				{
					alignment = SwingConstants.CENTER;
				}
				else
				{
					if ( headerValue instanceof Number)
					{
						alignment = SwingConstants.RIGHT;
					}
					else
					{
						alignment = SwingConstants.LEFT;
					}
				}
			}
		}
		else
		{
			alignment = headerValue instanceof Icon ?
				SwingConstants.CENTER : SwingConstants.LEFT;
		}

		// Orientation-relative values become absolute; for example LEADING in a right-to-left
		// component becomes RIGHT.
		if ( alignment == SwingConstants.LEADING )
		{
			alignment = leftToRight ? SwingConstants.LEFT : SwingConstants.RIGHT;
		}
		else if ( alignment == SwingConstants.TRAILING )
		{
			alignment = leftToRight ? SwingConstants.RIGHT : SwingConstants.LEFT;
		}

		// Centred headers put their text on the LEFT side of the icon; otherwise the text position
		// follows the alignment.
		int position;
		if ( alignment == SwingConstants.CENTER )
		{
			position = SwingConstants.LEFT;
		}
		else
		{
			position = alignment;
		}

		if ( brdr != null)
		{
			Class clss = brdr.getClass();

			// The border is matched by class name, so this class is not linked against the Aqua
			// class.
			if ( clss.getName().equals( "apple.laf.AquaListHeaderBorder"))
			{
				// The lookup runs on the first Aqua border only; the flag is set first, so a
				// failed lookup is not retried.
				if ( ! aquaExtendedAPIRetrieved)
					retrieveAquaExtendedAPI( clss );

				Boolean selectedArg;
				if ( sorter != null && sorter.getSortColumn() == column)
				{
					selectedArg = Boolean.TRUE;
				}
				else
				{
					selectedArg = Boolean.FALSE;
				}

				Integer sortOrder = null;
				// Any error while reading the sorter leaves sortOrder null, which is passed as no
				// sort.
				try
				{
					if ( sorter != null && sorter.getSortColumn() == column)
					{
						if ( sorter.isAscending() )
						{
							sortOrder = aquaSortAscending;
						}
						else
						{
							sortOrder = aquaSortDescending;
						}
					}
				}
				catch ( Throwable t )
				{
					sortOrder = null;
				}

				// Shifts the header contents when a sort order is shown: right-aligned by -14,
				// centred by -8, left-aligned not at all.
				Integer hShift = ZERO;
				if ( sortOrder == aquaSortAscending ||
					sortOrder == aquaSortDescending )
				{
					if ( alignment == SwingConstants.RIGHT )
						hShift = new Integer( -14 );
					else if ( alignment == SwingConstants.CENTER )
						hShift = new Integer( -8 );
				}

				if ( aquaSetSelectedMethod != null)
				{
					callMethod( aquaSetSelectedMethod, brdr,
						new Object[] { selectedArg } );
				}

				if ( aquaSetHorizontalShiftMethod != null)
				{
					callMethod( aquaSetHorizontalShiftMethod, brdr,
						new Object[] { hShift } );
				}

				// sortOrderShown is true only when the border could be told a non-null order, and
				// it then suppresses the sorter icon below so the sort is not shown twice.
				if ( aquaSetSortOrderMethod != null)
				{
					callMethod( aquaSetSortOrderMethod, brdr,
						new Object[] { sortOrder == null ? aquaSortNone :
							sortOrder } );

					sortOrderShown = sortOrder != null;
				}
			}
		}

		// On Windows before Java 1.5, the preferred height is forced to 21.
		if ( comp instanceof JComponent && Platform.getPlatform() ==
			Platform.PLATFORM_WINDOWS && ! Platform.checkJavaVersion(
			"1.5+" ) )
		{
			( (JComponent) comp ).setPreferredSize( new Dimension( 0, 21 ) );
		}

		if ( comp instanceof JLabel)
		{
			JLabel l = (JLabel) comp;
			if ( headerValue instanceof Icon)
			{
				// For an icon header, the -2 left inset pulls the icon left, and a single centred
				// space stands in for text.
				int LEFT_OFFSET = -2;
				l.setHorizontalAlignment( alignment );
				// An empty border keeps its top and bottom insets, any other border is wrapped in
				// a compound border, and no border gets 1 pixel above and below.
				if ( brdr instanceof EmptyBorder)
				{
					Insets ins = brdr.getBorderInsets( l );
					l.setBorder( BorderFactory.createEmptyBorder(
						ins.top, LEFT_OFFSET, ins.bottom, 0 ) );
				}
				else if ( brdr != null)
				{
					Insets ins = brdr.getBorderInsets( l );
					l.setBorder( BorderFactory.createCompoundBorder( brdr,
						BorderFactory.createEmptyBorder( 0, LEFT_OFFSET,
						0, 0 ) ) );
				}
				else
				{
					l.setBorder( BorderFactory.createEmptyBorder( 1,
						LEFT_OFFSET, 1, 0 ) );
				}

				l.setText( " " );
				l.setHorizontalTextPosition( SwingConstants.CENTER );

				Icon icon = (Icon) headerValue;
				// The sort icon is drawn as a badge right of the icon and aligned with its bottom;
				// for a 16 by 16 icon and an 8 by 8 badge, x is 16 and y is 8, and Math.max keeps
				// y at 0 for a taller badge.
				if ( sorter != null && column == sorter.getSortColumn() &&
					! sortOrderShown)
				{
					Icon badge = sorter.getHeaderIcon( column );
					if ( badge != null)
					{
						int x = icon.getIconWidth();
						int y = Math.max( 0, icon.getIconHeight() -
							badge.getIconHeight() );
						icon = new BadgedIcon( icon, badge, x, y );
					}
				}

				l.setIcon( icon );
			}
			else
			{
				l.setHorizontalAlignment( alignment );
				if ( brdr instanceof EmptyBorder)
				{
					Insets ins = brdr.getBorderInsets( l );
					// Text headers get a left inset of at least 4; with a border whose left inset
					// is 1, the compound border adds 3.
					if ( ins.left < 4 )
						l.setBorder(
							BorderFactory.createEmptyBorder( ins.top, 4,
							ins.bottom, ins.right ) );
				}
				else if ( brdr != null)
				{
					Insets ins = brdr.getBorderInsets( l );
					if ( ins.left < 4 )
						l.setBorder(
							BorderFactory.createCompoundBorder( brdr,
							BorderFactory.createEmptyBorder( 0, 4 - ins.left,
							0, 0 ) ) );
				}
				else
				{
					l.setBorder( BorderFactory.createEmptyBorder( 1, 4, 1,
						4 ) );
				}

				l.setHorizontalTextPosition( position );

				Icon icon = null;
				if ( sorter != null && column == sorter.getSortColumn() &&
					! sortOrderShown )
				{
					icon = sorter.getHeaderIcon( column );
				}
				l.setIcon( icon );

				// A null value or empty text becomes a single space, so the label's text is never
				// empty.
				String text;
				if ( headerValue == null )
					text = " ";
				else
				{
					text = headerValue.toString();
					if ( "".equals( text ) )
						text = " ";
				}

				l.setText( text );
			}
		}
		else if ( comp instanceof AbstractButton)
		{
			AbstractButton btn = (AbstractButton) comp;
			if ( headerValue instanceof Icon)
			{
				int LEFT_OFFSET = -2;
				btn.setHorizontalAlignment( alignment );
				if ( brdr instanceof EmptyBorder)
				{
					Insets ins = brdr.getBorderInsets( btn );
					btn.setBorder( BorderFactory.createEmptyBorder(
						ins.top, LEFT_OFFSET, ins.bottom, 0 ) );
				}
				else if ( brdr != null)
				{
					Insets ins = brdr.getBorderInsets( btn );
					btn.setBorder( BorderFactory.createCompoundBorder( brdr,
						BorderFactory.createEmptyBorder( 0, LEFT_OFFSET,
						0, 0 ) ) );
				}
				else
				{
					btn.setBorder( BorderFactory.createEmptyBorder( 1,
						LEFT_OFFSET, 1, 0 ) );
				}

				btn.setHorizontalTextPosition( SwingConstants.CENTER );
				btn.setText( " " );

				Icon icon = (Icon) headerValue;
				if ( sorter != null && column == sorter.getSortColumn() &&
					! sortOrderShown)
				{
					Icon badge = sorter.getHeaderIcon( column );
					if ( badge != null)
					{
						int x = icon.getIconWidth();
						int y = Math.max( 0, icon.getIconHeight() -
							badge.getIconHeight() );
						icon = new BadgedIcon( icon, badge, x, y );
					}
				}

				btn.setIcon( icon );
			}
			else
			{
				btn.setHorizontalAlignment( alignment );
				if ( brdr instanceof EmptyBorder)
				{
					Insets ins = brdr.getBorderInsets( btn );
					if ( ins.left < 4 )
						btn.setBorder(
							BorderFactory.createEmptyBorder( ins.top, 4,
							ins.bottom, ins.right ) );
				}
				else if ( brdr != null)
				{
					Insets ins = brdr.getBorderInsets( btn );
					if ( ins.left < 4 )
						btn.setBorder(
							BorderFactory.createCompoundBorder( brdr,
							BorderFactory.createEmptyBorder( 0, 4 - ins.left,
							0, 0 ) ) );
				}
				else
				{
					btn.setBorder( BorderFactory.createEmptyBorder( 1, 4, 1,
						4 ) );
				}

				btn.setHorizontalTextPosition( position );

				Icon icon = null;
				if ( sorter != null && column == sorter.getSortColumn() &&
					! sortOrderShown )
				{
					icon = sorter.getHeaderIcon( column );
				}
				btn.setIcon( icon );

				String text;
				if ( headerValue == null )
					text = " ";
				else
				{
					text = headerValue.toString();
					if ( "".equals( text ) )
						text = " ";
				}

				btn.setText( text );
			}
		}

		// The same component object is returned on each call, so whatever is set here stays on it
		// for the next header.
		comp.repaint();
		return comp;
	}


	/**
	 * Methods are found by public name with primitive parameter types. If a constant field is
	 * missing, findField returns null and the get throws, and the catch then sets the fallback
	 * values.
	 */
	private static void retrieveAquaExtendedAPI( Class clss )
	{
		aquaExtendedAPIRetrieved = true;

		aquaSetSelectedMethod =
			findMethod( clss, "setSelected", new Class[] { Boolean.TYPE } );
		aquaSetHorizontalShiftMethod =
			findMethod( clss, "setHorizontalShift", new Class[] { Integer.TYPE } );
		aquaSetSortOrderMethod =
			findMethod( clss, "setSortOrder", new Class[] { Integer.TYPE } );

		Field aquaSortNoneField = findField( clss, "kSortNone" );
		Field aquaSortAscendingField = findField( clss, "kSortAscending" );
		Field aquaSortDescendingField = findField( clss, "kSortDescending" );
		try
		{
			aquaSortNone = (Integer) aquaSortNoneField.get( null );
			aquaSortAscending = (Integer) aquaSortAscendingField.get( null );
			aquaSortDescending = (Integer) aquaSortDescendingField.get( null );
		}
		catch ( Throwable t )
		{
			aquaSortNone = ZERO;
			aquaSortAscending = null;
			aquaSortDescending = null;
		}
	}


	/**
	 * Returns null instead of throwing when the public method does not exist.
	 */
	private static Method findMethod( Class clss, String name, Class[] argTypes )
	{
		try
		{
			return clss.getMethod( name, argTypes );
		}
		catch ( NoSuchMethodException ex )
		{
			return null;
		}
	}


	private static Field findField( Class clss, String name )
	{
		try
		{
			return clss.getField( name );
		}
		catch ( NoSuchFieldException ex )
		{
			return null;
		}
	}


	/**
	 * Any exception from the reflective call is ignored, so rendering goes on without that border
	 * feature.
	 */
	private static void callMethod( Method method, Object obj, Object[] args )
	{
		try
		{
			method.invoke( obj, args );
		}
		catch ( Exception ex )
		{
		}
	}
}
