/*
 * Preferences panel for the error-report settings held statically by ExTRA: an email address and a
 * send policy. The framework gets a store snapshot through getStore, fills the widgets from it in
 * populate and writes the widget values back in apply. The combo box shows localized policy
 * descriptions, and two static maps translate between descriptions and policies. Any edit to
 * either field marks the panel modified.
 */
package com.dormelio.classroom.client.app;

import com.dormelio.classroom.client.GeneralPrefsOwner;
import com.dormelio.extra.ExTRA;
import com.dormelio.extra.ExTRA.SendPolicy;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ExtraPrefsPanel extends AbstractPreferencesPanel
{
  private final static I18n i18n = I18n.create(ExtraPrefsPanel.class);
  /**
   * Both maps are filled once in the static block. policyToDesc holds the four localized strings,
   * and descToPolicy is its inverse, so a selected combo item can be turned back into a policy.
   */
  private static Map<String, ExTRA.SendPolicy> descToPolicy = new HashMap<String, ExTRA.SendPolicy>();
  private static Map<ExTRA.SendPolicy, String> policyToDesc = new HashMap<ExTRA.SendPolicy, String>();

  private JLabel emailLabel;
  private JTextField email;
  private JLabel policyLabel;
  private JComboBox policy;

  static
  {
    policyToDesc.put(ExTRA.SendPolicy.UNDEFINED, i18n
      .getString(StringsProperties.EXTRAPREFS_POLICYBLANK));
    policyToDesc.put(ExTRA.SendPolicy.ALWAYS, i18n
      .getString(StringsProperties.EXTRAPREFS_POLICYALWAYS));
    policyToDesc.put(ExTRA.SendPolicy.QUERY, i18n
      .getString(StringsProperties.EXTRAPREFS_POLICYQUERY));
    policyToDesc.put(ExTRA.SendPolicy.NEVER, i18n
      .getString(StringsProperties.EXTRAPREFS_POLICYNEVER));
    for (ExTRA.SendPolicy p : policyToDesc.keySet()) {
      String d = policyToDesc.get(p);
      descToPolicy.put(d, p);
    }
  }

  /**
   * Snapshot of the current ExTRA settings, taken at construction. With temp set, the setters
   * change only the snapshot; otherwise each setter also writes its value through to ExTRA at
   * once.
   */
  class ExTRAStore
  {
    String email;
    SendPolicy policy;
    boolean temp;
    List<ExTRA> extras;

    public ExTRAStore(boolean temp)
    {
      policy = ExTRA.getSendPolicy();
      email = ExTRA.getEmail();
      extras = ExTRA.getHistory();
      this.temp = temp;
    }

    public String getEmail()
    {
      return email;
    }

    public void setEmail(String email)
    {
      this.email = email;
      if (!temp)
        ExTRA.setEmail(email);
    }

    public SendPolicy getPolicy()
    {
      return policy;
    }

    public void setPolicy(SendPolicy policy)
    {
      this.policy = policy;
      if (!temp)
        ExTRA.setSendPolicy(policy);
    }
  }

  @Inject
  public ExtraPrefsPanel(GeneralPrefsOwner owner)
  {
    super(owner, i18n.getString(StringsProperties.EXTRAPREFS_TITLE));

  }

  public boolean hasStore()
  {
    return true;
  }

  /**
   * Returns a new snapshot on every call, so it holds ExTRA's values at that moment.
   */
  public Object getStore(boolean temp)
  {
    return new ExTRAStore(temp);
  }

  protected void createContent()
  {
    setLayout(new GridBagLayout());

    // Line for email address
    emailLabel = new JLabel(i18n.getString(StringsProperties.EXTRAPREFS_EMAILLABEL));
    email = new JTextField();
    email.setEditable(true);
    email.getDocument().addDocumentListener(new DocumentListener()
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
    });

    // Line for send policy
    policyLabel = new JLabel(i18n.getString(StringsProperties.EXTRAPREFS_POLICYLABEL));
    policy = new JComboBox();
    // The items are the description strings in a fixed order, and the combo is not editable, so
    // every selectable value has an entry in descToPolicy.
    policy.addItem(policyToDesc.get(SendPolicy.UNDEFINED));
    policy.addItem(policyToDesc.get(SendPolicy.ALWAYS));
    policy.addItem(policyToDesc.get(SendPolicy.QUERY));
    policy.addItem(policyToDesc.get(SendPolicy.NEVER));
    policy.setEditable(false);
    policy.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        setModified(true);
      }
    });

    // Two rows in a 2x2 grid. The labels in column 0 keep their natural size and are anchored
    // top-right, while the field and the combo in column 1 take all extra space.
    add(emailLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

    add(email, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

    add(policyLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

    add(policy, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

  }

  protected void populate(Object store)
  {
    ExTRAStore real = (ExTRAStore) store;
    policy.setSelectedItem(policyToDesc.get(real.getPolicy()));
    email.setText(real.getEmail());
  }

  protected void apply(Object store)
  {
    // Skips applying when createContent has not yet built the widgets. Otherwise the policy is
    // written before the email, and each follows the store's temp rule.
    if (policy != null) {
      ExTRAStore real = (ExTRAStore) store;
      real.setPolicy(descToPolicy.get((String) policy.getSelectedItem()));
      real.setEmail(email.getText());
    }
  }
}
