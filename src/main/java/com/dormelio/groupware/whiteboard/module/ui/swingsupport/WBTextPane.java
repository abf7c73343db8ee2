/*
 * Shows a whiteboard text tool's styled text in a transparent, scrollable JTextPane and keeps the
 * pane and the tool model in step in both directions. While the tool is activated the pane is
 * editable: document insert and remove events copy the text and the font and color style runs into
 * the tool, caret moves push the selection's attributes to the tool's font and color lists and to
 * the registered quick editors, and local scrolling is stored in the tool component. While the
 * pane is not active, updateUIFromConference applies the tool's text, style runs, fill color and
 * bounds to the pane. Whenever the tool is not selected, render copies the tool's scroll position
 * into the pane, and render always applies the context's zoom before painting the scroller at the
 * panel's location. Activation, selection and their reverses add and remove the whiteboard mouse
 * adapter, the document listener and the scroll listener, so mouse input reaches either the text
 * or the whiteboard.
 */
package com.dormelio.groupware.whiteboard.module.ui.swingsupport;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttributeMap;
import com.dormelio.groupware.whiteboard.attributes.AttributeSetEvent;
import com.dormelio.groupware.whiteboard.attributes.AttributeSetListener;
import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.attributes.ToolColorList;
import com.dormelio.groupware.whiteboard.attributes.ToolFontList;
import com.dormelio.groupware.whiteboard.attributes.ToolRectangle;
import com.dormelio.groupware.whiteboard.attributes.ToolStyleRunList;
import com.dormelio.groupware.whiteboard.attributes.ToolText;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleRunSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;
import com.dormelio.groupware.whiteboard.compatibility.CompatibleFont;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.ScreenChangeEvent;
import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneUIInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel;
import com.dormelio.groupware.whiteboard.module.ui.swingsupport.proxies.ProxyFactory;
import com.dormelio.groupware.whiteboard.module.ui.swingsupport.proxies.StyleProxy;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.TextEditorToolModel;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.textparser.HyperlinkMouseHandler;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

