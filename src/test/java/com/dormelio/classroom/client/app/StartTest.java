/*
 * Starts the program in a child JVM through run(), which launches the same Java with the test
 * classpath and a new temporary user.home. It collects the merged output and exit status, and the
 * tests check those. Harness is the child's main class for the window test: it starts Main.main on
 * a thread, then drives the UI by polling finders on the event thread. It accepts the licence,
 * answers OK prompts until the MainFrame shows, finds Exit, prints the title and menus, and clicks
 * Exit. Exit status 98 means a harness wait timed out, and 99 means Exit did not end the JVM. The
 * log-file test runs in this JVM against LogSupport.
 */
package com.dormelio.classroom.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.classroom.swing.MainFrame;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Starts the program in its own JVM (each start registers its product and ends with exit), as
 * its users start it.
 */
public class StartTest
{
   /** Output and exit status of one run. */
   static class Run
   {
      String out;
      int status;
   }

   static Run run(String mainClass, String... args) throws Exception
   {
      // Each run gets a new empty directory as user.home, so nothing one run writes under its home
      // is seen by another.
      File home = Files.createTempDirectory("classroom-home").toFile();
      // The child uses this JVM's java binary and class path, so Harness and Main are found there.
      // sun.awt is exported to classpath code, and GTK 3 is requested.
      List<String> cmd = new ArrayList<String>(Arrays.asList(
         new File(System.getProperty("java.home"), "bin/java").getPath(),
         "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Djdk.gtk.version=3",
         "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
      cmd.addAll(Arrays.asList(args));
      // Merging stderr into stdout leaves one stream to drain, so the child never stalls on a full
      // stderr pipe that nobody reads.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = p.getInputStream();
      byte[] buf = new byte[8192];
      // The loop reads until end of stream, which comes when the child closes its output. Only
      // then does waitFor apply its 120-second limit.
      for (int n; (n = in.read(buf)) != -1;)
         out.write(buf, 0, n);
      assertTrue(p.waitFor(120, TimeUnit.SECONDS));
      Run r = new Run();
      r.out = new String(out.toByteArray(), StandardCharsets.UTF_8);
      r.status = p.exitValue();
      return r;
   }

   @Test
   public void startOpensMainWindowBehindLicenceAndExitCloses() throws Exception
   {
      // "-session online" is passed by Harness unchanged to Main.main.
      Run r = run(Harness.class.getName(), "-session", "online");

      // The child's whole output is the assertion message, so a failing status shows what the
      // program printed.
      assertEquals(r.out, 0, r.status);
      assertTrue(r.out, r.out.contains("title Classroom"));
      for (String menu : new String[] { "File", "Edit", "View", "Tools", "Window", "Help" })
         assertTrue(r.out, r.out.contains("menu " + menu + "\n"));
      assertTrue(r.out, r.out.contains("item Edit/Preferences..."));
      assertTrue(r.out, r.out.contains("item Help/About"));
   }

   @Test
   public void twoLogFilesEndTheRun() throws Exception
   {
      // Main is started directly. Two files after -log must end the run with status 1 and the
      // message.
      Run r = run(Main.class.getName(), "-session", "online", "-log", "a.log", "b.log");

      assertEquals(r.out, 1, r.status);
      assertTrue(r.out, r.out.contains("Too many log files specified."));
   }

   /**
    * Test helper run in its own JVM: starts the program through {@link Main}, accepts the licence
    * agreement as a user does, prints the menus of the main window ("menu File", "item File/Exit")
    * and chooses File > Exit, which ends the JVM with the program's own exit status.
    */
   public static class Harness
   {
      public static void main(final String[] args) throws Exception
      {
         // Main.main runs on its own thread, so this thread is free to drive the UI while start-up
         // goes on.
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
                  // Only showing windows are searched, because a hidden window may still hold an
                  // Accept button.
                  AbstractButton b = w.isShowing() ? findButton(w, "Accept") : null;
                  if (b != null)
                     return b;
               }
               return null;
            }
         });
         click(accept);

         // The loaded modules may ask more on the splash (the online module: the connection
         // speed); the user answers OK.
         final MainFrame frame = waitFor(new Finder<MainFrame>()
         {
            // Each poll clicks any showing OK button as a side effect, answering prompts raised
            // before the MainFrame appears. This runs on the event thread because waitFor calls
            // find there.
            public MainFrame find()
            {
               for (Frame f : Frame.getFrames())
               {
                  if (f instanceof MainFrame && f.isShowing())
                     return (MainFrame) f;
                  AbstractButton ok = f.isShowing() ? findButton(f, "OK") : null;
                  if (ok != null)
                     ok.doClick();
               }
               return null;
            }
         });

         // Exit is a feature that the application publishes once the modules are loaded.
         JMenuItem exit = waitFor(new Finder<JMenuItem>()
         {
            public JMenuItem find()
            {
               // Exit is looked for in the first menu only, which the printed listing expects to
               // be File.
               JMenu file = frame.getJMenuBar().getMenu(0);
               for (Component c : file.getMenuComponents())
                  if (c instanceof JMenuItem && "Exit".equals(((JMenuItem) c).getText()))
                     return (JMenuItem) c;
               return null;
            }
         });

         final StringBuilder out = new StringBuilder();
         // The listing is built on the event thread, where Swing state may be read, and printed
         // from this thread after invokeAndWait returns.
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

         // Clicking Exit should end the JVM with status 0. If it is still alive after 60 s, status
         // 99 makes the parent's check fail.
         click(exit);
         Thread.sleep(60000);
         System.exit(99);
      }

      /**
       * Depth-first search that returns the first showing AbstractButton whose text equals the
       * label, or null.
       */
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

      /**
       * Polls up to 600 times with 100 ms pauses, about 60 s in all. Each find runs on the event
       * thread. On a timeout it prints "timed out" and exits with 98, which the parent sees in the
       * output and status.
       */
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

   /**
    * The log file of a run (-log) is turned off and on again in the diagnostics dialog with the
    * same file: output goes to the file again.
    */
   @Test
   public void logFileTurnedOffAndOnAgainTakesOutputAgain() throws Exception
   {
      // The steps follow the diagnostics dialog: set the file, turn logging off, turn it on, then
      // set the same file again.
      File log = File.createTempFile("classroom", ".log").getCanonicalFile();
      log.deleteOnExit();
      LogSupport.setLogFile(log);
      LogSupport.setLoggingToFile(false);
      LogSupport.setLoggingToFile(true);
      LogSupport.setLogFile(log);
      // System.out is written here and must reach the file, so LogSupport is expected to route
      // standard output to the log.
      System.out.println("written after reopening");

      assertTrue(LogSupport.isLoggingToFile());
      assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
         .contains("written after reopening"));
      // Clearing the log file stops later tests in this JVM from writing into it.
      LogSupport.clearLogFile();
   }
}
