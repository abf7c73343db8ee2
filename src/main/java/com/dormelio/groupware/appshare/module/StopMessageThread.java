package com.dormelio.groupware.appshare.module;

import com.dormelio.util.ModalDialog;

import javax.swing.JOptionPane;

/**
 * Simply shows a message dialog informing the local user that the host's
 * application sharing has stopped.
 */
class StopMessageThread
  extends Thread
{
  /**
   * Its appFrame and i18n are used for the dialog.
   */
  private final AppSharingHost host;
  private final String reason;

  /**
   * Create a new message thread on the specified host for the
   * specified message and name.
   *
   * @param host the host for which a message thread is being created.
   * @param reason the message to display.
   * @param name the name of the thread object.
   */
  StopMessageThread(AppSharingHost host, String reason, String name)
  {
    super(name);
    this.host = host;
    this.reason = reason;
  }

  /**
   * Run method for this thread. Displays the message in a dialog with a
   * timeout.
   */
  public void run()
  {
    // This runs on this thread, so the code that starts it does not wait on the dialog.
    ModalDialog.showMessageDialogTimeout(120,
        this.host.appFrame, this.reason,
        this.host.i18n.getString("AppSharingHost.stopMessageTitle"),
        JOptionPane.ERROR_MESSAGE);
  }
}
