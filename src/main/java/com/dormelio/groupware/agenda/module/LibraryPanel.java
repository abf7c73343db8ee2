package com.dormelio.groupware.agenda.module;

import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaLibrary;
import com.dormelio.groupware.agenda.Transfer;
import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryListener;
import com.dormelio.groupware.agenda.event.AgendaListener;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists each library agenda with status text kept current by library and agenda events, and fires
 * PROP_SELECTED_AGENDAS once a selection change settles.
 */
class LibraryPanel extends JPanel implements AgendaLibraryListener,
    AgendaListener
{
    /** Property name used to notify when the agenda selection changed */
    public static final String PROP_SELECTED_AGENDAS = "selectedAgendas";

    /** Color used for alternate rows */
    static final Color ALTERNATE_ROW_COLOR = new Color(237, 243, 254);

    /** Bean that created this panel */
    AgendaBean bean;
    
    /** Agenda library being displayed */
    private AgendaLibrary library;

    /** I18n for this agenda viewer */
    private I18n i18n;

    /** List of agendas */
    JList agendaList;

    /** Model for agenda list */
    private AgendaListModel agendaListModel;

    /** Timer used to repaint the list while transfers are in progress */
    private LightweightTimer updateTimer;

    /** Creates and initializes the agenda library panel */
    public LibraryPanel(AgendaBean bean, AgendaLibrary library, I18n i18n)
    {
        setLayout(new BorderLayout());

        this.bean = bean;
        this.library = library;
        // The list starts empty; rows are added only through agendaAdded events.
        library.addAgendaLibraryListener(this);
        this.i18n = i18n;

        // Create agenda list model
        agendaListModel = new AgendaListModel();

        // Create agenda list that paints the alternate row color
        agendaList = new JList(agendaListModel)
        {
            // Stripe spacing comes from the fixed cell height, which must be positive; it is set
            // from the renderer further down, so the bands line up with the rows. The list is
            // non-opaque, so the bands show through behind the cells.
            protected void paintComponent(Graphics g)
            {
                g.setColor(ALTERNATE_ROW_COLOR);
                Dimension s = getSize();
                int rh = getFixedCellHeight();
                for (int y = 0; y < s.height; y += 2 * rh)
                    g.fillRect(0, y, s.width, rh);

                super.paintComponent(g);
            }
        };
        agendaList.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                Point pt = e.getPoint();
                // locationToIndex returns the nearest row even for a point below the last one, so
                // the bounds check below is what separates a real hit from a press in empty space.
                int row = agendaList.locationToIndex(pt);

                if (row != -1)
                {
                    // If the click was within the item's bounds, a double click
                    // views the agenda. Otherwise, deselect all the items and
                    // focus the list.
                    Rectangle b = agendaList.getCellBounds(row, row);
                    if (b.contains(pt))
                    {
                    	// A double click inside a row views the agenda. Single-click selection is
                    	// left to JList's own handling.
                    	if (e.getClickCount() == 2)
                    		bean.doViewAgenda();
                    }
                    else
                    {
                        agendaList.clearSelection();
                        agendaList.requestFocus();
                    }
                }
            }
        });
        agendaList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Waiting until the selection stops adjusting means a drag fires one change, not
                // one per step. The old value is always null, so the event fires even when the
                // selected agendas are unchanged.
                if (! e.getValueIsAdjusting())
                    firePropertyChange(PROP_SELECTED_AGENDAS, null, getSelectedAgendas());
            }
        });
        agendaList.setOpaque(false);

        // Set up the agenda renderer and determine the preferred row height, and
        // attach the renderer to the agenda list
        AgendaRenderer r = new AgendaRenderer(this);
        agendaList.setCellRenderer(r);
        // Every row gets the height measured for one line of text beside the document icon, plus
        // the renderer's border. This also sets the stripe spacing.
        agendaList.setFixedCellHeight(r.getPreferredHeight());

        // Add input bindings for backspace and delete keys to allow the user to
        // remove agendas from the list using those shortcuts
        String removeAgendaAction = "remove-agenda";
        // WHEN_FOCUSED makes Delete and Backspace act only while the list has focus; both keys run
        // the same action.
        InputMap imap = agendaList.getInputMap(JComponent.WHEN_FOCUSED);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), removeAgendaAction);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), removeAgendaAction);
        agendaList.getActionMap().put(removeAgendaAction, new AbstractAction(removeAgendaAction)
        {
            public void actionPerformed(ActionEvent e)
                { bean.doDeleteAgenda(); }
        });

        // Add the list to a scroll bar
        JScrollPane sp = new JScrollPane(agendaList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // The viewport gets the list's background so that the non-opaque list shows that color
        // below its last row.
        sp.getViewport().setBackground(agendaList.getBackground());

        // Add the agenda list (in the scroll pane) to this component
        add(sp, BorderLayout.CENTER);

        // Set up the update timer to use with transfers
        updateTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable()
        {
            // Only a repaint is needed, because the renderer reads the transfer byte counts each
            // time it paints a row.
            public void run()
                { agendaList.repaint(); }
        });
    }

    /** Gets any currently selected agendas in the agenda list */
    public Agenda[] getSelectedAgendas()
    {
        Object[] selected = agendaList.getSelectedValues();
        Agenda[] agendas = new Agenda[selected.length];

        // Every selected value must be an Agenda or arraycopy throws ArrayStoreException into the
        // Agenda[] array; agendaAdded only ever puts Agenda objects in the model.
        System.arraycopy(selected, 0, agendas, 0, selected.length);

        return agendas;
    }

    /** Starts the update timer if it isn't already scheduled */
    private void checkUpdateTimerStart()
    {
        // The guard stops repeated transfer events from rescheduling the timer; while it runs, the
        // list repaints every 250 ms.
        if (! updateTimer.isScheduled())
            updateTimer.scheduleEvery(250);
    }

    /** If there are no transfers in progress, the update timer is stopped */
    private void checkUpdateTimerStop()
    {
        boolean transfersInProgress = false;
        Agenda[] ags = library.getAllAgendas();
        // Every agenda in the library is checked, not just the one whose event fired, so the timer
        // keeps running while any agenda still has a transfer.
        for (int i = 0; i < ags.length; i++)
        {
            Agenda ag = ags[i];

            if (ag.isTransferring(1))
            {
                transfersInProgress = true;
                break;
            }
        }

        if (! transfersInProgress)
            updateTimer.cancel();
    }

    /** Called when an agenda is added to the library. */
    public void agendaAdded(AgendaLibraryEvent e)
    {
        Agenda ag = e.getAgenda();

        // An agenda that is already transferring when it is added starts the repaint timer at
        // once.
        if (ag.isTransferring(1))
            checkUpdateTimerStart();

        ag.addAgendaListener(this);
        agendaListModel.addElement(ag);
    }

    /** Called when an agenda is removed from the library. */
    public void agendaRemoved(AgendaLibraryEvent e)
    {
        Agenda ag = e.getAgenda();

        checkUpdateTimerStop();
        // The listener is detached before the row is removed, so no later agenda event refers to a
        // row that is gone.
        ag.removeAgendaListener(this);
        agendaListModel.removeElement(ag);
    }

    /** Called when an agenda is activated. */
    public void agendaActivated(AgendaLibraryEvent e)
        { agendaListModel.updateRow(e.getAgenda()); }

    /** Called when an agenda is deactivated. */
    public void agendaDeactivated(AgendaLibraryEvent e)
        { agendaListModel.updateRow(e.getAgenda()); }

    /** Called when an agenda is autoloaded. */
    public void agendaAutoloaded(AgendaLibraryEvent e) { }

    /** Called when an agenda editor changes. */
    public void editorChanged(AgendaEvent e)
        { agendaListModel.updateRow(e.getAgenda()); }

    /** Called when an agenda property changes. */
    public void agendaPropertyChanged(AgendaEvent e)
    {
        // Update the agenda's row when its file name changes
        if (e.getProperty().equals("filename"))
            agendaListModel.updateRow(e.getAgenda());
    }

    /** Called when an item (page or file) is added to the agenda. */
    public void itemAdded(AgendaEvent e)
        { }

    /** Called when an item (page or file) is removed from the agenda. */
    public void itemRemoved(AgendaEvent e)
        { }

    /** Called when an item property (page or file) changes. */
    public void itemPropertyChanged(AgendaEvent e)
        { }

    /** On transfer add, update this agenda's status and start the update timer */
    public void transferAdded(AgendaEvent e)
    {
        agendaListModel.updateRow(e.getAgenda());
        checkUpdateTimerStart();
    }

    /** On transfer removal, update this agenda's status and check for remaining transfers */
    public void transferRemoved(AgendaEvent e)
    {
        agendaListModel.updateRow(e.getAgenda());
        checkUpdateTimerStop();
    }

    /** Called when the agenda timer is started. */
    public void timerStarted(AgendaEvent e)
        { }

    /** Called when the agenda timer is stopped. */
    public void timerStopped(AgendaEvent e)
        { }

    /** ListCellRenderer implementation to render agenda items */
    private static class AgendaRenderer extends DefaultListCellRenderer
    {
        private final double KB = 1024;
        private final double MB = KB * KB;
        private final double GB = MB * KB;

        private NumberFormat sizeFormat;
        private final LibraryPanel panel;

        /** Creates and initializes the cell renderer */
        public AgendaRenderer(LibraryPanel panel)
        {
            this.panel = panel;
            sizeFormat = NumberFormat.getNumberInstance();
            setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 0));
        }

        /** Gets the preferred row height for agenda items */
        public int getPreferredHeight()
        {
            // The sample text and icon are left on the renderer after measuring; each render call
            // overwrites them.
            setText("Some text");
            setIcon(panel.i18n.getIcon("LibraryPanel.elpDocumentIcon32"));
            return getPreferredSize().height;
        }

        /** Returns the cell renderer */
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean selected, boolean focused)
        {
            String txt;

            setComponentOrientation(list.getComponentOrientation());

            if (selected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else
            {
                if (index % 2 == 0)
                    setBackground(ALTERNATE_ROW_COLOR);
                else
                    setBackground(list.getBackground());

                setForeground(list.getForeground());
            }

            if (value instanceof Agenda)
            {
                Agenda ag = (Agenda)value;

                // Create a string to represent the default text
                txt = ag.getName();

                // Suffixes are appended in order: active marker, other editor, upload progress. A
                // fully annotated row reads like "Name - Active - Editor is X - Uploading (A of
                // B)".
                if (panel.library.isActiveAgenda(ag))
                    txt += " - Active";
                
                // If someone else is editing, indicate who
                String name = panel.bean.getClientName(ag.getEditor());
                // A null client name means no editor is shown.
                if (name != null)
                    txt += " - Editor is " + name;

                // If there's an upload in progress, include the current status in the text.
                Transfer[] tfrs = ag.getTransfers(1);
                if ((tfrs != null) && (tfrs.length != 0))
                {
                    // Only the first listed transfer is described, even when there are several.
                    Transfer tfr = tfrs[0];
                    txt += " - Uploading (";
                    txt += formatSize(tfr.getBytesTransfered());
                    txt += " of ";
                    txt += formatSize(tfr.getTransferSize());
                    txt += ")";
                }

                setText(txt);

                setIcon(panel.i18n.getIcon("LibraryPanel.elpDocumentIcon32"));
            }
            else
            {
                // Values that are not an Agenda fall back to toString with no icon; null shows as
                // an empty row.
                setText(value == null ? "" : value.toString());
                setIcon(null);
            }

            setEnabled(list.isEnabled());
            setFont(list.getFont());

            return this;
        }

        /** Formats an agenda file size */
        private String formatSize(long size)
        {
            // These reuse the FilesEditor size keys and KB/MB/GB thresholds, so both views format
            // sizes the same way.
            if (size >= GB)
            {
                sizeFormat.setMaximumFractionDigits(1);
                return panel.i18n.getString("FilesEditor.fileSizeGigabytes",
                    sizeFormat.format(size / GB));
            }
            else if (size >= MB)
            {
                sizeFormat.setMaximumFractionDigits(1);
                return panel.i18n.getString("FilesEditor.fileSizeMegabytes",
                    sizeFormat.format(size / MB));
            }
            else if (size >= KB)
            {
                sizeFormat.setMaximumFractionDigits(0);
                return panel.i18n.getString("FilesEditor.fileSizeKilobytes",
                    sizeFormat.format(size / KB));
            }
            else
            {
                sizeFormat.setMaximumFractionDigits(0);
                return panel.i18n.getString("FilesEditor.fileSizeBytes",
                    sizeFormat.format(size));
            }
        }
    }

    /** ListModel implementation that supports updating specific agenda rows */
    private static class AgendaListModel extends DefaultListModel
    {
        /** Update a specific row in the agenda list model. */
        public synchronized void updateRow(Agenda agenda)
        {
            Agenda ag;

            // This is a linear identity scan that repaints only the first matching row. An agenda
            // not in the list fires nothing.
            for (int row = 0; row < getSize(); row++)
            {
                // The cast requires every element of the model to be an Agenda.
                ag = (Agenda)getElementAt(row);

                if (ag == agenda)
                {
                    fireContentsChanged(this, row, row);
                    break;
                }
            }
        }
    }
}
