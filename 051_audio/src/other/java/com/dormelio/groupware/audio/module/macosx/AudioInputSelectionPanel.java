/*
 * Swing panel that lists the CoreAudio input devices, plus a checkbox to use the system default
 * instead. The OK button it receives stays enabled only while the checkbox is ticked or a device
 * is selected. It calls the selection listener whenever the list selection changes, except during
 * a refresh. While the panel is showing, a timer enumerates the devices again every 2 seconds and
 * rebuilds the list, keeping the selection by device ID. apply passes the chosen device, or null
 * for the default, to the input unit and reports any failure in a message dialog.
 */
package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.swing.CList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Encapsulates a UI for selecting a CoreAudio input device or selecting
 * to use the system default input device.
 *
 */
public class AudioInputSelectionPanel extends JPanel {
   
   /**
    * mouseReleased uses this mask so that a double-click confirms only when none of these keys is
    * held.
    */
   static final int MOD_KEYS_MASK = // mask for the 4 commonly used modifier keys:
         InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK |   // Shift and Ctrl
         InputEvent.META_MASK | InputEvent.ALT_MASK;      // Meta and Alt

   private static I18n i18n = I18n.create(AudioInputSelectionPanel.class);

   /**
    * Mirrors the list's current contents; updateDeviceList compares a fresh enumeration against it
    * to detect changes.
    */
   private CoreAudioDevice[] choices = null;
   private JList list = null;
   private CellRenderer renderer = null;
   private JScrollPane scrollPane = null;

   private JCheckBox useDefaultBtn = null;

   private JButton okBtn = null;

   private ActionListener okBtnListener = null;

   private LightweightTimer refreshTimer = null;

   /**
    * While true, selection events from rebuilding the list still update the checkbox and OK button
    * but are not passed to selectionAL.
    */
   private boolean supressDuringRefresh = false;
   
   /**
    * Each icon is null if it fails to load, and such rows then render without an icon.
    */
   private Icon firewireIcon = checkAndLoadIcon("AudioInputSelectionPanel.firewireIcon");
   private Icon usbIcon = checkAndLoadIcon("AudioInputSelectionPanel.USBIcon");
   private Icon wirelessIcon = checkAndLoadIcon("AudioInputSelectionPanel.bluetoothIcon");
   
   private CoreAudioUnit inUnit;

   /**
    * Catches any Throwable from loading, logs it with the stack trace and returns null, so a
    * missing icon never stops construction.
    */
   private static Icon checkAndLoadIcon(String key)
   {
      Icon result = null;

      try
      {
         result = i18n.getIcon(key);
      }
      catch(Throwable t)
      {
         LogSupport.message(
            AudioInputSelectionPanel.class, "checkAndLoadIcon",
            "Error loading " + key + ": " + Debug.getStackTrace(t));
         result = null;
      }
      
      return result;
   }
   
