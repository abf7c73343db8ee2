package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.StringUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.JTextComponent;

/**
 * A number of utility methods for manipulating GUI's.
 */
public class GuiUtils
{

	/**
	 * Obtains the font names available for the drawing tools.
	 *
	 * @return list of font names available for drawing tools
	 */
	public static String[] getFontNames()
	{
		// The comma-separated font list property takes priority over both defaults. Names that
		// Platform.hasFont rejects are dropped, and tokens are not trimmed, so "Serif, Dialog"
		// looks up " Dialog" with its leading space.
		String fontList = System.getProperty("com.dormelio.vclass.whiteboard.fontlist");
		if(fontList != null)
		{
			StringTokenizer parser = new StringTokenizer(fontList, ",");
			ArrayList nameList = new ArrayList(parser.countTokens());
			while(parser.hasMoreTokens())
			{
				String name = parser.nextToken();
				if(Platform.hasFont(name))
					nameList.add(name);
			}
			// A list where no font survives filtering is treated the same as an absent property.
			if(nameList.size() > 0)
			{
				String result[] = new String[nameList.size()];
				result = (String[]) nameList.toArray(result);
				return result;
			}
		}

		// Only the presence of this property matters; its value is never examined.
		if(System.getProperty("com.dormelio.vclass.whiteboard.allfonts") != null)
			return(Platform.getAllFontNames());
		else
			return(Platform.getJavaFontNames());

	}

	/**
	 * Adjusts the point size of a font so that the string fits within the given
	 * dimensions, using the font metrics of the given component.
	 *
	 * @param text A sample string for size estimation
	 * @param font A sample font for size estimation
	 * @param size Constraint dimensions for resulting string
	 * @param component Component from which font metrics will be derived
	 *
	 * @return Adjusted font.
	 */
	public static Font getAdjustedFont(String text, Font font, Dimension size, Component component)
	{
		// The search moves one point at a time. If the text overflows at the starting size, it
		// shrinks until width and height both fit. Otherwise it grows while the next size still
		// fits. Example: starting at 12pt, if 13pt fits and 14pt is too wide, the result is 13pt.
		Font f = font;
		FontMetrics fm = component.getFontMetrics(f);
		int w = fm.stringWidth(text);
		// Height is ascent plus descent; leading is not counted against size.height.
		int h = fm.getAscent() + fm.getDescent();
		boolean tooWide = w > size.width;
		boolean tooTall = h > size.height;
		if(tooWide || tooTall)
			while(tooWide || tooTall)
			{
				Font tempf = new Font(f.getName(), f.getStyle(), f.getSize() - 1);
				fm = component.getFontMetrics(tempf);
				w = fm.stringWidth(text);
				h = fm.getAscent() + fm.getDescent();
				tooWide = w > size.width;
				tooTall = h > size.height;
				// On the shrinking path f always takes the trial size, so the first size that fits
				// is returned.
				f = tempf;
			}
		else
			while(!tooWide && !tooTall)
			{
				Font tempf = new Font(f.getName(), f.getStyle(), f.getSize() + 1);
				fm = component.getFontMetrics(tempf);
				w = fm.stringWidth(text);
				h = fm.getAscent() + fm.getDescent();
				tooWide = w > size.width;
				tooTall = h > size.height;
				// On the growing path f advances only while the trial size fits, so the loop ends
				// one size past the returned font.
				if(!tooWide && !tooTall)
					f = tempf;
			}
		return f;

	} // getAdjustedFont


