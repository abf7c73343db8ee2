package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.Connection;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

/**
 * The application module for providing the layer over top the hand bean for
 * actual use by the application.
 */
public class HandModule
    extends ModuleAdapter
    implements PropertyChangeListener
{
    /**
     * The column used by this module.
     */
    private ParticipantInfoColumn col = null;

    /**
     * Internationalization support object.
     */
    private I18n i18n = new I18n(this);

    /**
     * The state for whether the client is away or not.
     */
    private boolean away = false;

    /**
     * Use this constructor which stores the name of this module.
     */
    public HandModule()
    {
	super("Hand");

	VersionManager.getInstance().registerComponent(this);

	registerModuleType(2);

	registerTitle(i18n.getString("HandModule.title"));
    }

    /**
     * Configure the module.
     */
    public void configure()
    {
        // Sets a bare bean with no frame or client, and no column is created.
        setBean(new HandBean());
    }

    /**
     * Configures this module based on a given client satisfying the client
     * module interface.
     *
     * @param  client    client to attach to as a module
     * @param  top       main application frame
     */
    public void configure(Client client, Frame top) {

        HandBean hand = new HandBean();
        hand.setAppFrame(top);
        hand.setClient(client);
        super.setBean(hand);

        // The column sends its click events through this bean's channel. The module then listens
        // only for the client list's hand count.
        col = new HandInfoColumn(hand.getChannel());

        ((Connection)client).getClientList().
                            addPropertyChangeListener("hand.count",
                                                      this);
    }

    /**
     * Provide the start method for the module which is run once the module has
     * been configured and is scheduled for usage.
     */
    public void start()
    {
        // Assumes a configure method has already set a HandBean, so start must follow configure.
        HandBean hand = (HandBean) super.getBean();
        hand.start();
    }

    /**
     * Shows the column and away menu when the hand count property appears on
     * the client list, and removes them when it goes away.
     *
     * @param  e    property change of the client list's hand count
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        HandBean hb = (HandBean)super.getBean();
        JMenuItem am = hb.getAwayMenu();

        // A null old value means the hand count just appeared, so the column and menu are shown. A
        // null new value means it went away. A change between two non-null values does nothing.
        if (e.getOldValue() == null) {
            super.app.addColumn(this, col);
            super.app.setModuleVisible(this, true);

            // The away menu may be absent. It is added and removed with the same arguments, so
            // removal undoes the addition.
            if (am != null) {
                super.app.addInterfaceItem(this, 1,
                                           8, am);
            }
        } else if (e.getNewValue() == null) {
            super.app.removeColumn(this, col);
            super.app.setModuleVisible(this, false);

            if (am != null) {
                super.app.removeInterfaceItem(this, 1,
                                              8, am);
            }
        }
    }
}
