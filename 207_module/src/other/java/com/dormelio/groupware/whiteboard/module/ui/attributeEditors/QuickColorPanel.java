package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.groupware.whiteboard.attributes.AttributeSetEvent;
import com.dormelio.groupware.whiteboard.attributes.ToolColorInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.QuickEditorInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel;
import com.dormelio.util.I18n;
import com.dormelio.util.event.ThrowableListener;
import com.dormelio.util.log.LogSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Quick editor with one color picker and one alpha picker that edits the color attributes of every
 * selected node together.
 */
public class QuickColorPanel extends QuickEditorPanel implements QuickEditorInterface
{
	private static final Dimension BUTTON_SIZE = new Dimension(24, 24);
	private static final Color NO_COLOR = null;

	//i18n
	private I18n i18n = I18n.create(this);

	private QuickColorPicker colorPicker;
	private QuickAlphaPicker alphaPicker;
	/**
	 * Parents of every attribute added, whether or not it is a color attribute.
	 */
	private HashSet<Object> sourceNodes = new HashSet<Object>();
	/**
	 * Maps each attribute name to a count of how many color attributes with that name are present.
	 */
	private HashMap colorSources = new HashMap();
	private LinkedList attributes = new LinkedList();
	/**
	 * Set while evaluateAttributes pushes values into the pickers, so changedAction does not
	 * notify ancestors of that change.
	 */
	private boolean evaluating = false;
	/**
	 * The pending flags are read and cleared by applyChanges.
	 */
	private boolean colorChanged = false;
	private boolean alphaChanged = false;
	private WhiteboardContext context;