	/**
	 * Adds self-identifying attributes (such as Name and ToolTip) to the component if appropriate.
	 * This is a fairly lightweight operation - it only looks for immutable information available
	 * for a component, so it should be fairly fast and appropriate for use in real-time.<br>
	 * <br>
	 * This operation will only set the component name if it is not already set - this is so newly
	 * assigned names will show up whether the operation is executed before or after names are
	 * assigned.
	 *
	 * @param cmp Component to add attributes
	 * @param parentName Name of parent container (if known and an obviously correct parent of the
	 * component)
	 */
	public static void setupComponentAttributes(Component cmp, String parentName)
	{
		// We get lots of extra annoying excess junk in the UI if we try to work
		// with separators.  So don't.
		if( cmp instanceof JSeparator )
			return;
		if( cmp instanceof JPopupMenu.Separator )
			return;
		if( cmp instanceof Box.Filler )
			return;

		// If we have no name for this component, make one up
		if( cmp.getName()==null || cmp.getName().length()==0 ) {
			// A name that is already set is never replaced; an empty name counts as unset. The
			// stored name is "SimpleClass:info" with an optional "@parent". Info is cut to 64
			// characters before spaces become underscores and before the prefix is added. Example:
			// a JButton "Save File" under parent "Dlg" becomes "JButton:Save_File@Dlg".
			String name = null;

			// For complex JComponent's, try to obtain a suitable name from
			// any label that may be applied to the component.
			if( cmp instanceof JComponent ) {
				// Text from an attached label wins over the component's own text.
				Component lbl = MultilineLabel.getLabelOf((JComponent) cmp);
				if( lbl!=null ) {
					String lblText = getImmutableInfo(lbl);
					// Empty label info does not block the fallback to the component's own info.
					if( lblText!=null && lblText.length()>0 )
						name = lblText;
				}
			}

			// For simpler components, look for information we can use directly
			if( name==null )
				name = getImmutableInfo(cmp);

			// If we have any info at all, assign it to the component name.  Otherwise, we just
			// drop it on the floor, rather than making up a name from the object or class.
			if( name!=null && name.length()>0 ) {
				// Limit the amount of name text we're willing to store
				if( name.length()>64 )
					name = name.substring(0,64);

				// Name doesn't allow spaces - replace them with underscores
				name = name.replace(' ','_');

				// Prefix the name info with the simple classname of the component
				String clsName = StringUtils.afterLast(cmp.getClass().getName(), "."); //NON-NLS
				// Store the name in the component, suffixed with the parent's name if available
				if (parentName == null)
					cmp.setName(clsName+":"+name); //NON-NLS
				else
					cmp.setName(clsName+":"+name+"@"+parentName); //NON-NLS
			}
		}

	} // setupComponentAttributes

	/**
	 * Recursively traverses the hierarchy of components beneath the specified component and adds
	 * self-identifying attributes to each component for which they're appropriate.  This operation
	 * can be fairly heavy-weight in terms of processing done for complex UI's, so shouldn't be used
	 * in cases where speed is important or where component structures are constantly in a state of
	 * flux.
	 *
	 * @param con Root component for traversal
	 * @param parentName Name of parent container (if known)
	 */
	public static void setupHierarchyAttributes(Container con, String parentName)
	{
		// If we're passed a null parent name, use our own
		if( parentName==null )
			parentName = con.getName();

		// If there are no child components, we're done
		Component[] kinder = con.getComponents();
		// A null parentName is replaced by the root's name, and the same value is passed unchanged
		// to every level. All descendants are therefore suffixed with the root's name, not their
		// immediate container's. A null or empty child array ends the traversal.
		if( kinder==null )
			return;

		// Handle each component in turn
		for( int ix=0; ix<kinder.length; ix++ ) {
			// Separators and fillers are neither named nor recursed into.
			if( kinder[ix]==null ) continue;
			if( kinder[ix] instanceof JSeparator ) continue;
			if( kinder[ix] instanceof JPopupMenu.Separator ) continue;
			if( kinder[ix] instanceof Box.Filler ) continue;

			// Apply default attributes as appropriate
			setupComponentAttributes(kinder[ix],parentName);

			// If we still don't have a name for the component, generate
			// a name which is guaranteed unique within the parent container.
			if( kinder[ix].getName()==null ) {
				// Only a null name reaches this point; an empty name is left as it is. The
				// fallback records position and sibling count under the immediate container.
				// Example: the third of five children of "Panel1" becomes "JPanel#3/5@Panel1".
				String cName = StringUtils.afterLast(kinder[ix].getClass().getName(), "."); //NON-NLS
				kinder[ix].setName(cName+"#"+(ix+1)+"/"+kinder.length+"@"+con.getName()); //NON-NLS
			}

			// If the component is itself a container, recurse
			if( kinder[ix] instanceof Container )
				setupHierarchyAttributes((Container)kinder[ix],parentName);
		}

	} // setupHierarchyAttributes


