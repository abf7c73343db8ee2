package com.dormelio.groupware.video.module;

import com.dormelio.classroom.client.AudioVideoPrefsOwner;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.AccessibleTextSlider;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The preferences panel for the common video camera preferences.
 */
@Singleton
public class VideoCameraSettingsPrefsPanel extends AbstractPreferencesPanel
{
  private static final long serialVersionUID = 1L;

  /** The object for accessing localized strings. */
  private I18n i18n;

  /** The ClassroomModule for video. */
  private VideoModule module = null;

  /** The VideoBean used to read and store the camera preferences. */
  private VideoBean bean = null;

  /** The control allowing the user to choose one of the installed cameras. */
  private JComboBox cameraMenu = null;

  /** The control allowing the user to choose a maximum frame rate. */
  private JSlider maximumFrameRateSlider = null;

  /** The control allowing the user to enable or disable the frame rate display. */
  private JCheckBox displayFrameRateCheckbox = null;

  /** The control allowing the user to enable or disable the user name display. */
  private JCheckBox displayUserNameCheckbox = null;

  /** The control for the disconnect-on-close preference. */
  private JCheckBox disconnectOnCloseCheckbox = null;

  /** The last frame rate chosen in the maxmum frame rate slider control.
  Used to avoid repeated modification notifications while the user is
  playing with the slider. */
  private int lastMaximumFrameRate = -1;

