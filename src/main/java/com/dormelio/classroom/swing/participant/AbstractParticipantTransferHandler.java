package com.dormelio.classroom.swing.participant;

import com.dormelio.classroom.swing.ParticipantGestureListener;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.framework.session.CRSession;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.event.EventListenerList;

/**
 * Implements common functionality required to perform drag and drop operations
 * on participant lists.
 */
@SuppressWarnings("serial")
abstract class AbstractParticipantTransferHandler extends TransferHandler
{
    /** Flavor of data transfers between participant lists. */
    protected final static DataFlavor participantListFlavor =
        new DataFlavor(CRParticipant[].class, "Participant List");

    /** One or more participants were moved into a new room. */
    protected final static int PARTICIPANTS_MOVED = 1;

    /** One or more participants were promoted to chair. */
    protected final static int PARTICIPANTS_PROMOTED = 2;

    /** One or more participants were demoted from chair. */
    protected final static int PARTICIPANTS_DEMOTED = 3;

    /** Constant value indicating that a link is to be made. */
    private static final int LINK =
        0x01 << 30;

    /** Recognizer used for initiating drags. */
    private static SwingDragGestureRecognizer recognizer =
        null;

    /** Listeners for participant gesture events. */
    protected EventListenerList listenerList =
        new EventListenerList();

    /** The session to which we'll be transferring participants. */
    protected CRSession session;

    /**
     * Creates a new handler for participants on the given session.
     *
     * @param session the session to which we'll be transferring participants
     */
    public AbstractParticipantTransferHandler(CRSession session)
    {
        this.session = session;
    }

    /**
     * Only mouse events can start a drag, and only for COPY, MOVE or LINK when the component's
     * source actions include that action. Anything else becomes NONE, so exportDone still runs and
     * the export always completes.
     */
    public void exportAsDrag(JComponent component, InputEvent e, int action)
    {
        int srcActions = getSourceActions(component);
        if( !(e instanceof MouseEvent) ||
            (action != COPY && action != MOVE && action != LINK) ||
            (srcActions & action) == 0 ) {
            action = NONE;
        }

        // A headless environment cannot drag, so it takes the same NONE path as a refused action.
        if( action != NONE && !GraphicsEnvironment.isHeadless() ) {
            // The recognizer is static, so one instance, created on first use, serves every
            // handler and component.
            if( recognizer == null ) {
                recognizer =
                    new SwingDragGestureRecognizer(new DragHandler());
            }
            // The full source actions go to the recognizer along with the chosen action, so the
            // drag source can offer the other allowed actions during the drag.
            recognizer.gestured(component, (MouseEvent)e, srcActions, action);
        } else {
            exportDone(component, null, NONE);
        }
    }

    public Image getVisualRepresentation(JComponent component, Transferable transferable)
    {
        // Returning null means no drag image, and DragHandler then starts the drag without one.
        return null;
    }

    public Point getVisualRepresentationOffset(JComponent component, Transferable transferable, Point dragOrigin)
    {
        // This offset is read only when an image exists. A null offset makes DragHandler centre
        // the image on the cursor.
        return null;
    }

    public boolean canImport(JComponent component, DataFlavor[] flavors)
    {
        // Only participantListFlavor is accepted. An empty flavor array returns false.
        for( DataFlavor flv : flavors ) {
            if( flv.equals(participantListFlavor) ) {
                return true;
            }
        }

        return false;
    }

    public abstract boolean importData(JComponent component, Transferable transferable);

