/*
 * Dialog that lists the modules the current presentation layout reports as presentable and lets
 * the user present one, either for the group or, with the check box, only locally.
 * setPresentationImpl attaches a state listener to a layout. Each layout change rebuilds the list,
 * keeping the selection when the same module object is still there, and queues updateUI on the
 * event thread. updateUI enables Present for any selection and enables the apply-to-self box only
 * when no auxiliary view is showing, the current layout shows main content, and the selected
 * module's content is visible. Present, by button or double-click, calls the module's present
 * method and hides the dialog on success. Hiding detaches from the layout and calls the module's
 * hideDialog.
 */
package com.dormelio.groupware.presentation.module;

import com.dormelio.groupware.Module;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.gui.swing.CList;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.imps.Imps;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Controls and displays app level presentation mode state.
 *
 */
public class PresentModuleDialog
    extends EasyDialog
    implements ActionListener
{

    /** Number of visible rows in the list */
    private static final int MAXIMUM_LIST_ROWS_SHOWN = 8;

    /**
     * Last choice the user made in the check box. It is static, so it carries over to later dialog
     * instances. updateUI clears the box whenever it disables it and restores this value when the
     * box becomes enabled again.
     */
    private static boolean prevApplyToSelf = false;

    private I18n i18n = I18n.create(this);

    /** Main content pane */
    private JPanel mainPane = null;

    private JLabel label = null;

    /** Scroll pane for list */
    private JScrollPane scroller = null;

    /** Toggle for applying state to only your app */
    private JCheckBox applyToSelf = null;

    private CList list = null;

    private ModuleRenderer renderer = null;

    /**
     * The same array that is handed to the list, so a list row index is also an index into this
     * array; getModule and the renderer's tooltips rely on this.
     */
    private Module[] listData = null;

    private JButton presentBtn = null;
    private JButton doneBtn = null;

    /** Icon used for presenting indicator in list */
    private Icon flagIcon = null;

    /**
     * While null, doPresent does nothing and hide skips hideDialog.
     */
    private PresentationModule module = null;

    /**
     * Kept as a single Runnable so show and layout state events can both run updateUI on the event
     * thread.
     */
    private Runnable runUpdateUI = null;

    /** Current presentation layout implementation object */
    private PresentationLayoutAPI presentAPI = null;

    /**
     * Registered only on a non-null presentAPI and removed in setPresentationImpl, so a replaced
     * layout no longer calls back into this dialog.
     */
    private ChangeListener stateListener = null;

    /** Auxiliary controller, or null if none is available */
    private AuxiliaryControllerAPI auxAPI = null;


    /**
     * Creates a Dialog
     *
     * @param  parent  The parent component
     * @param  mod     The presentation module
     * @param  api     The presentation implementation
     */
    public PresentModuleDialog(Component parent, PresentationModule mod,
        PresentationLayoutAPI api)
    {
        super(parent, ""); // NOI18N
        module = mod;

        flagIcon = i18n.getIcon("PresentModuleDialog.presentingIcon");
        this.setTitle(i18n.getString(StringsProperties.PRESENTMODULEDIALOG_TITLE));
        this.setResizable(true);
        // Closing from the window frame only hides the dialog; the cleanup in the hide override
        // runs from there.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e)
                {
                    setVisible(false);
                }
            });

        runUpdateUI = new Runnable() {
                public void run()
                {
                    updateUI();
                }
            };

        // On a layout state change the list is rebuilt at once on the calling thread, while the
        // button and check box update is queued through Debug.swingInvokeLater.
        stateListener = new ChangeListener() {
                public void stateChanged(ChangeEvent ev)
                {
                    updateListContent();
                    Debug.swingInvokeLater(runUpdateUI);
                }
            };

        mainPane = new JPanel(new BorderLayout(6, 6));
        label = new JLabel(i18n.getString(StringsProperties.PRESENTMODULEDIALOG_LISTLABEL));
        renderer = new ModuleRenderer();
        list = new CList();
        scroller = new JScrollPane(list,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        applyToSelf = new JCheckBox(i18n.getString(StringsProperties.PRESENTMODULEDIALOG_APPLYTOSELFBTN));
        applyToSelf.setToolTipText(i18n.getString(StringsProperties.PRESENTMODULEDIALOG_APPLYTOSELFTIP));
        // Starts from the last choice; updateUI may clear it at once if local presentation is not
        // allowed.
        applyToSelf.setSelected(prevApplyToSelf);
        presentBtn = makeButton(i18n.getString(StringsProperties.PRESENTMODULEDIALOG_PRESENTBTN));
        // Stays disabled until updateUI sees a selection.
        presentBtn.setEnabled(false);
        doneBtn = makeButton(0);
        doneBtn.setToolTipText(i18n.getString(StringsProperties.PRESENTMODULEDIALOG_DONETIP));

        // Control layout set up
        label.setLabelFor(list);

        // List set up
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(renderer);
        list.setToolTipText(i18n.getString(StringsProperties.PRESENTMODULEDIALOG_LISTTIP));
        list.setVisibleRowCount(MAXIMUM_LIST_ROWS_SHOWN);
        list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent ev)
                {
                    updateUI();
                }
            });

        // Only a plain double-click on a selected row presents it; consumed events, clicks with
        // modifier keys and clicks with no selection are ignored.
        list.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent ev)
                {
                    // For example, a Shift double-click has SHIFT_MASK set, so the masked value is
                    // non-zero and the handler returns without presenting.
                    int MOD_KEYS_MASK =
                        InputEvent.SHIFT_MASK |
                        InputEvent.CTRL_MASK |
                        InputEvent.ALT_MASK |
                        InputEvent.META_MASK;

                    if (ev.isConsumed())
                    {
                        return;
                    }

                    if ((ev.getModifiers() & MOD_KEYS_MASK) != 0)
                    {
                        return;
                    }

                    if (list.getSelectedIndex() < 0)
                    {
                        return;
                    }

                    if (ev.getClickCount() == 2)
                    {
                        doPresent();
                    }
                }
            });

        // Scroll pane set up
        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            // Pads the scroll pane border for this look and feel
            scroller.setBackground(null);
            Border b = BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    scroller.getBorder());
            scroller.setBorder(b);
        }

        // Gives the empty area below the last row the same background as the rows.
        scroller.getViewport().setBackground(list.getBackground());

        // A press in the empty viewport area clears the selection; through the selection listener
        // this runs updateUI, which disables Present.
        scroller.getViewport().addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent ev)
                {
                    list.clearSelection();
                }
            });

        // Listeners
        presentBtn.addActionListener(this);
        doneBtn.addActionListener(this);
        applyToSelf.addActionListener(this);

        // Layout
        mainPane.add(label, BorderLayout.NORTH);
        mainPane.add(scroller, BorderLayout.CENTER);
        mainPane.add(applyToSelf, BorderLayout.SOUTH);

        // Final set-up
        this.setContent(mainPane);

        addActionButton(presentBtn, true);
        addCancelButton(doneBtn);

        // Other imps
        auxAPI =
            (AuxiliaryControllerAPI)Imps.findBest(AuxiliaryControllerAPI.class);
    }


    /**
     * Gets the selected module
     *
     * @return  The selected module object or null if none is selected
     */
    public Module getSelectedModule()
    {
        return (Module)list.getSelectedValue();
    }


    /**
     * Gets a specific module in the list data
     *
     * @param   rowIdx The list data index
     *
     * @return  The module or null if index isn't valid
     */
    Module getModule(int rowIdx)
    {
        // Returns null for missing list data or any index outside 0 to length minus one, so
        // callers such as the renderer need no range check.
        if (listData == null)
        {
            return null;
        }

        if (rowIdx < 0)
        {
            return null;
        }

        if (rowIdx >= listData.length)
        {
            return null;
        }

        return listData[rowIdx];
    }


    /**
     * Gets the title for a specific module in the list data
     *
     * @param   rowIdx The list data index
     *
     * @return  The title or "" if index isn't valid
     */
    String getModuleName(int rowIdx)
    {
        Module mod = getModule(rowIdx);

        if (mod != null)
        {
            return mod.getTitle();
        }

        return ""; // NOI18N
    }


    /**
     * Updates the module list contents based on the current imps
     */
    private void updateListContent()
    {
        if (presentAPI == null)
        {
            return;
        }

        // The old selection is looked for by identity, not equals, so a new but equal Module
        // object does not keep the selection.
        Module selected = getSelectedModule();
        Module[] modList = presentAPI.getPresentable();

        // Check whether the current selection is still in the list so that
        // it can be restored when the list is modified
        boolean selectionValid = false;

        for (int ix = 0; ix < modList.length; ix++)
        {
            if (modList[ix] == selected)
            {
                selectionValid = true;

                break;
            }
        }

        // Replacing the list data drops the old selection, so it is restored below when the same
        // object is still present.
        list.setListData(modList);
        listData = modList;

        if (selectionValid)
        {
            list.setSelectedValue(selected, true);
        }
        else
        {
            list.clearSelection();
        }
    }


    /** Event handling */
    public void actionPerformed(ActionEvent ev)
    {
        // A check box click only records the choice in the static field; the box itself is read
        // when presenting.
        if (ev.getSource() == presentBtn)
        {
            doPresent();
        }
        else if (ev.getSource() == doneBtn)
        {
            this.setVisible(false);
        }
        else if (ev.getSource() == applyToSelf)
        {
            prevApplyToSelf = applyToSelf.isSelected();
        }
    }


    public void show()
    {
        // Brings the button and check box states up to date before the dialog appears.
        Debug.swingInvokeOnEventThread(runUpdateUI);

        super.show();
    }


    public void hide()
    {
        super.hide();

        // Passing null detaches the state listener. Later updateListContent calls return early, so
        // the list keeps its last contents.
        setPresentationImpl(null);

        // The module is told about the hide through hideDialog, run on the event thread.
        Debug.swingInvokeOnEventThread(new Runnable() {
                public void run()
                {
                    if (module != null)
                    {
                        module.hideDialog();
                    }
                }
            });
    }


    /**
     * Updates UI state based on current selection
     */
    void updateUI()
    {
        Module selected = getSelectedModule();
        boolean isSelected = selected != null;
        boolean isSelectedVisible = (selected != null) &&
            selected.isContentVisible();
        boolean isAuxVisible = (auxAPI != null) &&
            auxAPI.isAuxiliaryShowing();
        // Stays true when no LayoutAPI is found, so a missing layout service does not block local
        // presentation.
        boolean isContentIncluded = true;

        // Only allow self based presentation state if the main application
        // content is shown
        LayoutAPI layoutAPI = (LayoutAPI)Imps.findBest(LayoutAPI.class);

        if (layoutAPI != null)
        {
            String curLayout = layoutAPI.getCurrentLayout();

            if (!layoutAPI.isContentShown(curLayout))
            {
                isContentIncluded = false;
            }
        }

        presentBtn.setEnabled(isSelected);

        if (isSelected)
        {
            presentBtn.setToolTipText(i18n.getString(StringsProperties.PRESENTMODULEDIALOG_PRESENTTIP,
                    new Object[] { selected.getTitle() }));
        }
        else
        {
            presentBtn.setToolTipText(null);
        }

        // Stored so the disabled-to-enabled change can be detected below.
        boolean wasApplyEnabled = applyToSelf.isEnabled();

        // For example, with an auxiliary view showing, the box is disabled and unticked whatever
        // is selected. With no auxiliary view and content shown, a selected module whose content
        // is hidden also disables and unticks it.
        if (isAuxVisible || !isContentIncluded)
        {
            applyToSelf.setEnabled(false);
            applyToSelf.setSelected(false);
        }
        else
        {
            if (isSelected)
            {
                applyToSelf.setEnabled(isSelectedVisible);

                if (!isSelectedVisible)
                {
                    applyToSelf.setSelected(false);
                }
            }
            else
            {
                applyToSelf.setEnabled(false);
                applyToSelf.setSelected(false);
            }
        }

        // The remembered choice is restored only when the box goes from disabled to enabled. For
        // example, the box is disabled with no selection and the user selects a visible module:
        // the box is enabled and set to prevApplyToSelf. While it stays enabled, the user's
        // current tick is left alone.
        if (!wasApplyEnabled && applyToSelf.isEnabled())
        {
            applyToSelf.setSelected(prevApplyToSelf);
        }
    }


    /**
     * Sets the current presentation implementation object that this dialog
     * should report on.
     *
     * @param   newLayout  The new implementation or null for none.
     */
    void setPresentationImpl(final PresentationLayoutAPI newLayout)
    {
        // Setting the same object again does nothing, so the listener is never added twice to one
        // layout.
        if (newLayout == presentAPI)
        {
            return;
        }

        if (presentAPI != null)
        {
            presentAPI.removePresentationStateListener(stateListener);
        }

        presentAPI = newLayout;

        if (presentAPI != null)
        {
            presentAPI.addPresentationStateListener(stateListener);
        }

        // Rebuilds the list and controls for the new layout on the event thread. When the new
        // layout is null, only the controls change.
        Debug.swingInvokeOnEventThread(new Runnable() {
                public void run()
                {
                    updateListContent();
                    updateUI();
                }
            });
    }


    /**
     * Presents the selected module.
     */
    private void doPresent()
    {
        if (module == null)
        {
            return;
        }

        Module toPresent = getSelectedModule();

        if (toPresent == null)
        {
            return;
        }

        // The dialog stays open when present returns false, leaving the selection in place to try
        // again.
        if (module.present(toPresent, applyToSelf.isSelected()))
        {
            setVisible(false);
        }
    }


    /**
     * List renderer for modules
     */
    class ModuleRenderer
        extends DefaultListCellRenderer
    {
        /**
         * The icon and text are reset before the superclass call because one renderer is reused
         * for every row; for Module values they are then set to the module's icon and title.
         */
        public Component getListCellRendererComponent(JList list, Object val,
            int index, boolean isSelected, boolean hasFocus)
        {
            setIcon(null);
            setText(null);
            setHorizontalAlignment(LEADING);

            Component result =
                super.getListCellRendererComponent(list, val, index,
                    isSelected, hasFocus);

            if ((val != null) && (result instanceof JLabel))
            {
                JLabel label = (JLabel)result;

                if (val instanceof Module)
                {
                    label.setIcon(((Module)val).getIcon());
                    label.setText(((Module)val).getTitle());
                }

                // The tooltip takes its title from listData by row index and falls back to an
                // empty string when the index is out of range.
                String tip = i18n.getString(StringsProperties.PRESENTMODULEDIALOG_LISTENTRYTIP,
                    new Object[] { getModuleName(index) });
                label.setToolTipText(tip);
            }

            return result;
        }
    }
}
