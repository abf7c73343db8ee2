/*
 * Shows and applies the editable attributes of the tools selected on a whiteboard screen, as
 * sorted tabs of editors plus a row of quick editors. Tools arrive through screen selection,
 * tool-slip calls, group membership changes and activation; addTool and removeTool turn each leaf
 * tool into addToPanel and removeFromPanel calls per attribute. Inside addToPanel, TabPanel
 * creates one editor per attribute display name and ContentPanel houses it in the tab for the
 * attribute's panel key. Edits come back through onTabPropertiesChange and are applied either at
 * once (auto-apply) or by OK or Apply. The suppressApply counter and the evaluating flag stop
 * edits from being applied and editors from being re-evaluated while tools are being attached or a
 * quick edit is being processed.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.AttributeChangeListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ToolActivationListener;
import com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener;
import com.dormelio.groupware.whiteboard.module.ui.VerticalFlowLayout;
import com.dormelio.groupware.whiteboard.module.ui.attributeEditors.AbstractToolEditorUI;
import com.dormelio.groupware.whiteboard.module.ui.attributeEditors.QuickColorPanel;
import com.dormelio.groupware.whiteboard.module.ui.attributeEditors.QuickPointerPanel;
import com.dormelio.groupware.whiteboard.module.ui.attributeEditors.TabPropertiesChangeListener;
import com.dormelio.groupware.whiteboard.module.ui.attributeEditors.ToolFontEditorUI;
import com.dormelio.groupware.whiteboard.module.ui.attributeEditors.ToolStrokeEditorUI;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolChangeEvent;
import com.dormelio.groupware.whiteboard.tools.GroupToolChangeListener;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

/**
 * This is the logic for the Tools Properties panel.
 *
 */
