/*
 * Builds a three-tab Swing form for one profile: identity with photo, contact numbers, e-mail and
 * web address, and home and work addresses. Each text field is wrapped in an Item bound to a
 * ProfileItemID; showAll pushes values from a Profile into the fields, and saveAll writes trimmed
 * values back, removing items left blank. Document listeners mark the panel dirty, keep the
 * full-name field derived from first and last name until the user edits it apart, and report both
 * changes as property-change events. Import and export work on a copy of the attached profile
 * through vCard files, and the photo button loads, scales and stores an image.
 */
package com.dormelio.groupware.profile.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.profile.Profile;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.gui.swing.CTabbedPane;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Panel for viewing and editing a profile.
 */

class ProfilePanel
	extends JPanel
{
	/**
	 * Property names passed to firePropertyChange, so listeners can register for the dirty flag
	 * and for the computed person name separately.
	 */
	public static final String MODIFIED = "modified";
	public static final String PERSON = "person";

	/**
	 * Bounding box for stored photos; doPhotoButton scales down larger images to fit it.
	 */
	private static final int MAX_PHOTO_WIDTH = 96;
	private static final int MAX_PHOTO_HEIGHT = 96;

	/**
	 * Match the index order of exportOptions and the values the export option dialog returns.
	 */
	private static final int EXPORT_GENERIC = 0;
	private static final int EXPORT_OUTLOOK = 1;

	/**
	 * The I18n bundle is keyed on this class, which is loaded through loadClass the first time and
	 * cached in profilePanelClass; every static image, label and filter text below depends on it,
	 * so it must stay the first static initializer.
	 */
	private static I18n i18n = new I18n(ProfilePanel.profilePanelClass != null ? ProfilePanel.profilePanelClass
		: (profilePanelClass = loadClass("com.dormelio.groupware.profile.module.ProfilePanel")));
	/**
	 * Shared by every instance and by the photo, import and export choosers, so each chooser opens
	 * where the last approved one ended.
	 */
	private static File lastDir = null;
	/**
	 * Raw placeholder picture from the bundle; the constructor composites it with a caption into
	 * NO_PHOTO.
	 */
	private static Image NO_PHOTO_IMAGE = i18n.getImage("ProfileEditor.notAvailableImage");
	/**
	 * Sentinel for "no photo": saveAll compares photo against this exact object by reference, so
	 * any replacement must also go through this field.
	 */
	private Image NO_PHOTO = null;

	/**
	 * Image currently shown on the photo button; either NO_PHOTO or a loaded or scaled picture.
	 */
	private Image photo = null;

	private CTabbedPane jTabbedPane1 = new CTabbedPane();
	private JPanel buttonPanel = new JPanel();
	private JPanel identityPanel = new JPanel();
	private JPanel identityPanel2 = new JPanel();
	private JPanel contactPanel = new JPanel();
	private JPanel contactPanel2 = new JPanel();
	private JPanel addressPanel = new JPanel();
	private JPanel addressPanel2 = new JPanel();
	private BorderLayout contactLayout = new BorderLayout();
	private BorderLayout contactLayout2 = new BorderLayout();
	private JPanel phonePanel = new JPanel();
	private Border border2;
	private JPanel emailPanel = new JPanel();
	private Border border3;
	private JPanel wwwPanel = new JPanel();
	private Border border4;
	private GridBagLayout phoneLayout = new GridBagLayout();
	private JLabel homePhoneLabel = new JLabel();
	private JTextField homePhone = new JTextField();
	private JLabel workPhoneLabel = new JLabel();
	private JTextField workPhone = new JTextField();
	private JTextField cellPhone = new JTextField();
	private JLabel cellPhoneLabel = new JLabel();
	private GridBagLayout emailLayout = new GridBagLayout();
	private JLabel homeEmailLabel = new JLabel();
	private JLabel workEmailLabel = new JLabel();
	private JTextField homeEmail = new JTextField();
	private JTextField workEmail = new JTextField();
	private GridBagLayout wwwLayout = new GridBagLayout();
	private JLabel urlLabel = new JLabel();
	private JTextField urlField = new JTextField();
	private JButton launchBtn = new JButton();
	private BorderLayout identityLayout = new BorderLayout();
	private BorderLayout identityLayout2 = new BorderLayout();
	private JPanel photoPanel = new JPanel();
	private JPanel infoPanel = new JPanel();
	private JPanel infoPanel2 = new JPanel();
	private JButton photoBtn = new JButton();
	private JButton clearBtn = new JButton();
	private BorderLayout photoLayout = new BorderLayout();
	private BorderLayout infoLayout = new BorderLayout();
	private GridBagLayout infoLayout2 = new GridBagLayout();
	private JTextField firstName = new JTextField();
	private JTextField lastName = new JTextField();
	private JTextField fullName = new JTextField();
	private JTextField title = new JTextField();
	private JTextField company = new JTextField();
	private JLabel firstNameLabel = new JLabel();
	private JLabel lastNameLabel = new JLabel();
	private JLabel fullNameLabel = new JLabel();
	private JLabel titleLabel = new JLabel();
	private JLabel companyLabel = new JLabel();
	private JButton exportBtn = new JButton();
	private JButton importBtn = new JButton();
	private Filter gifFilter = new Filter("gif");
	private Filter jpegFilter = new Filter("jpeg");
	private Filter imageFilter = new Filter("image");
	private Filter vcardFilter = new Filter("vcard");
	private BorderLayout addressLayout = new BorderLayout();
	private BorderLayout addressLayout2 = new BorderLayout();
	private JPanel homeAddress = new JPanel();
	private JPanel workAddress = new JPanel();
	private TitledBorder titledBorder4;
	private TitledBorder titledBorder5;
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private JLabel homeStreetLabel = new JLabel();
	private JLabel homeCityLabel = new JLabel();
	private JLabel homeRegionLabel = new JLabel();
	private JLabel homePostalLabel = new JLabel();
	private JLabel homeCountryLabel = new JLabel();
	private JTextField homeStreet = new JTextField();
	private JTextField homeCity = new JTextField();
	private JTextField homeRegion = new JTextField();
	private JTextField homePostal = new JTextField();
	private JTextField homeCountry = new JTextField();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private JLabel workStreetLabel = new JLabel();
	private JLabel workCityLabel = new JLabel();
	private JLabel workRegionLabel = new JLabel();
	private JLabel workPostalLabel = new JLabel();
	private JLabel workCountryLabel = new JLabel();
	private JTextField workStreet = new JTextField();
	private JTextField workCity = new JTextField();
	private JTextField workRegion = new JTextField();
	private JTextField workPostal = new JTextField();
	private JTextField workCountry = new JTextField();

	/**
	 * Index of the option preselected in the encoding dialog; it keeps the user's last choice for
	 * this panel.
	 */
	private int defaultExport = EXPORT_GENERIC;
	/**
	 * Order matters: index 0 is generic, 1 is Outlook and 2 is cancel, matching EXPORT_GENERIC,
	 * EXPORT_OUTLOOK and the default branch in doExportButton.
	 */
	private String[] exportOptions = new String[] {
		i18n.getString("ProfileEditor.genericOption"), i18n.getString("ProfileEditor.outlookOption"),
		i18n.getString("ProfileEditor.cancelOption") };

	/**
	 * Profile attached by setProfile; import and export copy it rather than editing it.
	 */
	private Profile profile = null;
	/**
	 * Dirty flag, changed only through setModified so the MODIFIED event stays consistent with it.
	 */
	private boolean modified = false;
	/**
	 * Last full name reported through the PERSON property; compared before firing so repeats are
	 * ignored.
	 */
	private String person = null;
	/**
	 * While true, edits to first or last name overwrite the full-name field; it turns false once
	 * the full name no longer equals the combined first and last name.
	 */
	private boolean fullNameSync = true;

	/**
	 * Every bound Item and AddressItem, in creation order; showAll and saveAll walk this list.
	 */
	private LinkedList items = new LinkedList();

	/**
	 * Creates a new profile panel.
	 * 
	 * @param showButtons <code>true</code> to display the import and export buttons below the
	 *           panel.
	 */

	public ProfilePanel(boolean showButtons)
	{
		// The 6-pixel vertical gap separates the tabbed pane from the optional button row below
		// it.
		super(new BorderLayout(0, 6));

		// o If the default Icons were null by some chance, make sure we
		// o generate some blank ones.

		NO_PHOTO = compositeImageAndText(NO_PHOTO_IMAGE, i18n.getString("ProfileEditor.notAvailableText"));

		// o Initialize the border objects.

		titledBorder4 = new TitledBorder(i18n.getString("ProfileEditor.workTitle"));
		// Both titled borders must exist before newAddress, which sets their titles, and before
		// the address panels use them.
		titledBorder5 = new TitledBorder(i18n.getString("ProfileEditor.homeTitle"));

		// o Initialize data items

		newItem(ProfileItemID.FIRST_NAME, firstName, firstNameLabel);
		// newItem replaces each field's document, so all items are created before any listener is
		// attached below; listeners added earlier would stay on the discarded documents.
		newItem(ProfileItemID.LAST_NAME, lastName, lastNameLabel);
		newItem(ProfileItemID.FULL_NAME, fullName, fullNameLabel);
		newItem(ProfileItemID.TITLE, title, titleLabel);
		newItem(ProfileItemID.COMPANY, company, companyLabel);

		newItem(ProfileItemID.HOME_PHONE, homePhone, homePhoneLabel);
		newItem(ProfileItemID.WORK_PHONE, workPhone, workPhoneLabel);
		newItem(ProfileItemID.CELL_PHONE, cellPhone, cellPhoneLabel);
		newItem(ProfileItemID.HOME_EMAIL, homeEmail, homeEmailLabel);
		newItem(ProfileItemID.WORK_EMAIL, workEmail, workEmailLabel);
		newItem(ProfileItemID.URL, urlField, urlLabel);

		newAddress("address.home", titledBorder5, homeStreet, homeCity, homeRegion, homePostal, homeCountry);
		newAddress("address.work", titledBorder4, workStreet, workCity, workRegion, workPostal, workCountry);

		// o Hook up the full name sync'er. Also, keep track of the
		// o full name versus the sum of the first and last name
		// o portions.

		firstName.getDocument().addDocumentListener(new Updater());
		// First and last name share the default Updater behaviour: in sync mode they rewrite the
		// full name, otherwise they only recheck whether it matches again.
		lastName.getDocument().addDocumentListener(new Updater());

		// The full-name field only rechecks sync; it never rewrites itself. When an Updater on
		// first or last name writes the combined name here, this check sees equal strings and sync
		// stays on.
		fullName.getDocument().addDocumentListener(new Updater()
		{
			protected void doUpdate()
			{
				checkSync();
			}
		});

		// o Initialize the photo buttons.

		photo = NO_PHOTO;

		// Text is centered under the image so the caption and picture form one stacked button.
		photoBtn.setHorizontalTextPosition(SwingConstants.CENTER);
		setPhoto(new ImageIcon(NO_PHOTO));
		if (Platform.getLAF() == Platform.LAF_AQUA)
			photoBtn.putClientProperty("JButton.buttonType", "icon");
		// Uses the smaller of the look-and-feel's top and left margins on all four sides, giving
		// the image an even frame.
		Insets mrgn = photoBtn.getMargin();
		int val = Math.min(mrgn.top, mrgn.left);
		photoBtn.setMargin(new Insets(val, val, val, val));
		photoBtn.setText(i18n.getString("ProfileEditor.changeImageLabel"));
		photoBtn.setVerticalTextPosition(AbstractButton.BOTTOM);
		photoBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doPhotoButton(e);
			}
		});
		// Pins the preferred size computed with the placeholder image, so loading a photo of
		// another size does not resize the button or shift the layout.
		photoBtn.setPreferredSize(photoBtn.getPreferredSize());

		clearBtn.setText(i18n.getString("ProfileEditor.clearImageLabel"));
		clearBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doClearButton(e);
			}
		});

		homePhone.setText("");
		workPhone.setText("");
		cellPhone.setText("");

		homeEmail.setText("");
		workEmail.setText("");

		urlField.setText("");
		// The launch button is enabled only while the URL field holds at least one character.
		urlField.getDocument().addDocumentListener(new Updater()
		{
			protected void doUpdate()
			{
				launchBtn.setEnabled(urlField.getDocument().getLength() > 0);
			}
		});

		firstName.setText("");
		lastName.setText("");
		fullName.setText("");
		title.setText("");
		company.setText("");

		exportBtn.setText(i18n.getString("ProfileEditor.exportLabel"));
		exportBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doExportButton();
			}
		});

		importBtn.setText(i18n.getString("ProfileEditor.importLabel"));
		importBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doImportButton();
			}
		});

		launchBtn.setText(i18n.getString("ProfileEditor.launchLabel"));
		launchBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doLaunchButton();
			}
		});

		//
		// o Fill in the address sections
		//

		homeStreetLabel.setText(i18n.getString("ProfileEditor.streetField"));
		homeCityLabel.setText(i18n.getString("ProfileEditor.cityField"));
		homeRegionLabel.setText(i18n.getString("ProfileEditor.regionField"));
		homePostalLabel.setText(i18n.getString("ProfileEditor.postalField"));
		homeCountryLabel.setText(i18n.getString("ProfileEditor.countryField"));

		homeStreet.setText("");
		homeCity.setText("");
		homeRegion.setText("");
		homePostal.setText("");
		homeCountry.setText("");

		workStreetLabel.setText(i18n.getString("ProfileEditor.streetField"));
		workCityLabel.setText(i18n.getString("ProfileEditor.cityField"));
		workRegionLabel.setText(i18n.getString("ProfileEditor.regionField"));
		workPostalLabel.setText(i18n.getString("ProfileEditor.postalField"));
		workCountryLabel.setText(i18n.getString("ProfileEditor.countryField"));

		workCountry.setText("");
		workPostal.setText("");
		workRegion.setText("");
		workCity.setText("");
		workStreet.setText("");

		//
		// o Pack the components into the tabbed pane
		//

		// o ===== IDENTITY PANEL =====

		jTabbedPane1.add(identityPanel, i18n.getString("ProfileEditor.identityLabel"));
		identityPanel.setLayout(identityLayout);
		identityPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		identityPanel.add(identityPanel2, BorderLayout.NORTH);
		identityLayout2.setHgap(10);
		identityPanel2.setLayout(identityLayout2);
		identityPanel2.add(photoPanel, BorderLayout.WEST);
		photoLayout.setVgap(6);
		photoPanel.setLayout(photoLayout);
		photoPanel.setDebugGraphicsOptions(0);
		photoPanel.add(photoBtn, BorderLayout.CENTER);
		photoPanel.add(clearBtn, BorderLayout.SOUTH);
		identityPanel2.add(infoPanel, BorderLayout.CENTER);
		infoPanel.setLayout(infoLayout);
		infoPanel.add(infoPanel2, BorderLayout.NORTH);
		infoPanel2.setLayout(infoLayout2);
		infoPanel2.add(firstName, new GridBagConstraint(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		infoPanel2.add(lastName, new GridBagConstraint(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		infoPanel2.add(fullName, new GridBagConstraint(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		infoPanel2.add(title, new GridBagConstraint(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		infoPanel2.add(company, new GridBagConstraint(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		infoPanel2.add(firstNameLabel, new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		infoPanel2.add(lastNameLabel, new GridBagConstraint(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		infoPanel2.add(fullNameLabel, new GridBagConstraint(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		infoPanel2.add(titleLabel, new GridBagConstraint(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		infoPanel2.add(companyLabel, new GridBagConstraint(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));

		// o ===== CONTACT PANEL =====

		jTabbedPane1.add(contactPanel, i18n.getString("ProfileEditor.contactLabel"));
		contactPanel.setLayout(contactLayout);
		contactPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contactPanel.add(contactPanel2, BorderLayout.NORTH);
		contactLayout2.setVgap(6);
		contactPanel2.setLayout(contactLayout2);
		contactPanel2.add(phonePanel, BorderLayout.NORTH);
		border2 = BorderFactory.createCompoundBorder(new TitledBorder(i18n.getString("ProfileEditor.telephoneTitle")),
			BorderFactory.createEmptyBorder(4, 10, 10, 10));
		phonePanel.setBorder(border2);
		phonePanel.setLayout(phoneLayout);
		phonePanel.add(homePhoneLabel, new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		phonePanel.add(homePhone, new GridBagConstraint(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		phonePanel.add(workPhoneLabel, new GridBagConstraint(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		phonePanel.add(workPhone, new GridBagConstraint(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		phonePanel.add(cellPhone, new GridBagConstraint(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		phonePanel.add(cellPhoneLabel, new GridBagConstraint(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		border3 = BorderFactory.createCompoundBorder(new TitledBorder(i18n.getString("ProfileEditor.emailTitle")),
			BorderFactory.createEmptyBorder(4, 10, 10, 10));
		emailPanel.setBorder(border3);
		emailPanel.setLayout(emailLayout);
		contactPanel2.add(emailPanel, BorderLayout.CENTER);
		emailPanel.add(homeEmailLabel, new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		emailPanel.add(workEmailLabel, new GridBagConstraint(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		emailPanel.add(homeEmail, new GridBagConstraint(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		emailPanel.add(workEmail, new GridBagConstraint(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		border4 = BorderFactory.createCompoundBorder(new TitledBorder(i18n.getString("ProfileEditor.wwwTitle")),
			BorderFactory.createEmptyBorder(4, 10, 10, 10));
		wwwPanel.setBorder(border4);
		wwwPanel.setLayout(wwwLayout);
		contactPanel2.add(wwwPanel, BorderLayout.SOUTH);
		wwwPanel.add(urlLabel, new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		wwwPanel.add(urlField, new GridBagConstraint(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		wwwPanel.add(launchBtn, new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
		// On the Aqua look and feel the launch button uses the toolbar style, as the photo button
		// uses the icon style above.
		if (Platform.getLAF() == Platform.LAF_AQUA)
			launchBtn.putClientProperty("JButton.buttonType", "toolbar");

		// o ===== ADDRESS PANEL =====

		jTabbedPane1.add(addressPanel, i18n.getString("ProfileEditor.addressesLabel"));
		addressPanel.setLayout(addressLayout);
		addressPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addressPanel.add(addressPanel2);
		addressLayout2.setVgap(6);
		addressPanel2.setLayout(addressLayout2);
		addressPanel2.add(homeAddress, BorderLayout.NORTH);
		homeAddress.setBorder(BorderFactory.createCompoundBorder(titledBorder5,
			BorderFactory.createEmptyBorder(4, 10, 10, 10)));
		// Each pair is label then field; buildAddressPanel reads index 0 as the label and index 1
		// as the field.
		JComponent[] streetComp = new JComponent[] { homeStreetLabel, homeStreet };
		JComponent[] cityComp = new JComponent[] { homeCityLabel, homeCity };
		JComponent[] regionComp = new JComponent[] { homeRegionLabel, homeRegion };
		JComponent[] postalComp = new JComponent[] { homePostalLabel, homePostal };
		JComponent[] countryComp = new JComponent[] { homeCountryLabel, homeCountry };

		buildAddressPanel(homeAddress, gridBagLayout1, streetComp, cityComp, regionComp, postalComp, countryComp);

		addressPanel2.add(workAddress, BorderLayout.CENTER);
		workAddress.setBorder(BorderFactory.createCompoundBorder(titledBorder4,
			BorderFactory.createEmptyBorder(4, 10, 10, 10)));
		streetComp = new JComponent[] { workStreetLabel, workStreet };
		cityComp = new JComponent[] { workCityLabel, workCity };
		regionComp = new JComponent[] { workRegionLabel, workRegion };
		postalComp = new JComponent[] { workPostalLabel, workPostal };
		countryComp = new JComponent[] { workCountryLabel, workCountry };

		buildAddressPanel(workAddress, gridBagLayout2, streetComp, cityComp, regionComp, postalComp, countryComp);

		streetComp = null;
		cityComp = null;
		regionComp = null;
		postalComp = null;
		countryComp = null;

		// o Add the components at last!

		add(jTabbedPane1, BorderLayout.CENTER);

		// Without buttons the panel is just the tabbed form; the buttons still exist and stay
		// reachable through the getters.
		if (showButtons) {
			buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			buttonPanel.add(importBtn);
			buttonPanel.add(Box.createHorizontalStrut(6));
			buttonPanel.add(exportBtn);
			add(buttonPanel, BorderLayout.SOUTH);
		}

		// o Set model dirty flag if edits are made

		DocumentListener l = new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				setModified(true);
			}

			public void removeUpdate(DocumentEvent e)
			{
				setModified(true);
			}

			public void changedUpdate(DocumentEvent e)
			{
				setModified(true);
			}
		};

		// The dirty listener is added last, after all the empty setText calls above, so building
		// the panel does not mark it modified.
		firstName.getDocument().addDocumentListener(l);
		lastName.getDocument().addDocumentListener(l);
		fullName.getDocument().addDocumentListener(l);
		title.getDocument().addDocumentListener(l);
		company.getDocument().addDocumentListener(l);
		homePhone.getDocument().addDocumentListener(l);
		workPhone.getDocument().addDocumentListener(l);
		cellPhone.getDocument().addDocumentListener(l);
		homeEmail.getDocument().addDocumentListener(l);
		workEmail.getDocument().addDocumentListener(l);
		urlField.getDocument().addDocumentListener(l);
		homeStreet.getDocument().addDocumentListener(l);
		homeCity.getDocument().addDocumentListener(l);
		homeRegion.getDocument().addDocumentListener(l);
		homePostal.getDocument().addDocumentListener(l);
		homeCountry.getDocument().addDocumentListener(l);
		workStreet.getDocument().addDocumentListener(l);
		workCity.getDocument().addDocumentListener(l);
		workRegion.getDocument().addDocumentListener(l);
		workPostal.getDocument().addDocumentListener(l);
		workCountry.getDocument().addDocumentListener(l);
	}

	/**
	 * Enables the caller to control the import button behavior. The caller can elect to do nothing
	 * on import, or add some special behavior, as part of adding the button to their GUI.
	 * 
	 * @return the Import Profile JButton that is part of this ProfilePanel object's GUI
	 */

	public JButton getImportButton()
	{
		return importBtn;
	}

	/**
	 * Enables the caller to control the export button behavior. The caller can elect to do nothing
	 * on export, or add some special behavior, as part of adding the button to their GUI.
	 * 
	 * @return the Export Profile JButton that is part of this ProfilePanel object's GUI
	 */

	public JButton getExportButton()
	{
		return exportBtn;
	}

	/**
	 * Sets the panel to either view or edit mode.
	 * 
	 * @param editable <code>true</code> to enter edit mode, <code>false</code> to enter view mode.
	 */

	private void setEditable(boolean editable)
	{
		// Changes editability, not enabled state, so the text stays selectable and copyable in
		// view mode.
		homePhone.setEditable(editable);
		workPhone.setEditable(editable);
		cellPhone.setEditable(editable);

		homeEmail.setEditable(editable);
		workEmail.setEditable(editable);

		urlField.setEditable(editable);

		firstName.setEditable(editable);
		lastName.setEditable(editable);
		fullName.setEditable(editable);
		title.setEditable(editable);
		company.setEditable(editable);

		homeStreet.setEditable(editable);
		homeCity.setEditable(editable);
		homeRegion.setEditable(editable);
		homePostal.setEditable(editable);
		homeCountry.setEditable(editable);

		workStreet.setEditable(editable);
		workCity.setEditable(editable);
		workRegion.setEditable(editable);
		workPostal.setEditable(editable);
		workCountry.setEditable(editable);

		// In view mode import is hidden while export stays visible, so a read-only profile can
		// still be saved to a file.
		importBtn.setVisible(editable);

		// setPhoto also sets the disabled icon, so the disabled photo button still shows the real
		// picture rather than a greyed one.
		photoBtn.setEnabled(editable);
		clearBtn.setEnabled(editable);
	}

	private void setPhoto(Icon icon)
	{
		// The same icon for both states keeps the picture unchanged when setEditable disables the
		// button.
		photoBtn.setIcon(icon);
		photoBtn.setDisabledIcon(icon);
	}

	/**
	 * Sets the panel contents. If only viewing is desired, <code>false</code> should be used for the
	 * <var>editable</var> parameter.
	 * 
	 * @param p Profile instance containing attributes to be displayed.
	 * @param editable if the user can edit the profile
	 */

	public void setProfile(Profile p, boolean editable)
	{
		// The profile is stored before showAll runs, so import and export later copy the one
		// shown.
		profile = p;
		setEditable(editable);
		showAll(profile);
	}

	/**
	 * Saves the panel contents by updating the profile object instance.
	 * 
	 * @param p Profile instance to be updated. If <var>p</var> refers to a profile instance other
	 *           than that to which the panel was initially attached, <code>setProfile()</code>
	 *           should be called first to associate the panel with <var>p</var>.
	 */

	public void saveProfile(Profile p)
	{
		// Writes into p only; the panel keeps its current profile reference and its modified flag.
		saveAll(p);
	}

	/** Tests if any edits have been made to the displayed attributes. */

	public boolean isModified()
	{
		return modified;
	}

	/** Sets the current modified state for the panel. */

	public void setModified(boolean modified)
	{
		// The event fires only on an actual change, so the repeated setModified(true) calls from
		// every keystroke notify listeners once.
		boolean oldModified = this.modified;

		this.modified = modified;

		if (modified != oldModified)
			firePropertyChange(MODIFIED, oldModified, modified);
	}

	/** Sets the current person as per changes to the first and last name fields. */

	private void setPerson(String person)
	{
		// person must not be null; makeFullName never returns null, so both callers are covered.
		String oldPerson = this.person;

		this.person = person;

		if (!person.equals(oldPerson))
			firePropertyChange(PERSON, oldPerson, person);
	}

	/**
	 * Computes a full name based on the first and last name components.
	 */

	private String makeFullName(String first, String last)
	{
		String full;

		// Joins non-empty parts with one space: "Ann" and "Lee" give "Ann Lee", "Ann" and "" give
		// "Ann", null and "Lee" give "Lee", and two empty or null parts give "".
		if ((first != null) && (first.length() != 0))
			if ((last != null) && (last.length() != 0))
				full = first + " " + last;
			else
				full = first;
		else if ((last != null) && (last.length() != 0))
			full = last;
		else
			full = "";
		return full;
	}

	/**
	 * Displays the profile information.
	 * 
	 * @param p Profile instance from which item values are obtained.
	 */

	private void showAll(Profile p)
	{
		// The person name is always the combination of first and last name, whatever full name the
		// profile stores.
		String first = p.getString(ProfileItemID.FIRST_NAME);
		String last = p.getString(ProfileItemID.LAST_NAME);
		String full = makeFullName(first, last);

		setPerson(full);

		// With no stored full name the combined name is shown and sync stays on; with one, sync
		// stays on only if it equals the combination, so "Ann Lee" against Ann and Lee keeps
		// syncing while "Dr. Ann Lee" does not.
		if (!p.contains(ProfileItemID.FULL_NAME)) {
			fullName.setText(full);
			fullNameSync = true;
		}
		else {
			String pfn = p.getString(ProfileItemID.FULL_NAME);

			fullNameSync = pfn.equals(full);
			fullName.setText(pfn);
		}

		// A profile without a photo shows the NO_PHOTO sentinel, which saveAll later recognises by
		// reference.
		if (p.getImage(ProfileItemID.PHOTO) != null) {
			photo = p.getImage(ProfileItemID.PHOTO);
			setPhoto(new ImageIcon(photo));
		}
		else {
			photo = NO_PHOTO;
			setPhoto(new ImageIcon(NO_PHOTO));
		}

		// Runs after the full-name and photo setup; FULL_NAME is also in this list, so its Item
		// writes the full-name field once more, and every setText here fires the same listeners as
		// typing does.
		for (Iterator i = items.iterator(); i.hasNext();) {
			Item item = (Item) i.next();

			item.show(p);
		}
	}

	/**
	 * Saves the profile information to the profile object instance.
	 * 
	 * @param p Profile instance into which completed items are saved.
	 */

	private void saveAll(Profile p)
	{
		// Trimmed so whitespace-only input counts as empty and removes the item below.
		String full = fullName.getText().trim();
		Image oldImage = null;

		// An absent photo is treated as NO_PHOTO, so an unchanged placeholder writes nothing to
		// the profile.
		if (p.contains(ProfileItemID.PHOTO))
			oldImage = p.getImage(ProfileItemID.PHOTO);
		else
			oldImage = NO_PHOTO;
		// Reference comparison: only a newly loaded, scaled or cleared image counts as a change,
		// and clearing stores null for the photo.
		if (photo != oldImage) {
			if (photo == NO_PHOTO)
				p.set(ProfileItemID.PHOTO, (Image) null);
			else
				p.set(ProfileItemID.PHOTO, photo);
		}
		// An empty full name removes the item instead of storing "".
		if (!full.equals(p.getString(ProfileItemID.FULL_NAME))) {
			if (full.equals(""))
				p.remove(ProfileItemID.FULL_NAME);
			else
				p.set(ProfileItemID.FULL_NAME, full);
		}

		// Each item saves its own field, the full-name Item included, after the explicit handling
		// above.
		for (Iterator i = items.iterator(); i.hasNext();) {
			Item item = (Item) i.next();

			item.save(p);
		}
	}

	/** Creates a new property item. */

	private void newItem(ProfileItemID id, JTextComponent f, JLabel l)
	{
		// The label text comes from the id, so the constructor never sets these labels itself.
		Item item = new Item(l, f, id);

		items.add(item);
		// Each single-line field is capped at 64 characters.
		f.setDocument(new FixedDocument(64));
	}

	/** Creates a new address item. */

	private void newAddress(String base, TitledBorder b, JTextComponent c0, JTextComponent c1, JTextComponent c2,
		JTextComponent c3, JTextComponent c4)
	{
		// Order is street, city, region, postal, country and must match the part ids built in
		// AddressItem.
		JTextComponent[] parts = new JTextComponent[] { c0, c1, c2, c3, c4 };

		for (int i = 0; i < parts.length; i++)
			parts[i].setDocument(new FixedDocument(64));
		Item item = new AddressItem(b, base, parts);

		items.add(item);
	}

	private void buildAddressPanel(JPanel addressPanel, GridBagLayout layout, JComponent[] streetComponents,
		JComponent[] cityComponents, JComponent[] regionComponents, JComponent[] zipComponents,
		JComponent[] countryComponents)
	{
		addressPanel.setLayout(layout);
		// Row positions for street, city, region, postal and country come from the bundle, so a
		// locale can reorder them; each must be in 1..5.
		int allComponentsIndex[] =
		{
			i18n.getInt("ProfileEditor.addressIndex.street"),
			i18n.getInt("ProfileEditor.addressIndex.city"),
			i18n.getInt("ProfileEditor.addressIndex.region"),
			i18n.getInt("ProfileEditor.addressIndex.zip"),
			i18n.getInt("ProfileEditor.addressIndex.country")
		};

		// Any value outside 1..5 or any repeated value falls back to the default order 1..5; for
		// example street=3, city=1, region=2, zip=4, country=5 is kept, while two fields on row 2
		// reset everything.
		for (int i = 0; i < allComponentsIndex.length; i++) {
			if ((allComponentsIndex[i] > 5) || (allComponentsIndex[i] < 1)) {
				allComponentsIndex = new int[] { 1, 2, 3, 4, 5 };
			}

			for (int j = 0; j < allComponentsIndex.length; j++) {
				if ((i != j) && (allComponentsIndex[i] == allComponentsIndex[j])) {
					allComponentsIndex = new int[] { 1, 2, 3, 4, 5 };
				}
			}
		}
		// Each value is converted to a zero-based grid row; the label goes in column 0 and the
		// field, which takes all horizontal growth, in column 1.
		addressPanel.add(streetComponents[0], new GridBagConstraint(0, allComponentsIndex[0] - 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		addressPanel.add(streetComponents[1], new GridBagConstraint(1, allComponentsIndex[0] - 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		addressPanel.add(cityComponents[0], new GridBagConstraint(0, allComponentsIndex[1] - 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		addressPanel.add(cityComponents[1], new GridBagConstraint(1, allComponentsIndex[1] - 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		addressPanel.add(regionComponents[0], new GridBagConstraint(0, allComponentsIndex[2] - 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		addressPanel.add(regionComponents[1], new GridBagConstraint(1, allComponentsIndex[2] - 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		addressPanel.add(zipComponents[0], new GridBagConstraint(0, allComponentsIndex[3] - 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		addressPanel.add(zipComponents[1], new GridBagConstraint(1, allComponentsIndex[3] - 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		addressPanel.add(countryComponents[0], new GridBagConstraint(0, allComponentsIndex[4] - 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0));
		addressPanel.add(countryComponents[1], new GridBagConstraint(1, allComponentsIndex[4] - 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 6, 0, 0), 0, 0));
		allComponentsIndex = null;
	}

	/**
	 * Handles a click of the URL launch button.
	 */

	private void doLaunchButton()
	{
		URL url = null;

		try {
			// A blank field does nothing: no browser call and no error dialog.
			String text = urlField.getText().trim();

			if (text.length() == 0)
				return;
			url = new URL(text);
		}
		catch (MalformedURLException mux) {
			try {
				// The retry prepends a scheme to the untrimmed text, so input like "example.org"
				// becomes an http address.
				url = new URL("http://" + urlField.getText());
			}
			catch (MalformedURLException mux2) {
				url = null;
			}
		}

		// The error dialog below is reached only when no URL could be built or the browser call
		// threw an IOException.
		if (url != null)
			try {
				BrowserUtil.gotoURL(url.toString());
				return;
			}
			catch (IOException iox) {
			}

		ModalDialog.showMessageDialog(this, i18n.getString("ProfileEditor.cantLaunchMsg", urlField.getText()), i18n
			.getString("ProfileEditor.cantLaunchTitle"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Handles a click of the photo button.
	 */

	private void doPhotoButton(ActionEvent e)
	{
		JFileChooser chooser = new CFileChooser(lastDir);

		// Removing the accept-all filter leaves only the gif, jpeg and generic image filters in
		// the chooser.
		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
		chooser.addChoosableFileFilter(gifFilter);
		chooser.addChoosableFileFilter(jpegFilter);
		chooser.addChoosableFileFilter(imageFilter);

		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			// Remembered before loading, so the next chooser opens in the same directory even if
			// this image fails.
			lastDir = chooser.getCurrentDirectory();
			try {
				// ImageIcon loads synchronously, so the width and height read next are known, or
				// negative when the image could not be decoded.
				ImageIcon icon = new ImageIcon(f.getAbsolutePath());
				int w = icon.getIconWidth();
				int h = icon.getIconHeight();

				// Images within 96 by 96 are used as is; larger ones need the user's confirmation,
				// and cancelling leaves the current photo.
				if ((w <= MAX_PHOTO_WIDTH) && (h <= MAX_PHOTO_HEIGHT))
					this.photo = icon.getImage();
				else {
					if (ModalDialog.showConfirmDialog(this, i18n.getString("ProfileEditor.tooLargeMsg"), i18n
						.getString("ProfileEditor.tooLargeTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
						return;

					// Scales by the smaller ratio to keep the aspect ratio: a 200 by 100 image
					// gives dx 0.48 and dy 0.96, so it becomes 96 by 48.
					double dx = (double) MAX_PHOTO_WIDTH / (double) w;
					double dy = (double) MAX_PHOTO_HEIGHT / (double) h;

					if (dx < dy) {
						w = MAX_PHOTO_WIDTH;
						h = (int) ((double) h * dx);
					}
					else {
						h = MAX_PHOTO_HEIGHT;
						w = (int) ((double) w * dy);
					}
					// Hint 0 is Image.SCALE_DEFAULT.
					Image img = icon.getImage().getScaledInstance(w, h, 0);

					icon = new ImageIcon(img);
					this.photo = img;
				}
				setPhoto(icon);
				setModified(true);
			}
			catch (Throwable t) {
				// Any failure while loading or scaling, errors included, is reported with its
				// message and leaves the photo and modified flag unchanged.
				ModalDialog.showMessageDialog(this, i18n.getString("ProfileEditor.loadFailedMsg", t.getMessage()), i18n
					.getString("ProfileEditor.loadFailedTitle"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Handles a click of the import button.
	 */

	private void doImportButton()
	{
		// Works on a copy of the attached profile, so a failed import leaves it untouched; a
		// successful one only shows the values in the fields until saveProfile stores them.
		JFileChooser chooser = new CFileChooser(lastDir);
		Profile imp = new Profile(profile);

		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
		chooser.addChoosableFileFilter(vcardFilter);

		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			lastDir = chooser.getCurrentDirectory();
			// The chosen file is passed through Utils.setExtensionDefault with "vcf" before it is
			// read.
			f = Utils.setExtensionDefault(f, "vcf");
			try {
				imp.importVCard(f);
				// Showing the imported values goes through the document listeners, so the panel
				// becomes modified as if the user had typed them.
				showAll(imp);
			}
			catch (IOException iox) {
				ModalDialog.showMessageDialog(this, i18n.getString("ProfileEditor.importFailMsg", iox.getMessage()), i18n
					.getString("ProfileEditor.importFailTitle"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Handles a click of the export button.
	 */

	private void doExportButton()
	{
		JFileChooser chooser = new CFileChooser(lastDir);
		// The copy receives the current field contents via saveAll, so unsaved edits are exported
		// while the attached profile stays as it was.
		Profile exp = new Profile(profile);
		String enc = "UTF-8";

		// o Copy the current state into the temporary profile.

		saveAll(exp);
		// An empty profile exports nothing; the notice is shown asynchronously and no file chooser
		// opens.
		if (exp.isEmpty()) {
			ModalDialog.showMessageDialogAsync(-1, this, i18n.getString("ProfileEditor.emptyProfileMsg"), i18n
				.getString("ProfileEditor.emptyProfileTitle"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// o If the profile contains any non-standard ASCII on this
		// o platform, ask the user to set an encoding.

		if (!exp.isAscii() && (Platform.getPlatform() == Platform.PLATFORM_WINDOWS)) {
			// Asked only on Windows and only when some value is not ASCII; otherwise UTF-8 is used
			// without asking.
			int result = ModalDialog.showOptionDialog(this, i18n.getString("ProfileEditor.outlookMsg"), i18n
				.getString("ProfileEditor.outlookTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, exportOptions, exportOptions[defaultExport]);

			// The result is the index into exportOptions; cancel (2) or closing the dialog (-1)
			// falls to default and aborts the export.
			switch (result) {
			case EXPORT_OUTLOOK:
				defaultExport = result;
				// The Outlook choice writes in the JVM's default file encoding as given by the
				// file.encoding property.
				enc = System.getProperty("file.encoding");
				break;

			case EXPORT_GENERIC:
				defaultExport = result;
				enc = "UTF-8";
				break;

			default:
				return;
			}
		}

		// o Display the file chooser

		chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
		chooser.addChoosableFileFilter(vcardFilter);

		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			lastDir = chooser.getCurrentDirectory();
			// The save path goes through setExtensionDefault with "vcf" just as import does.
			f = Utils.setExtensionDefault(f, "vcf");
			try {
				exp.exportVCard(f, enc);
			}
			catch (IOException iox) {
				ModalDialog.showMessageDialog(this, i18n.getString("ProfileEditor.exportFailMsg", iox.getMessage()), i18n
					.getString("ProfileEditor.exportFailTitle"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Clear the photo.
	 */

	void doClearButton(java.awt.event.ActionEvent e)
	{
		// Resets to the sentinel object, so the next saveAll stores null for the photo if the
		// profile had one.
		photo = NO_PHOTO;
		setPhoto(new ImageIcon(NO_PHOTO));
		setModified(true);
	}

	/**
	 * Composites the supplied image and text label into a final image that may then be used as an
	 * icon in an actual graphical element.
	 */

	private static Image compositeImageAndText(Image image, String text)
	{
		// Negative sizes stand for an absent image or one whose size is still unknown after
		// waiting; both fall back to 99 by 99.
		int imageWidth = -1;
		int imageHeight = -1;

		if (image != null) {
			Utils.waitForImage(image);
			imageWidth = image.getWidth(null);
			imageHeight = image.getHeight(null);
		}
		if (imageWidth < 0)
			imageWidth = 99;
		if (imageHeight < 0)
			imageHeight = 99;

		// The result is an opaque RGB copy, so the caption is drawn onto a new image and the
		// source image is not touched.
		Image im = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
		Graphics g = im.getGraphics();

		// If no graphics context is available the original image, possibly null, is returned
		// without a caption.
		if (g != null) {
			if (image != null)
				g.drawImage(image, 0, 0, imageWidth, imageHeight, null);
			else {
				g.setColor(Color.lightGray);
				g.fillRect(0, 0, imageWidth, imageHeight);
			}
			g.setFont(new Font("Sans-Serif", Font.BOLD, 14));

			FontMetrics fm = g.getFontMetrics();
			int textWidth = fm.stringWidth(text);

			g.setColor(Color.black);
			// The caption is centered horizontally with its baseline 20 pixels above the bottom: a
			// 96-pixel-wide image and 60-pixel text start at x = 18, baseline y = 76.
			g.drawString(text, (imageWidth - textWidth) / 2, imageHeight - 20);
			g.dispose();
			image = im;
		}
		// Returns the composite when drawing succeeded, otherwise whatever image was passed in.
		return image;
	}

	/** Listener that keeps the full name field in sync with the first and last names. */

	private class Updater
		implements DocumentListener
	{
		/**
		 * In sync mode every first- or last-name change rewrites the full name and reports it as
		 * the new person; out of sync it only checks whether the names line up again.
		 */
		protected void doUpdate()
		{
			if (fullNameSync) {
				String full = makeFullName(firstName.getText(), lastName.getText());

				fullName.setText(full);
				setPerson(full);
			}
			else
				checkSync();
		}

		/**
		 * Sync resumes as soon as the full name equals the combination again, for example after
		 * retyping "Ann Lee".
		 */
		protected void checkSync()
		{
			String full = fullName.getText();
			String cat = makeFullName(firstName.getText(), lastName.getText());

			fullNameSync = full.equals(cat);
		}

		public void insertUpdate(DocumentEvent e)
		{
			doUpdate();
		}

		public void removeUpdate(DocumentEvent e)
		{
			doUpdate();
		}

		/**
		 * Plain-document attribute changes do not alter the text, so they need no resync.
		 */
		public void changedUpdate(DocumentEvent e)
		{
		}
	}

	/** Defines a file filter used by the file chooser. */

	private static class Filter
		extends FileFilter
	{
		/**
		 * Description and the suffixes are read from the bundle under
		 * "ProfileEditor.<base>Filters" and "ProfileEditor.<base>FilterDesc".
		 */
		String desc;
		ArrayList suffixes = new ArrayList();

		public Filter(String base)
		{
			// The suffix list is comma-separated and tokens are kept exactly, spaces included.
			String s = i18n.getString("ProfileEditor." + base + "Filters");
			StringTokenizer parser = new StringTokenizer(s, ",");

			desc = i18n.getString("ProfileEditor." + base + "FilterDesc");
			while (parser.hasMoreTokens())
				suffixes.add(parser.nextToken());
		}

		public String getDescription()
		{
			return desc;
		}

		public boolean accept(File f)
		{
			// Directories are always accepted so the user can navigate through them.
			if (Platform.isTraversableDirectory(f))
				return true;
			String nm = f.getName();
			int dotx = nm.lastIndexOf('.');

			if (dotx < 0)
				return false;
			// The suffix keeps its dot, so "photo.JPG" yields ".JPG"; bundle entries must include
			// the dot to match, and a name without a dot is rejected.
			String suffix = nm.substring(dotx);

			// The comparison ignores case, so ".jpg" in the list also accepts ".JPG".
			for (int i = 0; i < suffixes.size(); i++)
				if (suffix.equalsIgnoreCase((String) suffixes.get(i)))
					return true;
			return false;
		}
	}

	/**
	 * Describes a plain document. This allows us to make documents that have a maximum acceptable
	 * length.
	 */

	private static class FixedDocument
		extends PlainDocument
	{
		/**
		 * Maximum number of characters the whole document may hold, wherever text is inserted.
		 */
		private int limit;

		public FixedDocument(int limit)
		{
			this.limit = limit;
		}

		public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException
		{
			// Text that does not fit is cut to the remaining room: with limit 64 and 60 characters
			// present, a 10-character paste inserts only its first 4, and a full document inserts
			// nothing.
			int max = limit - getLength();

			if (text.length() > max) {
				if (max > 0)
					super.insertString(offset, text.substring(0, max), attributes);
			}
			else
				super.insertString(offset, text, attributes);
		}
	}

	/** Stores label <--> field information. */

	private static class Item
	{
		/**
		 * label may be null, as for address parts; the constructor then skips setting its text.
		 */
		JLabel label;
		JTextComponent field;
		ProfileItemID which;

		public Item(JLabel lbl, JTextComponent fld, ProfileItemID id)
		{
			label = lbl;
			field = fld;
			which = id;
			if (label != null)
				label.setText(id.getLabel());
		}

		/**
		 * An absent item clears the field, so fields left from an earlier profile do not carry
		 * over.
		 */
		public void show(Profile p)
		{
			if (p.contains(which))
				field.setText(p.getString(which));
			else
				field.setText("");
		}

		public void save(Profile p)
		{
			// A blank or whitespace-only field removes the item; any other text is stored trimmed.
			String txt = field.getText().trim();
			String old = p.contains(which) ? p.getString(which) : "";

			if (old == txt)
				return;
			if (txt.equals(""))
				p.remove(which);
			else
				p.set(which, txt);
		}
	}

	/** Stores label <--> address information. */

	private static class AddressItem
		extends Item
	{
		TitledBorder label;
		Item[] parts;
		/**
		 * Address titles come from a bundle keyed on the Profile class, not on this panel; the
		 * class is loaded once and cached in profileClass.
		 */
		I18n i18n = new I18n(profileClass != null ? profileClass : (profileClass = loadClass("com.dormelio.groupware.profile.Profile")));

		public AddressItem(TitledBorder lbl, String base, JTextComponent[] fields)
		{
			// The inherited label, field and id stay null; this item is only a container that
			// forwards to its five parts.
			super(null, null, null);
			label = lbl;
			if (label != null)
				label.setTitle(i18n.getString("ProfileItemID." + base));
			// Five parts in the fixed order of newAddress's fields; city is stored under the
			// ".locality" id.
			parts = new Item[5];
			parts[0] = new Item(null, fields[0], ProfileItemID.get(base + ".street"));
			parts[1] = new Item(null, fields[1], ProfileItemID.get(base + ".locality"));
			parts[2] = new Item(null, fields[2], ProfileItemID.get(base + ".region"));
			parts[3] = new Item(null, fields[3], ProfileItemID.get(base + ".postal"));
			parts[4] = new Item(null, fields[4], ProfileItemID.get(base + ".country"));
		}

		/**
		 * Showing and saving simply forward to each part, so an address is read and written field
		 * by field.
		 */
		public void show(Profile p)
		{
			for (int i = 0; i < parts.length; i++)
				parts[i].show(p);
		}

		public void save(Profile p)
		{
			for (int i = 0; i < parts.length; i++)
				parts[i].save(p);
		}
	}

	/**
	 * Cache for the Class behind the static I18n bundle; stays null until that initializer first
	 * runs.
	 */
	static Class profilePanelClass;

	/**
	 * Wraps Class.forName and turns a missing class into a NoClassDefFoundError, so a failure
	 * surfaces during class or instance initialization.
	 */
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Cache for the Profile class used by each AddressItem's bundle; set on first use and reused
	 * afterward.
	 */
	static Class profileClass;
}
