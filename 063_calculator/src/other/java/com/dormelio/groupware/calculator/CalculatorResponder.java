package com.dormelio.groupware.calculator;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * CalculatorResponder is the Jinx protocol responder for the "calculator"
 * datagram channel.
 */
public class CalculatorResponder extends DefaultProtocolResponder
{
	/** The mark-state property change listener */
	private PropertyChangeListener markEmitter = null;

	/** True if we think the calculator is currently shown */
	private boolean showing = false;

	{
		// This listener watches both the visible and locked properties and adds a recording index
		// entry when the tracked visibility flips.
		markEmitter =
			new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent ev)
				{
					try
					{
						boolean wasShowing = showing;
						boolean visible = getClientList().getProperty(
							CalculatorProtocol.VISIBLE_PROPERTY, false);
						boolean locked = getClientList().getProperty(
							CalculatorProtocol.LOCKED_PROPERTY, false);
						// Visibility is only followed while the calculator is locked. When it is
						// unlocked, showing keeps its last value and no entry is made.
						if (locked)
							showing = visible;
						// Only a real change produces an entry, so repeated events with the same
						// state do not duplicate index entries.
						if (wasShowing != showing)
							noteVisibilityChange(showing);
					}
					catch (Throwable ex)
					{
						// Just in case we screw up
					}
				}
			};
	}

	/**
	 * Constructor
	 */
	public CalculatorResponder()
	{
		// Each responder builds its own protocol with default access off.
		super(new CalculatorProtocol());
	} // end constructor


	/**
	 * {@inheritDoc}
	 */
	public void join(Connection conn, String cls)
	{
		super.join(conn, cls);

		ClientList list = getClientList();
		// The listeners are attached in join and detached in leave, so index entries are only made
		// while joined.
		list.addPropertyChangeListener(CalculatorProtocol.VISIBLE_PROPERTY, markEmitter);
		list.addPropertyChangeListener(CalculatorProtocol.LOCKED_PROPERTY, markEmitter);
	} // end join


	/**
	 * {@inheritDoc}
	 */
	public void leave(String cls)
	{
		ClientList list = getClientList();
		// Removed before super.leave, the reverse of the order used in join.
		list.removePropertyChangeListener(CalculatorProtocol.VISIBLE_PROPERTY, markEmitter);
		list.removePropertyChangeListener(CalculatorProtocol.LOCKED_PROPERTY, markEmitter);

		super.leave(cls);
	} // end leave


	//
	// Index helpers
	//

	private I18n i18n = I18n.create(this);
	private I18nMessage modIcon = null;
	private I18nMessage showType = null;
	private I18nMessage hideType = null;

	/**
	 * Notes a visibility event in an index entry
	 */
	private void noteVisibilityChange(boolean vis)
	{
		// The index messages are loaded on first use and then reused.
		if (modIcon == null)
			modIcon = i18n.getMessage(StringsProperties.CALCULATORRESPONDER_INDEXICON);

		if (showType == null)
			showType = i18n.getMessage(StringsProperties.CALCULATORRESPONDER_SHOWINDEXTYPE);

		if (hideType == null)
			hideType = i18n.getMessage(StringsProperties.CALCULATORRESPONDER_HIDEINDEXTYPE);

		VCRFile.IndexEntry indexEntry = new VCRFile.IndexEntry(modIcon, (vis? showType : hideType), null);
		fireNotableEventListeners("recording.index", indexEntry);
	} // end noteVisibilityChange

}