	/**
	 * Constructs a new <code>QuickColorPanel</code> instance.
	 *
	 * @param tl the throwable listener to use for the alpha picker
	 */
	public QuickColorPanel(ThrowableListener tl)
	{
		try
		{
			jbInit(tl);
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "constructor", ex, true);
		}
	}

	public QuickColorPanel(WhiteboardContext context)
	{
		this(context.getThrowableListener());
		setContext(context);
	}

	void jbInit(ThrowableListener tl) throws Exception
	{
		colorPicker = new QuickColorPicker(BUTTON_SIZE, NO_COLOR);
		colorPicker.setFocusable(false);
		colorPicker.setToolTipText(i18n.getString(StringsProperties.QUICKCOLORPANEL_COLORPICKERTIP));
		colorPicker.addPropertyChangeListener(QuickColorPicker.CHOSEN_COLOR_PROP,
				new PropertyChangeListener()
				{
					public void propertyChange(PropertyChangeEvent ev)
					{
						colorChanged = true;
						changedAction();
					}
				});

		alphaPicker = new QuickAlphaPicker(tl);
		alphaPicker.setFocusable(false);
		alphaPicker.setToolTipText(i18n.getString(StringsProperties.QUICKCOLORPANEL_ALPHAPICKERTIP));
		alphaPicker.setTriggerButtonToolTipText(alphaPicker.getToolTipText());
		alphaPicker.putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
		alphaPicker.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				alphaChanged = true;
				changedAction();
			}
		});

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		add(colorPicker);
		add(new JSeparator(JSeparator.VERTICAL));
		add(alphaPicker);
	}

	public AttributeEditorInterface newInstance()
	{
		QuickColorPanel ui = new QuickColorPanel(context);
		ui.setContext(context);
		return ui;
	}

	/**
	 * Notify ancestors of property change.
	 */
	private void changedAction()
	{
		if (!evaluating)
		{
			fireTabPropertiesChange(this);
		}
	}

	/**
	 * Adds an attribute to the UI.
	 *
	 * @param attribute the attribute to add/associated with a node.
	 */
	public void addQuickAttribute(AbstractAttribute attribute, ToolPropertiesPanel panel)
	{
		// Always remember which nodes we've seen.  We want to make this quick ui invisible
		// if it's selected for some but not all of the selected nodes.
		if (attribute.getParent() != null)
		{
			sourceNodes.add(attribute.getParent());
		}

		// Only quick color attributes are counted. Other attributes still register their node
		// above, and that can hide the panel.
		if (attribute.isQuickAttribute() && (attribute instanceof ToolColorInterface))
		{
			String attributeGroup = attribute.getName();
			RefCount refCount = (RefCount)colorSources.get(attributeGroup);

			// Remember that we have a certain number of nodes with this attribute.
			if (refCount == null)
			{
				refCount = new RefCount();
				colorSources.put(attributeGroup, refCount);
			}

			refCount.addRef();

			attributes.add(attribute);

			evaluateAttributes();
		}

		validateQuickVisibility();
	}

	/**
	 * Removes an attribute from the UI.
	 *
	 * @param attribute the attribute to remove/disassociated with a node.
	 */
	public void removeQuickAttribute(AbstractAttribute attribute)
	{
		// The node is forgotten before the type check, so removing any attribute drops it.
		sourceNodes.remove(attribute.getParent());

		if (attribute.isQuickAttribute() && (attribute instanceof ToolColorInterface))
		{
			String attributeGroup = attribute.getName();
			RefCount refCount = (RefCount)colorSources.get(attributeGroup);

			// If we never saw it, leave
			if (refCount == null)
				return;

			// Remove the source from the ref count.  If nothing is left,
			// remove the entry
			refCount.removeRef();

			if (refCount.isEmpty())
				colorSources.remove(attributeGroup);

			// Remove the node and try to set
			attributes.remove(attribute);

			evaluateAttributes();
		}

		validateQuickVisibility();
	}

	/**
	 * Show the quick editor panel only if its appropriate to do so.
	 */
	public void validateQuickVisibility()
	{
		// The panel is visible only when the number of color attributes equals the number of nodes
		// seen. For example, 2 color attributes over 3 nodes hide it. The pickers are enabled
		// whenever at least one color attribute exists.
		boolean visible = attributes.size() > 0 && attributes.size() == sourceNodes.size();
		boolean enable = attributes.size() > 0;

		colorPicker.setEnabled(enable);
		alphaPicker.setEnabled(enable);

		setVisible(visible);
	}

	public void setContext(WhiteboardContext context)
	{
		this.context = context;
	}

	public void addAttribute(AbstractAttribute attribute)
	{
		addQuickAttribute(attribute, null);
	}

	public boolean removeAttribute(AbstractAttribute attribute)
	{
		removeQuickAttribute(attribute);
		// This returns true once no attribute name has references left.
		return colorSources.size() == 0;
	}

	/**
	 * Sets the color and alpha value to any nodes listening to this quick
	 * editors changes.
	 */
	public void applyChanges()
	{
		if (!colorChanged && !alphaChanged)
			return;

		// Flags are cleared before writing, so the setColor calls below cannot leave them pending.
		alphaChanged = false;
		colorChanged = false;

		Color color;
		int alpha;
		Iterator iter = attributes.iterator();

		while (iter.hasNext())
		{
			ToolColorInterface toolColor = (ToolColorInterface)iter.next();
			Color oldColor = (Color)toolColor.getColor();
			color = null;

			// A picker color wins. A null picker, which means mixed colors, keeps each attribute's
			// own color. Copying through getRGB yields an opaque color, and alpha is passed
			// separately.
			Color curColor = colorPicker.getColor();
			if (curColor != null)
				color = new Color(curColor.getRGB());

			if (color == null && oldColor != null)
				color = new Color(oldColor.getRGB());

			if (color == null)
				continue;

			alpha = alphaPicker.getAlpha();

			// An out-of-range picker alpha, as after clearAlpha, falls back to the attribute's
			// alpha. If that is also out of range, the attribute is left unchanged.
			if (alpha < 0 || alpha > 255)
				alpha = toolColor.getAlpha();

			if (alpha >= 0 && alpha <= 255)
				toolColor.setColor(color, alpha);
		}

		fireEvaluate(this);
	}

	/**
	 * Determined the values of this QuickEditor and sets that value as the
	 * one showing in the colorPicker and alphaPicker.
	 */
	public void evaluateAttributes()
	{
		Color colorToSelect = NO_COLOR;
		int alphaToSelect = -1;
		evaluating = true;
		int colorCount = 0;
		int alphaCount = 0;

		// If we aren't enabled, set the colorPicker to null to let it
		// know that this color cannot be calculated.
		validateQuickVisibility();
		if(isEnabled())
		{
			Iterator iter = attributes.iterator();

			while (iter.hasNext())
			{
				ToolColorInterface toolColor = (ToolColorInterface)iter.next();
				Color rawColor = (Color)toolColor.getColor();
				Color color = rawColor != null ? new Color(rawColor.getRGB()) : null;

				// The first non-null color becomes colorToSelect, and later colors equal to it are
				// not counted. So colorCount is 1 only if all non-null colors match. For example,
				// red, red, blue gives 2.
				if (color != null && !color.equals(colorToSelect))
				{
					if (++colorCount == 1 && colorToSelect == NO_COLOR)
						colorToSelect = color;
				}

				int alpha = toolColor.getAlpha();

				// Negative alphas are ignored. Otherwise this works the same as the color count
				// above.
				if (alpha >= 0 && alpha != alphaToSelect)
				{
					if (++alphaCount == 1)
						alphaToSelect = alpha;
				}
			}
		}


		if (colorCount == 1)
			colorPicker.setColor(colorToSelect);
		else
			colorPicker.setColor(NO_COLOR);

		if (alphaCount == 1 && alphaToSelect >= 0)
			alphaPicker.setAlpha(alphaToSelect);
		else
			alphaPicker.clearAlpha();

		evaluating = false;
	}

	public boolean isApplyValid()
	{
		return true;
	}

	public String getTabName()
	{
		return "QuickColor";
	}

	public String getDisplayName() {
		return "QuickColor";
	}

	@Override
	public void onAttributeSetChange(AttributeSetEvent e)
	{
		AttributeSet attributeSet = e.getData();

		Color textColor = StyleConstants.getForeground(attributeSet);

		// Set the color
		colorPicker.setColor(textColor);

		// evaluate the color
		evaluateAttributes();
	}
}
