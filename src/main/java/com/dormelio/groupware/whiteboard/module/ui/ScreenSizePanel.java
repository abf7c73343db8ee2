/*
 * Lets the user pick a size either from a preset combo, whose index selects an entry in
 * displayWidths and displayHeights, or by typing a width and height into two numeric fields capped
 * at four digits. Combo, radio and Enter actions, and focus on a text field, all funnel into
 * selectRadioButton. It picks the matching radio button, makes the text fields editable only for
 * the custom choice, clamps both fields to the range 50 to the maximum, and tells the listener
 * unless maskChangeNotify is set. Programmatic updates through setSelections set that flag so they
 * are not reported as changes. getSize turns the current choice into a Dimension, taking the
 * SIZE_FROM_CANVAS preset from the controller's view extent size, and saveSettings and
 * restoreSettings snapshot the radio choice and the field texts.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Dimension;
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
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.AbstractDocument;

/**
 * Implements a <code>JPanel</code> containing widgets to specify a screen size.
 * <p>
 * @see com.dormelio.groupware.whiteboard.module.ui.ScreenSizePanelListener
 */
public class ScreenSizePanel extends JPanel implements ActionListener
   {
   private static I18n i18n = I18n.create(new Object(){});

   /**
    * Message keys for the combo items, matched by index to displayWidths and displayHeights; the
    * last entry pairs with SIZE_FROM_CANVAS.
    */
   public static final String[] displayComboStrings = {
      "ScreenSizePanel.800X600",
      "ScreenSizePanel.1024X768",
      "ScreenSizePanel.1280X1024",
      "screenSizePanel.1600X1200",
      "ScreenSizePanel.CurrentCanvas" };

   /**
    * Marker in the size tables meaning the size is read from the controller's view extent at the
    * time of use.
    */
   public static final int SIZE_FROM_CANVAS = -1;

   public static final int[] displayWidths  = {
      494,
      651,
      830,
      1054,
      SIZE_FROM_CANVAS };

   public static final int[] displayHeights = {
      383,
      551,
      807,
      983,
      SIZE_FROM_CANVAS };

   /**
    * Static, so the last preset index chosen by any panel becomes the initial combo selection of
    * panels built afterwards.
    */
   private static int comboSelection = 1;

   private JRadioButton   canvasRadioButton  = new JRadioButton();
   private JRadioButton   displayRadioButton = new JRadioButton();
   private JComboBox      displaySizeCombo   = new JComboBox();
   private TitledBorder   panelTitle;
   private ButtonGroup    radioGroup         = new ButtonGroup();
   private JLabel         widthLabel         = new JLabel();
   private JTextField     screenWidthText    = new JTextField(5);
   private JLabel         heightLabel        = new JLabel();
   private JTextField     screenHeightText   = new JTextField(5);

   private boolean        enabled            = true;
   /**
    * While true, selectRadioButton skips the listener call, so changes made by code are not
    * reported as user edits.
    */
   boolean                maskChangeNotify   = true;

   ScreenSizePanelListener listener;
   FocusListener widthFocusListener;
   FocusListener heightFocusListener;

   private ButtonModel lastSizeSource;
   private String lastScreenWidth;
   private String lastScreenHeight;

   /**
    * Upper bounds for the two fields; the lower bound is fixed at 50 in isWidthValid,
    * isHeightValid and the tooltips.
    */
   private int maxWidth;
   private int maxHeight;

   /**
    * Overwritten in the constructor with the text field's own background.
    */
   private Color disabledColor = Color.lightGray;

   WhiteboardContext  context;

   /**
    * Create a <code>ScreenSizePanel</code>.
    *
    * @param listener     The listener for this panels events.
    * @param maxWidth     The specified width will be limited to being less than
    *                     or equal to this value.
    * @param maxHeight    The specified height will be limited to being less than
    *                     or equal to this value.
    */
   public ScreenSizePanel(
         WhiteboardContext context,
         ScreenSizePanelListener listener,
         int maxWidth,
         int maxHeight)
      {
      this.maxWidth   = maxWidth;
      this.maxHeight  = maxHeight;
      // One column with six-pixel gaps: the preset row above and the custom row below.
      setLayout(new GridLayout(0,1,0,6));

      this.context = context;
      this.listener = listener;

      panelTitle = new TitledBorder(i18n.getString("ScreenSizePanel.sizePanelTitle"));

      setBorder(BorderFactory.createCompoundBorder(panelTitle,
            BorderFactory.createEmptyBorder(0, 10, 10, 10)));

      displayRadioButton.setText(i18n.getString("ScreenSizePanel.comboRadioText"));
      canvasRadioButton.setText(i18n.getString("ScreenSizePanel.canvasRadioText"));
      widthLabel.setText(i18n.getString("ScreenSizePanel.widthText"));
      heightLabel.setText(i18n.getString("ScreenSizePanel.heightText"));

      JPanel p = new JPanel(new GridBagLayout());
      p.add(displayRadioButton,
            new GridBagConstraint(0,0,1,1,0.0,0.0,GridBagConstraint.CENTER, GridBagConstraint.NONE,new Insets(0,0,0,0), 0, 0));
      p.add(displaySizeCombo,
            new GridBagConstraint(1,0,1,1,0.0,0.0,GridBagConstraint.CENTER, GridBagConstraint.NONE,new Insets(0,6,0,0), 0, 0));
      // Glue in the last column takes all extra width, which keeps the controls packed to the
      // left.
      p.add(Box.createHorizontalGlue(),
            new GridBagConstraint(2,0,1,1,1.0,0.0,GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL,new Insets(0,0,0,0), 0, 0));
      add(p);

      p = new JPanel(new GridBagLayout());
      p.add(canvasRadioButton,
            new GridBagConstraint(0,0,1,1,0.0,0.0,GridBagConstraint.CENTER, GridBagConstraint.NONE,new Insets(0,0,0,0), 0, 0));
      p.add(widthLabel,
            new GridBagConstraint(1,0,1,1,0.0,0.0,GridBagConstraint.CENTER, GridBagConstraint.NONE,new Insets(0,6,0,0), 0, 0));
      p.add(screenWidthText,
            new GridBagConstraint(2,0,1,1,0.0,0.0,GridBagConstraint.CENTER, GridBagConstraint.NONE,new Insets(0,6,0,0), 0, 0));
      p.add(heightLabel,
            new GridBagConstraint(3,0,1,1,0.0,0.0,GridBagConstraint.CENTER, GridBagConstraint.NONE,new Insets(0,6,0,0), 0, 0));
      p.add(screenHeightText,
            new GridBagConstraint(4,0,1,1,0.0,0.0,GridBagConstraint.CENTER, GridBagConstraint.NONE,new Insets(0,6,0,0), 0, 0));
      p.add(Box.createHorizontalGlue(),
            new GridBagConstraint(5,0,1,1,1.0,0.0,GridBagConstraint.CENTER, GridBagConstraint.HORIZONTAL,new Insets(0,0,0,0), 0, 0));
      add(p);

      // The fields start read-only and show 0; selectRadioButton makes them editable when the
      // custom radio is chosen.
      configText(screenWidthText, 0);
      setToolTipText(screenWidthText, "ScreenSizePanel.widthRangeTip", 50, maxWidth);

      configText(screenHeightText, 0);
      setToolTipText(screenHeightText, "ScreenSizePanel.heightRangeTip", 50, maxHeight);

      radioGroup.add ( displayRadioButton );
      radioGroup.add ( canvasRadioButton );

      // Items go in array order so that the combo index matches the table index.
      for ( int i = 0; i < displayComboStrings.length; i++ )
         displaySizeCombo.addItem ( i18n.getString(displayComboStrings[i]) );

      // The combo is set before this panel is registered as its listener, so the initial selection
      // fires no action through actionPerformed.
      displaySizeCombo.setSelectedIndex(comboSelection);
      displaySizeCombo.addActionListener(this);

      disabledColor = screenWidthText.getBackground();

      screenHeightText.addFocusListener(createFocusListener(screenHeightText));
      screenWidthText.addFocusListener(createFocusListener(screenWidthText));

      canvasRadioButton.addActionListener ( this );
      displayRadioButton.addActionListener ( this );

      // No radio has been selected yet at this point, so this snapshot is null until saveSettings
      // runs.
      lastSizeSource = radioGroup.getSelection();
      setSizeTipText();
      }

   private void setToolTipText(JTextField textField, String key, int min, int max)
      {
      textField.setToolTipText(i18n.getString(key,new Integer(min),new Integer(max)));
      }

   private FocusListener createFocusListener(final JTextField tetxField)
   {
   return new java.awt.event.FocusListener()
      {
      public void focusLost(FocusEvent e)
         {
         }
      public void focusGained(FocusEvent e)
         {
         selectRadioButton(e.getSource());
         tetxField.getCaret().setVisible(true);
         }
      };
   }

   private void configText(JTextField textField, int value)
      {
      textField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
      textField.setEditable ( false );
      textField.setText(Integer.toString(value));
      textField.addActionListener(this);
      AbstractDocument doc = (AbstractDocument)textField.getDocument();
      doc.setDocumentFilter(new SizedNumericFilter(4));
      }

   /**
    * Looks up the table entry at the current combo index; for the sentinel entry it substitutes
    * the controller's view extent size. Example: index 1 gives a tip built from 651 and 551.
    */
   private void setSizeTipText()
      {
      int index = displaySizeCombo.getSelectedIndex();

      Integer width = new Integer(displayWidths[index]);
      Integer height = new Integer(displayHeights[index]);

      if ((width.intValue() < 0) || (height.intValue() < 0))
         {
         // Requires the context's controller to be a ControllerPane; otherwise the cast throws
         // ClassCastException.
         Dimension size =
               ((ControllerPane)context.getController()).getViewExtentSize().getSize();
         width = new Integer(size.width);
         height = new Integer(size.height);
         }

      displaySizeCombo.setToolTipText(
            i18n.getString("ScreenSizePanel.sizeTip",width,height));
      }

   public void setDefaultSize(Dimension dimension)
      {
      setSelections(dimension);
      }

   /**
    * Adjust the displayed screen size.  The given array of screen sizes
    * will be examined for a common screen size to display.  If all the
    * screen sizes match, that screen size will be displayed.  If all the
    * screen sizes don't match, the screen size fields will be left blank.
    *
    * @param sizes     An array of screen sizes to examine.
    */
   public void populateScreenSize(Dimension[] sizes)
      {
      // Shows the first size, then blanks any field on which a later size differs. Example:
      // 800x600 and 800x400 leave a width of 800 and an empty height. sizes must hold at least one
      // element or the indexing throws.
      setSelections(sizes[0]);

      maskChangeNotify = true;

      for (int i = 1; i < sizes.length; i++)
         {
         if (sizes[0].width != sizes[i].width)
            screenWidthText.setText("");

         if (sizes[0].height != sizes[i].height)
            screenHeightText.setText("");
         }

      maskChangeNotify = false;

      screenWidthText.addFocusListener(widthFocusListener);
      screenHeightText.addFocusListener(heightFocusListener);
      }

   /**
    * Shared handler for the combo, both radios and Enter in either text field.
    */
   public void actionPerformed(ActionEvent e)
      {
      selectRadioButton(e.getSource());
      setSizeTipText();
      }

   private void setSelections(Dimension size)
      {
      // Masks notification because setSelectedIndex below fires the combo's action, which reaches
      // selectRadioButton.
      maskChangeNotify = true;

      screenWidthText.setText(Integer.toString(size.width));
      screenHeightText.setText(Integer.toString(size.height));
      // If both dimensions are above 50 the custom radio is chosen by default, otherwise the
      // preset radio; an exact table match below then overrides this. Example: 651x551 selects the
      // preset radio and index 1, 700x500 stays custom, and 40x600 selects the preset radio with
      // the combo unchanged.
      if (size.height > 50 && size.width > 50)
         radioGroup.setSelected(canvasRadioButton.getModel(),true);
      else
         radioGroup.setSelected(displayRadioButton.getModel(),true);

      // The sentinel entry only matches a size of -1 by -1.
      for (int i=0; i < displayHeights.length; i++)
         if (size.width == displayWidths[i] && size.height == displayHeights[i])
            {
            radioGroup.setSelected(displayRadioButton.getModel(),true);
            displaySizeCombo.setSelectedIndex(i);
            comboSelection = i;
            }

      maskChangeNotify = false;
      }

   /**
    * The source chooses the radio; any other source, such as canvasRadioButton, keeps the group's
    * current choice.
    */
   private void selectRadioButton(Object source)
      {
      if (source == displaySizeCombo || source == displayRadioButton)
         radioGroup.setSelected(displayRadioButton.getModel(),true);
      else if (source == screenWidthText || source == screenHeightText)
         radioGroup.setSelected(canvasRadioButton.getModel(),true);

      screenHeightText.setEditable(canvasRadioButton.isSelected());
      screenWidthText.setEditable(canvasRadioButton.isSelected());

      // Clamping may itself notify the listener when it rewrites a field, ahead of the masked call
      // below.
      isHeightValid();
      isWidthValid();
      repaint();

      if (!maskChangeNotify)
         listener.onScreenSizePanelChange();
      }

   private Dimension getComboSize()
      {
      // Also records the index in the static comboSelection for later panels.
      comboSelection = displaySizeCombo.getSelectedIndex();

      Dimension d = new Dimension(
            displayWidths[comboSelection],
            displayHeights[comboSelection]);

      // The view extent size is fetched for every preset, though only the sentinel entries use it.
      Dimension size =
            ((ControllerPane)context.getController()).getViewExtentSize().getSize();

      d.width = checkFromCanvas(d.width, size.width);
      d.height = checkFromCanvas(d.height, size.height);

      return d;
      }

   private int checkFromCanvas(int value, int override)
      {
      // Example: (651, 900) returns 651, while (-1, 900) returns 900.
      return (value != SIZE_FROM_CANVAS)? value : override;
      }

   /**
    * A preset is taken as valid; for the custom choice, both helpers clamp their field as a side
    * effect and return true.
    */
   public boolean isSizeValid()
      {
      if (displayRadioButton.isSelected())
         return true;
      else
         return isWidthValid() && isHeightValid();
      }
   private boolean isWidthValid()
      {
      limit(screenWidthText,50,maxWidth);
      return true;
      }
   private boolean isHeightValid()
      {
      limit(screenHeightText,50,maxHeight);
      return true;
      }

   /**
    * Unparseable text, including a field blanked by populateScreenSize or limit, yields
    * SIZE_FROM_CANVAS, which is -1.
    */
   private int getIntValue(JTextField textField)
      {
      return getIntValue(textField,SIZE_FROM_CANVAS);
      }

   private int getIntValue(JTextField textField, int defaultValue)
      {
      try
         {
         return Integer.parseInt(textField.getText());
         }
      catch (NumberFormatException e)
         {
         return defaultValue;
         }
      }

   /**
    * Blank text is left alone. A value outside min..max is written back clamped and the listener
    * is told; e.g. 20 becomes 50, or 9999 becomes maxWidth when that is lower. Text that does not
    * parse is blanked and also reported.
    */
   private void limit(JTextField textField, int min, int max)
      {
      if (textField.getText().equals(""))
         return;

      try
         {
         int raw = Integer.parseInt(textField.getText());
         int result = limit(raw,min,max);
         if (raw != result)
            {
            textField.setText(Integer.toString(result));
            listener.onScreenSizePanelChange();
            }
         }
      catch (NumberFormatException e)
         {
         textField.setText("");
         listener.onScreenSizePanelChange();
         }
      }

    private int limit(int x, int min, int max)
       {
       if (x < min)
          return min;
       if (x > max)
          return max;
       return x;
       }

    private void setColor(JTextField field, boolean bad)
       {
       // Pink marks a bad value; otherwise editable fields are white and read-only ones get the
       // background captured in the constructor.
       if (bad)
          field.setBackground(Color.pink);
       else if (field.isEditable())
          field.setBackground(Color.white);
       else
          field.setBackground(disabledColor);
       }

   /**
    * Returns null when the chosen size equals oldSize, comparing width and height; a null oldSize
    * never matches, so a size is returned.
    */
   public Dimension getSize(Dimension oldSize)
      {
      Dimension returnSize = null;

      if (displayRadioButton.isSelected())
         returnSize = getComboSize();
      else
         returnSize = getCustomSize();

      if (returnSize.equals(oldSize))
         return null;

      return returnSize;
      }

   private Dimension getCustomSize()
      {
      return new Dimension(
            getIntValue(screenWidthText),
            getIntValue(screenHeightText));
      }

   /**
    * Keeps its own flag, which isEnabled reports, and enables each child control; it does not call
    * the superclass method.
    */
   public void setEnabled(boolean enabled)
      {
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
      // Snapshot read back by restoreSettings.
      lastSizeSource = radioGroup.getSelection();
      lastScreenWidth = screenWidthText.getText();
      lastScreenHeight = screenHeightText.getText();
      }

   public void restoreSettings()
      {
      radioGroup.setSelected(lastSizeSource,true);
      screenWidthText.setText(lastScreenWidth);
      screenHeightText.setText(lastScreenHeight);

      // The fields are clamped after restoring, which can notify the listener if the saved text is
      // out of range.
      isWidthValid();
      isHeightValid();
      }


   }
