package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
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

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A conferencing module that handles access to a multimedia streaming player
 * component by controlling its visibility and providing access to some
 * simple menus and buttons on the conference interface.
 */
public class MultimediaModule extends ModuleAdapter
{
	// constants

	public static final String MODULE_NAME = "Multimedia";

	// cached class objects, resolved by name on first use

	static Class presentationLayoutApiClass;
	/**
	 * These class fields start null and are filled the first time a lookup below needs them. A
	 * failed lookup raises NoClassDefFoundError from classForName.
	 */
	static Class loadMultimediaCmdClass;
	static Class playMultimediaCmdClass;
	static Class stopMultimediaCmdClass;

	// instance variables

	private I18n i18n = new I18n(this);
	/**
	 * The bean exists only between configure and unconfigure. getComponent, setNonLinear and
	 * requestClose use it without a null check, so they assume the module is configured.
	 */
	private MultimediaBean mBean;
	private JMenuItem loadUrlMenu = new CMenuItem(i18n.getString("MultimediaModule.loadUrlLabel"));
	private JMenuItem loadFileMenu = new CMenuItem(i18n.getString("MultimediaModule.loadFileLabel"));
	private JCheckBoxMenuItem mediaMenu = new CCheckBoxMenuItem(i18n.getString("MultimediaModule.mediaLabel"));
	private JToggleButton mediaBtn = new JToggleButton(i18n.getIcon("MultimediaModule.mediaIcon"));
	private Client client = null;
	private ClientList clients = null;
	private ChangeListener presentListener = null;
	private boolean listenersAdded = false;

	/**
	 * Standard constructor.
	 */
	public MultimediaModule()
	{
		super(MODULE_NAME);

		VersionManager.getInstance().registerComponent(this);
		registerTitleAndMnemonic(i18n.getString("MultimediaModule.emptyTitle"));
		MultimediaDebug.UI.show();
		// Type 1 is registered for every instance; configure adds type 6 only when the bean
		// supplies a component.
		registerModuleType(1);
	}

