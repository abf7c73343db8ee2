package com.dormelio.groupware.online.module;

import com.dormelio.groupware.online.OnlineDebug;
import com.dormelio.gui.FontUtils;
import com.dormelio.jinx.client.Caller;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * One row per caller: an animated icon, the target text, and a progress bar that fills toward the
 * caller's timeout. The row ends with an ok or fail icon once the caller is done.
 */
public class CallerStatus extends JPanel
        implements PropertyChangeListener
{
    Caller theCaller = null;
    GridBagLayout layout = new GridBagLayout();

    JLabel icon = new JLabel();
    ImageIcon okIcon;
    ImageIcon failIcon;
    ImageIcon [] working = new ImageIcon[4];

    JProgressBar status = new JProgressBar();
    JLabel target = new JLabel();

    int workAnim = 0;
    long startTime = 0;
    boolean done = false;


    /**
     * Creates a new CallerStatus object.
     *
     * @param caller the caller whose status is shown
     */
    public CallerStatus(Caller caller)
    {
        theCaller = caller;
        // Listens only to "state". The listener is removed in tick once the caller is done.
        caller.addPropertyChangeListener("state", this);

        try {
            jbInit();
        } catch (Exception ex) {
            LogSupport.exception(this, "CallerStatus", ex, true);
        }
    }


    // J B   I N I T
    private void jbInit() throws Exception
    {
        I18n i18n = I18n.create(this);
        okIcon = i18n.getIcon("CallerStatus.okIcon");
        failIcon = i18n.getIcon("CallerStatus.failIcon");
        working[0] = i18n.getIcon("CallerStatus.work1Icon");
        working[1] = i18n.getIcon("CallerStatus.work2Icon");
        working[2] = i18n.getIcon("CallerStatus.work3Icon");
        // The fourth frame reuses the second, so the animation runs 1, 2, 3, 2 and then repeats,
        // swinging back and forth.
        working[3] = working[1];

        setLayout(layout);
        icon.setIcon(working[workAnim]);
        target.setFont(FontUtils.setFontStyleAndSize(getFont(), 0, 11));

        GridBagConstraints c = new GridBagConstraints();
        c.fill = c.HORIZONTAL;
        c.anchor = c.SOUTH;
        c.gridy = 0;
        c.gridx = 0;
        // The icon spans both grid rows and is anchored to the bottom, beside the target label and
        // the progress bar.
        c.gridheight = 2;
        c.weightx = 0;
        c.insets.right = 6;

        add(icon, c);

        c.gridx = 1;
        c.gridheight = 1;
        c.weightx = 100;
        c.insets.right = 0;
        add(target, c);

        c.gridy = 1;
        add(status, c);

        target.setText(theCaller.getTarget());
    }


    /**
     * The time the call for this caller was made.
     *
     * @param start time the call was made.
     */
    public void setStart(long start)
    {
        startTime = start;
    }


    /**
     * Allow the status window and icon for this caller to be ticked. If the call is done then the real status is set and the
     * method returns true. If the call is not done then the "working" icon is cycled and the method returns false.
     *
     * @return true if the call is done and false otherwise
     */
    public boolean tick()
    {
        // done latches: once set, later ticks return at once without touching any component.
        if (done) {
            return true;
        }

        if (theCaller.isDone()) {
            // A finished caller without an endpoint is shown as failed.
            if(theCaller.getEndpoint() == null) {
                icon.setIcon(failIcon);
            }
            else {
                icon.setIcon(okIcon);
            }

            // Maximum and value of 1 show a full bar whatever the timeout was.
            status.setMaximum(1);
            status.setValue(1);
            setToolTipText(stringToHTML(theCaller.toString()));
            theCaller.removePropertyChangeListener("state", this);
            done = true;
        }
        else {
            // Elapsed time since show, capped at the timeout. For example, a timeout of 30000
            // after 45000 ms sets the bar to 30000 of 30000.
            long value = System.currentTimeMillis() - startTime;
            long timeout = theCaller.getTimeout();

            if (value > timeout) {
                value = timeout;
            }
            status.setMaximum((int) timeout);
            status.setValue((int)value);
            // Cycles through indexes 0 to 3 of working.
            workAnim = (workAnim+1)%working.length;
            icon.setIcon(working[workAnim]);
        }

        target.setText(theCaller.getTarget());

        return done;
    }


    /**
     * Get the associated caller object.
     *
     * @return the caller
     */
    public Caller getCaller()
    {
        return theCaller;
    }


    /**
     * Is this particular caller connected yet.
     *
     * @return true if it is connected
     */
    public boolean isConnected()
    {
        return theCaller.isDone() && theCaller.getEndpoint() != null;
    }


    // S T R I N G   T O   H T M L
    //
    // Convert a simple text string to an HTML version with newlines
    // converted to <br>
    //
    private String stringToHTML(String txt)
    {
        StringBuffer buf = new StringBuffer();
        int idx, offset = 0;

        buf.append("<html><head/><body>");

        // Example: "a\nb" becomes "<html><head/><body>a<br>b</body></html>".
        while ((idx = txt.indexOf('\n', offset)) >= 0) {
            buf.append(txt.substring(offset, idx));
            buf.append("<br>");
            offset = idx + 1;
        }

        buf.append(txt.substring(offset));
        buf.append("</body></html>");

        return buf.toString();
    }


    /**
     * Respond to a state change on this target by updating the GUI to match.
     *
     * @param evt PropertyChangeEvent
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        if (OnlineDebug.ONLINE.show()) {
            String state = (String)evt.getNewValue();

            System.out.println(theCaller.getTarget() + " -> " + state);
        }
        // The label update is queued to the Swing thread, because property changes may arrive on
        // another thread.
        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run() {
                String state = (String)evt.getNewValue();

                if (state == "working") {
                    target.setText(theCaller.getTarget());
                }
            }
        });
    }

}
