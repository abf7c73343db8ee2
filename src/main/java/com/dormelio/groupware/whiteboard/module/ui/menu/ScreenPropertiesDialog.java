/*
 * Modal dialog for viewing and editing the names and sizes of the screens at the given tree paths,
 * built around a ScreenPropertiesPanel. Each edit reported by the panel sets haveChanges, and
 * Apply is enabled only while an edit is pending and the size is valid. OK and Apply write the
 * edits through updateScreens and then call the controller's processScaleChange. The dialog also
 * listens to the ControllerPane and hides itself when the pane reports it is no longer accessible.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.AccessibleListener;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.tree.TreePath;

public class ScreenPropertiesDialog extends EasyDialog implements AccessibleListener, ScreenPropertiesPanelListener
{
    private static I18n i18n = I18n.create(new Object(){});
    ScreenPropertiesPanel propertiesPanel;
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    JButton applyButton = new JButton();
    /**
     * Kept so Apply can reload the panel from the same screens after writing.
     */
    private TreePath[] paths;
    /**
     * True while the panel holds an edit not yet written; with a valid size it decides whether OK
     * writes anything.
     */
    boolean haveChanges = false;
    private WhiteboardContext context;

    public ScreenPropertiesDialog(WhiteboardContext context, TreePath[] paths)
    {
        // The third argument makes the dialog modal, owned by the application frame.
        super(context.getBean().getAppFrame(), i18n.getString("ScreenPropertiesDialog.title"), true);
        setResizable(true);
        this.context = context;
        this.paths = paths;
        try
        {
            jbInit();
            pack();
        }
        catch(Exception ex)
        {
            // A failure while building the content is only logged, so construction continues and
            // the accessible listener below is still registered.
            Debug.exception(this, "constructor", ex, true);
        }

        ((ControllerPane) context.getController()).addAccessibleListener(this);
    }

    private void jbInit() throws Exception
    {
        propertiesPanel = new ScreenPropertiesPanel(context, this);
        propertiesPanel.populateScreens(paths);

        okButton.setText(i18n.getString("ScreenPropertiesDialog.okText"));
        cancelButton.setText(i18n.getString("ScreenPropertiesDialog.cancelText"));
        applyButton.setText(i18n.getString("ScreenPropertiesDialog.applyText"));

        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                okButtonAction(e);
            }
        });

        applyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                applyButtonAction(e);
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancelButtonAction(e);
            }
        });

        // haveChanges is still false here, so Apply starts disabled.
        setHaveChanges(haveChanges);

        setContent(propertiesPanel);

        addActionButton(okButton, true);
        addAlternateActionButton(applyButton);
        addCancelButton(cancelButton);
    }

    private void setHaveChanges(boolean changes)
    {
        haveChanges = changes;
        // The runnable reads the haveChanges field when it runs rather than the argument, so if
        // several calls are queued the latest value wins.
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                applyButton.setEnabled(haveChanges && propertiesPanel.isSizeValid());
            }
        });
    }

    public void onScreenPropertiesPanel()
    {
        setHaveChanges(true);
    }

    void okButtonAction(ActionEvent e)
    {
        // Without a pending valid edit, OK just closes and leaves the screens untouched.
        // updateScreens returns true in the shown code, so the dialog hides after writing.
        if(haveChanges && propertiesPanel.isSizeValid())
        {
            setVisible(!propertiesPanel.updateScreens());
            updateChange();
        }
        else
        {
            setVisible(false);
        }
    }

    void cancelButtonAction(ActionEvent e)
    {
        setVisible(false);
    }

    void applyButtonAction(ActionEvent e)
    {
        // The flag is cleared before writing so Apply stays disabled until the next edit, and the
        // reload makes the table show the stored names and sizes.
        setHaveChanges(false);
        if(propertiesPanel.updateScreens())
                propertiesPanel.populateScreens(paths);

        updateChange();
    }

    private void updateChange()
    {
        context.getController().processScaleChange();
    }

    public void onAccessible(boolean accessible)
    {
        // Unregisters before hiding, so a closed dialog gets no further accessibility callbacks.
        if(!accessible)
        {
            ((ControllerPane) context.getController()).removeAccessibleListener(this);
            setVisible(false);
        }
    }
}
