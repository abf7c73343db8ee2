/*
 * Wires a multimedia bean into the groupware application as a conference module. configure builds
 * the bean, routes the bean's property changes and the client list's chair changes back to this
 * module, and attaches handlers that drive loading, opening and the media library. propertyChange
 * is the hub: gaining the chair adds the controls to the application interface, losing it removes
 * them and hides the library, and bean visibility changes are mirrored into the application and
 * the toggle widgets. When a presentation layout implementation is found, a state listener hides
 * the library as a presentation begins. unconfigure detaches the listeners and disposes the bean,
 * so configure must run before the methods that use the bean.
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MultimediaModule extends ModuleAdapter
{
    /** Standard module name */
    public static final String MODULE_NAME = "Multimedia";

    /** I18n resource for this class */
    private I18n              i18n          = new I18n (this);
    /** Multimedia bean */
    private MultimediaBean    mBean;
    /** Menu bar lauch for multimedia load command */
    private JMenuItem         loadUrlMenu   = new CMenuItem (i18n
                                                    .getString ("MultimediaModule.loadUrlLabel"));
    /** Menu Bar menu for file open command */
    private JMenuItem         loadFileMenu  = new CMenuItem (i18n
                                                    .getString ("MultimediaModule.loadFileLabel"));
    /** Menu tiem for media library control */
    private JCheckBoxMenuItem mediaMenu     = new CCheckBoxMenuItem (
                                                    i18n
                                                        .getString ("MultimediaModule.mediaLabel"));
    /** Toggle button for media library control */
    private JToggleButton     mediaBtn      = new JToggleButton (
                                                    i18n
                                                        .getIcon ("MultimediaModule.mediaIcon"));

    /** Chat client */
    private Client            client        = null;
    /** Client list */
    private ClientList        clients       = null;

    /** Change listener for presentation events */
    private ChangeListener    presentListener = null;
    /**
     * Set after the first configure, so a later configure on the same instance does not stack a
     * second copy of each action listener on the reused menu items and button.
     */
    private boolean           listenersAdded = false;

    /**
     * Create a new multimedia module. The multimedia module is initialized with an empty title.
     */
    public MultimediaModule ()
    {
        super (MODULE_NAME);
        VersionManager.getInstance ().registerComponent (this);
        registerTitleAndMnemonic (i18n.getString ("MultimediaModule.emptyTitle"));
        MultimediaDebug.UI.show ();
        registerModuleType (1);
    }

    /**
     * Create the component and configure the module. The multimedia module listens for changes in
     * the chair and uses it to show and hide control for the multimedia library.
     *
     * @param client
     *            Access to underlying chat technology
     * @param top
     *            Top level application window
     * @exception ModuleException
     *                If the module cannot be configured.
     */
    @Override
    public void configure (final Client client, Frame top) throws ModuleException
    {
        // A fresh bean is built on each configure; unconfigure disposes it and clears the field.
        mBean = new MultimediaBean (this);
        mBean.setAppFrame (top);
        mBean.setClient (client);
        // Only these two bean properties are forwarded here; the chair property comes from the
        // client list below, so all three branches of propertyChange are fed.
        mBean.addPropertyChangeListener ("moduleVisible", this);
        mBean.addPropertyChangeListener ("libraryVisible", this);
        if (mBean.getComponent () != null)
        {
            // An additional module type is registered only when the bean produced a component.
            registerModuleType(6);
        }
        setBean (mBean);

        this.client = client;
        // Kept so unconfigure can detach the chair listener from the same list.
        clients = client.getClientList ();
        clients.addPropertyChangeListener ("chair", this);

        loadUrlMenu.setToolTipText (i18n.getString ("MultimediaModule.loadURLTip"));
        // The guard covers only the following addActionListener statement; the tooltips above and
        // below are reset on every configure.
        if (!listenersAdded)
        loadUrlMenu.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                mBean.load (mBean.getAppFrame ());
            }
        });

        loadFileMenu.setToolTipText (i18n.getString ("MultimediaModule.loadFileTip"));
        if (!listenersAdded)
        loadFileMenu.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                mBean.open (mBean.getAppFrame ());
            }
        });

        // Shared by the menu item and the toggle button. Whichever is clicked, its selection is
        // pushed to the bean and copied to the other widget so both stay in step, and the tooltip
        // offers the opposite action: hide when selected, show when not.
        ActionListener lst = new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                AbstractButton btn = (AbstractButton) e.getSource ();
                boolean sel = btn.isSelected ();
                String tip;
                if (sel)
                    tip = i18n.getString ("MultimediaModule.hideLibTip");
                else
                    tip = i18n.getString ("MultimediaModule.showLibTip");
                if (null != mBean)
                {
                    mBean.setLibraryVisible (sel);
                    mediaMenu.setToolTipText (tip);
                    mediaBtn.setToolTipText (tip);
                    mediaMenu.setSelected (sel);
                    mediaBtn.setSelected (sel);
                }
            }
        };
        mediaMenu.setToolTipText (i18n.getString ("MultimediaModule.showLibTip"));
        if (!listenersAdded)
        mediaMenu.addActionListener (lst);
        mediaBtn.setToolTipText (i18n.getString ("MultimediaModule.showLibTip"));
        mediaBtn.setPreferredSize (new Dimension (28, 28));
        if (!listenersAdded)
        mediaBtn.addActionListener (lst);
        listenersAdded = true;

        // Hide the media library when a presentation is engaged
        PresentationLayoutAPI presentMode = (PresentationLayoutAPI)
                Imps.findBest(PresentationLayoutAPI.class);
        if ( presentMode != null )
        {
            // Created once and reused, so a later configure re-adds the same listener instance
            // that unconfigure removes.
            if ( presentListener == null )
            {
                presentListener = new ChangeListener()
                {
                    // Remembers the last seen state so the library is hidden only on the
                    // transition into a presentation; for example, the states false, true, true
                    // hide it once, not twice.
                    boolean prevState = false;

                    public void stateChanged(ChangeEvent ev)
                    {
                        boolean isPresenting =
                                ( (PresentationLayoutAPI) ev.getSource() ).
                                        isPresentationEngaged();
                        if ( isPresenting
                                && !prevState
                                && MultimediaModule.this.mBean != null
                                )
                        {
                            // The bean change is handed to Debug.swingInvokeLater as a Runnable
                            // instead of running inside the listener callback.
                            Debug.swingInvokeLater (new Runnable ()
                            {
                                public void run ()
                                {
                                    MultimediaModule.this.mBean.setLibraryVisible (
                                            false );
                                }
                            } );
                        }
                        prevState = isPresenting;
                    }
                };
            }

            presentMode.addPresentationStateListener(presentListener);
        }
    }

    /**
     * An empty title or "about:blank" in any case clears the annotation; any other title is
     * wrapped by the compositeTitle resource. Any exception, such as one from a null title, is
     * discarded.
     */
    public void setTitle (String title)
    {
        try
        {
            if (title.length () == 0 || title.equalsIgnoreCase ("about:blank"))
                app.setModuleDisplayAnnotation(this, "");
            else
                app.setModuleDisplayAnnotation (this, i18n.getString (
                        "MultimediaModule.compositeTitle", title));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Hints 5 and 8 are forced to FALSE for this module; every other hint falls back to the
     * superclass value.
     */
    @Override
    public Object getLayoutHint (int which)
    {
        switch (which)
        {
            case 5:
                return Boolean.FALSE;
            case 8:
                return Boolean.FALSE;
            default:
                return super.getLayoutHint (which);
        }
    }

    /**
     * Whether the close goes ahead is decided by the result of the bean's stopPlaying on the
     * bean's own component, with false as its second argument.
     */
    @Override
    public boolean requestClose ()
    {
        return mBean.stopPlaying (((MultimediaBean) getBean ()).getComponent (), false);
    }

    /**
     * This module cannot be configured outside of a conference.
     *
     * @exception ModuleInapplicableException
     *                Any attempt to configure this module outside of a conference results in this
     *                exception.
     */
    @Override
    public void configure () throws ModuleException
    {
        throw new ModuleInapplicableException ("The " + this.getClass ().getName ()
                + " module is irrelevant outside of a conference.");
    }

    /**
     * Remove this module from whatever configuration it's in. This removes the listeners and
     * disposes of the multimedia bean.
     */
    @Override
    public void unconfigure ()
    {
        // The implementation is looked up again rather than stored, so removal targets whatever
        // findBest returns at this point.
        PresentationLayoutAPI presentMode = (PresentationLayoutAPI)Imps.findBest(PresentationLayoutAPI.class);
        if (presentMode != null)
            presentMode.removePresentationStateListener(presentListener);

        // Detached before dispose and before the field is cleared, since once mBean is null no
        // reference remains to detach from.
        mBean.removePropertyChangeListener (this);

        clients.removeClientPropertyChangeListener (this);

        mBean.dispose ();
        mBean = null;

        // Clears the adapter's bean reference as well, undoing setBean in configure.
        setBean (null);
    }

    @Override
    public Component getComponent ()
    {
        return mBean.getComponent ();
    }

    @Override
    public void reset ()
    {
        // The null check lets reset run after unconfigure without failing.
        if (mBean != null)
        {
            mBean.setModuleVisible (false);
        }
    }

    @Override
    public void setNonLinear (boolean nl)
    {
        // Passed to the superclass first, then to the bean.
        super.setNonLinear (nl);
        mBean.setNonLinear (nl);
    }

    /**
     * Respond to bean property changes.
     *
     * @param e
     *            Property change information
     */
    @Override
    public void propertyChange (PropertyChangeEvent e)
    {
        String nm = e.getPropertyName ();

        if (nm.equals ("chair"))
        {
            // Only a change in whether this client holds the chair has an effect, so a handover
            // between two other clients leaves the controls as they are.
            Chair now = new Chair (client, e.getNewValue ());
            Chair prev = new Chair (client, e.getOldValue ());

            if (now.isMe () && !prev.isMe ())
            {
                // Client is chair so show the multimedia menu items
                app.addInterfaceItem (this, 2, 1, mediaBtn);
                app.addInterfaceItem (this, 1, 5, loadFileMenu);
                app.addInterfaceItem (this, 1, 5, loadUrlMenu);
                app.addInterfaceItem (this, 1, 1, mediaMenu);
            }
            else if (prev.isMe () && !now.isMe ())
            {
                // Client is no longer chair so remove multimedia menu items
                app.removeInterfaceItem (this, 2, 1, mediaBtn);
                app.removeInterfaceItem (this, 1, 5, loadFileMenu);
                app.removeInterfaceItem (this, 1, 5, loadUrlMenu);
                app.removeInterfaceItem (this, 1, 1, mediaMenu);
                // The library is also hidden so that it does not stay open after its controls have
                // been removed.
                mBean.setLibraryVisible (false);
            }
        }
        else if (nm.equals ("moduleVisible"))
        {
            // Defaults to hidden when the bean is gone; the app check skips forwarding when no
            // application is set.
            boolean visible = false;
            if (mBean != null)
            {
                visible = mBean.isModuleVisible ();
            }
            if (app != null)
            {
                app.setModuleVisible (this, visible);
            }
        }
        else if (nm.equals ("libraryVisible"))
        {
            // Only the hide case updates the widgets, unselecting both and resetting their tips to
            // "show". A true value leaves them alone, since the shared action listener already
            // updated them when the user selected.
            boolean isVisible = ((Boolean) e.getNewValue ()).booleanValue ();
            if (!isVisible)
            {
                String tip = i18n.getString ("MultimediaModule.showLibTip");
                mediaBtn.setToolTipText (tip);
                mediaMenu.setToolTipText (tip);
                mediaBtn.setSelected (false);
                mediaMenu.setSelected (false);
            }
        }
        else
        {
            // Any other property name goes to the adapter's own handling.
            super.propertyChange (e);
        }
    }

    @Override
    public Class[] getCommandClasses ()
    {
        // The command classes this module provides, returned as a new array on each call.
        return new Class[]{LoadMultimediaCmd.class, PlayMultimediaCmd.class, StopMultimediaCmd.class};
    }
}
