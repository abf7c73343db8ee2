/*
 * Watches the web channel's data and raises a "recording.index" notable event for the first tour
 * move after construction or after a tour close. A boolean flag holds the tour state: TOUR_MOVE
 * sets it and TOUR_CLOSE clears it, so later moves in the same tour add no entries. The entry's
 * label is the host of the moved-to URL. When the text can't be parsed as a URL, the label is a
 * prefix of the raw text instead.
 */
package com.dormelio.groupware.web;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.I18nText;
import com.dormelio.util.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Web Protocol Responder
 */
public final class WebResponder
      extends DefaultProtocolResponder
      implements ChannelDataListener
{
   private I18nText i18n = new I18nText(this);
   /**
    * The module label used for every index entry, looked up once when the responder is created.
    */
   private I18nMessage mod = i18n.getMessage(StringsProperties.WEBRESPONDER_INDEXICON);

   /**
    * Boolean to keep track of touring state.
    */
   private boolean touring = false;

   /**
    * Create an instance of the <CODE>WebResponder</CODE>
    *
    * @param proto the web protocol this responder serves
    */
   public WebResponder(WebProtocol proto)
   {
      super(proto);
      // Registers itself so that onChannelData receives this protocol's data events.
      setChannelDataListener(this);
   }


   /**
    * Adds a recording index entry when a web tour starts.
    *
    * @param e the channel data event
    */
   public void onChannelData(ChannelDataEvent e)
   {
      byte cmd = e.getCommand();
      if (cmd == WebProtocol.TOUR_MOVE)
      {
         // Only the first move since the flag was last cleared produces an index entry.
         if (touring == false)
         {
            // The flag is set before the payload is read, so even a failed read marks the tour as
            // started.
            touring = true;

            String info = "";
            String urlText = null;
            try
            {
               DataInputStream istr = e.read();
               urlText = istr.readUTF();
               istr.close();
            }
            catch (IOException ex)
            {
               Debug.exception(this, "onChannelData", ex, true);
               // With a null text, host extraction is skipped, but the index entry is still fired,
               // with an empty label.
               urlText = null;
            }

            if (urlText != null)
            {
               try
               {
                  // The text is URL-decoded first, so "http%3A%2F%2Fexample.com%2Fa" yields the
                  // host "example.com".
                  URL url = new URL(URLDecoder.decode(urlText, "UTF-8"));
                  info = url.getHost();
               }
               catch (Throwable t)
               {
                  // Fallback when decoding or parsing fails. A position above zero keeps the text
                  // before it; any other result keeps the whole text.
                  int pos = StringUtils.search(urlText, ":/\\?#!;+");
                  if (pos > 0)
                  {
                     info = urlText.substring(0, pos);
                  }
                  else
                  {
                     info = urlText;
                  }
               }
            }
            I18nMessage type = i18n.getMessage(StringsProperties.WEBRESPONDER_INDEXSTARTTYPE);
            VCRFile.IndexEntry indexEntry = new VCRFile.IndexEntry(mod, type, new I18nMessage(info));
            // Listeners receive the entry under the "recording.index" key, with the start type,
            // the module label and the derived label.
            fireNotableEventListeners("recording.index", indexEntry);
         }
         
      } 
      else if (cmd == WebProtocol.TOUR_CLOSE)
      {
         // Clearing the flag lets the next TOUR_MOVE start a new index entry.
         touring = false;
      }
   }
}
