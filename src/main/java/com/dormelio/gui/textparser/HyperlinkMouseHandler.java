/*
 * Turns hyperlinked runs of a text component into clickable links. When the mouse moves over a
 * character whose text-type attribute is 1, the component shows a hand cursor, and it gets its
 * earlier cursor back when the mouse leaves. A left-button release, or an activated
 * HyperlinkEvent, opens the link in a browser through OpenBrowserThread. On a release, the link
 * text is looked up in the TextParserStyledDocument and its host is checked with VClassURI before
 * launching; a bad host gets a localized dialog instead. The cursor saved before entering a link
 * is held in one field per handler, unless the component implements CursorInfo and supplies its
 * own.
 */
package com.dormelio.gui.textparser;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;
import com.dormelio.util.net.VClassURI;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

public class HyperlinkMouseHandler
    implements MouseListener, MouseMotionListener, HyperlinkListener
{
    /**
     * Shared by all handlers; it supplies the dialog texts and is passed on to each
     * OpenBrowserThread.
     */
    private static I18n i18n = I18n.create(HyperlinkMouseHandler.class);

    /**
     * One shared instance. mouseMoved tells whether a link cursor is showing by comparing the
     * component's cursor to this object by identity, which works because only this instance is
     * ever set.
     */
    private static Cursor handCursor =
        new Cursor(Cursor.HAND_CURSOR);
    /**
     * Cursor that was in place before the hand cursor was shown; it is restored on leaving a link
     * unless the component implements CursorInfo.
     */
    private Cursor previousCursor;

    public void hyperlinkUpdate(HyperlinkEvent event) {

        // Only ACTIVATED events open a browser; entered and exited events are ignored.
        if(event.getEventType() ==
           HyperlinkEvent.EventType.ACTIVATED)
        {
            URL url = event.getURL();
            Object source = event.getSource();

            if(url != null)
            {
                JComponent sourceComp = null;

                // A source that isn't a JComponent still opens the link, with a null parent for
                // any error dialog.
                if(source instanceof JComponent) {
                    sourceComp = (JComponent)source;
                }

                new OpenBrowserThread(url.toString(), sourceComp, i18n).start();
            }
        }
    }

    public void mouseMoved(MouseEvent e) {

        JTextComponent sourceComponent = null;

        if(e.getSource() instanceof JTextComponent) {
            sourceComponent = (JTextComponent)e.getSource();
        }

        if(isLink(sourceComponent, e.getPoint()))
        {
            // The cursor is saved only when it isn't already the hand, so moving within a link
            // keeps the cursor from before the link instead of overwriting it with the hand.
            if(sourceComponent.getCursor() != handCursor) {
                previousCursor = sourceComponent.getCursor();
            }

            sourceComponent.setCursor(handCursor);
        }
        else
        {
            // Restoring only while the hand is showing leaves cursors set by other code untouched
            // when the mouse moves over plain text.
            if(sourceComponent.getCursor() == handCursor)
            {
                if(sourceComponent instanceof CursorInfo) {
                    CursorInfo cur = (CursorInfo)sourceComponent;
                    sourceComponent.setCursor(cur.getCursor());
                } else {
                    sourceComponent.setCursor(previousCursor);
                }
            }
        }
    }

    public void mouseDragged(MouseEvent e) {

    }

    public void mousePressed(MouseEvent e) {

    }

    public void mouseReleased(MouseEvent e) {

        JTextComponent sourceComponent = null;

        if(e.getSource() instanceof JTextComponent)
        {
            sourceComponent = (JTextComponent)e.getSource();
            mouseReleased(e, sourceComponent);
        }
    }

    public static void mouseReleased(MouseEvent e, JTextComponent sourceComponent) {
        mouseReleased(e.getPoint(), e, sourceComponent);
    }

    /**
     * The Point parameter lets a caller test a location other than the event's own point; the
     * event still decides the button, supplies the dialog parent and is consumed.
     */
    public static void mouseReleased(Point pnt, MouseEvent e, JTextComponent sourceComponent) {

        if(SwingUtilities.isLeftMouseButton(e))
        {
            String urlString = selectUrl(sourceComponent, pnt);

            if(urlString != null)
            {
                VClassURI uri = null;

                // A malformed string leaves uri null, which falls through to the invalid-host
                // dialog below.
                try {
                    uri = new VClassURI(urlString);
                } catch(MalformedURLException m) {
                    // nothing to do here.
                }

                if(uri != null && uri.isHostValid())
                {
                    new OpenBrowserThread(urlString, sourceComponent, i18n).start();
                    // Consuming the event in both branches keeps later listeners from treating the
                    // release as an ordinary click.
                    e.consume();
                }
                else
                {
                    ModalDialog.showMessageDialog(e.getComponent(),
                                                  i18n.getString(StringsProperties.HYPERLINKMOUSEHANDLER_INVALIDHOST, urlString),
                                                  i18n.getString(StringsProperties.HYPERLINKMOUSEHANDLER_INVALIDHOSTTITLE),
                                                  0);
                    e.consume();
                }
            }
        }
    }

    /**
     * Returns the hyperlink text stored at the point. It returns null when the document isn't a
     * TextParserStyledDocument, the point maps to no position, the stored value is null or empty,
     * or the lookup throws.
     */
    private static String selectUrl(JTextComponent component, Point point) {

        if(!(component.getDocument() instanceof TextParserStyledDocument))
            return null;

        int modelLocation = component.viewToModel(point);

        if(modelLocation >= 0)
        {
            TextParserStyledDocument doc =
                (TextParserStyledDocument)component.getDocument();
            try
            {
                String string = doc.getHyperlinkAtOffset(modelLocation);

                if((string != null) && (string.length() > 0))
                    return string;
            }
            catch(Exception e)
            {
            }
        }

        return null;
    }

    /**
     * True only when the character under the point carries a text-type attribute equal to 1, the
     * same test TextParser.isHyperlinkAttribute makes. An ArrayIndexOutOfBoundsException from
     * viewToModel counts as no link.
     */
    public static boolean isLink(JTextComponent component, Point point)
    {
        int modelLocation = -1;

        try
        {
            modelLocation = component.viewToModel(point);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return false;
        }

        if(modelLocation >= 0)
        {
            StyledDocument doc = (StyledDocument)component.getDocument();
            Element element = doc.getCharacterElement(modelLocation);
            AttributeSet attr = element.getAttributes();

            if(attr != null && attr.getAttribute("ParsedTextAttributeSet_TextType") != null) {
                return ((Integer)attr.getAttribute("ParsedTextAttributeSet_TextType")).intValue() == 1;
            }
        }

        return false;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

	public void mouseClicked(MouseEvent e) {
	}
}
