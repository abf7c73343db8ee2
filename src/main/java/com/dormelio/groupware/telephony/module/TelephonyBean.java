/*
 * Shows the telephony connection state as a status icon, plus an action button that is only on the
 * panel for a moderator. State changes, the configured flag and the moderator flag arrive through
 * setters. Each setter stores a new value and queues the shared updater, which redraws the icons,
 * tooltips and button from those three values. Clicking the button asks the injected
 * TelephonyModule to set up, connect or disconnect, depending on the state and on whether Shift is
 * held.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.groupware.telephony.TelephonyFlags;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TelephonyBean extends JPanel
	implements ActionListener {

	private I18n i18n =
		I18n.create(this);

	/**
	 * The status fields are volatile so that update() sees values written by whichever thread
	 * called the setters.
	 */
	private volatile int state;
	private volatile boolean configured;
	private volatile boolean moderator;

	private JLabel telStatus;
	private Icon connectingIcon;
	private Icon connectedIcon;
	private Icon disconnectedIcon;

	private JButton telBtn;
	private Component spacer;
	private Icon connectIcon;
	private Icon disconnectIcon;
	private Icon configureIcon;

	/**
	 * A single Runnable that is reused for every queued redraw and calls update().
	 */
	private Runnable updater;

    private Provider<TelephonyModule> moduleProvider;

	@Inject
    public TelephonyBean()
	{

		super();

		// 1 = disconnected
		this.state = 1;
		this.configured = false;
		this.moderator = false;

		this.telStatus = new JLabel();
		this.connectingIcon = null;
		this.connectedIcon = null;
		this.disconnectedIcon = null;

		this.telBtn = new RollOverButton();
		this.spacer = null;
		this.connectIcon = null;
		this.disconnectIcon = null;
		this.configureIcon = null;

		setLayout(new BorderLayout());
		add(telStatus, BorderLayout.WEST);

		connectingIcon = i18n.getIcon("TelephonyBean.connectingIcon");
		connectedIcon = i18n.getIcon("TelephonyBean.connectedIcon");
		disconnectedIcon = i18n.getIcon("TelephonyBean.disconnectedIcon");

		connectIcon = i18n.getIcon("TelephonyBean.connectIcon");
		disconnectIcon = i18n.getIcon("TelephonyBean.disconnectIcon");
		configureIcon = i18n.getIcon("TelephonyBean.configureIcon");

		// The status label's width is the wider of the connecting and connected icons, for example
		// 20 when they are 16 and 20 wide. Its height comes from the connecting icon.
		int w = connectingIcon.getIconWidth();
		int h = connectingIcon.getIconHeight();

		if (connectedIcon.getIconWidth() > w) {
			w = connectedIcon.getIconWidth();
		}

		telStatus.setText(null);
		telStatus.setIcon(disconnectedIcon);
		telStatus.setPreferredSize(new Dimension(w, h));


		w = connectIcon.getIconWidth();
		h = connectIcon.getIconHeight();

		if (disconnectIcon.getIconWidth() > w) {
			w = disconnectIcon.getIconWidth();
		}

		if (configureIcon.getIconWidth() > w) {
			w = configureIcon.getIconWidth();
		}

		telBtn.setText(null);
		// The button starts disabled with the configure icon and is not added to the panel until
		// update() runs for a moderator.
		telBtn.setIcon(configureIcon);
		telBtn.setEnabled(false);
		telBtn.setMargin(new Insets(0, 0, 0, 0));
		telBtn.setPreferredSize(new Dimension(w, h));
		telBtn.addActionListener(this);

		// An 8 pixel gap placed between the status icon and the button, and added or removed
		// together with the button.
		spacer = Box.createHorizontalStrut(8);

		updater = new Runnable() {
			public void run()
			{
				update();
			}
		};
	}

    /**
     * Method injection sets the provider after construction; actionPerformed depends on it.
     */
    @Inject
    public void initModululeProvider(Provider<TelephonyModule> module) {
        this.moduleProvider = module;
    }

	boolean isConfigured()
	{
		return configured;
	}

	void setConfigured(boolean value)
	{
		// Setting the same value again is a no-op and queues no redraw.
		if (configured == value) {
			return;
		}

		configured = value;
		SwingRunnerSupport.invokeLater(updater);
	}

	boolean isModerator()
	{
		return moderator;
	}

	void setModerator(boolean value)
	{
		if (moderator == value) {
			return;
		}

		moderator = value;
		SwingRunnerSupport.invokeLater(updater);
	}

	int getState()
	{
		return state;
	}

	void setState(int newState)
	{
		if (state == newState) {
			return;
		}

		// Only 1, 2, 3 and 4 are accepted. update() treats 4, like 1, as disconnected, and
		// actionPerformed does nothing for it.
		if (newState != 1 &&
				newState != 4 &&
				newState != 2 &&
				newState != 3) {
			throw new IllegalArgumentException("Invalid state: " + newState);
		}

		state = newState;
		SwingRunnerSupport.invokeLater(updater);
	}

	private void update()
	{
        if (TelephonyFlags.UPDATE_UI.show()) {
            LogSupport.message(this, "update",
                    "state=" + state + " configured=" + configured + " moderator=" + moderator);
        }

		String tip = null;
		String btnTip = null;
		Icon icon = null;
		Icon btnIcon = null;
		boolean btnEnable = false;

		// 3 = connected, 2 = connecting
		if (state == 3) {
			icon = connectedIcon;
			tip = i18n.getString(StringsProperties.TELEPHONYBEAN_CONNECTEDSTATUSTIP);
			btnIcon = disconnectIcon;
			btnTip = i18n.getString(StringsProperties.TELEPHONYBEAN_DISCONNECTACTIONBTNTIP);
			btnEnable = true;
		}
		else if (state == 2) {
			icon = connectingIcon;
			tip = i18n.getString(StringsProperties.TELEPHONYBEAN_CONNECTINGSTATUSTIP);
			btnIcon = connectingIcon;
			btnTip = null;
			btnEnable = false;
		}
		else {
			icon = disconnectedIcon;
			tip = i18n.getString(StringsProperties.TELEPHONYBEAN_DISCONNECTEDSTATUSTIP);

			if (configured) {
				btnIcon = connectIcon;
				btnTip = i18n.getString(StringsProperties.TELEPHONYBEAN_CONNECTACTIONBTNTIP);
			}
			else {
				btnIcon = configureIcon;
				btnTip = i18n.getString(StringsProperties.TELEPHONYBEAN_CONFIGUREACTIONBTNTIP);
			}

			btnEnable = true;
		}

		telStatus.setIcon(icon);
		telStatus.setToolTipText(tip);

		// The button and spacer are added only if the button is not already a child of this panel,
		// so repeated updates never add them twice.
		if (moderator) {
			if (telBtn.getParent() != this) {
				add(telBtn, BorderLayout.EAST);
				add(spacer, BorderLayout.CENTER);
			}

			telBtn.setVisible(true);
			telBtn.setIcon(btnIcon);
			telBtn.setToolTipText(btnTip);
			telBtn.setEnabled(btnEnable);
		}
		else {
            telBtn.setEnabled(false);
            telBtn.setVisible(false);
            remove(telBtn);
            remove(spacer);
        }
	}

	public void actionPerformed(ActionEvent ev)
	{
		Object src = ev.getSource();

		if (src == telBtn) {
            if (moduleProvider.get() == null) return;

			// Shift-click always opens set-up, whatever the state. A plain click sets up or
			// connects when disconnected, disconnects when connected, and does nothing while
			// connecting.
			boolean shifted = ((ev.getModifiers() & ActionEvent.SHIFT_MASK) != 0);

			if (shifted) {
				moduleProvider.get().doSetUp();
			}
			else if (state == 1) {
				if (!configured) {
                    moduleProvider.get().doSetUp();
				} else {
                    moduleProvider.get().sendConnect();
                }
			}
			else if (state == 3) {
                moduleProvider.get().queryAndDisconnect();
			}
		}
	}
}
