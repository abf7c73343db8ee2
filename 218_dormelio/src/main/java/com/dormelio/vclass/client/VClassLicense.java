/*
 * Shows a license agreement loaded as an HTML resource in a read-only editor pane, along with
 * agree and disagree radio buttons, Save, Print and OK. Focusing or selecting either radio button
 * enables OK. Pressing OK disposes the dialog if "agree" is selected, and otherwise ends the JVM
 * with status 1. Closing the window counts as declining when wasCanceled() reports it. When
 * VClassFlags.LICENSE.show() is true, every component also gets a listener that logs focus
 * changes.
 */
package com.dormelio.vclass.client;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.gui.print.DocumentPrintable;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.textparser.HyperlinkMouseHandler;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * All widgets and listeners are wired in jbInit from the constructor, and the OK button's enabled
 * state is shared between selectItem and okButton_actionPerformed.
 */
public class VClassLicense extends EasyDialog
{
    /**
     * Supplies every button label and the default save file name, with keys looked up relative to
     * this class.
     */
    static I18n i18n = new I18n(VClassLicense.class);
    JPanel licensePanel = new JPanel();
    BorderLayout licenseLayout = new BorderLayout();
    JScrollPane licenseScroller = new JScrollPane();
    JPanel radio = new JPanel();
    /**
     * Stays null until jbInit runs, because building it needs path.
     */
    JEditorPane licenseText = null;
    JLabel title = new JLabel();
    /**
     * Resource name resolved with getClass().getResource, so a relative name is looked up in this
     * class's package.
     */
    String path = null;

    JRadioButton agree = new JRadioButton();
    JRadioButton disagree = new JRadioButton();
    /**
     * Makes agree and disagree mutually exclusive, so selecting one clears the other.
     */
    ButtonGroup group = new ButtonGroup();
    ButtonGroup buttonGroup1 = new ButtonGroup();
    GridLayout radioLayout = new GridLayout();

    FocusListener focusAction;
    ActionListener upAction;
    ActionListener downAction;
    ItemListener selectItem;

    JButton okButton = new JButton();
    JButton saveButton = new JButton();
    JButton printButton = new JButton();

    // Logs focus changes, for tracking down focus issues
    private FocusListener focusTracker =
            new FocusListener()
    {
        public void focusGained(FocusEvent ev)
        {
            printMsg(ev);
        }

        public void focusLost(FocusEvent ev)
        {
            printMsg(ev);
        }

        private void printMsg(FocusEvent ev)
        {
            Component cmp = ev.getComponent();

            Debug.message(this, "printMsg", "FocusEvent: " + (ev.getID() == FocusEvent.FOCUS_GAINED ? "Gained " : "Lost ") +
                    getComponentInfo(cmp));
        }
    };

    /**
     * path must be stored before jbInit, which reads it. A failure in jbInit is logged rather than
     * rethrown, leaving the dialog only partly built.
     */
    public VClassLicense(Frame frame, String title, String resource)
    {
        super(frame, title);
        setResizable(true);
        // Needed so processWindowEvent below receives WINDOW_CLOSED.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        path = resource;
        try {
            jbInit();
        } catch (Exception ex) {
            Debug.exception(this, "VClassLicense", ex, true);
        }

        // Runs after jbInit so that every child component already exists when the tree is walked.
        if (VClassFlags.LICENSE.show())
        {
            instrumentFocus(this);
        }
    }

    /**
     * The name comes from a button's text first, then a frame's title, then getName(), which can
     * still be null and then prints as "null".
     */
    private static String getComponentInfo(Component c)
    {
        if (c == null)
        {
            return ("none");
        }

        String name = null;

        if ((name == null) && (c instanceof AbstractButton))
        {
            name = ((AbstractButton) c).getText();
        }

        if ((name == null) && (c instanceof Frame))
        {
            name = ((Frame) c).getTitle();
        }

        if (name == null)
        {
            name = c.getName();
        }

        String className = c.getClass().getName();

        // Anonymous and nested classes carry '$' in their names, so the superclass is appended; an
        // anonymous JEditorPane subclass here shows as "...VClassLicense$5
        // (javax.swing.JEditorPane)".
        if (className.indexOf('$') >= 0)
        {
            className =
                    className + " (" + c.getClass().getSuperclass().getName() + ")";
        }

        return (className + " " + c.hashCode() + " " + name);
    }

