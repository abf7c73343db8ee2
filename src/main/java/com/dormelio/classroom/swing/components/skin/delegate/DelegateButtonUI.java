package com.dormelio.classroom.swing.components.skin.delegate;

import java.awt.Dimension;
import java.awt.Graphics;
import java.lang.reflect.Method;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A ComponentUI that is used for UIManager bindings in place of other BasicButtonUI subclasses
 * (CheckBoxUI, RadioButtonUI, etc.), but delegates all method calls to another Component UI instance.
 * This class is used to replace UI classes without actually removing the older UI class replaced. This
 * is done so that the look and feel of a component does not change when another component you manage
 * may switch back to the older UI.
 */
public class DelegateButtonUI extends BasicButtonUI implements DelegateConstants
{
    /** The interface delegate. */
    private ComponentUI delegate;

    /** The name of the UI class to be used for the delegate. */
    private String delegateUIClassID;

    /**
     * Only the class ID is stored here; the delegate instance is created per component in
     * installUI.
     */
    protected DelegateButtonUI(String delegateUIClassID)
    {
        this.delegateUIClassID = delegateUIClassID;
    }

    public void installUI(JComponent c)
    {
        // While this property is TRUE, UIManager.getUIClass(JComponent) returns null, so the
        // delegate is built from its own class ID binding rather than the component's.
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, true);
        delegate = loadDelegate(c, delegateUIClassID);
        // A delegate that cannot be created stops installation here, before any other method
        // forwards to it.
        if (delegate == null)
        {
            throw new IllegalStateException("null delegate for " + delegateUIClassID);
        }

        delegate.installUI(c);
        // Putting null removes the property, so normal UI class lookup resumes once installation
        // is done.
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, null);
    }

    public void uninstallUI(JComponent c)
    {
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, true);
        delegate.uninstallUI(c);
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, null);
    }

    public void paint(Graphics g, JComponent c)
    {
        delegate.paint(g, c);
    }

    public void update(Graphics g, JComponent c)
    {
        // update runs under the same bypass as install and uninstall, but paint does not change
        // the property.
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, true);
        delegate.update(g, c);
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, null);
    }

    public Dimension getPreferredSize(JComponent c)
    {
        return delegate.getPreferredSize(c);
    }

    public Dimension getMinimumSize(JComponent c)
    {
        return delegate.getMinimumSize(c);
    }

    public Dimension getMaximumSize(JComponent c)
    {
        return delegate.getMaximumSize(c);
    }

    public boolean contains(JComponent c, int x, int y)
    {
        return delegate.contains(c, x, y);
    }

    public int getAccessibleChildrenCount(JComponent c)
    {
        return delegate.getAccessibleChildrenCount(c);
    }

    public Accessible getAccessibleChild(JComponent c, int i)
    {
        return delegate.getAccessibleChild(c, i);
    }

    /**
     * Load the delegate UI for the component specified by <code>c</code>. During this method
     * the Client Property BYPASS_GET_UI_CLASS_ID is set for the specified component so that
     * UIManager.getUIClass(JComponent) will return null. This keeps the registered UI class
     * from conflicting with the UI class binding in the UIDefaults. The conflict being that
     * AQUA LAF delegates UI creation to the Component's UI Class factory method (i.e. ButtonUI.createUI(c)),
     * so our ComponentUI delegate is Aquaified.
     * <p/>
     * This is instead of using UIManager.getUI(JComponent) which is often recommend by Sun in
     * their PLAF creation articles. We do avoid this, because Aqua would Aquaify the Delegate UI
     * instance when we create it using UIManager.getUI(c). Now since the client property has been
     * set we are able to construct a UI with the name of the delegate UI class associated with
     * Skinning.
     *
     * @param c               the component we are creating a delegate for.
     * @param delegateUIClassID the name of the ComponentUI class we want as a delegate.
     * @return a ComponentUI that will be a delegate.
     */
    private static ComponentUI loadDelegate(JComponent c, String delegateUIClassID)
    {
        UIDefaults def = UIManager.getDefaults();
        ClassLoader cl = (ClassLoader) def.get("ClassLoader");
        if (cl == null)
        {
            cl = c.getClass().getClassLoader();
        }

        // The class bound to delegateUIClassID in UIDefaults is used, not the class bound to the
        // component's own UI class ID.
        Class<? extends ComponentUI> clss = def.getUIClass(delegateUIClassID, cl);

        try
        {
            // UIDefaults also serves as a cache keyed by the UI class, so the reflective createUI
            // lookup happens once per class.
            Method m = (Method) def.get(clss);
            if (m == null)
            {
                m = clss.getMethod("createUI", JComponent.class);
                def.put(clss, m);
            }

            // createUI is static, so the receiver passed to invoke is null.
            ComponentUI cUI = (ComponentUI) m.invoke(null, c);
            if (cUI == null)
            {
                throw new IllegalStateException(m + " returned null when passed " + c);
            }

            return cUI;
        }
        catch (Exception ex)
        {
            // Every failure above, including the null result check, reaches the caller as
            // IllegalStateException with the original cause attached.
            throw new IllegalStateException("Could not load ComponentUI using " + c.getClass().getName() +
                    " and  delegateUIClassID: " + delegateUIClassID, ex);
        }
    }
}
