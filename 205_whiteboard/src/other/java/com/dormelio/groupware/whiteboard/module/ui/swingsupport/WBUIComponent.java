package com.dormelio.groupware.whiteboard.module.ui.swingsupport;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;
import com.dormelio.groupware.whiteboard.interfaces.ToolActivationListener;
import com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener;
import com.dormelio.groupware.whiteboard.listeners.ScreenChangeListener;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.TextEditorToolModel;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Class to describe a Swing component that can be embedded on the whiteboard
 * canvas. This could be everything from a simple text field to a text pane
 */
public abstract class WBUIComponent implements ToolSelectionListener,
            ToolActivationListener, ScreenChangeListener
{

    /**
     * The ui member variable. This is created by a call to getUI()
     */
    private JComponent ui;

    /**
     * An indication of what type of component the WBUIComponent will contain.
     */
    private String uiClassName = "javax.swing.JPanel";

    /**
     * The tool that this component was created with, May be null in some cases.
     */
    AbstractToolModel tool;

    /**
     * A MouseAdapter used to configure the component to listen to the
     * whiteboard canvas
     */
    private ComponentMouseAdapter wbMouseAdapter;

    /**
     * Leaves tool and the mouse adapter null; setPosition and createUI need a tool set before they
     * are called.
     */
    protected WBUIComponent()
    {
    }

    public WBUIComponent(AbstractToolModel tool)
    {
        this();

        this.tool = tool;

        // Create a mouse adapter for the tool
        ControllerPane controller = (ControllerPane) tool.getContext()
                    .getController();
        wbMouseAdapter = new ComponentMouseAdapter(controller.getCanvas());
        wbMouseAdapter.addMouseListener(controller.getMouseListener());
        wbMouseAdapter.addMouseMotionListener(controller.getMouseListener());
    }

    /**
     * Method to render a UI component in a <code>Graphics2D</code> context.
     * 
     * @param g
     * the swing graphics context
     */
    public void render(Graphics g)
    {
        // Without a tool there are no bounds to paint at, so the component is hidden instead. This
        // requires ui to exist.
        if (tool == null)
        {
            ui.setVisible(false);
        } else
        {
            // Translation and painting go through this copy, never through g itself.
            Graphics2D g2 = (Graphics2D) g.create();
            Rectangle rect = tool.getVBounds();
            WhiteboardContext context = tool.getContext();

            double zoomX = 1.0;
            double zoomY = 1.0;

            // When autoscale is off, the view bounds are used unscaled.
            if (context.getController().getAutoScale())
            {
                zoomX = context.getScaleX();
                zoomY = context.getScaleY();
            }

            // Translation is applied to the copy made by g.create(), so the caller's Graphics
            // keeps its origin. Example: bounds at (40, 20) with autoscale and scale 1.5 × 2.0
            // paint at (60.0, 40.0).
            g2.translate(((double) rect.x * zoomX),
                        ((double) rect.y * zoomY));

            ((WBPanel) ui).paintMe(g2);
        }

    }

    public void setToolModel(AbstractToolModel tool)
    {
        this.tool = tool;
    }

    public void dispose()
    {
        // Only the children are removed; ui itself stays in place and is not set to null.
        ui.removeAll();

    }

    public JComponent getUI()
    {
        // The ui is created lazily on first request and reused afterwards.
        if (ui == null)
        {
            createUI(uiClassName);
        }

        return ui;
    }

    public String toString()
    {
        if (ui != null)
            return (new StringBuffer()).append(ui.getName())
                        .append(" Location: (").append(ui.getX()).append(", ")
                        .append(ui.getY()).append("),  ").append("Size: (")
                        .append(ui.getWidth()).append(", ").append(
                                    ui.getHeight()).append(")").toString();
        else
            return "UI Component has not been initialized yet!!!";
    }

    public void setPosition(Rectangle rec)
    {
        // Normalizes a rectangle dragged up or left. Example: x = 50, width = -20 gives x = 30,
        // width = 20.
        int x = Math.min(rec.x, (rec.x + rec.width));
        int y = Math.min(rec.y, (rec.y + rec.height));
        int width = rec.width;
        int height = rec.height;

        width = (width >= 0 ? width : -width);
        height = (height >= 0 ? height : -height);

        // Requires a non-null tool and an already created ui.
        WhiteboardContext context = tool.getContext();
        boolean autoScale = context.getController().getAutoScale();

        if (autoScale)
        {
            // Coordinates are scaled only under autoscale, and are truncated by the int cast.
            // Example: x = 30 at scale 1.5 gives 45. Width 15 at scale 1.5 gives 22.
            if (context.getScaleX() != 1.0 || context.getScaleY() != 1.0)
            {
                x = (int) ((double) x * context.getScaleX());
                width = (int) ((double) width * context.getScaleX());
                y = (int) ((double) y * context.getScaleY());
                height = (int) ((double) height * context.getScaleY());
            }
        }

        // Location and size are set only when they differ, so an unchanged position triggers no
        // Swing move or resize.
        if (x != ui.getX() || y != ui.getY())
            ui.setLocation(x, y);

        if (width != ui.getWidth() || height != ui.getHeight())
            ui.setSize(new Dimension(width, height));
    }

    // *************************************************************************
    // ALL GETTERS AND SETTERS FOR ALL MEMBER VARIABLES OF THIS CLASS
    // *************************************************************************
    /**
     * @param ui
     * the ui to set
     */
    public void setUI(JComponent ui)
    {
        this.ui = ui;
    }

    /**
     * @param wbMouseAdapter
     * the wbMouseAdapter to set
     */
    public void setWbMouseAdapter(ComponentMouseAdapter wbMouseAdapter)
    {
        if (this.wbMouseAdapter == null)
        {
            this.wbMouseAdapter = wbMouseAdapter;

        } else if (this.wbMouseAdapter != wbMouseAdapter)
        {
            this.wbMouseAdapter = wbMouseAdapter;

        }
    }

    public abstract void endComposition();

    /**
     * @param tool
     * the tool to set
     */
    public void setTool(AbstractToolModel tool)
    {
        this.tool = tool;
    }

    /**
     * @return the wbMouseAdapter
     */
    public ComponentMouseAdapter getWbMouseAdapter()
    {
        return wbMouseAdapter;
    }

    /**
     * @return the tool
     */
    public AbstractToolModel getTool()
    {
        return tool;
    }

    /**
     * Create the default UI for this class.
     */
    public void createUI(String uiClassName)
    {
        try
        {
            ui = new WBPanel();
            // Requires tool to be a TextEditorToolModel with a fill color. If the cast or any
            // other step throws, the catch replaces the half-configured WBPanel with a fresh
            // WBPanel.
            ui.setBackground((Color) ((TextEditorToolModel) tool)
                        .getFillColor().getColor());
            ui.setLayout(new GridBagLayout());
            ui.setVisible(true);
            // Not opaque, so Swing does not fill the background color and the canvas shows
            // through.
            ui.setOpaque(false);
            ui.setName("WBPanel");

        } catch (Exception ex)
        {
            Debug.exception(this, "WhiteboardUIComponent", ex, true);

            ui = new WBPanel();
        }
    }

    /**
     * @return true if the UI is visible
     * 
     * @see java.awt.Component#isVisible()
     */
    public boolean isVisible()
    {
        // A component whose ui has not been created yet counts as not visible.
        if (ui != null)
            return ui.isVisible();
        else
            return false;
    }

    /**
     * Sets the visible attribute of the UI
     * 
     * @param b
     * is it visible
     */
    public void setVisible(boolean b)
    {
        if (ui != null)
            ui.setVisible(b);
    }

    /**
     * @param tool
     * @see com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener#onSelectTool(com.dormelio.groupware.whiteboard.tools.AbstractToolModel)
     */
    public void onSelectTool(AbstractToolModel tool)
    {
    }

    /**
     * @param tool
     * @see com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener#onDeSelectTool(com.dormelio.groupware.whiteboard.tools.AbstractToolModel)
     */
    public void onDeSelectTool(AbstractToolModel tool)
    {
    }

    /**
     * @param tool
     * @see com.dormelio.groupware.whiteboard.interfaces.ToolActivationListener#onActivateTool(com.dormelio.groupware.whiteboard.tools.AbstractToolModel)
     */
    public void onActivateTool(AbstractToolModel tool)
    {
    }

    /**
     * @param tool
     * @see com.dormelio.groupware.whiteboard.interfaces.ToolActivationListener#onDeActivateTool(com.dormelio.groupware.whiteboard.tools.AbstractToolModel)
     */
    public void onDeActivateTool(AbstractToolModel tool)
    {
    }

    public java.awt.Dimension getRealSize()
    {
        // This is the on-screen size after any autoscaling applied in setPosition.
        return ui.getSize();
    }

    /**
     * Method to set focus for the component. This means that key events will be
     * sent directly to the UI. This requires that the component be showing
     * before the call is made.
     */
    public void grabFocus()
    {
        ui.grabFocus();
    }

    public boolean hasFocus()
    {
        return ui.hasFocus();
    }

    /**
     * Method to update the UI from a conference wide update.
     * 
     * @param attribute
     * the attribute describing the change
     */
    public abstract void updateUIFromConference(AbstractAttribute attribute);

    /**
     * Method to update the UI using a style change
     */
    public abstract boolean applyAttributeChange(StyleSubAttribute style,
                int type, int change);

    /**
     * Get the graphical representation of the UI component.
     */
    public abstract Image getImage();

    /**
     * @param color
     * @param thickness
     */
    public abstract void setBorder(Color color, int thickness);
}
