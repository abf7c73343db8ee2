/*
 * Wraps showing a download error dialog in a Runnable, so the call can be queued and run later.
 */
package com.dormelio.groupware.player.module;

class ShowDownloadErrorRunnable implements Runnable {
    private final PlayerModule.DownloadErrorDialog dialog;

    ShowDownloadErrorRunnable(PlayerModule.DownloadErrorDialog dialog) {
        this.dialog = dialog;
    }

    public void run() {
        dialog.show();
    }
}
