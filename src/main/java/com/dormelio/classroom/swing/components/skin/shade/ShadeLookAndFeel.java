/*
 * Builds a Swing look-and-feel that wraps the platform's system look-and-feel rather than painting
 * everything itself. The constructor loads and instantiates the system look-and-feel class by name
 * and keeps it as the delegate. Name, ID, window-decoration support, platform support and the
 * initialize/uninitialize lifecycle all forward to that delegate. getDefaults takes the delegate's
 * defaults table and writes over it the UI delegate class names for the custom S-prefixed
 * components, plus borders, colors, fonts, icons and emoticon resource paths. A static block also
 * sets two UIManager entries once, when the class is first initialized.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import java.awt.Color;
import java.awt.Font;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicLookAndFeel;

/**
 * The <CODE>ShadeLookAndFeel</CODE> class delegates to the system
 * look-and-feel and adds the Shade specific defaults on top of it.
 */
public class ShadeLookAndFeel extends BasicLookAndFeel
{
	/**
	 * The system look-and-feel instance, assigned once in the constructor and never reassigned.
	 * Every forwarding method relies on it being set, which a constructor that returns normally
	 * guarantees.
	 */
	private LookAndFeel delegate;

	/**
	 * Runs once per class loader, when the class is initialized and before any instance exists.
	 * UIManager.put writes to the developer defaults layer, which outranks any look-and-feel
	 * table, so both entries hold whichever delegate is chosen and survive later look-and-feel
	 * switches.
	 */
	static
	{
		// Make popup menus consume the event that closes them.
		UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);

