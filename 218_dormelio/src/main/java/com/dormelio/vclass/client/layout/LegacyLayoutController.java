package com.dormelio.vclass.client.layout;

import com.dormelio.gui.GuiUtils;
import com.dormelio.vclass.client.AbstractModularApp;
import com.dormelio.vclass.client.VClass;
import com.dormelio.vclass.client.VClassToolPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * This <code>VClassLayoutController</code> creates a set of
 * fixed layouts.
 * 
 */

public class LegacyLayoutController extends VClassLayoutController
{
	/** The layout for the standard arrangement of panels. */
	private VClassLayout stdLayout;

	/** The layout for the wide arrangement of panels. */
	private VClassLayout wideLayout;

	/** The layout for the tall arrangement of panels. */
	private VClassLayout tallLayout;

	/** The layout for the minimal arrangement of panels. */
	private VClassLayout minLayout;

	/** The layout for the flat arrangement of panels. */
	private VClassLayout flatLayout;

	/** The layout for the docked left arrangement of panels. */
    private VClassLayout dockLeftLayout;

	/** The layout for the docked right arrangement of panels. */
    private VClassLayout dockRightLayout;

    /** The layout for the whiteboard only arrangement of panels. */
    private VClassLayout whiteboardLayout;
    
	/** The parent VClass application. */
	private VClass vClass;

    public LegacyLayoutController()
    {
        super(0);
    }

    /**
     * Variants 1 to 8 match the numbers passed to initLayout and setupLayout. Returns null for any
     * other number, and for 6 and 7 when docking is not supported, because those layouts are then
     * never created.
     */
    public VClassLayout getVariant(int variant)
    {
       switch (variant)
       {
       case 1:
          return stdLayout;

       case 2:
          return wideLayout;

       case 3:
          return tallLayout;

       case 4:
          return minLayout;

       case 5:
          return flatLayout;

       case 6:
          return dockLeftLayout;

       case 7:
          return dockRightLayout;

      case 8:
         return whiteboardLayout;

       default:
          return null;
       }
    }

   /**
	 * Initialize the layouts the controller manages.
	 */
    @Override
	protected void init(int variant)
    {
        // The variant argument is not used; every layout is created. Each layout's number must
        // match getVariant and setLayout.
        stdLayout = new VClassLayout();
        initLayout(stdLayout, 1);

        wideLayout = new VClassLayout();
        initLayout(wideLayout, 2);

        tallLayout = new VClassLayout();
        initLayout(tallLayout, 3);

        minLayout = new VClassLayout();
        initLayout(minLayout, 4);

        flatLayout = new VClassLayout();
        initLayout(flatLayout, 5);

        // The docked layouts exist only with docking support. Otherwise their fields stay null, so
        // every method that touches them repeats this check.
        if (GuiUtils.isDockingSupported())
        {
            dockLeftLayout = new VClassLayout();
            initLayout(dockLeftLayout, 6);

            dockRightLayout = new VClassLayout();
            initLayout(dockRightLayout, 7);
        }

        whiteboardLayout = new VClassLayout();
        initLayout(whiteboardLayout, 8);
    }

