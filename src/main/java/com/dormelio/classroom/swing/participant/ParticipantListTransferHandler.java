package com.dormelio.classroom.swing.participant;

import com.dormelio.classroom.swing.components.SBadge;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.framework.session.CRSession;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.UIManager;

class ParticipantListTransferHandler extends AbstractParticipantTransferHandler {

	// -----[ Constructors ]-----------------------------------------------------------------------

	/**
	 * Construct a new <CODE>ParticipantListTransferHandler</CODE> instance that will be tied to a
	 * particular <CODE>CRSession</CODE> instance.
	 * 
	 * @param session
	 *            the <CODE>CRSession</CODE> instance used to look up the participants in
	 *            transferables.
	 */
	public ParticipantListTransferHandler(final CRSession session) {
		super(session);
	}

	// -----[ TransferHandler Methods ]------------------------------------------------------------

	/**
	 * Import data from the transferable if it contains participant information, using the
	 * currently selected row of the list as the drop target.
	 * 
	 * @param comp
	 *            the component that is to import the data
	 * @param transferable
	 *            the Transferable object that contains the data to be imported
	 */
	@Override
	public boolean importData(final JComponent comp, final Transferable transferable) {
		if (transferable.isDataFlavorSupported(participantListFlavor)) {
			// The cast requires this handler to be installed only on a ParticipantList.
			final ParticipantList list = (ParticipantList) comp;
			// The drop target is the list's current selection, not a location taken from the
			// transferable.
			final int row = list.getSelectedIndex();
			return (importParticipants(list, row, transferable));
		}

		return (false);
	}

	/**
	 * Handle an import of CRParticipants onto the element at <CODE>row</CODE> of the list. The
	 * drop results in a promotion, demotion or move gesture being fired. If the gesture is
	 * successfully fired then this method returns true.
	 * 
	 * @param list
	 *            the list onto which the participants are dropped
	 * @param row
	 *            the row of the drop target, or -1 if there is none
	 * @param tran
	 *            the transferable object containing the IDs of the participants to drop.
	 * 
	 * @return true if the operation was successfully completed.
	 */
	private boolean importParticipants(final ParticipantList list, final int row,
			final Transferable tran) {
		boolean result = false;

		// Without a session IDs cannot be resolved, so the import reports false.
		if (session != null) {
			/*
			 * Get Target object.
			 */
			Object target = null;
			// -1 means nothing is selected. The null target is then treated as the main room.
			if (row != -1) {
				target = list.getModel().getElementAt(row);
			}

			/*
			 * Get (and verify) Droppees List.
			 */
			final List<CRParticipant> droppees = new ArrayList<CRParticipant>();
			try {
				/*
				 * build a list of the CRParticipant instances that are being dropped.
				 */
				@SuppressWarnings("unchecked")
				final List<Short> ids = (List<Short>) tran.getTransferData(participantListFlavor);
				// IDs of participants no longer in the session resolve to null and are skipped. If
				// the data cannot be read, droppees stays empty and no gesture can fire.
				for (Short s : ids) {
					final CRParticipant p = session.getParticipantById(s);
					if (p != null) {
						droppees.add(p);
					}
				}
			} catch (final UnsupportedFlavorException ex) {
			} catch (final IOException ex) {
			}

			/*
			 * Dispatch work.
			 */
			if (allDroppeesAreInMainRoom(droppees) && targetIsMainRoom(target)) {
				/*
				 * Promotion/Demotion within the main room.
				 */
				boolean promote = false;
				// Dropping onto a chair promotes. Dropping anywhere else that counts as the main
				// room (no selection, a separator, a non-chair participant) demotes.
				if ((target instanceof CRParticipant) && ((CRParticipant) target).isChair()) {
					promote = true;
				}

				if (promote) {
					/*
					 * Promotion.
					 */
					final List<CRParticipant> ps = new ArrayList<CRParticipant>();
					for (CRParticipant p : droppees) {
						// Participants who are already chairs are left out so the gesture only
						// carries real changes. If none remain, no gesture fires and false is
						// returned.
						if (!p.isChair()) {
							ps.add(p);
						}
					}
					if (!ps.isEmpty()) {
						result = fireParticipantGesture(2, ps
								.toArray(new CRParticipant[0]), null);
					}
				} else {
					/*
					 * Demotion.
					 */
					final List<CRParticipant> ps = new ArrayList<CRParticipant>();
					for (CRParticipant p : droppees) {
						// Only chairs can be demoted. Dropping non-chairs here does nothing.
						if (p.isChair()) {
							ps.add(p);
						}
					}
					if (!ps.isEmpty()) {
						result = fireParticipantGesture(3, ps
								.toArray(new CRParticipant[0]), null);
					}
				}
			} else {
				/*
				 * Determine target room.
				 */
				CRRoom r = null;
				// A participant target means their room. A separator, no selection, or a
				// participant without a room falls back to the main room below.
				if (target instanceof CRRoom) {
					r = (CRRoom) target;
				} else if (target instanceof CRParticipant) {
					r = ((CRParticipant) target).getRoom();
				}
				if (r == null) {
					r = session.getMainRoom();
				}

				/*
				 * Move.
				 */
				final List<CRParticipant> ps = new ArrayList<CRParticipant>();
				for (CRParticipant p : droppees) {
					// r is never null here, so a participant without a room is still compared
					// safely. Participants already in r are not moved.
					if (!r.equals(p.getRoom())) {
						ps.add(p);
					}
				}
				if (!ps.isEmpty()) {
					result = fireParticipantGesture(1, ps
							.toArray(new CRParticipant[0]), r);
				}
			}
		}

		return (result);
	}