public class ToolPropertiesPanel extends JPanel
    implements AttributeChangeListener, TabPropertiesChangeListener,
        ToolSelectionListener, GroupToolChangeListener, ToolActivationListener
{
    /**
     * Shared by every instance; supplies the button texts and the error dialog messages by key.
     */
    private static I18n i18n = I18n.create(new Object() { });
    private static final boolean
        AUTO_APPLY_DEFAULT = true;
    /**
     * Applied to the tabbed pane as the last step of jbInit.
     */
    private static final int
        TAB_PLACEMENT = JTabbedPane.TOP;

    private WhiteboardContext context;
    private ScreenModel screen;
    /**
     * Maps an attribute's panel key to the TabPanel tracking that tab's editors; the entry is
     * dropped only when the tab itself is removed in removeFromPanel.
     */
    private HashMap tabMap = new HashMap();
    /**
     * Every editor created by TabPanel.addAttribute; applyChanges and evaluateAttributes walk this
     * list.
     */
    private LinkedList snapins = new LinkedList();
    /**
     * Tools added through setToolSlipTool; auto-apply stays on while this set is not empty.
     */
    private HashSet toolSlipTools = new HashSet();
    /**
     * Leaf tools whose attributes are currently shown; group tools are never stored here, only
     * their children, and a tool is added only after all its attributes were attached.
     */
    private LinkedList tools = new LinkedList();
    /**
     * Host of the panel, asked to pack when a new editor appears and hidden by OK or Cancel.
     */
    private ToolPropertiesPanelInterface owner;

    private JPanel dialogPanel = new JPanel(new BorderLayout(0, 6));
    private JTabbedPane propertiesPanel = new JTabbedPane();
    private JPanel buttonPanel = new JPanel(new GridBagLayout());
    private JButton okButton = new JButton();
    private JButton applyButton = new JButton();
    private JButton cancelButton = new JButton();

    /**
     * Built lazily by quickEditorsFactory and reused on every later call.
     */
    private JPanel quickEditorsPanel = null;

    /**
     * When true, an edit reported to onTabPropertiesChange is applied at once instead of enabling
     * Apply; setAutoApply also hides OK and Apply for this mode.
     */
    private boolean setAutoApply = false;
    /**
     * Templates are accepted by setToolSlipTool only while this is true.
     */
    private boolean modifyDefault = true;
    /**
     * Above zero while a leaf tool is being attached or detached, so that change notifications
     * fired by editors during that work neither apply changes nor enable Apply.
     */
    private int suppressApply = 0;

    /**
     * The quick editors in column order; getQuickEditor returns the first one whose class matches
     * exactly.
     */
    private LinkedList quickEditors = new LinkedList();
    /**
     * True while a quick edit is processed; onEvaluate and onAttributeChange skip their evaluation
     * then, because processQuickChange evaluates once itself.
     */
    private boolean evaluating = false;

    /**
     * Creates a new ToolPropertiesPanel object
     *
     * @param context the whiteboard context
     * @param screen the screen whose selected tools are shown, may be null
     * @param owner the container hosting this panel
     */
    public ToolPropertiesPanel(WhiteboardContext context, ScreenModel screen,
        ToolPropertiesPanelInterface owner)
    {
        super(new BorderLayout());

        this.context = context;
        this.screen = screen;
        this.owner = owner;

        // A failure while building is logged, and the panel still registers below for attribute
        // changes.
        try {
            jbInit();
        } catch (Exception ex) {
            Debug.exception(this, "constructor", ex, true);
        }
        // Lets onAttributeChange re-evaluate all editors when any attribute of the context
        // changes.
        context.addAttributeChangeListener(this);
    }


    /**
     *  Builds the panel layout and the button row.
     *
     */
    private void jbInit()
        throws Exception
    {
        add(dialogPanel, BorderLayout.CENTER);

        okButton.setText(i18n.getString("ToolPropertiesDialog.okText"));
        applyButton.setText(i18n.getString("ToolPropertiesDialog.applyText"));
        cancelButton.setText(i18n.getString("ToolPropertiesDialog.cancelText"));

        // Weighted empty panels in columns 0 and 4 share the spare width, keeping the three
        // buttons centred.
        buttonPanel.add(new JPanel(),
            new GridBagConstraint(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // on this look and feel the OK and Cancel buttons swap places
        JButton b = okButton;
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            b = cancelButton;
        }
        buttonPanel.add(b, new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 6, 6), 0, 0));
        buttonPanel.add(applyButton, new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 6, 6), 0, 0));
        b = cancelButton;
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            b = okButton;
        }
        // The rightmost button has no right inset, so the row ends flush with the filler.
        buttonPanel.add(b, new GridBagConstraint(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 6, 0), 0, 0));
        buttonPanel.add(new JPanel(),
            new GridBagConstraint(4, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // Each button only forwards to its private handler below.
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


        dialogPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
        dialogPanel.add(propertiesPanel, BorderLayout.CENTER);
        dialogPanel.add(buttonPanel, BorderLayout.SOUTH);

        // this.screen already equals screen here, so populateProperties removes no tools and just
        // loads the screen's selection and registers as its listener.
        if (screen != null) {
            populateProperties(screen);
        }

        propertiesPanel.setTabPlacement(TAB_PLACEMENT);
    }

    /**
     *  Builds the quick editors panel on first use and returns it.
     *
     */
    public JPanel quickEditorsFactory()
    {
        // Built once; if a step throws, the exception is logged and the panel built so far is
        // returned, with quickEditors holding only the editors added before the failure.
        if (quickEditorsPanel == null) {
            try {
                quickEditorsPanel = new JPanel(new GridBagLayout());
                QuickColorPanel colorPanel = new QuickColorPanel(context);
                quickEditorsPanel.add(colorPanel,
                        new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
                ToolStrokeEditorUI stroke = new ToolStrokeEditorUI();
                stroke.setVisible(false, 6);
                quickEditorsPanel.add(stroke,
                        new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 6, 0, 0), 0, 0));
                ToolFontEditorUI fonts = new ToolFontEditorUI();
                quickEditorsPanel.add(fonts,
                        new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 6, 0, 0), 0, 0));
                QuickPointerPanel pointerPanel =
                        new QuickPointerPanel(context);
                quickEditorsPanel.add(pointerPanel,
                        new GridBagConstraint(3, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 6, 0, 0), 0, 0));
                // Glue in the last column takes the extra width, so the quick editors stay packed
                // to the left.
                quickEditorsPanel.add(Box.createHorizontalGlue(),
                        new GridBagConstraint(4, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
                // The font editor gets the context after construction, whereas the color and
                // pointer panels receive it in their constructors.
                fonts.setContext(context);
                // The list order matches the column order, and both evaluateAttributes and
                // getQuickEditor walk it in this order.
                quickEditors.add(colorPanel);
                quickEditors.add(stroke);
                quickEditors.add(fonts);
                quickEditors.add(pointerPanel);
                colorPanel.validateQuickVisibility();
                stroke.validateQuickVisibility();
                fonts.validateQuickVisibility();
                pointerPanel.validateQuickVisibility();
                // Quick editors report to quickTabListener rather than to this panel, so their
                // edits are applied immediately whatever the auto-apply mode.
                colorPanel.addTabPropertiesChangeListener(quickTabListener);
                stroke.addTabPropertiesChangeListener(quickTabListener);
                fonts.addTabPropertiesChangeListener(quickTabListener);
                pointerPanel.addTabPropertiesChangeListener(quickTabListener);
            } catch (Exception ex) {
                Debug.exception(this, "quickEditorsFactory", ex, true);
            }
        }
        return quickEditorsPanel;
    }
    /**
     * Attaches a tool once and switches to auto-apply. A null tool or one already in the set is
     * ignored, and a template is accepted only while modifyDefault is true. The field is set
     * before addTool so auto-apply is already on while the tool's editors are attached; the set is
     * never empty at that point, so the value is always true, and setAutoApply then hides OK and
     * Apply.
     */
    public void setToolSlipTool(AbstractToolModel tool, boolean isTemplate)
    {
        if (tool != null
                && (!isTemplate || modifyDefault)
                && !toolSlipTools.contains(tool)) {
            toolSlipTools.add(tool);
            setAutoApply = !toolSlipTools.isEmpty();
            addTool(tool);
            setAutoApply(setAutoApply);
        }
    }

    /**
     * Editors are removed only for a tool that was added as a slip tool; HashSet.remove tolerates
     * a null or unknown tool, and removing the last slip tool turns auto-apply off and shows OK
     * and Apply again.
     */
    public void unsetToolSlipTool(AbstractToolModel tool)
    {
        if (tool != null && toolSlipTools.contains(tool)) {
            removeTool(tool);
        }
        toolSlipTools.remove(tool);
        setAutoApply(!toolSlipTools.isEmpty());
    }

    public void clearToolSlipTools()
    {
        // Removal goes through the iterator so the set can shrink while it is walked; afterwards
        // the set is empty and auto-apply is turned off.
        Iterator iter = toolSlipTools.iterator();
        while (iter.hasNext()) {
            AbstractToolModel tool = (AbstractToolModel)iter.next();
            removeTool(tool);
            iter.remove();
        }
        setAutoApply(!toolSlipTools.isEmpty());
    }

    /**
     *
     * @param setAutoApply whether changes are applied immediately, hiding
     *        the OK and Apply buttons
     */
    private void setAutoApply(boolean setAutoApply)
    {
        // Visibility changes only when it disagrees with the mode. For example, auto-apply true
        // with Apply visible hides both OK and Apply, while false with Apply hidden shows both;
        // Cancel always stays visible.
        this.setAutoApply = setAutoApply;

        if (setAutoApply == applyButton.isVisible()) {
            okButton.setVisible(!setAutoApply);
            applyButton.setVisible(!setAutoApply);
        }
    }

    /**
     *  Shows the editors for the tools selected on the given screen.
     *
     * @param screen the screen to follow, may be null
     */
    public void populateProperties(ScreenModel screen)
    {
        // Only a switch to a different screen clears the current tools.
        boolean addSelection = screen != this.screen;

        // The listener is removed even when the screen is unchanged, because it is added again
        // below for the new or same screen.
        if (this.screen != null) {
            this.screen.removeToolSelectionListener(this);
        }//end if ()

        // The tools are copied to an array first because removeTool removes entries from the tools
        // list during the loop.
        if (addSelection) {
            AbstractToolModel[] toolArray = new AbstractToolModel[tools.size()];
            toolArray = (AbstractToolModel[])tools.toArray(toolArray);
            for (int i = 0; i < toolArray.length; i++) {
                removeTool(toolArray[i]);
            }//end for
        }//end if ()

        // With a null screen the panel ends up showing no screen selection and listening to no
        // screen.
        if (screen != null) {
            // Selected Tools
            Iterator iter = screen.getSelectedToolListIterator();

            while (iter.hasNext()) {
                addTool((AbstractToolModel)iter.next());
            }//end while ()
            screen.addToolSelectionListener(this);

        }//end if ()

        this.screen = screen;
    }

    /**
     *  Process the ToolModel that is about to be selected, get all the
     *  Attributes and display their editors.
     *
     * @param tool the tool being added
     */
    private void addTool(AbstractToolModel tool)
    {
        // A group contributes only its AbstractToolModel children, recursively; the group
        // registers this panel so later membership changes reach groupToolAdded and
        // groupToolRemoved.
        if (tool instanceof GroupToolModel) {
            for (int i = 0; i < tool.getChildCount(); i++) {
                if (tool.getChildAt(i) instanceof AbstractToolModel) {
                    addTool((AbstractToolModel)tool.getChildAt(i));
                }
            }
            ((GroupToolModel)tool).addGroupToolChangeListener(this);
        } else {
            // OK is enabled and Apply disabled, dropping any pending Apply state, while the
            // counter keeps editor notifications from acting during the attach.
            suppressApply++;
            if (!okButton.isEnabled()) {
                okButton.setEnabled(true);
            }
            if (applyButton.isEnabled()) {
                applyButton.setEnabled(false);
            }
            try {
                Iterator attributeIterator = tool.getAttributeList().iterator();
                while (attributeIterator.hasNext()) {
                    AbstractAttribute attribute =
                            (AbstractAttribute)attributeIterator.next();
                    // don't add popup-only attributes
                    // (they're brought up when the tool is activated)
                    if (!attribute.isDisplayEditorOnActivation()) {
                        addToPanel(attribute);
                    }//end if ()
                }//end while ()
                tools.add(tool);
            } catch (Exception ex) {
                Debug.exception(this, "addTool", ex, true);
            }//end try/catch
            // Reached after a caught exception too, so the counter always returns to its earlier
            // value.
            suppressApply--;
        }//end if()

    }

    /**
     *  Removes the editors of a tool that is no longer selected.
     *
     * @param tool the tool being removed
     */
    private void removeTool(AbstractToolModel tool)
    {
        // Unregisters from the group first, then detaches each child recursively.
        if (tool instanceof GroupToolModel) {
            ((GroupToolModel)tool).removeGroupToolChangeListener(this);
            for (int i = 0; i < tool.getChildCount(); i++) {
                removeTool((AbstractToolModel)tool.getChildAt(i));
            }
        } else {
            // Attributes that are also in the tool's active list keep their editors here;
            // onDeActivateTool removes those.
            List activeOnlyAttributes = tool.getActiveAttributes();

            suppressApply++;
            if (!okButton.isEnabled()) {
                okButton.setEnabled(true);
            }
            if (applyButton.isEnabled()) {
                applyButton.setEnabled(false);
            }
            try {
                // Only a tool recorded in tools has its editors removed, so removing an unknown
                // tool or removing the same tool twice changes nothing.
                if (tools.remove(tool)) {
                    Iterator attributeIterator = tool.getAttributeList().
                            iterator();
                    while (attributeIterator.hasNext()) {
                        AbstractAttribute attribute = (AbstractAttribute)attributeIterator.next();
                        if (!activeOnlyAttributes.contains(attribute)) {
                            removeFromPanel(attribute);
                        }
                        //end if ()
                    }
                    //end while ()
                }
                //end if()
            } catch (Exception ex) {
                Debug.exception(this, "removeTool", ex, true);
            }
            //end try/catch
            suppressApply--;
        }//end if()
    }

    /**
    * Invoked when a tool is added to a group tool.
    */
    public void groupToolAdded(GroupToolChangeEvent e)
    {
        // The contains check keeps a tool that is already shown from being attached a second time.
        WBNode node = e.getTool();
        if (node instanceof AbstractToolModel) {
            if (!tools.contains(node)) {
                addTool((AbstractToolModel)node);
            }
        }
    }

    /**
    * Invoked when a tool is removed from a group tool.
    */
    public void groupToolRemoved(GroupToolChangeEvent e)
    {
        WBNode node = e.getTool();
        if (node instanceof AbstractToolModel) {
            // Only tools currently shown are detached.
            if (tools.contains(node)) {
                removeTool((AbstractToolModel)node);
            }
        }
    }

    private void addToPanel(AbstractAttribute attribute)
    {
        // Attributes without a panel key or editor class are skipped entirely, including the quick
        // editors.
        if (attribute.getPanelKey() == null
                || attribute.getEditorUI() == null) {
            return;
        }
        // An attribute that needs no editor skips the tabs but still reaches the quick editors at
        // the end.
        if (attribute.needsEditor()) {
            TabPanel tabPanel =
                    (TabPanel)tabMap.get(attribute.getPanelKey());
            ContentPanel housing = null;
            int tabIndex;

            // First attribute for this panel key: a new tab and housing are created.
            if (tabPanel == null) {
                tabPanel = new TabPanel(attribute);
                tabMap.put(attribute.getPanelKey(), tabPanel);
                housing = new ContentPanel(this);

                // keep the tabs sorted by title
                for (tabIndex = 0; tabIndex < propertiesPanel.
                        getTabCount(); tabIndex++) {
                    if (propertiesPanel.getTitleAt(tabIndex).compareTo(attribute.
                            getTabName()) > 0) {
                        break;
                    }//end if ()
                }//end for ()

                propertiesPanel.insertTab(attribute.getTabName(),
                        attribute.getTabIcon(), housing,
                        attribute.getTabToolTip(), tabIndex);
            } else {
                // An existing tab is found by its title, so attributes sharing a panel key are
                // expected to share a tab name.
                tabIndex = propertiesPanel.indexOfTab(attribute.
                        getTabName());
                housing = (ContentPanel)propertiesPanel.getComponentAt(
                        tabIndex);
            }//end if ()

            // True only when no editor existed yet for this display name; a later attribute with
            // the same display name joins the existing editor.
            boolean isNewUI = tabPanel.addAttribute(attribute);

            if (isNewUI) {
                housing.addSnapin(tabPanel.getPanel(attribute));
                // The host is resized to fit the newly housed editor.
                owner.pack();
                repaint();
            }//end if ()

            // Re-enables a tab that removeFromPanel disabled when it emptied, and moves the
            // selection to it if the selected tab is disabled.
            if (!tabPanel.isEmpty() && !propertiesPanel.isEnabledAt(tabIndex)) {
                propertiesPanel.setEnabledAt(tabIndex, !tabPanel.isEmpty());
                int oldIndex = propertiesPanel.getSelectedIndex();
                if (!propertiesPanel.isEnabledAt(oldIndex)) {
                    propertiesPanel.setSelectedIndex(tabIndex);
                }
            }
        }//end if ()
        // Quick editors receive every attribute that passed the first guard.
        quickEditorsAddAttribute(attribute);
    }

    private void quickEditorsAddAttribute(AbstractAttribute attribute)
    {
        // Only entries implementing QuickEditorInterface are told about the attribute; the panel
        // itself is passed along.
        Iterator iter = quickEditors.iterator();
        while (iter.hasNext()) {
            Object object = iter.next();
            if (object instanceof QuickEditorInterface) {
                ((QuickEditorInterface)object).
                        addQuickAttribute(attribute, this);
            }
        }
    }

    /**
     *  Removes the editor of an attribute from its tab and the quick editors.
     *
     * @param attribute the attribute being removed
     */
    private void removeFromPanel(AbstractAttribute attribute)
    {
        // Unlike addToPanel, only the panel key is checked; quick editors are updated before the
        // tab lookup, so they lose the attribute even when no tab exists.
        if (attribute.getPanelKey() == null) {
            return;
        }
        quickEditorsRemoveAttribute(attribute);
        TabPanel tabPanel = (TabPanel)tabMap.get(attribute.getPanelKey());

        if (tabPanel == null) {
            return;
        }//end if ()

        // indexOfTab returns -1 when no tab has this title.
        int tabIndex = propertiesPanel.indexOfTab(attribute.getTabName());
        JPanel snapin = tabPanel.getPanel(attribute);
        // Thanks to short-circuiting, TabPanel.removeAttribute, and with it the tab's attribute
        // count decrement, runs only when an editor exists for the display name.
        if (snapin != null && tabPanel.removeAttribute(attribute)) {
            ContentPanel housing = (ContentPanel)propertiesPanel.getComponentAt(tabIndex);

            housing.removeSnapin(snapin);

            // An empty housing removes both the tab and its panel-key entry, so a later attribute
            // with that key builds a fresh tab.
            if (housing.isEmpty()) {
                propertiesPanel.removeTabAt(tabIndex);
                tabMap.remove(attribute.getPanelKey());
                revalidate();
            }//end if ()
        }//end if ()
        // A tab whose attribute count reaches zero is disabled rather than removed, and the
        // selection moves to the first enabled tab; if none is enabled the selection is left as it
        // is.
        if (tabPanel.isEmpty() && propertiesPanel.isEnabledAt(tabIndex)) {
            propertiesPanel.setEnabledAt(tabIndex, false);
            for (int i = 0; i < propertiesPanel.getTabCount(); i++) {
                if (propertiesPanel.isEnabledAt(i)) {
                    propertiesPanel.setSelectedIndex(i);
                    return;
                }
            }
        }//end if ()
    }

    private void quickEditorsRemoveAttribute(AbstractAttribute attribute)
    {
        // Mirrors quickEditorsAddAttribute, skipping entries that do not implement
        // QuickEditorInterface.
        Iterator iter = quickEditors.iterator();
        while (iter.hasNext()) {
            Object object = iter.next();
            if (object instanceof QuickEditorInterface) {
                ((QuickEditorInterface)object).removeQuickAttribute(attribute);
            }
        }
    }

    /**
     *  Apply for every snap in, make sure there are no errors, if there are,
     *  warn.
     *
     * @return Returns true if no errors were found
     */
    private boolean applyChanges()
    {
        // Two passes: every editor is validated first, with one error dialog per invalid editor,
        // and nothing is applied if any failed.
        boolean error = false;

        for (Iterator iter = snapins.iterator(); iter.hasNext(); ) {
            AttributeEditorInterface ui = (AttributeEditorInterface)iter.next();

            if (!ui.isApplyValid()) {
                ModalDialog.showMessageDialog(this,
                        i18n.getString(
                        "ToolPropertiesDialog.snapinError",
                        ui.getDisplayName(), ui.getTabName()),
                        i18n.getString(
                        "ToolPropertiesDialog.snapinErrorTitle"),
                        JOptionPane.ERROR_MESSAGE);
                error = true;
            }//end if ()
        }//end for ()

        // On success, OK is enabled and Apply disabled, each editor applies its changes, then all
        // editors re-evaluate.
        if (!error) {
            if (!okButton.isEnabled()) {
                okButton.setEnabled(true);
            }
            if (applyButton.isEnabled()) {
                applyButton.setEnabled(false);
            }
            for (Iterator iter = snapins.iterator(); iter.hasNext(); ) {
                ((AttributeEditorInterface)iter.next()).applyChanges();
            }//end for ()
            evaluateAttributes();
        }//end if ()
        return !error;
    }

    /**
     *  Used for immediate notification when a quick editor changes.
     *
     * @param ui the quick editor that changed
     */
    private void processQuickChange(AbstractToolEditorUI ui)
    {
        // An invalid quick edit is dropped without a message, but every editor is still
        // re-evaluated and focus returns to the context's controller.
        if (ui.isApplyValid()) {
            ui.applyChanges();
        }//end if ()
        evaluateAttributes();
        context.getController().requestFocus();
    }

    /**
     *
     * @param ui the editor requesting evaluation
     */
    public void onEvaluate(AbstractToolEditorUI ui)
    {
        // Skipped while a quick edit is being processed, which evaluates once on its own.
        if (!evaluating) {
            evaluateAttributes();
        }//end if ()
    }

    /**
     *
     * @param attribute the attribute that changed
     */
    public void onAttributeChange(AbstractAttribute attribute)
    {
        // Same guard as onEvaluate, so applying a quick edit does not trigger nested evaluation
        // passes.
        if (!evaluating) {
            evaluateAttributes();
        }
    }

    /**
     *  Lets every snapin and quick editor re-evaluate its attributes.
     *
     */
    public void evaluateAttributes()
    {
        // Editors in the tabs are evaluated first, then the quick editors, each cast to
        // AttributeEditorInterface.
        for (Iterator iter = snapins.iterator(); iter.hasNext(); ) {
            ((AttributeEditorInterface)iter.next()).evaluateAttributes();
        }
        for (Iterator iter = quickEditors.iterator(); iter.hasNext(); ) {
            ((AttributeEditorInterface)iter.next()).evaluateAttributes();
        }
    }

    /**
     *  They said "OK".
     *
     * @param e the button event
     */
    private void okButtonAction(ActionEvent e)
    {
        // The host is hidden only when every editor validated and applied.
        if (applyChanges()) {
            exitDialog();
        }
    }

    /**
     *  They said "Apply".
     *
     * @param e the button event
     */
    private void applyButtonAction(ActionEvent e)
    {
        // Stays open even when validation fails; the error dialogs already reported the failure.
        applyChanges();
    }

    /**
     *  They said "Cancel".
     *
     * @param e the button event
     */
    private void cancelButtonAction(ActionEvent e)
    {
        // Pending edits are not applied, and nothing here resets the editors.
        exitDialog();
    }

    /**
     *  Hide the dialog.
     *
     */
    private void exitDialog()
    {
        // Only hides the host; this panel stays registered with the context and the screen.
        owner.setVisible(false);
    }

    /**
     *
     * @param ui the editor whose properties changed
     */
    public void onTabPropertiesChange(AbstractToolEditorUI ui)
    {
        // Ignored while a tool is being attached or detached; otherwise applied at once in
        // auto-apply mode, or recorded by enabling OK and Apply.
        if (suppressApply == 0) {
            if (setAutoApply) {
                applyChanges();
            } else {
                if (!okButton.isEnabled()) {
                    okButton.setEnabled(true);
                }
                if (!applyButton.isEnabled()) {
                    applyButton.setEnabled(true);
                }
            }
        }
        // Focus goes back to the controller after every notification, including suppressed ones.
        context.getController().requestFocus();
    }
    /**
     * Field initializers run before the constructor body, so this listener exists by the time
     * quickEditorsFactory registers it.
     */
    private TabPropertiesChangeListener quickTabListener =
        new TabPropertiesChangeListener()
    {
        public void onTabPropertiesChange(AbstractToolEditorUI ui)
        {
            // The flag brackets the quick change so that notifications raised while applying it
            // skip their own evaluation.
            evaluating = true;
            processQuickChange(ui);
            evaluating = false;
        }
        public void onEvaluate(AbstractToolEditorUI ui)
        {
            // Evaluation requests from quick editors go through the same evaluating guard as tab
            // editors.
            ToolPropertiesPanel.this.onEvaluate(ui);
        }
    };


    /**
     * ToolSelectionListener implementation
     *
     */
    public void onSelectTool(AbstractToolModel tool)
    {
        // Called by the screen registered in populateProperties when a tool is selected there.
        addTool(tool);
    }


    /**
     * ToolSelectionListener implementation
     *
     */
    public void onDeSelectTool(AbstractToolModel tool)
    {
        // Called by the same screen when a tool is deselected.
        removeTool(tool);
    }

    /**
     * Housing inside one tab: editors are stacked in the top panel at NORTH, while the filler at
     * CENTER takes the leftover height so the editors stay at the top; the count drives isEmpty.
     */
    static class ContentPanel extends JPanel
    {
        JPanel topPanel;
        JPanel fillerPanel;
        int snapinCount;
        private final ToolPropertiesPanel parentPanel;

        public ContentPanel(ToolPropertiesPanel parentPanel)
        {
            this.parentPanel = parentPanel;
            topPanel = new JPanel(new VerticalFlowLayout(0, 0, 5, true,
                    false));
            fillerPanel = new JPanel();
            snapinCount = 0;
            setLayout(new BorderLayout());
            add(topPanel, BorderLayout.NORTH);
            add(fillerPanel, BorderLayout.CENTER);
        }


        public void addSnapin(JPanel panel)
        {
            topPanel.add(panel);
            snapinCount++;
        }


        /**
         * The count drops whether or not the panel was actually housed here.
         */
        public void removeSnapin(JPanel panel)
        {
            topPanel.remove(panel);
            snapinCount--;
        }


        public boolean isEmpty()
        {
            return snapinCount == 0;
        }
        //end class ContentPanel

    }
    /**
     * Per-tab bookkeeping, inner so it can add new editors to snapins and register the outer panel
     * for their changes. It keeps one editor per attribute display name and counts attached
     * attributes, not editors, in enabledUIs.
     */
    class TabPanel
    {
        HashMap attributeMap = new HashMap();
        int enabledUIs = 0;

        public TabPanel(AbstractAttribute attribute)
        {
        }

        public JPanel getPanel(AbstractAttribute attribute)
        {
            // The editor is stored under the display name and cast to JPanel, so editors must be
            // panels.
            return (JPanel)attributeMap.get(attribute.getDisplayName());
        }

        public boolean addAttribute(AbstractAttribute attribute)
        {
            boolean instanceCreated = false;
            AttributeEditorInterface ui = (AttributeEditorInterface)attributeMap.
                    get(attribute.getDisplayName());

            if (ui == null) {
                // A fresh editor instance comes from the attribute's editor class.
                ui = attribute.getEditorUI().
                        newInstance();
                attributeMap.put(attribute.getDisplayName(), ui);
                instanceCreated = true;
                snapins.add(ui);
                ui.addTabPropertiesChangeListener(ToolPropertiesPanel.this);
                // A titled border on the editor is retitled with the attribute's display name.
                if (ui.getBorder() instanceof TitledBorder) {
                    ((TitledBorder)ui.getBorder()).setTitle(attribute.
                            getDisplayName());
                }//end if ()
            }//end if ()

            ui.addAttribute(attribute);
            // Counts attributes: two attributes sharing one editor raise the count to 2.
            enabledUIs++;
            return instanceCreated;
        }

        public boolean removeAttribute(AbstractAttribute attribute)
        {
            // The count is decremented even when no editor is found, which is only logged.
            AttributeEditorInterface ui = (AttributeEditorInterface)attributeMap.get(attribute.getDisplayName());
            if (ui == null) {
                Debug.error(this, "removeAttribute", "no ui for: " + attribute);
            }
            if (ui != null && ui.removeAttribute(attribute)) {
            }//end if ()
            enabledUIs--;
            // True only when no editor remains under this display name.
            return !attributeMap.containsKey(attribute.getDisplayName());
        }

        public boolean isEmpty()
        {
            return enabledUIs == 0;
        }
        //end class TabPanel


    }

    /**
     * Resolves the name with Class.forName and returns the first quick editor of exactly that
     * class. It returns null when the class cannot be loaded or no editor matches, and subclasses
     * do not match.
     */
    public AbstractToolEditorUI getQuickEditor(String className)
    {
        Class cl = null;
        try {
            cl = Class.forName(className);
        } catch (Exception ex) {
            Debug.exception(this, "Looking for Quick Editor: " + className, ex, true);
            return null;
        }

        AbstractToolEditorUI editor = null;
        Iterator it = quickEditors.iterator();
        while (it.hasNext()) {
            AbstractToolEditorUI checkEditor = (AbstractToolEditorUI)it.next();
            if (checkEditor.getClass() == cl) {
                editor = checkEditor;
                break;
            }
        }
        return editor;
    }

    /**
     * ToolActivationListener implementation
     *
     */
    public void onActivateTool(AbstractToolModel tool)
    {
        try {
            // Attaches the active attributes, including those that addTool skipped because they
            // are shown on activation; an exception stops the remaining attributes and is logged.
            Iterator attributeIterator = tool.getActiveAttributes().iterator();
            while (attributeIterator.hasNext()) {
                AbstractAttribute attribute =
                        (AbstractAttribute)attributeIterator.next();
                addToPanel(attribute);
            }//end while ()
        } catch (Exception ex) {
            Debug.exception(this, "onActivateTool", ex, true);
        }//end try/catch
    }


    /**
     * ToolActivationListener implementation
     *
     */
    public void onDeActivateTool(AbstractToolModel tool)
    {
        try {
            // Detaches the same active attributes; removeTool leaves them in place for this call.
            Iterator attributeIterator = tool.getActiveAttributes().iterator();
            while (attributeIterator.hasNext()) {
                AbstractAttribute attribute =
                        (AbstractAttribute)attributeIterator.next();
                removeFromPanel(attribute);
            }//end while()
        } catch (Exception ex) {
            Debug.exception(this, "onDeActivateTool", ex, true);
        }//end try/catch
    }

}
//end class ToolPropertiesPanel
