package com.dormelio.vclass.client;

import com.dormelio.groupware.module.ModularAppSizeNegotiator;
import com.dormelio.groupware.module.Module;
import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * This class implements a layout controller.
 */
public abstract class AbstractLayoutController implements LayoutController
{
    /**
     * Return the unique ID of this {@code AbstractLayoutController}
     * implementation.
     *
     * The default implementation uses the class-name of the implementation for
     * this ID.
     *
     * @return the ID
     */
    @Override
    public String getID()
    {
        // The ID is unique per implementation class, not per instance: two instances of the same
        // subclass report the same ID.
        return this.getClass().getName();
    }

    /**
     * Return the display name of this {@code LayoutController}.
     *
     * @return the name
     */
    @Override
    public abstract String getDisplayName();

    /**
     * Return a tool-tip for this {@code LayoutController}.
     *
     * @return tool-tip; default is null
     */
    @Override
    public String getToolTip()
    {
        return null;
    }

    /**
     * Return a branding icon for the layout.
     *
     * @param maxSize
     *            maximum dimension (height and width) desired for the icon
     * @return the icon; default implementation returns {@code null} (no icon)
     */
    @Override
    public Icon getIcon(int maxSize)
    {
        return null;
    }

    /**
     * Determine whether layout manages/displays content panels.
     *
     * @return {@code true} by default
     */
    @Override
    public boolean isContentShown()
    {
        return true;
    }

    /**
     * Attach the given {@code ModularApp} to this layout.
     *
     * @param ma
     *            to be attached
     * @param containerBounds
     *            bounds of this layout within the container
     */
    @Override
    public abstract void attach(AbstractModularApp ma, Rectangle containerBounds);

    /**
     * Detach the given {@code ModularApp} from this layout.
     *
     * @param ma
     *            to be detached
     * @return bounds of the layout
     */
    @Override
    public abstract Rectangle detach(AbstractModularApp ma);

    /**
     * Set up a UI container for the given module
     *
     * @param modInfo
     *            module to be set up; must not be null
     */
    @Override
    public void setupModule(ModInfo modInfo)
    {
        // Captured before the type-specific setup so the previous container can be hidden after
        // the new one has been prepared.
        Container oldCont = modInfo.getContainer();

        // A type outside 2–6 gets no type-specific setup but still goes through the container
        // lookup and property sync below.
        switch (modInfo.module.getModuleType()) {
            case 2: // status module
                setupStatusModule(modInfo);
                break;
            case 3: // content module
                setupContentModule(modInfo);
                break;
            case 4: // interaction module
                setupInteractionModule(modInfo);
                break;
            case 5: // multimedia module
                setupMultimediaModule(modInfo);
                break;
            case 6: // independent module
                setupIndependentModule(modInfo);
                break;
        }

        Component comp = modInfo.module.getComponent();
        Container cont = getModuleContainer(modInfo.module);

        // A null component or a null container skips the add. A null container also skips the
        // property sync and is still stored on modInfo as null.
        if (comp != null && cont != null) {
            // Swing root-pane containers take their children through the content pane, not through
            // add() on the container itself.
            if (cont instanceof RootPaneContainer) {
                ((RootPaneContainer)cont).getContentPane().add(comp);
            } else {
                cont.add(comp);
            }
        }

        if (cont != null) {
            // The sync consumes modInfo.boundsOnScreen. When no container is found, the saved
            // bounds stay in place for a later setup.
            syncContainerProperties(modInfo, cont);
        }

        if (oldCont != null && oldCont != cont) {
            // The old container is only hidden, after the new one has been shown. It is not
            // disposed and keeps its children.
            oldCont.setVisible(false);
        }

        // Stored last, so getContainer() still returns the old container while the setup and sync
        // steps run.
        modInfo.setContainer(cont);
    }

    /**
     * Set the given module as the presented module.
     *
     * @param application
     *            the application context
     * @param presenter
     *            presentation module to make active
     * @param normalIcon
     *            icon corresponding to normal presenter
     */
    @Override
    public void setPresentedModule(@SuppressWarnings("unused") AbstractModularApp application,
            @SuppressWarnings("unused") ModInfo presenter, @SuppressWarnings("unused") Icon normalIcon)
    {
        // Nothing to do.
    }

