package com.dormelio.groupware.video.module;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * Camera work runs on serialThread, and camera flags are guarded by stateLock. Buttons are changed
 * on the Swing thread. While a child dialog shows, the four camera buttons stay disabled until
 * refreshButtonState runs.
 */
public class VideoBean extends ApplicationBean implements ChannelDataListener, ChannelListener,
    ImageAcceptAccessibleListener, PropertyChangeListener, ReceiveListener{

  //
  // Strings
  //

  private final String PreviewLabel;

  private final String TransmitLabel;

  private final String DeviceLabel;

  private final String AdvancedLabel;

  //
  // Icons
  //
  private final ImageIcon ShrinkIcon;

  private final ImageIcon ExpandIcon;

  private final ImageIcon SnapshotIcon;

  //
  // Video bean variables
  //

  /** Broker to the video module. */
  private VideoModule module = null;

  /** Set once the service-not-responding warning has been shown. */
  private volatile boolean awaitingFloorRelease = false;

  /** Image Accept API I/F instance. */
  private ImageAcceptAPI snapshotAPI = null;

  /** Image Accept data instance. */
  private ImageAcceptData snapshotData = null;

  /** Thread for serialized access to the camera. */
  private SerializerThread serialThread = new SerializerThread("Video Access Thread");

  /** Flag set while the device or properties dialog is showing. */
  private volatile boolean childWindowShowing = false;

  /** Flag indicating that propagated transmit control keys should be ignored. */
  private volatile boolean ignoreTransmitHotkey = false;

  /** Flag indicating that the main view is being reserved. */
  private volatile boolean reservingMainView = false;

  //
  // Camera state
  //

  private VideoSupport videoSupport = null;

  /**
   * Guarded by stateLock. While open, a device change does not disconnect.
   */
  private boolean cameraIsOpen = false;

  /**
   * True only after connect succeeds. Cleared only after disconnect succeeds.
   */
  private boolean cameraIsConnected = false;

  private String currentCameraName = null;

  /**
   * Compared with equals on device change. A null value means no device was chosen before.
   */
  private String currentCameraHandle = null;

  /** Our state lock object. */
  private Object stateLock = new Object();

  //
  // Video bean GUI
  //

  /** Internationalization manager. */
  private final I18n i18n = new I18n(this);

  /** Main view. */
  private ViewInf mainView = null;

  /** View size state. */
  private int mainViewSize = 1;

  /** View size state. */
  private boolean largeMainViewAllowed = false;

  /** Set while a button's selection is being changed programmatically. */
  private boolean settingButtonState = false;

  /** Number of button updates that are pending. */
  private volatile int buttonUpdatesPending = 0;

  /** Main container box. */
  private Box beanBox = Box.createVerticalBox();

  /** Primary video panel. */
  private Box primaryPanel = Box.createVerticalBox();

  /** Follow Me checkbox panel. */
  private JPanel followMePanel = new JPanel(new BorderLayout());

  /** Follow Me checkbox button. */
  private JCheckBox followMeCheckBox = new JCheckBox();

  /** Secondary video panel. */
  private Box secondaryPanel = Box.createVerticalBox();

  /** Video quality panel. */
  private JPanel qualityPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 2));

  /** Video quality combo-box. */
  private JComboBox qualityCombo = new JComboBox();

  /** Items of the quality combo box. */
  private Object[] comboItemProxy = new Object[6];

  /** Simple text object for return value of quality combo box. */
  private static class QualityComboItem {

    /**
     * JComboBox renders items through toString, so this text is what the user sees.
     */
    private String text = null;

    public QualityComboItem(String s) {
      text = s;
    }

    /**
     * Get the text value.
     * 
     */
    @Override
    public String toString() {
      return text;

    }
  }

  /** Signature/Change key panel. */
  private JPanel sigChgPanel = new JPanel();

  /** Main controls panel. */
  private JPanel mainControlsPanel = new JPanel(mainControlsLayout);

  private JPanel iconBtnsCore = new JPanel(iconBtnsLayout);

  private JPanel iconBtnsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

  private JPanel previewTransmitCore = new JPanel(previewTransmitLayout);

  private JPanel previewTransmitPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

  private JPanel deviceAdvancedPanel = new JPanel(deviceAdvancedLayout);

  /** Views panel. */
  private JPanel viewsPanel = new JPanel(viewsLayout);

  /** Expand view button. */
  private JButton expandViewBtn = new JButton();

  /** Preview button. */
  private JToggleButton previewBtn = new JToggleButton();

  /** Transmit button. */
  private JToggleButton transmitBtn = new JToggleButton();

  /** Shrink view button. */
  private JButton shrinkViewBtn = new JButton();

  /** Snapshot button. */
  private JButton snapshotBtn = new JButton();

  /** More button. */
  private JButton moreDlgBtn = new JButton();

  /** Device button. */
  private JButton deviceBtn = new JButton();

  /** Properties button. */
  private JButton advancedBtn = new JButton();

  /** The button that was involved in the most recent action. */
  private JToggleButton lastToggledBtn = null;

  /** Flag indicating that preview was started for the properties dialog. */
  private boolean previewForPropsDlg = false;

  /** Flag indicating whether the secondary ("more") panel is shown. */
  private boolean showMoreDlg = false;

  //
  // Actions
  //

  /** Rotate active views left. */
  ActionListener pageUpAction = new ActionListener() {

    public void actionPerformed(ActionEvent e) {
      rotateActiveViews('L');
    }
  };

  /** Rotate active views right. */
  ActionListener pageDownAction = new ActionListener() {

    public void actionPerformed(ActionEvent e) {
      rotateActiveViews('R');
    }
  };

  /**
   * {@inheritDoc} Registers the keyboard actions when this bean is added to an AWT container.
   * 
   */
  @Override
  public void addNotify() {

    // The superclass runs first, then videoSupport is pointed back at this bean.
    super.addNotify();

    if (videoSupport != null)
      videoSupport.setBean(this);

    // register hide accelerator
    JRootPane rootPane = beanBox.getRootPane();

    // rootPane is null until the bean sits in a window. Then no keys are bound, and a later
    // addNotify binds them.
    if (rootPane != null) {
      ActionListener hideAction = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          // Requires module to be set before the key is pressed.
          module.showVideoWindow(false);
        }
      };

      // Pay attention to keyboard actions in a child as well as a parent.
      rootPane.getLayeredPane().registerKeyboardAction(hideAction,
          KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      // Both Escape and the show-video accelerator hide the window. Binding them on the layered
      // pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes them work from any focused child.
      rootPane.getLayeredPane().registerKeyboardAction(hideAction,
          VideoModule.SHOW_VIDEO_ACCELERATOR,
          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    if (rootPane != null) {
      rootPane.getLayeredPane().registerKeyboardAction(pageDownAction,
          KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    if (rootPane != null) {
      rootPane.getLayeredPane().registerKeyboardAction(pageUpAction,
          KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }
  }

  /* ======================= BEGIN VIDEO BEAN METHODS ========================= */

  /**
   * Warn once, without blocking, that the service is not responding.
   */
  private void awaitFloorRelease() {

    // Shows the warning at most once while the flag stays set. The dialog is asynchronous so the
    // caller does not block.
    if (!awaitingFloorRelease) {
      awaitingFloorRelease = true;

      ModalDialog.showMessageDialogAsync(-1,
          getAppFrame(),
          i18n.getString(StringsProperties.VIDEOBEAN_SERVICENOTRESPONDING),
          i18n.getString(StringsProperties.VIDEOBEAN_VIDEOWARNINGTITLE),
          JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Build the main bean components.
   * 
   */
  private void buildBeanBox() {

    // build bean items
    buildPrimaryPanel();
    // Added in order to a vertical box, so primary sits above secondary.
    buildSecondaryPanel();
    beanBox.add(primaryPanel);
    beanBox.add(secondaryPanel);
  }

  /**
   * Build the device and advanced panel.
   * 
   */
  private void buildDeviceAdvancedPanel() {

    // Starts disabled; refreshButtonState enables it once camera state allows.
    deviceBtn.setEnabled(false);
    deviceBtn.setText(DeviceLabel);
    deviceBtn.setToolTipText(i18n.getString(StringsProperties.VIDEOBEAN_DEVICETIP));
    deviceBtn.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // don't allow clicks with button updates pending ////////////////////
        // It's possible if things are appearing and vanishing on the
        // keyboard's timeline that a pointer device activation can sneak in.
        //////////////////////////////////////////////////////////////////////
        if (buttonUpdatesPending > 0)
          return;

        // disable all buttons while dialog is showing ///////////////////////
        // This should happen synchronously so that clicks won't sneak in
        // before the device dialog inhibits the event loop.
        //////////////////////////////////////////////////////////////////////
        childWindowShowing = true;

        // Buttons are disabled right away on the Swing thread so no click lands before the dialog
        // takes over.
        stateMessage("disabling buttons before device dialog");

        advancedBtn.setEnabled(false);
        deviceBtn.setEnabled(false);
        previewBtn.setEnabled(false);
        transmitBtn.setEnabled(false);

        // do the dirty deed, taking note of previous camera ////////////////
        // Note that this will hang until the device dialog goes down.
        //////////////////////////////////////////////////////////////////////
        serialThread.invokeLater(new Runnable() {

          public void run() {
            // Captured before selectCamera, which may replace currentCameraHandle; comparing
            // afterwards tells a real device change from re-picking the same one.
            String oldCamera = currentCameraHandle;

            // A successful selection must leave currentCameraHandle non-null for the equals call
            // below. A null oldCamera counts as a change.
            if (selectCamera(deviceBtn, false)) {
              // only disconnect on device change
              if (!currentCameraHandle.equals(oldCamera)) {
                Debug.lockEnter(this,
                    "actionPerformed",
                    "stateLock",
                    stateLock);

                // Camera flags are read and changed under stateLock. lockEnter and lockLeave
                // bracket it for diagnostics.
                synchronized (stateLock) {
                  // An open camera is not disconnected. The state is only reported, and the
                  // connection is kept. Only a connected but closed camera is dropped here.
                  if (cameraIsOpen) {
                    String diagnostic = "Camera is open";
                    Debug.exception(this,
                        "actionPerformed",
                        new IllegalStateException(diagnostic),
                        false);
                  } else if (cameraIsConnected) {
                    try {
                      videoSupport.disconnect();
                      // Cleared only after disconnect succeeds. If it throws, cameraIsConnected
                      // stays true.
                      cameraIsConnected = false;
                    } catch (Throwable t) {
                      Debug
                          .exception(this, "actionPerformed", t, false);
                    }
                  }
                }

                Debug.lockLeave(this,
                    "actionPerformed",
                    "stateLock",
                    stateLock);
              }
            }

            // re-enable all buttons //////////////////////////////////////
            // This cannot happen synchronously because the modal stuff
            // will destroy any sneaky clicks ... but it can as long as
            // it's on the same event queue and enqueued after the dialog.
            ///////////////////////////////////////////////////////////////
            childWindowShowing = false;

            // Restoring buttons is queued on the Swing thread, so it runs after any events the
            // modal dialog held back. refreshButtonState decides which buttons come back enabled.
            Debug.swingInvokeLater(new Runnable() {

              public void run() {
                stateMessage("restoring buttons after device dialog");

                refreshButtonState();

                // tickle focus for accessibility sake -- another nasty hack
                Dialog ourFrame = getDialog();

                // getDialog may return null when the bean is not in a dialog.
                if (ourFrame != null)
                  ourFrame.requestFocus();

                deviceBtn.requestFocus();
              }
            });
          }
        });
      }
    });

    advancedBtn.setEnabled(false);
    advancedBtn.setText(AdvancedLabel);
    advancedBtn.setToolTipText(i18n.getString(StringsProperties.VIDEOBEAN_ADVANCEDTIP));
    advancedBtn.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // don't allow clicks with button updates pending ////////////////////
        // It's possible if things are appearing and vanishing on the
        // keyboard's timeline that a pointer device activation can sneak in.
        //////////////////////////////////////////////////////////////////////
        if (buttonUpdatesPending > 0)
          return;

        // disable all buttons while dialog is showing ///////////////////////
        // This should happen synchronously so that clicks won't sneak in
        // before the advanced properties dialog inhibits the event loop.
        //////////////////////////////////////////////////////////////////////
        childWindowShowing = true;

        // Same immediate disabling as for the device dialog, done before the main view is
        // reserved.
        stateMessage("disabling buttons before properties dialog");

        advancedBtn.setEnabled(false);
        deviceBtn.setEnabled(false);
        previewBtn.setEnabled(false);
        transmitBtn.setEnabled(false);

        // Reserve a maximized view for this dialog
        reserveMainView(true);

        // do the dirty deed /////////////////////////////////////////////////
        // Note that this will hang until the properties dialog goes down.
        //////////////////////////////////////////////////////////////////////
        serialThread.invokeLater(new Runnable() {

          // Runs on the serial thread, so it cannot overlap other camera access queued there.
          // mainView must be set, since its pane hosts the dialog.
          public void run() {
            try {
              // connect if you have to ///////////////////////////////////////
              // It is possible to want to see the advanced properties of a
              // device before you actually apply the settings that will
              // connect you ... so have the courage to connect if you choose.
              ////////////////////////////////////////////////////////////////
              if (!cameraIsConnected) {
                // Selection must succeed before connecting. Cancelling leaves the camera
                // unconnected and skips the properties step.
                if (selectCamera(advancedBtn, true)) {
                  try {
                    videoSupport.connect(currentCameraHandle);
                    // Set only after connect returns normally.
                    cameraIsConnected = true;
                  } catch (Throwable t) {
                    // ignore the transmit hotkey while the message blocks
                    ignoreTransmitHotkey = true;

                    // This call blocks the serial thread until dismissed, so ignoreTransmitHotkey
                    // is set before it and cleared after it.
                    ModalDialog
                        .showMessageDialog(advancedBtn,
                            i18n
                                .getString(StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
                                    new Object[] {
                                            currentCameraName,
                                            t
                                                .toString() }),
                            i18n
                                .getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                            JOptionPane.ERROR_MESSAGE);

                    // no longer blocks ...
                    ignoreTransmitHotkey = false;
                  }
                }
              }

              // show the properties
              if (cameraIsConnected) {
                // Reached only with a live connection. If selection was cancelled or connect
                // failed, nothing more is shown beyond the error above.
                if (videoSupport.havePropsDialog()) {
                  try {
                    // Call using the size-allocated pane
                    videoSupport
                        .showPropsDialog(mainView.viewPane);
                  } catch (Throwable t) {
                    ModalDialog
                        .showMessageDialog(advancedBtn,
                            i18n
                                .getString(StringsProperties.VIDEOBEAN_DIALOGFAILEDMSG,
                                    new Object[] {
                                            currentCameraName,
                                            t
                                                .toString() }),
                            i18n
                                .getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                            JOptionPane.ERROR_MESSAGE);
                  }
                } else {
                  // no properties dialog available, so show a message instead
                  ModalDialog
                      .showMessageDialog(advancedBtn,
                          i18n
                              .getString(StringsProperties.VIDEOBEAN_DIALOGMISSINGMSG,
                                  new Object[] {
                                      currentCameraName }),
                          i18n
                              .getString(StringsProperties.VIDEOBEAN_ADVANCED),
                          JOptionPane.INFORMATION_MESSAGE);
                }
              }
            } catch (Throwable t) {
              // Catching everything here means the restore step below, including releasing the
              // reserved view, still runs after an unexpected failure.
              Debug.exception(this, "actionPerformed", t, false);
            }

            // re-enable all buttons //////////////////////////////////////
            // This cannot happen synchronously because the modal stuff
            // will destroy any sneaky clicks ... but it can as long as
            // it's on the same event queue and enqueued after the dialog.
            ///////////////////////////////////////////////////////////////
            childWindowShowing = false;

            Debug.swingInvokeLater(new Runnable() {

              public void run() {
                stateMessage("restoring buttons after properties dialog");

                refreshButtonState();

                // tickle focus for accessibility sake -- another nasty hack
                Dialog ourFrame = getDialog();

                if (ourFrame != null)
                  ourFrame.requestFocus();

                // Follows reserveMainView(true), made on the Swing thread before the job was
                // queued. Releasing it last keeps the maximized pane held for the whole dialog.
                advancedBtn.requestFocus();

                // Relinquish the maximized view for this dialog
                reserveMainView(false);
              }
            });
          }
        });
      }
    });

    deviceAdvancedPanel.add(deviceBtn);
    deviceAdvancedPanel.add(advancedBtn);
  }

  /**
   * Build the follow me button panel.
   * 
   */
  private void buildFollowMePanel() {

    followMeCheckBox.setText(i18n
        .getString(StringsProperties.VIDEOBEAN_FOLLOWMETITLE));
    followMeCheckBox.setToolTipText(i18n
        .getString(StringsProperties.VIDEOBEAN_FOLLOWMETIP));
    followMeCheckBox.addItemListener(new ItemListener() {

      // Item events fire on both select and deselect. Only selecting acts, and deselecting sends
      // nothing.
      public void itemStateChanged(ItemEvent e) {
        // respond only when the box gets selected
        if (followMeCheckBox.isSelected()) {
          // announce follow me
          fireChannelData((byte) 22);

          // follow the filmer (if any) unless the main view is reserved
          if ((mainView.filmerAddr != -32767)
              && !reservingMainView) {
            fireChannelData((byte) 21,
                mainView.filmerAddr);
          }
        }
      }
    });

    // fast setup
    followMePanel.add(followMeCheckBox, BorderLayout.EAST);
  }

  /**
   * Build the panel of icon buttons.
   * 
   */
  private void buildIconBtnsPanel() {

    // setup expand view button
    expandViewBtn.setIcon(ExpandIcon);
    expandViewBtn.setMargin(new Insets(0, 0, 0, 0));
    expandViewBtn.setToolTipText(i18n.getString(StringsProperties.VIDEOBEAN_EXPANDTIP));
    expandViewBtn.addActionListener(new ActionListener() {

      // mainViewSize stays in 1..3. Each step resends quality before relayout.
      public void actionPerformed(ActionEvent e) {
        // expand view size within limits
        if (mainViewSize < 3) {
          mainViewSize++;

          // Quality is resent for each size change before the window is laid out again.
          sendMaximumQuality();

          layoutWindow();
        }

        // adjust focus as necessary
        if ((mainViewSize >= 2)
            && ((mainViewSize >= 3)
                || !largeMainViewAllowed))
          shrinkViewBtn.requestFocus();
        else
          expandViewBtn.requestFocus();
      }
    });

    // setup shrink view button
    shrinkViewBtn.setIcon(ShrinkIcon);
    shrinkViewBtn.setMargin(new Insets(0, 0, 0, 0));
    shrinkViewBtn.setToolTipText(i18n
        .getString(StringsProperties.VIDEOBEAN_SHRINKTIP));
    shrinkViewBtn.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // shrink view size within limits
        if (mainViewSize > 1) {
          mainViewSize--;

          sendMaximumQuality();

          layoutWindow();
        }

        // adjust focus as necessary
        if (mainViewSize > 1)
          shrinkViewBtn.requestFocus();
        else
          expandViewBtn.requestFocus();
      }
    });

    // Snapshot button
    snapshotBtn.setEnabled(false);
    snapshotBtn.setIcon(SnapshotIcon);
    snapshotBtn.setMargin(new Insets(0, 0, 0, 0));
    snapshotBtn.setToolTipText(i18n
        .getString(StringsProperties.VIDEOBEAN_SNAPSHOTTIP));
    snapshotBtn.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // With no image-accept interface, clicking does nothing.
        if (snapshotAPI == null)
          return;

        // A fresh request object for each snapshot. It is replaced by whatever setImage returns,
        // which must be non-null for the check below.
        snapshotData = new ImageAcceptData((byte) 8, (byte) 0, (byte) 0);

        // Remove the text and watermark for a clean snapshot
        mainView.viewPane.setText(null);
        // Saved before clearing so the watermark can be put back once the image is taken. The text
        // set to null above is not restored here.
        String watermark = mainView.viewPane.getWatermarkText();

        mainView.viewPane.setWatermarkText(null);

        // present the image data to the I/F
        snapshotData =
            snapshotAPI.setImage(mainView.viewPane,
                i18n.getString(StringsProperties.VIDEOBEAN_SNAPSHOTTITLE),
                snapshotData);

        // Restore the watermark
        mainView.viewPane.setWatermarkText(watermark);

        // The error dialog is asynchronous, so this handler returns without blocking the Swing
        // thread.
        if (snapshotData.getException() != null)
          ModalDialog
              .showMessageDialogAsync(-1,
                  VideoBean.this,
                  snapshotData.getException().getMessage(),
                  i18n
                      .getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                  JOptionPane.ERROR_MESSAGE);
      }
    });

    // more button
    moreDlgBtn.setMargin(new Insets(0, 0, 0, 0));
    moreDlgBtn.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Toggle. //////////////////////////////////////////////////////
        showMoreDlg = !showMoreDlg;

        // Applies the toggled showMoreDlg to the layout.
        layoutWindow();

        moreDlgBtn.requestFocus();
      }
    });

    // fixup button size: square buttons as tall as the tallest
    int iconBtnSize = Math.max(expandViewBtn
        .getPreferredSize().height, previewBtn
        .getPreferredSize().height);

    // Square icon buttons as tall as the taller of the two measured buttons. With an icon button
    // 22 high and preview 26 high, all four icon buttons become 26 by 26.
    Dimension iconBtnDim = new Dimension(iconBtnSize, iconBtnSize);

    expandViewBtn.setPreferredSize(iconBtnDim);
    shrinkViewBtn.setPreferredSize(iconBtnDim);
    moreDlgBtn.setPreferredSize(iconBtnDim);
    snapshotBtn.setPreferredSize(iconBtnDim);

    // compile panel
    iconBtnsCore.add(shrinkViewBtn);
    iconBtnsCore.add(expandViewBtn);
    iconBtnsCore.add(snapshotBtn);
    iconBtnsCore.add(moreDlgBtn);
    iconBtnsPanel.add(iconBtnsCore);
  }

  /**
   * Build the main controls panel.
   * 
   */
  private void buildMainControlsPanel() {

    buildIconBtnsPanel();
    buildPreviewTransmitPanel();
    mainControlsPanel.add(iconBtnsPanel);
    mainControlsPanel.add(previewTransmitPanel);
  }

  /**
   * Build the preview and transmit button panel.
   * 
   */
  private void buildPreviewTransmitPanel() {

    previewBtn.setEnabled(false);
    previewBtn.setText(PreviewLabel);
    previewBtn.setToolTipText(i18n
        .getString(StringsProperties.VIDEOBEAN_PREVIEWTIP));
    previewBtn.addItemListener(new ItemListener() {

      public void itemStateChanged(ItemEvent e) {
        // make sure this is the source of state change //////////////////////
        // This prevents recursion.
        //////////////////////////////////////////////////////////////////////
        if (!settingButtonState) {
          // update the state if no updates are pending
          if (buttonUpdatesPending < 1) {
            lastToggledBtn = previewBtn;

            if (previewBtn.isSelected()) {
              // Preview started by the user is not one started for the properties dialog, so the
              // marker is cleared.
              previewForPropsDlg = false;

              updateState(9, null);
            } else {
              updateState(10, null);
            }
          }
          // otherwise restore the original state ////////////////////////////
          // Whatever happens on the button has no validity, because it is
          // going to be set later.
          ///////////////////////////////////////////////////////////////////
          else {
            // With updates pending, the user's toggle is undone. The flag is raised around the
            // revert so the revert itself is not taken as a user action.
            settingButtonState = true;

            previewBtn.setSelected(!previewBtn
                .isSelected());

            settingButtonState = false;
          }
        }
      }
    });

    transmitBtn.setEnabled(false);
    transmitBtn.setText(TransmitLabel);
    transmitBtn.setToolTipText(i18n
        .getString(StringsProperties.VIDEOBEAN_TRANSMITTIP));
    transmitBtn.addItemListener(new ItemListener() {

      public void itemStateChanged(ItemEvent e) {
        // make sure this is the source of state change //////////////////////
        // This prevents recursion.
        //////////////////////////////////////////////////////////////////////
        if (!settingButtonState) {
          // update the state if no updates are pending
          if (buttonUpdatesPending < 1) {
            lastToggledBtn = transmitBtn;

            if (transmitBtn.isSelected()) {
              updateState(14, null);
            } else {
              updateState(15, null);
            }
          }
          // otherwise restore the original state ////////////////////////////
          // Whatever happens on the button has no validity, because it is
          // going to be set later.
          ///////////////////////////////////////////////////////////////////
          else {
            settingButtonState = true;

            transmitBtn.setSelected(!transmitBtn
                .isSelected());

            settingButtonState = false;
          }
        }
      }
    });

    // fixup button size: both buttons get the larger size
    Dimension preferredBtnDim = new Dimension(Math.max(previewBtn.getPreferredSize().width, transmitBtn.getPreferredSize().width),
        Math.max(previewBtn.getPreferredSize().height, transmitBtn.getPreferredSize().height));

    // Both toggles take the larger width and larger height. Preview at 80 by 24 and transmit at 90
    // by 22 both become 90 by 24.
    previewBtn.setPreferredSize(preferredBtnDim);
    transmitBtn.setPreferredSize(preferredBtnDim);

    // compile panel
    previewTransmitCore.add(previewBtn);
    previewTransmitCore.add(transmitBtn);
    previewTransmitPanel.add(previewTransmitCore);
  }

  /**
   * Build the primary video panel.
   * 
   */
  private void buildPrimaryPanel() {

    buildFollowMePanel();
    buildViewsPanel();
    buildMainControlsPanel();
    buildSigChgPanel();

    // fast setup
    primaryPanel.add(followMePanel);
    primaryPanel.add(viewsPanel);
    primaryPanel.add(mainControlsPanel);
    primaryPanel.add(sigChgPanel);
  }

  /**
   * Build the video quality panel.
   * 
   */
  private void buildQualityPanel() {

    // stuff combo box with text
    for (int i = 0; i < 6; i++) {
      // Keys run from VideoBean.qualityDesc0 to VideoBean.qualityDesc5. An item's index is the
      // quality level later passed to setVideoQuality, and the loop count must match the six slots
      // of comboItemProxy.
      String desc = i18n.getStringLegacy("VideoBean.qualityDesc" + i);

      comboItemProxy[i] = new QualityComboItem(desc);
      qualityCombo.addItem(comboItemProxy[i]);
    }

    // list has valid values to select from, set tooltip
    qualityCombo.setToolTipText(i18n
        .getString(StringsProperties.VIDEOBEAN_QUALITYCOMBOTIP));

    // react to user selection in the combo box, send quality setting
    qualityCombo.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent ae) {
        // getSelectedIndex is -1 when nothing is selected, which the check skips. JComboBox also
        // fires this on selection made from code, so that sends quality too.
        int q = qualityCombo.getSelectedIndex();

        if (q >= 0)
          setVideoQuality(q);
      }
    });

    // add quality combobox to panel
    qualityPanel.add(qualityCombo);
  }

  /* ======================= END VIDEO BEAN METHODS ========================== */
}
