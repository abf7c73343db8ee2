package com.dormelio.groupware.module;

import com.dormelio.groupware.Module;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The presentation side of the {@link FeatureModularApp}'s layout: which of its modules may be
 * presented, which one is, and whether this user follows it. Following the presented module
 * (engaging) shows it, and the view module brings its view to this user's stage. The presentation
 * module publishes the presented module's name to the whole session and sets it here on each
 * client; it names one of the application's modules or a presentable view of the stage
 * ({@link PresentableView}).
 */
class FeaturePresentationLayout implements PresentationLayoutAPI
{
    /** The modules of the application, in loading order. */
    private List<Module> modules;

    private Set<Module> presentable = new LinkedHashSet<Module>();
    private volatile Module presentedModule;
    private volatile boolean engaged;
    private Icon presentationIcon;
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    FeaturePresentationLayout(List<Module> modules)
    {
        this.modules = modules;
    }

    public String getProvider()
    {
        return "FeatureModularApp";
    }

    public byte getTier()
    {
        return IMPS_TIER_FULL;
    }

    public void setPresentationIcon(Icon icon)
    {
        presentationIcon = icon;
    }

    public synchronized boolean isPresentable(Module m)
    {
        return presentable.contains(m);
    }

    /**
     * A module that stops being presentable while it is presented ends the presentation.
     */
    public void setPresentable(Module m, boolean p)
    {
        boolean changed;

        synchronized (this)
        {
            changed = p ? presentable.add(m) : presentable.remove(m);
        }
        if (!p && presentedModule == m)
            exit();
        if (changed)
            fireStateChanged();
    }

    public synchronized Module[] getPresentable()
    {
        return presentable.toArray(new Module[0]);
    }

    public boolean isPresenting()
    {
        return presentedModule != null;
    }

    /**
     * Asks the other modules whether they can give way to the presented one; those that may be
     * shown beside it (layout hint 7) are not asked. The reason names the modules that refuse.
     */
    public boolean prepareToPresent(Module toPresent, StringBuffer reason)
    {
        boolean result = true;

        for (Module m : modules)
        {
            if (m == toPresent || m == presentedModule || Boolean.TRUE.equals(m.getLayoutHint(7)))
                continue;
            if (!m.prepareToPresent())
            {
                result = false;
                if (reason != null)
                {
                    if (reason.length() != 0)
                        reason.append(", ");
                    reason.append(m.getTitle());
                }
            }
        }
        return result;
    }

    public synchronized void addPresentationStateListener(ChangeListener l)
    {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public synchronized void removePresentationStateListener(ChangeListener l)
    {
        listeners.remove(l);
    }

    /**
     * Presents the named module of the application, or ends the presentation for a name that is
     * null or not known. Unless optOut, this user follows it at once.
     */
    public void setPresentedModule(String name, boolean optOut)
    {
        Module mod = null;
        List<Module> known = new ArrayList<Module>(modules);

        known.addAll(Arrays.asList(getPresentable()));
        for (Module m : known)
        {
            if (name != null && name.equals(m.getModuleName()))
                mod = m;
        }
        if (mod == null)
        {
            exit();
            return;
        }
        if (mod == presentedModule)
            return;

        engaged = false;
        presentedModule = mod;
        prepareToPresent(mod, null);
        if (!optOut)
            setPresentationEngaged(true);
        else
            fireStateChanged();
    }

    public Module getPresentedModule()
    {
        return presentedModule;
    }

    public boolean isPresentationEngaged()
    {
        return engaged;
    }

    /**
     * Following the presented module shows it; the view module, which listens to the presentation,
     * switches this user's stage to the presented module's view.
     */
    public void setPresentationEngaged(boolean optIn)
    {
        final Module mod = presentedModule;

        if (optIn == engaged || (optIn && mod == null))
            return;

        engaged = optIn;
        if (optIn)
        {
            SwingRunnerSupport.invokeOnEventThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        mod.setVisible(true);
                    }
                    catch (IllegalStateException ex)
                    {
                        LogSupport.exception(this, "setPresentationEngaged", ex, true);
                    }
                }
            });
        }
        fireStateChanged();
    }

    private void exit()
    {
        if (presentedModule == null)
            return;
        presentedModule = null;
        engaged = false;
        fireStateChanged();
    }

    private void fireStateChanged()
    {
        List<ChangeListener> ls;

        synchronized (this)
        {
            ls = new ArrayList<ChangeListener>(listeners);
        }
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : ls)
            l.stateChanged(e);
    }
}
