package com.dormelio.classroom.swing.components.skin.delegate;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * A TextUI that is used for UIManager bindings in place of other TextUI subclasses
 * (TextFieldUI, TextAreaUI, TextPaneUI, etc.), but delegates all method calls to
 * another Component UI instance. This class is used to replace UI classes without
 * actually removing the older UI class replaced.  This is done so that the look
 * and feel of a component does not change when another component you manage may
 * switch back to the older UI.
 */
public class DelegateTextUI extends TextUI implements DelegateConstants
{
    /** The UI delegate. */
    private TextUI delegate;

    /** The name of the UI class to be used for the delegate. */
    private String delegateUIClassID;

    /**
     * The UI class registered for this ID must produce a TextUI, because loadDelegate casts the
     * createUI result to TextUI.
     */
    protected DelegateTextUI(String delegateUIClassID)
    {
        this.delegateUIClassID = delegateUIClassID;
    }

    public void installUI(JComponent c)
    {
        // While TRUE, this property makes UIManager.getUIClass(JComponent) return null, so the
        // delegate comes from delegateUIClassID rather than the text component's own binding.
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, true);
        delegate = loadDelegate(c, delegateUIClassID);
        // The delegate installs itself onto the component; from here on every TextUI call below
        // forwards to it.
        delegate.installUI(c);
        // Putting null removes the property again, so ordinary UI class lookup resumes after
        // installation.
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, null);
    }

    public void uninstallUI(JComponent c)
    {
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, true);
        // Uninstall runs under the same bypass as install, so the delegate sees the same lookup
        // state on both sides.
        delegate.uninstallUI(c);
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, null);
    }

    public void paint(Graphics g, JComponent c)
    {
        delegate.paint(g, c);
    }

    public void update(Graphics g, JComponent c)
    {
        // update is bracketed by the bypass; paint and all the text geometry calls below forward
        // without touching the property.
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, true);
        delegate.update(g, c);
        c.putClientProperty(BYPASS_GET_UI_CLASS_ID, null);
    }

    /** @see javax.swing.plaf.TextUI#getPreferredSize(javax.swing.JComponent) */
    public Dimension getPreferredSize(JComponent c)
    {
        return delegate.getPreferredSize(c);
    }

    /** @see javax.swing.plaf.TextUI#getMinimumSize(javax.swing.JComponent) */
    public Dimension getMinimumSize(JComponent c)
    {
        return delegate.getMinimumSize(c);
    }

    /**
     * @see javax.swing.plaf.TextUI#getMaximumSize(javax.swing.JComponent)
     */
    public Dimension getMaximumSize(JComponent c)
    {
        return delegate.getMaximumSize(c);
    }

    /**
     * @see javax.swing.plaf.TextUI#contains(javax.swing.JComponent, int,
     *      int)
     */
    public boolean contains(JComponent c, int x, int y)
    {
        return delegate.contains(c, x, y);
    }

    /**
     * @see javax.swing.plaf.TextUI#getAccessibleChildrenCount(
     *      javax.swing.JComponent)
     */
    public int getAccessibleChildrenCount(JComponent c)
    {
        return delegate.getAccessibleChildrenCount(c);
    }

    /**
     * @see javax.swing.plaf.TextUI#getAccessibleChild(javax.swing.JComponent,
     *      int)
     */
    public Accessible getAccessibleChild(JComponent c, int i)
    {
        return delegate.getAccessibleChild(c, i);
    }

    /** @see javax.swing.plaf.TextUI#modelToView(javax.swing.text.JTextComponent, int) */
    public Rectangle modelToView(JTextComponent t, int pos)
            throws BadLocationException
    {
        // Positions are document offsets; an offset outside the document makes the delegate throw
        // BadLocationException, which passes straight through.
        return delegate.modelToView(t, pos);
    }

    /** @see javax.swing.plaf.TextUI#modelToView(javax.swing.text.JTextComponent, int, javax.swing.text.Position.Bias) */
    public Rectangle modelToView(JTextComponent t, int pos, Position.Bias bias)
            throws BadLocationException
    {
        return delegate.modelToView(t, pos, bias);
    }

    /** @see javax.swing.plaf.TextUI#viewToModel(javax.swing.text.JTextComponent, java.awt.Point) */
    public int viewToModel(JTextComponent t, Point pt)
    {
        // The returned offset comes entirely from the delegate's view hierarchy, because this
        // class keeps no views of its own.
        return delegate.viewToModel(t, pt);
    }

    /** @see javax.swing.plaf.TextUI#viewToModel(javax.swing.text.JTextComponent, java.awt.Point, javax.swing.text.Position.Bias[]) */
    public int viewToModel(JTextComponent t, Point pt, Position.Bias[] biasReturn)
    {
        return delegate.viewToModel(t, pt, biasReturn);
    }

    /** @see javax.swing.plaf.TextUI#getNextVisualPositionFrom(javax.swing.text.JTextComponent, int, javax.swing.text.Position.Bias, int, javax.swing.text.Position.Bias[]) */
    public int getNextVisualPositionFrom(JTextComponent t, int pos, Position.Bias b,
                                         int direction, Position.Bias[] biasRet)
            throws BadLocationException
    {
        // direction follows the TextUI contract and is forwarded unchanged, and biasRet is filled
        // in by the delegate.
        return delegate.getNextVisualPositionFrom(t, pos, b, direction, biasRet);
    }

    /**
     * @see javax.swing.plaf.TextUI#damageRange(javax.swing.text.JTextComponent,
     *      int, int)
     */
    public void damageRange(JTextComponent t, int startOffset,
                            int endOffset)
    {
        // The repaint region is computed by the delegate's views, since this class holds no layout
        // state.
        delegate.damageRange(t, startOffset, endOffset);
    }

    /**
     * @see javax.swing.plaf.TextUI#damageRange(javax.swing.text.JTextComponent,
     *      int, int, javax.swing.text.Position.Bias,
     *      javax.swing.text.Position.Bias)
     */
    public void damageRange(JTextComponent t, int startOffset,
                            int endOffset, Position.Bias firstBias, Position.Bias secondBias)
    {
        delegate.damageRange(t, startOffset, endOffset, firstBias,
                secondBias);
    }

    /** @see javax.swing.plaf.TextUI#getEditorKit(javax.swing.text.JTextComponent) */
    public EditorKit getEditorKit(JTextComponent t)
    {
        // The editor kit and root view both come from the delegate, so the text component's
        // document views are built and owned by it.
        return delegate.getEditorKit(t);
    }

    /**
     * @see javax.swing.plaf.TextUI#getRootView(javax.swing.text.JTextComponent)
     */
    public View getRootView(JTextComponent t)
    {
        return delegate.getRootView(t);
    }

    /**
     * Load the delegate UI for the component specified by <code>c</code>. During this method
     * the Client Property DelegateConstants.BYPASS_GET_UI_CLASS_ID is set for the specified
     * component so that UIManager.getUIClass(JComponent) will return null. This keeps the
     * registered UI class from conflicting with the UI class binding in the UIDefaults. The
     * conflict being that AQUA LAF delegates UI creation to the Component's UI Class factory
     * method (i.e. ButtonUI.createUI(c)), so our ComponentUI delegate is Aquaified.
     * <p/>
     * This is instead of using UIManager.getUI(JComponent) which is often recommend by Sun
     * in their PLAF creation articles. We do avoid this, because Aqua would Aquaify the
     * Delegate UI instance when we create it using UIManager.getUI(c). Now since the client
     * property has been set we are able to construct a UI with the name of the delegate UI
     * class associated with Skinning.
     *
     * @param c               the component we are creating a delegate for.
     * @param delegateUIClassID the name of the ComponentUI class we want as a delegate.
     * @return a TextUI that will be a delegate, or null if it could not be created.
     */
    private static TextUI loadDelegate(JComponent c, String delegateUIClassID)
    {
        UIDefaults def = UIManager.getDefaults();
        // A "ClassLoader" entry in UIDefaults takes priority; otherwise the component's own class
        // loader resolves the UI class.
        ClassLoader cl = (ClassLoader) def.get("ClassLoader");
        if (cl == null)
        {
            cl = c.getClass().getClassLoader();
        }

        // The lookup uses delegateUIClassID, not the text component's own UI class ID.
        Class<? extends ComponentUI> clss = def.getUIClass(delegateUIClassID, cl);

        try
        {
            // UIDefaults doubles as a cache of createUI Methods keyed by UI class, so reflection
            // runs once per class.
            Method m = (Method) def.get(clss);
            if (m == null)
            {
                m = clss.getMethod("createUI", JComponent.class);
                def.put(clss, m);
            }

            // createUI is static, hence the null receiver. A bound class whose factory returns
            // something other than a TextUI makes this cast throw, and the handler below catches
            // it.
            return (TextUI) m.invoke(null, c);
        }
        catch (NoSuchMethodException ex)
        {
            // Reflection failures are printed rather than rethrown, and control then reaches the
            // null return below.
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // null is returned whenever the delegate could not be created or was not a TextUI.
        return null;
    }
}
