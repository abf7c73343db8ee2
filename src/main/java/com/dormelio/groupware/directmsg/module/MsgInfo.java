/*
 * Pairs one conversation entry, either a received DirectMessage or plain text, with its character
 * range in the conversation's text. Messages.configure assigns the range, and toString prints
 * whichever content is set.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMessage;

/**
 * Auxillary information for keeping track of a conversation's messages
 */
public class MsgInfo
{
    private DirectMessage msg;
    private String txt;

    /**
     * Messages.configure starts each entry just past the previous finish, with finish one less,
     * which is an empty range; for example, after finish 41 it sets 42 and 41.
     */
    private int start;
    private int finish;

    public MsgInfo(DirectMessage msg) {
        this.setMsg(msg);
    }

    public MsgInfo(String txt) {
        this.setTxt(txt);
    }

    public String toString() {
        if (getTxt() != null) {
            return "[" + getStart() + "-" + getFinish() + "] " + getTxt();
        } else {
            return "[" + getStart() + "-" + getFinish() + "] " + getMsg();
        }
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getFinish() {
        return finish;
    }

    public void setTxt(String txt) {
        this.txt = txt;
    }

    public String getTxt() {
        return txt;
    }

    public void setMsg(DirectMessage msg) {
        this.msg = msg;
    }

    public DirectMessage getMsg() {
        return msg;
    }
}