    /**
     * "Instrument" a component tree for debugging focus by adding the focus
     * tracking listener to each component.
     *
     * @param c Parent component.
     */
    private void instrumentFocus(Component c)
    {
        if (c instanceof JComponent)
        {
            // A component that manages focus handles Tab itself, so it is logged as a warning
            // because focus traversal may not follow the usual order.
            if (((JComponent) c).isManagingFocus())
            {
                Debug.message(this, "instrumentFocus", "Warning, managing focus: " +
                        getComponentInfo(c));
            }
        }

        c.addFocusListener(focusTracker);

        // Walks the tree depth-first, adding the same listener to every descendant. Calling this
        // twice would add the listener twice.
        if (c instanceof Container)
        {
            Component[] children = ((Container) c).getComponents();

            for (int ix = 0; ix < children.length; ix++)
            {
                instrumentFocus(children[ix]);
            }
        }
    }

    /**
     * Uses no owner frame and looks up "License.html" next to this class.
     */
    public VClassLicense()
    {
        this(null, "License Agreement", "License.html");
    }

    void jbInit()
            throws Exception
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        VersionManager verMgr = VersionManager.getInstance();
        // Moving focus onto a radio button selects it, which fires selectItem and enables OK.
        focusAction =
                new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                ((JRadioButton) e.getSource()).setSelected(true);
            }
        };
        // Up always selects disagree and Down always selects agree, whichever of the two buttons
        // has focus.
        upAction =
                new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                disagree.requestFocus();
                disagree.setSelected(true);
            }
        };
        downAction =
                new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                agree.requestFocus();
                agree.setSelected(true);
            }
        };
        // Enables OK on any selection, including disagree; nothing disables it again, so
        // okButton_actionPerformed decides by agree.isSelected().
        selectItem =
                new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    okButton.setEnabled(true);
                }
            }
        };

        // The subclass reports that it does not manage focus, so Tab leaves the pane instead of
        // being taken as input. A resource that cannot be read makes the JEditorPane constructor
        // throw IOException, which ends jbInit.
        licenseText = Platform.checkJavaVersion("1.4+")
                ? new JEditorPane(getClass().getResource(path))
                : new JEditorPane(getClass().getResource(path))
        {
            public boolean isManagingFocus()
            {
                return (false);
            }
        };

        // Lets links inside the license text respond to mouse clicks.
        licenseText.addHyperlinkListener(new HyperlinkMouseHandler());

        licensePanel.setLayout(licenseLayout);
        licenseLayout.setVgap(6);
        licenseScroller.setBorder(BorderFactory.createEtchedBorder());
        agree.setText(i18n.getString("VClassLicense.agree"));  //$NON-NLS-1$
        agree.addItemListener(selectItem);
        disagree.setText(i18n.getString("VClassLicense.disagree"));  //$NON-NLS-1$
        disagree.addItemListener(selectItem);
        radio.setLayout(radioLayout);
        radioLayout.setColumns(1);
        radioLayout.setRows(2);
        radioLayout.setVgap(0);
        radioLayout.setHgap(0);
        licenseText.setPreferredSize(new Dimension(480, 23));
        licenseText.setMinimumSize(new Dimension(480, 23));
        licenseText.setEditable(false);
        licenseText.setMargin(new Insets(0, 3, 0, 3));
        // The panel's preferred 495x315 sets the dialog's starting area. The title takes NORTH and
        // the scroller fills the rest.
        licensePanel.setPreferredSize(new Dimension(495, 315));
        title.setFont(new Font("Serif", Font.BOLD, 18));
        title.setForeground(Color.black);
        title.setHorizontalAlignment(SwingConstants.CENTER);
        // Reads like "Product - 1.2", taken from the shared VersionManager.
        title.setText(verMgr.getProductName() + " - " + verMgr.getVersionString(null)); //$NON-NLS-1$
        saveButton.setText(i18n.getString("VClassLicense.save")); //$NON-NLS-1$
        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                saveButton_actionPerformed(e);
            }
        });

        printButton.setText(i18n.getString("VClassLicense.print")); //$NON-NLS-1$
        printButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                printButton_actionPerformed(e);
            }
        });

        okButton.setText(i18n.getString("VClassLicense.ok")); //$NON-NLS-1$
        // OK starts disabled, so the dialog cannot be accepted until one radio button has been
        // chosen.
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okButton_actionPerformed(e);
            }
        });

        licensePanel.add(title, BorderLayout.NORTH);
        licensePanel.add(licenseScroller, BorderLayout.CENTER);
        licenseScroller.setViewportView(licenseText);
        radio.add(agree, null);
        radio.add(disagree, null);
        group.add(agree);
        group.add(disagree);
        agree.addFocusListener(focusAction);
        disagree.addFocusListener(focusAction);
        // WHEN_FOCUSED means these arrow bindings act only while that radio button itself holds
        // focus.
        agree.registerKeyboardAction(upAction, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
        agree.registerKeyboardAction(downAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
        disagree.registerKeyboardAction(upAction, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
        disagree.registerKeyboardAction(downAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
        setContent(licensePanel);
        addPassiveComponent(radio);
        addAlternateActionButton(saveButton);
        addAlternateActionButton(printButton);
        addActionButton(okButton, true);
        // Starting in the text rather than on a radio button avoids focusAction selecting an
        // answer before the user picks one.
        setInitialFocus(licenseText);
    }

    /**
     * A close that EasyDialog marks as canceled ends the JVM with status 1, the same as declining.
     * Otherwise the event goes on to normal handling.
     */
    protected void processWindowEvent(WindowEvent e)
    {
        if (e.getID() == WindowEvent.WINDOW_CLOSED)
        {
            if (wasCanceled())
            {
                System.exit(1);
            }
        }
        super.processWindowEvent(e);
    }

    /**
     * Writes the pane's HTML markup to the chosen file. Only the last extension is replaced, so
     * "my.license.txt" becomes "my.license.html" and "LICENSE" becomes "LICENSE.html".
     */
    void saveButton_actionPerformed(ActionEvent e)
    {
        CFileChooser ch = new CFileChooser();
        ch.setSelectedFile(new File(i18n.getString("VClassLicense.defaultFileName"))); //$NON-NLS-1$

        if (ch.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
        {
            File f = ch.getSelectedFile();
            String title = f.getName();
            int pos = title.lastIndexOf('.');
            if (pos != -1)
            {
                title = title.substring(0, pos);
            }
            // Force an .html extension on the chosen name
            f = new File(f.getParentFile(), title + ".html"); //$NON-NLS-1$

            // Declared outside the try so the finally block can close it even when write fails.
            BufferedWriter w = null;
            try
            {
                w = new BufferedWriter(new FileWriter(f));
                w.write(licenseText.getText());
            } catch (IOException ex)
            {
            } finally
            {
                if (w != null)
                {
                    try
                    {
                        w.close();
                    } catch (IOException ex)
                    {
                    }
                }
            }
        }
    }

    /**
     * Prints the pane's document rendered as HTML. printDialog() returns false when the user
     * cancels, and then nothing is sent.
     */
    void printButton_actionPerformed(ActionEvent e)
    {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(new DocumentPrintable(licenseText.getDocument(), "text/html"));
        if (job.printDialog())
        {
            try
            {
                job.print();
            } catch (PrinterException ex)
            {
            }
        }
    }

    void okButton_actionPerformed(ActionEvent ev)
    {
        // Accepting is the only path that returns to the caller; dispose closes the dialog without
        // ending the JVM.
        if (agree.isSelected())
        {
            dispose();
        } else
        {
            // Reached when disagree is selected, since OK is enabled only after one of the two was
            // chosen.
            System.exit(1);
        }
    }
}
