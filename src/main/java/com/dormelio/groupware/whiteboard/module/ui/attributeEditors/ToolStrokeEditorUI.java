package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.compatibility.CompatibleStroke;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.groupware.whiteboard.attributes.ToolStroke;
import com.dormelio.groupware.whiteboard.compatibility.module.ui.LineUI;
import com.dormelio.groupware.whiteboard.module.ui.menu.QuickEditorInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * This class provides combo boxes that control the line width, cap style
 * and dashing of strokes.
 *
 */
public class ToolStrokeEditorUI
	extends AbstractToolEditorUI
	implements QuickEditorInterface
{
	/**
	 * The anonymous subclass is what gets passed to I18n; the shared NO_CHANGE label text is
	 * looked up once for all instances.
	 */
	private static I18n i18n = I18n.create(new Object(){});
	private static String NO_CHANGE = i18n.getString("editors.noChange"); //$NON-NLS-1$
	
	/** A flag selecting the line width combo box */
	public static final int WIDTH_VISIBLE = 1;
	/** A flag selecting the cap style combo box */
	public static final int CAP_VISIBLE = 2;
	/** A flag selecting the dashing combo box */
	public static final int DASH_VISIBLE = 4;

	/** An array of available line widths */
	private static float[] widths = { 0.0f, 1.0f, 2.0f, 4.0f, 6.0f, 8.0f, 10.0f, 14.0f, 24.0f };
	/** An array of available cap styles */
	private static int[] caps = { -1, BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE };

	/** The thickness of the white line drawn in the caps */
	private static final int HIGHLIGHT_THICKNESS = 3;
	/** The length of each dash in the dashed pattern */
	private static final float DASH_LENGTH = 5.0f;

	/** The list of dash patterns from which the user can select */
	private DashItem[] dashItems = new DashItem[] {
	    new DashItem(Float.NaN, new float[] { }),
	    new DashItem(0.0f, new float[] { }),
	    new DashItem(0.0f, new float[] { DASH_LENGTH, DASH_LENGTH }) };

	/** The collection of ToolStroke attributes currently attached to the UI */
	private HashSet attributes = new HashSet();
	/** The current ToolStroke attribute being used for editor defaults */
	private AbstractAttribute attribute = null;
	
	private WhiteboardContext context;
	
	private JComboBox widthCombo = new JComboBox();		// The list of line-widths
	private JComboBox capCombo = new JComboBox();		// The available cap styles
	private JComboBox dashCombo = new JComboBox();		// The available dash patterns

	private Border lineBorder = BorderFactory.createLineBorder(Color.black, 2);
	private Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);

	private WidthComboRenderer widthComboRenderer;		// The renderer for line-widths
	private CapComboRenderer capComboRenderer;			// The renderer for cap styles
	private DashComboRenderer dashComboRenderer;		// The renderer for dash patterns

	private int selectedCap = BasicStroke.CAP_ROUND;	// The cap style used when drawing dash samples
	private int selectedJoin = 1;						// The default join style when creating line samples
	private float selectedMitre = 10.0f;				// The default mitre limit when creating line samples
	private Object dashLineStorage = null;				// The STROKE implementation state variable

	/** The reference counts of the tabs which control stroke elements, keyed by tab name */
	private HashMap strokeSources = new HashMap();
	/**
	 * Set while evaluateAttributes moves the selections, so the combo action listeners don't
	 * report those programmatic changes as user edits.
	 */
	private boolean evaluating = false;
	private boolean haveChanges = false;
	
	/** Constructs a ToolStrokeEditorUI instance */
	public ToolStrokeEditorUI ()
	{
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			Debug.exception(this, "constructor", ex, true); //$NON-NLS-1$
		}
	}

	/** Initializes the layout and components */
	private void jbInit ()
		throws Exception
	{
		setLayout(new GridBagLayout());

		add(widthCombo, new GridBagConstraint(0, 0, 2, 1, 0.0, 0.0, 17, 2, 
			new Insets(0, 0, 0, 0), 0, 0));	// Add the line width control
		add(capCombo, new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0, 17, 2, 
			new Insets(0, 0, 0, 0), 0, 0));	// Add the cap style control
		add(dashCombo, new GridBagConstraint(3, 0, 1, 1, 0.0, 0.0, 17, 2, 
			new Insets(0, 0, 0, 0), 0, 0));	// Add the dash patterns control

		widthComboRenderer = new WidthComboRenderer(this);				// Setup the width rendering
		widthCombo.setRenderer(widthComboRenderer);

		for (int i = 0; i < widths.length; i++)
			widthCombo.addItem(new Float(widths[i]));

		capComboRenderer = new CapComboRenderer(this);					// Setup the cap rendering
		capCombo.setRenderer(capComboRenderer);

		for (int i = 0; i < caps.length; i++)
			capCombo.addItem(new Integer(caps[i]));

		capCombo.addActionListener(new ActionListener()					// Handle user selections of line caps
		{
			public void actionPerformed (ActionEvent e)
			{
				// Also handles the "no change" cap (-1) by drawing dash samples with CAP_BUTT. The
				// dash combo is invalidated because its samples are drawn with selectedCap.
				if (capCombo.getSelectedItem() instanceof Integer && 
					((Integer)capCombo.getSelectedItem()).intValue() >= 0)
					selectedCap = ((Integer)capCombo.getSelectedItem()).intValue();
				else
					selectedCap = BasicStroke.CAP_BUTT;

				dashCombo.invalidate();
			}
		});

		dashComboRenderer = new DashComboRenderer(this);			// Setup the dash rendering
		dashCombo.setRenderer(dashComboRenderer);

		for (int i = 0; i < dashItems.length; i++)
			dashCombo.addItem(dashItems[i]);

		dashCombo.addActionListener(new ActionListener()				// Handle user selection of dash patterns
			{
				public void actionPerformed(ActionEvent e)
				{
					fireChanges();
				}
			});
			
		capCombo.addActionListener(new ActionListener()				// Handle user selection of cap styles
			{
				public void actionPerformed(ActionEvent e)
				{
					fireChanges();
				}
			});	

			widthCombo.addActionListener(new ActionListener()				// Handle user selection of line widths
					{
						public void actionPerformed(ActionEvent e)
						{
							fireChanges();
						}
					});	
	}

	/**
	 * Toggles the visibility of the line width, cap style and dash pattern
	 * combo boxes
	 * 
	 * @param visible true to make the specified controls 
	 * visible, false to hide them
	 * @param controls a constant indicating which controls to toggle. Only
	 * WIDTH_VISIBLE, CAP_VISIBLE, and DASH_VISIBLE can be used
	 */
	public void setVisible (boolean visible, int controls)
	{
		// controls is a bit mask, e.g. WIDTH_VISIBLE | DASH_VISIBLE = 5 toggles width and dash but
		// leaves cap alone.
		if ((controls & WIDTH_VISIBLE) != 0 && widthCombo.isVisible() != visible)
			widthCombo.setVisible(visible);

		if ((controls & CAP_VISIBLE) != 0 && capCombo.isVisible() != visible)
			capCombo.setVisible(visible);

		if ((controls & DASH_VISIBLE) != 0 && dashCombo.isVisible() != visible)
			dashCombo.setVisible(visible);
	}
	
	/**
	 * Only user selections count: evaluating is true while selections are synced from the
	 * attributes.
	 */
	private void fireChanges()
	{
		if(!evaluating)
		{
			haveChanges = true;
			fireTabPropertiesChange(this);
		}	
	}

	@Override
	public void setContext(WhiteboardContext context)
	{	
		this.context = context;
	}
	
	/**
	 * The copy shares this editor's context but starts with no attributes attached.
	 */
	public AttributeEditorInterface newInstance()
	{
		ToolStrokeEditorUI instance = new ToolStrokeEditorUI();
		instance.setContext(context);
		return instance;
	}

	@Override
	public void addAttribute(AbstractAttribute attribute)
	{
		// The first attribute ever attached supplies the tab and display name. Removing it later
		// does not clear this field.
		if(this.attribute == null)
			this.attribute = attribute;
			
		attributes.add(attribute);
		
		evaluateAttributes();
		
	}

	@Override
	public boolean removeAttribute(AbstractAttribute attribute)
	{
		attributes.remove(attribute);
		
		evaluateAttributes();

		// True tells the caller that no attributes remain attached.
		return attributes.isEmpty();
	}

	public void addQuickAttribute(AbstractAttribute attribute, ToolPropertiesPanel panel)
	{
		// Only quick ToolStroke attributes are counted. Others are ignored so the casts in
		// applyChanges and evaluateAttributes hold.
		if(attribute.isQuickAttribute() && attribute instanceof ToolStroke)
		{
			String attributeGroup = attribute.getTabName();
		
			// One reference count per tab name, so several attributes from the same tab count as
			// one stroke source.
			RefCount refCount = (RefCount)strokeSources.get(attributeGroup);
			
			if(refCount == null)
			{
				refCount = new RefCount();
				strokeSources.put(attributeGroup, refCount);
			}
			
			refCount.addRef();
			
			addAttribute(attribute);
		
			validateQuickVisibility();
		
			evaluateAttributes();
		}
	}
	
	public void removeQuickAttribute(AbstractAttribute attribute)
	{
		if(attribute.isQuickAttribute() && attribute instanceof ToolStroke)
		{
			String attributeGroup = attribute.getTabName();
		
			RefCount refCount = (RefCount)strokeSources.get(attributeGroup);

			// Removing an attribute whose tab was never counted does nothing, so the counts cannot
			// go negative.
			if(refCount == null)
				return;

			refCount.removeRef();
			
			if(refCount.isEmpty())
				strokeSources.remove(attributeGroup);
		
			removeAttribute(attribute);
		
			validateQuickVisibility();
		
			evaluateAttributes();
		}
	}
	
	public void validateQuickVisibility()
	{
		// The editor is shown while any tab contributes strokes, but enabled only when exactly one
		// tab does. Strokes from two or more tabs can be seen but not edited.
		if(strokeSources.size() > 0 != isVisible())
			setVisible(strokeSources.size() > 0 ? true : false);
			
		if(strokeSources.size() == 1 != isEnabled())
			setEnabled(strokeSources.size() == 1 ? true : false);
	}
	
	public void applyChanges()
	{		
		boolean widthDiffers = false;
		boolean capDiffers = false;	
		boolean dashDiffers = false;	
		boolean changes = false;
		
		// Nothing is written unless the user has changed a combo since construction.
		if(!haveChanges)
			return;
		
		Iterator iter = attributes.iterator();
		
		while(iter.hasNext())
		{
			widthDiffers = false;
			capDiffers = false;	
			dashDiffers = false;

			ToolStroke toolStroke = (ToolStroke)iter.next();
			
			float width = ((Float)widthCombo.getSelectedItem()).floatValue();
			
			// A width of 0 or less is the "no change" entry: the stroke keeps its own width.
			if (width <= 0)
				width = toolStroke.getWidth();
			else if(width != toolStroke.getWidth())
				widthDiffers = true;
			
			int cap = ((Integer)capCombo.getSelectedItem()).intValue();
			
			if (cap < 0)
				cap = toolStroke.getCap();
			else if(cap != toolStroke.getCap())
				capDiffers = true;
				
			DashItem dashItem = (DashItem)dashCombo.getSelectedItem();
			float dashPhase;
			float[] dashArray;

			// "No change" keeps the stroke's current phase and dash array. Otherwise solid is
			// stored as a null array with zero phase.
			if (dashItem.isNoChange())
			{
				dashPhase = toolStroke.getDashPhase();
				dashArray = toolStroke.getDashArray();
			}
			else
			{
				if (dashItem.hasDashes())
				{
					dashPhase = dashItem.getPhase();
					dashArray = dashItem.getDashes(width);
				}
				else
				{
					dashPhase = 0.0f;
					dashArray = null;
				}

				if(dashPhase != toolStroke.getDashPhase() || dashArray != toolStroke.getDashArray())
					dashDiffers = true;
			}	
				
			// setStroke is called only when a value differs. Join and miter limit always come from
			// the existing stroke.
			if(widthDiffers || capDiffers || dashDiffers)
			{
				toolStroke.setStroke(width, cap, toolStroke.getLineJoin(), toolStroke.getMiterLimit(), dashArray, dashPhase);
				changes = true;
			}
		}
	}
	
	public boolean isApplyValid()
	{
		return true;
	}
	
	public String getTabName()
	{
		return attribute != null ? attribute.getTabName() : null;
	}
	
	public String getDisplayName()
	{
		return attribute != null ? attribute.getDisplayName() : null;
	}
	
	public void evaluateAttributes()
	{
		boolean firstTime = true;
		// With no attributes none of the values counts as common, so every combo falls back to
		// index 0, its "no change" entry.
		boolean commonWidth = attributes.size() > 0;
		boolean commonCap = attributes.size() > 0;
		boolean commonDashing = attributes.size() > 0;
		
		float width = 0;
		int cap = 0;
		boolean dashing = false;
		
		evaluating = true;
		
		Iterator iter = attributes.iterator();
		
		while(iter.hasNext())
		{
			ToolStroke toolStroke = (ToolStroke)iter.next();
			
			if(firstTime)
			{
				width = toolStroke.getWidth();
				cap = toolStroke.getCap();
				dashing = toolStroke.getDashArray() != null;
				firstTime = false;
			}
			else
			{
				if(width != toolStroke.getWidth())
					commonWidth = false;
					
				if(cap != toolStroke.getCap())
					commonCap = false;
					
				if(dashing != (toolStroke.getDashArray() != null))
					commonDashing = false;
			}				
		}
		
		int widthIndex = 0;
		
		// Picks the first width at or above the common one, e.g. a common width of 3 selects 4
		// (index 3) and 0 selects the "no change" entry.
		if(commonWidth)
			for (widthIndex = 0; widthIndex < widthCombo.getItemCount(); widthIndex++)
				if (((Float)widthCombo.getItemAt(widthIndex)).floatValue() >= width)
					break;

		if(widthIndex >= widthCombo.getItemCount())
			widthIndex = 0;
	
		if(widthCombo.getSelectedIndex() != widthIndex)
			widthCombo.setSelectedIndex(widthIndex);
	
		int capIndex = 0;
		
		if(commonCap)
			for (capIndex = 0; capIndex < capCombo.getItemCount(); capIndex++)
				if (((Integer)capCombo.getItemAt(capIndex)).intValue() == cap)
					break;
	
		if(capCombo.getSelectedIndex() != capIndex)
			capCombo.setSelectedIndex(capIndex);
						
		int dashIndex = 0;
		
		// The search runs backwards so a solid stroke matches item 1 rather than item 0. Item 0
		// ("no change") also reports no dashes.
		if(commonDashing)
			for (dashIndex = dashCombo.getItemCount() - 1; dashIndex >= 0; dashIndex--)
				if (dashing == ((DashItem)dashCombo.getItemAt(dashIndex)).hasDashes())
					break;
	
		if(dashCombo.getSelectedIndex() != dashIndex)			
			dashCombo.setSelectedIndex(dashIndex);	
			
		// The enabled state only changes when it no longer matches whether attributes are
		// attached: the combos are disabled when the set is empty.
		if(widthCombo.isEnabled() == attributes.isEmpty())
    	{
    		widthCombo.setEnabled(!attributes.isEmpty());
    		capCombo.setEnabled(!attributes.isEmpty());
    		dashCombo.setEnabled(!attributes.isEmpty());
    	}
		
    	evaluating = false;
	}	
	
	/**
	 * The dash pattern object used by the dash pattern selector
	 *
	 */
	class DashItem
	{
		/** The phase of the pattern on the line */
		float phase;
		/** The dash pattern */
		float[] dashes;
		/** Array representing the pattern for exterior line dashes */
		float[] exteriorDashes;

		/**
		 * Constructs a DashItem instance
		 * 
		 * @param phase the phase of the pattern on the line
		 * @param dashes the pattern of interior line dashes
		 */
		public DashItem (float phase, float[] dashes)
		{
			this.phase = phase;
			this.dashes = dashes;
			exteriorDashes = new float[dashes.length];
		}
		
		/** @return the phase of the pattern on the line */
		public float getPhase ()
		{
			return phase;
		}

		/**
		 * Returns an array representing the dashing pattern. The line
		 * width is not used to scale the pattern.
		 * 
		 * @param lineWidth the width of the line
		 * 
		 * @return the dash pattern
		 */
		public float[] getDashes (float lineWidth)
		{
			return dashes;
		}

		/** @return true if the pattern contains any dashes */
		public boolean hasDashes ()
		{
			return dashes.length > 0;
		}

		/** @return true if the phase describes a 'no change' pattern */
		public boolean isNoChange ()
		{
			return Float.isNaN(phase);
		}

		/** Sets the phase to the no change constant */
		public void setNoChange ()
		{
			phase = Float.NaN;
		}
	}	
		
	/**
	 * The renderer which draws samples for cap styles and displays
	 * the label 'No Change' if appropriate.
	 *
	 */
	static class CapComboRenderer
		extends JLabel
		implements ListCellRenderer
	{
		/** The cap icon used by the renderer */
		private CapIcon icon;
		
		private final ToolStrokeEditorUI editor;
		
		/** Constructs a CapComboRenderer instance */
		CapComboRenderer(ToolStrokeEditorUI editor)
		{
			this.editor = editor;
			icon = this.editor.new CapIcon();
		}
		
		public Component getListCellRendererComponent (JList list,  
			Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Integer item = (Integer)value;
			
			icon.setCapStyle(item);
			
			// Each renderer is a single reused JLabel. Properties are set only when they differ,
			// to avoid repeated property-change work on every cell paint.
			if (getIcon() != icon)
				setIcon(icon);

			// Non-negative values are real cap styles and show only the icon. The -1 entry shows
			// the "No Change" text, and CapIcon reports zero width for it.
			if (item instanceof Integer && item.intValue() >= 0)
			{
				if (!getText().equals(""))
					setText("");
			}
			else
			{
				if (!editor.NO_CHANGE.equals(getText()))
					setText(editor.NO_CHANGE);		
			}
					
			if (isSelected)
			{
				if (getBorder() != editor.lineBorder)
		   			setBorder(editor.lineBorder);
			} 
			else if (getBorder() != editor.emptyBorder)
		   		setBorder(editor.emptyBorder);
		   			
			return this;
		}	
	}

	/**
	 * The renderer which draws samples for dash patterns and displays
	 * the label 'No Change' if appropriate. 
	 *
	 */
	static class DashComboRenderer
		extends JLabel
		implements ListCellRenderer
	{
		/** The dash icon used by the renderer */
		private DashIcon icon;
		
		private final ToolStrokeEditorUI editor;

		/** Constructs a DashComboRenderer instance */
		DashComboRenderer(ToolStrokeEditorUI editor)
		{
			this.editor = editor;
			icon = this.editor.new DashIcon();
		}
		
		public Component getListCellRendererComponent (JList list,  
			Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			DashItem item = (DashItem)value;
			
			icon.setDashItem(item);
			
			if (getIcon() != icon)
				setIcon(icon);

			if (!Float.isNaN(item.getPhase()))
			{
				if (!getText().equals(""))
					setText("");
			}
			else
			{
				if (!editor.NO_CHANGE.equals(getText()))
					setText(editor.NO_CHANGE);		
			}
					
			if (isSelected)
			{
				if (getBorder() != editor.lineBorder)
		   			setBorder(editor.lineBorder);
			} 
			else if (getBorder() != editor.emptyBorder)
		   		setBorder(editor.emptyBorder);
		   			
			return this;
		}
	}
		
	/**
	 * The renderer which draws samples for line widths
	 *
	 */
	static class WidthComboRenderer
		extends JLabel
		implements ListCellRenderer
	{
		/** The width icon used by the renderer */
		private WidthIcon icon;
		
		private final ToolStrokeEditorUI editor;
		
		/** Constructs a WidthComboRenderer instance */
		WidthComboRenderer(ToolStrokeEditorUI editor)
		{
			this.editor = editor;
			icon = this.editor.new WidthIcon();
		}
		
		public Component getListCellRendererComponent (JList list,  
			Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Float item = (Float)value;
			
			icon.setLineWidth(item);
			
			if (getIcon() != icon)
				setIcon(icon);

			// The label shows the whole-pixel width, e.g. 14.0f shows "14". The 0 entry shows no
			// text and an empty icon.
			if (item instanceof Float && item.intValue() > 0)
			{
				String text = Integer.toString(item.intValue());
				
				if (!getText().equals(text))
					setText(text);
			}
			else
			{
				if (!getText().equals(""))
					setText("");					
			}

			if (isSelected)
			{
				if (getBorder() != editor.lineBorder)
		   			setBorder(editor.lineBorder);
			} 
			else if (getBorder() != editor.emptyBorder)
		   		setBorder(editor.emptyBorder);
		   			
			return this;
		}	
	}

	/**
	 * A class implementing an icon which draws the line width within a
	 * specified rectangle
	 *
	 */
	class WidthIcon
		implements Icon
	{
		/** The width of the line to draw */
		private Float lineWidth;
		/** The available width to draw the icon */
		private int width;
		/** The available height to draw the icon */
		private int height;

		/** Constructs a WidthIcon instance */
		public WidthIcon ()
		{
			this(new Float(0.0f), 30, 15);
		}

		/**
		 * Constructs a WidthIcon instance
		 * 
		 * @param lineWidth the width of the line to draw
		 * @param width the available width to draw the icon
		 * @param height the available height to draw the icon
		 */
		public WidthIcon (Float lineWidth, int width, int height)
		{
			this.lineWidth = lineWidth;
			this.width = width;
			this.height = height;
		}

		public void paintIcon (Component c, Graphics g, int x, int y)
		{
			// Lines narrower than the icon are centred: width 30 and line 4 gives offset (30 - 4)
			// / 2 = 13. Wider lines fill the whole icon, and width 0 draws nothing.
			if (lineWidth.intValue() < width)
			{
				g.setColor(Color.black);
				if (lineWidth.intValue() > 0)
				{
					int offset = (int)((width - lineWidth.floatValue()) / 2);
					g.fillRect(x + offset, y, lineWidth.intValue(), height);
				}
			}
			else
			{
				g.setColor(Color.black);
				g.fillRect(x, y, width, height);
			}
		}

		/**
		 * Sets the width of the line to draw
		 * 
		 * @param lineWidth the width of the line to draw
		 */
		public void setLineWidth (Float lineWidth)
		{
			this.lineWidth = lineWidth;
		}

		/** @return the width of the line to draw */
		public Float getLineWidth ()
		{
			return lineWidth;
		}

		public int getIconWidth ()
		{
			// Widths larger than the icon widen it, so the reported size never cuts off the
			// sample.
			if (lineWidth instanceof Float && lineWidth.intValue() > 0)
				return Math.max(width, lineWidth.intValue());
			else
				return width;
		}

		public int getIconHeight ()
		{
			return height;
		}
	}

	/**
	 * A class implementing an icon which renders the visual appearance of 
	 * the current cap style setting
	 *
	 */
	class CapIcon
		implements Icon
	{
		/** The cap style to use */
		private Integer capStyle;
		/** The available width to draw the icon */
		private int width;
		/** The available height to draw the icon */
		private int height;

		/** Constructs a CapIcon instance */
		public CapIcon ()
		{
			this(new Integer(-1), 35, 15);
		}

		/**
		 * Constructs a CapIcon instance
		 * 
		 * @param capStyle the cap style to use
		 * @param width the available width to draw the icon
		 * @param height the available height to draw the icon
		 */
		public CapIcon (Integer capStyle, int width, int height)
		{
			this.capStyle = capStyle;
			this.width = width;
			this.height = height;
		}

		public void paintIcon (Component c, Graphics g, int x, int y)
		{
			if (capStyle.intValue() >= 0)
			{
				// With the default 35x15 icon: thickness 13, baseLine 22, insetX 6 and highlightY
				// 6. Round and square caps add 13-pixel ends at x and x+22, which cover the full
				// 35 pixels. The butt cap shows only the central bar.
				int insetY = 1;	// Inset the icon bounds for the cap shape
				int thickness = height - 2 * insetY;
				int baseLine = width - thickness;
				int insetX = thickness / 2;
				int highlightY = (height - HIGHLIGHT_THICKNESS) / 2;

				g.setColor(Color.black);
				g.fillRect(x + insetX, y + insetY, baseLine, thickness);

				switch (capStyle.intValue())
				{
					case BasicStroke.CAP_ROUND:
						g.fillOval(x, y + insetY, thickness, thickness);
						g.fillOval(x + width - thickness, y + insetY, thickness, thickness);
						break;

					case BasicStroke.CAP_SQUARE:
						g.fillRect(x, y + insetY, thickness, thickness);
						g.fillRect(x + width - thickness, y + insetY, thickness, thickness);
						break;
				}

				// The white stripe across the bar lets the cap ends be told apart from the bar.
				g.setColor(Color.white);
				g.fillRect(x + insetX, y + highlightY, baseLine, HIGHLIGHT_THICKNESS);
			}
		}

		/**
		 * Sets the cap style to use
		 * 
		 * @param capStyle the cap style to use
		 */
		public void setCapStyle (Integer capStyle)
		{
			this.capStyle = capStyle;
		}

		/** @return the cap style to use */
		public Integer getCapStyle ()
		{
			return capStyle;
		}

		public int getIconWidth ()
		{
			// The "no change" entry reports zero width so the label shows only its text.
			return capStyle.intValue() >= 0 ? width : 0;
		}

		public int getIconHeight ()
		{
			return height;
		}
	}	

	/**
	 * A class implementing a selector icon which draws a sample line
	 * containing a dash pattern.
	 *
	 */
	class DashIcon
		implements Icon
	{
		/** The current dash pattern selection */
		private DashItem dashItem;
		/** The available width to draw the icon */
		private int width;
		/** The available height to draw the icon */
		private int height;

		/** Constructs a DashIcon instance */
		public DashIcon ()
		{
			this(dashItems[0], 20, 15);			
		}

		/**
		 * Constructs a DashIcon instance
		 * 
		 * @param dashItem the pattern object representing the dash pattern
		 * @param width the available width to draw the icon
		 * @param height the available height to draw the icon
		 */
		public DashIcon (DashItem dashItem, int width, int height)
		{
			this.dashItem = dashItem;
			this.width = width;
			this.height = height;
		}

		/**
		 * Draws the dash pattern as a line within the
		 * available icon width and height. The appearance and
		 * spacing of the dash segment is affected by the cap style, 
		 * join style and mitre settings.
		 */
		public void paintIcon (Component c, Graphics g, int x, int y)
		{
			// Samples are drawn 2 pixels wide with the cap last chosen in the cap combo, so they
			// follow that choice. getDashes ignores its width argument.
			if (!dashItem.isNoChange())
			{
				int yPos = y + height / 2;
				Object stroke;

				// The sample is drawn as a two point line. No dashes indicates
				// the line is to be solid.

				if (dashItem.hasDashes())
					stroke = CompatibleStroke.makeStroke(2.0f, selectedCap, selectedJoin, selectedMitre, dashItem.getDashes(10.0f), dashItem.getPhase());
				else
					stroke = CompatibleStroke.makeStroke(2.0f, selectedCap, selectedJoin, selectedMitre);

				// LineUI.drawLine receives the previous state object and returns the one to keep,
				// so the result must be stored back for the next paint.
				dashLineStorage = LineUI.drawLine(dashLineStorage, stroke, g, Color.black, x, yPos, x + width, yPos);
			}
		}

		/**
		 * Sets the selected pattern object
		 * 
		 * @param dashItem the pattern object representing the dash pattern
		 */
		public void setDashItem (DashItem dashItem)
		{
			this.dashItem = dashItem;
		}

		/** @return the selected pattern object */
		public DashItem getDashItem ()
		{
			return dashItem;
		}

		public int getIconWidth ()
		{
			return dashItem.hasDashes() ? width : 0;
		}

		public int getIconHeight ()
		{
			return height;
		}
	}

}