    /**
     * Returns <code>true</code> if all the given participants are in the main
     * room, or are not assigned to any room.
     *
     * @param droppees the list of participants to examine
     *
     * @return <code>true</code> when all droppees are in the main room, or not
     *             assigned to any room
     */
    protected boolean allDroppeesAreInMainRoom(List<CRParticipant> droppees)
    {
        for( CRParticipant p : droppees ) {
            CRRoom r = p.getRoom();
            // A participant whose room is null counts as being in the main room.
            if( r != null && !r.isMain() ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Adds the given listener to this object.
     *
     * @param l the event listener to add
     */
    public void addParticipantGestureListener(ParticipantGestureListener l)
    {
        listenerList.add(ParticipantGestureListener.class, l);
    }

    /**
     * Removes the given listener from this object.
     *
     * @param l the event listener to remove
     */
    public void removeParticipantGestureListener(ParticipantGestureListener l)
    {
        listenerList.remove(ParticipantGestureListener.class, l);
    }

    /**
     * This method fires a ParticipantGestureEvent to all listeners.
     *
     * @param id steps for the event, one of the codes in this class
     * @param participants the participants involved in this event
     * @param room the room associaed with the event
     *
     * @return <code>true</code> if all listeners were successful in processing
     *             the gesture
     */
    protected boolean fireParticipantGesture(
        int id, CRParticipant[] participants, CRRoom room)
    {
        boolean success = true;
        Object[] ls = listenerList.getListenerList();

        // Process the listeners listeners last to first, notifying
        // those that are interested in this event
        for( int i=ls.length-2; i>=0; i-=2 ) {
            if( ls[i] == ParticipantGestureListener.class ) {
                ParticipantGestureListener al =
                    (ParticipantGestureListener)ls[i+1];

                // An id other than the three codes is ignored, and the result stays true.
                switch( id ) {
                    // Room change
                    case PARTICIPANTS_MOVED:
                        if( !al.moveParticipants(participants, room) ) {
                            // A failure does not stop the loop. Every listener is still called,
                            // and the result is false if any one of them failed.
                            success = false;
                        }
                        break;

                    // Promote to chair
                    case PARTICIPANTS_PROMOTED:
                        if( !al.promoteParticipants(participants) ) {
                            success = false;
                        }
                        break;

                    // Demote to attendee
                    case PARTICIPANTS_DEMOTED:
                        if( !al.demoteParticipants(participants) )
                            success = false;
                        break;
                }
            }
        }

        return success;
    }

    /**
     * Recognizer that fires a drag gesture when notified by
     * <code>exportAsDrag</code>.
     */
    private static class SwingDragGestureRecognizer
        extends DragGestureRecognizer
    {
        SwingDragGestureRecognizer(DragGestureListener dgl)
        {
            // The component and actions start as null and NONE because gestured sets them for each
            // drag.
            super(DragSource.getDefaultDragSource(), null, NONE, dgl);
        }

        void gestured(
            JComponent c,
            MouseEvent e,
            int srcActions,
            int action)
        {
            // The recognizer is shared, so component and actions must be reset before every
            // gesture.
            setComponent(c);
            setSourceActions(srcActions);
            // The triggering event is recorded so the DragGestureEvent built from it carries that
            // event.
            appendEvent(e);
            fireDragGestureRecognized(action, e.getPoint());
        }

        protected void registerListeners()
        {
            // Not used, components will handle adding mouse listener,
            // and calling us back with gesture notification.
        }

        protected void unregisterListeners()
        {
            // Not used.
        }
    }

    /**
     * Kickoff and terminate the drag with drop
     */
    private static class DragHandler
        implements DragGestureListener,
            DragSourceListener
    {
        private boolean scrolls;

        /**
         * A drag gesture has been initiated.
         */
        public void dragGestureRecognized(DragGestureEvent e)
        {
            JComponent c = (JComponent)e.getComponent();
            // This assumes the component's transfer handler is this class or a subclass; otherwise
            // the cast throws ClassCastException.
            AbstractParticipantTransferHandler th =
                (AbstractParticipantTransferHandler)c.getTransferHandler();
            Transferable t = th.createTransferable(c);

            if( t != null ) {
                // Autoscroll is saved and turned off for the drag. dragDropEnd restores it, and so
                // does the catch block if startDrag fails.
                scrolls = c.getAutoscrolls();
                c.setAutoscrolls(false);
                try {
                    Image im = th.getVisualRepresentation(c, t);
                    if( im != null ) {
                        Point pt = th.getVisualRepresentationOffset(
                            c, t, e.getDragOrigin());

                        if( pt == null ) {
                            // Centres the image under the cursor, e.g. a 32x16 image gives an
                            // offset of (-16, -8).
                            pt = new Point(
                                -im.getWidth(null)/2,-im.getHeight(null)/2);
                        }
                        e.startDrag(null, im, pt, t, this);
                    } else {
                        e.startDrag(null, t, this);
                    }

                    // After a successful start, exportDone is deferred to dragDropEnd.
                    return;
                } catch( RuntimeException re ) {
                    // startDrag can throw a RuntimeException such as InvalidDnDOperationException.
                    // Autoscroll is then restored and the code falls through to exportDone with
                    // NONE.
                    c.setAutoscrolls(scrolls);
                }
            }

            // Reached when there is no transferable or the drag could not start.
            th.exportDone(c, t, NONE);
        }

        /**
         * A drag operation has terminated.
         */
        public void dragDropEnd(DragSourceDropEvent e)
        {
            DragSourceContext dsc = e.getDragSourceContext();
            JComponent c = (JComponent)dsc.getComponent();
            AbstractParticipantTransferHandler th =
                (AbstractParticipantTransferHandler)c.getTransferHandler();

            // A failed drop is reported as NONE, so the source does not act on the requested drop
            // action.
            if( e.getDropSuccess() ) {
                th.exportDone(c, dsc.getTransferable(),
                    e.getDropAction());
            } else {
                th.exportDone(c, dsc.getTransferable(), NONE);
            }

            c.setAutoscrolls(scrolls);
        }

        public void dragEnter(DragSourceDragEvent e)
        {
            // null implementation
        }

        public void dragOver(DragSourceDragEvent e)
        {
            // null implementation
        }

        public void dropActionChanged(DragSourceDragEvent e)
        {
            // null implementation
        }

        public void dragExit(DragSourceEvent e)
        {
            // null implementation
        }
    }
}
