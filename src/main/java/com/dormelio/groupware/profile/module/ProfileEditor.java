package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.profile.Profile;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.WindowConstants;

/**
 * ProfileEditor displays a person's profile information.
 *
 */
public class ProfileEditor
	extends EasyDialog
 {
	/** The string table for the profile UI */
	private static I18n i18n = new I18n(ProfileEditor.class);

	private ProfilePanel profilePanel = new ProfilePanel(false);
	private JButton closeBtn = new JButton();

	/**
	 * Construct a basic ProfileEditor dialog.
	 * 
	 * @param owner the parent of this dialog
	 */
	public ProfileEditor(Frame owner)
	 {
		super(owner, "");
		// Closing hides the dialog instead of disposing it, so the same instance can be shown
		// again with another profile.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		try
		 {
			// Build failures are only printed, and the dialog may then be shown incomplete.
			jbInit();
		 }
		catch (Exception e)
		 {
			e.printStackTrace();
		 }
	 }

	/**
	 * Initialize the UI components
	 *
	 * @throws Exception if the build fails
	 */
	private void jbInit()
		throws Exception
	 {
		setTitle(i18n.getString("ProfileEditor.viewerTitle"));
		profilePanel.addPropertyChangeListener(new PropertyChangeListener()
		 {
			public void propertyChange(PropertyChangeEvent evt)
			 {
				if (evt.getPropertyName().equals("person"))
				 {
					String pers = (String)evt.getNewValue();

					// A null or empty person name falls back to the generic title.
					if (pers != null && pers.length() > 0)
						setTitle(i18n.getString("ProfileEditor.viewerNameTitle", pers));
					else
						setTitle(i18n.getString("ProfileEditor.viewerTitle"));
				 }
			 }
		 });
		Dimension ps = profilePanel.getPreferredSize();

		// The width is raised to at least 400 pixels; the preferred height is kept.
		ps.width = Math.max(ps.width, 400);
		profilePanel.setPreferredSize(ps);

		closeBtn.setText(i18n.getString("ProfileEditor.closeLabel"));
		closeBtn.addActionListener(new ActionListener()
		 {
			public void actionPerformed(ActionEvent e)
			 {
				doClose();
			 }
		 });

		setContent(profilePanel);
		addPassiveComponent(profilePanel.getExportButton());
		addCancelButton(closeBtn, true);
	 }

	/**
	 * Show a profile in the editor/viewer.
	 *
	 * @param profile the profile to be displayed
	 */
	public void show(Profile profile)
	 {
		// The profile is loaded before showing, so the dialog never opens with the previous
		// profile's contents.
		profilePanel.setProfile(profile, false);
		super.show();
	 }

	/**
	 * Close the dialog.
	 */
	private void doClose()
	 {
		hide();
	 }
 }