   /**
    * Set the layout to the named layout. Valid layouts are:
    * "std", "wide", "tall", "min", "flat", "dockLeft", "dockRight" and "whiteboard"
    */
    public void setLayout(String layoutID)
    {
        // Matching is exact and case-sensitive, and a null layoutID throws NullPointerException.
        // "dockLeft" and "dockRight" pass their fields as they are, which are null without docking
        // support.
        if (layoutID.equals("std"))
        {
            setLayout(stdLayout, 1);
        }
        else if (layoutID.equals("wide"))
        {
            setLayout(wideLayout, 2);
        }
        else if (layoutID.equals("tall"))
        {
            setLayout(tallLayout, 3);
        }
        else if (layoutID.equals("min"))
        {
            setLayout(minLayout, 4);
        }
        else if (layoutID.equals("flat"))
        {
            setLayout(flatLayout, 5);
        }
        else if (layoutID.equals("dockLeft"))
        {
            setLayout(dockLeftLayout, 6);
        }
        else if (layoutID.equals("dockRight"))
        {
            setLayout(dockRightLayout, 7);
        }
        else
        {
            // Any ID not matched above ends up here, and only "whiteboard" is accepted.
            if (!layoutID.equals("whiteboard"))
            {
                throw new IllegalArgumentException("Invalid layout: " + layoutID);
            }
            setLayout(whiteboardLayout, 8);
        }
    }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getDisplayName(String layoutID)
   {
      // Delegates to the superclass unchanged, as do getToolTip and getIcon.
      return super.getDisplayName(layoutID);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getToolTip(String layoutID)
   {
      return super.getToolTip(layoutID);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Icon getIcon(String layoutID, int size)
   {
      return super.getIcon(layoutID, size);
   }

   /**
	 * Construct the components of the layouts.
	 */
    @Override
	protected void setup()
    {
        // Must run after init, which creates the layouts it uses.
        setupLayout(stdLayout, 1);
        setupLayout(wideLayout, 2);
        setupLayout(tallLayout, 3);
        setupLayout(minLayout, 4);
        setupLayout(flatLayout, 5);
        if (GuiUtils.isDockingSupported())
        {
            setupLayout(dockLeftLayout, 6);
            setupLayout(dockRightLayout, 7);
        }
        setupLayout(whiteboardLayout, 8);
    }
    
	/**
	 * Add a panel to the appropriate layout(s).
	 * @param component The panel to add.
	 */
    @Override
	protected void addContentPane(Component component)
    {
        // Every component goes into every layout, so switching layouts never finds a panel
        // missing.
        stdLayout.addContentPane(component);
        wideLayout.addContentPane(component);
        tallLayout.addContentPane(component);
        minLayout.addContentPane(component);
        flatLayout.addContentPane(component);
        if (GuiUtils.isDockingSupported())
        {
            dockLeftLayout.addContentPane(component);
            dockRightLayout.addContentPane(component);
        }
        whiteboardLayout.addContentPane(component);
    }

	/**
	 * Replace the selected layout component with another.
	 * @param oldComponent the old component
	 * @param newComponent the new component
	 */
    @Override
	protected void replaceComponent(Component oldComponent, Component newComponent)
    {
        // Replaced in every layout, matching addContentPane, so no layout keeps the old component.
        stdLayout.replaceComponent(oldComponent, newComponent);
        wideLayout.replaceComponent(oldComponent, newComponent);
        tallLayout.replaceComponent(oldComponent, newComponent);
        minLayout.replaceComponent(oldComponent, newComponent);
        flatLayout.replaceComponent(oldComponent, newComponent);
        if (GuiUtils.isDockingSupported())
        {
            dockLeftLayout.replaceComponent(oldComponent, newComponent);
            dockRightLayout.replaceComponent(oldComponent, newComponent);
        }
        whiteboardLayout.replaceComponent(oldComponent, newComponent);
    }

	/**
	 * Attach to the application and keep it as the parent VClass.
	 */
    @Override
	public void attach(AbstractModularApp app, Rectangle originalBounds)
    {
        // The app must be a VClass, otherwise the cast throws ClassCastException. layout() relies
        // on vClass, so it must not run before attach.
        super.attach(app, originalBounds);
        vClass = (VClass) app;
    }

    @Override
    public void layout()
    {
        VClassToolPanel tb = vClass.getToolBar();
        int oldOrientation = tb.getOrientation();
        int orientation = layout.getToolBarOrientation();
        // The toolbar is moved only when the orientation changes, and before super.layout(), so
        // the layout pass sees it in its new place.
        if (orientation != oldOrientation)
        {
            // Removed before the orientation changes and then re-added: NORTH for horizontal, WEST
            // otherwise.
            Container p = tb.getParent();
            p.remove(tb);
            tb.setOrientation(orientation);
            if (orientation == SwingConstants.HORIZONTAL)
            {
                p.add(tb, BorderLayout.NORTH);
            }
            else
            {
                p.add(tb, BorderLayout.WEST);
            }
        }
        super.layout();
    }
}
