package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CThread;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.module.SaveProcessor;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Dialog with one write bar and a Cancel button while a SaveProcessor runs on a background thread.
 * It receives the processor's progress callbacks as ProgressUpdate.
 */
public class WBDSaveDialog extends CDialog implements ProgressUpdate
{
   /**
    * I18n
    */
   private final I18n i18n = I18n.create(this);

   private WhiteboardContext context = null;
   private int modalReturn = 64;
   private Point origin = null;
   private int delta = 0;

   JPanel panel = new JPanel();

   GridBagLayout progressLayout = new GridBagLayout();
   JLabel fileName = new JLabel();
   JButton cancelButton = new JButton();
   JLabel readLabel = new JLabel();
   JProgressBar writeProgress = new JProgressBar();

   JProgressBar            progress = null;
   String                  progressName;
   int                     nameWidth = 0;
   /**
    * Last value given to setValue, kept because the bar skips small steps; getValue returns this,
    * not the bar's value.
    */
   int                     progressValue = 0;
   SaveProcessor           saveProcessor;
   Thread                  saveThread = null;

   /**
    * Creates a new save dialog to show the progress of a save
    * @param context        the whiteboard context
    * @param frame          the frame to which this dialog is parented
    * @param title          the title of this dialog
    * @param file           the file to be  saved
    * @param modal          true if this dialog should be modal, false otherwise
    */
   public WBDSaveDialog(WhiteboardContext context, Frame frame, String title, String file, boolean modal)
   {
      super(frame, title, modal);
      origin = frame.getLocationOnScreen();
      this.context = context;
      fileName.setText(file);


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
      panel.setLayout(progressLayout);

      readLabel.setText(i18n.getString("WBDDialog.fileWriting"));
      writeProgress.setMinimumSize(new Dimension(300, 16));
      writeProgress.setPreferredSize(new Dimension(300, 16));

      writeProgress.setStringPainted(true);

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
      panel.add(writeProgress,
              new GridBagConstraint(1, 1, 1, 1, 1.0, 1.0,
                       GridBagConstraints.WEST,
                       GridBagConstraints.NONE,
                       new Insets(2, 2, 2, 2), 0, 0));
      panel.add(cancelButton,
              new GridBagConstraint(2, 1, 1, 1, 0.0, 1.0,
                       GridBagConstraints.EAST,
                       GridBagConstraints.NONE,
                       new Insets(2, 2, 2, 2), 0, 0));

      cancelButton.setText(i18n.getString("WBDDialog.cancel"));

      cancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Cancel only asks the processor to end. The dialog stays up until the save thread
            // finishes and hides it.
            if (saveProcessor != null)
            {
               saveProcessor.endOperation();
            }
         }
      });

      // A close request does not hide the dialog; processWindowEvent turns it into endOperation,
      // the same as Cancel.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

      addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowOpened(WindowEvent e)
         {
            // Starts the saver once the window first opens, since setVisible blocks when the
            // dialog is modal.
            if (saveThread != null)
            {
               saveThread.start();
            }
         }
      }
                       );
   }

   /**
    * When b is true the dialog is shown and the saver starts when the window opens. When false it
    * starts at once without showing the dialog.
    */
   public void processFile(boolean b, final SaveProcessor  saveProcessor)
   {
      // Run the save processor on a background thread
      Runnable saver = new Runnable()
      {
         @SuppressWarnings("synthetic-access")
         public void run()
         {
            progress = writeProgress;
            try
            {
               saveProcessor.saveProcessor(WBDSaveDialog.this);
            }
            catch (Throwable e)
            {
               setVisible(false); // Call does not block
               System.gc();

               StringBuffer   details = new StringBuffer();

               details.append(e.toString());

               for (Throwable cause= e.getCause(); cause!=null; cause = cause.getCause())
               {
                  details.append("\n"+cause.toString());
               }

               File  f = saveProcessor.getFileToSave();
               // With no file, the message shows the text "null" as the name.
               String   fn = f == null ? "" + null : f.getName();
               String   title = i18n.getString("WBDDialog.errorWritingWBDTitle");
               String   msg = i18n.getString("WBDDialog.errorWritingWBDMsg",
                                             fn, details);

               ModalDialog.showMessageDialog(context.getBean(), msg, title,
                                             0);

               // OutOfMemoryError is reported only through the message; other failures are also
               // logged.
               if (!(e instanceof OutOfMemoryError))
               {
                  Debug.exception(this, "run", e, true);
               }

               return;
            }
            finally
            {
               // Runs on every exit, including after the error path has already hidden the dialog.
               setVisible(false); // Call does not block
            }
         }
      };
      // Set before the thread can start, so Cancel and close requests reach the processor.
      this.saveProcessor = saveProcessor;
      saveThread = new CThread(saver, "Whiteboard Saver");
      // Daemon thread, so an unfinished save does not keep the JVM running.
      saveThread.setDaemon(true);
      saveThread.setPriority(Thread.NORM_PRIORITY);
      Dimension   paneSize = getSize();
      Frame         appFrame = context.getBean().getAppFrame();
      Point       screenLocation = appFrame.getLocation();
      Dimension   screenSize = appFrame.getSize();
      setLocation(screenLocation.x+ (screenSize.width - paneSize.width) / 2,
                  screenLocation.y+ (screenSize.height - paneSize.height) / 2);
      if (b)
      {
         setVisible(b);
      }
      else
      {
         saveThread.start();
      }
   }


   @Override
   protected void processWindowEvent(WindowEvent e)
   {
      // Ends the operation on a close request, then passes the event on.
      if ((e.getID() == WindowEvent.WINDOW_CLOSING) && (saveProcessor != null))
      {
         saveProcessor.endOperation();
      }
      super.processWindowEvent(e);
   }


   // -------------------------------------------------------------------------
   // ProgressUpdate  implementation
   // -------------------------------------------------------------------------

   /**
    * Sets maximum value of the progress bar
    * @param value The new maximum value
    */
   @Override
   public void setMaximum(final int value)
   {
      // One percent of the maximum, by integer division: 250 gives 2 and under 100 gives 0.
      delta = value / 100;
      if (progress != null)
      {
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
    * @param increment adds the increment to the maximum value
    */
   @Override
   public void incrementMaximum(final int increment)
   {
      if (progress != null)
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               progress.setMaximum(progress.getMaximum() + increment);
            }
         });
      }
   }

   /**
    * Gets current value of the write progress
    * @return the last value set, or 0 if there is no active progress bar
    */
   @Override
   public int getValue()
   {
      return (progress != null) ? progressValue : 0;
   }

   /**
    * Sets the current value of the progress bar
    * @param value sets the value the  progress bar
    */
   @Override
   public void setValue(final int value)
   {
      // Unlike the load dialog, a decrease is also sent, so the bar can move back when a new pass
      // resets the count. Example: delta 5 and bar at 40, so 43 is dropped but 10 is sent.
      if ((progress != null) && (((value - delta) >= progress.getValue()) ||
                  (value >= progress.getMaximum()) ||
                  (value < progress.getValue())))
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               progress.setValue(value);
            }
         });
      }
      // Recorded whether or not the bar was updated.
      progressValue = value;
   }

    /**
     * Sets the current value of the progress bar
     * from a WBElement.
     * @param element - the element being written
     */
   @Override
   public void setValue(WBElement element)
   {
      setValue(element.getInstanceCount());
   }

   /**
    * Gets maximum value of the progress bar
    * @return the maximum value, or 0 if there is no active progress bar
    */
   public int getMaximum()
   {
      return (progress != null) ? progress.getMaximum() : 0;
   }

   /**
    * Sets the filename of the file being loaded or saved
    * @param name  sets the name of the file being loaded or saved
    */
   @Override
   public void setFilename(final String name)
   {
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
