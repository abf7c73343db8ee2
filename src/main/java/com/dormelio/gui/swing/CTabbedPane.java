package com.dormelio.gui.swing;

import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

/**
 * CTabbedPane is a simple extension to {@link JTabbedPane} which prepares
 * components inserted into the tabs for better appearance. In particular it
 * makes the component transparent as long as the component isn't an instance
 * of text or scroll pane classes which must have a non-transparent background
 * to appear properly.
 *
 * @see JTabbedPane
 */
public class CTabbedPane extends JTabbedPane
{
    /**
     * One listener instance is shared by every container in every tab, so the same object can
     * later be detached by releaseComponent.
     */
    private ContainerListener containerListener;


    /**
     * Create a top placed tabbed pane.
     */
    public CTabbedPane()
    {
        super();
        init();
    }

    /**
     * Create an empty tabbed pane.
     *
     * @param tabPlacement The tab placement to use.
     */
    public CTabbedPane(int tabPlacement)
    {
        super(tabPlacement);
        init();
    }

    /**
     * Do the initialization common to both constructors.
     */
    private void init()
    {
        // Adding a child prepares that child and everything inside it.
        containerListener = new ContainerAdapter()
        {
            public void componentAdded(ContainerEvent e)
            {
                prepareComponent(e.getChild());
            }

            public void componentRemoved(ContainerEvent e)
            {
                releaseComponent(e.getChild());
            }
        };

        // Negative empty insets shrink the combined border, pulling the content 3 pixels up, 6 to
        // each side and 8 down past the look and feel's border. This applies only to this look and
        // feel, OS and Java combination.
        if (Platform.getLAF() == Platform.LAF_AQUA &&
                Platform.checkOSVersion(202, "10.3+") &&
                Platform.checkJavaVersion("1.4+"))
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(-3, -6, -8, -6), getBorder()));
    }

    /**
     * Add the tab. Prepare the tab contents for display.
     *
     * @param title The tab title.
     * @param icon The tab icon.
     * @param component The tab contents.
     * @param tip The tooltip for the tab.
     * @param index The index in the list of tabs.
     * @see JTabbedPane#insertTab
     */
    public void insertTab(String title, Icon icon, Component component,
            String tip, int index)
    {
        // Preparing before the super call means the subtree is already transparent and listened to
        // when it joins the pane.
        if (component != null)
            prepareComponent(component);
        super.insertTab(title, icon, component, tip, index);
    }

    /**
     * Remove a tab. Prepare the tab contents for removal.
     *
     * @param index The tab index.
     */
    public void removeTabAt(int index)
    {
        try {
            // This runs before removal so the component can still be looked up by index. Any
            // failure here, such as a bad index, is ignored and left for the super call to report.
            releaseComponent(getComponentAt(index));
        } catch (Throwable e) {
            // guess we don't have that component
        }
        super.removeTabAt(index);
    }

    /**
     * Set the contents of a tab. Prepare the tab contents for display.
     *
     * @param index The tab index.
     * @param component The tab contents.
     */
    public void setComponentAt(int index, Component component)
    {
        // A null component fails every instanceof test, so preparing it does nothing.
        prepareComponent(component);
        super.setComponentAt(index, component);
    }

   /**
     * Prepare a tab component for display. Go through all of the components
     * in the container and make the opaque ones transparent. This makes the
     * tab the source of the background so theme engines and background images
     * work properly.
     *
     * @param component The component to be prepared.
     */
    private void prepareComponent(Component component)
    {
        // Text and scroll panes keep their opacity. Because this returns before recursing, so does
        // everything inside them.
        if (component instanceof JTextComponent ||
                component instanceof JScrollPane)
            return;

        if (component instanceof JComponent)
            ((JComponent)component).setOpaque(false);

        if (component instanceof Container) {
            ((Container)component).addContainerListener(containerListener);
            Component[] comps = ((Container)component).getComponents();
            for (int i=0; i<comps.length; i++)
                prepareComponent(comps[i]);
        }
    }

    /**
     * Components that aren't containers never had the listener added, so they need nothing.
     */
    private void releaseComponent(Component component)
    {
        if (component instanceof Container)
            ((Container)component).removeContainerListener(containerListener);
    }
}
