/*
 * Wraps a Swing component, a WBPanel by default, that displays a tool model on the whiteboard
 * canvas. It paints the component at the tool's bounds and keeps its location and size matched to
 * the controller's auto-scale zoom. The tool constructor sets up a ComponentMouseAdapter that
 * forwards translated mouse events to the controller's canvas listener. getUI creates the panel
 * lazily. render, setPosition, dispose and the size and focus methods expect the panel to exist,
 * while isVisible and setVisible tolerate its absence.
 */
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
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public abstract class WBUIComponent implements ToolSelectionListener, ToolActivationListener, ScreenChangeListener
{

    /** the ui component that will be contained in this class */
    private JComponent ui;

    /** the tool */
    AbstractToolModel tool;

    /** Forwards mouse events, translated to the controller's canvas **/
    private ComponentMouseAdapter wbMouseAdapter;

    protected WBUIComponent()
    {

    }

    public WBUIComponent(AbstractToolModel tool)
    {
        this();
        this.tool = tool;
        // The tool's controller must be a ControllerPane. Its single mouse listener receives both
        // button events and motion events from the adapter.
        ControllerPane controller = (ControllerPane)tool.getContext().getController();
        wbMouseAdapter = new ComponentMouseAdapter(controller.getCanvas());
        wbMouseAdapter.addMouseListener(controller.getMouseListener());
        wbMouseAdapter.addMouseMotionListener(controller.getMouseListener());
    }

    public void render(Graphics g)
    {
        // With no tool there is nothing to draw, so the component is hidden instead.
        if (tool == null)
        {
            ui.setVisible(false);
            return;
        }

        Graphics2D g2 = (Graphics2D)g.create();

        Rectangle rect = tool.getVBounds();

        WhiteboardContext context = tool.getContext();

        // Zoom defaults to 1, so without auto-scale the tool is drawn at its unscaled view bounds.
        double zoomX = 1;
        double zoomY = 1;

        if (context.getController().getAutoScale())
        {
            zoomX = context.getScaleX();
            zoomY = context.getScaleY();
        }

        // Moves the origin to the tool's zoomed top-left corner. For example, bounds at (40, 30)
        // with scale 2 give an origin of (80, 60), and paintMe draws relative to that. ui must be
        // a WBPanel for the cast.
        g2.translate(rect.x * zoomX, rect.y * zoomY);

        ((WBPanel)ui).paintMe(g2);

    }

    public void setToolModel(AbstractToolModel tool)
    {
        this.tool = tool;
    }

    public void dispose()
    {
        // Removes only the panel's children; the panel itself and the mouse adapter remain.
        ui.removeAll();
    }

    public JComponent getUI()
    {
        if (ui == null)
            createUI();
        return ui;
    }

    public String toString()
    {
        String result;
        if (ui != null)
        {
            result =
                     ui.getName() + " Location: (" + ui.getX() + ", " + ui.getY() + "),  " + "Size: (" + ui.getWidth() + ", " + ui.getHeight() + ")";
        }
        else
        {
            result = "UI Component has not been initialized yet!!!";
        }
        return result;
    }

    public void setPosition(Rectangle rec)
    {
        // Accepts rectangles dragged in any direction. (100, 50, -40, -20) becomes x 60, y 30,
        // width 40, height 20, which is (120, 60, 80, 40) with auto-scale at 2. The compound
        // multiplications truncate back to int.
        int x = Math.min(rec.x, rec.x + rec.width);
        int y = Math.min(rec.y, rec.y + rec.height);
        int width = rec.width;
        int height = rec.height;

        width = (width >= 0 ? width : -width);
        height = (height >= 0 ? height : -height);

        WhiteboardContext context = tool.getContext();

        boolean autoScale = context.getController().getAutoScale();

        // Scale the bounds to the current view zoom.
        if (autoScale && (context.getScaleX() != 1 || context.getScaleY() != 1))
        {

            x *= context.getScaleX();
            width *= context.getScaleX();
            y *= context.getScaleY();
            height *= context.getScaleY();
        }

        // Location and size are set only when they differ, so unchanged bounds cause no component
        // update.
        if ((x != ui.getX()) || (y != ui.getY()))
            ui.setLocation(x, y);

        if ((width != ui.getWidth()) || (height != ui.getHeight()))
            ui.setSize(new Dimension(width, height));
    }

    public void setUI(JComponent ui)
    {
        this.ui = ui;
    }

    public void setWbMouseAdapter(ComponentMouseAdapter wbMouseAdapter)
    {
        // Any different instance replaces the stored adapter. The new adapter is not connected to
        // the controller's listeners here.
        if (this.wbMouseAdapter == null || this.wbMouseAdapter != wbMouseAdapter)
        {
            this.wbMouseAdapter = wbMouseAdapter;
        }
    }

    public abstract void endComposition();

    public void setTool(AbstractToolModel tool)
    {
        this.tool = tool;
    }

    public ComponentMouseAdapter getWbMouseAdapter()
    {
        return wbMouseAdapter;
    }

    public AbstractToolModel getTool()
    {
        return tool;
    }

    public void createUI()
    {
        try
        {
            ui = new WBPanel()
            {
                private long paintCounter;

                public void paintComponent(Graphics g)
                {
                    Graphics2D g2D = (Graphics2D)g.create();

                    // Paint the tool's fill color as the background
                    g2D.setColor((Color)((TextEditorToolModel)tool).getFillColor().getColor());
                    g2D.fillRect(0, 0, getWidth(), getHeight());

                    super.paintComponent(g2D);
                    g2D.dispose();
                }
            };

            // If the tool is null or is not a TextEditorToolModel, this cast throws. The catch
            // then logs the exception and falls back to a plain WBPanel.
            ui.setBackground((Color)((TextEditorToolModel)this.tool).getFillColor().getColor());
            ui.setLayout(new GridBagLayout());
            ui.setVisible(true);
            // Being non-opaque, the panel does not have Swing clear its background, so the fill
            // drawn in paintComponent is the only background.
            ui.setOpaque(false);
            ui.setName("WBPanel");
        }
        catch (Exception ex)
        {
            Debug.exception(this, "WhiteboardUIComponent", ex, true);
            ui = new WBPanel();
        }
    }

    public boolean isVisible()
    {
        // Returns false until the UI has been created.
        if (ui != null)
        {
            return ui.isVisible();
        }
        return false;
    }

    public void setVisible(boolean visible)
    {
        if (ui != null)
        {
            ui.setVisible(visible);
        }
    }

    /**
     * The selection and activation callbacks do nothing here; subclasses may override them.
     */
    public void onSelectTool(AbstractToolModel tool)
    {

    }

    public void onDeSelectTool(AbstractToolModel tool)
    {

    }

    public void onActivateTool(AbstractToolModel tool)
    {

    }

    public void onDeActivateTool(AbstractToolModel tool)
    {

    }

    public Dimension getRealSize()
    {
        // getRealSize, grabFocus and hasFocus need the UI to have been created first, for example
        // through getUI.
        return ui.getSize();
    }

    public void grabFocus()
    {
        ui.grabFocus();
    }

    public boolean hasFocus()
    {
        return ui.hasFocus();
    }

    public abstract void updateUIFromConference(AbstractAttribute attribute);

    public abstract boolean applyAttributeChange(StyleSubAttribute style, int start, int end);

    public abstract Image getImage();

    public abstract void setBorder(Color color, int thickness);

    /**
     * @return whether the mouse event on the canvas is over a link of the component's text
     */
    public abstract boolean isLink(MouseEvent e);

    /**
     * Handles the release of the mouse on the canvas, e.g. opens the link under it.
     *
     * @param xOffset the horizontal position of the component on the canvas
     * @param yOffset the vertical position of the component on the canvas
     */
    public abstract void handleMouseRelease(MouseEvent e, int xOffset, int yOffset);
}
