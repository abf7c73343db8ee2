/*
 * Command-line launcher that turns flags into host, port, path, session, date, feed and size
 * settings, builds an MRFTranscriber from them and runs it. main calls getInstance, which parses
 * argv and returns null when -path is missing, then start runs the transcriber until its start
 * call returns and stops it afterwards. fatalError only prints a message and the usage line; it
 * never exits, so parsing and startup carry on after it.
 */
package com.dormelio.groupware.module.contentcapture.mrfclient;

import java.io.IOException;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class MRFClientApp
{
   private String host;
   private String port;
   private String mrfPath;
   private String sessionName;
   private long date;
   /**
    * Stays null unless -feeds yields at least one token.
    */
   private String[] feeds = null;
   private MRFTranscriber transcriber = null;
   
   public MRFClientApp(String host, String port, String mrfPath, String sessionName, long date, int widthLimit, int heightLimit)
   {
      // The public constructor never passes feeds, so only getInstance can supply a feed list.
      this(host, port, mrfPath, sessionName, date, null, widthLimit, heightLimit);
   }
   
   private MRFClientApp(String host, String port, String mrfPath, String sessionName, long date, String[] feeds, int widthLimit, int heightLimit)
   {
      this.feeds = feeds;
      this.host = host;
      this.port = port;
      this.mrfPath = mrfPath;
      this.sessionName = sessionName;
      this.date = date;
      
      try
      {
         // Any exception here leaves transcriber null, which makes start and stop do nothing.
         transcriber = new MRFTranscriber(host, port, mrfPath, sessionName, date, feeds, widthLimit, heightLimit);
      }
      catch (Exception ex)
      {
         fatalError(ex.getMessage());
      }
   } 
   
   public void start()
   {
      if (transcriber != null)
      {
         try
         {
            transcriber.start();
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
            fatalError("Starting and running transcription");
         }
         // Reached both after start returns normally and after an IOException is reported, so the
         // transcriber is stopped either way.
         transcriber.stop();
      }
   }
   
   public void stop()
   {
      if (transcriber != null)
      {
         transcriber.stop();
      }
   }
   
   public static void main(String[] argv)
   {
      MRFClientApp clientApp = getInstance(argv);
      if (clientApp != null)
      {
         clientApp.start();
      }
   }
   
   public static MRFClientApp getInstance(String[] argv)
   {
      MRFClientApp clientApp = null;
      
      // Defaults to the current time in milliseconds when -date is absent.
      long date = System.currentTimeMillis();
      String[] feeds = null;
      
      int widthLimit = 0;
      int heightLimit = 0;
      
      String host = "localhost";
      String port = "8081";
      String mrfPath = null;
      String sessionName = "Unknown"; 
      
      for (int i = 0; i < argv.length; i++)
      {
         if (argv[i].toLowerCase().equals("-host"))
         {
            // Each value flag advances i to consume its value, so a flag given as the last
            // argument reads past the end of argv and throws.
            host = argv[++i];
         }
         else if (argv[i].toLowerCase().equals("-port"))
         {
            port = argv[++i];
         }
         else if (argv[i].toLowerCase().equals("-path"))
         {
            mrfPath = argv[++i];
         }
         else if (argv[i].toLowerCase().equals("-session"))
         {
            sessionName = argv[++i];
         }
         else if (argv[i].toLowerCase().equals("-width"))
         {
             // A non-numeric value throws NumberFormatException out of getInstance.
             widthLimit = Integer.parseInt(argv[++i]);
         }
         else if (argv[i].toLowerCase().equals("-height"))
         {
             heightLimit = Integer.parseInt(argv[++i]);
         }
         else if (argv[i].toLowerCase().equals("-date"))
         {
            date = Long.parseLong(argv[++i]);
         }
         else if (argv[i].toLowerCase().equals("-feeds"))
         {
            // StringTokenizer skips empty tokens but keeps spaces, so "a, b,,c" gives "a", " b"
            // and "c".
            StringTokenizer feedListST = new StringTokenizer(argv[++i], ",");
            LinkedList feedList = new LinkedList();
            
            while(feedListST.hasMoreTokens())
            {
               String feed = feedListST.nextToken();
               feedList.add(feed);
            }
            
            if (feedList.size() > 0)
            {
               feeds = new String[feedList.size()];
               feeds = (String[])feedList.toArray(feeds);
            }
         }
         else
         {
            // An unknown flag is reported but parsing continues with the next argument.
            fatalError("Unknown argument: " + argv[i]);
         }
      }
      
      // Only -path is required; every other setting has a default.
      if (mrfPath == null)
      {
         fatalError("-path path, must be specified.");
      }
      else
      {
         clientApp = new MRFClientApp(host, port, mrfPath, sessionName, date, feeds, widthLimit, heightLimit);
      }
      
      return clientApp;
   }
   
   public void exit(int exitVal)
   {
      // Stopping first lets the transcriber shut down before the JVM exits.
      stop();
      System.exit(exitVal);
   }
   
   private static void fatalError(String message)
   {
      if (message != null)
      {
         System.err.println("Error: " + message);
      }
      
      // The usage line is printed even when message is null.
      System.err.println("Command-line: [-host hostname] [-port portNumber] -path mrfPath [-feeds \"feed, list,...\" [-session sessionName] [-date millisecondsDate]");
   }
}