  /**
   Creates a new preferences panel for video camera settings.
   @param owner The preferences dialog owner.
   @param i18n The object for accessing localized strings.
   @param module The ClassroomModule for video.
   */
  @Inject
  public VideoCameraSettingsPrefsPanel(AudioVideoPrefsOwner owner, I18n i18n,
                                       VideoModule module)
  {
    super(owner, i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_TITLE));
    this.i18n = i18n;
    this.module = module;
    // The bean is fetched once here and used for all reads and writes on this panel.
    this.bean = module.getBean();
  }

  /**
   Creates the user interface for this preference panel.
   */
  @Override
  protected void createContent()
  {
    // Placing the grid in NORTH keeps the rows at their preferred height at the top instead of
    // spreading them over the panel.
    setLayout(new BorderLayout());
    JPanel p = new JPanel(new GridBagLayout());
    add(p, BorderLayout.NORTH);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 1.0;
    // gridx 0 with the default relative gridy puts each added component on its own row.
    // Description labels sit at left inset 0, and controls are indented by 24.
    gbc.gridx = 0;
    gbc.insets.top = 0;
    gbc.insets.left = 0;
    MultilineLabel selectCameraLabel =
      new MultilineLabel(i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_SELECTCAMERA_DESCRIPTION));
    p.add(selectCameraLabel, gbc);
    gbc.insets.top = 0;
    gbc.insets.left = 24;
    String[] cameraList = bean.getCameraList();
    cameraMenu = new JComboBox(cameraList);
    selectCameraLabel.setLabelFor(cameraMenu);

    cameraMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        setModified(true);
      }
    });
    p.add(cameraMenu, gbc);
    // A top inset of 24 separates each new description label from the group above it; controls
    // reset the inset to 0.
    gbc.insets.top = 24;
    gbc.insets.left = 0;
    MultilineLabel maximumFrameRateLabel =
      new MultilineLabel(i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_MAXIMUMFRAMERATE_DESCRIPTION));
    p.add(maximumFrameRateLabel, gbc);
    gbc.insets.top = 0;
    gbc.insets.left = 24;
    // The range runs from 0 to the bean's limit. With a limit of 30, labels appear at 0, 5, ...,
    // 30, and snapping to the minor ticks keeps values whole.
    maximumFrameRateSlider =
      new AccessibleTextSlider(0, bean.getMaximumFrameRateLimit());
    maximumFrameRateLabel.setLabelFor(maximumFrameRateSlider);
    maximumFrameRateSlider.setMajorTickSpacing(5);
    maximumFrameRateSlider.setMinorTickSpacing(1);
    maximumFrameRateSlider.setPaintLabels(true);
    maximumFrameRateSlider.setPaintTicks(true);
    maximumFrameRateSlider.setPaintTrack(true);
    maximumFrameRateSlider.setSnapToTicks(true);
    maximumFrameRateSlider.getAccessibleContext().setAccessibleDescription(
        i18n.getString(StringsProperties.FRAMERATE_MAXFRAMERATESLIDERTIP));

    // A frame rate of 0 is not allowed; the slider is pushed back to 1.
    maximumFrameRateSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent ev)
      {
        // Drags and programmatic setValue calls can report the same value more than once;
        // returning here keeps each distinct value from marking the panel modified twice.
        if (maximumFrameRateSlider.getValue() == lastMaximumFrameRate)
        {
          return;
        }
        // The slider range starts at 0 so its ticks and labels line up on multiples of 5, but 0
        // itself is rejected. setValue(1) fires this listener again synchronously, and that nested
        // call records 1 and marks the panel modified.
        if (maximumFrameRateSlider.getValue() == 0)
        {
          maximumFrameRateSlider.setValue(1);
          // By now lastMaximumFrameRate is 1 either because the nested call just stored it or
          // because the slider was already at 1. Either way nothing is left to do. For example, 5
          // to 0 becomes 1 and is marked once; 1 to 0 snaps back to 1 and is not marked at all.
          if (lastMaximumFrameRate == 1)
          {
            return;
          }
        }
        lastMaximumFrameRate = maximumFrameRateSlider.getValue();
        setModified(true);
      }
    });
    p.add(maximumFrameRateSlider, gbc);
    gbc.insets.top = 0;
    gbc.insets.left = 24;
    displayFrameRateCheckbox = new JCheckBox(i18n.getString(
        StringsProperties.VIDEOCAMERASETTINGSPREFS_DISPLAYFRAMERATE_CHECKBOXTEXT));

    displayFrameRateCheckbox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        setModified(true);
      }
    });
    p.add(displayFrameRateCheckbox, gbc);
    gbc.insets.top = 24;
    gbc.insets.left = 0;
    MultilineLabel displayUserNameLabel =
    new MultilineLabel(i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_DISPLAYUSERNAME_DESCRIPTION));
    p.add(displayUserNameLabel, gbc);
    gbc.insets.top = 0;
    gbc.insets.left = 24;
    displayUserNameCheckbox = new JCheckBox(i18n.getString(
        StringsProperties.VIDEOCAMERASETTINGSPREFS_DISPLAYUSERNAME_CHECKBOXTEXT));
    displayUserNameLabel.setLabelFor(displayUserNameCheckbox);
    displayUserNameCheckbox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        setModified(true);
      }
    });
    p.add(displayUserNameCheckbox, gbc);
    gbc.insets.top = 24;
    gbc.insets.left = 0;
    MultilineLabel disconnectOnCloseLabel =
      new MultilineLabel(i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_DISCONNECTONCLOSE_DESCRIPTION));
    p.add(disconnectOnCloseLabel, gbc);
    gbc.insets.top = 0;
    gbc.insets.left = 24;
    disconnectOnCloseCheckbox = new JCheckBox(i18n.getString(
        StringsProperties.VIDEOCAMERASETTINGSPREFS_DISCONNECTONCLOSE_CHECKBOXTEXT));
    disconnectOnCloseLabel.setLabelFor(disconnectOnCloseCheckbox);
    disconnectOnCloseCheckbox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        setModified(true);
      }
    });
    p.add(disconnectOnCloseCheckbox, gbc);
  }

  /**
   Populates the UI elements in this preference panel with their values.
   */
  @Override
  protected void populate(Preferences preferences)
  {
    // Every bean read and write takes the module prefix along with the preferences object.
    String prefix = module.getPrefix();
    String cameraList[] = bean.getCameraList();
    // The list is fetched again on each populate, so items added in createContent are replaced
    // with the bean's current cameras.
    cameraMenu.removeAllItems();
    // setSelectedIndex throws for any index other than -1 when the combo box is empty, so an empty
    // camera list leaves the menu blank with nothing selected.
    if (cameraList.length > 0)
    {
      for (int i = 0; i < cameraList.length; i++)
        cameraMenu.addItem(cameraList[i]);
      cameraMenu.setSelectedIndex(bean.getPreferredCameraIndex(prefix, preferences));
    }
    maximumFrameRateSlider.setValue(bean.getPreferredMaximumFrameRate(prefix,
                                                                      preferences));
    displayFrameRateCheckbox.setSelected(bean.getPreferredDisplayFrameRate(prefix,
        preferences));
    displayUserNameCheckbox.setSelected(bean.getPreferredDisplayUserName(prefix,
                                                                           preferences));
    disconnectOnCloseCheckbox.setSelected(bean.getPreferredDisconnectOnClose(
        prefix,
        preferences));
  }

  /**
   Updates the preferences with the values selected in the UI elements
   of this preference panel.
   */
  @Override
  protected void apply(Preferences preferences)
  {
    String prefix = module.getPrefix();
    // An index of -1 means no camera is listed or selected; the stored camera preference is then
    // left unchanged rather than overwritten.
    if (cameraMenu.getSelectedIndex() >= 0)
      bean.setPreferredCameraIndex(prefix, preferences,
                                   cameraMenu.getSelectedIndex());
    bean.setPreferredMaximumFrameRate(prefix,
                                      preferences,
                                      maximumFrameRateSlider.getValue());
    bean.setPreferredDisplayFrameRate(prefix,
                                      preferences,
                                      displayFrameRateCheckbox.isSelected());
    bean.setPreferredDisplayUserName(prefix,
                                     preferences,
                                     displayUserNameCheckbox.isSelected());
    bean.setPreferredDisconnectOnClose(prefix,
                                       preferences,
                                       disconnectOnCloseCheckbox.isSelected());
  }

  /**
   Resets the preferences to their default values.
   @param preferences The preferences object.
   */
  @Override
  protected void reset(Preferences preferences)
  {
    String prefix = module.getPrefix();
    // Defaults are written straight into the preferences through the bean; the controls here are
    // not touched by this method.
    bean.setPreferredCameraIndex(prefix, preferences, bean.getDefaultCameraIndex());
    bean.setPreferredMaximumFrameRate(prefix,
                                      preferences,
                                      bean.getDefaultMaximumFrameRate());
    bean.setPreferredDisplayFrameRate(prefix,
                                      preferences,
                                      bean.getDefaultDisplayFrameRate());
    bean.setPreferredDisplayUserName(prefix,
                                     preferences,
                                     bean.getDefaultDisplayUserName());
    bean.setPreferredDisconnectOnClose(prefix,
                                       preferences,
                                       bean.getDefaultDisconnectOnClose());
  }
}
