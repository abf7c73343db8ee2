package com.dormelio.framework.location;

import com.dormelio.framework.feature.ListElementChangeEvent;
import com.dormelio.framework.feature.ListElementChangeListener;
import com.dormelio.util.SwingRunnerSupport;

/**
 * <code>SwingListElementChangeListener</code> wraps the standard
 * <code>ListElementChangeListener</code> to ensure that listener methods are
 * called from the SWING thread. Implementors should override the provided
 * swing listener methods in place of implementing the ListElementChangeListener.
 */
public abstract class SwingListElementChangeListener implements
	ListElementChangeListener
{
	/**
	 * The event is held in a final field so each anonymous subclass can read it through getEvent
	 * when run() executes later.
	 */
	abstract class ListEventRunnable implements Runnable
	{
		private final ListElementChangeEvent event;

		/**
		 * <code>ListEventRunnable</code> constructs a runnable which wraps
		 * the given list change event.
		 *
		 * @param event the list change event to wrap
		 */
		public ListEventRunnable(ListElementChangeEvent event)
		{
			this.event = event;
		}

		/**
		 * <code>getEvent</code> returns the event that this runnable wraps.
		 *
		 * @return the change event
		 */
		public ListElementChangeEvent getEvent()
		{
			return event;
		}	

		/**
		 * <code>run</code> should be overridden to call back to the proper
		 * swing listener method with the event returned by getEvent().
		 */
		public abstract void run();
	}

	/**
	 * <code>elementAdded</code> delivers the event to the SWING thread for
	 * handling by the swingElementAdded() method.
	 *
	 * @see com.dormelio.framework.feature.ListElementChangeListener
	 */
	public void elementAdded(final ListElementChangeEvent event)
	{
		// The method returns without waiting; swingElementAdded runs later through
		// SwingRunnerSupport, so the event must stay usable after this call returns.
		SwingRunnerSupport.invokeLater(new ListEventRunnable(event)
		{
			/**
			 * Handle the events in the SWING thread.
			 *
			 * @see java.lang.Runnable#run()
			 */
			public void run()
			{
				swingElementAdded(getEvent());
			}
		});
	}

	/**
	 * <code>elementRemoved</code> delivers the event to the SWING thread for
	 * handling by the swingElementRemoved() method.
	 *
	 * @see com.dormelio.framework.feature.ListElementChangeListener
	 */
	public void elementRemoved(final ListElementChangeEvent event)
	{
		// Same hand-off as elementAdded, for removals.
		SwingRunnerSupport.invokeLater(new ListEventRunnable(event)
		{
			/**
			 * Handle the events in the SWING thread.
			 *
			 * @see java.lang.Runnable#run()
			 */
			public void run()
			{
				swingElementRemoved(getEvent());
			}
		});
	}
	
	/**
	 * <code>allElementsCleared</code> delivers the event to the SWING thread for
	 * handling by the swingAllElementsCleared() method.
	 *
	 * @see com.dormelio.framework.feature.ListElementChangeListener
	 */
	public void allElementsCleared(final ListElementChangeEvent event)
	{
		// Same hand-off as elementAdded, for clears.
		SwingRunnerSupport.invokeLater(new ListEventRunnable(event)
		{
			/**
			 * Handle the events in the SWING thread.
			 *
			 * @see java.lang.Runnable#run()
			 */
			public void run()
			{
				swingAllElementsCleared(getEvent());
			}
		});
	}

	/**
	 * <code>elementsBatchUpdated</code> delivers the event to the SWING thread for
	 * handling by the swingElementsBatchUpdated() method.
	 *
	 * @see com.dormelio.framework.feature.ListElementChangeListener
	 */
	public void elementsBatchUpdated(final ListElementChangeEvent event)
	{
		// Same hand-off as elementAdded, for batch updates.
		SwingRunnerSupport.invokeLater(new ListEventRunnable(event)
		{
			/**
			 * Handle the events in the SWING thread.
			 *
			 * @see java.lang.Runnable#run()
			 */
			public void run()
			{
				swingElementsBatchUpdated(getEvent());
			}
		});
	}

	/**
	 * Handle add events in the SWING thread.
	 *
	 * @param event the list change event
	 */
	protected abstract void swingElementAdded(ListElementChangeEvent event);

	/**
	 * Handle remove events in the SWING thread.
	 *
	 * @param event the list change event
	 */
	protected abstract void swingElementRemoved(ListElementChangeEvent event);

	/**
	 * Handle cleared events in the SWING thread.
	 *
	 * @param event the list change event
	 */
	protected abstract void swingAllElementsCleared(ListElementChangeEvent event);
	
	/**
	 * Handle batch update events in the SWING thread.
	 *
	 * @param event the list change event
	 */
	protected abstract void swingElementsBatchUpdated(ListElementChangeEvent event);

}
