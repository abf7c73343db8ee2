package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SMenuButton;
import com.dormelio.classroom.swing.components.skin.delegate.DelegateButtonUI;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The default UI for a SMenuButton.
 */
public class ShadeMenuButtonUI extends DelegateButtonUI
{
	// Private Constants ---------------------------------------------------------------------------
	
	private static final int ARROW_SIZE = 3;
	
	// Private Classes -----------------------------------------------------------------------------
	
	private PropertyChangeListener propertyListener = new PropertyChangeListener()
	{
		// Only "arrowPainted" and "JButton.buttonType" matter here. The second is registered only
		// on Mac OS X, so on other systems only the first ever arrives.
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			String prop = e.getPropertyName();
			if (prop.equals("arrowPainted"))
				b.repaint();
			else if (prop.equals("JButton.buttonType"))
				updateMacForeground();
		}
	};
	
	// Private Instance Variables ------------------------------------------------------------------
	
	private SMenuButton b;
	/**
	 * Created and registered only on Mac OS X. On other systems it stays null.
	 */
	private ItemListener itemListener;
	/**
	 * Foreground the button had before it first turned white in textured mode. It stays null until
	 * a textured button is first selected.
	 */
	private Color normalMacForeground;
	
	// UI Factory ----------------------------------------------------------------------------------
	
	/**
	 * Create a new UI object for the specified component.
	 * @param c The component used for the UI.
	 *
	 * @return The new UI.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new ShadeMenuButtonUI();
	}
	
	// Constructors --------------------------------------------------------------------------------
	
	/**
	 * Creates a ShadeMenuButtonUI object.
	 */
	public ShadeMenuButtonUI()
	{
		/*
		 * Invoke the delegate constructor to indicate that we are delegating to
		 * ButtonUI rather than substituting our implementation entirely.
		 */
		super("ButtonUI");
	}
	
	// PluggableComponentUI Methods ----------------------------------------------------------------
	
	/**
	 * Configures the specified component appropriate for the look and feel. This method is invoked
	 * when the <code>SComponentUI</code> instance is being installed as the UI delegate on the
	 * specified component. This method should completely configure the component for the look and
	 * feel, including the following:
	 * <ol>
	 *   <li>Install any default property values for color, fonts, borders, icons, opacity, etc. on
	 *       the component. Whenever possible, property values initialized by the client program
	 *       should <i>not</i> be overridden.
	 *   <li>Install a <code>LayoutManager</code> on the component if necessary.
	 *   <li>Create/add any required sub-components to the component.
	 *   <li>Create/install event listeners on the component.
	 *   <li>Create/install a <code>PluggableComponentPainter</code> painter on the component.
	 *   <li>Create/install a <code>PluggableComponentBorder</code> border on the component if
	 *       appropriate.
	 * </ol>
	 *
	 * @see #uninstallUI
	 *
	 * @param c The component where this UI delegate is being installed.
	 */
	@Override
	public void installUI(JComponent c)
	{
		// The delegate ButtonUI is installed first. Assigning b before adding listeners matters,
		// because every listener here dereferences b.
		super.installUI(c);
		
		b = (SMenuButton)c;
		b.addPropertyChangeListener("arrowPainted", propertyListener);
		// Needs an exact match on "Mac OS X". Any other os.name value skips both the item listener
		// and the button-type listener.
		if (System.getProperty("os.name").equals("Mac OS X"))
		{
			itemListener = new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					updateMacForeground();
				}
			};
			b.addItemListener(itemListener);
			b.addPropertyChangeListener("JButton.buttonType", propertyListener);
		}
	}
	
	/**
	 * Reverses configuration done by the installUI method. This method is invoked when this
	 * <code>SComponentUI</code> instance is being removed as the UI delegate for the specified
	 * component. This method should undo the configuration performed in installUI, being careful to
	 * leave the <code>JComponent</code> instance in a clean state (no extraneous listeners, no
	 * child components, etc.).
	 *
	 * @see #installUI
	 *
	 * @param c The component from which this UI delegate is being removed. The installUI method is
	 *          responsible for completely de-initializing the specified component.
	 */
	@Override
	public void uninstallUI(JComponent c)
	{
		super.uninstallUI(c);
		b.removePropertyChangeListener("arrowPainted", propertyListener);
	}
	
	// ComponentUI Methods -------------------------------------------------------------------------
	
	/**
	 * Configure the specified components graphical state. This method is responsible for ensuring
	 * that the pixels for all of a components area are completely painted.
	 * @see PluggableComponentPainter#update
	 *
	 * @param g The graphics context to paint on.
	 * @param c The component being painted.
	 */
	@Override
	public void update(Graphics g, JComponent c)
	{
		// The delegate paints the whole button first, so the arrow is drawn on top of it.
		super.update(g, c);
		if (b.isArrowPainted())
		{
			// The arrow keeps the same margin from the right and bottom edges as the content keeps
			// from the top. That margin is half the gap between the preferred height and the
			// tallest of icon and text.
			int ph = getPreferredSize(b).height;
			int th = 0;
			Icon ic = b.getIcon();
			if (ic != null)
				th = Math.max(th, ic.getIconHeight());
			String txt = b.getText();
			// Empty text is treated like no text, so font metrics only count when there is
			// something to show.
			if (txt != null && txt.length() == 0)
				txt = null;
			if (txt != null)
			{
				FontMetrics fm = b.getFontMetrics(b.getFont());
				th = Math.max(th, (fm.getAscent() + fm.getDescent()));
			}
			
			// Example: preferred height 24 with 16-pixel content gives inset 4. A button of 80 by
			// 24 then gets dx = 80 - 4 - 3 - 1 = 72 and dy = 24 - 4 - 1 = 19.
			int inset = (ph - th) / 2;
			int dx = (b.getWidth() - inset - ARROW_SIZE) - 1;
			int dy = (b.getHeight() - inset) - 1;
			
			Graphics2D g2 = (Graphics2D)g;
			// The graphics is shared with the rest of the painting, so the antialiasing hint is
			// saved here and restored at the end.
			Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.translate(dx, dy);
			// A downward triangle 6 pixels wide and 3 tall with its top-left at the translated
			// origin. With dx = 72 it spans x 72 to 78.
			int[] xs = new int[] { 0, 0 + ARROW_SIZE, 0 + ARROW_SIZE * 2 };
			int[] ys = new int[] { 0, 0 + ARROW_SIZE, 0 };
			Color co = b.getForeground();
			
			/*
			 * Draw the arrow lighter in default state if rollover icon is in use
			 */
			ButtonModel m = b.getModel();
			// Lightened only at rest: a rollover icon is set and the button is not selected,
			// armed, pressed or rolled over.
			if (b.getRolloverIcon() != null && !m.isSelected() && !m.isArmed() && !m.isPressed() && !m.isRollover())
				co = Shade.lightenColor(co, 0.5);
			
			g.setColor(co);
			g.fillPolygon(xs, ys, xs.length);
			// Undoes the earlier translate so later painting on the same graphics is not offset.
			g.translate(-dx, -dy);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
		}
	}
	
	/**
	 * Updates the menu button foreground color for the textured button type. If the button is
	 * selected while in textured mode, the foreground color is changed to white. Otherwise, the
	 * original foreground color is restored.
	 */
	private void updateMacForeground()
	{
		// Only the "textured" button type is handled. For any other type or no type, the
		// foreground is left as it is.
		Object buttonType = b.getClientProperty("JButton.buttonType");
		if (buttonType != null && buttonType.equals("textured"))
		{
			// The original color is captured only on the first selection, so repeated selections
			// never store white as the original.
			if (b.isSelected())
			{
				// be sure not to overwrite the original foreground color
				if (normalMacForeground == null)
					normalMacForeground = b.getForeground();
				b.setForeground(Color.WHITE);
			}
			else
				b.setForeground(normalMacForeground);
		}
	}
}
