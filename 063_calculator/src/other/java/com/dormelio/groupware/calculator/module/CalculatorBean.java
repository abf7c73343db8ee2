package com.dormelio.groupware.calculator.module;

import com.dormelio.compatibility.CFrame;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.calculator.CalculatorContext;
import com.dormelio.groupware.calculator.CalculatorProtocol;
import com.dormelio.groupware.calculator.CoordPair;
import com.dormelio.groupware.calculator.CoordSpace;
import com.dormelio.groupware.calculator.Function;
import com.dormelio.groupware.calculator.LocalCalculatorContext;
import com.dormelio.groupware.calculator.SharedCalculatorContext;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This panel presents the user with a two dimensional graph. The user is able
 * to zoom in and out, move, and add tracing points to the graph.  They also
 * have the option of solving functions manually.  Their configuration
 * functions are also presented to the user so they can be modified.<P>
 *
 * The default context used initially is a local context. The other
 * option is the shared context.
 */
@SuppressWarnings("serial")
public class CalculatorBean extends ApplicationBean implements PropertyChangeListener,
        ChannelListener {
    /**
     * Used to retrieve I18n properties
     */
    I18n i18n = new I18n(this);
    JPanel controlPanel = new JPanel();
    BorderLayout mainLayout = new BorderLayout();
    BorderLayout controlLayout = new BorderLayout();
    FlowLayout toolBarLayout = new FlowLayout();
    JPanel toolBar = new JPanel();
    JPanel rangeBar = new JPanel();
    GridLayout rangeLayout = new GridLayout();
    JPanel xRange = new JPanel();
    GridLayout xRangeLayout = new GridLayout();
    JPanel yRange = new JPanel();
    GridLayout yRangeLayout = new GridLayout();
    Border border1;
    TitledBorder titledBorder1;
    Border border2;
    TitledBorder titledBorder2;
    JTextField xMax = new JTextField();
    JTextField xMin = new JTextField();
    JTextField yMax = new JTextField();
    JTextField yMin = new JTextField();
    JToggleButton zoomOut = new JToggleButton();
    JToggleButton zoomIn = new JToggleButton();
    JToggleButton move = new JToggleButton();
    JToggleButton showPoint = new JToggleButton();
    /**
     * Group used for display mode buttons
     */
    ButtonGroup displayModeGroup = new ButtonGroup();
    Border border3;
    JPanel formulaPanel = new JPanel();
    HistoryInputField f1 = new HistoryInputField();
    HistoryInputField f2 = new HistoryInputField();
    Graph graph = new Graph();
    /**
     * Flag indicating whether the mouse is being dragged.
     */
    boolean dragging = false;
    /**
     * The point that the mouse was pressed on prior to a drag.
     */
    Point dragPoint = null;
    /**
     * The model coordinate point that the mouse was pressed on prior to a drag.
     */
    CoordPair dragCoords = null;
    JComboBox grid = new JComboBox();

    // some local variables for control
    /**
     * Icon for zoom in tool
     */
    ImageIcon zoomInIcon = null;
    /**
     * Icon for zoom out tool
     */
    ImageIcon zoomOutIcon = null;
    /**
     * Icon for point trace tool
     */
    ImageIcon crosshairIcon = null;
    /**
     * Icon for move tool
     */
    ImageIcon moveIcon = null;
    /**
     * Icon for menu button
     */
    ImageIcon menuIcon = null;
    JPanel f1panel = new JPanel();
    JPanel f2panel = new JPanel();
    JLabel f1Label = new JLabel();
    JLabel f2Label = new JLabel();
    GridBagLayout f1Layout = new GridBagLayout();
    GridBagLayout f2Layout = new GridBagLayout();
    JButton solve1 = new JButton();
    JButton solve2 = new JButton();
    GridLayout formulaLayout = new GridLayout();
    JComboBox selectContext = new JComboBox();
    Border border5;
    /**
     * Cursor used for move mode
     */
    Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    /**
     * Cursor used for most work
     */
    Cursor pointCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    /**
     * Cursor used for zoom in
     */
    Cursor zoomInCursor;
    /**
     * Cursor used for zoom out
     */
    Cursor zoomOutCursor;
    Action action;

    /**
     * Button used for menu window;
     */
    JButton menuButton = new JButton();

    /**
     * Menu to show when menu button is clicked;
     */
    JPopupMenu menu = new CPopupMenu();

    JCheckBoxMenuItem lock = null;

    JMenuItem center = new CMenuItem(i18n.getString("CalculatorBean.centerGraphMenu"));

    JMenuItem stdLayout = new CMenuItem(i18n.getString("CalculatorBean.dftAreaMenu"));

    /**
     * Flag used to avoid cycles in update events for the function expressions.
     */
    boolean recursive = false;

    /**
     * A local context used for unshared drawing
     */
    LocalCalculatorContext lContext = new LocalCalculatorContext();

    /**
     * A shared context used by Jinx instances
     */
    SharedCalculatorContext sContext = null;

    /**
     * The current context being used for drawing
     */
    CalculatorContext context = lContext;

    /**
     * Flag used when updating the UI so the grid selection doesn't update the model
     */
    volatile boolean dontUpdateModel = false;

    /**
     * Flag used to note if the function fields have changed.  If they have, the
     * function expressions are processed on the action, otherwise they are ignored.
     */
    boolean field1Validated = false;
    boolean field2Validated = false;

    /**
     * Constructor
     */
    public CalculatorBean() {
        // Any exception during setup is logged rather than thrown, so the bean may be shown only
        // partly built.
        try {
            jbInit();
            /*
             * Hook up a bunch of event handlers. These will keep the UI in sync as
             * the user works.
             */
            lContext.addPropertyChangeListener("coordSpace", this);
            lContext.addPropertyChangeListener("function", this);
            lContext.addPropertyChangeListener("gridSpacing", this);
            lContext.addPropertyChangeListener("writable", this);

            updateRanges();
            // these next few lines will force the component to be a square shape
            Dimension ps = getPreferredSize();
            setSize(ps);
            doLayout();
            Dimension gs = graph.getSize();
            // Height is added so the graph becomes square. With a preferred size of 300 by 400 and
            // a graph laid out at 300 by 250, the preferred height becomes 450 and the centre
            // graph gains the extra 50.
            setPreferredSize(new Dimension(ps.width, ps.height + (gs.width - gs.height)));
        }
        catch (Exception e) {
            Debug.exception(this, "CalculatorBean", e, true);
        }
    }

    /**
     * The shared context is created before the base setClient call, which receives it. It is
     * connected only after that call, to the channel and client list used from then on.
     */
    public void setClient(Client theClient) {
        sContext = new SharedCalculatorContext();
        setClient(theClient, new CalculatorProtocol(), this, sContext, this);
        sContext.connect(getChannel(), clients);

        // Chair and moderator label changes arrive from the client list. propertyChange tells them
        // apart from model events by their source.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("Label.Moderator", this);

        try {
            sContext.addPropertyChangeListener("coordSpace", this);
            sContext.addPropertyChangeListener("function", this);
            sContext.addPropertyChangeListener("gridSpacing", this);
            sContext.addPropertyChangeListener("writable", this);

            updateRanges();
        }
        catch (Exception e) {
            Debug.exception(this, "setClient", e, true);
        }
    }

    /**
     * Initializes the UI components.
     *
     * @throws Exception any exception thrown during initialization
     */

    private void jbInit() throws Exception {
        Dimension csize = Compatibility.getBestCursorSize(32, 32);

        zoomInIcon = i18n.getIcon("CalculatorBean.zoomInIcon");
        zoomOutIcon = i18n.getIcon("CalculatorBean.zoomOutIcon");
        crosshairIcon = i18n.getIcon("CalculatorBean.crosshairIcon");
        moveIcon = i18n.getIcon("CalculatorBean.moveIcon");
        menuIcon = i18n.getIcon("CalculatorBean.menuIcon");

        // Custom zoom cursors are built only when the platform's best cursor size is exactly 32 by
        // 32. Otherwise both zoom tools fall back to the crosshair.
        if (csize.width == 32 && csize.height == 32) {
            Point hotspot = new Point(
                    i18n.getInt("CalculatorBean.zoomInCursor.x"),
                    i18n.getInt("CalculatorBean.zoomInCursor.y"));
            ImageIcon cursorIcon = i18n.getIcon("CalculatorBean.zoomInCursorIcon");
            zoomInCursor = Compatibility.createCustomCursor(cursorIcon.getImage(),
                    hotspot, i18n.getString("CalculatorBean.zoomIn"));

            hotspot = new Point(
                    i18n.getInt("CalculatorBean.zoomOutCursor.x"),
                    i18n.getInt("CalculatorBean.zoomOutCursor.y"));
            cursorIcon = i18n.getIcon("CalculatorBean.zoomOutCursorIcon");
            zoomOutCursor = Compatibility.createCustomCursor(cursorIcon.getImage(),
                    hotspot, i18n.getString("CalculatorBean.zoomOut"));
        }
        else {
            zoomInCursor = pointCursor;
            zoomOutCursor = pointCursor;
        }

        graph.setCursor(pointCursor);
        graph.setToolTipText(i18n.getString("Graph.toolTip", new Double(0.0),
                new Double(0.0)));

        // The menu text includes the moderator label, and propertyChange rewrites it whenever
        // "Label.Moderator" changes.
        lock = new CCheckBoxMenuItem(i18n.getString("CalculatorBean.followInstructorMenu",
                LabelProps.get(clients, "Label.Moderator")));

        border1 = BorderFactory.createEtchedBorder(Color.white,
                new Color(148, 145, 140));
        titledBorder1 = new TitledBorder(border1,
                i18n.getString("CalculatorBean.xRange"));
        border2 = BorderFactory.createEtchedBorder(Color.white,
                new Color(148, 145, 140));
        titledBorder2 = new TitledBorder(border2,
                i18n.getString("CalculatorBean.yRange"));
        border3 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
                Color.white,
                Color.white, new Color(178, 178, 178),
                new Color(124, 124, 124));

        mainLayout.setVgap(6);
        this.setLayout(mainLayout);
        controlLayout.setVgap(6);
        controlPanel.setLayout(controlLayout);
        rangeBar.setLayout(rangeLayout);
        rangeLayout.setColumns(2);
        rangeLayout.setHgap(6);
        xRangeLayout.setHgap(6);
        yRangeLayout.setHgap(6);
        xRange.setLayout(xRangeLayout);
        yRange.setLayout(yRangeLayout);
        xRange.setBorder(BorderFactory.createCompoundBorder(titledBorder1,
                BorderFactory.createEmptyBorder(0, 4, 4, 4)));
        yRange.setBorder(BorderFactory.createCompoundBorder(titledBorder2,
                BorderFactory.createEmptyBorder(0, 4, 4, 4)));
        xMax.setToolTipText(i18n.getString("CalculatorBean.maxXTip"));
        xMax.setText(Graph.coordToString(5.0));
        xMax.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                range_actionPerformed(e);
            }
        });
        xRangeLayout.setColumns(2);
        xMin.setToolTipText(i18n.getString("CalculatorBean.minXTip"));
        xMin.setText(Graph.coordToString(-5.0));
        xMin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                range_actionPerformed(e);
            }
        });
        yMax.setToolTipText(i18n.getString("CalculatorBean.maxYTip"));
        yMax.setText(Graph.coordToString(5.0));
        yMax.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                range_actionPerformed(e);
            }
        });
        yMin.setToolTipText(i18n.getString("CalculatorBean.minYTip"));
        yMin.setText(Graph.coordToString(-5.0));
        yMin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                range_actionPerformed(e);
            }
        });
        zoomOut.setIcon(zoomOutIcon);
        normalizeMargin(zoomOut);

        zoomOut.setToolTipText(i18n.getString("CalculatorBean.zoomOutTip"));
        zoomOut.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                zoomOut_itemStateChanged(e);
            }
        });

        zoomIn.setIcon(zoomInIcon);
        normalizeMargin(zoomIn);

        zoomIn.setToolTipText(i18n.getString("CalculatorBean.zoomInTip"));
        zoomIn.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                zoomIn_itemStateChanged(e);
            }
        });

        move.setIcon(moveIcon);
        normalizeMargin(move);

        move.setToolTipText(i18n.getString("CalculatorBean.moveTip"));
        move.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                move_itemStateChanged(e);
            }
        });

        showPoint.setIcon(crosshairIcon);
        normalizeMargin(showPoint);

        showPoint.setToolTipText(i18n.getString("CalculatorBean.selectTip"));
        showPoint.setSelected(true);
        showPoint.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                showPoint_itemStateChanged(e);
            }
        });

        menuButton.setToolTipText(i18n.getString("CalculatorBean.menuTip"));
        menuButton.setIcon(menuIcon);
        normalizeMargin(menuButton);

        menuButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // show the popup menu on the menu button
                menu.show(menuButton, 0, menuButton.getHeight());
            }
        });

        // The item stays disabled until updateAccessControl finds this user is chair with the
        // channel up.
        lock.setEnabled(false);
        lock.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                lock_itemStateChanged(e);
            }
        });

        center.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                CoordSpace spc = context.getCoordSpace();
                // The span of each axis is kept and the view is centred on the origin. If
                // getXRange gives 6, x runs from -3 to 3.
                spc = new CoordSpace(-(spc.getXRange() / 2), spc.getXRange() / 2,
                        -(spc.getYRange() / 2), spc.getYRange() / 2);
                context.setCoordSpace(spc);
            }
        });

        stdLayout.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                context.setCoordSpace(new CoordSpace(-5.0, 5.0, -5.0, 5.0));
            }
        });

        grid.setToolTipText(i18n.getString("CalculatorBean.gridTip"));
        selectContext.setToolTipText(i18n.getString("CalculatorBean.contextTip"));
        solve1.setToolTipText(i18n.getString("CalculatorBean.solveTip"));
        solve2.setToolTipText(i18n.getString("CalculatorBean.solveTip"));
        f2.setToolTipText(i18n.getString("CalculatorBean.formulaTip"));
        f1.setToolTipText(i18n.getString("CalculatorBean.formulaTip"));
        f2Label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        f1Label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        menu.add(center);
        menu.add(stdLayout);
        f1Label.setForeground(Color.blue);
        f1Label.setLabelFor(f1);
        f1Label.setText(i18n.getString("CalculatorBean.yLabel"));

        formulaPanel.setLayout(formulaLayout);
        graph.setModel(lContext);
        graph.setBorder(BorderFactory.createLineBorder(Color.gray));
        graph.setPreferredSize(new Dimension(250, 250));

        // context is still the local context at this point.
        if (context.isWritable()) {
            graph.setClickAction(3);
            graph.setDragAction(3);
        }
        graph.setTracing(true);

        // Function 0 is drawn blue and function 1 red, matching the f1 and f2 label colours.
        lContext.setFunctionColor(0, Color.blue);
        lContext.setFunctionColor(1, Color.red);
        f1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                formula_actionPerformed(e);
            }
        });
        ((JTextField) f1.getEditor().getEditorComponent()).getDocument()
                .addDocumentListener(new DocumentListener() {
                    public void changedUpdate(DocumentEvent e) {
                        field1Validated = false;
                    }

                    public void insertUpdate(DocumentEvent e) {
                        field1Validated = false;
                    }

                    public void removeUpdate(DocumentEvent e) {
                        field1Validated = false;
                    }
                });

        f1panel.setLayout(f1Layout);
        formulaLayout.setVgap(4);
        formulaLayout.setRows(2);
        f2Label.setForeground(Color.red);
        f2Label.setText(i18n.getString("CalculatorBean.yLabel"));
        f2panel.setLayout(f2Layout);
        f2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                formula_actionPerformed(e);
            }
        });
        ((JTextField) f2.getEditor().getEditorComponent()).getDocument()
                .addDocumentListener(new DocumentListener() {
                    public void changedUpdate(DocumentEvent e) {
                        field2Validated = false;
                    }

                    public void insertUpdate(DocumentEvent e) {
                        field2Validated = false;
                    }

                    public void removeUpdate(DocumentEvent e) {
                        field2Validated = false;
                    }
                });
        // set some smaller margins to make the buttons prettier
        Insets ins = solve1.getMargin();
        // Only the horizontal margins are narrowed to 6; top and bottom keep the look-and-feel
        // values.
        solve1.setMargin(new Insets(ins.top, 6, ins.bottom, 6));
        solve1.setText(i18n.getString("CalculatorBean.xLabel"));
        solve1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                solve_actionPerformed(e);
            }
        });
        ins = solve2.getMargin();
        solve2.setMargin(new Insets(ins.top, 6, ins.bottom, 6));
        solve2.setText(i18n.getString("CalculatorBean.xLabel"));
        solve2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                solve_actionPerformed(e);
            }
        });
        selectContext.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                selectContext_itemStateChanged(e);
            }
        });
        yRangeLayout.setColumns(2);

        this.add(graph, BorderLayout.CENTER);
        this.add(controlPanel, BorderLayout.SOUTH);
        controlPanel.add(rangeBar, BorderLayout.SOUTH);
        rangeBar.add(xRange, null);
        xRange.add(xMin, null);
        xRange.add(xMax, null);
        rangeBar.add(yRange, null);
        yRange.add(yMin, null);
        yRange.add(yMax, null);
        toolBarLayout.setVgap(0);
        toolBarLayout.setHgap(2);
        toolBar.setLayout(toolBarLayout);
        controlPanel.add(toolBar, BorderLayout.NORTH);
        toolBar.add(zoomIn, null);
        toolBar.add(zoomOut, null);
        toolBar.add(move, null);
        toolBar.add(showPoint, null);
        toolBar.add(grid, null);
        toolBar.add(selectContext, null);
        toolBar.add(menuButton, null);
        controlPanel.add(formulaPanel, BorderLayout.CENTER);
        formulaPanel.add(f1panel, null);
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.weightx = 0;
        f1panel.add(f1Label, gbc);
        gbc.gridx = 1;
        gbc.weightx = 100;
        gbc.insets.left = 4;
        f1panel.add(f1, gbc);
        gbc.gridx = 2;
        gbc.weightx = 0;
        gbc.insets.left = 4;
        f1panel.add(solve1, gbc);
        formulaPanel.add(f2panel, null);
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.weightx = 0;
        f2panel.add(f2Label, gbc);
        gbc.gridx = 1;
        gbc.weightx = 100;
        gbc.insets.left = 4;
        f2panel.add(f2, gbc);
        gbc.gridx = 2;
        gbc.weightx = 0;
        gbc.insets.left = 4;
        f2panel.add(solve2, gbc);

        // add the buttons to the button group
        displayModeGroup.add(zoomIn);
        displayModeGroup.add(zoomOut);
        displayModeGroup.add(move);
        displayModeGroup.add(showPoint);

        // must have the strings in the order below, because we apply logic
        // that uses the index

        grid.addItem(i18n.getString("CalculatorBean.gridNone"));
        // Each entry from index 1 on must parse back as a number with the default-locale
        // NumberFormat, because setGridFromModel and grid_itemStateChanged read the spacing from
        // the displayed text. The gridNone text must not parse, so that selecting it yields -1.0.
        grid.addItem(encodeGrid(0.01));
        grid.addItem(encodeGrid(0.05));
        grid.addItem(encodeGrid(0.1));
        grid.addItem(encodeGrid(0.5));
        grid.addItem(encodeGrid(1.0));
        grid.addItem(encodeGrid(5.0));
        grid.addItem(encodeGrid(10.0));
        grid.addItem(encodeGrid(50.0));
        grid.addItem(encodeGrid(100.0));

        setGridFromModel();

        // The listener is attached only after the list is filled and setGridFromModel has run.
        // Filling the list and making the first selection therefore never write a spacing back
        // into the model.
        grid.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                grid_itemStateChanged(e);
            }
        });

        // set the start up context to the local one
        selectContext.addItem(i18n.getString("CalculatorBean.private"));
        // this may seem redundant, but we have to make sure it stays the same
        // after all items are added.
        selectContext.setSelectedItem(i18n.getString("CalculatorBean.private"));
    }

    public JMenuItem getLockMenuItem() {
        return lock;
    }

    public void channelStateChanged(ChannelEvent event) {
    }

    /**
     * This method will handle the changes in properties that are needed.  The
     * params may be null if one is not needed for the property type and may be
     * ignored or checked to ensure you know it and it's value.<P>
     * <p/>
     * The following properties combinations should be handled:<P>
     * <p/>
     * <p/>
     * Calc CoordSpace -> Update ranges<br>
     * Calc GridSpacing -> Update grid<br>
     * Calc Function -> Update fields<br>
     * Calc Writable -> update access control<p>
     *
     * @param e the property change description
     */
    public void propertyChange(final PropertyChangeEvent e) {
        final String name = e.getPropertyName();

        // The moderator label is updated directly on the calling thread. Every other property is
        // handled later on the Swing thread, using the source and values copied into finals below.
        if (name.equals("Label.Moderator")) {
            lock.setText(i18n.getString("CalculatorBean.followInstructorMenu",
                    LabelProps.get(clients, "Label.Moderator")));
            return;
        }

        final Object source = e.getSource();
        final Object oldVal = e.getOldValue();
        final Object newVal = e.getNewValue();

        Debug.swingInvokeLater(new Runnable() {
            @Override
            public void run() {
                processPropertyChange(source, name, oldVal, newVal);
            }
        });
    }

    /**
     * This method processes the UI update requests of <CODE>propertyChange()</CODE>
     * on the Swing thread, inside the scope of the lock on this bean.
     *
     * @param source the change source
     * @param name   the name of the property changed
     * @param oldVal the old value
     * @param newVal the new value
     */
    private void processPropertyChange(Object source, String name, Object oldVal, Object newVal) {
        Debug.lockEnter(this, "propertyChange", null, CalculatorBean.this);
        synchronized (CalculatorBean.this) {
            // Only events from the context currently shown take this branch. Changes to the other
            // context fall into the client branch, match no name there and are dropped, which is
            // why selectContext_itemStateChanged resyncs everything on a switch.
            if (source == context) {
                // notification must be from the model.
                if (name.equals("coordSpace")) {
                    updateRanges();
                }
                else if (name.equals("gridSpacing")) {
                    setGridFromModel();
                }
                else if (name.equals("writable")) {
                    updateAccessControl();
                }
                else if (name.equals("function")) {
                    // recursive is raised while history entries are added. Any action events they
                    // cause are then ignored by formula_actionPerformed instead of being written
                    // back into the context.
                    recursive = true;
                    f1.addInputHistory(context.getFunctionName(0));
                    f2.addInputHistory(context.getFunctionName(1));
                    recursive = false;
                }
            }
            else { // notification must be from the client
                if (name.equals("calculatorLocked")) {
                    // if the property is being added, add the other menu item
                    // to select a context.
                    if (oldVal == null) {
                        selectContext.addItem(i18n.getString("CalculatorBean.shared"));
                        selectContext.setSelectedItem(i18n.getString("CalculatorBean.shared"));
                    }
                    // if the lock property is no longer there, remove the
                    // shared item from the menu.
                    if (newVal == null) {
                        // The private entry is selected before the shared one is removed, so the
                        // item listener switches back to the local context first.
                        selectContext.setSelectedItem(i18n.getString("CalculatorBean.private"));
                        selectContext.removeItem(i18n.getString("CalculatorBean.shared"));
                    }
                    else {
                        // if the property has been added and the chair
                        // wants to follow, follow.
                        if (clients.getProperty("calculatorLocked", false)) {
                            selectContext.setSelectedItem(i18n.getString("CalculatorBean.shared"));
                        }
                    }
                    // if it is locking or unlocking, update accordingly
                    updateAccessControl();
                }
                else if (name.equals("calculatorAccess")) {
                    // Only access changes owned by this client's address refresh the controls.
                    if (clients.getPropertyOwner(source) == client.getAddress()) {
                        updateAccessControl();
                    }
                }
                else if (name.equals("chair")) {
                    updateAccessControl();
                }
            }
        } // synchronized( this )

        Debug.lockLeave(this, "propertyChange", null, CalculatorBean.this);
    } // processPropertyChange()

    /**
     * Selects the grid entry that matches the current context's spacing. It runs at start-up, on a
     * model spacing change and on a context switch.
     */
    private void setGridFromModel() {
        // set the grid line selection
        double spacing = context.getGridSpacing();
        NumberFormat fmt = NumberFormat.getNumberInstance();

        // The selection is applied later on the Swing thread. The entry text is chosen now, when
        // the method is called.
        class SetGridUI implements Runnable {
            String item;

            public SetGridUI(String which) {
                item = which;
            }

            public void run() {
                // make sure we don't recurse through the grid item listener
                dontUpdateModel = true;
                grid.setSelectedItem(item);
                // reset the recursion guard
                dontUpdateModel = false;
            }
        }
        // A zero or negative spacing, including the -1.0 written for the none entry, shows as no
        // grid.
        if (spacing <= 0.0) {
            Debug.swingInvokeLater(new SetGridUI(i18n.getString("CalculatorBean.gridNone")));
            return;
        }
        else {
            // start at index position 1, thus skipping the NONE choice
            for (int i = 1; i < grid.getItemCount(); i++) {
                String item = (String) grid.getItemAt(i);
                double value;
                try {
                    // An entry that does not parse is treated as 0.000001, which only a spacing
                    // within 1% of that value could match.
                    value = fmt.parse(item).doubleValue();
                }
                catch (ParseException ex) {
                    // ignore - use default value
                    value = 0.000001;
                }
                // if the value is within 1% of the grid value
                // treat the grid as though it matched.
                double delta = Math.abs(spacing - value);
                // Entries match within 1% of their own value. A spacing of 0.0995 selects the 0.1
                // entry, since 0.0005 / 0.1 = 0.005. If no entry matches, the combo box keeps its
                // current selection.
                if (delta / value < 0.01) {
                    Debug.swingInvokeLater(new SetGridUI(item));
                    return;
                }
            }
        }
    }

    /**
     * Method that updates the UI conrols for function range to
     * the model range.
     */
    private void updateRanges() {

        Debug.swingInvokeLater(new Runnable() {
            @Override
            public void run() {
                // The space is read when the Runnable runs, not when it is queued, so queued
                // updates all show the latest space.
                CoordSpace space = context.getCoordSpace();
                dontUpdateModel = true;
                xMin.setText(Graph.coordToString(space.getMinX()));
                xMax.setText(Graph.coordToString(space.getMaxX()));
                yMin.setText(Graph.coordToString(space.getMinY()));
                yMax.setText(Graph.coordToString(space.getMaxY()));
                dontUpdateModel = false;
            }
        });
    }

    /**
     * Update the access control for the UI. The 'Access' is the ability to
     * manipulate the state of the calculator, which is a relatively common
     * notion. But it is only worth having as a separate notion beczause we
     * allow the system to be locked for everyone and follow the chair. When
     * the system is locked the access to the controls in the system become
     * a question of multiple factors and therefore this must be broken out
     * to a local function.<P>
     */
    void updateAccessControl() {

        // first see if the current context is writable
        boolean write = context.isWritable();
        boolean isChair = false;
        boolean locked = false;

        // when connected, find out whether we are the chair and whether the
        // calculator is locked
        if (client != null) {
            Chair chair = ChairProtocol.getChair(client);
            isChair = chair.isMe();
            locked = clients.getProperty("calculatorLocked", false);
        }

        // The three flags are read now and passed by value, so the deferred update applies the
        // state as of this call.
        class AccessUI implements Runnable {
            boolean write;
            boolean chair;
            boolean locked;

            public AccessUI(boolean write, boolean chair, boolean locked) {
                this.write = write;
                this.chair = chair;
                this.locked = locked;
            }

            public void run() {

                // Without write access the point tool is forced on and click and drag action 0 is
                // used. With write access, action 3 is restored only while the point tool is
                // selected.
                if (!write) {
                    showPoint.setSelected(true);
                    graph.setClickAction(0);
                    graph.setDragAction(0);
                }
                else if (showPoint.isSelected()) {
                    graph.setClickAction(3);
                    graph.setDragAction(3);
                }
                // Only the chair, with the channel up, may toggle the lock.
                lock.setEnabled(chair && getChannel().isUp());
                lock.setSelected(locked);
                zoomIn.setEnabled(write);
                zoomOut.setEnabled(write);
                move.setEnabled(write);
                showPoint.setEnabled(write);
                f1.setEnabled(write);
                f2.setEnabled(write);
                grid.setEnabled(write);
                xMin.setEnabled(write);
                xMax.setEnabled(write);
                yMin.setEnabled(write);
                yMax.setEnabled(write);
                center.setEnabled(write);
                stdLayout.setEnabled(write);
                // The context choice stays enabled unless the calculator is locked, and the chair
                // may always use it.
                selectContext.setEnabled(!locked || chair);
            }
        } // class AccessUI

        Debug.swingInvokeLater(new AccessUI(write, isChair, locked));
    }

    private double parseValue(JTextField field, double dft) {
        String txt = field.getText();

        double value = dft;
        try {
            // Text that does not parse, including an empty field, is replaced with the default.
            // With "abc" in xMin and a current minimum of -5.0, the field shows "-5.0" and -5.0 is
            // used.
            value = new Double(txt);
        }
        catch (Exception ex) {
            field.setText(Double.toString(dft));
            // igore, we set the text box to the default value.
        }

        return value;
    }

    void formula_actionPerformed(ActionEvent e) {
        HistoryInputField field = (HistoryInputField) e.getSource();

        // Events that arrive while recursive is set return before the try, so they never clear the
        // flag held by the outer call.
        if (recursive) {
            return;
        }

        try {
            recursive = true;

            Debug.lockEnter(this, "formula_actionPerformed", null, this);
            synchronized (this) {
                int i;
                if (field == f1) {
                    // Unedited text is not applied again. The document listeners clear these flags
                    // on every change to the text.
                    if (field1Validated) {
                        return;
                    }
                    i = 0;
                }
                else if (field == f2) {
                    if (field2Validated) {
                        return;
                    }
                    i = 1;
                }
                else {
                    // this is some other component
                    return;
                }
                try {
                    String str = (String) field.getSelectedItem();
                    context.setFunctionName(i, str);
                    field.setForeground(Color.black);
                    field.repaint();
                    field.addInputHistory(str);
                }
                catch (Exception ex) {
                    ModalDialog.showMessageDialogAsync(-1, this, ex.getMessage(),
                            i18n.getString("CalculatorBean.invalidFunction"),
                            JOptionPane.ERROR_MESSAGE);
                    field.setForeground(Color.red);
                    field.repaint();
                }
                // The field is marked validated even after an error, so the same bad text is
                // reported once and is only checked again after it is edited.
                if (field == f1) {
                    field1Validated = true;
                }
                else if (field == f2) {
                    field2Validated = true;
                }
            } // synchronized( this )
        } finally {
            // The finally block also runs on the early returns above, so the lock trace is closed
            // and recursive is cleared on every path.
            Debug.lockLeave(this, "formula_actionPerformed", null, this);
            recursive = false;
        }
    }

    /**
     * Enter in any of the four range fields applies all four. updateRanges then rewrites the
     * fields from the model's resulting space.
     */
    void range_actionPerformed(ActionEvent e) {
        CoordSpace space = context.getCoordSpace();
        double minX = parseValue(xMin, space.getMinX());
        double maxX = parseValue(xMax, space.getMaxX());
        double minY = parseValue(yMin, space.getMinY());
        double maxY = parseValue(yMax, space.getMaxY());
        space = new CoordSpace(minX, maxX, minY, maxY);
        context.setCoordSpace(space);
        updateRanges();
    }

    void grid_itemStateChanged(ItemEvent e) {
        if (dontUpdateModel) {
            return;
        }

        // Only the newly selected entry is acted on; the matching DESELECTED event is ignored.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            String item = (String) e.getItem();
            double grid;
            NumberFormat fmt = NumberFormat.getNumberInstance();

            try {
                grid = fmt.parse(item).doubleValue();
                context.setGridSpacing(grid);
            }
            catch (ParseException ex) {
                // not a number, so no grid
                context.setGridSpacing(-1.0);
            }
        }
    }

    /**
     * The four tool buttons share a ButtonGroup, which deselects the old tool before selecting the
     * new one. Each else branch therefore resets to action 0 before the new tool sets its own
     * actions.
     */
    void showPoint_itemStateChanged(ItemEvent e) {
        if (showPoint.isSelected()) {
            graph.setTracing(true);
            // Tracing is always turned on here, but clicks and drags for it are enabled only on a
            // writable context.
            if (context.isWritable()) {
                graph.setClickAction(3);
                graph.setDragAction(3);
            }
            graph.setCursor(pointCursor);
        }
        else {
            graph.setTracing(false);
            graph.setClickAction(0);
            graph.setDragAction(0);
            // Clearing the tool tip removes the coordinate readout while tracing is off.
            graph.setToolTipText(null);
        }
    }

    void move_itemStateChanged(ItemEvent e) {
        if (move.isSelected()) {
            graph.setDragAction(2);
            graph.setCursor(moveCursor);
        }
        else {
            graph.setDragAction(0);
        }
    }

    void zoomOut_itemStateChanged(ItemEvent e) {
        if (zoomOut.isSelected()) {
            // Only the click action is set here; the drag action stays at 0 from the previous
            // tool's reset.
            graph.setClickAction(2);
            graph.setCursor(zoomOutCursor);
        }
        else {
            graph.setClickAction(0);
        }
    }

    void zoomIn_itemStateChanged(ItemEvent e) {
        if (zoomIn.isSelected()) {
            graph.setClickAction(1);
            graph.setDragAction(1);
            graph.setCursor(zoomInCursor);
        }
        else {
            graph.setClickAction(0);
            graph.setDragAction(0);
        }
    }

    void solve_actionPerformed(ActionEvent e) {
        int i;

        if (e.getSource() == solve1) {
            i = 0;
        }
        else if (e.getSource() == solve2) {
            i = 1;
        }
        else {
            // unknown source, so just ignore the event
            return;
        }

        String nm = context.getFunctionName(i);

        Function f = context.getFunction(i);

        // When the context returns no function for this index, nothing is solved and no dialog
        // appears.
        if (f != null) {
            ValueInputDialog.InputValue reply = ValueInputDialog.showInputDialog(this,
                    i18n.getString("CalculatorBean.solveForY"),
                    i18n.getString("CalculatorBean.solveTitle", nm),
                    context.isWritable());
            // if the dialog was cancelled, return.
            if (reply == null) {
                return;
            }
            double x = reply.value;
            double y = f.setVariable("x", x);
            String msg;
            if (Double.isInfinite(y)) {
                msg = i18n.getString("CalculatorBean.infinite",
                        new Double(x));
            }
            else if (Double.isNaN(y)) {
                msg = i18n.getString("CalculatorBean.notANumber",
                        new Double(x));
            }
            else {
                msg = i18n.getString("CalculatorBean.solution",
                        new Double(y), new Double(x));
                // A mark is placed only for a finite result, and only when the dialog reply asks
                // for it.
                if (reply.setMark) {
                    context.setMark(new CoordPair(x, y));
                }
            }
            ModalDialog.showMessageDialogAsync(-1,
                    this,
                    msg,
                    i18n.getString("CalculatorBean.solveTitle", nm),
                    JOptionPane.INFORMATION_MESSAGE);
        } // if( f != null )
    }

    /**
     * There is no state-change check. The DESELECTED event for the old entry runs first and the
     * SELECTED event for the new one runs last, so the final context matches the selected entry.
     * An entry matching neither label leaves the context unchanged but still resyncs the UI.
     */
    void selectContext_itemStateChanged(ItemEvent e) {
        String item = (String) e.getItem();

        if (item.equals(i18n.getString("CalculatorBean.private"))) {
            context = lContext;
        }
        else if (item.equals(i18n.getString("CalculatorBean.shared"))) {
            context = sContext;
        }
        graph.setModel(context);
        f1.addInputHistory(context.getFunctionName(0));
        f2.addInputHistory(context.getFunctionName(1));
        setGridFromModel();
        updateRanges();
        updateAccessControl();
    }

    void lock_itemStateChanged(ItemEvent e) {
        if (client == null) {
            return;
        }
        Chair chair = ChairProtocol.getChair(client);

        // if the client is not connected this was a
        // programattic change of the lock and should not be put into effect.
        if (!client.isConnected()) {
            if (e.getStateChange() != ItemEvent.DESELECTED) {
                lock.setSelected(false);
            }
            return;
        }

        // Only the chair writes the shared lock property; for anyone else the checkbox change is
        // not sent.
        if (chair.isMe()) {
            switch (e.getStateChange()) {
                case ItemEvent.SELECTED:
                    // turn the lock property on
                    clients.setProperty("calculatorLocked", true);
                    break;
                case ItemEvent.DESELECTED:
                    // turn the lock property off
                    clients.setProperty("calculatorLocked", false);
                    break;
            }
        }
    }

    private String encodeGrid(double value) {
        return i18n.getString("CalculatorBean.gridFormat", new Double(value));
    }

    private void normalizeMargin(AbstractButton button) {
        Insets ins = button.getMargin();
        // Uses the smaller of the left and top margins less 2, never below 0, on all four sides.
        // With left 14 and top 2 the result is 0 all round.
        int val = Math.min(ins.left, ins.top) - 2;
        val = Math.max(0, val);
        button.setMargin(new Insets(val, val, val, val));
    }

    /**
     * Stand-alone window without setClient, so only the local context is available. Closing the
     * window exits the VM.
     */
    public static void main(String[] args) {
        CalculatorBean b = new CalculatorBean();
        JFrame f = new CFrame() {
            protected void processWindowEvent(WindowEvent e) {
                super.processWindowEvent(e);
                if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                    System.exit(0);
                }
            }
        };
        f.getContentPane().add(b);
        f.pack();
        f.setVisible(true);
    }


} // CalculatorBean