	/**
	 * Obtains a string describing the most useful identifying info for the given component
	 * available in priority order as follows:<ul compact> <li>mutable information (if any)
	 * <li>component name (if set) <li>bounding rectangle </ul>
	 *
	 * @param c Component to describe
	 *
	 * @return Appropriate description of the component
	 */
	public static String getComponentInfo(Component c)
	{
		// First choice for description is the mutable text content of the
		// component, such as the current contents of a text field or the
		// current title of a window.
		String result = getMutableInfo(c);

		// Second choice is the component name - hopefully something descriptive.
		if( result==null || result.length()==0 )
			result = c.getName();

		// Failing either of those, give the bounding rectangle.
		if( result==null || result.length()==0 ) {
			// The result can still be null here if the bounds are null. Example: a 100x20
			// component at (5,10) gives "100x20@5,10".
			Rectangle b = c.getBounds();
			if( b!=null )
				result = b.width+"x"+b.height+"@"+b.x+","+b.y;
		}

		// If all of the above failed, you're out of luck!
		return result;

	} // getComponentInfo

	/**
	 * Produces an appropriate description of the given component based on the current value of any
	 * field which represents mutable information the user can directly modify, such as the contents
	 * of a text field, the current value of a spinner, the content of a text area, etc.<br>
	 * <br>
	 * No components are modified as a result of this operation - every component is only called
	 * upon via its Get methods.<br>
	 * <br>
	 * Results may not be necessarily meaningful for all types of components.  If no appropriate
	 * value can be determined for a component, the method returns the results of the
	 * getImmutableInfo operation on the component.<br>
	 * <br>
	 * All error conditions are handled within this operation.<br>
	 *
	 * @param c Component for which you want information
	 *
	 * @return Mutable information about a component
	 */
	public static String getMutableInfo(Component c)
	{
		// Password fields skip straight to getImmutableInfo, so their text content is never read
		// here.
		String result = null;
		try
		{
			// We *never* want to return the content of password fields - barf!!!!
			if( !(c instanceof JPasswordField) )
				if( c instanceof JTextComponent )
					result = ((JTextComponent)c).getText();
				else if( c instanceof JSpinner )
				{
					Object msg = ((JSpinner)c).getValue();
					if( msg!=null )
						result = msg.toString();
				}
				else if( c instanceof JTabbedPane )
				{
					JTabbedPane tabs = (JTabbedPane) c;
					int nTabs = tabs.getTabCount();
					int cur = tabs.getSelectedIndex();
					// An out-of-range selection, such as -1 for no selection, falls back to the
					// first tab's title. With no tabs the result stays null.
					if(cur>=0 && cur<nTabs)
						result = tabs.getTitleAt(cur);
					else if(nTabs>0)
						result = tabs.getTitleAt(0);
				}
		}
		catch( Throwable ignored )
		{
		}

		// if all else fails, try to get immutable text info
		if( result==null || result.length()==0 )
			result = getImmutableInfo(c);

		return result;

	} // getMutableInfo

