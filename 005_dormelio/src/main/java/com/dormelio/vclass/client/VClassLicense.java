/*
 * Shows an HTML license text, loaded from a class resource, in a dialog with agree and disagree
 * buttons under a heading of product name and version. Agreeing only disposes the dialog so the
 * program can go on. Disagreeing or closing the window ends the JVM with status 1. The constructor
 * stores the resource path before jbInit reads it to build, lay out and pack the components.
 */
package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.util.EDialog;
import com.dormelio.util.VersionManager;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class VClassLicense extends EDialog
{
    JPanel licensePanel = new JPanel();
    BorderLayout licenseLayout = new BorderLayout();
    JScrollPane licenseScroller = new JScrollPane();
    JPanel buttons = new JPanel();
    JButton agree = new JButton();
    JButton disagree = new JButton();
    JEditorPane licenseText = null;
    JLabel title = new JLabel();
    String path = null;

    /**
     * Construct a license panel from the specified resource
     *
     * @param frame the owner frame
     * @param title the dialog title
     * @param resource the resource path to the html to display
     */
    public VClassLicense(Frame frame, String title, String resource)
    {
        super(frame, title, true);
        // Window events must be enabled so processWindowEvent below receives WINDOW_CLOSING, which
        // turns closing the window into the same exit as disagreeing.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // Must be set before jbInit runs, because jbInit reads path to load the page.
        path=resource;

        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            // Any failure while building, such as the page not loading, goes to Debug.exception
            // instead of propagating out of the constructor.
            Debug.exception(this, "VClassLicense", ex, true);
        }
    }
    /**
     * Construct a license panel with the default html license agreement
     */
    public VClassLicense()
    {
        // Has no owner frame and uses the default page name, which is looked up beside this class.
        this(null, "License Agreement", "License.html");
    }

    void jbInit() throws Exception
    {
        Toolkit.getDefaultToolkit().getScreenSize();
        VersionManager verMgr = VersionManager.getInstance();

        // Class.getResource resolves a relative name against this class's package, so the page
        // must sit in the same package directory on the classpath.
        licenseText = new JEditorPane(getClass().getResource(path));

        licensePanel.setLayout(licenseLayout);
        licenseScroller.setBorder(BorderFactory.createEtchedBorder());
        agree.setPreferredSize(new Dimension(100, 27));
        agree.setText("I agree");
        agree.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                agree_actionPerformed(e);
            }
        });
        disagree.setPreferredSize(new Dimension(100, 27));
        disagree.setMargin(new Insets(2, 2, 2, 2));
        disagree.setText("I disagree");
        disagree.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                disagree_actionPerformed(e);
            }
        });
        licenseText.setPreferredSize(new Dimension(480, 23));
        licenseText.setMinimumSize(new Dimension(480, 23));
        licenseText.setEditable(false);
        licensePanel.setPreferredSize(new Dimension(495, 315));
        title.setFont(new java.awt.Font("Serif", 1, 18));
        title.setForeground(Color.black);
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText(verMgr.getProductName()+" - "+verMgr.getVersionString(null));
        getContentPane().add(licensePanel);
        licensePanel.add(licenseScroller, BorderLayout.CENTER);
        licenseScroller.getViewport().add(licenseText, null);
        licensePanel.add(buttons, java.awt.BorderLayout.SOUTH);
        buttons.add(agree, null);
        buttons.add(disagree, null);
        licensePanel.add(title, java.awt.BorderLayout.NORTH);
        // Packing sizes the dialog around the 495 by 315 preferred size of the license panel
        // before it is centered relative to its parent.
        pack();
        setLocationRelativeTo(getParent());
    }

    protected void processWindowEvent(WindowEvent e)
    {
        // Exit happens before the superclass sees the event, so closing never falls through to
        // normal dialog close handling.
        if(e.getID()==WindowEvent.WINDOW_CLOSING)
            System.exit(1);
        super.processWindowEvent(e);
    }

    void agree_actionPerformed(ActionEvent e)
    {
        // This is the only path that lets the program continue: the dialog is released and the JVM
        // is not stopped.
        dispose();
    }

    void disagree_actionPerformed(ActionEvent e)
    {
        System.exit(1);
    }
}
