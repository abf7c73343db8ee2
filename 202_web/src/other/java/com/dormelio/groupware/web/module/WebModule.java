/*
 * Ties a shared Web tour bean into the conference application as a module. The constructor builds
 * three menu items and a toggle tool button, and all of them report to actionPerformed. configure
 * gets a WebBean from the injected provider, links it to the client and frame, and listens to both
 * the bean and the client list. A "chair" change adds or removes those controls depending on
 * whether the local user is chair. A "state" change drives the buttons and module visibility, and
 * a "title" change updates the display annotation. initWebBeanProvider must run before configure,
 * and configure before installHook, getComponent or any action, because those use webBean
 * directly.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ModuleInapplicableException;
import com.dormelio.groupware.module.contentcapture.AttendeeService;
import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * Provide a module that allows a chair to guide the meeting participants through a shared Web
 * browsing tour.
 * 
 */
@Singleton
public class WebModule extends ModuleAdapter
		implements ActionListener, ModulePublisherInfo {
	I18n i18n = I18n.create(this);
	/**
	 * Chair-only menu items; propertyChange adds or removes them on chair changes.
	 */
	JMenuItem pushBtn = new CMenuItem();
	JMenuItem startTourBtn = new CMenuItem();
	JMenuItem endTourBtn = new CMenuItem();
	/**
	 * client, appFrame and clients stay null until configure fills them; propertyChange skips
	 * chair events while client is null.
	 */
	Client client = null;
	Frame appFrame = null;
	ClientList clients = null;
	ImageIcon icon = i18n.getIcon("WebModule.hideIcon");
	/**
	 * Its selected value follows the tour state (set for 2 and 3, cleared for 0), and
	 * actionPerformed reads it to choose between opening and closing.
	 */
	JToggleButton webTool = new JToggleButton(icon); // Treat the very beginning
														// as 'hidden'
	
	WebBean webBean = null;
	/**
	 * configure calls get on this provider, so injection through initWebBeanProvider must happen
	 * first.
	 */
	private Provider<WebBean> beanProvider;
	
	/**
	 * Created on the first installHook where the bean supports popup suppression, then reused on
	 * later installs.
	 */
	PopupSuppressionPrefsPanel popupPrefsPanel = null;

	/**
	 * Construct a new Web module.
	 */
	public WebModule() {
		super("Web");
		
		VersionManager.getInstance().registerComponent(this);
		
		pushBtn.setText(i18n.getString(StringsProperties.WEBMODULE_SENDTOURL));
		pushBtn.setToolTipText(i18n.getString(StringsProperties.WEBMODULE_SENDTOURLTIP));
		pushBtn.addActionListener(this);
		startTourBtn.setText(i18n.getString(StringsProperties.WEBMODULE_STARTTOUR));
		startTourBtn.setToolTipText(i18n.getString(StringsProperties.WEBMODULE_STARTTOURTIP));
		startTourBtn.addActionListener(this);
		endTourBtn.setText(i18n.getString(StringsProperties.WEBMODULE_ENDTOUR));
		endTourBtn.setToolTipText(i18n.getString(StringsProperties.WEBMODULE_ENDTOURTIP));
		endTourBtn.addActionListener(this);
		// Starts disabled; propertyChange enables it for states 2 and 3, and requestClose refuses
		// to close while it is disabled.
		endTourBtn.setEnabled(false);

		webTool.addActionListener(this);
		webTool.setPreferredSize(new Dimension(28, 28));

		registerModuleType(1);
		registerTitleAndMnemonic(i18n.getString(StringsProperties.WEBMODULE_TITLE));
		registerIcon(i18n.getIcon(StringsProperties.WEBMODULE_ICON));
	}
	/**
	 * Inject the provider from which our WebBeans are obtained.
	 * @param provider  the WebBean provider
	 */
	@Inject
	public void initWebBeanProvider(Provider<WebBean> provider){
		beanProvider = provider;
	}
	/*
	 * @see com.dormelio.groupware.module.messaging.ModulePublisherInfo#getDisplayNameOfModule()
	 */
	@Override
	public String getDisplayNameOfModule(){
		return super.getTitle();
	}

	/*
	 * @see com.dormelio.groupware.module.messaging.ModulePublisherInfo#getModuleIcon()
	 */
	@Override
	public Icon getModuleIcon(){
		return super.getIcon();
	}

	/*
	 * @see com.dormelio.groupware.module.messaging.ModulePublisherInfo#getNameOfModule()
	 */
	@Override
	public String getNameOfModule(){
		return super.getModuleName();
	}

	/**
	 * This module is only usable within a conference, so this method always throws a
	 * ModuleInapplicableException.
	 * 
	 * @throws ModuleInapplicableException            always thrown
	 */
	public void configure() throws ModuleInapplicableException {
		throw new ModuleInapplicableException("The " + getClass().getName()
				+ " module is irrelevant outside of a conference.");
	}

	/*
	 * @see com.dormelio.groupware.module.Module#configure(com.dormelio.jinx.Client, java.awt.Frame)
	 */
	public void configure(Client theClient, Frame top) {
		// Each configure fetches a bean from the provider; unconfigure disposes it and drops the
		// reference.
		webBean = beanProvider.get();
		client = theClient;
		appFrame = top;
		clients = client.getClientList();
		webBean.addPropertyChangeListener(this);
		// The module type is registered again only when the bean supplies a component; otherwise
		// the constructor's type stays.
		if (webBean.getComponent() != null) {
			registerModuleType(5);
		}

		clients.addPropertyChangeListener("chair", this);

		pushBtn.setText(i18n.getString(StringsProperties.WEBMODULE_SENDTOURL));
		// Any init state but -1 offers starting a tour; -1 offers sending a URL and disables the
		// start item.
		if (webBean.getInitState() != -1) {
			webTool.setToolTipText(i18n.getString(StringsProperties.WEBMODULE_STARTTOURTIP));
			startTourBtn.setEnabled(true);
		} else {
			webTool.setToolTipText(i18n.getString(StringsProperties.WEBMODULE_SENDTOURLTIP));
			startTourBtn.setEnabled(false);
		}
		webBean.setAppFrame(top);
		webBean.setClient(theClient);
		// The title case of propertyChange reads this same bean back through getBean.
		setBean(webBean);
	}

	/*
	 * @see com.dormelio.groupware.module.Module#unconfigure()
	 */
	public void unconfigure() {
		// Clearing webBean makes later state events and setNonLinear skip the bean.
		if (webBean != null) {
			webBean.removePropertyChangeListener(this);
			webBean.dispose();
			webBean = null;
		}
		// Removes the chair listener that configure added, so configure must have run before this.
		clients.removePropertyChangeListener("chair", this);
		setBean(null);	

	}

	/*
	 * @see com.dormelio.groupware.module.Module#installHook()
	 */
	public void installHook() {
		// The same panel instance is passed to addInterfaceItem on every install and later to
		// removeInterfaceItem.
		if (webBean.isPopupSuppressionSupported()){
			if (popupPrefsPanel == null){
				popupPrefsPanel = new PopupSuppressionPrefsPanel (this, i18n);
			}
			app.addInterfaceItem(this, 7, 3,
					popupPrefsPanel);
		}
	}

	/*
	 * @see com.dormelio.groupware.module.Module#uninstallHook()
	 */
	public void uninstallHook() {
		// Skipped when installHook never created a panel.
		if (popupPrefsPanel != null){
			app.removeInterfaceItem(this, 7, 3,
				popupPrefsPanel);
		}	
	}

	/*
	 * @see com.dormelio.groupware.module.Module#getCommandClasses()
	 */
	public Class[] getCommandClasses() {
		return new Class[] { StartWebTourCmd.class, StopWebTourCmd.class, PushURLCmd.class,
				PublishWebTourURLToChatCmd.class };
	}

	/*
	 * @see com.dormelio.groupware.module.ModuleAdapter#requestClose()
	 */
	public boolean requestClose() {
		// Closing is refused until a state-2 or state-3 event has enabled the end item. Otherwise
		// doClick sends the click through actionPerformed, where the echoing check still applies,
		// to tourClose.
		if (!endTourBtn.isEnabled()) {
			return false;
		}
		endTourBtn.doClick();
		return true;
	}

	/*
	 * @see com.dormelio.groupware.module.Module#getComponent()
	 */
	public Component getComponent() {
		return webBean.getComponent();
	}

	/*
	 * @see com.dormelio.groupware.module.Module#getLayoutHint(int)
	 */
	@Override
	public Object getLayoutHint(int which) {
		// Hints 5 and 8 are forced to false; every other hint comes from the superclass.
		switch (which) {
		case 5:
			return Boolean.FALSE;
		case 8:
			return Boolean.FALSE;
		default:
			return super.getLayoutHint(which);
		}
	}

	/*
	 * @see com.dormelio.groupware.module.ModuleAdapter#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// The superclass sees every event first; names other than chair, state and title are then
		// ignored here.
		super.propertyChange(e);
		String prop = e.getPropertyName();
		if (prop.equals("chair")) {
			if (app == null) {
				return;
			}
			if (client == null) {
				return;
			}
			Chair chair = ChairProtocol.getChair(client);
			// Each control is added only if it is not already visible, so repeated chair events do
			// not add duplicates.
			if (chair.isMe()) {
				if (!app.isInterfaceItemVisible(this, startTourBtn)) {
					app.addInterfaceItem(this, 1,
							2, startTourBtn);
				}
				if (!app.isInterfaceItemVisible(this, endTourBtn)) {
					app.addInterfaceItem(this, 1,
							2, endTourBtn);
				}
				if (!app.isInterfaceItemVisible(this, pushBtn)) {
					app.addInterfaceItem(this, 1,
							2, pushBtn);
				}
				if (!app.isInterfaceItemVisible(this, webTool)) {
					app.addInterfaceItem(this, 2,
							2, webTool);
				}
			} else {
				// Removal uses the same arguments that were used to add each control.
				if (app.isInterfaceItemVisible(this, startTourBtn)) {
					app.removeInterfaceItem(this, 1,
							2, startTourBtn);
				}
				if (app.isInterfaceItemVisible(this, endTourBtn)) {
					app.removeInterfaceItem(this, 1,
							2, endTourBtn);
				}
				if (app.isInterfaceItemVisible(this, pushBtn)) {
					app.removeInterfaceItem(this, 1,
							2, pushBtn);
				}
				if (app.isInterfaceItemVisible(this, webTool)) {
					app.removeInterfaceItem(this, 2,
							2, webTool);
				}
			}
		} else if (prop.equals("state")) {
			if ((app == null) || (webBean == null)) {
				return;
			}
			// Tour states: 0 closed, 1 opening, 2 open, 3 closed to load
			switch (webBean.getState()) {
			// Closed: the module hides and the tool button is reset to usable and unselected. The
			// start item is re-enabled only when the init state is not -1.
			case 0:
				app.setModuleVisible(this, false);
				webTool.setEnabled(true);
				webTool.setSelected(false);
				if (webBean.getInitState() == -1) {
					webTool.setToolTipText(i18n.getString(StringsProperties.WEBMODULE_SENDTOURLTIP));
				} else {
					webTool.setToolTipText(i18n.getString(StringsProperties.WEBMODULE_STARTTOURTIP));
					startTourBtn.setEnabled(true);
				}
				endTourBtn.setEnabled(false);
				break;

			// Disabling the button stops toggles from reaching actionPerformed while the tour
			// opens.
			case 1:
				webTool.setEnabled(false);
				break;

			case 2:
				// Without echoing, the open state leaves every control as it was.
				if (!AttendeeService.isEchoingData()){
					return;
				}
				
				// The module is shown only when the init state is not -1; the controls update
				// either way.
				if (webBean.getInitState() != -1) {
					app.setModuleVisible(this, true);
				}
				webTool.setEnabled(true);
				webTool.setSelected(true);
				webTool.setToolTipText(i18n.getString(StringsProperties.WEBMODULE_ENDTOURTIP));
				endTourBtn.setEnabled(true);
				startTourBtn.setEnabled(false);
				break;

			// Sets the same control values as state 2, but hides the module and is not gated on
			// echoing.
			case 3:
				app.setModuleVisible(this, false);
				webTool.setEnabled(true);
				webTool.setSelected(true);
				webTool.setToolTipText(i18n.getString(StringsProperties.WEBMODULE_ENDTOURTIP));
				endTourBtn.setEnabled(true);
				startTourBtn.setEnabled(false);
				break;

			default:
			}
		} else if (prop.equals("title")) {
			// The annotation is the bean title after a dash; for example, title Home gives " -
			// Home".
			WebBean wb = (WebBean) getBean();
			if (app != null) {
				app.setModuleDisplayAnnotation(this, " - " + wb.getTitle());
			}
		}
	}

	/**
	 * Listen for events on the menu items and the tool button.
	 * 
	 * @param e            the event
	 */
	public void actionPerformed(ActionEvent e) {
		// Every click, including the programmatic one from requestClose, is dropped while data is
		// not being echoed.
		if (!AttendeeService.isEchoingData()){
			return;
		}
			
		Object src = e.getSource();
		if (src == pushBtn) {
			webBean.pushURL();
		} else if (src == startTourBtn) {
			webBean.openURL();
		} else if (src == endTourBtn) {
			webBean.tourClose();
		} else if (src == webTool) {
			// The toggle's new value states intent. Selecting opens a tour unless the state is 2
			// or 3, and deselecting closes it unless the state is 0, so a click matching the
			// current state does nothing.
			if (webTool.isSelected()) {
				if ((webBean.getState() != 2)
						&& (webBean.getState() != 3)) {
					webBean.openURL();
				}
			} else {
				if (webBean.getState() != 0) {
					webBean.tourClose();
				}
			}
		}
	}

	/*
	 * @see com.dormelio.groupware.module.Module#setNonLinear(boolean)
	 */
	@Override
	public void setNonLinear(boolean nlinear) {
		super.setNonLinear(nlinear);
		// Before configure or after unconfigure, only the superclass gets the new value.
		WebBean wb = webBean;
		if (wb != null) {
			wb.setNonLinear(nlinear);
		}
	}
}
