package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class is used to support multiple key/mouse listeners on the same target component.
 * 
 * 
 */
public class ControllerMultiCaster implements KeyListener, MouseListener,
         MouseMotionListener
{

   /**
    * These lists are not synchronized, and their iterators fail fast: a listener that adds or
    * removes a listener of the same kind during dispatch causes ConcurrentModificationException.
    */
   LinkedList keyListeners = new LinkedList();

   LinkedList motionListeners = new LinkedList();

   LinkedList mouseListeners = new LinkedList();

   /*
    * (non-Javadoc)
    * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
    */
   public void keyTyped(KeyEvent e)
   {
      // All three key methods share one dispatcher, which picks the callback from the event id.
      fireKeyListeners(e);
   }

   /*
    * (non-Javadoc)
    * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
    */
   public void keyPressed(KeyEvent e)
   {
      fireKeyListeners(e);
   }

   /*
    * (non-Javadoc)
    * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
    */
   public void keyReleased(KeyEvent e)
   {
      fireKeyListeners(e);
   }

   /**
    * Fire a mouseClicked event to listeners of the mouseListeners list.
    * 
    * @param e The MouseEvent
    */
   public void mouseClicked(MouseEvent e)
   {

      fireMouseListeners(e);

   }

   /**
    * Fire a mousePressed event to listeners of the mouseListeners list.
    * 
    * @param e The MouseEvent
    */
   public void mousePressed(MouseEvent e)
   {

      fireMouseListeners(e);

   }

   /**
    * Fire a mouseReleased event to listeners of the mouseListeners list.
    * 
    * @param e The MouseEvent
    */
   public void mouseReleased(MouseEvent e)
   {

      fireMouseListeners(e);

   }

   /**
    * Fire a mouseEntered event to listeners of the mouseListeners list.
    * 
    * @param e The MouseEvent
    */
   public void mouseEntered(MouseEvent e)
   {

      fireMouseListeners(e);

   }

   /**
    * Fire a mouseExited event to listeners of the mouseListeners list.
    * 
    * @param e The MouseEvent
    */
   public void mouseExited(MouseEvent e)
   {

      fireMouseListeners(e);

   }

   /**
    * Fire a mouseDragged event to listeners of the motionListeners list.
    * 
    * @param e The MouseEvent
    */
   public void mouseDragged(MouseEvent e)
   {

      fireMouseMotionListeners(e);

   }

   /**
    * Fire a mouseMoved event to listeners of the motionListeners list.
    * 
    * @param e The MouseEvent
    */
   public void mouseMoved(MouseEvent e)
   {

      fireMouseMotionListeners(e);
   }

   /**
    * Add a MouseMotionListener to the list of mouseMotion listeners. If ml is already in the list,
    * it will not be added twice.
    * 
    * @param ml The MouseMotionListener to add.
    */
   public void addMouseMotionListener(MouseMotionListener ml)
   {
      // contains uses equals, so a listener already present is not called twice per event.
      if (!motionListeners.contains(ml)) motionListeners.add(ml);
   }

   /**
    * Remove a MouseMotionListener from the list of mouseMotion listeners. If ml is not in the list,
    * nothing will happen.
    * 
    * @param ml The MouseMotionListener to remove.
    */
   public void removeMouseMotionListener(MouseMotionListener ml)
   {
      motionListeners.remove(ml);
   }

   /**
    * Fire an event to all the mouseMotionListeners in the motionListeners list.
    * 
    * @param e The MouseEvent
    */
   void fireMouseMotionListeners(MouseEvent e)
   {

      MouseMotionListener l;
      Iterator iter = motionListeners.iterator();

      while (iter.hasNext())
      {

         l = (MouseMotionListener) iter.next();

         // The callback depends on the event id, not on which method received the event; events
         // with other ids reach no listener.
         switch (e.getID())
         {
            case MouseEvent.MOUSE_DRAGGED:
               l.mouseDragged(e);
               break;
            case MouseEvent.MOUSE_MOVED:
               l.mouseMoved(e);
               break;
         }
      }
   }

   /**
    * Add a MouseListener to the list of mouse listeners. If ml is already in the list, it will not
    * be readded.
    * 
    * @param ml The MouseListener to add.
    */
   public void addMouseListener(MouseListener ml)
   {
      if (!mouseListeners.contains(ml)) mouseListeners.add(ml);
   }

   /**
    * Remove a MouseListener from the list of mouse listeners. If ml is not in the list, nothing
    * will happen.
    * 
    * @param ml The MouseListener to remove.
    */
   public void removeMouseListener(MouseListener ml)
   {
      mouseListeners.remove(ml);
   }

   /**
    * Fire an event to all the MouseListeners in the mouseListeners list.
    * 
    * @param e The MouseEvent
    */
   void fireMouseListeners(MouseEvent e)
   {

      MouseListener l;
      // Listeners are called in the order they were added.
      Iterator iter = mouseListeners.iterator();

      while (iter.hasNext())
      {

         l = (MouseListener) iter.next();

         switch (e.getID())
         {
            case MouseEvent.MOUSE_CLICKED:
               l.mouseClicked(e);
               break;
            case MouseEvent.MOUSE_ENTERED:
               l.mouseEntered(e);
               break;
            case MouseEvent.MOUSE_EXITED:
               l.mouseExited(e);
               break;
            case MouseEvent.MOUSE_PRESSED:
               l.mousePressed(e);
               break;
            case MouseEvent.MOUSE_RELEASED:
               l.mouseReleased(e);
               break;
         }
      }
   }

   /**
    * Add a KeyListener to the list of key listeners. If kl is already in the list, it will not be
    * added twice.
    * 
    * @param kl The KeyListener to add.
    */
   public void addKeyListener(KeyListener kl)
   {

      if (!keyListeners.contains(kl)) keyListeners.add(kl);
   }

   /**
    * Remove a KeyListener from the keyListeners list. If kl is not in the list, nothing will
    * happen.
    * 
    * @param kl The KeyListener to remove.
    */
   public void removeKeyListeners(KeyListener kl)
   {
      // Removes the one matching entry; duplicates cannot exist because adding checks first.
      keyListeners.remove(kl);
   }

   /**
    * Fire an event to all KeyListeners in the keyListeners list.
    * 
    * @param e The KeyEvent.
    */
   void fireKeyListeners(KeyEvent e)
   {

      KeyListener l;
      Iterator iter = keyListeners.iterator();

      while (iter.hasNext())
      {

         l = (KeyListener) iter.next();

         switch (e.getID())
         {
            case KeyEvent.KEY_PRESSED:
               l.keyPressed(e);
               break;
            case KeyEvent.KEY_RELEASED:
               l.keyReleased(e);
               break;
            case KeyEvent.KEY_TYPED:
               l.keyTyped(e);
               break;
         }
      }
   }
}
