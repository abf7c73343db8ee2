package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.profile.Profile;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

/**
 * MyProfilePrefsPanel provides an AbstractPreferencesPanel for the user
 * to edit their local profile.
 *
 */
class MyProfilePrefsPanel
	extends AbstractPreferencesPanel
 {
	private ProfilePanel profilePanel;

	/**
	 * Construct a new panel for editing profile information.
	 *
	 * @param owner the module using this panel
	 * @param i18n  the string table to use for localization
	 */
	public MyProfilePrefsPanel(
		ProfileModule owner,
		I18n i18n)
	 {
		super(owner, i18n.getString("MyProfile.title"));
		// The panel's "modified" changes are mirrored into this panel through setModifiedLocal,
		// which does not echo them back to the panel.
		profilePanel = new ProfilePanel(true);
		profilePanel.addPropertyChangeListener(
			new PropertyChangeListener()
		 {
			 public void propertyChange(
				 PropertyChangeEvent evt)
			  {
				 if (evt.getPropertyName().equals("modified"))
					 setModifiedLocal((Boolean)evt.getNewValue());
			  }
		 });
	 }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createContent()
	 {
		setLayout(new BorderLayout());
		add(profilePanel, BorderLayout.CENTER);
	 }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasStore()
	 {
		return (true);
	 }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getStore(boolean copy)
	 {
		// With copy true the caller gets a new Profile wrapping the module's profile; otherwise it
		// gets the module's own instance.
		Profile p = ((ProfileModule)getOwner()).getMyProfile();

		if (copy)
			p = new Profile(p);
		return (p);
	 }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setStore(Object store)
	 {
		// The store argument is ignored. The module saves its own profile, and a save failure is
		// only logged.
		try
		 {
			((ProfileModule)getOwner()).saveMyProfile();
		 }
		catch (IOException iox)
		 {
			Debug.exception(this, "setStore", iox, false);
		 }
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param modified {@inheritDoc}
	 */
	@Override
	public void setModified(boolean modified)
	 {
		// While the profile is stored remotely, the modified flag is left unchanged in both this
		// panel and the profile panel.
		if (!((ProfileModule)getOwner()).isProfileStoredRemotely())
		 {
			super.setModified(modified);
			// This can run before the constructor assigns profilePanel, for instance from the
			// superclass constructor.
			if (profilePanel != null)
				profilePanel.setModified(modified);
		 }
	 }

	/**
	 * Record the "modified" status reported by the profile panel, unless
	 * the profile is stored remotely.  Unlike setModified, the status is
	 * not passed back to the profile panel.
	 *
	 * @param modified whether this panel is modified
	 */
	private void setModifiedLocal(boolean modified)
	 {
		if (!((ProfileModule)getOwner()).isProfileStoredRemotely())
			super.setModified(modified);
	 }

	/**
	 * {@inheritDoc}
	 *
	 * @param prefs {@inheritDoc}
	 */
	@Override
	protected void populate(Preferences prefs)
	 {
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param store {@inheritDoc}
	 */
	@Override
	protected void populate(Object store)
	 {
		profilePanel.setProfile((Profile)store, true);
	 }

	/**
	 * {@inheritDoc}
	 *
	 * @param prefs {@inheritDoc}
	 */
	@Override
	protected void apply(Preferences prefs)
	 {
	 }

	/**
	 * {@inheritDoc}
	 *
	 * @param store {@inheritDoc}
	 */
	@Override
	protected void apply(Object store)
	 {
		profilePanel.saveProfile((Profile)store);
	 }

	/**
	 * {@inheritDoc}
	 * @param prefs {@inheritDoc}
	 */
	@Override
	protected void reset(Preferences prefs)
	 {
	 }

	/**
	 * This method discards all information in the cached profile.
	 *
	 * @param store {@inheritDoc}
	 */
	@Override
	protected void reset(Object store)
	 {
		((Profile)store).clear();
	 }
 }
