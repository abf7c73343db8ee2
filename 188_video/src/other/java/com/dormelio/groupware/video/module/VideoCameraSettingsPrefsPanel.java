/*
 * Builds a Swing preferences page for camera capture settings: a camera picker, a maximum frame
 * rate slider and three checkboxes. createContent builds the controls and hooks each one to
 * setModified, so the base panel knows there are unsaved edits. populate copies stored values from
 * the video bean into the controls, apply writes the controls back through the bean, and reset
 * writes the bean's defaults straight into the preferences. Every bean call is keyed by the
 * module's prefix, so the panel reads and writes only that module's entries. populate and apply
 * use the control fields, so createContent must run before them.
 */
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
 * Video camera settings preferences panel.
 */
@Singleton
public class VideoCameraSettingsPrefsPanel extends AbstractPreferencesPanel
{
   /**
    * Default serialization version ID.
    */
   private static final long serialVersionUID = 1L;

   // --- Fields ---------------------------------------------------------------

   /**
    * This preference panel's localized internationalization support.
    */
   private I18n i18n = null;
   
   /**
    * This preference panel's video module.
    */
   private VideoModule module = null;
   
   /**
    * This preference panel's video bean.
    */
   private VideoBean bean = null;
   
   /**
    * This preference panel's camera menu.
    */
   private JComboBox cameraMenu = null;
   
   /**
    * This preference panel's maximum frame rate slider.
    */
   private JSlider maximumFrameRateSlider = null;

   /**
    * This preference panel's display frame rate checkbox.
    */
   private JCheckBox displayFrameRateCheckbox = null;

   /**
    * This preference panel's display user name checkbox.
    */
   private JCheckBox displayUserNameCheckbox = null;
   
   /**
    * This preference panel's disconnect on close checkbox.
    */
   private JCheckBox disconnectOnCloseCheckbox = null;

   /**
    * The last maximum frame rate slider value seen by this panel.
    */
   private int lastMaximumFrameRate = -1;

   // --- Constructors ---------------------------------------------------------
   
   /**
    * <p>Create a video camera and settings preference panel for the specified
    * audio/video preferences owner and video module.</p>
    *
    * @param owner the audio/video preferences owner.
    * @param i18n the internationalization support.
    * @param module the video module.
    */
   @Inject
   public VideoCameraSettingsPrefsPanel(AudioVideoPrefsOwner owner,
      I18n i18n, VideoModule module)
   {
      super(owner, i18n.getString(StringsProperties.
         VIDEOCAMERASETTINGSPREFS_TITLE));
      this.i18n = i18n;
      this.module = module;
      // The bean is fetched once and kept here, and every later read and write in this panel goes
      // through it.
      this.bean = module.getBean();
      
      // Mention video.
      owner.mentionVideo();
   }

   // --- Protected Methods: AbstractPreferencesPanel --------------------------
   
