/*
 * Answers quiz protocol traffic that arrives on this responder's channel. The constructor installs
 * a QuizProtocol and registers the responder as its own channel data listener, so every incoming
 * event reaches onChannelData. That method branches on the command: two commands are answered with
 * a QuizMessage encoded into a fresh event and pushed back through the first channel, and one adds
 * an index mark to a recording through the notable event listeners. Commands other than 33, 34 and
 * 37 are ignored.
 */
package com.dormelio.groupware.quiz;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.I18nText;

/**
 * ProtocolResponder subclass for Quiz synchronization with instructor and
 * students.
 */
public class QuizResponder extends DefaultProtocolResponder implements ChannelDataListener
{
    private I18nText i18n = new I18nText(this);

    public QuizResponder()
    {
        super(new QuizProtocol());
        // Without this registration, incoming channel events would never reach onChannelData.
        setChannelDataListener(this);
    }

    public void onChannelData(ChannelDataEvent e)
    {
        // Replies always go out through the first channel in the list; it is looked up before the
        // switch, even for case 34, which sends nothing.
        Channel chnl = (Channel) channels.get(0);

        switch (e.getCommand())
        {
            case 33:
            {
                QuizMessage msg = new QuizMessage(e);

                /*
                 * Send quiz started back to acknowledger.
                 */
                QuizMessage reply = new QuizMessage();
                // The reply reuses the incoming message's ID and names request 33.
                reply.setID(msg.getID());
                reply.setRequest((byte) 33);
                ChannelDataEvent re =
                        ChannelDataEvent.getInstance(this, (short) 0, (byte) 80);
                // The event is forwarded only when encoding succeeds; if encoding fails, no reply
                // is sent.
                if (reply.encode(re))
                {
                    chnl.onChannelData(re);
                }
                break;
            }

            case 34:
            {
                QuizMessage msg = new QuizMessage(e);

                /*
                 * Add an index mark to the recording.
                 */
                I18nMessage mod = i18n.getMessage("QuizResponder.indexIcon");
                I18nMessage kind = i18n
                        .getMessage("QuizResponder.indexQuizStartType");
                I18nMessage detail = null;
                // The index detail prefers the message description, falls back to "#" plus the ID,
                // and stays null when the message has neither.
                if (msg.hasDesc())
                {
                    detail = new I18nMessage(msg.getDesc());
                }
                else if (msg.hasID())
                {
                    detail = new I18nMessage("#" + msg.getID());
                }
                VCRFile.IndexEntry indexEntry = new VCRFile.IndexEntry(mod,
                                                                       kind,
                                                                       detail);
                fireNotableEventListeners("recording.index", indexEntry);
                break;
            }

            case 37:
            {
                QuizMessage msg = new QuizMessage(e);

                /*
                 * Reply with an empty, complete response set.
                 */
                QuizMessage reply = new QuizMessage();
                reply.setID(msg.getID());

                // The response set is named after the local client, holds no entries and is marked
                // complete.
                Responses responses =
                        new Responses(connection.getClientList().getMyName());
                responses.setComplete(true);
                reply.setResponse(responses);

                ChannelDataEvent re =
                        ChannelDataEvent.getInstance(this, (short) 0, (byte) 36);
                if (reply.encode(re))
                {
                    chnl.onChannelData(re);
                }
                break;
            }
        }
    }
}
