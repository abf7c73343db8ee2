/*
 * Plugs a shared calculator into the groupware module framework and keeps its show or hide state
 * in step across clients. The constructor builds a menu check item, a toolbar toggle and an
 * access-info column. The configure methods attach a CalculatorBean. Both controls funnel into
 * changeState, which applies visibility, syncs the controls and tooltip, and publishes
 * "calculatorVisible" on the client list when this client is the chair. propertyChange applies
 * lock, visibility and chair changes from the client list on the Swing thread. changeState and
 * propertyChange rely on client and clients, which only configure(Client, Frame) sets.
 */
package com.dormelio.groupware.calculator.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.AccessInfoColumn;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

public class CalculatorModule
  extends ModuleAdapter implements ItemListener, PropertyChangeListener
{
  private I18n i18n = I18n.create(this);

  private ImageIcon             hdr         = null;
  private ImageIcon             access      = null;
  private ImageIcon             active      = null;
  private ImageIcon             activeOff   = null;
  private ImageIcon             tool        = null;
  private ImageIcon             lock        = null;

  private JCheckBoxMenuItem     toolMnu     = null;

  private JToggleButton         toolBtn     = null;

  private ClientList            clients     = null;
  private Client                client      = null;

  public CalculatorModule()
  {
    super("Calculator");

    VersionManager.getInstance().registerComponent(this);

    registerModuleType(6);
    registerTitleAndMnemonic(i18n.getString(StringsProperties.CALCULATORMODULE_TITLE));

    hdr        = i18n.getIcon("CalculatorModule.headerIcon");
    access     = i18n.getIcon("CalculatorModule.accessIcon");
    active     = i18n.getIcon("CalculatorModule.activeIcon");
    activeOff  = i18n.getIcon("CalculatorModule.activeOffIcon");
    tool       = i18n.getIcon("CalculatorModule.toolIcon");
    lock       = i18n.getIcon("CalculatorModule.lockIcon");

    toolMnu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.CALCULATORMODULE_SHOWMENU));
    toolBtn = new JToggleButton(tool);

    // The column binds the "calculatorAccess" and "calculatorActive" properties; the header
    // tooltip gets separate texts for its false and true flag variants.
    AccessInfoColumn column = new AccessInfoColumn(i18n.getString(StringsProperties.CALCULATORMODULE_COLUMNDESCRIPTION),
      hdr, "calculatorAccess", "calculatorActive", 80);
    column.setKey("CalculatorColumn");
    column.setIcons(null, access, active, activeOff, hdr);
    column.setHeaderTooltip(i18n.getString(StringsProperties.CALCULATORMODULE_COLUMNTOOLTIP),
    false);
    column.setHeaderTooltip(i18n.getString(StringsProperties.CALCULATORMODULE_COLUMNTOOLTIPCHAIR),
    true);

    // The menu item reacts to actions and reads its own selection, while the toggle reports item
    // events through itemStateChanged; both end in changeState.
    toolMnu.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          changeState(toolMnu.isSelected());
        }
      });
    toolBtn.addItemListener(this);
    toolBtn.setToolTipText(i18n.getString(StringsProperties.CALCULATORMODULE_SHOWTIP));
    toolBtn.setPreferredSize(new Dimension(28, 28));

    registerIcon(access);
    registerUserInfoColumn(column);

    registerInterfaceItem(1, 1, toolMnu);
  }

  public void configure()
  {
    setBean(new CalculatorBean());
  }

  /**
   * Keeps the client and its client list for changeState and propertyChange, then subscribes to
   * four client-list properties that unconfigure removes again.
   */
  public void configure(Client theClient,
  Frame top)
  {
    client = theClient;
    clients = client.getClientList();
    CalculatorBean calcBean = new CalculatorBean();
    calcBean.setAppFrame(top);
    calcBean.setClient(client);
    setBean(calcBean);

    clients.addPropertyChangeListener("calculatorLocked", this);
    clients.addPropertyChangeListener("calculatorVisible", this);
    clients.addPropertyChangeListener("calculatorShared", this);
    clients.addPropertyChangeListener("chair", this);
  }

  public void unconfigure()
  {
    // clients stays null when only the no-argument configure ran, so there are no listeners to
    // remove.
    if (clients != null)
    {
      clients.removePropertyChangeListener("calculatorLocked", this);
      clients.removePropertyChangeListener("calculatorVisible", this);
      clients.removePropertyChangeListener("calculatorShared", this);
      clients.removePropertyChangeListener("chair", this);
    }
  }

  public void itemStateChanged(ItemEvent e)
  {
    // SELECTED means show, and any other change means hide.
    boolean show = e.getStateChange() == e.SELECTED;
    changeState(show);
  }

  private void changeState(boolean show)
  {
    Chair chair = ChairProtocol.getChair(client);
    // The shared value is read before the change, so the comparison at the end can skip a publish
    // that would change nothing.
    boolean visible = clients.getProperty("calculatorVisible", false);
    visibilityItemStateChanged(show);
    // Reads back the visibility that actually took effect, so the controls mirror the result
    // rather than the request. Calling setSelected only on a mismatch matters: selecting the
    // toggle fires an item event that re-enters changeState, and that nested call finds the states
    // already equal and stops.
    show = isVisible();
    if(toolMnu.isSelected() != show)
      toolMnu.setSelected(show);
    if (toolBtn.isSelected() != show)
      toolBtn.setSelected(show);
    String tip;
    if (show)
      tip = i18n.getString(StringsProperties.CALCULATORMODULE_HIDETIP);
    else
      tip = i18n.getString(StringsProperties.CALCULATORMODULE_SHOWTIP);
    toolBtn.setToolTipText(tip);
    // For example, if the chair shows the calculator while the shared value is false, it sets
    // "calculatorVisible" to true, which reaches the other clients' propertyChange.
    if (chair.isMe() && show != visible)
      clients.setProperty("calculatorVisible", show);
  }

  @Override
  public void propertyChange(PropertyChangeEvent e)
  {
    String name = e.getPropertyName();
    // "calculatorShared" is subscribed in configure but is not listed here, so it goes to the
    // superclass handler.
    if (name.equals("calculatorLocked") ||
    name.equals("calculatorVisible") ||
    name.equals("chair"))
    {
      // Values are read when the event arrives and handed to LockedUI as a snapshot, so the Swing
      // thread works on consistent state.
      boolean locked = clients.getProperty("calculatorLocked", false);
      boolean visible = clients.getProperty("calculatorVisible", false);
      Chair chair = ChairProtocol.getChair(client);

      class LockedUI implements Runnable
      {
        private boolean locked;
        private boolean visible;
        private boolean chair;

        public LockedUI(boolean isLocked,
        boolean isVisible,
        boolean isChair)
        {
          locked = isLocked;
          visible = isVisible;
          chair = isChair;
        }

        public void run()
        {
          // While locked, each client is forced to follow the shared visibility; unlocked, each
          // user chooses freely.
          if (locked)
          {
            if (toolMnu.isSelected() != visible)
            {
              toolMnu.setSelected(visible);
              changeState(visible);
            }
          }
          // The controls are disabled only when the calculator is locked and this client is not
          // the chair.
          toolMnu.setEnabled(!locked || chair);
          toolBtn.setEnabled(!locked || chair);

          // Only the chair gets the bean's lock menu item; it is removed again when this client
          // stops being the chair.
          if (chair)
          {
            app.addInterfaceItem(CalculatorModule.this, 1,
            3, ((CalculatorBean)getBean()).getLockMenuItem());
          }
          else
          {
            app.removeInterfaceItem(CalculatorModule.this, 1,
            3, ((CalculatorBean)getBean()).getLockMenuItem());
          }

          if (locked)
            toolBtn.setIcon(lock);
          else
            toolBtn.setIcon(tool);
        }
      }
      SwingRunnerSupport.invokeLater(new LockedUI(locked, visible, chair.isMe()));
    }
    else
    {
      super.propertyChange(e);
    }
  }

  public boolean requestClose()
  {
    // A disabled menu item means locked and not chair, so closing is refused; otherwise the
    // calculator is hidden and closing is allowed.
    if (toolMnu.isEnabled())
    {
      visibilityItemStateChanged(false);
      changeState(false);
      return (true);
    }
    return (false);
  }

}
