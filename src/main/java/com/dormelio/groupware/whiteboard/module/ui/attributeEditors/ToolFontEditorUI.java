/*
 * Builds a Swing panel that edits the font of several font-bearing attributes at once, using a
 * family combo, an editable size combo and bold, italic and underline toggles. Attributes are
 * added or removed directly, or as quick attributes counted per tab name. Each change reruns
 * evaluateAttributes, which folds the set into common values, shows them in the controls and gives
 * a mixed style a gray indeterminate border. User edits, ignored while the evaluating flag is set,
 * record pending changes and fire fireTabPropertiesChange; applyChanges later writes them through
 * updateFont to each attribute whose font differs. setContext must run before use, since it builds
 * the controls.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardConfig;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.groupware.whiteboard.attributes.AttributeSetEvent;
import com.dormelio.groupware.whiteboard.attributes.ToolFontInterface;
import com.dormelio.groupware.whiteboard.compatibility.CompatibleFont;
import com.dormelio.groupware.whiteboard.module.ui.menu.QuickEditorInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.EventListenerList;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * This class implements a panel that combines the editor components for
 * setting font face, size and weight/style.
 */

public class ToolFontEditorUI
   extends AbstractToolEditorUI
   implements KeyListener, QuickEditorInterface
{
   /** Internationalization constant support */
   private static I18n i18n = I18n.create(new Object() {});
   
   /** Holds the names of the font families available for use. */
   private static String [] fontFamilyNames = null;
   
   /** String to indicate the selected attributes contain multiple typeface names */
   private static final String MULTI_FONT = "";
   /** String to indicate the selected attributes contain multiple sizes */
   private static final String MULTI_SIZE = "";
   
   /**
    * Family choices, with MULTI_FONT placed first; selecting MULTI_FONT tells updateFont to keep
    * each attribute's own family.
    */
   private JComboBox fontCombo = new JComboBox();
   /**
    * Size choices stored as decimal strings; typed text lives in sizeEditor through
    * SizeEntryEditor, and updateFont and processSizeValue read the size from that text, not from
    * the combo selection.
    */
   private JComboBox sizeCombo = new JComboBox();
   /**
    * Each toggle's selection is the target style, and its border shows whether the current set
    * mixes that style.
    */
   private JToggleButton boldButton = new JToggleButton();
   private JToggleButton italicButton = new JToggleButton();
   private JToggleButton underlineButton = new JToggleButton();
   
   /**
    * Text component that SizeEntryEditor hands to sizeCombo for editing; it carries the key and
    * focus listeners that trigger size validation.
    */
   private JTextField sizeEditor = new JTextField();
   /**
    * Holds the size combo and the three toggles; under FlowLayout they sit left to right in the
    * order they are added.
    */
   private JPanel sizeStylePanel = new JPanel(new FlowLayout());
   
   /** The first attribute added; it supplies the tab and display names. */
   private AbstractAttribute attribute = null;
   
   /** A composite list of attributes that implement the ToolFontInterface*/
   private HashSet attributes = new HashSet();
   
   /** The name of a font common to all selected toolFonts. If the selected
    * toolFonts utilize multiple font names, thie value will be "" */
   private String commonFontName = MULTI_FONT;
   /** The size of a font common to all selected toolFonts. If the set contains
    * multiple sizes, the value becomes -1. */
   private int commonFontSize = -1;
   
   /**
    * Per-style tallies over the current attribute set, recomputed by evaluateAttributes; a toggle
    * handler zeroes its own count so updateFont applies that toggle to every attribute.
    */
   private int boldCount = 0, italicCount = 0, underlineCount = 0, plainCount = 0;
   /**
    * Records that the user clicked a toggle; together with a zero count it makes updateFont apply
    * that toggle's state.
    */
   private boolean setBold = false, setItalic = false, setUnderline = false;
   /**
    * Result of the last processSizeValue run, reported by isApplyValid.
    */
   private boolean sizeIsValid = true;
   
   private int commonStyle = Font.BOLD;
   
   /** Icon for the bold button */ 
   private Icon boldIcon;
   /** Icon for the italic button */ 
   private Icon italicIcon;
   /** Icon for the underline button */ 
   private Icon underlineIcon;
   
   /** Border to use when drawing indeterminate state */
   Border indeterminateBorder = LineBorder.createGrayLineBorder();
   
   /** Save a reference to the normal button border so we can restore it later. */
   private Border normalBorder = null;
   
   /**
    * True while evaluateAttributes pushes composite values into the controls, so that the item
    * events those programmatic changes raise are not taken as user edits.
    */
   private boolean evaluating = false;
   /**
    * Kept so newInstance can give the same context to the editor it creates.
    */
   private WhiteboardContext context;
   /** This holds names of the containing tab panels that are the source of 
    * quick font attributes in the current set of editors. */
   private HashMap fontSources = new HashMap();
   
   /**
    * Set by any user edit and cleared by applyChanges before it calls updateFont, so a change is
    * applied at most once.
    */
   private boolean haveChanges = false;
   
   /**
    * Validates the typed size when the size field loses focus; processingFocus stops a nested
    * focus loss during that validation from starting a second run.
    */
   private FocusListener sizeFocusListener = new FocusListener()
   {
      public void focusLost(FocusEvent e)
      {
         if (processingFocus)
         {
            return;
         }
            
         try
         {
            processingFocus = true;
            processSizeValue();
         }
         finally
         {
            processingFocus = false;
         }
      }
      
      public void focusGained(FocusEvent e)
      {
      }
   };
   
   /**
    * Re-entry guard for sizeFocusListener.
    */
   boolean processingFocus = false;
   
   /**
    * Builds no controls; setContext must follow before the panel is used.
    */
   public ToolFontEditorUI()
   {
      super();
   }
   
   /**
    * Stores the context, then builds the controls; any exception is logged through Debug.exception
    * and not rethrown, so a failure leaves a partly built panel.
    */
   public void setContext(WhiteboardContext context)
   {
      this.context = context;
      try
      {
         initialize();
      }
      catch(Exception ex)
      {
         Debug.exception(this, "setContext", ex, true);
      }
   }

   private void initialize()
   {
      // Editable so the user can type sizes that are not among the listed entries.
      sizeCombo.setEditable(true);
      fontCombo.setSelectedItem(MULTI_FONT);
      sizeCombo.setSelectedItem(MULTI_SIZE);
      
      // Family names are fetched once and cached in a static field shared by all instances.
      if (fontFamilyNames == null)
      {
         fontFamilyNames = GuiUtils.getFontNames();
      }
      
      // Adding MULTI_FONT first also makes it the initial selection, because a default combo model
      // selects the first element added while nothing is selected.
      fontCombo.addItem(MULTI_FONT);
      for (int i = 0; i < fontFamilyNames.length; i++)
      {
         fontCombo.addItem(fontFamilyNames[i]);
      }
      
      // A failed icon lookup is only logged; icons not yet loaded stay null and their toggles show
      // no image.
      try
      {
         boldIcon = i18n.getIcon("ToolFontEditorUI.boldIcon");
         italicIcon = i18n.getIcon("ToolFontEditorUI.italicIcon");
         underlineIcon = i18n.getIcon("ToolFontEditorUI.underlineIcon");
      }
      catch (Exception ex)
      {
         Debug.exception(this, "initialize", ex, true);
      }
      
      // Entries after the marker: 8 to 20 in steps of 1 (13 values), 22 to 48 in steps of 2 (14
      // values) and 50 to 74 in steps of 4 (7 values, since 78 passes 76).
      sizeCombo.addItem(MULTI_SIZE);
      for (int i = 8; i <= 20; i++)
      {
         sizeCombo.addItem(Integer.toString(i));
      }
      for (int i = 22; i <= 48; i += 2)
      {
         sizeCombo.addItem(Integer.toString(i));
      }
      for (int i = 50; i <= 76; i += 4)
      {
         sizeCombo.addItem(Integer.toString(i));
      }
      
      // Narrows the combo to 55 pixels while keeping its natural height.
      Dimension ps = sizeCombo.getPreferredSize();
      sizeCombo.setPreferredSize(new Dimension(55, ps.height));
      
      italicButton.setIcon(italicIcon);
      italicButton.setPreferredSize(new Dimension(20,20));
      boldButton.setIcon(boldIcon);
      boldButton.setPreferredSize(new Dimension(20,20));
      
      underlineButton.setIcon(underlineIcon);
      underlineButton.setPreferredSize(new Dimension(20,20));
      
      // The bold button's original border is taken as the normal border for all three toggles;
      // setButtonBorder restores it.
      normalBorder = boldButton.getBorder();
      
      // Hover look for unselected toggles: entering an enabled one paints its border and fill, and
      // leaving clears them; an indeterminate border present at the time is kept.
      MouseListener rollOverMouseListener = new MouseAdapter()
      {
         public void mouseEntered(MouseEvent e)
         {
            AbstractButton button = (AbstractButton) e.getSource();
            if (button.isEnabled() && !button.isSelected())
            {
               setButtonBorder(button, true, button.getBorder() == indeterminateBorder);
            }
         }
         
         public void mouseExited(MouseEvent e)
         {
            AbstractButton button = (AbstractButton) e.getSource();
            if (!button.isSelected())
            {
               setButtonBorder(button, false, button.getBorder() == 
                     indeterminateBorder);
            }
         }
      };
      
      italicButton.addMouseListener(rollOverMouseListener);
      boldButton.addMouseListener(rollOverMouseListener);
      underlineButton.addMouseListener(rollOverMouseListener);
      
      // fontCombo spans grid columns 0 to 2 and sizeStylePanel columns 3 to 5, both filling
      // horizontally with weight 1, so they share the row width.
      setLayout(new GridBagLayout());
      add(fontCombo, new GridBagConstraint(0, 0, 3, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      sizeStylePanel.add(sizeCombo, new GridBagConstraint(0, 1, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      sizeStylePanel.add(boldButton, new GridBagConstraint(2, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      sizeStylePanel.add(italicButton, new GridBagConstraint(3, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      sizeStylePanel.add(underlineButton, new GridBagConstraint(4, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      add(sizeStylePanel, new GridBagConstraint(3, 0, 3, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      
      // Each control's item listener only forwards to its handler, which checks the evaluating
      // flag.
      fontCombo.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            fontCombo_itemStateChanged(e);
         }
      });
      
      sizeCombo.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            sizeCombo_itemStateChanged(e);
         }
      });
      
      italicButton.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            italicButton_itemStateChanged(e);
         }
      });
      
      boldButton.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            boldButton_itemStateChanged(e);
         }
      });
      
      underlineButton.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            underlineButton_itemStateChanged(e);
         }
      });
      
      // The custom editor routes typed text into sizeEditor, where Enter and focus loss run
      // processSizeValue.
      sizeCombo.setEditor(new SizeEntryEditor());
      sizeEditor.addKeyListener(this);
      sizeEditor.addFocusListener(sizeFocusListener);
   }

   /**
    * Returns a new, empty editor that shares this editor's context.
    */
   public AttributeEditorInterface newInstance()
   {
      ToolFontEditorUI ui = new ToolFontEditorUI();
      ui.setContext(context);
      return ui;
   }
   
   /**
    * The first attribute added supplies the tab and display names; the HashSet ignores a second
    * add of the same object, and the composite is recomputed either way.
    */
   public void addAttribute(AbstractAttribute attribute)
   {
      if (this.attribute == null)
      {
         this.attribute = attribute;
      }
      attributes.add(attribute);
      evaluateAttributes();
   }
   
   /**
    * Returns true once the set is empty, telling the caller this editor no longer edits anything.
    */
   public boolean removeAttribute(AbstractAttribute attribute)
   {
      attributes.remove(attribute);
      evaluateAttributes();
      return attributes.isEmpty();
   }
   
   /**
    * Only quick attributes that implement ToolFontInterface are taken; each one raises the count
    * for its tab name, and validateQuickVisibility uses the number of tab names.
    */
   public void addQuickAttribute(AbstractAttribute attribute, 
         ToolPropertiesPanel panel)
   {
      if (attribute.isQuickAttribute() && attribute instanceof ToolFontInterface)
      {
         String attributeGroup = attribute.getTabName();
         RefCount refCount = (RefCount)fontSources.get(attributeGroup);
         if(refCount == null)
         {
            refCount = new RefCount();
            fontSources.put(attributeGroup, refCount);
         }
         refCount.addRef();
         
         addAttribute(attribute);
         evaluateAttributes();
         validateQuickVisibility();
      }
   }
   
   /**
    * An attribute whose tab name has no recorded count is ignored; a tab's entry is dropped when
    * its count reaches zero.
    */
   public void removeQuickAttribute(AbstractAttribute attribute)
   {
      if (attribute.isQuickAttribute() && attribute instanceof ToolFontInterface)
      {
         String attributeGroup = attribute.getTabName();
         RefCount refCount = (RefCount) fontSources.get(attributeGroup);
         if (refCount == null)
         {
            return;
         }
         refCount.removeRef();
         if(refCount.isEmpty())
         {
            fontSources.remove(attributeGroup);
         }
         
         removeAttribute(attribute);
         validateQuickVisibility();
         evaluateAttributes();
      }
   }
   
   /**
    * Enabled only when exactly one tab supplies quick fonts, and visible when at least one does;
    * for example, two tabs each with a quick font leave the panel visible but disabled.
    */
   public void validateQuickVisibility()
   {
      if ((fontSources.size() == 1) != isEnabled())
      {
         setEnabled(fontSources.size() == 1);
      }
      
      if ((fontSources.size() > 0) != isVisible())
      {
         setVisible(fontSources.size() > 0);
      }
   }
   
   /**
    * Folds the set into one view: the first attribute seeds the common name and size and resets
    * the tallies, and each later one turns a differing name into MULTI_FONT and a differing size
    * into -1. The controls are then brought in line, and the counts decide each toggle's selection
    * and border.
    */
   public void evaluateAttributes()
   {
      evaluating = true;
      // For each attribute, if the font or size is different than the current
      // common values, set the common value to indeterminate. If the styles
      // are different, give the style button the indeterminate border.
      
      boolean initialize = true;
      // Starting at 0 means an empty set leaves no positive size, so the size combo shows
      // MULTI_SIZE.
      commonFontSize = 0;
      commonFontName = MULTI_FONT;
      Iterator iter = attributes.iterator();
      while (iter.hasNext())
      {
         ToolFontInterface toolFont = (ToolFontInterface) iter.next();
         if (initialize)
         {
            commonFontName = toolFont.getFontName();
            commonFontSize = toolFont.getFontSize();
            boldCount = plainCount = italicCount = underlineCount = 0;
            initialize = false;
         }
         else
         {
            // Once the name becomes MULTI_FONT it stays so, since later names are compared with
            // the marker itself.
            if (!toolFont.getFontName().equals(commonFontName))
            {
               commonFontName = MULTI_FONT;
            }
            if (toolFont.getFontSize() != commonFontSize)
            {
               commonFontSize = -1;
            }
         }
         
         // Bits are tested separately, so a style of BOLD|ITALIC raises both boldCount and
         // italicCount.
         if ((toolFont.getFontStyle() & Font.BOLD) != 0)
         {
            boldCount++;
         }
         // plainCount grows only when the style has no bits set at all.
         if (toolFont.getFontStyle() == Font.PLAIN)
         {
            plainCount++;
         }
         if ((toolFont.getFontStyle() & Font.ITALIC) != 0)
         {
            italicCount++;
         }
         if (toolFont.isUnderline())
         {
            underlineCount++;
         }
      }
      
      // Update the state of the controls to reflect the composite values.
      if (!commonFontName.equals(fontCombo.getSelectedItem()))
      {
         fontCombo.setSelectedItem(commonFontName);
      }
      // Only a positive common size is shown as a number; for example, sizes 12 and 14 give -1,
      // and the combo shows MULTI_SIZE.
      if (commonFontSize > 0)
      {
         String fontSize = Integer.toString(commonFontSize);
         if (!fontSize.equals(sizeCombo.getSelectedItem()))
            sizeCombo.setSelectedItem(fontSize);
      }
      else if (sizeCombo.getSelectedItem() != MULTI_SIZE)
         sizeCombo.setSelectedItem(MULTI_SIZE);
      
      // Some but not all attributes are bold: the indeterminate border is shown and the selection
      // is left alone. Otherwise the toggle is selected only when every attribute is bold; for
      // example, 0 of 3 bold unselects it and 3 of 3 selects it.
      if (boldCount != attributes.size() && boldCount > 0)
         setButtonBorder(boldButton, false, true);
      else
      {
         // if the button state is not in sync with the common style, set it
         // to match. Also, turn off the indeterminate state border.
         if (boldButton.isSelected() != (boldCount == attributes.size()))
         {
            boldButton.setSelected(boldCount == attributes.size());
         }
         setButtonBorder(boldButton, false, false);
      }
      
      if (italicCount != attributes.size() && italicCount > 0)
         setButtonBorder(italicButton, false, true);
      else
      {
         if (italicButton.isSelected() != (italicCount == attributes.size()))
         {
            italicButton.setSelected(italicCount == attributes.size());
         }
         setButtonBorder(italicButton, false, false);
      }
      
      if (underlineCount != attributes.size() && underlineCount > 0)
         setButtonBorder(underlineButton, false, true);
      else
      {
         if (underlineButton.isSelected() != (underlineCount == attributes.size()))
         {
            underlineButton.setSelected(underlineCount == attributes.size());
         }
         setButtonBorder(underlineButton, false, false);
      }
      // The check against fontCombo's state skips the five setEnabled calls when nothing would
      // change; all controls are enabled only while the set is non-empty.
      if (fontCombo.isEnabled() == attributes.isEmpty())
      {
         fontCombo.setEnabled(!attributes.isEmpty());
         sizeCombo.setEnabled(!attributes.isEmpty());
         boldButton.setEnabled(!attributes.isEmpty());
         italicButton.setEnabled(!attributes.isEmpty());
         underlineButton.setEnabled(!attributes.isEmpty());
      }
      
      evaluating = false;
   }
   
   /**
    * Only marks the change and notifies listeners; updateFont reads the chosen name later.
    */
   void fontCombo_itemStateChanged(ItemEvent e)
   {
      if (!evaluating)
      {
         haveChanges = true;
         fireTabPropertiesChange(this);
      }
   }

   void sizeCombo_itemStateChanged(ItemEvent e)
   {
      if (!evaluating)
      {
         haveChanges = true;
         fireTabPropertiesChange(this);
      }
   }

   /**
    * Zeroing boldCount with setBold makes updateFont apply this toggle to every attribute,
    * overriding a mixed state; the border keeps its indeterminate look until the next
    * evaluateAttributes.
    */
   void boldButton_itemStateChanged(ItemEvent e)
   {
      if (!evaluating)
      {
         haveChanges = true;
         setBold = true;
         boldCount = 0;
         setButtonBorder(boldButton, false, boldButton.getBorder() == indeterminateBorder);
         fireTabPropertiesChange(this);
      }
   }

   void italicButton_itemStateChanged(ItemEvent e)
   {
      if (!evaluating)
      {
         haveChanges = true;
         setItalic = true;
         italicCount = 0;
         setButtonBorder(italicButton, false, italicButton.getBorder() == indeterminateBorder);
         fireTabPropertiesChange(this);
      }
   }
   
   private void underlineButton_itemStateChanged(ItemEvent e)
   {
      if (!evaluating)
      {
         haveChanges = true;
         setUnderline = true;
         underlineCount = 0;
         setButtonBorder(underlineButton, false, underlineButton.getBorder() == indeterminateBorder);
         fireTabPropertiesChange(this);
      }
   }

   /**
    * Three looks: indeterminate (gray border, no fill), active (normal border painted and filled,
    * when hovering or selected) and idle (normal border, neither painted nor filled).
    */
   final void setButtonBorder(AbstractButton button, boolean hovering, boolean indeterminate)
   {
      if (indeterminate)
      {
         if (button.getBorder() != indeterminateBorder)
         {
            button.setBorder(indeterminateBorder);
         }
         button.setBorderPainted(true);
         button.setContentAreaFilled(false);
      }
      else
      {
         if (button.getBorder() != normalBorder)
         {
            button.setBorder(normalBorder);
         }
         if (hovering || button.isSelected())
         {
            button.setBorderPainted(true);
            button.setContentAreaFilled(true);
         }
         else
         {
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
         }
      }
   }

   /**
    * Changes are applied only when some are pending and no evaluation is in progress.
    */
   public void applyChanges()
   {
      if (haveChanges && !evaluating)
      {
         haveChanges = false;
         updateFont();
      }
   }

   /* Indicates if the controls are in a valid state */
   public boolean isApplyValid()
   {
      return sizeIsValid;
   }
   
   public void keyTyped(KeyEvent e)
   {
   }
   
   public void keyPressed(KeyEvent e)
   {
   }
   
   /**
    * Only Enter released in the size field triggers validation; other keys are ignored.
    */
   public void keyReleased(KeyEvent e)
   {
      if (e.getSource() == sizeEditor)
      {
         if (e.getKeyCode() == KeyEvent.VK_ENTER)
         {
            processSizeValue();
         }
      }
   }
   
   /**
    * Parses the typed size with Integer.decode, which also reads hex and octal forms, so "0x10" is
    * 16 and "010" is 8. Text equal to MULTI_SIZE skips parsing. Unparseable or negative text shows
    * an error dialog and leaves sizeIsValid false; non-negative values outside the configured
    * limits pass here and are clamped in updateFont.
    */
   void processSizeValue()
   {
      int pointSize = -1;
      sizeIsValid = true;
      String text = sizeEditor.getText();
      if (!text.equals(MULTI_SIZE))
      {
         boolean badSize = false;
         try
         {
            pointSize = Integer.decode(text).intValue();
         }
         catch (Exception ex)
         {
            badSize = true;
         }
         
         if (badSize || pointSize < 0)
         {
            // The focus listener is detached while the modal dialog is up, so focus moving to the
            // dialog does not start validation again.
            sizeEditor.removeFocusListener(sizeFocusListener);
            ModalDialog.showMessageDialog(this, 
                  i18n.getString("ToolFontEditorUI.badSize", 
                  WhiteboardConfig.MIN_FONT_SIZE, WhiteboardConfig.MAX_FONT_SIZE), 
                  i18n.getString("ToolFontEditorUI.badSizeTitle"), 
                  JOptionPane.ERROR_MESSAGE);
            sizeIsValid = false;
            sizeEditor.addFocusListener(sizeFocusListener);
            return;
         }
      }
      
      if (!evaluating && sizeIsValid)
      {
         haveChanges = true;
         fireTabPropertiesChange(this);
      }
   }
   
   /**
    * Reads the target family and size from the controls once, then builds a new font for each
    * attribute, keeping its own family, size or style wherever the controls show a mixed state.
    * setFont is called only when the new font differs from the current one.
    */
   private void updateFont()
   {
      int style = 0;
      boolean changed = false, underline = false;
      
      if (evaluating)
      {
         return;
      }
      
      String fontName = (String) fontCombo.getSelectedItem();
      int pointSize = -1;
      String text = sizeEditor.getText();
      if (!text.equals(MULTI_SIZE))
      {
         try
         {
            pointSize = Integer.decode(text).intValue();
            // A parsed size is clamped to the configured MIN_FONT_SIZE and MAX_FONT_SIZE; the
            // marker or unparseable text leaves pointSize at -1.
            pointSize = Math.min(WhiteboardConfig.MAX_FONT_SIZE.intValue(), Math.max(WhiteboardConfig.MIN_FONT_SIZE.intValue(), pointSize));
         }
         catch (Exception e)
         {
            // disregard the exception; unparseable text leaves each
            // font's size unchanged.
         }
      }
      
      Iterator iter = attributes.iterator();
      while (iter.hasNext())
      {
         changed = false;
         ToolFontInterface toolFont = (ToolFontInterface) iter.next();
         
         String newFontName;
         if (fontName.equals(MULTI_FONT))
         {
            newFontName = toolFont.getFontName();
         }
         else
         {
            newFontName = fontName;
            if (!newFontName.equals(toolFont.getFontName()))
            {
               changed = true;
            }
         }
         
         int newFontSize;
         // -1 (marker or unparseable text) keeps each attribute's own size.
         if (pointSize < 1)
         {
            newFontSize = toolFont.getFontSize();
         }
         else
         {
            newFontSize = pointSize;
            if (newFontSize != toolFont.getFontSize())
            {
               changed = true;
            }
         }
         
         int newFontStyle = toolFont.getFontStyle();
         underline = toolFont.isUnderline();
         // Reads as (setBold && boldCount == 0) || boldCount == size: the toggle applies after a
         // user click, or when every attribute was already bold; in a mixed set with no click,
         // each bold bit is left as it is.
         if (setBold && boldCount == 0 || boldCount == attributes.size())
         {
            if (boldButton.isSelected())
            {
               newFontStyle |= Font.BOLD;
            }
            else
            {
               newFontStyle &= ~Font.BOLD;
            }
         }
         
         if (setItalic && italicCount == 0 || italicCount == attributes.size())
         {
            if (italicButton.isSelected())
            {
               newFontStyle |= Font.ITALIC;
            }
            else
            {
               newFontStyle &= ~Font.ITALIC;
            }
         }
         
         if (setUnderline && underlineCount == 0 || underlineCount == attributes.size())
         {
            if (underlineButton.isSelected())
            {
               underline = true;
            }
            else
            {
               underline = false;
            }
         }
         
         if (newFontStyle != toolFont.getFontStyle())
         {
            changed = true;
         }
         
         // Underline is compared against the attribute's current font, not its isUnderline
         // accessor.
         if(underline != toolFont.getFont().isUnderline())
         {
            changed = true;
         }
         
         // The font object is built for every attribute, but only a changed one is assigned.
         CompatibleFont cFont = new CompatibleFont(newFontName, newFontStyle, newFontSize, underline);
         if (changed)
         {
            toolFont.setFont(cFont);
         }
      }
   }

   /**
    * Both names come from the first attribute added, so at least one attribute must have been
    * added before these are called.
    */
   public String getTabName()
   {
      return attribute.getTabName();
   }

   public String getDisplayName()
   {
      return attribute.getDisplayName();
   }
   
   /**
    *  This method is passed an attributeSet representing a (new) set of 
    * properties to assign to the current editor context.
    * @param e
    */
   public void onAttributeSetChange(AttributeSetEvent e)
   {
      // Copies family, size, bold, italic and underline from the attribute set into the controls.
      // The size is turned into decimal text so it can match combo entries such as "12". Because
      // evaluating is false here, each control change runs its item handler as if the user made
      // it, marking changes and firing events; evaluateAttributes then runs over the current
      // attributes.
      AttributeSet attributeSet = e.getData();
      String fontName = StyleConstants.getFontFamily(attributeSet);
      String fontSize = Integer.toString(StyleConstants.getFontSize(attributeSet));
      boolean bold = StyleConstants.isBold(attributeSet);
      boolean italic = StyleConstants.isItalic(attributeSet);
      boolean underLine = StyleConstants.isUnderline(attributeSet);
      
      if(!fontCombo.getSelectedItem().equals(fontName))
      {
         fontCombo.setSelectedItem(fontName);
      }
      if(!sizeCombo.getSelectedItem().equals(fontSize))
      {
         sizeCombo.setSelectedItem(fontSize);
      }
      if(boldButton.isSelected() != bold)
      {
         boldButton.setSelected(bold);
      }
      if(italicButton.isSelected() != italic)
      {
         italicButton.setSelected(italic);
      }
      if(underlineButton.isSelected() != underLine)
      {
         underlineButton.setSelected(underLine);
      }
      evaluateAttributes();
   }
   
   
   /**
    * Combo editor whose component is the outer sizeEditor. setItem copies String items into that
    * field, while getItem returns the last item set, not the typed text, so size values are read
    * from sizeEditor directly.
    */
   class SizeEntryEditor implements ComboBoxEditor
   {
      EventListenerList listenerList = new EventListenerList();
      
      Object comboBoxItem = null;
      
      public Component getEditorComponent()
      {
         return sizeEditor;
      }
      
      /**
       * Non-String items are stored but leave the text field unchanged.
       */
      public void setItem(Object anObject)
      {
         int pointSize = -1;
         comboBoxItem = anObject;
         if (comboBoxItem instanceof String)
         {
            sizeEditor.setText((String)comboBoxItem);
         }
      }
      
      public Object getItem()
      {
         return comboBoxItem;
      }
      
      public void selectAll()
      {
      }
      
      public void addActionListener(ActionListener l)
      {
         listenerList.add(ActionListener.class, l);
      }
      
      public void removeActionListener(ActionListener l)
      {
         listenerList.remove(ActionListener.class, l);
      }
      
      protected void fireActionPerformed(ActionEvent e)
      {
         Object[] listeners = listenerList.getListenerList();
         // EventListenerList stores entries as class/listener pairs, so the loop steps by two from
         // the end, notifying the most recently added listener first.
         for (int i = listeners.length-2; i>=0; i-=2)
         {
            if (listeners[i]==ActionListener.class)
               ((ActionListener)listeners[i+1]).actionPerformed(e);
         }
      }
   }
}
