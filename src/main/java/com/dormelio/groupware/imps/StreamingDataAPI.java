package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

import java.awt.Image;

/**
 * The StreamingData plugin and IMPS API enables distribution and display of streaming text, audio, video and images.
 * The run stub looks like this:
 * <pre><code>

 public void run ()
   {
     // Generate data stream
     StreamingData  d = null;
     while (true) {
       switch (datatype) {
         case 0: // send text message
                 d = new StreamingDataText();
                 ((StreamingDataText) d).setText(text);
                 break;

         case 1: // send wav audio
                 d = new StreamingDataAudio();
                 ((StreamingDataAudio) d).setWavAudio(left, right, start, length);
                 break;

         case 2: // send image
                 d = new StreamingDataImage();
                 ((StreamingDataImage) d).setImage(img, width, height);
                 break;

         default: // send generic text
                 d = new StreamingDataText();
                 ((StreamingDataText) d).setText("Generic Streaming Data");
       }

       // Dispatch streaming data
       d.setKey(key).setSourceName(name).setDescription(description).setTier(tier);
       StreamingData.publish(d, disc);

       // Sleep for 1 second.
       try {
         Thread.sleep(1000);
       } catch (InterruptedException e) {
         break;
       }
     }
   }
 </code></pre>
 */
public interface StreamingDataAPI
        extends ImpsAPI {

  /**
   * This method returns a boolean, value.
   * true - Can accept data.
   * false - Can't accept data.
   * A facility for parameters should be provided if sink
   * capabilities can vary, such as may be true for a clock that
   * can display either seconds or minutes.
   *
   * @return Status indicating data acceptance.
   */
  public boolean canAcceptData();

  /**
   * Gets the description of the streaming data source.
   *
   * @return The description.
   */
  public String getDescription();

  /**
   * Unique name of the streaming data track. This name is used by the consumer
   * feature module to determine if a particular track is of interest. When the
   * module is started, this value defaults to the empty string.
   *
   * @return The source name.
   */
  public String getSourceName();

  /**
   * Name of the track carrying the <code>StreamingData</code>. When the module is started, this value
   * defaults to the empty string.
   *
   * @return The name of the <code>StreamingData</code> track.
   */
  public String getTrackName();

  /**
   * Get the visibility of the window.
   *
   * @return Status.
   */
  public boolean isVisible();

  /**
   * If ability to accept data ceases this method will be called and the status argument passed.
   * Operational status ordinarily returns the <code>StopStatus</code>, whereas detected error
   * conditions will return the <code>ErrorStatus</code>.
   * <p/>
   * <ul>
   * <li>
   * A sink <b>may</b> return the <code>AckStatus</code> for <b>new</b> data sources to indicate the source format.
   * </li>
   * <li>
   * A sink <b>should</b> notify the user for unrecognized sources with the <code>ErrorStatus</code>.
   * </li>
   * <li>
   * A sink <b>must</b> reset visibility to <i>false</i> for all non-ERROR status values except ACK.
   * </li>
   * <li>
   * A sink <b>must</b> set visibility to <i>true</i> for ERROR status values.
   * </li>
   * </ul>
   *
   * @param status Status can communicate ACK or ERROR with an accompanying explanatory string.
   */
  public void noteError(Throwable status);

  /**
   * Sets whether the sink accepts data.
   *
   * @param isAccepting Status.
   */
  public void setAccepting(boolean isAccepting);

  /**
   * For direct display to the user "description" is used by sinks providing visual feedback such
   * as undecorated windows. Output producers send descriptions along with the data objects
   * such as identification of file or other source. Thus output may begin with a preamble as
   * follows:
   * <pre><code>
   * <span style="color:#00FFFF;color:cyan;font-family:monospace;background-color:#000000">
   *  oncomingstream.wmv (holding TierINFO)
   * </span></code></pre>
   * This is followed by for example the <i>txt</i> output from <code>StreamingDataVideo</code>:
   * <pre><code>
   * <span style="color:#00FFFF;color:cyan;font-family:monospace;background-color:#000000">
   *  124: number in queue  (holding TierFILE)
   * </span></code></pre>
   * The default implementation of the interface ignores the value and no further action is
   * generally understood. If a sink supports description, you can respect the part of the API by
   * remaining silent or leaving an output record in plain text:
   * <pre></code>
   *  "Tag ignored; streamer={0}\
   *   descriptor={1}"
   * </code></pre>
   * The <code>MessageFormat</code> arguments are <i>this</i> and the descriptor <i>key</i>.
   *
   * @param description Text for display.
   */
  public void setDescription(String description);

  /**
   * For direct display to the user "sourceName" is used by sinks providing visual feedback such
   * as undecorated windows. Output producers send descriptions along with the data objects
   * such as identification of file or other source. Thus output may begin with a preamble as
   * follows:
   * <pre><code>
   * <span style="color:#00FFFF;color:cyan;font-family:monospace;background-color:#000000">
   *  oncomingstream.wmv (holding TierINFO)
   * </span></code></pre>
   * This is followed by for example the <i>txt</i> output from <code>StreamingDataVideo</code>:
   * <pre><code>
   * <span style="color:#00FFFF;color:cyan;font-family:monospace;background-color:#000000">
   *  124: number in queue  (holding TierFILE)
   * </span></code></pre>
   * The default implementation of the interface ignores the value and no further action is
   * generally understood. If a sink supports description, you can respect the part of the API by
   * remaining silent or leaving an output record in plain text:
   * <pre></code>
   *  "Tag ignored; streamer={0}\
   *   descriptor={1}"
   * </code></pre>
   * The <code>MessageFormat</code> arguments are <i>this</i> and the descriptor <i>key</i>.
   *
   * @param sourceName
   */
  public void setSourceName(String sourceName);

  /**
   * For direct display to the user "trackName" is used by sinks providing visual feedback such
   * as undecorated windows. Output producers send descriptions along with the data objects
   * such as identification of file or other source. Thus output may begin with a preamble as
   * follows:
   * <pre><code>
   * <span style="color:#00FFFF;color:cyan;font-family:monospace;background-color:#000000">
   *  oncomingstream.wmv (holding TierINFO)
   * </span></code></pre>
   * This is followed by for example the <i>txt</i> output from <code>StreamingDataVideo</code>:
   * <pre><code>
   * <span style="color:#00FFFF;color:cyan;font-family:monospace;background-color:#000000">
   *  124: number in queue  (holding TierFILE)
   * </span></code></pre>
   * The default implementation of the interface ignores the value and no further action is
   * generally understood. If a sink supports description, you can respect the part of the API by
   * remaining silent or leaving an output record in plain text:
   * <pre></code>
   *  "Tag ignored; streamer={0}\
   *   descriptor={1}"
   * </code></pre>
   * The <code>MessageFormat</code> arguments are <i>this</i> and the descriptor <i>key</i>.
   *
   * @param trackName
   */
  public void setTrackName(String trackName);


  /**
   * This alternative method enables the user to hide the data sink.
   * The default implementation ignores the value and no further action is
   * generally understood.
   *
   * @param isVisible Status.
   */
  public void setVisible(boolean isVisible);

  /**
   * Image overload of the update family. Each update method pushes one payload to the sink and
   * returns a boolean. The contract for noteError above still applies, so a sink that stops
   * accepting data reports that through noteError and sets visibility by the status rules listed
   * there.
   */
  public boolean updateImage(Image image);

  /**
   * Same update for a ScalableComponent rather than a fixed Image; keep both overloads in step
   * when image handling changes.
   */
  public boolean updateImage(ScalableComponent image);

  /**
   * Text payload, the same kind of data that StreamingDataText carries in the run stub of the
   * class comment.
   */
  public boolean updateText(String text);

  /**
   * Audio payload as a short array of samples. The tier is taken as an int here, while
   * StreamingMediaAPI.getTier reports tier as a byte.
   */
  public boolean updateWavAudio(short[] display, int transmitted, int tier);
}
