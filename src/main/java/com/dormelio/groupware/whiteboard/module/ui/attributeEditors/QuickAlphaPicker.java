package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.gui.GuiUtils;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * QuickAlphaPicker is the GUI editor for opacity values in the quickbar.
 */
public class QuickAlphaPicker extends JPanel
{
   /** The preferred icon size used for color icons */
   private static final Dimension ICON_SIZE = new Dimension(12, 12);

   /** For managing localized strings */
   private I18n i18n = I18n.create(this);
   /** Label showing the current opacity level */
   private JLabel label = new JLabel();
   /** Button that triggers a popup operation */
   private JToggleButton button = new JToggleButton();
   /** Slider used in the popup editor */
   private JSlider slider = new JSlider(0, 255);
   /** Non-null only when the pop up is being shown */
   private Popup popup = null;
   /** Listener used to cancel the popup under certain conditions */
   private AWTEventListener popupCancelListener;

   /** Registry for change listeners */
   private ListenerRegistry<ChangeListener> changeListeners;

   /**
    * Alpha value for the current selected color. If set to -1, the UI shows no
    * selection.
    */
   private int curAlpha = -1;


   /**
    * Constructs the user interface for editing alpha values.
    *
    * @param tl for firing listeners
    */
   public QuickAlphaPicker(ThrowableListener tl)
   {
      // No layout manager; doLayout positions the label and button by hand.
      super((LayoutManager)null);
      setOpaque(false);
      changeListeners = new ListenerRegistry<ChangeListener>(tl);

      Font f = label.getFont();
      // Label text is two points smaller than the default font, but never below 10 (12 gives 10,
      // 11 gives 10, 16 gives 14).
      label.setFont(f.deriveFont((float)Math.max(10, f.getSize() - 2)));
      label.setHorizontalTextPosition(SwingConstants.LEFT);

      button.setFocusable(false);
      button.setIcon(
         i18n.getIcon(StringsProperties.QUICKALPHAPICKER_PULLDOWNICON)
      );
      button.setRolloverIcon(i18n.getIcon(StringsProperties.QUICKALPHAPICKER_PULLDOWNROLLOVERICON));
      button.setRolloverSelectedIcon(i18n.getIcon(StringsProperties.QUICKALPHAPICKER_PULLDOWNROLLOVERICON));
      button.setSelectedIcon(i18n.getIcon(StringsProperties.QUICKALPHAPICKER_PULLDOWNSELECTEDICON));
      button.setBorder(null);
      button.setBorderPainted(false);
      button.setContentAreaFilled(false);

      // Only the width is fixed at 128 px; the slider keeps its own preferred height.
      slider.setPreferredSize(new Dimension(128, slider.getPreferredSize().height));
      slider.addChangeListener(
         new ChangeListener()
         {
            public void stateChanged(ChangeEvent ev)
            {
               // Only slider moves made while the popup is open change the alpha. showPopup sets
               // the slider value before it assigns popup, so that preset does not fire a change.
               if(isPopupShowing())
               {
                  setAlpha(slider.getValue());
               }
            }
         }
      );

      popupCancelListener =
         new AWTEventListener()
         {
            public void eventDispatched(AWTEvent ev)
            {
               // Any mouse press anywhere in the application closes the popup, except a press on
               // the slider itself.
               if(ev.getID() == MouseEvent.MOUSE_PRESSED)
               {
                  if(!(ev instanceof MouseEvent))
                  {
                     return;
                  }

                  MouseEvent me = (MouseEvent)ev;
                  Component cmp = me.getComponent();
                  if(cmp == slider)
                  {
                     return;
                  }

                  hidePopup();
                  // Keeps the toggle button's look in step with the popup now being closed. A press
                  // on the button itself is left selected, so its press handler does not reopen the
                  // popup and its own release deselects it.
                  if(cmp != button)
                  {
                     button.setSelected(false);
                  }

                  // The look and feel decides whether the press that closes the popup should also
                  // reach the component it landed on.
                  if(UIManager.getBoolean("PopupMenu.consumeEventOnClose"))
                  {
                     me.consume();
                  }
               }
            }
         };

      add(label);
      add(button);

      setupPreferredSize();
      // curAlpha already starts at -1, so this sets no text and fires no change event.
      clearAlpha();

      button.addMouseListener(
         new MouseAdapter()
         {
            public void mousePressed(MouseEvent ev)
            {
               // Opens on press rather than click; the toggle's own selection only flips on
               // release.
               if(!button.isSelected())
               {
                  showPopup();
               }
            }

            public void mouseReleased(MouseEvent ev)
            {
               if(button.isSelected() != isPopupShowing())
               {
                  // Deferred so that it runs after the toggle's own release handling has changed
                  // its selection. The button then ends up matching whether the popup is open.
                  SwingRunnerSupport.invokeLater(
                     new Runnable()
                     {
                        public void run()
                        {
                           button.setSelected(isPopupShowing());
                        }
                     }
                  );
               }
            }
         }
      );
   }