	/**
	 * Produces an appropriate description of the given component based on the value of any fields
	 * which represent immutable contents of the component, such as the contents of a table column
	 * header, a menu label, a title bar, etc., or failing that, the tooltip
	 * content if one is available.<br>
	 * <br>
	 * Results may not be necessarily meaningful for all types of components.  If no appropriate
	 * value can be determined for a component, the method returns null.
	 * <p/>
	 * <br>
	 * All error conditions are handled within this operation - if the component has no appropriate
	 * value, the method will return a null response.<br>
	 *
	 * @param c Component for which you want information
	 *
	 * @return Immutable information about a component if found,null otherwise
	 */
	public static String getImmutableInfo(Component c)
	{
		// Branches are tested in order, so a component matching an earlier type never reaches a
		// later one. Any Throwable leaves the result null, and the tooltip fallback still applies.
		String result = null;
		try
		{
			// Buttons and menu items have easily obtainable text
			if( c instanceof AbstractButton )
			{
				AbstractButton btn = (AbstractButton) c;
				result = btn.getText();
				// Maybe we're an image button instead!
				if( result==null || result.length()==0 )
				{
					// With no text, the icon's own toString is used as the identifier.
					Icon icon = btn.getIcon();
					if( icon!=null )
						result = icon.toString();
				}
			}
			// Labels also have easily obtainable text
			else if( c instanceof JLabel )
			{
				JLabel lbl = (JLabel) c;
				result = lbl.getText();
				// Maybe we're an image label!
				if( result==null || result.length()==0 )
				{
					Icon icon = lbl.getIcon();
					if( icon!=null )
						result = icon.toString();
				}
			}
			// If its a multiline label component, we can get to the text directly
			else if( c instanceof MultilineLabel )
			{
				result = ((MultilineLabel)c).getText();
			}
			// Obtain title information from dialog boxes
			else if( c instanceof Dialog )
			{
				result = ((Dialog) c).getTitle();
			}
			// Obtain title information from frame windows
			else if( c instanceof Frame )
			{
				result = ((Frame) c).getTitle();
			}
			// Those pesky internal frames have titles too
			else if( c instanceof JInternalFrame )
			{
				result = ((JInternalFrame) c).getTitle();
			}
			// Options panes can get at their messages
			else if( c instanceof JOptionPane )
			{
				Object msg = ((JOptionPane) c).getMessage();
				if( msg!=null )
					result = msg.toString();
			}
			// Menus often have their peer menu item's text
			else if( c instanceof JPopupMenu )
			{
				result = ((JPopupMenu) c).getLabel();
			}
			// And tables have a parcel of column names
			else if( c instanceof JTable )
			{
				JTable tbl = (JTable) c;
				boolean hasHeaders = false;
				StringBuffer headers = new StringBuffer();
				// Column names are joined with ':', and an empty name is replaced by the simple
				// class name of the column's type. Example: columns "Name" and "" of type String
				// give "Name:String". A table with no columns gives no result from this branch.
				for( int ix=0; ix<tbl.getColumnCount(); ix++ ) {
					String colName = tbl.getColumnName(ix);
					if (colName == null || "".equals(colName)) //NON-NLS
						colName = StringUtils.afterLast(tbl.getColumnClass(ix).getName(), "."); //NON-NLS
					hasHeaders |= colName.length()>0;
					if( ix>0 )
						headers.append(":"); //NON-NLS
					headers.append(colName);
				}
				if( hasHeaders )
					result = headers.toString();
			}
		}
		catch( Throwable t )
		{
			result = null;
		}

		//Generic last resort value is the tooltip of the component
		if( (result == null || result.length() == 0) && (c instanceof JComponent) )
		{
			// The tooltip is returned even if it is null or empty; non-JComponents get no tooltip
			// fallback.
			result = ((JComponent) c).getToolTipText();
		}

		return result;

	} // getImmutableInfo


	/**
	 * Dumps the component hierarchy rooted at the specified component to the standard error stream
	 * of the application.  The output includes information on individual components as determined
	 * by the getComponentInfo method.
	 *
	 * @param c Component to dump
	 *
	 * @see #getComponentInfo
	 */
	public static void dumpComponentHierarchy(Component c)
	{
		dumpComponentHierarchy(c, ""); //NON-NLS
	}


