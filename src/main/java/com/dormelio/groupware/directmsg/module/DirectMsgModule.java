package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.imps.PublishUrlAPI;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.groupware.module.AccessInfoColumn;
import com.dormelio.groupware.module.CommonGuiceAnnotations;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.imps.Impls;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the direct message chat module that works with the 'standard' GUI.
 *
 */

@Singleton
public class DirectMsgModule extends ModuleAdapter implements ModulePublisherInfo{

	/**
	 * Internationalization support specific to this class/module.
	 */
	private final I18n i18n;

	private Impls impls;

	/**
	 * The bean instance containing the implementation for the direct message
	 * chat module.
	 */
	private DirectMsgBean dmBean = null;

	/**
	 * Access to the presentation mode API to determine if we should be
	 * disabled.
	 */
	private PresentationModeAPI presentAPI = null;

	/**
	 * Menu item for entering messages.
	 */
	private JMenuItem enterMenu = null;

	/**
	 * Menu/menu item for "Display Font".
	 */
	private JMenu displayFontMenu = null;

	/**
	 * Menu/menu item for "Send Font".
	 */
	private JMenu sendFontMenu = null;

	private Provider<Frame> appFrameProvider;

	private DirectMsgPublisher msgPublisher;

	/**
	 * Module-specific notifications.
	 */
	private static final String ANNOUNCE_NOTIFICATION = "announceNotification";

	/*-----------------------------------------------------------------------*\
	| ** PUBLIC CONSTRUCTORS **
	\*-----------------------------------------------------------------------*/

	/**
	 * Provides the implementation of the PublishUrlAPI service for the direct
	 * message module. Published URLs are sent through the direct message bean.
	 *
	 * <p const="+">Supports the single service API of: <b>PublishUrlAPI</b>
	 *
	 * <p const="x">This is an inner class.
	 */
	class PublishAPI implements PublishUrlAPI{

		/*---------------------------------------------------------------------*\
       | ** PUBLIC METHODS **
       \*---------------------------------------------------------------------*/

		// Comment inherited from interface

		public String getProvider(){
			return i18n.getString(StringsProperties.DIRECTMSGMODULE_PUBLISHAPI_WEBPROVIDERNAME);
		}

		// Comment inherited from interface

		public byte getTier(){
			return IMPS_TIER_FULL;
		}

		// Comment inherited from interface

		public void publishURL(String url){
			((DirectMsgBean) getBean()).sendURL(url);
		}
	}

	/**
	 * The implementation instance (singleton) for this API.
	 */
	private PublishAPI publishAPI = new PublishAPI();

	/**
	 * Handles changes in the presentation mode state.
	 */
	private ChangeListener presentListener = new ChangeListener(){

		public void stateChanged(final ChangeEvent ev){
			PresentationModeAPI presAPI = (PresentationModeAPI) ev.getSource();

			// The engaged state is read on the calling thread. Only the menu updates are deferred
			// to the Swing thread.
			final boolean engaged = presAPI.isPresentationEngaged();
			SwingRunnerSupport.invokeLater(new Runnable(){
				public void run(){
					// All three menus are dereferenced without null checks, so registerCommonItems
					// must have run before presentation mode changes.
					enterMenu.setEnabled(!engaged);
					displayFontMenu.setEnabled(!engaged);
					sendFontMenu.setEnabled(!engaged);
				}
			});
		}

	};

	@Inject
	public DirectMsgModule(ComponentRegistrar registrar, Impls impls, I18n i18n){
		super("Chat");
		this.impls = impls;
		this.i18n = i18n;

		// The registrar receives this object before the @Inject methods below have set dmBean,
		// appFrameProvider and msgPublisher.
		registrar.registerComponent(this);

		/*-----------------------------------------------------------------------*\
       | ** Data Provided to Container Constructor **
       \*-----------------------------------------------------------------------*/
		// Set the category for this module

		registerModuleType(4);

		// Set the basic appearance for the module

		registerTitleAndMnemonic(i18n.getString(StringsProperties.DIRECTMSGMODULE_TITLE));

		// Create a menu item and tool bar button for directly showing the module

		ItemListener itemListener = new ItemListener(){

			public void itemStateChanged(ItemEvent e){
				visibilityItemStateChanged(e);
			}

		};
		// The tool bar button and the menu item share this one listener.
		registerViewTool(itemListener);

		registerViewMenu(itemListener);

		// Create the column data for showing in the user list

		registerAccessInfoCol();
	}

	@Inject
	public void initDirectMsgBean(DirectMsgBean bean){
		// A second call throws, so dmBean stays fixed after the first injection.
		if (null != dmBean){
			throw new IllegalStateException("Only one instance of DirectMsgBean allowed");
		}else{
			this.dmBean = bean;
		}
	}