   /**
    * Compute the preferred size for this component from the widest possible
    * label text and the trigger button.
    */
   private void setupPreferredSize()
   {
      String oldText = label.getText();
      // -1 gives null text, so this measures the height of an empty label.
      label.setText(getAlphaText(-1));
      Dimension s = label.getPreferredSize();
      int w = s.width;
      int h = s.height;

      // Full opacity ("100" percent) is taken as the widest label text.
      label.setText(getAlphaText(255));
      s = label.getPreferredSize();
      w = Math.max(w, s.width);

      // The label is only changed for measuring and is restored before the size is set.
      label.setText(oldText);

      w += 8; // add a margin of 8 px between label and icon

      s = button.getPreferredSize();
      w += s.width;
      h = Math.max(h, s.height);

      Insets ins = getInsets();
      w += ins.left + ins.right;
      h += ins.top + ins.bottom;

      setPreferredSize(new Dimension(w, h));
   }


   /**
    * Places the label at the left and the trigger button at the right, both
    * vertically centered.
    */
   public void doLayout()
   {
      Insets ins = getInsets();
      int w = getWidth();
      int h = getHeight();
      int maxHeight = h - ins.top - ins.bottom;
      int x = ins.left;
      int y = ins.top;
      int dy;

      Dimension s = label.getPreferredSize();
      // Each child is clipped to the height inside the insets and is otherwise kept at its
      // preferred height.
      int h2 = Math.min(maxHeight, s.height);
      dy = (h - h2 + 1) / 2;
      label.setLocation(x, y + dy);
      label.setSize(s.width, h2);

      s = button.getPreferredSize();
      h2 = Math.min(maxHeight, s.height);
      dy = (h - h2 + 1) / 2;
      button.setLocation(w - s.width, y + dy);
      button.setSize(s.width, h2);
   }


   /**
    * Registers a given <code>ChangeListener</code> to be informed anytime a
    * new alpha value is selected.
    *
    * @param l The listener to add
    */
   public void addChangeListener(ChangeListener l)
   {
      changeListeners.add(l);
   }


   /**
    * Un-registers a given <code>ChangeListener</code> and prevents it from
    * being informed when a new alpha value is selected.
    *
    * @param l The listener to remove
    */
   public void removeChangeListener(ChangeListener l)
   {
      changeListeners.remove(l);
   }


   /**
    * Fires an event to any listeners that an opacity change has taken place.
    */
   private void fireChangeListeners()
   {
      FiringFunctor<ChangeListener> ff =
         new FiringFunctor<ChangeListener>()
         {
            // Created lazily and once, so one event object is shared by all listeners. No event is
            // built when nobody is registered.
            ChangeEvent ev = null;

            public void fire(ChangeListener l)
            {
               if(ev == null)
               {
                  ev = new ChangeEvent(QuickAlphaPicker.this);
               }
               l.stateChanged(ev);
            }
         };
      changeListeners.fire(ff);
   }


   /**
    * Returns the current alpha value, or -1 if not available
    */
   public int getAlpha()
   {
      return curAlpha;
   }


   /** Clears the alpha value so that nothing is listed as selected */
   public void clearAlpha()
   {
      setAlpha(-1);
   }


   /**
    * Sets the current alpha value.
    *
    * @param alpha The alpha value 0-255, or -1 for no selection
    */
   public void setAlpha(int alpha)
   {
      // Anything outside -1..255 becomes "no selection"; for example, 300 clears the picker.
      if(alpha < -1 || alpha > 255)
      {
         alpha = -1;
      }

      // Setting the current value again fires nothing. Repeated slider updates with an equal value
      // therefore stay silent.
      if(alpha == curAlpha)
      {
         return;
      }

      curAlpha = alpha;

      label.setText(getAlphaText(curAlpha));
      fireChangeListeners();
   }


   /**
    * Method to return the tool tip string for the triggering button (not the
    * whole component).
    */
   public String getTriggerButtonToolTipText()
   {
      return button.getToolTipText();
   }


   /**
    * Allows setting the trigger's tool tip message.
    */
   public void setTriggerButtonToolTipText(String text)
   {
      button.setToolTipText(text);
   }


   /**
    * Returns whether or not the popup is currently being shown.
    */
   private boolean isPopupShowing()
   {
      return (popup != null);
   }


