package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.dataModel.ACLChangeListener;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.DataModelListener;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.dnd.DropHelperInterface;
import com.dormelio.gui.imageLoading.ImageCapturePanel;
import com.dormelio.gui.imageLoading.ImageFileFilter;
import com.dormelio.gui.imageLoading.PICTImporter;
import com.dormelio.util.Debug;
import com.dormelio.util.ExternalDataBean;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetContext;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * <p>Provides a palette of tools to the user.
 */
public class ToolSlip extends JPanel implements
    ACLChangeListener,
    ActionListener,
    DataModelListener,
    ToolSelectionListener,
    DropHelperInterface
{
  /**
   * Internationalization utility.
   */
  private static I18n i18n;

  /**
   * The tools that appear in the toolslip.
   */
  private static final ArrayList TOOLS;
  /**
   * This block must stay above ERASER_OPTIONS. Static initializers run in textual order, and
   * ERASER_OPTIONS reads i18n, which is only assigned here.
   */
  static
  {
    i18n = I18n.create(new Object() { });
    TOOLS = new ArrayList();
    TOOLS.add("PenTool");
    TOOLS.add("HighlightTool");
    TOOLS.add("TextTool");
    TOOLS.add("TextEditorTool");
    TOOLS.add("EllipseTool");
    TOOLS.add("FilledEllipseTool");
    TOOLS.add("RectangleTool");
    TOOLS.add("FilledRectangleTool");
    TOOLS.add("LineTool");
    TOOLS.add("PointerTool");
    TOOLS.add("ImageTool|fromFile");
    TOOLS.add("ImageTool|fromClipArt");
    if (ImageCapturePanel.canInstantiate())
    {
      TOOLS.add("ImageTool|fromScreenCapture");
    }
  }

  /**
   * The standard dimension for tool buttons.
   */
  public static final Dimension BUTTON_SIZE = new Dimension(20, 20);

  /**
   * Choices offered by the eraser dialog.
   */
  private static final String[] ERASER_OPTIONS =
  {
    i18n.getString("ToolSlip.EraserMyObjects"),
    i18n.getString("ToolSlip.EraserALLObjects"),
    i18n.getString("ToolSlip.Cancel")
  };

  /**
   * Default button in eraser dialog
   */
  private static final int DEFAULT_ERASER_OPTION = 0;

  /**
   * The ControllerPane instance that holds the toolSlip.
   */
  private ControllerPane controllerPane;

  /**
   * A list of ToolSlip listeners.
   */
  private LinkedList toolSlipListeners = new LinkedList();

  /**
   * The toolbar's ButtonGroup.
   */
  private ButtonGroup toolButtonGroup = new ButtonGroup();

  /**
   * The buttons of the tools taken from the template registry.
   */
  private LinkedList dynamicTools = new LinkedList();

  /**
   * All tools button reference names and the corresponding tool, used during
   * text paste to select the correct tool type.
   */
  private HashMap toolNames = new HashMap();

  /**
   * The toolslip's tools buttons panel.
   */
  private JPanel toolControls = new JPanel(new GridLayout(0, 2));

  /**
   * The panel used to hold the basic tool buttons.
   */
  private JPanel basicTools = new JPanel(new GridLayout(0, 2));

  /**
   * The panel used to hold the most common operations tool buttons.
   */
  private JPanel operationTools = new JPanel();

  /**
   * The main toolbar panel, to which the tool panels are added.
   */
  private JPanel westPanel = new JPanel(new GridBagLayout());

  /**
   * The button used to erase the page.
   */
  private JButton eraseButton = new JButton();

  /**
   * The button used to start a new screen.
   */
  private JButton newScreenButton = new JButton();

  /**
   * The button used to open presentations.
   */
  private JButton openPresentationButton = new JButton();

  /**
   * The button used to group the selected tools.
   */
  private JButton groupToolsButton = new JButton();

  /**
   * The button used to ungroup the selected group.
   */
  private JButton ungroupToolsButton = new JButton();

  /**
   * The abstract tool model of the group tool
   */
  private GroupToolModel groupTool = null;

  /**
   * The button used to move the selected tools to the background.
   */
  private JButton backgroundToolsbutton = new JButton();

  /**
   * The button used to move background tools back to the foreground.
   */
  private JButton unbackgroundToolsbutton = new JButton();

  /**
   * The background tool.
   */
  private BackgroundTool backgroundTool = null;

  /**
   * The button used to select the pointer.
   */
  private ToolButton pointerToolButton = null;

  /**
   * The pointer tool model.
   */
  private PointerToolModel pointerTool = null;

  /**
   * The tool button being acted on, while its action runs.
   */
  private AbstractButton nextButton = null;

  /**
   * The button used to select the select tool.
   */
  private JToggleButton selectToolButton = new JToggleButton();

  /**
   * The screen to which this ToolSlip relates.
   */
  private ScreenModel screen = null;

  /**
   * The ToolSlipEvent that indicates the tool in creation.
   */
  private ToolSlipEvent creatingEvent = null;

  /**
   * A flag to lock the toolbar while executing an action.
   */
  private boolean toolSlipLocked = false;

  /**
   * Flag indicating if the enclosing whiteboard is accessible.
   */
  private boolean whiteboardAccessible = true;

  /**
   * Flag indicating if the toolslip is locally enabled.
   */
  private boolean localEnabled = true;

  /**
   * The aggregate of all flags that affect whether or not the toolslip should
   * be enabled for use.
   */
  private boolean enabled = true;

  /**
   * Whether advanced controls are enabled.
   */
  private boolean advancedControls = false;

  /**
   * Flag indicating the first time the toolslip has been populated.
   */
  private boolean firstTime = true;

  /**
   * Reentrant guard in quiesceTool.
   */
  private boolean quiescingTool = false;

  /**
   * Open action, if one is active
   */
  private JMenuItem openMenuItem = null;

  /**
   * context
   */
  private WhiteboardContext context;

  /**
   * paster
   */
  private PasteClerk pasteClerk;

  /**
   * Constructs a ToolSlip with a particular context and controller pane.
   *
   * @param context the whiteboard context for this toolslip
   * @param controllerPane the controllerPane for this toolslip
   */
  public ToolSlip(WhiteboardContext context, ControllerPane controllerPane)
  {
    // true asks JPanel for double buffering.
    super(true);

    this.context = context;
    this.controllerPane = controllerPane;

    setLayout(new BorderLayout());

    //---------------------------------------------------------------//
    //                  Toolslip panel setup.                        //
    //---------------------------------------------------------------//

    add(westPanel, BorderLayout.NORTH);

    setAlignmentX(LEFT_ALIGNMENT);
    setAlignmentY(TOP_ALIGNMENT);

    basicTools.setAlignmentX(LEFT_ALIGNMENT);
    basicTools.setAlignmentY(TOP_ALIGNMENT);

    toolControls.setAlignmentX(LEFT_ALIGNMENT);
    toolControls.setAlignmentY(TOP_ALIGNMENT);

    GridLayout operationToolsLayout = new GridLayout(0, 2);
    operationToolsLayout.setVgap(5);
    operationTools.setLayout(operationToolsLayout);

    westPanel.add(toolControls, new GridBagConstraint(0, 0, 1, 1, 0, 0,
      GridBagConstraints.NORTH, GridBagConstraints.NONE,
      new Insets(10, 0, 10, 0), 0, 0));

    westPanel.add(basicTools, new GridBagConstraint(0, 1, 1, 1, 0, 0,
      GridBagConstraints.NORTH, GridBagConstraints.NONE,
      new Insets(10, 0, 10, 0), 0, 0));

    westPanel.add(operationTools, new GridBagConstraint(0, 2, 1, 1, 0, 0,
      GridBagConstraints.CENTER, GridBagConstraints.NONE,
      new Insets(10, 0, 10, 0), 0, 0));

    // An empty filler in row 3 with weighty 1 takes all extra height, keeping rows 0 to 2 packed
    // at the top.
    westPanel.add(new JPanel(),
      new GridBagConstraint(0, 3, 1, 1, 0, 1, GridBagConstraints.NORTH,
      GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

    setAlignmentX(LEFT_ALIGNMENT);
    setAlignmentY(TOP_ALIGNMENT);
    // The width is two columns of 20-pixel BUTTON_SIZE buttons: 2 × 20 = 40.
    setPreferredSize(new Dimension(40, 300));
    setBorder(new EmptyBorder(0, 0, 0, 0));

    // Create the basic tools, but don't add the buttons yet...
    groupTool = new GroupToolModel(context);
    groupToolsButton = new JButton(groupTool.getIcon());
    ungroupToolsButton = new JButton(groupTool.getIcon(true));

    backgroundTool = new BackgroundTool(context);
    backgroundToolsbutton = new JButton(backgroundTool.getIcon());
    unbackgroundToolsbutton = new JButton(backgroundTool.getIcon(true));

    // The pointer tool is created here rather than taken from the template registry
    pointerTool = new PointerToolModel(context);
    context.getObjectManager().setObjectInMap(pointerTool);
    pointerToolButton = new ToolButton(pointerTool, null, false);

    // Setup the group button, add it to the basic tools panel, etc.
    setupButton(groupToolsButton, groupTool.getIcon(), null,
      groupTool.getToolTip());
    basicTools.add(groupToolsButton);
    groupToolsButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        groupToolButton_actionPerformed(e);
      }
    }
      );

    // Setup the ungroup button, add it to the basic tools panel, etc.
    setupButton(ungroupToolsButton, groupTool.getIcon(true), null,
      groupTool.getToolTip(true));
    basicTools.add(ungroupToolsButton);
    ungroupToolsButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ungroupToolButton_actionPerformed(e);
      }
    }
      );

    // Setup the background button, add it to the basic tools panel, etc.
    setupButton(backgroundToolsbutton, backgroundTool.getIcon(), null,
      backgroundTool.getToolTip());
    basicTools.add(backgroundToolsbutton);
    backgroundToolsbutton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        backgroundToolButton_actionPerformed(e);
      }
    }
      );

    // Setup the unbackground button, add it to the basic tools panel, etc.
    setupButton(unbackgroundToolsbutton, backgroundTool.getIcon(true), null,
      backgroundTool.getToolTip(true));
    basicTools.add(unbackgroundToolsbutton);
    unbackgroundToolsbutton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        unbackgroundToolbutton_actionPerformed(e);
      }
    }
      );

    // Setup the open presentation button; hidden until an open action is set.
    setupButton(openPresentationButton,
      i18n.getIcon("ToolSlip.openPresentationIcon"), null,
      i18n.getString("ToolSlip.openPresentationTip"));
    operationTools.add(openPresentationButton);
    openPresentationButton.setVisible(false);

    // Setup the newScreen button, add it to the operation tools panel.
    setupButton(newScreenButton, i18n.getIcon("ToolSlip.newScreenIcon"), null,
      i18n.getString("ToolSlip.newScreenTip"));
    operationTools.add(newScreenButton);
    newScreenButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        newScreenButton_actionPerformed(e);
      }
    }
      );

    // Setup the erase button.
    setupButton(eraseButton, i18n.getIcon("ToolSlip.eraserIcon"),
      null, i18n.getString("ToolSlip.eraserTip"));
    context.getButtonBehaviour().
      setButtonBehaviour(eraseButton, ButtonBehaviour.normalBorder, false);

    // Setup the select button.
    setupButton(selectToolButton, i18n.getIcon("ToolSlip.selectIcon"), null,
      i18n.getString("ToolSlip.selectTip"));
    selectToolButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        selectToolButton_actionPerformed(e);
      }
    }
      );
    // The select button shares the ButtonGroup with the dynamic tool buttons, so selecting one
    // deselects the others. The erase button is a plain JButton outside the group.
    toolControls.add(selectToolButton, null);
    toolButtonGroup.add(selectToolButton);

    toolControls.add(eraseButton);
    eraseButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        eraseButton_actionPerformed(e);
      }
    }
      );

    // Initialize the screen to the screen from the controllerPane.
    this.screen = controllerPane.getScreen();

    // The slip starts in select mode.
    selectButton(selectToolButton);

    // Listen for tools added to or removed from the data model.
    context.getDataModel().addDataModelListener(this);

    // Handles drops and pastes onto the whiteboard.
    pasteClerk = new PasteClerk(createPasteClerkContext());
  }

  private PasteClerkContext createPasteClerkContext()
  {
    return (new PasteClerkContext()
    {
      public ScreenModel getScreen()
      {
        return ToolSlip.this.controllerPane.getScreen();
      }

      public AbstractToolModel getToolByName(String toolName,
        ScreenModel screen, ExternalDataBean toolData)
      {
        return (ToolSlip.this.getToolByName(toolName, screen, toolData));
      }

      public void pasteTools(ScreenModel screen, DPoint dloc, WBNode[] nodes)
      {
        ActionUtilities.pasteTools(screen, ToolSlip.this.context, dloc, nodes);
      }

      public void setLocalSelectMode()
      {
        ToolSlip.this.setLocalSelectMode();
      }
    });
  }

  /**
   * Sets the open action if there is one.
   * @param action Action to do when the open button is pressed.
   * @param openMenuItem The menuitem that handles the open action.
   */
  protected void setOpenAction(Action action, JMenuItem openMenuItem)
  {
    // Each call adds another listener, so calling it twice makes one press run both actions.
    this.openMenuItem = openMenuItem;
    openPresentationButton.addActionListener(action);
    openPresentationButton.setVisible(true);
  }

  /**
   * Sets up normal button properties
   *
   * @param button AbstractButton to setup
   * @param normalIcon Icon to show initially
   * @param selectedIcon Icon to show when selected (may be null)
   * @param toolTip ToolTip text (may be null)
   */
  private void setupButton(AbstractButton button, Icon normalIcon,
    Icon selectedIcon, String toolTip)
  {
    button.setIcon(normalIcon);
    if (selectedIcon != null)
    {
      button.setSelectedIcon(selectedIcon);
    }
    button.setPreferredSize(BUTTON_SIZE);
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setToolTipText(toolTip);
    context.getButtonBehaviour()
      .setButtonBehaviour(button, ButtonBehaviour.normalBorder, false);
  }

  /**
   * Performs the action of the erase button.
   *
   * @param e the ActionEvent event
   */
  private void eraseButton_actionPerformed(ActionEvent e)
  {
    // Captured before the dialog opens, so a permission change while it is open can be detected
    // afterwards.
    boolean canDeleteOthers = screen != null && screen.canDeleteOthersTools();

    if (screen != null)
    {
      int optType = JOptionPane.YES_NO_CANCEL_OPTION;
      String[] options = ERASER_OPTIONS;
      if (!canDeleteOthers)
      {
        optType = JOptionPane.YES_NO_OPTION;
        // With only two choices, index 1 is Cancel. JOptionPane returns the chosen index, so
        // Cancel comes back as 1, which equals NO_OPTION. The test below keeps that from erasing
        // other users' tools.
        options = new String[] { ERASER_OPTIONS[0], ERASER_OPTIONS[2] };
      }
      // ERASER_OPTIONS[0] is the default in both the two- and three-choice dialogs, since it is
      // index 0 in each.
      int response = ModalDialog.showOptionDialog(this,
        i18n.getString("ToolSlip.confirmErase"),
        i18n.getString("ToolSlip.eraseTitle"),
        optType, JOptionPane.QUESTION_MESSAGE,
        null,
        options,
        ERASER_OPTIONS[DEFAULT_ERASER_OPTION]);
      // Erases on "my objects" (index 0). Erases on index 1 only if the user could delete others'
      // tools both before the dialog and now. Cancel in the two-choice dialog, permission changing
      // while the dialog was open, and a closed dialog (-1) all erase nothing.
      if (response == JOptionPane.YES_OPTION
        || (response == JOptionPane.NO_OPTION
        && screen.canDeleteOthersTools() &&
        screen.canDeleteOthersTools() == canDeleteOthers))
      {
        try
        {
          // Walks backwards because screen.remove shifts the indices of later tools. Counting up
          // would skip the tool after each removal.
          for (int i = screen.getToolCount() - 1; i >= 0; i--)
          {
            WBNode node = (WBNode)screen.getToolAt(i);
            // check for client node
            Short nodeClientID = new Short(
              ObjectUID.decodeClientId(node.getObjectID()));

            // The "all objects" permission is checked again for each node. Without it, only nodes
            // whose object ID decodes to the local client are erased.
            if ((response == JOptionPane.NO_OPTION
              && screen.canDeleteOthersTools())
              || context.getIDProcessor().isLocalClient(nodeClientID))
            {
              // Background tools are not erased.
              if (!(node instanceof BackgroundTool))
              {
                node.setOriginator();

                // If the tool being deleted is the one still in creation, and it asks for
                // deselection on delete, creation is ended first by returning to select mode.
                if (node instanceof AbstractToolModel &&
                  creatingEvent != null && creatingEvent.getTool() == node &&
                  ((AbstractToolModel)node).deselectOnDelete())
                {
                  setLocalSelectMode();
                }

                // Guards against deleting a node twice when it was already deleted elsewhere.
                if (!node.isDeleted())
                {
                  screen.remove(node);
                  node.delete();
                }
              }
            }
          }
        }
        catch (Exception ex)
        {
          Debug.exception(this, "eraseButton_actionPerformed", ex, true);
        }
      }
    }

    controllerPane.requestFocus();
  }

  /**
   * Performs the action of the new screen button.
   *
   * @param e the ActionEvent event
   */
  private void newScreenButton_actionPerformed(ActionEvent e)
  {
    ScreenModel screen = ActionUtilities.newScreen(context, 1, 1, false);

    // A null result means no screen was created, so there is nowhere to go.
    if (screen != null)
    {
      context.getController().gotoUIScreen(screen.getObjectID(), false);
    }

    controllerPane.requestFocus();
  }

  /**
   * Performs the action of the select tool button. Locks the dataModel while
   * finishing the quiescing the action. Removes the current creation event
   * from the ControllerPane and selects the select tool button.
   *
   * @param e the ActionEvent event.
   */
  private void selectToolButton_actionPerformed(ActionEvent e)
  {
    // Deselection happens even when the press is otherwise ignored because the slip is locked.
    if (screen != null)
    {
      screen.deSelectAllTools();
    }

    if (!toolSlipLocked) // ignore button presses while acting
    {
      toolSlipLocked = true;

      quiesceTool();
      setLocalSelectMode();

      ButtonBehaviour.showBehaviours(toolButtonGroup);

      if (creatingEvent != null)
      {
        ToolSlipEvent event =
          new ToolSlipEvent(this, screen, e, 2,
          creatingEvent.getTool(), creatingEvent.getToolTemplate(),
          screen, false);
        fireToolSlipListeners(event);
        toolComplete();
      }

      toolSlipLocked = false;
    }

    controllerPane.requestFocus();
  }

  /**
   * Performs the action of the group tool button.
   *
   * @param e the ActionEvent event.
   */
  private void groupToolButton_actionPerformed(ActionEvent e)
  {
    // screen must be non-null. A single selected container becomes the parent. Anything else uses
    // the screen.
    WBNode container = screen;

    // If a single tool is selected that is a container, use the container
    // as the parent for the group object.
    if (screen.getSelectedToolCount() == 1)
    {
      container = (WBNode)screen.getSelectedToolList().get(0);

      if (!container.isContainer())
      {
        container = screen;
      }
    }

    groupTool.toolFactory(screen, container, false, groupTool);

    controllerPane.requestFocus();
  }

  /**
   * Performs the action of the ungroup tool button.
   *
   * @param e the ActionEvent event.
   */
  private void ungroupToolButton_actionPerformed(ActionEvent e)
  {
    WBNode container = screen;

    // If a single tool is selected that is a container, use the container
    // as the parent for the group object.
    if (screen.getSelectedToolCount() == 1)
    {
      container = (WBNode)screen.getSelectedToolList().get(0);

      if (!container.isContainer())
      {
        container = screen;
      }
    }

    groupTool.toolFactory(screen, container, true, groupTool);

    controllerPane.requestFocus();
  }

  /**
   * Performs the action of the background tool button.
   *
   * @param e the ActionEvent event.
   */
  private void backgroundToolButton_actionPerformed(ActionEvent e)
  {
    WBNode container = screen;

    // If a single tool is selected that is a container, use the container
    // as the parent for the background object.
    if (screen.getSelectedToolCount() == 1)
    {
      container = (WBNode)screen.getSelectedToolList().get(0);

      if (!container.isContainer())
      {
        container = screen;
      }
    }

    backgroundTool.toolFactory(screen, container, false, backgroundTool);

    controllerPane.requestFocus();
  }

  /**
   * Performs the action of the unbackground tool button on the first
   * background of the screen.
   *
   * @param e the ActionEvent event.
   */
  private void unbackgroundToolbutton_actionPerformed(ActionEvent e)
  {
    WBNode container = screen;

    // With no background on the screen, nothing happens.
    container = ActionUtilities.getFirstBackground(screen);

    if (container != null)
    {
      backgroundTool.toolFactory(screen, container, true, backgroundTool);
    }

    controllerPane.requestFocus();
  }

  /**
   * Reports the selection of a Tool <p>
   * Based on data model lock.
   *
   * @param tool The tool that was selected
   */
  public void onSelectTool(AbstractToolModel tool)
  {
    // Picking a tool on the canvas ends any creation and returns to select mode.
    synchronized (context.getDataModel())
    {
      setLocalSelectMode();
      evaluateEnable();
    }
  }

  /**
   * Reports the DEselection of a Tool <p>
   * Based on data model lock.
   *
   * @param tool The tool that was selected
   */
  public void onDeSelectTool(AbstractToolModel tool)
  {
    synchronized (context.getDataModel())
    {
      evaluateEnable();
    }
  }

  /**
   * Records whether advanced controls are enabled and re-evaluates the
   * enablement of the controls. Locks the dataModel while doing so.
   *
   * @param enable whether to enable the advanced controls.
   */
  public void enableAdvancedControls(boolean enable)
  {
    synchronized (context.getDataModel())
    {
      advancedControls = enable;
      evaluateEnable();
    }
  }

  /**
   * Adds a ToolSlipListener to this ToolSlip.
   *
   * @param l the ToolSlipListener to add to the ToolSlip.
   */
  public void addToolSlipListener(ToolSlipListener l)
  {
    toolSlipListeners.add(l);
  }

  /**
   * Removes a ToolSlipListener from this ToolSlip.
   *
   * @param l the ToolSlipListener to remove from the ToolSlip.
   */
  public void removeToolSlipListener(ToolSlipListener l)
  {
    toolSlipListeners.remove(l);
  }

  /**
   * Fires toolslip events to the registered ToolSlipListeners.
   *
   * @param toolSlipEvent the toolslip event to deliver to the toolSlipListeners.
   */
  protected void fireToolSlipListeners(ToolSlipEvent toolSlipEvent)
  {
    // Listeners are copied into an array first, so a listener may add or remove listeners during
    // dispatch. Each call is isolated: one listener throwing is logged and the rest still get the
    // event.
    ToolSlipListener[] listeners = new ToolSlipListener[toolSlipListeners.size()];
    listeners = (ToolSlipListener[])toolSlipListeners.toArray(listeners);
    for(int i = 0; i < listeners.length; i++)
    {
      if (listeners[i] != null)
      {
        try
        {
          listeners[i].onToolSlipEvent(toolSlipEvent);
        }
        catch (Exception ex)
        {
          Debug.exception(this, "fireToolSlipListeners", ex, true);
        }
      }
    }
  }

  /**
   * Updates the dynamic tool buttons for a new screen.
   *
   * @param screen the new screen.
   */
  public void populateToolSlip(ScreenModel screen)
  {
    AbstractButton button = null;
    AbstractButton testButton = null;

    synchronized (context.getDataModel())
    {
      // remember which button was selected
      // while not editable, only selectToolButton works
      // make sure we remember that, too
      if (firstTime || !screen.isEditable())
      {
        setLocalSelectMode();
      }

      for (Iterator iter = dynamicTools.iterator(); iter.hasNext(); )
      {
        testButton = (AbstractButton)iter.next();
        if (testButton.isSelected())
        {
          button = testButton;
          break;
        }
      }
      // The select button wins over any dynamic tool button that also reports itself selected.
      if (selectToolButton.isSelected())
      {
        button = selectToolButton;
      }

      quiesceTool();

      if (firstTime)
      {
        // Runs once, and builds buttons in TOOLS order. "Name|action" splits at the first '|', so
        // two variants of the same template get separate buttons. A failure on one entry is logged
        // and the others are still added.
        for (int i = 0; i < TOOLS.size(); i++)
        {
          try
          {
            String name = (String)TOOLS.get(i);
            if (!"".equals(name))
            {
              String action = null;
              int pos = name.indexOf('|');
              if (pos != -1)
              {
                action = name.substring(pos + 1);
                name = name.substring(0, pos);
              }
              // A template missing from the registry gives null, and addTool then throws. The
              // catch below logs it and moves on to the next entry.
              AbstractToolModel tool = (AbstractToolModel)context.getTemplateRegistry().getTemplate(name);
              addTool(tool, action);

              // Keys are lower-case base names, so both ImageTool variants map to the same
              // "imagetool" entry. getToolByName callers must pass lower-case names.
              toolNames.put(name.toLowerCase(), tool);
            }
            else
            {
              // empty pattern =
              // place an empty cell (place-holder)
              toolControls.add(new JPanel(), null);
            }
          }
          catch (Exception ex1)
          {
            Debug.exception(this, "populateToolSlip", ex1, true);
          }
        }
        firstTime = false;
      }

      // Stop listening to the old screen (if there was one), then assign
      // the new screen.
      if (this.screen != null)
      {
        this.screen.removeACLChangeListener(this);
        this.screen.removeToolSelectionListener(this);
      }
      this.screen = screen;

      // Listen to the new screen, if not null
      if (this.screen != null)
      {
        this.screen.addACLChangeListener(this);
        this.screen.addToolSelectionListener(this);
      }

      // Reduces to "a remembered dynamic tool button". Clicking it again starts that tool afresh
      // on the new screen.
      if (button != selectToolButton || button == null)
      {
        if (button != null)
        {
          button.doClick();
          ButtonBehaviour.showBehaviours(toolButtonGroup);
        }
      }

      evaluateEnable();
    }
  }

  /**
   * Register tools, (therefore, connect key bindings) so that even if the
   * whiteboard is not the "current create" mode, the key bindings can fire
   * to switch to that mode.
   */
  public void initializeToolProperties()
  {
    // Each tool is set and then unset at once. This only registers the tool with the controller
    // pane, leaving nothing active.
    synchronized (context.getDataModel())
    {
      for (int i = 0; i < TOOLS.size(); i++)
      {
        String name = (String)TOOLS.get(i);
        // eliminate tool variants for the sub-actions
        int pos = name.indexOf('|');
        if (pos != -1)
        {
          name = name.substring(0, pos);
        }

        AbstractToolModel tool = (AbstractToolModel)context.getTemplateRegistry().getTemplate(name);
        if (tool != null)
        {
          context.getObjectManager().setObjectInMap(tool);
          controllerPane.setToolSlipTool(tool, false);
          controllerPane.unsetToolSlipTool(tool);
        }
      }
    }
  }

  /**
   * Clears the creatingEvent and quiesces the tool.
   */
  private void quiesceTool()
  {
    // Guards against reentry. quiesceTool, toolComplete and the listeners they fire can call back
    // into here. The flag is cleared in finally, so an exception cannot leave quiescing blocked.
    if (!quiescingTool) // prevent reentrant quiesce
    {
      synchronized (context.getDataModel())
      {
        quiescingTool = true;

        try
        {
          if (creatingEvent != null && creatingEvent.getTool() != null)
          {
            creatingEvent.getTool().quiesceTool();
            // The response code passed depends on whether the tool finished initializing before it
            // was quiesced.
            if (creatingEvent.getTool().isInitialized())
            {
              creatingEvent.processResponse(1);
            }
            else
            {
              creatingEvent.processResponse(3);
            }
          }

          toolComplete();
        }
        catch (Exception ex)
        {
          Debug.exception(this, "quiesceTool", ex, true);
        }
        finally
        {
          quiescingTool = false;
        }
      }
    }
  }

  /**
   * Programmatically selects a button.
   *
   * @param button the button to select.
   */
  private void selectButton(AbstractButton button)
  {
    // avoid event
    if (!button.isSelected())
    {
      // Inside the ButtonGroup, this deselects whichever tool button was selected.
      button.setSelected(true);
    }
    ButtonBehaviour.showBehaviours(toolButtonGroup);
  }

  /**
   * Adds a new tool button to the toolControls panel, plus a second button
   * for the tool's reciprocal action if it has one.
   *
   * @param tool the tool that backs the new button
   * @param action the tool action of the button (may be null)
   */
  private void addTool(AbstractToolModel tool, String action)
  {
    ToolButton button = new ToolButton(tool, action, false);

    toolControls.add(button, null);
    dynamicTools.add(button);
    toolButtonGroup.add(button);
    button.addActionListener(this);

    // The reciprocal button shares the same tool and action and sits in the same ButtonGroup, so
    // at most one of the pair is selected. It also takes a grid cell, which shifts every later
    // button.
    if (tool.hasReciprocalAction())
    {
      button = new ToolButton(tool, action, true);

      toolControls.add(button, null);
      dynamicTools.add(button);
      toolButtonGroup.add(button);
      button.addActionListener(this);
    }
  }

  /**
   * Performs the ActionEvent associated with a button being pushed in
   * the toolControls panel.
   *
   * @param e the ActionEvent
   */
  public void actionPerformed(ActionEvent e)
  {
    boolean reciprocalAction = false;
    ToolButton button = null;

    controllerPane.requestFocus();

    // Only ToolButtons are handled. Other sources return before focus is the only change.
    if (e.getSource() instanceof ToolButton)
    {
      reciprocalAction = ((ToolButton)e.getSource()).isReciprocal();
    }
    else
    {
      return;
    }

    // New tools are always created on the screen itself.
    WBNode container = screen;
    // screen must be non-null here. New tools are always parented to the screen, whatever is
    // selected.
    if (screen.getSelectedToolCount() == 1)
    {
    }

    // Presses that arrive while an action is running are ignored rather than queued.
    if (!toolSlipLocked)
    {
      toolSlipLocked = true;
      // While nextButton is set, setNextMode leaves select mode alone, so the tool being started
      // is not cancelled halfway.
      nextButton = (AbstractButton)e.getSource();

      quiesceTool();

      button = (ToolButton)e.getSource();
      if (button != null && button.getTool().unselectOnCreation() &&
        screen != null)
      {
        screen.deSelectAllTools();
      }

      ButtonBehaviour.showBehaviours(toolButtonGroup);

      if (button != null && button.isSelected())
      {
        // A tool being selected...
        AbstractToolModel tool = null;

        if (button.getTool().isContainer()
          || button.getTool() instanceof BackgroundTool)
        {
          container = screen;
        }

        //notice tool is active from toolslip buttons
        controllerPane.setToolSlipTool(button.getTool(), true);

        AbstractToolModel creatingTool = button.getTool();
        if (creatingTool != null)
        {
          // Tools that need inking get an instance created now. A null from the factory falls back
          // to select mode. Other tools start with a null tool and only the template in the event.
          if (creatingTool.doesToolNeedInking())
          {
            tool = creatingTool.toolFactory(screen, container, e,
              reciprocalAction);

            if (tool != null)
            {
              ToolSlipEvent event =
                new ToolSlipEvent(this, screen, e, 0,
                tool, creatingTool, container, reciprocalAction);
              setNewEvent(event);
            }
            else
            {
              setLocalSelectMode();
            }
          }
          else
          {
            ToolSlipEvent event =
              new ToolSlipEvent(this, screen, e, 0, null,
              creatingTool, container, reciprocalAction);

            setNewEvent(event);
          }
        }
        else
        {
          setLocalSelectMode();
        }
      }

      nextButton = null;
      toolSlipLocked = false;
    }
  }

  /**
   * Sets the new creation event. Locks the dataModel while setting the new
   * creation event.
   *
   * @param event the new creation event.
   */
  public void setNewEvent(ToolSlipEvent event)
  {
    synchronized (context.getDataModel())
    {
      creatingEvent = event;
      // Listeners are told of the new event while the data-model lock is still held.
      fireToolSlipListeners(creatingEvent);
    }
  }

  /**
   * Resets the current toolcursor to the default value. Locks the dataModel
   * while fulfilling the request.
   */
  public void toolComplete()
  {
    controllerPane.setCanvasCursor(Cursor.getDefaultCursor());
    controllerPane.endComposition();

    synchronized (context.getDataModel())
    {
      if (creatingEvent != null)
      {
        // creatingEvent is cleared before the tool is told it is complete. Any call that comes
        // back into this method then sees no event and does nothing twice.
        ToolSlipEvent event = creatingEvent;
        creatingEvent = null;
        if (event.getTool() != null)
        {
          controllerPane.unsetToolSlipTool(event.getTool());
          event.getTool().toolComplete();
        }
        // Both the created instance and the template it came from are unregistered from the
        // controller pane.
        controllerPane.unsetToolSlipTool(event.getToolTemplate());
      }
      // A null event is always fired, even with no tool in creation. Listeners must accept null,
      // meaning "nothing being created".
      fireToolSlipListeners(null);
    }
  }

  /**
   * Sets the select tool button selected. Locks the dataModel while selecting
   * the select tool button.
   */
  public void setSelectMode()
  {
    synchronized (context.getDataModel())
    {
      quiesceTool();
      // quiesceTool has already ended creation, so this only switches the buttons and clears the
      // controller pane's tools.
      setLocalSelectMode();
    }
  }

  /**
   * Sets the select tool button selected. Locks the dataModel while
   * programmatically selecting the selectToolButton.
   */
  private void setLocalSelectMode()
  {
    synchronized (context.getDataModel())
    {
      // ensure tool completed
      toolComplete();

      // select appropriate tool
      if (!selectToolButton.isSelected())
      {
        selectButton(selectToolButton);
      }
      controllerPane.clearToolSlipTools();
    }
  }

  /**
   * Returns to selection mode unless a tool button action is in progress.
   */
  public void setNextMode()
  {
    // Skipped while a tool button's action is running.
    if (nextButton == null)
    {
      synchronized (context.getDataModel())
      {
        setLocalSelectMode();
      }
    }
  }

  /**
   * Set the whiteboardAccessible flag.
   *
   * @param whiteboardAccessible the new value for the whiteboardAccessible
   *   flag.
   */
  public void setWhiteboardAccessible(boolean whiteboardAccessible)
  {
    synchronized (context.getDataModel())
    {
      this.whiteboardAccessible = whiteboardAccessible;
      evaluateEnable();
    }
  }

  /**
   * Set the localEnabled flag.
   *
   * @param enabled the new value for the #localEnabled flag.
   */
  public void setEnabled(boolean enabled)
  {
    // This records localEnabled only and does not call super, so the panel's own enabled property
    // stays as it is. Enablement is applied button by button in EvaluateEnableRunnable.
    synchronized (context.getDataModel())
    {
      this.localEnabled = enabled;
      evaluateEnable();
    }
  }

  /**
   * Updates the disabled state of the whiteboard based on the accessibility
   * of the screen and the whiteboardAccessible flag. Locks the dataModel
   * while changing disabled states.
   *
   * @param aclTerm the change term from the screen.
   */
  public void onACLChange(ACLTerm aclTerm)
  {
    synchronized (context.getDataModel())
    {
      evaluateEnable();

      if (screen != null)
      {
        // This re-enters the same data-model lock, which Java monitors allow. It schedules a
        // second enablement pass.
        setWhiteboardAccessible(screen.isAccessible());
      }
    }
  }

  /**
   * Evaluates overall enablement for all controls
   */
  private void evaluateEnable()
  {
    // The work runs in EvaluateEnableRunnable through Debug.swingInvokeLater. Each call schedules
    // its own pass.
    Debug.swingInvokeLater(new EvaluateEnableRunnable());
  }

  /**
   * Updates the enabled state and tooltip of the erase button.
   */
  private void evaluateEraser()
  {
    // Enabled only when there are foreground tools to erase and some delete permission. screen
    // must be non-null.
    boolean setEnabled = enabled && screen.hasForegroundTools() &&
      (screen.canDeleteOthersTools() || screen.canDeleteOwnTools());

    if (eraseButton.isEnabled() != setEnabled)
    {
      eraseButton.setEnabled(setEnabled);
    }

    if (screen.canDeleteOthersTools())
    {
      eraseButton.setToolTipText(i18n.getString("ToolSlip.eraserTip"));
    }
    else
    {
      eraseButton.setToolTipText(i18n.getString("ToolSlip.eraserMyTip"));
    }
  }

  /**
   * Updates the state of the whiteboard if a tool is added to the current
   * screen. Locks the dataModel while performing housekeeping.
   *
   * @param addedNode the added node.
   * @param parentNode the parent of the added node.
   */
  public void nodeAdded(WBNode addedNode, WBNode parentNode)
  {
    synchronized (context.getDataModel())
    {
      // Only tools added directly to the current screen trigger a re-evaluation.
      if (addedNode instanceof AbstractToolModel &&
        addedNode.getBoardParent() == screen)
      {
        evaluateEnable();
      }
    }
  }

  /**
   * Updates the state of the whiteboard if a tool is removed from the current
   * screen. Locks the dataModel while performing housekeeping.
   *
   * @param removedNode the removed node.
   * @param removedIndex the index of the child prior to its removal.
   * @param parentNode the parent of the removed node.
   */
  public void nodeRemoved(WBNode removedNode, int removedIndex,
    WBNode parentNode)
  {
    synchronized (context.getDataModel())
    {
      // Removals count on the current screen and inside nodes on it. parentNode must be non-null
      // whenever it is not the screen.
      if (removedNode instanceof AbstractToolModel &&
        (parentNode == screen || parentNode.getScreenParent() == screen))
      {
        evaluateEnable();
      }
    }
  }

  /**
   * The tool slip shows no drag feedback of its own.
   */
  public void updateUI(int dragEvent, DropTargetContext dtc, DataFlavor chosen,
    int dropAction, Point location)
  {
  }

  /**
   * An object was dropped on the whiteboard and will be used to create new
   * tools.
   *
   * @param transferable
   * @param chosenFlavor
   * @param location
   * @param listenerContext the context in which the listener was registered
   *
   * @return whether the drop was handled
   */
  public boolean objectDropped(Transferable transferable,
    DataFlavor chosenFlavor, Point location, Object listenerContext)
  {
    return pasteClerk.objectDropped(transferable, chosenFlavor, location, listenerContext);
  }

  /**
   * Creates tools from a list of files: image tools for valid image files,
   * text editor tools for all other files.
   *
   * @param transferFiles A list of files
   * @param realToolList The tools.
   */
  private void addToolsFromFileList(List transferFiles, List realToolList)
  {
    // One bean is reused for every file, and its data is replaced before each lookup.
    ExternalDataBean toolData = new ExternalDataBean();
    AbstractToolModel tool = null;

    for (Iterator it = transferFiles.iterator(); it.hasNext();)
    {
      File file = (File)it.next();
      toolData.setData(file);
      if (ImageFileFilter.isValidFile(file))
      {
        // The names are lower case to match the toolNames keys.
        tool = getToolByName("imagetool", screen, toolData);
      }
      else
      {
        tool = getToolByName("texteditortool", screen, toolData);
      }
      if (tool != null)
      {
        realToolList.add(tool);
      }
    }
  }

  /**
   * DropHelperInterface method to accept this drop operation
   *
   * @param transferable the data being transferred which is being tested
   * @param chosenFlavor the flavor chosen by the droppee
   * @return true if the drop is acceptable
   */
  @Override
  public boolean isDataValid(Transferable transferable, DataFlavor chosenFlavor,
    int dropAction, Point location)
  {
    if (!whiteboardAccessible)
    {
      return false;
    }

    // A null transferable is accepted as long as the whiteboard is accessible.
    if (transferable == null)
    {
      return true;
    }

    // Read the data now so that unreadable data is rejected here.
    Object data = null;
    try
    {
      // Reading the data here lets transferables that fail to read be rejected now rather than at
      // drop time.
      data = transferable.getTransferData(chosenFlavor);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "Can't read data from the transferable", ex, true);
      return false;
    }

    if (WhiteboardDebug.DATAFLAVORS.show())
    {
      // The class is looked up once, on the first debug message, and cached in toolSlipClass.
      Debug.message(toolSlipClass == null ?
        toolSlipClass = loadClass("com.dormelio.groupware.whiteboard.module.ui.ToolSlip") :
        toolSlipClass, "isDataValid",
        "t=" + transferable + " f=" + chosenFlavor + " data=" + data +
        " type=" + (data == null ? "" : data.getClass().getName()));
    }

    if (data instanceof AbstractList) // file list
    {
      try
      {
        AbstractList trList = (AbstractList)data;
        // An empty file list is rejected. Every file must be a valid image, or PICT when PICT
        // import is supported. An element that is not a File throws and ends up as false below.
        if (trList.size() < 1)
        {
          return false;
        }

        // run through the file list and make sure all are valid
        for (int ix = 0; ix < trList.size(); ix++)
        {
          File file = (File)trList.get(ix);
          String fileType = ImageFileFilter.getMimeType(file.getName());
          if (!checkForPICTSupport(fileType) && !ImageFileFilter.isValidFile(file))
          {
            return false;
          }
        }

        return true;
      }
      catch (Throwable ex)
      {
        if (WhiteboardDebug.DATAFLAVORS.show())
        {
          Debug.message(toolSlipClass == null ?
            toolSlipClass = loadClass("com.dormelio.groupware.whiteboard.module.ui.ToolSlip") :
            toolSlipClass, "isDataValid",
            "Error processing transferable data: " +
            Debug.getStackTrace(ex));
        }

        return false;
      }
    }

    if (data instanceof Image)          // image
    {
      return true;
    }
    if (data instanceof Reader)         // text
    {
      return true;
    }
    if (data instanceof InputStream)    // URLs
    {
      return true;
    }
    if (data instanceof String)         // Text
    {
      return true;
    }

    return false;
  }

  /**
   * Returns true if the select mode button is selected.
   *
   * @return true if the select mode button is selected.
   */
  public boolean isSelectMode()
  {
    return selectToolButton.isSelected();
  }

  /**
   * Returns the tool.
   *
   * @param toolName the name of the tool.
   * @param screen the current screen.
   * @param toolData the data to export to the newly created tool.
   *
   * @return the tool.
   */
  private AbstractToolModel getToolByName(String toolName,
    ScreenModel screen, ExternalDataBean toolData)
  {
    AbstractToolModel creatingTool =
      (AbstractToolModel)toolNames.get(toolName);
    AbstractToolModel realTool = null;

    // Passing toolData selects the factory overload that imports that data. Without it, a plain
    // tool is created on the screen.
    if (creatingTool != null)
    {
      if (toolData != null)
      {
        realTool = creatingTool.toolFactory(toolData, screen, screen, false);
      }
      else
      {
        realTool = creatingTool.toolFactory(screen, screen, null, false);
      }
    }
    else
    {
      // Unknown tool name: fall back to the group tool.
      realTool = groupTool.toolFactory(screen, screen, false, groupTool);
    }

    return realTool;
  }

  /**
   * Checks for PICT support if the specified mime type is that of PICT images.
   *
   * @param mimeType image mime type
   * @return true if PICT image and PICT support is available
   */
  private boolean checkForPICTSupport(String mimeType)
  {
    // Always false when the PICT importer is unsupported, whatever the mime type.
    if (!PICTImporter.isSupported())
    {
      return false;
    }

    return PICTImporter.isPICT(mimeType);
  }

  /**
   * Utility class to evaluate enablement.
   */
  class EvaluateEnableRunnable implements Runnable
  {
    public void run()
    {
      boolean isRoot = screen instanceof ScreenRoot;
      // This local shadows the field of the same name. Every use below without ToolSlip.this
      // refers to the screen's accessibility.
      boolean whiteboardAccessible =
        screen == null ? false : screen.isAccessible();

      // Because the local whiteboardAccessible shadows the field, the result needs the screen to
      // be accessible whatever the field says. For example, field false and screen accessible
      // gives true. A null screen always gives false. Root screens and playback always disable the
      // tools.
      enabled = (ToolSlip.this.whiteboardAccessible ||
        (screen != null && screen.isAccessible()))
        && whiteboardAccessible
        && localEnabled
        && !isRoot
        && !context.isPlayback();

      evaluateEraser();

      // Disabling the tools also ends any tool in creation and returns to select mode.
      if (!enabled)
      {
        setLocalSelectMode();
      }

      selectToolButton.setEnabled(localEnabled);
      newScreenButton.setVisible(screen != null && screen.canCreate() &&
        !context.isPlayback());
      newScreenButton.setEnabled(whiteboardAccessible && localEnabled);

      openPresentationButton.setVisible(screen != null && screen.canCreate() &&
        !context.isPlayback());
      openPresentationButton.setEnabled(whiteboardAccessible && localEnabled);

      if (openMenuItem != null)
      {
        openMenuItem.setVisible(whiteboardAccessible && localEnabled);
      }

      // From here on, screen is dereferenced without a null check, so this runnable must only run
      // while a screen is set.
      groupToolsButton.setEnabled(whiteboardAccessible && localEnabled &&
        !screen.selectedToolListIsEmpty());
      ungroupToolsButton.setEnabled(whiteboardAccessible && localEnabled &&
        ActionUtilities.haveGroupSelected(screen, context));

      backgroundToolsbutton.setEnabled(whiteboardAccessible && localEnabled &&
        !screen.selectedToolListIsEmpty());
      backgroundToolsbutton.setVisible(screen.canEditBackground());

      unbackgroundToolsbutton.setEnabled(whiteboardAccessible && localEnabled &&
        ActionUtilities.hasBackgrounds(screen));
      unbackgroundToolsbutton.setVisible(screen.canEditBackground());

      pointerToolButton.setVisible(enabled);

      for (Iterator iter = dynamicTools.iterator(); iter.hasNext(); )
      {
        ((AbstractButton)iter.next()).setEnabled(enabled);
      }

      // The panel hides itself completely when neither the tools nor the new-screen or open
      // buttons can be used.
      setVisible(enabled ||
        (newScreenButton.isVisible() && newScreenButton.isEnabled()) ||
        (openPresentationButton.isVisible() && openPresentationButton.isEnabled()));
    }
  }

  static Class toolSlipClass;
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
}