	// -----[ Private Methods ]--------------------------------------------------------------------

	/**
	 * Returns true if the <CODE>target</CODE> object is one that will place participants into the
	 * <I>main</I> room, and false otherwise.
	 * 
	 * @param target
	 *            the object to be tested
	 */
	private boolean targetIsMainRoom(final Object target) {
		// No target and separator rows both count as dropping into the main room.
		if ((target == null) || (target instanceof JSeparator)) {
			return (true);
		}

		if (target instanceof CRParticipant) {
			final CRRoom r = ((CRParticipant) target).getRoom();
			// A participant with no room is treated as being in the main room.
			if ((r == null) || r.isMain()) {
				return (true);
			}
		}

		return (false);
	}

	// -----[ BasicTransferHandler Methods ]-------------------------------------------------------

	/**
	 * Return the type of transfer actions supported for the source.
	 * 
	 * @param comp
	 *            the component holding the data to be transfered
	 * 
	 * @return An int mask of the bitwise combined <CODE>TransferHandler</CODE> types of
	 *         actions supported for the source <CODE>comp</CODE>
	 */
	@Override
	public int getSourceActions(final JComponent comp) {
		return (COPY_OR_MOVE);
	}

	/**
	 * Create a Transferable to use as the source for a data transfer. The transferable contains
	 * the IDs and display names of the selected <CODE>CRParticipant</CODE> instances.
	 * 
	 * @param comp
	 *            the component holding the data to be transfered
	 * 
	 * @return a Transferable with one or more <CODE>CRParticipant</CODE> IDs, or null if there is
	 *         nothing to transfer
	 */
	@Override
	protected Transferable createTransferable(final JComponent comp) {
		ParticipantListTransferable t = null;
		final JList list = (JList) comp;
		for (Object obj : list.getSelectedValues()) {
			if (obj instanceof CRParticipant) {
				final CRParticipant p = (CRParticipant) obj;
				// The transferable is created lazily, so a selection with no participants returns
				// null and Swing starts no transfer.
				if (t == null) {
					t = new ParticipantListTransferable();
				}
				// Keyed by ID, a participant listed twice appears once. The first position is kept
				// and the latest name is stored.
				t.addParticipant(p.getID(), p.getDisplayName());
			}
		}
		return (t);
	}