		// Stored in the same developer layer as the entry above, so it overrides any value the
		// delegate's own table gives for this key.
		UIManager.put("Slider.paintValue", Boolean.FALSE);
	}

	/**
	 * Creates a <CODE>ShadeLookAndFeel</CODE> instance.
	 */
	public ShadeLookAndFeel() throws InstantiationException
	{
		// Only Exception subclasses are caught here; an Error such as ExceptionInInitializerError
		// from running the loaded class's static initializer passes through unchanged.
		try
		{
			// UIManager picks this class name from the platform, or from the swing.systemlaf
			// property when that is set, and falls back to the cross-platform look-and-feel name
			// otherwise.
			String name = UIManager.getSystemLookAndFeelClassName();

			// The cast is unchecked, so nothing verifies here that the class implements
			// LookAndFeel. A class that does not fails when the newInstance result is assigned to
			// delegate, with a ClassCastException that the generic catch below turns into an
			// InstantiationException.
			@SuppressWarnings("unchecked")
			Class<LookAndFeel> clss = (Class<LookAndFeel>)Class.forName(name, true,
				Thread.currentThread().getContextClassLoader());
			// Calls the public no-argument constructor. An abstract class or a class with no such
			// constructor throws InstantiationException, and an inaccessible constructor throws
			// IllegalAccessException.
			delegate = clss.newInstance();
		}
		catch (InstantiationException ex)
		{
			// Rethrown as is, so the generic branch below does not wrap it a second time and its
			// message stays intact.
			throw ex;
		}
		catch (Exception ex)
		{
			// Every other checked or runtime exception, such as ClassNotFoundException,
			// IllegalAccessException or ClassCastException, is turned into the single exception
			// type the constructor declares. Only the message is carried over, and it may be null.
			throw new InstantiationException(ex.getMessage());
		}
	}

	/**
	 * Gets the look-and-feel name.
	 *
	 * @return the look-and-feel name
	 */
	@Override
	public String getName()
	{
		// Prefixes the delegate's display name; for example, a delegate named "Windows" gives
		// "Shade on Windows".
		return "Shade on " + delegate.getName();
	}

	/**
	 * Gets the look-and-feel ID.
	 *
	 * @return the look-and-feel ID
	 */
	@Override
	public String getID()
	{
		// Returns the delegate's ID unchanged, so code that compares look-and-feel IDs treats this
		// wrapper the same as the delegate itself.
		return delegate.getID();
	}

	/**
	 * Gets the look-and-feel description.
	 *
	 * @return a user-friendly description of the look-and-feel
	 */
	@Override
	public String getDescription()
	{
		return "The Shade Look and Feel";
	}

	/**
	 * Gets whether this look-and-feel supports window decorations.
	 *
	 * @return whether the delegate look-and-feel supports window
	 *		   decorations
	 */
	@Override
	public boolean getSupportsWindowDecorations()
	{
		// Follows the delegate, so JFrame and JDialog decorations are available only when the
		// wrapped look-and-feel provides them.
		return delegate.getSupportsWindowDecorations();
	}

	/**
	 * Gets whether this look-and-feel is a native look-and-feel.
	 *
	 * @return <CODE>false</CODE> since this look-and-feel is not native
	 */
	@Override
	public boolean isNativeLookAndFeel()
	{
		// Always false, even when the delegate is a native look-and-feel.
		return false;
	}

	/**
	 * Gets whether this look-and-feel is a supported look-and-feel.
	 *
	 * @return whether the delegate look-and-feel is supported
	 */
	@Override
	public boolean isSupportedLookAndFeel()
	{
		// UIManager.setLookAndFeel rejects a look-and-feel that returns false here with
		// UnsupportedLookAndFeelException, so whether this one installs depends on the delegate's
		// own platform check.
		return delegate.isSupportedLookAndFeel();
	}

	/**
	 * Initializes the delegate look-and-feel.
	 */
	@Override
	public void initialize()
	{
		// UIManager calls initialize before getDefaults, which gives the delegate its setup before
		// its defaults table is requested below. Only the delegate's version runs; the superclass
		// implementation is not invoked.
		delegate.initialize();
	}

	/**
	 * Uninitializes the delegate look-and-feel.
	 */
	@Override
	public void uninitialize()
	{
		// UIManager calls this on the outgoing look-and-feel when another one replaces it. The
		// call goes only to the delegate.
		delegate.uninitialize();
	}

    /**
     * Starts from the table the delegate returns and writes each group of pairs into it with
     * putDefaults, so any key not listed here keeps the delegate's value and every listed key
     * replaces it. BasicLookAndFeel's own defaults are not used. Every group is built eagerly:
     * each call creates new border instances, reads new colors and fonts, and calls Shade.getIcon
     * and Shade.getFullResourcePath for every entry, even where two keys name the same file.
     */
    @Override
	public UIDefaults getDefaults()
	{
		// Takes the runtime class's package, so a subclass declared in another package looks for
		// its UI classes in that package instead. For example, this class yields
		// "com.dormelio.classroom.swing.components.skin.shade.", and "SButtonUI" then maps to that
		// prefix followed by "ShadeButtonUI".
		String pkg = getClass().getPackage().getName() + '.';
		// Declared final but still changed in place by every putDefaults call below; final only
		// stops the reference from being reassigned.
		final UIDefaults table = delegate.getDefaults();

		// UI Delegates
		Object[] uiDefaults =
		{
			"SActionBarUI", pkg + "ShadeActionBarUI",
			"SButtonUI", pkg + "ShadeButtonUI",
			"SLevelIndicatorUI", pkg + "ShadeLevelIndicatorUI",
			"SMenuButtonUI", pkg + "ShadeMenuButtonUI",
			"SNavigationPanelUI", pkg + "ShadeNavigationPanelUI",
			"SPaletteUI", pkg + "ShadePaletteUI",
			"SSideBarUI", pkg + "ShadeSideBarUI",
			"SSideBarPanelUI", pkg + "ShadeSideBarPanelUI",
			"SSideBarTitleBarUI", pkg + "ShadeSideBarTitleBarUI",
			"SSideBarTabUI", pkg + "ShadeSideBarTabUI",
			"SSideBarTabBarUI", pkg + "ShadeSideBarTabBarUI",
			"SStageUI", pkg + "ShadeStageUI",
			"SStatusBarUI", pkg + "ShadeStatusBarUI",
			"STextFieldUI", pkg + "ShadeTextFieldUI",
			"STickedPanelUI", pkg + "ShadeTickedPanelUI",
			"SToggleButtonUI", pkg + "ShadeToggleButtonUI",
			"STopBarUI", pkg + "ShadeTopBarUI",
			"SPlayerBarUI", pkg + "ShadePlayerBarUI",
			"SWindowUI", pkg + "ShadeWindowUI"
		};

		// Each key is a UI class ID that a component reports from getUIClassID. UIDefaults.getUI
		// loads the named class and calls its static createUI(JComponent) method, so each name
		// must match a class in pkg that has that method, or the component fails when its UI is
		// created. Each array must alternate key and value; an odd length throws
		// ArrayIndexOutOfBoundsException.
		table.putDefaults(uiDefaults);

		// Custom icons
		uiDefaults = new Object[]
		{
			"BadgeIcon.class", ShadeBadgeIcon.class
		};

		// The value is the Class object itself rather than an instance, so code reading this key
		// must create any icon it needs from that class.
		table.putDefaults(uiDefaults);

		// Custom borders
		uiDefaults = new Object[]
		{
			"SideBar.contentBorder", new ShadeSideBarContentBorder(),
			"Navigation.contentBorder", new ShadeNavigationContentBorder()
		};

		// A single border instance per key is created for each getDefaults call and shared by
		// every component that reads that key from the table.
		table.putDefaults(uiDefaults);

		// Color values
		uiDefaults = new Object[]
		{
			"ActionBar.background", new Color(0x7F7F7D),
			"ActionBar.darkerForeground", new Color(0xE3E3E2),
			"ActionBar.foreground", Color.WHITE,
			"ActionBar.lighterBackground", new Color(0x959593),
			"ActionBar.outlineColor", new Color(0x606366),
			"ActionBar.textFieldOutlineColor", new Color(0x505459),
			"Badge.color", new Color(0xFF0000),
			"NavigationPanel.background", new Color(0x484C4F),
			"NavigationPanel.outlineColor", new Color(0x555A5D),
			"NavigationPanel.textColor", Color.WHITE,
			"Participant.alternateBackground", new Color(0xF5F8FC),
			"Participant.currentNameForeground", Color.WHITE,
			"Participant.currentRoomBackground", new Color(0x006699),
			"Participant.participantCountForeground", Color.GRAY,
			"Participant.roomBackground", new Color(0xCCCCCC),
			"Participant.roomNameForeground", new Color(0x5D4031),
			"Participant.awayForeground", Color.RED,
			"Participant.nameForeground", new Color(0x1F2226),
			"Participant.separatorColor", new Color(0xD4D4D4),
			"Participant.statusForeground", new Color(0x8597AB),
			"Shade.outlineColor", new Color(0x666666),
			"SideBarPanel.background", new Color(0xCCCCCC),
			"SideBar.contentBackground", new Color(0xECECEC),
			"SideBar.tabBorderColor", new Color(0x535353),
			"SideBar.titleForeground", new Color(0x5D4031),
			"TickedPanel.background", new Color(0xE0E0E0),
			"TopBar.background", new Color(0xCCCCCC),
			"PlayerBar.background", new Color(0xC2C7CC),
			"PlayerBar.BorderColor", new Color(0x281B88),
			"ShadeWindow.outlineColor", new Color(0x555A5D),
			"ShadeWindow.textColor", Color.BLACK,
			"ShadeWindow.background", new Color(0xC0C0C0),
			"WebTourURLAddress.background", Color.WHITE,
			"WebTourURLAddress.foreground", Color.BLACK
		};

		// Each hex literal is a 24-bit RGB value with full opacity; for example, 0x7F7F7D gives
		// red 127, green 127 and blue 125.
		table.putDefaults(uiDefaults);

		// Font values
		uiDefaults = new Object[]
		{
			"Badge.font", Shade.deriveFont(UIManager.getFont("Label.font"), Font.PLAIN, 0.75f),
			"SideBar.titleFont", Shade.deriveFont(UIManager.getFont("List.font"), Font.BOLD, 1f)
		};

		// The base fonts come from UIManager.getFont, which reads the defaults active when this
		// method runs rather than the table being built here. During UIManager.setLookAndFeel
		// those can still be the previous look-and-feel's fonts or developer overrides. A null
		// base font is passed on to Shade.deriveFont as is.
		table.putDefaults(uiDefaults);

		// Resource images
		uiDefaults = new Object[]
		{
			"ActionBar.optionsIcon", Shade.getIcon("btn_options_GLBL_00.png"),
			"ActionBar.optionsRolloverIcon", Shade.getIcon("btn_options_GLBL_01.png"),
			"ActionBar.optionsPressedIcon", Shade.getIcon("btn_options_GLBL_01.png"),
			"Audio.activityIcon", Shade.getIcon("icon_audio_active.png"),
			"Audio.lowLagIcon", Shade.getIcon("icon_audio_band_yellow.png"),
			"Audio.highLagIcon", Shade.getIcon("icon_audio_band_red.png"),
			"Audio.permissionGrantedIcon", Shade.getIcon("icon_audioPermission_on.png"),
			"Audio.permissionGrantedRolloverIcon", Shade.getIcon("icon_audioPermission_rollover.png"),
			"Audio.permissionRevokedIcon", Shade.getIcon("icon_audioPermission_off.png"),
			"Audio.permissionRevokedRolloverIcon", Shade.getIcon("icon_audioPermission_rollover_x.png"),
			"Audio.permissionGrantedBridgeIcon", Shade.getIcon("icon_dial_in_active.png"),
			"Audio.permissionRevokedBridgeIcon", Shade.getIcon("icon_dial_in_bridge_off.png"),
			"Audio.permissionGrantedPhoneModeIcon", Shade.getIcon("icon_dial_in_on.png"),
			"Audio.permissionRevokedPhoneModeIcon", Shade.getIcon("icon_dial_in_off.png"),
			"Audio.microphoneLevelIcon", Shade.getIcon("icon_LEVEL_mic.png"),
			"Audio.speakerLevelIcon", Shade.getIcon("icon_LEVEL_talk.png"),
			"Caption.activityIcon", Shade.getIcon("icon_cc_active.png"),
			"Caption.lowLagIcon", Shade.getIcon("icon_cc__yellow.png"),
			"Caption.highLagIcon", Shade.getIcon("icon_cc_band_red.png"),
			"Caption.permissionGrantedIcon", Shade.getIcon("icon_cc_Permission_on.png"),
			"Caption.permissionRevokedIcon", Shade.getIcon("icon_cc_Permission_off.png"),
			"Chat.activityIcon", Shade.getIcon("icon_chat_active.png"),
			"Chat.lowLagIcon", Shade.getIcon("icon_chat_band_yellow.png"),
			"Chat.highLagIcon", Shade.getIcon("icon_chat_band_red.png"),
			"Chat.permissionGrantedIcon", Shade.getIcon("icon_chatPermission_on.png"),
			"Chat.permissionGrantedRolloverIcon", Shade.getIcon("icon_chatPermission_rollover.png"),
			"Chat.permissionRevokedIcon", Shade.getIcon("icon_chatPermission_off.png"),
			"Chat.permissionRevokedRolloverIcon", Shade.getIcon("icon_chatPermission_rollover_x.png"),
			"Chat.emoticonIcon", Shade.getIcon("emoticonButton.png"),
			"Chat.emoticonRolloverIcon", Shade.getIcon("emoticonButtonRollover.png"),
			"Chat.groupChatIcon", Shade.getIcon("GroupChatIcon.png"),
			"Chat.privateChatIcon", Shade.getIcon("PrivateChatIcon.png"),
			"AudioVideoButton.leftIcon", Shade.getIcon("btn_custom_lftEnd_00.png"),
			"AudioVideoButton.centerIcon", Shade.getIcon("btn_custom_middle_00.png"),
			"AudioVideoButton.rightIcon", Shade.getIcon("btn_custom_rtEnd_00.png"),
			"AudioVideoButton.leftSelectedIcon", Shade.getIcon("btn_custom_lftEnd_02.png"),
			"AudioVideoButton.centerSelectedIcon", Shade.getIcon("btn_custom_middle_02.png"),
			"AudioVideoButton.rightSelectedIcon", Shade.getIcon("btn_custom_rtEnd_02.png"),
			"AudioVideoButton.leftRolloverIcon", Shade.getIcon("btn_custom_lftEnd_01.png"),
			"AudioVideoButton.centerRolloverIcon", Shade.getIcon("btn_custom_middle_01.png"),
			"AudioVideoButton.rightRolloverIcon", Shade.getIcon("btn_custom_rtEnd_01.png"),
			"HotKey.invalidIcon", Shade.getIcon("icon_hotkey_invalid.png"),
			"HotKey.validIcon", Shade.getIcon("icon_hotkey_valid.png"),
			"Invite.inviteIcon", Shade.getIcon("icon_INVITE_invite.png"),
			"Participant.defaultParticipantIcon", Shade.getIcon("profile_img.png"),
			"Participant.handRaisedIcon", Shade.getIcon("icon_handraise.png"),
			"Participant.awayIcon", Shade.getIcon("away2-12.png"),
			"Polling.yesIcon", Shade.getIcon("icon_poll_check.png"),
			"Polling.noIcon", Shade.getIcon("icon_poll_X.png"),
			"Polling.aIcon", Shade.getIcon("icon_poll_a.png"),
			"Polling.bIcon", Shade.getIcon("icon_poll_b.png"),
			"Polling.cIcon", Shade.getIcon("icon_poll_c.png"),
			"Polling.dIcon", Shade.getIcon("icon_poll_d.png"),
			"Polling.eIcon", Shade.getIcon("icon_poll_e.png"),
			"React.smilingIcon", Shade.getIcon("icon_smileyface_small.png"),
			"React.laughterIcon", Shade.getIcon("icon_LOL_small.png"),
			"React.applauseIcon", Shade.getIcon("icon_applause_small.png"),
			"React.confusionIcon", Shade.getIcon("icon_confused_small.png"),
			"React.approvalIcon", Shade.getIcon("icon_approve_small.png"),
			"React.disapprovalIcon", Shade.getIcon("icon_disapprove_small.png"),
			"React.fasterIcon", Shade.getIcon("icon_speedUp_small.png"),
			"React.slowerIcon", Shade.getIcon("icon_slowDown_small.png"),
			"Room.collapsedIcon", Shade.getIcon("arrow_right.png"),
			"Room.currentCollapsedIcon", Shade.getIcon("arrow_right_white.png"),
			"Room.currentExpandedIcon", Shade.getIcon("arrow_down_white.png"),
			"Room.expandedIcon", Shade.getIcon("arrow_down.png"),
			"ScreenSharing.activityIcon", Shade.getIcon("icon_screenshare_active.png"),
			"ScreenSharing.lowLagIcon", Shade.getIcon("icon_screenshare_band_yellow.png"),
			"ScreenSharing.highLagIcon", Shade.getIcon("icon_screenshare_band_red.png"),
			"ScreenSharing.permissionGrantedIcon", Shade.getIcon("icon_scrnsharePermission_on.png"),
			"ScreenSharing.permissionGrantedRolloverIcon", Shade.getIcon("icon_scrnsharePermission_rollover.png"),
			"ScreenSharing.permissionRevokedIcon", Shade.getIcon("icon_scrnsharePermission_off.png"),
			"ScreenSharing.permissionRevokedRolloverIcon", Shade.getIcon("icon_scrnsharePermission_rollover_x.png"),
			"Setup.activityIcon", Shade.getIcon("icon_audio_setup.png"),
			"SideBar.collapsedIcon", Shade.getIcon("icon_triangle_up_00.png"),
			"SideBar.collapsedRolloverIcon", Shade.getIcon("icon_triangle_up_01.png"),
			"SideBar.closeIcon", Shade.getIcon("btn_closeWindow_00.png"),
			"SideBar.closeRolloverIcon", Shade.getIcon("btn_closeWindow_01.png"),
			"SideBar.expandedIcon", Shade.getIcon("icon_triangle_down_00.png"),
			"SideBar.expandedRolloverIcon", Shade.getIcon("icon_triangle_down_01.png"),
			"SideBar.newMessageIcon", Shade.getIcon("TabNewMessageIcon.png"),
			"SideBar.optionsIcon", Shade.getIcon("btn_options_GLBL_00.png"),
			"SideBar.optionsPressedIcon", Shade.getIcon("btn_options_GLBL_01.png"),
			"SideBar.deviceIconMobile", Shade.getIcon("icon_mobile.png"),
			"SideBar.deviceIconTablet", Shade.getIcon("icon_tablet.png"),
			"SideBar.tabCloseIcon", Shade.getIcon("TabCloseIcon.png"),
			"SideBar.tabOverflowIcon", Shade.getIcon("TabOverflowIcon.png"),
			"Telephony.activityIcon", Shade.getIcon("icon_dial_in_active.png"),
			"Telephony.lowLagIcon", Shade.getIcon("icon_dial_in_band_yellow.png"),
			"Telephony.highLagIcon", Shade.getIcon("icon_dial_in_band_red.png"),
			"TopBar.infoIcon", Shade.getIcon("btn_info_00.png"),
			"TopBar.screenSharingModeIcon", Shade.getIcon("btn_mode_scrnShare_00.png"),
			"TopBar.screenSharingModeRolloverIcon", Shade.getIcon("btn_mode_scrnShare_01.png"),
			"TopBar.screenSharingModeSelectedIcon", Shade.getIcon("btn_mode_scrnShare_02.png"),
			"TopBar.screenSharingModeDisabledIcon", Shade.getIcon("btn_mode_scrnShare_00x.png"),
			"TopBar.screenSharingModeDisabledSelectedIcon", Shade.getIcon("btn_mode_scrnShare_02x.png"),
			"TopBar.separatorColor", new Color(0xAAAAAA),
			"TopBar.webTourModeIcon", Shade.getIcon("btn_mode_web_00.png"),
			"TopBar.webTourModeRolloverIcon", Shade.getIcon("btn_mode_web_01.png"),
			"TopBar.webTourModeSelectedIcon", Shade.getIcon("btn_mode_web_02.png"),
			"TopBar.webTourModeDisabledIcon", Shade.getIcon("btn_mode_web_00x.png"),
			"TopBar.webTourModeDisabledSelectedIcon", Shade.getIcon("btn_mode_web_02x.png"),
			"TopBar.whiteboardModeIcon", Shade.getIcon("btn_mode_wtBrd_00.png"),
			"TopBar.whiteboardModeRolloverIcon", Shade.getIcon("btn_mode_wtBrd_01.png"),
			"TopBar.whiteboardModeSelectedIcon", Shade.getIcon("btn_mode_wtBrd_02.png"),
			"TopBar.whiteboardModeDisabledIcon", Shade.getIcon("btn_mode_wtBrd_00x.png"),
			"TopBar.whiteboardModeDisabledSelectedIcon", Shade.getIcon("btn_mode_wtBrd_02x.png"),
			"Video.activityIcon", Shade.getIcon("icon_video_active.png"),
			"Video.lowLagIcon", Shade.getIcon("icon_video_band_yellow.png"),
			"Video.highLagIcon", Shade.getIcon("icon_video_band_red.png"),
			"Video.permissionGrantedIcon", Shade.getIcon("icon_videoPermission_on.png"),
			"Video.permissionGrantedRolloverIcon", Shade.getIcon("icon_videoPermission_rollover.png"),
			"Video.permissionRevokedIcon", Shade.getIcon("icon_videoPermission_off.png"),
			"Video.permissionRevokedRolloverIcon", Shade.getIcon("icon_videoPermission_rollover_x.png"),
			"WebTour.activityIcon", Shade.getIcon("icon_webshare_active.png"),
			"WebTour.lowLagIcon", Shade.getIcon("icon_webshare_band_yellow.png"),
			"WebTour.highLagIcon", Shade.getIcon("icon_webshare_band_red.png"),
			"WebTour.permissionGrantedIcon", Shade.getIcon("icon_webPermission_on.png"),
			"WebTour.permissionGrantedRolloverIcon", Shade.getIcon("icon_webPermission_rollover.png"),
			"WebTour.permissionRevokedIcon", Shade.getIcon("icon_webPermission_off.png"),
			"WebTour.permissionRevokedRolloverIcon", Shade.getIcon("icon_webPermission_rollover_x.png"),
			"Whiteboard.activityIcon", Shade.getIcon("icon_annotate_active.png"),
			"Whiteboard.lowLagIcon", Shade.getIcon("icon_annotate_band_yellow.png"),
			"Whiteboard.highLagIcon", Shade.getIcon("icon_annotate_band_red.png"),
			"Whiteboard.permissionGrantedIcon", Shade.getIcon("icon_annotPermission_on.png"),
			"Whiteboard.permissionGrantedRolloverIcon", Shade.getIcon("icon_annotPermission_rollover.png"),
			"Whiteboard.permissionRevokedIcon", Shade.getIcon("icon_annotPermission_off.png"),
			"Whiteboard.permissionRevokedRolloverIcon", Shade.getIcon("icon_annotPermission_rollover_x.png")
		};

		// Under the UIDefaults rules, any pair whose value is null removes that key from the table
		// instead of storing it; putDefaults fires one "UIDefaults" property change per call. The
		// image group also holds one color, TopBar.separatorColor, which putDefaults treats like
		// any other value.
		table.putDefaults(uiDefaults);

		// Kept in a separate group but goes through the same Shade.getIcon lookup as the image
		// group above.
		uiDefaults = new Object[]
		{
			"AudioAlerts.playSound", Shade.getIcon("icon_play_sound.png")
		};

		// Written after the earlier groups, so if this key also appeared in one of them, this
		// value would replace the earlier one.
		table.putDefaults(uiDefaults);

		// These values come from Shade.getFullResourcePath rather than Shade.getIcon, so code
		// reading any Chat.*Emoticon key must handle that method's return type instead of an icon.
		// Each key names its own file, and several key names differ from their file names
		// (Chat.evilEmoticon uses ChatEvilGrinEmoticon.png), so edits must be checked against the
		// file name, not the key.
		uiDefaults = new Object[]
		{
			"Chat.smileyEmoticon", Shade.getFullResourcePath("ChatSmileyEmoticon.png"),
			"Chat.winkEmoticon", Shade.getFullResourcePath("ChatWinkEmoticon.png"),
			"Chat.tongueEmoticon", Shade.getFullResourcePath("ChatTongueEmoticon.png"),
			"Chat.sadEmoticon", Shade.getFullResourcePath("ChatSadEmoticon.png"),
			"Chat.surprisedEmoticon", Shade.getFullResourcePath("ChatSurprisedEmoticon.png"),
			"Chat.eyeRollEmoticon", Shade.getFullResourcePath("ChatRollEyesEmoticon.png"),
			"Chat.coolEmoticon", Shade.getFullResourcePath("ChatCoolEmoticon.png"),
			"Chat.grinEmoticon", Shade.getFullResourcePath("ChatGrinEmoticon.png"),
			"Chat.cryingEmoticon", Shade.getFullResourcePath("ChatCryingEmoticon.png"),
			"Chat.confusedEmoticon", Shade.getFullResourcePath("ChatConfusedEmoticon.png"),
			"Chat.angryEmoticon", Shade.getFullResourcePath("ChatAngryEmoticon.png"),
			"Chat.evilEmoticon", Shade.getFullResourcePath("ChatEvilGrinEmoticon.png"),
			"Chat.kissEmoticon", Shade.getFullResourcePath("ChatKissEmoticon.png"),
			"Chat.heartEmoticon", Shade.getFullResourcePath("ChatHeartEmoticon.png"),
			"Chat.brokenHeartEmoticon", Shade.getFullResourcePath("ChatHeartbrokenEmoticon.png"),
			"Chat.lightningEmoticon", Shade.getFullResourcePath("ChatLightningEmoticon.png"),
			"Chat.reportEmoticon", Shade.getFullResourcePath("ChatReportEmoticon.png"),
			"Chat.emailEmoticon", Shade.getFullResourcePath("ChatEmailEmoticon.png"),
			"Chat.openBookEmoticon", Shade.getFullResourcePath("ChatBookOpenEmoticon.png"),
			"Chat.bookEmoticon", Shade.getFullResourcePath("ChatBookEmoticon.png"),
			"Chat.chartEmoticon", Shade.getFullResourcePath("ChatChartEmoticon.png"),
			"Chat.clockEmoticon", Shade.getFullResourcePath("ChatClockEmoticon.png"),
			"Chat.coffeeEmoticon", Shade.getFullResourcePath("ChatCupEmoticon.png"),
			"Chat.birthdayEmoticon", Shade.getFullResourcePath("ChatCakeEmoticon.png"),
			"Chat.telephoneEmoticon", Shade.getFullResourcePath("ChatTelephoneEmoticon.png"),
			"Chat.televisionEmoticon", Shade.getFullResourcePath("ChatTelevisionEmoticon.png"),
			"Chat.musicEmoticon", Shade.getFullResourcePath("ChatMusicEmoticon.png"),
			"Chat.computerEmoticon", Shade.getFullResourcePath("ChatComputerEmoticon.png"),
			"Chat.iPodEmoticon", Shade.getFullResourcePath("ChatiPodEmoticon.png"),
			"Chat.gameEmoticon", Shade.getFullResourcePath("ChatGameEmoticon.png"),
			"Chat.webcamEmoticon", Shade.getFullResourcePath("ChatWebcamEmoticon.png"),
			"Chat.batEmoticon", Shade.getFullResourcePath("ChatBatEmoticon.png"),
			"Chat.manEmoticon", Shade.getFullResourcePath("ChatManEmoticon.png"),
			"Chat.womanEmoticon", Shade.getFullResourcePath("ChatWomanEmoticon.png"),
			"Chat.groupEmoticon", Shade.getFullResourcePath("ChatGroupEmoticon.png"),
			"Chat.creditEmoticon", Shade.getFullResourcePath("ChatCreditEmoticon.png"),
			"Chat.moneyEmoticon", Shade.getFullResourcePath("ChatMoneyEmoticon.png"),
			"Chat.alertEmoticon", Shade.getFullResourcePath("ChatErrorEmoticon.png"),
			"Chat.eyeEmoticon", Shade.getFullResourcePath("ChatEyeEmoticon.png"),
			"Chat.carEmoticon", Shade.getFullResourcePath("ChatCarEmoticon.png"),
			"Chat.maleEmoticon", Shade.getFullResourcePath("ChatMaleEmoticon.png"),
			"Chat.femaleEmoticon", Shade.getFullResourcePath("ChatFemaleEmoticon.png"),
			"Chat.soccerEmoticon", Shade.getFullResourcePath("ChatSoccerEmoticon.png"),
			"Chat.footballEmoticon", Shade.getFullResourcePath("ChatFootballEmoticon.png"),
			"Chat.basketballEmoticon", Shade.getFullResourcePath("ChatBasketballEmoticon.png"),
			"Chat.8BallEmoticon", Shade.getFullResourcePath("Chat8BallEmoticon.png"),
			"Chat.houseEmoticon", Shade.getFullResourcePath("ChatHouseEmoticon.png"),
			"Chat.sleepEmoticon", Shade.getFullResourcePath("ChatSleepEmoticon.png"),
			"Chat.thumbsDownEmoticon", Shade.getFullResourcePath("ChatThumbDownEmoticon.png"),
			"Chat.thumbsUpEmoticon", Shade.getFullResourcePath("ChatThumbUpEmoticon.png"),
			"Chat.sunEmoticon", Shade.getFullResourcePath("ChatSunEmoticon.png"),
			"Chat.cloudEmoticon", Shade.getFullResourcePath("ChatCloudyEmoticon.png"),
			"Chat.rainEmoticon", Shade.getFullResourcePath("ChatRainEmoticon.png"),
			"Chat.snowEmoticon", Shade.getFullResourcePath("ChatSnowEmoticon.png"),
			"Chat.rainbowEmoticon", Shade.getFullResourcePath("ChatRainbowEmoticon.png"),
			"Chat.starEmoticon", Shade.getFullResourcePath("ChatStarEmoticon.png")
		};

		// This is the last write to the table; no group after it can replace these emoticon
		// entries.
		table.putDefaults(uiDefaults);

		// Returns the delegate's own table object with the entries above added, not a separate
		// copy made here. UIManager installs it as the look-and-feel defaults layer, beneath the
		// developer entries set in the static block.
		return table;
	}
}