	@Inject
	public void initAppFrame(@CommonGuiceAnnotations.AppFrame Provider<Frame> frameProvider){
		this.appFrameProvider = frameProvider;
	}

	@Inject
	public void initDirectMsgPublisher(DirectMsgPublisher pub){
		this.msgPublisher = pub;
	}
	public String getNameOfModule(){
		return super.getModuleName();
	}

	public String getDisplayNameOfModule(){
		return super.getTitle();
	}

	public Icon getModuleIcon(){
		return super.getIcon();
	}

	/*-----------------------------------------------------------------------*\
	| ** PRIVATE METHODS **
	\*-----------------------------------------------------------------------*/
	/**
	 * Register the menu item.
	 *
	 * @param listener
	 * listener for visibility toggle
	 */
	private void registerViewMenu(ItemListener listener){
		JCheckBoxMenuItem viewMenu = new CCheckBoxMenuItem(
				i18n.getString(StringsProperties.DIRECTMSGMODULE_SHOWMENUITEM));
		viewMenu.addItemListener(listener);
		registerInterfaceItem(1,
				1,
				viewMenu);
	}

	/**
	 * Adds the direct message module info column to the list.
	 */
	private void registerAccessInfoCol(){

		// change the name and icon here:

		ImageIcon hdr = i18n.getIcon("DirectMsgModule.headerIcon");
		ImageIcon access = i18n.getIcon("DirectMsgModule.accessIcon");
		ImageIcon active = i18n.getIcon("DirectMsgModule.activeIcon");
		ImageIcon activeOff = i18n.getIcon("DirectMsgModule.activeOffIcon");

		// AccessInfoColumn(String title, Icon hdr, String property, String data,

		// int width)

		AccessInfoColumn col = new AccessInfoColumn(
				i18n.getString(StringsProperties.DIRECTMSGMODULE_COLUMNTITLE),
				hdr,
				"directMessagingFloor",
				"directMessagingActive",
				50);

		col.setKey("DirectMsgColumn");

		// setIcons(Icon columnIcon, Icon enableIcon,

		// Icon activeIcon, Icon disableIcon, Icon headerIcon)

		col.setIcons(null, access, active, activeOff, hdr);
		col.setHeaderTooltip(
				i18n.getString(StringsProperties.DIRECTMSGMODULE_COLUMNTOOLTIP), false);
		col.setHeaderTooltip(
				i18n.getString(StringsProperties.DIRECTMSGMODULE_COLUMNTOOLTIPCHAIR), true);
		registerUserInfoColumn(col, false);
	}

	/**
	 * Register the tool bar button.
	 *
	 * @param listener
	 * listener for visibility toggle
	 */
	private void registerViewTool(ItemListener listener){
		ImageIcon tool = i18n.getIcon("DirectMsgModule.toolIcon");
		registerIcon(tool);
		JToggleButton viewTool = new JToggleButton(tool);
		viewTool.setPreferredSize(new Dimension(28, 28));
		viewTool.addItemListener(listener);
		registerInterfaceItem(2,
				1,
				viewTool);
	}

	/**
	 * Indicate what commands this module can use.
	 *
	 * @return command classes supported by this module
	 */
	public Class[] getCommandClasses(){
		return new Class[]{SendChatMessageCmd.class};
	}

	/*-----------------------------------------------------------------------*\
	| ** Standard-Specific Operations **
	\*-----------------------------------------------------------------------*/
	/**
	 * Initialize configuration.
	 */
	public void configure(){

		// Connect the actions for this module to those in the standard GUI

		setBean(dmBean);
		// This variant skips the client, selection menu, API publishing and presentation listener
		// that the two-argument configure sets up.
		registerCommonItems();
	}