public class WBTextPane
  extends WBUIComponent
  implements AdjustmentListener, DocumentListener, PropertyChangeListener
{
    /**
     * Tool model this pane shows and updates. The constructor casts the given tool to
     * TextEditorToolModel, and most methods read this field with no null check.
     */
    TextEditorToolModel        editorTool;

    /**
     * The JTextPane will be the UI component that is used to display the text.
     */
    JTextPane                  textPane;

    /**
     * Holds textPane. It is the component that render and getImage paint, and its vertical bar
     * carries the scroll position shared through the tool component.
     */
    private JScrollPane        scroller;

    /** text mouse listener */
    private MouseListener      mListener;

    /** text mouse motion listener */
    private MouseMotionListener      mMotionListener;

    /** list of attribute listeners for the text tool */
    private LinkedList         attributeSetListeners = new LinkedList();

    /** The document is where the text to be rendered is stored */
    private StyledDocument     document              = null;

    /** styled editor kit */
    private StyledEditorKit    editorKit = null;

    /** This is a property name used to track the zoom factor */
    public static final String SCALE_FACTOR = "SCALE_FACTOR";

    /** text image */
    BufferedImage              textImage = null;

    /** current scroll adjustment value */
    private int                curAdjValue;




    /**
     * Leaves editorTool, textPane and scroller null. getDocument and getEditorKit then build their
     * fallback document and kit on first use.
     */
    public WBTextPane()
    {
        super();
    }


    public WBTextPane(final AbstractToolModel tool)
    {
        super(tool);
        // Every later step relies on this cast, so the tool passed in must be a
        // TextEditorToolModel.
        editorTool = (TextEditorToolModel)tool;
        // A one-cell grid, so the single scroller added below fills the whole panel.
        getUI().setLayout(new GridLayout(1,1));

        // Both overrides of scrollRectToVisible, here and on the scroller, do nothing. Caret moves
        // and edits therefore never scroll the view by themselves; the position changes only
        // through the scroll bar or setAdjustment.
        textPane = new JTextPane()
        {
            /**
             * scroll rectangle to visible area.
             */
            public void scrollRectToVisible(Rectangle r)
            {
            }

            /**
             * Replace selected content with EOL marks with space chars.
             */
            public void replaceSelection(String s)
            {
                Document doc = getDocument();
                if(doc != null)
                {
                    try
                    {
                        Caret caret = getCaret();
                        // Dot and mark can come in either order. Selecting backwards from 9 to 4
                        // gives p0 = 4 and p1 = 9, so 5 characters are replaced.
                        int p0 = Math.min(caret.getDot(), caret.getMark());
                        int p1 = Math.max(caret.getDot(), caret.getMark());
                        //replace EOL marks "\n" with space char " "
                        if(s != null)
                        {
                            // Swing's default insert-break action sends "\n" through
                            // replaceSelection, so pressing Enter inserts a space and the text
                            // stays on one line.
                            s = s.replace('\n', ' ');
                        }
                        // AbstractDocument replaces the range in one step. The null attribute set
                        // leaves the styling of the inserted text to the document.
                        if(doc instanceof AbstractDocument)
                        {
                            ((AbstractDocument) doc).replace(p0, p1 - p0, s, null);
                        }
                        else
                        {
                            // For other documents the removal and insertion are two steps, and
                            // each step is skipped when it has nothing to do.
                            if(p0 != p1)
                            {
                                doc.remove(p0, p1 - p0);
                            }

                            if(s != null)
                            {
                                doc.insertString(p0, s, null);
                            }
                        }
                    }
                    catch(BadLocationException e)
                    {
                        // A bad offset is reported through the look and feel's error feedback
                        // instead of being thrown to the caller.
                        UIManager.getLookAndFeel().provideErrorFeedback(this);
                    }
                }
            }

            /** if doc is TextEditorStyledDocument;
             * replace EOL symbols with space chars.
             */
            public void paste()
            {
                // Only TextEditorStyledDocument content gets the newline-stripping paste; any
                // other document uses the standard paste unchanged.
                if(textPane.getDocument() instanceof TextEditorStyledDocument)
                {
                    try
                    {
                        //get DataFlavors
                        Clipboard clipboard = getToolkit().getSystemClipboard();
                        // If the clipboard is empty, contents is null and the next line throws.
                        // The catch below then falls back to the standard paste.
                        Transferable contents = clipboard.getContents(null);
                        DataFlavor[] supportedFlavors = contents.getTransferDataFlavors();
                        String newString = null;
                        boolean found = false;
                        //look for a flavor whose data is pasted with EOLs replaced
                        for(int f = 0; f < supportedFlavors.length; f++)
                        {
                            // Only flavors whose string form matches one of these tests are read
                            // here, and their data is cast to String. A non-String object throws,
                            // which is caught and falls back to super.paste().
                            if(supportedFlavors[f].toString().startsWith("application/x-java-serialized-object;") ||
                                    supportedFlavors[f].toString().startsWith("application/octet-stream") ||
                                     supportedFlavors[f].toString().startsWith("Unicode") ||
                                      supportedFlavors[f].toString().equals("ASDFASDF"))
                            {
                                // Newlines are replaced before the call, so super.replaceSelection
                                // can be used here without the override's own replacement.
                                newString = ((String) contents.getTransferData(supportedFlavors[f])).replace('\n',' ');
                                super.replaceSelection(newString);
                                found = true;
                                break;
                            }
                        }
                        //use the JTextPane paste method for other flavors
                        if(!found)
                        {
                            // No matching flavor was found, so JTextPane's own paste handles the
                            // clipboard contents.
                            super.paste();
                        }
                    }
                    catch(Exception ex)
                    {
                        super.paste();
                    }
                }
                else
                {
                    super.paste();
                }
            }
        };
        // The RTF content type is set first. The next lines then replace the kit it installs with
        // TextEditorRTFEditorKit.
        textPane.setContentType("text/rtf");
        editorKit = new TextEditorRTFEditorKit();
        //enable accessibility support
        AccessibilityUtils.initComponent(textPane);
        //Set document attributes here as well
        MutableAttributeSet inputAttributes = editorKit.getInputAttributes();
        // Removing a set's attributes from itself empties it, so the input attributes hold exactly
        // the defaults afterwards.
        inputAttributes.removeAttributes(inputAttributes);
        inputAttributes.addAttributes(getDefaultAttributes());
        textPane.setEditorKit(editorKit);
        // setEditorKit installs a fresh document created by the kit. The explicit setDocument
        // after this replaces it with the one kept in the document field, so the pane and the
        // field share a single document.
        document = (StyledDocument)editorKit.createDefaultDocument();
        textPane.setDocument(document);
        // Applies the default style to the first position of the still-empty document.
        document.setCharacterAttributes(0,1,getDefaultAttributes(),true);
        // The text only scrolls vertically. Lines wrap to the width, since the horizontal bar is
        // never shown.
        scroller = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
        {
            public void scrollRectToVisible(Rectangle r)
            {
            }
        };

        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        getUI().add(scroller, constraints);
        // The scroller exists by now, so setPosition also sizes it. This runs before
        // updateDocument, so the text is imported into a pane that already has the tool's bounds.
        setPosition(tool.getBounds());
        //Now set the text
        updateDocument();

        // Records each caret move in the tool as an ordered range and refreshes the attribute
        // display, but only while the pane is active. For example, dot 8 and mark 3 give xStart 3
        // and xEnd 8.
        CaretListener caretListener = new CaretListener()
        {
            public void caretUpdate(CaretEvent e)
            {
                if(editorTool.isUiComponentActive())
                {
                    int xStart = (e.getDot() < e.getMark()) ? e.getDot() : e.getMark();
                    int xEnd = (e.getDot() > e.getMark()) ? e.getDot() : e.getMark();
                    editorTool.setXStart(xStart);
                    editorTool.setXEnd(xEnd);
                    showAttributes(xStart, xEnd);
                }
            }
        };

        textPane.addCaretListener(caretListener);
        // While the pane is inactive, the whiteboard adapter gets mouse events on the text, so the
        // tool can be moved or selected. onActivateTool removes it and onDeActivateTool restores
        // it.
        textPane.addMouseListener(getWbMouseAdapter());
        textPane.addMouseMotionListener(getWbMouseAdapter());

        /**
         * Add a mouse listener to handle whiteboarding
         */
        mListener = new MouseListener()
        {
            public void mouseClicked(MouseEvent e)
            {
                if(editorTool.isUiComponentActive())
                {
                    // The event point is relative to the visible viewport; setCursor adds the
                    // scroll offset before mapping it to a text position.
                    setCursor(new Point(e.getX(), e.getY()));
                }
            }

            public void mousePressed(MouseEvent e)
            {
                if(editorTool.isUiComponentActive())
                {
                    setCursor(new Point(e.getX(), e.getY()));
                }
            }

            public void mouseReleased(MouseEvent e)
            {
            }

            // Entering with button 1 held is handled as a drag, so while the pane is active the
            // caret moves to the entry point.
            public void mouseEntered(MouseEvent e)
            {
                if((e.getModifiersEx()&InputEvent.BUTTON1_DOWN_MASK)!=0)
                {
                    mMotionListener.mouseDragged(e);
                }
            }

            // Leaving the pane with button 1 held also counts as a drag, so the caret follows the
            // exit point while the pane is active.
            public void mouseExited(MouseEvent e)
            {
                if((e.getModifiersEx()&InputEvent.BUTTON1_DOWN_MASK)!=0)
                {
                    mMotionListener.mouseDragged(e);
                }
            }
        };

        /**
         * Add a mouse motion listener to handle whiteboarding
         */
        mMotionListener = new MouseMotionListener()
        {
           // Moves the caret to the drag point and collapses the selection there, since setCursor
           // sets both start and end to one position.
           public void mouseDragged(MouseEvent e)
           {
               if(editorTool.isUiComponentActive())
               {
                   setCursor(new Point(e.getX(), e.getY()));
               }
           }

           public void mouseMoved(MouseEvent e)
           {
           }
        };

        FocusListener focusListener = new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
            }

            // Deactivates the tool only when focus moves to the whiteboard controller. A null
            // opposite component, such as when focus leaves the window, keeps the pane active.
            public void focusLost(FocusEvent e)
            {
                Component opposite = e.getOppositeComponent();

                if(opposite == null)
                {
                    return;
                }

                if(opposite.equals((ControllerPaneUIInterface) editorTool.getContext().getController()))
                {
                    editorTool.setUiComponentActive(false);
                }
            }
        };

        textPane.addFocusListener(focusListener);
        textPane.addMouseListener(mListener);
        // These listeners are added after the whiteboard adapter, so both run on the same events
        // until activation removes the adapter.
        textPane.addMouseMotionListener(mMotionListener);
        // the text pane does not request focus on mouse clicks
        textPane.setRequestFocusEnabled(false);

        // The hyperlink handler stays registered in every state. isLink and handleMouseRelease
        // give callers that route events another way access to the same link checks.
        HyperlinkMouseHandler hyperlinkHandler = new HyperlinkMouseHandler();
        textPane.addMouseListener(hyperlinkHandler);
        textPane.addMouseMotionListener(hyperlinkHandler);

        //make UI transparent
        textPane.setOpaque(false);
        // The scroller, its viewport and its vertical bar are all made non-opaque along with the
        // pane, so no layer paints a background over the whiteboard.
        scroller.setOpaque(false);
        scroller.getViewport().setOpaque(false);
        scroller.getVerticalScrollBar().setOpaque(false);
        //set initial editable state
        textPane.setEditable(false);

        //register selection listeners control-bar tools
        ControllerPaneUIInterface controller = (ControllerPaneUIInterface)editorTool.getContext().getController();
        // Looks up the properties panel's quick editors for fonts and colors by their editor UI
        // names. They become attribute-set listeners, so showAttributes updates them when the
        // caret moves.
        AttributeSetListener fontEditor = ((com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel)controller.getPropertiesPanel()).getQuickEditor(editorTool.getToolFontList().getEditorUIName());
        AttributeSetListener colorEditor = ((com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel)controller.getPropertiesPanel()).getQuickEditor(editorTool.getToolColorList().getEditorUIName());

        // A missing quick editor is skipped, so fireAttributeSetEvent only reaches editors that
        // were found.
        if(fontEditor != null)
        {
            addAttributeSetListener(fontEditor);
        }

        if(colorEditor != null)
        {
            addAttributeSetListener(colorEditor);
        }

        // Both this pane and the properties panel get activation events for the tool. dispose
        // removes only this pane.
        editorTool.addActivationListener(this);
        editorTool.addActivationListener((ToolPropertiesPanel)controller.getPropertiesPanel());
        // render fires this property when the zoom changes, and propertyChange then re-sizes the
        // pane to the tool's bounds.
        textPane.addPropertyChangeListener(SCALE_FACTOR, this);

        // route the vScroller mouse events to the whiteboard mouse adapter
        final JScrollBar vScroller = scroller.getVerticalScrollBar();
        // While the tool is not selected, clicks and drags on the scroll bar also go to the
        // whiteboard adapter. onSelectTool removes this routing.
        vScroller.addMouseListener(getWbMouseAdapter());
        vScroller.addMouseMotionListener(getWbMouseAdapter());

        Component[] components = vScroller.getComponents();

        for(int i=0;i<components.length;i++)
        {
            List compListeners = Arrays.asList(components[i].getMouseListeners());

            // The contains check keeps the adapter from being added twice to one scroll-bar child.
            if(!compListeners.contains(getWbMouseAdapter()))
            {
                components[i].addMouseListener(getWbMouseAdapter());
            }
        }
    }




    /**
     * Event coordinates are in whiteboard space; subtracting the tool's offsets gives a point
     * relative to the text pane.
     */
    public boolean isLink(MouseEvent e)
    {
        return HyperlinkMouseHandler.isLink(textPane, new Point(e.getX() - editorTool.getToolXOffset(),
                                                                 e.getY() - editorTool.getToolYOffset()));
    }

    /**
     * Unlike isLink, the caller supplies the offsets used to turn the event point into pane
     * coordinates.
     */
    public void handleMouseRelease(MouseEvent e, int xOffset, int yOffset)
    {
        HyperlinkMouseHandler.mouseReleased(new Point(e.getX() - xOffset, e.getY() - yOffset), e, textPane);
    }

    /**
     * Ends any input-method composition that is still pending in the text pane. The call is
     * skipped when no pane was built.
     */
    public void endComposition()
    {
        if(textPane != null)
        {
            textPane.getInputContext().endComposition();
        }
    }




    /**
     * Builds the document from the tool's data when the tool has any, and otherwise from the
     * tool's attribute list.
     */
    private void updateDocument()
    {
        Object externalData = editorTool.getToolData();

        if(externalData != null)
        {
            // The pane listens only while importing, so insertUpdate copies the imported text and
            // its font and color runs into the tool. After that it stops listening, so later
            // changes made while inactive do not echo back.
            getDocument().addDocumentListener(this);

            if(externalData instanceof Reader)
            {
                importData((Reader)externalData);
            }
            else if(externalData instanceof InputStream)
            {
                importData((InputStream)externalData);
            }
            else if(externalData instanceof String)
            {
                importData((String) externalData);
            }
            else
            {
                // Data of any other type is imported as the text of its toString().
                importData(externalData.toString());
            }

            getDocument().removeDocumentListener(this);
        }
        else
        {
            // Replays every attribute of the tool through updateUIFromConference, which applies
            // text, runs, colors and bounds one at a time.
            List attributes = editorTool.getAttributeList();
            Iterator it = attributes.iterator();

            while(it.hasNext())
            {
                AbstractAttribute attribute = (AbstractAttribute) it.next();
                updateUIFromConference(attribute);
            }
        }
    }


    /**
     * Renders the text pane, keeping its scroll position and zoom factor
     * in sync with the tool.
     * @param g  the graphic context
     */
    public void render(Graphics g)
    {
        // The scroll and zoom sync below runs on every render, before the scroller is painted.
        super.render(g);

        // While the tool is selected, the pane's own scroll position is kept. Otherwise the
        // position stored in the tool component is applied.
        if(!editorTool.isSelected())
        {
            if(getAdjustment() != editorTool.getToolComponent().getScrollAdjustment())
            {
                int newAdjValue = editorTool.getToolComponent().getScrollAdjustment();
                // Comparing with curAdjValue applies a stored value only once. For example, if
                // curAdjValue is 40, the bar is at 60 and the tool holds 40, nothing changes; if
                // the tool holds 80, the bar moves to 80.
                if(newAdjValue != curAdjValue)
                {
                        setAdjustment(newAdjValue);
                }
            }
        }

        // Enables the pane again whenever it is active but disabled.
        if(editorTool.isUiComponentActive() && !textPane.isEnabled())
        {
            textPane.setEnabled(true);
        }

        WhiteboardContext context = editorTool.getContext();
        // Without auto-scale the zoom is 1.0 in both directions.
        double zoomX = 1.0;
        double zoomY = 1.0;
        // set the zoom factor here
        if(context.getController().getAutoScale())
        {
            zoomX = context.getScaleX();
            zoomY = context.getScaleY();
        }

        // The zoom is kept as a document property so getImage can undo it later.
        DPoint zoom = (DPoint)textPane.getDocument().getProperty(SCALE_FACTOR);
        if(zoom == null)
        {
            // A zero placeholder always differs from a real zoom, so the first render stores the
            // value and fires the change.
            zoom = new DPoint(0d, 0d);
        }
        if(zoom.getX() != zoomX || zoom.getY() != zoomY)
        {
            zoom.setX(zoomX);
            zoom.setY(zoomY);
            textPane.getDocument().putProperty(SCALE_FACTOR, zoom);
            // The old and new values differ, so the event is delivered; propertyChange then calls
            // setPosition.
            textPane.firePropertyChange(SCALE_FACTOR, false, true);
        }

        // A copy of the Graphics is translated and disposed, so the caller's context keeps its own
        // transform.
        Graphics2D g2 = (Graphics2D)g.create();
        // paint at the location of the UI panel
        Point loc = getUI().getLocation();
        g2.translate(loc.x,loc.y);
        scroller.paint(g2);
        g2.dispose();
    }


     /**
     * Tool selection occurs when a tool is left mouse clicked.
     * @param tool the selected text tool
     */
    public void onSelectTool(AbstractToolModel tool)
    {
        // Selection events for other tools are ignored, and the same check guards every activation
        // and selection handler below.
        if(tool.equals(editorTool) == false)
        {
            return;
        }

        super.onSelectTool(tool);

        //remove vScroller MouseListener and MouseMotionListener to
        //avoid conflicts with tool manipulation
        JScrollBar vScroller = scroller.getVerticalScrollBar();
        // While the tool is selected, the whiteboard adapter is taken off the scroll bar and its
        // children, so the bar scrolls the text instead of moving the tool.
        List mouseScrollListeners = Arrays.asList(vScroller.getMouseListeners());
        List mouseScrollMotionListeners = Arrays.asList(vScroller.getMouseMotionListeners());

        if(mouseScrollListeners.contains(getWbMouseAdapter()))
        {
            vScroller.removeMouseListener(getWbMouseAdapter());
        }

        if(mouseScrollMotionListeners.contains(getWbMouseAdapter()))
        {
            vScroller.removeMouseMotionListener(getWbMouseAdapter());
        }

        // The scroll bar's child components got the adapter in the constructor and need it removed
        // separately.
        Component[] components = vScroller.getComponents();

        for(int i=0;i<components.length;i++)
        {
            List compListeners = Arrays.asList(components[i].getMouseListeners());

            if(compListeners.contains(getWbMouseAdapter()))
            {
                components[i].removeMouseListener(getWbMouseAdapter());
            }
        }
    }


    /**
     * Tool is deselected; the vScroller mouse listeners are restored.
     * @param tool the deselected text tool
     */
    public void onDeSelectTool(AbstractToolModel tool)
    {
        if(tool.equals(editorTool) == false)
        {
            return;
        }

        super.onDeSelectTool(tool);

        JScrollBar vScroller = scroller.getVerticalScrollBar();
        List mouseScrollListeners = Arrays.asList(vScroller.getMouseListeners());
        List mouseScrollMotionListeners = Arrays.asList(vScroller.getMouseMotionListeners());

        // Restores the routing the constructor set up. The contains checks keep each adapter from
        // being registered twice.
        if(!mouseScrollListeners.contains(getWbMouseAdapter()))
        {
            vScroller.addMouseListener(getWbMouseAdapter());
        }

        if(!mouseScrollMotionListeners.contains(getWbMouseAdapter()))
        {
            vScroller.addMouseMotionListener(getWbMouseAdapter());
        }

        Component[] components = vScroller.getComponents();

        for(int i=0;i<components.length;i++)
        {
            List compListeners = Arrays.asList(components[i].getMouseListeners());
            if(!compListeners.contains(getWbMouseAdapter()))
            {
                components[i].addMouseListener(getWbMouseAdapter());
            }
        }
    }


    /**
     * Makes the text pane editable and prepares it for local editing.
     * @param tool the owned text tool
     */
    public void onActivateTool(AbstractToolModel tool)
    {
        if(tool.equals(editorTool) == false)
        {
            return;
        }

        // Editing is enabled and the caret is shown before the base class handles activation.
        textPane.setEditable(true);
        textPane.getCaret().setVisible(true);
        super.onActivateTool(tool);

        List mouseListeners = Arrays.asList(textPane.getMouseListeners());
        List mouseMotionListeners = Arrays.asList(textPane.getMouseMotionListeners());
        // Read up front, so the contains checks below decide whether the pane's own listeners are
        // added.
        List docListenersList = getDocumentListeners();

        //remove mouse listeners to avoid conflicts with tool manipulation
        if(mouseListeners.contains(getWbMouseAdapter()))
        {
            // Removing the adapter lets clicks and drags edit the text instead of moving the tool.
            textPane.removeMouseListener(getWbMouseAdapter());
        }
        if(mouseMotionListeners.contains(getWbMouseAdapter()))
        {
            textPane.removeMouseMotionListener(getWbMouseAdapter());
        }
        //add document listeners
        if(!docListenersList.contains(this))
        {
            // From now on insertUpdate and removeUpdate copy every local edit into the tool.
            getDocument().addDocumentListener(this);
        }
        //add adjustement listeners
        JScrollBar vScroller = scroller.getVerticalScrollBar();
        List adjListeners = Arrays.asList(vScroller.getAdjustmentListeners());
        // Local scrolling is recorded in the tool component only while the pane is active.
        if(!adjListeners.contains(this))
            vScroller.addAdjustmentListener(this);
        //place cursor at mouse start point and grab focus
        grabFocus();
        // Focus is taken first, then the caret goes to the point where the tool was activated. A
        // point that maps to position 0 leaves the caret where it was.
        setCursor(editorTool.getMousePoint());
    }




    /**
     * Makes the text pane read-only and restores the whiteboard listeners.
     * @param tool the owned text tool
     */
    public void onDeActivateTool(AbstractToolModel tool)
    {
        if(tool.equals(editorTool) == false)
        {
            return;
        }

        // Unlike activation, the base class runs first here, before editing is turned off.
        super.onDeActivateTool(tool);

        textPane.setEditable(false);

        textPane.getCaret().setVisible(false);

        List mouseListeners = Arrays.asList(textPane.getMouseListeners());
        List mouseMotionListeners = Arrays.asList(textPane.getMouseMotionListeners());
        List docListenersList = getDocumentListeners();

        // Puts the whiteboard adapter back on the text pane, so mouse input manages the tool
        // again.
        if(!mouseListeners.contains(getWbMouseAdapter()))
        {
            textPane.addMouseListener(getWbMouseAdapter());
        }

        if(!mouseMotionListeners.contains(getWbMouseAdapter()))
        {
            textPane.addMouseMotionListener(getWbMouseAdapter());
        }

        // Stops copying document changes into the tool, so later remote updates to the pane do not
        // echo back.
        if(docListenersList.contains(this))
        {
            getDocument().removeDocumentListener(this);
        }

        JScrollBar vScroller = scroller.getVerticalScrollBar();
        List adjListeners = Arrays.asList(vScroller.getAdjustmentListeners());

        if(adjListeners.contains(this))
        {
            vScroller.removeAdjustmentListener(this);
        }

        // The adjustment listener is removed first, so this reset to the tool's stored scroll
        // position does not reach adjustmentValueChanged.
        vScroller.setValue(editorTool.getToolComponent().getScrollAdjustment());
    }




    /**
     * Maps a viewport point to a text offset, moves the caret there and records an empty selection
     * in the tool.
     */
    private void setCursor(Point p)
    {
        Point viewPos = scroller.getViewport().getViewPosition();
        // Adds the scroll offset, because the point is relative to the visible part of the pane.
        // With the view scrolled to y = 40, a click at (10, 15) maps to (10, 55). The given Point
        // object is changed in place.
        p.setLocation(p.getX() + viewPos.getX(), p.getY() + viewPos.getY());

        int pos = textPane.viewToModel(p);

        // Offsets of 0 or less are ignored, so a point before the first character leaves the caret
        // unchanged.
        if(pos>0)
        {
            textPane.setCaretPosition(pos);
            editorTool.setXStart(pos);
            editorTool.setXEnd(pos);
            showAttributes(pos, pos);
        }
    }




    /**
     * dispose.
     */
    public void dispose()
    {
        super.dispose();
        // Only this pane's activation listener is removed here.
        editorTool.removeActivationListener(this);
    }




    /**
     * Occurs when the JTextPane's vertical scroller is moved.
     * Stores the new scroll adjustment in the tool component.
     * @param e the adjustment event
     */
    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        // Stores the bar value in the tool component; render reads it back from there when the
        // tool is not selected.
        if(editorTool.isUiComponentActive())
        {
            editorTool.getToolComponent().setScrollAdjustment(e.getValue());
        }
    }




    /**
     *  grab focus.
     */
    public void grabFocus()
    {
         textPane.grabFocus();
    }




    /**
     *  has focus.
     */
    public boolean hasFocus()
    {
        return textPane.hasFocus();
    }




    /**
     * Sets the UI text panel's vertical scroller position value.
     * @param adjustmentValue the new scroll position
     */
    public void setAdjustment(int adjustmentValue)
    {
        // curAdjValue records the last value applied here, which render compares against the
        // tool's stored value.
        scroller.getVerticalScrollBar().setValue(adjustmentValue);
        curAdjValue = adjustmentValue;
    }




    /**
     * Returns the UI text panel's vertical scroller position value.
     * @return int the scroll position
     */
    public int getAdjustment()
    {
        return scroller.getVerticalScrollBar().getValue();
    }




    /**
     * Adds an attribute set listener.
     * @param listener attribute set listener
     */
    public void addAttributeSetListener(AttributeSetListener listener)
    {
        // Duplicates are ignored, so each listener gets one callback per event.
        if(attributeSetListeners.contains(listener) == false)
        {
            attributeSetListeners.add(listener);
        }
    }




    /**
     * Removes an attribute set listener.
     * @param listener attribute set listener
     */
    public void removeAttributeSetListener(AttributeSetListener listener)
    {
        attributeSetListeners.remove(listener);
    }




    /**
     * Gets the attribute set listeners.
     * @return LinkedList the listener
     */
    public LinkedList getAttributeSetListeners()
    {
        // Returns the live list, so changes made by callers affect which listeners are notified.
        return attributeSetListeners;
    }




    /**
     * Notifies the attribute set listeners while the UI component is active.
     * @param e the attribute set event
     */
    public void fireAttributeSetEvent(AttributeSetEvent e)
    {
        // Listeners are notified only while the pane is active; otherwise the event is dropped.
        if(editorTool.isUiComponentActive())
        {
            Iterator iter = attributeSetListeners.iterator();

            while(iter.hasNext())
            {
                ((AttributeSetListener)iter.next()).onAttributeSetChange(e);
            }
        }
    }




    /**
     * Imports data from a Reader.
     * @param reader a Reader
     */
    public void importData(Reader reader)
    {
        try
        {
            // Reads the content through the editor kit at offset 0 of the document. Errors are
            // logged and not rethrown.
            getEditorKit().read(reader, getDocument(),0);
        }
        catch(Exception ex)
        {
            Debug.exception(this, "importData(Reader). IO problem.", ex, true);
        }
    }




    /**
     * Imports data from a InputStream.
     * @param inputStream an InputStream
     */
    public void importData(InputStream inputStream)
    {
        try
        {
            getEditorKit().read(inputStream, getDocument(), 0);
        }
        catch(Exception ex)
        {
            Debug.exception(this, "importData(InputStream). IO problem.", ex, true);
        }
    }




    /**
     * Inserts a string directly into the document at offset 0.
     * @param text text a String to import
     */
    public void importData(String text)
    {
        try
        {
            // The string is inserted at offset 0 with the default style; any text already there
            // follows it.
            getDocument().insertString(0, text, getDefaultAttributes());
        }
        catch(BadLocationException ex)
        {
            Debug.exception(this, "importData(String). IO problem.", ex, true);
        }
    }




    /**
     * return document.
     * @return StyledDocument document associated with the JTextPane
     */
    public StyledDocument getDocument()
    {
        // Falls back to a plain DefaultStyledDocument only when no document was set. The
        // TextEditorStyledDocument casts in updateUIFromConference need a different document.
        if(document == null)
        {
            document = new DefaultStyledDocument();
            document.setCharacterAttributes(0,1,getDefaultAttributes(),true);
        }
        return document;
    }




    /**
     * Gets the editor kit.
     * @return StyledEditorKit the Kit
     */
    public StyledEditorKit getEditorKit()
    {
        // When no kit is set, a plain RTFEditorKit is created, and the document field is replaced
        // with that kit's own document, dropping any document set before.
        if(editorKit == null)
        {
            editorKit = new RTFEditorKit();
            document = (StyledDocument)editorKit.createDefaultDocument();
            //Set document attributes here as well
            MutableAttributeSet inputAttributes = editorKit.getInputAttributes();
            inputAttributes.removeAttributes(inputAttributes);
            inputAttributes.addAttributes(getDefaultAttributes());
        }

        return editorKit;
    }




    /**
     * Sets the document.
     * @param doc the StyledDocument
     */
    public void setDocument(StyledDocument doc)
    {
        // Only the field changes; the JTextPane keeps showing its current document.
        document = doc;
    }




    /**
     * Sets the editor kit.
     * @param kit a StyledEditorKit
     */
    public void setEditorKit(StyledEditorKit kit)
    {
        // Only the field changes; the JTextPane keeps its installed kit.
        editorKit = kit;
    }




    /**
    * @return List of document listeners connected
    * to AbstractDocument.
    */
    public List getDocumentListeners()
    {
        // The document must be an AbstractDocument. The list is a fixed-size view used for
        // contains checks.
        Object[] listeners = ((AbstractDocument)document).getDocumentListeners();
        return Arrays.asList(listeners);
    }




    /**
     * Shows the attributes of the selected text in the tool's attribute
     * lists and notifies the attribute set listeners.
     * @param xStart beginning offset
     * @param xEnd ending offset
     */
    public void showAttributes(int xStart, int xEnd)
    {
        // The tool's ignore flag is set for the updates to its font and color lists. Any exception
        // is caught below, so the flag is always cleared at the end.
        editorTool.setIgnoreAttrChange(true);
        try
        {
            // With no selection, the character before the caret is read. A caret at 5 reads
            // character 4, a caret at 0 reads character 0, and a selection from 3 to 7 reads
            // characters 3 to 6.
            if(xStart == xEnd)
            {
                xStart = (xStart > 0 ? xStart-1 : 0);
            }
            //must decriment xEnd for getCharacterElement()
            xEnd=(xEnd > 0 ? xEnd-1 : 0);
            Color   color = null;
            Color dColor  = new Color(6,8,72);
            String  name = null;
            String dName  = "";
            Integer size = null;
            Integer dSize = new Integer(0);
            Boolean  bold = null;
            Boolean dStyle  = Boolean.FALSE;
            Boolean  italic = null;
            Boolean  underline = null;

            // valueSelector folds the attributes of every character in the range into one value
            // each, falling back to a default where the characters differ.
            for(int i=xStart;i<=xEnd;i++)
            {
                //element & attribute for this character
                Element elem = document.getCharacterElement(i);
                AttributeSet attr = elem.getAttributes();
                color = (Color)valueSelector(StyleConstants.getForeground(attr), color, dColor);
                name = (String)valueSelector(StyleConstants.getFontFamily(attr), name, dName);
                size = (Integer)valueSelector(new Integer(StyleConstants.getFontSize(attr)), size, dSize);
                bold = (Boolean)valueSelector(new Boolean(StyleConstants.isBold(attr)), bold, dStyle);
                italic = (Boolean)valueSelector(new Boolean(StyleConstants.isItalic(attr)), italic, dStyle);
                underline = (Boolean)valueSelector(new Boolean(StyleConstants.isUnderline(attr)), underline, dStyle);
            }
            // The merged attributes form the event sent to the quick editors. The same values are
            // also written into the tool's color and font lists below.
            MutableAttributeSet attr = new SimpleAttributeSet();
            StyleConstants.setForeground(attr, color);
            StyleConstants.setFontFamily(attr, name);
            StyleConstants.setFontSize(attr, size.intValue());
            StyleConstants.setBold(attr, bold.booleanValue());
            StyleConstants.setItalic(attr, italic.booleanValue());
            StyleConstants.setUnderline(attr, underline.booleanValue());
            editorTool.getToolColorList().setActiveColor(color);
            editorTool.getToolFontList().setFontName(name);
            editorTool.getToolFontList().setFontSize(size.intValue());
            // Bold and italic are combined into one AWT style. Both true gives Font.BOLD |
            // Font.ITALIC, which is 3.
            int fontStyle = Font.PLAIN;
            if(bold.booleanValue() == true)
            {
                fontStyle |= Font.BOLD;
            }
            if(italic.booleanValue() == true)
            {
                fontStyle |= Font.ITALIC;
            }
            editorTool.getToolFontList().setFontStyle(fontStyle);
            editorTool.getToolFontList().setUnderline(underline.booleanValue());
            AttributeSetEvent e = new AttributeSetEvent(attr);
            // Listeners are reached only if the pane is still active, since fireAttributeSetEvent
            // checks this again.
            fireAttributeSetEvent(e);
        }
        catch(Exception ex)
        {
            Debug.exception(this, "showAttributes() at (" + xStart + ", " +xEnd + ")", ex, true);
        }

        editorTool.setIgnoreAttrChange(false);
    }




    /**
     * Attribute changes of the document are not tracked.
     * @param e DocumentEvent
     */
    public void changedUpdate(DocumentEvent e)
    {
    }




    /**
     * Handles character insertion and updates the tool's text and style runs.
     * @param e DocumentEvent
     */
    public void insertUpdate(DocumentEvent e)
    {
        try
        {
            //set the attributes for this character
            StyledDocument doc = (StyledDocument)e.getDocument();
            // The tool's text is replaced with the whole document text after every insertion, not
            // just the inserted part.
            editorTool.getToolText().setText(doc.getText(0, doc.getEndPosition().getOffset()));
            // The style is taken from the character at the insertion offset, so the whole inserted
            // range is recorded with that one font and color.
            AttributeSet attr = doc.getCharacterElement(e.getOffset()).getAttributes();
            Font      font = doc.getFont(attr);
            CompatibleFont newFont = null;
            // Underline is not part of an AWT Font, so it is carried separately in the
            // CompatibleFont.
            newFont =  new CompatibleFont(font.getFamily(), font.getStyle(),
                                          font.getSize(), StyleConstants.isUnderline(attr));
            // Adds the font to the tool's font list, so the id looked up on the next line is known
            // when the new run is recorded with the document's new length.
            editorTool.getToolFontList().setAttribute(newFont);
            //add new FontStyleRun
            editorTool.getToolFontRuns().insertUpdate(e.getOffset(), e.getLength(), editorTool.getToolFontList().getAttribute(newFont).getSaId(), doc.getLength());
            // The color is registered in the tool's color list the same way, and its id is used
            // for the color run.
            Color newColor = doc.getForeground(attr);
            editorTool.getToolColorList().setAttribute(newColor);
            //add new ColorStyleRun
            editorTool.getToolColorRuns().insertUpdate(e.getOffset(), e.getLength(), editorTool.getToolColorList().getAttribute(newColor).getSaId(), doc.getLength());
            //fire insertion event
            editorTool.notifyVisibleChange();
        }
        catch(Exception ex)
        {
            Debug.exception(this, "insertUpdate()", ex, true);
        }
    }




    public void removeUpdate(DocumentEvent e)
    {
        try
        {
            StyledDocument doc = (StyledDocument)e.getDocument();
            // Copies the shortened text into the tool and then cuts the removed range out of both
            // style-run lists.
            editorTool.getToolText().setText(doc.getText(0, doc.getEndPosition().getOffset()));
            editorTool.getToolFontRuns().removeUpdate(e.getOffset(), e.getLength());
            editorTool.getToolColorRuns().removeUpdate(e.getOffset(), e.getLength());
            editorTool.notifyVisibleChange();
        }
        catch(Exception ex)
        {
            Debug.exception(this, "removeUpdate)", ex, true);
        }
    }


    /**
     * Applies the style of a sub attribute to a range of the document and
     * to the input attributes.
     * @return true if a style was applied
     */
    public boolean applyAttributeChange(StyleSubAttribute sattr , int xStart, int length)
    {
        // When the factory returns no proxy, nothing is applied and the method returns false.
        StyleProxy styleProxy = ProxyFactory.getProxy(sattr);
        boolean changeMade = false;

        if(styleProxy != null)
        {
            AttributeSet attr = styleProxy.getAttributeSet();

            // A zero length changes only the input attributes, which Swing applies to text typed
            // next. A nonzero range is merged into its current attributes, not replaced.
            if(length != 0)
            {
                getDocument().setCharacterAttributes(xStart, length, attr, false);
            }

            getEditorKit().getInputAttributes().addAttributes(attr);
            changeMade = true;
        }

        return changeMade;
    }


    /**
     * Normally updateUIFromConference calls this, which in turn calls
     * applyAttributeChange.
     */
    private boolean applyAttributes(ToolStyleRunList      toolRuns,
                                    AbstractAttributeMap  toolStyles)
    {
        boolean changed = false;
        // Each run names a style id, an offset and a length. The id is looked up in the style map,
        // and the style is applied to that range.
        List runs = toolRuns.getAttributeList();

        if(!runs.isEmpty())
        {
            Iterator it = runs.iterator();

            while(it.hasNext())
            {
                StyleRunSubAttribute styleChange = (StyleRunSubAttribute)it.next();
                StyleSubAttribute subAttribute = (StyleSubAttribute)toolStyles.getAttributeById(styleChange.getSaId());

                // changed becomes true if at least one run's style could be applied.
                if(applyAttributeChange(subAttribute, styleChange.getOffset(), styleChange.getLength()))
                {
                    changed = true;
                }
            }
        }

        return changed;
    }


    /**
     * This routine is responsible for providing the default styles for
     * a new text tool.
     */
    private static MutableAttributeSet getDefaultAttributes()
    {
        // Builds a new set on each call, so callers can change the result without affecting other
        // users.
        MutableAttributeSet attributeSet = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attributeSet,"Serif");
        StyleConstants.setFontSize(attributeSet, 20);
        StyleConstants.setBold(attributeSet, false);
        StyleConstants.setItalic(attributeSet,false);
        StyleConstants.setUnderline(attributeSet, false);
        StyleConstants.setForeground(attributeSet, new Color(0xff000000));
        return attributeSet;
    }




    /**
     * Returns the first value seen, or the default value once
     * differing values have been found.
     */
    private static Object valueSelector(Object thisValue, Object value, Object defaultValue)
    {
        // Returns the first value seen, keeps it while values match, and switches to the default
        // once they differ; the default then stays. Sizes 12, 12, 14 give 0. For booleans the
        // default is false, so bold true then false gives false, and false then true also stays
        // false.
        if(value == null)
        {
            value = thisValue;
        }
        else if(value.equals(defaultValue) || value.equals(thisValue)) //keep value same
        {
        }
        else // return default value
        {
            value = defaultValue;
        }
        return value;
    }




    /**
     * This set of methods is involved with propagating conference state
     * (from ToolModel attributes) to the UI.
     */
    public void updateUIFromConference(AbstractAttribute att)
    {
        // Tool state is applied to the pane only while it is not active, so remote updates never
        // overwrite text being edited locally.
        if(!editorTool.isUiComponentActive())
        {
            boolean changed = false;
            try
            {
                if(att instanceof ToolColor)
                {
                    // Every ToolColor update sets the background from the tool's fill color, on
                    // the pane, the scroller and the panel alike.
                    Color background = (Color)editorTool.getFillColor().getColor();
                    textPane.setBackground(background);
                    scroller.setBackground(background);
                    getUI().setBackground(background);
                }
                else if(att instanceof ToolText)
                {
                    // The text is replaced only when it differs, so an unchanged text keeps its
                    // styling. The new text gets the default style until style runs are applied.
                    if(!getDocument().getText(0, getDocument().getLength()).equals(editorTool.getText()))
                    {
                        ((TextEditorStyledDocument)document).remove(0,getDocument().getLength());
                        ((TextEditorStyledDocument)document).insertString(0,editorTool.getText(),getDefaultAttributes());
                        changed = true;
                    }
                }
                else if(att instanceof ToolStyleRunList)
                {
                    // A run-list update applies both the font and the color runs. The document is
                    // then re-parsed.
                    changed |= applyAttributes(editorTool.getToolFontRuns(), editorTool.getToolFontList());
                    changed |= applyAttributes(editorTool.getToolColorRuns(), editorTool.getToolColorList());
                    ((TextEditorStyledDocument)document).parse();
                }
                else if(att instanceof ToolFontList)
                {
                    changed |= applyAttributes(editorTool.getToolFontRuns(),
                                               editorTool.getToolFontList());
                    ((TextEditorStyledDocument)document).parse();
                }
                else if(att instanceof ToolColorList)
                {
                    changed |= applyAttributes(editorTool.getToolColorRuns(),
                                               editorTool.getToolColorList());
                    ((TextEditorStyledDocument)document).parse();
                }
                else if(att instanceof ToolRectangle)
                {
                    // These branches need the document to be a TextEditorStyledDocument; any other
                    // type fails the cast, and the error is logged.
                    setPosition(editorTool.getBounds());
                    ((TextEditorStyledDocument)document).parse();
                }
            }
            catch(Exception ex)
            {
                Debug.exception(this, "render()", ex, true);
            }
        }
    }




    /**
     * Paints the text pane into an image.
     */
    public Image getImage()
    {
        try
        {
            Debug.swingInvokeAndWait(new Runnable()
            {
                public void run()
                {
                    // create TYPE_INT_ARGB to indicate it has alpha
                    Rectangle rec = editorTool.getVBounds();
                    // The image uses the tool's view bounds for its size, and TYPE_INT_ARGB keeps
                    // the transparent parts of the pane transparent.
                    textImage = new BufferedImage(rec.width, rec.height, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D imageG = (Graphics2D)textImage.getGraphics();

                    imageG.setRenderingHint(RenderingHints.KEY_RENDERING,
                                            RenderingHints.VALUE_RENDER_QUALITY);
                    imageG.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                            RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
                    imageG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

                    // undo the zoom level used in editing mode
                    DPoint zoom = (DPoint)textPane.getDocument().getProperty(SCALE_FACTOR);

                    if(zoom != null)
                    {
                        // Scaling by the inverse zoom paints at the tool's unzoomed size. A zoom
                        // of 2.0 gives a scale of 0.5.
                        double zoomX = 1d / zoom.getX();
                        double zoomY = 1d / zoom.getY();
                        imageG.scale(zoomX, zoomY);
                    }
                    // paint here
                    scroller.paint(imageG);
                }
            });
        }
        catch(InterruptedException ie)
        {
        }

        // textImage is set in the Runnable; if the wait is interrupted, the earlier image, or
        // null, is returned.
        return textImage;
    }




    /**
     * Keeps the JScrollPane dimensions in sync with the tool when the tool
     * or an intersecting area of the screen changes.
     * @param event the screen change event
     */
    public void onScreenChange(ScreenChangeEvent event)
    {
        // Re-sizes the pane when the event concerns this tool or a rectangle that overlaps its
        // bounds.
        if(event.getObject() == editorTool || ((event.getObject() instanceof Rectangle) &&
                (((Rectangle)event.getObject()).intersects((editorTool.getBounds())))))
        {
            setPosition(editorTool.getBounds());
        }
     }




    /**
     * Returns String representation of WBTextPane.
     * @return String WBTextPane
     */
    public String toString()
    {
        return scroller.getName() + " Location: (" +
                  scroller.getX() + ", " + scroller.getY() + "),  " +
                  "Size: (" + scroller.getWidth() + ", " +
                  scroller.getHeight() + ")";
    }




    /**
     * Changes the border of the scroll pane.
     * @param color Color of border edges
     * @param thickness thickness of border edges
     */
    public void setBorder(Color color, int thickness)
    {

        try
        {
            // A border that is not a WBLineBorder makes the cast fail, and the catch installs a
            // new WBLineBorder.
            WBLineBorder border = (WBLineBorder)scroller.getBorder();
            if(border != null)
            {
                // The border is rebuilt only when its color or thickness differs. The new border
                // is created from the tool, not from the arguments, and a null border is left as
                // it is.
                if(!border.getLineColor().equals(color) || (border.getThickness() != thickness))
                {
                    scroller.setBorder(new WBLineBorder(editorTool));
                }
            }
        }
        catch(Exception ex)
        {
            scroller.setBorder(new WBLineBorder(editorTool));
        }
    }




    public void propertyChange(PropertyChangeEvent evt)
    {
        // Called for SCALE_FACTOR changes from render; it re-sizes the pane to the tool's current
        // bounds.
        setPosition(editorTool.getBounds());
    }




    public void setPosition(java.awt.Rectangle rec)
    {
        super.setPosition(rec);
        // The scroller is null while the constructor runs before it is created, so only the base
        // positioning happens then.
        if(scroller != null)
        {
            scroller.setSize(getUI().getSize());
            // When the text pane's size differs from the viewport's, the vertical bar is always
            // shown; otherwise it is shown only as needed. A 200x300 pane in a 200x120 viewport
            // gets the bar always.
            if(!textPane.getSize().equals(scroller.getViewport().getSize()))
            {
                if(scroller.getVerticalScrollBarPolicy() != JScrollPane.VERTICAL_SCROLLBAR_ALWAYS)
                {
                    scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                }
            }
            else
            {
                if(scroller.getVerticalScrollBarPolicy() != JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED)
                {
                    scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                }
            }
        }
    }
}
