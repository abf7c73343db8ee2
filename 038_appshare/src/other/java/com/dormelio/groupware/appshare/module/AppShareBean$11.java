package com.dormelio.groupware.appshare.module;

import com.dormelio.util.QueuedProcessorAdapter;

/** Message processor that invokes {@link AppShareBean#processMessage}. */
class AppShareBean$11
   extends QueuedProcessorAdapter
{
   /** 'this' reference for the containing class. */
   private final AppShareBean bean;


   AppShareBean$11(AppShareBean bean)
   {
      this.bean = bean;
   }


   /**
    * The context argument is ignored. Only the queued data object is passed on to the bean.
    */
   public void process(Object data, Object context)
   {
      bean.processMessage(data);
   }
};
