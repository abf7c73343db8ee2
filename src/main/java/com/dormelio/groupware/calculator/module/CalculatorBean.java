/*
 * Builds a calculator panel that plots two formulas over a coordinate space and lets the user edit
 * the formulas, the axis ranges, the grid spacing and the mouse mode. Every control reads and
 * writes the model held in `context`, which is either the private `lContext` or the shared
 * `sContext`. The model reports changes as property events. `propertyChange` replays those events
 * on the Swing thread through `processPropertyChange`, which rewrites the fields, the grid box and
 * the enabled state. While model values are being copied into controls, `dontUpdateModel` and
 * `recursive` stop those controls from writing the same values back. The constructor builds the
 * GUI against the local context only, and `setClient` must then be called to create, connect and
 * listen to the shared context.
 */
package com.dormelio.groupware.calculator.module;

import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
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
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CFrame;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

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
import java.awt.Toolkit;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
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
 * 
 * Bean for running a calculator.
 *
 */
@SuppressWarnings("unchecked")
public class
    CalculatorBean extends JPanel
    implements PropertyChangeListener, ChannelListener
{
    /**
     * Must stay declared ahead of `center` and `stdLayout`, because Java runs field initializers
     * in textual order and those two already read menu strings from it.
     */
    I18n i18n = I18n.create(this);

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
    /**
     * The border fields are filled in `jbInit`; `border1` and `border2` become the etched frames
     * behind the titled X and Y range panels.
     */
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
     * Groups the four mode toggles so that only one of them is selected at a time.
     */
    ButtonGroup displayModeGroup = new ButtonGroup();
    Border border3;
    JPanel formulaPanel = new JPanel();
    HistoryInputField f1 = new HistoryInputField();
    HistoryInputField f2 = new HistoryInputField();
    Graph graph = new Graph();
    boolean dragging = false;
    Point dragPoint = null;
    CoordPair dragCoords = null;
    JComboBox grid = new JComboBox();
    ImageIcon zoomInIcon = null;
    ImageIcon zoomOutIcon = null;
    ImageIcon crosshairIcon = null;
    ImageIcon moveIcon = null;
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
     * The move and crosshair cursors are predefined; the two zoom cursors are chosen in `jbInit`,
     * either from icons or falling back to `pointCursor`.
     */
    Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    Cursor pointCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    Cursor zoomInCursor;
    Cursor zoomOutCursor;
    Action action;
    JButton menuButton = new JButton();
    JPopupMenu menu = new CPopupMenu();
    JLabel lblLock = null;
    JCheckBox chkLock = new JCheckBox();
    JPanel pnlFollow = null;
    JMenuItem center = new CMenuItem(i18n.getString(
            StringsProperties.CALCULATORBEAN_CENTERGRAPHMENU));
    JMenuItem stdLayout = new CMenuItem(i18n.getString(
            StringsProperties.CALCULATORBEAN_DFTAREAMENU));

    /**
     * Set while the model's function names are pushed into the formula histories, and during
     * `formula_actionPerformed` itself; while it is true, `formula_actionPerformed` returns at
     * once.
     */
    boolean recursive = false;
    /**
     * Each flag becomes true once a formula's text has been submitted, and is cleared by any edit
     * to that field's document, so pressing Enter again on unchanged text does nothing.
     */
    boolean field1Validated = false;
    boolean field2Validated = false;
    /**
     * Volatile because it is set inside queued Swing runnables; `grid_itemStateChanged` checks it
     * so that model-driven selections are not written back into the model.
     */
    volatile boolean dontUpdateModel = false;

    /**
     * `context` is the single model that every control acts on; `sContext` stays null until
     * `setClient` runs, and only `selectContext_itemStateChanged` switches `context` between the
     * two.
     */
    LocalCalculatorContext lContext = new LocalCalculatorContext();
    SharedCalculatorContext sContext = null;
    CalculatorContext context = lContext;

    private JinxTerminal terminal;
    private ClientList clients;
    private ClientProvider clientProvider;
    private CRSession session;
    private CalculatorPermissionDelegate calculatorPermissionDelegate;

    /**
     * Guice calls these injected methods after the constructor, so the provider, session and
     * permission delegate are still null while `jbInit` runs and are only read later, in
     * `setClient`.
     */
    @Inject
    protected void initClientProvider(final ClientProvider clientProvider)
    {
        this.clientProvider = clientProvider;
    }

    @Inject
    protected void initSession(final CRSession session)
    {
        this.session = session;
    }

    @Inject
    protected void initCalculatorPermissionDelegate(
            final CalculatorPermissionDelegate calculatorPermissionDelegate)
    {
        this.calculatorPermissionDelegate = calculatorPermissionDelegate;
    }

    /**
     * `clients` is read before `jbInit` because the follow-moderator label built there looks up
     * the moderator label in the client list.
     */
    @Inject
    public CalculatorBean(JinxTerminal terminal) {
        this.terminal = terminal;
        clients = terminal.getClientList();

        // An exception while building the GUI is logged rather than thrown, so construction always
        // returns, even if the panel is only partly built.
        try {

            // initialize the GUI
            jbInit();
            // These are the four property names that `processPropertyChange` handles for the
            // active context.
            lContext.addPropertyChangeListener("coordSpace", this);
            lContext.addPropertyChangeListener("function", this);
            lContext.addPropertyChangeListener("gridSpacing", this);
            lContext.addPropertyChangeListener("writable", this);

            updateRanges();
        } catch (Exception e) {
            LogSupport.exception(this, "CalculatorBean", e, true);
        }
    }

    /**
     * Creates the shared context, routes the terminal's channel through a `CalculatorProtocol` to
     * this bean and to `sContext`, and connects the context to the channel and the client list.
     * The shared context only becomes selectable later, when a calculatorLocked change adds the
     * Shared entry.
     */
    public void setClient() {
        sContext = new SharedCalculatorContext();

        terminal.setProtocolAndListeners(new CalculatorProtocol(), this, sContext, this);
        sContext.connect(terminal.getChannel(), clients);

        // A chair change re-runs the access check, and a Label.Moderator change relabels the
        // follow checkbox.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("Label.Moderator", this);

        try {
            // Both contexts report to the same listener, but `processPropertyChange` acts on these
            // four names only when the event's source is the current `context`; events from the
            // inactive context fall through every other branch and are ignored.
            sContext.addPropertyChangeListener("coordSpace", this);
            sContext.addPropertyChangeListener("function", this);
            sContext.addPropertyChangeListener("gridSpacing", this);
            sContext.addPropertyChangeListener("writable", this);

            updateRanges();
        } catch (Exception e) {
            LogSupport.exception(this, "setClient", e, true);
        }

        // Permission handling is optional. When a delegate was injected, it receives the provider
        // and session, a participant-scoped permission factory is registered with the session, and
        // the delegate is added to the client list both as a listener and as a default listener
        // for its own property.
        if (calculatorPermissionDelegate != null)
        {
            calculatorPermissionDelegate.setClientProvider(this.clientProvider);
            calculatorPermissionDelegate.setSession(this.session);
    
            final CRPermissionFactory permissionFactory =
                    new CRPermissionFactory(
                        "CalculatorPermission",
                        "CalculatorPermission",
                        CRPermissionScope.PARTICIPANT,
                        calculatorPermissionDelegate);
            session.registerPermission(permissionFactory);
            clients.addPropertyChangeListener(
                calculatorPermissionDelegate.getPropertyName(), (byte)0, calculatorPermissionDelegate);
            clients.addDefaultPropertyChangeListener(
                calculatorPermissionDelegate.getPropertyName(), (byte)0, calculatorPermissionDelegate);
        }
    }

    /**
     * Builds and wires the whole panel. Order matters in two places: the grid box is matched to
     * the model before its listener is attached, and the context box gets its listener before its
     * first item is added.
     */
    private void jbInit()
        throws Exception
    {
        // Custom zoom cursors are made only when the platform's best cursor size is exactly 32 by
        // 32; otherwise both zoom modes reuse the crosshair cursor.
        Dimension csize = Toolkit.getDefaultToolkit().getBestCursorSize(32, 32);
        zoomInIcon = i18n.getIcon("CalculatorBean.zoomInIcon");
        zoomOutIcon = i18n.getIcon("CalculatorBean.zoomOutIcon");
        crosshairIcon = i18n.getIcon("CalculatorBean.crosshairIcon");
        moveIcon = i18n.getIcon("CalculatorBean.moveIcon");
        menuIcon = i18n.getIcon("CalculatorBean.menuIcon");

        if (csize.width == 32 && csize.height == 32)
        {
            Point hotspot;
            // The hotspot coordinates come from localized integer resources next to the cursor
            // images.
            hotspot = new Point(i18n.getInt(StringsProperties.CALCULATORBEAN_ZOOMINCURSOR_X),
                                i18n.getInt(StringsProperties.CALCULATORBEAN_ZOOMINCURSOR_Y));
            ImageIcon cursorIcon = i18n.getIcon("CalculatorBean.zoomInCursorIcon");
            zoomInCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(),
                                                                          hotspot, i18n.getString(StringsProperties.CALCULATORBEAN_ZOOMIN));
            hotspot = new Point(i18n.getInt(StringsProperties.CALCULATORBEAN_ZOOMOUTCURSOR_X),
                                i18n.getInt(StringsProperties.CALCULATORBEAN_ZOOMOUTCURSOR_Y));
            cursorIcon = i18n.getIcon("CalculatorBean.zoomOutCursorIcon");
            zoomOutCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(),
                                                                           hotspot,
                                                                           i18n.getString(StringsProperties.CALCULATORBEAN_ZOOMOUT));
        }
        else
        {
            zoomInCursor = pointCursor;
            zoomOutCursor = pointCursor;
        }
        graph.setCursor(pointCursor);

        // The tooltip starts out showing the point (0, 0).
        graph.setToolTipText(i18n.getString(StringsProperties.GRAPH_TOOLTIP,
                                            new Object[] {new Double(0.0), new Double(0.0)}));
        border1 = BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140));
        titledBorder1 = new TitledBorder(border1,
                                         i18n.getString(StringsProperties.CALCULATORBEAN_XRANGE));
        border2 = BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140));
        titledBorder2 = new TitledBorder(border2,
                                         i18n.getString(StringsProperties.CALCULATORBEAN_YRANGE));
        border3 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
                Color.white, Color.white, new Color(178, 178, 178),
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
        xMax.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MAXXTIP));
        // The range fields start at -5 to 5 on both axes, but the constructor's later
        // `updateRanges` call replaces them with the context's real space.
        xMax.setText(Graph.coordToString(5.0));
        // Enter in any of the four range fields runs `range_actionPerformed`, which rereads all
        // four fields, not just the one that fired.
        xMax.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                range_actionPerformed(e);
            }
        });
        xRangeLayout.setColumns(2);
        xMin.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MINXTIP));
        xMin.setText(Graph.coordToString(-5.0));
        xMin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                range_actionPerformed(e);
            }
        });
        yMax.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MAXYTIP));
        yMax.setText(Graph.coordToString(5.0));
        yMax.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                range_actionPerformed(e);
            }
        });
        yMin.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MINYTIP));
        yMin.setText(Graph.coordToString(-5.0));
        yMin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                range_actionPerformed(e);
            }
        });
        zoomOut.setIcon(zoomOutIcon);
        normalizeMargin(zoomOut);
        zoomOut.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_ZOOMOUTTIP));
        zoomOut.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                zoomOut_itemStateChanged(e);
            }
        });
        zoomIn.setIcon(zoomInIcon);
        normalizeMargin(zoomIn);
        zoomIn.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_ZOOMINTIP));
        zoomIn.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                zoomIn_itemStateChanged(e);
            }
        });
        move.setIcon(moveIcon);
        normalizeMargin(move);
        move.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MOVETIP));
        move.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                move_itemStateChanged(e);
            }
        });
        showPoint.setIcon(crosshairIcon);
        normalizeMargin(showPoint);
        showPoint.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_SELECTTIP));
        // Selected before its listener is attached, so the crosshair mode starts active without
        // `showPoint_itemStateChanged` running.
        showPoint.setSelected(true);
        showPoint.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                showPoint_itemStateChanged(e);
            }
        });
        menuButton.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MENUTIP));
        menuButton.setIcon(menuIcon);
        normalizeMargin(menuButton);
        menuButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Opens the popup just below the button's bottom edge.
                menu.show(menuButton, 0, menuButton.getHeight());
            }
        });
        // The follow checkbox and its label start disabled; `updateAccessControl` enables them
        // only for the chair while the channel is up.
        lblLock = new JLabel(i18n.getString(StringsProperties.CALCULATORBEAN_FOLLOWMODERATOR, new Object[] {LabelProps.get(clients, "Label.Moderator")}));
        lblLock.setEnabled(false);
        lblLock.setLabelFor(chkLock);
        chkLock.setEnabled(false);

        chkLock.getAccessibleContext().setAccessibleName(i18n.getString(StringsProperties.CALCULATORBEAN_FOLLOWMODERATOR, new Object[] {LabelProps.get(clients, "Label.Moderator")}));
        chkLock.getAccessibleContext().setAccessibleDescription(i18n.getString(StringsProperties.CALCULATORBEAN_FOLLOWMODERATOR, new Object[] {LabelProps.get(clients, "Label.Moderator")}));

        chkLock.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent e) { lock_itemStateChanged(e); };});
        pnlFollow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlFollow.add(chkLock);
        pnlFollow.add(lblLock);
        this.add(pnlFollow, BorderLayout.PAGE_START);

        center.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Keeps the current width and height but centres them on the origin: for example,
                // x from -2 to 8 (range 10) becomes -5 to 5.
                CoordSpace spc = context.getCoordSpace();
                spc = new CoordSpace(-spc.getXRange() / 2.0, spc.getXRange() / 2.0,
                                     -spc.getYRange() / 2.0, spc.getYRange() / 2.0);
                context.setCoordSpace(spc);
            }
        });
        stdLayout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Resets both axes to -5..5, the same values the range fields are given at
                // start-up.
                context.setCoordSpace(new CoordSpace(-5, 5, -5, 5));
            }
        });
        grid.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_GRIDTIP));
        selectContext.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_CONTEXTTIP));
        solve1.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_SOLVETIP));
        solve2.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_SOLVETIP));
        f2.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_FORMULATIP));
        f1.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_FORMULATIP));

        f2Label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        f1Label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        menu.add(center);
        menu.add(stdLayout);
        f1Label.setForeground(Color.blue);
        f1Label.setLabelFor(f1);
        f1Label.setText(i18n.getString(StringsProperties.CALCULATORBEAN_YLABEL));
        formulaPanel.setLayout(formulaLayout);
        graph.setModel(lContext);
        graph.setBorder(BorderFactory.createLineBorder(Color.gray));
        graph.setPreferredSize(new Dimension(250, 250));
        // At this point `context` is still `lContext`, so action code 3 is set only if the local
        // context is writable.
        if (context.isWritable()) {
            graph.setClickAction(3);
            graph.setDragAction(3);
        }

        graph.setTracing(true);
        // Function 0 is drawn blue and function 1 red, matching the foreground colours of
        // `f1Label` and `f2Label`.
        lContext.setFunctionColor(0, Color.blue);
        lContext.setFunctionColor(1, Color.red);
        f1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                formula_actionPerformed(e);
            }
        });
        ( (JTextField) f1.getEditor().getEditorComponent()).getDocument().
                addDocumentListener(new javax.swing.event.DocumentListener() {
                    // Any edit to the first formula's text clears its flag, so the next Enter
                    // applies the formula again.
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
        f2Label.setText(i18n.getString(StringsProperties.CALCULATORBEAN_YLABEL));
        f2panel.setLayout(f2Layout);
        f2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                formula_actionPerformed(e);
            }
        });
        ( (JTextField) f2.getEditor().getEditorComponent()).getDocument().
                addDocumentListener(new javax.swing.event.DocumentListener() {
                    // Same invalidation for the second formula field.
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
        // The solve buttons keep their vertical margin but get 6-pixel horizontal padding.
        Insets ins = solve1.getMargin();
        solve1.setMargin(new Insets(ins.top, 6, ins.bottom, 6));
        solve1.setText(i18n.getString(StringsProperties.CALCULATORBEAN_XLABEL));
        solve1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                solve_actionPerformed(e);
            }
        });

        ins = solve2.getMargin();
        solve2.setMargin(new Insets(ins.top, 6, ins.bottom, 6));
        solve2.setText(i18n.getString(StringsProperties.CALCULATORBEAN_XLABEL));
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

        // In each formula row the label and the solve button keep their natural width (weight 0),
        // the field takes all extra width (weight 100), and a 4-pixel gap separates the columns.
        GridBagConstraints gbc = new GridBagConstraints();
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

        // Fresh constraints, so the second row does not inherit the insets left over from the
        // first.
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

        // Swing deselects the old group member before selecting the new one, so the old mode's
        // handler resets its action codes to 0 first. For example, switching from zoom-in to move
        // clears click and drag, then sets drag to 2.
        displayModeGroup.add(zoomIn);
        displayModeGroup.add(zoomOut);
        displayModeGroup.add(move);
        displayModeGroup.add(showPoint);
        // Index 0 is the no-grid entry and is never parsed as a number. The other entries are
        // spacings formatted by `encodeGrid`, which both `setGridFromModel` and
        // `grid_itemStateChanged` read back with the locale's `NumberFormat`.
        grid.addItem(i18n.getString(StringsProperties.CALCULATORBEAN_GRIDNONE));
        grid.addItem(encodeGrid(0.01));
        grid.addItem(encodeGrid(0.05));
        grid.addItem(encodeGrid(0.1));
        grid.addItem(encodeGrid(0.5));
        grid.addItem(encodeGrid(1.0));
        grid.addItem(encodeGrid(5));
        grid.addItem(encodeGrid(10));
        grid.addItem(encodeGrid(50));
        grid.addItem(encodeGrid(100));
        // Called while the grid box still has no listener, so the adding and selecting done here
        // cannot write a spacing into the model.
        setGridFromModel();
        grid.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                grid_itemStateChanged(e);
            }
        });
        // Adding the first item to the empty combo box selects it and fires
        // `selectContext_itemStateChanged`, which sets `context` to `lContext` and refreshes the
        // controls.
        selectContext.addItem(i18n.getString(StringsProperties.CALCULATORBEAN_PRIVATE));
        selectContext.setSelectedItem(i18n.getString(StringsProperties.CALCULATORBEAN_PRIVATE));
    }

    /**
     * Handle a change in the state of the data channel.
     * @param event The change event
     */
    public void channelStateChanged(ChannelEvent event)
    {
    }

    /**
     * Label.Moderator only changes label text and is handled immediately on the calling thread.
     * Every other property is copied into final locals and replayed later on the Swing thread.
     */
    public void propertyChange(final PropertyChangeEvent evt)
    {
        final String name = evt.getPropertyName();

        if (name.equals("Label.Moderator")) 
        {
            lblLock.setText(i18n.getString(StringsProperties.CALCULATORBEAN_FOLLOWMODERATOR, 
                                new Object[] {LabelProps.get(clients, "Label.Moderator")}));
            return;
        }
        {
            final Object source = evt.getSource();
            final Object oldVal = evt.getOldValue();
            final Object newVal = evt.getNewValue();

            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    processPropertyChange(source, name, oldVal, newVal);
                }
            });
        }
    }

    /**
     * Synchronizes on the bean, as `formula_actionPerformed` does, so a model update and a formula
     * submission never interleave. The branch is chosen first by the event's source and then by
     * the property name.
     */
    private void processPropertyChange(Object source, String name, Object oldVal, Object newVal)
    {
        Debug.lockEnter(this, "propertyChange", null, this);
        synchronized(this) {

            if ((source == context))
            {
                if (name.equals("coordSpace")) {
                    updateRanges();
                } else if (name.equals("gridSpacing")) {
                    setGridFromModel();
                } else if (name.equals("writable")) {
                    updateAccessControl();
                } else if (name.equals("function")) {
                    // `recursive` wraps the history updates so that any action they trigger in the
                    // fields is ignored by `formula_actionPerformed`.
                    recursive = true;
                    f1.addInputHistory(context.getFunctionName(0));
                    f2.addInputHistory(context.getFunctionName(1));
                    recursive = false;
                }
            }
            else if (name.equals("calculatorLocked"))
            {
                // A null old value means calculatorLocked has just appeared, so Shared is added
                // and selected, which switches `context` to `sContext`. A null new value means it
                // was removed, so Private is selected before Shared is dropped. Any other value
                // forces Shared only while the lock is true.
                if (oldVal == null)
                {
                    selectContext.addItem(i18n.getString(StringsProperties.CALCULATORBEAN_SHARED));
                    selectContext.setSelectedItem(i18n.getString(StringsProperties.CALCULATORBEAN_SHARED));
                }
                if (newVal == null)
                {
                    selectContext.setSelectedItem(i18n.getString(StringsProperties.CALCULATORBEAN_PRIVATE));
                    selectContext.removeItem(i18n.getString(StringsProperties.CALCULATORBEAN_SHARED));
                }
                else {
                    // lockout local context
                    if (clients.getProperty("calculatorLocked", false)) {
                        selectContext.setSelectedItem(i18n.getString(StringsProperties.CALCULATORBEAN_SHARED));
                    }
                }
                updateAccessControl();
            }
            else if (name.equals("calculatorAccess"))
            {
                // Access is recomputed only when the owner of the changed calculatorAccess
                // property is this client's own address.
                if (clients.getPropertyOwner(source) == terminal.getClient().getAddress()) {
                    updateAccessControl();
                }
            }
            else if (name.equals("chair"))
            {
                updateAccessControl();
            }
        }
        Debug.lockLeave(this, "propertyChange", null, this);
    }

    /**
     * Set the selected item in the grid combo box to match the model's
     * current selection.
     */
    private void setGridFromModel()
    {
        // Reads the spacing now but changes the selection later on the Swing thread. `SetGridUI`
        // brackets the selection with `dontUpdateModel`, so `grid_itemStateChanged` does not write
        // the spacing straight back.
        double spacing = context.getGridSpacing();
        final NumberFormat fmt = NumberFormat.getNumberInstance();

        class SetGridUI implements Runnable
        {
            String item;

            public SetGridUI(String which) {
                item = which;
            }

            public void run() {
                dontUpdateModel = true;
                grid.setSelectedItem(item);
                dontUpdateModel = false;
            }
        }

        // A spacing of zero or less selects the no-grid entry, which `grid_itemStateChanged` turns
        // back into -1, so the two methods agree.
        if (spacing <= 0.0) {
            SwingRunnerSupport.invokeLater(
                    new SetGridUI(i18n.getString(StringsProperties.CALCULATORBEAN_GRIDNONE)));
            return;
        }

        // find the entry whose value matches the spacing
        for (int i = 1; i < grid.getItemCount(); ++i) {
            String item = (String) grid.getItemAt(i);

            double value, delta;

            try {
                value = fmt.parse(item).doubleValue();
            } catch (ParseException ex) {
                // should almost certainly never happen
                value = 0.000001;
            }

            delta = Math.abs(spacing - value);
            if (delta / value < 0.01) {
                // found a close enough match; select it and return
                SwingRunnerSupport.invokeLater(new SetGridUI(item));
                return;
            }
        }
    }

    /**
     * Update the text fields showing min/max range values for
     * X and Y axis.
     */
    private void updateRanges() {
        // The context is read when the runnable runs, so the fields show the space that is current
        // on the Swing thread, not the one at call time.
        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run() {
                final CoordSpace space = context.getCoordSpace();
                // The text changes are bracketed with `dontUpdateModel`; `setText` fires no
                // ActionEvent, so `range_actionPerformed` is not triggered either way.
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
     * Configure the access control for the context and the control panel.
     */
    void updateAccessControl() {
        // Gathers writability, chair and lock state on the calling thread, then applies them to
        // the controls on the Swing thread. With no client, chair and lock both stay false, so the
        // lock checkbox is disabled and the context box is enabled.
        if (terminal != null)
        {

            final boolean write = context.isWritable();
            boolean chr = false;
            boolean locked = false;

            if (terminal.getClient() != null)
            {
                Chair chair = ChairProtocol.getChair(terminal.getClient());
                chr = chair.isMe();
                locked = clients.getProperty("calculatorLocked", false);
            }

            class AccessUI implements Runnable {
                boolean write;
                boolean chair;
                boolean locked;
                public AccessUI(boolean writable, boolean isChair, boolean locked) {
                    write = writable;
                    chair = isChair;
                    this.locked = locked;
                }

                public void run() {
                    // A read-only context forces crosshair mode and clears both actions. A
                    // writable context restores code 3 only when crosshair mode is active, and
                    // leaves any other mode's codes alone.
                    if (!write) {
                        showPoint.setSelected(true);
                        graph.setClickAction(0);
                        graph.setDragAction(0);
                    } else if (showPoint.isSelected()) {
                        graph.setClickAction(3);
                        graph.setDragAction(3);
                    }

                    // The follow controls need both chair status and a live channel.
                    chkLock.setEnabled(chair && terminal.getChannel().isUp());
                    chkLock.setSelected(locked);
                    lblLock.setEnabled(chair && terminal.getChannel().isUp());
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

                    // Only a non-chair client under an active lock loses the context selector. For
                    // example, locked with chair false disables it; the chair can always switch.
                    selectContext.setEnabled(!locked || chair);

                }
            }

            SwingRunnerSupport.invokeLater(new AccessUI(write, chr, locked));
        }
    }

    /**
     * Parse the supplied text field, returning a 'new' value
     * to use for the axis. If the text cannot be parsed, the
     * old value is returned.
     *
     * @param field The text field to parse/update
     * @param dft The default value to use if parse fails
     * @return The new value to set for the field
     */
    private double parseValue(JTextField field, double dft) {
        // Parses with `Double`, not with the locale number format. On failure the field is
        // rewritten with the default and the default is returned: "abc" in `xMin` with a current
        // minimum of -5 shows "-5.0" and yields -5.0.
        String txt = field.getText();
        double value = dft;
        try {
            value = new Double(txt).doubleValue();
        } catch (Exception ex) {
            field.setText(Double.toString(dft));
        }
        return value;
    }

    /**
     * Applies the submitted text of whichever formula field fired the action to function index 0
     * or 1 of the current context.
     */
    void formula_actionPerformed(ActionEvent e) {
        HistoryInputField field = (HistoryInputField) e.getSource();

        // Returning here, before the try, leaves `recursive` untouched for the outer call that set
        // it.
        if(recursive) {
          return;
        }
        try {
            recursive = true;
            Debug.lockEnter(this, "formula_actionPerformed", null, this);
            synchronized(this) {
                int index;
                if (field == f1)
                {
                    // Skips text that has already been submitted and not edited since.
                    if(field1Validated) {
                        return;
                    }
                    index = 0;
                }
                else if (field == f2)
                {
                    if(field2Validated) {
                        return;
                    }
                    index = 1;
                }
                else return;

                // apply change to function
                try {
                    // `setFunctionName` throws for text it cannot accept; on success the text
                    // turns black and joins that field's history.
                    String str = (String)field.getSelectedItem();
                    context.setFunctionName(index, str);
                    // if we make it here, name edit was good - turn text black
                    field.setForeground(Color.black);
                    field.repaint();

                    field.addInputHistory(str);
                } catch (Exception ex) {
                    // put error message into dialog and display as message
                    ModalDialog.showMessageDialogAsync(-1, this, ex.getMessage(),
                            i18n.getString(StringsProperties.CALCULATORBEAN_INVALIDFUNCTION),
                            0);

                    field.setForeground(Color.red);
                    field.repaint();
                }
                // The flag is set even after a failed parse, so pressing Enter again on the same
                // invalid text does not reopen the dialog until the text is edited.
                if(field == f1){
                    field1Validated = true;
                }
                else if(field == f2){
                    field2Validated = true;
                }
            }//end synchronized block
        }finally{
            // Runs on every exit, including the early returns inside the synchronized block, so
            // the debug lock and `recursive` are always released.
            Debug.lockLeave(this, "formula_actionPerformed", null, this);
            recursive = false;
        }
    }

    /**
     * Rebuilds the whole space from all four fields, with each unparsable field keeping the
     * context's current value, then redisplays the context's space in the fields.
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

    /**
     * The combo box reports both a deselection and a selection; only the selection is acted on.
     * The no-grid entry fails to parse and is stored as -1.
     */
    void grid_itemStateChanged(ItemEvent e) {
        if (dontUpdateModel) {
            return;
        }

        if (e.getStateChange() == ItemEvent.SELECTED) {
            String item = (String) e.getItem();
            NumberFormat fmt = NumberFormat.getNumberInstance();
            try {
                double grid = fmt.parse(item).doubleValue();
                context.setGridSpacing(grid);
            } catch (ParseException ex) {
                context.setGridSpacing( -1);
            }
        }
    }

    /**
     * Turning crosshair mode on restores tracing and action code 3 (the latter only if writable).
     * Turning it off disables tracing, clears both actions and removes the tooltip.
     */
    void showPoint_itemStateChanged(ItemEvent e) {
        if (showPoint.isSelected()) {
            graph.setTracing(true);
            if (context.isWritable()) {
                graph.setClickAction(3);
                graph.setDragAction(3);
            }
            graph.setCursor(pointCursor);
        } else {
            graph.setTracing(false);
            graph.setClickAction(0);
            graph.setDragAction(0);
            graph.setToolTipText(null);
        }

    }

    /**
     * Move sets only the drag action; its click action is left at whatever the previous mode's
     * deselection set.
     */
    void move_itemStateChanged(ItemEvent e) {
        if (move.isSelected()) {
            graph.setDragAction(2);
            graph.setCursor(moveCursor);
        } else {
            graph.setDragAction(0);
        }
    }

    /**
     * Zoom-out sets only the click action; zoom-in sets both click and drag.
     */
    void zoomOut_itemStateChanged(ItemEvent e) {
        if (zoomOut.isSelected()) {
            graph.setClickAction(2);
            graph.setCursor(zoomOutCursor);
        } else {
            graph.setClickAction(0);
        }
    }

    void zoomIn_itemStateChanged(ItemEvent e) {
        if (zoomIn.isSelected()) {
            graph.setClickAction(1);
            graph.setDragAction( 1);
            graph.setCursor( zoomInCursor);
        } else {
            graph.setClickAction(0);
            graph.setDragAction( 0);
        }
    }

    /**
     * Maps the button to function index 0 or 1 and does nothing when that index has no function.
     * It asks for an x value and evaluates the function at it through `setVariable`.
     */
    void solve_actionPerformed(ActionEvent e) {
        int i;

        if (e.getSource() == solve1) {
            i = 0;
        } else if (e.getSource() == solve2) {
            i = 1;
        } else {
            return;
        }

        String nm = context.getFunctionName(i);
        Function f = context.getFunction(i);
        if (f != null) {

            // show function solution dialog
            ValueInputDialog.InputValue reply = ValueInputDialog.showInputDialog(
                    this, i18n.getString(StringsProperties.CALCULATORBEAN_SOLVEFORY),
                    i18n.getString(StringsProperties.CALCULATORBEAN_SOLVETITLE, new Object[] {nm}),
                    context.isWritable());

            // A null reply means the dialog was cancelled, so nothing is evaluated.
            if (reply == null) {
                return; // user cancelled dialog
            }

            // set/evaluate function and get result

            double x = reply.value;
            double y = f.setVariable("x", x);

            // depending on mathematical result, generate and display output
            String msg;

            // The result is reported as infinite, as not-a-number, or as a value; a mark is placed
            // only for a finite result, and only when the reply asks for one.
            if (Double.isInfinite(y)) {
                msg = i18n.getString(StringsProperties.CALCULATORBEAN_INFINITE, new Object[]{new Double(x)});
            } else if (Double.isNaN(y)) {
                msg = i18n.getString(StringsProperties.CALCULATORBEAN_NOTANUMBER, new Object[]{new Double(x)});
            } else {
                msg = i18n.getString(StringsProperties.CALCULATORBEAN_SOLUTION, new Object[]{new Double(y), new Double(x)});
                if (reply.setMark) {
                    context.setMark(new CoordPair(x, y));
                }
            }
            ModalDialog.showMessageDialogAsync(-1, this, msg,
                    i18n.getString(StringsProperties.CALCULATORBEAN_SOLVETITLE, new Object[] {nm}),
                    1);
        }
    }

    /**
     * Runs for both the deselected and the selected item. Switching from Private to Shared first
     * sets `lContext` for the deselection and then `sContext` for the selection, so the last
     * refresh matches the new item. An item that matches neither string leaves `context` as it
     * was.
     */
    void selectContext_itemStateChanged(ItemEvent e) {
        String item = (String) e.getItem();
        if (item.equals(i18n.getString(StringsProperties.CALCULATORBEAN_PRIVATE))) {
            context = lContext;
        } else if (item.equals(i18n.getString(StringsProperties.CALCULATORBEAN_SHARED))) {
            context = sContext;
        }
        // After a switch, the graph, histories, grid box, ranges and access state are all reloaded
        // from the newly chosen context.
        graph.setModel(context);
        f1.addInputHistory(context.getFunctionName(0));
        f2.addInputHistory(context.getFunctionName(1));
        setGridFromModel();
        updateRanges();
        updateAccessControl();
    }

    /**
     * Called when "Follow Moderator" checkbox changes.
     * 
     * <p>If this client is not connected, the checkbox is cleared. Otherwise,
     * if this client is the chair, the shared calculatorLocked property is
     * set to the new state of the checkbox.
     */
    public void lock_itemStateChanged(boolean b) {
        // Without a client nothing is written. A client that is not connected cannot hold the
        // lock, so a checked box is cleared; that re-enters this method with false and returns at
        // the same check.
        if (terminal.getClient() == null)
            return;

        Chair chair = ChairProtocol.getChair(terminal.getClient());

        // if this client is not connected, just turn the lock off
        if (!terminal.getClient().isConnected()) {
            if (b)
            {
                b = false;
                chkLock.setSelected(b);
            }
            return;
        }

        // Only the chair writes the shared calculatorLocked property; every client, including this
        // one, then reacts to the change in `processPropertyChange`.
        if (!chair.isMe())
            return;

        if (b)
        {
            clients.setProperty("calculatorLocked", true);
        } else {
            clients.setProperty("calculatorLocked", false);
        }
    }

    /**
     * Turns checkbox item events into the boolean overload; other state changes are ignored.
     */
    public void lock_itemStateChanged(ItemEvent e) {
        switch (e.getStateChange()) {

        case ItemEvent.SELECTED:  
                lock_itemStateChanged(true);
                break;

        case ItemEvent.DESELECTED:
                lock_itemStateChanged(false);
                break;
        default:
            break;
        }
    }

    /**
     * Encode the specified grid spacing as a string having the correct
     * locale-dependent number format.
     *
     * @param value The value to be formatted
     * @return A string showing the value formated as per the default locale
     */
    private String encodeGrid(double value) {
        // Formats the value with a localized pattern so that the locale's `NumberFormat` can later
        // parse the entry back.
        return i18n.getString(StringsProperties.CALCULATORBEAN_GRIDFORMAT, new Object[]{new Double(value)});
    }

    /**
     * Normalize a button's margin to a uniform, reduced inset.
     *
     * @param button The button to be normalized
     */
    private void normalizeMargin(javax.swing.AbstractButton button) {
        // Uses the smaller of the left and top margins minus 2, never below 0, on all four sides:
        // top 4 and left 14 give 2 everywhere, and any margin under 2 gives 0.
        Insets ins = button.getMargin();
        int val = Math.min(ins.left, ins.top) - 2;
        val = Math.max(0, val);
        button.setMargin(new Insets(val, val, val, val));
    }

    /**
     * Standalone launcher: the bean gets a new terminal without injection and `setClient` is never
     * called, so only the private context is available. Closing the window exits the JVM.
     */
    public static void main(String[] args) {
        CalculatorBean b = new CalculatorBean(new JinxTerminal());
        JFrame f = new CFrame() {
            @Override
            protected void processWindowEvent(java.awt.event.WindowEvent e) {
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
}
