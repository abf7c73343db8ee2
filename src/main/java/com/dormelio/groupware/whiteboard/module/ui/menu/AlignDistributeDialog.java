/*
 * Shows an AlignDistributePanel in a non-modal, fixed-size dialog centred over the application
 * frame. The constructor builds the content in jbInit and packs before it centres, because the
 * centring uses the packed size. setScreen later points the panel at another screen.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.CDialog;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class AlignDistributeDialog extends CDialog
    implements AlignDistributeInterface
{
    static I18n i18n = I18n.create(new Object()
    {
    });
    JPanel panel1 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    AlignDistributePanel alignPanel;
    WhiteboardContext context;

    public AlignDistributeDialog(WhiteboardContext context)
    {
        super(context.getBean().getAppFrame(),
              i18n.getString("AlignDistributeDialog.title"), false);
        setResizable(false);

        this.context = context;


        // A failure while building or packing is reported through Debug rather than thrown, so the
        // dialog is still created and placed.
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            Debug.exception(this, "constructor", ex, true);
        }

        // center on the application frame
        Rectangle parent = context.getBean().getAppFrame().getBounds();
        // Example: a frame at x=100 with width 800 and a dialog 300 wide gives x = 100 +
        // (800-300)/2 = 350, and y is found the same way. A dialog larger than the frame gets a
        // negative offset.
        Point loc = new Point(parent.x +
                              (parent.width - getBounds().width) / 2,
                              parent.y +
                              (parent.
                               height -
                               getBounds().
                               height) /
                              2);
        setLocation(loc);

    }

    private void jbInit() throws Exception
    {
        panel1.setLayout(borderLayout1);
        getContentPane().add(panel1);
        // The panel starts on whatever screen the controller shows when the dialog is built.
        alignPanel = new AlignDistributePanel(context, context.getController().getScreen());
        panel1.add(alignPanel, BorderLayout.NORTH);
    }

    public void setScreen(ScreenModel screen)
    {
        // alignPanel exists only if jbInit reached its creation.
        alignPanel.setScreen(screen);
    }



}
