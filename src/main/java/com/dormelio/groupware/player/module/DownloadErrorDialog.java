/*
 * A non-modal dialog reports a download failure described by a URLFillErrorEvent and records the
 * user's choice back on that event as a disposition. launch() must run first to build the message,
 * a details text and the buttons. It also presets the event's disposition to whichever button
 * becomes the default. displayAndWait() then shows the dialog on the Swing thread through the
 * SwingRunner and blocks its caller until the dialog is hidden. The wait and hide() coordinate
 * through a private monitor object. The buttons report back through actionPerformed: the stop
 * button exits the application with status 1, the continue button sets the continue disposition,
 * and the report button logs the cause.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.extra.ExTRA;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.event.URLFillErrorEvent;
import com.dormelio.util.event.URLFillErrorEventSource;
import com.dormelio.util.io.RandomAccessURL;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Display a dialog to the user with information about a URLFillErrorEvent.
 */
public class DownloadErrorDialog extends EasyDialog
        implements ActionListener
{
    private I18n i18n = null;
    private Logger log = null;
    private WaitingStatusModel waitingModel = null;
    private SwingRunner runner = null;
    private URLFillErrorEvent error;
    /**
     * hide() notifies on this lock, and displayAndWait() waits on it.
     */
    private Object monitor = new Object();

    private JPanel content = new JPanel(new BorderLayout(6, 6));
    private JScrollPane scroller = null;
    private JLabel msg = null;
    private JTextArea details = new JTextArea("");

    private JButton stopBtn = null;
    private JButton continueBtn = null;
    private JButton reportBtn = null;
    private Frame parent;

    @Inject
    public DownloadErrorDialog(DialogParentProvider parentProv, I18n i18n)
    {
        // The final false makes the dialog non-modal. Blocking is done instead by displayAndWait()
        // waiting on the monitor.
        super(parentProv.getDialogParent(),
                i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORTITLE), false);

        this.i18n = i18n;
        this.parent = parentProv.getDialogParent();
    }

    @Inject
    public void initLogger(Logger logger)
    {
        log = logger;
    }

    @Inject
    public void initWaitingStatusModel(WaitingStatusModel model)
    {
        waitingModel = model;
    }

    @Inject
    public void initSwingRunner(SwingRunner swingRunner)
    {
        runner = swingRunner;
    }

    /**
     * Launch this dialog and prepare it for display.  Note that, to actually
     * display the dialog, you must call displayAndWait() from a separate
     * blockable thread.
     *
     * @param errEvent the error being reported
     */
    public void launch(URLFillErrorEvent errEvent)
    {
        error = errEvent;

        setResizable(true);

        // A backing file path is only available when the source is a RandomAccessURL.
        URLFillErrorEventSource url = error.getSourceURL();
        String detailsText = error.getMessage();
        Throwable cause = error.getCause();

        URL src = url.getSourceURL();
        File f = null;

        if (url instanceof RandomAccessURL)
        {
            f = ((RandomAccessURL) url).getBackingFile();
        }

        // error types: 1 = read, 2 = write, 3 = parse
        switch (error.getType())
        {
            case 1:
                msg = new JLabel(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADREADERRORMSG));
                break;

            case 2:
                msg = new JLabel(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADWRITEERRORMSG));
                break;

            case 3:
                msg = new JLabel(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADPARSEERRORMSG));
                break;

            default:
                msg = new JLabel(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADOTHERERRORMSG));
                break;
        }

        // Lines wrap at word boundaries, and horizontal scrolling is turned off below, so long
        // messages stay readable in a fixed-width view.
        details.setLineWrap(true);
        details.setWrapStyleWord(true);

        // The details read, in order: the message, then the cause, the source URL and the backing
        // file's absolute path, each separated by a newline, and each only when present.
        if (detailsText != null)
        {
            details.append(detailsText + "\n");
        }

        if (cause != null)
        {
            details.append("\n" + cause + "\n");
        }

        if (src != null)
        {
            details.append("\n" + src.toString());
        }

        if (f != null)
        {
            details.append("\n" + f.getAbsolutePath());
        }

        scroller = new JScrollPane(details,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // The wider right inset keeps text clear of the vertical scrollbar, which is always shown.
        scroller.setViewportBorder(BorderFactory.createEmptyBorder(6, 6, 6, 18));

        content.add(msg, BorderLayout.NORTH);
        content.add(scroller, BorderLayout.CENTER);

        // The viewport is clamped at most to the parent's size and at least to 400x200, with the
        // minimum applied last, so it wins. Example: preferred 900x50 with an 800x600 parent
        // becomes 800x200. Without a parent the 400x200 cap fixes the size at exactly 400x200.
        boolean changedDim = false;
        Dimension dim = details.getPreferredScrollableViewportSize();

        if (dim == null)
        {
            dim = new Dimension(400, 200);
            changedDim = true;
        }

        Dimension max = new Dimension(400, 200);

        if (parent != null)
        {
            max.width = parent.getWidth();
            max.height = parent.getHeight();
        }

        if (dim.width > max.width)
        {
            dim.width = max.width;
            changedDim = true;
        }
        if (dim.width < 400)
        {
            dim.width = 400;
            changedDim = true;
        }
        if (dim.height > max.height)
        {
            dim.height = max.height;
            changedDim = true;
        }
        if (dim.height < 200)
        {
            dim.height = 200;
            changedDim = true;
        }
        // The preferred size is only overridden when clamping changed something, so a fitting text
        // keeps its natural size.
        if (changedDim)
        {
            scroller.getViewport().setPreferredSize(dim);
        }

        setContent(content);

        // The first button added becomes the main default action. Continue when the error is
        // continuable, otherwise Stop.
        int defaultDisposition = URLFillErrorEvent.DISPOSITION_NONE;

        if (error.isContinuable())
        {
            continueBtn = makeButton(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCONTINUEOPT));
            continueBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCONTINUEOPTTIP));
            continueBtn.addActionListener(this);
            // Nothing has changed defaultDisposition before this point, so a Continue button is
            // always the default.
            if (defaultDisposition == URLFillErrorEvent.DISPOSITION_NONE)
            {
                defaultDisposition = URLFillErrorEvent.DISPOSITION_CONTINUE;
                addActionButton(continueBtn, true);
            }
            else
            {
                addAlternateActionButton(continueBtn);
            }
        }

        stopBtn = makeButton(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCANCELOPT));
        stopBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCANCELOPTTIP));
        stopBtn.addActionListener(this);
        // Stop is the default only when no Continue button was added; otherwise it becomes an
        // alternate action.
        if (defaultDisposition == URLFillErrorEvent.DISPOSITION_NONE)
        {
            defaultDisposition = URLFillErrorEvent.DISPOSITION_CANCEL;
            addActionButton(stopBtn, true);
        }
        else
        {
            addAlternateActionButton(stopBtn);
        }

        // Reporting only makes sense with a cause to log, so the button is added only then.
        if (cause != null)
        {
            reportBtn = new JButton(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORREPORTOPT));
            reportBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORREPORTOPTTIP));
            reportBtn.addActionListener(this);
            addPassiveComponent(reportBtn);
        }

        // Presetting the disposition means a dialog closed without pressing any button leaves the
        // default choice on the event.
        error.setDisposition(defaultDisposition);
   }

    /* (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        Object src = event.getSource();

        if (src == null)
        {
            return;
        }

        // Any failure while recording the cancel disposition is swallowed, so the application exit
        // that follows still runs.
        if (src == stopBtn)
        {
            try
            {
                error.setDisposition(URLFillErrorEvent.DISPOSITION_CANCEL);
            }
            catch (Throwable th)
            {
                // Nothing we can really do
            }
            ExTRA.exit(1);
        }
        else if (src == continueBtn)
        {
            error.setDisposition(URLFillErrorEvent.DISPOSITION_CONTINUE);
        }
        else if ((src == reportBtn) && (error != null))
        {
            // The cause is logged through the Logger; the dialog stays open.
            log.exception(this, "actionPerformed", error.getCause(), true);
        }
    }

    /**
     * Hides the dialog
     */
    @Override
    public void hide()
    {
        // Notifying while holding the monitor wakes a thread blocked in displayAndWait(), so it
        // can re-check visibility and return.
        synchronized (monitor)
        {
            super.hide();
            monitor.notify();
        }
    }

    /**
     * Displays the dialog and waits until the dialog is closed or one of the
     * actions is selected.  This method blocks the calling thread.
     */
    void displayAndWait()
    {
        // This runs later on the Swing thread. It clears the waiting indicator and then shows the
        // dialog.
        Runnable showAction = new Runnable()
        {
            @Override
            public void run()
            {
                waitingModel.setWaiting(false);
                show();
            }
        };

        // The lock is taken before scheduling the show, and wait() releases it, so hide() can
        // notify while this thread waits. This method blocks, so it must not be called on the
        // Swing event thread.
        synchronized (monitor)
        {
            runner.invokeLater(showAction);

            do
            {
                try
                {
                    // The one-second timeout re-checks visibility even without a notify. The loop
                    // ends at the first wakeup that finds the dialog hidden, and interrupts are
                    // ignored.
                    monitor.wait(1000);
                }
                catch (InterruptedException ignored)
                {
                }
            }
            while (isVisible());
        }
    }
}
