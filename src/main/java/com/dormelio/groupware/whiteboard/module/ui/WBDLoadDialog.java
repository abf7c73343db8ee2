/*
 * Shows a dialog with two progress bars while a background thread reads a whiteboard data file and
 * converts it into a WhiteboardModel. processFile builds the loader thread and then either shows
 * the dialog, whose windowOpened handler starts the thread, or starts the thread directly. The
 * thread checks memory first. It then streams the file through a ProgressInputStream into a
 * WhiteboardDataFile, and asks that object to convert itself, passing this dialog as its
 * ProgressUpdate. The shared progress field points at whichever bar is active. The thread hides
 * the dialog on every exit, and getModel returns the result, or null after a cancel, a failure or
 * dispose.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CThread;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdom.JDOMException;

public class WBDLoadDialog extends CDialog implements ProgressUpdate
{
   /**
    * I18n
    */
   private final I18n i18n = I18n.create(this);

   private WhiteboardContext context = null;
   private File fileToLoad = null;
   private int modalReturn = 64;
   private Point origin = null;
   /**
    * Holds the parsed file between reading and conversion; processFile creates it, and it is set
    * back to null once conversion finishes or either step fails, so the parsed data and the model
    * are not both kept.
    */
   private WhiteboardDataFile jdom = null;
   /**
    * Null until the loader runs, then readProgress, then conversionProgress; every ProgressUpdate
    * method acts on this bar.
    */
   private JProgressBar progress = null;
   /**
    * Set only when conversion completes without throwing; it stays null after a declined memory
    * warning or any error, and dispose clears it, so read it before disposing.
    */
   private WhiteboardModel modelRead = null;
   /**
    * One percent of the current maximum, set by setMaximum; setValue drops smaller steps so the
    * bar is not repainted for every instance.
    */
   private int delta = 0;

   JPanel panel = new JPanel();

   GridBagLayout progressLayout = new GridBagLayout();
   JLabel fileName = new JLabel();
   JLabel readLabel = new JLabel();
   JProgressBar readProgress = new JProgressBar();
   JLabel convertLabel = new JLabel();
   JProgressBar conversionProgress = new JProgressBar();

   String progressName;
   int nameWidth = 0;
   /**
    * Started by the windowOpened handler when processFile shows the dialog, or directly by
    * processFile when it does not.
    */
   Thread jdomLoader = null;

   /**
    * Creates a new load dialog to show the progress of a load
    * @param context        the whiteboard context
    * @param frame          the frame to which this dialog is parented
    * @param title          the title of this dialog
    * @param fileToLoad     the file to be loaded
    * @param modal          true if this dialog should be modal, false otherwise
    */
   public WBDLoadDialog(WhiteboardContext context, Frame frame, String title, File fileToLoad, boolean modal)
   {
      super(frame, title, modal);
      origin = frame.getLocationOnScreen();
      this.context = context;
      this.fileToLoad = fileToLoad;

      // Exceptions from building or packing the layout are logged, not thrown, so the dialog is
      // still returned.
      try
      {
         jbInit();
         pack();
      }
      catch (Exception ex)
      {
         Debug.exception(this, "constructor", ex, true);
      }
   }

   void jbInit() throws Exception
   {
      // Three grid rows: the file name across both columns, then the label and bar for reading,
      // then the label and bar for conversion.
      panel.setLayout(progressLayout);

      fileName.setText(fileToLoad.getName());
      readLabel.setText(i18n.getString("WBDDialog.fileReading"));
      convertLabel.setText(i18n.getString("WBDDialog.dataConversion"));

      readProgress.setMinimumSize(new Dimension(300, 16));
      readProgress.setPreferredSize(new Dimension(300, 16));
      conversionProgress.setMinimumSize(new Dimension(300, 16));
      conversionProgress.setPreferredSize(new Dimension(300, 16));

      getContentPane().add(panel);
      panel.add(fileName,
                new GridBagConstraint(0, 0, 2, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(2, 2, 2, 2), 0, 0));
      panel.add(readLabel,
                new GridBagConstraint(0, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(2, 2, 2, 2), 0, 0));
      panel.add(readProgress,
                new GridBagConstraint(1, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(2, 2, 2, 2), 0, 0));
      panel.add(convertLabel,
                new GridBagConstraint(0, 2, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(5, 2, 2, 2), 0, 0));
      panel.add(conversionProgress,
              new GridBagConstraint(1, 2, 1, 1, 0.0, 0.0,
                       GridBagConstraints.CENTER,
                       GridBagConstraints.HORIZONTAL,
                       new Insets(2, 2, 2, 2), 0, 0));

      readProgress.setStringPainted(true);
      conversionProgress.setStringPainted(true);

      addWindowListener(new WindowAdapter()
                        {
                           @Override
                           public void windowOpened(WindowEvent e)
                           {
                              // The null check lets the window open before processFile has built
                              // the loader; when processFile shows the dialog, this handler starts
                              // the thread, so loading begins only once the window is on screen.
                              if (jdomLoader != null)
                              {
                                 jdomLoader.start();
                              }
                           }
                        });
   }

   @Override
   public void dispose()
   {
      // Dropping both references here means getModel returns null after disposal.
      jdom = null;
      modelRead = null;
      super.dispose();
   }

   /**
    * With b true the dialog is shown and the loader starts on windowOpened; for a modal dialog
    * setVisible blocks until the loader hides it, so the model can be read once this call returns.
    * With b false the loader starts at once and the dialog is not shown.
    */
   public void processFile(boolean b)
   {
      // Read the file, then convert the JDOM structure into a model
      Runnable loader = new Runnable()
                        {
                           @SuppressWarnings("synthetic-access")
                           public void run()
                           {
                              Runtime rt = Runtime.getRuntime();
                              // Free heap plus the part of the maximum heap not yet allocated,
                              // roughly how much more the JVM could still use.
                              long avail = rt.freeMemory() + rt.maxMemory()
                                           - rt.totalMemory();

                              // The load is taken to need three times the file size: a 100 MB file
                              // asks for 300 MB, and with only 250 MB available the user is
                              // warned.
                              if (avail < (3 * fileToLoad.length()))
                              {
                                 String title = i18n.getString("WBDDialog.memoryWarningTitle");
                                 String msg = i18n.getString("WBDDialog.memoryWarningMsg",
                                                                   fileToLoad.getName());

                                 int which = ModalDialog.showConfirmDialog(context.getBean(), msg, title,
                                                                           0);
                                 // Answer 1 cancels, so the dialog is hidden and nothing is
                                 // loaded; any other answer runs a garbage collection and carries
                                 // on.
                                 if (which == 1)
                                 {
                                    setVisible(false); // Call does not block
                                    return;
                                 }

                                 System.gc();
                              }

                              // fill the read progress bar
                              progress = readProgress;
                              try
                              {
                                 // Reading through a ProgressInputStream given readProgress,
                                 // buffered on top, makes the read phase fill the upper bar.
                                 BufferedInputStream in = new BufferedInputStream(
                                                                                  new ProgressInputStream(
                                                                                                          readProgress,
                                                                                                          new FileInputStream(
                                                                                                                              fileToLoad)));

                                 jdom.readDataStream(in);
                              }
                              catch (Throwable e)
                              {
                                 // Try to avoid having both the read and the model in memory
                                 jdom = null;
                                 setVisible(false); // Call does not block
                                 System.gc();

                                 // Only JDOM errors get their stack trace logged. Every failure is
                                 // shown to the user, with its message followed by each nested
                                 // cause on its own line.
                                 if (e instanceof JDOMException)
                                 {
                                    Debug.message(this, "run",
                                                  Debug.getStackTrace(e));
                                 }

                                 StringBuffer details = new StringBuffer();

                                 details.append(e.toString());

                                 // Follows getCause until null, so an error wrapping an exception
                                 // that wraps another gives three lines of details.
                                 for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
                                 {
                                    details.append("\n" + cause.toString());
                                 }

                                 String title = i18n.getString("WBDDialog.errorReadingWBD");
                                 String msg = i18n.getString("WBDDialog.errorReadingWBDMsg",
                                                                   fileToLoad.getName(),
                                                                   details);

                                 ModalDialog.showMessageDialog(context.getBean(), msg, title,
                                                               0);

                                 return;
                              }

                              // fill the conversion progress bar
                              int reserve = jdom.getMaxInstances() / 10;

                              // A tenth of the instance count is held in reserve: with 1000
                              // instances the maximum becomes 1100 and delta 11, and the extra 100
                              // is added after conversion returns so the bar reaches its end.
                              progress = conversionProgress;
                              setMaximum(jdom.getMaxInstances() + reserve);
                              try
                              {
                                 // Passing this dialog as the ProgressUpdate lets conversion drive
                                 // conversionProgress through setValue and the related methods.
                                 modelRead = jdom.processJDOM(jdom, context, WBDLoadDialog.this);
                                 jdom = null;
                                 if (progress != null)
                                 {
                                    setValue(progress.getValue() + reserve);
                                 }
                              }
                              catch (Throwable e)
                              {
                                 // Try to avoid having both the read and the model in memory
                                 jdom = null;

                                 // Reports like a read failure, but the dialog is hidden only
                                 // after the message is built; modelRead stays null.
                                 if (e instanceof JDOMException)
                                 {
                                    Debug.message(this, "run",
                                                  Debug.getStackTrace(e));
                                 }

                                 StringBuffer details = new StringBuffer();

                                 details.append(e.toString());

                                 for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
                                 {
                                    details.append("\n" + cause.toString());
                                 }

                                 String title = i18n.getString("WBDDialog.errorConvertingWBD");
                                 String msg = i18n.getString("WBDDialog.errorConvertingWBDMsg",
                                                                   fileToLoad.getName(),
                                                                   details);

                                 setVisible(false); // Call does not block
                                 System.gc();

                                 ModalDialog.showMessageDialog(context.getBean(), msg, title,
                                                               0);

                                 return;
                              }

                              // On success, hiding the dialog releases a modal setVisible in the
                              // thread that showed it.
                              setVisible(false); // Call does not block
                           }
                        };
      // Created before the thread exists, because the loader uses jdom straight away.
      jdom = new WhiteboardDataFile(context);

      jdomLoader = new CThread(loader, "Whiteboard Loader");
      // As a daemon thread it does not keep the JVM running if the application exits mid-load.
      jdomLoader.setDaemon(true);
      jdomLoader.setPriority(Thread.NORM_PRIORITY);
      Dimension paneSize = getSize();
      Frame appFrame = context.getBean().getAppFrame();
      Point       screenLocation = appFrame.getLocation();
      Dimension   screenSize = appFrame.getSize();
      // Centres the dialog over the application frame using the size set by pack: a 1000 by 800
      // frame at (100, 50) with a 400 by 100 dialog gives (400, 400).
      setLocation(screenLocation.x+ (screenSize.width - paneSize.width) / 2,
                  screenLocation.y+ (screenSize.height - paneSize.height) / 2);
      if (b)
      {
         setVisible(b);
      }
      else
      {
         jdomLoader.start();
      }
   }


   /**
    * @return the model read from the file, or null if none has been
    *         read (yet)
    */
   public WhiteboardModel getModel()
   {
      return modelRead;
   }


   // -------------------------------------------------------------------------
   // ProgressUpdate implementation:
   // -------------------------------------------------------------------------


   /**
    * Sets maximum value of the read or  conversion progress bar
    * @param value The new maximum value
    */
   @Override
   public void setMaximum(final int value)
   {
      // Delta is updated before the null check, so the threshold changes even when no bar is
      // active.
      delta = value / 100;
      if (progress != null)
      {
         // The bar change is posted through Debug.swingInvokeLater rather than made on the loader
         // thread.
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               progress.setMaximum(value);
            }
         });
      }
   }

   /**
    * Adds the increment to the current maximum for the progress bar
    * @param increment value to be added to the maximum value
    */
   @Override
   public void incrementMaximum(final int increment)
   {
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            // The current maximum is read when the task runs, so the increment adds to whatever
            // maximum was last applied.
            progress.setMaximum(progress.getMaximum() + increment);
         }
      });
   }

   /**
    * Gets current value of the read or conversion progress bar
    * @return the current value, or 0 if there is no active progress bar
    */
   @Override
   public int getValue()
   {
      // Reports the value shown on the bar, which can lag behind values that setValue dropped or
      // that are still queued.
      return progress != null ? progress.getValue() : 0;
   }

   /**
    * Sets the current value of the read or conversion progress bar
    * @param value sets the value the read or conversion progress bar
    */
   @Override
   public void setValue(final int value)
   {
      // A value is posted only if it is at least delta past the shown value or has reached the
      // maximum: with delta 11 and 200 shown, 205 is dropped and 211 is posted, and 1100 against a
      // maximum of 1100 is always posted.
      if ((progress != null)
          && (((value - delta) >= progress.getValue()) || (value >= progress.getMaximum())))
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               progress.setValue(value);
            }
         });
      }
   }

    /**
     * Sets the current value of the read or conversion progress bar
     * from a WBElement.
     * @param element - the element to be inserting into the model
     */
   @Override
   public void setValue(WBElement element)
   {
      // The element's instance count serves as the progress value.
      setValue(element.getInstanceCount());
   }

   /**
    * Sets the filename of the file being loaded or saved
    * @param name  sets the name of the file being loaded or saved
    */
   @Override
   public void setFilename(final String name)
   {
      // The task reads the field when it runs, so if several names arrive quickly the label shows
      // the latest.
      progressName = name;
      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            fileName.setText(progressName);
         }
      });
   }
}