	/**
	 * Dumps the component hierarchy rooted at the specified component to the standard error stream
	 * of the application, indenting each line of output with the specified indent string.  The
	 * output includes information on individual components as determined by the getComponentInfo
	 * method.
	 *
	 * @param c Component to dump
	 * @param indent Text to indent each line of output
	 *
	 * @see #getComponentInfo
	 */
	public static void dumpComponentHierarchy(Component c, String indent)
	{
		if( c==null ) return;

		// Each line shows the class name, '#', the hashCode and getComponentInfo. Each level of
		// children is indented by two more spaces.
		System.err.println(indent+c.getClass().getName()+"#"+c.hashCode()+": " + getComponentInfo(c)); //NON-NLS

		if( c instanceof Container )
		{
			Component[] children = ((Container) c).getComponents();
			indent += "  "; //NON-NLS
			for( int ix=0; ix<children.length; ix++ )
				dumpComponentHierarchy(children[ix], indent);
		}

	} // dumpComponentHierarchy


	/**
	 * Dumps the ancestry of the specified component, from its topmost ancestor down to the
	 * component itself, to the standard error stream of the application.  This method is nearly
	 * identical to dumpComponentHierarchy, only that it follows the component up to the top of
	 * its containment hierarchy, rather than from the given component to the bottom.
	 *
	 * @param c Component to dump
	 *
	 * @see #dumpComponentHierarchy
	 */
	public static void dumpAncestry(Component c)
	{
		dumpAncestry(c, ""); //NON-NLS
	}


	/**
	 * Dumps the ancestry of the specified component, from its topmost ancestor down to the
	 * component itself, to the standard error stream of the application, indenting each line of
	 * output with the specified indent string.  This method is nearly identical to
	 * dumpComponentHierarchy, only that it follows the component up to the top of its
	 * containment hierarchy, rather than from the given component to the bottom.
	 *
	 * @param c Component to dump
	 * @param indent Text to indent each line of output
	 *
	 * @see #dumpComponentHierarchy
	 */
	public static void dumpAncestry(Component c, String indent)
	{
		if( c==null ) return;
		// The recursion runs before the print, so the topmost ancestor prints first with the
		// deepest indent. Indentation therefore shrinks toward c, which prints last with the given
		// indent.
		dumpAncestry(c.getParent(),indent+"  "); //NON-NLS
		System.err.println(indent+c.getClass().getName()+"#"+c.hashCode()+": " + getComponentInfo(c)); //NON-NLS
	}


	/** The GUI support of the platform we run on. */
	private static PlatformGuiSupport support = createSupport();

	/**
	 * Loads the GUI support class of the current platform by name; any failure (such as a
	 * missing native library) gives the generic support.
	 */
	private static PlatformGuiSupport createSupport()
	{
		String name = null;
		switch (Platform.getPlatform())
		{
			case Platform.PLATFORM_WINDOWS:
				name = "com.dormelio.gui.windows.WindowsGuiSupport";
				break;
			case Platform.PLATFORM_MACINTOSH:
				name = "com.dormelio.gui.macosx.MacGuiSupport";
				break;
			case Platform.PLATFORM_UNIX:
				name = "com.dormelio.gui.x11.X11GuiSupport";
				break;
		}
		if (name != null)
		{
			try
			{
				return (PlatformGuiSupport)Class.forName(name).newInstance();
			}
			catch (Throwable t)
			{
				if (GUIDebug.UTILS.show())
					LogSupport.message(GuiUtils.class, "createSupport", "No " + name + ": " + t);
			}
		}
		return new PlatformGuiSupport();
	}

	public static String getKeystrokeText(int keyCode, int keyModifiers)
	{
		return support.getKeystrokeText(keyCode, keyModifiers);
	}

	public static String getKeystrokeText(KeyStroke stroke)
	{
		return support.getKeystrokeText(stroke.getKeyCode(), stroke.getModifiers());
	}

	public static String getKeyName(int keyCode)
	{
		return support.getKeyName(keyCode);
	}

	/** True when the key code can be used for a hot key on this platform. */
	public static boolean checkKeyCode(int keyCode)
	{
		return support.checkKeyCode(keyCode);
	}

	public static boolean hasHotKeys()
	{
		return support.hasHotKeys();
	}

