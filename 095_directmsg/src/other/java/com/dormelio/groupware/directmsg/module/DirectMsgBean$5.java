/*
 * Clamps initDividerPos between the splitter's minimum and maximum divider locations, stores it
 * back and then moves the divider there.
 */
package com.dormelio.groupware.directmsg.module;

class DirectMsgBean$5 implements Runnable {
   private final DirectMsgBean$4 adapter;

   DirectMsgBean$5(DirectMsgBean$4 adapter) {
      this.adapter = adapter;
   }

   public void run() {
      // A negative value falls back to the maximum, so with min 50 and max 300, -1 becomes 300, 20
      // becomes 50 and 400 becomes 300.
      if (adapter.bean.initDividerPos < 0)
         adapter.bean.initDividerPos = adapter.bean.splitter.getMaximumDividerLocation();
      if (adapter.bean.initDividerPos < adapter.bean.splitter.getMinimumDividerLocation())
         adapter.bean.initDividerPos = adapter.bean.splitter.getMinimumDividerLocation();
      if (adapter.bean.initDividerPos > adapter.bean.splitter.getMaximumDividerLocation())
         adapter.bean.initDividerPos = adapter.bean.splitter.getMaximumDividerLocation();
      adapter.bean.splitter.setDividerLocation(adapter.bean.initDividerPos);
   }
}
