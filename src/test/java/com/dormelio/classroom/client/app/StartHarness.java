package com.dormelio.classroom.client.app;

import com.dormelio.classroom.swing.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Test helper run in its own JVM: starts the program through {@link Main}, accepts the licence
 * agreement as a user does, prints the menus of the main window ("menu File", "item File/Exit")
 * and chooses File > Exit, which ends the JVM with the program's own exit status.
 */
public class StartHarness
{
   public static void main(final String[] args) throws Exception
   {
      new Thread("Main")
      {
         public void run()
         {
            Main.main(args);
         }
      }.start();

      AbstractButton accept = waitFor(new Finder<AbstractButton>()
      {
         public AbstractButton find()
         {
            for (Window w : Window.getWindows())
            {
               AbstractButton b = w.isShowing() ? findButton(w, "Accept") : null;
               if (b != null)
                  return b;
            }
            return null;
         }
      });
      click(accept);

      final MainFrame frame = waitFor(new Finder<MainFrame>()
      {
         public MainFrame find()
         {
            for (Frame f : Frame.getFrames())
               if (f instanceof MainFrame && f.isShowing())
                  return (MainFrame) f;
            return null;
         }
      });

      // Exit is a feature that the application publishes once the modules are loaded.
      JMenuItem exit = waitFor(new Finder<JMenuItem>()
      {
         public JMenuItem find()
         {
            JMenu file = frame.getJMenuBar().getMenu(0);
            for (Component c : file.getMenuComponents())
               if (c instanceof JMenuItem && "Exit".equals(((JMenuItem) c).getText()))
                  return (JMenuItem) c;
            return null;
         }
      });

      final StringBuilder out = new StringBuilder();
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            out.append("title ").append(frame.getTitle()).append('\n');
            JMenuBar bar = frame.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++)
            {
               JMenu m = bar.getMenu(i);
               out.append("menu ").append(m.getText()).append('\n');
               for (Component c : m.getMenuComponents())
                  if (c instanceof JMenuItem)
                     out.append("item ").append(m.getText()).append('/')
                        .append(((JMenuItem) c).getText()).append('\n');
            }
         }
      });
      System.out.print(out);
      System.out.flush();

      click(exit);
      Thread.sleep(60000);
      System.exit(99);
   }

   static AbstractButton findButton(Container c, String text)
   {
      for (Component child : c.getComponents())
      {
         if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
            && child.isShowing())
            return (AbstractButton) child;
         if (child instanceof Container)
         {
            AbstractButton b = findButton((Container) child, text);
            if (b != null)
               return b;
         }
      }
      return null;
   }

   static void click(final AbstractButton b) throws Exception
   {
      SwingUtilities.invokeAndWait(new Runnable()
      {
         public void run()
         {
            b.doClick();
         }
      });
   }

   interface Finder<T>
   {
      T find();
   }

   static <T> T waitFor(final Finder<T> finder) throws Exception
   {
      final AtomicReference<T> found = new AtomicReference<T>();
      for (int i = 0; i < 600 && found.get() == null; i++)
      {
         SwingUtilities.invokeAndWait(new Runnable()
         {
            public void run()
            {
               found.set(finder.find());
            }
         });
         if (found.get() == null)
            Thread.sleep(100);
      }
      if (found.get() == null)
      {
         System.out.println("timed out");
         System.exit(98);
      }
      return found.get();
   }
}
