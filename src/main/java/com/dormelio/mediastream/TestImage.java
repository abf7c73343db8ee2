package com.dormelio.mediastream;

import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * Swing test frame that plays back the image tiles of a chosen MRF file into a 320x240 panel,
 * pacing them by the recording timestamps.
 */
public class TestImage
   extends JFrame
{
   /**
    * Shared formatter using the default locale and time zone.
    */
   private static DateFormat dateFormatter  = DateFormat.getDateTimeInstance();

   /**
    * Wall-clock time minus the header timestamp, so currentTimeMillis() - baseTime is the current
    * playback position in file time. It stays zero until a header packet arrives.
    */
   private long              baseTime;

   private JButton           browseButton   = new JButton();
   private JPanel            contentPane;
   private JPanel            controlPanel   = new JPanel();
   private DisplayPanel      displayPanel   = new DisplayPanel();

   private JFileChooser      mrfChooser     = null;
   private MRFile            mrFile;
   private JTextField        pathField      = new JTextField();
   private JLabel            pathLabel      = new JLabel();

   //Construct the frame
   public TestImage()
   {
      // Initialization failures are only printed; the frame is still constructed.
      try
      {
         this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         jbInit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   //Component initialization
   private void jbInit()
      throws Exception
   {
      contentPane = (JPanel)this.getContentPane();
      contentPane.setLayout(new BorderLayout());
      this.setSize(new Dimension(400, 300));
      this.setTitle("Image Display");
      browseButton.setText("Browse MRF...");
      pathLabel.setText("MRF Path:");
      controlPanel.setLayout(new GridBagLayout());
      contentPane.add(controlPanel, BorderLayout.NORTH);
      controlPanel.add(pathField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                                         GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         new Insets(5, 0, 5, 0),
                                                         0, 0));
      controlPanel.add(browseButton, new GridBagConstraints(2, 0, 1, 1, 0.0,
                                                            0.0,
                                                            GridBagConstraints.CENTER,
                                                            GridBagConstraints.NONE,
                                                            new Insets(5, 0, 5,
                                                                       5), 0, 0));
      controlPanel.add(pathLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.WEST,
                                                         GridBagConstraints.NONE,
                                                         new Insets(5, 5, 5, 5),
                                                         0, 0));
      contentPane.add(displayPanel, BorderLayout.CENTER);

      // Register event handlers
      browseButton.addActionListener(new java.awt.event.ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            browseMRF();
         }
      });

      //Center the window
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = this.getSize();

      // Clamping keeps the centering offsets below from going negative on small screens.
      if (frameSize.height > screenSize.height)
      {
         frameSize.height = screenSize.height;
      }

      if (frameSize.width > screenSize.width)
      {
         frameSize.width = screenSize.width;
      }

      this.setLocation((screenSize.width - frameSize.width) / 2,
                       (screenSize.height - frameSize.height) / 2);
   }

   // Let the user pick an MRF file and display its image tiles
   private void browseMRF()
   {
      // The chooser is built once and reused, so it keeps its filter and current directory between
      // browses.
      if (mrfChooser == null)
      {
         mrfChooser = new JFileChooser();
         mrfChooser.setAcceptAllFileFilterUsed(false);
         mrfChooser.addChoosableFileFilter(new FileFilter()
         {
            /**
             * Whether the given file is accepted by this filter.
             */
            public boolean accept(File file)
            {
               // Directories pass so the user can navigate. The extension test uses a fixed locale
               // so that ".MRF" matches under any default locale.
               return (file.isDirectory() ||
                       file.getName().toLowerCase(Locale.ENGLISH).
                       endsWith(".mrf"));
            }
            /**
             * The description of this filter.
             */
            public String getDescription()
            {
               return ("MRF file filter");
            }
         });
      }

      int type = mrfChooser.showOpenDialog(this);

      if (type == JFileChooser.APPROVE_OPTION)
      {
         // Each approved choice replaces mrFile and starts a new processing thread; earlier
         // threads are not stopped here.
         mrFile = new MRFile(mrfChooser.getSelectedFile());
         pathField.setText(mrfChooser.getSelectedFile().getPath());

         /**
          * Listener for events generated by the file reader
          */
         mrFile.addPacketListener(new PacketListener()
         {
            /**
             * Listen for and process MRF images
             * 
             * @param packet object holding the packet data
             */
            public void onMRFPacket(MRFPacket packet)
            {
               // Only header (1) and image data (6) packets are handled; other types are ignored.
               switch (packet.getPacketType())
               {
                  case 1:
                     MRFHeader header = (MRFHeader)packet;

                     // Example: a header time of 1000 read at wall time 50000 gives baseTime
                     // 49000. At wall time 52000 the playback position is then 3000.
                     baseTime = System.currentTimeMillis() - header.getTime();

                     setTitle("MRF Test - " + header.getRecordingName() +
                              formatDate(header.getTime()));
                     break;

                  case 6:
                     MRFImageData data = (MRFImageData)packet;

                     // A tile stamped ahead of the playback position pauses the calling thread.
                     // wait needs this listener's monitor, hence the synchronized block. With no
                     // notify shown, the pause lasts until the tile's time has come.
                     if (data.getTime() > System.currentTimeMillis() -
                                          baseTime)
                     {
                        synchronized (this)
                        {
                           long time = data.getTime() - (System.currentTimeMillis() -
                                       baseTime);

                           try
                           {
                              // An interrupt ends the pause early and the tile is drawn at once.
                              if (time > 0)
                              {
                                 wait(time);
                              }
                           }
                           catch (InterruptedException e)
                           {
                           }
                        }
                     }

                     displayPanel.setTile(data.getTileNumber(),
                                          data.getTileImage());
                     break;
               }
            }
         });

         //
         // Process the MRF file on a separate daemon thread rather than on
         // the event dispatch thread
         //
         Thread fileProcess = new Thread(new Runnable()
         {
            /**
             * Implement the run method required by Runnable interface
             */
            public void run()
            {
               try
               {
                  mrFile.processFile();
               }
               catch (IOException ex)
               {
                  ex.printStackTrace();
               }
            }
         }, "MRF File Processing Thread");

         // Daemon, so a running file read does not keep the JVM alive after the window closes.
         fileProcess.setDaemon(true);
         fileProcess.start();
      }
   }

   /**
    * Formats a timestamp as a date/time string.
    * 
    * @param time time in milliseconds
    * @return formatted date and time
    */
   public static String formatDate(long time)
   {
      return (dateFormatter.format(new Date(time)));
   }

   /**
    * Main method for test program
    * 
    * @param args command line arguments
    */
   public static void main(String[] args)
   {
      TestImage test = new TestImage();

      test.setVisible(true);
   }

   class DisplayPanel
      extends JPanel
   {
      /**
       * Fixed canvas that accumulates tiles; parts drawn outside 320x240 are clipped. Its Graphics
       * is created once and kept for the panel's lifetime.
       */
      private BufferedImage image    = new BufferedImage(320, 240,
                                                         BufferedImage.TYPE_INT_ARGB);
      private Graphics2D    graphics = image.createGraphics();

      public DisplayPanel()
      {
      }

      /**
       * Paints the panel and the accumulated tile image.
       * 
       * @param g graphics context to paint into
       */
      public void paint(Graphics g)
      {
         super.paint(g);

         Graphics2D g2 = (Graphics2D)g;

         // Drawn unscaled at the top-left corner, so a larger panel shows the rest as background.
         g2.drawImage(image, 0, 0, null);
      }

      /**
       * Draws a tile into the image at the position of its tile number and
       * repaints that area.
       * 
       * @param tileNumber number of the tile
       * @param tileImage image of the tile
       */
      public void setTile(short tileNumber, Image tileImage)
      {
         Point loc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber);

         graphics.drawImage(tileImage, loc.x, loc.y, null);
         // Only a 16x16 area is repainted, so a larger tile shows fully only at the next full
         // repaint.
         repaint(loc.x, loc.y, 16, 16);
      }
   }
}
