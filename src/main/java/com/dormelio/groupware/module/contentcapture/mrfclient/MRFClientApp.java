/*
 * Command-line launcher that parses options into host, port, path, session, date, frame size and
 * feed list, then builds an MRFTranscriber from them and runs it. getInstance returns null when
 * -path is missing. If building the transcriber throws, the constructor leaves it null, and start
 * and stop then do nothing. start runs the transcriber, then calls stop when it returns or fails
 * with IOException. Errors are printed to standard error with a usage line rather than ending the
 * process.
 */
package com.dormelio.groupware.module.contentcapture.mrfclient;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * MRFClientApp
 */
public class MRFClientApp {

    private MRFTranscriber transcriber = null;
    private String feeds[] = null;

    private String host;
    private String port;
    private String mrfPath;
    private String sessionName;
    private long date;

    /**
     * Any exception from the MRFTranscriber constructor is reported through fatalError and leaves
     * transcriber null; the constructor itself does not throw.
     */
    public MRFClientApp(String host, String mrfPort, String mrfPath, String sessionName, long date, int width, int height, String[] feeds) {
        this.host = host;
        this.feeds = feeds;
        this.port = mrfPort;
        this.mrfPath = mrfPath;
        this.sessionName = sessionName;
        this.date = date;
            
        try {
            transcriber = new MRFTranscriber(host, mrfPort, mrfPath, sessionName, date, feeds, width, height);

        } catch (Exception ex) {
            fatalError(ex.getMessage());
        }
    }
    
    public void start() {
        if (transcriber != null) {
            try {
                transcriber.start();
            } catch (IOException ex) { 
                ex.printStackTrace();
                fatalError("Starting and running transcription");
            }
            // Reached after start returns normally or after an IOException has been reported, so
            // the transcriber is stopped in both cases; any other exception skips this call.
            transcriber.stop();
        }
    }

    public void stop() {
        if (transcriber != null) {
            transcriber.stop();
        }
    }

    public static void main(String[] args) {
        MRFClientApp mrfClientApp = MRFClientApp.getInstance(args);
        if (mrfClientApp != null) {
            mrfClientApp.start();
        }
    }

    /**
     * Options match case-insensitively under the English locale, and each known option takes the
     * next argument as its value. A trailing option with no value throws
     * ArrayIndexOutOfBoundsException, and a non-numeric -width, -height or -date throws
     * NumberFormatException.
     */
    public static MRFClientApp getInstance(String[] args) {
        MRFClientApp mrfClientApp = null;
    
        //--- Playback Properties
        long date = System.currentTimeMillis();

        //--- Set the Defaults
        String[] feeds = null;
        // Defaults used when an option is absent: width and height 0, host localhost, port 8081,
        // session Unknown, feeds null, date the current time.
        int height = 0;
        String host = "localhost";
        String mrfPath = null;
        String port = "8081";
        String sessionName = "Unknown";
        int width = 0;

        for (int argIndex = 0; argIndex < args.length; argIndex++) {
            if (args[argIndex].toLowerCase(Locale.ENGLISH).equals("-host")) {
                argIndex++;
                host = args[argIndex];
            } else if (args[argIndex].toLowerCase(Locale.ENGLISH).equals("-port")) {
                argIndex++;
                port = args[argIndex];
            } else if (args[argIndex].toLowerCase(Locale.ENGLISH).equals("-path")) {
                argIndex++;
                mrfPath = args[argIndex];
            } else if (args[argIndex].toLowerCase(Locale.ENGLISH).equals("-session")) {
                argIndex++;
                sessionName = args[argIndex];
            } else if (args[argIndex].toLowerCase(Locale.ENGLISH).equals("-width")) {
                argIndex++;
                width = Integer.parseInt(args[argIndex]);
            } else if (args[argIndex].toLowerCase(Locale.ENGLISH).equals("-height")) {
                argIndex++;
                height = Integer.parseInt(args[argIndex]);
            } else if (args[argIndex].toLowerCase(Locale.ENGLISH).equals("-date")) {
                argIndex++;
                date = Long.parseLong(args[argIndex]);
            } else if (args[argIndex].toLowerCase(Locale.ENGLISH).equals("-feeds")) {
                // The value is split on commas, so "a,b,c" gives three feeds, while "a, b" gives
                // "a" and " b" with the space kept; if no tokens are found, feeds stays null.
                StringTokenizer tokens = new StringTokenizer(args[++argIndex], ",");

                LinkedList list = new LinkedList();
                while (tokens.hasMoreTokens()) {
                    list.add(tokens.nextToken());
                }
                if (list.size() > 0) {
                    feeds = new String[list.size()];
                    feeds = (String[]) list.toArray(feeds);
                }
            } else {
                // An unknown argument only prints usage; parsing then continues with the next
                // argument.
                fatalError("Unknown argument: " + args[argIndex]);
            }
        }

        // Only -path is required; without it no instance is built and null is returned, which main
        // checks before starting.
        if (mrfPath == null) {
            fatalError("-path path, must be specified.");
        } else {
            mrfClientApp = new MRFClientApp(host, port, mrfPath, sessionName, date, width, height, feeds);
        }
        return mrfClientApp;
    }

    
    /**
     * Stops the transcriber first, then ends the JVM with the given status code.
     */
    public void exit(int code) {
        this.stop();
        System.exit(code);
    }

    /**
     * Prints the message when it is non-null, then the usage line, and returns, so callers carry
     * on afterwards.
     */
    private static void fatalError(String message) {
        if (message != null) {
            System.err.println("Error: " + message);
        }
        System.err.println("Command-line: [-host hostname] [-port portNumber] -path mrfPath [-feeds \"feed, list,...\" [-session sessionName] [-date millisecondsDate]");
    }

}
