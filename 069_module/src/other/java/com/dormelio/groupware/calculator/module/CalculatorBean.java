/*
 * A Swing graphing calculator component that wraps a Graph with range fields, mode toggles, a
 * grid-spacing combo, two formula inputs with solve buttons, and a context selector. It reads from
 * and writes to one of two calculator contexts: a local one that always exists, and a shared one
 * created in setClient. Model and client property changes arrive in propertyChange and are
 * replayed on the Swing thread by processPropertyChange, which refreshes ranges, grid, formula
 * history or access control. User edits flow the other way into whichever context is current. The
 * dontUpdateModel and recursive flags stop widget updates made from the model from being written
 * back as edits.
 */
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

/**
 * This is the main Java Bean component for the Calculator. It consists of all
 * the required UI (user interface) components to display and select a
 * function. The actual rendering of the function is performed by the {@link
 * Graph} object. In order to use this bean, instantiate it and add it to a
 * Java Swing container. The container's size must be large enough to
 * accommodate a number of controls below the graph. The graph's preferred
 * size is 250x250.
 */
public class CalculatorBean extends ApplicationBean
	    implements PropertyChangeListener, ChannelListener
{
	/** I18n for this module */
	I18n i18n = new I18n(this);

	// GUI Components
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
	Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	Cursor pointCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	Cursor zoomInCursor;
	Cursor zoomOutCursor;
	Action action;
    JButton menuButton = new JButton();
	JPopupMenu menu = new CPopupMenu();
	JCheckBoxMenuItem lock = null;
	JMenuItem center = new CMenuItem(i18n.getString("CalculatorBean.centerGraphMenu"));
	JMenuItem stdLayout = new CMenuItem(i18n.getString("CalculatorBean.dftAreaMenu"));

	// Calculator Model
	boolean recursive = false;
	/**
	 * Raised while the grid combo and range fields are set from the model; grid_itemStateChanged
	 * returns early while it is true, so a model-driven selection is not written back as a new
	 * spacing.
	 */
	volatile boolean dontUpdateModel = false;
	/**
	 * The private context; it exists from construction and is the starting value of context.
	 */
	LocalCalculatorContext lContext = new LocalCalculatorContext();
	/**
	 * Stays null until setClient runs, so a standalone bean has only the private context.
	 */
	SharedCalculatorContext sContext = null;
	/**
	 * The active context, which every UI read and write goes through;
	 * selectContext_itemStateChanged reassigns it and rebinds the graph.
	 */
	CalculatorContext context = lContext;

    /** The main constructor */
    public CalculatorBean()
    {
        try
        {
            jbInit();

			// These listeners are registered after jbInit, so the initial grid and range setup
			// inside jbInit triggers no propertyChange callbacks.
			lContext.addPropertyChangeListener("coordSpace", this);
			lContext.addPropertyChangeListener("function", this);
			lContext.addPropertyChangeListener("gridSpacing", this);
			lContext.addPropertyChangeListener("writable", this);

	    	updateRanges();

			// Keep the height and width the same
			Dimension ps = getPreferredSize();
			// The bean is sized to its preferred size and laid out so the graph's actual size can
			// be measured. Preferred height then grows by the graph's width minus its height,
			// making the graph area square. For example, if the graph comes out 300 wide and 250
			// tall, preferred height increases by 50.
			setSize(ps);
			doLayout();
			Dimension gs = graph.getSize();
			setPreferredSize(new Dimension(ps.width, ps.height
				+ (gs.width - gs.height)));
		}
		catch (Exception e)
		{
			// Exceptions from building the UI are passed to Debug.exception and not rethrown, so
			// construction still returns a bean.
			Debug.exception(this, "CalculatorBean", e, true);
		}
	}

	/**
	 * The inherited setClient call is made before getChannel() and clients are used below. The
	 * shared context is connected to that channel and to the client list before this bean
	 * subscribes to it.
	 */
	public void setClient(Client theClient)
	{
		sContext = new SharedCalculatorContext();
		setClient(theClient, new CalculatorProtocol(), this, sContext, this);
		sContext.connect(getChannel(), clients);
		// From the client list, only chair changes and the moderator label are watched. The label
		// is used in the lock menu item's text.
		clients.addPropertyChangeListener("chair", this);
		clients.addPropertyChangeListener("Label.Moderator", this);

		try
		{
			// The bean stays subscribed to both contexts at once. processPropertyChange handles
			// model events only when their source is the current context, so events from the
			// inactive one are dropped.
			sContext.addPropertyChangeListener("coordSpace", this);
			sContext.addPropertyChangeListener("function", this);
			sContext.addPropertyChangeListener("gridSpacing", this);
			sContext.addPropertyChangeListener("writable", this);

			updateRanges();
		}
		catch (Exception e)
		{
			Debug.exception(this, "setClient", e, true);
		}
	}

	/** Builds the user interface. */
	private void jbInit() throws Exception
	{
		// Custom zoom cursors are built only when the platform's best size for a 32x32 request is
		// exactly 32x32. Otherwise both zoom modes reuse the crosshair cursor.
		Dimension csize = Compatibility.getBestCursorSize(32, 32);
        zoomInIcon = i18n.getIcon("CalculatorBean.zoomInIcon");
        zoomOutIcon = i18n.getIcon("CalculatorBean.zoomOutIcon");
        crosshairIcon = i18n.getIcon("CalculatorBean.crosshairIcon");
        moveIcon = i18n.getIcon("CalculatorBean.moveIcon");
        menuIcon = i18n.getIcon("CalculatorBean.menuIcon");
		if (csize.width == 32 && csize.height == 32)
		{
			// Hotspot coordinates and cursor images come from the module's resources, not from
			// code.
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
		else
		{
			zoomInCursor = pointCursor;
			zoomOutCursor = pointCursor;
		}
		graph.setCursor(pointCursor);
	    graph.setToolTipText(i18n.getString("Graph.toolTip", new Double(0), new Double(0)));

		// clients is read here during construction, before setClient has run; the label is
		// refreshed later by the Label.Moderator event.
		lock = new CCheckBoxMenuItem(i18n.getString("CalculatorBean.followInstructorMenu",
			LabelProps.get(clients, "Label.Moderator")));

        border1 = BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140));
        titledBorder1 = new TitledBorder(border1, i18n.getString("CalculatorBean.xRange"));
        border2 = BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140));
        titledBorder2 = new TitledBorder(border2, i18n.getString("CalculatorBean.yRange"));
        border3 = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(178, 178, 178), new Color(124, 124, 124));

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
        xRange.setBorder(BorderFactory.createCompoundBorder(titledBorder1, BorderFactory.createEmptyBorder(0, 4, 4, 4)));
        yRange.setBorder(BorderFactory.createCompoundBorder(titledBorder2, BorderFactory.createEmptyBorder(0, 4, 4, 4)));
        xMax.setToolTipText(i18n.getString("CalculatorBean.maxXTip"));
        // The initial range text of -5 to 5 on both axes matches the stdLayout default area.
        xMax.setText(graph.coordToString(5));
        // Pressing Enter in any of the four range fields runs range_actionPerformed, which rereads
        // all four fields, not just the one that fired.
        xMax.addActionListener(new java.awt.event.ActionListener()
		{
            public void actionPerformed(ActionEvent e)
            {
                range_actionPerformed(e);
            }
        });
        xRangeLayout.setColumns(2);

		xMin.setToolTipText(i18n.getString("CalculatorBean.minXTip"));
        xMin.setText(graph.coordToString(-5));
        xMin.addActionListener(new java.awt.event.ActionListener()
        		{
                        public void actionPerformed(ActionEvent e)
                        {
                                range_actionPerformed(e);
                        }
                });

        yMax.setToolTipText(i18n.getString("CalculatorBean.maxYTip"));
        yMax.setText(graph.coordToString(5));
        yMax.addActionListener(new java.awt.event.ActionListener()
               {
                        public void actionPerformed(ActionEvent e)
                        {
                                range_actionPerformed(e);
                        }
                });

        yMin.setToolTipText(i18n.getString("CalculatorBean.minYTip"));
        yMin.setText(graph.coordToString(-5));
        yMin.addActionListener(new java.awt.event.ActionListener()
        		{
                        public void actionPerformed(ActionEvent e)
                        {
                                range_actionPerformed(e);
                        }
                });

        zoomOut.setIcon(zoomOutIcon);
		normalizeMargin(zoomOut);
        zoomOut.setToolTipText(i18n.getString("CalculatorBean.zoomOutTip"));
        zoomOut.addItemListener(new java.awt.event.ItemListener()
		{
            public void itemStateChanged(ItemEvent e)
            {
            	zoomOut_itemStateChanged(e);
            }
        });

        zoomIn.setIcon(zoomInIcon);
		normalizeMargin(zoomIn);
        zoomIn.setToolTipText(i18n.getString("CalculatorBean.zoomInTip"));
        zoomIn.addItemListener(new java.awt.event.ItemListener()
		{
            public void itemStateChanged(ItemEvent e)
            {
            	zoomIn_itemStateChanged(e);
            }
        });

        move.setIcon(moveIcon);
		normalizeMargin(move);
        move.setToolTipText(i18n.getString("CalculatorBean.moveTip"));
        move.addItemListener(new java.awt.event.ItemListener()
        		{
                public void itemStateChanged(ItemEvent e)
                {
                	move_itemStateChanged(e);
                }
        });


        showPoint.setIcon(crosshairIcon);
		normalizeMargin(showPoint);
        showPoint.setToolTipText(i18n.getString("CalculatorBean.selectTip"));
        // Point-select is the starting mode, which matches the tracing and click/drag actions set
        // on the graph below.
        showPoint.setSelected(true);
        showPoint.addItemListener(new java.awt.event.ItemListener()
		{
            public void itemStateChanged(ItemEvent e)
            {
            	showPoint_itemStateChanged(e);
            }
        });

        menuButton.setToolTipText(i18n.getString("CalculatorBean.menuTip"));
        menuButton.setIcon(menuIcon);
		normalizeMargin(menuButton);
		menuButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Point p = menuButton.getLocation();
				// Shows the popup directly below the button's bottom edge.
				menu.show(menuButton, 0, menuButton.getHeight());
			}
		});

		// Starts disabled; updateAccessControl enables it only for the chair while the channel is
		// up.
		lock.setEnabled(false);
		lock.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				lock_itemStateChanged(e);
			}
		});

		center.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Recentres on the origin while keeping the current extent, using half of
				// getXRange() and getYRange(). For example, if getXRange() returns 6, x becomes -3
				// to 3.
				CoordSpace spc = context.getCoordSpace();
				spc = new CoordSpace(-(spc.getXRange() / 2),
					spc.getXRange() / 2, -(spc.getYRange() / 2),
					spc.getYRange() / 2);
				context.setCoordSpace(spc);
			}
		});

		stdLayout.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Resets both axes to -5..5, the same area the range fields show at startup.
				context.setCoordSpace(new CoordSpace(-5, 5, -5, 5));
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
        // Binds the graph to the local context, consistent with context's initial value.
        graph.setModel(lContext);
        graph.setBorder(BorderFactory.createLineBorder(Color.gray));
        graph.setPreferredSize(new Dimension(250, 250));
        // The click/drag action pair 3 is installed only for a writable context.
        // showPoint_itemStateChanged and updateAccessControl install the same pair under the same
        // condition.
        if (context.isWritable())
        {
        	graph.setClickAction(3);
        	graph.setDragAction(3);
		}
		graph.setTracing(true);
        // Function 0 is drawn blue and function 1 red, matching the f1Label and f2Label colours.
        lContext.setFunctionColor(0, Color.blue);
		lContext.setFunctionColor(1, Color.red);
        f1.addActionListener(new java.awt.event.ActionListener()
        		{
                        public void actionPerformed(ActionEvent e)
                        {
                             formula_actionPerformed(e);
                        }
                });
        f1panel.setLayout(f1Layout);
        formulaLayout.setVgap(4);
        formulaLayout.setRows(2);
        f2Label.setForeground(Color.red);
        f2Label.setText(i18n.getString("CalculatorBean.yLabel"));
        f2panel.setLayout(f2Layout);
        f2.addActionListener(new java.awt.event.ActionListener()
        		{
                        public void actionPerformed(ActionEvent e)
                        {
                             formula_actionPerformed(e);
                        }
                });

		// Solve buttons keep their default vertical margins but get a 6-pixel horizontal margin on
		// each side.
		Insets ins = solve1.getMargin();
		solve1.setMargin(new Insets(ins.top, 6, ins.bottom, 6));
        solve1.setText(i18n.getString("CalculatorBean.xLabel"));
        solve1.addActionListener(new java.awt.event.ActionListener()
        		{
                        public void actionPerformed(ActionEvent e)
                        {
                             solve_actionPerformed(e);
                        }
                });

		ins = solve2.getMargin();
		solve2.setMargin(new Insets(ins.top, 6, ins.bottom, 6));
        solve2.setText(i18n.getString("CalculatorBean.xLabel"));
        solve2.addActionListener(new java.awt.event.ActionListener()
        		{
                        public void actionPerformed(ActionEvent e)
                        {
                             solve_actionPerformed(e);
                        }
                });
        // This listener is attached before any item exists. Adding the first item at the end of
        // jbInit selects it and fires the listener, so selectContext_itemStateChanged runs once
        // during construction with the private context.
        selectContext.addItemListener(new java.awt.event.ItemListener()
        		{
                        public void itemStateChanged(ItemEvent e)
                        {
                            selectContext_itemStateChanged(e);
                        }
                });
        yRangeLayout.setColumns(2);
        add(graph, BorderLayout.CENTER);
        add(controlPanel, BorderLayout.SOUTH);
        controlPanel.add(rangeBar,  BorderLayout.SOUTH);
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
        GridBagConstraints gbc = new GridBagConstraints();

        // The three columns are a label with no extra width, the formula field taking all extra
        // width (weight 100), and the solve button. The field and button get a 4-pixel left inset.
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

		// The group makes the four mode toggles exclusive. Selecting one deselects the previous
		// one first, so the old handler's reset of click/drag actions to 0 runs before the new
		// handler sets its own actions.
		displayModeGroup.add(zoomIn);
		displayModeGroup.add(zoomOut);
		displayModeGroup.add(move);
		displayModeGroup.add(showPoint);

        // Index 0 is the "none" entry; the numeric spacings start at index 1, which is where
        // setGridFromModel begins scanning.
        grid.addItem(i18n.getString("CalculatorBean.gridNone"));
        grid.addItem(encodeGrid(.01));
        grid.addItem(encodeGrid(.05));
        grid.addItem(encodeGrid(.1));
        grid.addItem(encodeGrid(.5));
        grid.addItem(encodeGrid(1));
        grid.addItem(encodeGrid(5));
        grid.addItem(encodeGrid(10));
        grid.addItem(encodeGrid(50));
        grid.addItem(encodeGrid(100));
        // This runs before the grid listener is attached, and SetGridUI raises dontUpdateModel
        // anyway, so the initial selection never writes a spacing back.
        setGridFromModel();
        grid.addItemListener(new java.awt.event.ItemListener()
		{
                public void itemStateChanged(ItemEvent e)
                {
                    grid_itemStateChanged(e);
                }
        });

        selectContext.addItem(i18n.getString("CalculatorBean.private"));
		selectContext.setSelectedItem(i18n.getString("CalculatorBean.private"));
    }

	/** Returns the lock/unlock menu item */
    public JMenuItem getLockMenuItem() { return lock; }

	/** ChannelListener callback; nothing to do here */
	public void channelStateChanged(ChannelEvent event) { }

	/**
	 * This callback is invoked by the model as well as datacast listeners on
	 * the clients object
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		// The moderator label is applied immediately on the calling thread and touches only the
		// lock item's text. All other events are copied into final locals and deferred to the
		// Swing thread.
		final String name = e.getPropertyName();

		if (name.equals("Label.Moderator"))
		{
			lock.setText(i18n.getString("CalculatorBean.followInstructorMenu",
				LabelProps.get(clients, "Label.Moderator")));
			return;
		}

		final Object source = e.getSource();
		final Object oldVal = e.getOldValue();
		final Object newVal = e.getNewValue();

		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
	    		processPropertyChange(source, name, oldVal, newVal);
			}
		});
	}

	private void processPropertyChange(Object source, String name,
	    Object oldVal, Object newVal)
	{
		// Ensure that the updates from the model and "view" to this call are
		// serialized
		Debug.lockEnter(this, "propertyChange", null, this);
		// Uses the same monitor as formula_actionPerformed, so model-driven refreshes and formula
		// submissions do not interleave.
		synchronized (this)
		{
			// Taking care of updates coming from the model ...
			if (source == context)
			{
				// Only the four property names registered on the contexts are acted on. Any other
				// name from the current context falls through unhandled.
				if (name.equals("coordSpace"))
					updateRanges();
				else if (name.equals("gridSpacing"))
					setGridFromModel();
				else if (name.equals("writable"))
					updateAccessControl();
				else if (name.equals("function"))
				{
					// Kept true while the history lists are refreshed, so any formula action fired
					// by addInputHistory returns early instead of re-setting the function.
					recursive = true;
					f1.addInputHistory(context.getFunctionName(0));
					f2.addInputHistory(context.getFunctionName(1));
					recursive = false;
				}
			}

			// Taking care of changes coming from the SharedModel - Chair settings, etc
			else if (name.equals("calculatorLocked"))
			{
				// First time
				if (oldVal == null)
				{
					// Add shared choice to combo
					selectContext.addItem(i18n.getString("CalculatorBean.shared"));
					// A null old value means the lock property has just appeared. The shared
					// choice is added and selected, which fires selectContext_itemStateChanged and
					// switches context to sContext.
					selectContext.setSelectedItem(i18n.getString("CalculatorBean.shared"));
				}

				// Last time
				if (newVal == null)
				{
					// Selecting private before removing the shared entry switches context back to
					// the local one, so the combo never stays on an item that is then removed.
					selectContext.setSelectedItem(i18n.getString("CalculatorBean.private"));
					selectContext.removeItem(i18n.getString("CalculatorBean.shared"));
				}
				else if (clients.getProperty("calculatorLocked", false))
					selectContext.setSelectedItem(i18n.getString("CalculatorBean.shared"));

				// Runs for every lock change, including the first and last, so enabled states
				// follow the new lock value.
				updateAccessControl();
			}
			else if (name.equals("calculatorAccess"))
			{
				// Access changes are applied only when the changed property belongs to this
				// client's own address.
				if (clients.getPropertyOwner(source) == client.getAddress())
					updateAccessControl();
			}
			else if (name.equals("chair"))
				updateAccessControl();
		}
		Debug.lockLeave(this, "propertyChange", null, this);
	}

	/** Updates the UI grid to match the model */
	private void setGridFromModel()
	{
		// A spacing of 0 or less shows the "none" entry.
		double spacing = context.getGridSpacing();
		NumberFormat fmt = NumberFormat.getNumberInstance();
		class SetGridUI implements Runnable
		{
			String item;
			public SetGridUI(String which) { item = which; }
			public void run()
			{
				// The flag is set and cleared around the selection on the Swing thread itself, so
				// grid_itemStateChanged sees it during the selection it causes.
				dontUpdateModel = true;
				grid.setSelectedItem(item);
				dontUpdateModel = false;
			}
		}
		if (spacing <= 0)
		{
			Debug.swingInvokeLater(new SetGridUI(i18n.getString(
				"CalculatorBean.gridNone")));
			return;
		}

		// Picks the first item whose parsed value is within 1% of the spacing. For example,
		// spacing 0.0502 against item 0.05 gives 0.0002 / 0.05 = 0.004, which is below 0.01, so
		// that item is selected. If no item matches, the current selection is left as it is.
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
				value = .000001;
			}
			double delta = Math.abs(spacing - value);
			if ((delta / value) < 0.01)
			{
				Debug.swingInvokeLater(new SetGridUI(item));
				break;
			}
		}
	}

	/** Sets up the ranges to match what's in the model */
	private void updateRanges()
	{
		// The coordinate space is read inside the Runnable, so the fields show the context that is
		// current when it runs on the Swing thread, not when it was queued.
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				CoordSpace space = context.getCoordSpace();
				dontUpdateModel = true;
				xMin.setText(graph.coordToString(space.getMinX()));
				xMax.setText(graph.coordToString(space.getMaxX()));
				yMin.setText(graph.coordToString(space.getMinY()));
				yMax.setText(graph.coordToString(space.getMaxY()));
				dontUpdateModel = false;
			}
		});
	}

	/** Setup the access control after any change in the context status */
	void updateAccessControl()
	{
		// The three flags are computed on the calling thread and handed to AccessUI by value.
		// Without a client, as when run standalone, chair and locked stay false.
		boolean write = context.isWritable();
		boolean chair = false;
		boolean locked = false;
		if (client != null)
		{
			Chair c = ChairProtocol.getChair(client);
			chair = c.isMe();

			locked = clients.getProperty("calculatorLocked", false);
		}

		class AccessUI implements Runnable
		{
			boolean write;
			boolean chair;
			boolean locked;
			public AccessUI(boolean w, boolean c, boolean l)
			{ write = w; chair = c; locked = l; }
			public void run()
			{
				// A read-only context forces point mode and clears both graph actions. A writable
				// one re-installs action 3 only if point mode is already selected.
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

				// When there is no client, chair is false and the && short-circuits, so
				// getChannel() is never called.
				lock.setEnabled( chair && getChannel().isUp());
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

				// The context selector stays usable unless the calculator is locked, and the chair
				// may always use it.
				selectContext.setEnabled(!locked || chair);
			}
		}
		Debug.swingInvokeLater(new AccessUI(write, chair, locked));
	}

	/** Parses a value out of a text field */
	private double parseValue(JTextField field, double dft)
	{
		// The text is parsed with Double, not the locale NumberFormat. On any failure, including
		// empty text, the field is rewritten with the default and the default is returned. For
		// example, "abc" in xMin with current minimum -5 yields -5 and shows "-5.0".
		String txt = field.getText();
		double value = dft;
		try
		{
			value = (new Double(txt)).doubleValue();
		}
		catch (Exception ex)
		{
			field.setText(Double.toString(dft));
		}
		return value;
	}


  /** Called when the formula input field is updated */
	void formula_actionPerformed(ActionEvent e)
    {
		// The recursive flag makes this a no-op while processPropertyChange is refreshing
		// histories. It is also reset in finally, even on the early return for an unknown source.
		HistoryInputField field = (HistoryInputField)e.getSource();
		if (recursive)
			return;

		try
		{
			recursive = true;
			Debug.lockEnter(this, "formula_actionPerformed", null, this);
			synchronized(this)
			{
				int i;
				Color color;
				if (field == f1)
				{
					i = 0;
					color = Color.blue;
				}
				else if (field == f2)
				{
					i = 1;
					color = Color.red;
				}
				else
					return;
				try
				{
					// setFunctionName may throw for a formula it rejects. In that case the error
					// is shown without blocking and the field text turns red. On success the text
					// turns black and the formula joins the history.
					String str = (String)field.getSelectedItem();
					context.setFunctionName(i, str);
					field.setForeground(Color.black);
					field.repaint();
					field.addInputHistory(str);
				}
				catch (Exception ex)
				{
					ModalDialog.showMessageDialogAsync (-1, this, ex.getMessage(),
						i18n.getString("CalculatorBean.invalidFunction"),
						JOptionPane.ERROR_MESSAGE);
					field.setForeground(Color.red);
					field.repaint();
				}
			}
		}
		finally
		{
			Debug.lockLeave(this, "formula_actionPerformed", null, this);
			recursive = false;
		}
	}


  /** Called when the user edits the range inputs. */
	void range_actionPerformed(ActionEvent e)
    {
		// Each field falls back to the current model value when it cannot be parsed. For example,
		// typing 10 into xMax with the others at their defaults sets the space to (-5, 10, -5, 5).
		// updateRanges then rewrites all four fields from the stored space.
		CoordSpace space = context.getCoordSpace();

		double minX = parseValue(xMin, space.getMinX());
		double maxX = parseValue(xMax, space.getMaxX());
		double minY = parseValue(yMin, space.getMinY());
		double maxY = parseValue(yMax, space.getMaxY());

		space = new CoordSpace(minX, maxX, minY, maxY);
		context.setCoordSpace(space);
		updateRanges();
	}

    /** Called when the grid spacing is changed */
	void grid_itemStateChanged(ItemEvent e)
    {
		// If the model is updating the UI, then don't do that in reverse
		if (dontUpdateModel)
			return;

		// Only SELECTED events set a spacing; DESELECTED events for the old item are ignored.
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			String item = (String)e.getItem();
			NumberFormat fmt = NumberFormat.getNumberInstance();
			try
			{
				double grid = fmt.parse(item).doubleValue();
				context.setGridSpacing(grid);
			}
			catch (ParseException ex)
			{
				// Any item whose text does not parse as a number sets spacing -1, which
				// setGridFromModel maps back to the "none" entry because it is 0 or less.
				context.setGridSpacing(-1);
			}
		}
	}

	/** Called when the point-select mode button is pressed */
	void showPoint_itemStateChanged(ItemEvent e)
    {
		// Entering point mode re-installs the crosshair cursor; leaving it turns off tracing,
		// clears both actions and removes the tooltip.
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

    /** Called when the move mode button is pressed */
	void move_itemStateChanged(ItemEvent e)
    {
		if (move.isSelected())
		{
			// Move mode sets only the drag action; the click action stays at the 0 left by the
			// previously selected mode's handler.
			graph.setDragAction(2);
	   		graph.setCursor(moveCursor);
		}
    	else
    		graph.setDragAction(0);
    }

    /** Called when the zoom-out mode button is pressed */
	void zoomOut_itemStateChanged(ItemEvent e)
    {
		if (zoomOut.isSelected())
		{
			// Zoom-out sets only the click action, so dragging does nothing in this mode.
			graph.setClickAction(2);
	    	graph.setCursor(zoomOutCursor);
		}
    	else
    		graph.setClickAction(0);
    }

    /** Called when the zoom-in mode button is pressed */
	void zoomIn_itemStateChanged(ItemEvent e)
    {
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

    /** Called when the solve button is pressed */
	void solve_actionPerformed(ActionEvent e)
    {
		int i;
		if (e.getSource() == solve1)
			i = 0;
		else if (e.getSource() == solve2)
			i = 1;
		else
			return;
		// Nothing happens when the context has no function at that index. A null reply means the
		// dialog was cancelled. The writable flag is passed to the dialog alongside the question.
		String nm = context.getFunctionName(i);
		Function f = context.getFunction(i);
    	if (f != null)
    	{
			ValueInputDialog.InputValue reply = ValueInputDialog.showInputDialog(this,
				i18n.getString("CalculatorBean.solveForY"),
				i18n.getString("CalculatorBean.solveTitle", nm), context.isWritable());
			if (reply == null)
				return;
			double x = reply.value;
			// The value returned after binding x is treated as the function's value at x.
			double y = f.setVariable("x", x);

			String msg;
			if (Double.isInfinite(y))
				msg = i18n.getString("CalculatorBean.infinite", new Double(x));
			else if (Double.isNaN(y))
				msg = i18n.getString("CalculatorBean.notANumber", new Double(x));
			else
			{
				// A mark is placed only for a finite result and only when the dialog asked for it.
				msg = i18n.getString("CalculatorBean.solution", new Double(y), new Double(x));
				if (reply.setMark)
					context.setMark(new CoordPair(x, y));
			}
			ModalDialog.showMessageDialogAsync (-1, this, msg,
				i18n.getString("CalculatorBean.solveTitle", nm),
				JOptionPane.INFORMATION_MESSAGE);
		}
    }

    /** Called when the context changes in the combo box */
	void selectContext_itemStateChanged(ItemEvent e)
    {
		// This runs for DESELECTED events too, first for the old item and then for the new one, so
		// the final context follows the newly selected item. Text matching neither label leaves
		// context unchanged but still re-syncs the view.
		String item = (String)e.getItem();
		if (item.equals(i18n.getString("CalculatorBean.private")))
			context = lContext;
		else if (item.equals(i18n.getString("CalculatorBean.shared")))
			context = sContext;
		// After switching, the graph, formula histories, grid, ranges and enabled states are all
		// refreshed from the new context.
		graph.setModel(context);
		f1.addInputHistory(context.getFunctionName(0));
		f2.addInputHistory(context.getFunctionName(1));
		setGridFromModel();
		updateRanges();

		updateAccessControl();
    }

	/** Called when the lock/unlock menu item is pressed */
    void lock_itemStateChanged(ItemEvent e)
    {
    	// A bean without a client has no lock to manage.
    	if (client == null)
			return;
    	Chair chair = ChairProtocol.getChair(client);

		// While disconnected, a selection is undone at once. The DESELECTED event that
		// setSelected(false) triggers comes back here and returns at this same check.
		if (!client.isConnected())
		{
			if (e.getStateChange() != ItemEvent.DESELECTED)
				lock.setSelected(false);
			return;
		}

    	// Ignore irrelevant state changes
		if (!chair.isMe())
			return;

		// Only the chair publishes the lock state, as a boolean on the client list.
		switch (e.getStateChange())
		{
			case ItemEvent.SELECTED:
				clients.setProperty("calculatorLocked", true);
				break;
			case ItemEvent.DESELECTED:
				clients.setProperty("calculatorLocked", false);
				break;
		}
	}

    /** Create a string representation of a grid spacing value */
	private String encodeGrid(double value)
	{
		// The spacing text comes from a resource format, and setGridFromModel and
		// grid_itemStateChanged parse it back with NumberFormat.
		return i18n.getString("CalculatorBean.gridFormat", new Double(value));
    }

	/**
	 * Helper method that shrinks a button's margins to a uniform, smaller
	 * value.
	 */
	private void normalizeMargin(AbstractButton button)
	{
		// The margin is the smaller of the left and top insets minus 2, never below 0, applied to
		// all four sides. For example, top 4 and left 14 give 2 on every side.
		Insets ins = button.getMargin();
		int val = Math.min(ins.left, ins.top) - 2;
		val = Math.max(0, val);
		button.setMargin(new Insets(val, val, val, val));
	}

    /**
     * Runs the bean standalone with no client, so only the private context exists and the lock
     * item stays disabled. Closing the window exits the JVM.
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
		f.show();
	}
}