	/**
	 * Return a representation of the data to be transferred if it contains participant IDs.
	 * 
	 * @param c
	 *            The component holding the data to be transferred. This argument is provided to
	 *            enable sharing of <CODE>TransferHandler</CODE>s by multiple components.
	 * @param t
	 *            The data to be transferred
	 * 
	 * @return an Image based on the selected <CODE>CRParticipant</CODE> instances, or null if it will
	 *         not work.
	 */
	@Override
	public Image getVisualRepresentation(final JComponent c, final Transferable t) {
		if (t.isDataFlavorSupported(participantListFlavor)) {
			try {
				/*
				 * A single participant is drawn as its list cell; several participants are drawn
				 * as the default participant icon with a badge showing their count.
				 */
				@SuppressWarnings("unchecked")
				final List<Short> ids = (List<Short>) t.getTransferData(participantListFlavor);
				// Only a one-ID list is drawn as its list cell. Any other count takes the badge
				// branch.
				if (ids.size() == 1) {
					final CRParticipant p = session.getParticipantById(ids.get(0));
					if (p != null) {
						final JList list = (JList) c;

						// A participant no longer shown in the model gives -1, and then no image
						// is returned.
						int row = ((ParticipantListModel) list.getModel()).rowOf(p);
						if (row != -1) {
							JComponent label = (JComponent) list.getCellRenderer()
									.getListCellRendererComponent(list, p, row, false, false);
							final Dimension ps = label.getPreferredSize();

							// The image spans the whole list width, like a real row, but only the
							// renderer's preferred height.
							final Dimension s = new Dimension(list.getWidth(), ps.height);
							label.setSize(s);

							final BufferedImage im = new BufferedImage(s.width, s.height,
									BufferedImage.TYPE_INT_ARGB);
							final Graphics g = im.getGraphics();
							label.paint(g);

							g.setColor(Color.GRAY);
							// drawRect covers width+1 by height+1 pixels, so the border is inset
							// by one to stay inside the image.
							g.drawRect(0, 0, s.width - 1, s.height - 1);
							return (im);
						}
					}
				} else {
					Icon ic = UIManager.getIcon("Participant.defaultParticipantIcon");
					SBadge b = new SBadge(String.valueOf(ids.size()));
					// The canvas is the icon plus half the badge on each axis. For example, a
					// 32x32 icon and 16x16 badge give 40x40, leaving room for the badge to
					// overhang the icon's top-right corner.
					final BufferedImage im = new BufferedImage(ic.getIconWidth()
							+ (b.getIconWidth() / 2), ic.getIconHeight() + (b.getIconHeight() / 2),
							BufferedImage.TYPE_INT_ARGB);
					final Graphics g = im.getGraphics();
					// The icon is pushed down by half the badge height so the badge's top half
					// sits above it.
					ic.paintIcon(c, g, 0, b.getIconHeight() / 2);
					// This places the badge's centre on the icon's right edge. With the sizes
					// above, the badge starts at x=24, y=0.
					b.paintIcon(c, g, ic.getIconWidth() - (b.getIconWidth() / 2), 0);
					return (im);
				}
			} catch (final UnsupportedFlavorException ex) {
			} catch (final IOException ex) {
			}
		}

		return (null);
	}

	/**
	 * Return the offset of the visual representation.
	 * 
	 * @param c
	 *            The component holding the data to be transferred. This argument is provided to
	 *            enable sharing of <CODE>TransferHandler</CODE>s by multiple components.
	 * @param t
	 *            The data to be transferred
	 * @param p
	 *            the drag origin within the component
	 * 
	 * @return The offset of the dragged participant's list cell relative to the drag origin, or
	 *         null if there is none
	 */
	@Override
	public Point getVisualRepresentationOffset(final JComponent c, final Transferable t,
			final Point p) {
		if (t.isDataFlavorSupported(participantListFlavor)) {
			try {
				@SuppressWarnings("unchecked")
				List<Short> ids = (List<Short>) t.getTransferData(participantListFlavor);
				// An offset is only given for the single-cell image. The badge image uses the
				// default placement.
				if (ids.size() != 1) {
					return (null);
				}
				final CRParticipant participant = session.getParticipantById(ids.get(0));
				if (participant == null) {
					return (null);
				}

				final JList list = (JList) c;

				int row = ((ParticipantListModel) list.getModel()).rowOf(participant);
				if (row == -1) {
					return (null);
				}

				final Rectangle b = list.getCellBounds(row, row);
				// The offset is the vector from the drag origin to the cell's top-left corner. It
				// puts the image exactly over the dragged cell. For example, origin (40,70) and
				// cell at (0,60) give (-40,-10).
				return (new Point(-(p.x - b.x), -(p.y - b.y)));
			} catch (final UnsupportedFlavorException ex) {
			} catch (final IOException ex) {
			}
		}

		return (null);
	}

