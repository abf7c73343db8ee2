/*
 * Builds a panel that nests three split panes: a files table above an agenda list, a property
 * editor to their right, and a collapsible notes pane below everything. updateView picks the
 * editor or viewer layout and the agenda list's mode from the bean's online, playback, chair and
 * identity state and the library's active agenda. Most listener callbacks here end by calling
 * updateView or updateNotes. The two lists keep their selections exclusive, and a single selected
 * item feeds the property editor and the notes pane, which shows either the item's note or
 * validator problem text. Nested classes handle drag and drop, clipboard export, printing and
 * problem descriptions.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.engine.command.SetMaximumCamerasCommand;
import com.dormelio.engine.command.SetMaximumTalkersCommand;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaExecutable;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaLibrary;
import com.dormelio.groupware.agenda.AgendaNode;
import com.dormelio.groupware.agenda.AgendaText;
import com.dormelio.groupware.agenda.AgendaTopic;
import com.dormelio.groupware.agenda.AgendaUtils;
import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryListener;
import com.dormelio.groupware.agenda.event.AgendaListener;
import com.dormelio.groupware.agenda.module.action.ActionDependency;
import com.dormelio.groupware.agenda.module.action.ActionInfo;
import com.dormelio.groupware.agenda.module.action.ActionParameter;
import com.dormelio.groupware.agenda.module.event.AgendaEditorEvent;
import com.dormelio.groupware.agenda.module.event.AgendaEditorListener;
import com.dormelio.groupware.agenda.module.event.AgendaValidatorEvent;
import com.dormelio.groupware.agenda.module.event.AgendaValidatorListener;
import com.dormelio.groupware.imps.quiz.Quiz;
import com.dormelio.groupware.imps.whiteboard.WhiteboardScreenNode;
import com.dormelio.gui.dnd.UriListDataFlavor;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * One object listens to the agenda library, the current agenda, property changes and the client
 * list. Property changes arrive from three sources: the bean's moderator property, the agenda's
 * own properties, and preference settings registered in loadPreferences. Nearly every callback
 * ends in updateView or updateNotes, so those two methods are where layout and notes behaviour
 * change.
 */
