package com.dormelio.classroom.swing.components.skin.delegate;

import java.awt.Dimension;
import java.awt.Graphics;
import java.lang.reflect.Method;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * A ComponentUI that is used for UIManager bindings in place of other
 * ComponentUI subclasses (PanelUI, ButtonUI, LabelUI, etc.), but delegates
 * all method calls to another Component UI instance. This class is used to
 * replace UI classes without actually removing the older UI class replaced.
 * This is done so that the look and feel of a component does not change when
 * another component you manage may switch back to the older UI.
 */
public class DelegateComponentUI extends ComponentUI implements DelegateConstants
{
    /** The interface delegate. */
    private ComponentUI delegate;

    /** The name of the UI class to be used for the delegate. */
    private String delegateUIClassID;

    /**
     * Construct a new DelegateComponentUI instance using the delegate UI
     * referenced by <code>delegateUIClassID</code>.
     *
     * @param delegateUIClassID the class ID of the UI to delegate to.
     */
    protected DelegateComponentUI(String delegateUIClassID)
    {
        // Only the class ID is kept; loadDelegate creates the actual delegate for each component
        // when installUI runs.
        this.delegateUIClassID = delegateUIClassID;
    }

    /** @see javax.swing.plaf.ComponentUI#installUI(javax.swing.JComponent) */
    public void installUI(JComponent c)
    {
        // With this property TRUE, UIManager.getUIClass(JComponent) returns null, keeping the
        // component's own UI binding out of delegate creation and installation.
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, true);
        delegate = loadDelegate(c, delegateUIClassID);
        delegate.installUI(c);
        // Removing the property with null restores normal UI class lookup for the component after
        // installation.
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, null);
    }

    /** @see javax.swing.plaf.ComponentUI#uninstallUI(javax.swing.JComponent) */
    public void uninstallUI(JComponent c)
    {
        // Uninstall runs under the same bypass as install, so the delegate sees the same lookup
        // state on both sides.
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, true);
        delegate.uninstallUI(c);
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, null);
    }

    /** @see javax.swing.plaf.ComponentUI#paint(java.awt.Graphics, javax.swing.JComponent) */
    public void paint(Graphics g, JComponent c)
    {
        delegate.paint(g, c);
    }

    /** @see javax.swing.plaf.ComponentUI#update(java.awt.Graphics, javax.swing.JComponent) */
    public void update(Graphics g, JComponent c)
    {
        // Only update is bracketed by the bypass; paint forwards directly without touching the
        // client property.
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, true);
        delegate.update(g, c);
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, null);
    }

    /** @see javax.swing.plaf.ComponentUI#getPreferredSize(javax.swing.JComponent) */
    public Dimension getPreferredSize(JComponent c)
    {
        return delegate.getPreferredSize(c);
    }

    /**
     * @see javax.swing.plaf.ComponentUI#getMinimumSize(javax.swing.JComponent)
     */
    public Dimension getMinimumSize(JComponent c)
    {
        return delegate.getMinimumSize(c);
    }

    /**
     * @see javax.swing.plaf.ComponentUI#getMaximumSize(javax.swing.JComponent)
     */
    public Dimension getMaximumSize(JComponent c)
    {
        return delegate.getMaximumSize(c);
    }

    /**
     * @see javax.swing.plaf.ComponentUI#contains(javax.swing.JComponent,
     *      int, int)
     */
    public boolean contains(JComponent c, int x, int y)
    {
        return delegate.contains(c, x, y);
    }

    /**
     * @see javax.swing.plaf.ComponentUI#getAccessibleChildrenCount(
     *      javax.swing.JComponent)
     */
    public int getAccessibleChildrenCount(JComponent c)
    {
        return delegate.getAccessibleChildrenCount(c);
    }

    /**
     * @see javax.swing.plaf.ComponentUI#getAccessibleChild(javax.swing.JComponent,
     *      int)
     */
    public Accessible getAccessibleChild(JComponent c, int i)
    {
        return delegate.getAccessibleChild(c, i);
    }

    /**
     * Load the delegate UI for the component specified by <code>c</code>. During
     * this method the Client Property DelegateConstants.BYPASS_GET_UI_CLASS_ID
     * is set for the specified component so that
     * <code>UIManager.getUIClass(JComponent)</code> will return null. This
     * keeps the registered UI class from conflicting with the UI class binding
     * in the UIDefaults. The conflict being that AQUA LAF delegates UI creation
     * to the Component's UI Class factory method (i.e.
     * <code>ButtonUI.createUI(c)</code>), so our ComponentUI delegate is
     * Aquaified.
     * <p/>
     * This is instead of using <code>UIManager.getUI(JComponent)</code> which
     * is often recommend by Sun in their PLAF creation articles. We do avoid
     * this, because Aqua would Aquaify the Delegate UI instance when we create
     * it using <code>UIManager.getUI(c)</code>. Now since the client property
     * has been set we are able to construct a UI with the name of the delegate
     * UI class associated with Skinning.
     *
     * @param c               the component we are creating a delegate for.
     * @param delegateUIClassID the name of the ComponentUI class we want as a
     *                        delegate.
     * @return a ComponentUI that will be a delegate, or null if it could not be created.
     */
    private static ComponentUI loadDelegate(JComponent c, String delegateUIClassID)
    {
        UIDefaults def = UIManager.getDefaults();
        // A "ClassLoader" entry in UIDefaults takes priority; without one, the component's own
        // class loader resolves the UI class.
        ClassLoader cl = (ClassLoader) def.get("ClassLoader");
        if (cl == null)
        {
            cl = c.getClass().getClassLoader();
        }

        // Resolves the class registered for delegateUIClassID, not for the component's own UI
        // class ID.
        Class<? extends ComponentUI> clss = def.getUIClass(delegateUIClassID, cl);

        try
        {
            // The createUI Method is cached in UIDefaults keyed by the UI class, so the reflective
            // lookup happens only once per class.
            Method m = (Method) def.get(clss);
            if (m == null)
            {
                m = clss.getMethod("createUI", JComponent.class);
                def.put(clss, m);
            }

            // createUI is static, hence the null receiver; the result is whatever that factory
            // returns, possibly null.
            return (ComponentUI) m.invoke(null, c);
        }
        catch (NoSuchMethodException ex)
        {
            // Failures are printed rather than thrown, and the method then falls through to return
            // null.
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