	/**
	 * Prepares the module for use within a meeting.  This creates and initializes
	 * a new <code>MultimediaBean</code>.
	 *
	 * @param  client  handle to the jinx client
	 * @param  app     the application frame for this user
	 *
	 * @exception  ModuleException on encountering problems building the module
	 */
	public void configure(Client client, Frame app) throws ModuleException
	{
		mBean = new MultimediaBean(this);
		mBean.setAppFrame(app);
		mBean.setClient(client);
		// propertyChange tells these bean events apart from the client list's "chair" event by
		// property name.
		mBean.addPropertyChangeListener("moduleVisible", this);
		mBean.addPropertyChangeListener("libraryVisible", this);

		if (mBean.getComponent() != null)
		{
			registerModuleType(6);
		}

		setBean(mBean);

		// The client handle and list are kept for the chair checks in propertyChange and
		// prepareToPresent, and for removing the listener in unconfigure.
		this.client = client;
		clients = client.getClientList();
		clients.addPropertyChangeListener("chair", this);

		loadUrlMenu.setToolTipText(i18n.getString("MultimediaModule.loadURLTip"));
		if (!listenersAdded)
		loadUrlMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				mBean.load(mBean.getAppFrame());
			}
		});

		loadFileMenu.setToolTipText(i18n.getString("MultimediaModule.loadFileTip"));
		if (!listenersAdded)
		loadFileMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				mBean.open(mBean.getAppFrame());
			}
		});

		mediaMenu.setToolTipText(i18n.getString("MultimediaModule.showLibTip"));
		if (!listenersAdded)
		mediaMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The menu item always passes true, so choosing it only shows the library. Hiding
				// happens through the button or a libraryVisible event.
				changeState(true);
			}
		});

		mediaBtn.setToolTipText(i18n.getString("MultimediaModule.showLibTip"));
		mediaBtn.setPreferredSize(new Dimension(28, 28));
		if (!listenersAdded)
		mediaBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The button has already toggled when this runs, so its new selected state is the
				// requested library visibility.
				changeState(mediaBtn.isSelected());
			}
		});
		listenersAdded = true;

		PresentationLayoutAPI presentMode = (PresentationLayoutAPI)Imps.findBest(
				(presentationLayoutApiClass == null) ?
					   (presentationLayoutApiClass = classForName("com.dormelio.groupware.imps.PresentationLayoutAPI")) :
					   presentationLayoutApiClass);

		if (presentMode != null)
		{
			// One listener instance is kept in a field so that unconfigure can remove the same
			// object.
			if (presentListener == null)
			{
				presentListener = new ChangeListener()
				{
					// prevState makes the listener act only when presentation turns on, not on
					// every later event while it stays on.
					boolean prevState = false;

					public void stateChanged(ChangeEvent ev)
					{
						boolean isPresenting =
								((PresentationLayoutAPI)ev.getSource()).isPresentationEngaged();

						if (isPresenting && !prevState && mBean != null)
						{
							// The library is hidden in a later runnable rather than inside the
							// listener call, and mBean is read again when that runnable executes.
							Debug.swingInvokeLater(new Runnable()
							{
								public void run()
								{
									mBean.setLibraryVisible(false);
								}
							});
						}
						prevState = isPresenting;
					}
				};
			}
			presentMode.addPresentationStateListener(presentListener);
		}
	}

	/**
	 * Helper method which updates the bean and menu component state based on
	 * the display state passed in.  If the library is set to be in view, the
	 * tooltip on the toggle menu and button will be adjusted to indicate that
	 * it should be hidden and vice versa.  This method is called when the
	 * library menu item or toolbar button is used.
	 *
	 * @param  sel     the new display state of the multimedia library
	 */
	private void changeState(boolean sel)
	{
		String tip;

		if (sel)
		{
			tip = i18n.getString("MultimediaModule.hideLibTip");
		}
		else
		{
			tip = i18n.getString("MultimediaModule.showLibTip");
		}

		// Without a bean nothing changes, not even the tooltips or the selection state.
		if (mBean != null)
		{
			mBean.setLibraryVisible(sel);
			mediaMenu.setToolTipText(tip);
			mediaBtn.setToolTipText(tip);
			mediaMenu.setSelected(sel);
			mediaBtn.setSelected(sel);
		}
	}

	/**
	 * Listens for changes to the title display for the bean component.
	 *
	 * @param  title   the new title text
	 */
	public void setTitle(String title)
	{
		try
		{
			// An empty title or "about:blank" clears the annotation. A null title throws here, and
			// the catch swallows it along with any other error.
			if (title.length() == 0 || title.equalsIgnoreCase("about:blank"))
			{
				app.setModuleDisplayAnnotation(this, "");
			}
			else
			{
				app.setModuleDisplayAnnotation(this,
						i18n.getString("MultimediaModule.compositeTitle", title));
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Disables two layout options for this module and defers all other
	 * queries to the superclass.
	 *
	 * @param  which   the layout hint relevant to the query
	 *
	 * @return  <code>Boolean.FALSE</code> for the disabled hints; others are
	 *          punted to the superclass
	 */
	public Object getLayoutHint(int which)
	{
		// Hints 5 and 8 are always refused for this module; every other hint falls through to
		// ModuleAdapter.
		switch (which)
		{
			case 5:
			case 8:
				return Boolean.FALSE;
			default:
				return super.getLayoutHint(which);
		}
	}

	/**
	 * Initiates a call to <code>MultimediaBean.stopPlaying</code> and reports
	 * whether the module may be closed.
	 *
	 * @return  the status of the bean's <code>stopPlaying</code> method call
	 */
	public boolean requestClose()
	{
		// This passes false, while prepareToPresent passes true when the local user is not chair.
		return mBean.stopPlaying(((MultimediaBean)getBean()).getComponent(), false);
	}

	/**
	 * Generates an error stating that this module is irrelevant in a
	 * non-conferencing context.
	 *
	 * @exception  ModuleException always, since the module only works within
	 *             a conference
	 */
	public void configure() throws ModuleException
	{
		throw new ModuleInapplicableException("The " + getClass().getName() +
				" module is irrelevant outside of a conference.");
	}

	/**
	 * If there is a presentationMode encapsulator available, the listener we
	 * set on it to listen for engaging of that state will be removed
	 */
	public  void      unconfigure()
	{
		// The layout API is looked up again rather than kept from configure.
		PresentationLayoutAPI presentMode = (PresentationLayoutAPI)Imps.findBest(
				(presentationLayoutApiClass == null) ?
					   (presentationLayoutApiClass = classForName("com.dormelio.groupware.imps.PresentationLayoutAPI")) :
					   presentationLayoutApiClass);

		if (presentMode != null)
		{
			presentMode.removePresentationStateListener(presentListener);
		}

		// Listeners are removed before the bean is disposed. After this, calls that use mBean
		// without a null check must wait for configure.
		mBean.removePropertyChangeListener(this);
		clients.removeClientPropertyChangeListener(this);
		mBean.dispose();
		mBean = null;
		setBean(null);
	}


	/**
	 * Returns the bean's component.
	 *
	 * @return  the bean component designated to handle streaming multimedia
	 */
	public Component getComponent()
	{
		return mBean.getComponent();
	}

	/**
	 * Hides the module.
	 */
	public void reset()
	{
		if (mBean != null)
		{
			mBean.setModuleVisible(false);
		}
	}

	/**
	 * Indicates whether the content portion of the bean is visible.
	 *
	 * @return  whether multimedia is being played
	 */
	public boolean isContentVisible()
	{
		if (mBean == null)
		{
			return false;
		}
		return mBean.isPlaying();
	}

	/**
	 * Toggles the multimedia bean into and out of non-linear mode
	 *
	 * @param  nl      whether to place the module into non-linear mode
	 */
	public void setNonLinear(boolean nl)
	{
		super.setNonLinear(nl);
		mBean.setNonLinear(nl);
	}

	/**
	 * Prepares for a presentation by stopping any multimedia being played.
	 */
	public boolean prepareToPresent()
	{
		if (mBean == null)
		{
			return false;
		}

		// The result is true when nothing is playing. It is false only when there is no bean or
		// when stopPlaying reports false.
		boolean status = true;

		if (mBean.isPlaying())
		{
			Chair chair = ChairProtocol.getChair(clients);
			// A missing chair counts as not being chair.
			boolean isChair = (chair != null && chair.isMe());

			status = mBean.stopPlaying(((MultimediaBean)getBean()).getComponent(), !isChair);
		}
		return status;
	}

	/**
	 * Displays appropriate interface elements for the current chair if the
	 * latter changes.
	 *
	 * @param  e       property change event object associated with a jinx
	 *                 related client change
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		String nm = e.getPropertyName();

		if (nm.equals("chair"))
		{
			// Old and new values are both wrapped, so controls change only when this user gains or
			// loses chair. A handover between two other users does nothing.
			Chair now = new Chair(client, e.getNewValue());
			Chair prev = new Chair(client, e.getOldValue());

			if (now.isMe() && !prev.isMe())
			{
				app.addInterfaceItem(this, 2, 1, mediaBtn);
				app.addInterfaceItem(this, 1, 5, loadFileMenu);
				app.addInterfaceItem(this, 1, 5, loadUrlMenu);
				app.addInterfaceItem(this, 1, 1, mediaMenu);
			}
			else if (prev.isMe() && !now.isMe())
			{
				app.removeInterfaceItem(this, 2, 1, mediaBtn);
				app.removeInterfaceItem(this, 1, 5, loadFileMenu);
				app.removeInterfaceItem(this, 1, 5, loadUrlMenu);
				app.removeInterfaceItem(this, 1, 1, mediaMenu);
				// Losing chair also hides the library.
				mBean.setLibraryVisible(false);
			}
		}
		else if (nm.equals("moduleVisible"))
		{
			boolean visible = false;

			if (mBean != null)
			{
				visible = mBean.isModuleVisible();
			}

			if (app != null)
			{
				app.setModuleVisible(this, visible);
			}
		}
		else if (nm.equals("libraryVisible"))
		{
			// This assumes a non-null Boolean value. Only hiding is mirrored to the controls,
			// because changeState already updates them when showing.
			boolean isVisible = ((Boolean)e.getNewValue()).booleanValue();

			if (!isVisible)
			{
				String tip = i18n.getString("MultimediaModule.showLibTip");
				mediaBtn.setToolTipText(tip);
				mediaMenu.setToolTipText(tip);
				mediaBtn.setSelected(false);
				mediaMenu.setSelected(false);
			}
		}
		else
		{
			super.propertyChange(e);
		}
	}

	/**
	 * Adds the {@link LoadMultimediaCmd load multimedia}, {@link
	 * PlayMultimediaCmd play multimedia}, and {@link
	 * StopMultimediaCmd stop multimedia} commands to the list of command
	 * classes compatible with this module.
	 *
	 * @return  an array of classes which support remote execution
	 */
	public Class[] getCommandClasses()
	{
		// Each command class is resolved once and then reused from its static field.
		return new Class[] {(loadMultimediaCmdClass == null) ?
				(loadMultimediaCmdClass = classForName("com.dormelio.groupware.multimedia.module.LoadMultimediaCmd")) :
					   loadMultimediaCmdClass, (playMultimediaCmdClass == null) ?
				(playMultimediaCmdClass = classForName("com.dormelio.groupware.multimedia.module.PlayMultimediaCmd")) :
					   playMultimediaCmdClass, (stopMultimediaCmdClass == null) ?
				(stopMultimediaCmdClass = classForName("com.dormelio.groupware.multimedia.module.StopMultimediaCmd")) :
					   stopMultimediaCmdClass};
	}

	/**
	 * Helper method that serves as an analog to <code>Class.forName(String)
	 * </code>.  The only difference is that the exceptional case
	 * ClassNotFoundException is handled by generating a
	 * NoClassDefFoundError with the same detail message as the CNFE.
	 *
	 * @param  className  fully-qualified class name of the needed class
	 *
	 * @return  associated reflection class object
	 *
	 * @throws  NoClassDefFoundError in place of ClassNotFoundException
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// The checked exception becomes an Error so this can be called inside expressions
			// without a try block, and the detail message is kept.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
