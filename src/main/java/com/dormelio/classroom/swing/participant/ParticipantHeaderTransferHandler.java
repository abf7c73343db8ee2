package com.dormelio.classroom.swing.participant;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.framework.session.CRSession;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Class ParticipantHeaderTransferHandler provides a TransferHandler for the header of the participant list,
 * allowing one or more Participants to be "dropped" on the header to force the participants to leave any break
 * out room in which they might be located.
 */
class ParticipantHeaderTransferHandler extends AbstractParticipantTransferHandler
{
    /**
     * Creates a new ParticipantHeaderTransferHandler bound to the specified session.
     *
     * @param  session  the CRSession on whose participants this handler will operate.
     */
    public ParticipantHeaderTransferHandler (CRSession session)
    {
        super (session);
    }

    /**
     * Imports the specified <code>transferable</code> data into the target <code>component</code>.
     * In this case, we handle importation of single or multiple participants, and will use those participants as the
     * identity of participants who should be moved to the main room if possible.
     *
     * @param  component    the participant list header.
     * @param  transferable the transferable being dropped.
     *
     * @return true if the transferable was successfully dropped (accepted).
     */
    @Override
    public boolean importData (JComponent component, Transferable transferable)
    {
        // Only the participant id list flavor is handled; any other drop is refused by returning
        // false.
        if (transferable.isDataFlavorSupported (participantListFlavor))
            return importParticipants (transferable);

        return false;
    }

    /**
     * Imports the supplied participants from the <code>transferable</code> into the main room (if they aren't already
     * in the main room). If all of them are already in the main room, the gesture is fired for the non-chair
     * participants without a target room.
     *
     * @param  transferable the transferable being dropped.
     *
     * @return true if the transferable was successfully dropped (accepted).
     */
    private boolean importParticipants (Transferable transferable)
    {
        if (session != null)
        {
            List<CRParticipant> droppees = new ArrayList<CRParticipant> ();

            try
            {
                // The flavor carries participant ids as shorts; ids with no matching participant
                // in the session are skipped.
                List<Short> ids = (List<Short>) transferable.getTransferData (participantListFlavor);

                for (short id : ids)
                {
                    CRParticipant p = session.getParticipantById (id);

                    if (p != null)
                        droppees.add (p);
                }
            }
            catch (UnsupportedFlavorException ufe)
            {
            }
            catch (IOException ex)
            {
            }

            // When everyone dropped is already in the main room there is nothing to move, so
            // gesture 2 is fired with no target room and chairs are left out.
            if (allDroppeesAreInMainRoom (droppees))
            {
                List<CRParticipant> ps = new ArrayList<CRParticipant> ();

                for (CRParticipant p : droppees)
                    if (!p.isChair ())
                        ps.add (p);

                if (!ps.isEmpty ())
                    return fireParticipantGesture (2, ps.toArray (new CRParticipant [0]), null);
            }
            else
            {
                // Otherwise only participants whose room differs from the main room are moved,
                // with gesture 1 targeting the main room; a participant with no room counts as
                // outside it.
                CRRoom r = session.getMainRoom ();

                List<CRParticipant> ps = new ArrayList<CRParticipant> ();

                for (CRParticipant p : droppees)
                    if (!r.equals (p.getRoom ()))
                        ps.add (p);

                if (!ps.isEmpty ())
                    return fireParticipantGesture (1, ps.toArray (new CRParticipant [0]), r);
            }
        }

        // An empty or unresolvable id list always ends here, because both branches fire only for a
        // non-empty list.
        return false;
    }
}