   /**
    * Shows the pop-down UI.
    */
   private void showPopup()
   {
      if(isPopupShowing())
      {
         return;
      }

      Toolkit tKit = Toolkit.getDefaultToolkit();
      // Only listens while the popup is shown; hidePopup removes it again.
      tKit.addAWTEventListener(popupCancelListener, MouseEvent.MOUSE_PRESSED);

      // With no selection, the slider opens at full opacity (255).
      slider.setValue(((curAlpha >= 0) && (curAlpha <= 255)) ? curAlpha : 255);

      Dimension dim = slider.getPreferredSize();
      Point loc = button.getLocationOnScreen();
      // The first choice is just below the trigger button, left-aligned with it.
      loc.y += button.getHeight();

      Insets scrnInsets = new Insets(0, 0, 0, 0);
      Rectangle scrnBounds = GuiUtils.getDeviceBounds(
         loc.x, loc.y, button, scrnInsets
      );

      // The insets passed to getDeviceBounds are subtracted, so placement stays within the usable
      // screen area.
      scrnBounds.x += scrnInsets.left;
      scrnBounds.y += scrnInsets.top;
      scrnBounds.width -= (scrnInsets.left + scrnInsets.right);
      scrnBounds.height -= (scrnInsets.top + scrnInsets.bottom);

      // If the popup runs off the right edge, it is shifted left to end 1 px inside.
      if(loc.x + dim.width > scrnBounds.x + scrnBounds.width)
      {
         loc.x = scrnBounds.x + scrnBounds.width - dim.width - 1;
      }

      if(loc.x < scrnBounds.x)
      {
         loc.x = scrnBounds.x + 1;
      }

      // If there is no room below, the popup moves above the button: its bottom edge then meets
      // the button's top edge.
      if(loc.y + dim.height > scrnBounds.y + scrnBounds.height)
      {
         loc.y -= button.getHeight() + dim.height;
      }

      if(loc.y < scrnBounds.y)
      {
         loc.y = scrnBounds.y + 1;
      }

      PopupFactory f = PopupFactory.getSharedInstance();
      // popup is assigned before show(), so slider changes during display count as showing.
      popup = f.getPopup(this, slider, loc.x, loc.y);
      popup.show();
   }


   /**
    * Clears the pop-down UI.
    */
   private void hidePopup()
   {
      // The field is cleared before hiding, so nothing is treated as showing while the popup
      // closes. Calling this with no popup only removes the listener.
      Popup p = popup;
      popup = null;

      if(p != null)
      {
         p.hide();
      }

      Toolkit tk = Toolkit.getDefaultToolkit();
      tk.removeAWTEventListener(popupCancelListener);
   }


   /**
    * Returns a string describing the opacity levels.
    *
    * @param alpha An integer between 0 and 255 (inclusive), or -1 for no alpha
    *
    * @return A text description of the opacity level or null if -1
    */
   private String getAlphaText(int alpha)
   {
      if((alpha < 0) || (alpha > 255))
      {
         return null;
      }

      // Rounds alpha to the nearest percent; for example, 128 gives (12800 + 127) / 255 = 50, and
      // 255 gives 100.
      return
         i18n.getString(
            StringsProperties.QUICKALPHAPICKER_GENERICALPHATEXT,
            new Object[] { Integer.valueOf((alpha * 100 + 127) / 255) });
   }


   /**
    * Returns an icon showing the requested alpha level as black over a white
    * background.
    *
    * @param alpha The alpha value 0-255
    *
    * @return An icon to use for the label, or null if the alpha value is out
    *         of range
    */
   private Icon getAlphaIcon(final int alpha)
   {
      if((alpha < 0) || (alpha > 255))
      {
         return null;
      }

      Icon icon =
         new Icon()
         {
            private int width = ICON_SIZE.width;
            private int height = ICON_SIZE.height;

            public int getIconHeight()
            {
               return height;
            }

            public int getIconWidth()
            {
               return width;
            }

            public void paintIcon(
               Component c, Graphics g, int x, int y)
            {
               if((alpha < 0) || (alpha > 255))
               {
                  g.setColor(c.getBackground());
                  g.fillRect(x, y, width, height);

                  int checkerboard = 4;
                  Color c1 = Color.LIGHT_GRAY.brighter();
                  Color c2 = Color.GRAY;
                  int w = checkerboard;
                  int h = checkerboard;

                  // Fill the icon background
                  for(int col = 0; col < (height + checkerboard - 1)/checkerboard; col++)
                  {
                     w = checkerboard;
                     if(((col+1) * checkerboard) > height)
                     {
                        h = checkerboard - (((col+1) * checkerboard) - height);
                     }

                     for(int row = 0; row < (width + checkerboard - 1)/checkerboard; row++)
                     {
                        if(((row+1) * checkerboard) > width)
                        {
                           w = checkerboard - (((row+1) * checkerboard) - width);
                        }

                        g.setColor(((col % 2) == (row % 2)) ? c1 : c2);
                        g.fillRect(x + (row * checkerboard), y + (col * checkerboard), w, h);
                     }
                  }
               }
               else
               {
                  // A white base under black at the given alpha, so the shade darkens as opacity
                  // rises.
                  g.setColor(Color.WHITE);
                  g.fillRect(x, y, width, height);
                  g.setColor(new Color(0, 0, 0, alpha));
                  g.fillRect(x, y, width, height);
               }
            }
         };

      return icon;
   }
}
