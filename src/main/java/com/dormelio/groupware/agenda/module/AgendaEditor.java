/*
 * Shows an agenda as a flat Swing list of rows, one per node, and keeps those rows in step with
 * agenda events while turning mouse gestures into editor events for registered listeners. Rows are
 * built depth-first by populate, and are patched by the item callbacks, which get onto the event
 * thread before touching the model. A single NodeRenderer is reused for every row, and it reads
 * the editor's fields directly: mode, currentNode, runningNode, hoveredRow, tempCurrentRow,
 * durationPressRow, the styles and the validator. The mouse handlers set that row state, and the
 * renderer then draws it. setAgenda has to run before anything is rendered, because the renderer
 * reads the agenda's label type and icon setting.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaNode;
import com.dormelio.groupware.agenda.AgendaText;
import com.dormelio.groupware.agenda.AgendaTopic;
import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.event.AgendaListener;
import com.dormelio.groupware.agenda.module.event.AgendaEditorEvent;
import com.dormelio.groupware.agenda.module.event.AgendaEditorListener;
import com.dormelio.groupware.agenda.module.event.AgendaValidatorEvent;
import com.dormelio.groupware.agenda.module.event.AgendaValidatorListener;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * List view of an agenda, flattened into rows in depth-first order. Mode decides what is listed
 * and what the mouse does. Action children appear in MODE_EDITING (and in MODE_PRESENTING when
 * actions are expandable), and row selection and the click, drag and hover handling each work in
 * only one mode.
 */
class AgendaEditor extends JList implements AgendaListener {

