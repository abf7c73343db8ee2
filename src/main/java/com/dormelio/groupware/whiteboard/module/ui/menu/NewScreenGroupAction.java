package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * This class handles the create screen group functionality of the whiteboard tree.
 */
public class NewScreenGroupAction
        extends WBAbstractAction
{
    /**
     * Creates a new NewScreenGroupAction object.
     *
     * @param context  the whiteboard context of this object.
     * @param housing  the actual object directly using this class.
     */
    public NewScreenGroupAction(WhiteboardContext context, Object housing)
    {
        //Super Class Call
        super(context, housing, "NewScreenGroupAction");
    }

    /**
     * This method evaluates the enable state to use on the given menu item.
     *
     * @param item  the menu item hosting this action.
     */
    public void evaluateEnable(JMenuItem item)
    {
        // Screen groups are available only to the chair
        boolean enable = context.isChair();
        // Only the chair gets an enabled entry. The hosting item is updated directly as well as
        // the action.
        setEnabled(enable);
        item.setEnabled(enable);
    }

    /**
     * @param e is the action event passed to this call back.
     */
    public void actionPerformed(ActionEvent e)
    {
        //Declarations
        String name;

        //Initialization
        name = null;

        // Prompts again until a non-blank name is given or the user cancels. The blank-name error
        // uses the blocking showMessageDialog, so the next prompt waits until it is dismissed.
        while (true)
        {
            name = ModalDialog.showInputDialog(context.getBean().getAppFrame(),
                    i18n.getString("NewScreenGroupAction.groupPrompt"),
                    i18n.getString("NewScreenGroupAction.groupTitle"),
                    JOptionPane.QUESTION_MESSAGE);

            // A null result is a cancel, and no group is created.
            if (name == null)
            {
                return;
            }

            // Trimmed, so a whitespace-only entry counts as blank and "  Intro " is created as
            // "Intro".
            name = name.trim();

            if (!name.equals(""))
            {
                ActionUtilities.createScreenGroup(name, context);
                return;
            }

            //If no group name was given by the user then tell them and ask again.
            ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
                i18n.getString("NewScreenGroupAction.blankGroupName"),
                i18n.getString("NewScreenGroupAction.badGroupNameTitle"),
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
