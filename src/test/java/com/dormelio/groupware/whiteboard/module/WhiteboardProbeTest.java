package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import org.junit.Test;

public class WhiteboardProbeTest
{
    static void dump(String who, WBNode n, String ind)
    {
        System.out.println(who + ind + n.getClass().getSimpleName() + " " + n);
        for (int i = 0; i < n.getChildCount(); i++)
            dump(who, (WBNode) n.getChildAt(i), ind + "  ");
    }

    @Test
    public void probe() throws Exception
    {
        WhiteboardSession s = new WhiteboardSession("probe");
        try
        {
            WhiteboardSession.Member a = s.join("alice", "Whiteboard");
            Thread.sleep(4000);
            WhiteboardSession.Member b = s.join("bob", "Whiteboard");
            Thread.sleep(6000);
            dump("A ", a.context().getDataModel().getRoot(), "");
            dump("B ", b.context().getDataModel().getRoot(), "");
            System.out.println("A public " + a.context().getDataModel().getPublicScreens());
        }
        finally
        {
            s.close();
        }
    }
}