	// ... Transferable private class
	// ...........................................................................................

	/**
	 * The transferable for the participant list.
	 * 
	 */
	private static class ParticipantListTransferable implements Transferable {

		// -----[ Private Instance Variables ]-------------------------------------------------

		/** List of data flavors provided with this transferable */
		private List<DataFlavor> flavors;

		/** Collection of participant IDs and display names in this transferable */
		private Map<Short, String> participants;

		// -----[ Constructors ]---------------------------------------------------------------

		/**
		 * Create a new instance of <CODE>ParticipantListTransferable</CODE> that is empty.
		 * Participants are added with subsequent calls to <CODE>addParticipant()</CODE>.
		 */
		public ParticipantListTransferable() {
			flavors = new ArrayList<DataFlavor>();
			// Insertion order is kept so IDs and names come out in selection order.
			participants = new LinkedHashMap<Short, String>();

			// The participant flavor is added first because flavors are listed from richest to
			// poorest. The string flavor lets other targets receive the names.
			flavors.add(participantListFlavor);
			flavors.add(DataFlavor.stringFlavor);
		}

		// -----[ Public Methods ]-------------------------------------------------------------

		/**
		 * Add a new participant to this instance so that later it will be included when
		 * <CODE>getTransferData()</CODE> is called.
		 * 
		 * @param participantID
		 *            the <CODE>ParticipantID</CODE> value for a <CODE>CRParticipant</CODE> instance.
		 * @param participantDisplayName
		 *            the <CODE>displayName</CODE> for a <CODE>CRParticipant</CODE> instance.
		 */
		public void addParticipant(final short participantID, final String participantDisplayName) {
			participants.put(Short.valueOf(participantID), participantDisplayName);
		}

		/**
		 * Returns <CODE>true</CODE> if this transferable is empty; i.e., if there are no
		 * participants in it.
		 */
		public boolean isEmpty() {
			return (participants.isEmpty());
		}

		// -----[ Interface Transferable Methods ]---------------------------------------------

		/**
		 * Return an array, specifying the data flavors that this transferable supports
		 * 
		 * @return the data flavors, ordered such that the first flavor in the array represents the
		 *         richest data that this Transferable supports and succeeding flavors represent
		 *         strictly poorer forms of data.
		 */
		public DataFlavor[] getTransferDataFlavors() {
			return flavors.toArray(new DataFlavor[flavors.size()]);
		}

		/**
		 * Check if the specified <CODE>DataFlavor</CODE> can be used to extract data (or an
		 * alternative format for data) from this <CODE>ParticipantListTransferable</CODE> object.
		 * 
		 * @param flavor
		 *            - the flavor being requested
		 * @return true if the specified flavor is supported by this transferable, false if not
		 */
		public boolean isDataFlavorSupported(final DataFlavor flavor) {
			return (flavors.contains(flavor));
		}

		/**
		 * Return an Object representing the data to be transferred. The class of the object
		 * returned is defined by the representation class of the flavor.
		 * 
		 * @param flavor
		 *            the requested flavor for the data
		 * 
		 * @return a list of <CODE>CRParticipant</CODE> IDs, or the participants' display names,
		 *         one per line
		 * 
		 * @exception IOException
		 *                if the data is no longer available in the requested flavor.
		 * @exception UnsupportedFlavorException
		 *                if the requested data flavor is not supported.
		 */
		public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException,
				IOException {
			if (flavor.equals(participantListFlavor)) {
				// A fresh list is returned, so the receiver cannot alter this transferable's
				// entries.
				return (new ArrayList<Short>(participants.keySet()));
			}

			if (flavor.equals(DataFlavor.stringFlavor)) {
				final StringBuilder b = new StringBuilder();
				for (String name : participants.values()) {
					// The separator goes only between names, so one name has no trailing line
					// break and an empty transferable yields an empty string.
					if (b.length() != 0) {
						b.append(System.getProperty("line.separator"));
					}
					b.append(name);
				}
				return (b.toString());
			}

			throw (new UnsupportedFlavorException(flavor));
		}
	}
}
