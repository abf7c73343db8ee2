/*
 * Presents four mutually exclusive radio buttons under a titled border and identifies each one by
 * a bit value: 1, 2, 4 or 8. The constructor builds the widgets in jbInit, then sets the title and
 * the default selection, so both of those steps rely on the components already existing. Callers
 * select, enable, relabel and read buttons through these bit values: setButtonSelected and
 * enableButtons take masks, and getSelectedRelation returns a single bit. saveSettings and
 * restoreSettings snapshot and reapply the group's selected model.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class ScreenRelationPanel
   extends JPanel
   {
   private static I18n i18n = I18n.create(new Object(){});

   /**
    * Scan order for setButtonSelected: when a mask names several enabled buttons, the bit listed
    * first wins, so 1 beats 2, 4 and 8.
    */
   private static int[] buttonList = {1,2,4,8};

   private TitledBorder screenCreationBorder;
   private ButtonGroup creationButtonGroup = new ButtonGroup();
   private JRadioButton createAfter = new JRadioButton();
   private JRadioButton createAtEnd = new JRadioButton();
   private JRadioButton createBefore = new JRadioButton();
   private JRadioButton createSubTopic = new JRadioButton();
   private ButtonModel savedButtonModel;
   private boolean twoLine = false;
   private LinkedList listeners = new LinkedList();

   /**
    * buttonDefault is a bit mask handed to setButtonSelected; any exception during setup is
    * reported through Debug.exception and not rethrown.
    */
   public ScreenRelationPanel(String title, int buttonDefault, boolean twoLine)
      {
      try
         {
         this.twoLine = twoLine;
         // Must come before setTitle, which writes to the border that jbInit creates.
         jbInit();
         setTitle(title);
         setButtonSelected(buttonDefault);
         }
      catch (Exception e)
         {
         Debug.exception(this,"constructor",e,true);
         }
      }

   void jbInit() throws Exception
      {
      // GridLayout fills row by row, so with twoLine the add order below puts createAfter and
      // createBefore on the first row and createAtEnd and createSubTopic on the second.
      if (twoLine)
         setLayout(new GridLayout(2,2,6,0));
      else
         setLayout(new GridLayout(1,4,6,0));

      screenCreationBorder = new TitledBorder("");

      setBorder(
            BorderFactory.createCompoundBorder(screenCreationBorder,
               BorderFactory.createEmptyBorder(0,10,10,10)));

      createAfter.setText(i18n.getString("ScreenRelationPanel.afterCurrent"));
      createAtEnd.setText(i18n.getString("ScreenRelationPanel.atEnd"));
      createBefore.setText(i18n.getString("ScreenRelationPanel.beforeCurrent"));
      createSubTopic.setText(i18n.getString("ScreenRelationPanel.subTopic"));
      creationButtonGroup.add(createAfter);
      creationButtonGroup.add(createBefore);
      creationButtonGroup.add(createAtEnd);
      creationButtonGroup.add(createSubTopic);
      add(createAfter);
      add(createBefore);
      add(createAtEnd);
      add(createSubTopic);
      // No button has been selected yet at this point, so the snapshot is null until saveSettings
      // runs.
      savedButtonModel = creationButtonGroup.getSelection();
      }

   public int getSelectedRelation()
      {
      // The buttons are tested in the order 1, 2, 4; any other state, including no selection at
      // all, reports 8.
      if (createAfter.isSelected())
         return 1;
      else if (createAtEnd.isSelected())
         return 2;
      else if (createBefore.isSelected())
         return 4;
      else
         return 8;
      }

   /**
    * buttonIndex must be a single bit; a combined value such as 3 matches no case and leaves all
    * labels unchanged.
    */
   public void setButtonText(String text, int buttonIndex)
      {
      JRadioButton rb;

      switch (buttonIndex)
         {
         case 1 :
            rb = createAfter;
            break;

         case 2 :
            rb = createAtEnd;
            break;

         case 4 :
            rb = createBefore;
            break;

         case 8 :
            rb = createSubTopic;
            break;

         default:
            return;
         }

      rb.setText(text);
      }

   /*
    * Selects the first requested button that is enabled and returns -1;
    * otherwise returns the index of the first requested button that is disabled.
    */
   public int setButtonSelected(int buttonIndex)
      {
      // -1 means a button was selected, or that the mask held none of the four bits, e.g. 0;
      // otherwise result becomes the array position of the first requested button that is
      // disabled.
      int result = -1;

      // Example: mask 5 with createAfter disabled records result 0 at i = 0, then selects
      // createBefore at i = 2 and returns -1. If createBefore were also disabled, the result would
      // be 0, which is an array position and not a bit.
      for (int i = 0; i < buttonList.length; i++)
         {
         switch (buttonList[i])
            {
            case 1 :
               if ((buttonIndex & buttonList[i]) != 0)
                  {
                  if (createAfter.isEnabled())
                     {
                     createAfter.setSelected(true);
                     return -1;
                     }
                  else if (result < 0)
                     result = i;
                  }
               break;

            case 2 :
               if ((buttonIndex & buttonList[i]) != 0)
                  {
                  if (createAtEnd.isEnabled())
                     {
                     createAtEnd.setSelected(true);
                     return -1;
                     }
                  else if (result < 0)
                     result = i;
                  }
               break;

            case 4 :
               if ((buttonIndex & buttonList[i]) != 0)
                  {
                  if (createBefore.isEnabled())
                     {
                     createBefore.setSelected(true);
                     return -1;
                     }
                  else if (result < 0)
                     result = i;
                  }
               break;

            case 8 :
               if ((buttonIndex & buttonList[i]) != 0)
                  {
                  if (createSubTopic.isEnabled())
                     {
                     createSubTopic.setSelected(true);
                     return -1;
                     }
                  else if (result < 0)
                     result = i;
                  }
               break;

            default:
               break;
            }
         }

      return result;
      }

   /**
    * Applies enable to every button whose bit is in buttonMask and leaves the rest alone; e.g.
    * (false, 12) disables the 4 and 8 buttons.
    */
   public void enableButtons(boolean enable, int buttonMask)
      {
      if ((buttonMask & 1) != 0)
         createAfter.setEnabled(enable);

      if ((buttonMask & 2) != 0)
         createAtEnd.setEnabled(enable);

      if ((buttonMask & 4) != 0)
         createBefore.setEnabled(enable);

      if ((buttonMask & 8) != 0)
         createSubTopic.setEnabled(enable);
      }

   /**
    * One listener on all four buttons sees any of them fire; removal must pass the same instance.
    */
   public void addActionListener(java.awt.event.ActionListener l)
      {
      createAfter.addActionListener(l);
      createAtEnd.addActionListener(l);
      createBefore.addActionListener(l);
      createSubTopic.addActionListener(l);
      }

   public void removeActionListener(java.awt.event.ActionListener l)
      {
      createAfter.removeActionListener(l);
      createAtEnd.removeActionListener(l);
      createBefore.removeActionListener(l);
      createSubTopic.removeActionListener(l);
      }

   public void setTitle(String title)
      {
      screenCreationBorder.setTitle(title);
      }

   public void saveSettings()
      {
      savedButtonModel = creationButtonGroup.getSelection();
      }

   public void restoreSettings()
      {
      // Reapplies the model saved by saveSettings or, before any save, the one captured in jbInit.
      creationButtonGroup.setSelected(savedButtonModel,true);
      }
   }
