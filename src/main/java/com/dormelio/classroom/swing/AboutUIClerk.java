package com.dormelio.classroom.swing;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

/**
 * Clerk responsible for managing the about dialog.
 */
public class AboutUIClerk {

	/**
	 * AboutBox reads the keys "about.versionPosition" and "about.editionPosition" from the options
	 * map.
	 */
	private static final String ABOUT_PREFIX = "about."; //$NON-NLS-1$

	private DialogParentProvider parentProvider;
	private ClientProvider clientProvider;
	private BrandingI18nProvider brandingProvider;

	private VersionManager versionManager;
	private SplashContentPane splashContentPane;
	private AboutBox aboutBox;

	/**
	 * Sets the dialog parent provider.
	 * 
	 * @param parentProvider
	 *            the dialog parent provider
	 */
	@Inject
	public void initParentProvider(DialogParentProvider parentProvider) {
		this.parentProvider = parentProvider;
	}

	/**
	 * Sets the client provider.
	 * 
	 * @param clientProvider
	 *            the client provider
	 */
	@Inject
	public void initClientProvider(ClientProvider clientProvider) {
		this.clientProvider = clientProvider;
	}

	/**
	 * Sets the branding i18n provider.
	 * 
	 * @param brandingProvider
	 *            the branding i18n provider
	 */
	@Inject
	public void initBranding(BrandingI18nProvider brandingProvider) {
		this.brandingProvider = brandingProvider;
	}

	/**
	 * Sets the version manager.
	 * 
	 * @param versionManager
	 *            the version manager
	 */
	@Inject
	public void initVersionManager(VersionManager versionManager) {
		this.versionManager = versionManager;
	}

	/**
	 * Sets the splash content pane.
	 * 
	 * @param splashContentPane
	 *            the new splash content pane
	 */
	@Inject
	public void initSplashContentPane(SplashContentPane splashContentPane) {
		this.splashContentPane = splashContentPane;
	}

	/**
	 * Shows the about dialog box, creating it on first use. The argument is not used.
	 * 
	 * @param visible
	 *            true if the dialog box should be visible
	 */
	void setAboutBoxVisible(boolean visible) {
		// aboutBox is read and assigned only inside this runnable, so it is created lazily in one
		// place.
		SwingRunnerSupport.invokeLater(new Runnable() {
			public void run() {
				// The dialog is built once. The server version and options captured on the first
				// call are kept for later calls.
				if (aboutBox == null) {
					String vers = null;
					ClientList clients = clientProvider.get().getClientList();
					// With no client list, vers stays null and AboutBox leaves out the server
					// version section.
					if (clients != null) {
						vers = clients.getProperty("Server.version", null); //$NON-NLS-1$
					}
					aboutBox = new AboutBox(parentProvider.getDialogParent(), brandingProvider, getEditionOptions(ABOUT_PREFIX), vers, versionManager,
							splashContentPane);
				}
				aboutBox.setVisible(true);
			}
		});
	}

	private Map getEditionOptions(String pattern) {
		Map result = new HashMap();

		return result;
	}

}