    /**
     * The selection model honours selection only in MODE_EDITING, and the mouse handlers act only
     * in MODE_PRESENTING, so in MODE_VIEWING the list is purely for display.
     */
    public static final int MODE_VIEWING = 1;
    public static final int MODE_PRESENTING = 2;
    public static final int MODE_EDITING = 3;
    /**
     * Width in pixels of the status column that paintComponent fills, and that the status icons
     * are sized to. A press whose x is below it counts as a press on a node's status rather than
     * on the node.
     */
    public static final int LEFT_MARGIN = 23;
    private static final int ICON_SIZE = 16;
    /**
     * How many pixels a margin press may move on either axis and still count as a click. For
     * example, a press at (10,50) dragged to (14,50) moves 4 > 3, so it becomes a drag of the
     * current indicator.
     */
    private static final int MOUSE_CLICK_SENSITIVITY = 3;
    /**
     * timerStarted schedules this every 1000 ms, and timerStopped and setAgenda cancel it. Each
     * tick repaints the running node's row so its countdown advances. runningNode is copied into a
     * local so the null check and the repaint use the same value.
     */
    private LightweightTimer durationUpdateTimer =
            new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
                public void run() {
                    AgendaNode node = runningNode;
                    if (node != null) repaintNode(node);
                }
    });
    /**
     * Defers re-measuring a row whose text or duration changed. The row is read back when the
     * timer runs, so the run lays out the row most recently passed to updateRow.
     */
    private RowLayoutTimer rowLayoutTimer = new RowLayoutTimer(
            new Runnable() {
                public void run() {
                    layoutRow(rowLayoutTimer.getRow());
                }
            });
    /**
     * May be null; the renderer then falls back to its blank icon for action rows.
     */
    private IconProvider iconProvider;
    private Agenda agenda;
    private int mode = MODE_VIEWING;
    /**
     * All three status icons are LEFT_MARGIN wide and ICON_SIZE high, so whichever one a row shows
     * fills the margin column exactly.
     */
    private Icon coveredNodeIcon = new DefaultCoveredIcon(LEFT_MARGIN, ICON_SIZE);
    private Icon currentNodeIcon = new DefaultCurrentIcon(LEFT_MARGIN, ICON_SIZE);
    private Icon blankNodeIcon = new BlankIcon(LEFT_MARGIN, ICON_SIZE);
    /**
     * Used both for the covered-node bullet and for the text color of covered rows. The setter
     * pushes it into the renderer's style through updateStyles.
     */
    private Color coveredNodeColor = Color.MAGENTA;
    private Color actionHyperlinkColor = Color.BLUE;
    private Font topicFont;
    /**
     * Built from topicFont by setStyleAttributes. The renderer applies it to the text pane of
     * every topic row, replacing all earlier attributes.
     */
    private SimpleAttributeSet topicStyle = new SimpleAttributeSet();
    private Font actionFont;
    private SimpleAttributeSet actionStyle = new SimpleAttributeSet();
    private Font textFont;
    private SimpleAttributeSet textStyle = new SimpleAttributeSet();
    /**
     * Pixels added to the label column for each level of nesting; the renderer multiplies it by
     * the node's depth.
     */
    private int indentSize = 20;
    private boolean durationVisible = true;
    /**
     * Only matters in MODE_PRESENTING; steps of compound actions are always listed in MODE_EDITING
     * and never in MODE_VIEWING.
     */
    private boolean actionExpandable = false;
    private AgendaValidator validator;
    /**
     * Red with alpha 64, painted as the text background of unselected rows whose node has
     * problems, so the text stays readable through it.
     */
    private Color transparentProblemColor = new Color(255, 0, 0, 64);
    /**
     * Any found or resolved problem repaints the whole list, because problem state is looked up
     * per row at render time. It is registered against one agenda at a time, by setAgenda and
     * setValidator.
     */
    private AgendaValidatorListener validatorListener = new AgendaValidatorListener() {
        public void problemFound(AgendaValidatorEvent e) {
            repaint();
        }

        public void problemResolved(AgendaValidatorEvent e) {
            repaint();
        }
    };
    private EventListenerList listenerList = new EventListenerList();
    /**
     * Last width seen by reshape. Row heights depend on how the text wraps at the list width, so a
     * change of width has to re-measure every row.
     */
    private int lastWidth;
    /**
     * Cached copy of the agenda's current node, so that agendaPropertyChanged can still repaint
     * the row of the previous current node after the agenda has moved on.
     */
    private AgendaNode currentNode;
    /**
     * Node whose timer is counting. The renderer shows the agenda's time left for it instead of
     * its stored duration, even when that time is zero.
     */
    private AgendaNode runningNode;
    /**
     * Row under the pointer in MODE_PRESENTING, or -1 when the pointer is over no row or inside
     * the margin. The renderer underlines action text in this row.
     */
    private int hoveredRow = -1;
    /**
     * Row where the current indicator is drawn while a margin drag is in progress, or -1 when
     * there is no drag. On release it becomes the node sent with CURRENT_INDICATOR_MOVED.
     */
    private int tempCurrentRow = -1;
    /**
     * Where a press inside the margin landed. It is kept until release (a status click) or until a
     * drag moves past MOUSE_CLICK_SENSITIVITY (an indicator drag).
     */
    private Point marginPressPoint;
    /**
     * Row whose duration bubble is held down; the renderer draws that bubble's text in black until
     * release.
     */
    private int durationPressRow = -1;
    /**
     * Remembers whether the last press was consumed, so that the matching release is kept from
     * JList as well.
     */
    private boolean mousePressHandled = false;

    /**
     * Row under a drag-and-drop in progress, or -1 when there is none. It is package-visible, and
     * this class only reads it.
     */
    int dragHoveredRow = -1;
    /**
     * Attached to whichever drop target exists after each setTransferHandler call.
     */
    private DropTargetAdapter dropListener;

    public AgendaEditor(IconProvider iconProvider) {
        // Every element in this model is an AgendaNode, because populate and processItemAdded add
        // nothing else. getSelectedNodes relies on that.
        super(new AgendaModel());
        this.iconProvider = iconProvider;
        // Installed before anything else can select, so clicks outside MODE_EDITING never change
        // the selection.
        setSelectionModel(new AgendaSelectionModel(this));
        setOpaque(false);
        setBackground(Color.WHITE);
        setCellRenderer(new NodeRenderer(this));

        // Mapping the shortcut-modified arrow keys to "none" points them at no action, so JList's
        // default key handling for those strokes does nothing.
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        InputMap imap = getInputMap();
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, shortcutMask), "none");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, shortcutMask), "none");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, shortcutMask), "none");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, shortcutMask), "none");

        // Null makes each setter derive its font from the look and feel's List.font. These calls
        // come after the model and renderer exist, because each setter fires a row update on the
        // model.
        setTopicFont(null);
        setActionFont(null);
        setTextFont(null);
        dropListener = new DragHoverListener(this);
    }

    public Agenda getAgenda() {
        return agenda;
    }

    public void setAgenda(Agenda agenda) {
        setAgenda(agenda, false);
    }

    /**
     * When printing, the rows are built once as a snapshot: no agenda or validator listener is
     * added and nothing is scrolled. Otherwise the old agenda is fully detached before the new one
     * is attached, so events from the old agenda no longer reach this list.
     */
    private synchronized void setAgenda(Agenda agenda, boolean printing) {
        // Stops the once-a-second repaint that belonged to the previous agenda.
        durationUpdateTimer.cancel();
        AgendaModel m = getAgendaModel();
        m.clear();
        currentNode = null;
        if (this.agenda != null) this.agenda.removeAgendaListener(this);
        if (validator != null && this.agenda != null) {
            validator.removeAgendaValidatorListener(this.agenda, validatorListener);
        }
        this.agenda = agenda;
        if (validator != null && agenda != null && !printing) {
            validator.addAgendaValidatorListener(agenda, validatorListener);
        }
        if (agenda != null) {
            ((NodeRenderer)getCellRenderer()).adjustLabelSize(this);
            // Read before populate so that the first paint already marks the current node.
            currentNode = agenda.getCurrentNode();
            populate(m, agenda);
            if (!printing) {
                agenda.addAgendaListener(this);
                if (currentNode != null) {
                    // indexOf gives -1 when the current node is not listed, such as a step of a
                    // collapsed action; in that case nothing is scrolled.
                    int row = m.indexOf(currentNode);
                    if (row != -1) {
                        Rectangle b = getCellBounds(row, row);
                        if (b != null) scrollRectToVisible(b);
                    }
                }
            }
        }
    }

    public void setPrintedAgenda(Agenda agenda) {
        setAgenda(agenda, true);
    }

    /**
     * The arraycopy into an AgendaNode array works because every list value is an AgendaNode.
     */
    public AgendaNode[] getSelectedNodes() {
        Object[] values = getSelectedValues();
        AgendaNode[] nodes = new AgendaNode[values.length];
        System.arraycopy(values, 0, nodes, 0, values.length);
        return nodes;
    }

    /**
     * The listener is removed from the drop target in use before the handler changes, then added
     * to whatever drop target exists afterwards. This keeps it on the live target and never
     * registers it twice on the same one.
     */
    public void setTransferHandler(TransferHandler transferHandler) {
        DropTarget tgt = getDropTarget();
        if (tgt != null) tgt.removeDropTargetListener(dropListener);
        super.setTransferHandler(transferHandler);

        try {
            tgt = getDropTarget();
            if (tgt != null) tgt.addDropTargetListener(dropListener);
        } catch (TooManyListenersException ex) {
            // ignored; the drop listener is simply not attached
        }
    }

    /**
     * Gives null when the stored row is at or past the end of the model, because
     * AgendaModel.getElementAt returns null there.
     */
    public AgendaNode getDragHoveredNode() {
        if (dragHoveredRow != -1) {
            return (AgendaNode)getModel().getElementAt(dragHoveredRow);
        } else {
            return null;
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Whether the steps of compound actions are listed while presenting, as they always are while
     * editing. Changing it rebuilds the rows.
     */
    public void setActionExpandable(boolean expandable) {
        if (actionExpandable != expandable) {
            actionExpandable = expandable;
            AgendaModel m = getAgendaModel();
            // The rows are rebuilt from scratch rather than patched, since which action children
            // are listed changes at every level of the tree.
            m.clear();
            if (agenda != null) populate(m, agenda);
            repaint();
        }
    }

    /**
     * Sets the color that marks the rows of nodes with problems, filled with the given alpha. A
     * null color keeps the current one.
     */
    public void setProblemColor(Color problemColor, int alpha) {
        // The alpha goes straight into the Color constructor, so it must lie within 0 to 255, or
        // that constructor throws.
        if (problemColor != null) {
            transparentProblemColor = new Color(problemColor.getRed(), problemColor.getGreen(),
                    problemColor.getBlue(), alpha);
            repaint();
        }
    }

    /**
     * Sets the validator whose problems mark the rows of this editor's agenda, or null for none.
     */
    public synchronized void setValidator(AgendaValidator validator) {
        // Returning early on the same validator keeps validatorListener from being registered
        // twice for one agenda.
        if (this.validator == validator) return;
        if (this.validator != null && agenda != null) {
            this.validator.removeAgendaValidatorListener(agenda, validatorListener);
        }
        this.validator = validator;
        if (validator != null && agenda != null) {
            validator.addAgendaValidatorListener(agenda, validatorListener);
        }
        repaint();
    }

    /**
     * Switching into or out of MODE_EDITING rebuilds the rows, because action children are listed
     * while editing, and also while presenting when actions are expandable.
     */
    public void setMode(int mode) {
        int oldMode = this.mode;
        // Assigned before populate runs, because populate reads mode to decide whether action
        // children are listed.
        this.mode = mode;
        if (mode != oldMode) {
            // For example, going from MODE_VIEWING to MODE_PRESENTING with actionExpandable set
            // adds the steps of each action. Between VIEWING and PRESENTING without it, the rows
            // are identical and only a repaint is needed.
            if (mode == MODE_EDITING || oldMode == MODE_EDITING || actionExpandable) {
                AgendaModel m = getAgendaModel();
                m.clear();
                if (agenda != null) populate(m, agenda);
            }
            repaint();
        }
    }

    public void setCoveredNodeIcon(Icon coveredNodeIcon) {
        // Null is ignored, so the field always holds an icon. The renderer's fallback to
        // blankNodeIcon is therefore never reached through this setter.
        if (coveredNodeIcon != null) {
            this.coveredNodeIcon = coveredNodeIcon;
            repaint();
        }
    }

    public Icon getCoveredNodeIcon() {
        return coveredNodeIcon;
    }

    public void setCurrentNodeIcon(Icon currentNodeIcon) {
        if (currentNodeIcon != null) {
            this.currentNodeIcon = currentNodeIcon;
            repaint();
        }
    }

    public Icon getCurrentNodeIcon() {
        return currentNodeIcon;
    }

    public void setCoveredNodeColor(Color coveredNodeColor) {
        if (coveredNodeColor != null) {
            this.coveredNodeColor = coveredNodeColor;
            ((NodeRenderer)getCellRenderer()).updateStyles();
            repaint();
        }
    }

    public Color getCoveredNodeColor() {
        return coveredNodeColor;
    }

    public void setActionHyperlinkColor(Color actionHyperlinkColor) {
        if (actionHyperlinkColor != null) {
            this.actionHyperlinkColor = actionHyperlinkColor;
            ((NodeRenderer)getCellRenderer()).updateStyles();
            repaint();
        }
    }

    public Color getActionHyperlinkColor() {
        return actionHyperlinkColor;
    }

    public void setTopicFont(Font topicFont) {
        this.topicFont = topicFont;
        // Null selects the list font in bold. The style is then rebuilt, and every row is
        // re-measured because row heights depend on the font.
        if (topicFont == null) {
            Font f = UIManager.getFont("List.font");
            this.topicFont = f.deriveFont(Font.BOLD);
        }
        setStyleAttributes(topicStyle, this.topicFont);
        getAgendaModel().updateAllRows();
    }

    public Font getTopicFont() {
        return topicFont;
    }

    public void setActionFont(Font actionFont) {
        this.actionFont = actionFont;
        // Null selects the plain list font for action descriptions.
        if (actionFont == null) this.actionFont = UIManager.getFont("List.font");
        setStyleAttributes(actionStyle, this.actionFont);
        getAgendaModel().updateAllRows();
    }

    public Font getActionFont() {
        return actionFont;
    }

    public void setTextFont(Font textFont) {
        this.textFont = textFont;
        // Null selects the list font in italic for free text rows.
        if (textFont == null) {
            Font f = UIManager.getFont("List.font");
            this.textFont = f.deriveFont(Font.ITALIC);
        }
        setStyleAttributes(textStyle, this.textFont);
        getAgendaModel().updateAllRows();
    }

    public Font getTextFont() {
        return textFont;
    }

    /**
     * Only family, bold, italic and size are carried over, so other font attributes have no effect
     * on the rendered row text.
     */
    private static void setStyleAttributes(MutableAttributeSet attributes, Font font) {
        StyleConstants.setFontFamily(attributes, font.getFamily());
        StyleConstants.setBold(attributes, font.isBold());
        StyleConstants.setItalic(attributes, font.isItalic());
        StyleConstants.setFontSize(attributes, font.getSize());
    }

    public void setIndentSize(int indentSize) {
        if (this.indentSize != indentSize) {
            this.indentSize = indentSize;
            repaint();
        }
    }

    public int getIndentSize() {
        return indentSize;
    }

    public void setDurationVisible(boolean durationVisible) {
        if (this.durationVisible != durationVisible) {
            this.durationVisible = durationVisible;
            repaint();
        }
    }

    public boolean isDurationVisible() {
        return durationVisible;
    }

    private void populate(AgendaModel model, Agenda agenda) {
        // Visiting top-level nodes in agenda order, with populate(model, node) recursing into
        // each, gives rows in preorder.
        for (int i=0; i<agenda.getNodeCount(); i++) {
            AgendaNode node = agenda.getNode(i);
            populate(model, node);
        }
    }

    /**
     * Action children are added in MODE_EDITING, and in MODE_PRESENTING when actions are
     * expandable. Other nodes under an action are never listed.
     */
    private void populate(AgendaModel model, AgendaNode node) {
        // The node is added before its children, which yields preorder. For example, topic T with
        // children A and B gives the rows T, A, B.
        model.addElement(node);
        if (node instanceof AgendaTopic) {
            AgendaTopic topic = (AgendaTopic)node;
            for (int i=0; i<topic.getNodeCount(); i++) {
                populate(model, topic.getNode(i));
            }
        } else if (node instanceof AgendaAction &&
                (mode == MODE_EDITING || (actionExpandable && mode == MODE_PRESENTING))) {
            AgendaAction act = (AgendaAction)node;
            for (int i=0; i<act.getActionCount(); i++) {
                populate(model, act.getAction(i));
            }
        }
    }

    private AgendaModel getAgendaModel() {
        return (AgendaModel)getModel();
    }

    /**
     * Returning true makes the list as wide as its viewport, so row text wraps instead of
     * scrolling sideways.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public void reshape(int x, int y, int width, int height) {
        super.reshape(x, y, width, height);
        // Firing a change for every row makes JList ask the renderer for new heights, which it
        // computes at the new width.
        if (lastWidth != width) getAgendaModel().updateAllRows();
        lastWidth = width;
    }

    /**
     * The margin is filled before the rows are painted, so the cells and their status icons draw
     * over it. The grey line marks the margin's right edge.
     */
    protected void paintComponent(Graphics g) {
        Dimension s = getSize();
        g.setColor(UIManager.getColor("Panel.background"));
        g.fillRect(0, 0, LEFT_MARGIN, s.height);
        g.setColor(Color.LIGHT_GRAY);
        g.drawLine(LEFT_MARGIN, 0, LEFT_MARGIN, s.height-1);

        super.paintComponent(g);
    }

    public int rowAtPoint(Point point) {
        // locationToIndex also returns the nearest row for points below the last row. The bounds
        // check turns such points into -1, so presses in empty space hit no row.
        int row = locationToIndex(point);
        if (row != -1) {
            Rectangle b = getCellBounds(row, row);
            if (b.contains(point)) {
                return row;
            }
        }
        return -1;
    }

    protected void repaintNode(AgendaNode node) {
        int row = getAgendaModel().indexOf(node);
        if (row != -1) repaintRow(row);
    }

    protected void repaintRow(int row) {
        Rectangle b = getCellBounds(row, row);
        // getCellBounds is null for rows that no longer exist, which makes stale row numbers
        // harmless here.
        if (b != null) repaint(b.x, b.y, b.width, b.height);
    }

    protected void layoutRow(int row) {
        getAgendaModel().updateRow(row);
    }

    /**
     * Returning -1 turns off JList's jump to a row by typed prefix.
     */
    public int getNextMatch(String prefix, int startIndex, Position.Bias bias) {
        return -1;
    }

    protected void processMouseEvent(MouseEvent e) {
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                // A consumed press returns without reaching JList, so JList neither selects nor
                // starts its own press handling.
                mousePressHandled = handleMousePressed(e);
                if (mousePressHandled) return;
                break;

            case MouseEvent.MOUSE_RELEASED:
                // Withheld when the press was consumed, so JList never sees a release without its
                // press.
                if (mousePressHandled) return;
                handleMouseReleased(e);
                break;

            case MouseEvent.MOUSE_EXITED:
                handleMouseExited(e);
                break;
        }
        // Presses that were not consumed, and every other mouse event, still reach JList for
        // selection and focus.
        super.processMouseEvent(e);
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        switch (e.getID()) {
            case MouseEvent.MOUSE_MOVED:
                handleMouseMoved(e);
                break;

            case MouseEvent.MOUSE_DRAGGED:
                handleMouseDragged(e);
                break;
        }
        super.processMouseMotionEvent(e);
    }

    private boolean handleMousePressed(MouseEvent e) {
        // Popup triggers are consumed so that opening a context menu does not change the
        // selection.
        if (e.isPopupTrigger()) return true;

        Point pt = e.getPoint();
        int row = rowAtPoint(pt);
        // A press below the last row clears the selection and takes focus, and is consumed.
        if (row == -1) {
            clearSelection();
            requestFocus();
            return true;
        }
        // Outside MODE_PRESENTING the press goes to JList unchanged, which selects rows only in
        // MODE_EDITING.
        if (mode != MODE_PRESENTING) return false;

        if (pt.x < LEFT_MARGIN) {
            marginPressPoint = pt;
        } else if (durationVisible) {
            AgendaNode node = (AgendaNode)getModel().getElementAt(row);
            // The bubble occupies the rightmost getDurationWidth pixels. For example, with a list
            // 400 wide and a bubble 40 wide plus margin 3, a press is on the duration when x >
            // 357.
            if (node.getDuration() != 0 &&
                    pt.x > getWidth()-((NodeRenderer)getCellRenderer()).getDurationWidth(this, node)) {
                durationPressRow = row;
                repaintRow(row);
            }
        }
        // The press is still passed to JList in MODE_PRESENTING, but the selection model ignores
        // it there.
        return false;
    }

    private void handleMouseReleased(MouseEvent e) {
        if (mode != MODE_PRESENTING) return;
        if (e.isPopupTrigger()) return;

        // All press state is cleared before any event is fired, so listeners that act on the list
        // see no leftover press. Exactly one event follows, in this order of priority: status
        // click, indicator move, duration click, plain click.
        Point oldMarginPressPoint = marginPressPoint;
        marginPressPoint = null;
        int oldDurationPressRow = durationPressRow;
        durationPressRow = -1;
        int oldTempCurrentRow = tempCurrentRow;
        tempCurrentRow = -1;

        // A margin press that is still set never moved past the sensitivity, so it is a status
        // click, and it carries the click's modifier keys.
        if (oldMarginPressPoint != null) {
            int row = rowAtPoint(oldMarginPressPoint);
            if (row != -1) {
                AgendaNode node = (AgendaNode)getModel().getElementAt(row);
                fireAgendaEditorEvent(AgendaEditorEvent.NODE_STATUS_CLICKED, node, e.getModifiers());
            }
        } else if (oldTempCurrentRow != -1) {
            repaintRow(oldTempCurrentRow);
            AgendaNode node = (AgendaNode)getModel().getElementAt(oldTempCurrentRow);
            fireAgendaEditorEvent(AgendaEditorEvent.CURRENT_INDICATOR_MOVED, node);
        } else if (oldDurationPressRow != -1) {
            repaintRow(oldDurationPressRow);
            AgendaNode node = (AgendaNode)getModel().getElementAt(oldDurationPressRow);
            fireAgendaEditorEvent(AgendaEditorEvent.NODE_DURATION_CLICKED, node);
        } else {
            Point pt = e.getPoint();
            int row = rowAtPoint(pt);
            if (row != -1) {
                AgendaNode node = (AgendaNode)getModel().getElementAt(row);
                fireAgendaEditorEvent(AgendaEditorEvent.NODE_CLICKED, node);
            }
        }
    }

    private void handleMouseExited(MouseEvent e) {
        if (mode != MODE_PRESENTING) return;

        // Clearing the hover removes the underline from the action row the pointer left and
        // restores the default cursor.
        int oldRow = hoveredRow;
        hoveredRow = -1;
        if (oldRow != -1) repaintRow(oldRow);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private void handleMouseMoved(MouseEvent e) {
        if (mode != MODE_PRESENTING) return;

        Point pt = e.getPoint();
        // Pointer positions inside the margin count as over no row, so actions are not underlined
        // while the pointer is over a status icon.
        int row = pt.x < LEFT_MARGIN ? -1 : rowAtPoint(pt);
        if (row != hoveredRow) {
            int oldRow = hoveredRow;
            hoveredRow = row;
            if (oldRow != -1) repaintRow(oldRow);
            AgendaModel m = getAgendaModel();
            // Only action rows are repainted and given the hand cursor, because the renderer
            // styles the hovered row only when it holds an action.
            if (hoveredRow != -1 && m.getElementAt(hoveredRow) instanceof AgendaAction) {
                repaintRow(hoveredRow);
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    private void handleMouseDragged(MouseEvent e) {
        if (mode != MODE_PRESENTING) return;

        Point pt = e.getPoint();
        if (marginPressPoint != null) {
            // The first drag past the sensitivity turns the margin press into an indicator drag,
            // starting at the row under the pointer and not at the row pressed.
            if (Math.abs(pt.x-marginPressPoint.x) > MOUSE_CLICK_SENSITIVITY ||
                    Math.abs(pt.y-marginPressPoint.y) > MOUSE_CLICK_SENSITIVITY) {
                marginPressPoint = null;
                tempCurrentRow = rowAtPoint(pt);
                if (tempCurrentRow != -1) repaintRow(tempCurrentRow);
            }
        } else if (tempCurrentRow != -1) {
            int row = rowAtPoint(pt);
            if (row != tempCurrentRow) {
                int oldRow = tempCurrentRow;
                tempCurrentRow = row;
                // Both the row the indicator left and the row it entered are repainted, so exactly
                // one temporary indicator shows.
                if (oldRow != -1) repaintRow(oldRow);
                if (tempCurrentRow != -1) repaintRow(tempCurrentRow);
            }
        }
    }

    public void editorChanged(AgendaEvent e) {
    }

    public void agendaPropertyChanged(AgendaEvent e) {
        String prop = e.getProperty();
        // When the current item changes, the old row is repainted to drop its indicator, and the
        // new row is repainted and scrolled into view. Nodes that are not listed are skipped.
        if (prop.equals("currentitem")) {
            Agenda ag = e.getAgenda();
            AgendaNode cur = ag.getCurrentNode();
            AgendaModel m = getAgendaModel();
            AgendaNode oldCur = currentNode;
            currentNode = cur;
            if (oldCur != null && oldCur != cur) {
                int row = m.indexOf(oldCur);
                if (row != -1) repaintRow(row);
            }
            if (cur != null) {
                int row = m.indexOf(cur);
                if (row != -1) {
                    repaintRow(row);
                    Rectangle b = getCellBounds(row, row);
                    if (b != null) scrollRectToVisible(b);
                }
            }
        } else if (prop.equals("labeltype")) {
            ((NodeRenderer)getCellRenderer()).adjustLabelSize(this);
            repaint();
        } else if (prop.equals("showicons")) {
            ((NodeRenderer)getCellRenderer()).adjustLabelSize(this);
            repaint();
        }
    }

    public void itemAdded(final AgendaEvent e) {
        // Events raised on another thread are deferred so that the list model is only changed on
        // the event dispatch thread.
        if (SwingUtilities.isEventDispatchThread()) {
            processItemAdded(e);
        } else {
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    processItemAdded(e);
                }
            });
        }
    }

    /**
     * Finds the row at which to insert the new node. With index -1 it goes after the parent's last
     * listed descendant; otherwise it goes before the parent's existing direct child at that
     * position. For example, with rows T, A (child of T), A1 (child of A), B (child of T), U (top
     * level), a node under T at index 1 goes to row 3, before B, and at index -1 it goes to row 4,
     * before U.
     */
    private void processItemAdded(AgendaEvent e) {
        AgendaItem it = e.getItem();
        if (it instanceof AgendaNode) {
            AgendaNode node = (AgendaNode)it;
            int index = e.getIndex();
            AgendaModel m = getAgendaModel();
            int row = -1;
            AgendaNode parent = node.getParent();
            if (parent != null) {
                if (index == -1) {
                    for (int r=m.indexOf(parent)+1; r<m.size(); r++) {
                        AgendaNode n = (AgendaNode)m.elementAt(r);
                        // The first row after the parent that the parent is not an ancestor of
                        // ends its subtree. If there is none, the subtree runs to the end of the
                        // list and the node is appended.
                        if (!parent.isAncestorOf(n)) {
                            row = r;
                            break;
                        }
                    }
                    if (row == -1) {
                        row = m.getSize();
                        m.addElement(node);
                    } else {
                        m.insertElementAt(node, row);
                    }
                } else {
                    int idx = -1;
                    for (int r=m.indexOf(parent)+1; r<m.size(); r++) {
                        AgendaNode n = (AgendaNode)m.elementAt(r);
                        if (n.getParent() == parent) {
                            if (++idx == index) {
                                row = r;
                                break;
                            }
                        }
                    }
                    if (row != -1) m.insertElementAt(node, row);
                }
            } else {
                e.getAgenda();
                if (index != -1) {
                    int idx = -1;
                    for (int r=0; r<m.size(); r++) {
                        AgendaNode n = (AgendaNode)m.elementAt(r);
                        if (n.getParent() == null) {
                            if (++idx == index) {
                                row = r;
                                break;
                            }
                        }
                    }
                    if (row != -1) m.insertElementAt(node, row);
                } else {
                    // A top-level node with index -1 always goes to the end of the list.
                    row = m.getSize();
                    m.addElement(node);
                }
            }
            if (row != -1) {
                ListSelectionModel sm = getSelectionModel();
                // The new row is added to any existing selection; the selection model accepts this
                // only in MODE_EDITING. The row is scrolled into view in every mode.
                sm.addSelectionInterval(row, row);
                Rectangle b = getCellBounds(row, row);
                if (b != null) scrollRectToVisible(b);
            }
        }
    }

    public void itemRemoved(final AgendaEvent e) {
        // Same thread hand-off as itemAdded, so removals and inserts reach the model in order on
        // the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            processItemRemoved(e);
        } else {
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    processItemRemoved(e);
                }
            });
        }
    }

    private void processItemRemoved(AgendaEvent e) {
        AgendaItem it = e.getItem();
        if (it instanceof AgendaNode) {
            // Only the node's own row is removed.
            getAgendaModel().removeElement(it);
        }
    }

    public void itemPropertyChanged(AgendaEvent e) {
        AgendaItem it = e.getItem();
        if (it instanceof AgendaNode) {
            int row = getAgendaModel().indexOf(it);
            // Changes to nodes that are not listed, such as steps of collapsed actions, are
            // ignored.
            if (row == -1) return;

            String prop = e.getProperty();
            // Covered state changes only the icon and the text color, not the row height, so a
            // repaint is enough.
            if (prop.equals("covered")) {
                repaintRow(row);
            } else if (prop.equals("duration")) {
                // Duration, names, descriptions and text can change the row's height, so the row
                // is re-measured through rowLayoutTimer, 300 ms later.
                rowLayoutTimer.updateRow(row);
            } else if (it instanceof AgendaTopic) {
                if (prop.equals("name")) {
                    rowLayoutTimer.updateRow(row);
                }
            } else if (it instanceof AgendaAction) {
                if (prop.equals("description")) {
                    rowLayoutTimer.updateRow(row);
                } else if (prop.equals("command")) {
                    repaintRow(row);
                }
            } else if (it instanceof AgendaText) {
                if (prop.equals("text")) {
                    rowLayoutTimer.updateRow(row);
                }
            }
        }
    }

    /**
     * The cast assumes timer events always carry a node. After this, each second's repaint shows
     * the agenda's time left for the node.
     */
    public void timerStarted(AgendaEvent e) {
        AgendaNode node = (AgendaNode)e.getItem();
        repaintNode(node);
        runningNode = node;
        durationUpdateTimer.scheduleEvery(1000L);
    }

    public void timerStopped(AgendaEvent e) {
        // The timer is cancelled before runningNode is cleared, and the final repaint shows the
        // node's stored duration again.
        durationUpdateTimer.cancel();
        runningNode = null;
        AgendaNode node = (AgendaNode)e.getItem();
        repaintNode(node);
    }

    public void transferAdded(AgendaEvent e) {
    }

    public void transferRemoved(AgendaEvent e) {
    }

    public void addAgendaEditorListener(AgendaEditorListener l) {
        listenerList.add(AgendaEditorListener.class, l);
    }

    public void removeAgendaEditorListener(AgendaEditorListener l) {
        listenerList.remove(AgendaEditorListener.class, l);
    }

    protected void fireAgendaEditorEvent(int eventID, AgendaNode agendaNode) {
        // Events without a mouse click, such as indicator moves, carry no modifier keys.
        fireAgendaEditorEvent(eventID, agendaNode, 0);
    }

    /**
     * As {@link #fireAgendaEditorEvent(int, AgendaNode)}, with the modifier keys of the mouse
     * click that caused the event.
     */
    protected void fireAgendaEditorEvent(int eventID, AgendaNode agendaNode, int modifiers) {
        AgendaEditorEvent e = new AgendaEditorEvent(this, eventID, agendaNode, modifiers);
        // EventListenerList stores class and listener pairs side by side, so the loop steps by 2
        // from the end and calls the most recently added listener first. None of the calls in this
        // class passes NODE_MOVED.
        Object[] ls = listenerList.getListenerList();
        for (int i=ls.length-2; i>=0; i-=2) {
            if (ls[i] == AgendaEditorListener.class) {
                switch (eventID) {
                    case AgendaEditorEvent.NODE_STATUS_CLICKED:
                        ((AgendaEditorListener)ls[i+1]).nodeStatusClicked(e);
                        break;

                    case AgendaEditorEvent.NODE_DURATION_CLICKED:
                        ((AgendaEditorListener)ls[i+1]).nodeDurationClicked(e);
                        break;

                    case AgendaEditorEvent.NODE_CLICKED:
                        ((AgendaEditorListener)ls[i+1]).nodeClicked(e);
                        break;

                    case AgendaEditorEvent.NODE_MOVED:
                        ((AgendaEditorListener)ls[i+1]).nodeMoved(e);
                        break;

                    case AgendaEditorEvent.CURRENT_INDICATOR_MOVED:
                        ((AgendaEditorListener)ls[i+1]).currentIndicatorMoved(e);
                        break;
                }
            }
        }
    }

    /**
     * Pill-shaped label for a node's duration: grey when idle, red while its timer runs, with
     * black text while pressed and white text otherwise.
     */
    private static class DurationBubble extends JLabel {
        private static final Color BACKGROUND = new Color(187, 187, 187);
        private static final Color RUNNING_BACKGROUND = new Color(208, 111, 111);
        private static final Color BORDER = new Color(153, 153, 153);
        private static final Color RUNNING_BORDER = new Color(176, 44, 38);
        private boolean pressed = false;
        private boolean running = false;

        public DurationBubble() {
            // Centred text, with 1 pixel of padding above and below and 5 pixels on each side,
            // inside the rounded shape.
            super("", JLabel.CENTER);
            setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        }

        public void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        protected void paintComponent(Graphics g) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            Dimension s = getSize();
            g.setColor(running ? RUNNING_BACKGROUND : BACKGROUND);
            // An arc equal to the height makes the ends fully round. For example, a 40 by 17
            // bubble gets 16-pixel arcs over a 39 by 16 shape.
            g.fillRoundRect(0, 0, s.width-1, s.height-1, s.height-1, s.height-1);
            g.setColor(running ? RUNNING_BORDER : BORDER);
            g.drawRoundRect(0, 0, s.width-1, s.height-1, s.height-1, s.height-1);
            // The foreground is set during paint, just before the label text is drawn, so the text
            // color always matches the current pressed flag.
            if (pressed) {
                setForeground(Color.BLACK);
            } else {
                setForeground(Color.WHITE);
            }
            super.paintComponent(g);
        }
    }

    /**
     * updateAllRows and updateRow fire content changes without changing any element, which makes
     * JList re-measure rows after font, width or text changes.
     */
    private static class AgendaModel extends DefaultListModel {
        public void updateAllRows() {
            // On an empty model this fires the range 0 to -1.
            fireContentsChanged(this, 0, getSize()-1);
        }

        public void updateRow(int row) {
            fireContentsChanged(this, row, row);
        }

        public synchronized Object getElementAt(int row) {
            // Indexes at or past the end give null instead of throwing, so stale row numbers such
            // as dragHoveredRow yield null. Negative indexes still reach the superclass.
            if (row >= getSize()) return null;
            return super.getElementAt(row);
        }
    }

    /**
     * Outside MODE_EDITING, calls to add or set a selection interval are dropped. Clearing and
     * removing selections still work in every mode.
     */
    private static class AgendaSelectionModel extends DefaultListSelectionModel {
        private final AgendaEditor editor;

        private AgendaSelectionModel(AgendaEditor editor) {
            this.editor = editor;
        }

        public void addSelectionInterval(int index0, int index1) {
            if (editor.mode == MODE_EDITING) super.addSelectionInterval(index0, index1);
        }

        public void setSelectionInterval(int index0, int index1) {
            if (editor.mode == MODE_EDITING) super.setSelectionInterval(index0, index1);
        }
    }

    /**
     * Paints nothing, but reserves its width and height so rows line up whether or not they show
     * an icon.
     */
    private class BlankIcon implements Icon {
        protected int width;
        protected int height;

        public BlankIcon(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getIconWidth() {
            return width;
        }

        public int getIconHeight() {
            return height;
        }

        public void paintIcon(Component component, Graphics g, int x, int y) {
        }
    }

    private class DefaultCoveredIcon extends BlankIcon {
        /**
         * A 6-pixel dot centred in the icon. With width 23 and height 16 it spans x+8 to x+14 and
         * y+5 to y+11.
         */
        private final int BULLET_SIZE = 6;

        public DefaultCoveredIcon(int width, int height) {
            super(width, height);
        }

        public void paintIcon(Component component, Graphics g, int x, int y) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // The color is read at paint time, so a new covered-node color shows on the next
            // repaint without replacing the icon.
            g.setColor(coveredNodeColor);
            g.fillOval(x+width/2-BULLET_SIZE/2, y+height/2-BULLET_SIZE/2,
                    BULLET_SIZE, BULLET_SIZE);
        }
    }

    private class DefaultCurrentIcon extends BlankIcon {
        public DefaultCurrentIcon(int width, int height) {
            super(width, height);
        }

        public void paintIcon(Component component, Graphics g, int x, int y) {
            // Draws a seven-point arrow pointing right, with a shaft from x0 to x1 and a head from
            // x1 to x2. With width 23 and height 16: size 16, x0 = x+3, x1 = x+11, x2 = x+19.
            int size = Math.min(ICON_SIZE, height);
            int horiCenter = x+width/2;
            int vertCenter = y+height/2;
            int x0 = horiCenter-size/2;
            int x2 = x0+size;
            int x1 = (x0+x2)/2;
            int y0 = vertCenter-size/2;
            int y4 = y0+size;
            int y2 = (y0+y4)/2;
            int y1 = y2-y2/2;
            int y3 = y2+y2/2;

            int[] xs = { x0, x1, x1, x2, x1, x1, x0 };
            int[] ys = { y1, y1, y0, y2, y4, y3, y3 };

            g.setColor(Color.LIGHT_GRAY);
            g.fillPolygon(xs, ys, xs.length);
            g.setColor(Color.GRAY);
            g.drawPolygon(xs, ys, xs.length);
        }
    }

    /**
     * One instance stamps every row. From left to right it lays out the status icon, a label
     * column that grows with depth, the text pane that takes all spare width, and the duration
     * bubble. Its repaint and revalidate are no-ops, so setting it up for each row does not queue
     * repaints of the list.
     */
    private static class NodeRenderer extends JComponent implements ListCellRenderer {
        private final AgendaEditor editor;
        private final int RIGHT_CELL_MARGIN;
        private final String LEADER_SYMBOL;
        private final String BULLET_SYMBOL;
        private final Icon BLANK_NODE_ICON;
        private JLabel statusIcon;
        private JLabel decorationLabel;
        private JTextPane textField;
        private DurationBubble durationBubble;
        private Dimension labelSize;
        private SimpleAttributeSet hoveredActionStyle;
        private SimpleAttributeSet coveredNodeStyle;
        private JList list;

        public NodeRenderer(AgendaEditor editor) {
            this.editor = editor;
            RIGHT_CELL_MARGIN = 3;
            LEADER_SYMBOL = "-";
            BULLET_SYMBOL = "\u2022";
            // Square ICON_SIZE placeholder for actions whose provider gives no icon, so action
            // text still lines up.
            BLANK_NODE_ICON = this.editor.new BlankIcon(ICON_SIZE, ICON_SIZE);
            hoveredActionStyle = new SimpleAttributeSet();
            coveredNodeStyle = new SimpleAttributeSet();

            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            gbc.weightx = 0;
            gbc.insets.left = 0;
            statusIcon = new JLabel();
            add(statusIcon, gbc);

            gbc.weightx = 0;
            gbc.insets.left = 6;
            // The label text is right-aligned within the indented column, and LEADING puts the
            // text before the icon in left-to-right layouts, with an 8-pixel gap.
            decorationLabel = new JLabel((String)null, SwingConstants.RIGHT);
            decorationLabel.setHorizontalTextPosition(SwingConstants.LEADING);
            decorationLabel.setIconTextGap(8);
            add(decorationLabel, gbc);

            // A weight of 100 against 0 for the other parts gives all spare width to the text
            // pane, so it wraps at what is left of the list width.
            gbc.weightx = 100;
            gbc.insets.left = 6;
            textField = new JTextPane();
            textField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            // Opaque, so the selection or problem background set on it is actually painted.
            textField.setOpaque(true);
            add(textField, gbc);

            gbc.weightx = 0;
            gbc.insets.left = RIGHT_CELL_MARGIN;
            gbc.insets.right = RIGHT_CELL_MARGIN;
            durationBubble = new DurationBubble();
            add(durationBubble, gbc);

            updateStyles();
        }

        /**
         * Copies the editor's colors into the hover and covered styles; it must run again whenever
         * one of those colors changes.
         */
        public void updateStyles() {
            StyleConstants.setForeground(hoveredActionStyle, editor.actionHyperlinkColor);
            StyleConstants.setUnderline(hoveredActionStyle, true);
            StyleConstants.setForeground(coveredNodeStyle, editor.coveredNodeColor);
        }

        /**
         * Measures by setting the text on the shared bubble. This is harmless, because each
         * rendered row sets that text again.
         */
        public int getDurationWidth(JList list, AgendaNode node) {
            durationBubble.setText(formatDuration(node.getDuration()));
            return durationBubble.getPreferredSize().width+RIGHT_CELL_MARGIN;
        }

        /**
         * Sets the label column's base width from a sample label for the agenda's label type. The
         * icon and preferred size are cleared first, so only the sample text is measured. It
         * requires editor.agenda to be non-null.
         */
        public void adjustLabelSize(JList list) {
            decorationLabel.setFont(list.getFont());
            decorationLabel.setIcon(null);
            decorationLabel.setPreferredSize(null);
            switch (editor.agenda.getLabelType()) {
                case Agenda.LABEL_LEADER:
                    decorationLabel.setText(LEADER_SYMBOL);
                    break;

                case Agenda.LABEL_BULLET:
                    decorationLabel.setText(BULLET_SYMBOL);
                    break;

                case Agenda.LABEL_NUMBER:
                case Agenda.LABEL_LEGAL:
                    decorationLabel.setText("00.");
                    break;

                case Agenda.LABEL_LETTER_LOWERCASE:
                    decorationLabel.setText("www.");
                    break;

                case Agenda.LABEL_LETTER_UPPERCASE:
                    decorationLabel.setText("WWW.");
                    break;

                default:
                    decorationLabel.setText(null);
                    break;
            }
            // The height is fixed at ICON_SIZE; the width grows per row in
            // getListCellRendererComponent.
            labelSize = new Dimension(decorationLabel.getPreferredSize().width, ICON_SIZE);
        }

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean selected, boolean focused) {
            // Kept so that getPreferredSize can wrap the text to this list's width.
            this.list = list;
            setComponentOrientation(list.getComponentOrientation());
            textField.setEnabled(list.isEnabled());

            if (value instanceof AgendaNode) {
                AgendaNode node = (AgendaNode)value;
                Font font = list.getFont();

                // A row shows the indicator if it holds the current node or is the drag row, so
                // during a drag both rows show it.
                if (node == editor.currentNode || index == editor.tempCurrentRow) {
                    statusIcon.setIcon(editor.currentNodeIcon != null ? editor.currentNodeIcon : editor.blankNodeIcon);
                } else {
                    if (node.isCovered()) {
                        statusIcon.setIcon(editor.coveredNodeIcon != null ? editor.coveredNodeIcon : editor.blankNodeIcon);
                    } else {
                        statusIcon.setIcon(editor.blankNodeIcon);
                    }
                }

                // For example, depth 2 with indentSize 20 and a base label width of 30 gives 70.
                // An action with icons shown adds 16 + 8, giving 94.
                Dimension s = new Dimension(
                    getNodeDepth(node)*editor.indentSize+labelSize.width,
                    labelSize.height);
                if (node instanceof AgendaAction && editor.agenda.isShowingIcons()) {
                    s.width += ICON_SIZE+decorationLabel.getIconTextGap();
                }
                // The minimum is set too, so GridBagLayout does not shrink the indented column
                // when space is tight.
                decorationLabel.setMinimumSize(s);
                decorationLabel.setPreferredSize(s);
                decorationLabel.setFont(font);
                switch (editor.agenda.getLabelType()) {
                    case Agenda.LABEL_LEADER:
                        decorationLabel.setText(LEADER_SYMBOL);
                        break;

                    case Agenda.LABEL_BULLET:
                        decorationLabel.setText(BULLET_SYMBOL);
                        break;

                    case Agenda.LABEL_NUMBER:
                        decorationLabel.setText(getNumberLabel(node));
                        break;

                    case Agenda.LABEL_LEGAL:
                        decorationLabel.setText(getLegalLabel(node));
                        break;

                    case Agenda.LABEL_LETTER_LOWERCASE:
                        decorationLabel.setText(getLetterLabel(node, false));
                        break;

                    case Agenda.LABEL_LETTER_UPPERCASE:
                        decorationLabel.setText(getLetterLabel(node, true));
                        break;

                    default:
                        decorationLabel.setText(null);
                        break;
                }
                if (node instanceof AgendaAction && editor.agenda.isShowingIcons()) {
                    Icon icon = null;
                    if (editor.iconProvider != null) icon = editor.iconProvider.getIcon(node);
                    decorationLabel.setIcon((icon != null) ? icon : BLANK_NODE_ICON);
                } else {
                    decorationLabel.setIcon(null);
                }
                if (node instanceof AgendaTopic) {
                    textField.setText(((AgendaTopic)node).getName());
                } else if (node instanceof AgendaText) {
                    textField.setText(((AgendaText)node).getText());
                } else if (node instanceof AgendaAction) {
                    textField.setText(((AgendaAction)node).getDescription());
                }
                SimpleAttributeSet style = null;
                if (node instanceof AgendaTopic) {
                    style = editor.topicStyle;
                } else if (node instanceof AgendaAction) {
                    style = editor.actionStyle;
                } else if (node instanceof AgendaText) {
                    style = editor.textStyle;
                }
                StyledDocument doc = textField.getStyledDocument();
                // replace=true wipes every attribute left from the previously stamped row, such as
                // hover underline or covered color, before this row's base style is applied.
                if (style != null) doc.setCharacterAttributes(0, doc.getLength(), style, true);

                // Selected rows take the list's selection colors and skip the problem, hover and
                // covered styling.
                if (selected) {
                    textField.setBackground(list.getSelectionBackground());
                    textField.setForeground(list.getSelectionForeground());
                } else {
                    textField.setBackground(list.getBackground());
                    if (editor.validator != null && editor.validator.getProblems(node) != null) {
                        textField.setBackground(editor.transparentProblemColor);
                    }
                    if (node instanceof AgendaAction && index == editor.hoveredRow) {
                        // Merged with replace=false, so the link color and underline go on top of
                        // the base font. Hover outranks covered styling.
                        doc.setCharacterAttributes(0, doc.getLength(), hoveredActionStyle, false);
                    } else if (node.isCovered()) {
                        doc.setCharacterAttributes(0, doc.getLength(), coveredNodeStyle, false);
                    } else {
                        textField.setForeground(list.getForeground());
                    }
                }

                // The running node always shows its bubble, even at zero time left. Other nodes
                // show one only when their duration is non-zero.
                if (editor.durationVisible) {
                    int dur;
                    boolean vis;
                    if (node == editor.runningNode) {
                        dur = editor.agenda.getTimeLeft(node);
                        vis = true;
                    } else {
                        dur = node.getDuration();
                        vis = dur != 0;
                    }
                    durationBubble.setVisible(vis);
                    if (vis) {
                        durationBubble.setText(formatDuration(dur));
                        // The pressed and running flags are set on the shared bubble for each
                        // visible row, so no row inherits them from another.
                        durationBubble.setPressed(index == editor.durationPressRow);
                        durationBubble.setRunning(editor.agenda.isRunningNode(node));
                    }
                } else {
                    durationBubble.setVisible(false);
                }
                // The bubble text is one point smaller than the list font, in the same style.
                durationBubble.setFont(font.deriveFont(font.getStyle(), font.getSize()-1));
            }
            return this;
        }

        /**
         * Counts ancestors, so top-level nodes have depth 0 and their children depth 1.
         */
        private int getNodeDepth(AgendaNode node) {
            int depth = 0;
            AgendaNode p = node.getParent();
            while (p != null) {
                depth++;
                p = p.getParent();
            }
            return depth;
        }

        /**
         * Repeats one letter instead of counting in base 26: index 0 gives "a.", 25 gives "z.", 26
         * gives "aa.", 27 gives "bb." and 52 gives "aaa.". A node whose parent is neither a topic
         * nor an action with it as a step keeps index 0.
         */
        private String getLetterLabel(AgendaNode node, boolean uppercase) {
            int index = 0;
            AgendaNode p = node.getParent();
            if (p == null) {
                index = editor.agenda.getNodeIndex(node);
            } else if (p instanceof AgendaTopic) {
                index = ((AgendaTopic)p).getNodeIndex(node);
            } else if (p instanceof AgendaAction && node instanceof AgendaAction) {
                index = ((AgendaAction)p).getActionIndex((AgendaAction)node);
            }
            int count = index/26+1;
            char letter = (char)('a'+index%26);
            if (uppercase) letter = Character.toUpperCase(letter);
            StringBuffer b = new StringBuffer();
            for (int i=0; i<count; i++) {
                b.append(letter);
            }
            b.append(".");
            return b.toString();
        }

        /**
         * Walks up to the top, putting each 1-based position in front, joined by dots. The second
         * child of the third top-level node gives "3.2", and a top-level node gets a trailing dot,
         * as in "3.".
         */
        private String getLegalLabel(AgendaNode node) {
            StringBuffer b = new StringBuffer();
            AgendaNode n = node, p;
            while (n != null) {
                int index = 0;
                p = n.getParent();
                if (p == null) {
                    index = editor.agenda.getNodeIndex(n);
                } else if (p instanceof AgendaTopic) {
                    index = ((AgendaTopic)p).getNodeIndex(n);
                } else if (p instanceof AgendaAction && n instanceof AgendaAction) {
                    index = ((AgendaAction)p).getActionIndex((AgendaAction)n);
                }
                if (b.length() != 0) b.insert(0, ".");
                b.insert(0, index+1);
                n = p;
            }
            if (b.indexOf(".") == -1) b.append(".");
            return b.toString();
        }

        /**
         * Position among siblings, counted from 1: the first child is "1.".
         */
        private String getNumberLabel(AgendaNode node) {
            int index = 0;
            AgendaNode p = node.getParent();
            if (p == null) {
                index = editor.agenda.getNodeIndex(node);
            } else if (p instanceof AgendaTopic) {
                index = ((AgendaTopic)p).getNodeIndex(node);
            } else if (p instanceof AgendaAction && node instanceof AgendaAction) {
                index = ((AgendaAction)p).getActionIndex((AgendaAction)node);
            }
            return (index+1) + ".";
        }

        /**
         * Turns seconds into m:ss, or h:mm:ss when there are hours. For example, 3725 gives h 1,
         * remainder 125, s 5, m 2, so "1:02:05", while 65 gives "1:05". Minutes are padded only
         * when hours are shown.
         */
        private String formatDuration(int duration) {
            int h = duration/3600;
            int m = duration%3600;
            int s = m%60;
            m /= 60;
            String t = "";
            if (h != 0) t += h + ":";
            if (t.length() != 0 && m < 10) t += "0";
            t += m + ":";
            if (s < 10) t += "0";
            t += s;
            return t;
        }

        public Dimension getPreferredSize() {
            // The component is laid out at the list width with unbounded height, so the text pane
            // wraps there and the preferred height covers the wrapped text. This requires
            // getListCellRendererComponent to have set list first.
            if (!isValid()) {
                setSize(list.getWidth(), Integer.MAX_VALUE);
                validate();
            }
            return super.getPreferredSize();
        }

        /**
         * With these no-ops, changes made while stamping a row never schedule repaints or layout
         * passes of the renderer itself.
         */
        public void repaint() {
        }

        public void repaint(long tm, int x, int y, int width, int height) {
        }

        public void repaint(Rectangle r) {
        }

        public void revalidate() {
        }
    }

    private static final class RowLayoutTimer extends LightweightTimer {
        private int row;

        public RowLayoutTimer(Runnable runnable) {
            super((byte) 2, runnable);
        }

        /**
         * Stores the row and schedules the layout 300 ms later; the run re-measures whichever row
         * is stored at that moment.
         */
        public void updateRow(int row) {
            this.row = row;
            scheduleIn(300L);
        }

        public int getRow() {
            return row;
        }
    }

    /**
     * Gives the icon drawn before an action's text when the agenda shows icons. A null result
     * makes the renderer use its blank placeholder.
     */
    public interface IconProvider {
        Icon getIcon(AgendaItem item);
    }
}
