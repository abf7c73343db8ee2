package com.dormelio.groupware.audio.module;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Responsible for creating, setting up (including listeners) a GUI selection
 * component for audio device. Implementing classes should create the selection
 * panel component in their setup() method.
 */
public abstract class DeviceSelectionPanel
{
   /***
    * The selection panel component.
    */
   protected JComponent selectionPanel = new JPanel();

   /***
    * Called to create, set up, show and perform actions on selection panel.
    * 
    * @param btnOk the OK button associated with the selection dialog
    * @param btnOkActionListener the action listener to be added to the OK
    *           button
    */
   public DeviceSelectionPanel(JButton btnOk, ActionListener btnOkActionListener)
   {
      // setup runs from this constructor, before subclass field initializers. A subclass that
      // reads its own fields in setup sees only default values. selectionPanel is already an empty
      // JPanel here.
      setup(btnOk, btnOkActionListener);
   }

   /***
    * Setup the selection panel component.
    * 
    * @param btnOk the button on which actionlistener should be added
    * @param btnOkActionListener the actionlistener to be added to button
    */
   public abstract void setup(JButton btnOk, ActionListener btnOkActionListener);

   /***
    * Called when the changes to audio device panel should be applied.
    */
   public abstract void apply();

   /***
    * Gets the selection component.
    * 
    * @return Returns the selection component that can be inserted into a
    *         container.
    */
   public JComponent getSelectionPanel()
   {
      // Returns whatever setup left in selectionPanel, or the empty default JPanel.
      return selectionPanel;
   }
}
