package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.groupware.module.contentcapture.TextSubscriber;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Container to keep track of all the messages in a conversation.
 */
public class Messages
{
    /**
     * Guarded by this object's lock in the synchronized methods.
     */
    private ArrayList<MsgInfo> msgs = new ArrayList<MsgInfo>();


    public Messages() {
    }

    public synchronized boolean isEmpty() {
        return msgs.isEmpty();
    }

    public synchronized void clear() {
        msgs.clear();
    }

    /**
     * Not synchronized. It returns the live list iterator, so callers iterating while others add
     * should hold this object's lock.
     */
    public Iterator<MsgInfo> iterator() {
        return msgs.iterator();
    }

    /**
     * Pass all messages into a callback.
     */
    public synchronized void backlogCallback(TextSubscriber subscriber) throws IOException {
        Iterator<MsgInfo> i = msgs.iterator();
        boolean emittedText = false;

        while (i.hasNext()) {
            MsgInfo mi = (MsgInfo)i.next();

            // Plain text entries are sent as they are, and a failing one is logged and skipped.
            // Message entries are sent as originator name, " - ", then text, and their exceptions
            // propagate.
            if (mi.getTxt() != null) {
                try {
                    subscriber.setText((short)-1, mi.getTxt() + "\n", false);
                    emittedText = true;
                } catch (Exception ex) {
                    LogSupport.exception(this, "channelStateChanged", ex, true);
                }
            } else {
                subscriber.setText((short)-1, mi.getMsg().getOriginator().getName() + " - " + mi.getMsg().getText() + "\n", false);
                emittedText = true;
            }
        }

        // make sure we start text processing after all text is delivered.
        if (emittedText) {
            subscriber.startOutput();
        }
    }


    /**
     * Return the last message received.
     */
    public synchronized MsgInfo getLast() {
        if (msgs.isEmpty()) {
            return null;
        }

        return (MsgInfo)msgs.get(msgs.size() - 1);
    }


    /**
     * Find the message that contains text at a specific position in the entire conversation.
     * <p/>
     * The index is calculated based on count of all characters in the entire conversation.
     *
     * @param idx the location in characters from the start of the conversation's text
     *
     * @return the message containing the index's text, <code>null</code> if the message can't be found
     */
    public synchronized MsgInfo find(long idx) {
        // binary search needs this for lower and upper bounds
        int lower = 0;
        // This is -1 for an empty list, before the check below.
        int upper = msgs.size() - 1;

        if (isEmpty()) {
            return null;
        }

        // perform a binary search to find the message contianing the index
        while (lower <= upper) {
            // Relies on the ranges being ascending and non-overlapping, as configure builds them.
            int middle = (lower + upper) / 2;
            MsgInfo mi = (MsgInfo)msgs.get(middle);

            if (idx < mi.getStart()) {
                upper = middle - 1;
            } else if (idx > mi.getFinish()) {
                lower = middle + 1;
            } else {
                return mi;
            }
        }

        // Could not find the message; the final search bounds show whether the index
        // lies past the last message or before the first one.
        if (lower == msgs.size()) {
            return getLast();
        }

        if (upper < 0) {
            return (MsgInfo)msgs.get(0);
        }

        // last resort: we truely don't have what you are asking for.
        return null;
    }


    public synchronized MsgInfo makeMsgInfo(DirectMessage msg) {
        return configure(new MsgInfo(msg));
    }

    public synchronized MsgInfo makeMsgInfo(String text) {
        return configure(new MsgInfo(text));
    }

    /**
     * Configure a message info object for its text position. Each new message is calculated as a new range in terms of
     * the conversation's text. The very first range produced starts at zero (0). Successive ranges follow the
     * range of the last message received.
     */
    private MsgInfo configure(MsgInfo mi) {
        // A new range starts right after the previous finish, with finish one less than start, so
        // it is empty until finish is set. After [0-9] the next range is [10-9].
        if (msgs.isEmpty()) {
            mi.setStart(0);
            mi.setFinish(- 1);
        } else {
            MsgInfo last = (MsgInfo)msgs.get(msgs.size() - 1);
            mi.setStart(last.getFinish() + 1);
            mi.setFinish(last.getFinish());
        }

        msgs.add(mi);

        return mi;
    }


    /**
     * Count the number of unseen messages
     *
     * @param uiShowing <code>true</code> if the messg UI is showing
     *
     * @return nmber of unseen messages
     */
    public synchronized int countUnseen(boolean uiShowing) {
        int counter = 0;

        for (Iterator i = msgs.iterator(); i.hasNext();) {
            MsgInfo mi = (MsgInfo)i.next();

            // Plain text entries are never counted.
            if (mi.getMsg() == null) {
                continue;
            }

            // Counting has a side effect: while the UI shows, included messages are marked seen.
            if (mi.getMsg().isIncluded() && uiShowing) {
                mi.getMsg().setSeen(true);
            }

            if (!mi.getMsg().isSeen()) {
                counter++;
            }
        }

        return counter;
    }
}