	/**
	 * Create a hot key that runs the action whenever the keystroke is pressed.
	 *
	 * @return the hot key, or null if it could not be created
	 */
	public static HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
	{
		return support.createHotKey(keyCode, keyModifiers, action);
	}

	public static void shutDownHotKeys()
	{
		support.shutDownHotKeys();
	}

	public static boolean isPopupTrigger(MouseEvent e)
	{
		return support.isPopupTrigger(e);
	}

	public static String[] getJavaFontNames()
	{
		return support.getJavaFontNames();
	}

	public static String[] getAllFontNames()
	{
		return support.getAllFontNames();
	}

	public static boolean hasFont(String fontname)
	{
		return support.hasFont(fontname);
	}

	public static Icon getFileIcon(File f)
	{
		return support.getFileIcon(f);
	}

	public static PlatformTheme getTheme()
	{
		return support.getTheme();
	}

	public static boolean hasWindowHandles()
	{
		return support.hasWindowHandles();
	}

	public static Object getWindowHandle(Component c)
	{
		return support.getWindowHandle(c);
	}

	public static boolean isDockingSupported()
	{
		return support.isDockingSupported();
	}

	public static void dockFrame(Frame frame, char mode)
	{
		support.dockFrame(frame, mode);
	}

	public static void undockFrame(Frame frame)
	{
		support.undockFrame(frame);
	}

	public static void setFloating(Window w, boolean floating)
	{
		support.setFloating(w, floating);
	}

	/**
	 * Insets of the screen taken by task bars, menu bars and docks.
	 *
	 * @param graphConfig the screen, or null for the default screen
	 */
	public static Insets getScreenInsets(GraphicsConfiguration graphConfig)
	{
		if (graphConfig == null)
			graphConfig = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration();
		return support.getScreenInsets(graphConfig);
	}

	/**
	 * The screen that holds the given point (screen coordinates); the screen of the component, or
	 * the default screen, when none does.
	 */
	public static GraphicsConfiguration getDevice(int x, int y, Component c)
	{
		GraphicsDevice[] devices =
			GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		for (int i = 0; i < devices.length; i++)
		{
			GraphicsConfiguration gc = devices[i].getDefaultConfiguration();
			if (gc.getBounds().contains(x, y))
				return gc;
		}
		if (c != null && c.getGraphicsConfiguration() != null)
			return c.getGraphicsConfiguration();
		return GraphicsEnvironment.getLocalGraphicsEnvironment()
			.getDefaultScreenDevice().getDefaultConfiguration();
	}

	/** Bounds of the screen that holds the given point (screen coordinates). */
	public static Rectangle getDeviceBounds(int x, int y, Component c)
	{
		return getDevice(x, y, c).getBounds();
	}

	/**
	 * Bounds of the screen that holds the given point (screen coordinates); its insets are copied
	 * into <code>insets</code>.
	 */
	public static Rectangle getDeviceBounds(int x, int y, Component c, Insets insets)
	{
		GraphicsConfiguration gc = getDevice(x, y, c);
		Insets ins = getScreenInsets(gc);
		insets.set(ins.top, ins.left, ins.bottom, ins.right);
		return gc.getBounds();
	}

	/** Bounds of the screen that holds the given point, in the coordinates of <code>c</code>. */
	public static Rectangle getDeviceBounds(Point p, Component c)
	{
		Point sp = new Point(p);
		if (c != null && c.isShowing())
			SwingUtilities.convertPointToScreen(sp, c);
		return getDeviceBounds(sp.x, sp.y, c);
	}

	/**
	 * Bounds of every screen; their union is copied into <code>all</code> when it is not null.
	 */
	public static Rectangle[] getScreenBounds(Rectangle all)
	{
		GraphicsDevice[] devices =
			GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		Rectangle[] result = new Rectangle[devices.length];
		Rectangle union = null;
		for (int i = 0; i < devices.length; i++)
		{
			result[i] = devices[i].getDefaultConfiguration().getBounds();
			union = (union == null) ? new Rectangle(result[i]) : union.union(result[i]);
		}
		if (all != null && union != null)
			all.setBounds(union);
		return result;
	}