   /**
    * {@inheritDoc}
    */
   protected void createContent()
   {
      // Set the layout.
      setLayout(new BorderLayout());
      // The controls go into an inner grid placed on the north edge, so they keep their preferred
      // heights at the top rather than being stretched over the whole panel.
      JPanel p = new JPanel(new GridBagLayout());
      add(p, BorderLayout.NORTH);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = 1.0;
      // With gridx fixed at 0 and gridy left RELATIVE, each add puts its component on a new row
      // under the previous one, giving one left-aligned column. The same constraints object is
      // changed between adds, which works because GridBagLayout keeps its own copy for each
      // component.
      gbc.gridx = 0;
      
      // Camera menu:
      gbc.insets.top = 0;
      // Description labels sit flush left and their controls are indented 24 pixels. Each section
      // after the first also starts with a 24-pixel top gap.
      gbc.insets.left = 0;
      MultilineLabel selectCameraLabel = new MultilineLabel(i18n.getString(
         StringsProperties.VIDEOCAMERASETTINGSPREFS_SELECTCAMERA_DESCRIPTION));
      p.add(selectCameraLabel, gbc);
      gbc.insets.top = 0;
      gbc.insets.left = 24;
      String[] cameraList = bean.getCameraList();
      // The menu is first filled from the bean's current camera list, and populate clears and
      // refills it later.
      cameraMenu = new JComboBox(cameraList);
      // Linking the description label to its control lets assistive tools announce the description
      // with that control.
      selectCameraLabel.setLabelFor(cameraMenu);
      cameraMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Any choice only marks the panel modified; the index is stored when apply runs.
            setModified(true);
         }
      });
      p.add(cameraMenu, gbc);
      
      // Maximum frame rate slider:
      gbc.insets.top = 24;
      gbc.insets.left = 0;
      MultilineLabel maximumFrameRateLabel = new MultilineLabel(i18n.getString(
         StringsProperties.VIDEOCAMERASETTINGSPREFS_MAXIMUMFRAMERATE_DESCRIPTION));
      p.add(maximumFrameRateLabel, gbc);
      gbc.insets.top = 0;
      gbc.insets.left = 24;
      // The range runs from 0 to the bean's limit, with labelled major ticks every 5 and snapping
      // to minor ticks of 1. For example, a limit of 30 gives labels 0, 5, 10, 15, 20, 25 and 30.
      maximumFrameRateSlider = new AccessibleTextSlider(0, bean.getMaximumFrameRateLimit());
      maximumFrameRateLabel.setLabelFor(maximumFrameRateSlider);
      maximumFrameRateSlider.setMajorTickSpacing(5);
      maximumFrameRateSlider.setMinorTickSpacing(1);
      maximumFrameRateSlider.setPaintLabels(true);
      maximumFrameRateSlider.setPaintTicks(true);
      maximumFrameRateSlider.setPaintTrack(true);
      maximumFrameRateSlider.setSnapToTicks(true);
      maximumFrameRateSlider.getAccessibleContext().setAccessibleDescription(i18n.getString(StringsProperties.
         FRAMERATE_MAXFRAMERATESLIDERTIP));
      maximumFrameRateSlider.addChangeListener(new ChangeListener()
      {
         public void stateChanged(ChangeEvent e)
         {
            // Repeated events for the value already recorded are dropped, so they don't mark the
            // panel modified again. The starting value of -1 makes the first real value always
            // count as a change.
            if(maximumFrameRateSlider.getValue() == lastMaximumFrameRate)
            {
               return;
            }
            // A frame rate of zero is not allowed; bump it up to one.
            if(maximumFrameRateSlider.getValue() == 0)
            {
               // With a standard slider model, this setValue fires this listener again before it
               // returns, and the nested call records 1 and marks the panel modified. Example:
               // dragging to 0 with 5 last seen leaves the slider at 1 and lastMaximumFrameRate at
               // 1, so the check below returns instead of repeating that work. If 1 was already
               // the last value, the nested call returns early and this one does too.
               maximumFrameRateSlider.setValue(1);
               if(lastMaximumFrameRate == 1)
               {
                  return;
               }
            }
            // Recording the value before marking the panel modified lets the checks above drop
            // later events for the same value.
            lastMaximumFrameRate = maximumFrameRateSlider.getValue();
            setModified(true);
         }
      });
      p.add(maximumFrameRateSlider, gbc);

      // Display frame rate checkbox:
      gbc.insets.top = 0;
      // This checkbox belongs to the frame rate section and has no description label, so it keeps
      // the indent with no top gap and sits right under the slider.
      gbc.insets.left = 24;
      displayFrameRateCheckbox = new JCheckBox(i18n.getString(StringsProperties.
         VIDEOCAMERASETTINGSPREFS_DISPLAYFRAMERATE_CHECKBOXTEXT));
      displayFrameRateCheckbox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setModified(true);
         }
      });
      p.add(displayFrameRateCheckbox, gbc);
      
      // Display user name checkbox:
      gbc.insets.top = 24;
      gbc.insets.left = 0;
      MultilineLabel displayUserNameLabel = new MultilineLabel(i18n.getString(
         StringsProperties.VIDEOCAMERASETTINGSPREFS_DISPLAYUSERNAME_DESCRIPTION));
      p.add(displayUserNameLabel, gbc);
      gbc.insets.top = 0;
      gbc.insets.left = 24;
      displayUserNameCheckbox = new JCheckBox(i18n.getString(StringsProperties.
         VIDEOCAMERASETTINGSPREFS_DISPLAYUSERNAME_CHECKBOXTEXT));
      displayUserNameLabel.setLabelFor(displayUserNameCheckbox);
      displayUserNameCheckbox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setModified(true);
         }
      });
      p.add(displayUserNameCheckbox, gbc);
      
      // Disconnect on close checkbox:
      gbc.insets.top = 24;
      gbc.insets.left = 0;
      MultilineLabel disconnectOnCloseLabel = new MultilineLabel(i18n.getString(
         StringsProperties.VIDEOCAMERASETTINGSPREFS_DISCONNECTONCLOSE_DESCRIPTION));
      p.add(disconnectOnCloseLabel, gbc);
      gbc.insets.top = 0;
      gbc.insets.left = 24;
      disconnectOnCloseCheckbox = new JCheckBox(i18n.getString(StringsProperties.
         VIDEOCAMERASETTINGSPREFS_DISCONNECTONCLOSE_CHECKBOXTEXT));
      disconnectOnCloseLabel.setLabelFor(disconnectOnCloseCheckbox);
      disconnectOnCloseCheckbox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setModified(true);
         }
      });
      p.add(disconnectOnCloseCheckbox, gbc);
   }
   
   /**
    * {@inheritDoc}
    */
   protected void populate(Preferences preferences)
   {
      // Rebuilding the menu from the bean keeps it in step with the cameras known at each
      // populate. With an empty list nothing is added or selected, so the selected index stays -1.
      String prefix = module.getPrefix();
      String[] cameraList = bean.getCameraList();
      cameraMenu.removeAllItems();
      if(cameraList.length > 0)
      {
         for(int i = 0; i < cameraList.length; i++)
         {
            cameraMenu.addItem(cameraList[i]);
         }
         cameraMenu.setSelectedIndex(bean.getPreferredCameraIndex(
            prefix, preferences));
      }
      // Setting the slider fires its change listener, which updates lastMaximumFrameRate and
      // raises a stored 0 to 1.
      maximumFrameRateSlider.setValue(bean.getPreferredMaximumFrameRate(
         prefix, preferences));
      displayFrameRateCheckbox.setSelected(
         bean.getPreferredDisplayFrameRate(prefix, preferences));
      displayUserNameCheckbox.setSelected(bean.getPreferredDisplayUserName(
         prefix, preferences));
      disconnectOnCloseCheckbox.setSelected(bean.getPreferredDisconnectOnClose(
         prefix, preferences));
   }
   
   /**
    * {@inheritDoc}
    */
   protected void apply(Preferences preferences)
   {
      String prefix = module.getPrefix();
      // An index of -1 means no camera is selected, as after populate with an empty list. In that
      // case the stored camera index is left unchanged.
      if(cameraMenu.getSelectedIndex() >= 0)
      {
         bean.setPreferredCameraIndex(prefix, preferences,
            cameraMenu.getSelectedIndex());
      }
      // The slider's listener raises 0 to 1, so a rate chosen in the panel is written as at least
      // 1.
      bean.setPreferredMaximumFrameRate(prefix, preferences,
         maximumFrameRateSlider.getValue());
      bean.setPreferredDisplayFrameRate(prefix, preferences,
         displayFrameRateCheckbox.isSelected());
      bean.setPreferredDisplayUserName(prefix, preferences,
         displayUserNameCheckbox.isSelected());
      bean.setPreferredDisconnectOnClose(prefix, preferences,
         disconnectOnCloseCheckbox.isSelected());
   }
   
   /**
    * {@inheritDoc}
    */
   protected void reset(Preferences preferences)
   {
      // The defaults go straight into the preferences without touching the controls. They only
      // appear in the controls after a later populate.
      String prefix = module.getPrefix();
      bean.setPreferredCameraIndex(prefix, preferences,
         bean.getDefaultCameraIndex());
      bean.setPreferredMaximumFrameRate(prefix, preferences,
         bean.getDefaultMaximumFrameRate());
      bean.setPreferredDisplayFrameRate(prefix, preferences,
         bean.getDefaultDisplayFrameRate());
      bean.setPreferredDisplayUserName(prefix, preferences,
         bean.getDefaultDisplayUserName());
      bean.setPreferredDisconnectOnClose(prefix, preferences,
         bean.getDefaultDisconnectOnClose());
   }
}
