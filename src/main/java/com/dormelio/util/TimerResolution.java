package com.dormelio.util;

/**
 *	Computes the system's timer resolution.  Many operating systems expose
 *	millesecond system timer values, but they do not update it at the same
 *	rate.  A daemon thread automatically computes the system timer resolution
 *	at startup by waiting for integer millesecond resolution wakeups and
 *	counting the number of times that milliseconds are returned.
 */
public class TimerResolution
{
	/**
	 *	Runs once to compute the timer scale.
	 */
	static class Resolver implements Runnable
	{
		/**
		 *	The calculation thread.
		 */
		private Thread computeThread = null;

		/**
		 *	Initializes the resolution calculator.
		 */
		public Resolver()
		{
			computeThread = new WorkerThread(this);
			computeThread.setDaemon(true);
			computeThread.start();
		}

		/**
		 *	The current resolution setting.
		 */
		private long resolution = -1L;

		/**
		 *	Computes the system clock resolution once.
		 */
		public void run()
		{
			long clockResolution = 100L;
			int [] msec = new int [ 128 ];
			Object lock = new Object();

			// First we perform a few tests to figure out how frequently
			// the system clock is actually updated.  This lets us be
			// sure we don't get stuck waiting for longer than necessary.
			//
			for (int i = 0; i < 3; i++)
			{
				long start = System.currentTimeMillis();
				long now = start;
				while (now == start)
				{
					now = System.currentTimeMillis();
				}

				long delta = now - start;
				if (delta < clockResolution)
					clockResolution = delta;
			}

			while (true)
			{
				int delta;
				synchronized (lock)
				{
					long start = System.currentTimeMillis();
					try
					{
						lock.wait(1L);
					}
					catch (InterruptedException ex)
					{
					}
					delta = (int)(System.currentTimeMillis() - start);
				}
				if (delta <= 0)
				{
					continue;
				}

				if (delta > msec.length - 1)
				{
					delta = msec.length - 1;
				}

				msec[delta]++;

				if (msec[delta] > 64)
				{
					long waitResolution = delta;
					synchronized (this)
					{
						resolution = Math.max(waitResolution, clockResolution);
						notifyAll();
					}
					return;
				}
			}
		}

		/**
		 *	Waits until resolution has been computed, and then retrieves it.
		 *
		 *	@return		the timer resolution.
		 */
		public long getResolution()
		{
			while (resolution <= 0L)
			{
				synchronized (this)
				{
					if (resolution <= 0L)
					{
						try
						{
							wait(100L);
						}
						catch (InterruptedException ix)
						{
						}
					}
				}
			}
			return resolution;
		}
	}

	/**
	 *	The resolution evaluation, which runs only once.
	 */
	private static Resolver resolver = null;

	/**
	 *	Allows no instances of this class.
	 */
	private TimerResolution()
	{
	}

	/**
	 *	Retrieves the system timer resolution.
	 *
	 *	@return		the system timer's resolution in milliseconds.
	 */
	public static long get()
	{
		if (resolver == null)
		{
			resolver = new Resolver();
		}
		return resolver.getResolution();
	}

	/**
	 *	Instantiates the resolver so that it will compute a timer resolution.
	 */
	public static void compute()
	{
		resolver = new Resolver();
	}
}