   /**
    * Constructor
    *
    * @param inputUnit the CoreAudioUnit for this selection operation
    * @param parentBtn parent button
    * @param selectionAL selection action listener
    */
   public AudioInputSelectionPanel(
      CoreAudioUnit inputUnit, JButton parentBtn, ActionListener selectionAL)
   {
      okBtn = parentBtn;
      inUnit = inputUnit;

      // A null current device means the unit follows the system default, so the checkbox starts
      // ticked.
      CoreAudioDevice curDev = inputUnit.getDevice();
      choices = CoreAudioDevice.enumerateInputDevices();

      list = new CList( choices );
      scrollPane =
         new JScrollPane(
            list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

      useDefaultBtn = new JCheckBox(
         i18n.getString(
            StringsProperties.AUDIOINPUTSELECTIONPANEL_USEDEFAULTBTNNAME));
      useDefaultBtn.setSelected( curDev == null );

      // Preferred height is 18 px per row plus 5, using at least the visible row count. With 8
      // visible rows and 3 devices that gives 8 * 18 + 5 = 149 px, at a fixed width of 275.
      int nRows = Math.max( list.getVisibleRowCount(), choices.length );
      scrollPane.setPreferredSize(
         new Dimension( 275, (nRows * 18) + 5 ) );

      renderer = new CellRenderer();
      list.setCellRenderer( renderer );

      // The timer only runs updateDeviceList; it is started and stopped by the showing and hiding
      // handlers.
      Runnable refresher =
         new Runnable() {
            public void run() {
               updateDeviceList();
            }
         };
      refreshTimer =
         new LightweightTimer( (byte) 2, refresher );

      // The initial selection is made before the selection listener is attached, so it does not
      // call selectionAL.
      list.clearSelection();
      list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      selectDevice( curDev );
      okBtn.setEnabled( useDefaultBtn.isSelected() ||
                        (list.getSelectedIndex() >= 0) );

      list.addListSelectionListener(
         new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lev) {
               // Choosing a device unticks the default checkbox. With no selection, OK follows the
               // checkbox.
               if( list.getSelectedIndex() >= 0 )
               {
                  useDefaultBtn.setSelected( false );
                  okBtn.setEnabled( true );
               }
               else
                  okBtn.setEnabled( useDefaultBtn.isSelected() );
               if( !supressDuringRefresh )
                  selectionAL.actionPerformed( null );
            }
         }
      );
      useDefaultBtn.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent aev) {
               // Ticking the checkbox clears the list selection, which also fires the list
               // listener. Unticking it tries to select the system default device, and OK stays
               // disabled if that device is not in the list.
               if( useDefaultBtn.isSelected() )
               {
                  if( list.getSelectedIndex() >= 0 )
                     list.clearSelection();
                  okBtn.setEnabled( true );
               }
               else
               {
                  if( list.getSelectedIndex() < 0 )
                     selectDevice( CoreAudioDevice.getDefaultInputDevice() );
                  okBtn.setEnabled( list.getSelectedIndex() >= 0 );
               }
            }
         }
      );
      okBtnListener =
         new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
            }

         };

      // Polling runs only while the panel is on screen: it starts on becoming visible and is
      // cancelled on hiding.
      addHierarchyListener(
         new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent he) {
               long flags = he.getChangeFlags();
               if( (flags & HierarchyEvent.SHOWING_CHANGED) != 0 )
               {
                  if( isShowing() )
                     shownHandler();
                  else
                     hiddenHandler();
               }
            }
         }
      );
      list.addMouseListener(
         new MouseAdapter()
         {
            @Override
            public void mouseReleased(MouseEvent mev) {
               // A double-click with no modifier keys on a selected row acts like pressing OK.
               if( mev.isConsumed() )
                  return;
               if( (mev.getModifiers() & MOD_KEYS_MASK) != 0 ) // any/all (4 commonly used mods) are down
                  return;
               if( (list.getSelectedIndex() < 0) )
                  return;
               if( mev.getClickCount() == 2 )
                  okBtn.doClick();
            }
         }
      );

      String msgText = i18n.getString(StringsProperties.MACOSXAUDIOSUPPORT_INPUTSELECTMESSAGE);
      MultilineLabel message = new MultilineLabel( msgText );
      message.setOpaque(true);
      message.setLineWrap(false);

      setLayout( new GridBagLayout() );
      // The message sits in row 0, the list in row 1 spanning 3 columns with weighty 1.0 so it
      // takes the extra height, and the checkbox in row 2.
      add( message,
            new GridBagConstraints(
               0, 0, 1, 1, 0.0, 0.0,
               GridBagConstraints.NORTH,
               GridBagConstraints.NONE,
               new Insets(4, 10, 4, 10 ), 0, 0 ) );
      add( scrollPane,
            new GridBagConstraints(
               0, 1, 3, 1, 0.0, 1.0,
               GridBagConstraints.CENTER,
               GridBagConstraints.BOTH,
               new Insets(0, 0, 0, 0), 0, 0 ) );
      add( useDefaultBtn,
            new GridBagConstraints(
               0, 2, 3, 1, 0.0, 0.0,
               GridBagConstraints.SOUTHWEST,
               GridBagConstraints.NONE,
               new Insets(0, 0, 0, 0), 0, 0 ) );
   }

   /**
    * Applies the current selection to the input unit.
    */
   public void apply()
   {
      // A null device, chosen through the checkbox, asks the unit to use the system default input.
      CoreAudioDevice dev = getSelectedDevice();
      try
      {
         inUnit.setDevice( dev );
      }
      catch(Throwable t)
      {
         // A failure is logged and shown in an asynchronous dialog but not rethrown, so the caller
         // returns normally.
         String devInfo = dev==null ? "" : dev.toString();
         String msg =
            i18n.getString( StringsProperties.AUDIOINPUTSELECTIONPANEL_SELECTFAILEDMSG, new Object[] { devInfo } );
         String title =
            i18n.getString( StringsProperties.AUDIOINPUTSELECTIONPANEL_SELECTFAILEDTITLE );
         LogSupport.message(this, "actionPerformed", msg + "\n" + t);
         ModalDialog.showMessageDialogAsync(
            -1, AudioInputSelectionPanel.this, msg, title,
            0 );
      }
   }

   /**
    * Invoked when panel is shown.
    */
   private void shownHandler()
   {
      // The timer fires every 2000 ms until hiddenHandler cancels it.
      refreshTimer.scheduleEvery( 2000L );
   }

   /**
    * Invoked when panel ceases to be shown.
    */
   private void hiddenHandler()
   {
      refreshTimer.cancel();
   }

   /**
    * Updates the list of devices that this panel choosed from.
    */
   private void updateDeviceList()
   {
      CoreAudioDevice[] curChoices = CoreAudioDevice.enumerateInputDevices();
      // Arrays.equals compares element by element, so an unchanged device set returns early and
      // the selection is left alone.
      if( Arrays.equals( choices, curChoices ) )
         return;
      // The selection is saved before the list is rebuilt and restored by device ID afterwards; if
      // that device is gone, nothing ends up selected.
      CoreAudioDevice curDev = (CoreAudioDevice )list.getSelectedValue();

      // disregard any selection events during rebuilding of list
      supressDuringRefresh = true;

      choices = curChoices;
      list.clearSelection();
      list.setListData( choices );

      selectDevice( curDev );
      supressDuringRefresh = false;
   }

   /**
    * Forces the selection of the indicated device if it appears
    * on the current device list and if the current list of devices is known
    * / emunerated.
    *
    * @param dev a device to make selected
    */
   private void selectDevice( CoreAudioDevice dev )
   {
      // Without a device list, or with a null device, nothing is selected and the current
      // selection is left as it is.
      if( choices == null )
         return;

      if( dev == null )
         return;

      // Devices are matched by ID rather than by object, so a freshly enumerated object for the
      // same device still matches. Null entries are skipped and the first match wins.
      for( int ix = 0;  ix < choices.length;  ix++ )
      {
         if( (choices[ix] != null) &&
             (choices[ix].getDeviceID() == dev.getDeviceID()) )
         {
            list.setSelectedValue( choices[ix], true );
            break;
         }
      }
   }

   /**
    * Retrieves the selected device if any, else null if the system default
    * device is currently selected.
    *
    * @return the selected device or null (to elect to select the system
    * default input device)
    */
   private CoreAudioDevice getSelectedDevice()
   {
      // A ticked checkbox takes precedence over any list selection.
      if( useDefaultBtn.isSelected() )
         return null;
      return (CoreAudioDevice )list.getSelectedValue();
   }

   /**
    * Launches the System Preferences Sound panel.
    */
   private static void revealSoundInputPrefs()
   {
      // Builds an osascript command with two -e scripts: slot 2 is filled according to the OS
      // version check, and the last one brings System Preferences to the front. Any exception is
      // printed and otherwise ignored.
      final String asTell = "tell application \"System Preferences\" to ";
      final String[] command = new String[] { "osascript", "-e", null, "-e", asTell+"activate" };

      if( Platform.checkOSVersion( 202, "10.4+" ) )
         command[2] = asTell+
            "tell pane id \"com.apple.preference.sound\" to reveal anchor \"input\"";
      else
         command[2] = asTell+
            "set current pane to pane id \"com.apple.preference.sound\"";

      try
      {
         ProcessUtils.exec( command );
      }
      catch( Throwable ignored ) { ignored.printStackTrace(); } // User is now on their own
   }

   /**
    * Inner class, so it uses the outer panel's icons; an icon that failed to load shows as no
    * icon.
    */
   class CellRenderer extends DefaultListCellRenderer {
      public CellRenderer()
      {
      }

      @Override
      public Component getListCellRendererComponent(
         JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

         if( result instanceof JLabel && value instanceof CoreAudioDevice )
         {
            JLabel label = (JLabel )result;
            CoreAudioDevice dev = (CoreAudioDevice )value;

            // LEADING places the text before the icon.
            label.setHorizontalTextPosition( SwingConstants.LEADING );

            // device transport types: 3 = USB, 4 = FireWire, 5 = Bluetooth
            switch( dev.getDeviceType() )
            {
               case 3:
                  label.setIcon( usbIcon );
                  break;
               case 4:
                  label.setIcon( firewireIcon );
                  break;
               case 5:
                  label.setIcon( wirelessIcon );
                  break;
               // Other device types get no icon, because the renderer reuses one label for every
               // row and would otherwise keep the previous row's icon.
               default:
                  label.setIcon( null );
            }
         }

         return result;
      }
   }
}
