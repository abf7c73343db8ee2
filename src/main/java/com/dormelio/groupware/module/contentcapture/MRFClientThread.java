package com.dormelio.groupware.module.contentcapture;

import com.dormelio.groupware.module.contentcapture.mrfclient.MRFClientApp;
import com.dormelio.mediastream.MRFile;

/**
 * Thread to replay a .mrf file to captured content
 * 
 *
 */
class MRFClientThread extends Thread {

  private MRFile mrFile = null;
  
  private MRFClientApp clientApp = null;
  private String feeds;
  private int width;
  private int height;
  
  /**
   * Constructor.
   * 
   * @param mrFile the file to replay
   * @param feeds the feeds to replay
   * @param width
   * @param height
   */
  public MRFClientThread(MRFile mrFile, String feeds, int width, int height) {
    super("MRFClient");
    
    this.mrFile = mrFile;
    this.feeds = feeds;
    this.width = width;
    this.height = height;
    
    setDaemon(true);

    // Replay runs at the highest thread priority.
    setPriority(MAX_PRIORITY); 
  }
  
  /**
   * Shutdown this processing
   */
  public void shutdown() {
    if (clientApp != null)
      clientApp.exit(0);
  }
  
  public void run() {
    String[] args;
    if (feeds.length() != 0) {
      args = new String[] { "-host", "localhost", 
                            "-port", ""+ContentCaptureIO.getCapturePort(),
                            "-path", mrFile.getPath(),
                            "-session", mrFile.getHeader().getRecordingName(), 
                            "-date", ""+mrFile.getHeader().getTime(), 
                            "-feeds", feeds,
                            "-width", ""+width, "-height", ""+height
      };
    } else {
      args = new String[] { "-host", "localhost", 
                            "-port", ""+ContentCaptureIO.getCapturePort(),
                            "-path", mrFile.getPath(),
                            "-session", mrFile.getHeader().getRecordingName(), 
                            "-date", ""+mrFile.getHeader().getTime(),
                            "-width", ""+width, "-height", ""+height
      };
    }
    clientApp = MRFClientApp.getInstance(args);
    
    // start the real work
    clientApp.start();
  }
}
