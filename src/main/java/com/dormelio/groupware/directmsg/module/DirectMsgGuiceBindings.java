/*
 * Guice module for the direct message package. It binds the localization object, one shared text
 * pane, and one scroll pane with its viewport as fixed instances. It also maps two interfaces onto
 * DirectMsgBean and DirectMsgModule.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

import javax.swing.JTextPane;
import javax.swing.JViewport;

/**
 * Handles all guice annotation bindings for the direct message module.
 *
 */

public class DirectMsgGuiceBindings extends AbstractModule{

  private ScrollPane scrollPane;
  private I18n i18n;

  public DirectMsgGuiceBindings(){
    scrollPane = new ScrollPane();
    i18n = I18n.create(this);
  }


  protected void configure(){
    bind(I18n.class).toInstance(i18n);
    bind(JTextPane.class).toInstance(new JTextPane());
    bind(ScrollPane.class).toInstance(scrollPane);
    // The viewport bound here belongs to the bound scroll pane, so injecting JViewport and
    // ScrollPane yields parts of the same component.
    bind(JViewport.class).toInstance(scrollPane.getViewport());
    bind(DirectMsgTerminalListener.class).to(DirectMsgBean.class);
    bind(ModulePublisherInfo.class).to(DirectMsgModule.class);
  }

}