    /**
     * Clear the presented module.
     *
     * @param application
     *            the application context
     * @param presenter
     *            module whose presentation state has ended
     */
    @Override
    public void clearPresentedModule(@SuppressWarnings("unused") AbstractModularApp application,
            @SuppressWarnings("unused") ModInfo presenter)
    {
        // Nothing to do.
    }

    /**
     * Switch this layout to presenter or presentation-requester mode.
     *
     * @param application
     *            the application context
     * @param presenter
     *            current public presenter module if not in presenter mode
     * @return true if the layout is now in presenter mode; the default
     *         implementation returns false
     */
    @Override
    public boolean presentModule(@SuppressWarnings("unused") AbstractModularApp application,
            @SuppressWarnings("unused") ModInfo presenter)
    {
        // Layouts without a presenter mode report false and leave every presentation hook as a
        // no-op.
        return false;
    }

    /**
     * Terminate the presenter role for this layout.
     *
     * @param application
     *            the application context
     * @param presenter
     *            current public presenter module (may even be this module)
     */
    @Override
    public void presentationTerminate(@SuppressWarnings("unused") AbstractModularApp application,
            @SuppressWarnings("unused") ModInfo presenter)
    {
        // Nothing to do.
    }

    /**
     * Add the given presentation item to the set of items manipulated by this
     * layout.
     *
     * @param presenter
     *            the new possible presenter module
     * @param presentationItem
     *            the corresponding presentation item from the new possible
     *            presenter
     */
    @Override
    public void addPresentationItem(@SuppressWarnings("unused") Module presenter,
            @SuppressWarnings("unused") Component presentationItem)
    {
        // Nothing to do.
    }

    /**
     * Remove the given presentation item from the set of items manipulated by
     * this layout.
     *
     * @param presenter
     *            the old possible presenter module
     * @param presentationItem
     *            the corresponding presentation item from the old possible
     *            presenter
     */
    @Override
    public void removePresentationItem(@SuppressWarnings("unused") Module presenter,
            @SuppressWarnings("unused") Component presentationItem)
    {
        // Nothing to do.
    }

    /**
     * Set up UI container for a module with a {@code getModuleType()} of
     * {@code CONTENT_MODULE}.
     *
     * @param modInfo
     *            module to be set up
     */
    protected abstract void setupContentModule(ModInfo modInfo);

    /**
     * Set up UI container for a module with {@code getModuleType()} of
     * {@code INTERACTION_MODULE}.
     *
     * @param modInfo
     *            module to be set up
     */
    protected abstract void setupInteractionModule(ModInfo modInfo);

    /**
     * Set up UI container for a module with {@code getModuleType()} of
     * {@code MULTIMEDIA_MODULE}.
     *
     * @param modInfo
     *            module to be set up
     */
    protected abstract void setupMultimediaModule(ModInfo modInfo);

    /**
     * Set up UI container for a module with {@code getModuleType()} of
     * {@code INDEPENDENT_MODULE}.
     *
     * @param modInfo
     *            module to be set up
     */
    protected abstract void setupIndependentModule(ModInfo modInfo);

    /**
     * Set up UI container for a module with {@code getModuleType()} of
     * {@code STATUS_MODULE}.
     *
     * @param modInfo
     *            module to be set up
     */
    protected abstract void setupStatusModule(ModInfo modInfo);

    /**
     * Request that this {@code AbstractLayoutController} resize its container
     * to the given dimensions.
     *
     * The default implementation does nothing.
     *
     * @param module
     *            the module requesting the size change (or who's preferred
     *            size has changed)
     * @param requestedSize
     *            requested module size
     * @param tryHard
     *            indication of whether an effort should be made to increase the
     *            requestedSize beyond the best known (window) preferred size
     * @param negotiator
     *            the negotiator handling the request
     */
    @Override
    @SuppressWarnings("unused")
    public void requestSize(Module module, Dimension requestedSize, boolean tryHard,
            ModularAppSizeNegotiator negotiator)
    {
    }

    /**
     * Invalidate the layout. Recalculates and distributes layout size as
     * necessary.
     */
    @Override
    public void invalidate()
    {
    }

    /**
     * Invalidate, and if necessary, layout the application.
     *
     * {@inheritDoc}
     */
    @Override
    public abstract void layout();

    /**
     * Get the top-level container for a module.
     *
     * @param module
     *            module for which to get a container
     * @return container for module; null if none can be accommodated
     */
    protected abstract Container getModuleContainer(Module module);

