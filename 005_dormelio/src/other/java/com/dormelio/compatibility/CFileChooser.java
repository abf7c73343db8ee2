package com.dormelio.compatibility;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.MacMouseListenerSelectProxy;
import com.dormelio.util.UtilDebug;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * <code>CFileChooser</code> is a subclass of <code>JFileChooser</code>
 * adding fixes to handle known issues with mouse behavior and property
 * change notifications on the macintosh.  These fixes depend on JRE
 * version and L&F.
 * <p>
 * In general, <code>CFileChooser</code> adds the following behavior:
 * <ul>
 *   <li> <em>mouse event proxying</em>.  The L&F mouse listener of the
 *        file list is replaced by a proxy, and the metal click listener
 *        only receives plain left-button clicks.
 *   <li> <em>multiple selection notification</em>.  While a selection is
 *        made with the mouse on a non-aqua L&F under JRE 1.3, the
 *        selection property change events are gathered into a single
 *        event for delivery to listeners.
 * </ul>
 */
public class CFileChooser extends JFileChooser
{
   /** Keep track of whether we're on a mac (platform id 2) */
   private static final boolean isMac = 
      (Platform.getPlatform() == 2);
   
   /** Keep track of whether we're on JRE 1.3 */
   private static final boolean isJRE13 = Platform.checkJavaVersion("1.3*");
   
   /** Aqua MouseEvent listener on newer JREs */
   private static final String AQUA_14_MOUSE_LISTENER =
       "apple.laf.AquaTableUI$MouseInputHandler";

   /** Mac 1.3 MouseEvent listener */
   private static final String AQUA_13_MOUSE_LISTENER =
       "com.apple.mrj.swing.MacTableUI$MouseInputHandler";
   
   /** Metal MouseEvent listener */
   private static final String METAL_MOUSE_LISTENER =
       "javax.swing.plaf.basic.BasicListUI$MouseInputHandler";
   
   /** Metal click listener */
   private static final String METAL_CLICK_LISTENER =
       "javax.swing.plaf.metal.MetalFileChooserUI$SingleClickListener";

   /** Keep track of the filechooser L&F variant */
   boolean isAqua = false;
   
   /** And, we'll need to know who's going to receive the single click */
   Component selector = null;
   
   /** Properties should be locked out during multiple selection events */
   private boolean propertiesLocked = false;
   
   /** Saved selection during multiple selection post-processing */
   private File savedSelectedFile = null;
   
   /** Saved selection list during multiple selection post-processing */
   private File[] savedSelectedList = null;
   
   /**
    * Create a new file chooser.
    */
   public CFileChooser()
   {
      super();
      initialize();
   }
   
   /**
    * Create a new file chooser.
    * @param curDir the current default directory
    */
   public CFileChooser(File curDir)
   {
      super(curDir);
      initialize();
   }
   
   /**
    * Create a new file chooser.
    * @param curDir the current default directory
    * @param fsv the file system view to use
    */
   public CFileChooser(File curDir, FileSystemView fsv)
   {
      super(curDir, fsv);
      initialize();
   }
   
   /**
    * Create a new file chooser.
    * @param fsv the file system view to use
    */
   public CFileChooser(FileSystemView fsv)
   {
      super(fsv);
      initialize();
   }
   
   /**
    * Create a new file chooser.
    * @param curDir the path to the current default directory
    */
   public CFileChooser(String curDir)
   {
      super(curDir);
      initialize();
   }
   
   /**
    * Create a new file chooser.
    * @param curDir the path to the current default directory
    * @param fsv the file system view to use
    */
   public CFileChooser(String curDir, FileSystemView fsv)
   {
      super(curDir, fsv);
      initialize();
   }
   
