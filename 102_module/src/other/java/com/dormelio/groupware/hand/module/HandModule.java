package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.jinx.Client;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

/**
 * Hand-raising module. Its column and away menu item are shown only while the client list has a
 * "hand.count" property.
 */
public class HandModule extends ModuleAdapter
  implements PropertyChangeListener
{
  /**
   * The information column
   */
  private ParticipantInfoColumn col = null;

  /**
   * The relevant I18n object
   */
  private I18n i18n = new I18n(this);

  private boolean away = false;

  /**
   * Creates a new HandModule object.
   */
  public HandModule()
  {
    super("Hand");
    VersionManager.getInstance().registerComponent(this);
    registerModuleType(2);
    registerTitle(i18n.getString("HandModule.title"));
  }


  /**
   * Creates the hand bean without a client.
   */
  public void configure()
  {
    setBean(new HandBean());
  }


  /**
   * Creates the hand bean and the information column for the given client.
   *
   * @param client the client the bean works with.
   * @param top    the top-level application frame.
   */
  public void configure(Client client, Frame top)
  {
    HandBean hand = new HandBean();
    hand.setAppFrame(top);
    hand.setClient(client);

    setBean(hand);
    col = new HandInfoColumn(hand.getChannel());

    // Registered after col is created, because propertyChange adds and removes col.
    client.getClientList().addPropertyChangeListener("hand.count", this);
  }


  /**
   * Starts the bean running.
   */
  public void start()
  {
    HandBean hand = (HandBean)getBean();
    hand.start();
  }


  public void propertyChange(PropertyChangeEvent e)
  {
    HandBean hb = (HandBean)getBean();
    JMenuItem am = hb.getAwayMenu();

    // A null old value means "hand.count" just appeared; a null new value means it was removed.
    // Changes between two non-null values do nothing.
    if (e.getOldValue() == null)
    {
      // Add the participant column.
      super.app.addColumn(this, col);
      super.app.setModuleVisible(this, true);

      // Insert away menu item into the menu.
      if (am != null)
        super.app.addInterfaceItem(this, 1, 8, am);
    }
    else if (e.getNewValue() == null)
    {
      // Remove the participant column.
      super.app.removeColumn(this, col);
      super.app.setModuleVisible(this, false);

      // Remove the away menu item from the menu.
      if (am != null)
        super.app.removeInterfaceItem(this, 1, 8, am);
    }
  }
}
