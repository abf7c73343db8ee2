/*
 * Lazily builds one shared, non-modal Swing dialog and appends timestamped event lines to its text
 * area. The first logEvent call creates and shows the dialog, but only while showEvents is true.
 * getLog creates the dialog without showing it when logging is off. Each line is stamped with the
 * playback time when a PlaybackTimeAPI was found, and with the system clock otherwise. setFrame
 * only affects the owner and title if it is called before the dialog is first created.
 */
package com.dormelio.groupware;

import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.imps.Imps;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Pop up a text area window where events can be logged.
 */
public class EventLogDialog
    extends JDialog
{
        /**
         * The single instance, created by the first logEvent or getLog call and never replaced
         * afterwards.
         */
        private static EventLogDialog dialog = null;
        private static Frame frame = null;
        private static String title = "Untitled";
        private static DateFormat formatter = null;

        /**
         * While false, logEvent drops events without creating or showing the dialog.
         */
        public static boolean showEvents = true;

        /**
         * The text area that displays the events
         */
        private JTextArea text;

        private PlaybackTimeAPI timeAPI = null;

        /**
         * Create the dialog window
         */

        private EventLogDialog ()
        {
                super (frame, "Event Log - " + title, false);
                getContentPane ().setLayout (
                        new BorderLayout ());

                text = new JTextArea ();

                JScrollPane scroller = new JScrollPane (
                        text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                getContentPane ().add (scroller, BorderLayout.CENTER);
                setSize (300, 300);
                // May be null; logEvent then stamps lines with System.currentTimeMillis instead.
                timeAPI = (PlaybackTimeAPI) Imps.findBest (PlaybackTimeAPI.class);

                addWindowListener (new WindowAdapter ()
                {
                        public void windowClosing (WindowEvent event)
                        {
                        }
                });
                // Together with the empty windowClosing handler, the window's close control leaves
                // the dialog open.
                setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
                validate ();
        }
        
        public static JTextArea getLog ()
        {
        	// The dialog is normally created as a side effect of logEvent. That happens only while
        	// showEvents is true; otherwise it is created here without being shown.
        	if (dialog == null)
        		logEvent ("Log Acquired\n");
        	// Needed because logEvent returns without creating the dialog when showEvents is
        	// false.
        	if (dialog == null)
        		dialog = new EventLogDialog ();
        	return dialog.text;
        }

        public static void setFrame (Frame appFrame, String appTitle)
        {
                frame = appFrame;
                title = appTitle;
        }

        /**
         * JTextArea must be changed on the event dispatch thread, so the append is queued there.
         * Text therefore appears after this method returns, in the order of the calls.
         */
        private void loglocalEvent (final String event)
        {
                // We must swap for the event thread.
                SwingUtilities.invokeLater (new Runnable ()
                {
                        public void run ()
                        {
                                text.append (event);
                        }
                });
        }

        /**
         * Log an event with a text string. Text must include its own
         * carriage return.
         */

        public static void logEvent (String event)
        {
        	if (!showEvents)
        		return;
        	     	
                if (dialog == null)
                        dialog = new EventLogDialog ();
                if (!dialog.isVisible ())
                        dialog.setVisible (true);
                String s;
                // The ": " separator marks playback time and "~ " marks wall-clock time, so the
                // two sources can be told apart in the log.
                if (dialog.timeAPI != null)
                        s = decodeTime (dialog.timeAPI.getPlayingTime ()) + ": " + event;
                else
                        s = decodeTime (System.currentTimeMillis ()) + "~ " + event;
                dialog.loglocalEvent (s);
        }

        /**
         * Synchronized because the lazily created SimpleDateFormat is shared and keeps internal
         * state while formatting. Output is day of month plus time of day in the default time
         * zone.
         */
        public static synchronized String decodeTime (long time)
        {
                String timeString ="";
                Date date = new Date (time);
                if(formatter == null)
                {
                        formatter = new SimpleDateFormat ("dd HH:mm:ss.SSS", Locale.US);
                }

                timeString  = formatter.format (date);
                return (timeString);
        }

        public static String decodeLocalTime (long time)
        {
                long ms, sec, min, hour, day;
                // Splits a millisecond duration; for example, 90061001 becomes ms 1, sec 1, min 1,
                // hour 1, day 1, giving "1:01:01:01.001".
                ms = time % 1000;
                time /= 1000;
                sec = time % 60;
                time /= 60;
                min = time % 60;
                time /= 60;
                hour = time % 24;
                time /= 24;
                day = time;
                return day + ":" + str (hour, 2) + ":" + str (min, 2) + ":" + str (sec, 2) + "." + str (ms, 3);
        }

        /**
         * Left-pads with zeros to the given width, so str(7, 3) gives "007"; values already that
         * long or longer are returned unchanged.
         */
        private static String str (long number, int digits)
        {
                String str = Long.toString (number).trim ();
                if (str.length () >= digits) return str;
                StringBuffer result = new StringBuffer (digits);
                result.append ("00000000000000".substring (0, digits - str.length ()));
                result.append (str);
                return result.toString ();
        }
}