    /**
     * Set display-related properties of a newly-created container for the
     * given module. The title is set from the module banner; bounds and
     * visibility are taken from the module description, and the saved
     * screen bounds are then cleared.
     *
     * @param modInfo
     *            module description for which container prop's changed
     * @param newContainer
     *            new container found/created for module
     */
    protected void syncContainerProperties(ModInfo modInfo, Container newContainer)
    {
        // Update banner for the new container

        String banner = modInfo.makeBanner();

        // Only Frame, Dialog and JInternalFrame carry a title. For any other container the banner
        // is computed but unused.
        if (newContainer instanceof Frame) {
            ((Frame)newContainer).setTitle(banner);
        } else if (newContainer instanceof Dialog) {
            ((Dialog)newContainer).setTitle(banner);
        } else if (newContainer instanceof JInternalFrame) {
            ((JInternalFrame)newContainer).setTitle(banner);
        }

        // Set new container size and visibility

        Rectangle bounds = modInfo.boundsOnScreen;

        // Cleared before it is applied, so saved bounds are used for one container only. Later
        // setups keep the container's own bounds unless new screen bounds are saved.
        modInfo.boundsOnScreen = null;

        if (bounds != null) {
            // Saved bounds are in screen coordinates. A Window is placed in screen coordinates,
            // but a nested container needs a location relative to its parent. For example, screen
            // (300, 200) inside a parent at screen (100, 50) becomes (200, 150).
            if (!(newContainer instanceof Window)) {
                Point loc = bounds.getLocation();
                Container parent = newContainer.getParent();

                // Without a parent there is nothing to convert against, so the screen location is
                // used unchanged. Only x and y are converted; width and height are kept.
                if (parent != null) {
                    SwingUtilities.convertPointFromScreen(loc, parent);
                    bounds.x = loc.x;
                    bounds.y = loc.y;
                }
            }

            newContainer.setBounds(bounds);
        }

        // Visibility comes from modInfo even when no saved bounds were applied.
        newContainer.setVisible(modInfo.visible);
    }

    /**
     * Return a set of insets to be used for a top-level window containing a
     * module, depending on the current look and feel.
     *
     * Otherwise, this returns a 12 pixel border on each side.
     *
     * @return insets for window wrapping this module
     */
    protected Insets getStandardWindowInsets()
    {
        Insets ins = null;

        // Each call returns a new Insets, so callers may modify it. Worked values: LAF 502 gives
        // top 14 and 20 on the other three sides, 503 gives 14 on every side, and any other value
        // gives 12 on every side.
        switch (Platform.getLAF()) {
            case 502:
                ins = new Insets(12 + 2, 12 + 8, 12 + 8, 12 + 8);
                break;
            case 503:
                ins = new Insets(12 + 2, 12 + 2, 12 + 2, 12 + 2);
                break;
            default:
                ins = new Insets(12, 12, 12, 12);
                break;
        }

        return ins;
    }

    /**
     * Assign a preferred size to a container, based upon the preferred size of
     * a component.
     *
     * For a {@code RootPaneContainer}, the container's content pane is given
     * a {@code JPanel} as current component, having the given {@code comp}'s
     * preferred size. Then the container is packed. Finally, the temporary
     * component is removed.
     *
     * @param container
     *            container to receive new size
     * @param comp
     *            component whose preferred size is to be used for container
     */
    protected void sizeContainer(Container container, Component comp)
    {
        // The placeholder carries only comp's preferred size. Adding comp itself would take it out
        // of its current parent, because AWT allows a component only one parent.
        JPanel imposter = new JPanel();
        // comp must be non-null.
        imposter.setPreferredSize(comp.getPreferredSize());

        Container target = container;

        // For a root-pane container the placeholder goes into the content pane, so pack() adds the
        // window decorations and any menu bar around that size.
        if (target instanceof RootPaneContainer) {
            target = ((RootPaneContainer)container).getContentPane();
        }

        // Children already in the target also count toward the packed size.
        target.add(imposter);

        if (container instanceof Window) {
            ((Window)container).pack();
        } else if (container instanceof JInternalFrame) {
            ((JInternalFrame)container).pack();
        } else {
            // A plain container has no pack(), so it is set directly to its own preferred size,
            // which now includes the placeholder.
            container.setSize(container.getPreferredSize());
        }

        // Removing the placeholder leaves the computed size in place. If it stayed, it would take
        // part in every later layout of the container.
        target.remove(imposter);
    }
}
