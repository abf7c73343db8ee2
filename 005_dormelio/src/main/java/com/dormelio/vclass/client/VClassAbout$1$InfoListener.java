package com.dormelio.vclass.client;

import com.dormelio.util.BrowserUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Opens a fixed URL in the browser when an action is performed.
 */
class InfoListener implements ActionListener {
  VClassAbout about;
  String url;

  /**
   * Creates a new InfoListener instance.
   *
   * @param about the about box supplying the messages
   * @param url   the URL to open
   */
  public InfoListener(VClassAbout about, String url) {
    this.about = about;
    this.url = url;
  }

  /**
   * Any Throwable from the launch is reported in an error dialog. The event source must be a
   * JButton, or the cast throws ClassCastException.
   */
  public void actionPerformed(ActionEvent e) {
    try {
      // launch the system's configured browser
      BrowserUtil.gotoURL(url);
    } catch (Throwable t) {
      JOptionPane.showMessageDialog((JButton) e.getSource(),
                                    about.i18n.getString("VClassAbout.cantLaunchBrowser", url),
                                    about.i18n.getString("VClassAbout.cantLaunchTitle"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }
}