	/**
	 * Configure menu and tool bar items that provide interfaces to control this
	 * module.
	 *
	 * @param client
	 * jinx client interface used by this application
	 * @param parent
	 * the top level GUI frame
	 */
	public void configure(final Client client, Frame parent){
		// The frame is fetched from the provider only at configuration time, not at injection
		// time.
		dmBean.setAppFrame(appFrameProvider.get());
		// The bean is given a null client. The client passed in is used only by the listener added
		// below.
		dmBean.setClient(null);
		dmBean.setModule(this);
		setBean(dmBean);

		registerCommonItems();

		// Prepare the selection menu

		registerSelectionListener(dmBean);
		registerInterfaceItem(6,
				3,
				dmBean.getAuxSelector());

		// And record the direct messaging publishing API

		if (publishAPI == null){
			publishAPI = new PublishAPI();
		}
		impls.provideAPI(PublishUrlAPI.class, publishAPI);

		// Monitor the presentation mode

		presentAPI = (PresentationModeAPI) impls.findBest(PresentationModeAPI.class);
		// Without a PresentationModeAPI no listener is added, and presentation mode never disables
		// the menus.
		if (presentAPI != null){
			presentAPI.addPresentationStateListener(presentListener);
		}

		// Update the User List

		ClientInfo me = dmBean.getClientList().getMyClient();
		// If the local client is not known yet, the property is not set here.
		if (me != null){
			me.setProperty("directMessagingChatActive", true);
		}

		registerNotification(ANNOUNCE_NOTIFICATION,
				i18n.getString(StringsProperties.DIRECTMSGMODULE_ANNOUNCENOTIFICATION),
				true);

		dmBean.getClientList().addClientListener(new ClientListener(){
			public void onRemoveClient(ClientEvent e){
				// nothing to do

			}

			public void onAddClient(ClientEvent e){

				if (e.isMe()){
					// This watches directMessagingFloor on the local client and turns each change
					// into an enabled or disabled status message.
					client.getClientList().getMyClient().addPropertyChangeListener("directMessagingFloor",
							new PropertyChangeListener(){
						public void propertyChange(PropertyChangeEvent evt){
							// Both values must be Boolean or null, because any other type throws
							// ClassCastException here.
							sendChatEnabledStatusUpdateMessage((Boolean) evt.getOldValue(), (Boolean) evt.getNewValue());
						}
					});
				}
			}

		});
	}

	protected void sendChatEnabledStatusUpdateMessage(Boolean oldValue, Boolean newValue){
		// A null new value sends nothing. A change from null to a value does send a message.
		if (oldValue == newValue){
			// do nothing since no state change
		}else if (newValue != null){
			msgPublisher.sendEnabledStatusChangeMessage(newValue.booleanValue());
		}
	}

	private void registerCommonItems(){

		// Direct messaging font menus

		registerFontItem();

		// Tool bar text save menu

		registerInterfaceItem(1,
				6,
				dmBean.makeSaveMenu());

		// Register the tool/menu item for typing direct messages

		enterMenu = dmBean.makeEnterMenu();
		// A new enter menu is built on every call, while the font menus are kept. updateState and
		// the presentation listener act on the latest enter menu.
		registerInterfaceItem(1,
				2,
				enterMenu);
	}

	/**
	 * Returns an indication of module specific data being properly configured.
	 * If this method returns a true value then the module will be considered
	 * configured; otherwise this configuration steps for the module will be
	 * rerun before the configuration of the module will be normal enabled. If
	 * unconfiguration operations are not required for the module then the
	 * return value should always be true.
	 *
	 * @return true if configuration has been completed and it makes sense to
	 * allow the module to be enabled
	 */
	public boolean isConfigured(){
		// This stays true until unconfigure clears publishAPI.
		return (publishAPI != null);
	}

	/**
	 * Reverses effects of configuration when the application is not connected
	 * anymore.
	 */
	public void unconfigure(){

		// Remove ourself from the presentation mode listeners

		if (presentAPI != null){
			presentAPI.removePresentationStateListener(presentListener);
		}
		presentAPI = null;
		if (publishAPI != null){
			Imps.revokeAPI(PublishUrlAPI.class, publishAPI);
			// Clearing the field makes a second unconfigure skip the revoke.
			publishAPI = null;
		}
	}

	/**
	 * Register the font menus for the direct messaging area.
	 */
	private void registerFontItem(){

		// Create and register the local display font item

		if (displayFontMenu == null){
			// The font menus are built once and reused on later configure calls, so their enabled
			// state carries over.
			displayFontMenu = dmBean.makeDisplayFontMenu();
		}
		registerInterfaceItem(1,
				3,
				displayFontMenu);

		// Create and register the send font item

		if (sendFontMenu == null){
			sendFontMenu = dmBean.makeSendFontMenu();
		}
		registerInterfaceItem(1,
				3,
				sendFontMenu);
	}

	/*-----------------------------------------------------------------------*\
	| ** Other Operations **
	\*-----------------------------------------------------------------------*/
	/**
	 * Handles anything that needs to be reset when the application is in the
	 * 'resetting' state prior to reconnecting after having been disconnected.
	 */
	public void reset(){
		dmBean.reset();
	}

	/**
	 * Update module enabling state when that changes.
	 *
	 * @param connected
	 * true if now connected to a session
	 * @param playback
	 * true if session was loaded from a file instead
	 */
	void updateState(boolean connected, boolean playback){

		// Enable/disable items for direct message entry and participants

		enterMenu.setEnabled(connected && !playback);
		if (sendFontMenu != null){
			sendFontMenu.setEnabled(!playback);
		}
		setColumnVisible(connected);
	}

	/**
	 * Used to provide internal access to posting an announcement to this
	 * module's screen display.
	 *
	 * @param msg
	 * contents of message to be posted
	 */
	void postAnnouncement(String msg){
		postNotification(ANNOUNCE_NOTIFICATION,
				msg,
				30);
	}
}