class EditorPanel extends JPanel implements AgendaLibraryListener,
                                            AgendaListener,
                                            PropertyChangeListener,
                                            ClientListener
{
    /**
     * Builds the URI-list flavor once for the whole class. If the UriListDataFlavor constructor
     * throws ClassNotFoundException, the catch swallows it and uriListFlavor is left null.
     */
    static
    {
        DataFlavor flv = null;

        try
        {
            flv = new UriListDataFlavor();
        }
        catch (ClassNotFoundException ex)
        {
        }

        // A blank static final must be assigned exactly once on every path, so it cannot be
        // assigned inside the try. The value is built in a local and assigned once here, and the
        // cast narrows that local back from DataFlavor.
        uriListFlavor = (UriListDataFlavor)flv;
    }

    /**
     * Property name fired by setAgenda with the old and new agenda.
     */
    public static final String PROP_AGENDA = "agenda";
    /**
     * Property name fired by selectedItemsChanged with the old and new selection arrays.
     */
    public static final String PROP_SELECTED_ITEMS = "selectedItems";
    
    /**
     * Flavor whose representation class is CommandSelection. When AgendaEditorTransferHandler
     * imports it, it passes the carried command interface to bean.doAddAction.
     */
    public static final DataFlavor commandFlavor =
                                        new DataFlavor(CommandSelection.class,
                                                       "Command Selection");

    /**
     * Flavor carrying an AgendaFileSelection. AgendaFileTransferable offers it first, and the
     * agenda list's handler turns each file into actions at the hovered node.
     */
    public static final DataFlavor agendaFileListFlavor =
                                        new DataFlavor(AgendaFileSelection.class,
                                                        "Agenda File Selection");

    /**
     * Flavor carrying an AgendaNodeSelection of cloned nodes. It is the only flavor that makes a
     * drop onto the agenda list a copy or move of existing nodes.
     */
    public static final DataFlavor agendaNodeListFlavor =
                                        new DataFlavor(AgendaNodeSelection.class,
                                                       "Agenda Node Selection");

    /**
     * Set by the static block above; it stays null when the flavor could not be constructed.
     */
    public static final UriListDataFlavor uriListFlavor;

    /**
     * Alpha from 0 to 255 used for every problem tint. It goes to both editors as a real alpha and
     * to the notes pane through fakeTransparentColor.
     */
    private static final int PROBLEM_COLOR_ALPHA = 64;
    
    /**
     * Colour of the one-pixel matte borders drawn between the files table, the agenda list and the
     * notes pane.
     */
    private static final Color BORDER_COLOR = new Color(165, 165, 165);

    /**
     * Read from the look and feel when the class loads. showEditor gives it to the notes pane,
     * while the viewer layout uses noteFont instead.
     */
    private static final Font PROBLEM_FONT = UIManager.getFont("List.font");

    /**
     * Source of the online, chair, playback and identity flags and the target of every edit
     * command issued from this panel.
     */
    private AgendaBean bean;
    /**
     * Consulted for the active agenda when choosing the mode, and listened to so that activation
     * changes refresh the view.
     */
    private AgendaLibrary library;

    /**
     * Outer horizontal split: filesSplit on the left, the property editor on the right. notesSplit
     * holds this split above the notes pane.
     */
    private JSplitPane propertiesSplit;
    private JSplitPane filesSplit;
    private JSplitPane notesSplit;

    /**
     * Divider size taken from notesSplit before it is set to 0. The show methods restore dividers
     * that were hidden by setting their size to zero.
     */
    private int defaultDividerSize;
    /**
     * Measured from the top edge, while the notes and properties positions below are measured from
     * the bottom and right edges. So on resize the files pane keeps its height and the notes and
     * property panes keep theirs. Example: a properties split 800 wide with its divider at 550
     * stores 250; after widening to 1000 the divider is restored at 750.
     */
    private int lastFilesDividerPosition;
    private int lastNotesDividerPosition;
    private int lastPropertiesDividerPosition;

    /**
     * Preference font used by the notes pane in the viewer layout; in the editor layout
     * PROBLEM_FONT replaces it.
     */
    private Font noteFont;

    private JScrollPane filesScroller;
    private FilesEditor filesEditor;

    private JScrollPane agendaScroller;
    private AgendaEditor agendaEditor;

    private JScrollPane notesScroller;
    /**
     * Read-only and word-wrapped. Its text comes only from updateNotes.
     */
    private JTextArea notesField;

    private PropertyEditor propertyEditor;

    /**
     * Last selection published by either list: null, empty, or an array. Only a one-element array
     * reaches the property editor and the item notes; any other value clears them.
     */
    private AgendaItem[] selectedItems;

    /**
     * Monitors only the agenda currently shown. setAgenda moves monitoring and the listener
     * registration from the old agenda to the new one.
     */
    private AgendaValidator agendaValidator;
    /**
     * Created at the end of the constructor. The mouse handlers read it only when an event
     * arrives, after it has been set.
     */
    private PopupMenu popup;

    /**
     * Refreshes the notes pane when the validator reports a problem found or resolved. An event
     * for a specific item refreshes only when that exact item is the single selection. An
     * agenda-wide event refreshes either the single selected item or, with no single selection,
     * the agenda-level text.
     */
    private AgendaValidatorListener problemNoteUpdater = new AgendaValidatorListener()
    {
        public void problemFound(AgendaValidatorEvent e)
        {
            problemChanged(e);
        }

        public void problemResolved(AgendaValidatorEvent e)
        {
            problemChanged(e);
        }

        private void problemChanged(AgendaValidatorEvent e)
        {
            AgendaItem selectedItem = null;

            // Multi-selections are treated like no selection here, matching selectedItemsChanged.
            if ((selectedItems != null) && (selectedItems.length == 1))
            {
                selectedItem = selectedItems[0];
            }

            Agenda ag = e.getAgenda();
            AgendaItem it = e.getItem();

            // Problems on other items are ignored, so the pane never switches away from what the
            // user selected.
            if (it != null)
            {
                if ((selectedItem != null) && (selectedItem == it))
                {
                    updateNotes(selectedItem);
                }
            }
            else if (selectedItem != null)
            {
                updateNotes(selectedItem);
            }
            else
            {
                updateNotes(ag, null);
            }
        }
    };

    /**
     * Turns validator problems into text. It is shared by the notes pane (plain text) and both
     * lists' tooltips (HTML).
     */
    private ProblemNoteProvider problemNoteProvider;
    /**
     * Starts as red faked at alpha 64 over white, which is RGB (255,191,191), until
     * loadPreferences or a preference change replaces it.
     */
    private Color notesProblemColor = fakeTransparentColor(Color.RED,
                                                           PROBLEM_COLOR_ALPHA);

    /**
     * Set only while the code itself clears the agenda list's selection, so that list's selection
     * listener does not treat the clear as a new user selection. Without it, each list's clear
     * would fire the other's listener and publish an empty selection over the real one.
     * clearingFilesEditor plays the same role for the table.
     */
    private boolean clearingAgendaEditor;
    private boolean clearingFilesEditor;

    /**
     * Registers this panel on the client list, the bean's moderator property and the library
     * before building any component. It then wires up the editors, splits and scrollers, and ends
     * with updateView so the first layout and mode match the current state.
     */
    public EditorPanel(AgendaBean bean, AgendaLibrary library, I18n i18n)
    {
        super(new BorderLayout());

        this.bean = bean;
        this.library = library;

        bean.getClientList().addClientListener(this);
        bean.addPropertyChangeListener("moderator", this);
        
        library.addAgendaLibraryListener(this);

        // Subclass that positions the divider once, when the split first gets a real width.
        propertiesSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                         true)
        {
            private boolean initialDividerLocationSet = false;

            public void reshape(int x, int y, int width, int height)
            {
                super.reshape(x, y, width, height);

                // Guards the one-time flag in case reshape is entered from more than one thread.
                synchronized (this)
                {
                    //
                    // If the layout hasn't been performed yet, set the
                    // initial divider location.
                    //

                    if (!initialDividerLocationSet && (width != 0))
                    {
                        // Before layout the width is 0, and width minus the saved distance would
                        // be negative. So the first non-zero width is the first point where the
                        // divider can be placed. Example: width 900 and a saved 250 put it at 650.
                        // loadPreferences must have run by then for the saved value to take
                        // effect.
                        initialDividerLocationSet = true;

                        setDividerLocation(getWidth() -
                                lastPropertiesDividerPosition);
                    }
                }
            }
        };

        // Paints the divider as the property editor's left edge; see PropertySplitterUI.
        propertiesSplit.setUI(new PropertySplitterUI());
        propertiesSplit.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        // Weight 1 gives all extra width to the left side, so the property editor keeps its width
        // when the window is resized.
        propertiesSplit.setResizeWeight(1);
        propertiesSplit.addPropertyChangeListener("dividerLocation",
                new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent e)
                    {
                        // Only records the distance while the property editor is on screen. In the
                        // viewer layout the hidden editor's divider moves must not overwrite the
                        // saved width.
                        if (propertyEditor.isShowing())
                        {
                            lastPropertiesDividerPosition =
                                    propertiesSplit.getWidth() -
                                    propertiesSplit.getDividerLocation();
                        }
                    }
                });

        filesSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                       true);

        // Aqua keeps its native divider; other looks get the invisible SplitterUI.
        if (Platform.getLAF() != Platform.LAF_AQUA)
        {
            filesSplit.setUI(new SplitterUI());
        }

        // Weight 0 gives extra height to the agenda list below, so the files table keeps its
        // height.
        filesSplit.setResizeWeight(0);
        filesSplit.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        filesSplit.addPropertyChangeListener("dividerLocation",
                new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent e)
                    {
                        if (filesScroller.isShowing())
                        {
                            lastFilesDividerPosition =
                                    filesSplit.getDividerLocation();

                            // A divider dragged within 5 pixels of the top counts as a collapsed
                            // files pane. The file selection is cleared, and focus moves on if the
                            // table held it, so a hidden table keeps neither. The flag is not set
                            // here, so the clear also runs the table's selection listener, which
                            // publishes the new selection and clears the agenda list.
                            if (lastFilesDividerPosition < 5)
                            {
                                filesEditor.clearSelection();

                                KeyboardFocusManager fm =
                                   KeyboardFocusManager.getCurrentKeyboardFocusManager();

                                if (fm.getFocusOwner() == filesEditor)
                                {
                                    fm.focusNextComponent(filesEditor);
                                }
                            }
                        }
                    }
                });

        notesSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                       true);

        if (Platform.getLAF() != Platform.LAF_AQUA)
        {
            notesSplit.setUI(new SplitterUI());
        }

        // Read before the size is set to 0 below, while it is still the look's default.
        defaultDividerSize = notesSplit.getDividerSize();

        // Weight 1 gives extra height to the top, so the notes pane keeps its height on resize.
        notesSplit.setResizeWeight(1);
        notesSplit.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        // The notes pane starts collapsed. updateNotes restores the divider once there is text to
        // show.
        notesSplit.setDividerSize(0);
        notesSplit.addPropertyChangeListener("dividerLocation",
                new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent e)
                    {
                        if (notesScroller.isShowing())
                        {
                            // Stored as the distance from the bottom edge, which updateNotes later
                            // subtracts from the split's height.
                            lastNotesDividerPosition =
                                    notesSplit.getHeight() -
                                    notesSplit.getDividerLocation();
                        }
                    }
                });

        propertyEditor = new PropertyEditor(i18n);
        // A zero minimum lets the properties split shrink the editor freely when the divider is
        // dragged.
        propertyEditor.setMinimumSize(new Dimension(0, 0));

        // Table subclass whose tooltip lists the hovered file's problems, and only in mode 3.
        filesEditor = new FilesEditor(i18n)
        {
            private AgendaFile lastHoveredFile;
            private String cachedTip;
            
            public String getToolTipText(MouseEvent e)
            {
                if (agendaEditor.getMode() != 3)
                {
                    return null;
                }
                
                // rowAtPoint gives -1 below the last row or outside the table, which resets the
                // cache.
                int row = rowAtPoint(e.getPoint());
                
                if (row != -1)
                {
                    AgendaFile file = (AgendaFile)getModel().getValueAt(row, 0);
                    
                    // Rebuilds the problem text only when the pointer reaches a different file.
                    // Moving within one row therefore reuses the cached string instead of querying
                    // the validator on every mouse move.
                    if (lastHoveredFile != file)
                    {
                        lastHoveredFile = file;
                        // A null agenda limits the text to the file's own problems. true asks for
                        // the HTML-wrapped tooltip form.
                        cachedTip = problemNoteProvider.getProblemDescription(null, file, true);
                    }

                    return cachedTip;
                }
                
                lastHoveredFile = null;
                return null;
            }
        };
        
        filesEditor.setDragEnabled(true);
        filesEditor.setTransferHandler(new FilesEditorTransferHandler());
        // Publishes the table's selection and clears the agenda list. The flag keeps the agenda
        // list's listener from publishing that clear, and programmatic clears of this table are
        // skipped. Adjusting events are ignored so a mouse drag publishes only its final
        // selection.
        filesEditor.getSelectionModel().addListSelectionListener(
                new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        if (!clearingFilesEditor && !e.getValueIsAdjusting())
                        {
                            selectedItemsChanged(filesEditor.getSelectedFiles());
                            clearingAgendaEditor = true;
                            agendaEditor.clearSelection();
                            clearingAgendaEditor = false;
                        }
                    }
                });
        
        filesEditor.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                //
                // If the user is clicking on a file, forget about any node
                // selection.
                //

                if (agendaEditor.getSelectedIndex() != -1)
                {
                    // Pressing on a row that is already selected fires no selection event. So when
                    // the agenda list still has a selection, the table's selection is published
                    // here and the list is cleared.
                    selectedItemsChanged(filesEditor.getSelectedFiles());
                    clearingAgendaEditor = true;
                    agendaEditor.clearSelection();
                    clearingAgendaEditor = false;
                }

                //
                // Show the popup menu if requested.
                //

                //
                // Edit mode only.
                //

                if (e.isPopupTrigger() &&
                    (agendaEditor.getMode() == 3))
                {
                    popupTriggered(e);
                }
            }

            // isPopupTrigger is true on press on some platforms and on release on others, so both
            // handlers check it.
            public void mouseReleased(MouseEvent e)
            {
                //
                // Edit mode only.
                //

                if (e.isPopupTrigger() &&
                    (agendaEditor.getMode() == 3))
                {
                    popupTriggered(e);
                }
            }

            private void popupTriggered(MouseEvent e)
            {
                Point pt = e.getPoint();
                // The menu receives whatever selectedItems holds at that moment, which the press
                // handler has just updated.
                popup.show(selectedItems, filesEditor, pt.x, pt.y);
            }

            public void mouseClicked(MouseEvent e)
            {
                //
                // Edit the files on a double click.
                //

                FilesEditor ed = (FilesEditor)e.getSource();

                // Double clicks act only in mode 3; in other modes they do nothing here.
                if ((agendaEditor.getMode() == 3) &&
                    (e.getClickCount() == 2))
                {
                    bean.doEditFiles();
                }
            }
        });


		// One action key is shared by both lists, and both Delete and Backspace map to it. In the
		// table the action runs only in mode 3.
		String removeItemAction = "remove-item";
        InputMap imap = filesEditor.getInputMap(JComponent.WHEN_FOCUSED);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), removeItemAction);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), removeItemAction);
        filesEditor.getActionMap().put(removeItemAction, new AbstractAction(removeItemAction)
		{
			public void actionPerformed(ActionEvent e)
			{
				//
				// Edit mode only.
				//
				
				if (agendaEditor.getMode() == 3)
                {
					bean.doRemoveItem();
                }
			}
		});
        
        // The vertical bar is always shown, so the table's width does not change when rows start
        // to overflow.
        filesScroller = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                           JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        filesScroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
                                                                 BORDER_COLOR));
        // Viewport that never makes the view shorter than itself. Example: rows totalling 120
        // pixels in a 300-pixel viewport get a 300-pixel view, so the table, with its drop target
        // and mouse handling, covers the empty space below the last row.
        filesScroller.setViewport(new JViewport()
        {
            public void setViewSize(Dimension newSize)
            {
                Dimension s = getSize();
                
                //
                // Take at least as much room vertically as the size of the viewport.
                //
                
                if ((newSize != null) && (newSize.height < s.height))
                {
                    newSize = new Dimension(newSize.width, s.height);
                }
                
                super.setViewSize(newSize);
            }
        });
        
        filesScroller.setViewportView(filesEditor);
        filesScroller.setMinimumSize(new Dimension(0, 0));

        // List subclass that shows the hovered node's problems as a tooltip, only in mode 3,
        // caching the text per node as the files table does.
        agendaEditor = new AgendaEditor(createIconProvider())
        {
            private AgendaNode lastHoveredNode;
            private String cachedTip;
            
            public String getToolTipText(MouseEvent e)
            {
                if (agendaEditor.getMode() != 3)
                {
                    return null;
                }
                
                // locationToIndex returns the nearest row even below the last one, so -1 occurs
                // only for an empty list.
                int row = locationToIndex(e.getPoint());
                
                if (row != -1)
                {
                    AgendaNode node = (AgendaNode)getModel().getElementAt(row);
                    
                    if (lastHoveredNode != node)
                    {
                        lastHoveredNode = node;
                        // A null agenda limits the text to the node's own problems, returned in
                        // HTML form.
                        cachedTip = problemNoteProvider.getProblemDescription(null, node, true);
                    }

                    return cachedTip;
                }
                
                lastHoveredNode = null;
                return null;
            }
        };

        agendaEditor.setDragEnabled(true);
        agendaEditor.setTransferHandler(new AgendaEditorTransferHandler());

        imap = agendaEditor.getInputMap(JComponent.WHEN_FOCUSED);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), removeItemAction);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), removeItemAction);
        // Unlike the table's version, this action has no mode check of its own before calling
        // bean.doRemoveItem.
        agendaEditor.getActionMap().put(removeItemAction, new AbstractAction(removeItemAction)
        {
            public void actionPerformed(ActionEvent e)
            {
                bean.doRemoveItem();
            }
        });
        
        // Outside mode 3, selecting in the agenda list neither publishes a selection nor clears
        // the table. In those modes clicks are handled through the AgendaEditorListener below.
        agendaEditor.getSelectionModel().addListSelectionListener(
                new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        //
                        // Edit mode only.
                        //

                        if (!clearingAgendaEditor && !e.getValueIsAdjusting() &&
                            (agendaEditor.getMode() == 3))
                        {
                            // Same exclusive-selection step as the table's listener, with the
                            // roles swapped.
                            selectedItemsChanged(agendaEditor.getSelectedNodes());
                            clearingFilesEditor = true;
                            filesEditor.clearSelection();
                            clearingFilesEditor = false;
                        }
                    }
                });

        // Forwards clicks on a node, its status, its duration or the current-item indicator to the
        // bean, together with the agenda being shown.
        agendaEditor.addAgendaEditorListener(new AgendaEditorListener()
        {
            public void nodeStatusClicked(AgendaEditorEvent e)
            {
                Agenda ag = agendaEditor.getAgenda();
                AgendaNode node = e.getAgendaNode();
                
				// Holding the menu shortcut key (Ctrl, or Command on Macintosh) asks the bean to
				// toggle covered status for all nodes instead of one.
				boolean toggleAll =
					(e.getModifiers() &
					 Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;

                bean.doToggleCovered(ag, node, toggleAll);
            }

            public void nodeClicked(AgendaEditorEvent e)
            {
                Agenda ag = agendaEditor.getAgenda();
                AgendaNode node = e.getAgendaNode();

                bean.doNodeClick(ag, node);
            }

            public void nodeDurationClicked(AgendaEditorEvent e)
            {
                Agenda ag = agendaEditor.getAgenda();
                AgendaNode node = e.getAgendaNode();

                bean.doDurationClick(ag, node);
            }

            public void currentIndicatorMoved(AgendaEditorEvent e)
            {
                Agenda ag = agendaEditor.getAgenda();
                AgendaNode node = e.getAgendaNode();

                bean.doCurrentNode(ag, node);
            }

            public void nodeMoved(AgendaEditorEvent e)
            {
            }
        });
        
        agendaEditor.addKeyListener(new KeyAdapter()
        {
            //
            // Typing a letter or digit starts editing the selected item.
            //
            
            public void keyTyped(KeyEvent e)
            {
                // Action keys are skipped. Alt-modified keys are skipped except on Macintosh,
                // where they pass through to the letter test below.
                if (e.isActionKey() ||
                    ((Platform.getPlatform() != Platform.PLATFORM_MACINTOSH) &&
                     e.isAltDown()))
                {
                    return;
                }
                
                // The typed character becomes the first text of the edit, so typing a letter or
                // digit starts editing the selected item with that character. This needs no Ctrl
                // or Command modifier, mode 3, and an item in the property editor.
                char ch = e.getKeyChar();
                int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

                if (Character.isLetterOrDigit(ch) &&                 // letter or digit
                    ((e.getModifiers() & mask) == 0) &&        // no ctrl/cmd key
                    (agendaEditor.getMode() == 3) &&     // edit mode only
                    (propertyEditor.getItem()) != null)        // selected item exists
                {
                    propertyEditor.startEditing(String.valueOf(ch));
                }
            }
        });

        agendaEditor.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                //
                // If the user is clicking on a node, forget about any file
                // selection.
                //

                if (filesEditor.getSelectedRowCount() != 0)
                {
                    // Mirrors the table's press handler: pressing on an already selected node
                    // still clears the files table and publishes the node selection.
                    selectedItemsChanged(agendaEditor.getSelectedNodes());
                    clearingFilesEditor = true;
                    filesEditor.clearSelection();
                    clearingFilesEditor = false;
                }

                //
                // Show the popup menu if requested.
                //

                if (e.isPopupTrigger() &&
                    (agendaEditor.getMode() == 3))
                {
                    // Same press-or-release popup check as in the table, shown against the agenda
                    // list.
                    popupTriggered(e);
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger() &&
                    (agendaEditor.getMode() == 3))
                {
                    popupTriggered(e);
                }
            }

            private void popupTriggered(MouseEvent e)
            {
                Point pt = e.getPoint();
                popup.show(selectedItems, agendaEditor, pt.x, pt.y);
            }
        });

        // The vertical bar is always present, and there is never a horizontal one; long entries
        // must fit the width.
        agendaScroller = new JScrollPane(agendaEditor,
                                            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // The empty area below the last row takes the list's background instead of the viewport's
        // default.
        agendaScroller.getViewport().setBackground(agendaEditor.getBackground());

        // The content provider lets the validator ask whether a referenced file holds a named quiz
        // or screen. The note provider shares this validator's results.
        agendaValidator = new AgendaValidator(createContentProvider());
        problemNoteProvider = new ProblemNoteProvider(agendaValidator, i18n);

        notesField = new JTextArea();
        notesField.setEditable(false);
        notesField.setLineWrap(true);
        notesField.setWrapStyleWord(true);
        notesField.setTabSize(2);
        notesField.setMargin(new Insets(1, 4, 1, 4));

        // Scrolls vertically only when the wrapped notes are taller than the pane.
        notesScroller = new JScrollPane(notesField,
                                           JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                           JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        notesScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                                                                 BORDER_COLOR));
        notesScroller.setMinimumSize(new Dimension(0, 0));
        notesScroller.getViewport().setBackground(notesField.getBackground());

        // Assembly order: files over agenda, that pair left of the property editor, and all of it
        // above the notes pane.
        filesSplit.setTopComponent(filesScroller);
        filesSplit.setBottomComponent(agendaScroller);

        propertiesSplit.setLeftComponent(filesSplit);
        propertiesSplit.setRightComponent(propertyEditor);

        notesSplit.setTopComponent(propertiesSplit);
        notesSplit.setBottomComponent(notesScroller);

        add(notesSplit, BorderLayout.CENTER);

        // Created only after both lists exist. It receives the bean so its commands run through
        // the same paths as keyboard and drop edits.
        popup = new PopupMenu(bean, i18n);

        // Sets the initial layout, mode and validator attachment; no agenda is set yet at this
        // point.
        updateView();
    }

    /**
     * Delegates every icon lookup to the bean. It is used both for the on-screen list and for the
     * copy built for printing, so both draw the same icons.
     */
    private AgendaEditor.IconProvider createIconProvider()
    {
        return new AgendaEditor.IconProvider()
        {
            public Icon getIcon(AgendaItem item)
            {
                return bean.getIcon(item);
            }
        };
    }

    /**
     * Answers the validator's questions by loading the referenced file through the bean. Files
     * whose path lacks the matching suffix, and files that fail to load with IOException, give
     * false.
     */
    private AgendaValidator.EmbeddedContentProvider createContentProvider()
    {
        return new AgendaValidator.EmbeddedContentProvider()
        {
            public boolean fileContainsQuiz(AgendaFile file,
                                            String quizName)
            {
                String path = file.getPath();

                // The suffix test is case-sensitive and is the only check of file type. Quiz names
                // must match exactly.
                if (path.endsWith(".vcq"))
                {
                    try
                    {
                        Quiz qzs[] = bean.getQuizzes(new File(path));
                        
                        for (int i = 0; i < qzs.length; i++)
                        {
                            if (qzs[i].getName().equals(quizName))
                            {
                                return true;
                            }
                        }

                        return false;
                    }
                    catch (IOException ex)
                    {
                        return false;
                    }
                }

                return false;
            }
            
            public boolean fileContainsScreen(AgendaFile file,
                                              String screen)
            {
                String path = file.getPath();

                if (path.endsWith(".wbd") ||
                    path.endsWith(".wbp"))
                {
                    try
                    {
                        WhiteboardScreenNode root =
                                bean.getWhiteboard(new File(path));

                        // A name containing ":" is treated as a path, one token per level.
                        // Example: "Intro:2" becomes ["Intro", "2"]. A name without ":" is
                        // searched for at any depth.
                        if (screen.indexOf(":") != -1)
                        {
                            String[] toks = screen.split(":");

                            return findScreen(root, toks, 0);
                        }
                        else
                        {
                            return findScreen(root, screen);
                        }
                    }
                    catch (IOException ex)
                    {
                        return false;
                    }
                }

                return false;
            }

            // Depth-first search for one token. It first checks this node's children by name, then
            // treats the token as a child index at this level, then recurses into each child. So a
            // numeric token such as "3" matches at the first level visited that has at least four
            // children.
            private boolean findScreen(WhiteboardScreenNode node,
                                       String token)
            {
                for (int i = 0; i < node.getChildCount(); i++)
                {
                    WhiteboardScreenNode n = node
                            .getChild(i);

                    if (n.getName().equals(token))
                    {
                        return true;
                    }
                }
                
                try
                {
                    // A name that matched nothing may still be a child index.
                    int index = Integer.parseInt(token);
                    
                    if (index < node.getChildCount())
                    {
                        return true;
                    }
                }
                catch (NumberFormatException ex)
                {
                    //ignore
                }
                
                for (int i = 0; i < node.getChildCount(); i++)
                {
                    WhiteboardScreenNode n = node
                            .getChild(i);

                    if (findScreen(n, token))
                    {
                        return true;
                    }
                }
                
                return false;
            }

            // Matches tokens[position] at this level and the rest below it. The caller must pass a
            // position inside the array. The first child whose name matches is the only one
            // followed: if deeper tokens then fail, neither other same-named children nor the
            // index reading are tried. Example: ["Intro","2"] needs a child named Intro, then
            // under it a child named "2" or a child at index 2.
            private boolean findScreen(WhiteboardScreenNode node,
                                       String[] tokens, int position)
            {
                String tok = tokens[position];
                
                for (int i = 0; i < node.getChildCount(); i++)
                {
                    WhiteboardScreenNode n = node
                            .getChild(i);

                    if (n.getName().equals(tok))
                    {
                        if ((position + 1) < tokens.length)
                        {
                            return findScreen(n, tokens, position + 1);
                        }
                        else
                        {
                            return true;
                        }
                    }
                }
                
                try
                {
                    // Index fallback: a token that names no child is read as a child position, and
                    // the next level is searched under that child.
                    int index = Integer.parseInt(tok);
                    
                    if (index < node.getChildCount())
                    {
                        if ((position + 1) < tokens.length)
                        {
                            WhiteboardScreenNode n = node.getChild(index);
                            
                            return findScreen(n, tokens, position + 1);
                        }
                        else
                        {
                            return true;
                        }
                    }
                }
                catch (NumberFormatException ex)
                {
                    //ignore
                }
                
                return false;
            }
        };
    }

    /**
     * Returns null only while agendaEditor has not been built yet, so it is safe to call during
     * construction.
     */
    public Agenda getAgenda()
    {
        if (agendaEditor != null)
        {
            return agendaEditor.getAgenda();
        }

        return null;
    }

    /**
     * Switches the shown agenda. First it detaches this panel and the validator from the old
     * agenda. Then it gives the new agenda (which may be null) to all three editors, starts
     * monitoring it, and attaches listeners. updateView then recomputes the mode. Only after that
     * is the old agenda unloaded, when nothing here refers to it any more, and PROP_AGENDA fired.
     */
    public synchronized void setAgenda(Agenda agenda)
    {
        Agenda oldAgenda = agendaEditor.getAgenda();

        if (oldAgenda != null)
        {
            oldAgenda.removeAgendaListener(this);
            oldAgenda.removePropertyChangeListener(this);
            agendaValidator.stopMonitoring(oldAgenda);
            agendaValidator.removeAgendaValidatorListener(oldAgenda, problemNoteUpdater);
        }
        
        filesEditor.setAgenda(agenda);
        agendaEditor.setAgenda(agenda);
        propertyEditor.setAgenda(agenda);
                
        if (agenda != null)
        {
            agendaValidator.monitor(agenda);
            agendaValidator.addAgendaValidatorListener(agenda, problemNoteUpdater);
        }
        
        if (agenda != null)
        {
            //
            // Change the notes field contents only if the appearance matches the
            // new mode.
            //
            
            if (agendaEditor.getMode() != 3)
            {
                updateNotes(agenda.getCurrentNode());
            }

            agenda.addAgendaListener(this);
            agenda.addPropertyChangeListener(this);
        }

        updateView();

        if (oldAgenda != null)
        {
            // Unloading comes after the editors and listeners have moved off the old agenda.
            oldAgenda.unload();
        }

        // firePropertyChange sends nothing when the old and new values are the same non-null
        // object, so re-setting the current agenda fires no event.
        firePropertyChange(PROP_AGENDA, oldAgenda, agenda);
    }

    /**
     * Returns the stored array itself, not a copy, so callers should not modify it.
     */
    public AgendaItem[] getSelectedItems()
    {
        return selectedItems;
    }

    /**
     * The true argument scrolls the node into view. The selection listener publishes it only in
     * mode 3.
     */
    public void setSelectedNode(AgendaNode node)
    {
        agendaEditor.setSelectedValue(node, true);
    }

    /**
     * Stores the new selection and routes it. A single item goes to the property editor and to the
     * item notes. Null, empty or multiple items clear the property editor and show agenda-level
     * notes. PROP_SELECTED_ITEMS is fired last with the previous array.
     */
    private void selectedItemsChanged(AgendaItem[] selectedItems)
    {
        AgendaItem[] oldItems = this.selectedItems;

        this.selectedItems = selectedItems;

        if ((selectedItems != null) && (selectedItems.length == 1))
        {
            propertyEditor.setItem(selectedItems[0]);
            updateNotes(selectedItems[0]);
        }
        else
        {
            propertyEditor.setItem(null);
            updateNotes(agendaEditor.getAgenda(), null);
        }

        firePropertyChange(PROP_SELECTED_ITEMS, oldItems, selectedItems);
    }

    public void clearFileSelection()
    {
        // Runs the table's selection listener, which also publishes the change and clears the
        // agenda list.
        filesEditor.clearSelection();
    }

    public void clearNodeSelection()
    {
        // The list's selection listener reacts only in mode 3, so outside that mode selectedItems
        // is left as it was.
        agendaEditor.clearSelection();
    }

    public void requestFocusInAgenda()
    {
        agendaEditor.requestFocus();
    }

    public void requestFocusInFiles()
    {
        filesEditor.requestFocus();
    }

    /**
     * Loads divider positions, which take effect at the next layout, showEditor or notes reveal.
     * It also loads the colours, fonts and byte quotas, then subscribes this panel to each of
     * those settings. propertyChange later matches the settings by name suffix.
     */
    public void loadPreferences(Preferences preferences, String prefix)
    {
        lastFilesDividerPosition =
                AgendaPreferences.getFilesDividerPosition(prefix, preferences);
        lastNotesDividerPosition =
                AgendaPreferences.getNotesDividerPosition(prefix, preferences);
        lastPropertiesDividerPosition =
                AgendaPreferences.getPropertiesDividerPosition(prefix, preferences);

        agendaEditor.setCoveredNodeColor(
                AgendaPreferences.getCoveredNodeColor(prefix, preferences));
        agendaEditor.setActionHyperlinkColor(
                AgendaPreferences.getActionHyperlinkColor(prefix, preferences));
        agendaEditor.setTopicFont(
                AgendaPreferences.getTopicFont(prefix, preferences));
        agendaEditor.setActionFont(
                AgendaPreferences.getActionFont(prefix, preferences));
        agendaEditor.setTextFont(
                AgendaPreferences.getTextFont(prefix, preferences));
        
        noteFont = AgendaPreferences.getNoteFont(prefix, preferences);

        Color c = AgendaPreferences.getProblemColor(prefix, preferences);
        
        agendaEditor.setProblemColor(c, PROBLEM_COLOR_ALPHA);
        filesEditor.setProblemColor(c, PROBLEM_COLOR_ALPHA);
        // Problem colour is applied three ways: both lists get a real alpha, and the notes pane
        // gets an opaque colour blended toward white.
        notesProblemColor = fakeTransparentColor(c, PROBLEM_COLOR_ALPHA);

        // Quotas are stored in megabytes and converted here. Example: 50 becomes 52,428,800 bytes.
        // The product is an int, so values up to 2047 fit.
        final int MB = 1024 * 1024;
        
        agendaValidator.setTransferQuota(
                AgendaPreferences.getTransferQuota(prefix, preferences) * MB);
        agendaValidator.setMultimediaQuota(
                AgendaPreferences.getMultimediaQuota(prefix, preferences) * MB);
        agendaValidator.setWhiteboardQuota(
                AgendaPreferences.getWhiteboardQuota(prefix, preferences) * MB);
        
        // The keys registered here are the ones propertyChange handles by suffix. The two count
        // limits are only watched, not loaded.
        preferences.addSettingChangeListener(prefix + ".coveredNodeColor", this);
        preferences.addSettingChangeListener(prefix + ".actionHyperlinkColor", this);
        preferences.addSettingChangeListener(prefix + ".problemColor", this);
        preferences.addSettingChangeListener(prefix + ".topicFont", this);
        preferences.addSettingChangeListener(prefix + ".actionFont", this);
        preferences.addSettingChangeListener(prefix + ".textFont", this);
        preferences.addSettingChangeListener(prefix + ".noteFont", this);
        preferences.addSettingChangeListener(prefix + ".transferQuota", this);
        preferences.addSettingChangeListener(prefix + ".multimediaQuota", this);
        preferences.addSettingChangeListener(prefix + ".whiteboardQuota", this);
        preferences.addSettingChangeListener(prefix + ".maxTalkerCount", this);
        preferences.addSettingChangeListener(prefix + ".maxCameraCount", this);
    }

    /**
     * Writes only the three divider distances; the colours, fonts and quotas are read here but
     * never written.
     */
    public void savePreferences(Preferences preferences, String prefix)
    {
        AgendaPreferences.setFilesDividerPosition(prefix, preferences,
                                                  lastFilesDividerPosition);
        AgendaPreferences.setNotesDividerPosition(prefix, preferences,
                                                  lastNotesDividerPosition);
        AgendaPreferences.setPropertiesDividerPosition(prefix, preferences,
                                                       lastPropertiesDividerPosition);
    }

    /**
     * Lays out a separate copy of the agenda list, so the huge print height never touches the
     * on-screen list, and splits its rows into printed pages. Each page ends with the last row
     * that lies wholly inside the imageable height. The Book always has at least one page.
     */
    public Book getPrintingView(PageFormat format)
    {
        AgendaEditor ed = new AgendaEditor(createIconProvider());
        ed.setMode(agendaEditor.getMode());
        ed.setPrintedAgenda(agendaEditor.getAgenda());
        ed.setCoveredNodeIcon(agendaEditor.getCoveredNodeIcon());
        ed.setCurrentNodeIcon(agendaEditor.getCurrentNodeIcon());
        ed.setCoveredNodeColor(agendaEditor.getCoveredNodeColor());
        ed.setTopicFont(agendaEditor.getTopicFont());
        ed.setActionFont(agendaEditor.getActionFont());
        ed.setTextFont(agendaEditor.getTextFont());
        ed.setIndentSize(agendaEditor.getIndentSize());
        ed.setDurationVisible(agendaEditor.isDurationVisible());
        // Sets the page's imageable width and an unbounded height, so every row is laid out in one
        // tall column and each row's bounds give its offset in that column.
        ed.setSize((int)format.getImageableWidth(), Integer.MAX_VALUE);
        // Makes the off-screen list displayable so cell bounds can be computed without showing it.
        ed.addNotify();

        Book bk = new Book();

        int h = (int)format.getImageableHeight();
        int startRow = 0;

        while (true)
        {
            // Bounds come back null once startRow passes the last row, which ends the loop.
            Rectangle b = ed.getCellBounds(startRow, startRow);

            if (b == null)
            {
                break;
            }

            // Finds the row under the page's last pixel. Example with 90-pixel rows and a
            // 700-pixel page: from row 0 the point y=699 lands in row 7 (630 to 719).
            int endRow = ed.locationToIndex(new Point(0, b.y + h - 1));
            // The list gives the nearest row, also for a point below its last row: none is cut.
            Rectangle cut = endRow == -1 ? null : ed.getCellBounds(endRow, endRow);
            // If even the nearest row ends above the page bottom, the rest of the list fits; -1
            // tells the page to print through the end.
            if (cut != null && cut.y + cut.height <= b.y + h - 1)
            {
                endRow = -1;
            }
            
            // The row under the last pixel may be partly off the page, so the page stops one row
            // earlier. In the example, row 7 becomes 6, the page holds rows 0 to 6, and the next
            // page starts at row 7.
            if (endRow > startRow)
            {
                endRow--;
            }
            else if ((endRow == startRow) && (endRow == ed.getModel().getSize() - 1))
            {
                endRow = -1;
            }
            
            bk.append(new PrintedAgendaPage(ed, startRow, endRow), format);
            
            if (endRow == -1)
            {
                break;
            }

            startRow = endRow + 1;
        }
        
        // An empty list produces no pages in the loop. A page with start -1 then draws nothing, so
        // the result still has one page.
        if (bk.getNumberOfPages() == 0)
        {
            bk.append(new PrintedAgendaPage(ed, -1, -1), format);
        }
        
        return bk;
    }
    
    /**
     * Handles three sources. Preference keys are matched by suffix, whatever the prefix.
     * "moderator" comes from the bean and "modified" from the current agenda. Colours that fail to
     * parse are ignored, while fonts are passed on even when they parse to null.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();

        if (prop.endsWith(".coveredNodeColor"))
        {
            Color c = Preferences.colorValue(e.getNewValue(), null);
            
            if (c != null)
            {
                agendaEditor.setCoveredNodeColor(c);
            }
        }
        else if (prop.endsWith(".actionHyperlinkColor"))
        {
            Color c = Preferences.colorValue(e.getNewValue(), null);
            
            if (c != null)
            {
                agendaEditor.setActionHyperlinkColor(c);
            }
        }
        else if (prop.endsWith(".problemColor"))
        {
            Color c = Preferences.colorValue(e.getNewValue(), null);
            
            if (c != null)
            {
                agendaEditor.setProblemColor(c, PROBLEM_COLOR_ALPHA);
                filesEditor.setProblemColor(c, PROBLEM_COLOR_ALPHA);
                notesProblemColor = fakeTransparentColor(c, PROBLEM_COLOR_ALPHA);
                
                // Outside mode 3 the new tint reaches the notes pane only the next time showEditor
                // runs.
                if (agendaEditor.getMode() == 3)
                {
                    notesField.setBackground(notesProblemColor);
                }
            }
        }
        else if (prop.endsWith(".topicFont"))
        {
            Font f = Preferences.fontValue(e.getNewValue(), null);
            agendaEditor.setTopicFont(f);
        }
        else if (prop.endsWith(".actionFont"))
        {
            Font f = Preferences.fontValue(e.getNewValue(), null);
            agendaEditor.setActionFont(f);
        }
        else if (prop.endsWith(".textFont"))
        {
            Font f = Preferences.fontValue(e.getNewValue(), null);
            agendaEditor.setTextFont(f);
        }
        else if (prop.endsWith(".noteFont"))
        {
            noteFont = Preferences.fontValue(e.getNewValue(), null);
            
            // In mode 3 the notes pane shows problem text in PROBLEM_FONT, so the new note font
            // waits for the viewer layout.
            if (agendaEditor.getMode() != 3)
            {
                notesField.setFont(noteFont);
            }
        }
        else if (prop.endsWith(".transferQuota"))
        {
            // A value that cannot be read as an integer becomes 0 megabytes.
            int size = Preferences.integerValue(e.getNewValue(), 0);
            agendaValidator.setTransferQuota(size * 1024 * 1024);
        }
        else if (prop.endsWith(".multimediaQuota"))
        {
            int size = Preferences.integerValue(e.getNewValue(), 0);
            agendaValidator.setMultimediaQuota(size * 1024 * 1024);
        }
        else if (prop.endsWith(".whiteboardQuota"))
        {
            int size = Preferences.integerValue(e.getNewValue(), 0);
            agendaValidator.setWhiteboardQuota(size * 1024 * 1024);
        }
        else if (prop.endsWith(".maxTalkerCount"))
        {
            // The new limit is not read here; the validator rechecks every integer limit of
            // commands of this class.
            agendaValidator.recheckIntegerLimits(SetMaximumTalkersCommand.class);
        }
        else if (prop.endsWith(".maxCameraCount"))
        {
            agendaValidator.recheckIntegerLimits(SetMaximumCamerasCommand.class);
        }
        else if (prop.equals("moderator"))
        {
            // A moderator change can change chair status, so the layout and mode are recomputed
            // first, and the notes are then refreshed for the current node outside mode 3.
            updateView();
            
            Agenda ag = getAgenda();
            
            if ((ag != null) && (agendaEditor.getMode() != 3))
            {
                updateNotes(ag.getCurrentNode());
            }
        }
        else if (prop.equals("modified"))
        {
            // Comes from the agenda's property listener, attached in setAgenda.
            bean.updateWindowModified();
        }
    }
    
    /**
     * Makes two decisions. The layout is the editor when offline and not in playback, and the
     * viewer otherwise. The mode needs this client to be the agenda's editor, and then goes to 3
     * when offline with the agenda inactive, or 2 when offline with it active or online with it
     * active. Every other case gets 1. The validator is attached only in mode 3, so problem tints
     * appear only there.
     */
    private void updateView()
    {
        Agenda ag = getAgenda();
        
        if (!bean.isOnline() && !bean.getClient().isPlayback())
        {
            //
            // Always editable in offline mode.
            //
            
            showEditor();
        }
        else
        {
            if (bean.isOnline())
            {
            }
            
            // In the viewer layout only the chair sees the files pane.
            showViewer(bean.isChair());
        }
        
        revalidate();
        repaint();

        if ((ag != null) && bean.isMe(ag.getEditor()) &&
            (!bean.isOnline() || library.isActiveAgenda(ag)))
        {
            if (!library.isActiveAgenda(ag) && !bean.isOnline())
            {
                agendaEditor.setMode(3);
            }
            else
            {
                agendaEditor.setMode(2);
            }
        }
        else
        {
            agendaEditor.setMode(1);
        }

        // Durations are shown to the chair or when offline; only the chair can expand actions.
        agendaEditor.setDurationVisible(bean.isChair() || !bean.isOnline());
        agendaEditor.setActionExpandable(bean.isChair());

        if (agendaEditor.getMode() == 3)
        {
            filesEditor.setValidator(agendaValidator);
            agendaEditor.setValidator(agendaValidator);
        }
        else
        {
            filesEditor.setValidator(null);
            agendaEditor.setValidator(null);
        }
    }

    /**
     * Hides the property editor and its divider. The files pane is visible only for the chair,
     * with its divider at 0 so the pane starts collapsed but can be dragged open. The agenda
     * list's border draws a top line only when files can appear and a bottom line only when notes
     * are showing. Finally the list's selection is cleared.
     */
    private void showViewer(boolean chair)
    {
        propertyEditor.setVisible(false);
        propertiesSplit.setDividerSize(0);

        if (chair)
        {
            filesScroller.setVisible(true);
            filesSplit.setDividerSize(defaultDividerSize);
            // Location 0 falls under the 5-pixel collapse threshold, so when the pane is showing
            // the files split listener also clears the file selection.
            filesSplit.setDividerLocation(0);
        }
        else
        {
            filesScroller.setVisible(false);
            filesSplit.setDividerSize(0);
        }
        
        int bottom = notesScroller.isVisible() ? 1 : 0;
        int top = chair ? 1 : 0;
        
        agendaScroller.setBorder(BorderFactory.createMatteBorder(top, 0, bottom, 0,
                                                                 BORDER_COLOR));
        // Notes use the tooltip background and the preference font in this layout.
        notesField.setBackground(UIManager.getColor("ToolTip.background"));
        notesField.setFont(noteFont);
        
        agendaEditor.clearSelection();
    }

    /**
     * Shows the property editor and the files pane and restores both dividers from their saved
     * distances. Before the first layout the width is 0 and the computed location is negative; the
     * reshape override in the constructor places the divider again once a width exists.
     */
    private void showEditor()
    {
        propertyEditor.setVisible(true);
        propertiesSplit.setDividerSize(defaultDividerSize);
        propertiesSplit.setDividerLocation(propertiesSplit.getWidth() -
                                           lastPropertiesDividerPosition);

        filesScroller.setVisible(true);
        filesSplit.setDividerSize(defaultDividerSize);
        filesSplit.setDividerLocation(lastFilesDividerPosition);
        
        int bottom = notesScroller.isVisible() ? 1 : 0;
        agendaScroller.setBorder(BorderFactory.createMatteBorder(1, 0, bottom, 0,
                                                                 BORDER_COLOR));
        
        // The problem-tinted background and PROBLEM_FONT mark the notes pane as problem text in
        // this layout.
        notesField.setBackground(notesProblemColor);
        notesField.setFont(PROBLEM_FONT);
        
        revalidate();
        repaint();
    }
    
    /**
     * Derives the agenda from the item's parent. A null item therefore yields a null agenda and,
     * in mode 3, empty text, which collapses the pane.
     */
    private void updateNotes(AgendaItem item)
    {
        Agenda ag = null;
        
        if (item != null)
        {
            ag = item.getParentAgenda();
        }
        
        updateNotes(ag, item);
    }
    
    /**
     * Picks the text by mode. Mode 2 shows the note of a topic or action, and other item types get
     * none. Mode 3 shows the plain problem description. Mode 1 shows nothing. Non-empty text
     * reveals the pane at its saved height, and empty text hides it. Visibility and divider only
     * change on a transition, so repeated calls do not reset a divider the user moved.
     */
    private void updateNotes(Agenda agenda, AgendaItem item)
    {
        String text = null;
        
        switch (agendaEditor.getMode())
        {
            case 2:
                if (item instanceof AgendaTopic)
                {
                    text = ((AgendaTopic)item).getNote();
                }
                else if (item instanceof AgendaAction)
                {
                    text = ((AgendaAction)item).getNote();
                }
                
                break;
            
            case 3:
                text = problemNoteProvider.getProblemDescription(agenda, item, false);
                break;
        }
        
        if ((text != null) && (text.length() != 0))
        {
            notesField.setText(text);
            
            if (!notesScroller.isVisible())
            {
                notesScroller.setVisible(true);
                
                // With notes visible the agenda list gets both top and bottom lines.
                agendaScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0,
                                                                         BORDER_COLOR));
                
                //
                // Restore the last divider location.
                //
                
                notesSplit.setDividerSize(defaultDividerSize);
                // Example: a split 600 high with a saved distance of 150 puts the divider at 450.
                notesSplit.setDividerLocation(notesSplit.getHeight() -
                                              lastNotesDividerPosition);
                
                revalidate();
                repaint();
            }
        }
        else
        {
            notesField.setText(null);
            
            if (notesScroller.isVisible())
            {
                notesScroller.setVisible(false);
                
                agendaScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                                                                         BORDER_COLOR));
                
                //
                // Collapse the notes pane.
                //
                
                notesSplit.setDividerSize(0);
                // Pushing the divider to the full height gives the top component all the space.
                notesSplit.setDividerLocation(notesSplit.getHeight());
                
                revalidate();
                repaint();
            }
        }
    }
    
    /**
     * Keeps the RGB of the colour and replaces its alpha with the given value, from 0 to 255.
     */
    static Color getTransparentColor(Color color, int alpha)
    {
        return new Color(color.getRed(), color.getGreen(),
                         color.getBlue(), alpha);
    }
    
    /**
     * Returns an opaque colour that approximates the given colour drawn at this alpha over white.
     * Each channel becomes 255 - (1 - c/255) * alpha, so results stay between 255-alpha and 255.
     * Example with alpha 64: pure red gives (255,191,191), and a grey channel of 128 gives 224,
     * close to the 223 of a true blend.
     */
    static Color fakeTransparentColor(Color color, int alpha)
    {
        Color bg = Color.WHITE;
        
        int vals[] = new int[] { color.getRed(), color.getGreen(), color.getBlue() };
        int bgVals[] = new int[] { bg.getRed(), bg.getGreen(), bg.getBlue() };
        
        for (int i = 0; i < vals.length; i++)
        {
            //
            // Approximate the color drawn with the given alpha over a white
            // background.
            //
            
            vals[i] = 255 - (int)((1 - (double)vals[i] / bgVals[i]) * alpha);
        }
        
        return new Color(vals[0], vals[1], vals[2]);
    }
    
    /**
     * A change of active agenda can move the list between modes 2 and 3 or to mode 1.
     */
    public void agendaActivated(AgendaLibraryEvent e)
    {
        updateView();
    }

    public void agendaDeactivated(AgendaLibraryEvent e)
    {
        updateView();
    }

    public void agendaAdded(AgendaLibraryEvent e)
    {
    }

    public void agendaRemoved(AgendaLibraryEvent e)
    {
    }
    
    public void agendaAutoloaded(AgendaLibraryEvent e)
    {
    }

    /**
     * A new editor changes who may edit, so the mode is recomputed. The notes are then refreshed
     * for the current node, even when a different item is selected.
     */
    public void editorChanged(AgendaEvent e)
    {
        updateView();
        
        Agenda ag = e.getAgenda();
        updateNotes(ag.getCurrentNode());
    }
    
    public void agendaPropertyChanged(AgendaEvent e)
    {
        String prop = e.getProperty();
        
        // The current item moved, so the notes follow it; in mode 1 they collapse.
        if (prop.equals("currentitem"))
        {
            Agenda ag = e.getAgenda();
            updateNotes(ag.getCurrentNode());
        }
        else if (prop.equals("filename"))
        {
            bean.updateWindowTitle();
        }
    }
    
    public void itemAdded(AgendaEvent e)
    {
    }

    public void itemRemoved(AgendaEvent e)
    {
    }

    public void itemPropertyChanged(AgendaEvent e)
    {
    }
    
    public void timerStarted(AgendaEvent e)
    {
    }

    public void timerStopped(AgendaEvent e)
    {
    }
    
    public void transferAdded(AgendaEvent e)
    {
    }
    
    public void transferRemoved(AgendaEvent e)
    {
    }
    
    /**
     * Only changes to this client's own entry affect the layout; other clients are ignored.
     */
    public void onAddClient(ClientEvent e)
    {
        if (e.isMe())
        {
            updateView();
        }
    }

    public void onRemoveClient(ClientEvent e)
    {
        if (e.isMe())
        {
            updateView();
        }
    }
    
    /**
     * One printed page of the shared off-screen list. It covers rows startRow to endRow, where
     * endRow -1 means through the last row and startRow -1 means a blank page.
     */
    private static class PrintedAgendaPage implements Printable
    {
        private AgendaEditor editor;
        
        private int startRow;
        private int endRow;
        
        public PrintedAgendaPage(AgendaEditor editor, int startRow, int endRow)
        {
            this.editor = editor;
            this.startRow = startRow;
            this.endRow = endRow;
        }
        
        /**
         * Double buffering is turned off while painting so the list paints straight into the
         * printer graphics, and it is turned back on afterwards. The graphics are moved to the
         * imageable origin and shifted up by the first row's top. Example: with 90-pixel rows,
         * rows 7 to 13 shift by -630 and clip from 630 with height 1260 - 630 = 630.
         */
        public int print(Graphics g, PageFormat format, int pageIndex)
                          throws PrinterException
        {
            RepaintManager mgr = RepaintManager.currentManager(editor);
            mgr.setDoubleBufferingEnabled(false);
            
            if (startRow >= 0)
            {
                g.translate((int)format.getImageableX(),
                            (int)format.getImageableY());
                
                Point pt1 = editor.indexToLocation(startRow);
                g.translate(0, -pt1.y);
                
                Rectangle oldClip = g.getClipBounds();
                
                if (endRow != -1)
                {
                    // The row after endRow marks the clip's bottom, so only whole rows of this
                    // page are painted.
                    Point pt2 = editor.indexToLocation(endRow + 1);
                    g.clipRect(0, pt1.y, (int)format.getImageableWidth(), pt2.y - pt1.y);
                }
                
                editor.paint(g);
                // The previous clip is restored so later drawing on this graphics is not limited
                // to the rows.
                g.setClip(oldClip);
            }
            
            mgr.setDoubleBufferingEnabled(true);
            
            // The Book decides the page count, so each page object reports that it exists.
            return PAGE_EXISTS;
        }
    }

    /**
     * Custom, invisible splitter UI component.
     */

    private static class SplitterUI extends BasicSplitPaneUI
    {
        /**
         * Only the divider's painting and border are suppressed; it keeps its size and drag
         * handling. That is why the show methods hide dividers by setting their size to 0.
         */
        public BasicSplitPaneDivider createDefaultDivider()
        {
            return new BasicSplitPaneDivider(this)
            {
                public void setBorder(Border border)
                {
                    //empty
                }

                public void paint(Graphics g)
                {
                    //empty
                }
            };
        }
    }

    /**
     * Paints the divider in the property editor's background with a grey line on its left edge, so
     * it reads as that editor's border.
     */
    private static class PropertySplitterUI extends BasicSplitPaneUI
    {
        public BasicSplitPaneDivider createDefaultDivider()
        {
            return new BasicSplitPaneDivider(this)
            {
                public void paint(Graphics g)
                {
                    Dimension s = getSize();

                    g.setColor(PropertyEditor.BACKGROUND_COLOR);
                    g.fillRect(0, 0, s.width, s.height);

                    g.setColor(Color.GRAY);
                    g.drawLine(0, 0, 0, s.height);
                }
            };
        }
    }

    /**
     * Keeps the flavors a subclass accepts and records whether the last export was a drag or a
     * clipboard export. Subclass exportDone methods remove originals only for a clipboard move.
     */
    private abstract class AbstractTransferHandler extends TransferHandler
    {
        private ArrayList flavors = new ArrayList();
        private boolean dragAction;

        protected void addFlavor(DataFlavor flavor)
        {
            flavors.add(flavor);
        }

        public boolean canImport(JComponent component, DataFlavor[] flavors)
        {
            return hasKnownFlavor(flavors);
        }

        /**
         * True when any offered flavor equals any registered one. Registration order does not
         * matter here.
         */
        protected boolean hasKnownFlavor(DataFlavor[] flavors)
        {
            synchronized (flavors)
            {
                for(int fIdx = 0; fIdx < flavors.length; fIdx++)
                {
                    Iterator itr = this.flavors.iterator();

                    while(itr.hasNext())
                    {
                        DataFlavor myFlv = (DataFlavor)itr.next();

                        if (flavors[fIdx].equals(myFlv))
                        {
                            return true;
                        }
                    }
                }

                return false;
            }
        }

        public void exportAsDrag(JComponent component, InputEvent e, int action)
        {
            // Set before the drag starts, so exportDone sees the flag for this export.
            dragAction = true;
            super.exportAsDrag(component, e, action);
        }

        public void exportToClipboard(JComponent component,
                                      Clipboard clipboard,
                                      int action)
        throws IllegalStateException
        {
            // Cleared before the clipboard export, since exportDone runs from inside the super
            // call.
            dragAction = false;
            super.exportToClipboard(component, clipboard, action);
        }

        protected boolean isDragAction()
        {
            return dragAction;
        }
    }

    /**
     * Transfer handler used with the AgendaEditor.
     */
    
    private class AgendaEditorTransferHandler extends AbstractTransferHandler
    {
        /**
         * Component that started the current export, used to tell a drop back onto the same list
         * (a move) from a drop that came from elsewhere.
         */
        private JComponent initiator;
        /**
         * Top-level nodes of the current export after descendants are pruned. It is null when no
         * export from this handler is running.
         */
        private ArrayList transferedNodes;
        
        public AgendaEditorTransferHandler()
        {
            addFlavor(commandFlavor);
            addFlavor(agendaFileListFlavor);
            addFlavor(agendaNodeListFlavor);
            addFlavor(DataFlavor.javaFileListFlavor);

            // The URI-list flavor is accepted only for these two operating-system codes.
            if ((Platform.getOS() == 212) ||
                (Platform.getOS() == 211))
            {
                addFlavor(uriListFlavor);
            }
        }

        /**
         * Drops are refused outside mode 3, whatever the flavor.
         */
        public boolean canImport(JComponent component, DataFlavor[] flavors)
        {
            //
            // Editing insertions only.
            //
            
            if (agendaEditor.getMode() == 3)
            {
                return hasKnownFlavor(flavors);
            }
            else
            {
                return false;
            }
        }

        /**
         * Tries flavors in a fixed order: command, agenda files, agenda nodes, Java file list, URI
         * list; only the first supported one is used. The two file-list branches keep regular
         * files only, dropping directories, and add them at the node under the pointer. It returns
         * false when nothing was added, on a refused self-drop, or when a flavor read fails.
         */
        public boolean importData(JComponent component, Transferable transferable)
        {
            try
            {
                ArrayList validFiles = new ArrayList();

                if (transferable.isDataFlavorSupported(commandFlavor))
                {
                    CommandSelection data =
                        (CommandSelection)transferable.getTransferData(commandFlavor);

                    bean.doAddAction(data.getCommandInterface());
                    return true;
                }
                else if (transferable.isDataFlavorSupported(agendaFileListFlavor))
                {
                    AgendaFileSelection data =
                        (AgendaFileSelection)transferable.getTransferData(agendaFileListFlavor);

                    AgendaFile[] files = data.getFiles();

                    // An empty file selection falls through to the shared file step with no files,
                    // which returns false.
                    if (files.length > 0)
                    {
                        for (int i = 0; i < files.length; i++)
                        {
                            bean.doAddFileActions(files[i],
                                                  agendaEditor.getDragHoveredNode());
                        }

                        return true;
                    }
                }
                else if (transferable.isDataFlavorSupported(agendaNodeListFlavor))
                {
                    AgendaNodeSelection data =
                        (AgendaNodeSelection)transferable.getTransferData(agendaNodeListFlavor);

                    AgendaNode[] nodes = data.getNodes();

                    if (nodes.length > 0)
                    {
                        AgendaNode sel = (AgendaNode)agendaEditor.getSelectedValue();

                        //
                        // Can't transfer selected nodes to selected or child nodes.
                        //

                        AgendaNode first = null;
                        
                        if (transferedNodes != null)
                        {
                            first = (AgendaNode)transferedNodes.get(0);
                        }
                        
                        // The drop is refused when the first exported node is the list's selected
                        // node or an ancestor of it. Only that first node is checked. With no
                        // selection, or when no export from this handler is running, the copy
                        // always proceeds.
                        if ((sel == null) || (first == null) ||
                            ((first != sel) && !first.isAncestorOf(sel)))
                        {
                            //
                            // Add copies of the transferred nodes.
                            //

                            for (int i = 0; i < nodes.length; i++)
                            {
                                // These are the clones made by AgendaNodeSelection, so adding them
                                // never reuses the original nodes. Node types other than topic,
                                // action and text are skipped.
                                AgendaNode n = nodes[i];

                                if (n instanceof AgendaTopic)
                                {
                                    bean.doAddTopic((AgendaTopic)n);
                                }
                                else if (n instanceof AgendaAction)
                                {
                                    bean.doAddAction((AgendaAction)n);
                                }
                                else if (n instanceof AgendaText)
                                {
                                    bean.doAddText((AgendaText)n);
                                }
                            }

                            //
                            // Nodes dropped on the editor they came from are
                            // moved.
                            //

                            if ((initiator == component) && (transferedNodes != null))
                            {
                                bean.doRemoveItems((AgendaNode[])transferedNodes.toArray(new AgendaNode[0]));
                            }

                            return true;
                        }
                    }
                }
                else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                {
                    // Under the standard Java file-list flavor the list elements are File objects.
                    List list = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    
                    Iterator itr = list.iterator();
                    
                    while (itr.hasNext())
                    {
                        File f = (File)itr.next();

                        if (f.isFile())
                        {
                            validFiles.add(f);
                        }
                    }
                }
                else if (transferable.isDataFlavorSupported(uriListFlavor))
                {
                    List list = uriListFlavor.getTransferFiles(transferable);
                    
                    Iterator itr = list.iterator();
                    
                    while (itr.hasNext())
                    {
                        File f = (File)itr.next();

                        if (f.isFile())
                        {
                            validFiles.add(f);
                        }
                    }
                }

                File[] files = (File[])validFiles.toArray(new File[0]);

                if (files.length > 0)
                {
                    // The node under the pointer during the drag is passed as the insertion point.
                    bean.doAddFiles(files, agendaEditor.getDragHoveredNode());
                    return true;
                }
            }
            catch (UnsupportedFlavorException ex)
            {
            }
            catch (IOException ex)
            {
            }
            
            return false;
        }

        /**
         * Outside mode 3 the list offers no actions, which disables dragging and copy or cut from
         * it.
         */
        public int getSourceActions(JComponent component)
        {
            if (agendaEditor.getMode() == 3)
            {
                return COPY_OR_MOVE;
            }
            else
            {
                return NONE;
            }
        }

        /**
         * Records the initiator and prunes descendants, so a parent and child selected together
         * travel once, inside the parent. Each kept node goes both into transferedNodes, for the
         * self-drop check and later removal, and into the transferable.
         */
        protected Transferable createTransferable(JComponent component)
        {
            initiator = component;
            transferedNodes = new ArrayList();

            AgendaNodeTransferable t = new AgendaNodeTransferable();

            AgendaNode[] nodes = agendaEditor.getSelectedNodes();
            List list = AgendaBean.pruneDescendants(nodes);

            //
            // Keep track of dragged nodes for data export if needed.
            //

            Iterator itr = list.iterator();

            while (itr.hasNext())
            {
                AgendaNode n = (AgendaNode)itr.next();
                transferedNodes.add(n);
                t.addNode(n);
            }

            return t;
        }

        protected void exportDone(JComponent component,
                                  Transferable transferable,
                                  int action)
        {
            //
            // Remove nodes if needed.
            //

            if (!isDragAction() && ((action & MOVE) != 0) &&
                (transferedNodes != null))
            {
                bean.doRemoveItems((AgendaNode[])transferedNodes.toArray(new AgendaNode[0]));
            }

            // Clears the export state, so a later drop from another source is not mistaken for a
            // self-drop.
            initiator = null;
            transferedNodes = null;
        }
    }

    /**
     * Transfer handler used with the FilesEditor.
     */
    
    private class FilesEditorTransferHandler extends AbstractTransferHandler
    {
        /**
         * Files of the current export, or null between exports.
         */
        private ArrayList transferedFiles;
        
        public FilesEditorTransferHandler()
        {
            addFlavor(DataFlavor.javaFileListFlavor);
            // Unlike the agenda list's handler, this handler registers the URI-list flavor on
            // every operating system.
            addFlavor(uriListFlavor);
        }

        public boolean canImport(JComponent component, DataFlavor[] flavors)
        {
            //
            // Editing insertions only.
            //
            
            if (agendaEditor.getMode() == 3)
            {
                return hasKnownFlavor(flavors);
            }
            else
            {
                return false;
            }
        }

        /**
         * Accepts only file lists. Regular files are kept and added through the bean with no
         * insertion point; directories and empty drops return false.
         */
        public boolean importData(JComponent component, Transferable transferable)
        {
            try
            {
                ArrayList validFiles = new ArrayList();

                if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                {
                    List list = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
                    
                    Iterator itr = list.iterator();
                    
                    while (itr.hasNext())
                    {
                        File f = (File)itr.next();

                        if (f.isFile())
                        {
                            validFiles.add(f);
                        }
                    }
                }
                else if (transferable.isDataFlavorSupported(uriListFlavor))
                {
                    List list = uriListFlavor.getTransferFiles(transferable);
                    
                    Iterator itr = list.iterator();
                    
                    while (itr.hasNext())
                    {
                        File f = (File)itr.next();

                        if (f.isFile())
                        {
                            validFiles.add(f);
                        }
                    }
                }

                File[] files = (File[])validFiles.toArray(new File[0]);

                if (files.length == 0)
                {
                    return false;
                }

                bean.doAddFiles(files);
                return true;
            }
            catch (UnsupportedFlavorException ex)
            {
            }
            catch (IOException ex)
            {
            }

            return false;
        }

        public int getSourceActions(JComponent component)
        {
            //
            // Edit mode only.
            //
            
            if (agendaEditor.getMode() == 3)
            {
                // Only copying is offered from the table, in mode 3.
                return COPY;
            }
            else
            {
                return NONE;
            }
        }

        /**
         * Copies the table's selection, in selection order, into both the export record and the
         * transferable.
         */
        protected Transferable createTransferable(JComponent component)
        {
            //
            // Build the list of dragged files.
            //
            
            transferedFiles = new ArrayList();
            AgendaFileTransferable t = new AgendaFileTransferable();

            AgendaFile[] files = filesEditor.getSelectedFiles();
            
            for (int i = 0; i < files.length; i++)
            {
                AgendaFile f = files[i];
                
                transferedFiles.add(f);
                t.addFile(f);
            }
            
            return t;
        }


        /**
         * Switches off the table's own drop target during the drag, so files cannot be dropped
         * back onto the table they came from. exportDone switches it on again. The drop target
         * exists because setTransferHandler installs one.
         */
        public void exportAsDrag(JComponent component,
                                 InputEvent e,
                                 int action)
        {
            //
            // Temporarily deactivate the drop target on the source component.
            //

            component.getDropTarget().setActive(false);
            super.exportAsDrag(component, e, action);
        }

        protected void exportDone(JComponent component,
                                  Transferable transferable,
                                  int action)
        {
            //
            // Reactivate the drop target on the source component.
            //

            component.getDropTarget().setActive(true);

            //
            // Remove files if needed.
            //
            
            if (!isDragAction() &&
                ((action & MOVE) != 0) &&
                (transferedFiles != null))
            {
                // Runs only for a clipboard export whose action includes MOVE.
                bean.doRemoveItems((AgendaFile[])transferedFiles.toArray(new AgendaFile[0]));
            }
            
            transferedFiles = null;
        }
    }

    /**
     * AgendaFile transferable object.
     */
    
    private class AgendaFileTransferable implements Transferable
    {
        /**
         * Built once per export, listed from richest to plainest, which is the preference order
         * drop targets see.
         */
        private DataFlavor[] flavors;
        private ArrayList agendaFiles = new ArrayList();

        public AgendaFileTransferable()
        {
            ArrayList list = new ArrayList();
            
            list.add(agendaFileListFlavor);
            list.add(DataFlavor.javaFileListFlavor);

            if ((Platform.getOS() == 212) ||
                (Platform.getOS() == 211))
            {
                list.add(uriListFlavor);
            }
            
            list.add(DataFlavor.plainTextFlavor);
            list.add(DataFlavor.stringFlavor);

            // The URI-list entry is included only for the same two operating-system codes as in
            // the agenda list's handler.
            flavors = (DataFlavor[])list.toArray(new DataFlavor[0]);
        }

        public void addFile(AgendaFile file)
        {
            agendaFiles.add(file);
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            // Returns a copy so callers cannot change the flavors this object answers for.
            return flavors.clone();
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavors[i].equals(flavor))
                {
                    return true;
                }
            }
            
            return false;
        }

        /**
         * Produces each form on demand. The agenda form reuses the AgendaFile objects themselves.
         * File and URI forms keep only paths that exist, so missing files are silently dropped and
         * the list may be empty. Text forms join file names with newlines. An unknown flavor or an
         * unsupported charset ends in UnsupportedFlavorException.
         */
        public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException
        {
            if (flavor.equals(agendaFileListFlavor))
            {
                AgendaFileSelection data = new AgendaFileSelection();
                
                Iterator itr = agendaFiles.iterator();
                
                while (itr.hasNext())
                {
                    data.addFile((AgendaFile)itr.next());
                }
                
                return data;
            }
            else if (flavor.equals(DataFlavor.javaFileListFlavor))
            {
                ArrayList data = new ArrayList();
                
                Iterator itr = agendaFiles.iterator();
                
                while (itr.hasNext())
                {
                    AgendaFile file = (AgendaFile)itr.next();
                    File f = new File(file.getPath());

                    if (f.exists())
                    {
                        data.add(f);
                    }
                }

                return data;
            }
            else if (flavor.equals(uriListFlavor))
            {
                ArrayList list = new ArrayList();
                
                Iterator itr = agendaFiles.iterator();
                
                while (itr.hasNext())
                {
                    AgendaFile file = (AgendaFile)itr.next();
                    File f = new File(file.getPath());

                    if (f.exists())
                    {
                        list.add(f);
                    }
                }
                
                return uriListFlavor.setTransferFiles(list);
            }
            else if (flavor.equals(DataFlavor.stringFlavor) ||
                     flavor.equals(DataFlavor.plainTextFlavor))
            {
                StringBuffer b = new StringBuffer();
                Iterator itr = agendaFiles.iterator();
                
                while (itr.hasNext())
                {
                    AgendaFile file = (AgendaFile)itr.next();

                    if (b.length() != 0)
                    {
                        b.append("\n");
                    }

                    b.append(file.getName());
                }

                if (flavor.equals(DataFlavor.stringFlavor))
                {
                    return b.toString();
                }
                else
                {
                    try
                    {
                        // The plain-text form is bytes in the charset named by the flavor, wrapped
                        // as a stream.
                        String charset = flavor.getParameter("charset").trim();
                        
                        return new ByteArrayInputStream(b.toString().getBytes(charset));
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                    }
                }
            }
            
            throw new UnsupportedFlavorException(flavor);
        }
    }

    /**
     * AgendaNode transferable object.
     */

    private class AgendaNodeTransferable implements Transferable
    {
        /**
         * Offers only the node-list and text forms; nodes cannot be dropped as files.
         */
        private DataFlavor[] flavors;
        private ArrayList agendaNodes = new ArrayList();

        public AgendaNodeTransferable()
        {
            flavors = new DataFlavor[] { agendaNodeListFlavor,
                                         DataFlavor.plainTextFlavor,
                                         DataFlavor.stringFlavor };
        }

        public void addNode(AgendaNode node)
        {
            agendaNodes.add(node);
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return flavors.clone();
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavors[i].equals(flavor))
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * The node form builds a selection that clones each node as it is added. The text forms
         * render each node as an indented outline.
         */
        public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException
        {
            if (flavor.equals(agendaNodeListFlavor))
            {
                AgendaNodeSelection data = new AgendaNodeSelection();

                Iterator itr = agendaNodes.iterator();

                while (itr.hasNext())
                {
                    data.addNode((AgendaNode)itr.next());
                }

                return data;
            }
            else if (flavor.equals(DataFlavor.stringFlavor) ||
                     flavor.equals(DataFlavor.plainTextFlavor))
            {
                StringBuffer b = new StringBuffer();
                Iterator itr = agendaNodes.iterator();

                while (itr.hasNext())
                {
                    AgendaNode node = (AgendaNode)itr.next();

                    appendNode(b, node, 0);
                }

                if (flavor.equals(DataFlavor.stringFlavor))
                {
                    return b.toString();
                }
                else
                {
                    try
                    {
                        String charset = flavor.getParameter("charset").trim();

                        return new ByteArrayInputStream(b.toString().getBytes(charset));
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                    }
                }
            }

            throw new UnsupportedFlavorException(flavor);
        }

        /**
         * Writes the node on its own line, indented by one tab per level, then recurses into a
         * topic's nodes or an action's sub-actions. Example: topic "Intro" holding action "Play"
         * gives "Intro" followed by a line "\tPlay". A newline goes before every entry except the
         * first in the buffer, across top-level nodes too.
         */
        private void appendNode(StringBuffer buffer, AgendaNode node, int level)
        {
            if (buffer.length() != 0)
            {
                buffer.append("\n");
            }

            for (int i = 0; i < level; i++)
            {
                buffer.append("\t");
            }

            if (node instanceof  AgendaTopic)
            {
                buffer.append(((AgendaTopic)node).getName());
            }
            else if (node instanceof AgendaAction)
            {
                buffer.append(((AgendaAction)node).getDescription());
            }
            else if (node instanceof AgendaText)
            {
                buffer.append(((AgendaText)node).getText());
            }

            if (node instanceof AgendaTopic)
            {
                AgendaTopic top = (AgendaTopic)node;

                for (int i = 0; i < top.getNodeCount(); i++)
                {
                    appendNode(buffer, top.getNode(i), level + 1);
                }
            }
            else if (node instanceof AgendaAction)
            {
                AgendaAction act = (AgendaAction)node;

                for (int i = 0; i < act.getActionCount(); i++)
                {
                    appendNode(buffer, act.getAction(i), level + 1);
                }
            }
        }
    }

    //
    // Internal classes storing data during a copy/drag & drop transfer.
    //

    static class CommandSelection implements Serializable
    {
        /**
         * Holds the command interface Class that a drop turns into a new action.
         */
        private Class commandInterface;

        public CommandSelection(Class commandInterface)
        {
            this.commandInterface = commandInterface;
        }

        public Class getCommandInterface()
        {
            return commandInterface;
        }
    }

    static class AgendaFileSelection implements Serializable
    {
        private ArrayList files = new ArrayList();

        public void addFile(AgendaFile file)
        {
            files.add(file);
        }

        /**
         * Returns a new array on every call, in the order the files were added.
         */
        public AgendaFile[] getFiles()
        {
            return (AgendaFile[])files.toArray(new AgendaFile[0]);
        }
    }

    static class AgendaNodeSelection implements Serializable
    {
        private ArrayList nodes = new ArrayList();

        /**
         * Stores a clone so the transferred data does not share nodes with the agenda. A node
         * whose clone fails is silently left out.
         */
        public void addNode(AgendaNode node)
        {
            try
            {
                nodes.add((AgendaNode)node.clone());
            }
            catch (CloneNotSupportedException ex)
            {
            }
        }

        public AgendaNode[] getNodes()
        {
            return (AgendaNode[])nodes.toArray(new AgendaNode[0]);
        }
    }

    /**
     * Turns the validator's problem events into localized text. The same text serves the notes
     * pane as plain text and the lists' tooltips as wrapped HTML.
     */
    private static class ProblemNoteProvider
    {
        private AgendaValidator validator;
        private I18n i18n;
        
        public ProblemNoteProvider(AgendaValidator validator, I18n i18n)
        {
            this.validator = validator;
            this.i18n = i18n;
        }
        
        /**
         * Uses the item's problems, and falls back to the agenda's problems only when the
         * validator returns null for the item. Messages are separated by a blank line, and a
         * suggestion follows its message after a space. Problem types with no case below, or with
         * missing action or parameter information, produce no message and are skipped.
         */
        public String getProblemDescription(Agenda agenda, AgendaItem item, boolean asToolTip)
        {
            StringBuffer b = new StringBuffer();
            AgendaValidatorEvent[] probs = null;
            
            if (item != null)
            {
                probs = validator.getProblems(item);
            }
            
            if ((probs == null) && (agenda != null))
            {
                probs = validator.getProblems(agenda);
            }
            
            if (probs != null)
            {
                for (int i = 0; i < probs.length; i++)
                {
                    AgendaValidatorEvent prob = probs[i];

                    // The cast requires every reported problem item to be an AgendaExecutable or
                    // null.
                    AgendaExecutable exe =
                            (AgendaExecutable)prob.getItem();

                    Object culprit = prob.getCulprit();

                    String msg = null;
                    String sugg = null;
                    int problemType = prob.getProblem();
                    
                    switch (problemType)
                    {
                        case AgendaValidatorEvent.TYPE_QUOTA_EXCEEDED:
                            // Here the culprit is the command Class; its action's display name
                            // fills the message.
                            if (culprit instanceof Class)
                            {
                                ActionInfo a = getActionInfo((Class)culprit);
                            
                                if (a != null)
                                {
                                    msg = i18n.getString(StringsProperties.EDITORPANEL_QUOTAEXCEEDEDPROBLEM,
                                                        new Object[] {a.getDisplayName()});
                                }
                            }
                            
                            break;
                        
                        case AgendaValidatorEvent.TYPE_COMMAND_NOT_SPECIFIED:
                            msg = i18n.getString(StringsProperties.EDITORPANEL_COMMANDNOTSPECIFIEDPROBLEM,
                                            new Object[] {AgendaUtils.getShortItemName(exe)});
                            break;

                        // The culprit string is placed in the message next to the item's short
                        // name.
                        case AgendaValidatorEvent.TYPE_COMMAND_INVALID:
                            if (culprit instanceof String)
                            {
                                msg = i18n.getString(StringsProperties.EDITORPANEL_COMMANDINVALIDPROBLEM,
                                                            new Object[] {AgendaUtils.getShortItemName(exe), (String)culprit});
                            }

                            break;

                        // In this and the following parameter cases the culprit names a parameter
                        // of the item's action. The message needs both the action info and that
                        // parameter, and most cases add the parameter's current value. The
                        // suggestion comes from the parameter for this problem type.
                        case AgendaValidatorEvent.TYPE_PARAMETER_NOT_SPECIFIED:
                        {
                            ActionInfo a = getActionInfo(exe);

                            if ((a != null) && (culprit instanceof String))
                            {
                                ActionParameter p = a.getParameter((String)culprit);

                                if (p != null)
                                {
                                    msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERNOTSPECIFIEDPROBLEM,
                                                         new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName()});
                                    sugg = p.getProblemSuggestion(problemType);
                                }
                            }

                            break;
                        }

                        case AgendaValidatorEvent.TYPE_PARAMETER_INVALID:
                        {
                            ActionInfo a = getActionInfo(exe);

                            if ((a != null) && (culprit instanceof String))
                            {
                                ActionParameter p = a.getParameter((String)culprit);

                                if (p != null)
                                {
                                    msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERINVALIDPROBLEM,
                                                         new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName()});
                                    sugg = p.getProblemSuggestion(problemType);
                                }
                            }

                            break;
                        }

                        case AgendaValidatorEvent.TYPE_PARAMETER_FILE_INVALID:
                        {
                            ActionInfo a = getActionInfo(exe);

                            if ((a != null) && (culprit instanceof String))
                            {
                                ActionParameter p = a.getParameter((String)culprit);
                                
                                if (p != null)
                                {
                                    msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERFILEINVALIDPROBLEM,
                                                         new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName(),
                                                                       exe.getCommandParameter((String)culprit)});
                                    sugg = p.getProblemSuggestion(problemType);
                                }
                            }

                            break;
                        }

                        case AgendaValidatorEvent.TYPE_PARAMETER_URL_INVALID:
                        {
                            ActionInfo a = getActionInfo(exe);

                            if ((a != null) && (culprit instanceof String))
                            {
                                ActionParameter p = a.getParameter((String)culprit);

                                if (p != null)
                                {
                                    msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERURLINVALIDPROBLEM,
                                                         new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName(),
                                                                       exe.getCommandParameter((String)culprit)});
                                    sugg = p.getProblemSuggestion(problemType);
                                }
                            }

                            break;
                        }

                        case AgendaValidatorEvent.TYPE_PARAMETER_FILE_TYPE_INVALID:
                        {
                            ActionInfo a = getActionInfo(exe);

                            if ((a != null) && (culprit instanceof String))
                            {
                                ActionParameter p = a.getParameter((String)culprit);

                                if (p != null)
                                {
                                    msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERFILETYPEINVALIDPROBLEM,
                                                         new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName(),
                                                                       exe.getCommandParameter((String)culprit)});
                                    sugg = p.getProblemSuggestion(problemType);
                                }
                            }

                            break;
                        }

                        case AgendaValidatorEvent.TYPE_PARAMETER_PHONE_NUMBER_INVALID:
                        {
                            ActionInfo a = getActionInfo(exe);

                            if ((a != null) && (culprit instanceof String))
                            {
                                ActionParameter p = a.getParameter((String)culprit);

                                if (p != null)
                                {
                                    msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERPHONENUMBERINVALIDPROBLEM,
                                                         new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName(),
                                                                       exe.getCommandParameter((String)culprit)});
                                    sugg = p.getProblemSuggestion(problemType);
                                }
                            }

                            break;
                        }

                        case AgendaValidatorEvent.TYPE_PARAMETER_PHONE_SIP_INVALID:
                        {
                            ActionInfo a = getActionInfo(exe);

                            if ((a != null) && (culprit instanceof String))
                            {
                                ActionParameter p = a.getParameter((String)culprit);

                                if (p != null)
                                {
                                    msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERPHONESIPINVALIDPROBLEM,
                                                         new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName(),
                                                                       exe.getCommandParameter((String)culprit)});
                                    sugg = p.getProblemSuggestion(problemType);
                                }
                            }

                            break;
                        }

                        case AgendaValidatorEvent.TYPE_PARAMETER_PHONE_PIN_INVALID:
                        {
                            ActionInfo a = getActionInfo(exe);

                            if ((a != null) && (culprit instanceof String))
                            {
                                ActionParameter p = a.getParameter((String)culprit);

                                if (p != null)
                                {
                                    msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERPHONEPININVALIDPROBLEM,
                                                         new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName(),
                                                                       exe.getCommandParameter((String)culprit)});
                                    sugg = p.getProblemSuggestion(problemType);
                                }
                            }

                            break;
                        }

                        case AgendaValidatorEvent.TYPE_PARAMETER_INTEGER_INVALID:
                        case AgendaValidatorEvent.TYPE_PARAMETER_INTEGER_TOO_SMALL:
                        case AgendaValidatorEvent.TYPE_PARAMETER_INTEGER_TOO_LARGE:
                        {
                            ActionInfo a = getActionInfo(exe);

                            if ((a != null) && (culprit instanceof String))
                            {
                                ActionParameter p = a.getParameter((String)culprit);

                                if (p != null)
                                {
                                    // The too-small message also shows the parameter's minimum,
                                    // and the too-large one its maximum.
                                    switch (problemType)
                                    {
                                        case AgendaValidatorEvent.TYPE_PARAMETER_INTEGER_INVALID:
                                            msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERINTEGERINVALIDPROBLEM,
                                                                 new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName(),
                                                                               exe.getCommandParameter((String)culprit)});
                                            break;

                                        case AgendaValidatorEvent.TYPE_PARAMETER_INTEGER_TOO_SMALL:
                                            msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERINTEGERTOOSMALLPROBLEM,
                                                                 new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName(),
                                                                               exe.getCommandParameter((String)culprit), String.valueOf(p.getMinimumValue())});
                                            break;

                                        // The outer case limits this switch to three types, so
                                        // default only handles too-large.
                                        default:
                                            msg = i18n.getString(StringsProperties.EDITORPANEL_PARAMETERINTEGERTOOLARGEPROBLEM,
                                                                 new Object[] {AgendaUtils.getShortItemName(exe), p.getDisplayName(),
                                                                               exe.getCommandParameter((String)culprit), String.valueOf(p.getMaximumValue())});
                                            break;
                                    }
                                    
                                    sugg = p.getProblemSuggestion(problemType);
                                }
                            }

                            break;
                        }

                        // Lists the action's dependencies, one "\t- name" line each. Problem type
                        // 41 selects dependency kind 3, and any other type selects kind 1. A null
                        // culprit gives the not-enabled message; an executable culprit gives the
                        // disabled-by message naming it; any other culprit gives no message.
                        case AgendaValidatorEvent.TYPE_ITEM_DISABLED:
                        case AgendaValidatorEvent.TYPE_ITEM_DEACTIVATED:
                        {
                            StringBuffer list = new StringBuffer();
                            ActionInfo a = getActionInfo(exe);

                            if (a != null)
                            {
                                ActionDependency[] deps;
                                
                                if (problemType == 41)
                                {
                                    deps = a.getDependencies(3);
                                }
                                else
                                {
                                    deps = a.getDependencies(1);
                                }
                                
                                for (int j = 0; j < deps.length; j++)
                                {
                                    if (list.length() != 0)
                                    {
                                        list.append("\n");
                                    }
                                    list.append("\t- ");
                                    list.append(getActionInfo(deps[j].getOtherCommand()).getDisplayName());
                                }
                            }
                            
                            if (culprit == null)
                            {
                                msg = i18n.getString(StringsProperties.EDITORPANEL_ITEMNOTENABLEDPROBLEM,
                                                     new Object[] {AgendaUtils.getShortItemName(exe),
                                                            list.toString()});
                            }
                            else if (culprit instanceof AgendaExecutable)
                            {
                                msg = i18n.getString(StringsProperties.EDITORPANEL_ITEMDISABLEDPROBLEM,
                                                     new Object[] {AgendaUtils.getShortItemName(exe),
                                                            AgendaUtils.getShortItemName((AgendaExecutable)culprit),
                                                            list.toString()});
                            }
                            
                            break;
                        }

                        // Uses only the item's short name.
                        case 43:
                            msg = i18n.getString(StringsProperties.EDITORPANEL_FILENOTLOADEDPROBLEM,
                                                 new Object[] {AgendaUtils.getShortItemName(exe)});
                            break;
                    }
                    
                    // Empty messages are dropped, so they never leave a stray blank line.
                    if ((msg != null) && (msg.length() != 0))
                    {
                        if (b.length() != 0)
                        {
                            b.append("\n\n");
                        }
                        
                        b.append(msg);
                        
                        if ((sugg != null) && (sugg.length() != 0))
                        {
                            b.append(' ');
                            b.append(sugg);
                        }
                    }
                }
            }
            
            String desc = b.toString();
            
            // Only non-empty text is wrapped in HTML; an empty description comes back as an empty
            // string.
            if (asToolTip && (desc.length() != 0))
            {
                return formatToolTip(desc);
            }
            else
            {
                return desc;
            }
        }
        
        /**
         * Looks up action info by the item's command name. A null or empty name returns null,
         * which the cases above treat as missing information.
         */
        private ActionInfo getActionInfo(AgendaExecutable executable)
        {
            String cmd = executable.getCommandName();
            
            if ((cmd != null) && (cmd.length() != 0))
            {
                return Actions.getAction(cmd);
            }
            else
            {
                return null;
            }
        }
        
        /**
         * Looks up action info by the fully qualified name of the command class.
         */
        private ActionInfo getActionInfo(Class commandInterface)
        {
            return Actions.getAction(commandInterface.getName());
        }
        
        /**
         * Greedy word wrap at 400 pixels, measured with the tooltip font, then HTML with <br>
         * breaks. Example: if "aaa bbb" fits and "aaa bbb ccc" does not, the line ends at the last
         * fitting boundary, 8. It is written trimmed as "aaa bbb", and "ccc" becomes the last
         * line. A newline ends a line at once, so the blank line between messages survives as two
         * breaks.
         */
        private String formatToolTip(String text)
        {
            final int WIDTH = 400;
            
            StringBuffer b = new StringBuffer();
            
            FontMetrics fm = Toolkit.getDefaultToolkit()
                    .getFontMetrics(UIManager.getFont("ToolTip.font"));

            BreakIterator itr = BreakIterator.getWordInstance();
            itr.setText(text);
            
            int lineStart = 0;
            int previousBoundary = -1;
            
            for (int bnd = itr.next(); bnd != BreakIterator.DONE; bnd = itr.next())
            {
                String line = text.substring(lineStart, bnd);
                boolean hasNewLine = line.endsWith("\n");
                
                if (!hasNewLine && (fm.stringWidth(line) <= WIDTH))
                {
                    previousBoundary = bnd;
                }
                else
                {
                    if (b.length() != 0)
                    {
                        b.append("\n");
                    }
                    
                    // A segment that never fit, or one that ends in a newline, is written whole up
                    // to this boundary. Otherwise the line ends at the last boundary that still
                    // fit.
                    if ((hasNewLine) || (previousBoundary == -1))
                    {
                        b.append(text.substring(lineStart, bnd).trim());
                        lineStart = bnd;
                    }
                    else
                    {
                        b.append(text.substring(lineStart, previousBoundary).trim());
                        lineStart = previousBoundary;
                    }
                    
                    previousBoundary = -1;
                }
            }
            
            // When more than one character remains after lineStart, the rest is appended as the
            // final line.
            if (lineStart < (text.length() - 1))
            {
                if (b.length() != 0)
                {
                    b.append("\n");
                }
                
                b.append(text.substring(lineStart));
            }
            
            // Swing renders tooltip text that starts with <html> as HTML, so the newlines become
            // <br> tags to keep the breaks.
            return "<html>" + b.toString().replaceAll("\n", "<br>") + "</html>";
        }
    }
}