	/** Bounds of the whole desktop, the union of all screens. */
	public static Rectangle getDesktopBounds()
	{
		Rectangle all = new Rectangle();
		getScreenBounds(all);
		return all;
	}

	/**
	 * Bounds of the whole desktop; the insets of the default screen are copied into
	 * <code>insets</code>.
	 */
	public static Rectangle getDesktopBounds(Insets insets)
	{
		Insets ins = getScreenInsets(null);
		insets.set(ins.top, ins.left, ins.bottom, ins.right);
		return getDesktopBounds();
	}

	/**
	 * Removes the binding of a keystroke from a component, in every input map, so that the key
	 * reaches its ancestors.
	 */
	public static void removeKeyBinding(KeyStroke stroke, JComponent c)
	{
		int[] conditions = { JComponent.WHEN_FOCUSED,
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, JComponent.WHEN_IN_FOCUSED_WINDOW };
		for (int i = 0; i < conditions.length; i++)
		{
			InputMap map = c.getInputMap(conditions[i]);
			if (map != null && map.get(stroke) != null)
				map.put(stroke, "none");
		}
	}


	/**
	 * GUI services whose implementation depends on the platform. This generic one serves every
	 * platform that has no subclass of its own (see WindowsGuiSupport, MacGuiSupport and
	 * X11GuiSupport).
	 */
	public static class PlatformGuiSupport
	{
		/** Logical fonts that every Java runtime has. */
		private static final String[] JAVA_FONTS =
			{ "Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif" };

		/** Instance of the i18n lookup utility for class */
		protected final I18n i18n = I18n.create(this, false);

		public PlatformGuiSupport()
		{
		}

		public String getKeystrokeText(int keyCode, int keyMod)
		{
			String mods = KeyEvent.getKeyModifiersText(keyMod);
			return (mods.length() == 0) ? getKeyName(keyCode) : mods + "+" + getKeyName(keyCode);
		}

		public String getKeyName(int keyCode)
		{
			return KeyEvent.getKeyText(keyCode);
		}

		public boolean checkKeyCode(int keyCode)
		{
			switch (keyCode)
			{
				case KeyEvent.VK_UNDEFINED:
				case KeyEvent.VK_SHIFT:
				case KeyEvent.VK_CONTROL:
				case KeyEvent.VK_ALT:
				case KeyEvent.VK_META:
				case KeyEvent.VK_ALT_GRAPH:
					return false;
				default:
					return true;
			}
		}

		public boolean hasHotKeys()
		{
			return false;
		}

		public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
		{
			return null;
		}

		public void shutDownHotKeys()
		{
		}

		public boolean isPopupTrigger(MouseEvent e)
		{
			return e.isPopupTrigger();
		}

		public String[] getJavaFontNames()
		{
			return JAVA_FONTS.clone();
		}

		public String[] getAllFontNames()
		{
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		}

		public boolean hasFont(String fontname)
		{
			String[] names = getAllFontNames();
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].equalsIgnoreCase(fontname))
					return true;
			}
			return false;
		}

		public Icon getFileIcon(File f)
		{
			return (f == null) ? null : FileSystemView.getFileSystemView().getSystemIcon(f);
		}

		public PlatformTheme getTheme()
		{
			return new PlatformTheme();
		}

		public Insets getScreenInsets(GraphicsConfiguration graphConfig)
		{
			return Toolkit.getDefaultToolkit().getScreenInsets(graphConfig);
		}

		public boolean hasWindowHandles()
		{
			return false;
		}

		public Object getWindowHandle(Component w)
		{
			return null;
		}

		public boolean isDockingSupported()
		{
			return false;
		}

		public void dockFrame(Frame frame, char mode)
		{
		}

		public void undockFrame(Frame frame)
		{
		}

		public void setFloating(Window w, boolean floating)
		{
			w.setAlwaysOnTop(floating);
		}
	}
}
