/*
 * Provides a Swing panel that plots up to two functions, lets the user edit their formulas, the
 * axis ranges and the grid spacing, and evaluates a function at a chosen x. Every widget reads
 * from and writes to one CalculatorContext, either a private local one or a shared one created
 * once a coordination client is set. Context changes arrive as property change events and are
 * replayed on the Swing thread, which refreshes the fields and the access rules. While a widget is
 * being refreshed from the model, the dontUpdateModel and recursive flags stop its own listeners
 * from writing the value back. A chair can lock every participant onto the shared context through
 * the clients property "calculatorLocked".
 */
package com.dormelio.groupware.calculator.module;

import com.dormelio.compatibility.CFrame;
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
 * A simple GUI Widget for displaying and modifying graphs of function.
 */
public class CalculatorBean extends ApplicationBean
  implements PropertyChangeListener, ChannelListener
{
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
  ButtonGroup displayModeGroup = new ButtonGroup();
  Border border3;
  JPanel formulaPanel = new JPanel();
  /**
   * f1 and f2 edit the formulas at function indexes 0 and 1; formula_actionPerformed maps a source
   * field to its index by identity.
   */
  HistoryInputField f1 = new HistoryInputField();
  HistoryInputField f2 = new HistoryInputField();
  Graph graph = new Graph();
  boolean dragging = false;
  Point dragPoint = null;
  CoordPair dragCoords = null;
  JComboBox grid = new JComboBox<String>();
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
  JComboBox selectContext = new JComboBox<String>();
  Border border5;
  Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
  Cursor pointCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  Cursor zoomInCursor;
  Cursor zoomOutCursor;
  Action action;
  JButton menuButton = new JButton();
  JPopupMenu menu = new CPopupMenu();
  JCheckBoxMenuItem lock = null;
  JLabel lblLock = null;
  JCheckBox chkLock = new JCheckBox();
  JPanel pnlFollow = null;
  /** Menu item to center the origin */
  JMenuItem center =
    new CMenuItem(i18n.getString(StringsProperties.CALCULATORBEAN_CENTERGRAPHMENU));
  /** Menu item to return to the default area */
  JMenuItem stdLayout =
    new CMenuItem(i18n.getString(StringsProperties.CALCULATORBEAN_DFTAREAMENU));

  /**
   * Set while formula histories are refreshed from the model, so that formula_actionPerformed
   * returns at once instead of pushing the names back into the context.
   */
  boolean recursive = false;
  /**
   * Each flag records that the current text of its formula field has already been submitted; any
   * document edit clears it, so a repeated action event for unchanged text is ignored.
   */
  boolean field1Validated = false;
  boolean field2Validated = false;
  /**
   * Raised while grid and range widgets are filled from the model; grid_itemStateChanged checks it
   * so a programmatic selection does not set the spacing again. It is volatile because it is
   * written inside runnables that run on the Swing thread.
   */
  volatile boolean dontUpdateModel = false;
  /**
   * The private context exists from construction; sContext stays null until setClient, and context
   * always points at whichever of the two the selector last chose.
   */
  LocalCalculatorContext lContext = new LocalCalculatorContext();
  SharedCalculatorContext sContext = null;
  CalculatorContext context = lContext;

  /**
   * Construct a default CalculatorBean instance.
   */
  public CalculatorBean()
  {
    // Any exception from building the UI is reported through Debug and not rethrown, so
    // construction always returns a component.
    try
    {
      jbInit();
      // Only these four property names are handled when their source is the active context; events
      // from the other context fail the source check in processPropertyChange.
      lContext.addPropertyChangeListener("coordSpace", this);
      lContext.addPropertyChangeListener("function", this);
      lContext.addPropertyChangeListener("gridSpacing", this);
      lContext.addPropertyChangeListener("writable", this);
      updateRanges();
      /*
       **  Lay out once at the preferred size, then grow the preferred
       **  height so that the graph comes out square.
       */
      Dimension ps = getPreferredSize();
      // Example: with a preferred size of 300x400, if the laid-out graph is 250x200, the preferred
      // height becomes 400 + (250 - 200) = 450, which leaves room for a square graph.
      setSize(ps);
      doLayout();
      Dimension gs = graph.getSize();
      setPreferredSize(new Dimension(ps.width,ps.height+(gs.width-gs.height)));
    }
    catch (Exception e)
    {
      Debug.exception(this,"CalculatorBean",e,true);
    }
  }

  /**
   * Set the coordination client object.
   *
   * @param theClient  the Client object to use for coordination
   */
  public void setClient(Client theClient)
  {
    // The shared context must exist before the base setClient call, which receives it, and before
    // connect attaches it to the channel and the clients list.
    sContext = new SharedCalculatorContext();
    setClient(theClient,new CalculatorProtocol(),this,sContext,this);
    sContext.connect(getChannel(),clients);
    // "chair" changes re-evaluate access rights, and "Label.Moderator" changes relabel the follow
    // controls without going through the Swing queue.
    clients.addPropertyChangeListener("chair",this);
    clients.addPropertyChangeListener("Label.Moderator",this);
    try
    {
      // The shared context reports the same four properties as the local one, but
      // processPropertyChange acts on them only while it is the active context.
      sContext.addPropertyChangeListener("coordSpace",this);
      sContext.addPropertyChangeListener("function",this);
      sContext.addPropertyChangeListener("gridSpacing",this);
      sContext.addPropertyChangeListener("writable",this);
      updateRanges();
    }
    catch (Exception e)
    {
      Debug.exception(this,"setClient",e,true);
    }
  }

  /**
   * Builds all widgets, icons and cursors, wires their listeners and assembles the layout; the
   * constructor calls it before any context listeners are registered.
   */
  private void jbInit() throws Exception
  {
    Dimension csize = Toolkit.getDefaultToolkit().getBestCursorSize(32,32);

    zoomInIcon = i18n.getIcon("CalculatorBean.zoomInIcon");
    zoomOutIcon = i18n.getIcon("CalculatorBean.zoomOutIcon");
    crosshairIcon = i18n.getIcon("CalculatorBean.crosshairIcon");
    moveIcon = i18n.getIcon("CalculatorBean.moveIcon");
    menuIcon = i18n.getIcon("CalculatorBean.menuIcon");

    // Custom zoom cursors are built only when the platform's best cursor size is exactly 32x32;
    // otherwise both zoom modes reuse the crosshair cursor.
    if (csize.width == 32 && csize.height == 32)
    {
      Point hotspot = new Point(i18n.getInt(StringsProperties.CALCULATORBEAN_ZOOMINCURSOR_X),
        i18n.getInt(StringsProperties.CALCULATORBEAN_ZOOMINCURSOR_Y));
      ImageIcon cursorIcon = i18n.getIcon("CalculatorBean.zoomInCursorIcon");
      zoomInCursor =
        Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(),
          hotspot, i18n.getString(StringsProperties.CALCULATORBEAN_ZOOMIN));

      hotspot = new Point(i18n.getInt(StringsProperties.CALCULATORBEAN_ZOOMOUTCURSOR_X),
        i18n.getInt(StringsProperties.CALCULATORBEAN_ZOOMOUTCURSOR_Y));
      cursorIcon =  i18n.getIcon("CalculatorBean.zoomOutCursorIcon");
      zoomOutCursor =
        Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(),
          hotspot,i18n.getString(StringsProperties.CALCULATORBEAN_ZOOMOUT));
    }
    else
    {
      zoomInCursor = pointCursor;
      zoomOutCursor = pointCursor;
    }

    // Point mode is the initial mode: showPoint is selected below, so the graph starts with the
    // crosshair cursor and tracing on.
    graph.setCursor(pointCursor);
    graph.setToolTipText(i18n.getString(StringsProperties.GRAPH_TOOLTIP,new Object[]{new Double(0),new Double(0)}));
    // clients is read here before any client is set, so the label text is computed with whatever
    // LabelProps.get returns for it; propertyChange rewrites the text when the moderator label
    // changes.
    lock = new CCheckBoxMenuItem(i18n.getString(StringsProperties.CALCULATORBEAN_FOLLOWINSTRUCTORMENU, new Object[]{LabelProps.get(clients,"Label.Moderator")}));
    border1 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
    titledBorder1 = new TitledBorder(border1, i18n.getString(StringsProperties.CALCULATORBEAN_XRANGE));
    border2 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
    titledBorder2 = new TitledBorder(border2, i18n.getString(StringsProperties.CALCULATORBEAN_YRANGE));
    border3 = BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(178, 178, 178),new Color(124, 124, 124));
    mainLayout.setVgap(6);
    setLayout(mainLayout);
    controlLayout.setVgap(6);
    controlPanel.setLayout(controlLayout);
    rangeBar.setLayout(rangeLayout);
    rangeLayout.setColumns(2);
    rangeLayout.setHgap(6);
    xRangeLayout.setHgap(6);
    yRangeLayout.setHgap(6);
    xRange.setLayout(xRangeLayout);
    yRange.setLayout(yRangeLayout);
    xRange.setBorder(BorderFactory.createCompoundBorder(titledBorder1,BorderFactory.createEmptyBorder(0,4,4,4)));
    yRange.setBorder(BorderFactory.createCompoundBorder(titledBorder2,BorderFactory.createEmptyBorder(0,4,4,4)));
    xMax.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MAXXTIP));
    // The initial texts -5 and 5 match the default area that the stdLayout menu item restores.
    xMax.setText(Graph.coordToString(5));
    // Enter in any of the four range fields submits all four together through
    // range_actionPerformed.
    xMax.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        range_actionPerformed(e);
      }});
    xRangeLayout.setColumns(2);
    xMin.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MINXTIP));
    xMin.setText(Graph.coordToString(-5));
    xMin.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        range_actionPerformed(e);
      }});
    yMax.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MAXYTIP));
    yMax.setText(Graph.coordToString(5));
    yMax.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        range_actionPerformed(e);
      }});
    yMin.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MINYTIP));
    yMin.setText(Graph.coordToString(-5));
    yMin.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        range_actionPerformed(e);
      }});
    // The four mode buttons form one ButtonGroup, so selecting one first deselects the old one,
    // whose handler clears its click and drag actions before the new handler sets its own.
    zoomOut.setIcon(zoomOutIcon);
    normalizeMargin(zoomOut);
    zoomOut.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_ZOOMOUTTIP));
    zoomOut.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        zoomOut_itemStateChanged(e);
      }});
    zoomIn.setIcon(zoomInIcon);
    normalizeMargin(zoomIn);
    zoomIn.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_ZOOMINTIP));
    zoomIn.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        zoomIn_itemStateChanged(e);
      }});

    move.setIcon(moveIcon);
    normalizeMargin(move);
    move.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MOVETIP));
    move.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        move_itemStateChanged(e);
      }});

    showPoint.setIcon(crosshairIcon);
    normalizeMargin(showPoint);
    showPoint.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_SELECTTIP));
    showPoint.setSelected(true);
    showPoint.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        showPoint_itemStateChanged(e);
      }});

    menuButton.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_MENUTIP));
    menuButton.setIcon(menuIcon);
    normalizeMargin(menuButton);
    // The popup opens just below the button, anchored at its left edge.
    menuButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        menu.show(menuButton,0,menuButton.getHeight());
      }});

    // Both follow controls start disabled; updateAccessControl enables them only for the chair
    // while the channel is up.
    lock.setEnabled(false);
    lock.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        lock_itemStateChanged(e);
      }});
    lblLock = new JLabel(i18n.getString(StringsProperties.CALCULATORBEAN_FOLLOWMODERATOR, new Object[]{LabelProps.get(clients,"Label.Moderator")}));
    lblLock.setEnabled(false);
    lblLock.setLabelFor(chkLock);
    chkLock.setEnabled(false);
    // The menu item and the checkbox share one handler, so either control changes the lock.
    chkLock.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        lock_itemStateChanged(e);
      }});
    pnlFollow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    pnlFollow.add(chkLock);
    pnlFollow.add(lblLock);
    add(pnlFollow, BorderLayout.PAGE_START);
    center.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev)
      {
        // Recentres the view on the origin and keeps its extent; for example an x range of 6 gives
        // new x bounds of -3 and 3.
        CoordSpace spc = context.getCoordSpace();
        spc = new CoordSpace(-spc.getXRange()/2,spc.getXRange()/2,
          -spc.getYRange()/2,spc.getYRange()/2);
        context.setCoordSpace(spc);
      }
    });
    stdLayout.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev)
      {
        // Restores the default -5 to 5 square on the active context, which may be the shared one.
        context.setCoordSpace(new CoordSpace(-5.0,5.0,-5.0,5.0));
      }
    });
    grid.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_GRIDTIP));
    selectContext.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_CONTEXTTIP));
    solve1.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_SOLVETIP));
    solve2.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_SOLVETIP));
    f2.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_FORMULATIP));
    f1.setToolTipText(i18n.getString(StringsProperties.CALCULATORBEAN_FORMULATIP));
    f2Label.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
    f1Label.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
    menu.add(center);
    menu.add(stdLayout);
    f1Label.setForeground(Color.blue);
    f1Label.setLabelFor(f1);
    f1Label.setText(i18n.getString(StringsProperties.CALCULATORBEAN_YLABEL));
    formulaPanel.setLayout(formulaLayout);
    graph.setModel(lContext);
    graph.setBorder(BorderFactory.createLineBorder(Color.gray));
    graph.setPreferredSize(new Dimension(250, 250));
    // The graph gets click and drag action 3 only when the context is writable;
    // showPoint_itemStateChanged and updateAccessControl apply the same rule later.
    if (context.isWritable())
    {
      graph.setClickAction(3);
      graph.setDragAction(3);
    }
    graph.setTracing(true);
    // Colours are set on the local context only, and they match the f1 and f2 label colours, blue
    // for index 0 and red for index 1.
    lContext.setFunctionColor(0,Color.blue);
    lContext.setFunctionColor(1,Color.red);
    f1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        formula_actionPerformed(e);
      }});
    ((JTextField)f1.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener()
    {
      public void changedUpdate(DocumentEvent e)
      {
        field1Validated = false;
      }
      public void insertUpdate(DocumentEvent e)
      {
        field1Validated = false;
      }
      public void removeUpdate(DocumentEvent e)
      {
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
      }});
    ((JTextField)f2.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener()
    {
      public void changedUpdate(DocumentEvent e)
      {
        field2Validated = false;
      }
      public void insertUpdate(DocumentEvent e)
      {
        field2Validated = false;
      }
      public void removeUpdate(DocumentEvent e)
      {
        field2Validated = false;
      }
    });
    // Keeps the button's vertical margins and sets 6 pixels on the left and right.
    Insets ins = solve1.getMargin();
    solve1.setMargin(new Insets(ins.top,6,ins.bottom,6));
    solve1.setText(i18n.getString(StringsProperties.CALCULATORBEAN_XLABEL));
    solve1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        solve_actionPerformed(e);
      }});
    ins = solve2.getMargin();
    solve2.setMargin(new Insets(ins.top,6,ins.bottom,6));
    solve2.setText(i18n.getString(StringsProperties.CALCULATORBEAN_XLABEL));
    solve2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        solve_actionPerformed(e);
      }});
    // Registered before the first item is added at the end of jbInit; adding that first item
    // selects it, so this listener already runs once there.
    selectContext.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        selectContext_itemStateChanged(e);
      }});
    yRangeLayout.setColumns(2);
    add(graph, BorderLayout.CENTER);
    add(controlPanel, BorderLayout.SOUTH);
    controlPanel.add(rangeBar, BorderLayout.SOUTH);
    rangeBar.add(xRange, null);
    xRange.add(xMin, null);
    xRange.add(xMax,null);
    rangeBar.add(yRange, null);
    yRange.add(yMin, null);
    yRange.add(yMax,null);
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
    toolBar.add(menuButton,null);
    controlPanel.add(formulaPanel, BorderLayout.CENTER);
    formulaPanel.add(f1panel, null);
    // Column 1 carries all the horizontal weight, so the formula field takes the spare width and
    // the label and solve button keep their preferred widths.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    gbc.weightx = 0.0;
    f1panel.add(f1Label, gbc);
    gbc.gridx = 1;
    gbc.weightx = 100.0;
    gbc.insets.left = 4;
    f1panel.add(f1, gbc);
    gbc.gridx = 2;
    gbc.weightx = 0.0;
    gbc.insets.left = 4;
    f1panel.add(solve1, gbc);
    formulaPanel.add(f2panel, null);
    gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    gbc.weightx = 0.0;
    f2panel.add(f2Label, gbc);
    gbc.gridx = 1;
    gbc.weightx = 100.0;
    gbc.insets.left = 4;
    f2panel.add(f2, gbc);
    gbc.gridx = 2;
    gbc.weightx = 0.0;
    gbc.insets.left = 4;
    f2panel.add(solve2, gbc);

    displayModeGroup.add(zoomIn);
    displayModeGroup.add(zoomOut);
    displayModeGroup.add(move);
    displayModeGroup.add(showPoint);
    // Index 0 is the "none" entry; setGridFromModel starts its search at index 1 so that this
    // entry is never parsed as a spacing.
    grid.addItem(i18n.getString(StringsProperties.CALCULATORBEAN_GRIDNONE));
    grid.addItem(encodeGrid(0.01));
    grid.addItem(encodeGrid(0.05));
    grid.addItem(encodeGrid(0.1));
    grid.addItem(encodeGrid(0.5));
    grid.addItem(encodeGrid(1.0));
    grid.addItem(encodeGrid(5.0));
    grid.addItem(encodeGrid(10.0));
    grid.addItem(encodeGrid(50.0));
    grid.addItem(encodeGrid(100.0));
    // Runs before the grid listener is attached, and SetGridUI also sets dontUpdateModel, so the
    // initial selection does not write a spacing into the model.
    setGridFromModel();
    grid.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) { grid_itemStateChanged(e); }});
    // Only the private choice exists at first; the shared choice is added when "calculatorLocked"
    // first appears.
    selectContext.addItem(i18n.getString(StringsProperties.CALCULATORBEAN_PRIVATE));
    selectContext.setSelectedItem(i18n.getString(StringsProperties.CALCULATORBEAN_PRIVATE));

  }

  /**
   * Get the lock menu item.
   *
   * @return the lock menu item
   */
  public JMenuItem getLockMenuItem()
  {
    return lock;
  }

  public void channelStateChanged(ChannelEvent event)
  {
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    // The moderator label is handled at once on the calling thread and returns; every other
    // property is handed to the Swing thread with the event values captured as finals.
    final String name=e.getPropertyName();

    if (name.equals("Label.Moderator"))
    {
      lock.setText(i18n.getString(StringsProperties.CALCULATORBEAN_FOLLOWINSTRUCTORMENU,new Object[]{LabelProps.get(clients,"Label.Moderator")}));
      lblLock.setText(i18n.getString(StringsProperties.CALCULATORBEAN_FOLLOWMODERATOR, new Object[]{LabelProps.get(clients,"Label.Moderator")}));
      return;
    }
    final Object source = e.getSource();
    final Object oldVal = e.getOldValue();
    final Object newVal = e.getNewValue();
    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        processPropertyChange(source,name,oldVal,newVal);
      }
    });
  }

  /**
   * Runs on the Swing thread and holds the bean's monitor, the same lock formula_actionPerformed
   * uses, while it dispatches on the property name.
   */
  private void processPropertyChange(Object source, String name, Object oldVal,
    Object newVal)
  {
    Debug.lockEnter(this,"propertyChange",null,this);
    synchronized (this)
    {
      // Identity comparison ignores the four model properties when they come from the context that
      // is not currently selected.
      if (source == context)
      {
        if (name.equals("coordSpace"))
          updateRanges();
        else if (name.equals("gridSpacing"))
          setGridFromModel();
        else if (name.equals("writable"))
          updateAccessControl();
        else if (name.equals("function"))
        {
          // addInputHistory may raise action events on the formula fields; the flag makes
          // formula_actionPerformed ignore them instead of writing the names back.
          recursive = true;
          f1.addInputHistory(context.getFunctionName(0));
          f2.addInputHistory(context.getFunctionName(1));
          recursive = false;
        }
      }
      else if (name.equals("calculatorLocked"))
      {
        // A null old value means the lock property has just appeared, so the shared choice is
        // added and selected; a null new value means it has gone, so the view falls back to
        // private and the shared choice is removed.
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
        else if (clients.getProperty("calculatorLocked",false))
        {
          selectContext.setSelectedItem(i18n.getString(StringsProperties.CALCULATORBEAN_SHARED));
        }
        updateAccessControl();
      }
      else if (name.equals("calculatorAccess"))
      {
        // Access is refreshed only when the changed property belongs to this client's own address.
        if (clients.getPropertyOwner(source) == client.getAddress())
          updateAccessControl();
      }
      else if (name.equals("chair"))
      {
        updateAccessControl();
      }
    }
    Debug.lockLeave(this,"propertyChange",null,this);
  }

  /**
   * Selects the grid entry whose parsed value is within 1 percent of the model spacing; for
   * example a spacing of 0.499 against the 0.5 entry gives 0.001 / 0.5 = 0.002, which matches.
   */
  private void setGridFromModel()
  {
    double spacing = context.getGridSpacing();
    NumberFormat fmt = NumberFormat.getNumberInstance();
    // Selection happens later on the Swing thread with dontUpdateModel raised, so
    // grid_itemStateChanged does not treat it as a user choice.
    class SetGridUI implements Runnable
    {
      String item;
      public SetGridUI(String which)
      {
        item = which;
      }
      public void run()
      {
        dontUpdateModel = true;
        grid.setSelectedItem(item);
        dontUpdateModel = false;
      }
    }
    // Zero or negative spacing, including the -1 written for an unparsable choice, selects the
    // "none" entry.
    if (spacing <= 0)
    {
      Debug.swingInvokeLater(new SetGridUI(i18n.getString(StringsProperties.CALCULATORBEAN_GRIDNONE)));
      return;
    }

    for (int i = 1; i < grid.getItemCount(); i++)
    {
      String item = (String)grid.getItemAt(i);
      double value;

      try
      {
        value = fmt.parse(item).doubleValue();
      }
      catch (ParseException ex)
      {
        // An unparsable label falls back to 1e-6, so for a spacing of 1 the relative difference is
        // about 1e6, far above the tolerance, and the entry is skipped.
        value = 1e-6;
      }
      double delta = Math.abs(spacing - value);
      // If no entry is within tolerance, nothing is selected and the combo box keeps its previous
      // choice.
      if (delta / value < 0.01)
      {
        Debug.swingInvokeLater(new SetGridUI(item));
        return;
      }
    }
  }

  private void updateRanges()
  {
    // Reads the coordinate space when the runnable runs, not when it is queued, so the fields show
    // the latest values.
    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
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
   * Computes write access, chair status and lock state on the calling thread and applies them to
   * the widgets on the Swing thread; without a client the user is neither chair nor locked.
   */
  void updateAccessControl()
  {
    boolean write = context.isWritable();
    boolean isChair = false;
    boolean locked = false;

    if (client != null)
    {
      Chair chair = ChairProtocol.getChair(client);
      isChair = chair.isMe();
      locked = clients.getProperty("calculatorLocked",false);
    }

    class AccessUI implements Runnable
    {
      boolean write, chair, locked;

      public AccessUI(boolean write, boolean chair, boolean locked)
      {
        this.write = write;
        this.chair = chair;
        this.locked = locked;
      }

      /**
       * Losing write access forces point mode and turns off graph clicks and drags, since all
       * other modes are disabled below.
       */
      public void run()
      {
        if (!write)
        {
          showPoint.setSelected(true);
          graph.setClickAction(0);
          graph.setDragAction(0);
        }
        else if (showPoint.isSelected())
        {
          graph.setClickAction(3);
          graph.setDragAction(3);
        }
        // The follow controls are usable only by the chair while the channel is up, but always
        // show the current lock state.
        lock.setEnabled(chair && getChannel().isUp());
        lock.setSelected(locked);
        chkLock.setEnabled(chair && getChannel().isUp());
        chkLock.setSelected(locked);
        lblLock.setEnabled(chair && getChannel().isUp());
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
        // The context selector stays usable unless the calculator is locked and this user is not
        // the chair.
        selectContext.setEnabled(!locked || chair);
      }
    }

    Debug.swingInvokeLater(new AccessUI(write, isChair, locked));
  }

  /**
   * Returns the parsed field value; on any parse failure it writes the default back into the field
   * and returns it, so the field never keeps unparsable text.
   */
  private double parseValue(JTextField field, double dft)
  {
    String txt = field.getText();
    double value = dft;
    try
    {
      value = new Double(txt).doubleValue();
    }
    catch (Exception ex)
    {
      field.setText(Double.toString(dft));
    }
    return value;
  }

  /**
   * Submits the selected text of f1 or f2 as function 0 or 1 of the active context. A rejected
   * formula is reported asynchronously and shown in red; an accepted one turns black and joins the
   * history.
   */
  void formula_actionPerformed(ActionEvent e)
  {
    HistoryInputField field = (HistoryInputField)e.getSource();
    if (recursive)
      return;
    // The try starts after the flag is raised, so every early return inside still clears recursive
    // and leaves the Debug lock in the finally block.
    try
    {
      String str;
      int index;

      recursive = true;
      Debug.lockEnter(this,"formula_actionPerformed",null,this);
      synchronized (this)
      {
        if (field == f1)
        {
          if (field1Validated)
            return;
          index = 0;
        }
        else if (field == f2)
        {
          if (field2Validated)
            return;
          index = 1;
        }
        else
          return;
        try
        {
          str = (String)field.getSelectedItem();
          context.setFunctionName(index,str);
          field.setForeground(Color.black);
          field.repaint();
          field.addInputHistory(str);
        }
        catch (Exception ex)
        {
          ModalDialog.
            showMessageDialogAsync(-1,
              this,
              ex.getMessage(),
              i18n.getString(StringsProperties.CALCULATORBEAN_INVALIDFUNCTION),
              JOptionPane.ERROR_MESSAGE);
          field.setForeground(Color.red);
          field.repaint();
        }
        // The field is marked validated even after a failure, so the same invalid text is not
        // reported again until it is edited.
        if (field == f1)
          field1Validated = true;
        else if (field == f2)
          field2Validated = true;
      }
    }
    finally
    {
      Debug.lockLeave(this,"formula_actionPerformed",null,this);
      recursive = false;
    }
  }

  /**
   * Rebuilds the coordinate space from all four fields; a field that fails to parse keeps the
   * current bound. updateRanges then rewrites every field in the coordinate format.
   */
  void range_actionPerformed(ActionEvent e)
  {
    CoordSpace space = context.getCoordSpace();
    double minX = parseValue(xMin, space.getMinX());
    double maxX = parseValue(xMax, space.getMaxX());
    double minY = parseValue(yMin, space.getMinY());
    double maxY = parseValue(yMax, space.getMaxY());
    space = new CoordSpace(minX, maxX, minY, maxY);
    context.setCoordSpace(space);
    updateRanges();
  }

  void grid_itemStateChanged(ItemEvent e)
  {
    if (dontUpdateModel)
      return;
    // Only selection events change the model; the matching deselection of the old entry is
    // ignored.
    if (e.getStateChange() == ItemEvent.SELECTED)
    {
      String item = (String)e.getItem();
      NumberFormat fmt = NumberFormat.getNumberInstance();
      try
      {
        // A numeric label becomes the grid spacing, while the "none" label fails to parse and
        // becomes -1, which setGridFromModel maps back to "none".
        double grid = fmt.parse(item).doubleValue();
        context.setGridSpacing(grid);
      }
      catch (ParseException ex)
      {
        context.setGridSpacing(-1);
      }
    }
  }

  void showPoint_itemStateChanged(ItemEvent e)
  {
    // Point mode turns on tracing and, when the context is writable, click and drag action 3;
    // leaving it clears both actions and the tooltip.
    if (showPoint.isSelected())
    {
      graph.setTracing(true);
      if (context.isWritable())
      {
        graph.setClickAction(3);
        graph.setDragAction(3);
      }
      graph.setCursor(pointCursor);
    }
    else
    {
      graph.setTracing(false);
      graph.setClickAction(0);
      graph.setDragAction(0);
      graph.setToolTipText(null);
    }
  }

  void move_itemStateChanged(ItemEvent e)
  {
    // Move mode sets only the drag action to 2; the click action stays as the previous mode's
    // deselect handler left it, which is 0.
    if (move.isSelected())
    {
      graph.setDragAction(2);
      graph.setCursor(moveCursor);
    }
    else
      graph.setDragAction(0);
  }

  void zoomOut_itemStateChanged(ItemEvent e)
  {
    // Zoom-out sets only the click action, to 2, and leaves dragging as cleared by the mode that
    // was deselected.
    if (zoomOut.isSelected())
    {
      graph.setClickAction(2);
      graph.setCursor(zoomOutCursor);
    }
    else
      graph.setClickAction(0);
  }

  void zoomIn_itemStateChanged(ItemEvent e)
  {
    // Zoom-in sets both click and drag to action 1, with the zoom-in cursor chosen in jbInit.
    if (zoomIn.isSelected())
    {
      graph.setClickAction(1);
      graph.setDragAction(1);
      graph.setCursor(zoomInCursor);
    }
    else
    {
      graph.setClickAction(0);
      graph.setDragAction(0);
    }
  }

  /**
   * Asks for an x value and shows the value of function 0 or 1 at that x. Nothing happens when the
   * function is null or the dialog is cancelled.
   */
  void solve_actionPerformed(ActionEvent e)
  {
    int i;
    if (e.getSource() == solve1)
    {
      i = 0;
    }
    else if (e.getSource() == solve2)
    {
      i = 1;
    }
    else
    {
      return;
    }
    String nm = context.getFunctionName(i);
    Function f = context.getFunction(i);
    if (f != null)
    {
      ValueInputDialog.InputValue reply =
        ValueInputDialog.showInputDialog(this,
          i18n.getString(StringsProperties.CALCULATORBEAN_SOLVEFORY),
	  i18n.getString(StringsProperties.CALCULATORBEAN_SOLVETITLE, new Object[]{nm}),context.isWritable());
      if (reply == null)
        return;
      double x = reply.value;
      // setVariable returns the function value at the new x, which is then classified as infinite,
      // not a number or finite.
      double y = f.setVariable("x", x);
      String msg;
      if (Double.isInfinite(y))
      {
        msg = i18n.getString(StringsProperties.CALCULATORBEAN_INFINITE,
	  new Object[]{new Double(x)});
      }
      else if (Double.isNaN(y))
      {
        msg = i18n.getString(StringsProperties.CALCULATORBEAN_NOTANUMBER,
	  new Object[]{new Double(x)});
      }
      else
      {
        // Only a finite result can be marked on the context, as the point (x, y).
        msg = i18n.getString(StringsProperties.CALCULATORBEAN_SOLUTION,
	  new Object[]{new Double(y), new Double(x)});
        if (reply.setMark)
          context.setMark(new CoordPair(x, y));
      }
      ModalDialog.
        showMessageDialogAsync(-1,
	  this,
	  msg,
	  i18n.getString(StringsProperties.CALCULATORBEAN_SOLVETITLE, new Object[]{nm}),
	  JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Switches the active context and refreshes the graph model, formula histories, grid, ranges and
   * access rules from it. JComboBox fires the deselection of the old item before the selection of
   * the new one, so the last event leaves context matching the selected item.
   */
  void selectContext_itemStateChanged(ItemEvent e)
  {
    String item = (String)e.getItem();
    // An item that matches neither label leaves context unchanged, though the refreshes below
    // still run.
    if (item.equals(i18n.getString(StringsProperties.CALCULATORBEAN_PRIVATE)))
      context = lContext;
    else if (item.equals(i18n.getString(StringsProperties.CALCULATORBEAN_SHARED)))
      context = sContext;
    graph.setModel(context);
    f1.addInputHistory(context.getFunctionName(0));
    f2.addInputHistory(context.getFunctionName(1));
    setGridFromModel();
    updateRanges();
    updateAccessControl();
  }

  /**
   * Respond to the lock checkbox state change
   *
   * @param e the item change event
   */
  void lock_itemStateChanged(ItemEvent e)
  {
    // Without a client there is no lock to change.
    if (client == null)
      return;

    Chair chair = ChairProtocol.getChair(client);

    // While disconnected, a new selection is undone by unchecking both controls; that raises a
    // DESELECTED event, which returns through this same branch.
    if (!client.isConnected())
    {
      if (e.getStateChange() != ItemEvent.DESELECTED)
      {
        boolean selected = false;
        lock.setSelected(selected);
        chkLock.setSelected(selected);
      }
      return;
    }

    // Only the chair may change the lock; for anyone else the control's state changes but no
    // property is written.
    if (!chair.isMe())
      return;

    switch (e.getStateChange())
    {
      case ItemEvent.SELECTED:
        // The chair's choice is written to the shared clients property and then returns to every
        // participant as a "calculatorLocked" change.
        clients.setProperty("calculatorLocked",true);
      break;
      case ItemEvent.DESELECTED:
        clients.setProperty("calculatorLocked",false);
      break;
    }
  }

  /**
   * Labels are produced from a localized message pattern and read back with the default locale's
   * NumberFormat in setGridFromModel and grid_itemStateChanged.
   */
  private String encodeGrid(double value)
  {
    return i18n.getString(StringsProperties.CALCULATORBEAN_GRIDFORMAT, new Object[]{new Double(value)});
  }

  /**
   * Shrinks the margin to 2 pixels less than the smaller of the left and top insets, on all four
   * sides and never below 0; for example insets of 2, 14, 2, 14 give a margin of 0.
   */
  private void normalizeMargin(AbstractButton button)
  {
    Insets ins = button.getMargin();
    int val = Math.min(ins.left,ins.top)-2;
    val = Math.max(0,val);
    button.setMargin(new Insets(val,val,val,val));
  }

  /**
   * Runs the bean alone in a frame with no client, so only the private context is available, and
   * exits the JVM when the window closes.
   */
  public static void main(String[] args)
  {
    CalculatorBean b = new CalculatorBean();
    JFrame f = new CFrame()
    {
      protected void processWindowEvent(WindowEvent e)
      {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
          System.exit(0);
      }
    };
    f.getContentPane().add(b);
    f.pack();
    f.setVisible(true);
  }
}