   /**
    * Firing selection property change events is locked off during multiple
    * selection events.
    */
   protected void firePropertyChange(String propName, Object oldVal, 
                                     Object newVal)
   {
      if ((propName.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY) ||
           (propName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY))) 
          && propertiesLocked)
         return;
      super.firePropertyChange(propName, oldVal, newVal);
   }
   
   /**
    * Lock out property change events temporarily while a multiple 
    * selection is made.
    */
   void lockProps()
   {
      if (!isMac || !isJRE13 || isAqua)
         return;
      if (propertiesLocked)
         throw new IllegalStateException("Recursive properties lock");
      savedSelectedFile = super.getSelectedFile();
      savedSelectedList = super.getSelectedFiles();
      propertiesLocked = true;
   }

   /**
    * Unlock property change events, broadcasting a single event.
    */
   void unlockProps()
   {
      if (!propertiesLocked)
         return;
      try
      {
         sync();
         final File curSelectedFile = super.getSelectedFile();
         final File[] curSelectedList = super.getSelectedFiles();
         if (curSelectedList != null && curSelectedList.length > 1)
            super.firePropertyChange(SELECTED_FILES_CHANGED_PROPERTY, 
                                     savedSelectedList, curSelectedList);
         else
            super.firePropertyChange(SELECTED_FILE_CHANGED_PROPERTY, 
                                     savedSelectedFile, curSelectedFile);
      }
      finally
      {
         propertiesLocked = false;
         savedSelectedFile = null;
         savedSelectedList = null;
      }
   }
   
   /**
    * Synchronize our preferred notion about what's selected with 
    * stock JFC.
    */
   private void sync()
   {
      if (!propertiesLocked)
         return;
      
      File curFile = super.getSelectedFile();
      File selected[] = null;

      // Handle JList case
      if (selector instanceof JList)
      {
         // 1. Get actual selection list
         Object ls[] = ((JList) selector).getSelectedValues();
         
         if (ls == null)
            selected = new File[0];
         else if (ls instanceof File[])
            selected = (File []) ls;
         else
         {
            selected = new File[ls.length];
            for (int ix = 0; ix < selected.length; ix++)
               selected[ix] = (File) ls[ix];
         }
         
         // 2. Set notion of file list
         if (selected.length == 0)
         {
            curFile = null;
            super.setSelectedFile(null);
         }
         else if (selected.length == 1) 
         {
            curFile = selected[0];
            super.setSelectedFile(selected[0]);
         }
         else
         {
            // Favor leaving notion of selected file unchanged; if that's
            // not a valid selection, use first one
            File f = null;
            if (curFile != null)
               for (int ix = 0; f == null && ix < selected.length; ix++)
                  if (selected[ix].equals(curFile))
                     f = curFile;
            if (f != null)
               curFile = f;
            else
               curFile = selected[0];
            
            super.setSelectedFile(curFile);
            super.setSelectedFiles(selected);
         }
      
         // Handle UI case
         FileChooserUI myPeer = getUI();
         BasicFileChooserUI metalPeer = null;
         if (myPeer instanceof BasicFileChooserUI)
            metalPeer = (BasicFileChooserUI) myPeer;
         
         if (metalPeer != null)
         {
            if (curFile == null)
               metalPeer.setFileName("");
            else
               metalPeer.setFileName(curFile.getName());
         }
      }
   }
   
   /**
    * Make some best-foot-forward attempts to fix up known L&F problems.
    */
   private void initialize()
   {
      // No messing around if we don't know better
      if (!isMac)
         return;
      
      Class c = null;

      // 1. Determine content style
      String clsNm = getUI().getClass().getName();
      isAqua = clsNm.startsWith("apple.laf.") || 
               clsNm.startsWith("com.apple.mrj.swing");
         
      // 2. Get a JTable, not a JList, in non-metal operating mode:
      c = (isAqua) 
           ? (jTableClass == null) ? jTableClass = classForName("javax.swing.JTable") 
                                   : jTableClass
           : (jListClass == null) ? jListClass = classForName("javax.swing.JList") 
                                  : jListClass;
      
      // 3. Find the widget to tag:
      selector = CFileChooser.findSelector(this, c);
      if (UtilDebug.MOUSE_PATCH.show())
         Debug.message(this, "initialize", "found selector " 
            + (selector == null ? null : selector.getClass().getName()));
      if (selector == null)
         return;
      
      Object listeners[] = selector.getListeners(
         (mouseListenerClass == null) ?
         (mouseListenerClass = classForName("java.awt.event.MouseListener")) :
         mouseListenerClass);
      MouseListener ml = null;
      ml = CFileChooser.findMouseListener(listeners, (isAqua)
         ? (isJRE13) ? AQUA_13_MOUSE_LISTENER : AQUA_14_MOUSE_LISTENER
            : METAL_MOUSE_LISTENER);
      if (UtilDebug.MOUSE_PATCH.show())
         Debug.message(this, "initialize", "found mouse listener " + ml);
      
      if (ml != null)
      {
         selector.removeMouseListener(ml);
         MouseListener proxy = new MouseListenerProxy(ml, selector);
         selector.addMouseListener(proxy);
         if (UtilDebug.MOUSE_PATCH.show())
            Debug.message(this, "initialize", "Tail-patched " + ml);
      }
      
      
      if (!isAqua)
      {
         // On metal, only plain left clicks reach the click listener.
         ml = CFileChooser.findMouseListener(listeners, METAL_CLICK_LISTENER);
         if (UtilDebug.MOUSE_PATCH.show())
            Debug.message(this, "initialize", "found click listener " + ml);
         selector.removeMouseListener(ml);
         MouseListener proxy = new ClickListenerProxy(ml);
         selector.addMouseListener(proxy);
         if (UtilDebug.MOUSE_PATCH.show())
            Debug.message(this, "initialize", "Tail-patched " + ml);
      }
   }

   static Class jListClass, jTableClass, mouseListenerClass;

   /** Utility - find a component of a particular type in a component graph */
   private static Component findSelector(Container c, Class type)
   {
      Component content[] = c.getComponents();
      Component found;
      for (int ix = 0; ix < content.length; ix++)
         if (type.isInstance(content[ix]))
            return content[ix];
         else if (content[ix] instanceof Container &&
                  (found = findSelector((Container) content[ix], 
                                          type)) != null)
            return found;
      return null;
   }

   /** Utility - extract the mouse listener that we want to proxy */
   private static MouseListener findMouseListener(Object listeners[],
                                                  String className)
   {
      for (int ix = 0; ix < listeners.length; ix++)
         if (listeners[ix] instanceof MouseListener &&
             listeners[ix].getClass().getName().equals(className))
            return (MouseListener) listeners[ix];
      return null;
   }
   
   /** Utility - get the requested class */
   static Class classForName(String className)
   {
      try
      { return Class.forName(className); }
      catch (ClassNotFoundException e)
      { throw new NoClassDefFoundError(e.getMessage()); }
   }

   /**
    * Proxy that passes on only plain left-button clicks.
    */
   class ClickListenerProxy implements MouseListener
   {
      /**
       * Mouse listener provided by the L&F.
       */
      MouseListener peer = null;
      
      /**
       * Proxy mouse event listener.
       * @param peerIn The L&F mouse listener, to which we will delegate unless
       *    one of our bogus conditions is fulfilled.
       */
      ClickListenerProxy(MouseListener peerIn)
      { peer = peerIn; }
      
      /** Pass mouse button presses through */
      public void mousePressed(MouseEvent e)
      { if (peer != null) peer.mousePressed(e); }
      
      /** Pass mouse button releases through */
      public void mouseReleased(MouseEvent e)
      { if (peer != null) peer.mouseReleased(e); }
      
      /** Let enter/exit events through */
      public void mouseEntered(MouseEvent e)
      { if (peer != null) peer.mouseEntered(e); }
      
      /** ...ditto */
      public void mouseExited(MouseEvent e)
      { if (peer != null) peer.mouseExited(e); }
      
      /** Only pass on left mouse button clicks */
      public void mouseClicked(MouseEvent e)
      {
         if (peer == null) return;
         if (e.getModifiers() != MouseEvent.BUTTON1_MASK) return;
         if (e.isPopupTrigger()) return;
         if (!SwingUtilities.isLeftMouseButton(e)) return;
         peer.mouseClicked(e);
      }
   }
   
   /**
    * Deal with broken mouse handling on macintosh systems and problems with 
    * generation of property changes.
    */
   class MouseListenerProxy extends MacMouseListenerSelectProxy
   {
      /** Needed to suppress broken value-is-adjusting behavior */
      ListSelectionModel selectModel = null;

      /**
       * @param target The mouse listener provided for the file list
       *    in vanilla JFileChooser
       * @param selector Needed to locate the correct selection model.
       */
      MouseListenerProxy(MouseListener target, Component selector)
      {
         super(target);

         // Find the selection model of the JTable or JList
         if (isMac && isJRE13 && selector != null)
         {
            if (selector instanceof JTable)
               selectModel = ((JTable) selector).getSelectionModel();
            else if (selector instanceof JList)
               selectModel = ((JList) selector).getSelectionModel();
         }
         if (UtilDebug.MOUSE_PATCH.show() && selectModel != null)
            Debug.message(this, "<init>", "patched JFileChooser selection " 
                  + "model: " + selectModel);

      }

      /**
       * Lock up the mouse listener during release processing.
       */
      public void mouseReleased(MouseEvent e)
      {
         lockProps();
         try
         {
            super.mouseReleased(e);
         
           // Don't leave the selection model in the adjusting state.
           if (selectModel != null && selectModel.getValueIsAdjusting())
           {
              if (UtilDebug.MOUSE_PATCH.show())
                 Debug.message(this, "mouseReleased", 
                    "forcing valueIsAdjusting to false");
              selectModel.setValueIsAdjusting(false);
           }
         }
         finally
         { unlockProps(); }
      }
   }
}
