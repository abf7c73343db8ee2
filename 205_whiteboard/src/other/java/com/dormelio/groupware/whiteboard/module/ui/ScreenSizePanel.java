/*
 * Lets the user pick a whiteboard size either from a fixed list of presets, whose last entry takes
 * the current canvas view extent, or by typing a width and height, and reports changes through a
 * ScreenSizePanelListener. Callers seed the fields with setDefaultSize or populateScreenSize,
 * which also lift the mask on change notifications. Radio, combo and text-field events then flow
 * through actionPerformed and selectRadioButton, which set editability, recolour the fields and
 * notify the listener. The isWidthValid and isHeightValid checks reparse the text into
 * screenWidth, screenHeight and the have flags, which getSize later reads to build the new
 * Dimension, or null when nothing changed.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class ScreenSizePanel extends JPanel implements ActionListener
{
   private static I18n i18n =
      new I18n(new Object() {});
   /**
    * i18n keys for the combo entries; entry i lines up with displayWidths[i] and
    * displayHeights[i], so the three arrays must keep the same length and order.
    */
   public static final String[] displayComboStrings =
   {
      "ScreenSizePanel.800X600",
      "ScreenSizePanel.1024X768",
      "ScreenSizePanel.1280X1024",
      "screenSizePanel.1600X1200",
      "ScreenSizePanel.CurrentCanvas"
   };
   /**
    * Marker in the size tables meaning the size comes from the controller's current view extent;
    * useComboSize and setSizeTipText swap it for the real size.
    */
   public static final int SIZE_FROM_CANVAS = -1;
   public static final int displayWidths[] =
   {
      494,
      651,
      830,
      1054,
      SIZE_FROM_CANVAS
   };

   public static final int displayHeights[] =
   {
      383,
      551,
      807,
      983,
      SIZE_FROM_CANVAS
   };

   /**
    * Static, so the last chosen preset index is shared by every panel and becomes the starting
    * combo selection of the next one built.
    */
   private static int comboDefault = 1;

   private JRadioButton canvasRadioButton = new JRadioButton();
   private JRadioButton displayRadioButton = new JRadioButton();
   private JComboBox displaySizeCombo = new JComboBox();
   private TitledBorder panelTitle;

   private ButtonGroup radioGroup = new ButtonGroup();
   private JLabel widthLabel = new JLabel();
   private JTextField screenWidthText = new JTextField(5);
   private JLabel heightLabel = new JLabel();
   private JTextField screenHeightText = new JTextField(5);
   /**
    * Size resolved from the combo, with SIZE_FROM_CANVAS replaced by the view extent; in preset
    * mode getSize compares it with the old size.
    */
   private int returnHeight = ScreenSizePanel.SIZE_FROM_CANVAS;
   private int returnWidth = ScreenSizePanel.SIZE_FROM_CANVAS;
   /**
    * Last parsed typed size; getSize only uses it when the matching have flag is set.
    */
   private int screenHeight = 0;
   private int screenWidth = 0;
   /**
    * Turned false by populateScreenSize when the given sizes differ, which leaves the matching
    * text field blank.
    */
   private boolean commonWidth = true;
   private boolean commonHeight = true;
   /**
    * Set by isWidthValid or isHeightValid only when the field held a parsable number; when false,
    * getSize keeps that side of the old size.
    */
   private boolean haveHeight = false;
   private boolean haveWidth = false;
   private boolean enabled = true;
   /**
    * True while no error dialog has been shown for the current bad value, so each field reports an
    * error once until it turns valid or the flag is reset before a fresh check.
    */
   private boolean widthValid = true;
   private boolean heightValid = true;
   /**
    * Starts true so the constructor fires no listener callbacks; setSelections clears it, so
    * notifications begin after the first setDefaultSize or populateScreenSize.
    */
   boolean maskChangeNotify = true;
   ScreenSizePanelListener listener;
   FocusListener widthFocusListener;
   FocusListener heightFocusListener;
   private ButtonModel lastSizeSource;
   private String lastScreenWidth;
   private String lastScreenHeight;
   private int maxWidth;
   private int maxHeight;
   private Color disabledColor = Color.lightGray;
   WhiteboardContext context;


   public ScreenSizePanel(WhiteboardContext context, ScreenSizePanelListener
                          listener, int maxWidth, int maxHeight)
   {
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;

      // One column of rows with 6 pixels between them: the preset row, then the typed-size row.
      setLayout(new GridLayout(0, 1, 0, 6));

      this.context = context;
      this.listener = listener;

      panelTitle = new TitledBorder(i18n.getString("ScreenSizePanel.sizePanelTitle"));
      this.setBorder(BorderFactory.createCompoundBorder(panelTitle, BorderFactory.createEmptyBorder(0, 10, 10, 10)));
      displayRadioButton.setText(i18n.getString("ScreenSizePanel.comboRadioText"));
      canvasRadioButton.setText(i18n.getString("ScreenSizePanel.canvasRadioText"));
      widthLabel.setText(i18n.getString("ScreenSizePanel.widthText"));
      heightLabel.setText(i18n.getString("ScreenSizePanel.heightText"));

      JPanel p = new JPanel(new GridBagLayout());
      p.add(displayRadioButton, new GridBagConstraint(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      p.add(displaySizeCombo, new GridBagConstraint(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
      p.add(Box.createHorizontalGlue(), new GridBagConstraint(2, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      add(p);

      p = new JPanel(new GridBagLayout());
      p.add(canvasRadioButton, new GridBagConstraint(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      p.add(widthLabel, new GridBagConstraint(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
      p.add(screenWidthText, new GridBagConstraint(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
      p.add(heightLabel, new GridBagConstraint(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
      p.add(screenHeightText, new GridBagConstraint(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
      p.add(Box.createHorizontalGlue(), new GridBagConstraint(5, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      add(p);

      screenWidthText.setHorizontalAlignment(JTextField.RIGHT);
      screenHeightText.setHorizontalAlignment(JTextField.RIGHT);

      // Typed sizes start read-only; selectRadioButton makes them editable only while the canvas
      // radio button is selected.
      screenWidthText.setEditable(false);
      screenHeightText.setEditable(false);
      // The read-only field's own background is kept so setColor can restore it for fields that
      // are not editable.
      disabledColor = screenHeightText.getBackground();

      radioGroup.add(displayRadioButton);
      radioGroup.add(canvasRadioButton);

      for (int i = 0; i < displayComboStrings.length; i++)
         displaySizeCombo.addItem(i18n.getString(displayComboStrings[i]));
      // The index is set before this panel is added as a listener, so construction does not run
      // actionPerformed; useComboSize then resolves the starting size.
      displaySizeCombo.setSelectedIndex(comboDefault);
      displaySizeCombo.addActionListener(this);
      useComboSize();

      // The fields first show the resolved preset size until setSelections replaces them.
      screenHeightText.setText(Integer.toString(returnHeight));
      screenHeightText.addActionListener(this);

      screenWidthText.setText(Integer.toString(returnWidth));
      screenWidthText.addActionListener(this);

      FocusListener widthFocusListener =
         new FocusListener()
      {
         public void focusLost(FocusEvent e)
         {
            // The error dialog takes focus, so the listener is detached while the check runs to
            // keep it from re-entering, and re-added afterwards.
            screenWidthText.removeFocusListener(this);

            // Resetting the flag makes a bad value raise the dialog again each time the field
            // loses focus.
            widthValid = true;
            internalValidateWidth();

            screenWidthText.addFocusListener(this);
         }

         public void focusGained(FocusEvent e)
         {
            // Focusing either field switches to the canvas radio button and makes both fields
            // editable.
            selectRadioButton(e.getSource());
         }
      };


      FocusListener heightFocusListener =
         new FocusListener()
      {
         public void focusLost(FocusEvent e)
         {
            screenHeightText.removeFocusListener(this);

            heightValid = true;
            internalValidateHeight();

            screenHeightText.addFocusListener(this);
         }

         public void focusGained(FocusEvent e)
         {
            selectRadioButton(e.getSource());
         }
      };


      screenHeightText.addFocusListener(heightFocusListener);
      screenWidthText.addFocusListener(widthFocusListener);
      canvasRadioButton.addActionListener(this);
      displayRadioButton.addActionListener(this);

      // Starting snapshot that restoreSettings returns to until saveSettings replaces it.
      lastSizeSource = radioGroup.getSelection();

      setSizeTipText();
   }

   private void setSizeTipText()
   {
      int index = displaySizeCombo.getSelectedIndex();
      Integer width = new Integer(displayWidths[index]);
      Integer height = new Integer(displayHeights[index]);
      // The last preset holds SIZE_FROM_CANVAS, so its tip shows the live view extent; index 1
      // instead shows 651 by 551.
      if (width.intValue() < 0 || height.intValue() < 0)
      {
         Dimension size = ((ControllerPane)context.getController()).getViewExtentSize().getSize();
         width = new Integer(size.width);
         height = new Integer(size.height);
      }
      displaySizeCombo.setToolTipText(i18n.getString("ScreenSizePanel.sizeTip", width, height));
   }

   public void setDefaultSize(Dimension size)
   {
      commonWidth = true;
      commonHeight = true;
      screenWidth = size.width;
      screenHeight = size.height;
      setSelections();
   }


   public void populateScreenSize(Dimension[] sizes)
   {
      // Keeps the first size and ANDs in equality for the rest: for 800x600 and 800x400,
      // commonWidth stays true and commonHeight turns false, so only the width is shown. An empty
      // array leaves the size and flags unchanged.
      boolean sizeAcquired = false;
      for (int i = 0; i < sizes.length; i++)
      {
         if (!sizeAcquired)
         {
            screenWidth = sizes[i].width;
            screenHeight = sizes[i].height;
            sizeAcquired = true;
            commonWidth = true;
            commonHeight = true;
         }
         else
         {
            commonWidth &= (screenWidth == sizes[i].width);
            commonHeight &= (screenHeight == sizes[i].height);
         } // end if
      } // end for loop

      // set the text fields to the appropriate values
      setSelections();

      screenWidthText.addFocusListener(widthFocusListener);
      screenHeightText.addFocusListener(heightFocusListener);
   }

   public void actionPerformed(ActionEvent e)
   {
      // Enter in a text field validates that field with its flag reset, so a bad value always gets
      // a dialog; every source then goes through selectRadioButton.
      if (e.getSource() == screenWidthText)
      {
         widthValid = true;
         internalValidateWidth();
      }
      else if (e.getSource() == screenHeightText)
      {
         heightValid = true;
         internalValidateHeight();
      }

      selectRadioButton(e.getSource());
      setSizeTipText();
   }


   // set the text values into the combo and radio buttons to match
   // screenWidth, screenHeight, commonWidth and commonHeight
   private void setSelections()
   {
      // Masked because selecting a combo index below raises an action event that reaches
      // actionPerformed and would otherwise notify the listener.
      maskChangeNotify = true;

      if (commonWidth)
         screenWidthText.setText(Integer.toString(screenWidth));
      else
         screenWidthText.setText("");

      if (commonHeight)
         screenHeightText.setText(Integer.toString(screenHeight));
      else
         screenHeightText.setText("");

      // default to canvas - not much else we can work from here
      if (screenHeight > 50 && screenWidth > 50)
         radioGroup.setSelected(canvasRadioButton.getModel(), true);
      else
         radioGroup.setSelected(displayRadioButton.getModel(), true);

      // but use combo box if it matches
      if (commonWidth && commonHeight)
      {
         // An exact table match overrides the radio choice made just above, where sizes over 50 on
         // both sides picked canvas: 651x551 selects preset 1 and stores it as comboDefault.
         for (int i = 0; i < displayHeights.length; i++)
         {
            if (screenWidth == displayWidths[i] && screenHeight == displayHeights[i])
            {
               radioGroup.setSelected(displayRadioButton.getModel(), true);
               displaySizeCombo.setSelectedIndex(i);
               comboDefault = i;
            }
         }
      }

      // assume there was no initial error
      widthValid = true;
      heightValid = true;
      maskChangeNotify = false;
   }

   private void selectRadioButton(Object source)
   {
      // Preset sources re-resolve the size from the combo, text-field sources pick canvas, and the
      // canvas radio button itself only updates editability below.
      if (source == displaySizeCombo || source == displayRadioButton)
      {
         useComboSize();
         radioGroup.setSelected(displayRadioButton.getModel(), true);
      }
      else if (source == screenWidthText || source == screenHeightText)
         radioGroup.setSelected(canvasRadioButton.getModel(), true);

      screenHeightText.setEditable(canvasRadioButton.isSelected());
      screenWidthText.setEditable(canvasRadioButton.isSelected());

      // Called for their reparsing and recolouring of the typed values; their results are not
      // needed here.
      isHeightValid();
      isWidthValid();
      repaint();
      if (!maskChangeNotify)
         listener.onScreenSizePanelChange();
   }

   private void useComboSize()
   {
      // Records the index in the shared comboDefault, then swaps SIZE_FROM_CANVAS for the current
      // view extent, so index 4 yields the canvas's own width and height.
      comboDefault = displaySizeCombo.getSelectedIndex();
      returnWidth = displayWidths[comboDefault];
      returnHeight = displayHeights[comboDefault];
      Dimension size = ((ControllerPane)context.getController()).getViewExtentSize().getSize();
      if (returnWidth == SIZE_FROM_CANVAS)
         returnWidth = size.width;
      if (returnHeight == SIZE_FROM_CANVAS)
         returnHeight = size.height;
   }


   // validate sizes silently
   public boolean isSizeValid()
   {
      // Preset sizes need no check. Width is checked first, and a bad width returns before the
      // height field is reparsed or recoloured.
      if (displayRadioButton.isSelected())
         return true;

      if (!isWidthValid())
         return false;

      return isHeightValid();
   }

   public boolean isWidthValid()
   {
      boolean badWidth = false;

      // Blank text counts as valid but leaves haveWidth false. The accepted range is 50 to
      // maxWidth inclusive: with maxWidth 1600, 40 and 1601 fail and 1600 passes; non-numeric text
      // fails and leaves screenWidth at its last value.
      haveWidth = false;
      if (!screenWidthText.getText().equals(""))
      {
         try
         {
            screenWidth = Integer.parseInt(screenWidthText.getText());
            haveWidth = true;
            badWidth = screenWidth < 50 || screenWidth > maxWidth;
         }
         catch (Exception ex)
         {
            badWidth = true;
         }
      }

      setColor(screenWidthText, badWidth);
      return !badWidth;
   }

   public boolean isHeightValid()
   {
      // Same rules as isWidthValid, bounded by 50 and maxHeight.
      boolean badHeight = false;

      haveHeight = false;
      if (!screenHeightText.getText().equals(""))
      {
         try
         {
            screenHeight = Integer.parseInt(screenHeightText.getText());
            haveHeight = true;
            badHeight = screenHeight < 50 || screenHeight > maxHeight;
         }
         catch (Exception ex)
         {
            badHeight = true;
         }
      }

      setColor(screenHeightText, badHeight);
      return !badHeight;
   }

   private void setColor(JTextField field, boolean bad)
   {
      // Pink marks bad input; otherwise the background follows editability, so read-only fields
      // keep the colour captured in the constructor.
      if (bad)
         field.setBackground(Color.pink);
      else
      {
         if (field.isEditable())
            field.setBackground(Color.white);
         else
            field.setBackground(disabledColor);
      }
   }


   // return true when both sizes are valid, reporting errors to the user
   public boolean validateSizes()
   {
      // Each internal check returns true on error, hence the negations; the && stops after a width
      // error, so at most one dialog appears per call.
      return !internalValidateWidth() && !internalValidateHeight();
   }

   private boolean internalValidateWidth()
   {
      // Preset mode never errors. The return is true for an error, the reverse of isWidthValid.
      if (displayRadioButton.isSelected())
         return false;

      boolean error = false;

      if (!isWidthValid())
      {
         // Only the first failure after a valid state shows the dialog and notifies the listener;
         // 49 and maxWidth + 1 are the exclusive limits around the accepted range.
         if (widthValid)
         {
            widthValid = false;
            ModalDialog.showMessageDialog
            (this,
             i18n.getString("ScreenSizePanel.badWidth",
                            new Integer(49),
                            new Integer(maxWidth + 1)),
             i18n.getString("ScreenSizePanel.sizeErrorTitle"),
             JOptionPane.ERROR_MESSAGE);
            listener.onScreenSizePanelChange();
         }
         error = true;
      }
      else
         widthValid = true;

      return error;
   }


   private boolean internalValidateHeight()
   {
      // Mirrors internalValidateWidth for the height field, against maxHeight.
      if (displayRadioButton.isSelected())
         return false;

      boolean error = false;

      if (!isHeightValid())
      {
         if (heightValid)
         {
            heightValid = false;
            ModalDialog.showMessageDialog
            (this,
             i18n.getString("ScreenSizePanel.badHeight",
                            new Integer(49),
                            new Integer(maxHeight + 1)),
             i18n.getString("ScreenSizePanel.sizeErrorTitle"),
             JOptionPane.ERROR_MESSAGE);
            listener.onScreenSizePanelChange();
         }
         error = true;
      }
      else
         heightValid = true;

      return error;
   }



   // return new size or null if no change from old size
   public Dimension getSize(Dimension oldSize)
   {
      Dimension returnSize = null;

      // In preset mode the size is resolved again, so a canvas-based preset follows the current
      // view extent.
      if (displayRadioButton.isSelected())
      {
         useComboSize();
         if (oldSize.width != returnWidth || oldSize.height != returnHeight)
            returnSize = new Dimension(returnWidth, returnHeight);
      }
      else
      {
         // Typed mode relies on the values and have flags from the last validity check; a blank or
         // unparsable field keeps that side of oldSize, so old 800x600 with width 1024 and a blank
         // height gives 1024x600. An out-of-range number still counts here, so range checks are
         // left to isSizeValid or validateSizes.
         if ((haveWidth && oldSize.width != screenWidth) ||
             (haveHeight && oldSize.height != screenHeight))
         {
            returnSize = new Dimension(oldSize);
            if (haveWidth)
               returnSize.width = screenWidth;
            if (haveHeight)
               returnSize.height = screenHeight;
         } // end if
      }
      return returnSize;
   }

   public void setEnabled(boolean enabled)
   {
      // Stores its own flag, which isEnabled reports, and passes the state to each child control.
      this.enabled = enabled;
      canvasRadioButton.setEnabled(enabled);
      displayRadioButton.setEnabled(enabled);
      displaySizeCombo.setEnabled(enabled);
      screenWidthText.setEnabled(enabled);
      screenHeightText.setEnabled(enabled);
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   public void saveSettings()
   {
      // Captures the radio choice and the raw text so restoreSettings can put back what the user
      // saw.
      lastSizeSource = radioGroup.getSelection();
      lastScreenWidth = screenWidthText.getText();
      lastScreenHeight = screenHeightText.getText();
   }

   public void restoreSettings()
   {
      radioGroup.setSelected(lastSizeSource, true);
      screenWidthText.setText(lastScreenWidth);
      screenHeightText.setText(lastScreenHeight);
      // After the text is put back, the validity checks reparse it and recolour the fields.
      isWidthValid();
      isHeightValid();
   }
}
